/*
 * Drives a screen that browses WebDAV folders of shared files. It keeps the root, current folder
 * and back history, shows the folder's entries sorted in a ListView, and offers upload, folder
 * creation, copy or move through a clipboard row, deletion and switching between an owner's file
 * sections. Work runs as PermissionUtils tasks tagged by newRequestId. handleMessage accepts only
 * results whose id is still pending and dispatches on the action type, usually reloading the
 * folder. Callers construct the panel, call bindViews, then call onRefresh.
 */
package app.about;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.LinearLayoutCompat;

import app.adapters.MenuRowFactory;
import app.adapters.WebDavItem;
import app.adapters.WebDavItemAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Stack;

import app.badge.BadgeAnimations;
import app.badge.ClipboardManager;
import app.badge.FeatureFlags;
import app.badge.ListStyler;
import app.badge.Logger;
import app.badge.PathBuilder;
import app.badge.PermissionUtils;
import app.badge.ResourceUtils;
import app.badge.SettingsStore;
import app.badge.ViewUtils;
import app.badge.WebDavCredentialsDialog;
import app.badge.WebDavListing;
import settings.AppSettings;
import app.elements.ChannelElementFactory;
import app.model.CurrentFolderProvider;
import elements.Element;
import elements.ElementCodec;
import core.SystemUtils;
import app.session.UserSession;
import app.storage.PublicFilesPaths;
import app.text.StringUtils;

import ru.talvovan.app_288000054416.ApplicationCustom;
import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.DialogActivity;
import ru.talvovan.app_288000054416.OneElementActivity;
import ru.talvovan.app_288000054416.OtherUserActivity;
import ru.talvovan.app_288000054416.R;
import ru.talvovan.app_288000054416.utils.ConfirmDialog;

/**
 * Панель отображения файлов и папок WebDAV
 */
public class WebDavFilesPanel {
    BaseActivity activity;
    public String title = null;
    public String rootUrl = null;
    public String currentUrl = null;
    public String homePath = null;
    /**
     * Paths sent to LoadPendingPathsTask when no folder is opened directly; switchTab fills this
     * list from PublicFilesPaths.
     */
    public ArrayList<String> selectedPaths = null;
    /**
     * Stays -1 until the first folder result sets it. applyState and onRefresh reset it together
     * with loaded, so the next listing sets it again.
     */
    public int accountId = -1;
    public boolean loaded = false;
    public int ownerId = -1;
    public int ownerType = -1;
    /**
     * Section number last applied by switchTab; a request for the same number is ignored.
     */
    public int currentSection = 0;
    public int lastOwnerId = -1;
    public int lastOwnerType = -1;
    /**
     * Folders for goBack to return to; a previous path is pushed only by action type 1 results
     * that carry one.
     */
    public Stack<String> pathHistory;
    // Переменные для содержимого текущей папки
    final ArrayList<WebDavItem> items = new ArrayList<>();
    /**
     * The adapter is given the items list itself, which is refilled in place and never reassigned,
     * so each notifyDataSetChanged shows its current contents.
     */
    WebDavItemAdapter adapter = null;
    private WebDavItemAdapter.ItemActionListener itemActionListener = null;
    private View.OnClickListener itemMenuListener = null;
    /**
     * The panel menu set by MenuButtonListener, dismissed by MenuItemClickListener and realigned
     * by updateSortPopupPosition.
     */
    PopupWindow sortPopup = null;
    /**
     * Measured menu height and width saved by MenuButtonListener. popupOffsetY equals the height
     * and popupOffsetX the width; -1 means no menu has been measured yet.
     */
    int popupHeight = -1;
    int popupOffsetY = -1;
    int popupOffsetX = -1;
    private PopupWindow actionPopup = null;
    /**
     * Scroll positions keyed by the parsed folder key. They are saved when a folder is left and
     * used once when that folder is listed again.
     */
    private HashMap<String, ScrollState> scrollStates = new HashMap<>();
    /**
     * Ids of requests this panel started. A result is handled only while its id is here and is
     * removed then; reset empties the set so later results are ignored.
     */
    private HashSet<String> pendingRequests = new HashSet<>();
    /**
     * Last mode given to sortItemList, 0 to 5; MenuButtonListener checks the matching sort row.
     */
    int sortMode = 0;
    /**
     * Resource held for a later copy or move; it is shown as a row by updateClipboardRow, and null
     * hides that row.
     */
    ClipboardItem clipboardItem = null;
    /**
     * Lets the first onRefresh skip the reload when no current folder is known.
     */
    private boolean firstLoad = true;
    /**
     * View references supplied by bindViews; they stay null until then.
     */
    private TextView titleView;
    private LinearLayout emptyCaptionLayout;
    private LinearLayout listTotalLayout;
    private LinearLayout listLayout;
    private LinearLayout itemContainer;
    private LinearLayout clipboardContainer;
    private ListView itemList;
    private LinearLayout emptyStateLayout;
    private TextView emptyMessageView;
    private LinearLayout unavailableHeader;
    private LinearLayout unavailableContainer;
    private TextView unavailableTextView;
    private RelativeLayout uploadButtonLayout;
    private ImageView uploadButton;
    ImageView menuButton;
    private LinearLayout progressLayout;
    private ImageView progressIcon;
    //==========================================================================
    // Конструктор
    //==========================================================================
    public WebDavFilesPanel(BaseActivity activity, String title, String rootUrl,
                            String currentUrl, Stack<String> pathHistory, String homePath, ArrayList<String> selectedPaths, int ownerId, int ownerType, int currentSection)
    {
        this.activity = activity;
        this.title = title;
        this.rootUrl = rootUrl;
        this.currentUrl = currentUrl;
        this.pathHistory = pathHistory;
        // A null or empty history is replaced by a new stack, so pathHistory is never null after
        // construction.
        if (pathHistory == null || pathHistory.size() == 0)
        {
            this.pathHistory = new Stack<>();
        }
        this.homePath = homePath;
        this.selectedPaths = selectedPaths;
        this.ownerId = ownerId;
        this.ownerType = ownerType;
        this.currentSection = currentSection;
    }
    //==========================================================================
    // Проверить вложенность путей
    //==========================================================================
    final boolean isNotInside(String basePath, String path)
    {
        // True only when both paths are given and path is not inside basePath by
        // PathParser.isInside with true; a null path gives false.
        if (basePath != null && path != null)
        {
            PathBuilder.PathParser base = new PathBuilder.PathParser();
            base.set(basePath);
            PathBuilder.PathParser parser = new PathBuilder.PathParser();
            parser.set(path);
            return parser.isInside(base, true) == false;
        }
        return false;
    }
    // Если базовый путь не задан, используется путь аккаунта
    private boolean isPathInside(String path, String basePath)
    {
        // With no base path the account's own path is used, and with no stored account there is
        // nothing to compare, so the answer is false.
        if (basePath == null)
        {
            FeatureFlags.AccountEntry account = FeatureFlags.getAccountEntry(accountId);
            if (account == null)
            {
                return false;
            }
            basePath = account.getPath();
        }
        PathBuilder.PathParser base = new PathBuilder.PathParser();
        base.set(basePath);
        PathBuilder.PathParser parser = new PathBuilder.PathParser();
        parser.set(path);
        // PathParser.isInside receives the same true flag as in isNotInside, so the two methods
        // give opposite answers for the same non-null pair.
        return parser.isInside(base, true);
    }
    //==========================================================================
    // Скопировать или переместить ресурс
    //==========================================================================
    final void copyOrMove(String sourceUrl, String targetFolder, String newName, boolean copy)
    {
        // Nothing starts when either URL is null.
        if (sourceUrl == null || targetFolder == null)
        {
            return;
        }
        PathBuilder.PathParser source = new PathBuilder.PathParser();
        source.set(sourceUrl);
        // The target name is newName if given, else the source's own name from getName(true); it
        // is appended to the target folder to form the destination URL.
        String name = newName == null ? source.getName(true) : newName;
        PathBuilder.PathParser target = new PathBuilder.PathParser();
        target.set(targetFolder);
        target.append(name);
        String fromUrl = source.getUrl();
        String toUrl = target.getUrl();
        // Both tasks report back to handleMessage under a new pending id, as action type 9 for
        // copy and 10 for move.
        if (copy)
        {
            new PermissionUtils.CopyTask(fromUrl, toUrl, accountId, newRequestId()).execute();
        }
        else
        {
            new PermissionUtils.MoveTask(fromUrl, toUrl, accountId, newRequestId()).execute();
        }
    }
    //==========================================================================
    // Имена элементов текущей папки
    //==========================================================================
    final ArrayList<String> getItemNames()
    {
        // Collects the names of all items with a non-empty name, in list order, with duplicates
        // kept; an empty list comes back when there are no items.
        ArrayList<String> names = new ArrayList<>();
        if (items != null && items.size() != 0)
        {
            for (int index = 0; index < items.size(); index++)
            {
                WebDavItem item = items.get(index);
                if (item != null && StringUtils.isEmpty(item.name) == false)
                {
                    names.add(item.name);
                }
            }
        }
        return names;
    }
    // Имена вложенных папок в нижнем регистре
    final HashSet<String> getFolderNames()
    {
        // Names are lowercased so callers can compare folder names without regard to case. The
        // parent-link entry and null or empty names are left out.
        HashSet<String> names = new HashSet<>();
        if (items != null && items.size() > 0)
        {
            for (int index = 0; index < items.size(); index++)
            {
                WebDavItem item = items.get(index);
                if (item != null && item.isFolder() && item.isParentLink() == false)
                {
                    String name = item.name;
                    if (name != null && name.length() > 0)
                    {
                        names.add(name.toLowerCase());
                    }
                }
            }
        }
        return names;
    }
    //==========================================================================
    // Перейти в папку
    //==========================================================================
    // Метод перехода в другую папку
    private void openPath(String url)
    {
        loadDirectory(url, null);
    }
    //==========================================================================
    // Загрузить список
    //==========================================================================
    // Метод загрузки папки
    private void loadDirectory(String url, String previousPath)
    {
        // previousPath travels with the request. An action type 1 result that carries it pushes it
        // onto pathHistory, which is how goBack learns the way back.
        new PermissionUtils.LoadDirectoryTask(url, previousPath, accountId, newRequestId()).execute();
    }
    private void loadPendingPaths()
    {
        // Without selected paths no request is made and the list keeps what it shows.
        if (selectedPaths == null || selectedPaths.size() == 0)
        {
            return;
        }
        new PermissionUtils.LoadPendingPathsTask(this.selectedPaths, accountId, newRequestId()).execute();
    }
    //==========================================================================
    // Построить список
    //==========================================================================
    private ArrayList<WebDavItem> buildItems(ArrayList<WebDavListing.WebDavEntry> listing, String currentUrl, String rootUrl)
    {
        // Turns the raw listing into WebDavItem rows. An empty list comes from null or empty input
        // or a null currentUrl. Null entries and entries without an href are skipped.
        ArrayList<WebDavItem> itemList = new ArrayList<>();
        if (listing == null || listing.size() == 0 || currentUrl == null)
        {
            return itemList;
        }
        try
        {
            HashSet<String> seen = new HashSet<>();
            // Добавление элементов в список
            for (int index = 0; index < listing.size(); index++)
            {
                WebDavListing.WebDavEntry entry = listing.get(index);
                if (entry == null)
                {
                    continue;
                }
                String href = entry.getHref();
                if (href == null)
                {
                    continue;
                }
                String name = entry.name;
                boolean isDir = entry.isFolder();
                boolean isParent = false;
                // Only a folder in first position may be the parent link, and only when
                // PathBuilder.isSame says its href is the current folder. That entry also takes
                // its display name instead of entry.name.
                if (isDir && index == 0)
                {
                    // Первая папка списка может быть самой текущей папкой
                    isParent = PathBuilder.isSame(href, currentUrl);
                    name = entry.getDisplayName();
                }
                seen.add(href);
                WebDavItem item = new WebDavItem(href, name, isDir, isParent, rootUrl, entry.getSize(), entry.getModified(), entry.getFlag());
                itemList.add(item);
            }
        }
        catch (Exception exception)
        {
            // Any exception empties the whole result, so a partly built list is never returned.
            itemList.clear();
        }
        return itemList;
    }
    //==========================================================================
    // Настроить представления
    //==========================================================================
    private void setupViews()
    {
        // Styles the bound views and wires their listeners, then creates the adapter over items
        // and sets the first available or unavailable state. The text scale from ScreenUtils is
        // reused for the empty and unavailable texts.
        BaseActivity activity = this.activity;
        // Views are touched only while the activity is active. emptyMessageView and emptyCaptionLayout
        // are used below before any null check, so bindViews must supply them.
        if (BaseActivity.isActivityReady(activity) == false)
        {
            return;
        }
        float scale = ScreenUtils.getBaseTextSize();
        ViewUtils.applyFont(emptyMessageView, activity);
        ViewUtils.setTextSize(emptyMessageView, scale);
        // The padding equals the message's text size in pixels, so the caption box grows with the
        // font.
        int padding = (int)emptyMessageView.getTextSize();
        emptyCaptionLayout.setPadding(padding, padding, padding, padding);
        emptyCaptionLayout.setBackground(null);
        if (itemContainer != null)
        {
            itemContainer.setVisibility(View.GONE);
        }
        if (clipboardContainer != null)
        {
            clipboardContainer.setVisibility(View.GONE);
        }
        if (listLayout != null)
        {
            listLayout.setVisibility(View.GONE);
        }
        if (emptyStateLayout != null)
        {
            emptyStateLayout.setVisibility(View.GONE);
        }
        if (emptyMessageView != null && emptyCaptionLayout != null)
        {
            ViewUtils.applyFont(emptyMessageView, this.activity);
            ViewUtils.setTextSize(emptyMessageView, scale);
            emptyMessageView.setIncludeFontPadding(false);
            ViewUtils.applyTextColor(emptyMessageView, this.activity);
            padding = (int)emptyMessageView.getTextSize();
            emptyCaptionLayout.setPadding(padding, padding, padding, padding);
            emptyCaptionLayout.setBackground(null);
        }
        if (titleView != null)
        {
            titleView.setSingleLine(true);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            titleView.setText(title);
            ViewUtils.applyFont(titleView, this.activity);
            ViewUtils.setTextSize(titleView, 0.5f * (ScreenUtils.getTitleSize() + ScreenUtils.getBodySize()));
            titleView.setTextColor(Color.parseColor("#ffffff"));
            // Only a type 2 owner with a positive id makes the title clickable; the click opens a
            // popup listing that owner's file sections.
            if (this.ownerType == 2 && this.ownerId > 0)
            {
                titleView.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View view)
                    {
                        BaseActivity.dismissPopup(actionPopup);
                        actionPopup = null;
                        ElementCodec shownElement = null;
                        // Rows come from ElementTabsController.buildPublicFilesItem for kinds 0 to
                        // 5. Each is added through addMenuItemView, which returns its width, and
                        // the widest row sets the popup width.
                        Element owner = (Element)ChannelElementFactory.create(ownerId, ownerType);
                        boolean isCurrentUser = ownerId == UserSession.getCurrentUserId();
                        ScrollView scrollView = new ScrollView(WebDavFilesPanel.this.activity);
                        scrollView.setScrollbarFadingEnabled(false);
                        scrollView.setFillViewport(true);
                        LinearLayout menuStackLayout = new LinearLayout(WebDavFilesPanel.this.activity);
                        menuStackLayout.setOrientation(LinearLayout.VERTICAL);
                        View.OnClickListener listener = new View.OnClickListener()
                        {
                            public void onClick(View view)
                            {
                                if (view != null)
                                {
                                    Object tag = view.getTag();
                                    if (tag != null && (tag instanceof MenuRowFactory.MenuRow))
                                    {
                                        MenuRowFactory.MenuRow row = (MenuRowFactory.MenuRow)tag;
                                        ElementCodec element = row.element;
                                        int rowType = row.type;
                                        // Row type n switches to section n + 2, so type 3 opens
                                        // section 5. Any other type only closes the popup.
                                        if (rowType != 0)
                                        {
                                            if (rowType != 1)
                                            {
                                                if (rowType != 2)
                                                {
                                                    if (rowType != 3)
                                                    {
                                                        if (rowType != 4)
                                                        {
                                                            if (rowType == 5)
                                                            {
                                                                switchTab(7, null, null, null, element);
                                                            }
                                                        }
                                                        else
                                                        {
                                                            switchTab(6, null, null, null, element);
                                                        }
                                                    }
                                                    else
                                                    {
                                                        switchTab(5, null, null, null, element);
                                                    }
                                                }
                                                else
                                                {
                                                    switchTab(4, null, null, null, element);
                                                }
                                            }
                                            else
                                            {
                                                switchTab(3, null, null, null, element);
                                            }
                                        }
                                        else
                                        {
                                            switchTab(2, null, null, null, element);
                                        }
                                    }
                                }
                                // The popup is dismissed after every click, tagged or not.
                                actionPopup.dismiss();
                            }
                        };
                        // 1. Загрузить элементы
                        MenuRowFactory.MenuRow row = null;
                        int width = 0;
                        boolean hasUserEntry = false;
                        int contentWidth = 0;
                        // Kind 5 comes first when the owner is the current user and last
                        // otherwise; hasUserEntry keeps it from appearing twice.
                        if (isCurrentUser)
                        {
                            row = ElementTabsController.buildPublicFilesItem(5, owner);
                            if (row != null)
                            {
                                hasUserEntry = true;
                                contentWidth = ElementTabsController.addMenuItemView(WebDavFilesPanel.this.activity, menuStackLayout, row, listener);
                                if (contentWidth > 0)
                                {
                                    width = contentWidth;
                                }
                            }
                        }
                        row = ElementTabsController.buildPublicFilesItem(0, owner);
                        if (row != null)
                        {
                            contentWidth = ElementTabsController.addMenuItemView(WebDavFilesPanel.this.activity, menuStackLayout, row, listener);
                            if (contentWidth > width)
                            {
                                width = contentWidth;
                            }
                        }
                        row = ElementTabsController.buildPublicFilesItem(1, owner);
                        if (row != null)
                        {
                            contentWidth = ElementTabsController.addMenuItemView(WebDavFilesPanel.this.activity, menuStackLayout, row, listener);
                            if (contentWidth > width)
                            {
                                width = contentWidth;
                            }
                        }
                        row = ElementTabsController.buildPublicFilesItem(2, owner);
                        if (row != null)
                        {
                            // The element of kind 2 is kept so kind 3 can be skipped when it names
                            // the same element.
                            shownElement = row.element;
                            contentWidth = ElementTabsController.addMenuItemView(WebDavFilesPanel.this.activity, menuStackLayout, row, listener);
                            if (contentWidth > width)
                            {
                                width = contentWidth;
                            }
                        }
                        // Не повторять пункт, если элемент уже показан выше
                        row = ElementTabsController.buildPublicFilesItem(3, owner);
                        if (row != null && (shownElement == null || (shownElement.equals(row.element) == false)))
                        {
                            contentWidth = ElementTabsController.addMenuItemView(WebDavFilesPanel.this.activity, menuStackLayout, row, listener);
                            if (contentWidth > width)
                            {
                                width = contentWidth;
                            }
                        }
                        row = ElementTabsController.buildPublicFilesItem(4, owner);
                        if (row != null)
                        {
                            contentWidth = ElementTabsController.addMenuItemView(WebDavFilesPanel.this.activity, menuStackLayout, row, listener);
                            if (contentWidth > width)
                            {
                                width = contentWidth;
                            }
                        }
                        if (hasUserEntry == false)
                        {
                            row = ElementTabsController.buildPublicFilesItem(5, owner);
                            if (row != null)
                            {
                                contentWidth = ElementTabsController.addMenuItemView(WebDavFilesPanel.this.activity, menuStackLayout, row, listener);
                                if (contentWidth > width)
                                {
                                    width = contentWidth;
                                }
                            }
                        }
                        // 2. Установить размер
                        scrollView.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
                        // width is the widest row, or 0 when no row reported a positive width.
                        menuStackLayout.setLayoutParams(new LinearLayoutCompat.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
                        // 3. Добавить список в скроллер
                        scrollView.addView(menuStackLayout);
                        // 4. Загрузить в диалог
                        actionPopup = new PopupWindow(WebDavFilesPanel.this.activity);
                        actionPopup.setContentView(scrollView);
                        actionPopup.setBackgroundDrawable(ResourceUtils.getDrawable(WebDavFilesPanel.this.activity, R.color.colorPrimary));
                        // A width of 0 or less falls back to -2, wrap content; the height always
                        // wraps its content.
                        actionPopup.setWidth(width <= 0 ? -2 : width);
                        actionPopup.setHeight(-2);
                        actionPopup.setFocusable(true);
                        actionPopup.setClippingEnabled(false);
                        // Clearing the field on dismiss lets the next title click build a new
                        // popup.
                        actionPopup.setOnDismissListener(new PopupWindow.OnDismissListener()
                        {
                            @Override
                            public void onDismiss()
                            {
                                actionPopup = null;
                            }
                        });
                        scrollView.forceLayout();
                        // 5. Показать под заголовком
                        Rect buttonRect = new Rect();
                        titleView.getGlobalVisibleRect(buttonRect);
                        int menuTop = buttonRect.bottom;
                        // The popup is shown at the left screen edge just below the visible bottom
                        // of the title.
                        actionPopup.showAtLocation(titleView, Gravity.TOP | Gravity.LEFT, 0, menuTop);
                    }
                });
            }
        }
        if (uploadButton != null && uploadButtonLayout != null)
        {
            // The button is 1.25 times the icon box less 5 dp of padding on each side. With a 40
            // by 40 box and 10 px of padding, 50 - 20 gives a 30 by 30 button.
            float factor = 1.25f;
            int padding1 = ViewUtils.dpToPx(5.0f, activity);
            float width = ResourceUtils.getIconBox().width * factor;
            float doublePadding = padding1 * 2.0f;
            int height = (int)(ResourceUtils.getIconBox().height * factor - doublePadding);
            ViewUtils.setSize(uploadButton, (int)(width - doublePadding), height);
            uploadButton.setScaleType(ImageView.ScaleType.FIT_XY);
            uploadButton.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_file_upload"));
            uploadButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    PermissionUtils.openFilePicker(activity);
                }
            });
            // A bottom margin equal to the navigation bar height keeps the button above that bar.
            ViewGroup.MarginLayoutParams params = (RelativeLayout.LayoutParams)uploadButtonLayout.getLayoutParams();
            if (params != null)
            {
                params.setMargins(0, 0, 0, ViewUtils.getNavBarHeight(activity));
                uploadButtonLayout.setLayoutParams(params);
            }
        }
        if (menuButton != null)
        {
            // Every menu click builds a new menu through MenuButtonListener.
            menuButton.setOnClickListener(new MenuButtonListener(this, activity));
        }
        if (this.unavailableHeader != null)
        {
            this.unavailableHeader.setVisibility(View.GONE);
        }
        if (this.unavailableTextView != null && unavailableContainer != null)
        {
            ViewUtils.applyFont(unavailableTextView, this.activity);
            ViewUtils.setTextSize(unavailableTextView, scale);
            unavailableTextView.setIncludeFontPadding(false);
            ViewUtils.applyTextColor(unavailableTextView, this.activity);
            padding = (int)unavailableTextView.getTextSize();
            unavailableContainer.setPadding(padding, padding, padding, padding);
            unavailableContainer.setBackground(null);
        }
        // Обработчик нажатия на элемент списка
        itemActionListener = new WebDavItemAdapter.ItemActionListener()
        {
            @Override
            public void onItemClick(WebDavItem item)
            {
                if (item == null)
                {
                    return;
                }
                // Opening a folder first stores the current scroll position, because
                // clearScrollState calls saveScrollState(false), and passes currentUrl as the
                // previous path for goBack.
                if (item.isFolder())
                {
                    clearScrollState();
                    loadDirectory(item.href, currentUrl);
                }
                else
                {
                    // A file is opened through LoadPathTask under a new pending id.
                    new PermissionUtils.LoadPathTask(item.href, newRequestId(), null, -1, -1, false).execute();
                }
            }
        };
        // Both item listeners must exist before the adapter is created, because the adapter
        // receives them.
        itemMenuListener = new ItemContextMenuListener(this, activity);
        if (itemList != null)
        {
            // Transcript mode is disabled so the list does not jump to the bottom when its data
            // changes.
            itemList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
            itemList.setDivider(null);
            ListStyler.apply(itemList, activity, true);
            // The adapter starts with the stored date-and-size flag, read with default false from
            // the same key that MenuItemClickListener toggles.
            boolean showDateAndSize = SettingsStore.getBoolean("WEBDAV_PUBLIC_FILES_SETTINGS_INI_SECTION", "SHOW_DATE_AND_SIZE_TAG", false, true);
            adapter = new WebDavItemAdapter(activity, items, itemActionListener, itemMenuListener, showDateAndSize);
            itemList.setAdapter(adapter);
        }
        if (progressLayout != null && progressIcon != null)
        {
            progressLayout.setVisibility(View.GONE);
            BaseActivity.stopSpinner(progressIcon);
        }
        // The panel counts as available only when both the root and the current folder are known;
        // otherwise the unavailable header shows its default text.
        boolean available = rootUrl != null && currentUrl != null;
        setUnavailableState(available, null);
    }
    //==========================================================================
    // Обновить положение меню
    //==========================================================================
    final void updateSortPopupPosition()
    {
        // Realigns the open menu using the offsets MenuButtonListener saved. Any exception is
        // ignored.
        try
        {
            if (this.sortPopup == null || this.sortPopup.isShowing() == false)
            {
                return;
            }
            if (menuButton == null)
            {
                return;
            }
            Rect buttonRect = new Rect();
            menuButton.getGlobalVisibleRect(buttonRect);
            int menuTop = buttonRect.bottom + this.popupOffsetY;
            Point point = activity.getScreenSize();
            // вариант 1: меню снизу
            int offsetY = this.popupOffsetY;
            // When the menu would pass the screen bottom, its height becomes the space left.
            // Button bottom 1500, offset 900 and screen 2000 give 2000 - 1500 = 500.
            if (point.y < menuTop)
            {
                // вариант 2: меню обрезается по нижнему краю экрана
                offsetY = point.y - buttonRect.bottom;
            }
            // A width of -1 leaves the popup's current width unchanged in PopupWindow.update; the
            // top stays at the button's bottom edge.
            this.sortPopup.update(buttonRect.right - this.popupOffsetX, buttonRect.bottom, -1, offsetY);
        }
        catch (Exception ignore)
        {
        }
    }
    //==========================================================================
    // Сравнить два числа по убыванию
    //==========================================================================
    public static int compareDesc(long a, long b)
    {
        // Returns -1 when a is larger, so sorting with it puts larger values first. compareDesc(5,
        // 3) is -1 and compareDesc(3, 5) is 1.
        if (a == b)
        {
            return 0;
        }
        return a > b ? -1 : 1;
    }
    //==========================================================================
    // Применить состояние списка
    //==========================================================================
    private void applyState(String title, String rootUrl, String currentUrl, Stack<String> pathHistory, String homePath, ArrayList<String> selectedPaths) {
        // Replaces the browsing state and restarts loading through loadPendingPaths. The list
        // itself changes only when that result arrives, and nothing loads when selectedPaths is
        // empty.
        this.title = title;
        this.rootUrl = rootUrl;
        this.currentUrl = currentUrl;
        this.pathHistory = pathHistory;
        if (pathHistory == null || pathHistory.size() == 0)
        {
            this.pathHistory = new Stack<>();
        }
        this.homePath = homePath;
        this.selectedPaths = selectedPaths;
        if (titleView != null)
        {
            titleView.setText(title);
        }
        // Resetting accountId and loaded makes the next folder result set the account and resolve
        // homePath again.
        accountId = -1;
        loaded = false;
        loadPendingPaths();
    }
    //==========================================================================
    // Показать список
    //==========================================================================
    private void showListing(ArrayList<WebDavListing.WebDavEntry> listing, String currentUrl, String previousPath, String rootUrl)
    {
        // Items are built on the calling thread, and only the view updates run on the UI thread.
        final ArrayList<WebDavItem> built = buildItems(listing, currentUrl, rootUrl);
        final boolean hasItems = built != null && built.size() > 0;
        BaseActivity.runOnUi(activity, new Runnable()
        {
            @Override
            public void run()
            {
                // The shared items list is refilled in place so the adapter keeps the same list
                // object.
                items.clear();
                WebDavItem headUp = null;
                if (hasItems)
                {
                    headUp = built.get(0);
                    // A leading parent link is taken out of the list and shown in its own row by
                    // updateCopyRow instead.
                    if (headUp != null && headUp.isParentLink())
                    {
                        built.remove(headUp);
                    }
                    else
                    {
                        headUp = null;
                    }
                }
                // Every new listing is sorted with mode 0, which also sets sortMode back to 0, so
                // an earlier sort choice does not carry over.
                sortItemList(built, 0);
                items.addAll(built);
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                // A parent link that lies outside homePath is not shown, which stops the user from
                // browsing above the home folder.
                if (headUp != null && !isPathInside(headUp.href, homePath))
                {
                    headUp = null;
                }
                if (headUp != null)
                {
                    String normalizedCur = StringUtils.encodeUrl(StringUtils.normalizeUrl(currentUrl));
                    String displayName;
                    // For owner-backed sections the row is named after the current folder's base
                    // name; otherwise it takes the account title for that URL.
                    if (ownerId > 0 && ownerType > 0)
                    {
                        PathBuilder.PathParser parser = new PathBuilder.PathParser();
                        parser.set(normalizedCur);
                        displayName = parser.getBaseName();
                    }
                    else
                    {
                        displayName = FeatureFlags.getAccountTitle(normalizedCur);
                    }
                    headUp.name = displayName;
                }
                updateCopyRow(headUp);
                updateClipboardRow(clipboardItem);
                // currentUrl moves only when the listing has entries, so an empty or failed
                // listing keeps the old folder.
                if (hasItems)
                {
                    WebDavFilesPanel.this.currentUrl = currentUrl;
                }
                // hasItems counts the parent link and hasActualItems does not. A folder holding
                // only its parent link shows the list area together with the empty message.
                boolean hasActualItems = built.size() > 0;
                emptyStateLayout.setVisibility(hasItems ? View.GONE : View.VISIBLE);
                listLayout.setVisibility(hasItems ? View.VISIBLE : View.GONE);
                if (hasItems)
                {
                    // Восстановить позицию списка
                    PathBuilder.PathParser parser = new PathBuilder.PathParser();
                    parser.set(StringUtils.normalizeUrl(WebDavFilesPanel.this.currentUrl));
                    String key = parser.getKey();
                    // A saved position is used once and then removed.
                    ScrollState state = scrollStates.get(key);
                    if (state != null)
                    {
                        int position = state.position;
                        int top = 0;
                        // A position past the end is clamped to the last row and its pixel offset
                        // is dropped. Position 30 with 12 items gives row 11 at offset 0.
                        if (position > 0 && position >= items.size())
                        {
                            position = items.size() - 1;
                        }
                        else
                        {
                            top = state.top;
                        }
                        restoreScrollPosition(position, top);
                        scrollStates.remove(key);
                    }
                    else
                    {
                        restoreScrollPosition(0, 0);
                    }
                }
                // An empty listing also hides the list area and shows the unavailable header with
                // the no-files text.
                setUnavailableState(hasItems, "Файлов нет");
                setEmptyState(hasActualItems, "Файлов нет");
            }
        });
    }
    /**
     * Rebuilds the clipboard row on each call. The container is emptied, a new row is inflated,
     * and its parts are wired to ClipboardRowListener. A null argument only hides the container.
     */
    final void updateClipboardRow(ClipboardItem clipboard)
    {
        if (this.clipboardContainer == null)
        {
            return;
        }
        ClipboardItem nonEmptyItem = clipboard;
        boolean hasItem = nonEmptyItem != null;
        if (hasItem)
        {
            this.clipboardContainer.removeAllViews();
            View view = activity.getLayoutInflater().inflate(R.layout.one_webdav_res_row_layout, null);
            this.clipboardContainer.addView(view);
            View.OnClickListener listener = new ClipboardRowListener(this, nonEmptyItem);
            // Установить цвет фона
            LinearLayout contentLayout = (LinearLayout)view.findViewById(R.id.oneWebdavResContentLayout);
            contentLayout.setBackgroundColor(ResourceUtils.getColor(ApplicationCustom.getAppContext(), R.color.colorSearchPanel));
            contentLayout.setGravity(Gravity.CENTER_VERTICAL);
            // Загрузить контейнер для однострочного текста
            LinearLayout oneTextLayout = (LinearLayout)view.findViewById(R.id.oneWebdavResActionTextLayout);
            oneTextLayout.setVisibility(View.VISIBLE);
            TextView oneTextView = (TextView)view.findViewById(R.id.oneWebdavResActionTextView);
            ViewUtils.applyFont(oneTextView, this.activity);
            ViewUtils.setTextSize(oneTextView, ScreenUtils.getBodySize());
            oneTextView.setTextColor(Color.parseColor("#FFFFFF"));
            oneTextView.setSingleLine(true);
            oneTextView.setEllipsize(TextUtils.TruncateAt.END);
            // The shown name and caption are read from the clipboardItem field, and the icon from
            // the argument.
            String title = StringUtils.normalizeUrl(clipboardItem.name);
            oneTextView.setText(title);
            oneTextView.setOnClickListener(listener);
            // Загрузить контейнер для заголовка
            LinearLayout startLayout = (LinearLayout)view.findViewById(R.id.oneWebdavResCaptionLayout);
            startLayout.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Weight 0 with wrap content keeps these layouts at their natural width instead of
            // sharing leftover space.
            layoutParams.weight = 0;
            startLayout.setLayoutParams(layoutParams);
            startLayout.setPadding(0, 0, ViewUtils.dpToPx(10.0f, activity), 0);
            startLayout.setOnClickListener(listener);
            // Загрузить иконку
            ImageView iconView = (ImageView)view.findViewById(R.id.oneWebdavResImageView);
            String iconUrl = "@drawable;vmg_paste_icon";
            if (nonEmptyItem.isCopy)
            {
                iconUrl = "@drawable;vmg_copy_icon";
            }
            iconView.setImageDrawable(ResourceUtils.getDrawable(iconUrl));
            iconView.setOnClickListener(listener);
            RelativeLayout imageLayout = (RelativeLayout)view.findViewById(R.id.oneWebdavResImageRelativeLay);
            imageLayout.setOnClickListener(listener);
            // Загрузить контейнер для содержимого
            LinearLayout textLayout = (LinearLayout)view.findViewById(R.id.oneWebdavResTextLayout);
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.weight = 0;
            textLayout.setLayoutParams(layoutParams);
            textLayout.setOnClickListener(listener);
            LinearLayout parentLayout = (LinearLayout)view.findViewById(R.id.oneWebdavResTextParentLayout);
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.weight = 0;
            parentLayout.setLayoutParams(layoutParams);
            parentLayout.setOnClickListener(listener);
            LinearLayout totalLayout = (LinearLayout)view.findViewById(R.id.oneWebdavResTextTotalParentLayout);
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.weight = 0;
            totalLayout.setLayoutParams(layoutParams);
            totalLayout.setOnClickListener(listener);
            // Загрузить кнопку закрытия
            RelativeLayout buttonLayout = (RelativeLayout)view.findViewById(R.id.oneWebdavResMenuBtnLayout);
            ImageView closeButton = (ImageView)view.findViewById(R.id.oneWebdavResMenuBtn);
            View.OnClickListener closeListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Closing clears the held resource and calls this method again with null,
                    // which hides the row.
                    clipboardItem = null;
                    updateClipboardRow(clipboardItem);
                }
            };
            closeButton.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_copy_cut_close_icon_scale=2.5f"));
            closeButton.setOnClickListener(closeListener);
            buttonLayout.setOnClickListener(closeListener);
            // Загрузить заголовок
            TextView captionView = (TextView)view.findViewById(R.id.oneWebdavResCaptionTextView);
            ViewUtils.applyFont(captionView, this.activity);
            ViewUtils.setTextSize(captionView, ScreenUtils.getTitleSize());
            captionView.setTextColor(Color.parseColor("#FFFFFF"));
            Typeface typeface = captionView.getTypeface();
            captionView.setTypeface(typeface, Typeface.BOLD);
            captionView.setSingleLine(true);
            captionView.setEllipsize(TextUtils.TruncateAt.END);
            String caption = "Вставить";
            if (clipboardItem.isCopy)
            {
                caption = "Копировать";
            }
            captionView.setText(caption);
        }
        clipboardContainer.setVisibility(hasItem ? View.VISIBLE : View.GONE);
    }
    //==========================================================================
    // Показать строку текущей папки
    //==========================================================================
    private void updateCopyRow(WebDavItem headUp)
    {
        // Shows the current folder's parent link as its own row above the list. It uses the same
        // click and menu listeners as list rows, and a null item hides the container.
        if (this.itemContainer == null)
        {
            return;
        }
        WebDavItem nonEmptyItem = headUp;
        boolean hasItem = nonEmptyItem != null;
        if (hasItem)
        {
            this.itemContainer.removeAllViews();
            View view = activity.getLayoutInflater().inflate(R.layout.one_webdav_res_row_layout, null);
            this.itemContainer.addView(view);
            WebDavItemAdapter.ItemViewHolder holder = WebDavItemAdapter.createHolder(view);
            WebDavItemAdapter.bindRow(activity, nonEmptyItem, holder, 0, 0, null,
                    this.itemActionListener, this.itemMenuListener, false);
        }
        this.itemContainer.setVisibility(hasItem ? View.VISIBLE : View.GONE);
    }
    //=========================================================================
    // Сортировать элементы
    //=========================================================================
    // Вспомогательный метод сортировки
    final void applySortMode(int sortMode, boolean scrollToTop)
    {
        // The lock on items is held while a copy is sorted and swapped back in, so the adapter's
        // list object stays the same and the adapter is notified after the swap.
        if (this.items != null)
        {
            synchronized (this.items)
            {
                // Сортировать копию списка
                ArrayList<WebDavItem> sorted = new ArrayList<>();
                // The copy keeps items intact until the sort finishes.
                sorted.addAll(this.items);
                sortItemList(sorted, sortMode);
                this.items.clear();
                this.items.addAll(sorted);
                if (this.adapter != null)
                {
                    this.adapter.notifyDataSetChanged();
                }
                if (scrollToTop && this.itemList != null)
                {
                    this.itemList.setSelection(0);
                }
            }
        }
    }
    /**
     * Sorts in place with the comparator chosen by mode.
     */
    private void sortItemList(ArrayList<WebDavItem> items, int sortMode)
    {
        // The mode is stored before the empty check, so it is kept even for an empty folder; an
        // unknown mode sorts by name ascending.
        this.sortMode = sortMode;
        if (items == null || items.size() == 0)
        {
            return;
        }
        switch (this.sortMode)
        {
        case 1:
            Collections.sort(items, new NameDescComparator());
            break;
        case 2:
            Collections.sort(items, new SizeAscComparator());
            break;
        case 3:
            Collections.sort(items, new SizeDescComparator());
            break;
        case 4:
            Collections.sort(items, new DateAscComparator());
            break;
        case 5:
            Collections.sort(items, new DateDescComparator());
            break;
        case 0: // По имени
        default:
            Collections.sort(items, new NameAscComparator());
            break;
        }
    }
    //==========================================================================
    // Добавить строку в меню
    //==========================================================================
    public int addMenuRow(Context context, LinearLayout target, MenuRowFactory.MenuRow row, View.OnClickListener listener,
                          MenuRowFactory.MenuRowListener rowListener, int maxWidth)
    {
        // Returns the row's measured width so callers can size the popup to the widest row, or 0
        // when nothing was added.
        if (target == null || row == null)
        {
            return 0;
        }
        View rowView = MenuRowFactory.createRow(context, row, listener, rowListener, maxWidth,
                row.showIcon, row.showChevron, row.showDivider);
        if (rowView != null)
        {
            target.addView(rowView);
            // Измерить представление
            rowView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            return rowView.getMeasuredWidth();
        }
        return 0;
    }
    //==========================================================================
    // Переключить раздел общих файлов
    //==========================================================================
    public void switchTab(int tabType, String rootUrl, String currentUrl, String homePath, ElementCodec element) {
        // A negative section changes nothing, not even the tab controller.
        if (tabType < 0)
        {
            return;
        }
        if (activity != null)
        {
            ElementTabsController controller = null;
            // The controller comes from whichever known activity type hosts the panel. It learns
            // the section even when the rest of this method returns early.
            if (activity instanceof OtherUserActivity)
            {
                controller = ((OtherUserActivity) activity).representationController;
            }
            else if (activity instanceof OneElementActivity)
            {
                controller = ((OneElementActivity) activity).controller;
            }
            if (controller != null)
            {
                controller.setPublicFilesMode(tabType);
            }
        }
        // Repeating the current section, owners of a type other than 2, and the current user's own
        // section 2 are all ignored.
        if (currentSection == tabType)
        {
            return;
        }
        if (this.ownerType != 2)
        {
            return;
        }
        if (this.ownerId == UserSession.getCurrentUserId() && tabType == 2)
        {
            return;
        }
        int newOwnerId = this.ownerId;
        int newOwnerType = this.ownerType;
        // The new owner comes from element when one is given, otherwise the current owner stays.
        if (element != null)
        {
            newOwnerId = element.getId();
            newOwnerType = element.getType();
        }
        if (currentUrl == null)
        {
            currentUrl = rootUrl;
        }
        ArrayList<String> paths = PublicFilesPaths.getPaths(newOwnerId, newOwnerType, tabType);
        String newRootUrl;
        String newCurrentUrl;
        // Without a rootUrl, the last of the section's paths becomes both root and current folder:
        // paths p1, p2, p3 give p3. homePath then defaults to that root.
        if (rootUrl == null && paths != null && paths.size() > 0)
        {
            newRootUrl = paths.get(paths.size() - 1);
            newCurrentUrl = newRootUrl;
        }
        else
        {
            newRootUrl = rootUrl;
            newCurrentUrl = currentUrl;
        }
        String newHomePath = homePath == null ? newRootUrl : homePath;
        // A null history here makes applyState start a new stack, so goBack cannot leave the new
        // section.
        applyState(PublicFilesPaths.getTitle(newOwnerId, newOwnerType, tabType), newRootUrl, newCurrentUrl, null, newHomePath, paths);
        currentSection = tabType;
        lastOwnerId = newOwnerId;
        lastOwnerType = newOwnerType;
    }
    /**
     * Returns true when the message belonged to this panel and was acted on.
     */
    public boolean handleMessage(Message message)
    {
        // Message 21 toggles the progress indicator for a pending request key.
        if (message.what == 21)
        {
            Object displayNameObject = message.obj;
            if (displayNameObject != null && (displayNameObject instanceof String) != false)
            {
                String key = (String)displayNameObject;
                if (this.pendingRequests.contains(key) == false)
                {
                    return false;
                }
                // arg2 of 0 shows the spinner, and any other value hides it.
                setProgressVisible(message.arg2 == 0);
                return true;
            }
            return false;
        }
        else if (message.what == 157)
        {
            // With nothing pending, no result can belong to this panel.
            if (this.pendingRequests.size() == 0)
            {
                return false;
            }
            String errorText = null;
            final Object resultObject = message.obj;
            // Any object other than the two result types, including null, is reported as a general
            // error for shared-file operations.
            if (resultObject != null && ((resultObject instanceof PermissionUtils.ItemResult) != false
                    || (resultObject instanceof PermissionUtils.FolderResult) != false))
            {
                boolean folderResult = resultObject instanceof PermissionUtils.FolderResult;
                String requestId = null;
                if (folderResult)
                {
                    requestId = ((PermissionUtils.FolderResult)resultObject).key;
                }
                else
                {
                    requestId = ((PermissionUtils.ItemResult)resultObject).requestId;
                }
                if (requestId == null || this.pendingRequests.contains(requestId) == false)
                {
                    return false;
                }
                // The id is removed before handling, so a repeated result is ignored.
                this.pendingRequests.remove(requestId);
                final PermissionUtils.FolderResult folderResultOb = folderResult ? (PermissionUtils.FolderResult)resultObject : null;
                // A FolderResult opens a credentials dialog. Only a result of 0 with a non-empty
                // login and password saves a new account entry and reruns the request under a new
                // id.
                if (folderResultOb != null)
                {
                    WebDavCredentialsDialog.showCredentialsDialog(this.activity, new WebDavCredentialsDialog.CredentialsCallback()
                    {
                        @Override
                        public void onCredentialsEntered(int result, String login, String password)
                        {
                            if (result == 0 &&
                                    StringUtils.isEmpty(login) == false && StringUtils.isEmpty(password) == false)
                            {
                                FeatureFlags.AccountEntry addAccount = new FeatureFlags.AccountEntry("", "webdav", login, password);
                                FeatureFlags.saveAccount(addAccount);
                                AsyncTask task = PermissionUtils.createTask(folderResultOb, newRequestId());
                                if (task != null)
                                {
                                    task.execute();
                                }
                            }
                        }
                    });
                    return true;
                }
                PermissionUtils.ItemResult itemResult = (PermissionUtils.ItemResult)resultObject;
                int errorCode = itemResult.errorCode;
                // A non-zero error code shows the result's own message, or the text
                // PermissionUtils gives for that code.
                if (errorCode != 0)
                {
                    errorText = itemResult.errorMessage;
                    if (errorText == null)
                    {
                        errorText = PermissionUtils.getErrorText(errorCode);
                    }
                }
                else
                {
                    // Types 1 and 6 carry a folder listing. Types 3, 4 and 7 to 10 report a
                    // finished change and reload the current folder. Types 0 and 5 are passed to
                    // PermissionUtils. Cases that end in break with no error end up returning
                    // false.
                    switch (itemResult.actionType)
                    {
                    case 0:
                        // Any follow-up request made for a type 0 result gets a new pending id
                        // from this provider.
                        return PermissionUtils.handleResultWithUser(itemResult, this.activity, new PermissionUtils.UserIdProvider()
                        {
                            @Override
                            public String getUserId()
                            {
                                return newRequestId();
                            }
                        });
                    case 1:
                    case 6:
                    {
                        // A listing result with no items is shown as an error instead of an empty
                        // folder.
                        if (itemResult.items == null)
                        {
                            errorText = "Не удалось получить содержимое папки";
                            break;
                        }
                        // The first listing after a reset takes accountId from the result and
                        // resolves homePath against that account.
                        if (this.loaded == false)
                        {
                            this.loaded = true;
                            this.accountId = itemResult.accountId;
                            homePath = FeatureFlags.resolveAccountPath(homePath, this.accountId);
                        }
                        // Only type 1 with a previous path adds to the history, so type 6 listings
                        // leave goBack as it was.
                        if (itemResult.actionType == 1 && itemResult.previousPath != null)
                        {
                            // Запомнить предыдущую папку для возврата
                            pathHistory.push(itemResult.previousPath);
                        }
                        FeatureFlags.AccountEntry owner = FeatureFlags.getAccountEntry(this.accountId);
                        String ownerPath = null;
                        if (owner != null)
                        {
                            ownerPath = owner.getPath();
                        }
                        // The listing is shown for the result's path resolved against the account,
                        // and the account's own path becomes the items' root URL.
                        String url = FeatureFlags.resolveAccountPath(itemResult.path, this.accountId);
                        showListing(itemResult.items, url, itemResult.path, ownerPath);
                        return true;
                    }
                    case 2:
                        // Type 2 carries the picked file's URI and continues in onFileUpload.
                        onFileUpload(itemResult.uploadUri);
                        break;
                    case 3:
                        // Type 3 puts the result's clipboard data on the system clipboard through
                        // StringUtils before reloading.
                        StringUtils.copyToClipboard(itemResult.clipboardData);
                        Toast.makeText(this.activity, "Файл успешно загружен", Toast.LENGTH_LONG).show();
                        openPath(currentUrl);
                        break;
                    case 4:
                        Toast.makeText(this.activity, "Папка успешно создана", Toast.LENGTH_LONG).show();
                        openPath(currentUrl);
                        break;
                    case 5:
                        return PermissionUtils.handleResult(itemResult, this.activity, true);
                    case 7:
                    {
                        String deletedText = null;
                        if (itemResult.isFolder)
                        {
                            deletedText = "Папка успешно удалена";
                        }
                        else
                        {
                            deletedText = "Файл успешно удален";
                        }
                        Toast.makeText(this.activity, deletedText, Toast.LENGTH_LONG).show();
                        openPath(currentUrl);
                        break;
                    }
                    case 8:
                        Toast.makeText(this.activity, "Ресурс успешно переименован", Toast.LENGTH_LONG).show();
                        openPath(currentUrl);
                        break;
                    case 9:
                        Toast.makeText(this.activity, "Скопировано", Toast.LENGTH_LONG).show();
                        openPath(currentUrl);
                        break;
                    case 10:
                        Toast.makeText(this.activity, "Перемещено", Toast.LENGTH_LONG).show();
                        // Сбросить буфер обмена
                        clipboardItem = null;
                        updateClipboardRow(null);
                        openPath(currentUrl);
                        break;
                    default:
                        break;
                    }
                }
            }
            else
            {
                errorText = "Ошибка операции с публичными файлами";
            }
            if (errorText == null)
            {
                return false;
            }
            Toast.makeText(this.activity, errorText, Toast.LENGTH_LONG).show();
            return true;
        }
        return false;
    }
    //==========================================================================
    // Обновить положение всплывающего меню
    //==========================================================================
    public void updateSortPopup()
    {
        updateSortPopupPosition();
    }
    //=======================================================================
    // Файл выбран
    //=======================================================================
    public void onFileUpload(Uri selectedFile)
    {
        // Uploads a picked file into the current folder. A null file or an empty name ends in a
        // toast instead of a task.
        Logger.debug("WDPFC", "doOnFileUpload>");
        String error = null;
        if (selectedFile == null)
        {
            error = "Не выбран файл для загрузки";
        }
        else
        {
            // получаю текущий каталог
            String curUrl = this.currentUrl;
            Logger.debug("WDPFC", "doOnFileUpload> curUrl = " + curUrl);
            // получаю имя добавляемого файла
            String fileName = PermissionUtils.getFileName(selectedFile);
            String editedName = null;
            // удаляю символ слеш из имени
            try
            {
                // A null file name makes replace throw, which leaves editedName null as well.
                editedName = fileName.replace("/", "");
            }
            catch (Exception ignore)
            {
                editedName = fileName;
            }
            if (StringUtils.isEmpty(fileName) || StringUtils.isEmpty(editedName))
            {
                error = "Не задано имя файла для загрузки";
            }
            else
            {
                // ищу файл с таким именем
                boolean fileAlreadyExists = false;
                // A non-folder item counts as a match when its name equals either the original or
                // the slash-stripped file name.
                if (this.items != null)
                {
                    for (int index = 0; index < items.size(); index++)
                    {
                        WebDavItem item = items.get(index);
                        if (item != null && item.isFolder() == false)
                        {
                            if (fileName.equals(item.name) || editedName.equals(item.name))
                            {
                                fileAlreadyExists = true;
                            }
                        }
                        if (fileAlreadyExists)
                        {
                            break;
                        }
                    }
                }
                Logger.debug("WDPFC", "doOnFileUpload> fileAlreadyExists " + String.valueOf(fileAlreadyExists));
                // определяем путь для сохранения файла на сервере
                String newFileUrl = !curUrl.endsWith("/") ? curUrl + "/" + editedName : curUrl + editedName;
                // The server URL joins currentUrl and the stripped name with exactly one slash:
                // both .../docs and .../docs/ plus a.txt give .../docs/a.txt.
                Logger.debug("WDPFC", "doOnFileUpload> filePath=" + newFileUrl + " uri=" + selectedFile.toString());
                // An existing name needs the user to confirm overwriting. Either way the task gets
                // the stripped name in the URL and the original name as its file name.
                if (fileAlreadyExists)
                {
                    String message = "Файл с таким именем уже существует. Перезаписать его?";
                    ConfirmDialog dialog = new ConfirmDialog("Общие файлы", message, 2, -1);
                    DialogActivity.showDialog(this.activity, dialog, new ConfirmDialog.ConfirmDialogListener()
                    {
                        @Override
                        public void onResult(ConfirmDialog dialog, int selection)
                        {
                            if (selection == 2)
                            {
                                new PermissionUtils.UploadTask(newFileUrl, selectedFile, accountId, fileName, activity.getAccessToken(), newRequestId()).execute();
                            }
                        }
                    }, false);
                }
                else
                {
                    new PermissionUtils.UploadTask(newFileUrl, selectedFile, accountId, fileName, activity.getAccessToken(), newRequestId()).execute();
                }
            }
        }
        if (error != null)
        {
            Logger.debug("WDPFC", "doOnFileUpload>" + error);
            Toast.makeText(this.activity, error, Toast.LENGTH_LONG).show();
        }
    }
    //==========================================================================
    // Сбросить состояние
    //==========================================================================
    public void reset()
    {
        // Forgets all pending ids, so results of requests still running are ignored, and stores
        // the current folder's scroll position.
        clearScrollState();
        pendingRequests.clear();
        setProgressVisible(false);
    }
    //==========================================================================
    // Обновить список
    //==========================================================================
    public void onRefresh()
    {
        // Account data is reset so the next result sets it again.
        accountId = -1;
        loaded = false;
        boolean needReload = true;
        if (firstLoad)
        {
            firstLoad = false;
            // При первом показе загружается текущая папка, если она известна
            needReload = currentUrl != null;
        }
        // Only the first call with no current folder loads the selected section paths; every other
        // call reloads currentUrl.
        if (needReload == false)
        {
            loadPendingPaths();
            return;
        }
        openPath(this.currentUrl);
    }
    //==========================================================================
    // Возобновить
    //==========================================================================
    public void onResume()
    {
    }
    //==========================================================================
    // Сгенерировать уникальный идентификатор
    //==========================================================================
    public String newRequestId()
    {
        // The id joins this object's toString and the current time in milliseconds. Two calls in
        // the same millisecond give equal ids, which the set holds once.
        String id = String.format("%s_%s", this.toString(), String.valueOf(System.currentTimeMillis()));
        this.pendingRequests.add(id);
        return id;
    }
    //==========================================================================
    // Получить позицию прокрутки
    //==========================================================================
    public ScrollState captureScrollState()
    {
        // Returns null when there is no list or the list has no child rows.
        if (this.itemList == null)
        {
            return null;
        }
        // The first visible row's index plus that row's top in pixels, which is negative when it
        // is partly scrolled off.
        int position = this.itemList.getFirstVisiblePosition();
        View view = this.itemList.getChildAt(0);
        if (view != null)
        {
            int top = view.getTop();
            return new ScrollState(position, top);
        }
        return null;
    }
    //==========================================================================
    // Создать пункт меню
    //==========================================================================
    public MenuRowFactory.MenuRow buildMenuItem(int menuId)
    {
        // Returns null when the title stays empty, which hides rows that do not apply. Ids 3 to 5
        // need a type 2 owner who is not the current user. Ids 5 and 6 also need a department the
        // user can access, id 7 a current folder element, and id 8 the user's own element. has is
        // set for ids 1 and 2, and for 16 only with a type 2 owner with a positive id.
        String title = "";
        String iconUrl = null;
        boolean has = false;
        ElementCodec codec = null;
        switch (menuId)
        {
        case 0:
            title = StringUtils.getString(this.activity, R.string.action_webdav_upload_file);
            break;
        case 1:
            title = StringUtils.getString(this.activity, R.string.action_webdav_create_folder);
            has = true;
            break;
        case 2:
            title = StringUtils.getString(this.activity, R.string.action_webdav_show_all_downloads);
            has = true;
            break;
        case 3:
            if (this.ownerType == 2 && this.ownerId != UserSession.getCurrentUserId())
            {
                codec = ChannelElementFactory.create(ownerId, ownerType);
                title = ElementTabsController.getElementName(codec);
                title = String.format("Общие файлы с \"%s\"", title);
            }
            break;
        case 4:
            if (this.ownerType == 2 && this.ownerId != UserSession.getCurrentUserId())
            {
                codec = ChannelElementFactory.create(ownerId, ownerType);
                title = ElementTabsController.getElementName(codec);
                title = String.format("Файлы \"%s\"", title);
            }
            break;
        case 5:
            if (this.ownerType == 2 && this.ownerId != UserSession.getCurrentUserId())
            {
                // The department is the owner element's parent. It is kept only when BaseActivity
                // allows access to it; otherwise codec goes back to null and the title stays
                // empty.
                Element item = (Element)ChannelElementFactory.create(ownerId, ownerType);
                if (item != null)
                {
                    codec = item.parent;
                }
                // Проверить область применения
                if (codec != null && BaseActivity.isDepartmentAccessible(codec.getId(), codec.getType()) != false)
                {
                    title = codec.getName();
                    title = String.format("Файлы отдела \"%s\"", title);
                }
                else
                {
                    codec = null;
                }
            }
            break;
        case 6:
        {
            Element item = UserSession.getOwnUser();
            if (item != null)
            {
                codec = item.parent;
            }
            // Проверить область применения
            if (codec != null && BaseActivity.isDepartmentAccessible(codec.getId(), codec.getType()) != false)
            {
                title = codec.getName();
                title = String.format("Файлы отдела \"%s\"", title);
            }
            else
            {
                codec = null;
            }
        }
        break;
        case 7:
            codec = CurrentFolderProvider.getCurrent();
            if (codec != null)
            {
                String category = "организации";
                // In organization or community mode the title uses the community wording instead
                // of the organization wording.
                if (AppSettings.isOrganizationMode() || AppSettings.isCommunityMode())
                {
                    category = "сообщества";
                }
                title = String.format("Файлы %s \"%s\"", category, codec.getName());
            }
            break;
        case 8:
            codec = UserSession.getOwnUser();
            if (codec != null)
            {
                title = "Мои файлы";
            }
            break;
        case 9:
            title = "Показывать дату и размер";
            break;
        case 10:
            // The sort titles start with two tabs to indent them under the sort row. Each pair
            // differs only in its arrow icon: up for ids 10, 12 and 14, down for 11, 13 and 15.
            title = "\t\tпо имени";
            iconUrl = "@drawable;vmg_arrow_up_outline";
            break;
        case 11:
            title = "\t\tпо имени";
            iconUrl = "@drawable;vmg_arrow_down_outline";
            break;
        case 12:
            title = "\t\tпо размеру";
            iconUrl = "@drawable;vmg_arrow_up_outline";
            break;
        case 13:
            title = "\t\tпо размеру";
            iconUrl = "@drawable;vmg_arrow_down_outline";
            break;
        case 14:
            title = "\t\tпо дате";
            iconUrl = "@drawable;vmg_arrow_up_outline";
            break;
        case 15:
            title = "\t\tпо дате";
            iconUrl = "@drawable;vmg_arrow_down_outline";
            break;
        case 16:
            title = "Сортировать";
            if (this.ownerType == 2 && this.ownerId > 0)
            {
                has = true;
            }
            break;
        default:
            break;
        }
        // Any id without a title, including unknown ids, produces no row.
        if (title.length() == 0)
        {
            return null;
        }
        // element carries the target that section rows pass to switchTab, and is null for other
        // rows.
        MenuRowFactory.MenuRow row = new MenuRowFactory.MenuRow(title, menuId, has, null, iconUrl);
        row.element = codec;
        return row;
    }
    //==========================================================================
    // Вернуться назад
    //==========================================================================
    public boolean goBack()
    {
        // The popped folder is opened through openPath, which passes no previous path, so it is
        // not pushed again. false tells the caller there was nothing left to go back to.
        if (this.pathHistory.size() > 0)
        {
            String previousPath = this.pathHistory.pop();
            if (previousPath != null)
            {
                openPath(previousPath);
                return true;
            }
        }
        return false;
    }
    //==========================================================================
    // Привязать представления
    //==========================================================================
    public void bindViews(LinearLayout listTotalLayout, LinearLayout listLayout, LinearLayout itemContainer,
                          LinearLayout clipboardContainer, ListView itemList, LinearLayout emptyStateLayout,
                          LinearLayout emptyCaptionLayout, TextView emptyMessageView, TextView titleView, ImageView menuButton,
                          LinearLayout unavailableHeader, LinearLayout unavailableContainer, TextView unavailableTextView,
                          RelativeLayout uploadButtonLayout, ImageView uploadImageView, LinearLayout progressLayout, ImageView progressIcon)
    {
        // Must run before the panel shows anything, because setupViews, called at the end, needs
        // these views and creates the adapter.
        this.listTotalLayout = listTotalLayout;
        this.listLayout = listLayout;
        this.itemContainer = itemContainer;
        this.clipboardContainer = clipboardContainer;
        this.itemList = itemList;
        this.emptyStateLayout = emptyStateLayout;
        this.emptyCaptionLayout = emptyCaptionLayout;
        this.emptyMessageView = emptyMessageView;
        this.titleView = titleView;
        this.menuButton = menuButton;
        this.unavailableHeader = unavailableHeader;
        this.unavailableContainer = unavailableContainer;
        this.unavailableTextView = unavailableTextView;
        this.uploadButtonLayout = uploadButtonLayout;
        this.uploadButton = uploadImageView;
        this.progressLayout = progressLayout;
        this.progressIcon = progressIcon;
        // Настроить все элементы динамически
        setupViews();
    }
    public void clearScrollState()
    {
        // Stores the current position rather than removing it, because it passes false to
        // saveScrollState.
        saveScrollState(false);
    }
    //==========================================================================
    // Сохранить прокрутку
    //==========================================================================
    public void saveScrollState(boolean isAnimated)
    {
        // Without a current folder there is no key to store under.
        String path = currentUrl;
        if (path == null)
        {
            return;
        }
        PathBuilder.PathParser parser = new PathBuilder.PathParser();
        parser.set(StringUtils.normalizeUrl(path));
        // The key is the parsed, normalized current folder, the same key showListing looks up.
        // true removes the entry, and false stores the captured state even when it is null.
        if (isAnimated)
        {
            scrollStates.remove(parser.getKey());
        }
        else
        {
            scrollStates.put(parser.getKey(), captureScrollState());
        }
    }
    //==========================================================================
    // Восстановить позицию прокрутки
    //==========================================================================
    public void restoreScrollPosition(final int position, final int top)
    {
        // The restore is posted to the list so it runs after pending layout.
        if (itemList != null)
        {
            itemList.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // From Lollipop on, the row's pixel offset is restored as well; before that
                    // only the row index is.
                    if (SystemUtils.isSdkAtLeast(android.os.Build.VERSION_CODES.LOLLIPOP) != false)
                    {
                        itemList.setSelectionFromTop(position, top);
                    }
                    else
                    {
                        itemList.setSelection(position);
                    }
                }
            });
        }
    }
    //==========================================================================
    // Изменить состояние списка
    //==========================================================================
    public void setEmptyState(boolean hasItems, String message)
    {
        // true hides the empty layout, false shows it.
        if (emptyStateLayout != null)
        {
            emptyStateLayout.setVisibility(hasItems ? View.GONE : View.VISIBLE);
        }
        if (emptyMessageView != null)
        {
            emptyMessageView.setText(StringUtils.orDefault(message, ""));
        }
    }
    //==========================================================================
    // Обновить состояние списка
    //==========================================================================
    public void setUnavailableState(boolean available, String message)
    {
        // available shows the list area and hides the unavailable header. A null message falls
        // back to the default unavailable text.
        if (listTotalLayout != null)
        {
            listTotalLayout.setVisibility(available ? View.VISIBLE : View.GONE);
        }
        if (unavailableHeader != null)
        {
            unavailableHeader.setVisibility(available ? View.GONE : View.VISIBLE);
        }
        if (unavailableTextView != null)
        {
            unavailableTextView.setText(message != null ? message : "Общие файлы недоступны");
        }
    }
    //==========================================================================
    // Показать индикатор загрузки
    //==========================================================================
    public void setProgressVisible(boolean visible)
    {
        // Without both views nothing changes.
        if (progressLayout == null || progressIcon == null)
        {
            return;
        }
        if (visible)
        {
            // Showing and hiding go through BadgeAnimations with the same id and icon; the
            // layout's visibility follows.
            BadgeAnimations.updateTarget(444, progressIcon, true, "wdpfc.load->show", this);
        }
        else
        {
            BadgeAnimations.updateTarget(444, progressIcon, false, "wdpfc.load->hide", this);
        }
        progressLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    /**
     * A resource held for paste. isCopy true selects the copy icon and caption in the clipboard
     * row, and false the paste ones.
     */
    public static class ClipboardItem
    {
        public String path;
        public String name;
        public boolean isFolder;
        public boolean isCopy;
        public ClipboardItem(String path, String name, boolean isFolder, boolean isCopy)
        {
            this.path = path;
            this.name = name;
            this.isFolder = isFolder;
            this.isCopy = isCopy;
        }
    }
    /**
     * position is an adapter row index and top that row's pixel offset from the top of the list.
     */
    public static class ScrollState
    {
        public int position;
        public int top;
        public ScrollState(int position, int top)
        {
            this.position = position;
            this.top = top;
        }
    }
    /**
     * Null items sort last and folders come after files. Within each group, older modification
     * times come first, because the result of compareDesc is negated.
     */
    public static final class DateDescComparator implements Comparator<WebDavItem>
    {
        @Override
        public int compare(WebDavItem left, WebDavItem right)
        {
            if (left == null && right == null)
            {
                return 0;
            }
            if (right == null)
            {
                return -1;
            }
            if (left == null)
            {
                return 1;
            }
            if (left.isFolder() != false && right.isFolder() == false)
            {
                return 1;
            }
            if (right.isFolder() != false && left.isFolder() == false)
            {
                return -1;
            }
            // Modification times 100 and 200 give compareDesc 1, negated to -1, so the item from
            // 100 comes first.
            int diff = compareDesc(left.modified, right.modified);
            return -diff;
        }
    }
    /**
     * Null items sort last and folders come before files. Within each group, newer modification
     * times come first, because compareDesc puts larger values first.
     */
    public static final class DateAscComparator implements Comparator<WebDavItem>
    {
        @Override
        public int compare(WebDavItem left, WebDavItem right)
        {
            if (left == null && right == null)
            {
                return 0;
            }
            if (right == null)
            {
                return -1;
            }
            if (left == null)
            {
                return 1;
            }
            if (left.isFolder() != false && right.isFolder() == false)
            {
                return -1;
            }
            if (right.isFolder() != false && left.isFolder() == false)
            {
                return 1;
            }
            return compareDesc(left.modified, right.modified);
        }
    }
    /**
     * Null items sort last and folders come first, ordered by name. Files follow, largest size
     * first.
     */
    public static final class SizeDescComparator implements Comparator<WebDavItem>
    {
        @Override
        public int compare(WebDavItem left, WebDavItem right)
        {
            if (left == null && right == null)
            {
                return 0;
            }
            if (right == null)
            {
                return -1;
            }
            if (left == null)
            {
                return 1;
            }
            if (left.isFolder() != false && right.isFolder() == false)
            {
                return -1;
            }
            if (right.isFolder() != false && left.isFolder() == false)
            {
                return 1;
            }
            if (left.isFolder() != false && right.isFolder() != false)
            {
                // Folders are compared by name with String.compareTo, so two folders are never
                // compared by size.
                return left.name.compareTo(right.name);
            }
            return -Long.compare(left.size, right.size);
        }
    }
    /**
     * Null items sort last and folders come first, ordered by name. Files follow, smallest size
     * first.
     */
    public static final class SizeAscComparator implements Comparator<WebDavItem>
    {
        @Override
        public int compare(WebDavItem left, WebDavItem right)
        {
            if (left == null && right == null)
            {
                return 0;
            }
            if (right == null)
            {
                return -1;
            }
            if (left == null)
            {
                return 1;
            }
            if (left.isFolder() != false && right.isFolder() == false)
            {
                return -1;
            }
            if (right.isFolder() != false && left.isFolder() == false)
            {
                return 1;
            }
            if (left.isFolder() != false && right.isFolder() != false)
            {
                return left.name.compareTo(right.name);
            }
            return Long.compare(left.size, right.size);
        }
    }
    /**
     * Null items sort last and folders come after files. Names are in reverse String.compareTo
     * order, so a comes before B here.
     */
    public static final class NameDescComparator implements Comparator<WebDavItem>
    {
        @Override
        public int compare(WebDavItem left, WebDavItem right)
        {
            if (left == null && right == null)
            {
                return 0;
            }
            if (right == null)
            {
                return -1;
            }
            if (left == null)
            {
                return 1;
            }
            if (left.isFolder() != false && right.isFolder() == false)
            {
                return 1;
            }
            if (right.isFolder() != false && left.isFolder() == false)
            {
                return -1;
            }
            return -left.name.compareTo(right.name);
        }
    }
    /**
     * Null items sort last and folders come before files. Names use String.compareTo, which is
     * case-sensitive, so B comes before a.
     */
    public static final class NameAscComparator implements Comparator<WebDavItem>
    {
        @Override
        public int compare(WebDavItem left, WebDavItem right)
        {
            if (left == null && right == null)
            {
                return 0;
            }
            if (right == null)
            {
                return -1;
            }
            if (left == null)
            {
                return 1;
            }
            if (left.isFolder() != false && right.isFolder() == false)
            {
                return -1;
            }
            if (right.isFolder() != false && left.isFolder() == false)
            {
                return 1;
            }
            return left.name.compareTo(right.name);
        }
    }
}

/*
 * Edits one mark attached to an element. A mark holds body text with image attachments, a flag
 * color, a reminder, and a favorite link to a source message. The reminder is either an absolute
 * time in epoch seconds or a duration rule. The constructor stores the ids and the last-saved
 * values; bindViews then takes the views and runs initViews, which wires every listener and loads
 * the initial flag, reminder and text. Current choices live in the views themselves (spinner tags
 * and the tags of the attachment rows), and getChangeState compares them with the saved fields to
 * decide whether saveMark, saveThen or the Save button must write through FavoriteStore. Flag and
 * reminder picks are written at once, while text edits are written only on save or close. The host
 * gets results through the five callback interfaces and forwards activity results, permission
 * results, menu actions and Messages to the public methods here.
 */
package app.about;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Message;
import android.text.Editable;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.app.ActivityCompat;

import core.InternetData;
import core.SystemUtils;

import data.AppDataCleaner;
import data.ReminderQueries;

import elements.ElementCodec;
import app.elements.ChannelElementFactory;
import app.elements.FolderElement;
import app.core.ElementId;

import app.tabs.PointProvider;

import app.favorites.FavoriteStore;

import text.ImageUrls;
import app.text.StringUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import ui.AttachmentPicker;
import app.badge.BackgroundUtils;
import app.badge.BadgeAnimations;
import app.badge.BitmapLoader;
import app.badge.BundleUtils;
import app.badge.ContextMenu;
import app.badge.DisplayUtils;
import app.badge.ReminderFormatter;
import app.badge.LinkMovement;
import app.badge.LinkOpener;
import app.badge.Logger;
import app.badge.ReminderDialogs;
import app.badge.ResourceUtils;
import ui.TagListBuilder;
import app.badge.ViewUtils;

import app.adapters.ItemAdapter;
import app.adapters.SpinnerItem;

import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.DialogActivity;
import ru.talvovan.app_288000054416.OneElementActivity;
import ru.talvovan.app_288000054416.OtherUserActivity;
import ru.talvovan.app_288000054416.R;
import ru.talvovan.app_288000054416.WebAppUrlActivity;
import ru.talvovan.app_288000054416.utils.CameraUtils;
import ru.talvovan.app_288000054416.utils.ConfirmDialog;
import ru.talvovan.app_288000054416.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000054416.utils.FlowLayout;

/**
 * Also acts as the click listener for the flag, reminder, alarm and button views; onClick
 * dispatches on the view id.
 */
public class MarkEditView implements View.OnClickListener {
    /**
     * Receives the raw search field text when the search apply button is tapped.
     */
    public interface SearchTextCallback { void onSearchText(String searchText); }
    /**
     * Called by notifyReminderCallback with the key ids, the constant 3 and the reminder time in
     * seconds, which is 0 when no time is set.
     */
    public interface ReminderCallback { void onReminder(int serId, int numId, int reminderType, long reminderValue); }
    /**
     * Fired by notifyDone after Cancel, after Save, and after a confirmed delete.
     */
    public interface DismissCallback { void onDismiss(); }
    /**
     * Fired by notifyFinish when a save-or-discard flow on close has completed, including after a
     * dialog answer.
     */
    public interface FinishCallback { void onFinish(); }
    /**
     * Receives the stored mark id after each write; it is never called while the mark has no
     * positive id.
     */
    public interface ModifyCallback { void onModified(int markId); }

    private BaseActivity activity;
    private PointProvider pointProvider;
    private LinearLayout flagRow;
    private ImageView flagColorImage;
    private TextView flagText;
    private ImageView flagArrow;
    private LinearLayout reminderRow;
    private ImageView reminderIcon;
    private TextView reminderText;
    private ImageView reminderArrow;
    private EditTextWithKeyPrelistener textEdit;
    private ScrollView contentScroll;
    private Button cancelButton;
    private Button saveButton;
    private Button deleteButton;
    private LinearLayout alarmRow;
    private ImageView alarmIcon;
    private TextView alarmTimeText;
    private TextView alarmProlongText;
    private TextView alarmCancelText;
    private ScrollView attachScroll;
    private FlowLayout attachFlow;
    private LinearLayout sourceRow;
    private Spinner reminderSpinner;
    private Spinner flagSpinner;
    private RelativeLayout toolbarLayout = null;
    private EditText searchField;
    private LinearLayout searchBar;
    private ImageView searchRunButton;
    private LinearLayout searchNavRow;
    private ImageView searchPrevButton;
    private ImageView searchNextButton;
    private TextView searchCounter;
    /**
     * Index into searchPositions of the match shown in the counter. It is -1 when no match could
     * be tied to the visible text, which also makes navigateSearch refuse to move.
     */
    private int searchIndex = 0;
    private LinearLayout searchCloseLayout;
    private ImageView searchCloseButton;
    private LinearLayout attachRow;
    private ImageView attachButton;
    private ImageView searchApplyButton;
    /**
     * -1 while the mark is not stored yet. The Save path and the save dialogs replace it with the
     * id returned by insertMark, and the menu methods refuse to act while it is negative.
     */
    private int markId = -1;
    private int keySerId = -1;
    private int keyNumId = -1;
    private int msgNumId = -1;
    private int msgSerId = -1;
    private int reminderId = -1;
    /**
     * Built only when both message ids are non-negative; otherwise it stays null and is passed as
     * null to every FavoriteStore call.
     */
    private ElementCodec element = null;
    /**
     * flagColor, reminderTime and reminderRule hold the last-saved values. The current choices
     * live in the spinner tags, and getChangeState compares the two.
     */
    private int flagColor = 0;
    private int reminderTime = 0;
    private String reminderRule = null;
    /**
     * Modification stamp of the loaded version; a stored row with a larger value counts as newer
     * in handleMessage.
     */
    private int savedTime = 0;
    /**
     * Full text as last saved, attachment list plus body. It is the baseline for isTextChanged,
     * getChangeState and the save dialogs.
     */
    private String savedText = "";
    private boolean favorite = false;
    private TextView attachMenuText;
    private LinearLayout previewRow;
    private LinearLayout favoriteRow;
    private ImageView favoriteStar;
    private LinearLayout linkRow;
    private TextView linkText;
    private int pendingIndex = -1;
    private String bodyText = "";
    private String attachmentsText = "";
    private PopupWindow flagPopup = null;
    /**
     * Counts touches on the flag spinner so onItemSelected reacts only to user picks. Programmatic
     * setSelection calls arrive while the count is 0 and are ignored.
     */
    private int spinnerTouchCount = 0;
    /**
     * When run, copies the current text into savedText without saving images.
     */
    private Runnable syncTask = null;
    private SearchTextCallback textCallback;
    private ReminderCallback reminderCallback;
    private DismissCallback dismissCallback;
    private FinishCallback finishCallback;
    private ModifyCallback modifyCallback;
    /**
     * Set once the content has been scrolled to the top, or when openSearch starts, so
     * scrollToTopOnce and resetScroll don't move the view again.
     */
    private boolean scrolledToTop = false;
    /**
     * Images picked on this device, keyed by Uri, with their mime type. Used to reject a repeat of
     * the same Uri and to choose the compression format when saving.
     */
    private LinkedHashMap<Object, String> previewUris = new LinkedHashMap<Object, String>();
    private HashSet<String> knownUrls = new HashSet<String>();
    /**
     * Server image references from the loaded text that produced a preview. handleMessage
     * refreshes a preview only when the renamed file is in this set.
     */
    private HashSet<String> imageTags = new HashSet<String>();
    private int savedFlagColor = -1;
    private int savedReminder = -1;
    private int savedIndex = -1;
    private float[] paddingBox = new float[] { -1, -1, 0, 0 };
    private PopupWindow reminderPopup = null;
    private ArrayList<SpinnerItem> flagColorItems;
    private ArrayList<SpinnerItem> reminderItems;
    private ItemAdapter flagColorAdapter;
    private ItemAdapter reminderAdapter;
    private String pendingText = "";
    private boolean searchOpen = false;
    private TextView markTitleText;
    private TextView elementTitleText;
    private boolean linkEnabled = false;
    private boolean pendingSave = false;
    /**
     * Start offsets of all matches, ascending. The same list object is handed to the editor in
     * initViews, so it is cleared and refilled in place under its own lock, never replaced.
     */
    private ArrayList<Integer> searchPositions = new ArrayList<Integer>();
    private String searchQuery = "";
    /**
     * True while the search bar is shown; updateSearchNav does nothing otherwise.
     */
    private boolean searchMode = false;
    private boolean dirty = false;
    /**
     * Nine-patch padding of the mark background; each stays -1 until adjustPadding has read it.
     */
    private int padTop = -1;
    private int padLeft = -1;
    private int padRight = -1;
    private int padBottom = -1;

    /**
     * Stores the ids and saved values, then clamps them: a negative flag color or reminder time
     * becomes 0, and a rule that ReminderFormatter rejects becomes null. The favorite flag is
     * computed here from FavoriteStore, so the key and message ids must already be assigned, as
     * they are above. No view work happens until bindViews.
     */
    public MarkEditView(BaseActivity activity, int markId, int keySerId, int keyNumId,
                        int msgNumId, int msgSerId, int flagColor, int reminderTime, String reminderRule,
                        int savedTime, String savedText, int reminderId,
                        SearchTextCallback textCallback, ReminderCallback reminderCallback,
                        DismissCallback dismissCallback, FinishCallback finishCallback,
                        ModifyCallback modifyCallback, PointProvider pointProvider) {
        this.activity = activity;
        this.markId = markId;
        this.keySerId = keySerId;
        this.keyNumId = keyNumId;
        this.msgNumId = msgNumId;
        this.msgSerId = msgSerId;
        this.reminderId = reminderId;
        this.flagColor = flagColor;
        this.reminderTime = reminderTime;
        this.reminderRule = reminderRule;
        this.savedTime = savedTime;
        this.savedText = savedText;
        this.favorite = getFavoriteState() >= 0;
        this.textCallback = textCallback;
        this.reminderCallback = reminderCallback;
        this.dismissCallback = dismissCallback;
        this.finishCallback = finishCallback;
        this.modifyCallback = modifyCallback;
        this.pointProvider = pointProvider;
        // Both message ids must be non-negative; for example, msgNumId 5 with msgSerId -1 leaves
        // element null.
        if(this.msgNumId >= 0 && this.msgSerId >= 0) {
            this.element = ChannelElementFactory.create(msgNumId, msgSerId);
        }
        if(this.flagColor < 0) {
            this.flagColor = 0;
        }
        if(this.reminderTime < 0) {
            this.reminderTime = 0;
        }
        if(!ReminderFormatter.isValid(this.reminderRule)) {
            this.reminderRule = null;
        }
    }

    /**
     * Takes every view of the layout and ends by calling initViews, which uses most of them
     * without null checks. So all of them must be non-null, and this must run once before any
     * other method that touches views.
     */
    public void bindViews(LinearLayout flagRow, ImageView flagColorImage, TextView flagText, ImageView flagArrow,
                          LinearLayout reminderRow, ImageView reminderIcon, TextView reminderText, ImageView reminderArrow,
                          EditTextWithKeyPrelistener textEdit, ScrollView contentScroll,
                          Button cancelButton, Button saveButton, Button deleteButton,
                          LinearLayout alarmRow, ImageView alarmIcon, TextView alarmTimeText,
                          TextView alarmProlongText, TextView alarmCancelText,
                          ScrollView attachScroll, FlowLayout attachFlow, LinearLayout sourceRow,
                          Spinner reminderSpinner, Spinner flagSpinner,
                          RelativeLayout toolbarLayout, EditText searchField, LinearLayout searchBar,
                          ImageView searchRunButton, LinearLayout searchNavRow, ImageView searchPrevButton,
                          ImageView searchNextButton, TextView searchCounter, LinearLayout searchCloseLayout,
                          ImageView searchCloseButton, LinearLayout attachRow, ImageView attachButton,
                          ImageView searchApplyButton, TextView attachMenuText, LinearLayout previewRow,
                          LinearLayout favoriteRow, ImageView favoriteStar, LinearLayout linkRow, TextView linkText) {
        this.flagRow = flagRow;
        this.flagColorImage = flagColorImage;
        this.flagText = flagText;
        this.flagArrow = flagArrow;
        this.reminderRow = reminderRow;
        this.reminderIcon = reminderIcon;
        this.reminderText = reminderText;
        this.reminderArrow = reminderArrow;
        this.textEdit = textEdit;
        this.contentScroll = contentScroll;
        this.cancelButton = cancelButton;
        this.saveButton = saveButton;
        this.deleteButton = deleteButton;
        this.alarmRow = alarmRow;
        this.alarmIcon = alarmIcon;
        this.alarmTimeText = alarmTimeText;
        this.alarmProlongText = alarmProlongText;
        this.alarmCancelText = alarmCancelText;
        this.attachScroll = attachScroll;
        this.attachFlow = attachFlow;
        this.sourceRow = sourceRow;
        this.reminderSpinner = reminderSpinner;
        this.flagSpinner = flagSpinner;
        this.toolbarLayout = toolbarLayout;
        this.searchField = searchField;
        this.searchBar = searchBar;
        this.searchRunButton = searchRunButton;
        this.searchNavRow = searchNavRow;
        this.searchPrevButton = searchPrevButton;
        this.searchNextButton = searchNextButton;
        this.searchCounter = searchCounter;
        this.searchCloseLayout = searchCloseLayout;
        this.searchCloseButton = searchCloseButton;
        this.attachRow = attachRow;
        this.attachButton = attachButton;
        this.searchApplyButton = searchApplyButton;
        this.attachMenuText = attachMenuText;
        this.previewRow = previewRow;
        this.favoriteRow = favoriteRow;
        this.favoriteStar = favoriteStar;
        this.linkRow = linkRow;
        this.linkText = linkText;

        initViews();
    }

    /**
     * Only stores the two title views. updateLabels fills them, and it does so only after
     * setLinkEnabled(true).
     */
    public void setTitleViews(TextView markTitleText, TextView elementTitleText) {
        this.markTitleText = markTitleText;
        this.elementTitleText = elementTitleText;
    }

    /**
     * Sizes the attachment scroller to the full width and to the height the flow reports as
     * available. WRAP_CONTENT is used instead when that height is not positive or the flow is
     * hidden.
     */
    public void updateAttachHeight() {
    	if(attachFlow == null || attachScroll == null) {
    		return;
    	}
    	
    	int maxHeight = attachFlow.getMaxAvailableHeight();
    	if(attachFlow.getVisibility() == View.GONE) {
    		maxHeight = 0;
    	}
    	if(maxHeight <= 0) {
    		maxHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    	}
    	// The scroller always spans the width of its parent; only the height varies.
    	int contHeight = ViewGroup.LayoutParams.MATCH_PARENT;
    	LinearLayout.LayoutParams scrollLayoutParams = new LinearLayout.LayoutParams(contHeight, maxHeight);
		attachScroll.setLayoutParams(scrollLayoutParams);
    }

    /**
     * Reads the padding of the mark background nine-patch once and caches it in the pad fields;
     * the lookup is skipped once all four are non-negative. The content scroller uses only the
     * left and right values, with its own 1.25dp top and 2.5dp bottom.
     */
    private void adjustPadding() {
        if(activity == null) {
            return;
        }

        if(padTop < 0 || padLeft < 0 || padRight < 0 || padBottom < 0) {
            // The cast requires the mark background to be a nine-patch; any other drawable type
            // throws a ClassCastException here.
            NinePatchDrawable d = (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.drawable.mark_bg);
            Rect padRect = new Rect();
            if(d.getPadding(padRect)) {
                // Stored as absolute values, so a drawable with negative padding still yields
                // non-negative cached values.
                padTop = Math.abs(padRect.top);
                padLeft = Math.abs(padRect.left);
                padRight = Math.abs(padRect.right);
                padBottom = Math.abs(padRect.bottom);
            }
	        if(contentScroll != null) {
		        int padTopTest = ViewUtils.dpToPx(1.25f, activity);
		        int padBottomTest = ViewUtils.dpToPx(2.5f, activity);
		        contentScroll.setPadding(padLeft, padTopTest, padRight, padBottomTest);
	        }
        }
    }

    /**
     * Wires every listener, hides the optional rows and builds both spinner adapters, then loads
     * the saved flag, reminder and text into the views. Loading comes last because setReminder
     * rebuilds the reminder item list and setMarkText fills the attachment flow, and both rely on
     * the adapters and listeners set up above.
     */
    private void initViews() {
        syncTask = new Runnable() {
            @Override
            public void run() {
                String editText = getFullText(false);
                if(!editText.equals(savedText)) {
                    savedText = editText;
                }
            }
        };

        adjustPadding();

        ViewUtils.setTextSize(flagText, activity, ViewUtils.baseTextSize * 1.5f);

        flagArrow.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_arrow_drop_down_scale=4f"));

        ViewUtils.setTextSize(reminderText, activity, ViewUtils.baseTextSize * 1.5f);

        reminderArrow.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_arrow_drop_down_scale=4f"));

        setupEditor(textEdit, false);
        BackgroundUtils.setBackground(textEdit, null);
        ViewUtils.applyEditStyle(searchField);
        searchField.setSingleLine(true);
        // Hands the shared match list to the editor, which reads it to draw the search highlight.
        textEdit.setSearchPositions(searchPositions);
        // Never consumes a key, since it always returns false. On Back while the soft keyboard is
        // up, it refreshes the editor before the event continues.
        textEdit.setOnKeyPreListener(new EditTextWithKeyPrelistener.OnKeyPreListener() {
            @Override
            public boolean onKeyPre(EditText editText, int keyCode, KeyEvent event) {
                if(editText == null) {
                    return false;
                }
                if(editText != textEdit) {
                    return false;
                }
                if(keyCode == KeyEvent.KEYCODE_BACK) {
	                if(activity != null && activity.keyboardVisible) {
		                textEdit.refresh();
	                }
                }
                return false;
            }
        });
	    textEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
			    Logger.debug("MARKTEST", "hasFocus -> " + String.valueOf(hasFocus));
		    }
	    });
        // After each edit, links are re-applied. If a search with results is active, the match
        // offsets are recomputed so the highlight follows the edited text. When an edit removes
        // every match, the old offsets stay and only the highlight is switched off.
        textEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                StringUtils.linkify(s, true);
                if(searchQuery != null && searchQuery.length() != 0) {
                    if (searchPositions != null && searchPositions.size() != 0) {
                        if (textEdit == null || s == null) {
                            return;
                        }
                        ArrayList<Integer> updPositions = findMatches(searchQuery, s);
                        textEdit.setShowSelection(false);
                        if (updPositions.size() > 0) {
                            textEdit.setSearchStr(searchQuery);
                            if (searchPositions != null) {
                                // Locked because the editor reads the same list while drawing.
                                synchronized (searchPositions) {
                                    searchPositions.clear();
                                    searchPositions.addAll(updPositions);
                                }
                            }
                            textEdit.setShowSelection(true);
                        }
                        updateSearchNav();
                    }
                }
            }
        });
        applyFontSize();
        attachRow.setVisibility(View.VISIBLE);

        // created but never attached to a view
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearchVisible(!searchMode, null);
            }
        };

        // Shared by the attach row, the attach button and the attach menu text. It shows a
        // two-item context menu, camera or gallery, sized from the screen and menu dimensions the
        // activity supplies.
        View.OnClickListener attachMenuClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ArrayList<ContextMenu.ContextMenuItem> contextMenuItems = new ArrayList<>();
                contextMenuItems.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_take_photo",
                        StringUtils.getString(R.string.action_camera_attach), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        attachPhoto();
                    }
                }));
                contextMenuItems.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_take_picture",
                        StringUtils.getString(R.string.action_gallery_attach), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // If READ_EXTERNAL_STORAGE is missing, the gallery item requests it with
                        // code 19, and handlePermissionResult opens the gallery once it is
                        // granted. On SDK levels below 16 the item does nothing.
                        if (SystemUtils.isSdkAtLeast(16)) {
                            if (androidx.core.content.ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                Logger.info("OMRC", "need get permissions");
                                ActivityCompat.requestPermissions(activity,
                                        new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 19);
                            } else {
                                openGallery();
                            }
                        }
                    }
                }));
                Point screenPoint = activity.getScreenSize();
                ContextMenu.show(contextMenuItems, activity, v, screenPoint.x, screenPoint.y, activity.getMenuWidth(), activity.getMenuHeight(), false);
            }
        };

        attachRow.setOnClickListener(attachMenuClick);
        attachButton.setOnClickListener(attachMenuClick);

        // The close icon and its surrounding layout both close the search, which also clears the
        // query and the matches.
        View.OnClickListener closeSearchClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearchVisible(false, null);
            }
        };
        searchCloseButton.setOnClickListener(closeSearchClick);
        searchCloseLayout.setOnClickListener(closeSearchClick);

        searchPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // updateSearchNav sets the tag to "true" or "false"; only a button tagged "true"
                // navigates, so a disabled arrow ignores taps.
                String tag = (String)v.getTag();
                if(tag == null) {
                    return;
                }
                if(tag.equals("true")) {
                    navigateSearch(false);
                }
            }
        });

        searchNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tag = (String)v.getTag();
                if(tag == null) {
                    return;
                }
                if(tag.equals("true")) {
                    navigateSearch(true);
                }
            }
        });

        searchBar.setVisibility(View.GONE);

        // Passes the raw search text to the host instead of searching in this editor.
        searchApplyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (textCallback != null) {
                    textCallback.onSearchText(searchField.getText().toString());
                }
            }
        });

        searchRunButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                runSearch();
            }
        });
        contentScroll.setSmoothScrollingEnabled(true);
        contentScroll.setScrollbarFadingEnabled(false);
        // Every scroll of the content re-evaluates which match is in view, so the counter and
        // arrows follow the scroll position.
        contentScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                updateSearchNav();
            }
        });

        flagRow.setVisibility(View.GONE);
        reminderRow.setVisibility(View.GONE);

        attachScroll.setSmoothScrollingEnabled(true);
        attachScroll.setScrollbarFadingEnabled(false);

        // When the flow is measured, its scroller is resized to the new available height;
        // measurements reported for other views are ignored.
        attachFlow.setMeasuredListener(new FlowLayout.OnMeasuredListener() {
            @Override
            public void onMeasured(View view) {
                if(view == null) {
                    return;
                }
                if(view != attachFlow) {
                    return;
                }
                updateAttachHeight();
            }
        });
        attachFlow.setVisibility(View.GONE);
        sourceRow.setVisibility(View.GONE);

        ViewUtils.setTextSize(attachMenuText, activity, ViewUtils.defaultTextSize);
        attachMenuText.setOnClickListener(attachMenuClick);

        alarmTimeText.setIncludeFontPadding(false);
        ViewUtils.applyFont(alarmTimeText);
        alarmProlongText.setIncludeFontPadding(false);
        ViewUtils.applyFont(alarmProlongText);
        alarmCancelText.setIncludeFontPadding(false);
        ViewUtils.applyFont(alarmCancelText);

        alarmRow.setVisibility(View.GONE);

        // The alarm snooze and cancel texts, like the flag and reminder rows and the three buttons
        // below, are handled by this class's onClick, which switches on the view id.
        alarmProlongText.setOnClickListener(this);
        alarmCancelText.setOnClickListener(this);
        previewRow.setVisibility(View.GONE);
        updateSourceLink();
        if(linkText != null) {
            linkText.setIncludeFontPadding(false);
            ViewUtils.applyFont(linkText);
            // Opens the source the favorite link points at. A feed_msgs source opens the element's
            // forum scrolled to the linked message, and msgs_with_user opens the conversation with
            // that user. A valid source of another kind does nothing here; a missing or invalid
            // source shows a toast.
            linkText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FavoriteStore.Source srcAtr = FavoriteStore.getSource(new ElementId(keySerId, keyNumId));
                    if (srcAtr != null && srcAtr.isValid()) {
                        if(srcAtr.kind.equals("feed_msgs")) {
	                        int forumSer = msgSerId;
	                        int forumNum = msgNumId;
	                        // msgSerId 2 opens OtherUserActivity, and msgSerId 10 is remapped to 4
	                        // for OneElementActivity; other values pass through. Example: msgSerId
	                        // 10 with msgNumId 7 encodes the element as (4, 7).
	                        boolean useOtherUserActivity = forumSer == 2;
	                        int oneElementActSerId = forumSer == 10 ? 4 : forumSer;
                            Intent element = new Intent(activity, useOtherUserActivity ? OtherUserActivity.class : OneElementActivity.class);
                            BundleUtils.putString(element, "bundle_param_element", ElementCodec.encode(oneElementActSerId, forumNum));
                            BundleUtils.putBoolean(element, "from_default", true);
                            BaseActivity a = activity;
                            if(useOtherUserActivity) {
                                BundleUtils.putString(element, "user_activity", StringUtils.getString(a, R.string.action_forum_with_user));
                            } else {
                                BundleUtils.putString(element, "one_element_start_fragment", StringUtils.getString(a, R.string.action_element_forums));
                            }
                            BundleUtils.putInt(element, "forum_msg_ser_id", srcAtr.msgId.kind);
                            BundleUtils.putInt(element, "forum_msg_num_id", srcAtr.msgId.id);
                            BundleUtils.putBoolean(element, "scroll_to_msg_from_corresponding_mark", true);
                            BaseActivity.startActivitySafe(activity, element,
                                    String.format("favorite_mark:feed_msgs > e=%d:%d msg=%s",
                                            msgSerId, msgNumId, srcAtr.msgId.toString()));
                        } else if(srcAtr.kind.equals("msgs_with_user")) {
                            int contNumId = msgNumId;
                            Intent contact = new Intent(activity, OtherUserActivity.class);
                            // The user element is always encoded with the fixed kind 2 and
                            // msgNumId as its id.
                            BundleUtils.putString(contact, "bundle_param_element", ElementCodec.encode(2, contNumId));
                            BundleUtils.putBoolean(contact, "from_default", true);
                            BundleUtils.putString(contact, "user_activity", StringUtils.getString(activity, R.string.action_messages_with_user));
                            BundleUtils.putString(contact, "msg_to_scroll_to_on_start", srcAtr.msgId.toString());
                            BundleUtils.putBoolean(contact, "scroll_to_msg_from_mark", true);
                            BaseActivity.startActivitySafe(activity, contact,
                                    String.format("favorite_mark:user_msgs > u=%d msg=%s",
                                            contNumId, srcAtr.msgId.toString()));
                        }
                    } else {
                        Toast.makeText(activity, "Сообщение не найдено", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        flagRow.setOnClickListener(this);
        flagColorImage.setOnClickListener(this);
        flagText.setOnClickListener(this);
        flagArrow.setOnClickListener(this);

        reminderRow.setOnClickListener(this);
        reminderIcon.setOnClickListener(this);
        reminderText.setOnClickListener(this);
        reminderArrow.setOnClickListener(this);

        cancelButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        setBusy(false);

        // Six flag choices: positions 0 to 5 are mapped to colors by FavoriteStore.indexToColor,
        // and the same mapping turns a selected position back into a color.
        flagColorItems = new ArrayList<SpinnerItem>();
        for (int i = 0; i < 6; i++) {
            int flagColor = FavoriteStore.indexToColor(i);
            String drawableName = FlagResources.getFlagIcon(flagColor, false);
            flagColorItems.add(new SpinnerItem(FlagResources.getFlagName(flagColor),
                    drawableName, false, drawableName, false));
        }
        flagColorAdapter = new ItemAdapter(activity, flagColorItems, activity);
        flagSpinner.setAdapter(flagColorAdapter);
        // Returns false so the spinner still opens; the count only marks the next selection as
        // user-driven.
        flagSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                spinnerTouchCount++;
                return false;
            }
        });
        flagSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selections caused by setSelection in setFlagColor arrive without a prior touch
                // and are skipped, so loading a color never writes it back to the store.
                if(spinnerTouchCount <= 0) {
                    return;
                }
                spinnerTouchCount = 0;
                int flagColor = FavoriteStore.indexToColor(position);
                setFlagColor(flagColor, true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        flagSpinner.setVisibility(View.VISIBLE);

        // Placeholder items; setReminder replaces the list with a single item describing the
        // current reminder.
        reminderItems = new ArrayList<SpinnerItem>();
        reminderItems.add(new SpinnerItem("Не установлен",
                FlagResources.getReminderIcon(false, true), false, FlagResources.getReminderIcon(false, true), false));
        reminderItems.add(new SpinnerItem("Установлен",
                FlagResources.getReminderIcon(true, true), false, FlagResources.getReminderIcon(true, true), false));
        reminderItems.add(new SpinnerItem("Активен",
                FlagResources.getReminderIcon(true, true), true, FlagResources.getReminderIcon(true, true), true));
        reminderAdapter = new ItemAdapter(activity, reminderItems, activity);
        reminderSpinner.setAdapter(reminderAdapter);
        reminderSpinner.setVisibility(View.VISIBLE);
        reminderSpinner.setClickable(false);
        // Consumes every touch, so the dropdown never opens; on finger-up it opens the reminder
        // dialog seeded from the spinner tag. A tag that parses to a positive number is an
        // absolute time and the rule text is dropped; any other tag is passed as the rule.
        // Example: tag "1234" gives curTime 1234 and curStr null.
        reminderSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if(action == MotionEvent.ACTION_UP) {
                    String curStr = getReminderText();
                    int curTime = 0;
                    int parsedTime = StringUtils.parseIntOrDefault(curStr, 0);
                    if(parsedTime > 0) {
                        curTime = parsedTime;
                        curStr = null;
                    }
                    ReminderDialogs.showNewReminderDialog(activity, curTime, curStr, true, new ReminderDialogs.ReminderCallback() {
                        @Override
                        public void onResult(int choice, int timeValue, String isoDuration) {
                            // Choice 0 applies the picked time or rule and saves it, and choice 1
                            // clears the reminder. Any other choice leaves the reminder unchanged.
                            switch(choice) {
                                case 0:
                                    setReminder(timeValue, isoDuration, true);
                                    break;
                                case 1:
                                    setReminder(-1, null, true);
                                    break;
                            }
                        }
                    });
                }
                return true;
            }
        });

        // Both spinners get the larger of the two measured item heights and equal weight, so they
        // line up side by side. The casts require both spinners to sit in a LinearLayout.
        Point flagDims = ItemAdapter.measureItems(flagColorItems, activity, true, activity);
        Point reminderDims = ItemAdapter.measureItems(reminderItems, activity, true, activity);
        int spinnerHeight = Math.max(flagDims.y, reminderDims.y);
        ViewGroup.LayoutParams spinnerParams = flagSpinner.getLayoutParams();
        LinearLayout.LayoutParams spinnerLayoutParams = (LinearLayout.LayoutParams)spinnerParams;
        spinnerLayoutParams.height = spinnerHeight;
        spinnerLayoutParams.weight = 1.0f;
        flagSpinner.setLayoutParams(spinnerLayoutParams);
        spinnerParams = reminderSpinner.getLayoutParams();
        spinnerLayoutParams = (LinearLayout.LayoutParams)spinnerParams;
        spinnerLayoutParams.height = spinnerHeight;
        spinnerLayoutParams.weight = 1.0f;
        reminderSpinner.setLayoutParams(spinnerLayoutParams);

        // Loaded with saveChange false, so the initial values are shown without being written back
        // or reported as modified.
        setFlagColor(flagColor, false);
        setReminder(reminderTime, reminderRule, false);
        if(textEdit != null) {
            setMarkText(savedText, true);
            textEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The Done action of the soft keyboard is routed to submitSearch; returning
                    // false keeps the default handling.
                    if(actionId == EditorInfo.IME_ACTION_DONE) {
                        submitSearch(false);
                    }
                    return false;
                }
            });
        }

        textEdit.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                Logger.debug("MARKTEST", String.format("l=%d,t=%d,r=%d,b=%d  < ol=%d,ot=%d,or=%d,ob=%d",
                        left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
            }
        });
        textEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Draws the star and the link row for the favorite state computed in the constructor.
        setFavorite(favorite);

        // With a valid linked source, it offers to remove the linked message from favorites when
        // it is currently one, and otherwise offers to restore the link. For a source kind other
        // than the two message kinds, it first opens the source url in a web view, or toasts when
        // the url is blank, and then offers the restore. Without a valid source, an information
        // dialog appears only when favorite is off.
        View.OnClickListener favoriteClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isLinkedSource()) {
                    final FavoriteStore.Source srcAtr = FavoriteStore.getSource(new ElementId(keySerId, keyNumId));
                    boolean isLinkedToFavorite;
                    if(srcAtr != null && srcAtr.isValid()) {
                        if(srcAtr.kind.equals("feed_msgs")) {
                            isLinkedToFavorite = FavoriteStore.isFavorite(msgSerId, msgNumId, srcAtr.msgId.kind, srcAtr.msgId.id);
                        } else if(srcAtr.kind.equals("msgs_with_user")) {
                            isLinkedToFavorite = FavoriteStore.isFavorite(FavoriteStore.USER_LIST, srcAtr.msgId.kind, srcAtr.msgId.id);
                        } else {
                            String url = srcAtr.url;
                            if(StringUtils.isBlank(url)) {
                                Toast.makeText(activity, "Не задана ссылка", Toast.LENGTH_LONG).show();
                            } else {
                                Intent intent = new Intent(activity, WebAppUrlActivity.class);
                                BundleUtils.putString(intent, "web_app_title_param", "Ссылка к пометке");
                                BundleUtils.putString(intent, "web_app_start_url_param", StringUtils.orDefault(url, ""));
                                BundleUtils.putString(intent, "web_app_own_urls_param", "");
                                BundleUtils.putString(intent, "web_app_element_ids_param", "");
                                BaseActivity.startActivitySafe(activity, intent, "mark:goToUrl");
                            }
                            isLinkedToFavorite = false;
                        }
                    } else {
                        isLinkedToFavorite = false;
                    }
                    ConfirmDialog confirm;
                    ConfirmDialog.ConfirmDialogListener confirmListener;
                    if(isLinkedToFavorite) {
                        confirm = new ConfirmDialog(
                                "Пометка",
                                "Убрать привязанное сообщение из избранных?",
                                2, -3);
                        confirmListener = new ConfirmDialog.ConfirmDialogListener() {
                            @Override
                            public void onResult(ConfirmDialog dialog, int result) {
                                boolean needUnlinkSource = false;
                                // Answer 2 confirms: the store records favorite false for the
                                // source message, and the local star is then flipped.
                                if(result == 2 && srcAtr != null && srcAtr.isValid()) {
                                    needUnlinkSource = true;
                                    FavoriteStore.updateFavorite(element, keySerId, keyNumId,
                                            false, srcAtr.msgId, null, srcAtr.kind, null, null);
                                }
                                if(needUnlinkSource) {
                                    toggleFavorite();
                                }
                            }
                        };
                    } else {
                        confirm = new ConfirmDialog(
                                "Пометка",
                                "Восстановить привязку к избранному?",
                                2, -3);
                        confirmListener = new ConfirmDialog.ConfirmDialogListener() {
                            @Override
                            public void onResult(ConfirmDialog dialog, int result) {
                                if(result == 2) {
                                    if(srcAtr != null && srcAtr.isValid()) {
                                        FavoriteStore.updateFavorite(element, keySerId, keyNumId,
                                                true, srcAtr.msgId, null, srcAtr.kind, null, null);
                                        setFavorite(true);
                                    }
                                }
                            }
                        };
                    }
                    DialogActivity.showDialog(activity, confirm, confirmListener, false);
                } else {
                    if(!favorite) {
                        ConfirmDialog confirm = new ConfirmDialog(
                                "Пометка",
                                "Нельзя восстановить привязку к избранному, ранее привязки не было.",
                                0);
                        DialogActivity.showDialog(activity, confirm, new ConfirmDialog.ConfirmDialogListener() {
                            @Override
                            public void onResult(ConfirmDialog dialog, int result) {
                            }
                        }, false);
                    }
                }
            }
        };

        if(favoriteRow != null) {
            favoriteRow.setOnClickListener(favoriteClick);
        }

        if(favoriteStar != null) {
            favoriteStar.setOnClickListener(favoriteClick);
        }
    }

    /**
     * Shows the link row only for a valid source; the row text is set only in that case.
     */
    private void updateSourceLink() {
        boolean isLinkSource = false;
        FavoriteStore.Source srcAtr = FavoriteStore.getSource(new ElementId(keySerId, keyNumId));
        if(srcAtr != null) {
            isLinkSource = srcAtr.isValid();
        }
        if(isLinkSource) {
            if(linkText != null) {
                linkText.setText("Перейти к источнику");
            }
        }
        if(linkRow != null) {
            linkRow.setVisibility(isLinkSource ? View.VISIBLE : View.GONE);
        }
    }

    private void setBusy(boolean busy) {
    }

    /**
     * True only when FavoriteStore has a source for the key ids and that source reports itself
     * valid.
     */
    private boolean isLinkedSource() {
        FavoriteStore.Source srcAtr = FavoriteStore.getSource(new ElementId(keySerId, keyNumId));
        if(srcAtr != null) {
            return srcAtr.isValid();
        }
        return false;
    }

    /**
     * Returns -1 when no link between the key and the message is stored. Otherwise it returns 1 if
     * the linked message is currently a favorite and 0 if not; a missing source, or a kind other
     * than feed_msgs or msgs_with_user, also gives 0. Callers only test for >= 0, so any stored
     * link counts as favorite.
     */
    private int getFavoriteState() {
        if(!FavoriteStore.hasLink(keySerId, keyNumId, msgSerId, msgNumId)) {
            return -1;
        }
        int retState = 0;
        FavoriteStore.Source srcAtr = FavoriteStore.getSource(new ElementId(keySerId, keyNumId));
        if(srcAtr == null) {
            return retState;
        }
        switch (srcAtr.kind) {
            case "feed_msgs":
                retState = FavoriteStore.isFavorite(msgSerId, msgNumId, srcAtr.msgId.kind, srcAtr.msgId.id) ? 1 : 0;
                break;
            case "msgs_with_user":
                retState = FavoriteStore.isFavorite(FavoriteStore.USER_LIST, srcAtr.msgId.kind, srcAtr.msgId.id) ? 1 : 0;
                break;
        }
        return retState;
    }

    /**
     * Fills the title views, but only after setLinkEnabled(true). Tapping either title, or the
     * mark title's LinearLayout parent, opens the element's marks. The mark title gets a trailing
     * " >" when the key has a parent path, and the element title is hidden when its formatted text
     * is empty.
     */
    public void updateLabels() {
        if(!linkEnabled) {
            return;
        }

        View.OnClickListener showElementInfoClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.openMarks(activity, element, false);
            }
        };
        if(markTitleText != null) {
            String markText = "Пометка";
            if(FavoriteStore.hasParentPath(keySerId, keyNumId)) {
                markText = String.format(markText + " %s", ">");
            }
            markTitleText.setText(markText);
            markTitleText.setVisibility(View.VISIBLE);
            markTitleText.setOnClickListener(showElementInfoClick);
            ViewParent markTitleParent = markTitleText.getParent();
            if(markTitleParent != null && markTitleParent instanceof LinearLayout) {
                LinearLayout markTitleLayout = (LinearLayout)markTitleParent;
                markTitleLayout.setOnClickListener(showElementInfoClick);
            }
        }
        if(elementTitleText != null) {
            String elementTitle = ReminderFormatter.formatTitle(element, reminderId);
            elementTitleText.setText(elementTitle);
            elementTitleText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            elementTitleText.setVisibility(elementTitle.length() > 0 ? View.VISIBLE : View.GONE);
            elementTitleText.setOnClickListener(showElementInfoClick);
        }
    }

    private void attachPhoto() {
        CameraUtils.takePhoto(activity, "MEAct", "Пометка");
    }

    private void openGallery() {
        // Request code 114 is the one resultCode maps to result type 1 when the picker returns.
        CameraUtils.pickImage(activity, 114, "MEAct");
    }

    /**
     * A null on either side counts as empty text, so null and "" compare as unchanged.
     */
    public boolean isTextChanged(String currentText) {
        return !StringUtils.orDefault(savedText, "").equals(StringUtils.orDefault(currentText, ""));
    }

    /**
     * Applies the configured text style and size to the editor; refreshOnResume calls it again so
     * a changed setting takes effect.
     */
    public void applyFontSize() {
        if(textEdit != null) {
            ViewUtils.applyStyle(textEdit, ScreenUtils.getTextStyle());
            float fsize = ViewUtils.scaleTextSize(ScreenUtils.getTextSize(), activity);
            ViewUtils.setRawTextSize(textEdit, fsize);
        }
    }

    public void setupEditor(EditText editText, boolean background) {

    }

    /**
     * Rebuilds the preview row from a list of [img]…[/img] items; for example,
     * "[img]a[/img][img]b[/img]" yields a and b. Each item that produces a preview is remembered
     * in imageTags. If none does, the flow is hidden and its scroller resized.
     */
    public void setAttachments(String attachments) {
    	if(attachFlow == null) {
    		return;
    	}

    	// Cleared first, so a reload replaces the previews instead of appending to them.
    	attachFlow.removeAllViews();
    	imageTags.clear();
    	int imagesAdded = 0;

        if(attachments != null) {
        	if(attachments.length() > 0) {
        		StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(attachments);
        		while(!tokenizer.isDone()) {
        			String startTag = "[img]";
        			String endTag = "[/img]";
        			tokenizer.readUntil(startTag);
        			String imageTag = tokenizer.readUntil(endTag);
                    if(addPreviewImage(imageTag)) {
                    	imageTags.add(imageTag);
                    	imagesAdded++;
                    }
        		}
            }
        }

        if(imagesAdded == 0) {
	        attachFlow.setVisibility(View.GONE);
	        updateAttachHeight();
        } else {
	        attachFlow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds a row for an image that is already stored. The row's tag is the image string, which
     * buildAttachments and buildImageXml read back as a saved item. Returns false for a null or
     * empty string, an activity that is not ready, or no preview drawable.
     */
    public boolean addPreviewImage(String serverUrl) {
        if(serverUrl == null) {
            return false;
        }
        if(serverUrl.length() == 0) {
            return false;
        }
        final BaseActivity owner = activity;
        if (!BaseActivity.isActivityReady(owner)) {
            return false;
        }
        Drawable previewDrawable = loadPreview(serverUrl);
        if(previewDrawable == null) {
            return false;
        }
        // Uses the current child count, which is the index the new row will get.
        final String deleteUrl = ImageUrls.withIndex(ImageUrls.forMark(msgSerId, msgNumId, markId), attachFlow.getChildCount());
        // Each row is as tall as the larger side of the icon box plus 10dp of padding above and
        // below.
        int attachSize = Math.max(ResourceUtils.getIconBox().height, ResourceUtils.getIconBox().width);
        int IMAGE_PADDING = ViewUtils.dpToPx(10, owner);
        final LinearLayout imageLayout = new LinearLayout(owner);
        LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, attachSize + IMAGE_PADDING * 2);
        imageLayout.setLayoutParams(imageLayoutParams);
        imageLayout.setTag(serverUrl);
        imageLayout.setOrientation(LinearLayout.HORIZONTAL);
        imageLayout.setGravity(Gravity.CENTER_VERTICAL);
        imageLayout.setPadding(IMAGE_PADDING, IMAGE_PADDING, IMAGE_PADDING, IMAGE_PADDING);
        final ImageView imageView = new ImageView(owner);
        imageView.setImageDrawable(previewDrawable);
        imageView.setTag("PREVIEW_IMG_TAG");
        // The row index is looked up on each tap instead of being captured, so it stays correct
        // after earlier rows are removed.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == null) {
                    return;
                }
                ViewParent parentView = v.getParent();
                if (parentView == null) {
                    return;
                }
                if (!(parentView instanceof View)) {
                    return;
                }
                int index = attachFlow.indexOfChild((ViewGroup) parentView);
                if (index < 0) {
                    return;
                }
                String messageUrl = ImageUrls.withIndex(ImageUrls.forMark(msgSerId, msgNumId, markId), index);
                LinkOpener.open(messageUrl, owner, null, -1, -1, false);
            }
        });
        final ImageView textView = new ImageView(owner);
	    textView.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_talvovan_delete_email"));
	    textView.setPadding(IMAGE_PADDING, 0, 0, 0);
	    textView.setTag(deleteUrl);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == null) {
                    return;
                }
                ConfirmDialog cf = new ConfirmDialog("Пометка", "Удалить изображение?",
                        2, -1);
                DialogActivity.showDialog(owner, cf, new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onResult(ConfirmDialog dialog, int result) {
                        if (result == 2) {
                            // Removing the row drops the image from what buildAttachments emits on
                            // the next save; hidePreviews then hides the flow if it became empty.
                            attachFlow.removeView(imageLayout);
                            hidePreviews();
                        }
                    }
                },
                false);
                    }
                });
        imageLayout.addView(imageView);
        imageLayout.addView(textView);
        if(attachFlow != null) {
            attachFlow.addView(imageLayout);
            attachFlow.setVisibility(View.VISIBLE);
        }
        return true;
    }

    /**
     * Hides the flow and shrinks its scroller only when no rows remain.
     */
    public void hidePreviews() {
        if(attachFlow != null) {
            if(attachFlow.getChildCount() == 0) {
            	attachFlow.setVisibility(View.GONE);
	            updateAttachHeight();
            }
        }
    }

    /**
     * Dispatches on the view id. Flag and reminder controls open their pickers. Cancel and Save
     * fall through to notifyDone, except when Save finds nothing set. Delete asks first and
     * dismisses only after confirmation, and the alarm texts clear or snooze the reminder. Ids not
     * listed do nothing.
     */
    @Override
    public void onClick(View v) {
        if(v == null) {
            return;
        }
        switch (v.getId()) {
        	case R.id.activityMarkEditMarkFlagColor:
        	case R.id.activityMarkEditMarkFlagText:
        	case R.id.activityMarkEditMarkFlagDropdownImg:
        	case R.id.activityMarkEditMarkFlagLayout:
		        showFlagPicker(true);
        		return;
	        case R.id.activityMarkEditMarkReminder:
	        case R.id.activityMarkEditMarkReminderText:
	        case R.id.activityMarkEditMarkReminderDropdownImg:
	        case R.id.activityMarkEditMarkReminderLayout: {
	        	// Seeded the same way as the reminder spinner's touch handler: a positive numeric
	        	// tag is an absolute time, and anything else is passed as the rule.
	        	String curStr = getReminderText();
	        	String pickerStr = null;
	        	int curTime = 0;
	        	int parsedTime = StringUtils.parseIntOrDefault(curStr, 0);
	        	if(parsedTime <= 0) {
	        		pickerStr = curStr;
		        } else {
	        		curTime = parsedTime;
		        }
		        ReminderDialogs.showNewReminderDialog(activity, curTime, pickerStr, true, new ReminderDialogs.ReminderCallback() {
			        @Override
			        public void onResult(int choice, int timeValue, String isoDuration) {
				        switch(choice) {
					        case 0:
						        setReminder(timeValue, isoDuration, true);
						        break;
					        case 1:
						        setReminder(-1, null, true);
				        }
			        }
		        });
	        }
        		return;
            case R.id.activityMarkEditBtnCancel:
                break;
            // With nothing set, a toast is shown and the view stays open. With no change it only
            // dismisses. With a change it inserts a new mark and captures its id, or updates text,
            // flag, time, rule and favorite of the existing mark.
            case R.id.activityMarkEditBtnSave: {
	            MarkChange changeState = getChangeState();
	            if(changeState.changeState == -1) {
	                Toast.makeText(activity, "Надо задать текст, цвет или дату напоминания", Toast.LENGTH_LONG).show();
	                return;
	            }
	            if(changeState.changeState != 0) {
	                if(changeState.changeState != 1) {
	                    return;
	                }
	                if(markId < 0) {
		            // A positive reminderId selects the folder passed to insertMark; otherwise
		            // null is passed.
		            FolderElement reminderData = reminderId > 0
		                    ? FavoriteStore.getFolders().find(reminderId) : null;
		            // getFullText(true) saves newly picked images through BitmapLoader and lists
		            // the returned references in the stored text.
		            markId = FavoriteStore.insertMark(element, getFullText(true),
		                    changeState.flagColor, changeState.reminderTime,
		                    reminderData, "", false, null, null, null);
	                } else {
		            FavoriteStore.updateMark(element, markId, getFullText(true),
		                    changeState.flagColor, changeState.reminderTime);
		            FavoriteStore.updateReminderRule(element, keySerId, keyNumId, changeState.reminderText);
		            FavoriteStore.updateFavorite(element, keySerId, keyNumId,
		                    favorite, null, null, null, null, null);
	                }
                    notifyModified();
                }
	        }
	        break;
            case R.id.activityMarkEditBtnDelete: {
		        ConfirmDialog cf = new ConfirmDialog("Пометка", "Удалить пометку?", 2, -1);
		        DialogActivity.showDialog(activity, cf, new ConfirmDialog.ConfirmDialogListener() {
			        @Override
			        public void onResult(ConfirmDialog dialog, int result) {
				        if (result == 2) {
					        FavoriteStore.deleteMark(element, markId);
					        notifyDone();
				        }
			        }
		        }, false);
	        }
	        return;
            case R.id.activityMarkEditMarkAlarmCancelBtn:
            	setReminder(-1, null, true);
            	return;
	        case R.id.activityMarkEditMarkAlarmProlongBtn: {
		        // Without permission for exact alarms, the system settings screen to grant it is
		        // opened instead of the snooze menu.
		        if(!ReminderDialogs.canScheduleExactAlarms(activity)) {
			        BaseActivity.startActivitySafe(activity,
					        new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM",
							        Uri.parse("package:" + activity.getPackageName())),
					        "activityMarkEditMarkAlarmProlongBtn");
			        return;
		        }
		        showReminderMenu();
            }
            	return;
            default:
                return;
        }
        notifyDone();
    }

    public void notifyReminderCallback() {
        if(reminderCallback == null) {
            return;
        }
        reminderCallback.onReminder(keySerId, keyNumId, 3,
                reminderTime < 0 ? 0L : reminderTime);
    }

    /**
     * Always dismisses any open picker first, so showFlagPicker(false) just closes it. With true,
     * it builds a fresh popup anchored below the color image.
     */
    private void showFlagPicker(boolean show) {
    	BaseActivity.dismissPopup(flagPopup);
        flagPopup = null;
        if(!show) {
            return;
        }
	    if(flagColorImage != null) {
            final BaseActivity owner = activity;
            LinearLayout filterItemsLayout = new LinearLayout(owner);
            filterItemsLayout.setOrientation(LinearLayout.VERTICAL);
            filterItemsLayout.setLayoutParams(new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Items are listed in the order 0, 1, 5, 2, 3, 4. Each number is both the key for the
            // icon and name and the color value stored when the item is tapped.
            addFilterItem(owner, filterItemsLayout, 0);
            addFilterItem(owner, filterItemsLayout, 1);
            addFilterItem(owner, filterItemsLayout, 5);
            addFilterItem(owner, filterItemsLayout, 2);
            addFilterItem(owner, filterItemsLayout, 3);
            addFilterItem(owner, filterItemsLayout, 4);

            int[] location = new int[2];
	        flagColorImage.getLocationOnScreen(location);
	        flagColorImage.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));

            flagPopup = new PopupWindow(owner);
            flagPopup.setContentView(filterItemsLayout);
            flagPopup.setBackgroundDrawable(ResourceUtils.getDrawable(activity, android.R.color.white));
            flagPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            flagPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            // Touches outside the popup close it.
            flagPopup.setOutsideTouchable(true);
            flagPopup.showAsDropDown(flagColorImage);
            }
    }

    /**
     * Inflates one picker row and stores the number as text in its tag. On tap the tag is parsed
     * back, defaulting to 0, set as the flag color with saving, and the picker is closed.
     */
    private void addFilterItem(Context context, LinearLayout layout, int filterPos) {
        if(layout == null || context == null) {
            return;
        }
        final BaseActivity owner = activity;
        if (!BaseActivity.isActivityReady(owner)) {
            return;
        }
        LayoutInflater layoutInflater = BaseActivity.getInflater(owner);
        View itemView = layoutInflater.inflate(R.layout.mark_filter_item_layout, null, false);
        ImageView itemImg = (ImageView)itemView.findViewById(R.id.markFilterImg);
        ImageView itemAnimatedImg = (ImageView)itemView.findViewById(R.id.markFilterAnimatedImg);
        TextView itemText = (TextView)itemView.findViewById(R.id.markFilterText);
        LinearLayout itemLayout = (LinearLayout)itemView.findViewById(R.id.markFilterTotalLayout);

        itemImg.setImageDrawable(ResourceUtils.getDrawable(FlagResources.getFlagIcon(filterPos, false)));
        itemAnimatedImg.setVisibility(View.GONE);

        ViewUtils.setTextSize(itemText, context, ViewUtils.baseTextSize * 1.5f);
        itemText.setText(FlagResources.getFlagName(filterPos));
        itemText.setPadding(0, 0, ViewUtils.dpToPx(5, context), 0);

	    itemLayout.setTag(String.valueOf(filterPos));
	    itemLayout.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    String tag = (String)v.getTag();
			    int flagColor = tag != null ? StringUtils.parseIntOrDefault(tag, 0) : 0;
			    setFlagColor(flagColor, true);
			    showFlagPicker(false);
		    }
	    });

        layout.addView(itemView);
    }

    /**
     * Returns the spinner tag written by setReminder: the time in seconds as decimal text, the
     * duration rule, or null when no reminder is set.
     */
    public String getReminderText() {
    	if(reminderSpinner == null) {
    		return null;
	    }
	    Object retVal = reminderSpinner.getTag();
    	if(retVal == null) {
    		return null;
	    }
	    if(!(retVal instanceof String)) {
    		return null;
	    }
    	return (String)retVal;
    }

    /**
     * Shows a reminder and optionally saves it. A positive time wins over the rule; without one, a
     * non-null rule alone counts as set. The single spinner item shows the formatted time, a
     * generic periodic label for a rule, or the not-set label, and the spinner tag stores the same
     * choice as text. Example: time -1 with rule null stores tag null and sets reminderTime to 0.
     */
    private void setReminder(int time, String isoDuration, boolean saveChange) {
	    if(reminderSpinner == null) {
		    return;
	    }

	    boolean hasTime = false;
	    if(time > 0 || isoDuration != null) {
	    	hasTime = true;
	    }
	    String resultReminder = time > 0 ? String.valueOf(time) : isoDuration;
	    reminderItems.clear();
	    if(!hasTime) {
		    reminderItems.add(new SpinnerItem("Не установлен",
				    FlagResources.getReminderIcon(false, false), false,
				    FlagResources.getReminderIcon(false, false), false));
	    } else {
	    	String reminderText = "Периодически";
	    	if(time > 0) {
	    		final boolean makeFuture = true;
	    		reminderText = ReminderFormatter.format(time, makeFuture);
		    }
		    reminderItems.add(new SpinnerItem(reminderText,
				    FlagResources.getReminderIcon(hasTime, hasTime), false,
				    FlagResources.getReminderIcon(hasTime, hasTime), false));
	    }
	    if(reminderAdapter != null) {
		    reminderAdapter.notifyDataSetChanged();
	    }

	    reminderSpinner.setTag(resultReminder);
	    // Times are epoch seconds, so a time at or before now counts as due; a rule alone never
	    // shows the alarm row.
	    boolean needAlarm = time > 0 && time <= System.currentTimeMillis() / 1000;
	    setAlarmVisible(needAlarm);
	    // Compared before the fields are overwritten below, so the check sees the previous values.
	    boolean saveMark = reminderTime != time
			    || !StringUtils.equalsNullable(reminderRule, isoDuration);
	    reminderTime = time > 0 ? time : 0;
	    reminderRule = isoDuration;
	    if(saveChange && saveMark) {
			// Writes only the time and the rule; the text and flag arguments are null.
			FavoriteStore.updateMark(element, markId, null, null, reminderTime);
			FavoriteStore.updateReminderRule(element, keySerId, keyNumId, reminderRule);
		    notifyModified();
	    }
    }

	/**
	 * Shows or hides the alarm row and its animated clock; the result of
	 * BadgeAnimations.updateTarget decides the icon handling. When showing, a negative result
	 * leaves the icon untouched, and a positive one swaps in the clock image before the animation
	 * starts. When hiding, a result of 0 resets the icon's pivot and rotation before it is hidden.
	 */
	public void setAlarmVisible(boolean show) {
		if(alarmRow == null && alarmIcon == null) {
			return;
		}
		if(show) {
			int useAnim = BadgeAnimations.updateTarget(111, alarmIcon, true, "oneMarkAlarm",
					activity);
			if (useAnim >= 0) {
				if(useAnim > 0) {
					alarmIcon.setImageDrawable(ResourceUtils.getDrawable("$user_image;@drawable;vmg_empty_scale=2.5f;vmg_clock_color"));
				}
				alarmIcon.setVisibility(View.VISIBLE);
				BaseActivity.startAlarmAnimation(alarmIcon);
			}
		} else {
			int useAnim = BadgeAnimations.updateTarget(111, alarmIcon, false, "oneMarkAlarm",
					activity);
			if(useAnim == 0) {
				alarmIcon.setPivotX(0);
				alarmIcon.setPivotY(0);
				alarmIcon.setRotation(0);
			}
			alarmIcon.setVisibility(View.GONE);
		}
		alarmRow.setVisibility(show ? View.VISIBLE : View.GONE);
	}

    /**
     * Offers the relative-time labels from ReminderDialogs. Item id i indexes reminderOffsets, so
     * the two arrays must line up; an id outside reminderOffsets is rejected.
     */
    private void showReminderMenu() {
        PopupMenu pm = new PopupMenu(activity, alarmProlongText, Gravity.END);
        Menu popupMenu = pm.getMenu();
        for(int i = 0; i < ReminderDialogs.relativeTimeLabels.length; i++) {
            popupMenu.add(Menu.NONE, i, Menu.NONE, ReminderDialogs.relativeTimeLabels[i]);
        }
        ViewUtils.styleMenu(pm.getMenu(), activity);
        pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if(item == null) {
                    return false;
                }
                int posId = item.getItemId();
                if(posId < 0 || posId >= ReminderDialogs.reminderOffsets.length) {
                    return false;
                }
                // Each offset pairs a Calendar field (x) with an amount (y), and the absolute
                // amount is added. A negative y also moves the time to the configured start hour
                // and minute. Seconds and milliseconds are zeroed. Example: x =
                // Calendar.HOUR_OF_DAY with y = 2 gives now plus two hours at zero seconds.
                Point unixmoment = ReminderDialogs.reminderOffsets[posId];
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                boolean needSetDefaultTime = unixmoment.y < 0;
                calendar.add(unixmoment.x, Math.abs(unixmoment.y));
                if(needSetDefaultTime) {
                    calendar.set(Calendar.HOUR_OF_DAY, ReminderDialogs.getReminderStartHour());
                    calendar.set(Calendar.MINUTE, ReminderDialogs.getReminderStartMinute());
                }
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
	            // Converted to whole seconds in an int, the unit setReminder and the store use.
	            int reminderTime = (int)(calendar.getTimeInMillis() / 1000);
	            setReminder(reminderTime, null, true);
                return true;
            }
        });
        pm.show();
    }

    /**
     * Splits stored text into an optional leading attachments block and the body; only text that
     * starts with [attachments] is split. Whatever the tokenizer has not consumed becomes the
     * body. The body goes into the editor and the block into setAttachments, then links are
     * re-applied with a fixed link color.
     */
    public void setMarkText(String markText, boolean intialSet) {
        if(textEdit == null) {
            return;
        }
        String nonEmptyStr = StringUtils.orDefault(markText, "");
        StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(nonEmptyStr);
        String attachmentsText;
        if (nonEmptyStr.startsWith("[attachments]")) {
            tokenizer.readUntil("[attachments]");
            attachmentsText = tokenizer.readUntil("[/attachments]");
        } else {
            attachmentsText = "";
        }
        String bodyText = tokenizer.rest();
        this.bodyText = bodyText;
        this.attachmentsText = attachmentsText;
        pendingText = "";
        textEdit.setText(bodyText);
        setAttachments(attachmentsText);
        textEdit.setMovementMethod(LinkMovement.getInstance(activity));
        textEdit.setLinkTextColor(Color.parseColor("#002880"));
        StringUtils.linkify(textEdit.getText(), true);
        textEdit.refresh();
        if(sourceRow != null) {
	        sourceRow.setVisibility(View.GONE);
        }
    }

    /**
     * Handles a finished camera or gallery pick. resultCode maps the request to a type, and the
     * images are collected as uri-to-mime pairs. Either the collection error is toasted or each
     * pair becomes a preview row through addAttachment.
     */
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
    	int resultType = resultCode(reqCode, resultCode);
        if(resultType <= 0) {
            return;
        }
	    LinkedHashMap<Object, String> imagesList = new LinkedHashMap<Object, String>();
        // Type 2, from request 12, is the camera path.
        boolean isCamera = resultType == 2;

		String UplFilesError = AttachmentPicker.getError(
				AttachmentPicker.collectImages(activity, imagesList, data, isCamera, 12));
		if(UplFilesError.length() > 0) {
			Toast.makeText(activity, UplFilesError, Toast.LENGTH_LONG).show();
		} else {
			for (Map.Entry<Object, String> entry : imagesList.entrySet()) {
				addAttachment(entry.getKey(), entry.getValue());
			}
		}
    }

    /**
     * Returns 1 for request 114 and 2 for request 12. Any other request, or a result other than
     * RESULT_OK, gives -1.
     */
    public int resultCode(int requestCode, int resultCode) {
        if(resultCode != Activity.RESULT_OK) {
            return -1;
        }
        if (requestCode == 114) {
            return 1;
        } else if (requestCode == 12) {
            return 2;
        }
        return -1;
    }

    /**
     * Adds a preview row for a newly picked local image. Null arguments, a Uri already added, or a
     * key that is not a Uri are ignored. The row's tag is the Uri itself, which is how
     * buildAttachments tells a new image from a stored one. The mime type is recorded only after
     * the row is added, and any failure while reading or scaling is logged with no row added.
     */
    public void addAttachment(Object imageUri, String mimeType) {
        if(imageUri == null || mimeType == null) {
            return;
        }
        if(previewUris.containsKey(imageUri)) {
            return;
        }
        if(!(imageUri instanceof Uri)) {
            return;
        }
	    final BaseActivity owner = activity;
	    if (!BaseActivity.isActivityReady(owner)) {
		    return;
	    }
	    try {
		    InputStream inputStream = owner.getContentResolver().openInputStream((Uri) imageUri);
		    Bitmap d = BitmapFactory.decodeStream(inputStream);
		    int attachSize = Math.max(ResourceUtils.getIconBox().height, ResourceUtils.getIconBox().width);
		    int h = d.getHeight();
		    int w = d.getWidth();
		    // Scales the image so its longer side equals the icon box, keeping the aspect ratio
		    // with integer division. Example: 800x600 with a box of 96 gives 96x72, and 40x30 is
		    // left as is.
		    if(Math.max(h, w) > attachSize) {
		    	int w2 = attachSize;
		    	int h2 = attachSize;
		    	if(w > h) {
		    		h2 = h * w2 / w;
			    } else {
		    		w2 = w * h2 / h;
			    }
			    Bitmap resizedBitmap = Bitmap.createScaledBitmap(d, w2, h2, true);
			    d = resizedBitmap;
		    }

		    if (d != null) {
			    Drawable scaledDrawable = new BitmapDrawable(owner.getResources(), d);
			    int IMAGE_PADDING = ViewUtils.dpToPx(10, owner);
			    final LinearLayout imageLayout = new LinearLayout(owner);
			    LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, attachSize + IMAGE_PADDING * 2);
			    imageLayout.setLayoutParams(imageLayoutParams);
			    imageLayout.setTag(imageUri);
			    imageLayout.setOrientation(LinearLayout.HORIZONTAL);
			    imageLayout.setGravity(Gravity.CENTER_VERTICAL);
			    imageLayout.setPadding(IMAGE_PADDING, IMAGE_PADDING, IMAGE_PADDING, IMAGE_PADDING);
			    final ImageView imageView = new ImageView(owner);
			    imageView.setImageDrawable(scaledDrawable);
			    imageView.setTag("PREVIEW_IMG_TAG");
			    imageView.setOnClickListener(new View.OnClickListener() {
				    @Override
				    public void onClick(View v) {
					    if(v == null) {
						    return;
					    }
					    ViewParent parentView = v.getParent();
					    if(parentView == null) {
						    return;
					    }
					    if(!(parentView instanceof View)) {
						    return;
					    }
					    int index = attachFlow.indexOfChild((ViewGroup)parentView);
					    if(index < 0) {
						    return;
					    }
					    String messageUrl = ImageUrls.withIndex(ImageUrls.forMark(msgSerId, msgNumId, markId), index);
					    LinkOpener.open(messageUrl, owner, null, -1, -1, false);
				    }
			    });
			    final ImageView textView = new ImageView(owner);
			    textView.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_talvovan_delete_email"));
			    textView.setPadding(IMAGE_PADDING, 0, 0,  0);
			    textView.setTag(null);
			    textView.setOnClickListener(new View.OnClickListener() {
				    @Override
				    public void onClick(View v) {
					    if(v == null) {
						    return;
					    }
					    ConfirmDialog cf = new ConfirmDialog("Пометка", "Удалить изображение?",
							    2, -1);
					    DialogActivity.showDialog(owner, cf, new ConfirmDialog.ConfirmDialogListener() {
								    @Override
								    public void onResult(ConfirmDialog dialog, int result) {
									    if (result == 2) {
										    attachFlow.removeView(imageLayout);
										    hidePreviews();
									    }
								    }
							    },
							    false);
				    }
			    });
			    imageLayout.addView(imageView);
			    imageLayout.addView(textView);
			    if(attachFlow != null) {
				    attachFlow.addView(imageLayout);
				    attachFlow.setVisibility(View.VISIBLE);
			    }
			    previewUris.put(imageUri, mimeType);
		    }
	    } catch (Exception e) {
		    Logger.logException(e);
		    Logger.warn("OUMARKSF", String.format("error when adding preview for uri=%s type=%s",
				    imageUri.toString(), mimeType));
	    }
    }

    /**
     * Clears the touch count so a selection restored on resume is not taken as a user pick. Then
     * it re-applies font settings and redraws the reminder, which re-checks whether it is due,
     * without saving.
     */
    public void refreshOnResume() {
    	spinnerTouchCount = 0;
        applyFontSize();
        setReminder(reminderTime, reminderRule, false);
    }

    /**
     * Builds the full stored text: the attachment list from buildAttachments, then the editor
     * text. With saveImages true, newly picked images are saved and replaced by their references;
     * with false they appear as Uri strings. Before the editor is bound it returns savedText.
     */
    public String getFullText(boolean saveImages) {
        String elementText = savedText;
        if(textEdit != null) {
            final String attachXml = buildAttachments(saveImages);
            final String textEditText = textEdit.getText().toString();
            elementText = attachXml + StringUtils.orDefault(textEditText, "");
        }
        return elementText;
    }

    /**
     * Answers only for the element this mark is attached to; a null id or any other id gives null.
     */
    public String getAttachmentsFor(ElementId elementId) {
        if(elementId == null) {
            return null;
        }
        if(elementId.kind != msgSerId || elementId.id != msgNumId) {
            return null;
        }
        return buildImageXml();
    }

    /**
     * Lists preview rows as numbered tag pairs. A string tag gives type url and a Uri gives type
     * uri; other rows are skipped without taking a number. Example: a row tagged "a" and a Uri row
     * give the pair for 0 with a and url, the pair for 1 with type uri, then img_count 2. A
     * missing or empty flow gives an empty string with no count.
     */
    public String buildImageXml() {
        if(attachFlow == null) {
            return "";
        }
        if(attachFlow.getChildCount() == 0) {
            return "";
        }
        StringBuilder resultBuilder = new StringBuilder();
        int index = 0;
        for(int i = 0; i < attachFlow.getChildCount(); i++) {
            View view = attachFlow.getChildAt(i);
            String itemText = null;
            String itemMime = null;
            if(view != null) {
                Object item = view.getTag();
                if(item != null) {
                    if(item instanceof String) {
                        itemText = (String)item;
                        itemMime = "url";
                    } else if(item instanceof Uri) {
                        itemText = ((Uri)item).toString();
                        itemMime = "uri";
                    }
                }
            }
            if(itemText != null && itemMime != null) {
                String imgTag = String.format("img_url_%d", index);
                resultBuilder.append(String.format("<%s>%s</%s>", imgTag, itemText, imgTag));
                imgTag = String.format("img_url_type_%d", index);
                resultBuilder.append(String.format("<%s>%s</%s>", imgTag, itemMime, imgTag));
                index++;
            }
        }
        resultBuilder.append(String.format("<%s>%d</%s>", "img_count", index, "img_count"));
        return resultBuilder.toString();
    }

    /**
     * Produces the attachment list stored in front of the text. String tags are stored images and
     * are copied unchanged. Uri tags are saved as new mark images when saveImages is true, or
     * listed as their Uri string otherwise. Rows without a tag are skipped, and an empty builder
     * gives the empty string.
     */
    public String buildAttachments(boolean saveImages) {
    	if(attachFlow == null) {
    		return "";
	    }
		if(attachFlow.getChildCount() == 0) {
			return "";
		}

		int total = attachFlow.getChildCount();
		int oneMarkId = markId;

		ContentResolver contentResolver = null;
		TagListBuilder tb = TagListBuilder.create();
		// Counts only images actually saved, so a failed image leaves no gap in the local indexes
		// passed to saveMarkImage.
		int localMarkIndex = 0;
        for(int i = 0; i < total; i++) {
        	View view = attachFlow.getChildAt(i);
        	if(view == null) {
        		continue;
	        }
        	Object item = view.getTag();
        	if(item == null) {
        		continue;
	        }
        	if(item instanceof String) {
		        String itemResult = (String)item;
		        tb.add(itemResult, itemResult);
	        } else if(item instanceof Uri) {
		        if (saveImages) {
                    // A Uri with no recorded mime type is left out of the list entirely when
                    // saving.
                    String itemMime = previewUris.get(item);
                    if (itemMime != null) {
                        if (contentResolver == null) {
                            contentResolver = activity.getContentResolver();
                        }
                        Uri attachUri = (Uri) item;
                        String mimeFullType = itemMime;
                        // a failure before the image is compressed is logged without the mime type
                        String loggedContent = "";
                        try {
                            InputStream attachmentStream = contentResolver.openInputStream(attachUri);
                            // The format comes from the mime subtype: image/png gives PNG, while
                            // image/jpeg, or a bare image/ whose empty subtype becomes jpg, gives
                            // JPEG.
                            String removeText = "image/";
                            String fileExtension = mimeFullType.replace(removeText, "");
                            if (fileExtension.length() == 0) {
                                fileExtension = "jpg";
                            }
                            Bitmap.CompressFormat pictureFormat = Bitmap.CompressFormat.JPEG;
                            if (fileExtension.toLowerCase().contains("png")) {
                                pictureFormat = Bitmap.CompressFormat.PNG;
                            }
                            loggedContent = mimeFullType;
                            // The image is re-encoded by DisplayUtils with the argument 1600 and
                            // the chosen format, then read fully into InternetData and rewound
                            // before its content is taken.
                            InputStream inputStream = DisplayUtils.scaleImageToStream(attachmentStream, 1600,
                                    pictureFormat);
                            InternetData internetData = new InternetData();
                            try {
                                internetData.readFrom(inputStream);
                                internetData.setOffset(0);
                                String currContent = internetData.getContent();
                                String imageTag = BitmapLoader.saveMarkImage("MARKS", msgSerId,
                                        msgNumId, oneMarkId, localMarkIndex, mimeFullType, currContent);
                                localMarkIndex++;
                                // The reference returned by saveMarkImage replaces the Uri in the
                                // list, so the stored text points at the saved copy.
                                tb.add(imageTag, imageTag);
                            } catch(Exception ex) {
                                Logger.logException(ex);
                                Logger.warn("MEA", String.format("getattachments except getting localUrl currUri=%s ext=%s content=%s",
                                        attachUri.getPath(), fileExtension, StringUtils.orDefault(mimeFullType, "(null)")));
                            }
                        } catch(Exception ex) {
                            Logger.logException(ex);
                            Logger.warn("MEA", String.format("getattachments except processing image obj=%s content=%s",
                                    item.toString(), StringUtils.orDefault(loggedContent, "(null)")));
                        }
                    }
                } else {
		            String itemResult = ((Uri)item).toString();
		            tb.add(itemResult, itemResult);
                }
	        }
        }
        String builderObj = null;
        if(tb.isNotEmpty()) {
            builderObj = tb.build();
        } else {
            builderObj = "";
        }

		return builderObj;
    }

	public void submitSearch(boolean justParseArgs) {

    }

	/**
	 * Searches the editor case-insensitively for the field text. With no matches it shows a toast
	 * and updateSearchNav hides the nav row. Otherwise it closes the keyboard, gives the editor
	 * the query for highlighting and scrolls to the first match. A null or empty field does
	 * nothing.
	 */
	public void runSearch() {
    	String searchText = null;
    	if(searchField != null) {
		    Editable editable = searchField.getEditableText();
		    if (editable != null) {
		    	searchText = editable.toString();
		    }
	    }

    	if(searchText == null) {
    		return;
	    }
    	if(searchText.length() == 0) {
    		return;
	    }

    	// Highlighting is off while the shared list is rebuilt.
    	textEdit.setShowSelection(false);
    	searchQuery = searchText;
    	if(searchPositions != null) {
    		synchronized(searchPositions) {
				searchPositions.clear();
				searchPositions.addAll(findMatches(searchQuery, textEdit.getText()));
			}
		}
    	if(searchPositions.size() == 0) {
    		Toast.makeText(activity, "Ничего не найдено", Toast.LENGTH_LONG).show();
    		updateSearchNav();
	    } else {
		    BaseActivity.hideKeyboard(activity, textEdit);
		    textEdit.setSearchStr(searchQuery);
		    textEdit.setShowSelection(true);
		    goToSearchResult(0);
	    }
	}

	/**
	 * Opens the search bar pre-filled, and the search runs from the bar's delayed post. Setting
	 * scrolledToTop first keeps scrollToTopOnce from undoing the jump to the first match.
	 */
	public void openSearch(String searchText) {
		if(searchText == null) {
			return;
		}
		if(searchText.length() <= 0) {
			return;
		}
		scrolledToTop = true;
		setSearchVisible(true, searchText);
	}

	/**
	 * Moves one match forward or back from searchIndex and refuses to step past either end. With
	 * exactly one match the index is kept and goToSearchResult scrolls back to it. Example: with 3
	 * matches at index 2, next gives 3, which is out of range, so it returns false.
	 */
	public boolean navigateSearch(boolean nextIndex) {
    	if(searchIndex < 0) {
    		return false;
	    }
    	if(searchPositions.size() == 0) {
    		return false;
	    }
    	int navIndex = searchIndex;
		if(searchPositions.size() != 1) {
			if (nextIndex) {
				navIndex++;
			} else {
				navIndex--;
			}

			if (navIndex < 0 || navIndex >= searchPositions.size()) {
				return false;
			}
		}
    	return goToSearchResult(navIndex);
	}

	/**
	 * Works out which match is on screen and updates the counter and arrows. It maps the editor's
	 * visible rectangle to the first and last fully visible lines and their character range. The
	 * current match is kept if it is in that range; otherwise the first match in range wins, then
	 * the last match above it, then the first below it.
	 */
	private void updateSearchNav() {
		if(!searchMode) {
			return;
		}
    	if(textEdit == null) {
    		return;
	    }
    	if(searchPositions.size() == 0) {
    		searchNavRow.setVisibility(View.GONE);
    		return;
	    }
    	if(searchQuery == null) {
    		searchNavRow.setVisibility(View.GONE);
    		return;
	    }
    	if(searchQuery.length() == 0) {
    		searchNavRow.setVisibility(View.GONE);
    		return;
	    }
    	Layout editTextLayout = textEdit.getLayout();
    	if(editTextLayout == null) {
    		return;
	    }
    	Rect vrect = new Rect();
    	textEdit.getLocalVisibleRect(vrect);
    	int line = editTextLayout.getLineForVertical(vrect.top);
	    int endLine = editTextLayout.getLineForVertical(vrect.bottom);
	    int lineTop = editTextLayout.getLineTop(line);
	    // A partly hidden top line is skipped, and a partly hidden bottom line is dropped just
	    // below.
	    if(lineTop < vrect.top) {
	    	line++;
	    }
	    lineTop = editTextLayout.getLineBottom(endLine);
	    if(lineTop > vrect.bottom) {
		    endLine--;
	    }
	    if(line < 0) {
		    return;
	    }
	    if(endLine < 0) {
		    return;
	    }
	    int firstOffset = editTextLayout.getLineStart(line);
	    int endOffset = editTextLayout.getLineEnd(endLine);
	    int foundIndex = -1;
	    int currIndex = -1;
    	if(searchIndex >= 0 && searchIndex < searchPositions.size()) {
    		currIndex = searchPositions.get(searchIndex);
    		if(!(currIndex >= firstOffset && currIndex <= endOffset)) {
			    currIndex = -1;
		    } else {
    			foundIndex = searchIndex;
		    }
	    }
	    // afterIndex ends as the last match before the visible range and beforeIndex as the first
	    // match after it.
	    int afterIndex = -1;
	    int beforeIndex = -1;
	    if(foundIndex < 0) {
	    	for(int i = 0; i < searchPositions.size(); i++) {
	    		int currPosition = searchPositions.get(i);
	    		if(currPosition >= firstOffset && currPosition <= endOffset) {
	    			foundIndex = i;
	    			break;
				}
				if(currPosition < firstOffset) {
	    			afterIndex = i;
				} else if(currPosition > endOffset) {
					if(beforeIndex < 0) {
						beforeIndex = i;
					}
				}
			}
			// if no index found -> get previous or next by offset
			if(foundIndex < 0) {
				if(afterIndex >= 0) {
					foundIndex = afterIndex;
				} else if(beforeIndex >= 0) {
					foundIndex = beforeIndex;
				}
			}
	    }
    	searchIndex = foundIndex;
    	int total = searchPositions.size();
	    // The counter shows a 1-based position, or ? when no match could be chosen; index 1 of 4
	    // shows 2 and 4.
	    String currString = searchIndex >= 0 ? String.valueOf(searchIndex + 1) : "?";
	    String totalStr = String.valueOf(total);
	    searchCounter.setText(String.format("%s из %s", currString, totalStr));
	    ViewUtils.applyFont(searchCounter);
	    searchNavRow.setVisibility(View.VISIBLE);

	    // Next is enabled when a later match exists, and Prev when an earlier one does.
	    boolean btnNext = false;
	    if(searchIndex >= 0 && total - searchIndex > 1) {
	    	btnNext = true;
		}

	    boolean btnPrev = false;
	    if(searchIndex > 0) {
	    	btnPrev = true;
		}

	    boolean singleValidPosition = false;
	    if(searchPositions.size() == 1) {
	    	singleValidPosition = true;
	    }

	    // With a single match that is off screen, the arrow pointing towards it is enabled
	    // instead.
	    if(!btnNext && !btnPrev && singleValidPosition) {
	    	currIndex = searchPositions.get(0);
	    	int compResult = 0;
	    	if(currIndex > endOffset) {
	    		compResult = 1;
			} else if(currIndex < firstOffset) {
				compResult = -1;
			}
			if(compResult == 1) {
				btnNext = true;
			} else if(compResult == -1) {
				btnPrev = true;
			}
		}
	    if(searchNextButton != null) {
		    int imgId = btnNext ? R.drawable.vmg_search_round_down : R.drawable.vmg_search_round_down_dark;
		    Drawable nextDrawable = ResourceUtils.getDrawable(activity, imgId);
		    if(nextDrawable != null) {
			    // A mutated copy keeps background changes on this button from affecting other
			    // users of the same drawable.
			    nextDrawable = nextDrawable.getConstantState().newDrawable().mutate();
			    BackgroundUtils.setBackground(searchNextButton, nextDrawable);
		    }
		    // The tag is what the click handlers check before navigating.
		    searchNextButton.setTag(btnNext ? "true" : "false");
	    }
	    if(searchPrevButton != null) {
		    int imgId = btnPrev ? R.drawable.vmg_search_round_up : R.drawable.vmg_search_round_up_dark;
		    Drawable nextDrawable = ResourceUtils.getDrawable(activity, imgId);
		    if(nextDrawable != null) {
			    nextDrawable = nextDrawable.getConstantState().newDrawable().mutate();
			    BackgroundUtils.setBackground(searchPrevButton, nextDrawable);
		    }
		    searchPrevButton.setTag(btnPrev ? "true" : "false");
	    }
    }

    /**
     * Scrolls the content to the vertical offset the editor reports for the match, then stores the
     * position and refreshes the nav. Fails for an empty list, an out-of-range position, or an
     * offset the editor cannot place.
     */
    public boolean goToSearchResult(int position) {
    	if(searchPositions.size() == 0) {
    		return false;
	    }

    	if(position < 0 || position >= searchPositions.size()) {
    		return false;
	    }

    	int foundOffset = -1;
    	try {
    		foundOffset = searchPositions.get(position);
	    } catch(Exception ex) {
    		Logger.logException(ex);
	    }
    	if(foundOffset < 0) {
    		return false;
	    }

    	int resultTop = textEdit.getOffsetTop(foundOffset);

    	if(resultTop < 0) {
    		return false;
	    }

    	contentScroll.scrollTo(0, resultTop);
    	searchIndex = position;
    	updateSearchNav();
    	return true;
	}

    /**
     * Reports only for a positive id, so a mark that is not yet stored (-1) never notifies.
     */
    private void notifyModified() {
    	if(markId <= 0) {
    		return;
	    }
	    Logger.debug("MARKINCRID", "setModifyResult");
    	if (modifyCallback != null) {
		    modifyCallback.onModified(markId);
	    }
	}

	/**
	 * Returns the start offsets of non-overlapping, case-insensitive matches in ascending order;
	 * after each hit the scan resumes just past it. Example: "aa" in "AAAa" gives 0 and 2, not 0,
	 * 1 and 2. Null or empty input gives an empty list.
	 */
	public ArrayList<Integer> findMatches(String searchQuery, Editable s) {
		ArrayList<Integer> result = new ArrayList<Integer>();
		if(searchQuery == null) {
			return result;
		}
		if(searchQuery.length() == 0) {
			return result;
		}
		if(s == null) {
			return result;
		}
		String textComp = searchQuery.toLowerCase();
		String textByLines = null;
		try {
			textByLines = s.toString().toLowerCase();
		} catch(Exception ex) {
		}
		if(textByLines == null) {
			return result;
		}
		int offset = textByLines.indexOf(textComp);
		final int SEARCH_LEN = textComp.length();
		while(offset >= 0) {
			result.add(offset);
			offset = textByLines.indexOf(textComp, offset + SEARCH_LEN);
		}
		return result;
	}

	/**
	 * Shows or hides the search bar and always discards the current query, matches and highlight.
	 * Showing fills the field with the pending text or clears it. After 100 ms a pending text is
	 * selected to its end and searched; otherwise the field gets focus and the keyboard. Hiding
	 * closes the keyboard.
	 */
	public void setSearchVisible(boolean visible, String pendingSearch) {
    	searchMode = visible;
    	if(textEdit != null) {
		    textEdit.setShowSelection(false);
		    textEdit.setSearchStr(null);
	    }
    	searchQuery = "";
    	searchPositions.clear();
    	// searchMode is already updated, so when hiding this returns at once.
    	updateSearchNav();
    	if(searchNavRow != null) {
    		searchNavRow.setVisibility(View.GONE);
	    }
        if(searchBar != null) {
        	if(searchMode) {
		        if(searchField != null) {
		        	if(pendingSearch != null && pendingSearch.length() != 0) {
				        searchField.setText(pendingSearch);
			        } else {
		        		searchField.setText("");
			        }
		        }
	        }
	        searchBar.setVisibility(searchMode ? View.VISIBLE : View.GONE);
	        final String pd = pendingSearch;
	        searchBar.postDelayed(new Runnable() {
		        @Override
		        public void run() {
		            if(searchField != null) {
		            	if(searchMode) {
		            		if(pd != null) {
		            			if(pd.length() != 0) {
					            	searchField.setSelection(pd.length());
					            	runSearch();
				            	} else {
		            				searchField.requestFocus();
						            BaseActivity.showKeyboard(activity, searchField);
			            		}
				            } else {
				            	searchField.requestFocus();
					            BaseActivity.showKeyboard(activity, searchField);
				            }
			            } else {
				            BaseActivity.hideKeyboard(activity, searchField);
			            }
		            }
		        }
	        }, 100);
        }
    }

    /**
     * Request 19 comes from the gallery menu item. The permission is checked again instead of
     * being read from grantResults, and the gallery opens only when it is granted.
     */
    public void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        Logger.info("MEAct", "onRequestPermissionsResult");
        switch (requestCode) {
            case 19:
                Logger.info("OUMF", "onRequestPermissionsResult code is ok");
                if (SystemUtils.isSdkAtLeast(16)) {
                    if (androidx.core.content.ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        openGallery();
                    } else {
                        Logger.debug("OUMF", "onRequestPermissionsResult ! permission denied !");
                        Toast.makeText(activity, "Нет прав для чтения с карты", Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

	/**
	 * Every menu method refuses while the mark has no stored id. 10022 needs a positive reminderId
	 * and 10023 an element; 10024 and 10025 are always available.
	 */
	public boolean isMenuEnabled(int id) {
		if(markId < 0) { return false; }
        switch(id) {
	        case 10022:
		        return reminderId > 0;
	        case 10023:
		        return element != null;
	        case 10024:
	        case 10025:
	        	return true;
        }
        return false;
    }

    public String getMenuTitle(int id) {
    	if(markId < 0) { return null; }
        switch(id) {
	        case 10022:
		        return "В папку пометки";
	        case 10023:
		        return element != null ? "Пометки к " + element.getName() : "Пометки к элементу";
	        case 10024:
	        	return "Добавить изображение";
	        case 10025:
	        	return  "Удалить пометку";
        }
        return null;
    }

    /**
     * Each action mirrors its enabled check. 10024 simulates a tap on the attach button, and 10025
     * deletes after confirmation and then dismisses.
     */
    public boolean onMenuAction(int id) {
		if(markId < 0) { return false; }
    	switch(id) {
			case 10022:
				if(reminderId > 0) {
					BaseActivity.openMarkFolder(activity, element, reminderId, false);
					return true;
				}
				break;
			case 10023:
				if(element != null) {
					BaseActivity.openMarks(activity, element, false);
					return true;
				}
				break;
	        case 10024:
	        	if(attachButton != null) {
	        		attachButton.performClick();
	        		return true;
				}
		        break;
			case 10025:
				ConfirmDialog cf = new ConfirmDialog("Пометка", "Удалить пометку?",
						2, -1);
				DialogActivity.showDialog(activity, cf, new ConfirmDialog.ConfirmDialogListener() {
							@Override
							public void onResult(ConfirmDialog dialog, int result) {
								if (result == 2) {
									FavoriteStore.deleteMark(element, markId);
									notifyDone();
								}
							}
						},
						false);
		        return true;
		}
		return false;
	}

	/**
	 * Decides what closing the editor must do. It returns true when the caller may finish at once:
	 * nothing set on a new mark, or nothing changed. Otherwise it returns false and finishes
	 * through notifyFinish itself. An emptied stored mark asks whether to delete and finishes
	 * whatever the answer. Changed text asks whether to save: 2 saves, -3 discards, and any other
	 * answer keeps the editor open.
	 */
	private boolean saveMark() {
		final boolean sourceExist = markId >= 0;
		final MarkChange changeState = getChangeState();
		if(changeState.changeState == -1) {
			if(!sourceExist) {
				return true;
			}
			String dialogText = "Не задано ни одно из полей, удалить заметку?";
			ConfirmDialog cf = new ConfirmDialog("Пометка", dialogText,
					2, -3);
			DialogActivity.showDialog(activity, cf, new ConfirmDialog.ConfirmDialogListener() {
						@Override
						public void onResult(ConfirmDialog dialog, int result) {
							if (result == 2) {
								FavoriteStore.deleteMark(element, markId);
							}
							notifyFinish();
						}
					},
					false);
			return false;
		}
		if(changeState.changeState != 1) {
			return true;
		}
		String currText;
		boolean sameText;
		// For a new mark sameText is false, so a new mark always goes through the save dialog.
		if(sourceExist) {
			currText = changeState.bodyText;
			sameText = savedText.equals(currText);
		} else {
			currText = "";
			sameText = false;
		}
		// A flag, reminder or favorite change with unchanged text is saved without asking; the
		// stored text is the full text without saving images.
		if(sameText) {
			if(sourceExist) {
				FavoriteStore.updateMark(element, markId, currText, changeState.flagColor, changeState.reminderTime);
				FavoriteStore.updateReminderRule(element, keySerId, keyNumId, changeState.reminderText);
				FavoriteStore.updateFavorite(element, keySerId, keyNumId,
						favorite, null, null, null, null, null);
				notifyModified();
				notifyFinish();
			}
		} else {
			String dialogText = "Сохранить изменения в тексте пометки?";
			ConfirmDialog cf = new ConfirmDialog("Пометка", dialogText,
					2, -3, -1);
			DialogActivity.showDialog(activity, cf, new ConfirmDialog.ConfirmDialogListener() {
				@Override
				public void onResult(ConfirmDialog dialog, int result) {
					if (result != -3) {
						if (result != 2) {
							return;
						}
						if (!sourceExist) {
							FolderElement reminderData = reminderId > 0
									? FavoriteStore.getFolders().find(reminderId) : null;
							markId = FavoriteStore.insertMark(element, getFullText(true),
									changeState.flagColor, changeState.reminderTime,
									reminderData, "", false, null, null, null);
						} else {
							FavoriteStore.updateMark(element, markId, getFullText(true),
									changeState.flagColor, changeState.reminderTime);
							FavoriteStore.updateReminderRule(element, keySerId, keyNumId, changeState.reminderText);
							FavoriteStore.updateFavorite(element, keySerId, keyNumId,
									favorite, null, null, null, null, null);
						}
						notifyModified();
					}
					notifyFinish();
				}
			}, false);
		}
		return false;
	}

	/**
	 * Makes the same decisions as saveMark but runs saveTasks instead of finishing. True means the
	 * caller should continue itself, including after a direct save. False means a dialog will run
	 * saveTasks, except when it is dismissed with an answer other than 2 or -3. After a save
	 * through the dialog the saved fields are updated, so a later check sees no change.
	 */
	public boolean saveThen(final Runnable saveTasks) {
		final boolean sourceExist = markId >= 0;
		final MarkChange changeState = getChangeState();
		if(changeState.changeState == -1) {
			if(!sourceExist) {
				return true;
			}
			String dialogText = "Не задано ни одно из полей, удалить заметку?";
			ConfirmDialog cf = new ConfirmDialog("Пометка", dialogText,
					2, -3);
			DialogActivity.showDialog(activity, cf, new ConfirmDialog.ConfirmDialogListener() {
						@Override
						public void onResult(ConfirmDialog dialog, int result) {
							if (result == 2) {
								FavoriteStore.deleteMark(element, markId);
							}
							if(saveTasks != null) {
								saveTasks.run();
							}
						}
					},
					false);
			return false;
		}
		if(changeState.changeState != 1) {
			return true;
		}
		String currText;
		boolean sameText;
		if(sourceExist) {
			currText = changeState.bodyText;
			sameText = savedText.equals(currText);
		} else {
			currText = "";
			sameText = false;
		}
		if(sameText) {
			if(sourceExist) {
				FavoriteStore.updateMark(element, markId, currText, changeState.flagColor, changeState.reminderTime);
				FavoriteStore.updateReminderRule(element, keySerId, keyNumId, changeState.reminderText);
				FavoriteStore.updateFavorite(element, keySerId, keyNumId,
						favorite, null, null, null, null, null);
				return true;
			}
		} else {
			String dialogText = "Сохранить изменения в тексте пометки?";
			ConfirmDialog cf = new ConfirmDialog("Пометка", dialogText,
					2, -3, -1);
			DialogActivity.showDialog(activity, cf, new ConfirmDialog.ConfirmDialogListener() {
				@Override
				public void onResult(ConfirmDialog dialog, int result) {
					if (result != -3) {
						if (result != 2) {
							return;
						}
						if (!sourceExist) {
							FolderElement reminderData = reminderId > 0
									? FavoriteStore.getFolders().find(reminderId) : null;
							String updatedText = getFullText(true);
							markId = FavoriteStore.insertMark(element, updatedText,
									changeState.flagColor, changeState.reminderTime,
									reminderData, "", false, null, null, null);
							savedText = updatedText;
							flagColor = changeState.flagColor;
							reminderTime = changeState.reminderTime;
							// A newly inserted mark resets the local favorite flag to false.
							favorite = false;
						} else {
							String updatedText = getFullText(true);
							FavoriteStore.updateMark(element, markId, updatedText,
									changeState.flagColor, changeState.reminderTime);
							FavoriteStore.updateReminderRule(element, keySerId, keyNumId, changeState.reminderText);
							FavoriteStore.updateFavorite(element, keySerId, keyNumId,
									favorite, null, null, null, null, null);
							savedText = updatedText;
							flagColor = changeState.flagColor;
							reminderTime = changeState.reminderTime;
						}
						reminderRule = changeState.reminderText;
					}
					if(saveTasks != null) {
						saveTasks.run();
					}
				}
			}, false);
		}
		return false;
	}

    /**
     * Scrolls to the top at most once, and only when allowed. The scroll is posted to the editor
     * from the UI thread, so it runs after work already queued there; the flag is set only when
     * the scroll actually ran.
     */
    public void scrollToTopOnce(boolean canScroll) {
    	if(!canScroll) {
    		return;
	    }
    	if(scrolledToTop) {
    		return;
	    }
    	BaseActivity.runOnUi(activity, new Runnable() {
		    @Override
		    public void run() {
			    if(textEdit == null) {
				    return;
			    }
			    if(contentScroll == null) {
				    return;
			    }
			    textEdit.post(new Runnable() {
				    @Override
				    public void run() {
					    if(contentScroll != null) {
						    contentScroll.scrollTo(0, 0);
						    scrolledToTop = true;
					    }
				    }
			    });
		    }
	    });
    }

	/**
	 * Also clears the flag-spinner touch count. The scroll is skipped when it was already done or
	 * a search has opened.
	 */
	public void resetScroll() {
		spinnerTouchCount = 0;
    	if (scrolledToTop) { return; }
    	if(contentScroll != null) {
    		contentScroll.post(new Runnable() {
			    @Override
			    public void run() {
				    if(contentScroll != null) {
					    contentScroll.scrollTo(0, 0);
				    }
			    }
		    });
	    }
    }

	/**
	 * Finishes immediately only when saveMark reports that no dialog will do it.
	 */
	public void saveAndClose() {
		if(saveMark()) {
			notifyFinish();
		}
	}

	/**
	 * With search open, Back goes to submitSearch and nothing is saved.
	 */
	public void onBackPressed() {
		if(isSearchOpen()) {
			submitSearch(false);
			return;
		}
        if(saveMark()) {
            notifyFinish();
        }
	}

	public void onVisibilityChange(int visibility) {
	}

	public void onTrimMemory(int level) {
	}

	public void onConfigChanged(Configuration keyConfig) {
	}

	/**
	 * Current color as held in the flag spinner tag. A missing or unparseable tag gives 0, and
	 * negative values are clamped to 0.
	 */
	public int getFlagColor() {
    	String currTag = null;
		int currColorInt = 0;
		if(flagSpinner != null) {
			currTag = (String)flagSpinner.getTag();
			if(currTag != null) {
				currColorInt = StringUtils.parseIntOrDefault(currTag, 0);
			}
		}
		if(currColorInt < 0) {
			currColorInt = 0;
		}
		return currColorInt;
	}

	/**
	 * Stores the color in the spinner tag that getFlagColor reads, selects its index and updates
	 * the saved flagColor. Only with saveChange and an actual change is the color written and a
	 * modification reported; the text and time arguments are null.
	 */
	private void setFlagColor(int colorInt, boolean saveChange) {
    	if(flagSpinner == null) {
    		return;
	    }
		if(colorInt < 0) {
    		colorInt = 0;
    	}
    	flagSpinner.setTag(String.valueOf(colorInt));

	    int selIndex = FavoriteStore.colorToIndex(colorInt);
    	flagSpinner.setSelection(selIndex);

    	boolean needSave = flagColor != colorInt;
    	flagColor = colorInt;

    	if(saveChange && needSave) {
		    FavoriteStore.updateMark(element, markId, null, colorInt, null);
	    	notifyModified();
	    }
	}

	private void toggleFavorite() {
		setFavorite(!favorite);
	}

    /**
     * Updates the flag and the star drawable, then re-evaluates whether the source link row is
     * shown.
     */
    private void setFavorite(boolean isFavorite) {
		favorite = isFavorite;
		if(favoriteStar != null) {
			String drawableId = "@drawable;vmg_favorites_star" + (isFavorite ? "" : "_standard");
			favoriteStar.setImageDrawable(ResourceUtils.getDrawable(drawableId));
		}
		updateSourceLink();
    }

    /**
     * Change state: -1 nothing is set, 0 nothing changed, 1 changed.
     */
    public MarkChange getChangeState() {
        // Reads the flag and the reminder from the spinner tags; a positive numeric reminder tag
        // is a time and drops the rule. Example: color 0, no reminder, empty text and no stored
        // link give -1 regardless of the saved values, while color 2 against a saved 0 gives 1.
        // Text is compared including attachments, without saving images.
        int curColorInt = getFlagColor();
        String curReminderIso = getReminderText();
		int changeState = 0;
		String textStr = getFullText(false);
		// This comes from the store, while favorite is the local flag; a mismatch between them
		// counts as a change.
		boolean curFavorite = getFavoriteState() >= 0;
        int condTime = StringUtils.parseIntOrDefault(curReminderIso, 0);
        if(condTime > 0) {
        	curReminderIso = null;
		}

		if(curColorInt == 0 && condTime == 0 && curReminderIso == null
				&& textStr.equals("") && !curFavorite) {
			changeState = -1;
		} else if(curColorInt != flagColor
				|| condTime != reminderTime
				|| !StringUtils.equalsNullable(curReminderIso, reminderRule)
				|| !textStr.equals(savedText)
				|| favorite != curFavorite) {
			changeState = 1;
		}

        return new MarkChange(changeState, curColorInt, condTime, curReminderIso, textStr);
    }

    public void setLinkEnabled(boolean linkEnabled) {
        this.linkEnabled = linkEnabled;
    }

    /**
     * Reacts to store notifications. It returns true only when a renamed image matched a preview;
     * every other path returns false.
     */
    public boolean handleMessage(Message msg) {
        switch(msg.what) {
            // an image file was renamed
            case 86:
                if(msg.obj instanceof String) {
                    String oldFile = (String)msg.obj;
                    // Only files loaded as previews are refreshed.
                    if(imageTags.contains(oldFile)) {
                        return refreshPreviews(oldFile) > 0 ? true : false;
                    }
                }
                break;
            // Reloads flag, time and rule from the stored row and re-derives favorite, all without
            // saving. A failed query is ignored, and the labels are refreshed in every case.
            case 65:
            case 67: {
                Cursor cursor = null;
                try {
                    cursor = AppDataCleaner.query(ReminderQueries.select("*", markId));
                    if (cursor != null && cursor.moveToFirst()) {
                        // Column 11 is read as the flag color and column 12 as the reminder time,
                        // the same columns message 64 uses.
                        int newFlag = cursor.getInt(11);
                        int newTime = cursor.getInt(12);
                        setFlagColor(newFlag, false);
                        setReminder(newTime, FavoriteStore.getReminderRule(keySerId, keyNumId), false);
                        setFavorite(getFavoriteState() < 0 ? false : true);
                    }
                } catch (Exception ex) {

                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                updateLabels();
            }
            break;
            // Checks the stored row against the loaded version. A missing or deleted row (column
            // 10 negative) shows a toast and returns. If the row is newer than savedTime and its
            // text differs from savedText, a dialog offers to reload it. Confirming closes search
            // and replaces flag, reminder, text and every saved field, discarding local edits.
            case 64: {
                Cursor cursor = null;
                String checkRule = null;
                int checkModified = -1;
                String checkText = "";
                int checkFlag = 0;
                int checkTime = 0;
                boolean isFound = false;
                boolean isDeleted = false;
                try {
                    cursor = AppDataCleaner.query(ReminderQueries.select("*", markId));
                    if (cursor != null && cursor.moveToFirst()) {
                        isFound = true;
                        // The rule is looked up by the key ids read from columns 0 and 1 of the
                        // row.
                        checkRule = FavoriteStore.getReminderRule(cursor.getInt(0), cursor.getInt(1));
                        checkModified = cursor.getInt(8);
                        checkFlag = cursor.getInt(11);
                        checkTime = cursor.getInt(12);
                        checkText = cursor.getString(13);
                        isDeleted = cursor.getInt(10) < 0;
                    }
                } catch (Exception ex) {

                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                if(!isFound || isDeleted) {
                    Logger.warn("OMRC", String.format("mark inc_id=%d !!! before close activity !!!: found=%s, deleted=%s",
                            markId, String.valueOf(isFound), String.valueOf(isDeleted)));
                    Toast.makeText(activity, "Пометка удалена с другого устройства!", Toast.LENGTH_LONG).show();
                    return false;
                }
                final String dbReminderRule = checkRule;
                final int dbFlagColor = checkFlag;
                final int dbReminderDate = checkTime;
                final String dbText = checkText;
                final int dbModified = checkModified;
                boolean isModified = checkModified > savedTime;
                boolean isTextChanged = isTextChanged(checkText);
                if (isModified && isTextChanged) {
                    String dateModifiedText = "";
                    String contentModifiedText = "";
                    if (isModified) {
                        dateModifiedText = String.format("old=%d -> new=%d",
                                savedTime, checkModified);
                    }
                    if (isTextChanged) {
                        contentModifiedText = String.format("old=\"%s\" -> new=\"%s\"",
                                StringUtils.orDefault(savedText, "(null)"), StringUtils.orDefault(checkText, "(null)"));
                    }
                    Logger.info("OMRC", String.format("mark inc_id=%d changed date=%s text=%s", markId,
                            dateModifiedText, contentModifiedText));
                    ConfirmDialog cf = new ConfirmDialog("Пометка",
                            "Получена другая версия пометки. Актуализировать ее?\r\n Внимание - при актуализации текущие изменения могут быть утеряны!",
                            2, -1);
                    DialogActivity.showDialog(activity, cf, new ConfirmDialog.ConfirmDialogListener() {
                        @Override
                        public void onResult(ConfirmDialog dialog, int result) {
                            if (result == 2) {
                                setSearchVisible(false, null);
                                setFlagColor(dbFlagColor, false);
                                setReminder(dbReminderDate, dbReminderRule, false);
                                setMarkText(dbText, false);
                                flagColor = dbFlagColor;
                                reminderTime = dbReminderDate;
                                reminderRule = dbReminderRule;
                                savedTime = dbModified;
                                savedText = dbText;
                            }
                        }
                    }, false);
                }
            }
            break;
        }
        return false;
    }

    /**
     * Snapshot from getChangeState: the state (-1, 0 or 1) plus the current flag, time, rule and
     * full text. The save paths use it so they don't re-read the views.
     */
    public static class MarkChange {
        int changeState;
        int flagColor;
        int reminderTime;
        String reminderText;
        String bodyText;

        public MarkChange(int changeState, int flagColor, int reminderTime, String reminderText, String bodyText) {
            this.changeState = changeState;
            this.flagColor = flagColor;
            this.reminderTime = reminderTime;
            this.reminderText = reminderText;
            this.bodyText = bodyText;
        }
    }

    public void notifyDone() {
    	if(dismissCallback != null) {
    		dismissCallback.onDismiss();
	    }
	}

	public void notifyFinish() {
        if(finishCallback != null) {
            finishCallback.onFinish();
        }
    }

    public boolean isSearchOpen() {
    	return searchMode;
	}

    /**
     * Replaces the image of every row tagged with the given file with a freshly loaded preview and
     * returns how many images were replaced. Returns 0 when the flow is missing or empty, or the
     * name is null or empty.
     */
    public int refreshPreviews(String oldFile) {
        int count = 0;
        if(attachFlow == null) {
            return count;
        }
        if(attachFlow.getChildCount() == 0) {
            return count;
        }
        if(oldFile == null) {
            return count;
        }
        if(oldFile.length() == 0) {
            return count;
        }
        int beforeCount = attachFlow.getChildCount();
        for(int i = 0; i < beforeCount; i++) {
            View view = attachFlow.getChildAt(i);
            if(view == null) {
                continue;
            }
            Object tagObj = view.getTag();
            if(tagObj == null) {
                continue;
            }
            if(!(tagObj instanceof String)) {
                continue;
            }
            String viewTag = (String)tagObj;
            if(!viewTag.equals(oldFile)) {
                continue;
            }
            if(!(view instanceof ViewGroup)) {
                continue;
            }
            ViewGroup layout = (ViewGroup)view;
            String tagName = "PREVIEW_IMG_TAG";
            for (int j = 0; j < layout.getChildCount(); j++) {
                View imageView = layout.getChildAt(j);
                if(imageView == null)  {
                    continue;
                }
                if(imageView.getTag() == null) {
                    continue;
                }
                if(!(imageView.getTag().equals(tagName))) {
                    continue;
                }
                ((ImageView)imageView).setImageDrawable(loadPreview(oldFile));
                count++;
            }
        }
        return count;
    }

    /**
     * Loads the image, falling back to a loading placeholder when BitmapLoader returns none. It
     * then scales the image down to fit the icon box with the same rule as addAttachment. A null
     * or empty name gives null.
     */
    public Drawable loadPreview(String serverUrl) {
        if(serverUrl == null) {
            return null;
        }

        if(serverUrl.length() == 0) {
            return null;
        }

        Drawable result = null;
        int attachSize = Math.max(ResourceUtils.getIconBox().height, ResourceUtils.getIconBox().width);
        Bitmap d = BitmapLoader.loadBitmap(null, serverUrl);
        if(d == null) {
            d = ResourceUtils.toBitmap(ResourceUtils.getDrawable("@drawable;vmg_empty;" +
                            "vmg_ic_img_loading"),
                    "vmg_ic_img_loading", true);
        }
        int h = d.getHeight();
        int w = d.getWidth();
        if (Math.max(h, w) > attachSize) {
            int w2 = attachSize;
            int h2 = attachSize;
            if (w > h) {
                h2 = h * w2 / w;
            } else {
                w2 = w * h2 / h;
            }
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(d, w2, h2, true);
            d = resizedBitmap;
        }

        if (d != null) {
            result = new BitmapDrawable(activity.getResources(), d);
        }
        return result;
    }
}

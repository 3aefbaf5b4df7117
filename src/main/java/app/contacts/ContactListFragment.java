/*
 * Shows the contact book as an expandable list of groups and users, and wires each row action to
 * the hosting activity or to contact-book requests. setupViews builds a ContactsAdapter over the
 * shared groups list, which invalidateContactsCache refills from a ContactsCache; refreshContacts
 * then notifies the adapter and, when asked, restores the scroll position. Taps on group and user
 * rows build ContextMenu item lists whose handlers either open screens through BaseActivity or
 * ContactsMainMenuActivity, or start ContactsActions requests and keep the returned PendingAction
 * in a static SoftReference. handleMessage sends posted event codes to refreshes, and matches
 * replies that carry this fragment's handler id against those references to show a toast on
 * failure. Group expansion is saved to SettingsStore on pause and stop, and reapplied on start and
 * resume.
 */
package app.contacts;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.adapters.MenuItemHolder;
import adapters.ContactsAdapter;

import app.elements.ChannelElementFactory;
import contacts.ContactsActions;
import contacts.ContactsCache;
import elements.ElementCodec;
import elements.Element;

import app.badge.Logger;
import core.PendingAction;
import app.core.ServerResponse;
import app.session.UserSession;

import data.AppDataCleaner;
import settings.AppSettings;
import data.DatabaseContract;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import helpers.AlarmsController;
import app.badge.BackgroundUtils;
import app.badge.BadgeAnimations;
import app.badge.BundleUtils;
import app.badge.ContextMenu;
import app.badge.ContextMenu.ContextMenuItem;
import app.badge.DialogFactory;
import app.badge.FeatureFlags;
import helpers.GroupRenameDialog;
import app.badge.EventBus;
import app.badge.ReorderRules;
import app.badge.ResourceUtils;
import app.badge.SettingsStore;
import app.badge.ViewUtils;

import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.TalvovanNotificationsActivity;
import ru.talvovan.app_288000054416.ContactsMainMenuActivity;
import ru.talvovan.app_288000054416.DialogActivity;
import ru.talvovan.app_288000054416.R;
import ru.talvovan.app_288000054416.UsersCatalogActivity;
import ru.talvovan.app_288000054416.utils.ConfirmDialog;

import app.text.StringUtils;

import app.badge.ElementTitles;
import app.about.ScreenUtils;

/**
 * Registered in setupViews as the click listener of the optional test button; onClick reacts only
 * to that button's id.
 */
public class ContactListFragment extends BaseFragment implements OnClickListener {
  private ExpandableListView contactsListView;
  private ContactsAdapter contactsAdapter;
  private ContactsCache contactsCache;
  /**
   * Backing list handed to ContactsAdapter in setupViews. invalidateContactsCache clears and
   * refills this same instance rather than replacing it. showGroupMenu treats index 0 as a fixed
   * first entry, and storeExpandedGroups never saves it.
   */
  private ArrayList<ElementCodec> groups = new ArrayList<ElementCodec>();
  private LinearLayout preloaderLayout;
  private ImageView preloaderImage;
  private LinearLayout alarmsLayout;
  private ImageView alarmImage;
  private TextView alarmCaption;
  private RelativeLayout alarmAnimationLayout;
  private TextView alarmCountText;
  /**
   * Holder returned by AlarmsController.bind and passed back in on the next call, so the alarm
   * bar's blink state carries over between updateAlarmsView calls.
   */
  private MenuItemHolder alarmBlink;
  private LinearLayout talvovanNotificationsLayout;
  private ImageView talvovanNotificationsImage;
  private TextView talvovanNotificationsCaption;
  private RelativeLayout talvovanNotificationsAnimationLayout;
  private TextView talvovanNotificationsCountText;
  /**
   * Created lazily by updateTalvovanNotifications and refilled with the current bar views on each
   * call, before BadgeAnimations uses it under target 333.
   */
  private MenuItemHolder talvovanNotificationsBlink;
  /**
   * Guards setupViews so views and listeners are wired once per inflated root. onCreateView sets
   * it back to false just before it inflates a fresh layout.
   */
  private boolean viewCreated = false;
  /**
   * Static, so at most one note dialog is tracked across instances. showNoteToast dismisses any
   * previous dialog before building a new one, and every close path sets this back to null.
   */
  private static Dialog toastDialog;

  private String tabName;
  /**
   * Pending requests started from the menus. They are static and held softly so the reply check in
   * handleMessage can recognise them. A reference cleared by the collector simply stops matching,
   * and the reply then falls through unhandled.
   */
  static SoftReference<PendingAction> movedContactRef;
  static SoftReference<PendingAction> removedContactRef;
  private static SoftReference<PendingAction> movedGroupRef;
  static SoftReference<PendingAction> deletedGroupRef;
  /**
   * Builds and shows the popup for a group header, anchored at view. It returns false without
   * showing anything when the view is null, the group id is -1000, or the group is not in groups.
   * Index 0 is never movable and index 1 cannot move up, so for the entry at index 1 only the down
   * options that ReorderRules allows are offered. Move entries go into moveItems and open as a
   * nested popup from one submenu row.
   */
  private boolean showGroupMenu(ElementCodec parent, final View view) {
    if (view == null) return false;
    if (parent.getId() == -1000) return false;
    int idx = groups.indexOf(parent);
    if (idx < 0) return false;
    boolean groupMovingEnabled = idx != 0;
    boolean canMoveUp = idx > 1;
    boolean canMoveUpAll = idx > 1;
    boolean canMoveDown = ReorderRules.canMoveDown(idx, groups.size());
    boolean canMoveDownAll = ReorderRules.canMoveToEnd(idx, groups.size());
    // For idx 2 in a list of 5, both up flags are true and the down flags depend on ReorderRules.
    // The submenu row is offered only when at least one of the four moves is allowed.
    groupMovingEnabled = groupMovingEnabled && (canMoveUp || canMoveUpAll || canMoveDown || canMoveDownAll);
    ArrayList<ContextMenuItem> items = new ArrayList<ContextMenu.ContextMenuItem>();
    ElementCodec userItem = null;
    // A ContactGroup may carry a parent element. It becomes the user entry only when its type or
    // id is positive; that adds the info, channel and marks items, plus files when the feature
    // flag allows it.
    if (parent instanceof ElementCodec.ContactGroup) {
      ElementCodec grp = ((ElementCodec.ContactGroup)parent).parent;
      if (grp != null && (grp.getType() > 0 || grp.getId() > 0)) userItem = grp;
    } 
    final ElementCodec userItemRef = userItem;
    if (userItem != null) {
      String name = ElementTitles.getDisplayName(userItem);
      items.add(new ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_info", String.format("Информация о %s", name), new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (userItemRef == null) return;
          BaseActivity.openInfo((ContactsMainMenuActivity)getActivity(), userItemRef);
        }
      }));
      items.add(new ContextMenuItem("@drawable;vmg_empty;vmg_forums_white", String.format("Канал %s", name), new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (userItemRef == null) return;
          BaseActivity.openForum((ContactsMainMenuActivity)getActivity(), userItemRef);
        }
      }));
      items.add(new ContextMenuItem("@drawable;vmg_empty;vmg_main_menu_item_marks_group", String.format("Пометки к %s", name), new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (userItemRef == null) return;
          BaseActivity.openMarks((ContactsMainMenuActivity)getActivity(), userItemRef, false);
        }
      }));
      if (FeatureFlags.isContactFilesEnabled()) {
        ContextMenuItem item = new ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_common_files_lowered", String.format("Файлы %s", name), new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (userItemRef == null) return;
            BaseActivity.openFiles((ContactsMainMenuActivity)getActivity(), userItemRef, 1, null, null);
          }
        });
        // The files entry closes the user block, so it draws the divider below and none above.
        item.hasDividerBelow = true;
        item.hasDividerAbove = false;
        items.add(item);
      } 
    } 
    final ArrayList<ContextMenuItem> moveItems = new ArrayList<ContextMenu.ContextMenuItem>();
    // skipDiv starts true when no user block was added. The move row then takes its divider above
    // instead of below. After the move row, skipDiv is forced true, so rename also puts its
    // divider above.
    boolean skipDiv = (userItem == null);
    final ElementCodec parentRef = parent;
    if (groupMovingEnabled) {
      if (canMoveUp)
        moveItems.add(new ContextMenuItem("@drawable;vmg_empty", StringUtils.getString(R.string.action_move_item_to_list_start), new View.OnClickListener() {
          public void onClick(View v) {
            if (parentRef == null) return;
            if (!canMoveUp) return;
            // The four move entries pass the four combinations of moveGroup's two flags:
            // (true,true) here, then (true,false), (false,false) and (false,true). Each keeps a
            // non-null PendingAction in movedGroupRef, so a later entry replaces an earlier
            // reference and handleMessage matches the reply.
            PendingAction ra = ContactsActions.moveGroup(parentRef, true, true, getHandlerId(), null);
            if (ra != null) 
            movedGroupRef = new SoftReference<PendingAction>(ra);
          }
        })
        ); 
      if (canMoveUpAll)
        moveItems.add(new ContextMenuItem("@drawable;vmg_empty", StringUtils.getString(R.string.action_move_item_in_list_higher), new View.OnClickListener() {
          public void onClick(View v) {
            if (parentRef == null) return;
            if (!canMoveUpAll) return;
            PendingAction ra = ContactsActions.moveGroup(parentRef, true, false, getHandlerId(), null);
            if (ra != null) 
            movedGroupRef = new SoftReference<PendingAction>(ra);
          }
        })
        ); 
      if (canMoveDown)
        moveItems.add(new ContextMenuItem("@drawable;vmg_empty", StringUtils.getString(R.string.action_move_item_in_list_lower), new View.OnClickListener() {
          public void onClick(View v) {
            if (parentRef == null) return;
            if (!canMoveDown) return;
            PendingAction ra = ContactsActions.moveGroup(parentRef, false, false, getHandlerId(), null);
            if (ra != null) 
            movedGroupRef = new SoftReference<PendingAction>(ra);
          }
        })
        ); 
      if (canMoveDownAll)
        moveItems.add(new ContextMenuItem("@drawable;vmg_empty", StringUtils.getString(R.string.action_move_item_to_list_end), new View.OnClickListener() {
          public void onClick(View v) {
            if (parentRef == null) return;
            if (!canMoveDownAll) return;
            PendingAction ra = ContactsActions.moveGroup(parentRef, false, true, getHandlerId(), null);
            if (ra != null) 
            movedGroupRef = new SoftReference<PendingAction>(ra);
          }
        })
        );
      // The long constructor form builds the submenu row. Its handler opens moveItems as a nested
      // ContextMenu, passing true as the last argument, while every top-level menu here passes
      // false.
      ContextMenuItem gi = new ContextMenuItem("@drawable;vmg_empty", StringUtils.getString(R.string.action_move_contacts_group_in_list), false, false, true, false, false, false, new View.OnClickListener() {
        public void onClick(View v) {
          if (parentRef == null) return;
          if (v == null) return;
          // the submenu is anchored to the whole menu row
          LinearLayout layout = (LinearLayout)((v.getId() == R.id.contextMenuItemLayoutTotalLayout) ? v : v.getParent());
          BaseActivity act = ContactListFragment.this.getMainActivity();
          // Screen size and the activity's menu width and height go to ContextMenu.show with the
          // anchor, the same way as for the top-level menu.
          Point size = act.getScreenSize();
          int w = size.x;
          int h = size.y;
          ContextMenu.show(moveItems, act, layout, w, h, act.getMenuWidth(), act.getMenuHeight(), true);
        }
      });
      gi.hasDividerBelow = !skipDiv;
      gi.hasDividerAbove = skipDiv;
      skipDiv = true;
      items.add(gi);
    } 
    ContextMenuItem rename = new ContextMenuItem("@drawable;vmg_empty", StringUtils.getString(R.string.action_rename_contact_group_name), new View.OnClickListener() {
      public void onClick(View v) {
        if (parentRef == null) return;
        // Passing the group opens the rename dialog for it. The addGroup entry below calls the
        // same dialog with null instead of a group.
        GroupRenameDialog.show(ContactListFragment.this.getMainActivity(), parentRef, null);
      }
    });
    rename.hasDividerAbove = skipDiv;
    rename.hasDividerBelow = !skipDiv;
    items.add(rename);
    ContextMenuItem add = new ContextMenuItem("@drawable;vmg_empty", StringUtils.getString(R.string.action_add_user_contact_to_group_name), new View.OnClickListener() {
      public void onClick(View v) {
        if (parentRef == null) return;
        BaseActivity act = ContactListFragment.this.getMainActivity();
        // Adding contacts works only when the activity is in contacts mode and is a
        // ContactsMainMenuActivity; otherwise the tap does nothing.
        if (BaseActivity.isContactsMode(act) && act instanceof ContactsMainMenuActivity)
          ((ContactsMainMenuActivity)act).addContactsToGroup(false, parentRef); 
      }
    });
    add.hasDividerAbove = true;
    add.hasDividerBelow = false;
    items.add(add);
    ContextMenuItem delete = new ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_delete", StringUtils.getString(R.string.action_delete_contacts_group_name), new View.OnClickListener() {
      public void onClick(View v) {
        if (parentRef == null) return;
        // The confirmation text depends on getGroupType: type 0 gets a plain group removal
        // message, and any other type gets a message that also removes the group's users.
        String msg = (parentRef.getGroupType() == 0) ? "Удалить группу из контактов?" : "Удалить группу вместе с пользователями из контактов?";
        ConfirmDialog cd = new ConfirmDialog("Контакты", msg, 2, -1);
        DialogActivity.showDialog((BaseActivity)ContactListFragment.this.getActivity(), cd, new ConfirmDialog.ConfirmDialogListener() {
          public void onResult(ConfirmDialog d, int result) {
            // Only a result of 2 starts deleteGroup. Its non-null PendingAction is kept in
            // deletedGroupRef for the reply check, and any other result leaves the group alone.
            if (result == 2) {
              PendingAction ra = ContactsActions.deleteGroup(parentRef, getHandlerId(), null);
              if (ra != null) 
              deletedGroupRef = new SoftReference<PendingAction>(ra);
            } 
          }
        }, false);
      }
    });
    delete.hasDividerAbove = true;
    delete.hasDividerBelow = false;
    items.add(delete);
    ContextMenuItem addGroup = new ContextMenuItem("@drawable;vmg_empty;vmg_plus_white", "Новая группа контактов", new View.OnClickListener() {
      public void onClick(View v) { GroupRenameDialog.show(ContactListFragment.this.getMainActivity(), null, null); }
    });
    addGroup.hasDividerAbove = true;
    addGroup.hasDividerBelow = false;
    items.add(addGroup);
    // The catalogue entry is added only while the catalogue is available. Its handler checks again
    // at tap time whether the catalogue is blocked, so a menu built earlier does nothing once
    // blocking starts.
    if (AppSettings.isCatalogueAvailable()) {
      ContextMenuItem cat = new ContextMenuItem("@drawable;vmg_empty;vmg_com_app_icon_inverted", "Справочник и добавление контактов", new View.OnClickListener() {
        public void onClick(View v) {
          if (AppSettings.isCatalogueBlocked()) return; 
          Intent intent = new Intent((ContactsMainMenuActivity)ContactListFragment.this.getActivity(), UsersCatalogActivity.class);
          BaseActivity.openCatalogue((ContactsMainMenuActivity)ContactListFragment.this.getActivity(), intent, "cmma:userCatalogueMenuItemClick>app_catalogue");
        }
      });
      cat.hasDividerAbove = false;
      cat.hasDividerBelow = true;
      items.add(cat);
    } 
    // The top-level group menu is anchored at the view passed in, which is the header itself for
    // taps or its menu button layout for long presses.
    BaseActivity act = getMainActivity();
    Point size = act.getScreenSize();
    int w = size.x;
    int h = size.y;
    ContextMenu.show(items, act, view, w, h, act.getMenuWidth(), act.getMenuHeight(), false);
    return true;
  }

  /**
   * Also returned by getScreenName, so the tab id and the screen name stay the same string.
   */
  public static String getTabId() { return "main:contacts"; }

  /** The id under which the answers to this tab's contact-book requests come back (message 15). */
  int getHandlerId() { return System.identityHashCode(this); }

  /**
   * Reloads groups and notifies the adapter; when selectionChanged is true it also restores the
   * scroll position afterwards. The first visible position and its pixel offset below the list's
   * top padding are captured before the reload. For example, a first child at top 40 with padding
   * 8 is restored with setSelectionFromTop(idx, 32). If no child is laid out, idx stays -1 and no
   * position is restored.
   */
  private void refreshContacts(boolean selectionChanged, String reason) {
    int idx = -1;
    int top = 0;
    if (contactsListView != null) {
      View c = contactsListView.getChildAt(0);
      if (c != null) {
        idx = contactsListView.getFirstVisiblePosition();
        int padding = contactsListView.getPaddingTop();
        top = c.getTop() - padding;
      } 
    } 
    if (contactsAdapter != null) {
      // The reload happens only when an adapter exists; the reason is passed on for logging, and a
      // null reason is logged as (null).
      invalidateContactsCache("CLA.initCatalogs>" + StringUtils.orDefault(reason, "(null)"));
      contactsAdapter.notifyDataSetChanged();
    } 
    if (selectionChanged) {
      final int _idx = idx;
      final int _top = top;
      // The restore runs through runInFragment. It notifies again and reapplies stored expansion
      // before setting the saved position, because expanding or collapsing groups shifts the flat
      // positions.
      BaseActivity.runInFragment(this, new Runnable() {
        public void run() {
          if (contactsAdapter != null) {
            contactsAdapter.notifyDataSetChanged();
            restoreExpandedGroups();
          } 
          if (_idx >= 0 && contactsListView != null) contactsListView.setSelectionFromTop(_idx, _top);
        }
      });
    } 
  }

  /**
   * Creates the ContactsCache on first use, then replaces the contents of groups with its current
   * items. The adapter is not notified here; refreshContacts does that after calling this method.
   */
  private void invalidateContactsCache(String reason) {
    Logger.debug("CONTACTS_CHECK", String.format("invalidateContactsCache>%s", StringUtils.orDefault(reason, "(null)")));
    if (contactsCache == null) contactsCache = new ContactsCache(); 
    contactsCache.log("CLA.invalidateContactsCache>" + StringUtils.orDefault(reason, "(null)"));
    groups.clear();
    groups.addAll(contactsCache.getItems());
  }

  /**
   * The tab name travels in the arguments under tab_name, the same key that setupViews reads back
   * through getBundleOrArgs and that saveFragmentState writes.
   */
  public static ContactListFragment newInstance(String tabName) {
    Bundle args = new Bundle();
    args.putString("tab_name", tabName);
    ContactListFragment fragment = new ContactListFragment();
    fragment.setArguments(args);
    return fragment;
  }
  /**
   * Notifies the adapter through runInFragment, and only once the list view exists. With
   * checkVisible false it always notifies. With checkVisible true it scans only the on-screen flat
   * positions and notifies only when ElementCodec.matches finds userData among them, so a null
   * userData never triggers a refresh in that mode.
   */
  private void refreshVisibleItems(final boolean checkVisible, final Object userData) {
    BaseActivity.runInFragment(this, new Runnable() {
      public void run() {
        if (ContactListFragment.this.contactsListView != null) {
          boolean updateView = false;
          int from = contactsListView.getFirstVisiblePosition();
          int to = contactsListView.getLastVisiblePosition();
          if (checkVisible) {
            // only refresh when the changed item is on screen
            for (int i = from; i <= to; i++) {
              ElementCodec c = (ElementCodec)contactsListView.getItemAtPosition(i);
              boolean matches = (userData != null && ElementCodec.matches(userData, c));
              if (matches) {
                updateView = true;
                break;
              } 
            } 
          } else {
            updateView = true;
          } 
          if (updateView && ContactListFragment.this.contactsAdapter != null)
            ContactListFragment.this.contactsAdapter.notifyDataSetChanged(); 
        } 
      }
    });
  }
  /**
   * Applies the expansion string written by storeExpandedGroups to each group. Group 0 is expanded
   * before the loop, and groups with id -1000 are left as they are. Every other group collapses
   * only if the string holds its exact false entry. With a stored value of |5=false|, group 5
   * collapses, while a group absent from the string, or any group when the string is empty,
   * expands.
   */
  private void restoreExpandedGroups() {
    String s = SettingsStore.getString("ini_section_contacts", "ini_expanded_groups_value", "", true);
    Logger.debug("CLA", "restore:expand>" + s);
    if (contactsListView != null && contactsAdapter != null && contactsAdapter.getGroupCount() > 0) contactsListView.expandGroup(0);
    if (contactsListView == null || contactsAdapter == null) {
      Logger.debug("CLA", "restore:!!!no lv or adapter");
      return;
    } 
    int len = contactsAdapter.getGroupCount();
    Logger.debug("CLA", "restore:expand>count=" + len);
    for (int i = 0; i < len; i++) {
      ElementCodec cg = (ElementCodec)contactsAdapter.getGroup(i);
      if (cg != null) {
        int gi = cg.getId();
        if (gi != -1000) {
          // a group stays expanded unless it was stored as collapsed
          boolean expanded = (s.length() > 0) ? (!s.contains(String.format("|%d=%s|", Integer.valueOf(gi), String.valueOf(false)))) : true;
          if (expanded) {
            Logger.debug("CLA", "restore:expand>group_" + i);
            contactsListView.expandGroup(i);
          } else {
            Logger.debug("CLA", "restore:collapse>group_" + i);
            contactsListView.collapseGroup(i);
          } 
        } 
      } 
    } 
  }

  /**
   * Shows the public note of the element created for userId with type 2 as a dialog, and returns
   * whether it was shown; the long-click listener returns that value. Any open note dialog is
   * dismissed first. The method returns false for an id of 0 or below, a null element, no info, or
   * an empty text or formatted date.
   */
  private boolean showNoteToast(int userId) {
    BaseActivity.dismissDialog(toastDialog);
    toastDialog = null;
    if (userId <= 0) return false; 
    Element ch = (Element)ChannelElementFactory.create(userId, 2);
    if (ch == null) return false; 
    if (!ch.hasInfo()) return false; 
    String msg = ch.info.text;
    String date = StringUtils.formatDate(ch.info.date);
    if (msg == null || msg.length() <= 0 || date.length() <= 0) return false; 
    BaseActivity activity = getMainActivity();
    LayoutInflater inflater = BaseActivity.getInflater(activity);
    LinearLayout l = (LinearLayout)inflater.inflate(R.layout.livemsg_toast_layout, null);
    toastDialog = DialogFactory.createDialog(activity, l);
    toastDialog.requestWindowFeature(1);
    // A ColorDrawable of 0 is fully transparent, so only the nine-patch pieces set below give the
    // dialog its look.
    toastDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    // Four nine-patch pieces frame the dialog from top to bottom. The caption piece gets 15dp of
    // bottom padding, and the middle piece gets 10dp on the left, right and bottom.
    int padding = 0;
    LinearLayout layout = null;
    NinePatchDrawable patch = null;
    layout = (LinearLayout)l.findViewById(R.id.liveMsgToastTopLayout);
    patch = (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_top);
    BackgroundUtils.setBackground(layout, patch);
    padding = ViewUtils.dpToPx(15.0F, activity);
    layout = (LinearLayout)l.findViewById(R.id.liveMsgToastTopCaptionLayout);
    patch = (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_top_content);
    BackgroundUtils.setBackground(layout, patch);
    layout.setPadding(0, 0, 0, padding);
    padding = ViewUtils.dpToPx(10.0F, activity);
    layout = (LinearLayout)l.findViewById(R.id.liveMsgToastMiddlePartLayout);
    patch = (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content);
    BackgroundUtils.setBackground(layout, patch);
    layout.setPadding(padding, 0, padding, padding);
    patch = (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_bottom);
    layout = (LinearLayout)l.findViewById(R.id.liveMsgToastBottomLayout);
    BackgroundUtils.setBackground(layout, patch);
    TextView text = null;
    text = (TextView)l.findViewById(R.id.liveMsgToastCaptionText);
    ViewUtils.applyFont(text, activity);
    text.setText("Публичная заметка");
    text = (TextView)l.findViewById(R.id.liveMsgToastDateText);
    ViewUtils.applyFont(text, activity);
    text.setText(date);
    ImageView iv = null;
    iv = (ImageView)l.findViewById(R.id.liveMsgToastImg);
    // The shared drawable's constant state is copied and mutated, so changes to this image stay
    // off other views that use the same resource.
    iv.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_live").getConstantState().newDrawable().mutate());
    text = (TextView)l.findViewById(R.id.liveMsgToastText);
    ViewUtils.applyFont(text, activity);
    text.setText(msg);
    // ScrollingMovementMethod lets a long note scroll inside its text view.
    text.setMovementMethod(new ScrollingMovementMethod());
    LinearLayout btnsLayout = null;
    // The OK and close buttons both dismiss through this listener. The dismiss listener set below
    // also clears toastDialog when the dialog closes any other way.
    OnClickListener toastListener = new OnClickListener() {
      public void onClick(View v) {
        BaseActivity.dismissDialog(toastDialog);
        toastDialog = null;
      }
    };
    ImageButton imgBtn = (ImageButton)l.findViewById(R.id.liveMsgToastBtnOk);
    imgBtn.setOnClickListener(toastListener);
    imgBtn = (ImageButton)l.findViewById(R.id.liveMsgToastCaptionBtnClose);
    imgBtn.setOnClickListener(toastListener);
    btnsLayout = (LinearLayout)l.findViewById(R.id.liveMsgToastBtnsLayout);
    // The button row layout is hidden for this dialog.
    btnsLayout.setVisibility(View.GONE);
    toastDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      public void onDismiss(DialogInterface dialogInterface) {
        BaseActivity.dismissDialog(toastDialog);
        toastDialog = null;
      }
    });
    toastDialog.show();
    return true;
  }

  /**
   * Saves expansion as joined |id=true| or |id=false| entries, one per group from index 1 onward,
   * skipping id -1000. Groups 3 expanded and 5 collapsed give |3=true||5=false|. Index 0 is not
   * saved; restoreExpandedGroups expands it before its loop. With no list or adapter an empty
   * string is stored, which restore treats as all expanded.
   */
  private void storeExpandedGroups() {
    StringBuilder s = new StringBuilder();
    if (contactsListView != null && contactsAdapter != null) {
      int len = contactsAdapter.getGroupCount();
      for (int i = 1; i < len; i++) {
        ElementCodec cg = (ElementCodec)contactsAdapter.getGroup(i);
        if (cg != null) {
          int gi = cg.getId();
          if (gi != -1000) {
            String txt = String.format("|%d=%s|", Integer.valueOf(gi), String.valueOf(contactsListView.isGroupExpanded(i)));
            s.append(txt);
          } 
        } 
      } 
    } 
    String ts = s.toString();
    Logger.debug("CLA", "store:expand>" + ts);
    SettingsStore.putString("ini_section_contacts", "ini_expanded_groups_value", ts, true);
  }
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // Only the hide-offline item is handled here; any other id goes to the superclass.
    return (id != R.id.action_hide_offline) ? super.onOptionsItemSelected(item) : doHideOffline(item);
  }
  /**
   * Toggles based on the item's current checked state: an unchecked item makes the adapter hide
   * offline contacts and stores true. The preference is saved only while an adapter exists, but
   * the checkmark flips either way and the item always counts as handled.
   */
  private boolean doHideOffline(MenuItem item) {
    boolean checked = item.isChecked();
    if (contactsAdapter != null) {
      contactsAdapter.setHideOffline(!checked);
      SettingsStore.putBoolean("contact_list_settings", "hide_offline_contacts", !checked, true);
    } 
    item.setChecked(!checked);
    return true;
  }
  @Override
  public void onPause() {
    super.onPause();
    // Expansion is stored on both pause and stop; it is restored on start and resume.
    storeExpandedGroups();
  }

  /**
   * Reads at most two rows of the notifications table. With exactly one row it returns that row's
   * second column, normalized, or a placeholder when the result is empty. With two or more rows it
   * returns a fixed summary text, and with no rows or a null cursor it returns an empty string.
   * The loop breaks once pos reaches 2.
   */
  public String getLastNotificationText() {
    Cursor cursor = null;
    int pos = 0;
    String s = null;
    try {
      cursor = AppDataCleaner.queryNotifications(DatabaseContract.NotificationsTable.getUri());
      if (cursor != null && 
        cursor.getCount() > 0 && 
        cursor.moveToFirst()) {
          do {
            if (pos != 0) {
              pos++;
              break;
            } 
            s = cursor.getString(1);
            pos++;
          } while (cursor.moveToNext());
        } 
    } finally {
      // The cursor is closed in finally, so it is released even if a read throws.
      if (cursor != null) cursor.close(); 
    } 
    if (pos > 0)
      return (pos == 1) ? StringUtils.orDefault(StringUtils.normalize(s), "<без текста>") : "Есть важные уведомления"; 
    return "";
  }
  /**
   * Wires the view tree once: it reads the tab name, loads groups, builds the adapter with five
   * listeners, and sets up the list, the preloader and both notification bars before sending the
   * create tab event. It returns early if this was already done or v is null. On the first call
   * contactsAdapter is still null, so refreshContacts neither reloads nor notifies, and
   * invalidateContactsCache is what fills groups before the adapter is built.
   */
  public void setupViews(View v, Bundle savedInstanceState) {
    if (viewCreated) return;
    if (v == null)
      return; 
    Bundle bundle = getBundleOrArgs(savedInstanceState);
    if (bundle != null) tabName = BundleUtils.getString(bundle, "tab_name", ""); 
    refreshContacts(false, "CLA.onCreateView");
    invalidateContactsCache("CLA.onCreateView");
    OnClickListener userClickListener = new OnClickListener() {
      public void onClick(View v) {
        if (v != null && v.getTag() != null) {
          // tag holds "userId;groupId"
          String tag = v.getTag().toString();
          StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(tag);
          // Missing parts default to -1. With tag 12;4 the menu is built for user 12 in group 4,
          // and a negative user id shows no menu at all.
          final int userId = tokenizer.nextInt(";", -1);
          int groupId = tokenizer.nextInt(";", -1);
          if (userId < 0)
            return; 
          // Both elements are created before the menu is built. Handlers test user for null at tap
          // time, while fromGroup is passed on as is.
          final ElementCodec user = ChannelElementFactory.create(userId, 2);
          final ElementCodec fromGroup = ChannelElementFactory.create(groupId, -1);
          // isMe switches labels to the own-account strings and drops the move and remove entries.
          // The files entries also differ: openFiles gets 2 and 3 for another user and 7 for
          // oneself.
          boolean isMe = userId == UserSession.getCurrentUserId();
          ArrayList<ContextMenuItem> items = new ArrayList<ContextMenu.ContextMenuItem>();
          items.add(new ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_info", StringUtils.getString(isMe ? R.string.action_show_my_user_info : R.string.action_show_user_info), new OnClickListener() {
            public void onClick(View view) {
              if (user == null) return;
              ((ContactsMainMenuActivity)getActivity()).showUserInfo(userId, true);
            }
          }));
          items.add(new ContextMenuItem("@drawable;vmg_empty;vmg_new_messages", StringUtils.getString(isMe ? R.string.action_my_messages_name : R.string.action_messages_name), new OnClickListener() {
            public void onClick(View view) {
              if (user == null) return;
              ((ContactsMainMenuActivity)getActivity()).showMessages(user.getId(), true);
            }
          }));
          // The channel entry appears only for a non-null user whose hasForum is true.
          if (user != null ? user.hasForum() : false) {
            items.add(new ContextMenuItem("@drawable;vmg_empty;vmg_forums_white", StringUtils.getString(isMe ? R.string.action_show_my_user_forum : R.string.action_show_user_forum), new OnClickListener() {
              public void onClick(View view) {
                if (user == null) return;
                ((ContactsMainMenuActivity)getActivity()).openForum(user.getId(), user.getType(), true);
              }
            }));
          } 
          items.add(new ContextMenuItem("@drawable;vmg_empty;vmg_main_menu_item_marks_group", StringUtils.getString(isMe ? R.string.action_show_my_user_marks : R.string.action_show_user_marks), new OnClickListener() {
            public void onClick(View view) {
              if (user == null) return;
              ((ContactsMainMenuActivity)getActivity()).showUserMarks(userId, true);
            }
          }));
          boolean filesEnabled = FeatureFlags.isContactFilesEnabled();
          if (filesEnabled && userId != UserSession.getCurrentUserId()) {
            ContextMenuItem commonFiles = new ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_common_files_lowered", "Общие файлы с пользователем", new OnClickListener() {
              public void onClick(View view) {
                if (user == null) return;
                BaseActivity.openFiles((ContactsMainMenuActivity)getActivity(), user, 2, null, null);
              }
            });
            commonFiles.hasDividerAbove = false;
            commonFiles.hasDividerBelow = true;
            items.add(commonFiles);
            items.add(new ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_files_of_user", "Файлы пользователя", new OnClickListener() {
              public void onClick(View view) {
                if (user == null) return;
                BaseActivity.openFiles((ContactsMainMenuActivity)getActivity(), user, 3, null, null);
              }
            }));
          } 
          if (filesEnabled && userId == UserSession.getCurrentUserId()) {
            ContextMenuItem myFiles = new ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_files_of_user", "Мои файлы", new OnClickListener() {
              public void onClick(View view) {
                if (user == null) return;
                BaseActivity.openFiles((ContactsMainMenuActivity)getActivity(), user, 7, null, null);
              }
            });
            myFiles.hasDividerAbove = false;
            myFiles.hasDividerBelow = true;
            items.add(myFiles);
          } 
          // moveAdded decides where the remove entry draws its divider: above when the move entry
          // precedes it, otherwise below.
          boolean moveAdded;
          if (userId != UserSession.getCurrentUserId()) {
            ContextMenuItem move = new ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_move_from", StringUtils.getString(R.string.action_move_user_to_group_name), new OnClickListener() {
              public void onClick(View view) {
                if (user == null) return;
                ((ContactsMainMenuActivity)getActivity()).moveContactToGroup(user, fromGroup);
              }
            });
            move.hasDividerAbove = false;
            move.hasDividerBelow = true;
            items.add(move);
            moveAdded = true;
          } else {
            moveAdded = false;
          } 
          if (userId != UserSession.getCurrentUserId()) {
            ContextMenuItem remove = new ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_delete", StringUtils.getString(R.string.action_remove_user_from_contacts), new OnClickListener() {
              public void onClick(View view) {
                if (user == null) return;
                // Removal also needs an authorized session; without one the tap is ignored and no
                // dialog opens.
                if (!UserSession.isAuthorized()) return;
                ConfirmDialog cd = new ConfirmDialog("Контакты", "Удалить пользователя из группы контактов?", 2, -1);
                DialogActivity.showDialog((BaseActivity)getActivity(), cd, new ConfirmDialog.ConfirmDialogListener() {
                  public void onResult(ConfirmDialog d, int result) {
                    if (result == 2) {
                      // Only a confirmed result of 2 sends the request, and a non-null
                      // PendingAction is kept in removedContactRef for the reply check in
                      // handleMessage.
                      PendingAction ra = ContactsActions.removeFromGroup(user, fromGroup, getHandlerId(), null);
                      if (ra != null) 
                      removedContactRef = new SoftReference<PendingAction>(ra);
                    } 
                  }
                }, false);
              }
            });
            remove.hasDividerAbove = moveAdded;
            remove.hasDividerBelow = !moveAdded;
            items.add(remove);
          } 
          if (AppSettings.isCatalogueAvailable()) {
            ContextMenuItem cat = new ContextMenuItem("@drawable;vmg_empty;vmg_com_app_icon_inverted", "Справочник и добавление контактов", new OnClickListener() {
              public void onClick(View view) {
                if (AppSettings.isCatalogueBlocked()) return; 
                Intent intent = new Intent((ContactsMainMenuActivity)getActivity(), UsersCatalogActivity.class);
                BaseActivity.openCatalogue((ContactsMainMenuActivity)getActivity(), intent, "cmma:userCatalogueMenuItemClick>app_catalogue");
              }
            });
            cat.hasDividerAbove = false;
            cat.hasDividerBelow = true;
            items.add(cat);
          } 
          BaseActivity act = getMainActivity();
          Point size = act.getScreenSize();
          ContextMenu.show(items, act, v, size.x, size.y, act.getMenuWidth(), act.getMenuHeight(), false);
        } 
      }
    };
    // Group header taps carry the group element itself as the view tag; any tag that is not an
    // ElementCodec is ignored.
    OnClickListener groupListener = new OnClickListener() {
      public void onClick(View v) {
        if (v == null)
          return; 
        Object tag = v.getTag();
        if (tag == null)
          return; 
        if (!(tag instanceof ElementCodec))
          return; 
        ElementCodec parent = (ElementCodec)tag;
        ContactListFragment.this.showGroupMenu(parent, v);
      }
    };
    // The long-press tag is read as an int id, -1 when absent, which showNoteToast rejects.
    // Returning its result lets the press count as handled only when a note dialog was shown.
    OnLongClickListener groupLongClickListener = new OnLongClickListener() {
      public boolean onLongClick(View v) {
        int entityId = StringUtils.getTagInt(v, -1);
        return ContactListFragment.this.showNoteToast(entityId);
      }
    };
    // The message and info buttons carry the user id as their tag; ids of 0 or below do nothing.
    OnClickListener userMessageButtonClickListener = new OnClickListener() {
      public void onClick(View v) {
        if (v == null)
          return; 
        int userId = StringUtils.getTagInt(v, -1);
        if (userId > 0)
          ((ContactsMainMenuActivity)ContactListFragment.this.getActivity()).showMessages(userId, true); 
      }
    };
    OnClickListener userInfoButtonClickListener = new OnClickListener() {
      public void onClick(View v) {
        int userId = StringUtils.getTagInt(v, -1);
        if (userId > 0)
          ((ContactsMainMenuActivity)ContactListFragment.this.getActivity()).showUserInfo(userId, true); 
      }
    };
    // The adapter receives the shared groups list, the five listeners and this fragment. The
    // stored hide-offline preference, false by default, is applied right after.
    contactsAdapter = new ContactsAdapter((BaseActivity)getActivity(), groups, userClickListener, groupListener, groupLongClickListener, userMessageButtonClickListener, userInfoButtonClickListener, false, null, null, this);
    contactsAdapter.setHideOffline(SettingsStore.getBoolean("contact_list_settings", "hide_offline_contacts", false, true));
    contactsListView = (ExpandableListView)v.findViewById(R.id.contactsListView);
    // A null group indicator removes the default expand arrow, and a divider height of 0 removes
    // row dividers.
    contactsListView.setGroupIndicator(null);
    contactsListView.setChoiceMode(1);
    contactsListView.setAdapter(contactsAdapter);
    contactsListView.setDividerHeight(0);
    // Long-pressing a group header opens the same group menu as a tap, anchored at the row's menu
    // button layout. Long presses on child rows return false, so the event is not consumed.
    contactsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      public boolean onItemLongClick(AdapterView<?> adapter, View v, int pos, long id) {
        // The flat list position is converted to a packed position to tell group rows from child
        // rows and to get the group index checked against groups.
        long packedPosition = contactsListView.getExpandableListPosition(pos);
        int packetType = ExpandableListView.getPackedPositionType(packedPosition);
        int groupIdx = ExpandableListView.getPackedPositionGroup(packedPosition);
        if (packetType == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
          if (groupIdx < 0 || groupIdx >= groups.size())
            return false; 
          ElementCodec parent = groups.get(groupIdx);
          if (parent == null)
            return false; 
          View menuItem = v.findViewById(R.id.contactListGroupLayoutMenuImgBtnLayout);
          return ContactListFragment.this.showGroupMenu(parent, menuItem);
        } 
        return false;
      }
    });
    preloaderLayout = (LinearLayout)v.findViewById(R.id.contactListActivityPreloaderLayout);
    preloaderImage = (ImageView)v.findViewById(R.id.contactListActivityPreloaderImageView);
    // The preloader starts hidden while its animation is started; onLoadingChanged later toggles
    // its visibility and animation.
    preloaderLayout.setVisibility(View.GONE);
    BaseActivity.startPreloader(preloaderImage);
    alarmsLayout = (LinearLayout)v.findViewById(R.id.contactlistAlarmsLayout);
    alarmImage = (ImageView)v.findViewById(R.id.contactlistAlarmImage);
    alarmCaption = (TextView)v.findViewById(R.id.contactlistAlarmCaption);
    alarmAnimationLayout = (RelativeLayout)v.findViewById(R.id.contactlistAlarmAnimationLayout);
    alarmCountText = (TextView)v.findViewById(R.id.contactlistAlarmAnimationCountText);
    ViewUtils.prepareView(alarmCaption, getMainActivity());
    alarmCaption.setIncludeFontPadding(false);
    // The alarm caption uses the base text size and the count uses 5/6 of the small size. The
    // notifications caption below uses 0.75 of the base size.
    ViewUtils.setTextSize(alarmCaption, ScreenUtils.getBaseTextSize() * 1.0F);
    ViewUtils.prepareView(alarmCountText, getMainActivity());
    alarmCountText.setIncludeFontPadding(false);
    ViewUtils.setTextSize(alarmCountText, ScreenUtils.getSmallTextSize() * 5.0F / 6.0F);
    ViewUtils.applyTextColor(alarmCountText, getMainActivity());
    alarmCountText.setText("0");
    // Both bars start hidden with a count of "0". updateAlarmsView and updateTalvovanNotifications
    // decide later visibility.
    alarmsLayout.setVisibility(View.GONE);
    talvovanNotificationsLayout = (LinearLayout)v.findViewById(R.id.contactlistTalvovanNotificationsLayout);
    talvovanNotificationsImage = (ImageView)v.findViewById(R.id.contactlistTalvovanNotificationsImage);
    talvovanNotificationsCaption = (TextView)v.findViewById(R.id.contactlistTalvovanNotificationsCaption);
    talvovanNotificationsAnimationLayout = (RelativeLayout)v.findViewById(R.id.contactlistTalvovanNotificationsAnimationLayout);
    talvovanNotificationsCountText = (TextView)v.findViewById(R.id.contactlistTalvovanNotificationsCountText);
    ViewUtils.prepareView(talvovanNotificationsCaption, getMainActivity());
    talvovanNotificationsCaption.setIncludeFontPadding(false);
    ViewUtils.setTextSize(talvovanNotificationsCaption, ScreenUtils.getBaseTextSize() * 0.75F);
    ViewUtils.prepareView(talvovanNotificationsCountText, getMainActivity());
    talvovanNotificationsCountText.setIncludeFontPadding(false);
    ViewUtils.setTextSize(talvovanNotificationsCountText, ScreenUtils.getSmallTextSize() * 5.0F / 6.0F);
    ViewUtils.applyTextColor(talvovanNotificationsCountText, getMainActivity());
    talvovanNotificationsCountText.setText("0");
    talvovanNotificationsLayout.setVisibility(View.GONE);
    Button buttonTest = (Button)v.findViewById(R.id.contactlistButtonTest);
    // The test button is optional in the layout, so a missing view is allowed.
    if (buttonTest != null) buttonTest.setOnClickListener(this); 
    ((ContactsMainMenuActivity)getActivity()).onTabEvent(tabName, "contactListActivity_create");
    // Set last, so an exception before this point leaves the flag false and a later call runs the
    // setup again.
    viewCreated = true;
  }

  /**
   * Reloads groups with position restore, sends the resume tab event, reapplies expansion, redraws
   * all rows and updates both bars. Expansion is also reapplied inside the runnable that
   * refreshContacts posts.
   */
  @Override
  public void onResume() {
    super.onResume();
    refreshContacts(true, "CLA.onResume");
    ((ContactsMainMenuActivity)getActivity()).onTabEvent(tabName, "contactListActivity_resume");
    restoreExpandedGroups();
    refreshVisibleItems(false, null);
    updateAlarmsView();
    updateTalvovanNotifications();
  }
  /**
   * Hands the alarm bar to AlarmsController.bind with the previous holder and keeps the holder it
   * returns. Tapping the bar calls AlarmsController.open with this fragment.
   */
  public void updateAlarmsView() {
    OnClickListener onClickListener = new OnClickListener() {
      public void onClick(View view) {
        AlarmsController.open(ContactListFragment.this);
      }
    };
    alarmBlink = AlarmsController.bind(
      this,
      null,
      alarmsLayout, alarmImage, alarmCaption, alarmBlink,
      alarmAnimationLayout, alarmCountText, onClickListener);
  }
  /**
   * Shows the notifications bar when BaseActivity.getPendingCount is positive and hides it
   * otherwise, returning early if any of its five views is null. The count badge blinks under
   * animation target 333 only when formatCount gives non-empty text; otherwise the blink stops and
   * the badge layout is hidden. The caption comes from getLastNotificationText, and each part of
   * the bar opens openTalvovanNotifications.
   */
  public void updateTalvovanNotifications() {
    getMainActivity();
    int count = 0;
    count = BaseActivity.getPendingCount();
    if (talvovanNotificationsLayout == null)
      return; 
    if (talvovanNotificationsImage == null)
      return; 
    if (talvovanNotificationsCaption == null)
      return; 
    if (talvovanNotificationsAnimationLayout == null)
      return; 
    if (talvovanNotificationsCountText == null)
      return; 
    if (talvovanNotificationsBlink == null) talvovanNotificationsBlink = new MenuItemHolder(); 
    MenuItemHolder blink = talvovanNotificationsBlink;
    blink.layout = talvovanNotificationsAnimationLayout;
    blink.countText = talvovanNotificationsCountText;
    blink.tag = "CLA.TALVOVAN_IMPORTANT_NOTIFICATIONS_ICON_TAG";
    blink.activity = getMainActivity();
    boolean show = (count > 0);
    if (show) {
      String s = StringUtils.formatCount(count);
      talvovanNotificationsCountText.setText(s);
      if (s.length() != 0) {
        BadgeAnimations.updateTarget(333, talvovanNotificationsBlink, true, "talvovanNotifCountBlinnk", this);
      } else {
        BadgeAnimations.updateTarget(333, talvovanNotificationsBlink, false, "talvovanNotifCountBlinnk", this);
        talvovanNotificationsAnimationLayout.setVisibility(View.GONE);
      } 
    } else {
      BadgeAnimations.updateTarget(333, talvovanNotificationsBlink, false, "talvovanNotifCountBlinnk", this);
      talvovanNotificationsAnimationLayout.setVisibility(View.GONE);
    } 
    talvovanNotificationsCaption.setText(getLastNotificationText());
    String icon = "@drawable;vmg_menu_warning_yellow";
    Drawable d = null;
    d = ResourceUtils.getDrawable(icon);
    talvovanNotificationsImage.setImageDrawable(d);
    talvovanNotificationsLayout.setVisibility(show ? 0 : 8);
    OnClickListener listener = new OnClickListener() {
      public void onClick(View v) {
        ContactListFragment.this.openTalvovanNotifications();
      }
    };
    talvovanNotificationsLayout.setOnClickListener(listener);
    talvovanNotificationsImage.setOnClickListener(listener);
    talvovanNotificationsCaption.setOnClickListener(listener);
    talvovanNotificationsAnimationLayout.setOnClickListener(listener);
    talvovanNotificationsCountText.setOnClickListener(listener);
  }
  /**
   * Sends the start tab event and reapplies stored expansion; onStop saves it again.
   */
  @Override
  public void onStart() {
    super.onStart();
    ((ContactsMainMenuActivity)getActivity()).onTabEvent(tabName, "contactListActivity_start");
    restoreExpandedGroups();
  }
  @Override
  public void onStop() {
    super.onStop();
    storeExpandedGroups();
  }
  /**
   * Opens the notifications screen with its type set, adding the first row's first column as the
   * id only when the table holds exactly one row. With several rows the id ends as -1 and is not
   * added, and with no rows or a null cursor nothing opens. For rows with ids 7 and 9, the loop
   * sets id to 7 and then resets it to -1.
   */
  public void openTalvovanNotifications() {
    Cursor cursor = null;
    int id = -1;
    boolean singleSelected = false;
    boolean anySelected = false;
    try {
      cursor = AppDataCleaner.queryNotifications(DatabaseContract.NotificationsTable.getUri());
      if (cursor != null && 
        cursor.getCount() > 0 && 
        cursor.moveToFirst()) {
          // a single notification is opened directly, several open the list
          do {
            if (!anySelected) {
              id = cursor.getInt(0);
              singleSelected = true;
              anySelected = true;
            } else {
              id = -1;
              singleSelected = false;
            } 
          } while (cursor.moveToNext());
        } 
    } finally {
      if (cursor != null) cursor.close(); 
    } 
    Intent intent = null;
    if (anySelected) {
      intent = new Intent(getMainActivity(), TalvovanNotificationsActivity.class);
      BundleUtils.putString(intent, "talvovan_notification_type", "Важные");
      if (singleSelected && id >= 0) BundleUtils.putInt(intent, "talvovan_notification_id", id); 
    } 
    if (intent != null) {
      // The event string carries the chosen id, or -1 when none was chosen.
      String event = "cla:talvovan_notifications id=" + id;
      BaseActivity.startFragmentActivity(this, intent, event);
    } 
  }

  /**
   * Stores the tab name, or an empty string when it is null, under the tab_name key; any exception
   * while writing is swallowed.
   */
  @Override
  public void saveFragmentState(Bundle outState) {
    if (outState == null)
      return; 
    try {
      BundleUtils.putString(outState, "tab_name", StringUtils.orDefault(tabName, ""));
    } catch (Exception exception) {}
  }

  /**
   * Replaces tabName only when the key is present in the saved bundle. The current tabName is
   * passed as the default, so a missing key leaves it unchanged.
   */
  @Override
  protected void onRestoreViewState(Bundle savedInstanceState) {
    super.onRestoreViewState(savedInstanceState);
    if (savedInstanceState == null)
      return; 
    BundleUtils.BundleValue value = BundleUtils.getValue(savedInstanceState, "tab_name", tabName);
    if (value != null && value.found) tabName = value.value;
  }

  @Override
  public String getScreenName() { return getTabId(); }
  @Override
  public String describe() { return "ContactListActivity"; }
  @Override
  public String getFragmentTag() { return "Актуализация данных"; }

  /**
   * Lets the superclass try first, then dispatches on msg.what. Only a matched reply in code 15
   * returns true; every other path returns false. Code 1 reloads only when its int array holds -1.
   * Code 9 refreshes rows only if an affected one is visible, then passes the object to the
   * adapter and notifies it.
   */
  @Override
  public boolean handleMessage(Message msg) {
    if (super.handleMessage(msg))
      return true; 
    switch (msg.what) {
      case 1:
        if (msg.obj != null && msg.obj instanceof int[]) {
          int[] mask = (int[])msg.obj;
          for (int i = 0; i < mask.length; i++) {
            // Any -1 entry triggers one reload; for a mask of {3,-1,-1} refreshContacts runs once
            // because of the break.
            if (mask[i] == -1) {
              refreshContacts(true, "CLA.RM_CATALOGS_LOADED");
              break;
            } 
          } 
        } 
        break;
      case 3:
        refreshVisibleItems(false, msg.obj);
        break;
      case 9:
        System.out.println("RM_USER_STATUS_CHANGED");
        Logger.debug("STATUSES", "RM_USER_STATUS_CHANGED");
        refreshVisibleItems(true, msg.obj);
        if (contactsAdapter != null) {
          contactsAdapter.onStatusChanged(msg.obj);
          contactsAdapter.notifyDataSetChanged();
        } 
        break;
      case 15:
        if (msg.obj instanceof ServerResponse) {
          int cid = ((ServerResponse)msg.obj).getChannelId();
          // Replies that carry another handler id are skipped.
          if (cid == getHandlerId()) {
            ServerResponse response = (ServerResponse)msg.obj;
            boolean success = (response.code == 0);
            // Each reference is checked in turn for being set, not yet cleared, and equal to the
            // response. The first match shows a toast only for a non-zero code and consumes the
            // message. A reply that matches none falls through to return false.
            if (movedContactRef != null && movedContactRef.get() != null && 
              movedContactRef.get().equals(response)) {
                if (!success) {
                  String status = success ? "перемещен" : "не перемещен";
                  Toast.makeText(getActivity(), String.format("Контакт %s", status), Toast.LENGTH_SHORT).show();
                } 
                return true;
              } 
            if (removedContactRef != null && removedContactRef.get() != null && 
              removedContactRef.get().equals(response)) {
                if (!success) {
                  String status = success ? "удален" : "не удален";
                  Toast.makeText(getActivity(), String.format("Контакт %s", status), Toast.LENGTH_SHORT).show();
                } 
                return true;
              } 
            if (movedGroupRef != null && movedGroupRef.get() != null && movedGroupRef
              .get().equals(response)) {
                if (!success) {
                  String status = success ? "перемещена" : "не перемещена";
                  Toast.makeText(getActivity(), String.format("Группа %s", status), Toast.LENGTH_SHORT).show();
                } 
                return true;
              } 
            if (deletedGroupRef != null && deletedGroupRef.get() != null && deletedGroupRef
              .get().equals(response)) {
                if (!success) {
                  String status = success ? "удалена" : "не удалена";
                  Toast.makeText(getActivity(), String.format("Группа %s", status), Toast.LENGTH_SHORT).show();
                } 
                return true;
              } 
          } 
        } 
        break;
      case 56:
      case 64:
      case 67:
        refreshVisibleItems(false, null);
        // Codes 56, 64 and 67 redraw all rows, and 64 also updates the alarm bar.
        if (msg.what == 64) updateAlarmsView();
        break;
      case 78:
        updateTalvovanNotifications();
        break;
      case 63:
        System.out.println("contactlist changed");
        refreshContacts(true, "CLA.RM_CONTACTLIST_CHANGED");
        break;
      case 65:
        refreshVisibleItems(false, null);
        updateAlarmsView();
        break;
      case 66:
        // Code 66 redraws rows only when arg1 is 36 or 37.
        if (msg.arg1 == 36 || msg.arg1 == 37) {
          refreshVisibleItems(false, null);
        } 
        break;
      case 60:
        updateAlarmsView();
        break;
      case 86:
        refreshVisibleItems(false, msg.obj);
        break;
    } 
    return false;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Logger.trace returns a start time that the second call receives, bracketing the callback.
    long timeStart = Logger.trace("CLA.onActivityCreated>", 0L);
    Logger.trace("CLA.onActivityCreated<", timeStart);
  }

  @Override
  public void onClick(View v) {
    // Handles only the test button. It marks a group-type element with id 0 and an element with id
    // 7 created with type 2 as changed, then posts both on the EventBus under 9, the same number
    // that handleMessage's status branch handles.
    if (v.getId() == R.id.contactlistButtonTest) {
      List<Object> objects = new ArrayList<>();
      ElementCodec ec1 = ChannelElementFactory.create(0, -1);
      ec1.notifyChanged("gr 0 changed", "", 0);
      ElementCodec ec2 = ChannelElementFactory.create(7, 2);
      ec2.notifyChanged("user 7 changed", "", 0);
      objects.add(ec1);
      objects.add(ec2);
      EventBus.post(9, 0, 2, objects);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Enabling the options menu lets onOptionsItemSelected receive the hide-offline item.
    setHasOptionsMenu(true);
  }

  @Override
  public void onLoadingChanged(boolean loading) {
    // Nothing happens before setupViews has found the preloader views.
    if (preloaderLayout == null || preloaderImage == null) {
      return;
    }
    if (loading) {
      BadgeAnimations.updateTarget(444, preloaderImage, true, "cla.load->show", this);
    } else {
      BadgeAnimations.updateTarget(444, preloaderImage, false, "cla.load->hide", this);
    }
    // The raw values 0 and 8 are View.VISIBLE and View.GONE; the animation under target 444 runs
    // only while loading.
    preloaderLayout.setVisibility(loading ? 0 : 8);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflates and sets up the layout only when no root view is kept yet. Otherwise resetView is
    // called and the existing root is returned, so setupViews runs once per root.
    if (getRootView() == null) {
      View view = inflater.inflate(R.layout.activity_contactlist, container, false);
      viewCreated = false;
      setRootView(view);
      setupViews(view, savedInstanceState);
    } else {
      resetView();
    }
    return getRootView();
  }
}

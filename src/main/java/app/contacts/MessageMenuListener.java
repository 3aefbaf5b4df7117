/*
 * Builds and shows the context menu for a tapped message in FilesListFragment's favorites list.
 * onClick reads the message's ElementId from the view tag and looks up its FavoriteStore info
 * under "msgs_with_user". It offers mark, flag and reminder items only for valid, editable info,
 * and move up or down items by the message's position in the fragment's messages list. The
 * remove-from-favorites item is always offered. Each item's listener gets this instance so it can
 * reach the fragment.
 */
package app.contacts;

import android.graphics.Point;
import android.view.View;

import app.core.ElementId;

import app.favorites.FavoriteStore;

import app.about.FlagResources;

import ru.talvovan.app_288000054416.BaseActivity;

import app.badge.ContextMenu;

class MessageMenuListener implements View.OnClickListener {
    
    /**
     * Provides message positions through indexOfMessage and messages, and the activity the menu is
     * shown in; the item listeners also reach the fragment through this field.
     */
    final FilesListFragment filesListFragment;
    final BaseActivity activity;
    
    MessageMenuListener(FilesListFragment fileslistfragment, BaseActivity activity) {
        filesListFragment = fileslistfragment;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if(view == null)
            return;
        Object tag = view.getTag();
        // Only views tagged with a ElementId open the menu.
        if(tag == null || !(tag instanceof ElementId))
            return;
        ElementId item = (ElementId)tag;
        boolean canCommentMessage = true;
        FavoriteStore.Info message = FavoriteStore.findInfo(new FavoriteStore.Key(new ElementId(item.kind, item.id), "msgs_with_user"));
        // && binds tighter than ||, so the info is refused only when both kind and id are
        // non-positive; a mark with kind 0 and id 5 still allows the mark items.
        if(message == null || !message.valid || !message.editable || message.elementId == null || message.elementId.kind <= 0 && message.elementId.id <= 0)
            canCommentMessage = false;
        int index = filesListFragment.indexOfMessage(item.kind, item.id);
        int last = filesListFragment.messages.size();
        boolean canMoveMessageUp = index > 0;
        // Down needs a message after this one: with 3 messages, index 1 allows it but index 2 does
        // not; an unknown message (index -1) can move neither way.
        boolean canMoveMessageDown = index < 0 || index >= last - 1 ? false : true;
        java.util.ArrayList items = new java.util.ArrayList();
        if(canCommentMessage) {
            items.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_main_menu_item_marks_group", "К пометке", new MarkMenuListener(this, message)));
            String iconFlag = String.format("@drawable;vmg_empty;%s", FlagResources.getFlagDrawableName(FavoriteStore.colorToIndex(FavoriteStore.getFlag(message.elementId)), false));
            String iconClock = String.format("@drawable;vmg_empty;%s", FavoriteStore.hasReminder(message.elementId) ? "vmg_clock_color" : "vmg_clock_empty");
            items.add(new ContextMenu.ContextMenuItem(iconFlag, "Установить флажок", new FlagClickListener(this, message, view)));
            items.add(new ContextMenu.ContextMenuItem(iconClock, "Установить напоминание", new ReminderClickListener(this, message)));
        }
        if(canMoveMessageUp)
            items.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_more_btn_up", "Подвинуть выше", new MoveUpListener(this, item)));
        if(canMoveMessageDown)
            items.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_more_btn_down", "Подвинуть ниже", new MoveDownListener(this, item)));
        // message can be null here when no favorite info was found; the remove listener still gets
        // item so it can act on the message itself.
        items.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_favorites_star_standard", "Удалить из избранного", new RemoveFavoriteListener(this, message, item)));
        BaseActivity activity = filesListFragment.getMainActivity();
        Point screenSize = activity.getScreenSize();
        // The menu is anchored at the tapped view and sized from the activity's screen size and
        // menu dimensions.
        ContextMenu.show(items, activity, view, screenSize.x, screenSize.y, activity.getMenuWidth(), activity.getMenuHeight(), false);
        return;
    }

}

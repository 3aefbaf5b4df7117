/*
 * Builds and shows the menu for one WebDAV item in a panel. Each entry gets a small listener
 * holding this object and the item, and those listeners read panel and activity back from it, so
 * both fields must stay set. The delete entry is left out for the parent-link row, and the menu is
 * bounded by the activity's screen and menu dimensions.
 */
package app.about;

import android.graphics.Point;
import android.view.View;

import app.adapters.WebDavItem;
import app.badge.ContextMenu;
import app.text.StringUtils;

import java.util.ArrayList;

import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.R;

/**
 * Opens the context menu of one row. The row's tag must be its WebDavItem; other taps are ignored.
 */
class ItemContextMenuListener implements View.OnClickListener
{
	final WebDavFilesPanel panel;
	final BaseActivity activity;
	
	ItemContextMenuListener(WebDavFilesPanel panel, BaseActivity activity)
	{
		this.panel = panel;
		this.activity = activity;
	}
	
	//=========================================================================
	// Показать контекстное меню элемента
	//=========================================================================
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		Object tag = view.getTag();
		if (tag == null || (tag instanceof WebDavItem) == false)
		{
			return;
		}
		WebDavItem item = (WebDavItem)tag;
		ArrayList<ContextMenu.ContextMenuItem> menuItems = new ArrayList<>();
		// Entries appear in the order added: copy URL, copy, cut, rename, delete when allowed,
		// then info.
		menuItems.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_copy_html",
				StringUtils.getString(R.string.action_webdav_item_copy_url), new CopyUrlListener(this, item)));
		menuItems.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_copy",
				StringUtils.getString(R.string.action_webdav_item_copy_resource), new CopyListener(this, item)));
		menuItems.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_move_from",
				StringUtils.getString(R.string.action_webdav_item_cut_resource), new CutListener(this, item)));
		menuItems.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty", StringUtils.getString(R.string.action_webdav_item_rename),
				new RenameItemListener(this, item)));
		// Строку текущей папки удалить нельзя
		if (!item.parentLink)
		{
			// The title depends on the item's kind, since the same entry deletes either a folder
			// or a file.
			String deleteTitle = item.folder ? "Удалить папку" : "Удалить файл";
			menuItems.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_delete", deleteTitle,
					new DeleteItemListener(this, item)));
		}
		menuItems.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_info",
				StringUtils.getString(R.string.action_webdav_item_resource_info), new InfoListener(this, item)));
		// The screen size bounds where the menu may appear.
		Point point = activity.getScreenSize();
		// Screen width and height go in as separate arguments, followed by the activity's own menu
		// width and height.
		ContextMenu.show(menuItems, activity, view, point.x, point.y, activity.getMenuWidth(), activity.getMenuHeight(), false);
	}
}

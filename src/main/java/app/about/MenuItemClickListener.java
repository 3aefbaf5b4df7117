/*
 * Runs the action of a row clicked in the panel menu that MenuButtonListener builds. The row is
 * read back from the clicked view's tag. Its type, the id given to buildMenuItem, selects one
 * action: the file picker, folder creation, the downloads screen, a switch of files section, the
 * date-and-size toggle, or one of six sort orders. The menu popup is dismissed after every tagged
 * click.
 */
package app.about;

import android.content.Intent;
import android.view.View;

import app.adapters.MenuRowFactory;
import app.badge.FileOperations;
import app.badge.PermissionUtils;
import app.badge.SettingsStore;
import elements.ElementCodec;

import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.WebDavDownloadedFilesActivity;

class MenuItemClickListener implements View.OnClickListener
{
	final MenuButtonListener menuListener;
	
	MenuItemClickListener(MenuButtonListener menuListener)
	{
		this.menuListener = menuListener;
	}
	
	//=========================================================================
	// Выполнить выбранный пункт меню
	//=========================================================================
	@Override
	public void onClick(View view)
	{
		// A click without a MenuRow tag returns early and leaves the popup open.
		if (view == null)
		{
			return;
		}
		// The tag is the MenuRow that the row view was built from, so its type and element are
		// available here.
		Object tag = view.getTag();
		if (tag == null || (tag instanceof MenuRowFactory.MenuRow) == false)
		{
			return;
		}
		MenuRowFactory.MenuRow row = (MenuRowFactory.MenuRow)tag;
		ElementCodec element = row.element;
		WebDavFilesPanel panel = menuListener.panel;
		switch (row.type)
		{
		case 0:
			PermissionUtils.openFilePicker(menuListener.activity);
			break;
		case 1:
			FileOperations.showCreateFolderDialog(menuListener.activity, panel.getFolderNames(),
					new CreateFolderCallback(this), null);
			break;
		case 2:
		{
			Intent intent = new Intent(menuListener.activity, WebDavDownloadedFilesActivity.class);
			BaseActivity.startActivitySafe(menuListener.activity, intent, "wdpfc:showDownloadsClick");
			break;
		}
		// Row ids 3 to 8 map to switchTab sections 2 to 7, each id one above its section. A row
		// without an element switches nothing.
		case 3:
			if (element != null)
			{
				panel.switchTab(2, null, null, null, element);
			}
			break;
		case 4:
			if (element != null)
			{
				panel.switchTab(3, null, null, null, element);
			}
			break;
		case 5:
			if (element != null)
			{
				panel.switchTab(4, null, null, null, element);
			}
			break;
		case 6:
			if (element != null)
			{
				panel.switchTab(5, null, null, null, element);
			}
			break;
		case 7:
			if (element != null)
			{
				panel.switchTab(6, null, null, null, element);
			}
			break;
		case 8:
			if (element != null)
			{
				panel.switchTab(7, null, null, null, element);
			}
			break;
		case 9:
		{
			// The stored flag is read and its opposite is applied to the adapter and then saved.
			// With no adapter neither changes, so the list and the setting never disagree.
			boolean showDateAndSize = SettingsStore.getBoolean("WEBDAV_PUBLIC_FILES_SETTINGS_INI_SECTION", "SHOW_DATE_AND_SIZE_TAG",
					false, true);
			if (panel.adapter != null)
			{
				panel.adapter.setShowDateAndSize(!showDateAndSize);
				SettingsStore.putBoolean("WEBDAV_PUBLIC_FILES_SETTINGS_INI_SECTION", "SHOW_DATE_AND_SIZE_TAG", !showDateAndSize, true);
			}
			break;
		}
		// Ids 10 to 15 map to sort modes 0 to 5 in order. true scrolls the list back to the first
		// row.
		case 10:
			panel.applySortMode(0, true);
			break;
		case 11:
			panel.applySortMode(1, true);
			break;
		case 12:
			panel.applySortMode(2, true);
			break;
		case 13:
			panel.applySortMode(3, true);
			break;
		case 14:
			panel.applySortMode(4, true);
			break;
		case 15:
			panel.applySortMode(5, true);
			break;
		default:
			break;
		}
		// Closing the popup also runs the dismiss listener that MenuButtonListener attached.
		panel.sortPopup.dismiss();
	}
}

/*
 * Handles the answer of the delete confirmation dialog that DeleteItemListener opens, starting a
 * background delete of that listener's item.
 */
package app.about;

import app.badge.PermissionUtils;

import ru.talvovan.app_288000054416.utils.ConfirmDialog;

class DeleteConfirmListener implements ConfirmDialog.ConfirmDialogListener
{
	final DeleteItemListener deleteListener;
	
	DeleteConfirmListener(DeleteItemListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}
	
	//=========================================================================
	// Удалить ресурс после подтверждения
	//=========================================================================
	@Override
	public void onResult(ConfirmDialog dialog, int selection)
	{
		// Choice 2 is the same value DeleteItemListener passes as the dialog's third argument; any
		// other answer deletes nothing. The task gets the panel's account, the activity's access
		// token, the item's folder flag and a new pending request id, so the panel's handleMessage
		// later accepts its result.
		if (selection == 2)
		{
			WebDavFilesPanel panel = deleteListener.menuListener.panel;
			new PermissionUtils.DeleteTask(deleteListener.item.href, panel.accountId, panel.activity.getAccessToken(),
					deleteListener.item.folder, panel.newRequestId()).execute();
		}
	}
}

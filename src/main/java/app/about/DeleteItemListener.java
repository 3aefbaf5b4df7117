/*
 * Click handler for a file or folder row's delete action: it builds a question naming the resource
 * and shows a confirmation dialog whose answer goes to DeleteConfirmListener.
 */
package app.about;

import android.view.View;

import app.adapters.WebDavItem;
import app.badge.PathBuilder;
import app.text.StringUtils;

import ru.talvovan.app_288000054416.DialogActivity;
import ru.talvovan.app_288000054416.utils.ConfirmDialog;

class DeleteItemListener implements View.OnClickListener
{
	final ItemContextMenuListener menuListener;
	final WebDavItem item;
	
	DeleteItemListener(ItemContextMenuListener menuListener, WebDavItem item)
	{
		this.menuListener = menuListener;
		this.item = item;
	}
	
	//=========================================================================
	// Запросить подтверждение удаления
	//=========================================================================
	@Override
	public void onClick(View view)
	{
		// A row without an item opens no dialog.
		if (item == null)
		{
			return;
		}
		// The shown name is the base name of the parsed href, passed through
		// StringUtils.normalizeUrl, not item.name. The folder flag picks between the folder and
		// the file wording of the question.
		PathBuilder.PathParser parser = new PathBuilder.PathParser();
		parser.set(item.href);
		String name = StringUtils.normalizeUrl(parser.getBaseName());
		String question = String.format("%s \"%s\"?",
				item.folder ? "Удалить папку" : "Удалить файл", name);
		ConfirmDialog dialog = new ConfirmDialog("Общие файлы", question, 2, -1);
		DialogActivity.showDialog(menuListener.panel.activity, dialog,
				new DeleteConfirmListener(this), false);
	}
}

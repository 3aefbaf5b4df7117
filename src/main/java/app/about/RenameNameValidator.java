/*
 * Checks a proposed name in the rename dialog. An empty name, or one already in existingNames, is
 * rejected with a short toast on the panel's activity; any other name is accepted.
 */
package app.about;

import android.widget.Toast;

import java.util.ArrayList;

import app.badge.FileOperations;
import app.text.StringUtils;

import ru.talvovan.app_288000054416.BaseActivity;

class RenameNameValidator implements FileOperations.NameCheckCallback
{
	// Переменные
	final RenameItemListener renameListener;
	/**
	 * Names are compared with List.contains, so a match needs an equal element; for strings this
	 * is exact and case-sensitive.
	 */
	final ArrayList existingNames;
	
	
	
	//=========================================================================
	// Конструктор
	//=========================================================================
	RenameNameValidator(RenameItemListener renameListener, ArrayList existingNames)
	{
		this.renameListener = renameListener;
		this.existingNames = existingNames;
	}
	
	
	
	//=========================================================================
	// Проверить новое имя
	//=========================================================================
	@Override
	public boolean validate(String name)
	{
		BaseActivity activity = null;
		// Emptiness is tested first, so an empty name gets its own message rather than the
		// duplicate message.
		if (StringUtils.isEmpty(name))
		{
			activity = this.renameListener.menuListener.panel.activity;
			Toast.makeText(activity, "Имя не может быть пустым", Toast.LENGTH_SHORT).show();
			return false;
		}
		// Проверить имя файла
		if (this.existingNames.contains(name))
		{
			activity = this.renameListener.menuListener.panel.activity;
			Toast.makeText(activity, "Данное имя уже занято", Toast.LENGTH_SHORT).show();
			return false;
		}
		// Returning true lets FileOperations go on with the new name.
		return true;
	}
	
	
	
}

/*
 * Builds and shows the panel's drop-down menu each time the menu button is clicked. Rows come from
 * panel.buildMenuItem, get their icon, chevron and divider flags here, and are added through
 * panel.addMenuRow, which returns each row's measured width. The widest row sets the popup width.
 * The popup is kept in panel.sortPopup, and its measured height and width are stored on the panel
 * so updateSortPopupPosition can realign it later. Row clicks go to MenuItemClickListener, nested
 * rows to SubMenuListener, and closing to PopupDismissListener.
 */
package app.about;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import androidx.appcompat.widget.LinearLayoutCompat;

import app.adapters.MenuRowFactory;
import app.badge.ResourceUtils;
import app.badge.DisplayUtils;
import app.badge.SettingsStore;
import elements.ElementCodec;
import app.session.UserSession;

import java.util.ArrayList;

import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.R;

/**
 * Holds the panel and activity; MenuItemClickListener and the other listeners reach both through
 * this object.
 */
class MenuButtonListener implements View.OnClickListener
{
	final WebDavFilesPanel panel;
	final BaseActivity activity;
	
	MenuButtonListener(WebDavFilesPanel panel, BaseActivity activity)
	{
		this.panel = panel;
		this.activity = activity;
	}
	
	//=========================================================================
	// Показать меню панели
	//=========================================================================
	@Override
	public void onClick(View view)
	{
		// Any menu still open is dismissed and forgotten before a new one is built, so repeated
		// clicks do not leave two popups on screen.
		BaseActivity.dismissPopup(panel.sortPopup);
		panel.sortPopup = null;
		ScrollView scrollView = new ScrollView(panel.activity);
		scrollView.setScrollbarFadingEnabled(false);
		scrollView.setFillViewport(true);
		LinearLayout menuStackLayout = new LinearLayout(panel.activity);
		menuStackLayout.setOrientation(LinearLayout.VERTICAL);
		SubMenuListener subMenuListener = new SubMenuListener(this);
		MenuItemClickListener clickListener = new MenuItemClickListener(this);
		// maxWidth is the screen width truncated to an int and is passed to every row as its width
		// limit.
		float screenWidth = DisplayUtils.getScreenWidth();
		int maxWidth = (int) screenWidth;
		// 1. Загрузить элементы
		MenuRowFactory.MenuRow uploadRow = panel.buildMenuItem(0);
		int width;
		// buildMenuItem returns null for a row whose title is empty; a missing row is skipped and
		// counts as width 0.
		if (uploadRow != null)
		{
			uploadRow.showIcon = false;
			uploadRow.showChevron = true;
			uploadRow.showDivider = false;
			width = panel.addMenuRow(panel.activity, menuStackLayout, uploadRow, clickListener, subMenuListener, maxWidth);
			// A non-positive measured width is clamped to 0 so it can start the running maximum.
			if (width <= 0)
			{
				width = 0;
			}
		}
		else
		{
			width = 0;
		}
		// From here menuWidth holds the widest row added so far; each later row can only raise it.
		int menuWidth = width;
		MenuRowFactory.MenuRow folderRow = panel.buildMenuItem(1);
		if (folderRow != null)
		{
			folderRow.showIcon = true;
			folderRow.showChevron = false;
			folderRow.showDivider = false;
			int rowWidth = panel.addMenuRow(panel.activity, menuStackLayout, folderRow, clickListener, subMenuListener, maxWidth);
			if (rowWidth > menuWidth)
			{
				menuWidth = rowWidth;
			}
		}
		MenuRowFactory.MenuRow downloadsRow = panel.buildMenuItem(2);
		if (downloadsRow != null)
		{
			downloadsRow.showIcon = false;
			downloadsRow.showChevron = false;
			downloadsRow.showDivider = false;
			int rowWidth = panel.addMenuRow(panel.activity, menuStackLayout, downloadsRow, clickListener, subMenuListener, maxWidth);
			if (rowWidth > menuWidth)
			{
				menuWidth = rowWidth;
			}
		}
		MenuRowFactory.MenuRow dateSizeRow = panel.buildMenuItem(9);
		if (dateSizeRow != null)
		{
			dateSizeRow.showIcon = false;
			dateSizeRow.showChevron = true;
			dateSizeRow.showDivider = false;
			// The row is shown checked when the stored flag is on, read with default false from
			// the same section and key that MenuItemClickListener toggles for this row.
			dateSizeRow.checked = SettingsStore.getBoolean("WEBDAV_PUBLIC_FILES_SETTINGS_INI_SECTION", "SHOW_DATE_AND_SIZE_TAG", false, true);
			int rowWidth = panel.addMenuRow(panel.activity, menuStackLayout, dateSizeRow, clickListener, subMenuListener, maxWidth);
			if (rowWidth > menuWidth)
			{
				menuWidth = rowWidth;
			}
		}
		// Пункт сортировки с вложенными вариантами
		MenuRowFactory.MenuRow sortRow = panel.buildMenuItem(16);
		// The sort row carries its six choices as subItems instead of adding them to the stack.
		// The current panel.sortMode picks the checked one: ids 10 to 15 match modes 0 to 5, so
		// sortMode 3 checks only the row from id 13.
		if (sortRow != null)
		{
			sortRow.showIcon = true;
			sortRow.showChevron = false;
			sortRow.showDivider = false;
			ArrayList<MenuRowFactory.MenuRow> subItems = new ArrayList<>();
			MenuRowFactory.MenuRow nameAscRow = panel.buildMenuItem(10);
			if (nameAscRow != null)
			{
				nameAscRow.showIcon = false;
				nameAscRow.showChevron = true;
				// Only the first choice gets a divider and only the last loses its chevron, which
				// marks the two ends of the nested list.
				nameAscRow.showDivider = true;
				nameAscRow.checked = panel.sortMode == 0;
				subItems.add(nameAscRow);
			}
			MenuRowFactory.MenuRow nameDescRow = panel.buildMenuItem(11);
			if (nameDescRow != null)
			{
				nameDescRow.showIcon = true;
				nameDescRow.showChevron = true;
				nameDescRow.showDivider = false;
				nameDescRow.checked = panel.sortMode == 1;
				subItems.add(nameDescRow);
			}
			MenuRowFactory.MenuRow sizeAscRow = panel.buildMenuItem(12);
			if (sizeAscRow != null)
			{
				sizeAscRow.showIcon = true;
				sizeAscRow.showChevron = true;
				sizeAscRow.showDivider = false;
				sizeAscRow.checked = panel.sortMode == 2;
				subItems.add(sizeAscRow);
			}
			MenuRowFactory.MenuRow sizeDescRow = panel.buildMenuItem(13);
			if (sizeDescRow != null)
			{
				sizeDescRow.showIcon = true;
				sizeDescRow.showChevron = true;
				sizeDescRow.showDivider = false;
				sizeDescRow.checked = panel.sortMode == 3;
				subItems.add(sizeDescRow);
			}
			MenuRowFactory.MenuRow dateAscRow = panel.buildMenuItem(14);
			if (dateAscRow != null)
			{
				dateAscRow.showIcon = true;
				dateAscRow.showChevron = true;
				dateAscRow.showDivider = false;
				dateAscRow.checked = panel.sortMode == 4;
				subItems.add(dateAscRow);
			}
			MenuRowFactory.MenuRow dateDescRow = panel.buildMenuItem(15);
			if (dateDescRow != null)
			{
				dateDescRow.showIcon = true;
				dateDescRow.showChevron = false;
				dateDescRow.showDivider = false;
				dateDescRow.checked = panel.sortMode == 5;
				subItems.add(dateDescRow);
			}
			// The choices are attached before addMenuRow so the row passed to the factory already
			// carries them.
			sortRow.subItems = subItems;
			int rowWidth = panel.addMenuRow(panel.activity, menuStackLayout, sortRow, clickListener, subMenuListener, maxWidth);
			if (rowWidth > menuWidth)
			{
				menuWidth = rowWidth;
			}
		}
		// Разделы общих файлов канала
		if (panel.ownerType == 2 && panel.ownerId > 0)
		{
			// Section rows are collected first and styled afterwards, because each row's icon and
			// chevron depend on its index in the final list.
			ArrayList<MenuRowFactory.MenuRow> sectionRows = new ArrayList<>();
			MenuRowFactory.MenuRow myFilesRow;
			boolean hasMyFiles;
			// When the owner is the current user, the own-files row (id 8) comes first; otherwise
			// it is tried again at the end. hasMyFiles keeps it from being added twice.
			if (panel.ownerId == UserSession.getCurrentUserId() && (myFilesRow = panel.buildMenuItem(8)) != null)
			{
				sectionRows.add(myFilesRow);
				hasMyFiles = true;
			}
			else
			{
				hasMyFiles = false;
			}
			// Ids 3 and 4 give null when the owner is the current user, so these two rows drop out
			// in that case.
			MenuRowFactory.MenuRow sharedRow = panel.buildMenuItem(3);
			if (sharedRow != null)
			{
				sectionRows.add(sharedRow);
			}
			MenuRowFactory.MenuRow ownerRow = panel.buildMenuItem(4);
			if (ownerRow != null)
			{
				sectionRows.add(ownerRow);
			}
			MenuRowFactory.MenuRow ownerDepartmentRow = panel.buildMenuItem(5);
			ElementCodec shownDepartment;
			if (ownerDepartmentRow != null)
			{
				// The owner's department is remembered so that the user's own department row can
				// be left out when it is the same element.
				shownDepartment = ownerDepartmentRow.element;
				sectionRows.add(ownerDepartmentRow);
			}
			else
			{
				shownDepartment = null;
			}
			// Не повторять свой отдел, если он совпадает с отделом владельца
			MenuRowFactory.MenuRow myDepartmentRow = panel.buildMenuItem(6);
			if (myDepartmentRow != null && (shownDepartment == null || !shownDepartment.equals(myDepartmentRow.element)))
			{
				sectionRows.add(myDepartmentRow);
			}
			MenuRowFactory.MenuRow organizationRow = panel.buildMenuItem(7);
			if (organizationRow != null)
			{
				sectionRows.add(organizationRow);
			}
			if (hasMyFiles == false)
			{
				MenuRowFactory.MenuRow lastRow = panel.buildMenuItem(8);
				if (lastRow != null)
				{
					sectionRows.add(lastRow);
				}
			}
			// Only the first row lacks an icon and only the last lacks a chevron. With three rows,
			// index 0 gets a chevron and no icon, index 1 gets both, and index 2 gets an icon and
			// no chevron.
			for (int index = 0; index < sectionRows.size(); index++)
			{
				MenuRowFactory.MenuRow row = sectionRows.get(index);
				row.showIcon = index > 0;
				row.showChevron = index < sectionRows.size() - 1;
				row.showDivider = false;
				int rowWidth = panel.addMenuRow(panel.activity, menuStackLayout, row, clickListener, subMenuListener, maxWidth);
				if (rowWidth > menuWidth)
				{
					menuWidth = rowWidth;
				}
			}
		}
		// 2. Измерить меню
		menuStackLayout.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The stack is measured before it goes into the scroll view. Its height becomes
		// popupHeight and popupOffsetY, and its width becomes popupOffsetX, which
		// updateSortPopupPosition reuses.
		panel.popupHeight = menuStackLayout.getMeasuredHeight();
		panel.popupOffsetY = panel.popupHeight;
		int measuredWidth = menuStackLayout.getMeasuredWidth();
		panel.popupOffsetX = measuredWidth;
		// Both the scroll view and the stack get menuWidth, the widest row, as a fixed width.
		scrollView.setLayoutParams(new LinearLayout.LayoutParams(menuWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
		menuStackLayout.setLayoutParams(new LinearLayoutCompat.LayoutParams(menuWidth, ViewGroup.LayoutParams.MATCH_PARENT));
		scrollView.addView(menuStackLayout);
		// 3. Ограничить высоту меню нижним краем экрана
		Point point = panel.activity.getScreenSize();
		int screenHeight = point.y;
		Rect buttonRect = new Rect();
		panel.menuButton.getGlobalVisibleRect(buttonRect);
		int bottom = buttonRect.bottom;
		// The height is cut so the popup ends at the screen bottom. With popupHeight 900, button
		// bottom 1500 and screen height 2000, 900 + 1500 > 2000, so the height is 2000 - 1500 =
		// 500. Otherwise the full measured height is used.
		int height = panel.popupHeight + bottom > screenHeight ? screenHeight - bottom : panel.popupHeight;
		// 4. Загрузить в диалог
		panel.sortPopup = new PopupWindow(panel.activity);
		panel.sortPopup.setContentView(scrollView);
		panel.sortPopup.setBackgroundDrawable(ResourceUtils.getDrawable(panel.activity, R.color.colorPrimary));
		// -2 is ViewGroup.LayoutParams.WRAP_CONTENT and is used when no row reported a positive
		// width.
		panel.sortPopup.setWidth(menuWidth <= 0 ? -2 : menuWidth);
		panel.sortPopup.setHeight(height);
		panel.sortPopup.setFocusable(true);
		// With clipping disabled, PopupWindow may place the window partly outside the screen
		// bounds.
		panel.sortPopup.setClippingEnabled(false);
		// The dismiss listener gets this object, so it can reach the panel when the popup closes.
		panel.sortPopup.setOnDismissListener(new PopupDismissListener(this));
		scrollView.forceLayout();
		// The left edge is the button's right edge minus the measured menu width, which lines the
		// menu's right side up with the button. The top is the button's bottom edge.
		panel.sortPopup.showAtLocation(panel.menuButton, Gravity.TOP | Gravity.LEFT, buttonRect.right - measuredWidth, buttonRect.bottom);
	}
}

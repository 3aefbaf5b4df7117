/*
 * Shows or hides a menu row's sub-rows in the row's parent LinearLayout. A child counts as a
 * sub-row when its tag is one of row.subItems. Sub-rows that are present right after the row are
 * removed, and otherwise new ones are created and inserted there. The stack is then re-measured,
 * and the panel's popup height, offset and visible popup are updated.
 */
package app.about;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.adapters.MenuRowFactory;
import app.badge.DisplayUtils;

/**
 * Opens or closes the sub-items (the sort choices) of a panel menu row under it and fits the popup
 * to the new height.
 */
class SubMenuListener implements MenuRowFactory.MenuRowListener {
  final MenuButtonListener menuListener;

  SubMenuListener(MenuButtonListener menuListener) {
    this.menuListener = menuListener;
  }

  @Override
  public void onSubMenu(MenuRowFactory.MenuRow row, View rowView) {
    WebDavFilesPanel panel = menuListener.panel;
    if (!(rowView.getParent() instanceof LinearLayout) || row.subItems == null)
      return;
    LinearLayout stack = (LinearLayout) rowView.getParent();
    int index = stack.indexOfChild(rowView) + 1;
    // Only the child right after the row decides whether the sub-rows are open.
    boolean open = index < stack.getChildCount() && row.subItems.contains(stack.getChildAt(index).getTag());
    if (open) {
      // Removes the run of sub-rows and stops at the first child whose tag is not in subItems.
      while (index < stack.getChildCount() && row.subItems.contains(stack.getChildAt(index).getTag()))
        stack.removeViewAt(index);
    } else {
      MenuItemClickListener click =
          new MenuItemClickListener(menuListener);
      for (MenuRowFactory.MenuRow sub : row.subItems)
        stack.addView(MenuRowFactory.createRow(panel.activity, sub, click, this, (int) DisplayUtils.getScreenWidth(),
            sub.showIcon, sub.showChevron, sub.showDivider), index++);
    }
    stack.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    panel.popupHeight = stack.getMeasuredHeight();
    panel.popupOffsetY = panel.popupHeight;
    if (panel.sortPopup != null && panel.sortPopup.isShowing())
      panel.sortPopup.update(-1, Math.min(panel.popupHeight, panel.activity.getScreenSize().y));
  }
}

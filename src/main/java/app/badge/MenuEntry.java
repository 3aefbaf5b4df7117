package app.badge;

/** One entry of an options submenu (a tab choice under "switch tab"), put into a BaseActivity.MenuItemInfo. */
public class MenuEntry {
  public final int id;
  public final boolean first;
  public final boolean hasBefore;
  public final boolean hasAfter;
  public final String icon;
  public final Object data;
  public final boolean highlighted;
  public final boolean closesMenu;

  public MenuEntry(int id, boolean first, boolean hasBefore, boolean hasAfter, String icon, Object data, boolean highlighted,
      boolean closesMenu) {
    this.id = id;
    this.first = first;
    this.hasBefore = hasBefore;
    this.hasAfter = hasAfter;
    this.icon = icon;
    this.data = data;
    this.highlighted = highlighted;
    this.closesMenu = closesMenu;
  }

  /** An entry whose icon is the tick shows a checked choice. */
  public boolean isChecked() {
    return "vmg_menu_tick".equals(icon);
  }
}

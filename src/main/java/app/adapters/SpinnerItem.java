package app.adapters;

/** A row of a flag or reminder picker: title and icon spec, and the icon shown in the drop-down (animated or not). */
public class SpinnerItem {
  public final String title;
  public final String icon;
  public final boolean animated;
  public final String dropIcon;
  public final boolean dropAnimated;

  public SpinnerItem(String title, String icon, boolean animated, String dropIcon, boolean dropAnimated) {
    this.title = title;
    this.icon = icon;
    this.animated = animated;
    this.dropIcon = dropIcon;
    this.dropAnimated = dropAnimated;
  }
}

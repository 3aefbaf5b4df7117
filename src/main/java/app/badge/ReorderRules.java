package app.badge;

/**
 * Which move entries a list item's menu offers, from its index in a list of the given size. "To
 * start" and "to end" are offered only where they differ from one step up or down.
 */
public class ReorderRules {
  public static boolean canMoveUp(int index, int size) {
    return index > 0 && index < size;
  }

  public static boolean canMoveDown(int index, int size) {
    return index >= 0 && index < size - 1;
  }

  public static boolean canMoveToStart(int index, int size) {
    return index > 1 && index < size;
  }

  public static boolean canMoveToEnd(int index, int size) {
    return index >= 0 && index < size - 2;
  }
}

package app.bridge;

/** Android resource ID. */
public final class LayoutIds {
  /**
   * Inlined into callers at compile time; must match the resource table.
   */
  public static final int layoutId = 2131361819;
}

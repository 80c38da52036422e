package app.bridge;

/** Android resource ID. */
public final class DrawableIds {
  /**
   * Inlined into callers at compile time; must match the resource table.
   */
  public static final int drawableId = 2131230877;
}

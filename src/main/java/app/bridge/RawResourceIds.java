package app.bridge;

/** Android resource ID. */
public final class RawResourceIds {
  /**
   * Inlined into callers at compile time; must match the resource table.
   */
  public static final int rawId = 2131623987;
}

/*
 * Two compile-time int constants, inlined into referencing classes when compiled.
 */
package app.bridge;

/** Android resource IDs. */
public final class ResourceIds {
  public static final int firstId = 2131099748;

  public static final int secondId = 2131099749;
}

package androidx.test.core;

/**
 * Non-Platform resources defined as part of the internal testing library.
 */
public final class R {
  private R() {}

  public static final class id {
    private id() {}

    public static final int view_tree_lifecycle_owner = 0x7f090714;
  }

  public static final class style {
    private style() {}

    public static final int WhiteBackgroundDialogTheme = 0x7f11022a;

    public static final int WhiteBackgroundTheme = 0x7f11022b;
  }
}

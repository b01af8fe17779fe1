package androidx.lifecycle.runtime;

/** non-Platform resources defined as part of the lifecycle library. */
public final class R {
  private R() {}
  public static final class id {
    private id() {}
    public static final int view_tree_lifecycle_owner = 0x7f090714;
  }
}

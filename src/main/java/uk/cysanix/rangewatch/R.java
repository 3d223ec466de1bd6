package uk.cysanix.rangewatch;

/** Application resource ID constants. */
public final class R {

  private R() {}

  public static final class style {
    public static int Theme_RangeWatch = 0x7f09000a;

    private style() {}
  }

  public static final class xml {
    public static int network_security_config = 0x7f0b0000;

    private xml() {}
  }
}

/*
 * Holds integer resource ids for one raw resource and one XML configuration, grouped by resource
 * type.
 */
package com.peldevia.ads;

public final class AppResourceIds {
  private AppResourceIds() {}

  public static final class raw {
    private raw() {}

    public static int keep = 0x7f110000;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 0x7f15000b;
  }
}

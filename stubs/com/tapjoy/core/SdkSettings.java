// Stand-in for tapjoy's core SDK settings: the one flag the project reads.
package com.tapjoy.core;

public final class SdkSettings {
  public static final SdkSettings instance = new SdkSettings();

  public boolean trackActivities = true;
}

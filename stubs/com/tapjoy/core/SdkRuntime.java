// Stand-in for tapjoy's core runtime: counts its initialisations.
package com.tapjoy.core;

public final class SdkRuntime {
  public static int initCount;

  public static synchronized void init() {
    initCount++;
  }
}

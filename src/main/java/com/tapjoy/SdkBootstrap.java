/*
 * Creating an instance initialises the SDK runtime through SdkRuntime.init().
 */
package com.tapjoy;

import com.tapjoy.core.SdkRuntime;

public final class SdkBootstrap {
  public SdkBootstrap(Config config) {
    SdkRuntime.init();
  }
}

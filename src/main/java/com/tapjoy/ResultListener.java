/*
 * Callback that receives a single integer result code.
 */
package com.tapjoy;

public interface ResultListener {
  void onResult(int result);
}

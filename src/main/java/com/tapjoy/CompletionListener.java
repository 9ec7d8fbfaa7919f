/*
 * Callback that receives one result of type T once work completes.
 */
package com.tapjoy;

public interface CompletionListener<T> {
  void onComplete(T t);
}

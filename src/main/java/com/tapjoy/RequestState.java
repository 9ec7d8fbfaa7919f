/*
 * Mutable holder for a request's completion flag and its response.
 */
package com.tapjoy;

import com.tapjoy.core.BaseState;

public class RequestState extends BaseState {
  public boolean done;
  public Response response;
}

// Stand-in for tapjoy's core base state: the class that request states extend.
package com.tapjoy.core;

public class BaseState {
}

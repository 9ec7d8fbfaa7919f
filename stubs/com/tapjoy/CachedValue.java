// Stand-in for tapjoy's CachedValue: the project only passes it around.
package com.tapjoy;

public class CachedValue {
}

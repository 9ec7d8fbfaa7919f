/*
 * Three-valued flag mapped to the ints 0, 1 and 2; toString prints that number.
 */
package com.tapjoy;

public enum TriState {
  FALSE,
  TRUE,
  UNKNOWN;

  public static TriState fromInt(int value) {
    // Any other value, such as -1, becomes UNKNOWN.
    return value != 0 ? value != 1 ? UNKNOWN : TRUE : FALSE;
  }

  public int toInt() {
    switch (ordinal()) {
      case 0:
        return 0;
      case 1:
        return 1;
      default:
        return 2;
    }
  }

  @Override
  public String toString() {
    return String.valueOf(toInt());
  }
}

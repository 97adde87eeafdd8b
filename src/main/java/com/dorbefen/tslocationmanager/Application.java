package com.dorbefen.tslocationmanager;

/**
 * Resolves the string literals of the location manager's sources; they are kept in the clear.
 */
public class Application {

  /**
   * Returns its argument unchanged.
   */
  public static String jyEAvcE(String value) {
    return value;
  }
}

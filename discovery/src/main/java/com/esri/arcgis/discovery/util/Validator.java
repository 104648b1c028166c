package com.esri.arcgis.discovery.util;

import java.util.regex.Pattern;

/**
 * Checks of the values admin requests hand in.
 */
public class Validator {
  /**
   * A username names the user's file in the config store: 1 to 128 letters, digits and the
   * characters _ - . @, not starting with a dot.
   */
  private static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9_\\-@][A-Za-z0-9_\\-.@]{0,127}");

  /** Whether the text is a whole number that fits an int; false for null. */
  public static boolean validateInteger(String value) {
    if (value == null) {
      return false;
    }
    try {
      // Trimming accepts " 12 ", and parseInt accepts "+5". 2147483648 does not fit and is
      // rejected.
      Integer.parseInt(value.trim());
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  /** Positive here takes in 0 (a first index, say): whether the value is not negative. */
  public static boolean validatePositiveInteger(int value) {
    return value >= 0;
  }

  /** Whether the text is an int that is not negative; true for null, a value not given. */
  public static boolean validatePositiveInteger(String value) {
    if (value == null) {
      return true;
    }
    // Parsing again cannot throw here, as validateInteger has just accepted the value.
    return validateInteger(value) && validatePositiveInteger(Integer.parseInt(value.trim()));
  }

  /** Whether the value is not negative, as {@link #validatePositiveInteger(int)}. */
  public static boolean validatePositiveLong(long value) {
    return value >= 0;
  }

  public static boolean validateUsername(String username) {
    return username != null && USERNAME.matcher(username).matches();
  }

  /** Whether the text has no white space; true for null. */
  public static boolean validateSpace(String value) {
    // Character.isWhitespace is false for no-break spaces, so those pass.
    return value == null || value.chars().noneMatch(Character::isWhitespace);
  }

  /** A password is not empty and has no control characters. */
  public static boolean validatePassword(String password) {
    if (password == null || password.isEmpty()) {
      return false;
    }
    for (int i = 0; i < password.length(); i++) {
      // isISOControl covers U+0000 to U+001F and U+007F to U+009F, tab and newline included; plain
      // spaces are allowed.
      if (Character.isISOControl(password.charAt(i))) {
        return false;
      }
    }
    return true;
  }
}

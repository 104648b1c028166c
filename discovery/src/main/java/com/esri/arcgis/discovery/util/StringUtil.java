package com.esri.arcgis.discovery.util;

import java.util.Locale;

public class StringUtil {
  public enum NormalizationType {
    LOWER, UPPER
  }

  public static final NormalizationType LOWER = NormalizationType.LOWER;
  public static final NormalizationType UPPER = NormalizationType.UPPER;

  /** Changes the case the same way whatever the default locale is. */
  public static String normalize(String s, NormalizationType type) {
    if (s == null) {
      return null;
    }
    // A fixed locale keeps rules like the Turkish dotless i out. Any type other than LOWER, null
    // included, gives upper case.
    return type == NormalizationType.LOWER ? s.toLowerCase(Locale.ENGLISH) : s.toUpperCase(Locale.ENGLISH);
  }
}

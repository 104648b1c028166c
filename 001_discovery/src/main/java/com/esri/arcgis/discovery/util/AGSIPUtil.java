package com.esri.arcgis.discovery.util;

/**
 * Host names of this machine as the server reports them.
 */
public class AGSIPUtil {
  /** The fully qualified name of this machine, or localhost when it cannot be resolved. */
  public static String getFQLocalHost() {
    return IPUtil.getFQLocalHost();
  }
}

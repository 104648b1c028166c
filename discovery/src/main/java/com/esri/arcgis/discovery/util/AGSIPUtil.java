package com.esri.arcgis.discovery.util;

/**
 * Host names of this machine as the server reports them.
 */
public class AGSIPUtil {
  private static final String CLOUD = "arcgis.cloud";

  /** The fully qualified name of this machine, or localhost when it cannot be resolved. */
  public static String getFQLocalHost() {
    return IPUtil.getFQLocalHost();
  }

  /**
   * Whether this machine runs in a cloud, where the host of a URL the server is reached by is not
   * its own name: the setting {@code arcgis.cloud} (false unless set to true).
   */
  public static boolean isRunningOnCloud() {
    // Boolean.getBoolean reads a system property, not an environment variable. Only the text true,
    // in any case, counts.
    return Boolean.getBoolean(CLOUD);
  }
}

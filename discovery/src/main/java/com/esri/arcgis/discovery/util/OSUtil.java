/*
 * Tells whether the JVM reports a Windows operating system name.
 */
package com.esri.arcgis.discovery.util;

public class OSUtil {
  public static boolean isWindows() {
    return System.getProperty("os.name").startsWith("Windows");
  }
}

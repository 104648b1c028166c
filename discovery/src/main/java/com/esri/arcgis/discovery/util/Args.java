package com.esri.arcgis.discovery.util;

/**
 * Checks of method arguments.
 */
public class Args {
  /** Throws IllegalArgumentException when the arguments, or any one of them, are null. */
  public static void checkForNull(Object... args) {
    // checkForNull(null) passes a null array, caught here.
    if (args == null) {
      throw new IllegalArgumentException("Argument is null.");
    }
    for (int i = 0; i < args.length; i++) {
      if (args[i] == null) {
        // Positions count from 1: a null third argument is reported as Argument 3.
        throw new IllegalArgumentException("Argument " + (i + 1) + " is null.");
      }
    }
  }
}

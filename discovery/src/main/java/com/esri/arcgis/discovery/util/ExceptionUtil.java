package com.esri.arcgis.discovery.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil {

  /** The first throwable of the given type in the cause chain, or null. */
  public static Object getContained(Throwable t, Class<?> type) {
    // Stops at an exception that names itself as its cause, so such a chain does not loop forever.
    for (Throwable cause = t; cause != null; cause = cause.getCause() == cause ? null : cause.getCause()) {
      if (type.isInstance(cause)) {
        return cause;
      }
    }
    return null;
  }

  public static boolean contains(Throwable t, Class<?> type) {
    return getContained(t, type) != null;
  }

  public static boolean containsMessage(Exception e, String text) {
    for (Throwable cause = e; cause != null; cause = cause.getCause() == cause ? null : cause.getCause()) {
      // Matches the text anywhere in any message of the chain, case sensitive.
      if (cause.getMessage() != null && cause.getMessage().contains(text)) {
        return true;
      }
    }
    return false;
  }

  public static String getExceptionString(Throwable t) {
    StringWriter trace = new StringWriter();
    t.printStackTrace(new PrintWriter(trace));
    return trace.toString();
  }

  /** The message of the innermost cause that has one, without the exception class names. */
  public static String stripExceptionString(Throwable t) {
    String message = null;
    // Walks to the end, so the innermost message wins. For a wrapper around a "disk full" cause,
    // the result is "disk full".
    for (Throwable cause = t; cause != null; cause = cause.getCause() == cause ? null : cause.getCause()) {
      if (cause.getMessage() != null) {
        message = cause.getMessage();
      }
    }
    return message;
  }
}

/*
 * Builds a text dump of the stack of every live thread, each headed by its quoted name and state,
 * followed by one tab-indented "at" line per frame.
 */
package com.esri.arcgis.discovery.util;

import java.util.Map;

public class ThreadUtil {
  public static String getStackTraceForAllThreads() {
    StringBuilder dump = new StringBuilder();
    for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
      dump.append('"').append(entry.getKey().getName()).append("\" ")
          .append(entry.getKey().getState()).append(System.lineSeparator());
      for (StackTraceElement frame : entry.getValue()) {
        dump.append("\tat ").append(frame).append(System.lineSeparator());
      }
    }
    return dump.toString();
  }
}

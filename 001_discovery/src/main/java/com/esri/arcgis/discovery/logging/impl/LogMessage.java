package com.esri.arcgis.discovery.logging.impl;

import com.esri.arcgis.discovery.logging.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * The time stamps of log messages, written as the logger writes them.
 */
public class LogMessage {
  /** The format of a log message's time stamp; shared, so its users take turns. */
  public static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat(Logger.DATE_PATTERN);

  /** The time (ms since 1970) of a time stamp in {@link #DATE_FORMATTER}'s format; 0 when it is not one. */
  public static long timeFromFormattedString(String formatted) {
    try {
      synchronized (DATE_FORMATTER) {
        return DATE_FORMATTER.parse(formatted).getTime();
      }
    } catch (ParseException e) {
      return 0;
    }
  }
}

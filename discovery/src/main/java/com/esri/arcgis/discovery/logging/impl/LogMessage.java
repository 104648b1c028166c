package com.esri.arcgis.discovery.logging.impl;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * One message of a log file, as the logger wrote it, with the source (the logger's name) and the
 * machine it was written on; and the time stamps of log messages.
 */
public class LogMessage {
  /** The format of a log message's time stamp; shared, so its users take turns. */
  public static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat(Logger.DATE_PATTERN);

  private final long time;
  private final Level type;
  private final int code;
  private final String message;
  private final String source;
  private final String machine;

  public LogMessage(long time, Level type, int code, String message, String source, String machine) {
    this.time = time;
    this.type = type;
    this.code = code;
    this.message = message;
    this.source = source;
    this.machine = machine;
  }

  /** The time (ms since 1970) of a time stamp in {@link #DATE_FORMATTER}'s format; 0 when it is not one. */
  public static long timeFromFormattedString(String formatted) {
    try {
      // This takes the same lock as Logger's writes, since the formatter is shared.
      synchronized (DATE_FORMATTER) {
        return DATE_FORMATTER.parse(formatted).getTime();
      }
    } catch (ParseException e) {
      // An unparsable stamp gives 0, which cannot be told apart from a stamp at the start of 1970.
      return 0;
    }
  }

  public long getTime() {
    return time;
  }

  public Level getType() {
    return type;
  }

  public int getCode() {
    return code;
  }

  public String getSource() {
    return source;
  }

  public String getMachine() {
    return machine;
  }

  /** {@code {"type","message","time","source","machine","code"}}, the time in ms since 1970. */
  public JSONObject toJSON() {
    JSONObject json = new JSONObject();
    json.put("type", type.name());
    json.put("message", message);
    json.put("time", time);
    json.put("source", source);
    json.put("machine", machine);
    json.put("code", code);
    return json;
  }

  /** The message as an XML element, {@code <Msg time type code source machine>message</Msg>}. */
  @Override
  public String toString() {
    return "<Msg time=\"" + time + "\" type=\"" + type + "\" code=\"" + code + "\" source=\"" + xml(source)
        + "\" machine=\"" + xml(machine) + "\">" + xml(message) + "</Msg>";
  }

  private static String xml(String text) {
    // "&" is replaced first, so the entities added after it are not escaped again: "<" becomes
    // "&lt;", not "&amp;lt;".
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}

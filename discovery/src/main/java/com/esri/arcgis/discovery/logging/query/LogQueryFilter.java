package com.esri.arcgis.discovery.logging.query;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.impl.LogMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * What a log query selects beside time and level, as JSON:
 * {@code {"codes":[numbers],"sources":[logger names],"machines":[machine names]}}. A list left out,
 * empty, or given as {@code "*"} selects all; names match in any case.
 */
public class LogQueryFilter {
  /**
   * "*" given as the whole value of a list selects all.
   */
  private static final String ALL = "*";
  private final List<Integer> codes = new ArrayList<Integer>();
  private final List<String> sources;
  private final List<String> machines;

  /**
   * @throws org.json.JSONException for text that is not a JSON object, or a code that is not a
   *     number
   */
  public LogQueryFilter(String json) {
    JSONObject object = new JSONObject(json);
    for (String code : names(object, "codes")) {
      // Codes pass through text, so 12 and "12" both give 12.
      codes.add(Integer.valueOf(code));
    }
    sources = names(object, "sources");
    machines = names(object, "machines");
  }

  /** Whether the filter selects the message. */
  public boolean accepts(LogMessage message) {
    return (codes.isEmpty() || codes.contains(message.getCode())) && matches(sources, message.getSource())
        && matches(machines, message.getMachine());
  }

  private static boolean matches(List<String> names, String name) {
    // Names compare ignoring case; an empty list selects every name.
    return names.isEmpty() || names.stream().anyMatch(name::equalsIgnoreCase);
  }

  private static List<String> names(JSONObject object, String key) {
    List<String> names = new ArrayList<String>();
    Object value = object.opt(key);
    // The array is matched as org.json's type, which is what opt returns for a parsed array.
    if (value instanceof JSONArray) {
      for (Object name : (JSONArray) value) {
        names.add(name.toString());
      }
    } else if (value != null && !ALL.equals(value)) {
      throw new org.json.JSONException(key + " is not a list");
    }
    // Only the first "*" is removed. ["*"] becomes empty and selects all, while ["*","x"] selects
    // only x.
    names.remove(ALL);
    return names;
  }
}

package com.esri.arcgis.discovery.logging.query;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.impl.LogMessage;

import java.util.List;

/**
 * A page of log messages, newest first, and whether older ones that the query selects are left.
 */
public class LogQueryResponse {
  private final List<LogMessage> messages;
  /**
   * True when older messages that the query selects remain beyond this page.
   */
  private final boolean hasMore;

  public LogQueryResponse(List<LogMessage> messages, boolean hasMore) {
    this.messages = messages;
    this.hasMore = hasMore;
  }

  public List<LogMessage> getMessages() {
    return messages;
  }

  /**
   * {@code {"hasMore","startTime","endTime","logMessages":[..]}}: the times of the newest and the
   * oldest message of the page (ms since 1970), so that the next page starts at the end time.
   */
  public JSONObject toJSONObject() {
    JSONObject json = new JSONObject();
    json.put("hasMore", hasMore);
    JSONArray array = new JSONArray();
    for (LogMessage message : messages) {
      array.put(message.toJSON());
    }
    // An empty page has no startTime or endTime keys.
    if (!messages.isEmpty()) {
      // Newest first, so startTime is not less than endTime. Messages at 500, 300 and 100 give
      // startTime 500 and endTime 100.
      json.put("startTime", messages.get(0).getTime());
      json.put("endTime", messages.get(messages.size() - 1).getTime());
    }
    json.put("logMessages", array);
    return json;
  }
}

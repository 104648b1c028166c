/*
 * Reads and writes a site event as JSON: fromJSONString builds an immutable Event from a store
 * file's text, the instance toJSON writes it back field by field, and the static toJSON gathers
 * several events into one object under the events key.
 */
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.Date;

/**
 * A change to the site that the server records, in the config store as
 * {@code system/events/<time>-<n>.json}: {@code {"title":..,"description":..,"author":..,
 * "link":..,"published":<ms since 1970>}}.
 */
public class Event {
  private static final String TITLE = "title";
  private static final String DESCRIPTION = "description";
  private static final String AUTHOR = "author";
  private static final String LINK = "link";
  private static final String PUBLISHED = "published";
  private static final String EVENTS = "events";

  private final String title;
  private final String description;
  private final String author;
  private final String link;
  private final Date publishedDate;

  public Event(String title, String description, String author, String link, Date publishedDate) {
    this.title = title;
    this.description = description;
    this.author = author;
    this.link = link;
    this.publishedDate = publishedDate;
  }

  /** @throws org.json.JSONException for text that is not a JSON object */
  public static Event fromJSONString(String json) {
    JSONObject object = new JSONObject(json);
    // Absent text fields come back as null, and a missing published time as 0 ms, so the date is
    // the start of 1970 rather than null.
    return new Event(object.optString(TITLE, null), object.optString(DESCRIPTION, null),
        object.optString(AUTHOR, null), object.optString(LINK, null), new Date(object.optLong(PUBLISHED, 0)));
  }

  public JSONObject toJSON() {
    JSONObject object = new JSONObject();
    // putOpt drops null fields, so an event read without a title writes back without one; the
    // published time, in contrast, is always written.
    object.putOpt(TITLE, title);
    object.putOpt(DESCRIPTION, description);
    object.putOpt(AUTHOR, author);
    object.putOpt(LINK, link);
    object.put(PUBLISHED, publishedDate.getTime());
    return object;
  }

  /** {@code {"events":[<event>,..]}}. */
  public static JSONObject toJSON(Event[] events) {
    JSONArray array = new JSONArray();
    // Events keep the order of the given array; an empty array gives {"events":[]}.
    for (Event event : events) {
      array.put(event.toJSON());
    }
    JSONObject object = new JSONObject();
    object.put(EVENTS, array);
    return object;
  }

  public String getTitle() {
    return title;
  }

  public String getDescription() {
    return description;
  }

  public String getAuthor() {
    return author;
  }

  public String getLink() {
    return link;
  }

  public Date getPublishedDate() {
    return publishedDate;
  }
}

package com.esri.arcgis.discovery.admin.uploads;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A file uploaded to the site, kept in a folder of its own (see {@link UploadsManager}). Its JSON:
 * {@code {"itemID":..,"itemName":<the file's name>,"description":..,"pathOnServer":<the item's
 * folder>,"date":<milliseconds since 1970>,"committed":true}}.
 */
public class Item {
  private static final String ITEM_ID = "itemID";
  private static final String ITEM_NAME = "itemName";
  private static final String DESCRIPTION = "description";
  private static final String PATH_ON_SERVER = "pathOnServer";
  private static final String DATE = "date";
  private static final String COMMITTED = "committed";
  private static final String ITEMS = "items";

  /**
   * itemID and pathOnServer are package-private so that UploadsManager sets them when it makes or
   * reads an item's folder. Outside the package they have getters only.
   */
  String itemID;
  private String itemName;
  private String description;
  String pathOnServer;
  private long date;
  private boolean committed;

  /**
   * A missing member reads as null, the date as 0 and committed as false. UploadsManager then
   * overwrites pathOnServer with the folder's actual path.
   */
  static Item fromJSON(JSONObject object) {
    Item item = new Item();
    item.itemID = object.optString(ITEM_ID, null);
    item.itemName = object.optString(ITEM_NAME, null);
    item.description = object.optString(DESCRIPTION, null);
    item.pathOnServer = object.optString(PATH_ON_SERVER, null);
    item.date = object.optLong(DATE, 0);
    item.committed = object.optBoolean(COMMITTED, false);
    return item;
  }

  public static JSONObject toJSON(Item item) {
    JSONObject object = new JSONObject();
    object.putOpt(ITEM_ID, item.itemID);
    object.putOpt(ITEM_NAME, item.itemName);
    object.putOpt(DESCRIPTION, item.description);
    object.putOpt(PATH_ON_SERVER, item.pathOnServer);
    // The date and committed are always written, even as 0 and false.
    object.put(DATE, item.date);
    object.put(COMMITTED, item.committed);
    return object;
  }

  /** {@code {"items":[<item>,..]}}. */
  public static JSONObject toJSON(Item[] items) {
    JSONArray array = new JSONArray();
    // The array keeps the order of the given items; getAllItems hands them over sorted by id.
    for (Item item : items) {
      array.put(toJSON(item));
    }
    JSONObject object = new JSONObject();
    object.put(ITEMS, array);
    return object;
  }

  public String getItemID() {
    return itemID;
  }

  /** The name of the item's file. */
  public String getItemName() {
    return itemName;
  }

  public void setItemName(String itemName) {
    this.itemName = itemName;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  /** The item's folder. */
  public String getPathOnServer() {
    return pathOnServer;
  }

  /** @param date milliseconds since 1970 */
  public void setDate(long date) {
    this.date = date;
  }

  /** Whether the item's file is whole: false while its parts are still being sent. */
  public void setCommitted(boolean committed) {
    this.committed = committed;
  }
}

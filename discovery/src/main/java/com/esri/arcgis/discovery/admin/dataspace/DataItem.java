package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A data item of the site: {@code {"path":"/fileShares/images","type":"folder","id":..,
 * "provider":..,"info":{..}}}. Its path lies under the root item of its type
 * ({@link DataItemType#getRootPath()}); its parent is the path up to the last '/'. What the info
 * holds depends on the type: a folder item names its folder as {@code "path"}; a credential is
 * {@code "password"}; an item whose provider is {@link DataspaceManager#DATA_STORE_PROVIDER} lists
 * the data store's machines under {@code "machines"}; {@code "isManaged": true} marks a database
 * the site manages.
 */
public class DataItem {
  static final String PATH = "path";
  static final String TYPE = "type";
  static final String ID = "id";
  static final String PROVIDER = "provider";
  static final String INFO = "info";
  static final String CHILDREN = "children";
  static final String ITEMS = "items";

  private final String path;
  private final DataItemType type;
  private String id;
  private final String provider;
  private final JSONObject info;
  private List<DataItem> children;

  private DataItem(String path, DataItemType type, String id, String provider, JSONObject info) {
    this.path = path;
    this.type = type;
    this.id = id;
    this.provider = provider;
    this.info = info;
  }

  /**
   * @throws AdminException for an unknown type, or a path that is not a name under the root item of
   *         the type (no empty, "." or ".." parts)
   */
  public static DataItem fromJson(JSONObject json) throws AdminException {
    // A missing type reads as "", which matches no type, so the item is rejected.
    DataItemType type = DataItemType.fromName(json.optString(TYPE, ""));
    if (type == null) {
      throw new AdminException("Invalid data item type: '" + json.optString(TYPE, "") + "'.");
    }
    String path = json.optString(PATH, "");
    String root = type.getRootPath() + "/";
    // The -1 limit keeps trailing empty parts, so "/fileShares/a/" and "/fileShares/a//b" fail.
    // "/fileShares" alone, or any path outside the root, becomes {""} and fails the same check.
    String[] parts = path.startsWith(root) ? path.substring(root.length()).split("/", -1) : new String[] {""};
    for (String part : parts) {
      if (part.isEmpty() || part.equals(".") || part.equals("..")) {
        throw new AdminException("Invalid data item path '" + path + "': a " + type.getTypeName()
            + " item lies under " + type.getRootPath() + ".");
      }
    }
    // A missing info becomes an empty object, so getInfo never returns null.
    JSONObject info = json.optJSONObject(INFO);
    return new DataItem(path, type, json.optString(ID, null), json.optString(PROVIDER, null),
        info == null ? new JSONObject() : info);
  }

  /** {@code {"items":[..]}}. */
  public static JSONObject toItemsJson(Collection<DataItem> items) {
    JSONArray array = new JSONArray();
    for (DataItem item : items) {
      array.put(item.toJson());
    }
    JSONObject json = new JSONObject();
    json.put(ITEMS, array);
    return json;
  }

  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    json.put(PATH, path);
    json.put(TYPE, type.getTypeName());
    json.putOpt(ID, id);
    json.putOpt(PROVIDER, provider);
    json.put(INFO, info);
    if (children != null) {
      // Children are nested as a bare array, not as an {"items":..} object. fromJson does not read
      // them back.
      json.put(CHILDREN, toItemsJson(children).getJSONArray(ITEMS));
    }
    return json;
  }

  public String getPath() {
    return path;
  }

  /**
   * Every path accepted by fromJson has a '/' after its root, so "/fileShares/images" gives
   * "/fileShares".
   */
  public String getParentPath() {
    return path.substring(0, path.lastIndexOf('/'));
  }

  public DataItemType getType() {
    return type;
  }

  public String getId() {
    return id;
  }

  /**
   * This is package-private, so only the manager assigns ids.
   */
  void setId(String id) {
    this.id = id;
  }

  public String getProvider() {
    return provider;
  }

  /** The item's own info object: changes to it change the item. */
  public JSONObject getInfo() {
    return info;
  }

  public void setChildren(ArrayList<DataItem> children) {
    this.children = children;
  }
}

package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.StringUtil;

/**
 * How a server reaches its config store: {@code {"type":"FILESYSTEM","connectionString":<folder>,
 * "status":..}}. The status is that of the site on the store as the server last left it
 * ({@link ConfigStoreFactory#CREATING} or {@link ConfigStoreFactory#READY}); null for a connection
 * not saved yet.
 */
public class ConfigStoreConnection {
  private static final String TYPE = "type";
  private static final String CONNECTION_STRING = "connectionString";
  private static final String STATUS = "status";

  private final ConfigStoreType type;
  private String connectionString;
  private String status;

  public ConfigStoreConnection(ConfigStoreType type) {
    this.type = type;
  }

  /**
   * Reads a connection; the type is matched without regard to case.
   *
   * @throws org.json.JSONException for text that is not a JSON object with a type
   * @throws IllegalArgumentException for an unknown type
   */
  public static ConfigStoreConnection fromJSONString(String json) {
    JSONObject object = new JSONObject(json);
    ConfigStoreConnection connection = new ConfigStoreConnection(
        ConfigStoreType.valueOf(StringUtil.normalize(object.getString(TYPE), StringUtil.UPPER)));
    // Absent keys stay null, and toJSON leaves null fields out again, so a round trip keeps the
    // same keys.
    connection.connectionString = object.optString(CONNECTION_STRING, null);
    connection.status = object.optString(STATUS, null);
    return connection;
  }

  public static JSONObject toJSON(ConfigStoreConnection connection) {
    JSONObject object = new JSONObject();
    object.put(TYPE, connection.type.name());
    object.putOpt(CONNECTION_STRING, connection.connectionString);
    object.putOpt(STATUS, connection.status);
    return object;
  }

  /** The folder of the store. */
  public String getConnectionString() {
    return connectionString;
  }

  public void setConnectionString(String connectionString) {
    this.connectionString = connectionString;
  }

  public String getStatus() {
    return status;
  }

  /**
   * Package-private: the status changes only through ConfigStoreFactory.saveConfigStoreConnection,
   * so a set status is always one that was saved.
   */
  void setStatus(String status) {
    this.status = status;
  }
}

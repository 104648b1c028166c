package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A web adaptor of the site, in the config store as {@code system/webadaptors/<id>.json}:
 * {@code {"id":..,"url":..,"machineName":..,"description":..,"httpPort":80,"httpsPort":443,
 * "adminEnabled":false,"refreshServerListInterval":1,"reconnectServerOnFailureInterval":1}} (a port
 * of -1 is not set; the intervals are in minutes).
 */
public class WebAdaptor {
  private static final String ID = "id";
  private static final String URL = "url";
  private static final String MACHINE_NAME = "machineName";
  private static final String DESCRIPTION = "description";
  private static final String HTTP_PORT = "httpPort";
  private static final String HTTPS_PORT = "httpsPort";
  private static final String ADMIN_ENABLED = "adminEnabled";
  private static final String REFRESH_SERVER_LIST_INTERVAL = "refreshServerListInterval";
  private static final String RECONNECT_SERVER_ON_FAILURE_INTERVAL = "reconnectServerOnFailureInterval";
  private static final int DEFAULT_INTERVAL = 1;

  private final String url;
  private final String machineName;
  private String id;
  private String description;
  /**
   * -1 marks a port that is not set. toJSON always writes the port, so an unset port is stored as
   * -1.
   */
  private int httpPort = -1;
  private int httpsPort = -1;
  private boolean adminEnabled;
  /**
   * Both intervals default to 1 minute, here and when absent from the JSON.
   */
  private int refreshServerListInterval = DEFAULT_INTERVAL;
  private int reconnectServerOnFailureInterval = DEFAULT_INTERVAL;

  public WebAdaptor(String url, String machineName, String id) {
    this.url = url;
    this.machineName = machineName;
    this.id = id;
  }

  /** @throws org.json.JSONException for text that is not a JSON object */
  public static WebAdaptor fromJSONString(String json) {
    JSONObject object = new JSONObject(json);
    // An absent url or machineName reads as null; toJSON's putOpt then leaves it out again.
    WebAdaptor webAdaptor = new WebAdaptor(object.optString(URL, null), object.optString(MACHINE_NAME, null),
        object.optString(ID, ""));
    webAdaptor.description = object.optString(DESCRIPTION, null);
    webAdaptor.httpPort = object.optInt(HTTP_PORT, -1);
    webAdaptor.httpsPort = object.optInt(HTTPS_PORT, -1);
    webAdaptor.adminEnabled = object.optBoolean(ADMIN_ENABLED, false);
    webAdaptor.refreshServerListInterval = object.optInt(REFRESH_SERVER_LIST_INTERVAL, DEFAULT_INTERVAL);
    webAdaptor.reconnectServerOnFailureInterval = object.optInt(RECONNECT_SERVER_ON_FAILURE_INTERVAL, DEFAULT_INTERVAL);
    return webAdaptor;
  }

  /** The web adaptor as its config store file keeps it. */
  public JSONObject toJSON() {
    JSONObject object = new JSONObject();
    // The id uses put while the optional fields use putOpt, which leaves out null values.
    object.put(ID, id);
    object.putOpt(URL, url);
    object.putOpt(MACHINE_NAME, machineName);
    object.putOpt(DESCRIPTION, description);
    object.put(HTTP_PORT, httpPort);
    object.put(HTTPS_PORT, httpsPort);
    object.put(ADMIN_ENABLED, adminEnabled);
    object.put(REFRESH_SERVER_LIST_INTERVAL, refreshServerListInterval);
    object.put(RECONNECT_SERVER_ON_FAILURE_INTERVAL, reconnectServerOnFailureInterval);
    return object;
  }

  public String getId() {
    return id;
  }

  /**
   * Package-private, so only classes of this package, such as SystemManager, assign a generated
   * id.
   */
  void setId(String id) {
    this.id = id;
  }

  /** The URL clients reach the site through, such as {@code https://www.example.com/arcgis}. */
  public String getURL() {
    return url;
  }

  /** The machine the web adaptor runs on. */
  public String getMachineName() {
    return machineName;
  }

  /** The https port of the web adaptor, or -1 when it has none. */
  public int getHttpsPort() {
    return httpsPort;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setHttpPort(int httpPort) {
    this.httpPort = httpPort;
  }

  public void setHttpsPort(int httpsPort) {
    this.httpsPort = httpsPort;
  }

  /** How often, in minutes, the web adaptor asks the site for its list of servers. */
  public void setRefreshServerListInterval(int refreshServerListInterval) {
    this.refreshServerListInterval = refreshServerListInterval;
  }

  /** How long, in minutes, the web adaptor waits before it tries a failed server again. */
  public void setReconnectServerOnFailureInterval(int reconnectServerOnFailureInterval) {
    this.reconnectServerOnFailureInterval = reconnectServerOnFailureInterval;
  }

  /** Whether the administration API may be reached through the web adaptor. */
  public void setAdminEnabled(boolean adminEnabled) {
    this.adminEnabled = adminEnabled;
  }
}

package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A web adaptor of the site, in the config store as {@code system/webadaptors/<id>.json}:
 * {@code {"id":..,"url":..,"machineName":..,"description":..,"httpPort":80,"httpsPort":443,
 * "adminEnabled":false}} (a port of -1 is not set).
 */
public class WebAdaptor {
  private static final String ID = "id";
  private static final String URL = "url";
  private static final String MACHINE_NAME = "machineName";
  private static final String DESCRIPTION = "description";
  private static final String HTTP_PORT = "httpPort";
  private static final String HTTPS_PORT = "httpsPort";
  private static final String ADMIN_ENABLED = "adminEnabled";

  private final String url;
  private final String machineName;
  private final String id;
  private String description;
  private int httpPort = -1;
  private int httpsPort = -1;
  private boolean adminEnabled;

  public WebAdaptor(String url, String machineName, String id) {
    this.url = url;
    this.machineName = machineName;
    this.id = id;
  }

  /** @throws org.json.JSONException for text that is not a JSON object */
  public static WebAdaptor fromJSONString(String json) {
    JSONObject object = new JSONObject(json);
    WebAdaptor webAdaptor = new WebAdaptor(object.optString(URL, null), object.optString(MACHINE_NAME, null),
        object.optString(ID, ""));
    webAdaptor.description = object.optString(DESCRIPTION, null);
    webAdaptor.httpPort = object.optInt(HTTP_PORT, -1);
    webAdaptor.httpsPort = object.optInt(HTTPS_PORT, -1);
    webAdaptor.adminEnabled = object.optBoolean(ADMIN_ENABLED, false);
    return webAdaptor;
  }

  public String getId() {
    return id;
  }

  /** The URL clients reach the site through, such as {@code https://www.example.com/arcgis}. */
  public String getURL() {
    return url;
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

  /** Whether the administration API may be reached through the web adaptor. */
  public void setAdminEnabled(boolean adminEnabled) {
    this.adminEnabled = adminEnabled;
  }
}

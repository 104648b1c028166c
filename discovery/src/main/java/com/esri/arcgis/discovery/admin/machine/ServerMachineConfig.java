/*
 * Holds one machine's settings and converts them to and from a JSON object, with fromJSONString
 * and toJSON at the two ends and setters changing fields in between. A missing heap size reads as
 * -1, a missing alias as null and a missing SSL flag as false. toJSON writes these defaults back
 * out and leaves out only a null alias.
 */
package com.esri.arcgis.discovery.admin.machine;

import com.esri.arcgis.discovery.json.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The settings of one machine: {@code {"machineName":..,"ports":{"HttpPort":..,"HttpsPort":..},
 * "webServerMaxHeapSize":..,"appServerMaxHeapSize":..,"socMaxHeapSize":..,
 * "webServerCertificateAlias":..,"sslEnabled":false}} (heap sizes in MB, -1 when not set). The ports
 * are those of the machine's web server, which serves HTTPS with the certificate of that alias when
 * SSL is enabled.
 */
public class ServerMachineConfig {
  private static final String MACHINE_NAME = "machineName";
  private static final String PORTS = "ports";
  private static final String WEB_SERVER_MAX_HEAP_SIZE = "webServerMaxHeapSize";
  private static final String APP_SERVER_MAX_HEAP_SIZE = "appServerMaxHeapSize";
  private static final String SOC_MAX_HEAP_SIZE = "socMaxHeapSize";
  private static final String WEB_SERVER_CERTIFICATE_ALIAS = "webServerCertificateAlias";
  private static final String SSL_ENABLED = "sslEnabled";

  /**
   * The port names in a fixed order, HttpPort then HttpsPort. The set cannot be modified, which
   * matters because getAllPortNames hands it out as is.
   */
  private static final Set<String> PORT_NAMES = Collections.unmodifiableSet(
      new LinkedHashSet<String>(Arrays.asList("HttpPort", "HttpsPort")));

  private final String machineName;
  /**
   * Keeps insertion order, so toJSON writes ports in the order they were read or set; setPort with
   * an existing name replaces the number but keeps its position.
   */
  private final Map<String, Integer> ports = new LinkedHashMap<String, Integer>();
  private int webServerMaxHeapSize = -1;
  private int appServerMaxHeapSize = -1;
  private int socMaxHeapSize = -1;
  private String webServerCertificateAlias;
  private boolean sslEnabled;

  public ServerMachineConfig(String machineName) {
    this.machineName = machineName;
  }

  /** @throws org.json.JSONException for text that is not a JSON object with a machine name */
  public static ServerMachineConfig fromJSONString(String json) {
    JSONObject object = new JSONObject(json);
    ServerMachineConfig config = new ServerMachineConfig(object.getString(MACHINE_NAME));
    // Ports are optional: without a "ports" object the map stays empty. Every key inside it is
    // taken, not only the names getAllPortNames lists.
    JSONObject ports = object.optJSONObject(PORTS);
    if (ports != null) {
      for (String name : ports.keySet()) {
        config.ports.put(name, ports.getInt(name));
      }
    }
    config.webServerMaxHeapSize = object.optInt(WEB_SERVER_MAX_HEAP_SIZE, -1);
    config.appServerMaxHeapSize = object.optInt(APP_SERVER_MAX_HEAP_SIZE, -1);
    config.socMaxHeapSize = object.optInt(SOC_MAX_HEAP_SIZE, -1);
    // A missing alias becomes null, and toJSON's putOpt then leaves it out again, so a
    // read-then-write round trip keeps it absent.
    config.webServerCertificateAlias = object.optString(WEB_SERVER_CERTIFICATE_ALIAS, null);
    config.sslEnabled = object.optBoolean(SSL_ENABLED, false);
    return config;
  }

  public String getMachineName() {
    return machineName;
  }

  public static JSONObject toJSON(ServerMachineConfig config) {
    JSONObject object = new JSONObject();
    object.put(MACHINE_NAME, config.machineName);
    // The map becomes a nested object; an empty map writes "ports":{}, so a config read without
    // ports is written back with an empty ports object.
    object.put(PORTS, new JSONObject(config.ports));
    object.put(WEB_SERVER_MAX_HEAP_SIZE, config.webServerMaxHeapSize);
    object.put(APP_SERVER_MAX_HEAP_SIZE, config.appServerMaxHeapSize);
    object.put(SOC_MAX_HEAP_SIZE, config.socMaxHeapSize);
    object.putOpt(WEB_SERVER_CERTIFICATE_ALIAS, config.webServerCertificateAlias);
    object.put(SSL_ENABLED, config.sslEnabled);
    return object;
  }

  /** The names of the ports a machine has. */
  public static Set<String> getAllPortNames() {
    return PORT_NAMES;
  }

  /**
   * Accepts any name and number; nothing checks the name against getAllPortNames.
   */
  public void setPort(String name, int port) {
    ports.put(name, port);
  }

  public void setWebServerMaxHeapSize(int webServerMaxHeapSize) {
    this.webServerMaxHeapSize = webServerMaxHeapSize;
  }

  public void setAppServerMaxHeapSize(int appServerMaxHeapSize) {
    this.appServerMaxHeapSize = appServerMaxHeapSize;
  }

  public void setSocMaxHeapSize(int socMaxHeapSize) {
    this.socMaxHeapSize = socMaxHeapSize;
  }

  public String getWebServerCertificateAlias() {
    return webServerCertificateAlias;
  }

  public boolean isSSLEnabled() {
    return sslEnabled;
  }

  public void setSSLEnabled(boolean sslEnabled) {
    this.sslEnabled = sslEnabled;
  }

  public void setWebServerCertificateAlias(String webServerCertificateAlias) {
    this.webServerCertificateAlias = webServerCertificateAlias;
  }
}

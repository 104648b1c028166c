/*
 * Carries the agent's property map and logger and decides whether the agent runs on AWS, using
 * constants decoded once at class load: a log path suffix, an environment variable name with its
 * matching value, and a marker file name.
 */
package com.esri.arcgis.discovery.nodeagent;

import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.nodeagent.impl.Main;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class NodeAgentContext {
  private Map<String, String> properties = new HashMap<String, String>();
  private Logger logger = null;
  private static final String[] strings;

  static {
    // Constants are stored XOR-encoded and decoded once at class load
    String[] encoded = {"", "", "", "", ""};
    char[] key = {74, 2, 45, 38, 62};
    strings = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      char[] chars = encoded[i].toCharArray();
      for (int j = 0; j < chars.length; j++) {
        // Key characters repeat in a cycle, so the sixth character uses key[0] again (5 % 5 = 0).
        chars[j] = (char) (chars[j] ^ key[j % key.length]);
      }
      strings[i] = new String(chars).intern();
    }
  }

  public NodeAgentContext(Map<String, String> properties) {
    this.properties = properties;
    this.logger = LoggerFactory.getServerLogger(Main.getDefaultLogHomeDir(), Main.getEtcDir(),
        Main.getProductHomeDir() + File.separator + strings[0]);
  }

  public static boolean isRunningOnAWS() {
    try {
      String envValue = System.getenv(strings[3]);
      System.out.println(strings[1] + envValue);
      if (envValue != null && envValue.equalsIgnoreCase(strings[4])) {
        return true;
      }
      String filePath = Main.getEtcDir() + File.separator + strings[2];
      File f = new File(filePath);
      return f.exists();
    } catch (Exception e) {
      e.printStackTrace();
      return true;
    }
  }

  public Map<String, String> getProperties() {
    // Returns a copy, so callers cannot change the stored map, but the constructor keeps the
    // caller's own map, so changes made outside still show here.
    return new HashMap<String, String>(this.properties);
  }

  public Logger getLogger() {
    return this.logger;
  }

  public Logger getLogger(String name) {
    return LoggerFactory.getLogger(name, Main.getDefaultLogHomeDir(), Main.getEtcDir(),
        Main.getProductHomeDir() + File.separator + strings[0]);
  }

  public void setLogger(Logger logger) {
    this.logger = logger;
  }
}

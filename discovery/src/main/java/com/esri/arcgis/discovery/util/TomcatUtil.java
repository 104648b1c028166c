package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the web server's connectors from {@code conf/server.xml} under its home folder, as Tomcat
 * keeps them.
 */
public class TomcatUtil {
  private static final String SERVER_XML = "conf" + File.separator + "server.xml";
  private static final int DEFAULT_HTTPS_PORT = 443;

  /**
   * The port of the connector with {@code SSLEnabled="true"} in the web server's server.xml, or 0
   * when there is none (or no server.xml).
   */
  public static int getSSLConnectorPort(String webServerHome) throws Exception {
    return connectorPort(webServerHome, true);
  }

  /** The https port of the web server: that of {@link #getSSLConnectorPort}. */
  public static int getHttpsPortNumber(String webServerHome) throws Exception {
    return getSSLConnectorPort(webServerHome);
  }

  /** The port of the first connector without SSL in the web server's server.xml, or 0 when there is none. */
  public static int getHttpPortNumber(String webServerHome) throws Exception {
    return connectorPort(webServerHome, false);
  }

  private static int connectorPort(String webServerHome, boolean ssl) throws Exception {
    File serverXml = serverXml(webServerHome);
    if (!serverXml.isFile()) {
      // A missing server.xml gives 0 rather than an error.
      return 0;
    }
    Element connector = connector(readServerXml(serverXml), ssl);
    // A missing port attribute, or a placeholder such as "${port}", throws NumberFormatException.
    return connector == null ? 0 : Integer.parseInt(connector.getAttribute("port").trim());
  }

  /** The {@code conf/server.xml} file under the web server's home folder. */
  public static File serverXml(String webServerHome) {
    return new File(webServerHome, SERVER_XML);
  }

  /** The document of a server.xml file. */
  public static Document readServerXml(File serverXml) throws Exception {
    try (InputStream in = new FileInputStream(serverXml)) {
      return XMLUtil.openXMLDocument(in);
    }
  }

  /**
   * The first connector of a server.xml document whose {@code SSLEnabled} is {@code ssl}, or null
   * when there is none.
   */
  public static Element connector(Document serverXml, boolean ssl) {
    // These are all Connector elements in document order, across every Service.
    NodeList connectors = serverXml.getElementsByTagName("Connector");
    for (int i = 0; i < connectors.getLength(); i++) {
      Element connector = (Element) connectors.item(i);
      // A missing SSLEnabled reads as false, so such a connector, AJP included, counts as plain.
      // "TRUE" counts as SSL.
      if (Boolean.parseBoolean(connector.getAttribute("SSLEnabled")) == ssl) {
        return connector;
      }
    }
    return null;
  }

  /**
   * The URL with the https scheme and the SSL port of the web server (see {@link #getSSLConnectorPort});
   * without an SSL connector, or for port 443, the URL names no port.
   */
  public static String convertToHttpsURL(String url) throws Exception {
    URL source = new URL(url);
    // server.xml is read again on every call.
    int sslPort = getSSLConnectorPort(PathFinder.getWebServerHomeDir(false));
    int port = sslPort > 0 && sslPort != DEFAULT_HTTPS_PORT ? sslPort : -1;
    // getFile keeps the path and query; the fragment and user info are dropped.
    return new URL("https", source.getHost(), port, source.getFile()).toString();
  }
}

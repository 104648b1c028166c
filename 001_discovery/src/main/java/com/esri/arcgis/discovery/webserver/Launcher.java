package com.esri.arcgis.discovery.webserver;

import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;

import org.apache.catalina.startup.Tomcat;

/**
 * Starts the web server: embedded Tomcat on the port of the setting {@code arcgis.port} (8080 by
 * default; 0 takes a free one) with the web applications of the folder {@code arcgis.webapps}, each
 * from its own web.xml. Runs until the process ends.
 */
public class Launcher {
  public static Tomcat start() throws Exception {
    File webapps = new File(System.getProperty("arcgis.webapps", "webapps")).getAbsoluteFile();
    Tomcat tomcat = new Tomcat();
    tomcat.setBaseDir(PathFinder.getWebServerHomeDir(true));
    tomcat.setPort(Integer.getInteger("arcgis.port", 8080));
    tomcat.getHost().setAppBase(webapps.getPath());
    tomcat.addWebapp("/arcgis/admin", new File(webapps, "admin").getPath());
    tomcat.addWebapp("/arcgis/services", new File(webapps, "services").getPath());
    tomcat.start();
    return tomcat;
  }

  public static void main(String[] args) throws Exception {
    Tomcat tomcat = start();
    System.out.println("Listening on port " + tomcat.getConnector().getLocalPort());
    tomcat.getServer().await();
  }
}

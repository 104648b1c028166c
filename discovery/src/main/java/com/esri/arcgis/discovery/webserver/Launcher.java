package com.esri.arcgis.discovery.webserver;

import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;

import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Constants;
import org.apache.catalina.startup.ContextConfig;
import org.apache.catalina.startup.Tomcat;

/**
 * Starts the web server: embedded Tomcat on the port of the setting {@code arcgis.port} (8080 by
 * default; 0 takes a free one) with the web applications of the folder {@code arcgis.webapps}, each
 * from its own web.xml. Runs until the process ends.
 */
public class Launcher {
  public static Tomcat start() throws Exception {
    // The path is made absolute so it does not depend on Tomcat's base folder.
    File webapps = new File(System.getProperty("arcgis.webapps", "webapps")).getAbsoluteFile();
    Tomcat tomcat = new Tomcat();
    tomcat.setBaseDir(PathFinder.getWebServerHomeDir(true));
    // A value that is not a number falls back to 8080.
    tomcat.setPort(Integer.getInteger("arcgis.port", 8080));
    tomcat.getHost().setAppBase(webapps.getPath());
    addWebapp(tomcat, "/arcgis/admin", new File(webapps, "admin"));
    addWebapp(tomcat, "/arcgis/services", new File(webapps, "services"));
    tomcat.start();
    return tomcat;
  }

  /** A web application from its own web.xml only, without Tomcat's default and JSP servlets. */
  private static void addWebapp(Tomcat tomcat, String path, File docBase) {
    StandardContext context = new StandardContext();
    context.setPath(path);
    context.setDocBase(docBase.getPath());
    // The web applications see the launcher's classes, such as PathFinder.
    context.setParentClassLoader(Launcher.class.getClassLoader());
    context.addLifecycleListener(new Tomcat.FixContextListener());
    ContextConfig config = new ContextConfig();
    // Skipping conf/web.xml leaves out Tomcat's default and JSP servlets.
    config.setDefaultWebXml(Constants.NoDefaultWebXml);
    context.addLifecycleListener(config);
    tomcat.getHost().addChild(context);
  }

  public static void main(String[] args) throws Exception {
    Tomcat tomcat = start();
    System.out.println("Listening on port " + tomcat.getConnector().getLocalPort());
    // This blocks the main thread until the server is told to stop.
    tomcat.getServer().await();
  }
}

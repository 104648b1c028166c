package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.logging.LogConfig;

import java.io.File;
import java.nio.file.Files;

/** The admin tests' set-up: a fresh product home, and a new site on it with the super user psa. */
public final class TestSite {
  private TestSite() {
  }

  /** A new temporary folder as the product home, with the config store in its default place there. */
  public static File newHome(String prefix) throws Exception {
    File home = Files.createTempDirectory(prefix).toFile();
    System.setProperty("arcgis.home", home.getPath());
    System.clearProperty("arcgis.configstore");
    return home;
  }

  /** A fresh home with a new site on it. */
  public static File newHomeWithSite(String prefix) throws Exception {
    File home = newHome(prefix);
    createSite();
    return home;
  }

  public static WebServerState createSite() throws Exception {
    return createSite("http://here:6080/arcgis/admin", null);
  }

  public static WebServerState createSite(String adminURL, LogConfig logConfig) throws Exception {
    return SiteManager.getInstance().createNewSite(new User("psa", "secret1"), adminURL, null, null, null, logConfig);
  }
}

package com.esri.arcgis.discovery.util;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

/**
 * An RMI connector server over the platform MBean server. Its address is written to the file
 * {@link #ADDRESS_FILE} in the etc folder, where local clients find it.
 */
public class JMXServerController {
  public static final String ADDRESS_FILE = "nodeagent-jmx.url";
  private JMXConnectorServer server;
  private File addressFile;

  public void start(String etcDir) throws Exception {
    // The URL has no port, so RMI picks one. The full address is only known after start, which is
    // why the file is written afterwards.
    server = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL("service:jmx:rmi://localhost"),
        null, ManagementFactory.getPlatformMBeanServer());
    server.start();
    addressFile = new File(etcDir, ADDRESS_FILE);
    // The etc folder may not exist yet on a first run.
    addressFile.getParentFile().mkdirs();
    Files.write(addressFile.toPath(), server.getAddress().toString().getBytes(StandardCharsets.UTF_8));
  }

  public void stop() throws Exception {
    if (server != null) {
      server.stop();
      // The file goes with the server, so clients do not find an address that no longer answers.
      addressFile.delete();
    }
  }
}

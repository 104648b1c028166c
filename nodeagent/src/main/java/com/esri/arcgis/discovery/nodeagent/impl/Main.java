/*
 * Command-line entry of the node agent, which picks one of nine verbs from the first argument and
 * passes the remaining arguments on. "start" and "install" build a NodeAgent in this process.
 * Every other verb reads the running agent's JMX address from the etc directory, connects, and
 * calls the matching method on a NodeAgentMXBean proxy. The process exits 2 on a missing or
 * unknown verb, 1 on any exception (logged through StartupLogger), and 0 otherwise.
 */
package com.esri.arcgis.discovery.nodeagent.impl;

import com.esri.arcgis.discovery.nodeagent.NodeAgentMXBean;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.JMXServerController;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.management.JMX;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * The node agent's start. {@code start} runs the agent in this process until it is stopped and
 * {@code install} installs it here; the other verbs of {@link NodeAgentMXBean} go to the running
 * agent over JMX.
 */
public class Main {
  /**
   * Printed on stderr, with exit code 2, when the verb is missing or not in VERBS.
   */
  private static final String USAGE = "usage: Main start|install|stop|uninstall|uninstallForUpgrade|upgrade|cleanup"
      + " [name=value ...] | startPlugin NAME | stopPlugin NAME";
  /**
   * The only gate on the first argument: an unlisted verb never reaches NodeAgent or the JMX
   * connection. It must list every verb that main and sendToAgent handle.
   */
  private static final List<String> VERBS = Arrays.asList("start", "install", "stop", "uninstall",
      "uninstallForUpgrade", "upgrade", "cleanup", "startPlugin", "stopPlugin");

  public static String getProductHomeDir() {
    return PathFinder.getProductHomeDir();
  }

  public static String getEtcDir() {
    return PathFinder.getEtcDir(false);
  }

  public static String getDefaultLogHomeDir() {
    return PathFinder.getDefaultLogHomeDir();
  }

  public static String getPidsDir() {
    return PathFinder.getPidsDir(false);
  }

  /**
   * The system property nodeagent.observers overrides the default, which is the product home
   * followed by lib/observers.
   */
  public static String getObserversLibDir() {
    return System.getProperty("nodeagent.observers", getProductHomeDir() + File.separator + "lib" + File.separator + "observers");
  }

  public static String getPathToPkillFile() {
    return System.getProperty("nodeagent.pkill", "/usr/bin/pkill");
  }

  public static void main(String[] args) {
    if (args.length == 0 || !VERBS.contains(args[0])) {
      System.err.println(USAGE);
      System.exit(2);
    }
    // Drops the verb, so for "stopPlugin Foo" the array is ["Foo"].
    String[] rest = Arrays.copyOfRange(args, 1, args.length);
    try {
      if (args[0].equals("start")) {
        // Creates the observers directory, and any missing parents, before the agent starts.
        new File(getObserversLibDir()).mkdirs();
        new NodeAgent().start(rest);
        // Joining the current thread never returns on its own, so the process stays up until
        // something else ends the JVM. An interrupt raises InterruptedException, which the catch
        // turns into exit code 1.
        Thread.currentThread().join();
      } else if (args[0].equals("install")) {
        new NodeAgent().install(rest);
      } else {
        sendToAgent(args[0], rest);
      }
      // Reached right after install and sendToAgent; after start it is reached only if the join
      // above returns.
      System.exit(0);
    } catch (Exception e) {
      // Prefixes the verb to the message, so a failed stop logs as "stop: <message>".
      StartupLogger.error(args[0] + ": " + e.getMessage(), e);
      System.exit(1);
    }
  }

  private static void sendToAgent(String verb, String[] args) throws Exception {
    // The file JMXServerController.ADDRESS_FILE in the etc directory holds the service URL of the
    // running agent. If it cannot be read, the call fails and main exits 1.
    String address = FileUtil.readFileAsString(getEtcDir() + File.separator + JMXServerController.ADDRESS_FILE);
    // Trimmed so a trailing newline in the file does not break the URL; try-with-resources closes
    // the connector after the single call.
    try (JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL(address.trim()))) {
      NodeAgentMXBean agent = JMX.newMXBeanProxy(connector.getMBeanServerConnection(),
          NodeAgent.getNodeAgentObjectName(), NodeAgentMXBean.class);
      switch (verb) {
        case "stop" -> agent.stop(args);
        case "uninstall" -> agent.uninstall(args);
        case "uninstallForUpgrade" -> agent.uninstallForUpgrade(args);
        case "upgrade" -> agent.upgrade(args);
        case "cleanup" -> agent.cleanup(args);
        // Both plugin verbs take the plugin name as the first remaining argument; when no name is
        // given, args[0] throws and main exits 1.
        case "startPlugin" -> agent.startPlugin(args[0]);
        case "stopPlugin" -> agent.stopPlugin(args[0]);
        default -> throw new IllegalArgumentException(USAGE);
      }
    }
  }
}

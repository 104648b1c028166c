/*
 * Loads plugin classes named in one configuration section, keyed by each plugin's own name, and
 * drives their start, stop, install and uninstall calls. Plugins that report being periodic are
 * scheduled at a fixed rate on one daemon Timer, and the current TimerTask for each name is kept
 * so a restart or stop can cancel it. start() creates the timer and must come before start(name)
 * or stop(name) on a periodic plugin. The plugin map is a HashMap, so the bulk calls visit plugins
 * in no set order.
 */
package com.esri.arcgis.discovery.nodeagent.impl;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentLogCode;
import com.esri.arcgis.discovery.nodeagent.NodeAgentPeriodicTask;
import com.esri.arcgis.discovery.nodeagent.NodeAgentPlugin;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class PluginManager extends Manager {
  private NodeAgentContext context = null;
  /**
   * Keys come from getName(), not the class name, so two plugins that report the same name keep
   * only the one loaded last.
   */
  private Map<String, NodeAgentPlugin> plugins = new HashMap();
  /**
   * Holds at most one live TimerTask per plugin name.
   */
  private Map<String, TimerTask> tasks = new HashMap();
  private Timer timer = null;

  private Logger logger = null;
  private static final String[] STRINGS;

  public PluginManager(NodeAgentContext context) {
    int flag = Manager.a;
    this.context = context;
    this.logger = context.getLogger();
    if (NodeAgentException.a != 0) {
      flag++;
      Manager.a = flag;
    }
  }

  public void setContext(NodeAgentContext context)
  {
    this.context = context;
  }

  public void load() throws NodeAgentException {
    try {
      Map pluginsMap = load(STRINGS[2]);
      if (pluginsMap == null) return;

      for (String pluginClassName : (Set<String>) pluginsMap.keySet()) {
        Map pluginParams = (Map)pluginsMap.get(pluginClassName);
        Object pluginObject = null;
        try {
          pluginObject = Class.forName(pluginClassName).newInstance();
          if (!(pluginObject instanceof NodeAgentPlugin))
            throw new Exception(NodeAgentLogCode.INVALID_PLUGIN_CLASS
              .params(pluginClassName).message());
        } catch (Exception ex) {
          // Uses the same policy as observers: a bad custom entry is a warning and is skipped,
          // while a bad bundled entry aborts the load.
          if (Boolean.parseBoolean((String)pluginParams
            .get(NODE_AGENT_CUSTOM_PLUGIN)))
          {
            this.logger.log(Level.WARNING,
              NodeAgentLogCode.INVALID_PLUGIN_CLASS
              .params(pluginClassName), new String[0]);
            if (Manager.a == 0)
              continue;
          }
          throw new Exception(NodeAgentLogCode.INVALID_PLUGIN_CLASS
              .params(pluginClassName).message());
        }

        NodeAgentPlugin plugin = (NodeAgentPlugin)pluginObject;
        plugin.load(pluginParams, this.context);
        this.plugins.put(plugin.getName(), plugin);

        this.logger.debug(STRINGS[3] + plugin.getName() + STRINGS[4]);
        StartupLogger.sysout(STRINGS[3] + plugin.getName() + STRINGS[4]);
        if (Manager.a != 0)
          break;
      }
    } catch (Exception e) {
      throw new NodeAgentException(e);
    }
  }

  public void start() throws NodeAgentException
  {
    // A cancelled Timer cannot schedule again, so every bulk start builds a new one; marking it as
    // a daemon keeps its thread from holding the JVM open.
    if (this.timer != null) {
      this.timer.cancel();
    }
    this.timer = new Timer(STRINGS[0], true);

    for (String name : this.plugins.keySet()) {
      start(name);
      if (Manager.a != 0)
        break;
    }
  }

  public void start(String name) throws NodeAgentException
  {
    // A name that was never loaded gives null here and a NullPointerException on the next line.
    NodeAgentPlugin plugin = this.plugins.get(name);
    // The plugin is started before the type check, so a plugin marked periodic that is not a
    // NodeAgentPeriodicTask is already running when the exception is thrown.
    plugin.start();

    if (plugin.isPeriodicTask()) {
      if (!(plugin instanceof NodeAgentPeriodicTask)) {
        throw new RuntimeException(NodeAgentLogCode.PLUGIN_IS_NOT_PERIODIC_TASK
          .params(plugin.getName()).message());
      }

      // With an interval of 5, the period is 5 × 60 × 1000 = 300000 ms, and a delay of 0 makes the
      // first run immediate. scheduleAtFixedRate rejects a period of zero or less.
      NodeAgentPeriodicTask periodicTask = 
        (NodeAgentPeriodicTask)plugin;

      // The interval is configured in minutes.
      long delay = 0L; long period = plugin.getPeriodicInterval() * 60L * 1000L;
      // A timer task is scheduled once only, so each start schedules a fresh one that runs the plugin.
      TimerTask task = new TimerTask() {
        public void run() {
          periodicTask.run();
        }
      };
      // a plugin started again on the same timer runs on the fresh task alone
      TimerTask previous = this.tasks.put(name, task);
      if (previous != null)
        previous.cancel();
      // Fails if start() has never created the timer, or if stop() has cancelled it.
      this.timer.scheduleAtFixedRate(task, delay, period);
    }
  }

  public void stop() throws NodeAgentException
  {
    for (String name : this.plugins.keySet()) {
      stop(name);
      if (Manager.a != 0)
        break;
    }
    // The timer is cancelled only after every plugin has stopped; restarting then needs start(),
    // not start(name).
    if (this.timer != null)
      this.timer.cancel();
  }

  public void stop(String name) throws NodeAgentException
  {
    NodeAgentPlugin plugin = this.plugins.get(name);
    plugin.stop();
    if ((plugin.isPeriodicTask()) && 
      ((plugin instanceof NodeAgentPeriodicTask)))
    {
      NodeAgentPeriodicTask periodicTask = 
        (NodeAgentPeriodicTask)plugin;
      // Both the plugin's own cancel and the TimerTask are needed; removing the task also keeps a
      // later start from cancelling a stale entry.
      periodicTask.cancel();
      TimerTask task = this.tasks.remove(name);
      if (task != null)
        task.cancel();
    }
  }

  public void install() throws NodeAgentException
  {
    // Order follows the HashMap, and an exception from one plugin skips the rest.
    for (NodeAgentPlugin plugin : this.plugins.values()) {
      plugin.install();
      if (Manager.a != 0)
        break;
    }
  }

  public void uninstall() throws NodeAgentException
  {
    for (NodeAgentPlugin plugin : this.plugins.values()) {
      plugin.uninstall();
      if (Manager.a != 0)
        break;
    }
  }

  static
  {
    String[] decoded = new String[5];
    decoded[0] = unmask("");
    decoded[1] = unmask("");
    decoded[2] = unmask("");
    decoded[3] = unmask("");
    decoded[4] = unmask("");
    STRINGS = decoded;
  }

  // The string table is stored XOR-masked with a repeating five-value key.
  private static String unmask(String masked) {
    char[] chars = masked.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 111;
        break;
      case 1:
        key = 71;
        break;
      case 2:
        key = 17;
        break;
      case 3:
        key = 32;
        break;
      default:
        key = 50;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}

/*
 * Checks NodeAgent, PluginManager and ObserverManager together by loading recorder classes that
 * append "<simple name> <event>" to the shared events list and then comparing the order of those
 * entries. config builds an ordered map from class name to a custom flag. plugins and observers
 * wrap it in an anonymous manager and call load(). agent() wires observers O1 and O2 and a started
 * plugin A into one NodeAgent and clears the list. Tests that make the agent call System.exit run
 * inside exitBlocked.
 */
package com.esri.arcgis.discovery.nodeagent.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentObserver;
import com.esri.arcgis.discovery.nodeagent.NodeAgentPeriodicTask;
import com.esri.arcgis.discovery.nodeagent.NodeAgentPlugin;
import com.esri.arcgis.discovery.util.JMXServerController;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/**
 * The node agent's jobs as Main joins them. The agent's configuration file and XPath are blank
 * strings, so the managers here get their configuration map from the test instead of from
 * Manager.load(String); everything after that runs the agent's own code.
 */
public class NodeAgentTest {
  /**
   * Synchronized, so records made on any thread go through the list's lock; cleared before each
   * test.
   */
  static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

  @BeforeClass
  public static void productHome() throws Exception {
    // Sets arcgis.home to a fresh temp directory once, before any test builds an agent.
    System.setProperty("arcgis.home", Files.createTempDirectory("nodeagent").toString());
  }

  @Before
  public void clearEvents() {
    events.clear();
  }

  @Test
  public void startAndInstallStopWhereTheConfigurationNameIsBlank() {
    NodeAgent agent = new NodeAgent();
    NodeAgentException started = assertThrows("the observer configuration has no name to load", NodeAgentException.class,
        () -> agent.start(new String[0]));
    // The JMX address file is absent, so the failed start did not publish a connector address.
    assertFalse(new File(Main.getEtcDir(), JMXServerController.ADDRESS_FILE).exists());
    assertThrows("the observer configuration has no name to load", NodeAgentException.class,
        () -> agent.install(new String[0]));
    // Upgrade is run on a new agent that was never started.
    NodeAgentException upgraded = assertThrows("upgrade without start loads the observers as start does",
        NodeAgentException.class, () -> new NodeAgent().upgrade(new String[0]));
    // Upgrade wraps the failure: the cause it carries has the same message as the exception start
    // threw directly.
    assertEquals(started.getMessage(), upgraded.getCause().getMessage());
  }

  @Test
  public void onePluginStopsAndStartsByName() throws Exception {
    NodeAgent agent = new NodeAgent();
    agent.pluginManager = plugins(config(A.class, B.class));
    agent.pluginManager.start();
    // Clears A's and B's start records, so only the two calls by name are compared and B must stay
    // untouched.
    events.clear();
    agent.stopPlugin("A");
    agent.startPlugin("A");
    assertEquals(Arrays.asList("A stop", "A start"), events);
  }

  @Test
  public void periodicPluginsAreScheduledAndMustBePeriodicTasks() throws Exception {
    Periodic.ran = new CountDownLatch(1);
    PluginManager manager = plugins(config(Periodic.class));
    manager.start();
    assertTrue(Periodic.ran.await(5, TimeUnit.SECONDS));
    // NotATask says it is periodic but is no NodeAgentPeriodicTask, so start must fail with a
    // message naming the class.
    RuntimeException e = assertThrows("a periodic plugin that is no NodeAgentPeriodicTask is refused", RuntimeException.class,
        () -> plugins(config(NotATask.class)).start());
    assertTrue(e.getMessage(), e.getMessage().contains("NotATask"));
    manager.stop("Periodic");
    // Periodic.last is still the first manager's instance, because the NotATask manager loaded no
    // Periodic. After stop, cancel must report that there is nothing left to cancel.
    assertFalse("stop cancels the task", Periodic.last.cancel());
  }

  @Test
  public void aPeriodicPluginRunsAgainWhenStartedTwiceOrAfterStop() throws Exception {
    Periodic.ran = new CountDownLatch(1);
    PluginManager manager = plugins(config(Periodic.class));
    manager.start();
    // The second start comes while the task is already scheduled; the test only requires that a
    // later start runs it again.
    manager.start();
    manager.stop();
    // A new latch ensures that only a run after the restart can satisfy the await.
    Periodic.ran = new CountDownLatch(1);
    manager.start();
    assertTrue(Periodic.ran.await(5, TimeUnit.SECONDS));
    manager.stop();
  }

  @Test
  public void anInvalidClassIsSkippedOnlyInTheCustomConfiguration() throws Exception {
    Map<String, Map<String, String>> custom = config(A.class);
    // A class that cannot be found, flagged custom ("true"), must be skipped: both loads below
    // return without an exception.
    custom.put("no.such.Plugin", entry(true));
    plugins(custom);
    observers(custom);
    Map<String, Map<String, String>> builtIn = config(A.class);
    // The same class flagged built-in ("false") must make both managers' load throw
    // NodeAgentException.
    builtIn.put("no.such.Plugin", entry(false));
    assertThrows(NodeAgentException.class, () -> plugins(builtIn));
    assertThrows(NodeAgentException.class, () -> observers(builtIn));
  }

  @Test
  public void stopEndsWithinTheWaitTimeAndReachesEveryObserver() throws Throwable {
    NodeAgent agent = agent();
    long started = System.nanoTime();
    // The agent's exit request is refused, so the test JVM survives; exitBlocked also waits up to
    // 5 seconds for that request.
    exitBlocked(() -> agent.stop(new String[0]));
    // The whole stop, including that wait, must end within THREAD_KILL_WAIT_TIME seconds.
    assertTrue(System.nanoTime() - started < TimeUnit.SECONDS.toNanos(NodeAgent.THREAD_KILL_WAIT_TIME));
    // Before-hooks run in configuration order (O1, then O2), then the plugin stops, then
    // after-hooks run in reverse order.
    assertEquals(Arrays.asList("O1 beforeStop", "O2 beforeStop", "A stop", "O2 afterStop", "O1 afterStop"), events);
  }

  @Test
  public void uninstallStopsThenUninstallsPluginsBetweenTheObservers() throws Throwable {
    NodeAgent agent = agent();
    exitBlocked(() -> agent.uninstall(new String[0]));
    // subList(5) skips the five records that the stop part leaves, the same five the stop test
    // lists.
    assertEquals(Arrays.asList("O1 beforeUninstall", "O2 beforeUninstall", "A uninstall", "O2 afterUninstall",
        "O1 afterUninstall"), events.subList(5, events.size()));
  }

  private static NodeAgent agent() throws Exception {
    NodeAgent agent = new NodeAgent();
    agent.observerManager = observers(config(O1.class, O2.class));
    agent.pluginManager = plugins(config(A.class));
    agent.pluginManager.start();
    // Drops A's "start" record, so each test sees only what its own action records.
    events.clear();
    return agent;
  }

  /** Runs the action with System.exit refused, and waits for the agent's exit request. */
  @SuppressWarnings("removal")
  private static void exitBlocked(ThrowingRunnable action) throws Throwable {
    // Counted down by checkExit, which lets exitBlocked confirm that the agent asked to exit even
    // when the request comes from another thread.
    CountDownLatch exit = new CountDownLatch(1);
    SecurityManager previous = System.getSecurityManager();
    System.setSecurityManager(new SecurityManager() {
      // Allows every other permission, including the one the finally block needs to restore the
      // previous security manager.
      public void checkPermission(Permission perm) {
      }

      // Records the exit request and refuses it by throwing, so the JVM keeps running.
      public void checkExit(int status) {
        exit.countDown();
        throw new SecurityException("exit refused in the test");
      }
    });
    try {
      action.run();
      assertTrue(exit.await(5, TimeUnit.SECONDS));
    } finally {
      System.setSecurityManager(previous);
    }
  }

  private static Map<String, String> entry(boolean custom) {
    Map<String, String> params = new HashMap<String, String>();
    params.put(Manager.NODE_AGENT_CUSTOM_PLUGIN, String.valueOf(custom));
    return params;
  }

  private static Map<String, Map<String, String>> config(Class<?>... classes) {
    // A LinkedHashMap keeps the classes in the order given, which fixes the O1-before-O2 order the
    // event assertions depend on.
    Map<String, Map<String, String>> config = new LinkedHashMap<String, Map<String, String>>();
    for (Class<?> c : classes) {
      config.put(c.getName(), entry(false));
    }
    return config;
  }

  private static NodeAgentContext context() {
    return new NodeAgentContext(new HashMap<String, String>());
  }

  /**
   * The anonymous subclass returns the test's map for whatever tag load() asks for, so no
   * configuration file is read.
   */
  private static PluginManager plugins(Map<String, Map<String, String>> config) throws NodeAgentException {
    PluginManager manager = new PluginManager(context()) {
      public Map<String, Map<String, String>> load(String tag) {
        return config;
      }
    };
    manager.load();
    return manager;
  }

  private static ObserverManager observers(Map<String, Map<String, String>> config) throws NodeAgentException {
    ObserverManager manager = new ObserverManager(context()) {
      public Map<String, Map<String, String>> load(String tag) {
        return config;
      }
    };
    manager.load();
    return manager;
  }

  /**
   * Serves as both plugin and observer, so the same class can stand in either role.
   */
  public static class Recorder implements NodeAgentPlugin, NodeAgentObserver {
    public String getName() {
      // The simple class name becomes the prefix of each record, for example "A stop".
      return getClass().getSimpleName();
    }

    public void load(Map<String, String> properties, NodeAgentContext context) {
    }

    void record(String event) {
      events.add(getName() + " " + event);
    }

    public void install() {
      record("install");
    }

    public void start() {
      record("start");
    }

    public void stop() {
      record("stop");
    }

    public void uninstall() {
      record("uninstall");
    }

    /**
     * Returning false keeps recorder plugins from being scheduled as periodic tasks.
     */
    public boolean isPeriodicTask() {
      return false;
    }

    public long getPeriodicInterval() {
      return 0;
    }

    public boolean beforeStart() {
      record("beforeStart");
      return true;
    }

    public void afterStart() {
      record("afterStart");
    }

    public void beforeStop() {
      record("beforeStop");
    }

    public void afterStop() {
      record("afterStop");
    }

    public void beforeUninstall() {
      record("beforeUninstall");
    }

    public void afterUninstall() {
      record("afterUninstall");
    }

    public void upgrade() {
      record("upgrade");
    }
  }

  public static class A extends Recorder {
  }

  public static class B extends Recorder {
  }

  public static class O1 extends Recorder {
  }

  public static class O2 extends Recorder {
  }

  /**
   * Claims to be periodic while extending Recorder, which is not a NodeAgentPeriodicTask; the
   * manager must refuse it.
   */
  public static class NotATask extends Recorder {
    public boolean isPeriodicTask() {
      return true;
    }
  }

  public static class Periodic extends NodeAgentPeriodicTask implements NodeAgentPlugin {
    /**
     * Set to a new latch by each test before starting, and counted down on every run.
     */
    static CountDownLatch ran;
    /**
     * Set by load, so it points at the instance most recently loaded.
     */
    static Periodic last;

    public void run() {
      ran.countDown();
    }

    public String getName() {
      return "Periodic";
    }

    public void load(Map<String, String> properties, NodeAgentContext context) {
      last = this;
    }

    public void install() {
    }

    public void start() {
    }

    public void stop() {
    }

    public void uninstall() {
    }

    public boolean isPeriodicTask() {
      return true;
    }

    /**
     * Any positive value works here; the tests only wait for a first run.
     */
    public long getPeriodicInterval() {
      return 1;
    }
  }
}

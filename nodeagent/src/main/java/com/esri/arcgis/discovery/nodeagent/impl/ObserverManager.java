/*
 * Loads observer classes named in one configuration section, creates each by reflection and keeps
 * them in load order, then passes every lifecycle event to them. install, beforeStart, afterStart,
 * beforeStop, upgrade and beforeUninstall walk the observers from first to last, while afterStop
 * and afterUninstall walk from last to first. load must run before the lifecycle calls; until it
 * does, the deque is empty and those calls do nothing. On AWS, two known observers are moved to
 * the front when both are configured.
 */
package com.esri.arcgis.discovery.nodeagent.impl;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentLogCode;
import com.esri.arcgis.discovery.nodeagent.NodeAgentObserver;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ObserverManager extends Manager {
  public static final String LOG_SERVICE_OBSERVER = "com.esri.arcgis.discovery.admin.plugins.LogServiceObserver";
  public static final String EC2_STARTUP_OBSERVER = "com.esri.arcgis.discovery.startup.EC2StartupObserver";

  private NodeAgentContext context = null;
  /**
   * Holds observers in load order: load appends with addLast and the after-hooks use
   * descendingIterator to reverse that order.
   */
  private Deque<NodeAgentObserver> observers = new ArrayDeque();

  private Logger logger = null;
  private static final String[] STRINGS;

  /**
   * The logger is taken once here; setContext later changes the context passed to observers loaded
   * afterwards, but not the logger.
   */
  public ObserverManager(NodeAgentContext context) {
    this.context = context;
    this.logger = context.getLogger();
  }

  public void setContext(NodeAgentContext context) {
    this.context = context;
  }

  public void load() throws NodeAgentException {
    try {
      Map observersMap = load(STRINGS[0]);
      if (observersMap == null) return;

      Set names = orderedNames(observersMap);
      for (Iterator iterator = names.iterator(); iterator.hasNext(); ) { 
    	  String observerClassName = (String)iterator.next();
        if ((observerClassName == null) && (Manager.a == 0))
          continue;
        Map observerParams = (Map)observersMap.get(observerClassName);
        Object observerObject = null;
        try {
          // The class needs an accessible no-argument constructor; a missing class, a failed
          // construction or a wrong type all end in the catch below.
          observerObject = Class.forName(observerClassName).newInstance();
          if (!(observerObject instanceof NodeAgentObserver))
            throw new Exception(NodeAgentLogCode.INVALID_OBSERVER_CLASS
              .params(observerClassName).message());
        } catch (Exception ex) {
          // Entries from the custom file are logged as warnings and skipped, but a bad bundled
          // entry aborts the whole load and is wrapped in a NodeAgentException by the outer catch.
          // Observers loaded before the failure stay in the deque.
          if (Boolean.parseBoolean((String)observerParams
            .get(NODE_AGENT_CUSTOM_PLUGIN)))
          {
            this.logger.log(Level.WARNING,
              NodeAgentLogCode.INVALID_OBSERVER_CLASS
              .params(observerClassName), new String[0]);
            if (Manager.a == 0)
              continue;
          }
          throw new Exception(NodeAgentLogCode.INVALID_OBSERVER_CLASS
              .params(observerClassName).message());
        }

        NodeAgentObserver observer = (NodeAgentObserver)observerObject;
        // If an observer's own load throws, it is not added, and the rest of the list is not
        // loaded.
        observer.load(observerParams, this.context);
        this.observers.addLast(observer);
        StartupLogger.sysout(STRINGS[3] + observer.getName() + STRINGS[1]);
        if (Manager.a != 0)
          break;
      }
    }
    catch (Exception e) {
      throw new NodeAgentException(e);
    }
  }

  /**
   * Off AWS, or when either observer is missing, the keys come back in configuration order.
   * Otherwise the two go first and addAll skips them as duplicates, so [A, EC2, B, LOG] becomes
   * [LOG, EC2, A, B].
   */
  private Set<String> orderedNames(Map<String, Map<String, String>> observersMap)
  {
    Set names = observersMap.keySet();

    if (!NodeAgentContext.isRunningOnAWS())
      return names;

    if ((names.contains(LOG_SERVICE_OBSERVER)) && 
        (names.contains(EC2_STARTUP_OBSERVER)))
    {
        Set ret = new LinkedHashSet();
        ret.add(LOG_SERVICE_OBSERVER);
        ret.add(EC2_STARTUP_OBSERVER);
        ret.addAll(names);
        return ret;
    }
      	return names;
  }

  public void install()
    throws NodeAgentException
  {
    for (NodeAgentObserver observer : this.observers) {
      observer.install();
      if (Manager.a != 0)
        break;
    }
  }

  public boolean beforeStart() throws NodeAgentException {
    for (NodeAgentObserver observer : this.observers) {
      // The first observer that returns false stops the walk; later observers are not asked, and
      // the caller gets false.
      if (!(observer.beforeStart())) return false;
      if (Manager.a != 0)
        break;
    }
    return true;
  }

  public void afterStart() throws NodeAgentException {
    for (NodeAgentObserver observer : this.observers) {
      if (observer != null) {
        observer.afterStart();
      }
      if (Manager.a != 0)
        break;
    }
  }

  public void beforeStop() throws NodeAgentException {
    for (NodeAgentObserver observer : this.observers) {
      observer.beforeStop();
      if (Manager.a != 0)
        break;
    }
  }

  public void afterStop()
    throws NodeAgentException
  {
    // Each observer's afterStop is called one step after the iterator passes it, and the last one
    // is called after the loop. The net order is reversed, so observers loaded [A, B, C] stop C,
    // B, A. An exception ends the walk.
    Iterator itr = this.observers.descendingIterator();
    NodeAgentObserver prev = null;
    while (itr.hasNext()) {
      if (prev != null) {
        prev.afterStop();
      }
      prev = (NodeAgentObserver)itr.next();
      if (Manager.a != 0)
        break;
    }
    if (prev != null) {
      prev.afterStop();
    }
  }

  public void upgrade() throws NodeAgentException
  {
    for (NodeAgentObserver observer : this.observers) {
      observer.upgrade();
      if (Manager.a != 0)
        break;
    }
  }

  public void beforeUninstall()
    throws NodeAgentException
  {
    for (NodeAgentObserver observer : this.observers) {
      observer.beforeUninstall();
      if (Manager.a != 0)
        break;
    }
  }

  public void afterUninstall()
    throws NodeAgentException
  {
    // Uses the same reversed walk as afterStop, so the last observer loaded is the first to be
    // uninstalled.
    Iterator itr = this.observers.descendingIterator();
    NodeAgentObserver prev = null;

    while (itr.hasNext()) {
      if (prev != null) {
        prev.afterUninstall();
      }
      prev = (NodeAgentObserver)itr.next();
      if (Manager.a != 0)
        break;
    }
    if (prev != null) {
      prev.afterUninstall();
    }
  }

  static
  {
    String[] decoded = new String[4];
    decoded[0] = unmask("");
    decoded[1] = unmask("");
    decoded[2] = unmask("");
    decoded[3] = unmask("");
    STRINGS = decoded;
  }

  // The string table is stored XOR-masked with a repeating five-value key.
  private static String unmask(String masked) {
    char[] chars = masked.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 24;
        break;
      case 1:
        key = 104;
        break;
      case 2:
        key = 116;
        break;
      case 3:
        key = 35;
        break;
      default:
        key = 12;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}

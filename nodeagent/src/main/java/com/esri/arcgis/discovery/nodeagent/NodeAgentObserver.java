package com.esri.arcgis.discovery.nodeagent;

import java.util.Map;

public interface NodeAgentObserver {

  /**
   * Get custom service name
   *
   * @return observer name
   */
  public String getName();

  /**
   * Initialize observer
   *
   * @param properties the argument to observer
   * @param nodeAgentContext the context to node agent
   */
  public void load(Map<String, String> properties, NodeAgentContext nodeAgentContext)
      throws NodeAgentException;

  /** Install observer */
  public void install() throws NodeAgentException;

  /** Call before node agent start */
  public boolean beforeStart() throws NodeAgentException;

  /** Call after node agent start */
  public void afterStart() throws NodeAgentException;

  /** Call before node agent stop */
  public void beforeStop() throws NodeAgentException;

  /** Call after node agent stop */
  public void afterStop() throws NodeAgentException;

  /** Call before node agent uninstall */
  public void beforeUninstall() throws NodeAgentException;

  /** Call after node agent uninstall */
  public void afterUninstall() throws NodeAgentException;

  /** Call before node agent upgrade */
  public void upgrade() throws NodeAgentException;
}

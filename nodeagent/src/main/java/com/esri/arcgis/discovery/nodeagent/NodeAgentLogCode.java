/*
 * Maps each node agent log code to its number and to a message from the node agent's resource
 * bundle. Each constant wraps one LogCodeImpl built from its number and its own name, and value,
 * message and params all go to it.
 */
package com.esri.arcgis.discovery.nodeagent;

import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.impl.LogCodeImpl;

import java.util.ResourceBundle;

/**
 * Log codes and messages for the node agent
 */
public enum NodeAgentLogCode implements LogCode {
  RMI_CONNECTOR_FAILED_TO_START(8501),
  FAILED_TO_START_NODEAGENT(8502),
  UNABLE_TO_LOAD_NODEAGENT_CFG(8503),
  INVALID_OBSERVER_CLASS(8504),
  INVALID_PLUGIN_CLASS(8505),
  PLUGIN_IS_NOT_PERIODIC_TASK(8506),
  ;
  /**
   * Loaded once when the enum class initializes; if the bundle cannot be found, getBundle throws
   * and the class fails to initialize.
   */
  private static final ResourceBundle resourceBundle = ResourceBundle.getBundle("com.esri.arcgis.discovery.nodeagent.message");
  private LogCodeImpl logCode;

  NodeAgentLogCode(int value) {
    // The constant's name (for example "INVALID_PLUGIN_CLASS") is passed to LogCodeImpl with the
    // number; message() resolves it against the bundle.
    logCode = new LogCodeImpl(value, this.toString());
  }

  public int value() {
    return logCode.value();
  }

  public String message() {
    return logCode.message(resourceBundle);
  }

  public LogCode params(Object... params) {
    // The arguments go to this constant's one LogCodeImpl, and the constant itself is returned so
    // a call can be chained into message().
    logCode.params(params);
    return this;
  }
}

package com.esri.arcgis.discovery.admin;

/**
 * Whether a cluster, machine or service runs: the state it is configured to be in, or the one it
 * is seen in.
 */
public enum State {
  STARTED, STOPPED;
}

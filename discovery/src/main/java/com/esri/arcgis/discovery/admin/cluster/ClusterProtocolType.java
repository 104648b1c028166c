package com.esri.arcgis.discovery.admin.cluster;

/**
 * How the machines of a cluster talk to each other.
 */
public enum ClusterProtocolType {
  /**
   * These names are the JSON "type" values. Renaming one stops stored protocols from parsing.
   */
  TCP, UDP_MULTICAST;
}

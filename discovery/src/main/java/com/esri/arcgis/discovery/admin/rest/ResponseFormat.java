package com.esri.arcgis.discovery.admin.rest;

/**
 * The formats an admin REST response can take, named by the request's format parameter in any
 * case. INVALID stands for a format parameter that names none of the others.
 */
public enum ResponseFormat {
  /**
   * ClustersCollectionServlet switches on these values; any format it does not list, INVALID among
   * them, takes its HTML branch.
   */
  INVALID, HTML, PJSON, JSON, XML, EJB, FILE, RSS, ATOM, CSV;

  /** Read by the admin REST classes as a flag; it stays 0. */
  public static int controlFlag;

  /** Read and set by the admin REST classes as a counter; it stays 0. */
  public static int counter;
}

package com.esri.arcgis.discovery.admin.rest;

/**
 * The kinds of admin REST request, told apart by the first segment of the request path: WWW and
 * LOGIN by their names in any case, PUBLIC for the resources open to all, ADMIN_SERVLETS for the
 * rest, which the admin servlets handle.
 */
public enum AdminResourceType {
  /**
   * DispatcherServlet serves WWW requests itself, sends LOGIN on a configured site to a named
   * servlet, and forwards everything else to the default named servlet.
   */
  WWW, LOGIN, PUBLIC, ADMIN_SERVLETS
}

package com.esri.arcgis.discovery.admin.security;

/**
 * The roles that every site has without a file of its own. esriEveryone is every caller, signed in or
 * not: a permission that names it opens a folder or service to all (see
 * {@link com.esri.arcgis.discovery.security.manager.WebSecurityManager}).
 */
public enum SpecialRoles {
  /**
   * The only special role; every caller holds it, signed in or not.
   */
  esriEveryone
}

package com.esri.arcgis.discovery.admin.security;

/**
 * How the administrators of the site prove who they are, the "authenticationMode" of
 * {@code security/config.json}. Not set (null): with the site's own tokens.
 */
public enum AuthenticationMode {
  /** Through the web adaptor in front of the site; direct logins only as {@link SecurityConfig#isAllowDirectAccess()} says. */
  WEB_ADAPTOR_AUTHENTICATION,
  /** With tokens of the portal the site is federated with, besides the site's own. */
  ARCGIS_PORTAL_TOKEN
}

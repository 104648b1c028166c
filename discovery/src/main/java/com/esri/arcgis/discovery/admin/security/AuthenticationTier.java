package com.esri.arcgis.discovery.admin.security;

/**
 * Who authenticates the users of the site, the "authenticationTier" of {@code security/config.json}.
 * Not set (null): the site itself, with its users and tokens.
 */
public enum AuthenticationTier {
  /** The web adaptor, which passes the user on in an encrypted header or parameter. */
  WEB_ADAPTOR,
  /** The portal the site is federated with. */
  ARCGIS_PORTAL
}

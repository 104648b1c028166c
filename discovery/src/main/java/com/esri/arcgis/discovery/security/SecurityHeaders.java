package com.esri.arcgis.discovery.security;

/**
 * Names under which a web adaptor hands the site what it knows of the caller.
 */
public class SecurityHeaders {
  /** The user the web adaptor logged in, encrypted with the shared key (see {@link AESCryptographer}). */
  public static final String LOGGED_IN_USER = "X-Logged-In-User";
}

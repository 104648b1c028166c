package com.esri.arcgis.discovery.admin.util;

import javax.servlet.http.Cookie;

/**
 * Makes the cookies of the admin pages (token and privilege). Their path is the root, so that they
 * come back with every request to the admin pages, at any depth.
 */
public class CookieFactory {
  private static final String PATH = "/";

  /** A cookie the browser keeps for the given number of seconds. */
  public static Cookie createNewCookie(String name, String value, int maxAgeSeconds) {
    Cookie cookie = new Cookie(name, value);
    cookie.setPath(PATH);
    // A max age of 0 makes the browser delete the cookie at once. A negative one keeps it only
    // until the browser closes.
    cookie.setMaxAge(maxAgeSeconds);
    return cookie;
  }

  /** A cookie the browser keeps until it closes; a secure one is sent over HTTPS only. */
  public static Cookie createNewCookie(String name, String value, boolean secure) {
    Cookie cookie = new Cookie(name, value);
    cookie.setPath(PATH);
    cookie.setSecure(secure);
    return cookie;
  }
}

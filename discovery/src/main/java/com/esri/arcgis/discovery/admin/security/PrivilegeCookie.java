package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * The value of the cookie that remembers a logged-in user's privilege for a few minutes, so that the
 * roles need not be read on every request. The value is signed with the site's token key like a
 * token ({@link TokenManager}): {"username":..., "privilege":..., "expires":&lt;ms since 1970&gt;}, so
 * a client cannot raise its privilege by editing it.
 */
public class PrivilegeCookie {
  private static final String USERNAME = "username";
  private static final String PRIVILEGE = "privilege";
  private static final String EXPIRES = "expires";

  private final String username;
  private final Privilege privilege;
  private final long expires;

  /** @param expires when the cookie's privilege stops counting, in ms since 1970 */
  public PrivilegeCookie(String username, Privilege privilege, long expires) {
    this.username = username;
    this.privilege = privilege;
    this.expires = expires;
  }

  /**
   * The cookie of a value made by {@link #toString()}; null when the value is malformed, not signed
   * with the site's key, expired, or the key cannot be read.
   */
  public static PrivilegeCookie fromString(String value) {
    JSONObject payload;
    try {
      // unseal checks the signature against the site's key. A null result and an IOException are
      // both treated as no cookie.
      payload = TokenManager.unseal(value);
    } catch (IOException e) {
      return null;
    }
    // A payload without "expires" counts as 0 and so is already expired. The cookie stops counting
    // at the expiry instant itself.
    if (payload == null || System.currentTimeMillis() >= payload.optLong(EXPIRES, 0)) {
      return null;
    }
    try {
      // A missing field or a privilege name outside the enum gives null rather than an exception.
      return new PrivilegeCookie(payload.getString(USERNAME), Privilege.valueOf(payload.getString(PRIVILEGE)),
          payload.getLong(EXPIRES));
    } catch (IllegalArgumentException | org.json.JSONException e) {
      return null;
    }
  }

  public Privilege getPrivilege() {
    return privilege;
  }

  public String getUsername() {
    return username;
  }

  /**
   * The signed value for the cookie.
   *
   * @throws UncheckedIOException when the site's token key cannot be read or created
   */
  @Override
  public String toString() {
    JSONObject payload = new JSONObject();
    payload.put(USERNAME, username);
    payload.put(PRIVILEGE, privilege.name());
    payload.put(EXPIRES, expires);
    try {
      // Signing needs the site's key, so toString() can throw, string concatenation included.
      return TokenManager.seal(payload);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}

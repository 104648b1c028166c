package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONObject;

/** A token made by {@link TokenManager#generateToken(TokenParams)}. */
public class Token {
  private final String tokenString;
  /**
   * Milliseconds since 1970, the same value the signed payload holds as "expires".
   */
  private final long expires;

  /**
   * Package-private, so only classes of this package make tokens.
   */
  Token(String tokenString, long expires) {
    this.tokenString = tokenString;
    this.expires = expires;
  }

  /** The token as clients send it, in the {@code token} parameter. */
  public String getTokenString() {
    return tokenString;
  }

  /** The token as the token service answers it: {"token":..., "expires":&lt;ms since 1970&gt;}. */
  public JSONObject toJSON() {
    JSONObject json = new JSONObject();
    json.put("token", tokenString);
    json.put("expires", expires);
    return json;
  }
}

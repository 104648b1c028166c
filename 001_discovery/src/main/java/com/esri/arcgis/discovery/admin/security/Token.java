package com.esri.arcgis.discovery.admin.security;

/** A token made by {@link TokenManager#generateToken(TokenParams)}. */
public class Token {
  private final String tokenString;

  Token(String tokenString) {
    this.tokenString = tokenString;
  }

  /** The token as clients send it, in the {@code token} parameter. */
  public String getTokenString() {
    return tokenString;
  }
}

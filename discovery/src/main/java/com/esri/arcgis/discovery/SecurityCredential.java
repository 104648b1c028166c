package com.esri.arcgis.discovery;

import java.io.Serializable;

/**
 * The user a request runs for and that user's roles, passed on to the engine.
 */
public class SecurityCredential implements Serializable {
  private static final long serialVersionUID = 1L;

  private String username;
  /**
   * Both fields stay null until set; a credential set with no roles keeps null.
   */
  private String roles;

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  /** The user's roles as one string, as the security manager gives them. */
  public void setRoles(String roles) {
    this.roles = roles;
  }
}

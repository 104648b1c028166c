package com.esri.arcgis.discovery.admin.security;

/**
 * What a token is made for ({@link TokenManager#generateToken(TokenParams)}) and what a valid one
 * carried ({@link TokenManager#validateToken(String, RequestParams)}).
 * <ul>
 *   <li>username: the user the token stands for.</li>
 *   <li>client: the client the token is bound to, "referer:&lt;url&gt;" or "ip:&lt;address&gt;";
 *   or the kind alone ("referer" or "ip") with the url or address in id; null or "" for a token
 *   usable from anywhere. In a validated token it is the full form, or null.</li>
 *   <li>expires: when generating, the token's lifetime in minutes (null or "" for 60); in a
 *   validated token, the moment it expires, in milliseconds since 1970.</li>
 *   <li>id: the url or address of the client when client gives only its kind.</li>
 *   <li>privilege: in a validated token that carries one (a portal's), the user's
 *   privilege; null otherwise.</li>
 * </ul>
 */
public class TokenParams {
  private String username;
  private String client;
  /**
   * Text in both uses: minutes before generating, milliseconds since 1970 after validating.
   */
  private String expires;
  /**
   * generateToken reads it only when client holds no colon.
   */
  private String id;
  /**
   * generateToken never reads it; validateToken sets it from the token's "privilege".
   */
  private Privilege privilege;

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getClient() {
    return client;
  }

  public void setClient(String client) {
    this.client = client;
  }

  public String getExpires() {
    return expires;
  }

  public void setExpires(String expires) {
    this.expires = expires;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public Privilege getPrivilege() {
    return privilege;
  }

  public void setPrivilege(Privilege privilege) {
    this.privilege = privilege;
  }
}

package com.esri.arcgis.discovery.admin.security.portal;

import com.esri.arcgis.discovery.admin.security.InvalidTokenException;
import com.esri.arcgis.discovery.admin.security.RequestParams;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.TokenManager;
import com.esri.arcgis.discovery.admin.security.TokenParams;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;
import java.util.Base64;

/**
 * A stand-in for the portal that the site is federated with, a separate server of its own:
 * it only checks the portal's tokens, and nothing is sent to a portal.
 * <p>
 * The portal that the site is federated with, as a token manager: the portal's tokens have the
 * form of the site's ({@link TokenManager}) but are signed with the portal's key and carry the user's
 * privilege. The portal is the "portalProperties" of the security config:
 * {"portalUrl": ..., "tokenKey": "&lt;the portal's token key, Base64&gt;"}.
 */
public class ArcGISPortal extends TokenManager {
  private static final String TOKEN_KEY = "tokenKey";

  private ArcGISPortal(byte[] key) {
    super(key);
  }

  /** The portal of the config; null when it names no portal or the portal's key is not Base64. */
  public static ArcGISPortal getArcGISPortal(SecurityConfig config) {
    JSONObject properties = config == null ? null : config.getPortalProperties();
    // With no portal properties or no tokenKey, the site has no portal.
    String key = properties == null ? "" : properties.optString(TOKEN_KEY, "").trim();
    if (key.isEmpty()) {
      return null;
    }
    try {
      // Checked through TokenManager with this key, so portal tokens never use the site's key file
      // or token settings.
      return new ArcGISPortal(Base64.getDecoder().decode(key));
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  /**
   * Checks a portal token presented from the given referer (the site's URL) and returns what it
   * carried, the privilege among it.
   *
   * @throws InvalidTokenException for a token that is malformed, not the portal's, expired, made for
   *         another referer, or without a privilege
   */
  public TokenParams validateToken(String token, String referer) throws InvalidTokenException, IOException {
    // Only the referer is given, so a portal token bound to an ip never matches; one with no
    // client passes.
    RequestParams requestParams = new RequestParams();
    requestParams.setReferer(referer);
    TokenParams params = validateToken(token, requestParams);
    // The portal's tokens must name a privilege; a token without one is refused even when it is
    // genuine.
    if (params.getPrivilege() == null) {
      throw new InvalidTokenException("Invalid token: the portal gave no privilege.");
    }
    return params;
  }
}

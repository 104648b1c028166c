package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The site's security configuration, {@code security/config.json}:
 * <pre>
 * {"securityEnabled": false, "sslEnabled": false, "httpEnabled": true,
 *  "virtualDirsSecurityEnabled": false, "allowDirectAccess": false,
 *  "allowedAdminAccessIPs": "10\\.0\\.0\\..*,192\\.168\\.1\\.5" (patterns, comma-separated),
 *  "authenticationTier": "WEB_ADAPTOR"|"ARCGIS_PORTAL", "authenticationMode": "WEB_ADAPTOR_AUTHENTICATION"|"ARCGIS_PORTAL_TOKEN",
 *  "portalProperties": {...} (see ArcGISPortal), "roleStoreConfig": {"type": "BUILTIN"}}
 * </pre>
 * Every key may be left out; the values above are the defaults, and no tier, mode or portal. The
 * services web app reads other keys of the same file ("tokenServiceURL", "tokenRequired").
 */
public class SecurityConfig {
  private static final String SECURITY_ENABLED = "securityEnabled";
  private static final String SSL_ENABLED = "sslEnabled";
  private static final String HTTP_ENABLED = "httpEnabled";
  private static final String VIRTUAL_DIRS_SECURITY_ENABLED = "virtualDirsSecurityEnabled";
  private static final String ALLOW_DIRECT_ACCESS = "allowDirectAccess";
  private static final String ALLOWED_ADMIN_ACCESS_IPS = "allowedAdminAccessIPs";
  private static final String AUTHENTICATION_TIER = "authenticationTier";
  private static final String AUTHENTICATION_MODE = "authenticationMode";
  private static final String PORTAL_PROPERTIES = "portalProperties";
  private static final String ROLE_STORE_CONFIG = "roleStoreConfig";

  private boolean securityEnabled = false;
  private boolean sslEnabled = false;
  private boolean httpEnabled = true;
  private boolean virtualDirsSecurityEnabled = false;
  /**
   * Null means the key was never given. It reads as false, and toJSON writes false, so writing and
   * re-reading turns null into false.
   */
  private Boolean allowDirectAccess = null;
  private String[] allowedAdminAccessIPs = null;
  private AuthenticationTier authTier = null;
  private AuthenticationMode authMode = null;
  private JSONObject portalProperties = null;
  private IdentityStoreConfig roleStoreConfig = IdentityStoreConfig.fromJSONString("{}");

  public SecurityConfig() {
  }

  /**
   * The configuration of a JSON text: the keys it has, over the current configuration (or the
   * defaults when current is null). The current one is not changed.
   *
   * @throws org.json.JSONException for text that is not a JSON object, or a key of the wrong type
   * @throws IllegalArgumentException for a tier, mode or store type of an unknown name
   */
  public static SecurityConfig fromJSONString(String json, SecurityConfig current) {
    JSONObject object = new JSONObject(json);
    // Work on a copy so that the current configuration stays unchanged, even when a later key
    // throws partway through.
    SecurityConfig config = current == null ? new SecurityConfig() : current.copy();
    if (object.has(SECURITY_ENABLED)) {
      config.securityEnabled = object.getBoolean(SECURITY_ENABLED);
    }
    if (object.has(SSL_ENABLED)) {
      config.sslEnabled = object.getBoolean(SSL_ENABLED);
    }
    if (object.has(HTTP_ENABLED)) {
      config.httpEnabled = object.getBoolean(HTTP_ENABLED);
    }
    if (object.has(VIRTUAL_DIRS_SECURITY_ENABLED)) {
      config.virtualDirsSecurityEnabled = object.getBoolean(VIRTUAL_DIRS_SECURITY_ENABLED);
    }
    if (object.has(ALLOW_DIRECT_ACCESS)) {
      config.allowDirectAccess = object.getBoolean(ALLOW_DIRECT_ACCESS);
    }
    if (object.has(ALLOWED_ADMIN_ACCESS_IPS)) {
      // Blanks and empty pieces are dropped, so "" or ",," gives null, which allows any address.
      // For example, " a , ,b" gives ["a", "b"].
      config.allowedAdminAccessIPs = toPatterns(object.optString(ALLOWED_ADMIN_ACCESS_IPS, ""));
    }
    if (object.has(AUTHENTICATION_TIER)) {
      String tier = object.optString(AUTHENTICATION_TIER, "");
      // An empty name clears the tier. Any other name must match a constant exactly, case
      // included, or valueOf throws IllegalArgumentException.
      config.authTier = tier.isEmpty() ? null : AuthenticationTier.valueOf(tier);
    }
    if (object.has(AUTHENTICATION_MODE)) {
      String mode = object.optString(AUTHENTICATION_MODE, "");
      // As for the tier: empty clears the mode, and an unknown name throws.
      config.authMode = mode.isEmpty() ? null : AuthenticationMode.valueOf(mode);
    }
    if (object.has(PORTAL_PROPERTIES)) {
      // A value that is not an object, such as the null that toJSON writes for no portal, leaves
      // no portal.
      config.portalProperties = object.optJSONObject(PORTAL_PROPERTIES);
    }
    if (object.has(ROLE_STORE_CONFIG)) {
      // A value that is not an object throws here. Only the object's text is passed on.
      config.roleStoreConfig = IdentityStoreConfig.fromJSONString(object.getJSONObject(ROLE_STORE_CONFIG).toString());
    }
    return config;
  }

  /** Patterns (regular expressions) of the addresses and hosts that may use the admin API; null or empty for any. */
  public String[] getAllowedAdminAccessIPs() {
    return allowedAdminAccessIPs;
  }

  public void setAllowedAdminAccessIPs(String[] allowedAdminAccessIPs) {
    this.allowedAdminAccessIPs = allowedAdminAccessIPs;
  }

  /** Null when the site's own tokens are used. */
  public AuthenticationMode getAuthMode() {
    return authMode;
  }

  /** Null when the site itself authenticates its users. */
  public AuthenticationTier getAuthTier() {
    return authTier;
  }

  public void setAuthTier(AuthenticationTier authTier) {
    this.authTier = authTier;
  }

  public IdentityStoreConfig getRoleStoreConfig() {
    return roleStoreConfig;
  }

  /** Whether direct logins (not through the web adaptor) are allowed under web adaptor authentication. */
  public boolean isAllowDirectAccess() {
    return Boolean.TRUE.equals(allowDirectAccess);
  }

  /** @param allowDirectAccess null for not set, which is false */
  public void setAllowDirectAccess(Boolean allowDirectAccess) {
    this.allowDirectAccess = allowDirectAccess;
  }

  public boolean isHttpEnabled() {
    return httpEnabled;
  }

  public void setHttpEnabled(boolean httpEnabled) {
    this.httpEnabled = httpEnabled;
  }

  public boolean isSecurityEnabled() {
    return securityEnabled;
  }

  public void setIsSecurityEnabled(boolean securityEnabled) {
    this.securityEnabled = securityEnabled;
  }

  /** The portal the site is federated with (see ArcGISPortal); null for none. */
  public JSONObject getPortalProperties() {
    return portalProperties;
  }

  public void setPortalProperties(JSONObject portalProperties) {
    this.portalProperties = portalProperties;
  }

  /** The protocols the site is served over: HTTP, HTTP_AND_HTTPS or HTTPS. */
  public String getProtocol() {
    // Without SSL it is plain HTTP, whatever httpEnabled says. For example, sslEnabled=true with
    // httpEnabled=false gives HTTPS.
    if (!sslEnabled) {
      return "HTTP";
    }
    return httpEnabled ? "HTTP_AND_HTTPS" : "HTTPS";
  }

  public boolean isSslEnabled() {
    return sslEnabled;
  }

  public void setSslEnabled(boolean sslEnabled) {
    this.sslEnabled = sslEnabled;
  }

  public boolean isVirtualDirsSecurityEnabled() {
    return virtualDirsSecurityEnabled;
  }

  public void setVirtualDirsSecurityEnabled(boolean virtualDirsSecurityEnabled) {
    this.virtualDirsSecurityEnabled = virtualDirsSecurityEnabled;
  }

  /** The configuration in the form {@link #fromJSONString} reads; "" for no tier, mode or patterns, null for no portal. */
  public JSONObject toJSON() {
    JSONObject object = new JSONObject();
    object.put(SECURITY_ENABLED, securityEnabled);
    object.put(SSL_ENABLED, sslEnabled);
    object.put(HTTP_ENABLED, httpEnabled);
    object.put(VIRTUAL_DIRS_SECURITY_ENABLED, virtualDirsSecurityEnabled);
    object.put(ALLOW_DIRECT_ACCESS, isAllowDirectAccess());
    // This is the inverse of toPatterns, so a pattern cannot hold a comma: it would come back
    // split in two.
    object.put(ALLOWED_ADMIN_ACCESS_IPS, allowedAdminAccessIPs == null ? "" : String.join(",", allowedAdminAccessIPs));
    object.put(AUTHENTICATION_TIER, authTier == null ? "" : authTier.name());
    object.put(AUTHENTICATION_MODE, authMode == null ? "" : authMode.name());
    object.put(PORTAL_PROPERTIES, portalProperties == null ? JSONObject.NULL : portalProperties);
    // Only the store's type is written; fromJSONString reads it back from that.
    object.put(ROLE_STORE_CONFIG, Collections.singletonMap("type", roleStoreConfig.getType().name()));
    return object;
  }

  private SecurityConfig copy() {
    SecurityConfig copy = new SecurityConfig();
    copy.securityEnabled = securityEnabled;
    copy.sslEnabled = sslEnabled;
    copy.httpEnabled = httpEnabled;
    copy.virtualDirsSecurityEnabled = virtualDirsSecurityEnabled;
    copy.allowDirectAccess = allowDirectAccess;
    // The array is cloned so that setting patterns on the copy leaves the current configuration
    // alone. The portal object is copied through its text for the same reason.
    copy.allowedAdminAccessIPs = allowedAdminAccessIPs == null ? null : allowedAdminAccessIPs.clone();
    copy.authTier = authTier;
    copy.authMode = authMode;
    copy.portalProperties = portalProperties == null ? null : new JSONObject(portalProperties.toString());
    // The role store configuration is the same object in both.
    copy.roleStoreConfig = roleStoreConfig;
    return copy;
  }

  /** The patterns of a comma-separated text; null for none. */
  private static String[] toPatterns(String value) {
    List<String> patterns = new ArrayList<String>();
    for (String pattern : value.split(",")) {
      if (!pattern.trim().isEmpty()) {
        patterns.add(pattern.trim());
      }
    }
    // Null rather than an empty array, matching what a missing key gives.
    return patterns.isEmpty() ? null : patterns.toArray(new String[0]);
  }
}

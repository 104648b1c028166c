package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Makes and checks the site's tokens. A token is self-contained:
 * {@code base64url(payload) + "." + base64url(HMAC-SHA256(payload))}, where the payload is the JSON
 * {"username":..., "expires":&lt;ms since 1970&gt;, "client":"referer:&lt;url&gt;"|"ip:&lt;address&gt;"}
 * ("client" absent for a token usable from anywhere).
 * <p>
 * A token may also carry "privilege" (a {@link Privilege} name), as the tokens of a portal
 * do ({@link com.esri.arcgis.discovery.admin.security.portal.ArcGISPortal}); the site's own tokens
 * leave it out, their users' roles say it.
 * <p>
 * The key is the file {@code security/token-key} of the config store: 32 random bytes in Base64 on
 * one line. {@link #generateToken(TokenParams)} creates it with SecureRandom when it is missing; it is
 * read on every call, so a site laid down anew is seen at once. Without the file no token is valid.
 * A subclass may sign with a key of its own instead.
 * <p>
 * The site's tokens follow its token settings ({@link TokenManagerConfig}, read on every call): a
 * token asked for without an expiration holds for the short timeout (60 minutes when not set), and
 * none holds longer than the long timeout.
 */
public class TokenManager {
  /**
   * Relative to the config store folder, with the platform's separator.
   */
  static final String KEY_FILE = "security" + File.separator + "token-key";
  private static final String HMAC = "HmacSHA256";
  private static final long DEFAULT_MINUTES = 60;
  private static final String REFERER = "referer";
  private static final String IP = "ip";

  private static final TokenManager instance = new TokenManager();

  /** The key to sign with; null for the key file of the config store. */
  private final byte[] key;

  private TokenManager() {
    // Null makes every call read the key file again, so a new key is seen without a restart.
    this.key = null;
  }

  /** A token manager for tokens signed with the given key instead of the site's. */
  protected TokenManager(byte[] key) {
    // Copied, so later changes to the caller's array do not change the signing key.
    this.key = key.clone();
  }

  /** The site's token manager. */
  public static TokenManager getInstance() {
    return instance;
  }

  /**
   * A token for the params' user, bound to its client, valid for its expires minutes.
   *
   * @throws IllegalArgumentException for no username, a client of an unknown kind, or expires not a
   *         number of minutes
   * @throws IOException when the key cannot be read or created
   */
  public Token generateToken(TokenParams params) throws IOException {
    if (params.getUsername() == null || params.getUsername().isEmpty()) {
      throw new IllegalArgumentException("A token needs a username.");
    }
    String client = toClient(params.getClient(), params.getId());
    // A manager with a key of its own ignores the site's token settings: no short timeout (so 60
    // minutes) and no cap.
    TokenManagerConfig config = key != null ? new TokenManagerConfig() : readConfig();
    Long shortTimeout = config.getShortTimeout();
    // Blank expires takes the short timeout, else 60; "120" is 120 minutes. A non-number throws
    // NumberFormatException, an IllegalArgumentException. Zero or less makes a token that is
    // already expired.
    long minutes = params.getExpires() == null || params.getExpires().trim().isEmpty()
        ? (shortTimeout == null ? DEFAULT_MINUTES : shortTimeout) : Long.parseLong(params.getExpires().trim());
    // The cap also applies to the default: shortTimeout 120 with longTimeout 90 gives 90 minutes.
    if (config.getLongTimeout() != null) {
      minutes = Math.min(minutes, config.getLongTimeout());
    }

    JSONObject payload = new JSONObject();
    payload.put("username", params.getUsername());
    // Minutes to milliseconds: 60 minutes is 3,600,000 ms from now.
    payload.put("expires", System.currentTimeMillis() + minutes * 60000L);
    if (client != null) {
      payload.put("client", client);
    }
    // The expiry is read back from the payload, so the token's JSON and its signed text agree.
    return new Token(seal(key != null ? key : getOrCreateKey(), payload), payload.getLong("expires"));
  }

  /**
   * Checks a token's signature, expiry and client, and returns what it carried (username, client,
   * expires as ms since 1970, and privilege when the token has one).
   *
   * @throws ExpiredTokenException for a genuine token past its expiry
   * @throws InvalidTokenException for a malformed or forged token, or one presented by another client
   * @throws IOException when the key cannot be read
   */
  public TokenParams validateToken(String token, RequestParams requestParams)
      throws InvalidTokenException, IOException {
    // Validating never creates a key: with no key file this is null and every token is invalid.
    JSONObject payload = unseal(key != null ? key : readKey(), token);
    if (payload == null) {
      throw new InvalidTokenException("Invalid token.");
    }

    long expires = payload.optLong("expires", 0);
    // A token is dead from its exact expires millisecond on; a payload without "expires" reads as
    // 0 and is expired.
    if (System.currentTimeMillis() >= expires) {
      throw new ExpiredTokenException("Token expired.");
    }
    // Checked only after the signature and expiry, so a forged token is reported as invalid and a
    // genuine old one as expired.
    String client = payload.optString("client", null);
    if (client != null && !isSameClient(client, requestParams)) {
      throw new InvalidTokenException("Invalid token: it was made for another client.");
    }

    TokenParams params = new TokenParams();
    params.setUsername(payload.optString("username", null));
    params.setClient(client);
    params.setExpires(Long.toString(expires));
    // The name must match a Privilege constant exactly; an unknown one makes the whole token
    // invalid rather than being dropped.
    String privilege = payload.optString("privilege", null);
    if (privilege != null) {
      try {
        params.setPrivilege(Privilege.valueOf(privilege));
      } catch (IllegalArgumentException e) {
        throw new InvalidTokenException(e);
      }
    }
    return params;
  }

  /** {@code base64url(payload) + "." + base64url(signature)}, with the site's key (for PrivilegeCookie). */
  static String seal(JSONObject payload) throws IOException {
    // Creates the site's key when it is missing, like generateToken.
    return seal(getOrCreateKey(), payload);
  }

  /** The payload of a text sealed with the site's key; null when it is malformed or forged. */
  static JSONObject unseal(String sealed) throws IOException {
    return unseal(readKey(), sealed);
  }

  private static String seal(byte[] key, JSONObject payload) {
    Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
    String body = encoder.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
    return body + "." + encoder.encodeToString(sign(key, body));
  }

  /** Null for no key, a malformed text, or a signature made with another key. */
  private static JSONObject unseal(byte[] key, String sealed) {
    // Base64url text holds no '.', so the first dot always separates body from signature.
    int dot = sealed == null ? -1 : sealed.indexOf('.');
    if (key == null || dot < 0) {
      return null;
    }
    String body = sealed.substring(0, dot);
    try {
      byte[] signature = Base64.getUrlDecoder().decode(sealed.substring(dot + 1));
      // MessageDigest.isEqual does not stop at the first differing byte. The signature is checked
      // before the body is decoded, so a forged body is never parsed.
      if (!MessageDigest.isEqual(signature, sign(key, body))) {
        return null;
      }
      return new JSONObject(new String(Base64.getUrlDecoder().decode(body), StandardCharsets.UTF_8));
    } catch (IllegalArgumentException | org.json.JSONException e) {
      return null;
    }
  }

  /** "kind:value" from the params' client and id; null for a token usable from anywhere. */
  private static String toClient(String client, String id) {
    if (client == null || client.isEmpty()) {
      return null;
    }
    String full = client.contains(":") ? client : client + ":" + (id == null ? "" : id);
    String kind = full.substring(0, full.indexOf(':'));
    if (!kind.equals(REFERER) && !kind.equals(IP)) {
      throw new IllegalArgumentException("Unknown token client: " + client);
    }
    return full;
  }

  /**
   * A referer client matches a Referer equal to its url or under it (the url followed by "/"); an ip
   * client matches the request's remote address or the first address of X-Forwarded-For.
   */
  private static boolean isSameClient(String client, RequestParams request) {
    // A bound token never matches when there is no request to compare.
    if (request == null) {
      return false;
    }
    int colon = client.indexOf(':');
    String kind = client.substring(0, colon);
    String value = client.substring(colon + 1);
    if (kind.equals(REFERER)) {
      String referer = request.getReferer();
      return referer != null && !value.isEmpty()
          && (referer.equals(value) || referer.startsWith(value.endsWith("/") ? value : value + "/"));
    }
    if (kind.equals(IP)) {
      String forwarded = request.getxForwardedFor();
      String firstForwarded = forwarded == null ? null : forwarded.split(",")[0].trim();
      return value.equals(request.getRemoteIPAddr()) || value.equals(firstForwarded);
    }
    return false;
  }

  private static byte[] sign(byte[] key, String body) {
    try {
      Mac mac = Mac.getInstance(HMAC);
      mac.init(new SecretKeySpec(key, HMAC));
      // The body is Base64url text, so ASCII encodes it exactly.
      return mac.doFinal(body.getBytes(StandardCharsets.US_ASCII));
    } catch (GeneralSecurityException e) {
      // HmacSHA256 is part of every Java platform.
      throw new IllegalStateException(e);
    }
  }

  private static TokenManagerConfig readConfig() throws IOException {
    try {
      return new ConfigStore(new File(PathFinder.getConfigStoreDir())).getTokenManagerConfig();
    } catch (AdminException e) {
      // Callers here handle only IOException.
      throw new IOException(e.getMessage(), e);
    }
  }

  private static Path keyPath() {
    return new File(PathFinder.getConfigStoreDir(), KEY_FILE).toPath();
  }

  /** The site's key, or null when the config store has none. */
  private static byte[] readKey() throws IOException {
    Path path = keyPath();
    if (!Files.isRegularFile(path)) {
      return null;
    }
    // Trimmed, so a trailing newline in the file does not break decoding.
    String text = new String(Files.readAllBytes(path), StandardCharsets.US_ASCII).trim();
    try {
      byte[] key = Base64.getDecoder().decode(text);
      // An empty file decodes to no bytes and is reported like text that is not Base64.
      if (key.length > 0) {
        return key;
      }
    } catch (IllegalArgumentException e) {
      // reported below
    }
    throw new IOException("The token key is not Base64: " + path);
  }

  /**
   * Synchronized and read again inside the lock, so two threads of this process do not create two
   * different keys.
   */
  private static synchronized byte[] getOrCreateKey() throws IOException {
    byte[] key = readKey();
    if (key != null) {
      return key;
    }
    // 32 bytes, 256 bits, the size of an HMAC-SHA256 output.
    key = new byte[32];
    new SecureRandom().nextBytes(key);
    Path path = keyPath();
    Files.createDirectories(path.getParent());
    // Written aside and moved in, so a reader never sees a half-written key.
    Path temp = Files.createTempFile(path.getParent(), "token-key", ".tmp");
    Files.write(temp, Base64.getEncoder().encode(key));
    // ATOMIC_MOVE throws AtomicMoveNotSupportedException on a file system that cannot move
    // atomically.
    Files.move(temp, path, StandardCopyOption.ATOMIC_MOVE);
    return key;
  }
}

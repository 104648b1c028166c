package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * A user of the site. The store keeps it in {@code security/users/&lt;username&gt;.json}:
 * {"username", "password" (salted hash), "fullname", "email", "description", "secretQuestion",
 * "secretAnswer", "roles":[...]}. The hash is {@code pbkdf2-sha256:<iterations>:<salt>:<hash>}
 * (PBKDF2 with HmacSHA256, salt and hash in Base64).
 */
public class User {
  static final String USERNAME = "username";
  static final String PASSWORD = "password";
  private static final String FULLNAME = "fullname";
  private static final String EMAIL = "email";
  private static final String DESCRIPTION = "description";
  private static final String SECRET_QUESTION = "secretQuestion";
  private static final String SECRET_ANSWER = "secretAnswer";

  private static final String HASH_SCHEME = "pbkdf2-sha256";
  private static final String PBKDF2 = "PBKDF2WithHmacSHA256";
  /**
   * Every hash stores its own iteration count, so changing this leaves older hashes checkable.
   */
  private static final int ITERATIONS = 10000;
  private static final int SALT_BYTES = 16;
  /**
   * 256 bits make a 32-byte hash.
   */
  private static final int HASH_BITS = 256;

  private final String username;
  /** As given, in clear; null when not given. */
  private String password;
  /** The salted hash read from the store; null when not read from there. */
  private String passwordHash;
  private String fullname;
  private String email;
  private String description;
  private String secretQuestion;
  private String secretAnswer;
  /** Set for the primary site administrator only (see ConfigStore.getSuperUser). */
  private boolean disabled;

  public User(String username) {
    this.username = username;
  }

  public User(String username, String password) {
    this.username = username;
    this.password = password;
  }

  /**
   * @param clearPassword true when the JSON's password is in clear (a user posted to the admin API),
   *        false when it is the salted hash (a user file of the store)
   * @throws org.json.JSONException for text that is not a JSON object with a username
   */
  public static User fromJSONString(String json, boolean clearPassword) {
    JSONObject object = new JSONObject(json);
    // getString throws for JSON without a username, so no user is read without one.
    User user = new User(object.getString(USERNAME));
    // Only one of password and passwordHash is set here, chosen by clearPassword.
    String password = object.optString(PASSWORD, null);
    if (clearPassword) {
      user.password = password;
    } else {
      user.passwordHash = password;
    }
    user.fullname = object.optString(FULLNAME, null);
    user.email = object.optString(EMAIL, null);
    user.description = object.optString(DESCRIPTION, null);
    user.secretQuestion = object.optString(SECRET_QUESTION, null);
    user.secretAnswer = object.optString(SECRET_ANSWER, null);
    return user;
  }

  public String getUsername() {
    return username;
  }

  /** Whether the account may not log in; only the primary site administrator's can be disabled. */
  public boolean isDisabled() {
    return disabled;
  }

  public void setDisabled(boolean disabled) {
    this.disabled = disabled;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public void setFullname(String fullname) {
    this.fullname = fullname;
  }

  public void setSecretAnswer(String secretAnswer) {
    this.secretAnswer = secretAnswer;
  }

  public void setSecretQuestion(String secretQuestion) {
    this.secretQuestion = secretQuestion;
  }

  /**
   * The user as its store file keeps it, without roles: a clear password is hashed with a new salt,
   * else the stored hash is kept; null fields are left out.
   */
  JSONObject toStoreJSON() {
    JSONObject object = new JSONObject();
    object.put(USERNAME, username);
    // A clear password wins over the stored hash and is hashed with a new salt on every call, so
    // two calls give different text for the same password.
    object.putOpt(PASSWORD, password != null ? hash(password) : passwordHash);
    object.putOpt(FULLNAME, fullname);
    object.putOpt(EMAIL, email);
    object.putOpt(DESCRIPTION, description);
    object.putOpt(SECRET_QUESTION, secretQuestion);
    object.putOpt(SECRET_ANSWER, secretAnswer);
    return object;
  }

  /** The user as the admin API lists it: without the password and the secret answer. */
  public JSONObject toJSON() {
    // Built from the store form, so a clear password is still hashed, at full PBKDF2 cost, before
    // it is removed.
    JSONObject object = toStoreJSON();
    object.remove(PASSWORD);
    object.remove(SECRET_ANSWER);
    return object;
  }

  /** Whether a password was given in clear. */
  boolean hasPassword() {
    return password != null;
  }

  /** A salted hash of a password, in the form the user files keep. */
  static String hash(String password) {
    byte[] salt = new byte[SALT_BYTES];
    // A new 16-byte salt for every hash.
    new SecureRandom().nextBytes(salt);
    Base64.Encoder encoder = Base64.getEncoder();
    // The result looks like "pbkdf2-sha256:10000:<24 Base64 chars>:<44 Base64 chars>"; standard
    // Base64 holds no ':', so the four parts always split apart.
    return HASH_SCHEME + ":" + ITERATIONS + ":" + encoder.encodeToString(salt) + ":"
        + encoder.encodeToString(pbkdf2(password, salt, ITERATIONS));
  }

  /** Whether a password matches a salted hash of {@link #hash(String)}; false for a malformed hash. */
  static boolean matches(String password, String hash) {
    if (password == null || hash == null) {
      return false;
    }
    String[] parts = hash.split(":");
    if (parts.length != 4 || !parts[0].equals(HASH_SCHEME)) {
      return false;
    }
    try {
      int iterations = Integer.parseInt(parts[1]);
      byte[] salt = Base64.getDecoder().decode(parts[2]);
      byte[] expected = Base64.getDecoder().decode(parts[3]);
      // The iteration count comes from the hash itself; a count of 0 or less is rejected before
      // PBKDF2 runs.
      return iterations > 0 && MessageDigest.isEqual(expected, pbkdf2(password, salt, iterations));
    } catch (IllegalArgumentException e) {
      return false;
    }
  }

  private static byte[] pbkdf2(String password, byte[] salt, int iterations) {
    PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, HASH_BITS);
    try {
      return SecretKeyFactory.getInstance(PBKDF2).generateSecret(spec).getEncoded();
    } catch (GeneralSecurityException e) {
      // PBKDF2WithHmacSHA256 is part of every Java platform.
      throw new IllegalStateException(e);
    } finally {
      // Clears the spec's copy of the password even when hashing fails.
      spec.clearPassword();
    }
  }
}

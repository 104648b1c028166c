package com.esri.arcgis.discovery.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts what a web adaptor encrypts with the key it shares with the site, and encrypts the
 * site's secrets with the site's key (KeyUtil) in the same format. The encrypted text is
 * Base64 of a 16-byte IV followed by the AES/CBC/PKCS5Padding cipher text of the UTF-8 plain text;
 * the AES key is the first 16 bytes of the SHA-256 hash of the shared key (UTF-8).
 */
public class AESCryptographer {
  private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
  private static final int IV_LENGTH = 16;

  private final SecretKeySpec key;

  public AESCryptographer(String sharedKey) throws GeneralSecurityException {
    byte[] hash = MessageDigest.getInstance("SHA-256").digest(sharedKey.getBytes(StandardCharsets.UTF_8));
    // Keeps the first 16 of the 32 digest bytes, which gives an AES-128 key.
    this.key = new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
  }

  /**
   * @throws GeneralSecurityException when the text was not encrypted with this key
   * @throws IllegalArgumentException when the text is not Base64
   */
  public String decrypt(String encrypted) throws GeneralSecurityException {
    // Surrounding whitespace is trimmed, but the basic decoder still rejects line breaks inside
    // the text.
    byte[] data = Base64.getDecoder().decode(encrypted.trim());
    // At least one byte must follow the IV. Padded cipher text comes in 16-byte blocks, so 17 to
    // 31 bytes pass this check, and doFinal then throws.
    if (data.length <= IV_LENGTH) {
      throw new GeneralSecurityException("The encrypted text is too short.");
    }
    Cipher cipher = Cipher.getInstance(TRANSFORMATION);
    cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, IV_LENGTH));
    return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
  }

  /** Encrypts in the format {@link #decrypt} reads, with a random IV. */
  public String encrypt(String plain) throws GeneralSecurityException {
    byte[] iv = new byte[IV_LENGTH];
    // A fresh IV each time, so the same plain text never encrypts to the same text twice.
    new SecureRandom().nextBytes(iv);
    Cipher cipher = Cipher.getInstance(TRANSFORMATION);
    cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
    byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
    // copyOf fills the rest with zeros, and the cipher text is then copied over them. "abc" gives
    // 16 + 16 = 32 bytes, or 44 Base64 characters.
    byte[] data = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
    System.arraycopy(encrypted, 0, data, IV_LENGTH, encrypted.length);
    return Base64.getEncoder().encodeToString(data);
  }
}

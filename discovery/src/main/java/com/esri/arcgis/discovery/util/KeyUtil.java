package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.security.AESCryptographer;

import java.io.File;
import java.security.GeneralSecurityException;

/**
 * Encrypts the site's secrets with the site's key, the {@code siteKey} of the config store's
 * {@code site.json}, in the format of {@link AESCryptographer}. A marked text starts with
 * {@value #MARK}, so that it can be told from plain text where either may be stored.
 */
public class KeyUtil {
  public static final String MARK = "{crypt}";

  private KeyUtil() {
  }

  /**
   * @param marked whether the text comes back marked as encrypted
   * @throws GeneralSecurityException when there is no site key, or it cannot encrypt
   */
  public static String encryptKey(String text, boolean marked) throws GeneralSecurityException {
    // The mark sits outside the cipher text and is never encrypted.
    return (marked ? MARK : "") + siteCryptographer().encrypt(text);
  }

  /**
   * Decrypts what {@link #encryptKey} made, marked or not.
   *
   * @throws GeneralSecurityException when it was not encrypted with the site's key
   * @throws IllegalArgumentException when it is not Base64
   */
  public static String decryptKey(String text) throws GeneralSecurityException {
    // The mark is stripped only when present, so unmarked cipher text is decrypted as it is.
    return siteCryptographer().decrypt(isEncrypted(text) ? text.substring(MARK.length()) : text);
  }

  /** Whether the text is marked as encrypted. */
  public static boolean isEncrypted(String text) {
    // Any text that happens to begin with the mark counts as encrypted.
    return text.startsWith(MARK);
  }

  private static AESCryptographer siteCryptographer() throws GeneralSecurityException {
    String siteKey;
    try {
      // Each call builds a new ConfigStore for the current store folder, so a moved store is
      // followed.
      siteKey = new ConfigStore(new File(PathFinder.getConfigStoreDir())).getSiteKey();
    } catch (AdminException e) {
      // The wrapping leaves callers with one checked exception type.
      throw new GeneralSecurityException(e.getMessage(), e);
    }
    // An empty key is refused before a cipher is built from it.
    if (siteKey.isEmpty()) {
      throw new GeneralSecurityException("The site has no key.");
    }
    return new AESCryptographer(siteKey);
  }
}

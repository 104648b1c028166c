package com.esri.arcgis.discovery.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;

/**
 * An RSA key pair handed in by an administrator. Each key is given either in PEM (a private key in
 * PKCS#8, a public key in X.509 SubjectPublicKeyInfo) or as the hexadecimal digits of the same DER
 * bytes. What is encrypted with the public key comes out as hexadecimal digits.
 */
public class RSACrypto {
  private static final String RSA = "RSA";
  private static final String PEM_BEGIN = "-----BEGIN";
  /**
   * With PKCS#1 v1.5 padding, a text can be at most the key's size in bytes minus 11 bytes of
   * UTF-8: 245 bytes for a 2048-bit key.
   */
  private static final String CIPHER = "RSA/ECB/PKCS1Padding";

  private final PrivateKey privateKey;
  private final PublicKey publicKey;

  /** @throws GeneralSecurityException when a key is not an RSA key in one of those forms */
  public RSACrypto(String privateKey, String publicKey) throws GeneralSecurityException {
    KeyFactory factory = KeyFactory.getInstance(RSA);
    // A PKCS#1 private key ("BEGIN RSA PRIVATE KEY") decodes, but this spec rejects it with
    // InvalidKeySpecException.
    this.privateKey = factory.generatePrivate(new PKCS8EncodedKeySpec(toDER(privateKey)));
    this.publicKey = factory.generatePublic(new X509EncodedKeySpec(toDER(publicKey)));
  }

  /**
   * Encrypts a text with the public key (RSA with PKCS#1 v1.5 padding), so that only the holder of
   * the private key reads it.
   *
   * @return the cipher text in hexadecimal digits
   * @throws GeneralSecurityException when the text is too long for the key
   */
  public String encrypt(String text) throws GeneralSecurityException {
    // A new Cipher on each call, as a Cipher must not be shared between threads.
    Cipher cipher = Cipher.getInstance(CIPHER);
    cipher.init(Cipher.ENCRYPT_MODE, publicKey);
    // Two lowercase digits per byte, so a 2048-bit key gives 512 digits.
    return HexFormat.of().formatHex(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
  }

  private static byte[] toDER(String key) throws GeneralSecurityException {
    String text = key.trim();
    try {
      if (text.startsWith(PEM_BEGIN)) {
        StringBuilder base64 = new StringBuilder();
        // Every line starting with "-----" is dropped, headers and footers alike. Trimming removes
        // stray spaces, which the basic decoder rejects.
        for (String line : text.split("\\r?\\n")) {
          if (!line.startsWith("-----")) {
            base64.append(line.trim());
          }
        }
        return Base64.getDecoder().decode(base64.toString());
      }
      // The hexadecimal form has no separators and no prefix.
      if (text.length() % 2 != 0) {
        throw new GeneralSecurityException("A key in hexadecimal has an even number of digits.");
      }
      byte[] der = new byte[text.length() / 2];
      for (int i = 0; i < der.length; i++) {
        // "82" parses as 130, and the cast keeps the low eight bits, giving byte -126.
        der[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
      }
      return der;
    } catch (IllegalArgumentException e) {
      throw new GeneralSecurityException("The key is neither PEM nor hexadecimal.", e);
    }
  }
}

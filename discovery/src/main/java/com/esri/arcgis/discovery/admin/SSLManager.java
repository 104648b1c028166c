package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfigurator;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.system.handlers.RestConfigManager;
import com.esri.arcgis.discovery.admin.system.handlers.SoapConfigManager;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.TomcatUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;

import javax.security.auth.x500.X500Principal;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The SSL certificates of each machine, in a Java keystore under the product home:
 * {@code ssl/<machine>/keystore.jks}, with its password, made at random with the keystore, in
 * {@code ssl/<machine>/keystore.password} (readable by the server's user only). A server
 * certificate is a key entry, a CA certificate a trusted certificate entry. The certificate made
 * when a machine is registered has the alias {@value #DEFAULT_ALIAS} and cannot be removed.
 */
public class SSLManager {
  public static final String DEFAULT_ALIAS = "selfsignedcertificate";
  private static final String SSL_HOME = "ssl";
  private static final String KEYSTORE_FILE = "keystore.jks";
  private static final String PASSWORD_FILE = "keystore.password";
  private static final String KEYSTORE_TYPE = "JKS";
  private static final String DEFAULT_KEY_ALGORITHM = "RSA";
  private static final int DEFAULT_KEY_SIZE = 2048;
  private static final int DEFAULT_VALIDITY_DAYS = 365;
  /**
   * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000. The value is a long, so days times
   * this cannot overflow int: 365 days give 31,536,000,000.
   */
  private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

  private SSLManager() {
  }

  /** The folder of a machine's keystore. */
  public static File getKeystoreDir(String machineName) {
    // Nothing is created here; password() makes the folder the first time.
    return new File(new File(PathFinder.getProductHomeDir(), SSL_HOME), machineName);
  }

  /**
   * Makes a key pair and a self-signed certificate for it.
   *
   * @param alias the entry's alias; null for {@value #DEFAULT_ALIAS}
   * @param keyAlgorithm null for RSA
   * @param keySize -1 for 2048 bits
   * @param provider the security provider that makes the key pair and signs the certificate (with
   *        SHA256 and the key's algorithm); null for the default
   * @param distinguishedName such as {@code CN=host, O=Org}; null or empty for {@code CN=<machine>}
   * @param validityDays -1 for 365
   * @param webServerCertificate whether the machine's web server is to use it from now on
   * @param password not used: the entry is kept with the keystore's password
   * @throws AdminException when the alias is taken, or a value is not valid
   */
  public static void generateCertificate(String alias, String keyAlgorithm, int keySize, String provider,
      String distinguishedName, int validityDays, ServerMachine machine, boolean webServerCertificate, String password)
      throws AdminException {
    // Only null means the default alias; an empty alias is used as it is.
    String entry = alias != null ? alias : DEFAULT_ALIAS;
    KeyStore keystore = load(machine);
    try {
      // Checked before the key is generated; a taken alias is never overwritten.
      if (keystore.containsAlias(entry)) {
        throw new AdminException("A certificate of alias '" + entry + "' exists already.");
      }
      String algorithm = keyAlgorithm != null ? keyAlgorithm : DEFAULT_KEY_ALGORITHM;
      // A named provider that is not installed throws NoSuchProviderException, which is reported
      // below as an invalid value.
      KeyPairGenerator generator = provider != null ? KeyPairGenerator.getInstance(algorithm, provider)
          : KeyPairGenerator.getInstance(algorithm);
      // Zero or any negative size falls back to 2048, not only -1.
      generator.initialize(keySize > 0 ? keySize : DEFAULT_KEY_SIZE, new SecureRandom());
      KeyPair pair = generator.generateKeyPair();
      // X500Principal parses and checks the name. A malformed name throws
      // IllegalArgumentException, which is caught below.
      X500Name name = X500Name.getInstance(new X500Principal(distinguishedName == null || distinguishedName.isEmpty()
          ? "CN=" + machine.getMachineName() : distinguishedName).getEncoded());
      Date from = new Date();
      // Any non-positive number of days means 365: the end is then the start plus 365 × 86,400,000
      // ms.
      Date until = new Date(from.getTime() + (validityDays > 0 ? validityDays : DEFAULT_VALIDITY_DAYS) * DAY_MILLIS);
      // Issuer and subject are the same name, which makes the certificate self-signed. The serial
      // is a random non-negative 64-bit number.
      JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name,
          new BigInteger(64, new SecureRandom()), from, until, name, pair.getPublic());
      // EC keys sign with SHA256withECDSA; any other algorithm is appended as named, such as
      // SHA256withRSA.
      JcaContentSignerBuilder signer = new JcaContentSignerBuilder(
          "SHA256with" + (algorithm.equalsIgnoreCase("EC") ? "ECDSA" : algorithm));
      if (provider != null) {
        signer.setProvider(provider);
      }
      X509Certificate certificate = new JcaX509CertificateConverter()
          .getCertificate(builder.build(signer.build(pair.getPrivate())));
      // password(machine) makes the password file the first time, so the first entry made fixes
      // the keystore's password.
      keystore.setKeyEntry(entry, pair.getPrivate(), password(machine), new Certificate[] {certificate});
    } catch (GeneralSecurityException | OperatorCreationException | IllegalArgumentException e) {
      throw new AdminException("Cannot make the certificate: " + e.getMessage(), e);
    }
    // Written only after the entry is in place; a failure above leaves the file unchanged.
    save(machine, keystore);
    // The keystore is saved before the machine's config names the alias, so the config never names
    // an entry the file lacks.
    if (webServerCertificate) {
      ServerMachineManager machines = SiteManager.getInstance().getServerMachineManager();
      ServerMachineConfig config = machines.getServerMachineConfig(machine.getMachineName());
      config.setWebServerCertificateAlias(entry);
      machines.editServerMachine(machine, config);
    }
  }

  /**
   * Sets whether the machine's web server serves HTTPS.
   *
   * @throws AdminException when there is no such machine
   */
  public static void enableSSL(boolean enable, ServerMachine machine) throws AdminException {
    SiteManager.getInstance().getServerMachineManager().setSSLEnabled(machine.getMachineName(), enable);
  }

  /**
   * Imports the certificates of a file (DER or PEM): as the signed chain of the key entry of that
   * alias, when there is one and the chain is for its key; else as a trusted CA certificate.
   *
   * @param fileName the file's name, for messages
   * @throws AdminException when no file was sent, it holds no certificate, or the chain is not for
   *         the entry's key
   */
  public static void importCACertificate(String alias, ServerMachine machine, InputStream in, String fileName)
      throws AdminException {
    if (in == null) {
      throw new AdminException("No certificate file was sent.");
    }
    KeyStore keystore = load(machine);
    try {
      // Reads every certificate in the stream, in file order; the first one is taken as the leaf.
      Collection<? extends Certificate> chain = CertificateFactory.getInstance("X.509").generateCertificates(in);
      if (chain.isEmpty()) {
        throw new AdminException(fileName + " holds no certificate.");
      }
      Certificate[] certificates = chain.toArray(new Certificate[0]);
      // A key entry of the alias gets the whole chain. Otherwise the alias becomes a trusted entry
      // of the first certificate only, replacing any trusted entry of that alias.
      if (keystore.isKeyEntry(alias)) {
        // Only the first certificate is compared with the entry's key; the others in the chain are
        // not checked.
        if (!certificates[0].getPublicKey().equals(keystore.getCertificate(alias).getPublicKey())) {
          throw new AdminException(fileName + " is not signed for the key of '" + alias + "'.");
        }
        // The private key stays the same; only its certificate chain is replaced.
        keystore.setKeyEntry(alias, keystore.getKey(alias, password(machine)), password(machine), certificates);
      } else {
        keystore.setCertificateEntry(alias, certificates[0]);
      }
    } catch (GeneralSecurityException e) {
      throw new AdminException("Cannot read the certificate " + fileName + ": " + e.getMessage(), e);
    }
    save(machine, keystore);
  }

  /**
   * Imports the first key entry of a PKCS#12 file as the key entry of the alias.
   *
   * @throws AdminException when no file or alias was sent, the alias is taken, or the file cannot be
   *         opened with the password or holds no key
   */
  public static void importExistingCertificate(String alias, String filePassword, ServerMachine machine,
      InputStream in, String fileName) throws AdminException {
    // An empty alias is refused here, while generateCertificate would take it as it is.
    if (in == null || alias == null || alias.isEmpty()) {
      throw new AdminException("A certificate file and an alias are needed.");
    }
    KeyStore keystore = load(machine);
    try {
      if (keystore.containsAlias(alias)) {
        throw new AdminException("A certificate of alias '" + alias + "' exists already.");
      }
      // A null password opens the file as one with an empty password.
      char[] secret = filePassword == null ? new char[0] : filePassword.toCharArray();
      KeyStore file = KeyStore.getInstance("PKCS12");
      file.load(in, secret);
      // Only the first key entry the enumeration yields is taken; further keys and trusted
      // certificates in the file are ignored.
      for (String name : Collections.list(file.aliases())) {
        if (file.isKeyEntry(name)) {
          keystore.setKeyEntry(alias, file.getKey(name, secret), password(machine), file.getCertificateChain(name));
          save(machine, keystore);
          return;
        }
      }
      // This is not caught below, as AdminException is neither a GeneralSecurityException nor an
      // IOException; the same holds for the save above.
      throw new AdminException(fileName + " holds no key.");
    } catch (GeneralSecurityException | IOException e) {
      throw new AdminException("Cannot read " + fileName + ": " + e.getMessage(), e);
    }
  }

  /** The aliases of the machine's certificates, sorted; none before the first is made. */
  public static List listCertificates(ServerMachine machine) throws AdminException {
    try {
      // A machine with no keystore file yet gives an empty list.
      List<String> aliases = Collections.list(load(machine).aliases());
      Collections.sort(aliases);
      return aliases;
    } catch (GeneralSecurityException e) {
      throw new AdminException("Cannot read the keystore: " + e.getMessage(), e);
    }
  }

  /**
   * What a certificate says, a line {@code <field>: <value>} a field.
   *
   * @throws AdminException when there is no such certificate
   */
  public static List listCertificate(String alias, ServerMachine machine) throws AdminException {
    KeyStore keystore = load(machine);
    X509Certificate certificate = certificate(keystore, alias);
    List<String> lines = new ArrayList<String>();
    try {
      lines.add("Alias name: " + alias);
      // Any entry that is not a key entry is shown as a trusted certificate.
      lines.add("Entry type: " + (keystore.isKeyEntry(alias) ? "PrivateKeyEntry" : "trustedCertEntry"));
      lines.add("Owner: " + certificate.getSubjectX500Principal().getName());
      lines.add("Issuer: " + certificate.getIssuerX500Principal().getName());
      // Hex without leading zeros: a serial of 255 shows as ff.
      lines.add("Serial number: " + certificate.getSerialNumber().toString(16));
      lines.add("Valid from: " + certificate.getNotBefore());
      lines.add("Valid until: " + certificate.getNotAfter());
      lines.add("Signature algorithm name: " + certificate.getSigAlgName());
      // SHA-256 of the DER encoding as upper-case hex pairs joined by colons: 32 bytes give 95
      // characters.
      lines.add("SHA256: " + HexFormat.ofDelimiter(":").withUpperCase()
          .formatHex(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded())));
    } catch (GeneralSecurityException e) {
      throw new AdminException("Cannot read the certificate: " + e.getMessage(), e);
    }
    return lines;
  }

  /**
   * A PEM certificate signing request for the key of a key entry, with the certificate's subject.
   *
   * @throws AdminException when there is no key entry of that alias
   */
  public static String generateCSR(String alias, ServerMachine machine) throws AdminException {
    KeyStore keystore = load(machine);
    try {
      if (!keystore.isKeyEntry(alias)) {
        throw new AdminException("There is no server certificate of alias '" + alias + "'.");
      }
      // The request reuses the entry's current subject and key, so the signed answer fits this
      // entry in importCACertificate.
      X509Certificate certificate = (X509Certificate) keystore.getCertificate(alias);
      PrivateKey key = (PrivateKey) keystore.getKey(alias, password(machine));
      StringWriter text = new StringWriter();
      try (JcaPEMWriter pem = new JcaPEMWriter(text)) {
        // Signed with the same algorithm as the certificate, such as SHA256withRSA.
        pem.writeObject(new JcaPKCS10CertificationRequestBuilder(certificate.getSubjectX500Principal(),
            certificate.getPublicKey()).build(new JcaContentSignerBuilder(certificate.getSigAlgName()).build(key)));
      }
      return text.toString();
    } catch (GeneralSecurityException | OperatorCreationException | IOException e) {
      throw new AdminException("Cannot make the request: " + e.getMessage(), e);
    }
  }

  /**
   * A certificate as a PEM file: its stream, its length in bytes and its name {@code <alias>.crt}.
   *
   * @throws AdminException when there is no such certificate
   */
  public static List<Object> exportCertificate(String alias, ServerMachine machine) throws AdminException {
    X509Certificate certificate = certificate(load(machine), alias);
    StringWriter text = new StringWriter();
    try (JcaPEMWriter pem = new JcaPEMWriter(text)) {
      pem.writeObject(certificate);
    } catch (IOException e) {
      throw new AdminException("Cannot write the certificate: " + e.getMessage(), e);
    }
    // PEM text is ASCII, one byte a character, so the length is the exact size of the stream.
    byte[] bytes = text.toString().getBytes(StandardCharsets.US_ASCII);
    // Callers rely on this order: the stream, then the length as an Integer, then the file name.
    return Arrays.asList(new ByteArrayInputStream(bytes), bytes.length, alias + ".crt");
  }

  /**
   * @throws AdminException for the default certificate, or when there is no such certificate
   */
  public static void removeCertificate(String alias, ServerMachine machine) throws AdminException {
    // Compared ignoring case, so SelfSignedCertificate is refused too.
    if (DEFAULT_ALIAS.equalsIgnoreCase(alias)) {
      throw new AdminException("The default certificate '" + DEFAULT_ALIAS + "' cannot be removed.");
    }
    KeyStore keystore = load(machine);
    // Fails for a missing alias before anything is deleted or saved.
    certificate(keystore, alias);
    try {
      keystore.deleteEntry(alias);
    } catch (GeneralSecurityException e) {
      throw new AdminException("Cannot remove the certificate: " + e.getMessage(), e);
    }
    save(machine, keystore);
  }

  /**
   * Sets whether this machine's web server serves HTTPS ({@link #enableSSL}).
   *
   * @param keystore unused: every caller passes null
   * @param password unused: every caller passes null
   * @param force unused: nothing here refuses the change
   * @param restartServers whether to restart this machine's servers after ({@link #restartServersLocal})
   * @throws AdminException when the site does not have this machine
   */
  public static void enableSSLLocal(Boolean enable, Object keystore, Object password, boolean force,
      boolean restartServers) throws AdminException {
    // A null enable counts as false and turns HTTPS off.
    enableSSL(Boolean.TRUE.equals(enable), localMachine());
    if (restartServers) {
      restartServersLocal();
    }
  }

  /** Turns HTTPS off on this machine ({@link #enableSSL}). @param force unused: nothing refuses it */
  public static void removeSSLConfigurationLocal(boolean force) throws AdminException {
    enableSSL(false, localMachine());
  }

  /**
   * The web server runs in this process and cannot restart itself from a request: its web apps take
   * up changed settings by dropping what they keep, the services web app's copies and the REST
   * handler's settings.
   */
  public static void restartServersLocal() throws AdminException {
    SoapConfigManager.clearSoapCache();
    RestConfigManager.clearRestCache(null, null, null);
  }

  /** A certificate of this machine ({@link #exportCertificate}). @param context unused: every caller passes null */
  public static List<Object> exportCertificateLocal(String alias, Object context) throws AdminException {
    return exportCertificate(alias, localMachine());
  }

  /**
   * Whether this machine serves HTTPS: its config says so ({@link #enableSSL}), or its web server
   * has an SSL connector ({@link TomcatUtil#getSSLConnectorPort}).
   */
  public static boolean isSSLEnabledLocal() throws AdminException {
    ServerMachineConfig config = ServerMachineConfigurator.getServerMachineConfig();
    // With no local config, the connector check below decides.
    if (config != null && config.isSSLEnabled()) {
      return true;
    }
    try {
      // Only a positive port counts as an SSL connector.
      return TomcatUtil.getSSLConnectorPort(PathFinder.getWebServerHomeDir(false)) > 0;
    } catch (Exception e) {
      // A failure reading the connectors is reported, not taken to mean HTTPS is off.
      throw new AdminException("Cannot read the web server's connectors: " + e.getMessage(), e);
    }
  }

  /**
   * Points the SSL connector of this machine's web server ({@code conf/server.xml}, see
   * {@link TomcatUtil}) at a keystore file: its {@code keystoreFile} and {@code keystorePass}.
   *
   * @param context unused: every caller passes null
   * @throws AdminException when the keystore file does not exist, or the web server has no SSL connector
   */
  public static void updateWebServerKeystoreConfig(String keyFilePath, String keyFilePassword, Object context)
      throws AdminException {
    // Checked before server.xml is read, so a wrong path changes nothing.
    if (keyFilePath == null || !new File(keyFilePath).isFile()) {
      throw new AdminException("There is no keystore file " + keyFilePath + ".");
    }
    File serverXml = TomcatUtil.serverXml(PathFinder.getWebServerHomeDir(false));
    try {
      Document document = TomcatUtil.readServerXml(serverXml);
      Element connector = TomcatUtil.connector(document, true);
      if (connector != null) {
        connector.setAttribute("keystoreFile", keyFilePath);
        connector.setAttribute("keystorePass", keyFilePassword);
        // Writes server.xml again from the parsed document, with both attributes set.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(serverXml));
        return;
      }
    } catch (Exception e) {
      throw new AdminException("Cannot update the web server's " + serverXml + ": " + e.getMessage(), e);
    }
    // Reached only when no SSL connector was found; server.xml is not written then.
    throw new AdminException("The web server has no SSL connector in " + serverXml + ".");
  }

  private static ServerMachine localMachine() throws AdminException {
    return SiteManager.getInstance().getServerMachineManager().getServerMachine(SiteManager.localMachineName());
  }

  private static X509Certificate certificate(KeyStore keystore, String alias) throws AdminException {
    try {
      // A null alias is reported as missing rather than passed to the keystore.
      Certificate certificate = alias == null ? null : keystore.getCertificate(alias);
      if (certificate == null) {
        throw new AdminException("There is no certificate of alias '" + alias + "'.");
      }
      return (X509Certificate) certificate;
    } catch (GeneralSecurityException e) {
      throw new AdminException("Cannot read the keystore: " + e.getMessage(), e);
    }
  }

  /** The machine's keystore; an empty one when it has none yet. */
  private static KeyStore load(ServerMachine machine) throws AdminException {
    File file = new File(getKeystoreDir(machine.getMachineName()), KEYSTORE_FILE);
    try {
      KeyStore keystore = KeyStore.getInstance(KEYSTORE_TYPE);
      // No file yet: the keystore is empty, and no password file is made here.
      if (file.isFile()) {
        try (InputStream in = new FileInputStream(file)) {
          // The password must be the one the file was saved with; a changed password file makes
          // every load fail.
          keystore.load(in, password(machine));
        }
      } else {
        keystore.load(null, null);
      }
      return keystore;
    } catch (GeneralSecurityException | IOException e) {
      throw new AdminException("Cannot read the keystore " + file + ": " + e.getMessage(), e);
    }
  }

  private static void save(ServerMachine machine, KeyStore keystore) throws AdminException {
    File file = new File(getKeystoreDir(machine.getMachineName()), KEYSTORE_FILE);
    // Opening the stream empties the file, so the password is read first; a failure there leaves
    // the keystore file as it was.
    char[] password = password(machine);
    // The folder exists by now, since password(machine) above creates it.
    try (OutputStream out = new FileOutputStream(file)) {
      keystore.store(out, password);
    } catch (GeneralSecurityException | IOException e) {
      throw new AdminException("Cannot write the keystore " + file + ": " + e.getMessage(), e);
    }
  }

  /** The keystore's password, made at random the first time. */
  private static char[] password(ServerMachine machine) throws AdminException {
    File dir = getKeystoreDir(machine.getMachineName());
    File file = new File(dir, PASSWORD_FILE);
    try {
      // An existing file is read as it is and never made again, since the keystore is locked with
      // it.
      if (!file.isFile()) {
        // This also makes the keystore folder that save writes into.
        Files.createDirectories(dir.toPath());
        // 24 random bytes give a password of 48 hex characters.
        byte[] secret = new byte[24];
        new SecureRandom().nextBytes(secret);
        // Created empty first, so its permissions are set before the secret is written.
        Files.createFile(file.toPath());
        // Read access is turned off for everyone, then back on for the owner only; the other
        // permissions stay as they were made.
        file.setReadable(false, false);
        file.setReadable(true, true);
        Files.write(file.toPath(), HexFormat.of().formatHex(secret).getBytes(StandardCharsets.US_ASCII));
      }
      // The whole file is the password; a trailing newline added by hand would become part of it.
      return new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).toCharArray();
    } catch (IOException e) {
      throw new AdminException("Cannot read the keystore password " + file + ": " + e.getMessage(), e);
    }
  }
}

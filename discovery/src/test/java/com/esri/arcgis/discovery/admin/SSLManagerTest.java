/*
 * Exercises SSLManager's static certificate calls for a ServerMachine named HOST1. Before each
 * test, a new temporary folder is set as the arcgis.home system property. The keystore and
 * password helpers open the machine's keystore.jks and keystore.password from
 * SSLManager.getKeystoreDir directly. This lets a test read entries and private keys without going
 * through SSLManager. Two more machines, CA and OTHER, get their own keystores in the same home.
 * One acts as a certificate authority that signs a CSR; the other supplies the key and chain
 * packed into a PKCS12 import.
 */
package com.esri.arcgis.discovery.admin;

import static com.esri.arcgis.discovery.admin.ClustersAndMachinesTest.expectFailure;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.discovery.admin.machine.ServerMachine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.Before;
import org.junit.Test;

/**
 * A machine's SSL certificates, through SSLManager as the certificate servlets call it, in a fresh
 * product home each.
 */
public class SSLManagerTest {
  /**
   * Replaced before every test by a new temporary folder, so no test sees certificates made by
   * another.
   */
  File home;
  /**
   * The machine name is what the default certificate takes as its subject, CN=HOST1, as the last
   * test checks.
   */
  ServerMachine machine = new ServerMachine("HOST1");

  @Before
  public void freshHome() throws Exception {
    home = Files.createTempDirectory("ssl").toFile();
    // The property is process-wide, so every later SSLManager call in the test resolves keystore
    // folders under this new folder.
    System.setProperty("arcgis.home", home.getPath());
  }

  @Test
  public void generateThenListAndDescribe() throws Exception {
    // An RSA key of 1024 bits from the SunRsaSign provider with an explicit subject; the Owner
    // line prints it as CN=host1.example.com,O=Example, with the space after the comma dropped.
    SSLManager.generateCertificate("web", "RSA", 1024, "SunRsaSign", "CN=host1.example.com, O=Example", 30, machine,
        false, null);
    assertEquals(Arrays.asList("web"), SSLManager.listCertificates(machine));
    List<String> info = SSLManager.listCertificate("web", machine);
    assertTrue(info.toString(), info.contains("Owner: CN=host1.example.com,O=Example"));
    assertTrue(info.toString(), info.contains("Entry type: PrivateKeyEntry"));
  }

  @Test
  public void exportAsPEM() throws Exception {
    // Nulls and -1 leave everything but the alias to SSLManager's own choices; export still works
    // on the result.
    SSLManager.generateCertificate("web", null, -1, null, null, -1, machine, false, null);
    // The export comes back as a three-item list: a stream of the PEM text, its length, and a file
    // name.
    List<Object> file = SSLManager.exportCertificate("web", machine);
    String pem = new String(((InputStream) file.get(0)).readAllBytes(), StandardCharsets.US_ASCII);
    assertTrue(pem.startsWith("-----BEGIN CERTIFICATE-----"));
    // The PEM is US-ASCII, where one char is one byte, so the reported byte length equals the
    // string length.
    assertEquals(pem.length(), file.get(1));
    assertEquals("web.crt", file.get(2));
  }

  @Test
  public void deleteCertificate() throws Exception {
    SSLManager.generateCertificate("web", null, -1, null, null, -1, machine, false, null);
    SSLManager.removeCertificate("web", machine);
    // After removal the machine's listing is empty; nothing else was made in this fresh home.
    assertEquals(0, SSLManager.listCertificates(machine).size());
  }

  @Test
  public void importRootCAThenCASignedCertificateForACSR() throws Exception {
    // A second machine gets a separate keystore and serves as the certificate authority.
    ServerMachine ca = new ServerMachine("CA");
    SSLManager.generateCertificate("root", null, -1, null, "CN=Example Root CA", -1, ca, false, null);
    // The root's exported PEM is imported into HOST1 under a new alias; with no private key it
    // lists as a trusted certificate entry.
    SSLManager.importCACertificate("exampleroot", machine, (InputStream) SSLManager.exportCertificate("root", ca).get(0),
        "root.crt");
    assertTrue(SSLManager.listCertificate("exampleroot", machine).contains("Entry type: trustedCertEntry"));

    SSLManager.generateCertificate("web", null, -1, null, "CN=host1", -1, machine, false, null);
    String csr = SSLManager.generateCSR("web", machine);
    assertTrue(csr.startsWith("-----BEGIN CERTIFICATE REQUEST-----"));
    // The CA's keystore is opened directly because the signing below is done outside SSLManager
    // with BouncyCastle.
    KeyStore caStore = keystore(ca);
    X509Certificate caCertificate = (X509Certificate) caStore.getCertificate("root");
    JcaPKCS10CertificationRequest request = new JcaPKCS10CertificationRequest(
        (org.bouncycastle.pkcs.PKCS10CertificationRequest) new PEMParser(new StringReader(csr)).readObject());
    // Serial 10, valid for 86400000 ms (24 hours) from now, with subject and public key taken from
    // the CSR. It is signed with the root's private key, read using the keystore password as the
    // key password.
    X509Certificate signed = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
        caCertificate, BigInteger.TEN, new Date(), new Date(System.currentTimeMillis() + 86400000L),
        request.getSubject(), request.getPublicKey())
        .build(new JcaContentSignerBuilder("SHA256withRSA").build((PrivateKey) caStore.getKey("root", password(ca)))));
    StringWriter pem = new StringWriter();
    try (JcaPEMWriter writer = new JcaPEMWriter(pem)) {
      writer.writeObject(signed);
    }
    // Imported under the alias of the key entry that made the CSR; the listing for that alias then
    // shows the root as issuer.
    SSLManager.importCACertificate("web", machine, new ByteArrayInputStream(pem.toString().getBytes(StandardCharsets.US_ASCII)),
        "signed.crt");
    assertTrue(SSLManager.listCertificate("web", machine).contains("Issuer: CN=Example Root CA"));
  }

  @Test
  public void importExistingServerCertificate() throws Exception {
    ServerMachine other = new ServerMachine("OTHER");
    SSLManager.generateCertificate("mine", null, -1, null, "CN=shared.example.com", -1, other, false, null);
    // An empty PKCS12 store, made with no stream and no password, to hold another machine's key as
    // an uploaded .pfx would.
    KeyStore pfx = KeyStore.getInstance("PKCS12");
    pfx.load(null, null);
    KeyStore source = keystore(other);
    // The key and chain go in under the alias x with pfxpass; the import below stores them under
    // the alias it is given, shared.
    pfx.setKeyEntry("x", source.getKey("mine", password(other)), "pfxpass".toCharArray(), source.getCertificateChain("mine"));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    pfx.store(bytes, "pfxpass".toCharArray());
    SSLManager.importExistingCertificate("shared", "pfxpass", machine, new ByteArrayInputStream(bytes.toByteArray()), "s.pfx");
    List<String> info = SSLManager.listCertificate("shared", machine);
    assertTrue(info.toString(), info.contains("Owner: CN=shared.example.com") && info.contains("Entry type: PrivateKeyEntry"));
  }

  @Test
  public void defaultCertificateStaysAndCSRNeedsAServerCertificate() throws Exception {
    // A null alias makes the default certificate, whose subject comes from the machine name.
    SSLManager.generateCertificate(null, null, -1, null, null, -1, machine, false, null);
    expectFailure(() -> SSLManager.removeCertificate(SSLManager.DEFAULT_ALIAS, machine), "cannot be removed");
    // The alias unknown holds no key entry, so no CSR can be made for it.
    expectFailure(() -> SSLManager.generateCSR("unknown", machine), "no server certificate");
    // A second default certificate for the same machine is refused.
    expectFailure(() -> SSLManager.generateCertificate(null, null, -1, null, null, -1, machine, false, null), "exists already");
    Certificate[] chain = keystore(machine).getCertificateChain(SSLManager.DEFAULT_ALIAS);
    assertEquals("CN=HOST1", ((X509Certificate) chain[0]).getSubjectX500Principal().getName());
  }

  /**
   * Opens the machine's JKS keystore file with the password stored next to it.
   */
  KeyStore keystore(ServerMachine owner) throws Exception {
    KeyStore keystore = KeyStore.getInstance("JKS");
    try (InputStream in = new FileInputStream(new File(SSLManager.getKeystoreDir(owner.getMachineName()), "keystore.jks"))) {
      keystore.load(in, password(owner));
    }
    return keystore;
  }

  /**
   * The whole password file, read as US-ASCII, is the keystore password.
   */
  char[] password(ServerMachine owner) throws Exception {
    return new String(Files.readAllBytes(new File(SSLManager.getKeystoreDir(owner.getMachineName()), "keystore.password")
        .toPath()), StandardCharsets.US_ASCII).toCharArray();
  }
}

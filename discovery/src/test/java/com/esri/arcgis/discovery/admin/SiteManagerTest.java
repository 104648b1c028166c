/*
 * Exercises the site jobs of the shared SiteManager instance. Before each test, newHome points
 * arcgis.home at a new temporary folder and clears arcgis.configstore. TestSite.createSite then
 * makes a site whose super user is psa with password secret1. The tests cover creating, deleting,
 * exporting, importing and joining a site, generating and checking tokens through TokenManager,
 * and RSA encryption of a password that the server decrypts. A join is driven against a local
 * HttpServer that answers the two admin calls the join makes.
 */
package com.esri.arcgis.discovery.admin;

import static com.esri.arcgis.discovery.admin.TestSite.createSite;
import static com.esri.arcgis.discovery.admin.TestSite.newHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.security.ExpiredTokenException;
import com.esri.arcgis.discovery.admin.security.InvalidTokenException;
import com.esri.arcgis.discovery.admin.security.RequestParams;
import com.esri.arcgis.discovery.admin.security.Token;
import com.esri.arcgis.discovery.admin.security.TokenManager;
import com.esri.arcgis.discovery.admin.security.TokenParams;
import com.esri.arcgis.discovery.admin.site.ExportFormat;
import com.esri.arcgis.discovery.admin.site.ImportOpException;
import com.esri.arcgis.discovery.admin.site.SiteInfo;
import com.esri.arcgis.discovery.admin.system.handlers.RestConfigManager;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;

import org.junit.Before;
import org.junit.Test;

/** The site jobs of the admin API, through SiteManager and what it joins, on a fresh product home each. */
public class SiteManagerTest {
  /**
   * One singleton shared by all tests; each test relies on the fresh home, not on a new manager.
   */
  SiteManager site = SiteManager.getInstance();
  File home;

  @Before
  public void freshHome() throws Exception {
    // The home must be set before any SiteManager call, so the site's config store lands in the
    // new folder.
    home = newHome("site");
  }

  @Test
  public void siteRootTellsWhetherASiteIsThere() throws Exception {
    // An empty home has no site until createSite runs.
    assertFalse(site.isSiteConfigured());
    createSite();
    assertTrue(site.isSiteConfigured() && site.isSiteReady());
    // A new site reports version 10.1, compared with a delta of 0.
    assertEquals(10.1, SiteInfo.getInstance().getCurrentVersionAsDouble(), 0);
  }

  @Test
  public void createdSiteIsServedWithItsAdministrator() throws Exception {
    // Creating a site returns the web server state RUNNING.
    assertEquals(WebServerState.RUNNING, createSite());
    AdminClient client = new AdminClient();
    assertTrue(client.getClusterLookupInfos().containsKey("default"));
    assertEquals("psa", site.getSecurityManager().getSuperUserName());
    assertTrue(site.getSecurityManager().validateUser("psa", "secret1"));
  }

  @Test
  public void aSecondCreateIsRefusedWhileASiteExists() throws Exception {
    createSite();
    // The second call fails with AdminException because the first site still exists.
    assertThrows(AdminException.class, () -> createSite());
  }

  @Test
  public void deleteLeavesNoSite() throws Exception {
    createSite();
    site.deleteSite();
    assertFalse(site.isSiteConfigured());
    // Once the site is deleted, building an AdminClient throws.
    assertThrows("the services web app sees no site", Exception.class, () -> new AdminClient());
  }

  @Test
  public void exportThenImportPutsTheSiteBack() throws Exception {
    createSite();
    // The export is written into the home folder, and its file name is returned.
    String name = site.exportSite(ExportFormat.ZIP, home.getPath());
    // This folder is made after the export. Its absence after the import shows the import replaces
    // the config store's content instead of merging into it.
    File folder = new File(site.getConfigStoreDir(), "services/Maps");
    folder.mkdirs();
    site.importSite(new File(home, name).getPath());
    assertFalse(folder.exists());
    assertTrue(site.getSecurityManager().validateUser("psa", "secret1"));
  }

  @Test
  public void aBrokenImportIsRolledBack() throws Exception {
    createSite();
    // A zip whose site.json is not valid JSON.
    File broken = new File(home, "broken.zip");
    try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(broken.toPath()))) {
      zip.putNextEntry(new ZipEntry("site.json"));
      zip.write("{not json".getBytes(StandardCharsets.UTF_8));
    }
    // The import fails with ImportOpException, and the site and its administrator still work
    // afterwards.
    assertThrows(ImportOpException.class, () -> site.importSite(broken.getPath()));
    assertTrue(site.isSiteReady());
    assertTrue(site.getSecurityManager().validateUser("psa", "secret1"));
  }

  @Test
  public void joinCopiesTheSiteOfAnotherServer() throws Exception {
    createSite();
    // Both settings are changed before the export so that, after deleting and joining, they can
    // only have come from the exported site.
    RestConfigManager.setHandlerConfigParams(Map.of("allowedOrigins", "*"));
    site.getConfigStore().writeJSON(SiteManager.LOG_CONFIG_FILE, new JSONObject("{\"logLevel\":\"SEVERE\"}"));
    String export = new File(home, site.exportSite(ExportFormat.ZIP, home.getPath())).getPath();
    site.deleteSite();
    // Deleting the site also clears the handler's allowed origins.
    assertNull(RestConfigManager.getHandlerConfigParams().get("allowedOrigins"));
    // Port 0 lets the system pick a free port, read back below for the URL.
    HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    other.createContext("/arcgis/admin/generateToken", exchange -> answer(exchange, "{\"token\":\"t\"}"));
    // The other server answers exportSite with a local file path; this works because both servers
    // share one file system here.
    other.createContext("/arcgis/admin/exportSite", exchange -> answer(exchange, "{\"location\":\"" + export + "\"}"));
    other.start();
    try {
      String url = "http://127.0.0.1:" + other.getAddress().getPort() + "/arcgis/admin";
      // Arguments: the other server's admin URL, its administrator's name and password, and this
      // server's own admin URL.
      assertEquals(WebServerState.RUNNING, site.joinSite(url, "psa", "secret1", "http://here:6080/arcgis/admin"));
    } finally {
      // Stopped in finally so a failed join does not leave the port bound.
      other.stop(0);
    }
    assertTrue(site.isSiteReady());
    assertTrue(site.getSecurityManager().validateUser("psa", "secret1"));
    assertEquals("the joined site's", "*", RestConfigManager.getHandlerConfigParams().get("allowedOrigins"));
    // The admin logger is rebuilt from the default log, etc and stats folders, and picks up SEVERE
    // from the joined site's log config.
    assertEquals("the joined site's log level", Level.SEVERE, LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
        PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir()).getLevel());
  }

  @Test
  public void generatedTokenIsTheOneTheServicesAccept() throws Exception {
    createSite();
    // The last argument is the expiry, here 5; the two nulls leave the other token options empty.
    Token token = site.getSecurityManager().generateToken("psa", "secret1", null, null, "5");
    assertEquals("psa", TokenManager.getInstance().validateToken(token.getTokenString(), new RequestParams()).getUsername());
    // A wrong password yields null, not an exception.
    assertNull("wrong password", site.getSecurityManager().generateToken("psa", "nope", null, null, "5"));
  }

  @Test
  public void aTokenIsRefusedAfterItExpiresOrFromAnotherClient() throws Exception {
    createSite();
    TokenParams params = new TokenParams();
    params.setUsername("psa");
    // An expiry of 0 makes a token that validation rejects at once as expired.
    params.setExpires("0");
    assertThrows(ExpiredTokenException.class, () -> TokenManager.getInstance().validateToken(
        TokenManager.getInstance().generateToken(params).getTokenString(), new RequestParams()));
    params.setExpires("5");
    params.setClient("ip:10.0.0.1");
    RequestParams other = new RequestParams();
    other.setRemoteIPAddr("10.0.0.2");
    InvalidTokenException refused = assertThrows(InvalidTokenException.class,
        () -> TokenManager.getInstance().validateToken(TokenManager.getInstance().generateToken(params).getTokenString(), other));
    // assertThrows also accepts subtypes, so this check separates a client mismatch from an
    // expiry.
    assertFalse(refused instanceof ExpiredTokenException);
  }

  @Test
  public void publicKeyEncryptsWhatTheServerDecrypts() throws Exception {
    // Both halves are hex: the second is used as the modulus and the first as the public exponent.
    String[] key = site.getPublicAndModulus();
    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
        .generatePublic(new RSAPublicKeySpec(new BigInteger(key[1], 16), new BigInteger(key[0], 16))));
    // The ciphertext is sent as positive hex; BigInteger drops leading zero bytes, and
    // decryptString takes that form.
    String encrypted = new BigInteger(1, cipher.doFinal("secret1".getBytes(StandardCharsets.UTF_8))).toString(16);
    assertEquals("secret1", site.decryptString(encrypted));
  }

  /**
   * Sends a 200 with the exact body length, then closes the exchange to finish the response.
   */
  static void answer(com.sun.net.httpserver.HttpExchange exchange, String json) throws java.io.IOException {
    byte[] body = json.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(200, body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }
}

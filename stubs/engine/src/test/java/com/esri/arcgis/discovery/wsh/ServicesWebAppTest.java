package com.esri.arcgis.discovery.wsh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterManager;
import com.esri.arcgis.discovery.admin.security.TokenManager;
import com.esri.arcgis.discovery.admin.security.TokenParams;
import com.esri.arcgis.discovery.admin.system.handlers.SoapConfigManager;
import com.esri.arcgis.discovery.webserver.Launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.catalina.startup.Tomcat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The services web application's jobs, sent over HTTP to the launched server, on a site laid down
 * in a temporary product home; the service engine is the stand-in.
 */
public class ServicesWebAppTest {
  static File home;
  static File store;
  static Tomcat tomcat;
  static String base;
  static final String NS = "http://www.esri.com/schemas/ArcGIS/10.1";

  @BeforeClass
  public static void startOnASiteLaidDownLater() throws Exception {
    newHome("arcgis");
    laySite();
    tomcat = launch();
    assertEquals("no site yet", 503, send("GET", "/Maps/Roads/MapServer?wsdl", null, null, null).status);
    write("site.json", new JSONObject());
  }

  @AfterClass
  public static void stop() throws Exception {
    tomcat.stop();
  }

  @Test
  public void catalogOfTheRootAndOfAFolder() throws Exception {
    String root = soap("", "GetFolders").text();
    assertTrue(root, root.contains("<String>Maps</String>") && root.contains("<String>Private</String>"));
    String maps = soap("/Maps", "GetServiceDescriptions").text();
    assertTrue(maps, maps.contains("<Name>Maps/Roads</Name><Type>MapServer</Type>"));
  }

  @Test
  public void catalogOfASiteOfTwoClusters() throws Exception {
    ClusterManager clusters = SiteManager.getInstance().getClusterManager();
    clusters.createCluster(new Cluster("second"));
    SoapConfigManager.clearSoapCache();
    try {
      String root = soap("", "GetFolders").text();
      assertTrue(root, root.contains("<String>Maps</String>"));
    } finally {
      clusters.deleteCluster("second");
      SoapConfigManager.clearSoapCache();
    }
  }

  @Test
  public void catalogWsdl() throws Exception {
    Reply wsdl = send("GET", "?wsdl", null, null, null);
    assertEquals(200, wsdl.status);
    assertTrue(wsdl.text(), wsdl.text().contains("<definitions") && wsdl.text().contains("name=\"Catalog\""));
  }

  @Test
  public void catalogVersionFormatsAndTokenQuestions() throws Exception {
    assertTrue(soap("", "GetMessageVersion").text().contains("<MessageVersion>esriArcGISVersion101</MessageVersion>"));
    assertTrue(soap("", "GetMessageFormats").text().contains("<MessageFormats>esriServiceCatalogMessageFormatSoapOrBin"));
    assertTrue(soap("", "RequiresTokens").text().contains("<Result>1</Result>"));
    assertTrue(soap("", "GetTokenServiceURL").text().contains("<TokenServiceURL>" + base.replace("/services", "")
        + "/tokens/</TokenServiceURL>"));
  }

  @Test
  public void soapAndBinaryToAServiceAndItsExtension() throws Exception {
    assertTrue(soap("/Maps/Roads/MapServer", "GetServerInfo").text()
        .contains("<Service>Maps/Roads.MapServer</Service><Operation>GetServerInfo</Operation>"));
    assertTrue(soap("/Maps/Roads/MapServer/FeatureServer", "Query").text()
        .contains("<Extension>FeatureServer</Extension><Operation>Query</Operation>"));
    byte[] body = {1, 2, 3};
    assertEquals("ENGINE-BINARY service=Maps/Roads.MapServer length=3\n",
        send("POST", "/Maps/Roads/MapServer", "application/octet-stream", body, null).text());
    assertEquals("ENGINE-BINARY service=Maps/Roads.MapServer extension=FeatureServer length=3\n",
        send("POST", "/Maps/Roads/MapServer/FeatureServer", "application/octet-stream", body, null).text());
    assertEquals("a disabled extension", 403, soap("/Maps/Roads/MapServer/NAServer", "Solve").status);
  }

  @Test
  public void soapToATilesOnlyServiceIsAWellFormedFault() throws Exception {
    write("services/Maps/TilesOnly.MapServer.json", service("TilesOnly").put("tilesOnly", true));
    try {
      Reply fault = soap("/Maps/TilesOnly/MapServer", "GetServerInfo");
      assertTrue(javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
          .parse(new java.io.ByteArrayInputStream(fault.body)).getDocumentElement().getTextContent().contains("TilesOnly"));
    } finally {
      new File(store, "services/Maps/TilesOnly.MapServer.json").delete();
    }
  }

  @Test
  public void serviceWsdl() throws Exception {
    assertTrue(send("GET", "/Maps/Roads/MapServer?wsdl", null, null, null).text().contains("name=\"MapServer\""));
  }

  @Test
  public void webRequestToAnExtensionAlsoCompressed() throws Exception {
    String query = "/Maps/Roads/MapServer/WMSServer?request=GetCapabilities&service=WMS";
    Reply wms = send("GET", query, null, null, null);
    assertEquals("text/xml;charset=UTF-8", wms.headers.get("Content-Type").get(0));
    assertTrue(wms.text(), wms.text().contains("extension=\"WMSServer\"") && wms.text().contains("request=GetCapabilities"));
    Reply gzip = send("GET", query, null, null, Map.of("Accept-Encoding", "gzip"));
    assertEquals("gzip", gzip.headers.get("Content-Encoding").get(0));
    assertEquals(wms.text(), new String(new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(gzip.body))
        .readAllBytes(), StandardCharsets.UTF_8));
  }

  @Test
  public void formPostToAnExtensionKeepsItsValues() throws Exception {
    String form = "q=a%26b%3Dc&p=50%25+off&r=1&r=2";
    for (String type : new String[] {"application/x-www-form-urlencoded", "application/x-www-form-urlencoded; charset=UTF-8"}) {
      Reply wms = send("POST", "/Maps/Roads/MapServer/WMSServer", type, form.getBytes(StandardCharsets.UTF_8), null);
      assertTrue(wms.text(), wms.text().contains("<Payload>" + form.replace("+", "%20").replace("&", "&amp;") + "</Payload>"));
    }
  }

  @Test
  public void webRequestFromAnotherSiteDoesNotAllowCredentials() throws Exception {
    // HttpURLConnection does not send an Origin header
    java.net.http.HttpResponse<String> wms = java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest
        .newBuilder(new java.net.URI(base + "/Maps/Roads/MapServer/WMSServer?request=GetCapabilities"))
        .header("Origin", "http://other.example.com").build(), java.net.http.HttpResponse.BodyHandlers.ofString());
    assertEquals("http://other.example.com", wms.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
    assertEquals(null, wms.headers().firstValue("Access-Control-Allow-Credentials").orElse(null));
  }

  @Test
  public void tilesFromExplodedCompactAndCompactV2CachesWithETags() throws Exception {
    for (String service : new String[] {"Streets", "Roads", "Parcels"}) {
      Reply tile = send("GET", "/Maps/" + service + "/MapServer?mapname=Layers&level=2&row=130&column=260", null, null, null);
      assertEquals(service, 200, tile.status);
      assertArrayEquals(service, tileBytes(service), tile.body);
      assertEquals("max-age=86400", tile.headers.get("Cache-Control").get(0));
      String etag = tile.headers.get("ETag").get(0);
      assertEquals(304, send("GET", "/Maps/" + service + "/MapServer?mapname=Layers&level=2&row=130&column=260", null,
          null, Map.of("If-None-Match", etag)).status);
    }
  }

  @Test
  public void blankTileWhereOneIsMissingAndACookedTileOnDemand() throws Exception {
    Reply blank = send("GET", "/Maps/Roads/MapServer?mapname=Layers&level=2&row=131&column=260", null, null, null);
    assertEquals(200, blank.status);
    assertEquals("max-age=0,must-revalidate", blank.headers.get("Cache-Control").get(0));
    assertEquals(404, send("GET", "/Maps/Roads/MapServer?mapname=Layers&level=9&row=1&column=1", null, null, null).status);
    Reply cooked = send("GET", "/Maps/Streets/MapServer?mapname=Layers&level=5&row=1&column=1", null, null, null);
    assertEquals(200, cooked.status);
    assertEquals("image/png", cooked.headers.get("Content-Type").get(0).split(";")[0]);
    assertEquals((byte) 0x89, cooked.body[0]);
  }

  @Test(timeout = 30000)
  public void aTileOfASuperTileThatStaysLockedIsNotWaitedForWithoutEnd() throws Exception {
    put(new File(home, "arcgiscache/Maps_Streets/Layers/_alllayers/L06/R0000C0000.lock"), new byte[0]);
    Reply blank = send("GET", "/Maps/Streets/MapServer?mapname=Layers&level=6&row=1&column=1", null, null, null);
    assertEquals(200, blank.status);
    assertEquals("max-age=0,must-revalidate", blank.headers.get("Cache-Control").get(0));
  }

  @Test
  public void aTileIsReleasedWhenItsClientGoesAway() throws Exception {
    File file = new File(home, "arcgiscache/Maps_Streets/Layers/_alllayers/L03/R00000001/C00000001.png");
    byte[] big = new byte[32 << 20];
    System.arraycopy(tileBytes("Streets"), 0, big, 0, 4);
    put(file, big);
    URL url = new URL(base + "/Maps/Streets/MapServer?mapname=Layers&level=3&row=1&column=1");
    try (Socket socket = new Socket(url.getHost(), url.getPort())) {
      socket.getOutputStream().write(("GET " + url.getFile() + " HTTP/1.1\r\nHost: localhost\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
      socket.getInputStream().read();
    }
    Path path = file.toPath().toRealPath();
    for (long end = System.currentTimeMillis() + 5000; opened(path) && System.currentTimeMillis() < end; ) {
      Thread.sleep(100);
    }
    assertFalse("the tile file is still open", opened(path));
    file.delete();
  }

  @Test
  public void searchAndThumbnail() throws Exception {
    String found = send("GET", "/Places/SearchServer?request=Search&text=lake", null, null, null).text();
    assertTrue(found, found.contains("count=\"1\"") && found.contains("Blue Lake"));
    assertArrayEquals(new byte[] {(byte) 0xff, (byte) 0xd8, 7},
        send("GET", "/Places/SearchServer?request=GetThumbnail&id=lake", null, null, null).body);
  }

  @Test
  public void handlerCacheResetNeedsAPublisher() throws Exception {
    assertEquals(401, send("GET", "/esriadmin/cache/clear?token=" + token("bob"), null, null, null).status);
    assertEquals("{\"status\":\"success\"}",
        send("GET", "/esriadmin/cache/clear?token=" + token("alice"), null, null, null).text());
  }

  @Test
  public void securityOfFoldersAndTokens() throws Exception {
    assertEquals("anonymous where allowed", 200, soap("/Maps/Roads/MapServer", "Ping").status);
    assertEquals("no token", 499, soap("/Private/Hidden/MapServer", "Ping").status);
    assertEquals("bad token", 498, soap("/Private/Hidden/MapServer?token=x.y", "Ping").status);
    assertEquals("good token", 200, soap("/Private/Hidden/MapServer?token=" + token("bob"), "Ping").status);
    Reply ssl = soap("/Secure/Vault/MapServer", "Ping");
    assertEquals(403, ssl.status);
    assertTrue(ssl.text(), ssl.text().contains("SSL required."));
    assertEquals(404, soap("/Nowhere/Thing/MapServer", "Ping").status);
    File site = new File(store, "site.json");
    assertTrue(site.delete());
    try {
      assertEquals("no site", 503, soap("/Private/Hidden/MapServer?token=x.y", "Ping").status);
    } finally {
      write("site.json", new JSONObject());
    }
  }

  @Test
  public void servicesOfAStoppedClusterAnswerAsStopped() throws Exception {
    ClusterManager clusters = SiteManager.getInstance().getClusterManager();
    clusters.stopCluster("default");
    try {
      assertEquals("as a stopped service", 400, soap("/Maps/Roads/MapServer", "Ping").status);
    } finally {
      clusters.startCluster("default");
    }
    assertEquals(200, soap("/Maps/Roads/MapServer", "Ping").status);
  }

  // ---- the home, the server and the site ----

  /** A new temporary product home, with the config store in its default place there, for a server on a free port. */
  static File newHome(String prefix) throws Exception {
    home = Files.createTempDirectory(prefix).toFile();
    store = new File(home, "config-store");
    System.setProperty("arcgis.home", home.getPath());
    System.setProperty("arcgis.port", "0");
    System.clearProperty("arcgis.configstore");
    return home;
  }

  /** Starts the web server, and sends the requests of {@link #send} to its services web app. */
  static Tomcat launch() throws Exception {
    Tomcat started = Launcher.start();
    base = "http://localhost:" + started.getConnector().getLocalPort() + "/arcgis/services";
    return started;
  }

  static void laySite() throws Exception {
    File cache = new File(home, "arcgiscache");
    write("clusters/default.json", new JSONObject().put("clusterName", "default"));
    write("services/Maps/folder.json", new JSONObject().put("folderName", "Maps"));
    write("services/Private/folder.json", new JSONObject().put("folderName", "Private"));
    write("services/Secure/folder.json", new JSONObject().put("folderName", "Secure").put("webEncrypted", true));
    String[][] caches = {{"Streets", "exploded"}, {"Roads", "compact"}, {"Parcels", "compactV2"}};
    for (String[] c : caches) {
      write("services/Maps/" + c[0] + ".MapServer.json", service(c[0])
          .put("properties", new JSONObject().put("cacheDir", cache.getPath()).put("clientCachingAllowed", "true")
              .put("cacheOnDemand", String.valueOf(c[0].equals("Streets"))))
          .put("extensions", new JSONArray().put(new JSONObject().put("typeName", "FeatureServer").put("enabled", true))
              .put(new JSONObject().put("typeName", "WMSServer").put("enabled", true))
              .put(new JSONObject().put("typeName", "NAServer").put("enabled", false)))
          .put("serviceDescription", new JSONObject().put("mapName", "Layers")
              .put("resourceInfo", new JSONObject().put("cacheInfo", new JSONObject()
                  .put("storageInfo", new JSONObject().put("storageFormat", c[1]))))
              .put("contents", new JSONObject().put("tileInfo", new JSONObject().put("format", "PNG")))));
    }
    write("services/Private/Hidden.MapServer.json", service("Hidden"));
    write("services/Secure/Vault.MapServer.json", service("Vault"));
    write("services/Places.SearchServer.json", service("Places").put("type", "SearchServer"));
    write("system/directories/arcgisindex.json", new JSONObject().put("name", "arcgisindex")
        .put("physicalPath", new File(home, "index").getPath()).put("directoryType", "INDEX"));
    write("security/config.json", new JSONObject().put("tokenServiceURL", "/tokens").put("tokenRequired", true));
    write("security/permissions/folder.json", new JSONObject().put("principals", new JSONArray().put("esriEveryone")));
    write("security/permissions/Private/folder.json", new JSONObject().put("principals", new JSONArray().put("viewers")));
    write("security/users/alice.json", new JSONObject().put("username", "alice").put("roles", new JSONArray().put("publishers")));
    write("security/users/bob.json", new JSONObject().put("username", "bob").put("roles", new JSONArray().put("viewers")));
    write("security/roles/publishers.json", new JSONObject().put("privilege", "PUBLISH"));
    write("security/roles/viewers.json", new JSONObject().put("privilege", "ACCESS"));

    File level = new File(cache, "Maps_Streets/Layers/_alllayers/L02");
    put(new File(level, "R00000082/C00000104.png"), tileBytes("Streets"));
    // compact: bundle of rows 128.., columns 256..; .bundlx entry 128*col+row of 5 bytes after a 16-byte header
    level = new File(cache, "Maps_Roads/Layers/_alllayers/L02");
    byte[] tile = tileBytes("Roads");
    ByteBuffer bundle = ByteBuffer.allocate(60 + 4 + tile.length).order(ByteOrder.LITTLE_ENDIAN);
    bundle.position(60);
    bundle.putInt(tile.length).put(tile);
    ByteBuffer index = ByteBuffer.allocate(16 + 5 * 128 * 128 + 16).order(ByteOrder.LITTLE_ENDIAN);
    index.putInt(16 + 5 * (128 * (260 - 256) + (130 - 128)), 60);
    put(new File(level, "R0080C0100.bundle"), bundle.array());
    put(new File(level, "R0080C0100.bundlx"), index.array());
    // compactV2: 64-byte header, entry 128*row+col of 8 bytes: offset | size << 40
    level = new File(cache, "Maps_Parcels/Layers/_alllayers/L02");
    tile = tileBytes("Parcels");
    int offset = 64 + 8 * 128 * 128;
    ByteBuffer v2 = ByteBuffer.allocate(offset + tile.length).order(ByteOrder.LITTLE_ENDIAN);
    v2.putLong(64 + 8 * (128 * (130 - 128) + (260 - 256)), offset | ((long) tile.length << 40));
    v2.position(offset);
    v2.put(tile);
    put(new File(level, "R0080C0100.bundle"), v2.array());

    put(new File(home, "index/Places/Index/Index/lake.properties"), "title=Blue Lake\n".getBytes(StandardCharsets.UTF_8));
    put(new File(home, "index/Places/Index/Index/road.properties"), "title=Main Road\n".getBytes(StandardCharsets.UTF_8));
    put(new File(home, "index/Places/Index/Thumbnails/lake.jpg"), new byte[] {(byte) 0xff, (byte) 0xd8, 7});
  }

  static JSONObject service(String name) {
    return new JSONObject().put("serviceName", name).put("type", "MapServer").put("clusterName", "default")
        .put("configuredState", "STARTED");
  }

  static byte[] tileBytes(String service) {
    return ("\u0089PNG" + service).getBytes(StandardCharsets.ISO_8859_1);
  }

  /** True while this process holds the file open. */
  static boolean opened(Path file) throws Exception {
    try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
      for (Path fd : fds) {
        try {
          if (Files.readSymbolicLink(fd).equals(file)) {
            return true;
          }
        } catch (java.io.IOException closed) {
          // closed while listed
        }
      }
    }
    return false;
  }

  static void write(String path, JSONObject json) throws Exception {
    put(new File(store, path), json.toString().getBytes(StandardCharsets.UTF_8));
  }

  static void put(File file, byte[] bytes) throws Exception {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), bytes);
  }

  static String token(String user) throws Exception {
    TokenParams params = new TokenParams();
    params.setUsername(user);
    return TokenManager.getInstance().generateToken(params).getTokenString();
  }

  // ---- HTTP ----

  static class Reply {
    int status;
    byte[] body;
    Map<String, java.util.List<String>> headers;

    String text() {
      return new String(body, StandardCharsets.UTF_8);
    }
  }

  static Reply soap(String path, String operation) throws Exception {
    String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
        + " xmlns:tns=\"" + NS + "\"><soap:Body><tns:" + operation + "/></soap:Body></soap:Envelope>";
    return send("POST", path, "text/xml", envelope.getBytes(StandardCharsets.UTF_8), null);
  }

  static Reply send(String method, String path, String contentType, byte[] body, Map<String, String> headers)
      throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
    connection.setRequestMethod(method);
    if (headers != null) {
      headers.forEach(connection::setRequestProperty);
    }
    if (body != null) {
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", contentType);
      try (OutputStream out = connection.getOutputStream()) {
        out.write(body);
      }
    }
    Reply reply = new Reply();
    reply.status = connection.getResponseCode();
    reply.headers = connection.getHeaderFields();
    InputStream in = reply.status < 400 ? connection.getInputStream() : connection.getErrorStream();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    if (in != null) {
      in.transferTo(bytes);
    }
    reply.body = bytes.toByteArray();
    return reply;
  }
}

package com.esri.arcgis.discovery.wsh.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/** How WSRequest reads a request URL of the services web application. */
public class WSRequestTest {

  @Test
  public void pathGivesTypeFolderServiceAndExtension() throws Exception {
    // The type is matched without regard to case, so mapserver comes back as MapServer; the fully
    // qualified name joins folder, name and type as Folder/Name.Type.
    WSRequest service = parse("/Maps/Roads/mapserver/WMSServer", "", null);
    assertEquals(WSRequestType.SERVICE, service.getRequestType());
    assertEquals("Maps", service.getFolderName());
    assertEquals("Roads", service.getServiceName());
    assertEquals("MapServer", service.getServiceType());
    assertEquals("WMSServer", service.getExtensionName());
    assertEquals("Maps/Roads.MapServer", service.getFqsn());

    // A service at the root has no folder, and a wsdl parameter with an empty value still marks a
    // WSDL request.
    WSRequest root = parse("/Roads/MapServer", "wsdl=", null);
    assertNull(root.getFolderName());
    assertTrue(root.isWsdlRequest());

    // A doubled leading slash and a trailing slash still give a catalog of the folder Maps; an
    // empty path becomes a catalog only through request=CatalogURL.
    WSRequest folder = parse("//Maps/", "", null);
    assertEquals(WSRequestType.CATALOG, folder.getRequestType());
    assertEquals("Maps", folder.getFolderName());
    assertEquals(WSRequestType.CATALOG, parse("", "request=CatalogURL", null).getRequestType());
    assertEquals(WSRequestType.SEARCH, parse("/Places/SearchServer", "", null).getRequestType());
    assertEquals(WSRequestType.ADMIN, parse("/esriAdmin/cache/clear", "", null).getRequestType());
  }

  @Test
  public void tileParametersWithTheirDefaultsAndTheRequiredOnes() throws Exception {
    // level, row and column together make a tile request; when not given, the layer defaults to
    // _alllayers and the format to png.
    WSRequest tile = parse("/Maps/Roads/MapServer", "mapname=Layers&level=3&row=5&column=7", null);
    assertEquals(WSRequestType.TILE, tile.getRequestType());
    assertEquals("_alllayers", tile.getLayer());
    assertEquals("png", tile.getTileImageFormat());
    assertEquals(7, tile.getColumn());
    // An ImageServer tile needs no map name, while a GlobeServer tile without its layer, or a map
    // tile without a row, is refused.
    assertEquals(WSRequestType.TILE, parse("/Elevation/ImageServer", "level=1&row=1&column=1", null).getRequestType());
    assertThrows("a globe tile needs its layer", Exception.class,
        () -> parse("/Globe/GlobeServer", "face=1&level=1&row=1&column=1", null));
    assertThrows("the row is required", Exception.class,
        () -> parse("/Maps/Roads/MapServer", "mapname=Layers&level=3&column=7", null));
  }

  @Test
  public void contextUrlBehindAProxy() throws Exception {
    Map<String, String> headers = new LinkedHashMap<String, String>();
    // Only the first host of a comma-separated X-Forwarded-Host list is used, and header names
    // match in any case.
    headers.put("X-Forwarded-Host", "maps.example.com, inner.example.com");
    headers.put("X-FORWARDED-PROTO", "https");
    WSRequest request = parse("/Maps/Roads/MapServer", "", headers);
    assertEquals("https://maps.example.com/arcgis", request.getRequestContext());
    assertEquals("https://maps.example.com/arcgis/services/Maps/Roads/MapServer", request.getRequestURL());
    // With no forwarding headers, the context is built from the request's own scheme, server and
    // port.
    assertEquals("http://server:8080/arcgis", parse("/Maps", "", null).getRequestContext());
    // X-FORWARDED-PROTO overrides the scheme of X-Forwarded-Request-Context, so https becomes
    // http.
    headers = Map.of("X-Forwarded-Request-Context", "https://maps.example.com/arcgis", "X-FORWARDED-PROTO", "http");
    assertEquals("http://maps.example.com/arcgis", parse("/Maps", "", headers).getRequestContext());
  }

  @Test
  public void postedParameterIsNotDecodedTwice() {
    // The proxy answers POST for the method and an already decoded string for every getParameter
    // call, and the result must come back unchanged.
    HttpServletRequest post = (HttpServletRequest) Proxy.newProxyInstance(WSRequestTest.class.getClassLoader(),
        new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> method.getName().equals("getMethod") ? "POST"
            : method.getName().equals("getParameter") ? "Z\u00fcrich" : null);
    assertEquals("Z\u00fcrich", WSRequestUtil.getParameterIgnoreCase("text", post));
  }

  /** Parses a GET of http://server:8080/arcgis/services + path with the query and headers. */
  static WSRequest parse(String path, String query, Map<String, String> headers) throws Exception {
    Map<String, String[]> params = new LinkedHashMap<String, String[]>();
    // Each name=value pair becomes a one-element array. split with limit -1 keeps the empty value
    // after wsdl= instead of dropping it and failing on index 1; an empty query splits into one
    // empty pair, which is skipped.
    for (String pair : query.split("&")) {
      if (!pair.isEmpty()) {
        params.put(pair.split("=", -1)[0], new String[] {pair.split("=", -1)[1]});
      }
    }
    Map<String, String> head = headers == null ? new HashMap<String, String>() : headers;
    Map<String, Object> attributes = new HashMap<String, Object>();
    String uri = "/arcgis/services" + path;
    HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(WSRequestTest.class.getClassLoader(),
        new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
          switch (method.getName()) {
            case "getRequestURL": return new StringBuffer("http://server:8080" + uri);
            case "getRequestURI": return uri;
            case "getContextPath": return "/arcgis/services";
            case "getServerName": return "server";
            case "getServerPort": return 8080;
            case "getMethod": return "GET";
            case "getCharacterEncoding": return "UTF-8";
            // Header lookup ignores case, as servlet containers do, so tests may spell header
            // names either way.
            case "getHeader": return head.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase((String) args[0]))
                .map(Map.Entry::getValue).findFirst().orElse(null);
            case "getHeaderNames": return Collections.enumeration(head.keySet());
            case "getParameterNames": return Collections.enumeration(params.keySet());
            case "getParameterValues": return params.get(args[0]);
            case "getParameter": return params.containsKey(args[0]) ? params.get(args[0])[0] : null;
            case "getParameterMap": return params;
            // Attributes are kept in a map so that whatever WSRequest sets it can read back.
            case "getAttribute": return attributes.get(args[0]);
            case "setAttribute": return attributes.put((String) args[0], args[1]);
            default: return null;
          }
        });
    return new WSRequest(request, null);
  }
}

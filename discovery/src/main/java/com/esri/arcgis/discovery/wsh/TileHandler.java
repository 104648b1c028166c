/*
 * Serves one map, globe or image tile per HTTP request, trying each source in turn: the service
 * cache, a tile cooked on demand by the running service, the cache's blank "missing" tile, and
 * finally a 404. handleTileRequest drives everything; it takes the parsed WSRequest from a request
 * attribute and runs the security check first. It then gets the service's TileReader, which is
 * built once per fully qualified service name and kept in the static Cache. The Cache also
 * remembers services that passed security anonymously and service:key pairs that already
 * authenticated, so later requests skip the full check. Tile streams are released through
 * ContextListener.streamCloser when it is set, otherwise by closing the tile directly.
 */
package com.esri.arcgis.discovery.wsh;

import com.esri.arcgis.discovery.RequestTarget;
import com.esri.arcgis.discovery.RestRequest;
import com.esri.arcgis.discovery.RestResponse;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.cache.CompactTileReader;
import com.esri.arcgis.discovery.cache.CompactV2TileReader;
import com.esri.arcgis.discovery.cache.ExplodedTileReader;
import com.esri.arcgis.discovery.cache.Tile;
import com.esri.arcgis.discovery.cache.TileReader;
import com.esri.arcgis.discovery.ejb.GISService;
import com.esri.arcgis.discovery.ejb.ServicesDirectory;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.security.manager.WebSecurityManager;
import com.esri.arcgis.discovery.security.manager.WebSecurityManagerException;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.discovery.util.StreamUtil;
import com.esri.arcgis.discovery.wsh.util.Cache;
import com.esri.arcgis.discovery.wsh.util.RequestScopeAttributes;
import com.esri.arcgis.discovery.wsh.util.SecurityUtil;
import com.esri.arcgis.discovery.wsh.util.WSRequest;
import com.esri.arcgis.discovery.wsh.util.WSRequestUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves tiles from a service cache, cooking them on demand where configured
 */
public class TileHandler {
    /**
     * Polling interval for a locked super tile; with the 10000 ms limit the wait loop makes at
     * most 20 sleeps of 500 ms.
     */
    private static final long TILE_LOCKED_SLEEP_TIME = 500L;
    /**
     * Longest wait in milliseconds for a locked super tile; a tile still locked after it is not
     * cooked on demand.
     */
    private static final long TILE_LOCKED_MAX_WAIT_TIME = 10000L;
    /**
     * One logger per class, built at class load from the default log, etc and stats directories.
     */
    private static Logger logger = LoggerFactory.getSoapLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
    private ServletContext ctx = null;

    public TileHandler() {
    }

    /**
     * Treats null and whitespace-only text alike, so both null and "  " return true.
     */
    public static boolean isEmptyString(String str) {
        return (str == null) || (str.trim().length() == 0);
    }

    // for a secure service, this checks for user credentials and if they are not valid,
// throws an exception which is caught in a method up in this call chain
    private static void handleSecurity(HttpServletRequest request, HttpServletResponse response,
                                       String fqsn) throws Exception {
        // Only non-anonymous services are checked; a service added to the anonymous set by an
        // earlier request skips every step below.
        if (!Cache.isServiceAnonymous(fqsn)) {
            WebSecurityManager webSecurityManager = new WebSecurityManager(request, response);
            String authenticationKey = webSecurityManager.getAuthenticationKeyForFasterTileValidations();
            // Fast path: a non-empty key whose "fqsn:key" pair was cached by an earlier successful
            // check avoids the full security call.
            if (!(authenticationKey != null && authenticationKey.trim().length() > 0 &&
                    Cache.isAuthenticationInfoForSecureServiceAvailable(fqsn + ":" + authenticationKey))) {
                SecurityUtil.applySecurity(request, response);
                // Reached only when applySecurity returned normally; with no key the service is
                // recorded as anonymous, with a key only this service:key pair is remembered.
                if (isEmptyString(authenticationKey)) {
                    Cache.addToAnonymousServices(fqsn);
                } else {
                    Cache.addToAuthenticationInfoForSecureService(fqsn + ":" + authenticationKey);
                }
            }
        }
    }

    /**
     * Tries the sources in a fixed order and returns after the first one that answers. A cache
     * tile may end in 304 or 200, an on-demand tile in 200, a blank missing tile in 200 with no
     * client caching, and anything else in 404. Any Exception thrown along the way becomes a 400.
     */
    public static void handleTileRequest(HttpServletRequest request,
                                         HttpServletResponse response,
                                         AdminClient adminClient)
            throws ServletException, IOException {
        try {
            // The attribute must have been set earlier in the request; if it is absent, getFqsn
            // throws NullPointerException and the outer catch answers 400.
            WSRequest wsRequest = (WSRequest) request.getAttribute(RequestScopeAttributes.WS_REQUEST_OBJ);
            request.setCharacterEncoding("UTF-8");
            String fqsn = wsRequest.getFqsn();
            //first check if the service is secured through the web security manager
            //get the authentication key if it exists in the request
            try {
                handleSecurity(request, response, fqsn);
            } catch (Throwable t) {
                // Once the response is committed no error status can be sent; the request ends
                // all the same.
                if (!response.isCommitted()) {
                    // A NoClassDefFoundError anywhere in the cause chain, or a site that is not
                    // yet configured, is reported as 503 rather than as an authentication problem.
                    if (ExceptionUtil.contains(t, NoClassDefFoundError.class) || (!SiteManager.getInstance().isSiteReady())) {
                        response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, WshLogCode.UNCONFIGURED_AGS_SITE.message()); //handles not yet configured ags site case
                    } else {
                        WebSecurityManagerException wsme = (WebSecurityManagerException) ExceptionUtil.getContained(t, WebSecurityManagerException.class);
                        if (wsme != null) {
                            // Only error code -1 is turned into 400 here; any other
                            // WebSecurityManagerException leaves the response as it is.
                            if (wsme.getErrorCode() == -1) {
                                ExceptionUtil.stripExceptionString(wsme);
                                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                            }
                        } else {
                            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                        }
                    }
                }
                // Every failed security check ends the request without serving a tile.
                return;
            }
            Service svc = WSRequestUtil.getService(wsRequest, adminClient);
            // getMapTileReader returns null when the service info has no resourceInfo; the read on
            // the next line then throws and the request ends as 400.
            TileReader tileReader = getTileReader(wsRequest, svc);
            Tile tile = getTile(wsRequest, svc, tileReader);
            if (tile != null) {
                try {
                    String ifNoneMatch = request.getHeader("If-None-Match");
                    // The ETag is the hex form of the tile's last-modified time, compared as an
                    // exact string. A time of 4096 gives "1000", so a header of 1000 matches but a
                    // quoted "1000" does not; a missing header gives null and never matches.
                    if (Long.toHexString(tile.getLastModifiedDateTime()).equals(ifNoneMatch)) {
                        // The tile stream is released here because a 304 carries no body and
                        // writeTile, which would otherwise close it, is not reached.
                        if (ContextListener.streamCloser != null) {
                            ContextListener.streamCloser.close(tile);
                        } else {
                            tile.close();
                        }

                        response.sendError(HttpServletResponse.SC_NOT_MODIFIED);
                        return;
                    }
                } catch (IOException e) {
                    // A failure while comparing or closing is only logged, and the tile is still
                    // written below.
                    logger.debug(e.getMessage());
                }
            }

            if (tile != null) {
                writeTile(tile, tileReader.getCacheHeader(), response);
                return;
            }

            // Image services are never cooked on demand; a missing image tile goes straight to the
            // blank-tile and 404 steps.
            if (!"ImageServer".equalsIgnoreCase(wsRequest.getServiceType())) {
                byte b[] = getOnDemandTile(wsRequest, svc, tileReader);
                if (b != null) {
                    String imageType = tileReader.getImageFormat();
                    // With no format known from the reader, the type is sniffed from the cooked
                    // bytes, giving either image/png or image/jpg.
                    if (imageType == null) {
                        imageType = getImageType(b);
                    }
                    response.setContentType("image/" + imageType);
                    writeTile(b, tileReader.getCacheHeader(), response);
                    return;
                }
            }

            // A blank tile is sent with max-age=0,must-revalidate whatever the service's client
            // caching setting, so clients do not keep it.
            tile = getBlankMissingTile(wsRequest, svc, tileReader);
            if (tile != null) {
                writeTile(tile, "max-age=0,must-revalidate", response);// do not cache
                return;
            }

            String layer = wsRequest.getLayer();
            int level = wsRequest.getLevel();
            int row = wsRequest.getRow();
            int col = wsRequest.getColumn();

            // Only globe and map services add a face or map name to the log entry; other types log
            // an empty string there.
            String mapOrFace = null;
            if (wsRequest.getServiceType().equalsIgnoreCase("GlobeServer")) {
                mapOrFace = "face=" + wsRequest.getGlobeFace();
            } else if (wsRequest.getServiceType().equalsIgnoreCase("MapServer")) {
                mapOrFace = "mapname=" + wsRequest.getMapName();
            }
            logger.log(Level.WARNING, WshLogCode.MISSING_TILE.params(layer, mapOrFace != null ? mapOrFace : "", level, row, col));
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        } catch (Exception e) {
            // Catches failures such as a missing cache directory, an unsupported storage format, a
            // failed service lookup or a bad cooked tile; each is logged at debug level and
            // answered with 400.
            logger.debug("Exception caught while processing request. " + e.getLocalizedMessage());
            //handle invalid request error
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
    }

    /**
     * if a tile does not exist in the cache
     * and if a tile will be cooked dynamically on request, then return that tile
     * else return null
     *
     * @param tileReader tile reader is a parameter to avoid repeatedly getting tilereader
     * @return a byte array containing the tile or null if the tile is not dynamically cooked
     */
    private static byte[] getOnDemandTile(WSRequest wsRequest, Service svc, TileReader tileReader) throws Exception {
        String layer = wsRequest.getLayer();
        int level = wsRequest.getLevel();
        int row = wsRequest.getRow();
        int col = wsRequest.getColumn();
        //cache on demand not configured or disabled
        String isCacheOnDemand = svc.getServiceProperty(CACHE_ON_DEMAND);
        // Boolean.valueOf is true only for "true" in any letter case, so an absent property (null)
        // or any other text turns cooking off.
        if (!Boolean.valueOf(isCacheOnDemand).booleanValue()) {
            return null;
        }

        //cache on demand has been configured - now we need to check if the tile is locked
        //if it is locked, wait a while until it is not locked
        if (wsRequest.getServiceType().equals("GlobeServer")) {
            // Globe tiles are cooked at once, with no check of super tile locks.
            return cookDynamicGlobeTile(wsRequest);
        } else {
            // Sleeps at least once, then polls every 500 ms until the super tile holding this row
            // and column is unlocked, for at most TILE_LOCKED_MAX_WAIT_TIME; a tile still locked
            // then is not cooked.
            for (long waited = 0; waited < TILE_LOCKED_MAX_WAIT_TIME; waited += TILE_LOCKED_SLEEP_TIME) {
                Thread.sleep(TILE_LOCKED_SLEEP_TIME);
                // Locks are held per super tile, so the reader is asked with the tile's own row
                // and column and resolves the enclosing super tile.
                if (!tileReader.isSuperTileLocked(layer, level, row, col)) {
                    //cook the tile on demand
                    return cookDynamicMapTile(wsRequest);
                }
            }
            // After 20 polls the tile is still locked; returning null lets the caller fall back to
            // the blank missing tile and then to 404.
            return null;
        }
    }

    /**
     * check for a blank missing tile if the tile was not found in the cache
     */
    private static Tile getBlankMissingTile(WSRequest wsRequest, Service svc, TileReader tileReader) throws Exception {
        String layer = wsRequest.getLayer();
        int level = wsRequest.getLevel();
        int row = wsRequest.getRow();
        int col = wsRequest.getColumn();

        Tile tile = null;
        // The globe face is read for every service type but used only in the globe branch.
        int globeFace = wsRequest.getGlobeFace();
        if (wsRequest.getServiceType().equals("GlobeServer")) {
            // Returns null when the cache holds no blank tile for this position, which sends the
            // caller on to the 404 step.
            tile = tileReader.readBlankMissingGlobeTile(layer, globeFace, level, row, col);
        } else {
            tile = tileReader.readBlankMissingMapTile(layer, level, row, col);
        }
        return tile;
    }

    /**
     * get the tile from the cache
     */
    private static Tile getTile(WSRequest wsRequest, Service svc, TileReader tileReader) throws Exception {
        String layer = wsRequest.getLayer();
        int level = wsRequest.getLevel();
        int row = wsRequest.getRow();
        int col = wsRequest.getColumn();
        int globeFace = wsRequest.getGlobeFace();
        Tile tile;
        // The type match here is case-sensitive, unlike the equalsIgnoreCase checks in
        // handleTileRequest.
        if (wsRequest.getServiceType().equals("GlobeServer")) {
            tile = tileReader.readGlobeTile(layer, globeFace, level, row, col);
        } else {
            // A null result means the tile is not in the cache.
            tile = tileReader.readMapTile(layer, level, row, col);
        }
        return tile;
    }

    /**
     * Looks up the running map service and asks it for the single tile. The lookup is retried with
     * the second argument set to true only when the first attempt throws RemoteException. Any
     * other failure, or a failure of the retry, is wrapped in an exception carrying the
     * ERROR_TILE_INFO_REQUEST message.
     */
    private static byte[] cookDynamicMapTile(WSRequest wsRequest) throws Exception {
        String lookupServiceName = ServiceNameBuilder.getServiceLookupName(wsRequest.getFolderName(), wsRequest.getServiceName(), wsRequest.getServiceType());
        GISService gisService = null;
        ServicesDirectory directory = Cache.getServicesDirectory();
        try {
            gisService = (GISService) directory.lookup(lookupServiceName, false);
        } catch (Exception e) {
            if (e instanceof RemoteException) {
                try {
                    gisService = (GISService) directory.lookup(lookupServiceName, true);
                } catch (Exception e2) {
                    throw new Exception(WshLogCode.ERROR_TILE_INFO_REQUEST.message(), e2);
                }
            } else {
                throw new Exception(WshLogCode.ERROR_TILE_INFO_REQUEST.message(), e);
            }
        }

        // Calls the server object's "tile" operation with the position as JSON; level 3, row 5,
        // column 7 sends the keys level=3, row=5 and column=7.
        RestRequest restRequest = new RestRequest(RequestTarget.SERVER_OBJECT);
        JSONObject param = new JSONObject();
        param.put("level", wsRequest.getLevel());
        param.put("row", wsRequest.getRow());
        param.put("column", wsRequest.getColumn());
        restRequest.setRestRequest("", "tile", "", param.toString(), "", "");
        RestResponse resp = (RestResponse) gisService.handleRequest(restRequest);
        // The raw response bytes are the image itself; the caller picks the content type from the
        // reader's format or by sniffing them.
        return resp.getResponse();
    }

    /**
     * Same lookup and retry as the map case, but the request also carries the globe face, and the
     * operation path is the layer followed by "/tile", e.g. layer "0" gives "0/tile".
     */
    private static byte[] cookDynamicGlobeTile(WSRequest wsRequest) throws Exception {
        String lookupServiceName = ServiceNameBuilder.getServiceLookupName(wsRequest.getFolderName(), wsRequest.getServiceName(), wsRequest.getServiceType());
        GISService gisService = null;
        ServicesDirectory directory = Cache.getServicesDirectory();
        try {
            gisService = (GISService) directory.lookup(lookupServiceName, false);
        } catch (Exception e) {
            if (e instanceof RemoteException) {
                try {
                    gisService = (GISService) directory.lookup(lookupServiceName, true);
                } catch (Exception e2) {
                    throw new Exception(WshLogCode.ERROR_TILE_INFO_REQUEST.message(), e2);
                }
            } else {
                throw new Exception(WshLogCode.ERROR_TILE_INFO_REQUEST.message(), e);
            }
        }

        RestRequest restRequest = new RestRequest(RequestTarget.SERVER_OBJECT);
        JSONObject param = new JSONObject();
        param.put("face", wsRequest.getGlobeFace());
        param.put("level", wsRequest.getLevel());
        param.put("row", wsRequest.getRow());
        param.put("column", wsRequest.getColumn());
        restRequest.setRestRequest("", wsRequest.getLayer() + "/tile", "", param.toString(), "", "");
        RestResponse resp = (RestResponse) gisService.handleRequest(restRequest);
        return resp.getResponse();
    }

    // PNG files start with the signature bytes 0x89 'P' 'N' 'G'; anything else is treated as jpg
    private static String getImageType(byte[] b) {
        // Reading four bytes means an empty array or one shorter than 4 throws
        // ArrayIndexOutOfBoundsException, which handleTileRequest answers with 400.
        if ((b[0] == ((byte) 0x89)) && (b[1] == ((byte) 0x50)) && (b[2] == ((byte) 0x4e)) && (b[3] == ((byte) 0x47))) {
            return "png";
        }
        return "jpg";
    }

    /**
     * All headers are set before the output stream is used, since they cannot change once the body
     * starts and the response is committed.
     */
    private static void writeTile(Tile tile, String clientCachingHeader, HttpServletResponse response) throws Exception {
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Cache-Control", clientCachingHeader);
        // Uses the same hex formula that handleTileRequest compares with If-None-Match, so a
        // client that sends this value back gets 304 until the tile changes.
        response.setHeader("ETag", Long.toHexString(tile.getLastModifiedDateTime()));
        response.setContentLength((int) tile.getContentLength());

        try {
            OutputStream out = response.getOutputStream();
            // The tile is passed both as the source stream and for its content type.
            writeToStreamAndSetContentType(tile, out, response, tile);
            out.close();
        } finally {
// release the tile, also when writing fails
            if (ContextListener.streamCloser != null) {
                ContextListener.streamCloser.close(tile);
            } else {
                tile.close();
            }
        }
    }

    /**
     * Copies in 8 KB chunks until read returns -1. The content type is set just before the first
     * chunk is written, so an empty stream sends no body and sets no content type. Neither stream
     * is closed here; the caller owns both.
     */
    public static void writeToStreamAndSetContentType(InputStream inStream, OutputStream outStream, HttpServletResponse response, Tile tile) throws Exception {
        byte[] incomingBytes = new byte[8192];
        int readLength = 0;
        boolean firstChunk = true;
        while ((readLength = inStream.read(incomingBytes)) != -1) {
            if (firstChunk) {
                response.setContentType(tile.getContentType());
                firstChunk = false;
            }
            outStream.write(incomingBytes, 0, readLength);
        }
        // Flushes so the buffered data is pushed out before the caller closes the stream.
        outStream.flush();
    }

    /**
     * Cooked bytes carry no ETag, so an on-demand tile is never answered with 304; the caller sets
     * the content type before calling.
     */
    private static void writeTile(byte[] b, String clientCachingHeader, HttpServletResponse response) throws Exception {
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Cache-Control", clientCachingHeader);
        response.setContentLength(b.length);
        StreamUtil.writeBytesToStream(b, response.getOutputStream());
    }

    /**
     * Service property names read with getServiceProperty.
     */
    private static final String CACHE_DIR = "cacheDir";
    private static final String CLIENT_CACHING_ALLOWED = "clientCachingAllowed";
    private static final String IS_CACHED = "isCached";
    private static final String CACHE_ON_DEMAND = "cacheOnDemand";

    // makes a TileReader for a globe service
    private static TileReader getGlobeTileReader(WSRequest wsRequest, Service svc) throws Exception {
        String fqsn = wsRequest.getFqsn();
        // Folder "f" and service "s" give "/f/s" on Unix, or "/s" when the request has no folder.
        String svcFolder = (wsRequest.getFolderName() != null && wsRequest.getFolderName().length() > 0 ?
                File.separator + wsRequest.getFolderName() + File.separator + svc.getName()
                : File.separator + svc.getName());
        // A globe service without a configured cache directory cannot be served; the exception
        // ends the request as 400.
        String dir = svc.getServiceProperty(CACHE_DIR);
        if (dir == null) {
            throw new Exception(WshLogCode.ERROR_CACHE_DIR_NOT_CONFIGURED.params(fqsn).message());
        }
        dir = dir + svcFolder; // add the folder dir to cache dir
        // The reader is built from the directory alone, with no map name, format or cache header.
        TileReader tileReader = new ExplodedTileReader(dir);
        tileReader.setStreamCloser(ContextListener.streamCloser);
        // Stored under the service name so getTileReader returns it on later requests without
        // rebuilding.
        Cache.putTileReader(fqsn, tileReader);
        return tileReader;
    }

    /**
     * Builds the reader for map and image services from the service's own description. It fetches
     * the service info from the running service, reads the storage format, tile format and tile
     * size from it, and picks a compact, compact v2 or exploded reader. It returns null when the
     * info has no resourceInfo, and that null is not cached.
     */
    private static TileReader getMapTileReader(WSRequest wsRequest, Service svc) throws Exception {
        String mapName = wsRequest.getMapName();
        String fqsn = wsRequest.getFqsn();
        String isClientCachingAllowed = svc.getServiceProperty(CLIENT_CACHING_ALLOWED);
        // 86400 seconds is one day; with client caching off, browsers must revalidate every tile.
        String cacheHeader = Boolean.valueOf(isClientCachingAllowed).booleanValue() ? "max-age=86400" : "max-age=0,must-revalidate"; // one day
        String svcFolder = null;
        if (wsRequest.getServiceType().equalsIgnoreCase("ImageServer")) {
            svcFolder = Service.makeOutputDirName(wsRequest.getFolderName(), wsRequest.getServiceName(), wsRequest.getServiceType()).replace('/', File.separatorChar);
        } else {
            // Map caches join folder and service with an underscore: folder "f" and service "s"
            // give "/f_s" on Unix.
            svcFolder = (wsRequest.getFolderName() != null && wsRequest.getFolderName().length() > 0 ?
                    File.separator + wsRequest.getFolderName() + "_" + svc.getName()
                    : File.separator + svc.getName());
        }
        String dir = svc.getServiceProperty(CACHE_DIR);
        if (dir == null) {
            throw new Exception(WshLogCode.ERROR_CACHE_DIR_NOT_CONFIGURED.params(fqsn).message());
        }
        dir = dir + File.separatorChar + svcFolder; // add the folder dir to cache dir
        String lookupServiceName = ServiceNameBuilder.getServiceLookupName(wsRequest.getFolderName(), wsRequest.getServiceName(), wsRequest.getServiceType());
        GISService gisService = null;
        ServicesDirectory directory = Cache.getServicesDirectory();
        try {
            gisService = (GISService) directory.lookup(lookupServiceName, false);
        } catch (Exception e) {
            if (e instanceof RemoteException) {
                try {
                    gisService = (GISService) directory.lookup(lookupServiceName, true);
                } catch (Exception e2) {
                    throw new Exception(WshLogCode.ERROR_TILE_INFO_REQUEST.message(), e2);
                }
            } else {
                throw new Exception(WshLogCode.ERROR_TILE_INFO_REQUEST.message(), e);
            }
        }

        RestRequest restRequest = new RestRequest(RequestTarget.SERVER_OBJECT);
        // A request with no operation and "{}" as parameters returns the service description as
        // UTF-8 JSON, which is decoded on the next line.
        restRequest.setRestRequest("", "", "", "{}", "", "");
        RestResponse resp = (RestResponse) gisService.handleRequest(restRequest);
        JSONObject serviceInfo = new JSONObject(new String(resp.getResponse(), "utf-8"));
        JSONObject resourceInfo = serviceInfo.optJSONObject("resourceInfo");
        String storageFormat = null;
        String imageFormat = null;

        // 256 by 256 is used when cacheInfo gives no rows or cols.
        int tileRows = 256;
        int tileCols = 256;
        if (resourceInfo != null) {
            JSONObject cacheInfo = resourceInfo.optJSONObject("cacheInfo");
            if (cacheInfo != null) {
                JSONObject storageInfo = cacheInfo.optJSONObject("storageInfo");
                if (storageInfo != null) {
                    storageFormat = storageInfo.optString("storageFormat");
                }
            }
            // contents and mapName are read from the top level of the service info, not from
            // resourceInfo.
            JSONObject contents = serviceInfo.optJSONObject("contents");
            if (contents != null) {
                // A map name from the request wins; the service's default map name is used only
                // when the request has none.
                if (mapName == null) {
                    mapName = serviceInfo.optString("mapName");
                }
                JSONObject tileInfo = contents.optJSONObject("tileInfo");
                if (tileInfo != null) {
                    imageFormat = tileInfo.optString("format");
                    if (imageFormat != null) {
                        // Matching ignores case, so "JPEG" gives "jpg", "Mixed" gives "mixed",
                        // "LERC" gives "lerc", and any other value such as "PNG32" gives "png".
                        imageFormat = imageFormat.matches("(?i)jpeg") ? "jpg" : (imageFormat.matches("(?i)mixed") ? "mixed" : (imageFormat.matches("(?i)lerc") ? "lerc" : "png"));
                    }
                    cacheInfo.put("tileImageExtension", imageFormat);
                }
            }

            TileReader tileReader = null;
            if (storageFormat == null) {
                throw new Exception(WshLogCode.UNSUPPORTED_CACHE_FORMAT.params(storageFormat).message());
            }
            // Storage format names match in any letter case; only "compact", "compactv2" and
            // "exploded" are supported.
            if (storageFormat.equalsIgnoreCase("compact")) {
                tileReader = new CompactTileReader(dir, mapName, imageFormat, cacheHeader);
            } else if (storageFormat.equalsIgnoreCase("compactv2")) {
                tileReader = new CompactV2TileReader(dir, mapName, imageFormat, cacheHeader);
            } else if (storageFormat.equalsIgnoreCase("exploded")) {
                tileReader = new ExplodedTileReader(dir, mapName, imageFormat, cacheHeader);
            } else {
                throw new Exception(WshLogCode.UNSUPPORTED_CACHE_FORMAT.params(storageFormat).message());
            }
            // Tile size comes from cacheInfo, keeping the 256 default for any key that is absent.
            tileRows = cacheInfo.optInt("rows", tileRows);
            tileCols = cacheInfo.optInt("cols", tileCols);
            tileReader.setTileCols(tileCols);
            tileReader.setTileRows(tileRows);
            tileReader.setStreamCloser(ContextListener.streamCloser);
            Cache.putTileReader(fqsn, tileReader);
            return tileReader;
        }
        return null;
    }

    /**
     * Readers are built once per fully qualified service name. A map reader's first build costs a
     * round trip to the service, and a null result is rebuilt on every request.
     */
    private static TileReader getTileReader(WSRequest wsRequest, Service svc) throws Exception {
        String fqsn = wsRequest.getFqsn();
        TileReader tileReader = Cache.getTileReader(fqsn);
        if (tileReader != null) {
            return tileReader;
        }

        if (wsRequest.getServiceType().equals("GlobeServer")) {
            return getGlobeTileReader(wsRequest, svc);
        } else {
            return getMapTileReader(wsRequest, svc);
        }
    }

}

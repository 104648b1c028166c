/*
 * Keeps static, name-keyed tables: services, tile readers, globe layer IDs, folders, a single
 * services directory, anonymous service names held in an ExpiringMap, secure-service
 * authentication keys held in a size-bounded TimeBasedLRUCache, and a general property bag. The
 * two security tables answer presence only: a key counts when get returns non-null. The put
 * methods for services, tile readers, layer IDs and folders run Args.checkForNull on their
 * arguments before storing. WSRequest reads the WEB_CONTEXT_URL property from the bag each time
 * one is constructed.
 */
package com.esri.arcgis.discovery.wsh.util;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.cache.TileReader;
import com.esri.arcgis.discovery.ejb.ServicesDirectory;
import com.esri.arcgis.discovery.security.manager.TimeBasedLRUCache;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.ExpiringMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide static caches shared by every request; the maps are synchronized, and clearAll
 * empties all of them together.
 */
public class Cache {
	
    private static Map<String, Service> services = Collections.synchronizedMap(new HashMap<String, Service>());
    private static Map<String, TileReader> tileReaders = Collections.synchronizedMap(new HashMap<String, TileReader>());
    private static Map<String, Integer> globeLayerIDs = Collections.synchronizedMap(new HashMap<String, Integer>());
    private static Map<String, Folder> folders = Collections.synchronizedMap(new HashMap<String, Folder>());

    private static Map<String, ServicesDirectory> directoryMap = Collections.synchronizedMap(new HashMap<String, ServicesDirectory>());
    /**
     * Stored values are only ever true. The first constructor argument is 10*60*1000L = 600000,
     * which is ten minutes when counted in milliseconds.
     */
    private static ExpiringMap<String, Boolean> anonymousServices = new ExpiringMap<String, Boolean>(10*60*1000L, null);
    private static int MAX_CACHE_SIZE_FOR_SECURE_SERVICES = 200000;
    static {
		// Static initializers run in textual order, so this block finishes before the cache below
		// is built with the chosen size. Any failure, such as an unreadable site or a missing
		// CacheSizeForSecureTileRequests property, keeps the 200000 default.
		try {
			MAX_CACHE_SIZE_FOR_SECURE_SERVICES = SiteManager.getInstance().getSystemManager().getProperties().getInt("CacheSizeForSecureTileRequests");
		} catch (Exception ignore) {
			MAX_CACHE_SIZE_FOR_SECURE_SERVICES = 200000;
		}
    }
    private static TimeBasedLRUCache authenticationInfoForSecureService = new TimeBasedLRUCache(MAX_CACHE_SIZE_FOR_SECURE_SERVICES);
    private static Map<String, Object> properties = Collections.synchronizedMap(new HashMap<String, Object>());

    /**
     * isServiceAnonymous reports true for this name from now until it is removed, cleared or
     * expired from the ExpiringMap.
     */
    public static void addToAnonymousServices(String fqsn) {
            anonymousServices.put(fqsn, true);
    }

    public static void addToAuthenticationInfoForSecureService(String key){
    	authenticationInfoForSecureService.add(key, true);
    }

    public static void removeFromAuthenticationInfoForSecureService(String key){
    	authenticationInfoForSecureService.remove(key);
    }
    
    /**
     * The stored value is always true, so a non-null get means the key was added and is still
     * held.
     */
    public static boolean isAuthenticationInfoForSecureServiceAvailable(String key){
    	return authenticationInfoForSecureService.get(key)!=null;
    }
    
    public static void removeFromAnonymousServices(String fqsn) {
            anonymousServices.remove(fqsn);
    }

    public static boolean isServiceAnonymous(String fqsn) {
            return (anonymousServices.get(fqsn) != null);
    }

    /**
     * The directory lives under one fixed key, so the map holds at most one entry and each put
     * replaces the previous directory.
     */
    public static ServicesDirectory getServicesDirectory() {
            return directoryMap.get("ServicesDirectory");
    }

    public static void putServicesDirectory(ServicesDirectory directory) {
            directoryMap.put("ServicesDirectory", directory);
    }

    /**
     * Keyed by the folder's own name, so a later folder with the same name replaces the earlier
     * one.
     */
    public static void putFolder(Folder folder) {
            Args.checkForNull(folder);
            folders.put(folder.getName(), folder);
    }

    public static Folder getFolder(String folderName) {
            return folders.get(folderName);
    }

    public static void putLayerID(String name, Integer id) {
            Args.checkForNull(name, id);
            globeLayerIDs.put(name, id);
    }

    public static Integer getLayerID(String name) {
            return globeLayerIDs.get(name);
    }

    public static void putTileReader(String name, TileReader tileReader) {
            Args.checkForNull(name, tileReader);
            tileReaders.put(name, tileReader);
    }

    public static TileReader getTileReader(String name) {
            return tileReaders.get(name);
    }

    public static void putService(String name, Service service) {
            Args.checkForNull(name, service);
            services.put(name, service);
    }

    public static Service getService(String name) {
            return services.get(name);
    }

    public static Object getProperty(String name) {
            return properties.get(name);
    }

    /**
     * Unlike the put methods that call Args.checkForNull, nothing is checked here. A stored null
     * value reads back the same as an absent name.
     */
    public static void setProperty(String name, Object value) {
            properties.put(name, value);
    }

    /**
     * Only empties the tables; shutdown of the anonymous-service map is a separate call and is not
     * made here.
     */
    public static void clearAll() {
            services.clear();
            tileReaders.clear();
            globeLayerIDs.clear();
            folders.clear();
            directoryMap.clear();
            anonymousServices.clear();
            authenticationInfoForSecureService.clear();
            properties.clear();
    }

    /**
     * Only the anonymous-service ExpiringMap is shut down; the other tables keep their contents.
     */
    public static void shutdown() {
            anonymousServices.shutdown();
    }
}

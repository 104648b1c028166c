/*
 * Turns one HttpServletRequest into what later handling needs: the public context URL, the full
 * request URL, a request type of ADMIN, CATALOG, SERVICE, TILE or SEARCH, and the folder, service,
 * service type and extension taken from the path. A static initializer loads registered service
 * type names from TypeManager into a lowercase lookup. tokenize uses that lookup to find where the
 * service name ends. The constructor refreshes the shared webContextURLAvailable flag from Cache
 * and then runs parse. parse computes the context URL first, splits the path, and then reads
 * either the tile parameters or the referer and token. SecurityUtil later sets the user's
 * privilege, which getRequestProperties adds to the returned properties.
 */
package com.esri.arcgis.discovery.wsh.util;

import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.servicelib.type.ExtensionTypeInfo;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;
import com.esri.arcgis.discovery.servicelib.type.TypeManager;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.discovery.util.StringUtil;
import com.esri.arcgis.discovery.wsh.WshLogCode;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class WSRequest {

    private static final String SEPARATOR = "/";
    private static final String WSDL = "wsdl";
    private static final String MAP_MAPNAME = "mapname";
    private static final String GLOBE_FACE = "face";
    private static final String LAYER = "layer";
    private static final String LEVEL = "level";
    private static final String ROW = "row";
    private static final String COLUMN = "column";
    private static final String IMG_FORMAT = "format";

    /**
     * Used only for MapServer and ImageServer tile requests that lack a layer parameter.
     */
    private static final String DEFAULT_LAYER = "_alllayers";
    private static final String DEFAULT_IMG_FORMAT = "png";
    private static final String MIXED_IMG_FORMAT = "mixed";
    private static final String SEARCH_SERVER_CONST = "SearchServer";
    private WSRequestType requestType = null; //The type of service to invoke
    private static HashMap<String, String> mapOfSOTypes = new HashMap<String, String>(); //Maps lower case service type names to service type names
    private static HashMap<String, String> mapOfSOETypes = new HashMap<String, String>(); //Maps lower case extension type names to extension type names
    private String folderName = null;
    private String serviceName = null;
    /**
     * Built lazily by getFqsn, then reused.
     */
    private String fqsn = null;

    private String serviceType = null;
    /*Cached map service*/
    private String mapName = null;

    /*Cached globe service*/
    private int face = 0;
    private String layer = null;
    private int level = 0;
    private int row = 0;
    private int col = 0;
    private String tileImgFormat = null;

    private String extnName = null;

    private boolean isWsdlRequest = false;

    private String requestCtxURL = null; //Stores the context url of the current web request, eg: if request is for https://hostname[:port]/arcgis/services/SampleMap/MapServer?wsdl
    //then requestCtxURL is: https://hostname[:port]/arcgis

    private String requestURL = null; //Stores the complete URL of the current web request

    private String originalRequestURL = null;
    /**
     * parse fills in referer and token; getRequestProperties adds privilege. The same object is
     * returned on every call.
     */
    private JSONObject requestProperties = new JSONObject();

    /**
     * Fully qualified local host name, substituted for localhost in the original request URL.
     */
    private static String localhost = null;
    /**
     * Static, so each new WSRequest overwrites it for all instances. determineRequestCtxURL reads
     * it during the same construction.
     */
    private static boolean webContextURLAvailable = false;
    private Privilege loggedInUserPrivilege = null;

    static {
        // Any failure is wrapped in a RuntimeException, so class initialization fails and every
        // later use of WSRequest fails too.
        try {
            localhost = AGSIPUtil.getFQLocalHost();

            TypeManager typeManager = TypeManager.getTypeManager();
            ServiceTypeInfo[] serviceTypes = typeManager.getServiceTypeInfos();

            for (ServiceTypeInfo serviceType: serviceTypes) {
            	// The key is the lowercased name and the value is the name as registered, so a
            	// path segment matches in any case and yields the registered spelling.
            	mapOfSOTypes.put(StringUtil.normalize(serviceType.getName(), StringUtil.LOWER), serviceType.getName());
                ExtensionTypeInfo[] extnTypes = typeManager.getExtensionTypeInfos(serviceType.getName(), true);
                for (ExtensionTypeInfo extnType: extnTypes) {
                    mapOfSOETypes.put(StringUtil.normalize(extnType.getName(), StringUtil.LOWER), extnType.getName());
                }
            }

        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    public WSRequest(HttpServletRequest request, ServletContext context) throws Exception {
        /*Check the Cache again for the web context url, as it might have been put there since the last request*/
        webContextURLAvailable = Cache.getProperty("WEB_CONTEXT_URL") != null;

        parse(request);
    }
  
    /**
     * Segments before the first one naming a registered service type become service name tokens.
     * Every segment after it goes to the extension list. The return value is that type's
     * registered name, or null if no segment matched. Empty segments, such as the one before a
     * leading slash, are skipped. For example, if MapServer is registered,
     * /Folder/Map/mapserver/Ext gives service tokens [Folder, Map], type MapServer and extension
     * tokens [Ext].
     */
    private String tokenize(String path, List<String> serviceNameTokens, List<String> extensionNameTokens) throws Exception {
        String[] tokens = path.split(SEPARATOR);
        String type = null;
        boolean found = false;
        for (int i = 0; i < tokens.length; i++) {

            String token = tokens[i];
            if (token.equals("")) {
                continue;
            }

            if (found) {
            	extensionNameTokens.add(token);
                continue;
            }

            String tokenLowerCase = StringUtil.normalize(token, StringUtil.LOWER);
            if (mapOfSOTypes.containsKey(tokenLowerCase)) {
                found = true;
                type = mapOfSOTypes.get(tokenLowerCase);
            } else {
                serviceNameTokens.add(token);
            }
        }
        return type;
    }

    private void parseTileRequest(HttpServletRequest request, Map<String,String[]> params) throws Exception {

        // mapname wins over face: face is looked up only when mapname is absent. When both are
        // absent, face stays 0.
        String faceStr = null;
        if (params.containsKey(MAP_MAPNAME)) {
            mapName = params.get(MAP_MAPNAME)[0];
        } else {
            faceStr = WSRequestUtil.getParameterIgnoreCase(GLOBE_FACE, request);
        }

        if (mapName != null) {
            mapName = URLDecoder.decode(mapName, "UTF-8");
        } else {
            if (faceStr != null) {
                faceStr = URLDecoder.decode(faceStr, "UTF-8");
                // A non-numeric face makes Integer.parseInt throw NumberFormatException out of the
                // constructor.
                face = Integer.parseInt(faceStr);
            }
        }

        // Only MapServer and ImageServer fall back to the default layer. Any other type without a
        // layer fails with a missing-parameter message.
        if (!params.containsKey(LAYER)) {

            if (!"MapServer".equals(serviceType)
                    && !"ImageServer".equals(serviceType)) {
                throw new Exception(WshLogCode.MISSING_PARAMETER.params(LAYER).message());
            } else {
                layer = DEFAULT_LAYER;
            }
        } else {
            layer = URLDecoder.decode(params.get(LAYER)[0], "UTF-8");
        }

        // level, row and column are required, each taken from its first value and parsed as an
        // int. A missing one throws with its name; a non-numeric one throws NumberFormatException.
        if (!params.containsKey(LEVEL)) {
            throw new Exception(WshLogCode.MISSING_PARAMETER.params(LEVEL).message());
        }

        level = Integer.parseInt(params.get(LEVEL)[0]);

        if (!params.containsKey(ROW)) {
            throw new Exception(WshLogCode.MISSING_PARAMETER.params(ROW).message());
        }

        row = Integer.parseInt(params.get(ROW)[0]);

        if (!params.containsKey(COLUMN)) {
            throw new Exception(WshLogCode.MISSING_PARAMETER.params(COLUMN).message());
        }

        col = Integer.parseInt(params.get(COLUMN)[0]);

        // The format is used as given, without URL decoding, and defaults to png.
        if (!params.containsKey(IMG_FORMAT)) {
            tileImgFormat = DEFAULT_IMG_FORMAT;
        } else {
            tileImgFormat = params.get(IMG_FORMAT)[0];
        }

    }

    /**
     * Builds the externally visible base URL, without a trailing slash, in layers.
     * X-Forwarded-Host rewrites the host. The web adapter header or the cached WEB_CONTEXT_URL
     * sets the context path. A fallback derives the URL from the request itself. X-FORWARDED-PROTO
     * and X-FORWARDED-PORT then adjust the scheme and port.
     */
    private String determineRequestCtxURL(HttpServletRequest request) throws Exception {
		boolean xforwHostRequest = request.getHeader("X-Forwarded-Host") != null;
		boolean webAdapterRequest = request.getHeader("X-Forwarded-Request-Context") != null;

		String requestCtxURL = "";
		
		if (xforwHostRequest) {
			String xfhost = request.getHeader("X-Forwarded-Host");
			// Only the first host in the list is used
			if (xfhost != null && xfhost.length() > 0) {
				if (xfhost.indexOf(",") > 0) {
					xfhost = xfhost.split(",")[0].trim();
				}
				
				String host = request.getServerName();
				String url = request.getRequestURL().toString();

				//Another replace for port number as it can be present in the host name
				requestCtxURL = url.replaceFirst("(://" + host + "/)|(://" + host
						+ ":" + request.getServerPort() + "/)", "://" + xfhost + "/");
				
				int idx = requestCtxURL.indexOf("//");
				idx = requestCtxURL.indexOf('/', idx+2);
				idx = StringUtil.normalize(requestCtxURL, StringUtil.LOWER).indexOf("services", idx+1);
				if (idx > 0) {
					requestCtxURL = requestCtxURL.substring(0, idx);
				}
			}
			
			// A cached WEB_CONTEXT_URL replaces the rewritten URL entirely unless the web adapter
			// header is present.
			if (webContextURLAvailable && !webAdapterRequest) {
				requestCtxURL = (String) Cache.getProperty("WEB_CONTEXT_URL");
			}
			else if (webAdapterRequest) {
				String webContextURL = null;
				if (webContextURLAvailable) {
					webContextURL = (String) Cache.getProperty("WEB_CONTEXT_URL");
				} else {
					webContextURL = request.getHeader("X-Forwarded-Request-Context");
				}
				
				String context = webContextURL.substring(webContextURL.indexOf("/", webContextURL.indexOf("://") + "://".length()));
				String baseUrl = requestCtxURL.substring(0, requestCtxURL.indexOf("/", requestCtxURL.indexOf("://") + "://".length()));
				requestCtxURL = baseUrl + context;
			}
		} 
		else if (webAdapterRequest){
			// Without X-Forwarded-Host, the web adapter header is used as is, except that a cached
			// WEB_CONTEXT_URL replaces its path the same way.
			requestCtxURL = request.getHeader("X-Forwarded-Request-Context");
			if (webContextURLAvailable) {
				String webContextURL = (String) Cache.getProperty("WEB_CONTEXT_URL");
				String context = webContextURL.substring(webContextURL.indexOf("/", webContextURL.indexOf("://") + "://".length()));
				String baseUrl = requestCtxURL.substring(0, requestCtxURL.indexOf("/", requestCtxURL.indexOf("://") + "://".length()));
				requestCtxURL = baseUrl + context;
			}
		}
		
		if (requestCtxURL.equals("")) {
			// Fallback when no header produced a value. A GET header holding an absolute URL is
			// cut before services. Otherwise the result is the request URL up to the context path,
			// plus that path lowercased with /services removed; for example, context path
			// /arcgis/services gives an ending of /arcgis.
			requestCtxURL = request.getHeader("GET");
			//check if the URL starts with http
			if (requestCtxURL != null && (requestCtxURL.toLowerCase().startsWith("http") || requestCtxURL.toLowerCase().startsWith("https"))) {
				int idx = requestCtxURL.indexOf("//");
				idx = requestCtxURL.indexOf('/', idx+2);
				idx = StringUtil.normalize(requestCtxURL, StringUtil.LOWER).indexOf("services", idx+1);
				if (idx > 0) {
					requestCtxURL = requestCtxURL.substring(0, idx);
				}
			} else {
                String appName = StringUtil.normalize(request.getContextPath(), StringUtil.LOWER).replace("/services", "");
				requestCtxURL = request.getRequestURL().toString().split(request.getContextPath(), 0)[0];
				requestCtxURL = requestCtxURL + appName;
			}
		}

		String proto = request.getHeader("X-FORWARDED-PROTO");
		if (proto != null && !requestCtxURL.toLowerCase().startsWith(proto.toLowerCase() + ":")) { // only needed if different from the parsed value
			int beginIndex = requestCtxURL.indexOf(':');
			if (beginIndex != -1) {
				requestCtxURL = proto + requestCtxURL.substring(beginIndex);
			}
		}

		// The header port replaces any port in the host part or is appended to it, so h:6080 with
		// port 443 gives h:443. String.replace changes every occurrence of the old host text in
		// the URL.
		String port = request.getHeader("X-FORWARDED-PORT");
		if(port != null) {
			String newServerAndPort = null;
			int beginName = requestCtxURL.indexOf("//");
			int endName = requestCtxURL.indexOf("/", beginName + 2);
			String oldServerAndPort = requestCtxURL.substring(beginName+2, endName);
			int colonIndex = oldServerAndPort.indexOf(':');
			if(colonIndex > -1) {
				newServerAndPort = oldServerAndPort.substring(0, colonIndex) + ":" + port;
			} else {
				newServerAndPort = oldServerAndPort + ":" + port;
			}
			requestCtxURL = requestCtxURL.replace(oldServerAndPort, newServerAndPort);
		}

		//Remove a trailing slash if any
		if (requestCtxURL.endsWith("/"))
		requestCtxURL = requestCtxURL.substring(0, requestCtxURL.lastIndexOf('/'));
		// Has no trailing slash because parse appends /services directly to it.
		return requestCtxURL;

    }



    private void parse(HttpServletRequest request) throws Exception {

        // Every occurrence of localhost in the URL text is replaced with the fully qualified host
        // name.
        originalRequestURL = request.getRequestURL().toString();
        originalRequestURL = originalRequestURL.replace("localhost",localhost);
        //construct requestCtxURL

        requestCtxURL = determineRequestCtxURL(request);

        // The path after the context path, still URL-encoded as getRequestURI returns it. Names
        // are decoded later, segment by segment.
        String requestPath = request.getRequestURI().replace(request.getContextPath(), "");
        //Normalize the requestPath if it contains multiple slashes together
        requestPath = requestPath.replaceAll("/+", "/");

        //Treat a single "/" as a empty string because this is same as requesting catalog at server level
        if (requestPath.equals("/")) {
            requestPath = "";
        }

        // For example, context .../arcgis and path /A/MapServer give
        // .../arcgis/services/A/MapServer.
        requestURL = requestCtxURL + "/services" + requestPath;


        // Admin paths return here, so no type, names, tile fields or request properties are set.
        if (StringUtil.normalize(requestPath, StringUtil.LOWER).startsWith("/esriadmin")) {
            requestType = WSRequestType.ADMIN;
            return;
        }

        List<String> serviceNameTokens = new ArrayList<String>();
        List<String> extensionNameTokens = new ArrayList<String>();
        serviceType = tokenize(requestPath, serviceNameTokens, extensionNameTokens);

        // With no service type in the path, only the first segment is kept, as the folder name;
        // any further segments are ignored.
        if (serviceType == null) {
            requestType = WSRequestType.CATALOG;
            if (serviceNameTokens.size() > 0) { //If serviceNameTokens size is greater than 0 then it implies that a folder is present in the request URL
                folderName = URLDecoder.decode(serviceNameTokens.get(0), "UTF-8");
            }
        } else {
            requestType = WSRequestType.SERVICE;
            if (serviceNameTokens.isEmpty()) {
                throw new Exception(WshLogCode.INVALID_REQUEST.message());
            }
            // Two name tokens mean folder and service. With one token there is no folder. With
            // three or more, only the last is used as the service name and the folder stays null.
            if (serviceNameTokens.size() == 2) {
                folderName = URLDecoder.decode(serviceNameTokens.get(0), "UTF-8");
            }
            serviceName = URLDecoder.decode(serviceNameTokens.get(serviceNameTokens.size() - 1), "UTF-8");

            // Only the first segment after the type is kept, and it is not URL-decoded.
            if (extensionNameTokens.size() > 0) {
                extnName = extensionNameTokens.get(0);
            }
        }

        Map<String,String[]> params = WSRequestUtil.lowercaseAllParameters(request);

        // TILE overrides SERVICE or CATALOG when mapname or face is present, or for ImageServer
        // with level. Tile requests skip the referer, token, WSDL and search handling below.
        if (params.containsKey(MAP_MAPNAME)
            || params.containsKey(GLOBE_FACE) || (serviceType != null
                && serviceType.equalsIgnoreCase("ImageServer") && params
                .containsKey(LEVEL))) {
            parseTileRequest(request,params);
            requestType = WSRequestType.TILE;
        } else {	            
            String referer = WSRequestUtil.getHeaderIgnoreCase("referer", request);
            if (referer != null) {
                // Stored under both spellings so either key finds it.
                requestProperties.put("referer", referer);
                requestProperties.put("referrer", referer);
            }
            
        	String token = WSRequestUtil.getParameterIgnoreCase("token",request);
    		if(token!=null){
                requestProperties.put("token", token);
    		}
    		
            // A WSDL request returns before the SearchServer and catalogurl checks, so its type
            // stays as set from the path.
            if (WSRequestUtil.containsParameterIgnoreCase(WSDL, request)) {
                isWsdlRequest = true;
                return;
            }

            if (serviceType != null && serviceType.equalsIgnoreCase(SEARCH_SERVER_CONST)) {
                requestType = WSRequestType.SEARCH;
                return;
            }

            // request=catalogurl turns even a service path into a CATALOG request.
            if ("catalogurl".equalsIgnoreCase(WSRequestUtil.getParameterIgnoreCase("request",request))) {
            	requestType = WSRequestType.CATALOG;
            }

            return;
        }
    }


    public WSRequestType getRequestType() {
        return requestType;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getServiceType() {
        return serviceType;
    }

    public String getExtensionName() {
        return extnName;
    }

    public String getFolderName() {
        return folderName;
    }

    /**
     * Changes and returns the shared properties object. privilege is added only after SecurityUtil
     * has set it.
     */
    public JSONObject getRequestProperties() {
        if(loggedInUserPrivilege!=null) {
            requestProperties.put("privilege",loggedInUserPrivilege);
        }
        return requestProperties;
    }

    public boolean isWsdlRequest() {
        return isWsdlRequest;
    }

    public boolean isExtensionRequest() {
        if (extnName != null) {
            return true;
        } else {
            return false;
        }
    }

    public String getLayer() {
        return layer;
    }

    public int getLevel() {
        return level;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return col;
    }

    public String getTileImageFormat() {
        return tileImgFormat;
    }

    public String getMapName() {
        return mapName;
    }

    public int getGlobeFace() {
        return face;
    }

    /**
     * Built on the first call from the folder, service name and type, then cached. Those fields
     * are set only while parsing, so the cached value stays valid.
     */
    public String getFqsn() {
        if (fqsn == null) {
            fqsn = ServiceNameBuilder.buildClassicFQServiceName(folderName, serviceName, serviceType);
        }
        return fqsn;
    }

    public String getRequestContext() {
        return requestCtxURL;
    }

    public String getRequestURL() {
        return requestURL;
    }

    public String getOriginalRequestURL() {
        return originalRequestURL;
    }
    /**
     * @return the loggedInUserPrivilege
     */
    public Privilege getLoggedInUserPrivilege() {
        return loggedInUserPrivilege;
    }

    /**
     * @param aLoggedInUserPrivilege the loggedInUserPrivilege to set
     */
    public void setLoggedInUserPrivilege(Privilege aLoggedInUserPrivilege) {
        loggedInUserPrivilege = aLoggedInUserPrivilege;
    }
}

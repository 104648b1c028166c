package com.esri.arcgis.discovery.wsh.util;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.SecurityCredential;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.StringUtil;
import com.esri.arcgis.discovery.wsh.DispatcherServlet;
import com.esri.arcgis.discovery.wsh.WshLogCode;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class provides utility methods pertaining to ServletRequests in web service handlers
 * and the Web Services request handler in particular.
 */
public class WSRequestUtil {

	/**
	 * Content Type for binary requests/responses
	 */
	public static final String CONTENT_TYPE_BINARY = "application/octet-stream";
	/**
	 * A prefix match, so content types with parameters such as a charset still count as binary.
	 */
	public static final String CONTENT_TYPE_BINARY_PREFIX = "application/oct";

	/**
	 * XML content type for requests/responses
	 */
	public static final String CONTENT_TYPE_TEXT_XML = "text/xml";

	/**
	 * KMZ content type for responses
	 */
	public static final String CONTENT_TYPE_KML = "application/vnd.google-earth.kmz";


	/**
	 * Returns true if the request has non-xml data, false otherwise.
	 *
	 * @param request ServletRequest whose input data is to be tested for non-XML
	 * @return true if request is not XML-based, false otherwise
	 * @throws Exception
	 */
	public static boolean isRequestBinary(ServletRequest request) throws Exception {
		if (request == null) throw new NullPointerException(WshLogCode.REQUEST_NULL.message());
		if (request.getContentType() == null) return false;
		// The comparison is made after lower-casing, so "Application/Octet-Stream" counts too.
		if (StringUtil.normalize(request.getContentType(), StringUtil.LOWER).startsWith(CONTENT_TYPE_BINARY_PREFIX)) return true;
		else return false;
	}

	/**
	 * Returns a map of all the parameters and their values in the request with
	 * normalized lowercased parameter names and their associated values.
	 *
	 * @param request the ServletRequest instance
	 * @return the mapping of parameter names and their values in the request.
	 */
	public static Map<String,String[]> lowercaseAllParameters(ServletRequest request) {
		final Map<String, String[]> params = new HashMap<String, String[]>();
		final Enumeration<String> paramNames = request.getParameterNames();
		while (paramNames.hasMoreElements()) {
			final String paramName = paramNames.nextElement();
			// Names that differ only in case collapse to one key, and the one enumerated last
			// wins.
			params.put(StringUtil.normalize(paramName, StringUtil.LOWER), request.getParameterValues(paramName));
		}
		return params;
	}

	/**
	 * Returns the value of the parameter identified by the provided name. The
	 * name is not case-sensitive.
	 *
	 * @param paramName the name of the parameter (key) - not case sensitive
	 *
	 * @param request the HTTP request object
	 *
	 * @return final String - the value of the parameter
	 */
	public static String getParameterIgnoreCase(final String paramName, final ServletRequest request) {
	    // check query string parameters <did you know that they are encoded in ISO-8859-1 and must be decoded>
	    // (a GET's only, as in getUTFEncodedParameterMap: a POST's were decoded with the request's charset)
		String paramValue = request.getParameter(paramName);
		if (paramValue != null) {
	        try {
	            // The request must be an HttpServletRequest, or the cast throws. Non-GET values
	            // are returned as the container decoded them.
	            if (!"get".equalsIgnoreCase(((HttpServletRequest)request).getMethod())) return paramValue;
	            // GET values are re-read from their ISO-8859-1 bytes as UTF-8. For example, "Ã©"
	            // becomes "é".
	            return new String(paramValue.getBytes("ISO-8859-1"), "UTF-8");
			} catch (UnsupportedEncodingException e) {
	        	throw new RuntimeException(e);
			}
		}

        // check remaining params coming from POST encoded in UTF-8
        final Map<String, String[]> params = WSRequestUtil.getUTFEncodedParameterMap((HttpServletRequest)request);
        Object val = params.get(paramName);

        if (val != null) {
            if (val instanceof String[]) {
                String[] sa = (String[]) val;
                // Only the first value of a multi-valued parameter is returned.
                return sa[0];
            }
            return val.toString();
        }

        for (String name : params.keySet()) {
            // This is the last resort. The first name that matches ignoring case wins, in the
            // map's iteration order.
            if (paramName.equalsIgnoreCase(name)) {
                val = params.get(name);
                return ((val == null) ? null : (val instanceof String[]) ? ((String[])val)[0] : val.toString());
            }
        }

        return null;
	}
	
	 /**
	 * Identifies if the request contains the specified parameter. The name is not
	 * case-sensitive.
	 * 
	 * @param paramName the name of the parameter (key) - not case sensitive
	 *
	 * @param request the HTTP request object
	 * 
	 * @return boolean - true if it is contained in the request
	 */
	public static boolean containsParameterIgnoreCase(final String paramName, final ServletRequest request) {
		String param = request.getParameter(paramName);
		if (param != null) return true;

		final Enumeration<String> paramNames = request.getParameterNames();
		while (paramNames.hasMoreElements()){
			final String name = paramNames.nextElement();
			if (name.equalsIgnoreCase(paramName)) return true;
		}
		return false;
	}

	private static final String UTF_ENCODED_PARAMS_MAP = WSRequestUtil.class.getName() + ".UTF_ENCODED_PARAMETERS";

	/**
	 * Sort of an almost workaround ... sort of. By default if a parameter comes in on
	 * a GET, and it's a UTF-8 encoded thing, it gets read as ISO-8859-1. The correct
	 * thing would be to MANDATE that the parameter be UTF-8 encoded in the parameter
	 * portion of the URL. This routine will read the unencoded strings and then re-read them
	 * as UTF-8. If the application uses POST and sets the client encoding to UTF-8, none of
	 * this is needed.
	 */
	public static Map<String, String[]> getUTFEncodedParameterMap(final HttpServletRequest request) {
		// check the object for already preprocessed data
		Map<String, String[]> params = (Map<String, String[]>) request.getAttribute(UTF_ENCODED_PARAMS_MAP);
		// The result is cached on the request, so the conversion runs at most once per request.
		if (params != null) return params;

		// make sure the request encoding is set correctly
		try {
			if (request.getCharacterEncoding() == null) {
				// Per the servlet spec this takes effect only if the parameters have not been read
				// yet.
				request.setCharacterEncoding("UTF-8");
			}
		} catch (UnsupportedEncodingException ignore) {
			// won't get here
		}
		String encoding = request.getCharacterEncoding();
		String method = request.getMethod();

		// if none, then not much we can do ... same if it's not a GET
		if (encoding == null || !"get".equalsIgnoreCase(method)) {
			// grab parameters for hashing and return those ...
			params = request.getParameterMap();
			// For non-GET requests the container's own map is cached and returned unchanged.
			request.setAttribute(UTF_ENCODED_PARAMS_MAP, params);
			return params;
		}

		final String iso8859 = "ISO-8859-1";

		// start with a defensive copy as we may alter the arrays
		params = new HashMap<String, String[]>(request.getParameterMap());

		for (String name:params.keySet()) {
			// clone a copy of the source param values
			String[] originalValues = params.get(name);
			int len = 0;
			if (originalValues != null && (len = originalValues.length) > 0) {
				String[] values = new String[len];
				for (int i=0; i<len; i++) {
					try {
						// convert the parameter values from ISO-8859 to UTF
						values[i] = new String(originalValues[i].getBytes(iso8859), encoding);
					} catch (Exception ignore) {
						// oops - fall back to the originals
						values[i] = originalValues[i];
					}
				}
				// replace the params with our new charset
				params.put(name, values);
			}
		}
		// Later calls on this request get the converted map, including the ones from
		// getParameterIgnoreCase.
		request.setAttribute(UTF_ENCODED_PARAMS_MAP, params);
		return params;
	}

	/**
	 * Logs the authenticated user against the successfully responded request
	 * @param request
	 */
	public static void logSuccessfulResponse(HttpServletRequest request) {
		// The logger is looked up on every call.
		final Logger logger = LoggerFactory.getSoapLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
		final SecurityCredential securityCredential = (SecurityCredential) request.getAttribute(DispatcherServlet.SECURITY_CREDENTIALS);
		// The WSRequest attribute must be set, because the switch reads it without a null check.
		final WSRequest wsRequest = (WSRequest) request.getAttribute(RequestScopeAttributes.WS_REQUEST_OBJ);

		String fqsn = null;
		switch (wsRequest.getRequestType()) {
		case ADMIN:
			fqsn = "esriAdmin";
			break;
		case CATALOG:
			final String folderName = wsRequest.getFolderName();
			// For example, "catalog:/" for the root and "catalog:Folder" for a folder.
			fqsn = "catalog:" + ((folderName == null) ? "/" : folderName);
			break;
		case SEARCH:
		case TILE:
		case SERVICE:
			fqsn = wsRequest.getFqsn();
			break;
		default:
			fqsn = wsRequest.getRequestType().toString();
			break;
		}

		// A credential holding only roles is logged with a null user name.
		if (securityCredential != null)
			logger.log(Level.INFO, WshLogCode.RESPONDING_USER.params(fqsn, securityCredential.getUsername()), new String[0]);
		else
			logger.log(Level.INFO, WshLogCode.RESPONDING_NO_USER.params(fqsn), new String[0]);
	}

	/**
	 * Returns the value of a particular header, ignoring case.
	 * The params map keys are lowercase so access headers from there if possible. If there's only one
	 * headerFormat, it can be accessed in a case insensitive manner using:
	 * request.getHeader(<someHeaderFormat>));
	 * @param header The name of the header to return.
	 * @param request The HttpServletRequest whose headers we're looking at.
	 * @return the value of the header as a string with whitespace trimmed
	 */
	static public String getHeaderIgnoreCase(String header, HttpServletRequest request) {
		final Enumeration<String> headers = request.getHeaderNames();
		while (headers.hasMoreElements()) {
			String name = headers.nextElement();
			String value = request.getHeader(name);
			// An empty value is skipped and the search goes on. Referer and referrer count as one
			// header, and that branch returns even an empty value.
			if (name.equalsIgnoreCase(header) && !value.equals("")) {
				return value.trim();
			}
			if ((header.equalsIgnoreCase("referrer") || header.equalsIgnoreCase("referer")) &&
					(name.equalsIgnoreCase("referrer") || name.equalsIgnoreCase("referer"))) {
				return value.trim();
			}
		}
		return null;
	}

	/**
	 * Set the Web Services related environment properties on the server Request.
	 * @param httpRequest
	 * @param wsRequest
	 * @param serverRequest
	 */
	static public void setRequestProperties(HttpServletRequest httpRequest, WSRequest wsRequest,
			Request serverRequest) {

		// Reads requestProperties through getRequestProperties, so the privilege is included only
		// if security has set it.
		serverRequest.setEnvProperty("requestProperties", wsRequest.getRequestProperties().toString());

		serverRequest.setEnvProperty("RequestContextURL", wsRequest.getRequestContext());
		serverRequest.setEnvProperty("OriginalRequestURL", wsRequest.getOriginalRequestURL());

		// Null when applySecurity attached no credential.
		serverRequest.setSecurityCredential((SecurityCredential) httpRequest.getAttribute(DispatcherServlet.SECURITY_CREDENTIALS));
	}

	/**
	 * Returns the <code>Service</code> instance that this WS request
	 * (catalog request or REST service admin request) refers to
	 *
	 * @param wsRequest The Web Service request
	 * @param adminClient Pooled Admin Client instance
	 *
	 * @return Service instance representing the requested ArcGIS Object
	 * @throws Exception
	 */
	static public Service getService(WSRequest wsRequest, AdminClient adminClient)  throws Exception {
		Service service = null;
		String fqsn = wsRequest.getFqsn();
		// Looked up by fqsn. Only non-null results from the admin client are cached, and a null
		// result throws.
		service = Cache.getService(fqsn);
		if (service == null) {
			service = adminClient.getService(wsRequest.getFolderName(),
					wsRequest.getServiceName(),
					wsRequest.getServiceType().toString());
			if (service == null) throw new Exception(WshLogCode.SERVICE_NOT_FOUND.params(fqsn).message());
			Cache.putService(fqsn, service);
		}
		return service;
	}

	/**
	 * Process the Origin header in request to addHeader into the Access-Control-Allow-Origin,
	 * without allowing credentials, so that another site cannot read a response made with the user's
	 * cookies or login
	 * @param request
	 * @param response
	 */
	public static void processOriginHeader(HttpServletRequest request, HttpServletResponse response) {
		String origin = request.getHeader("Origin");
		if (null == origin || origin.isEmpty()) {
			return;
		}

		// The origin is echoed exactly. Vary tells shared caches not to serve one origin's header
		// to another.
		response.setHeader("Access-Control-Allow-Origin", origin);
		response.setHeader("Vary", "Origin");
	}

}

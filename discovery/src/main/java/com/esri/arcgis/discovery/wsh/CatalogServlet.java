/*
 * Serves the service-catalog endpoint for WSDL requests, for SOAP or binary catalog calls, and for
 * four SOAP operations that it answers itself from AdminClient data. init makes sure a
 * ServicesDirectory is in Cache and turns on OpenEJB client retries for RemoteException. service
 * needs a WSRequest already stored as a request attribute. It reads the body, chooses a path,
 * applies security, forwards the call to the catalog GISService and writes back either
 * octet-stream bytes or UTF-8 text/xml. Each forwarding path retries once with a new proxy on
 * RemoteException, and other failures end in a 400 response.
 */
package com.esri.arcgis.discovery.wsh;

import com.esri.arcgis.discovery.BinaryRequest;
import com.esri.arcgis.discovery.BinaryResponse;
import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.RequestTarget;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.SoapRequest;
import com.esri.arcgis.discovery.SoapResponse;
import com.esri.arcgis.discovery.WsdlRequest;
import com.esri.arcgis.discovery.WsdlResponse;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.ejb.GISService;
import com.esri.arcgis.discovery.ejb.ServicesDirectory;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.discovery.util.StreamUtil;
import com.esri.arcgis.discovery.util.TomcatUtil;
import com.esri.arcgis.discovery.wsh.util.Cache;
import com.esri.arcgis.discovery.wsh.util.RequestScopeAttributes;
import com.esri.arcgis.discovery.wsh.util.SecurityUtil;
import com.esri.arcgis.discovery.wsh.util.WSRequest;
import com.esri.arcgis.discovery.wsh.util.WSRequestUtil;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.openejb.client.Client;

public class CatalogServlet extends HttpServlet implements Servlet {
	private static final long serialVersionUID = 1L;
	private Logger logger = LoggerFactory.getSoapLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
	private ServletContext ctx = null;
	/**
	 * Read from the servlet context in init. It supplies folder names, message version and format,
	 * and token settings.
	 */
	private AdminClient adminClient = null;
	
	/**
	 * The static block fills this with four operation names. They are matched as substrings of the
	 * raw SOAP text.
	 */
	private static HashSet<String> ignoreSecurityOnRequests = new HashSet<String>();
	
	public void init(ServletConfig config) throws ServletException {
		try {
			ctx = config.getServletContext();
			// If this attribute is missing and no directory is cached yet, the
			// getClusterLookupInfos call below throws, and init fails with a ServletException.
			adminClient = (AdminClient) ctx.getAttribute(DispatcherServlet.ADMIN_CLIENT);
			
			// ContextListener may already have cached the directory, so it is only built here when
			// Cache has none.
			ServicesDirectory directory = Cache.getServicesDirectory();
			if (directory == null) {
				Map<String, Properties> clusterLookupInfos = adminClient.getClusterLookupInfos();
				directory = new ServicesDirectory(clusterLookupInfos);
				Cache.putServicesDirectory(directory);
			}

			// This needs to be set for RemoteException retries
			System.setProperty("openejb.client.requestretry", "true");
			Client.addRetryCondition(RemoteException.class);
		}
		catch (Exception e) {
			throw new ServletException(e);
		}
	}
		
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {	
        try {
        	// The attribute must be present, because a null here throws on the next use, and the
        	// outer catch turns that into a 400.
        	WSRequest wsRequest = (WSRequest)request.getAttribute(RequestScopeAttributes.WS_REQUEST_OBJ);
        	
    		request.setCharacterEncoding("UTF-8");
    		
			if (wsRequest.isWsdlRequest()) {
				logger.debug("WSDL request for service catalog.");
				handleWsdlRequest(request, response, wsRequest);
				return;
			}
				
			Request catalogRequest = null;
	        // Only text bodies can take the unsecured special path, and binary bodies always go
	        // through applySecurity.
	        if (WSRequestUtil.isRequestBinary(request) == false) {
	        	String strRequest = StreamUtil.readStringFromStream(request.getInputStream());
	        	// An empty body throws, so the outer catch logs it at debug and replies 400.
	        	if (strRequest == null || strRequest.isEmpty()) {
	        		throw new Exception("Empty catalog request sent to server : " + request.getRequestURL() + " by client. " + 
	        				"User Agent : " + request.getHeader("user-agent") + " Referer : " + request.getHeader("referer"));
	        	}
	        	
	        	boolean securityCheckRequired = true;
	        	boolean specialRequest = false;
				// The whole body is searched, so a request that has one of the four names anywhere
				// in its text counts as special.
				for (String requestName : ignoreSecurityOnRequests) {
					if (strRequest.contains(requestName)) {
						securityCheckRequired = false;
						specialRequest = true;
						break;
					}
				}
				
				if (securityCheckRequired) {
		        	try {
		        		SecurityUtil.applySecurity(request, response, true);
		        	}
		        	catch (Exception e) {
		        		// Any exception from applySecurity ends handling here, and this method
		        		// writes nothing more to the response.
		        		return;
		        	}
				}
				
				if (specialRequest) {
				    // This SOAP request does not need security.
					try {
						// The special path uses its own catch, which logs at WARNING rather than
						// at debug like the outer catch. A body with no ArcGIS namespace fails
						// here.
						String strResponse = handleSpecialRequest(strRequest, wsRequest);
		        		response.setCharacterEncoding("UTF-8");
		        		response.setContentType("text/xml");
		        		StreamUtil.writeStringToStream(strResponse, response.getOutputStream());
		        		return;
					}
					catch (Exception e) {
						logger.log(Level.WARNING, WshLogCode.UNEXPECTED_ERROR, new String [] {"Unable to handle SOAP request. " + e.getMessage()});
						response.sendError(HttpServletResponse.SC_BAD_REQUEST);
						return;
					}
				}
				
	            catalogRequest = new SoapRequest(RequestTarget.SERVER_OBJECT);
	            ((SoapRequest) catalogRequest).setSoapRequest(strRequest);
	        }
	        else {
				// Reads the number of bytes given by the request's declared content length.
				byte[] binRequest = StreamUtil.readBytesFromStream(request.getInputStream(), request.getContentLength());
	        	if (binRequest == null || binRequest.length == 0) {
	        		throw new Exception("Empty catalog request sent to server : " + request.getRequestURL() + " by client. " + 
	        				"User Agent : " + request.getHeader("user-agent") + " Referer : " + request.getHeader("referer"));
	        	}
	        	
				catalogRequest = new BinaryRequest(RequestTarget.SERVER_OBJECT);
	            ((BinaryRequest) catalogRequest).setBinaryRequest(binRequest);

	            try {
	            	SecurityUtil.applySecurity(request, response, true);
	        	}
	        	catch (Exception e) {
	        		return;
	        	}
	        }
	        
	        // A catalog request gets both the URL and the folder name, while the WSDL path sets
	        // only the URL.
	        catalogRequest.setRequestURL(wsRequest.getRequestURL());
	        catalogRequest.setFolderName(wsRequest.getFolderName());
	               
			// Passing false lets the directory reuse an existing proxy. lookup turns any failure
			// into a "not found" exception.
			GISService catalog = lookup(ServiceNameBuilder.getServiceCatalogName(), "Catalog", false);
	        Response catalogResponse = null;
		    try {
		    	WSRequestUtil.setRequestProperties(request, wsRequest, catalogRequest);
				catalogResponse = catalog.handleRequest(catalogRequest);
		    }
		    catch (Exception e) {
		    	// Only a RemoteException gets a retry, and only one. A second failure, or any
		    	// other exception, reaches the outer catch and gives a 400.
		    	if (e instanceof RemoteException == false) {
		    		throw e;	
				}
		    	ServicesDirectory directory = Cache.getServicesDirectory();
		    	// The retry asks the directory for a catalog with a true flag, directly rather
		    	// than through lookup, so nothing is logged for it.
		    	catalog = (GISService) directory.getServiceCatalog(true);
		    	catalogResponse = catalog.handleRequest(catalogRequest);
		    }
		    
		    if (catalogResponse instanceof BinaryResponse) {
				byte [] binResponse = ((BinaryResponse) catalogResponse).getResponse();
				response.setContentType("application/octet-stream");
				StreamUtil.writeBytesToStream(binResponse, response.getOutputStream());	
				return;
			}

			// Any response that is not binary is cast to SoapResponse, so another Response type
			// would throw ClassCastException and lead to a 400.
			String strResponse = ((SoapResponse) catalogResponse).getResponse();
			response.setCharacterEncoding("UTF-8");
			response.setContentType("text/xml");
			StreamUtil.writeStringToStream(strResponse, response.getOutputStream());
        }
        catch (Exception e) {
        	logger.debug("Failed to process service catalog request. " + e.getLocalizedMessage());
        	response.sendError(HttpServletResponse.SC_BAD_REQUEST);
        }
	}
	
	/**
	 * Looks up the catalog first and then checks a non-root folder name, ignoring case, against
	 * the admin folder list. An unknown folder throws FOLDER_DOES_NOT_EXIST before any WSDL
	 * request is sent.
	 */
	private void handleWsdlRequest(HttpServletRequest request, HttpServletResponse response, WSRequest wsRequest) throws Exception {
		GISService catalog = lookup(ServiceNameBuilder.getServiceCatalogName(), "Catalog", false);
    	if (isRootFolder(wsRequest.getFolderName()) == false) {
    		String [] folderNames = adminClient.getFolderNames();
    		boolean bFolderFound = false;
    		for (String folderName : folderNames) {
    			if (folderName.equalsIgnoreCase(wsRequest.getFolderName())) {
    				bFolderFound = true;
    				break;
    			}
    		}
    		
    		if (bFolderFound == false) {
    			throw new Exception(WshLogCode.FOLDER_DOES_NOT_EXIST.params(wsRequest.getFolderName()).message());
    		}
    	}
            
        WsdlResponse wsdlResponse = null;
        WsdlRequest wsdlRequest = new WsdlRequest(RequestTarget.SERVER_OBJECT);
        wsdlRequest.setRequestURL(wsRequest.getRequestURL());
	    try {
	    	WSRequestUtil.setRequestProperties(request, wsRequest, wsdlRequest);
	    	wsdlResponse = (WsdlResponse) catalog.handleRequest(wsdlRequest);
	    }
	    catch (Exception e) {
	    	if (e instanceof RemoteException == false) {
	    		throw e;	
			}
	    	// Unlike service, this retry goes through lookup with bNewProxyOnly set to true.
	    	catalog = lookup(ServiceNameBuilder.getServiceCatalogName(), "Catalog", true);
	    	wsdlResponse = (WsdlResponse) catalog.handleRequest(wsdlRequest);
	    }
		
		logger.debug("Writing the contents of WSDL back to client.");
		response.setCharacterEncoding("UTF-8");
		response.setContentType("text/xml");
		StreamUtil.writeStringToStream(wsdlResponse.getResponse(), response.getOutputStream());
	}

	/**
	 * A null folder, an empty string or "/" all count as the root folder, so the folder check is
	 * skipped for them.
	 */
	private boolean isRootFolder(String folderName) {
		if (folderName == null || folderName.equals("") || folderName.equals("/")) {
			// It is root folder.
			return true;
		}
		return false;
	}
	
	/**
	 * Looks up the named object in the cached directory and passes bNewProxyOnly on. Any failure
	 * is logged at SEVERE and rethrown with a "not found" message that names fqsn.
	 */
	private GISService lookup(String lookupName, String fqsn, boolean bNewProxyOnly) throws Exception {
		try {
			ServicesDirectory directory = Cache.getServicesDirectory();
			logger.log(Level.DEBUG, WshLogCode.LOOKING_UP_SERVICE.params(fqsn) ,  new String[] { });
	    	return (GISService) directory.lookup(lookupName, bNewProxyOnly);
		}
		catch (Exception e) {
			String errMsg = "Service '" + fqsn + "' not found. Check if the service exists and is started.";
    		logger.log(Level.SEVERE, WshLogCode.SERVICE_NOT_FOUND.params(fqsn), e);
			throw new Exception(errMsg, e);
		}
	}
	
	/**
	 * The namespace is taken out first, so a request without it throws before any AdminClient
	 * call. Names are checked in a fixed order, so a body containing both GetMessageVersion and
	 * RequiresTokens gets the version reply. The result is null only when none of the four names
	 * occurs, and the caller rules that out.
	 */
	private String handleSpecialRequest(String strRequest, WSRequest wsRequest) throws Exception {
		String strResponse = null;
		String esriNs = getESRINamespace(strRequest);
		if (strRequest.indexOf("GetMessageVersion") != -1) {
			strResponse = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:tns=\"{0}\"><soap:Body><tns:GetMessageVersionResponse><MessageVersion>{1}</MessageVersion></tns:GetMessageVersionResponse></soap:Body></soap:Envelope>";		
			String msgVersion = adminClient.getMessageVersion();
			// The braces are escaped because replaceFirst takes a regex, and each placeholder
			// occurs once in the template.
			strResponse = strResponse.replaceFirst("\\{0\\}", esriNs);
			strResponse = strResponse.replaceFirst("\\{1\\}", msgVersion);
		}
		else if (strRequest.indexOf("GetMessageFormats") != -1) {
			String msgFormat = adminClient.getMessageFormat();
			strResponse = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:tns=\"{0}\"><soap:Body><tns:GetMessageFormatsResponse><MessageFormats>{1}</MessageFormats></tns:GetMessageFormatsResponse></soap:Body></soap:Envelope>";		
			strResponse = strResponse.replaceFirst("\\{0\\}", esriNs);
			strResponse = strResponse.replaceFirst("\\{1\\}", msgFormat);
		}
		else if (strRequest.indexOf("RequiresTokens") != -1) {
			strResponse = requiresTokens(strRequest);
		}	
		else if (strRequest.indexOf("GetTokenServiceURL") != -1) {
			strResponse = getTokenServiceURL(strRequest, wsRequest);
		}
		return strResponse;
	}

	private String getTokenServiceURL(String strRequest, WSRequest wsRequest) throws Exception {
		String esriNs = getESRINamespace(strRequest);
		String tokenServiceURL = adminClient.getTokenServiceURL();

		// A null, empty or absolute URL (one starting with "http") is used as it is. Null becomes
		// an empty element further down.
		if (tokenServiceURL != null && !tokenServiceURL.equals("") && !tokenServiceURL.startsWith("http")) {
			// We have a relative URL
			tokenServiceURL = wsRequest.getRequestURL();
			// Example: a request URL ending in "/arcgis/services/World" with an admin value of
			// "/tokens" gives "/arcgis/tokens/". Without "/services" the full request URL is kept
			// as the prefix.
			int idx = tokenServiceURL.lastIndexOf("/services");
			if (idx != -1) {
				tokenServiceURL = tokenServiceURL.substring(0, idx);
			}
			tokenServiceURL = tokenServiceURL + adminClient.getTokenServiceURL() + "/";

			// The rebuilt URL is switched to https whenever the web server's SSL connector port is
			// positive.
			if (!tokenServiceURL.equals("") && TomcatUtil.getSSLConnectorPort(PathFinder.getWebServerHomeDir(false)) > 0) {
				tokenServiceURL = TomcatUtil.convertToHttpsURL(tokenServiceURL);
			}
		}
		
		String strResponse = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:tns=\"{0}\"><soap:Body><tns:GetTokenServiceURLResponse><TokenServiceURL>{1}</TokenServiceURL></tns:GetTokenServiceURLResponse></soap:Body></soap:Envelope>";		
		strResponse = strResponse.replaceFirst("\\{0\\}", esriNs);
		strResponse = strResponse.replaceFirst("\\{1\\}", tokenServiceURL != null ? tokenServiceURL : "");
		return strResponse;
	}

	private String requiresTokens(String strRequest) throws AdminClientException {
		String esriNs = getESRINamespace(strRequest);
		boolean requiresTokens = adminClient.isTokenRequired();
		// The boolean is inlined as 1 or 0, which leaves only the namespace placeholder to fill.
		String strResponse = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:tns=\"{0}\"><soap:Body><tns:RequiresTokensResponse><Result>" + (requiresTokens ? "1" : "0") + "</Result></tns:RequiresTokensResponse></soap:Body></soap:Envelope>";		
		strResponse = strResponse.replaceFirst("\\{0\\}", esriNs);
		return strResponse;
	}
	
	/**
	 * Returns the text from the ArcGIS schema prefix up to, but not including, the next double
	 * quote. A single quote is used only when no double quote follows at all. A request without
	 * the prefix or without any closing quote throws IllegalArgumentException.
	 */
	private String getESRINamespace(String req) {
		String search = "http://www.esri.com/schemas/ArcGIS/";
		int start = req.indexOf(search);
		if (start == -1) {
			throw new IllegalArgumentException("Unable to find ArcGIS namespace in SOAP request.");
		}
		String substr = req.substring(start);
		int end = substr.indexOf("\"");
		if (end == -1) {
			end = substr.indexOf("'");
			if (end == -1) {
				throw new IllegalArgumentException("Unable to find end of ArcGIS namespace in SOAP request.");
			}
		}
		return substr.substring(0, end);
	}	
	
	static {
		// These are the same four names that handleSpecialRequest checks, so every request that
		// matches here gets a branch there.
		ignoreSecurityOnRequests.add("RequiresTokens");
		ignoreSecurityOnRequests.add("GetTokenServiceURL");
		ignoreSecurityOnRequests.add("GetMessageFormats");
		ignoreSecurityOnRequests.add("GetMessageVersion");
	}
}

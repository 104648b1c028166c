/*
 * Handles the admin REST resource for extensions grouped by file. With no further URI tokens,
 * service asks the ExtensionManager for every extension filename and builds a map from each
 * filename to its ExtensionTypeInfo list. It stores that map on the request, then either adds a
 * JSON object keyed by filename or forwards to a page. Otherwise the first token, compared
 * case-insensitively with entries of the strings table, selects registerExtension, saveExtension
 * or unregisterExtension, and anything else raises a not-found exception. Those three operations
 * each require POST, pass assertSOEPublishingAllowedToPublishers, read one required parameter,
 * call the manager, and record any AdminException as a request message with its HTTP code.
 */
package com.esri.arcgis.discovery.admin.rest.services;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.services.ExtensionManager;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.servicelib.type.ExtensionTypeInfo;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ExtensionsServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /**
     * init sets this once, and all requests share it.
     */
    private ExtensionManager extensionManager = null;

    @Override
    public void init(ServletConfig config) throws ServletException {
		super.init(config);
		try {
		    extensionManager = SiteManager.getInstance().getExtensionManager();
		} catch (Exception e) {
		    throw new ServletException(e);
		}
    }
    
    
    @Override
    protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		try {
		    AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
	
		    if (adminRequest.getURITokens().size() == 0) { 
				// Because this is a HashMap, JSON keys and page iteration follow hash order rather
				// than the order returned by getAllExtensionFilenames.
				Map<String, List<ExtensionTypeInfo>> mapOfExtns = new HashMap<String, List<ExtensionTypeInfo>>();
				for (String nextSOEFile : extensionManager.getAllExtensionFilenames()) {
				    // Arrays.asList wraps each returned array as a fixed-size list. A file whose
				    // array is empty still appears as a key with an empty list.
				    mapOfExtns.put(nextSOEFile, Arrays.asList(extensionManager.getExtensionsInFile(nextSOEFile)));
				}
				// The map is stored for every format so that the forwarded page can read it.
				req.setAttribute(RequestScopeAttributes.MAP_OF_EXTNS, mapOfExtns);
				switch (adminRequest.getResponseFormat()) {
				case JSON:
				case PJSON:
				    JSONObject json = new JSONObject();  
				    // Each filename becomes a key whose value is an array of its extensions'
				    // toJSON output. For example, files holding 3 and 0 extensions give arrays of
				    // length 3 and 0.
				    for (String nextSOEFile : mapOfExtns.keySet()) {
						JSONArray jsonArr = new JSONArray();
						for (ExtensionTypeInfo nextExtension : mapOfExtns.get(nextSOEFile)) {
						    jsonArr.put(nextExtension.toJSON());
						}
						json.put(nextSOEFile, jsonArr);
				    }
				    req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, json);
				    break;
				default:
				    getServletContext().getRequestDispatcher(strings[5]).forward(req, res);
				}
				// Returning here keeps the listing case from reaching the token dispatch below.
				return;
		    }
		    // The token is checked against strings[4], then strings[3], then strings[6]. The first
		    // match runs and returns.
		    final String nextToken = adminRequest.getURITokens().remove(0);
		    if (strings[4].equalsIgnoreCase(nextToken)) {
				registerExtension(req, res);
				return;
		    }
		    if (strings[3].equalsIgnoreCase(nextToken)) {
				saveExtension(req, res);
				return;
		    }
		    if (strings[6].equalsIgnoreCase(nextToken)) {
				unregisterExtension(req, res);
				return;
		    }
		    // Reached only when no entry matched. The exception is wrapped by the catch below.
		    AdminMacros.throwResourceNotFoundException(nextToken);
		} catch(Exception e) {
		    throw new ServletException(e);
		}
    }

   
    
    
    /**
     * Passes the required parameter named by strings[1] to updateExtension and reports messages to
     * strings[2].
     */
    private void saveExtension(HttpServletRequest req, HttpServletResponse res) throws Exception {
		final String forwardTo = strings[2];
		AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
		if (AdminMacros.postOnlyOperation(req, res, getServletContext(), forwardTo, null) == false) {
		    return;
		}
		try {
		    // The privilege check runs before any parameter is read, and an AdminException from it
		    // is handled by the catch below like any other.
		    AdminMacros.assertSOEPublishingAllowedToPublishers(
		    													adminRequest.getLoggedInUserPrivilege(), 
		    													SiteManager.getInstance().getSystemManager()
		    												  );
		    final String extensionName = RequestUtil.getRequiredParameterIgnoreCase(strings[1], req);
		    // Any messages already queued on the request stop the operation before the manager is
		    // called.
		    if (AdminMacros.sendMessagesIfNotEmpty(req, res, getServletContext(), forwardTo)) {
		    	return;
		    }
		    extensionManager.updateExtension(extensionName);
		} catch(AdminException ae) {
		    adminRequest.addMessage(ae.getMessage());
		    // The exception's HTTP error code is recorded on the request along with its message.
		    adminRequest.setResponseErrorCode(ae.getHttpErrorCode());
		    if (AdminMacros.sendMessagesIfNotEmpty(req, res, getServletContext(), forwardTo)) {
		    	return;
		    }
		}
		// HTML callers are redirected to the parent resource, and every other format gets a JSON
		// success attribute.
		if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
		    AdminMacros.redirectToParent(req, res);
		} else {
		    AdminMacros.setJSONResponseSuccess(null, req);
		}
    }
    
    
    /**
     * Same steps as saveExtension, reading the same parameter slot strings[1], but it calls
     * registerExtension with a second argument of true and reports to strings[0].
     */
    private void registerExtension(HttpServletRequest req, HttpServletResponse res) throws Exception {
		final String forwardTo = strings[0];
		AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
		if (AdminMacros.postOnlyOperation(req, res, getServletContext(), forwardTo, null) == false) {
		    return;
		}
		try {
		    AdminMacros.assertSOEPublishingAllowedToPublishers(
		    													adminRequest.getLoggedInUserPrivilege(), 
		    													SiteManager.getInstance().getSystemManager()
		    												  );
		    final String extensionName = RequestUtil.getRequiredParameterIgnoreCase(strings[1], req);
		    if (AdminMacros.sendMessagesIfNotEmpty(req, res, getServletContext(), forwardTo)) {
		    	return;
		    }
		    extensionManager.registerExtension(extensionName, true);
		} catch(AdminException ae) {
		    adminRequest.addMessage(ae.getMessage());
		    // The error code and message are recorded together so that the send check below sees
		    // the message.
		    adminRequest.setResponseErrorCode(ae.getHttpErrorCode());
		    if (AdminMacros.sendMessagesIfNotEmpty(req, res, getServletContext(), forwardTo)) {
		    	return;
		    }
		}
		if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
		    AdminMacros.redirectToParent(req, res);
		} else {
		    AdminMacros.setJSONResponseSuccess(null, req);
		}
    }
    
    
   
    
    /**
     * Same steps again, with the parameter named by strings[7], messages sent to strings[8], and
     * unregisterExtension as the call.
     */
    private void unregisterExtension(HttpServletRequest req, HttpServletResponse res) throws Exception {
		final String forwardTo = strings[8];
		AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
		if (AdminMacros.postOnlyOperation(req, res, getServletContext(), forwardTo, null) == false) {
		    return;
		}
		try {
		    AdminMacros.assertSOEPublishingAllowedToPublishers(
		    								adminRequest.getLoggedInUserPrivilege(), 
		    								SiteManager.getInstance().getSystemManager());
		    final String extensionName = RequestUtil.getRequiredParameterIgnoreCase(strings[7], req);
		    if (AdminMacros.sendMessagesIfNotEmpty(req, res, getServletContext(), forwardTo)) {
		    	return;
		    }
		    extensionManager.unregisterExtension(extensionName);
		} catch(AdminException ae) {
		    adminRequest.addMessage(ae.getMessage());
		    // The same error handling as the other two operations, so a failure here is reported
		    // with the exception's status.
		    adminRequest.setResponseErrorCode(ae.getHttpErrorCode());
		    if (AdminMacros.sendMessagesIfNotEmpty(req, res, getServletContext(), forwardTo)) {
		    	return;
		    }
		}
		if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
		    AdminMacros.redirectToParent(req, res);
		} else {
		    AdminMacros.setJSONResponseSuccess(null, req);
		}
    }
    
    
    
    /**
     * Nine labels and page paths used by service and the three operations, assigned only when
     * decoding finishes.
     */
    private static final String[] strings;
    // decodes the XOR-obfuscated string table
    static {
    	// Works like the other servlet's table: step -1 fills slot 0, steps 0 through 7 fill slots
    	// 1 through 8, and each char is XORed with a key chosen by its position mod 5.
    	String[] decoded = new String[9];
    	String[] target = decoded;
    	int slot = 0;
    	String encoded = "";
    	int step = -1;
    	outer: while (true) {
    		int currentStep = step;
    		char[] source = encoded.toCharArray();
    		int length = source.length;
    		int pos = 0;
    		int limit = length;
    		char[] chars = source;
    		int ready;
    		if (length <= 1) {
    			ready = 0;
    		} else {
    			ready = 1;
    		}
    		while (true) {
    			if (ready == 0 && pos < limit) {
    				char[] buffer = chars;
    				int at = pos;
    				while (true) {
    					char c = buffer[at];
    					int key;
    					// The keys cycle 17, 85, 81, 58, 44. For example, position 9 gives 9 % 5 =
    					// 4, so the default key 44 applies.
    					switch (pos % 5) {
    						case 0:
    							key = 17;
    							break;
    						case 1:
    							key = 85;
    							break;
    						case 2:
    							key = 81;
    							break;
    						case 3:
    							key = 58;
    							break;
    						default:
    							key = 44;
    							break;
    					}
    					buffer[at] = (char) (c ^ key);
    					pos++;
    					// For a non-empty string this exits after one char, and the middle loop
    					// comes back for the next position.
    					if ((limit = limit) != 0) {
    						break;
    					}
    					buffer = chars;
    					at = limit;
    				}
    				ready = 1;
    				continue;
    			}
    			if ((limit = limit) <= pos) {
    				// The full array becomes the interned value for the slot chosen by
    				// currentStep.
    				String value = new String(chars).intern();
    				int end = limit;
    				switch (currentStep) {
    					case 0:
    						target[slot] = value;
    						target = decoded;
    						slot = 2;
    						encoded = "";
    						step = 1;
    						continue outer;
    					case 1:
    						target[slot] = value;
    						target = decoded;
    						slot = 3;
    						encoded = "";
    						step = 2;
    						continue outer;
    					case 2:
    						target[slot] = value;
    						target = decoded;
    						slot = 4;
    						encoded = "";
    						step = 3;
    						continue outer;
    					case 3:
    						target[slot] = value;
    						target = decoded;
    						slot = 5;
    						encoded = "";
    						step = 4;
    						continue outer;
    					case 4:
    						target[slot] = value;
    						target = decoded;
    						slot = 6;
    						encoded = "";
    						step = 5;
    						continue outer;
    					case 5:
    						target[slot] = value;
    						target = decoded;
    						slot = 7;
    						encoded = "";
    						step = 6;
    						continue outer;
    					case 6:
    						target[slot] = value;
    						target = decoded;
    						slot = 8;
    						encoded = "";
    						step = 7;
    						continue outer;
    					case 7:
    						target[slot] = value;
    						// Only step 7 assigns the field and ends the loop, after all nine
    						// slots are filled.
    						strings = decoded;
    						break outer;
    					default:
    						target[slot] = value;
    						target = decoded;
    						slot = 1;
    						encoded = "";
    						step = 0;
    						continue outer;
    				}
    			}
    			ready = 0;
    		}
    	}
    }
    
}

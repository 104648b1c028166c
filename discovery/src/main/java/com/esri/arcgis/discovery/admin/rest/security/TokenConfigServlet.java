/*
 * Handles the admin REST resource for token settings. service checks that the caller is a
 * logged-in admin, puts the current TokenManagerConfig on the request, and then either shows it
 * (as a JSON attribute or by forwarding to a page) or, when a URI token follows, hands that token
 * to the save operation. Each write operation runs the same steps: check admin again, require POST
 * through postOnlyOperation, build a config from parameters, stop if messages were queued, call
 * the security manager, and finally redirect to the parent for HTML or set a JSON success
 * attribute. init sets the manager field once, and every request shares it. The strings table
 * holds the labels and page paths, and the static block fills it when the class loads.
 */
package com.esri.arcgis.discovery.admin.rest.security;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;
import com.esri.arcgis.discovery.admin.security.TokenManagerConfig;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TokenConfigServlet extends HttpServlet {
	
    private static final long serialVersionUID = 1L;

    /**
     * Stays null until init runs, so every request method relies on init having completed.
     */
    private SiteSecurityManager siteSecurityManager = null;
    
    
    @Override
    public void init(ServletConfig config) throws ServletException {
	super.init(config);
	try {
	    // Any failure is wrapped in a ServletException, which keeps the container from putting the
	    // servlet into service with a null manager.
	    siteSecurityManager = SiteManager.getInstance().getSecurityManager();
	} catch(Exception e) {
	    throw new ServletException(e);
	}
    }


    @Override
    protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
	try {
	    AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
	    // A caller who is not a logged-in admin gets the same not-found exception as an unknown
	    // operation.
	    if (! adminRequest.isLoggedInAdmin())
		AdminMacros.throwResourceNotFoundException(strings[9]);
	    TokenManagerConfig tokenManagerConfig = siteSecurityManager.getConfigStore().getTokenManagerConfig();
	    // The config is stored before the branch so that a forwarded page can read it.
	    req.setAttribute(RequestScopeAttributes.TOKEN_CONFIG, tokenManagerConfig);
	    // With no tokens left, the resource itself was requested. Otherwise the first token names
	    // an operation.
	    if (adminRequest.getURITokens().size() == 0) { //forward to list page
		switch (adminRequest.getResponseFormat()) {
		case PJSON:
		case JSON:
		    JSONObject json = tokenManagerConfig.toJSON();
		    // Nothing is written to the response here. The JSON is left in a request attribute.
		    req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, json);
		    break;
		default:
		    // Any format other than JSON or PJSON, such as HTML, is forwarded to the page whose
		    // path is strings[7].
		    getServletContext().getRequestDispatcher(strings[7]).forward(req, res);
		}
	    } else {
		String operation = adminRequest.getURITokens().remove(0);
		if (operation.equalsIgnoreCase(strings[8])) {
		    saveTokenConfig(req, res);
		} else
		    AdminMacros.throwResourceNotFoundException(operation);
	    }
	} catch(Exception e) {
	    // Every exception, including the not-found ones thrown above, leaves as a ServletException
	    // that wraps the cause.
	    throw new ServletException(e);
	}
    }
    
    
    
    /**
     * Replaces the token settings with values built from the request parameters.
     */
    private void saveTokenConfig(HttpServletRequest req, HttpServletResponse res) throws Exception {
	final String forwardTo = strings[10];
	AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
	if (! adminRequest.isLoggedInAdmin())
	    AdminMacros.throwResourceNotFoundException(strings[8]);
	// When postOnlyOperation returns false, the method stops before reading any parameters.
	if (AdminMacros.postOnlyOperation(req, res, getServletContext(), forwardTo, null) == false) {
	    return;
	}
	try {
	    TokenManagerConfig tokenManagerConfig = AdminMacros.buildTokenManagerConfigFromRequest(req);
	    // If building the config queued messages on the request, they are sent to forwardTo and
	    // the update is skipped.
	    if (AdminMacros.sendMessagesIfNotEmpty(req, res, getServletContext(), forwardTo)) {
		return;
	    }
	    siteSecurityManager.updateTokenConfig(tokenManagerConfig);
	} catch(AdminException ae) {
	    adminRequest.addMessage(ae.getMessage());
	    if (AdminMacros.sendMessagesIfNotEmpty(req, res, getServletContext(), forwardTo)) {
		return;
	    }
	}
	// On success, HTML callers are redirected to the parent resource and every other format gets a
	// JSON success attribute.
	if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
	    AdminMacros.redirectToParent(req, res);
	} else {
	    AdminMacros.setJSONResponseSuccess(null, req);
	}
    }
    
    
    
    /**
     * Updates the identity store using the same guard steps as saveTokenConfig.
     */
    private void saveIdentityStore(HttpServletRequest req, HttpServletResponse res) throws Exception {
	final String forwardTo = strings[6];
	AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
	if (! adminRequest.isLoggedInAdmin())
	    AdminMacros.throwResourceNotFoundException(strings[5]);
	if (AdminMacros.postOnlyOperation(req, res, getServletContext(), forwardTo, null) == false) {
	    return;
	}
	try {
	    IdentityStoreConfig selectedISConfig = AdminMacros.buildISConfigFromRequest(strings[3], req);
	    if (AdminMacros.sendMessagesIfNotEmpty(req, res, getServletContext(), forwardTo)) {
		return;
	    }
	    // The admin store config defaults to the same object as the selected one.
	    IdentityStoreConfig adminISConfig = selectedISConfig;
	    // A separate admin config is built only when a parameter named by strings[4] is present.
	    // Otherwise updateIdentityStore receives the same config twice.
	    if (RequestUtil.getParameterIgnoreCase(strings[4], req) != null) {
		adminISConfig = AdminMacros.buildISConfigFromRequest(strings[4], req);
	    }
	    siteSecurityManager.updateIdentityStore(selectedISConfig, adminISConfig);
	} catch(AdminException ae) {
	    adminRequest.addMessage(ae.getMessage());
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
     * Tests identity store connection.
     * 
     * @param req
     * @param res
     * @throws Exception
     */
    private void testIdentityStore(HttpServletRequest req, HttpServletResponse res) throws Exception {
	final String forwardTo = strings[1];
	AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
	if (! adminRequest.isLoggedInAdmin())
	    AdminMacros.throwResourceNotFoundException(strings[0]);
	if (AdminMacros.postOnlyOperation(req, res, getServletContext(), forwardTo, null) == false) {
	    return;
	}
	try {
	    // Both configs are built without the presence check used in saveIdentityStore. A message
	    // is added only when both come back null.
	    IdentityStoreConfig selectedISConfig = AdminMacros.buildISConfigFromRequest(strings[3], req);
	    IdentityStoreConfig adminISConfig = AdminMacros.buildISConfigFromRequest(strings[4], req);
	    if (selectedISConfig == null && adminISConfig == null) {
		adminRequest.addMessage(strings[2]);
		// If the message is sent, the test is skipped. If not, testIdentityStoreConfig is still
		// called with the null configs.
		if (AdminMacros.sendMessagesIfNotEmpty(req, res, getServletContext(), forwardTo)) {
		    return;
		}
	    }
	    boolean testStatus = siteSecurityManager.testIdentityStoreConfig(selectedISConfig, adminISConfig);
	    // JSON formats turn the boolean into a success or error attribute. Any other format stores
	    // it under TEST_CONNECTION and forwards to forwardTo.
	    switch (adminRequest.getResponseFormat()) {
	    case PJSON:
	    case JSON:
		if (testStatus) {
		    AdminMacros.setJSONResponseSuccess(null, req);
		} else {
		    req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, AdminMacros.createJSONErrorObject(null));
		}
		break;
	    default:
		req.setAttribute(RequestScopeAttributes.TEST_CONNECTION, testStatus);
		getServletContext().getRequestDispatcher(forwardTo).forward(req, res);
		break;
	    }
	} catch(AdminException ae) {
	    adminRequest.addMessage(ae.getMessage());
	    if (AdminMacros.sendMessagesIfNotEmpty(req, res, getServletContext(), forwardTo)) {
		return;
	    }
	    // If no messages were sent after the exception, the method uses the same success handling
	    // as the save operations.
	    if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
		AdminMacros.redirectToParent(req, res);
	    } else {
		AdminMacros.setJSONResponseSuccess(null, req);
	    }
	}
    }
	
	
	
	
	/**
	 * Eleven labels and page paths, indexed by the methods above. The field is assigned only once,
	 * at the end of the static block.
	 */
	private static final String[] strings;
	// decodes the XOR-obfuscated string table
	static {
		// The outer loop runs one pass per slot. Each pass turns encoded into a char array, XORs
		// each char with a key chosen by its position mod 5, interns the result and stores it in
		// the current slot. Step -1 takes the default case and fills slot 0, then steps 0 through
		// 9 fill slots 1 through 10.
		String[] decoded = new String[11];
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
						// The keys cycle 30, 126, 67, 33, 8. For example, position 7 gives 7 % 5 =
						// 2, so its key is 67.
						switch (pos % 5) {
							case 0:
								key = 30;
								break;
							case 1:
								key = 126;
								break;
							case 2:
								key = 67;
								break;
							case 3:
								key = 33;
								break;
							default:
								key = 8;
								break;
						}
						buffer[at] = (char) (c ^ key);
						pos++;
						// limit is unchanged, so for a non-empty string this exits after one char.
						// The middle loop then flips ready and comes back for the next position.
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
					// Once pos reaches limit the whole array becomes the value, and currentStep
					// picks both the slot it goes into and the next step.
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
							target = decoded;
							slot = 9;
							encoded = "";
							step = 8;
							continue outer;
						case 8:
							target[slot] = value;
							target = decoded;
							slot = 10;
							encoded = "";
							step = 9;
							continue outer;
						case 9:
							target[slot] = value;
							// Only step 9 assigns the field and leaves the loop, so strings is
							// published once, with all eleven slots filled.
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

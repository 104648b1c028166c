/*
 * Handles admin REST requests for the super-user (PSA) account, dispatching on the URI tokens that
 * remain in the admin request. With no tokens left, it reports whether the account is disabled,
 * either as JSON or by forwarding to an HTML page. Otherwise the first token selects the update,
 * enable or disable handler. Each handler checks for a logged-in admin, passes the request through
 * AdminMacros.postOnlyOperationEx, calls the security manager that init fetched once, and then
 * redirects for HTML or sets a JSON success marker. Route keys, page names and dispatch targets
 * all come from psaLookupStrings, which a static initializer builds.
 */
package com.esri.arcgis.discovery.admin.rest.security;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PSAServlet extends HttpServlet {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Assigned once in init and shared by every request this servlet instance handles.
	 */
	private SiteSecurityManager securityManager = null;
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		try {
			// Any failure while fetching the manager is wrapped, so the container sees init fail
			// instead of the servlet running with a null manager.
			securityManager = SiteManager.getInstance().getSecurityManager();
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}
	
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		try {
			// get the admin request
			AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
			// Handlers consume this list with remove(0), so it must be a mutable list owned by the
			// admin request.
			List<String> uriTokens = adminRequest.getURITokens();
			if (uriTokens.size() == 0) {
				// get the PSA
				User superUser = securityManager.getConfigStore().getSuperUser();
				// The attribute is set before the format switch, so both the JSON and the HTML
				// paths can read it.
				req.setAttribute(RequestScopeAttributes.PSA_DISABLED, superUser.isDisabled());
				switch (adminRequest.getResponseFormat()) {
					case PJSON:
					case JSON:
						JSONObject jResponse = new JSONObject();
						jResponse.put(psaLookupStrings[6], superUser.isDisabled());
						// The object is only stored on the request under JSON_RESPONSE; nothing in
						// this method writes it to the response.
						req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jResponse);
						break;
					default :
						// get the HTML
						getServletContext().getRequestDispatcher(psaLookupStrings[5]).forward(req, resp);
						break;
				}
			} else {
				// get the key
				String key = uriTokens.remove(0);
				if (psaLookupStrings[4].equalsIgnoreCase(key)) {
					handleSuperUserUpdate(req, resp);
				} else if (psaLookupStrings[0].equalsIgnoreCase(key)) {
					handleSuperUserEnable(req, resp);
				} else if (psaLookupStrings[2].equalsIgnoreCase(key)) {
					handleSuperUserDisable(req, resp);
				} else {
					// An unmatched key is passed to the not-found helper, so it is handled in the
					// same way as an unknown path.
					AdminMacros.throwResourceNotFoundException(key);
				}
			}
		} catch (Exception e) {
			// Exceptions from every branch, including the handlers, reach the container as
			// ServletException.
			throw new ServletException(e);
		}
	}
	
	private void handleSuperUserUpdate(HttpServletRequest req, HttpServletResponse resp)
			throws Exception {
		
		String pageName = psaLookupStrings[9];
		// get admin request
		AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
		// A caller who is not a logged-in admin is sent to the not-found helper with this
		// operation's own key, the same call used for an unknown path.
		if (!adminRequest.isLoggedInAdmin()) {
			AdminMacros.throwResourceNotFoundException(psaLookupStrings[4]);
		}
		// get super username
		String superUserName = securityManager.getSuperUserName();
		req.setAttribute(RequestScopeAttributes.USERNAME, superUserName);
		Map<String, Object> allowedOperations = new HashMap<String, Object>();
		// This map is passed to postOnlyOperationEx; a false result from that call ends the
		// handler before any account change.
		allowedOperations.put(psaLookupStrings[7], superUserName);
		
		if (!AdminMacros.postOnlyOperationEx(req, resp, getServletContext(), pageName, allowedOperations)) {
			return;
		}
		
		try {
			// Input problems found while building the user are checked right away, so
			// updateSuperUserAccount runs only when no messages are pending.
			User user = AdminMacros.buildUserFromRequest(req, true);
			// send response for invalid input
			if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), pageName)) {
				return;
			}
			securityManager.updateSuperUserAccount(user);
		} catch (Exception e) {
			// The exception message is queued and sent if the queue is non-empty; when
			// sendMessagesIfNotEmpty returns false, control continues to the normal response
			// below.
			adminRequest.addMessage(e.getMessage());
			// send response for invalid input
			if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), pageName)) {
				return;
			}
		}
		// build response
		if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
			// are we logged in as the PSA?
			if (superUserName.equalsIgnoreCase(adminRequest.getLoggedInUser())) {
				getServletContext().getNamedDispatcher(psaLookupStrings[8]).forward(req, resp);
				// When UsersServlet.breakLoops is false, the handler returns after forwarding;
				// otherwise it also reaches redirectToParent.
				if (!UsersServlet.breakLoops) {
					return;
				}
			}
			AdminMacros.redirectToParent(req, resp);
		} else {
			// For non-HTML formats, a success marker is set on the request with null as its first
			// argument.
			AdminMacros.setJSONResponseSuccess(null, req);
		}
	}
	
	private void handleSuperUserEnable(HttpServletRequest req, HttpServletResponse resp)
		throws Exception {
		String pageName = psaLookupStrings[1];
		// get admin request
		AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
		if (!adminRequest.isLoggedInAdmin()) {
			AdminMacros.throwResourceNotFoundException(psaLookupStrings[0]);
		}
		// Null passes no allowed-operation entries to the post-only check, unlike the update
		// handler's map.
		Map<String, Object> allowedOperations = null;
		if (!AdminMacros.postOnlyOperationEx(req, resp, getServletContext(), pageName, allowedOperations)) {
			return;
		}
		
		try {
			// enable the super user account
			securityManager.enableSuperUserAccount();
		} catch (Exception e) {
			// This follows the same error path as enable in update: queued messages are sent,
			// otherwise the success response follows.
			adminRequest.addMessage(e.getMessage());
			// send response for invalid input
			if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), pageName)) {
				return;
			}
		}
		// build response
		if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
			AdminMacros.redirectToParent(req, resp);
		} else {
			AdminMacros.setJSONResponseSuccess(null, req);
		}
	}
	
	private void handleSuperUserDisable(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		String pageName = psaLookupStrings[3];
		// get admin request
		AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
		if (!adminRequest.isLoggedInAdmin()) {
			AdminMacros.throwResourceNotFoundException(psaLookupStrings[2]);
		}
		// The disable handler follows the same flow as enable, but calls disableSuperUserAccount.
		Map<String, Object> allowedOperations = null;
		if (!AdminMacros.postOnlyOperationEx(req, resp, getServletContext(), pageName, allowedOperations)) {
			return;
		}
		
		try {
			// disable the super user account
			securityManager.disableSuperUserAccount();
		} catch (Exception e) {
			adminRequest.addMessage(e.getMessage());
			// send response for invalid input
			if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), pageName)) {
				return;
			}
		}
		// build response
		if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
			AdminMacros.redirectToParent(req, resp);
		} else {
			AdminMacros.setJSONResponseSuccess(null, req);
		}
	}
	
	// lookup strings
	private static final String[] psaLookupStrings;
	static {
		// encoded lookup strings, in index order
		String[] encoded = { "", "", "", "", "", "", "", "", "", "" };
		// Index use: 0, 2 and 4 are the enable, disable and update keys; 1, 3 and 9 are their page
		// names; 5 is the HTML path; 6 is the JSON field; 7 is the allowed-operation name; 8 is
		// the named dispatcher.
		String[] ls = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			int i = 0;
			while (i < chars.length) {
				// Each char is XORed with one of five fixed values picked by its position mod 5,
				// so for example position 7 uses the third value; applying the same XOR again
				// gives back the stored text.
				switch (i % 5) {
				case 0:
					chars[i] ^= 0x00C;
					break;
				case 1:
					chars[i] ^= 0x028;
					break;
				case 2:
					chars[i] ^= 0x073;
					break;
				case 3:
					chars[i] ^= 0x077;
					break;
				default:
					chars[i] ^= 0x00A;
				}
				i++;
			}
			// Interning lets equal decoded strings share one instance; the matching still uses
			// equalsIgnoreCase, not reference equality.
			ls[n] = new String(chars).intern();
		}
		psaLookupStrings = ls;
	}
}

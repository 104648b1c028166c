/*
 * Serves the role-administration REST resource: service takes the first URI token as an operation
 * name, matches it case-insensitively against entries of the STRINGS table, and hands the request
 * to one private handler per operation. Handlers read request parameters and call the role store
 * or security manager obtained once in init. They then either forward to a JSP path held in
 * STRINGS (for HTML and any other format) or put a JSONObject in the JSON_RESPONSE request
 * attribute (for JSON and PJSON). Handlers that change data check isLoggedInAdmin, then
 * postOnlyOperation, then pending messages, in that order, before touching the store. Failures
 * inside a handler become request messages, and anything that escapes is wrapped in a
 * ServletException.
 */
package com.esri.arcgis.discovery.admin.rest.security;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.Role;
import com.esri.arcgis.discovery.admin.security.RoleStore;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;
import com.esri.arcgis.discovery.admin.security.SpecialRoles;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.security.UserStore;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Validator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The container shares one instance across concurrent requests; its only instance state is
 * securityManager, which is written in init and only read afterwards.
 */
public class RolesServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	/**
	 * Stays null until init succeeds; every handler dereferences it without a check, so they all
	 * rely on init having run first.
	 */
	private SiteSecurityManager securityManager								= null;
	/**
	 * Lookup table of literals that the code reads only by fixed index, from 0 to 42; an index
	 * refers to the same literal for the life of the class.
	 */
	private static final String[] STRINGS;

	static {
		// Encoded literals, decoded once when the class is loaded
		String[] encoded = {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", ""
		};
		// Sized from the encoded array so that position n in STRINGS always holds the decoded form
		// of position n in encoded.
		STRINGS = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			STRINGS[i] = decode(encoded[i]);
		}
	}

	/**
	 * Returns a string of the same length, changing each character independently with a key that
	 * depends only on its position.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// Keys cycle with period five by position; for example, the character at index 7 gives
			// 7 % 5 = 2 and uses the third key, as index 2 does.
			switch (i % 5) {
			case 0:
				key = 40;
				break;
			case 1:
				key = 61;
				break;
			case 2:
				key = 97;
				break;
			case 3:
				key = 122;
				break;
			default:
				key = 124;
				break;
			}
			// XOR with the same key is its own inverse, so applying this loop again to the result
			// would restore the input.
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning means equal decoded literals share one String instance across the class.
		return new String(chars).intern();
	}

    /**
     * Called when the servlet is first instantiated
     * 
     * @param config
     *            servlet configuration information
     */
	@Override
    public void init(ServletConfig config) throws ServletException {
        // Must run first: GenericServlet stores the config here, and getServletContext, which
        // every handler uses, depends on it.
        super.init(config);
		// obtain the site security manager used by all role operations
		try {
			// Any failure while getting the site manager or its security manager is rethrown as a
			// ServletException, so the servlet never starts with securityManager left null.
			SiteManager mgr = SiteManager.getInstance();
			securityManager = mgr.getSecurityManager();
		} catch (Exception error) {
			throw new ServletException(error);
		}
	}
    
    /**
     * Handles all requests for this servlet.
     *
     * @param req The servlet request we are processing.
     * @param resp The servlet response we are creating.
     */
	@Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try {
			AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
			// No remaining path tokens means the request addressed the roles resource itself
			// rather than an operation under it.
			if (adminRequest.getURITokens().size() == 0) {
				// Output information about the role store.
				boolean isRoleStoreReadOnly = securityManager.getRoleStore().isReadOnly();
				// The read-only flag is set as a request attribute before the format switch, so
				// the forwarded JSP sees it too.
				req.setAttribute(RequestScopeAttributes.IS_ROLESTORE_READONLY, isRoleStoreReadOnly);
				
				switch (adminRequest.getResponseFormat()) {
				case HTML:
				default:
					getServletContext().getRequestDispatcher(STRINGS[33]).forward(req, resp);
					break;
				case JSON:
				case PJSON:
					JSONObject json = new JSONObject();
					// The JSON object is stored on the request, not written to the response here.
					json.put(STRINGS[26], isRoleStoreReadOnly);
					req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, json);
					break;
				}
			} else {
				// remove(0) takes the operation name off the token list that getURITokens returns,
				// instead of only reading it.
				String operation = adminRequest.getURITokens().remove(0);
				
				// This branch answers in place and returns; the tests below run only if the token
				// did not match here.
				if (STRINGS[35].equalsIgnoreCase(operation)) {
					switch (adminRequest.getResponseFormat()) {
					case HTML:
					default:
						getServletContext().getRequestDispatcher(STRINGS[24]).forward(req, resp);
						break;
					case JSON:
					case PJSON:
						JSONObject json = new JSONObject();
						JSONArray  specialRoles = new JSONArray();
						// Emits every SpecialRoles constant in declaration order, with no
						// filtering by the caller.
						for (SpecialRoles role : SpecialRoles.values()) {
							specialRoles.put(role);
						}
						json.put(STRINGS[35], specialRoles);
						req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, json);
						break;
					}
					return;
				}
				// Tests run in this fixed order and the first case-insensitive match wins, so two
				// equal entries would leave the later one unreachable.
				if (operation.equalsIgnoreCase(STRINGS[28])) {
					listRoles(req, resp);
					return;
				}
				if (operation.equalsIgnoreCase(STRINGS[34])) {
					getTotalRoles(req, resp);
					return;
				}
				if (operation.equalsIgnoreCase(STRINGS[21])) {
					searchRoles(req, resp);
					return;
				}
				if (operation.equalsIgnoreCase(STRINGS[30])) {
					addRole(req, resp);
					return;
				}
				if (operation.equalsIgnoreCase(STRINGS[23])) {
					deleteRole(req, resp);
					return;
				}
				if (operation.equalsIgnoreCase(STRINGS[12])) {
					updateRole(req, resp);
					return;
				}
				if (operation.equalsIgnoreCase(STRINGS[22])) {
					getRolesForUser(req, resp);
					return;
				}
				if (operation.equalsIgnoreCase(STRINGS[31])) {
					assignPrivilege(req, resp);
					return;
				}
				if (operation.equalsIgnoreCase(STRINGS[36])) {
					getPrivilegeForRole(req, resp);
					return;
				}
				if (operation.equalsIgnoreCase(STRINGS[27])) {
					getRolesByPrivilege(req, resp);
					return;
				}
				if (operation.equalsIgnoreCase(STRINGS[32])) {
					getUsersWithinRole(req, resp);
					return;
				}
				if (operation.equalsIgnoreCase(STRINGS[25])) {
					addUsersToRole(req, resp);
					return;
				}
				if (operation.equalsIgnoreCase(STRINGS[29])) {
					removeUsersFromRole(req, resp);
					return;
				}
				
				// Reached only when no entry matched, so an unknown operation name goes to
				// throwResourceNotFoundException.
				AdminMacros.throwResourceNotFoundException(operation);
			}
		} catch (Exception error) {
			// Any exception from dispatch or a handler, including a forward failure, reaches the
			// container wrapped in a ServletException.
			throw new ServletException(error);
		}
	}
		
	/**
	 * Removes named users from one role after checking every name against the user store; admin
	 * only, and gated by postOnlyOperation.
	 */
	private void removeUsersFromRole(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		String jspPath = STRINGS[40];
		AdminRequest adminRequest = RequestUtil.getAdminRequest(req);

		// The admin check comes before the POST check, so a non-admin reaches
		// throwResourceNotFoundException regardless of the HTTP method.
		if (!adminRequest.isLoggedInAdmin()) {
			AdminMacros.throwResourceNotFoundException(STRINGS[29]);
		}
		
		// When postOnlyOperation returns false, the handler stops and the store is untouched; the
		// response is left to that call.
		if (!AdminMacros.postOnlyOperation(req, resp, getServletContext(), jspPath, null))
			return;

		try {				
			String roleName = RequestUtil.getRequiredParameterIgnoreCase(STRINGS[9], req);
			// Unlike addUsersToRole, the users parameter is optional here; if it is absent, the
			// store is not called, yet the success path below still runs.
			String usersArray = RequestUtil.getParameterIgnoreCase(STRINGS[11], req);			
			
			// Returns before any store access if messages are already pending on the request.
			if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), jspPath)) 
				return;			

			// Without a users list there is nothing to remove
			if (usersArray != null) {
				
				String[] usersArrayArr	= usersArray.split("");
				List<String> usersArr = new ArrayList<String>();			
				UserStore userStore	= securityManager.getUserStore();
				for (String s : usersArrayArr) {
					s = s.trim();
					// Entries that are empty after trimming are skipped instead of being looked
					// up.
					if (!s.equals("")){
						User existingUser = userStore.getUser(s);
						// A single unknown name aborts the whole request before the store is
						// called, so no users are removed at all.
						if (existingUser == null || existingUser.getUsername().isEmpty()) {
							throw new Exception(AdminRestLogCode.USERS_DO_NOT_EXIST.message());		
						}
						// The name stored is the one the user store returns, not the raw request
						// text.
						usersArr.add(existingUser.getUsername());							
					}
				}			
				
				securityManager.getRoleStore().removeUsersFromRole(roleName, usersArr);
			}
			
		} catch (Exception e) {
			// The exception text becomes a request message; if sendMessagesIfNotEmpty then returns
			// false, control falls through to the success response.
			adminRequest.addMessage(e.getMessage());
			if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), jspPath)) 
				return;
		}
				
		// For HTML the client is redirected to the parent resource; every other format gets a JSON
		// success result on the request.
		if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
			AdminMacros.redirectToParent(req, resp);
			return;
		}
		AdminMacros.setJSONResponseSuccess(null, req);		
	}
	/**
	 * Adds existing users to a role; it follows removeUsersFromRole step for step, except that the
	 * users parameter is required.
	 */
	private void addUsersToRole(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		String jspPath = STRINGS[39];
		AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
		
		if (!adminRequest.isLoggedInAdmin()) {
			AdminMacros.throwResourceNotFoundException(STRINGS[25]);
		}
		
		if (!AdminMacros.postOnlyOperation(req, resp, getServletContext(), jspPath, null))
			return;

		try {				
			String roleName 		= RequestUtil.getRequiredParameterIgnoreCase(STRINGS[9], req);
			String usersArray 		= RequestUtil.getRequiredParameterIgnoreCase(STRINGS[11], req);

			if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), jspPath)) 
				return;			
			
			// Split the users parameter into single names
			String[] usersArrayArr = usersArray.split("");
			
			// CHECK THAT EVERY USER IS VALID
			List<String> usersArr = new ArrayList<String>();
			UserStore userStore	= securityManager.getUserStore();
			for (String u : usersArrayArr) {
				u = u.trim();
				if(!u.equals("")) {
					User existingUser = userStore.getUser(u);
					if (existingUser == null || existingUser.getUsername().isEmpty()) {
						throw new Exception(AdminRestLogCode.USERS_DO_NOT_EXIST.message());					
					}
					// Collects the store's own usernames, and only after every entry has passed
					// its lookup.
					usersArr.add(existingUser.getUsername());					
				}
			}
						
			// Reached only when every non-blank name resolved, so the role store gets the whole
			// list in one call.
			securityManager.getRoleStore().addUsersToRole(roleName, usersArr);
			
		} catch (Exception e) {
			adminRequest.addMessage(e.getMessage());
			if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), jspPath)) 
				return;
		}
				
		if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
			AdminMacros.redirectToParent(req, resp);
			return;
		}
		AdminMacros.setJSONResponseSuccess(null, req);			
	}

	/**
	 * Lists roles held by a user; there is no admin check, but the postOnlyOperation gate still
	 * applies.
	 */
	private void getRolesForUser(HttpServletRequest req, HttpServletResponse resp) throws Exception {		
		String jspPath = STRINGS[20];
		AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
		
		if (!AdminMacros.postOnlyOperation(req, resp, getServletContext(), jspPath, null))
			return;

		try {				
			String userName = RequestUtil.getRequiredParameterIgnoreCase(STRINGS[19], req);			
			String filter 	= RequestUtil.getParameterIgnoreCase(STRINGS[6], req);
			
			// When maxCount is absent, the default literal in STRINGS[3] is used; a supplied value
			// must pass validateInteger, not the positive-integer check used by
			// getUsersWithinRole.
			String maxCount = RequestUtil.getParameterIgnoreCase(STRINGS[4], req);
			if (maxCount == null) {
				maxCount = STRINGS[3];
			} else if (!Validator.validateInteger(maxCount))
				throw new Exception(AdminRestLogCode.INVALID_VALUE.params(STRINGS[4]).message());

			if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), jspPath)) 
				return;			
			
			RoleStore roleStore = securityManager.getRoleStore();
			List<String> rolesArr = new ArrayList<String>();

			// rolesArr is filled in place by the store, and the returned flag is passed through to
			// the client as the truncated value.
			boolean isTruncated = roleStore.getRolesForUser(userName, rolesArr, filter, Integer.parseInt(maxCount));
			
			switch (adminRequest.getResponseFormat()) {
			case HTML:
			default:
				req.setAttribute(RequestScopeAttributes.ARRAY_OF_ROLES, rolesArr);				
				getServletContext().getRequestDispatcher(jspPath).forward(req, resp);	
				break;
			case JSON:
			case PJSON:
				JSONObject json = new JSONObject();
				JSONArray array = new JSONArray();
				for (String s : rolesArr) {
					array.put(s);
				}
				
				// The role names go under the same key that listRoles and searchRoles use for
				// their role arrays.
				json.put(STRINGS[8], array);
				json.put(STRINGS[5], isTruncated);
				req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, json);
				break;
			}
		} catch (Exception e) {
			adminRequest.addMessage(e.getMessage());
			if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), jspPath)) 
				return;
		}
	}
	
	/**
	 * Gives a role a privilege through the security manager rather than the role store; admin only
	 * and gated by postOnlyOperation.
	 */
	private void assignPrivilege(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		String jspPath = STRINGS[38];
		AdminRequest adminRequest = RequestUtil.getAdminRequest(req);

		if (!adminRequest.isLoggedInAdmin()) {
			AdminMacros.throwResourceNotFoundException(STRINGS[31]);
		}
		
		if (!AdminMacros.postOnlyOperation(req, resp, getServletContext(), jspPath, null))
			return;

		try {
			String role = RequestUtil.getRequiredParameterIgnoreCase(STRINGS[9], req);
			String privilegeString	= RequestUtil.getRequiredParameterIgnoreCase(STRINGS[15], req);
			
			if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), jspPath)) 
				return;			

			// Enum.valueOf needs an exact, case-sensitive constant name; any other value throws
			// IllegalArgumentException, which the catch below turns into a message.
			Privilege parsedPrivilege = Privilege.valueOf(privilegeString);
			
			securityManager.assignPrivilege(role, parsedPrivilege);
		} catch (Exception e) {
			adminRequest.addMessage(e.getMessage());
			if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), jspPath)) 
				return;
		}
				
		if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
			AdminMacros.redirectToParent(req, resp);
			return;
		}
		AdminMacros.setJSONResponseSuccess(null, req);			
	}
	
	/**
	 * Looks up a role's privilege; there is no admin check. The HTML view receives the Privilege
	 * itself, while JSON receives its toString text.
	 */
	private void getPrivilegeForRole(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		String jspPath = STRINGS[14];
		AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
		
		if (!AdminMacros.postOnlyOperation(req, resp, getServletContext(), jspPath, null))
			return;

		try {				
			String roleName = RequestUtil.getRequiredParameterIgnoreCase(STRINGS[9], req);			
			
			if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), jspPath)) 
				return;			
			
			Privilege p = securityManager.getPrivilegeForRole(roleName);
			
			switch (adminRequest.getResponseFormat()) {
			case HTML:
			default:
				req.setAttribute(RequestScopeAttributes.PRIVILEGE, p);				
				getServletContext().getRequestDispatcher(jspPath).forward(req, resp);	
				break;
			case JSON:
			case PJSON:
				JSONObject json = new JSONObject();
				json.put(STRINGS[15], p.toString());				
				req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, json);
				break;
			}
			
		} catch (Exception e) {
			// Unlike the other read handlers, this failure path can still end in a parent redirect
			// or a JSON success when no message is sent.
			adminRequest.addMessage(e.getMessage());
			if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), jspPath)) 
				return;
			if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
				AdminMacros.redirectToParent(req, resp);
				return;
			}
			AdminMacros.setJSONResponseSuccess(null, req);	
		}
	}

	/**
	 * Finds roles holding a given privilege; there is no admin check, and it reports no truncated
	 * flag.
	 */
	private void getRolesByPrivilege(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		String jspPath = STRINGS[42];
		AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
		
		if (!AdminMacros.postOnlyOperation(req, resp, getServletContext(), jspPath, null))
			return;

		try {				
			String privilegeStr = RequestUtil.getRequiredParameterIgnoreCase(STRINGS[15], req);			
			// Parsing happens before the pending-message check, so an unknown name already fails
			// here and goes straight to the catch block.
			Privilege parsedPrivilege = Privilege.valueOf(privilegeStr);			

			if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), jspPath)) 
				return;			

			List<String> rolesArr = new ArrayList<String>();
			// The security manager fills rolesArr in place; the method returns nothing that is
			// used here.
			securityManager.getRolesByPrivilege(rolesArr, parsedPrivilege);
			
			switch (adminRequest.getResponseFormat()) {
			case HTML:
			default:
				req.setAttribute(RequestScopeAttributes.SECURITY_ROLES, rolesArr);				
				req.setAttribute(RequestScopeAttributes.PRIVILEGE,	parsedPrivilege);				
				getServletContext().getRequestDispatcher(jspPath).forward(req, resp);	
				break;
			case JSON:
			case PJSON:
				JSONObject json = new JSONObject();
				JSONArray array = new JSONArray();
				for (String s : rolesArr) {
					array.put(s);
				}
				
				json.put(STRINGS[8], array);
				req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, json);
				break;
			}
		} catch (Exception e) {
			adminRequest.addMessage(e.getMessage());
			if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), jspPath)) 
				return;
			if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
				AdminMacros.redirectToParent(req, resp);
				return;
			}
			AdminMacros.setJSONResponseSuccess(null, req);	
		}
	}
	
	/**
	 * Lists the users of one role, optionally filtered, with the same maxCount default as
	 * getRolesForUser.
	 */
	private void getUsersWithinRole(HttpServletRequest req, HttpServletResponse resp) throws Exception {		
		String jspPath = STRINGS[10];
		AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
		
		if (!AdminMacros.postOnlyOperation(req, resp, getServletContext(), jspPath, null))
			return;

		try {				
			String roleName = RequestUtil.getRequiredParameterIgnoreCase(STRINGS[9], req);			
			String filter 	= RequestUtil.getParameterIgnoreCase(STRINGS[6], req);
			
			// This handler checks maxCount with validatePositiveInteger, while getRolesForUser and
			// searchRoles use validateInteger.
			String maxCount = RequestUtil.getParameterIgnoreCase(STRINGS[4], req);
			if (maxCount == null) {
				maxCount = STRINGS[3];
			} else if (!Validator.validatePositiveInteger(maxCount))
				throw new Exception(AdminRestLogCode.INVALID_VALUE.params(STRINGS[4]).message());
			
			if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), jspPath)) 
				return;
			
			RoleStore roleStore = securityManager.getRoleStore();
			List<String> userArr	= new ArrayList<String>();
			
			boolean isTruncated = roleStore.getUsersWithinRole(roleName, userArr, filter, Integer.parseInt(maxCount));
			
			switch (adminRequest.getResponseFormat()) {
			case HTML:
			default:
				req.setAttribute(RequestScopeAttributes.ARRAY_OF_USERS, userArr);				
				getServletContext().getRequestDispatcher(jspPath).forward(req, resp);	
				break;
			case JSON:
			case PJSON:
				JSONObject json = new JSONObject();
				JSONArray array = new JSONArray();
				for (String s : userArr) {
					array.put(s);
				}
				
				// The user array uses the same key as the users parameter that addUsersToRole and
				// removeUsersFromRole read.
				json.put(STRINGS[11], array);
				json.put(STRINGS[5], isTruncated);
				req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, json);
				break;
			}
		} catch (Exception e) {
			adminRequest.addMessage(e.getMessage());
			if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), jspPath)) 
				return;
		}
	}
	
	/**
	 * Replaces a role with one built from the request parameters; admin only.
	 */
	private void updateRole(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		String jspPath = STRINGS[13];
		AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
		
		if (!adminRequest.isLoggedInAdmin()) {
			AdminMacros.throwResourceNotFoundException(STRINGS[12]);
		}		
		
		if (!AdminMacros.postOnlyOperation(req, resp, getServletContext(), jspPath, null))
			return;

		try {				
			// Messages raised while building the role are checked right after, so updateRole is
			// never called when messages are pending.
			Role role = AdminMacros.buildRoleFromRequest(req);
			
			if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), jspPath)) 
				return;			
			
			securityManager.getRoleStore().updateRole(role);
		} catch (Exception e) {
			adminRequest.addMessage(e.getMessage());
			if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), jspPath)) 
				return;
		}
				
		if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
			AdminMacros.redirectToParent(req, resp);
			return;
		}
		AdminMacros.setJSONResponseSuccess(null, req);			
	}

	/**
	 * Deletes a role by name; admin only, and gated by postOnlyOperation.
	 */
	private void deleteRole(HttpServletRequest req,
			HttpServletResponse resp) throws Exception {
		String jspPath = STRINGS[37];
		AdminRequest adminRequest = RequestUtil.getAdminRequest(req);

		if (!adminRequest.isLoggedInAdmin()) {
			AdminMacros.throwResourceNotFoundException(STRINGS[23]);
		}		
		
		if (!AdminMacros.postOnlyOperation(req, resp, getServletContext(), jspPath, null))
			return;

		try {				
			String roleName = RequestUtil.getRequiredParameterIgnoreCase(STRINGS[9], req);
			
			if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), jspPath)) 
				return;			
			
			securityManager.getRoleStore().deleteRole(roleName);
		} catch (Exception e) {
			adminRequest.addMessage(e.getMessage());
			if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), jspPath)) 
				return;
		}
				
		if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
			AdminMacros.redirectToParent(req, resp);
			return;
		}
		AdminMacros.setJSONResponseSuccess(null, req);		
	}
	
	/**
	 * Pages through all roles; there is no admin check and no pending-message check before the
	 * store call.
	 */
	private void listRoles(HttpServletRequest req, HttpServletResponse resp) throws Exception {		
		String jspPath = STRINGS[16];
		AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
		
		if (!AdminMacros.postOnlyOperation(req, resp, getServletContext(), jspPath, null))
			return;

		try {				
			String startIndexStr = RequestUtil.getParameterIgnoreCase(STRINGS[17], req);
			String maxCountStr = RequestUtil.getParameterIgnoreCase(STRINGS[18], req);

			List<Role> rolesArr	= new ArrayList<Role>();
			RoleStore roleStore = securityManager.getRoleStore();
			
			// With neither parameter given, the call below becomes getAllRoles(rolesArr, 0, 1000).
			if (startIndexStr == null) {
				startIndexStr = String.valueOf(0);
			} else if (!Validator.validateInteger(startIndexStr))
				throw new Exception(AdminRestLogCode.INVALID_VALUE.params(STRINGS[17]).message());			
			
			if (maxCountStr == null) {				
				maxCountStr = String.valueOf(1000);
			} else if (!Validator.validateInteger(maxCountStr))
				throw new Exception(AdminRestLogCode.INVALID_VALUE.params(STRINGS[18]).message());
			
			// Both strings passed their checks or took their defaults, so parseInt receives text
			// that validateInteger accepted.
			boolean isTruncated = roleStore.getAllRoles(rolesArr, Integer.parseInt(startIndexStr), Integer.parseInt(maxCountStr));
			
			switch (adminRequest.getResponseFormat()) {
			case HTML:
			default:
				req.setAttribute(RequestScopeAttributes.SECURITY_ROLES, rolesArr);				
				getServletContext().getRequestDispatcher(jspPath).forward(req, resp);	
				break;
			case JSON:
			case PJSON:
				JSONObject json = new JSONObject();
				JSONArray array = new JSONArray();
				for (Role r : rolesArr) {
					// JSON output holds each Role's own toJSON form, while the HTML view receives
					// the Role objects unchanged.
					array.put(r.toJSON());
				}
				
				json.put(STRINGS[8], array);
				json.put(STRINGS[5], isTruncated);
				req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, json);
				break;
			}
		} catch (Exception e) {
			adminRequest.addMessage(e.getMessage());
			if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), jspPath)) 
				return;
		}
	}
	
	/**
	 * Reports the role count; this is the only handler with neither an admin check nor a
	 * postOnlyOperation gate.
	 */
	private void getTotalRoles(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		String jspPath = STRINGS[1];
		AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
		
		try {				
			long totalRoles = securityManager.getRoleStore().getTotalRoles();
			
			switch (adminRequest.getResponseFormat()) {
			case HTML:
			default:
				req.setAttribute(RequestScopeAttributes.TOTAL_ROLES, totalRoles);				
				getServletContext().getRequestDispatcher(jspPath).forward(req, resp);	
				break;
			case JSON:
			case PJSON:
				JSONObject json 	= new JSONObject();
				json.put(STRINGS[0], totalRoles);
				req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, json);
				break;
			}
		} catch (Exception e) {
			adminRequest.addMessage(e.getMessage());
			if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), jspPath)) 
				return;
		}		
	}
	
	/**
	 * Searches roles by an optional filter; it shares its output shape with listRoles but calls
	 * the filter overload of getAllRoles.
	 */
	private void searchRoles(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		String jspPath = STRINGS[7];
		AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
		
		if (!AdminMacros.postOnlyOperation(req, resp, getServletContext(), jspPath, null))
			return;

		try {				
			String filter 	= RequestUtil.getParameterIgnoreCase(STRINGS[6], req);
			
			// A bad maxCount here throws with the fixed literal in STRINGS[2] instead of an
			// INVALID_VALUE message that names the parameter.
			String maxCount = RequestUtil.getParameterIgnoreCase(STRINGS[4], req);
			if (maxCount == null) {
				maxCount = STRINGS[3];
			} else if (!Validator.validateInteger(maxCount))
				throw new Exception(STRINGS[2]);
			
			List<Role> rolesArr	= new ArrayList<Role>();
			RoleStore roleStore = securityManager.getRoleStore();
			
			boolean isTruncated = roleStore.getAllRoles(rolesArr, filter, Integer.parseInt(maxCount));
			
			switch (adminRequest.getResponseFormat()) {
			case HTML:
			default:
				req.setAttribute(RequestScopeAttributes.SECURITY_ROLES, rolesArr);				
				getServletContext().getRequestDispatcher(jspPath).forward(req, resp);	
				break;
			case JSON:
			case PJSON:
				JSONObject json = new JSONObject();
				JSONArray array = new JSONArray();
				for (Role r : rolesArr) {
					array.put(r.toJSON());
				}
				
				json.put(STRINGS[8], array);
				json.put(STRINGS[5], isTruncated);
				req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, json);
				break;
			}
		} catch (Exception e) {
			adminRequest.addMessage(e.getMessage());
			if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), jspPath)) 
				return;
		}
	}
	
	/**
	 * Creates a role built from the request parameters; admin only, in the same sequence as
	 * updateRole.
	 */
	private void addRole(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		String jspPath = STRINGS[41];
		AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
		
		if (!adminRequest.isLoggedInAdmin()) {
			AdminMacros.throwResourceNotFoundException(STRINGS[30]);
		}		
		
		if (!AdminMacros.postOnlyOperation(req, resp, getServletContext(), jspPath, null))
			return;

		try {				
			Role role = AdminMacros.buildRoleFromRequest(req);
			
			if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), jspPath)) 
				return;			
			
			// Called only after buildRoleFromRequest returns and no messages are pending, so the
			// store never receives a role from a request that already failed.
			securityManager.getRoleStore().addRole(role);
		} catch (Exception e) {
			adminRequest.addMessage(e.getMessage());
			if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), jspPath)) 
				return;
		}
				
		if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
			AdminMacros.redirectToParent(req, resp);
			return;
		}
		AdminMacros.setJSONResponseSuccess(null, req);		
	}
}

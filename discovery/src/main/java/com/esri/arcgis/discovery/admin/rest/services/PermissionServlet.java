/*
 * Serves the permissions of a folder or, when the request carries a service attribute, of one
 * service in that folder. With no URI tokens left it lists every permission on that resource: for
 * JSON it builds a response object stored as a request attribute, and for other formats it
 * forwards to a form page. Otherwise the first token picks an operation that adds a permission,
 * checks child resources for opposing permissions, or deletes one by id. The add and delete paths
 * then ask the security manager to refresh permissions. Any exception raised in service is wrapped
 * in a ServletException.
 */
package com.esri.arcgis.discovery.admin.rest.services;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.security.Permission;
import com.esri.arcgis.discovery.admin.security.PermissionManager;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PermissionServlet extends HttpServlet{

	private static final long serialVersionUID = 1L;

	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			AdminRequest arequest = RequestUtil.getAdminRequest(request);
			Folder folder         = RequestUtil.getFolder(request);
		    Service service       = (Service) request.getAttribute(RequestScopeAttributes.SERVICE);
			// Default form for a folder resource; it is replaced below by a service-level form
			// when a service attribute is present, so the HTML page matches the kind of resource.
			String permForm = strings[8];
			PermissionManager permManager = SiteManager.getInstance().getPermissionManager();
			Resource resource = null;
			if(service != null) {
				permForm = strings[11];
				// A service resource is keyed by folder name, service name and service type text;
				// a folder resource is keyed by folder name alone.
				resource = new Resource(folder.getName(), service.getName(), service.getType().toString());
			}
			else
				resource = new Resource(folder.getName());

			// An empty token list means a listing request rather than an operation.
			if(arequest.getURITokens().size() == 0) {
				Permission[] perms = permManager.getAllPermissions(resource);

				request.setAttribute(RequestScopeAttributes.ARRAY_OF_PERMISSIONS, perms);
				// JSON and PJSON build the same object; every other format falls to default and
				// forwards to the form, which can read the permission array attribute set just
				// above.
				switch(arequest.getResponseFormat()) {
					default:
						this.getServletContext().getRequestDispatcher(permForm).forward(request, response);
						break;
					case PJSON:
					case JSON: 
						JSONObject jsonResponse = new JSONObject();
						JSONArray permissions = new JSONArray();
						for(Permission perm: perms)
							permissions.put(toJSON(perm));
						jsonResponse.put(strings[9], permissions);
						request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jsonResponse);
				}
				// Returning here keeps a listing request from falling into operation dispatch.
				return;
			}

			// remove(0) consumes the token from the request's shared list, so later handlers see
			// only the tokens that follow. The comparisons below ignore case, and a token that
			// matches nothing raises a resource-not-found error.
			String operation = arequest.getURITokens().remove(0);
			if(strings[7].equalsIgnoreCase(operation))
				createPermission(request, response);
			else if(strings[6].equalsIgnoreCase(operation))
				checkChildConflicts(request, response);
			else if((folder.getName().equals("") || folder.getName().equals("")) && strings[10].equalsIgnoreCase(operation))
				deletePermission(request, response);
			else
				AdminMacros.throwResourceNotFoundException(operation);
		}
		catch(Exception ex) {
			throw new ServletException(ex);
		}
		
	}

	/**
	 * Reports whether resources below the one in the posted permission carry permissions opposing
	 * it for the same principal and operation. HTML forwards the form with the Boolean flag as a
	 * request attribute; JSON formats store an object holding that flag.
	 */
	private void checkChildConflicts(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String permForm    = strings[12];
		AdminRequest arequest = RequestUtil.getAdminRequest(request);
		Folder folder         = RequestUtil.getFolder(request);
		Service service       = (Service) request.getAttribute(RequestScopeAttributes.SERVICE);
		String serviceName = null;
		String serviceType = null;
		
		if(service != null) {
			serviceName = service.getName();
			serviceType = service.getType().toString();
		}
		
		// A false result from postOnlyOperation ends the handler before any permission is built.
		if(AdminMacros.postOnlyOperation(request, response, this.getServletContext(), permForm, null) == false) 
			return;

		try {
			// serviceName and serviceType stay null for a folder-level request.
			Permission perm = AdminMacros.buildPermissionFromRequest(folder.getName(), serviceName, serviceType, request);
			
			// Building can queue messages on the request instead of throwing; checking here keeps
			// an incomplete permission from reaching the manager.
			if(AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(), permForm))
				return; // error

			PermissionManager permManager = SiteManager.getInstance().getPermissionManager();
			Resource resource = perm.getResource();
			String permission=  perm.getOperation();
			
			Boolean conflicts =  permManager.hasChildrenWithOpposingPermissions(perm.getPrincipal(), resource, permission);
			switch(arequest.getResponseFormat()) {
				default:
   			     request.setAttribute(RequestScopeAttributes.HAS_CHILD_PERMS_CONFLICT, conflicts);
			     this.getServletContext().getRequestDispatcher(permForm).forward(request, response);
				 break;
				case PJSON:
				case JSON:
					JSONObject jResponse = new JSONObject();
					jResponse.put(strings[6], conflicts);
					request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jResponse);
			}
		
		}
		catch(Exception ex) {
			// The exception text becomes a request message, so it is rendered through the same
			// path as validation messages.
			arequest.addMessage(ex.getMessage());
			if(AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(), permForm))
				return; // error
		}

	}

	/**
	 * Removes one permission by the id read from a required parameter matched ignoring case, then
	 * refreshes the security manager. HTML callers are redirected to the parent page; other
	 * formats get a JSON success marker. Queued messages or exceptions are sent with this method's
	 * form.
	 */
	private void deletePermission(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String permForm    = strings[5];
		AdminRequest arequest = RequestUtil.getAdminRequest(request);
		if(AdminMacros.postOnlyOperation(request, response, this.getServletContext(), permForm, null) == false) 
			return;

		try {
			String permissionID = RequestUtil.getRequiredParameterIgnoreCase(strings[2], request);
			if(AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(), permForm))
				return; // error

			PermissionManager permManager = SiteManager.getInstance().getPermissionManager();
			permManager.cleanPermission(permissionID);
			// The refresh follows the removal so the security manager picks up the changed
			// permission set.
			SiteManager.getInstance().getSecurityManager().refreshPermission();
		}
		catch(Exception ex) {
			arequest.addMessage(ex.getMessage());
			if(AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(), permForm))
				return; // error
		}
		if(arequest.getResponseFormat() == ResponseFormat.HTML) 
			AdminMacros.redirectToParent(request, response);
		else 
			AdminMacros.setJSONResponseSuccess(null, request);
			
		
	}

	/**
	 * Adds a permission built from the posted parameters for the current folder, or for its
	 * service when one is set. Validation, refresh and response handling follow the same steps as
	 * deletePermission.
	 */
	private void createPermission(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String permForm    = strings[4];
		AdminRequest arequest = RequestUtil.getAdminRequest(request);
		Folder folder         = RequestUtil.getFolder(request);
		Service service       = (Service) request.getAttribute(RequestScopeAttributes.SERVICE);
		String serviceName = null;
		String serviceType = null;
		
		if(service != null) {
			serviceName = service.getName();
			serviceType = service.getType().toString();
		}

		if(AdminMacros.postOnlyOperation(request, response, this.getServletContext(), permForm, null) == false) 
			return;

		try {
			Permission perm = AdminMacros.buildPermissionFromRequest(folder.getName(), serviceName, serviceType, request);
			
			if(AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(), permForm))
				return; // error

			PermissionManager permManager = SiteManager.getInstance().getPermissionManager();
			// The permission is added to the store before the refresh, so the refreshed state
			// includes it.
			permManager.addPermission(perm);
			SiteManager.getInstance().getSecurityManager().refreshPermission();
		}
		catch(Exception ex) {
			arequest.addMessage(ex.getMessage());
			if(AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(), permForm))
				return; // error
		}
		
		if(arequest.getResponseFormat() == ResponseFormat.HTML) 
			AdminMacros.redirectToParent(request, response);
		else 
			AdminMacros.setJSONResponseSuccess(null, request);
		
	}
	/**
	 * Maps a permission to a JSON object holding its principal, its rule's own JSON form, its
	 * resource's child URL and its operation. The keys come from the string table, and the listing
	 * in service uses this mapping for each element.
	 */
	public JSONObject toJSON(Permission perm) {
		JSONObject json = new JSONObject();
		json.put(strings[2], perm.getPrincipal());
		json.put(strings[0], perm.getRule().toJSON());
		json.put(strings[1], perm.getResource().getChildURLAsNullIfRoot());
		json.put(strings[3], perm.getOperation());
		return json;
	}
	/**
	 * Holds the keys, form paths and operation names used across the class, read by index, so each
	 * index must keep pointing at the same entry.
	 */
	private static final String[] strings;
	
	// the string table is stored XOR-encoded and decoded once when the class is loaded
	static {
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "" };
		String[] s = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			char[] c = encoded[i].toCharArray();
			for (int j = 0; j < c.length; j++) {
				// Each character is XORed with one of five key values picked by its position
				// modulo 5; for example, position 6 gives 6 % 5 = 1 and uses the second value.
				c[j] ^= (j % 5) == 0 ? 1 : (j % 5) == 1 ? 127 : (j % 5) == 2 ? 39 : (j % 5) == 3 ? 73 : 86;
			}
			// Interning makes each decoded value share identity with any equal interned string.
			s[i] = new String(c).intern();
		}
		strings = s;
	}

}

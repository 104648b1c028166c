/*
 * Routes admin REST requests for the handlers configuration resource. It also holds handlers that
 * clear the REST configuration cache, switch the services directory on or off, and report the
 * handler settings. service reads the path tokens of the AdminRequest built by RequestUtil. It
 * then either answers the bare resource itself or forwards one recognised child segment to a named
 * servlet. The three operation handlers share one shape: require a logged-in admin and a POST-only
 * check, run a RestConfigManager call, turn any AdminException into a request message, then
 * redirect for HTML or mark JSON success. Page paths, dispatcher names and parameter names all
 * come from the static strings table built when the class loads.
 */
package com.esri.arcgis.discovery.admin.rest.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.system.handlers.RestConfigManager;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HandlersConfigServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}
	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		try {
			AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
			List<String> tokens = adminRequest.getURITokens();
			int tokenCount = tokens.size();
			// The first token is removed before branching. fragment is null only when there are no
			// tokens, and that case is tested first, so equalsIgnoreCase below never sees null.
			String fragment = (tokenCount > 0 ? tokens.remove(0) : null);
			if(tokenCount == 0) {
				// With no child segment, HTML requests are forwarded to the page in strings[2].
				// Any other format gets an empty JSONObject stored as the request's JSON_RESPONSE
				// attribute.
				if(adminRequest.getResponseFormat() == ResponseFormat.HTML) {
					RequestDispatcher rd = getServletContext().getRequestDispatcher(strings[2]);
					rd.forward(request, response);
				} else {
					JSONObject jsonResponse = new JSONObject();
					request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jsonResponse);
				}
			} else if(fragment.equalsIgnoreCase(strings[4])) {
				// A child segment equal to strings[4], ignoring case, goes to the servlet
				// registered under the name strings[3].
				RequestDispatcher rd = getServletContext().getNamedDispatcher(strings[3]);
				rd.forward(request, response);
			} else {
				// Any other child segment is reported as a missing resource, with the segment in
				// the message.
				throw new ResourceNotFoundException(AdminRestLogCode.RESOURCE_NOT_FOUND_EXCEPTION.params(fragment).message());
			}
		} catch (Exception e) {
			// Everything thrown above, including the not-found error and an IOException from a
			// forward, leaves as a ServletException wrapping the cause.
			throw new ServletException(e);
		}
	}
	
	/*
	 * Clears the REST configuration cache.
	 */
	private void clearRestCache(HttpServletRequest request, HttpServletResponse response) throws Exception {
		final String FWD_PAGE = strings[15];
		AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
		// Callers not logged in as admin go to AdminMacros.throwResourceNotFoundException with
		// strings[8].
		if(! adminRequest.isLoggedInAdmin()) AdminMacros.throwResourceNotFoundException(strings[8]);
		// When postOnlyOperation returns false, the method stops here and leaves the response to
		// that call.
		if(! AdminMacros.postOnlyOperation(request, response, getServletContext(), FWD_PAGE, null)) return; 
		try {
			// machineName is not checked; whatever getParameterIgnoreCase returns goes straight to
			// clearRestCache.
			String machineName = RequestUtil.getParameterIgnoreCase(strings[14], request);
			String service = RequestUtil.getParameterIgnoreCase(strings[10], request);
			String operation = RequestUtil.getParameterIgnoreCase(strings[12], request);
			// Service and operation must come together: exactly one of them adds a message, and
			// any message stops the method before the cache is touched. When both are null, no
			// message is added and the call goes ahead with both null.
			if((service != null) && (operation == null)) adminRequest.addMessage(strings[13]);
			if((service == null) && (operation != null)) adminRequest.addMessage(strings[11]);
			if(adminRequest.hasMessages()) {
				AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), FWD_PAGE); 
				return;
			}
			RestConfigManager.clearRestCache(machineName, service, operation);
		} catch (AdminException e) {
			// A failure becomes a message. If sendMessagesIfNotEmpty reports that it sent the
			// messages, the method ends; otherwise it falls through to the success response below.
			adminRequest.addMessage(e.getMessage());
			if(AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), FWD_PAGE)) return;
		}
		// HTML callers are redirected by redirectToGrandParent, and other formats get a success
		// JSON set on the request.
		if(adminRequest.getResponseFormat() == ResponseFormat.HTML) {
			AdminMacros.redirectToGrandParent(request, response);
		} else {
			AdminMacros.setJSONResponseSuccess(null, request);
		}
	}
	
	/*
	 * Enables the services directory.
	 */
	private void enableServicesDirectory(HttpServletRequest request, HttpServletResponse response) throws Exception {
		final String FWD_PAGE = strings[1];
		AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
		if(! adminRequest.isLoggedInAdmin()) AdminMacros.throwResourceNotFoundException(strings[0]);
		if(! AdminMacros.postOnlyOperation(request, response, getServletContext(), FWD_PAGE, null)) return; 
		try {
			// Same flow as clearRestCache without parameters. true turns the directory on, and the
			// not-found message uses strings[0].
			RestConfigManager.enableServicesDirectory(true);
		} catch (AdminException e) {
			adminRequest.addMessage(e.getMessage());
			if(AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), FWD_PAGE)) return;
		}
		if(adminRequest.getResponseFormat() == ResponseFormat.HTML) {
			AdminMacros.redirectToGrandParent(request, response);
		} else {
			AdminMacros.setJSONResponseSuccess(null, request);
		}
	}
	
	/*
	 * Disables the services directory.
	 */
	private void disableServicesDirectory(HttpServletRequest request, HttpServletResponse response) throws Exception {
		final String FWD_PAGE = strings[1];
		AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
		if(! adminRequest.isLoggedInAdmin()) AdminMacros.throwResourceNotFoundException(strings[9]);
		if(! AdminMacros.postOnlyOperation(request, response, getServletContext(), FWD_PAGE, null)) return; 
		try {
			// Passing false is the only difference from enableServicesDirectory, apart from the
			// strings[9] not-found message.
			RestConfigManager.enableServicesDirectory(false);
		} catch (AdminException e) {
			adminRequest.addMessage(e.getMessage());
			if(AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), FWD_PAGE)) return;			
		}
		if(adminRequest.getResponseFormat() == ResponseFormat.HTML) {
			AdminMacros.redirectToGrandParent(request, response);
		} else {
			AdminMacros.setJSONResponseSuccess(null, request);
		}
	}
	
	/*
	 * Returns the handler configuration.
	 */
	private void getHandlerConfig(HttpServletRequest request, HttpServletResponse response) throws Exception {
		final String FWD_PAGE = strings[1];
		AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
		// There is no POST check here, so any request method reaches the read.
		if(! adminRequest.isLoggedInAdmin()) AdminMacros.throwResourceNotFoundException(strings[8]);
		Map<String, String> handlerMap = new HashMap<String, String>();
		try {
			// The map from getHandlerConfigParams, which may be null, replaces the empty one. It
			// is stored under SERVICESDIRECTORY_CONFIG before the format is checked, so a
			// forwarded page can read it.
			handlerMap = RestConfigManager.getHandlerConfigParams();
			request.setAttribute(RequestScopeAttributes.SERVICESDIRECTORY_CONFIG, handlerMap);
			// The configuration is returned only when no URI tokens remain. HTML forwards to
			// strings[5]; JSON wraps the map or, when it is null, a one-entry object mapping
			// strings[6] to strings[7].
			if(adminRequest.getURITokens().size() == 0) {
				if(adminRequest.getResponseFormat() == ResponseFormat.HTML) {
					RequestDispatcher rd = getServletContext().getRequestDispatcher(strings[5]);
					rd.forward(request, response);
				} else {
					JSONObject jsonResponse = null;
					if(handlerMap != null) {
						jsonResponse = new JSONObject(handlerMap);
					} else {
						jsonResponse = new JSONObject().put(strings[6], strings[7]);
					}
					request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jsonResponse);
				}
				return;
			}
		} catch (AdminException e) {
			adminRequest.addMessage(e.getMessage());
			if(AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), FWD_PAGE)) return;			
		}
		// Reached when URI tokens remain, or when the read failed without messages being sent; the
		// response then matches the operation handlers.
		if(adminRequest.getResponseFormat() == ResponseFormat.HTML) {
			AdminMacros.redirectToGrandParent(request, response);
		} else {
			AdminMacros.setJSONResponseSuccess(null, request);
		}
	}

	/**
	 * Sixteen entries, filled once in the static block; the methods read them by fixed index for
	 * page paths, dispatcher names, parameter names and messages.
	 */
	private static final String[] strings;

	// Decodes the string table; each character is XORed with a repeating five-value key.
	static {
		// Entries are produced in order. The first pass writes slot 0 with step -1, and the
		// default case moves to slot 1 and step 0. Steps 0 to 13 move to slots 2 to 15, and step
		// 14 ends the loop after slot 15, so all 16 slots are set.
		String[] decoded = new String[16];
		int index = 0;
		String encoded = "";
		int step = -1;
		decoding: while (true) {
			int currentStep = step;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int position = 0;
			// A one-character string starts by decoding rather than by the end check. Otherwise
			// each pass checks the end first, then decodes the character at position and loops
			// back.
			boolean checkLength = length != 1;
			while (true) {
				if (!checkLength) {
					int at = position;
					while (true) {
						char c = chars[at];
						int key;
						// The key follows position mod 5, so position 7 gives 7 % 5 = 2 and key
						// 56, and position 10 restarts at 102.
						switch (position % 5) {
							case 0:
								key = 102;
								break;
							case 1:
								key = 43;
								break;
							case 2:
								key = 56;
								break;
							case 3:
								key = 18;
								break;
							default:
								key = 115;
								break;
						}
						chars[at] = (char) (c ^ key);
						position++;
						if (length != 0) {
							break;
						}
						at = length;
					}
					checkLength = true;
					continue;
				}
				if (length <= position) {
					// Once every character is decoded, the string is interned and stored at the
					// current slot; the switch then picks the next slot and step.
					String value = new String(chars).intern();
					decoded[index] = value;
					switch (currentStep) {
						case 0:
							index = 2;
							encoded = "";
							step = 1;
							continue decoding;
						case 1:
							index = 3;
							encoded = "";
							step = 2;
							continue decoding;
						case 2:
							index = 4;
							encoded = "";
							step = 3;
							continue decoding;
						case 3:
							index = 5;
							encoded = "";
							step = 4;
							continue decoding;
						case 4:
							index = 6;
							encoded = "";
							step = 5;
							continue decoding;
						case 5:
							index = 7;
							encoded = "";
							step = 6;
							continue decoding;
						case 6:
							index = 8;
							encoded = "";
							step = 7;
							continue decoding;
						case 7:
							index = 9;
							encoded = "";
							step = 8;
							continue decoding;
						case 8:
							index = 10;
							encoded = "";
							step = 9;
							continue decoding;
						case 9:
							index = 11;
							encoded = "";
							step = 10;
							continue decoding;
						case 10:
							index = 12;
							encoded = "";
							step = 11;
							continue decoding;
						case 11:
							index = 13;
							encoded = "";
							step = 12;
							continue decoding;
						case 12:
							index = 14;
							encoded = "";
							step = 13;
							continue decoding;
						case 13:
							index = 15;
							encoded = "";
							step = 14;
							continue decoding;
						case 14:
							break decoding;
						default:
							index = 1;
							encoded = "";
							step = 0;
							continue decoding;
					}
				}
				checkLength = false;
			}
		}
		// The array is published to the static field only after all slots are filled.
		strings = decoded;
	}

}

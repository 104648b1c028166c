/*
 * Handles admin requests on a single web adaptor resource: with no extra path tokens it shows the
 * adaptor (an HTML page or its JSON), otherwise the first token selects an unregister or an update
 * operation, and any other token goes to the resource-not-found handler. `init` fetches the shared
 * `SystemManager`, and both operations depend on it. The web adaptor the request refers to arrives
 * as a request attribute. Update validates the parameters, finds the stored adaptor, unregisters
 * it, applies the changes and registers it again, restoring a saved copy if registration fails.
 */
package com.esri.arcgis.discovery.admin.rest.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.system.SystemManager;
import com.esri.arcgis.discovery.admin.system.WebAdaptor;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Validator;

import java.io.IOException;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebAdaptorServlet extends HttpServlet {
	static {
		// Builds the 23 entries of lookupStrings one per pass of the outer loop, filling slots 0
		// through 22 in order.
		String[] strArray = new String[23];
		int n = 0;
		String string;
		String string2 = string = "";
		// n2 selects the switch case for the next pass; starting at -1 means the first pass
		// matches no case and takes the default branch, which writes slot 0.
		int n2 = -1;
		block14 : while (true) {
			char[] cArray;
			int n3 = n2;
			int n4 = (cArray = string2.toCharArray()).length;
			int n5 = 0;
			int n6 = n4;
			char[] cArray2 = cArray;
			int n7 = n6 == 1 ? 0 : 1;
			while (true) {
				if (n7 == 0) {
					char[] cArray3 = cArray2;
					int n8 = n5;
					while (true) {
						char c = cArray3[n8];
						// Each character is XORed with a key chosen by its position modulo 5, so
						// the key repeats every five characters.
						char c2 = (char)(c ^ (char)(n5 % 5 != 0 ? (n5 % 5 != 1 ? (n5 % 5 != 2 ? (n5 % 5 != 3 ? 66 : 56) : 33) : 63) : 72));
						cArray3[n8] = c2;
						++n5;
						if ((n6 = n6) == 0) {
							cArray3 = cArray2;
							n8 = n6;
							continue;
						}
						break;
					}
					n7 = 1;
					continue;
				}
				if ((n6 = n6) > n5) {
					n7 = 0;
					continue;
				}
				String string3 = new String(cArray2).intern();
				// Case k stores the current string in slot k+1 and sets the next pass to case k+1,
				// so the slots follow the trace -1→0, 0→1 … 20→21; case 21 fills slot 22,
				// publishes the array to lookupStrings and leaves the loop.
				switch (n3) {
					case 0: {
						strArray[n] = string3;
						strArray = strArray;
						n = 2;
						string2 = string;
						n2 = 1;
						continue block14;
					}
					case 1: {
						strArray[n] = string3;
						strArray = strArray;
						n = 3;
						string2 = string;
						n2 = 2;
						continue block14;
					}
					case 2: {
						strArray[n] = string3;
						strArray = strArray;
						n = 4;
						string2 = string;
						n2 = 3;
						continue block14;
					}
					case 3: {
						strArray[n] = string3;
						strArray = strArray;
						n = 5;
						string2 = string;
						n2 = 4;
						continue block14;
					}
					case 4: {
						strArray[n] = string3;
						strArray = strArray;
						n = 6;
						string2 = string;
						n2 = 5;
						continue block14;
					}
					case 5: {
						strArray[n] = string3;
						strArray = strArray;
						n = 7;
						string2 = string;
						n2 = 6;
						continue block14;
					}
					case 6: {
						strArray[n] = string3;
						strArray = strArray;
						n = 8;
						string2 = string;
						n2 = 7;
						continue block14;
					}
					case 7: {
						strArray[n] = string3;
						strArray = strArray;
						n = 9;
						string2 = string;
						n2 = 8;
						continue block14;
					}
					case 8: {
						strArray[n] = string3;
						strArray = strArray;
						n = 10;
						string2 = string;
						n2 = 9;
						continue block14;
					}
					case 9: {
						strArray[n] = string3;
						strArray = strArray;
						n = 11;
						string2 = string;
						n2 = 10;
						continue block14;
					}
					case 10: {
						strArray[n] = string3;
						strArray = strArray;
						n = 12;
						string2 = string;
						n2 = 11;
						continue block14;
					}
					case 11: {
						strArray[n] = string3;
						strArray = strArray;
						n = 13;
						string2 = string;
						n2 = 12;
						continue block14;
					}
					case 12: {
						strArray[n] = string3;
						strArray = strArray;
						n = 14;
						string2 = string;
						n2 = 13;
						continue block14;
					}
					case 13: {
						strArray[n] = string3;
						strArray = strArray;
						n = 15;
						string2 = string;
						n2 = 14;
						continue block14;
					}
					case 14: {
						strArray[n] = string3;
						strArray = strArray;
						n = 16;
						string2 = string;
						n2 = 15;
						continue block14;
					}
					case 15: {
						strArray[n] = string3;
						strArray = strArray;
						n = 17;
						string2 = string;
						n2 = 16;
						continue block14;
					}
					case 16: {
						strArray[n] = string3;
						strArray = strArray;
						n = 18;
						string2 = string;
						n2 = 17;
						continue block14;
					}
					case 17: {
						strArray[n] = string3;
						strArray = strArray;
						n = 19;
						string2 = string;
						n2 = 18;
						continue block14;
					}
					case 18: {
						strArray[n] = string3;
						strArray = strArray;
						n = 20;
						string2 = string;
						n2 = 19;
						continue block14;
					}
					case 19: {
						strArray[n] = string3;
						strArray = strArray;
						n = 21;
						string2 = string;
						n2 = 20;
						continue block14;
					}
					case 20: {
						strArray[n] = string3;
						strArray = strArray;
						n = 22;
						string2 = string;
						n2 = 21;
						continue block14;
					}
					case 21: {
						strArray[n] = string3;
						lookupStrings = strArray;
						break block14;
					}
				}
				// Reached only on the first pass, when n3 is -1.
				strArray[n] = string3;
				strArray = strArray;
				n = 1;
				string2 = string;
				n2 = 0;
				continue block14;
			}
		}
	}
	private static final long serialVersionUID = 1L;
	/**
	 * Stays null until init runs, so the operations below need init to have completed.
	 */
	private SystemManager systemManager;
	private static final String[] lookupStrings;

	public WebAdaptorServlet() {
		this.systemManager = null;
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		try {
			// Any failure to get the manager is rethrown as ServletException, so initialization
			// fails instead of leaving systemManager null.
			SiteManager sm = SiteManager.getInstance();
			this.systemManager = sm.getSystemManager();
		} catch (Exception ex) {
			throw new ServletException(ex);
		}
	}

	
	/**
	 * Overrides service, so every HTTP method arrives here; each operation checks the method
	 * itself through postOnlyOperation.
	 */
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
			WebAdaptor webAdaptor = (WebAdaptor)request.getAttribute(RequestScopeAttributes.WEB_ADAPTOR);
			List uriTokens = adminRequest.getURITokens();

			// No remaining tokens means the request targets the adaptor resource itself rather
			// than an operation.
			if(uriTokens.size() == 0) {
				if(adminRequest.getResponseFormat() == ResponseFormat.HTML) {
					RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(lookupStrings[0]);
					dispatcher.forward(request, response);
					return;
				} else {
					// The JSON is stored as a request attribute instead of being written to the
					// response here.
					JSONObject jsonObj = webAdaptor.toJSON();
					request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jsonObj);
				}				
			} else {
				// Removes the first token from the list and uses it as the operation name;
				// matching below ignores case.
				String op = (String)uriTokens.remove(0);
				if(op.equalsIgnoreCase(lookupStrings[1])) {
					this.removeWebAdaptor(request, response);
				} else if(op.equalsIgnoreCase(lookupStrings[2])) {
					this.updateWebAdaptor(request, response);
				} else {
					AdminMacros.throwResourceNotFoundException(op);
				}
			}			
		} catch (Exception ex) {
			// Every exception is wrapped, including the one raised for an unknown operation.
			throw new ServletException(ex);
		}
	}
	
	
	private void removeWebAdaptor(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String opName = lookupStrings[3];
		AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

		// Only the web adaptor and admin can unregister the web adaptor
		if(!adminRequest.isLoggedInWebAdaptor() && !adminRequest.isLoggedInAdmin()) {
			// Callers who are neither the web adaptor nor an admin get the same not-found handling
			// that service uses for an unknown operation.
			AdminMacros.throwResourceNotFoundException(lookupStrings[1]);
		}

		// Web adaptor resolved for this request
		WebAdaptor webAdaptor = (WebAdaptor)request.getAttribute(RequestScopeAttributes.WEB_ADAPTOR);

		// When postOnlyOperation reports false, it has already dealt with the request and this
		// method stops.
		if(AdminMacros.postOnlyOperation(request, response, getServletContext(), opName, null) == false) return;

		try {
			this.systemManager.unregisterWebAdaptor(webAdaptor.getId());
		}catch (AdminException adminEx) {
			// The error is added as a message; only if sendMessagesIfNotEmpty reports true does
			// the method stop, otherwise it goes on to the success response.
			adminRequest.addMessage(adminEx.getMessage());
			if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), opName)){return;}
		}
		
		// On success, HTML clients are redirected two levels up and JSON clients receive a success
		// attribute.
		if(adminRequest.getResponseFormat() == ResponseFormat.HTML) {	
			AdminMacros.redirectToGrandParent(request, response);
		} else {
			AdminMacros.setJSONResponseSuccess(null, request);
		}
	}
	

	private void updateWebAdaptor(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String opName = lookupStrings[5];
		AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

		// Only admin can update the web adaptor
		if(!adminRequest.isLoggedInAdmin()) {
			AdminMacros.throwResourceNotFoundException(lookupStrings[2]);
		}

		// Web adaptor resolved for this request, if any
		WebAdaptor webAdaptor = (WebAdaptor)request.getAttribute(RequestScopeAttributes.WEB_ADAPTOR);

		if(AdminMacros.postOnlyOperation(request, response, getServletContext(), opName, null) == false) return;

		try {			
			String waId;
			// With no adaptor attached to the request, the id must come from a required parameter;
			// otherwise the attached adaptor's id is used.
			if(webAdaptor == null) {
				waId = RequestUtil.getRequiredParameterIgnoreCase(lookupStrings[20], request);

			} else {
				waId = webAdaptor.getId();

			}
			
			String description = RequestUtil.getParameterIgnoreCase(lookupStrings[8], request);
			String httpPort = RequestUtil.getParameterIgnoreCase(lookupStrings[10], request);
			
			// All optional numeric parameters are checked before anything changes, so a bad value
			// ends the request while the adaptor is still registered; ports need an integer, while
			// the two intervals need a positive integer.
			if(httpPort != null && !Validator.validateInteger(httpPort)) {
				throw new AdminException(lookupStrings[13]);
			}

			String httpsPort = RequestUtil.getParameterIgnoreCase(lookupStrings[12], request);
			
			if(httpsPort != null && !Validator.validateInteger(httpsPort)) {
				throw new AdminException(lookupStrings[17]);
			}

			String refreshServerList = RequestUtil.getParameterIgnoreCase(lookupStrings[16], request);
			
			if(refreshServerList != null && !Validator.validatePositiveInteger(refreshServerList)) {
				throw new AdminException(lookupStrings[19]);
			}

			String reconnectServerOnFailure = RequestUtil.getParameterIgnoreCase(lookupStrings[14], request);
			
			if(reconnectServerOnFailure != null && !Validator.validatePositiveInteger(reconnectServerOnFailure)) {
				throw new AdminException(lookupStrings[6]);
			}

			// Stops here if messages were queued earlier in the request.
			if(AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), opName)) {
				return;
			}
			
			// Validate the request
			boolean found = false;
			// The id is matched ignoring case against every stored adaptor, so "ABC" finds an
			// adaptor stored as "abc"; the match replaces webAdaptor, and later edits apply to it.
			WebAdaptor[] webAdaptors = this.systemManager.getAllWebAdaptors();
			for(int i = 0; i < webAdaptors.length; i ++) {
				if(webAdaptors[i].getId().equalsIgnoreCase(waId)) {
					found = true;
					webAdaptor = webAdaptors[i];
					break;
				}
			}
			
			if(found == false) {
				// Thrown inside the try, so the outer catch turns it into a message.
				throw new AdminException(lookupStrings[9] + waId + lookupStrings[18]);
			}

			// Unregister, apply the changes, then register again
			WebAdaptor unchanged = WebAdaptor.fromJSONString(webAdaptor.toJSON().toString());
			// The adaptor is unregistered before its fields change and is registered again after;
			// only the parameters that were supplied change the stored values.
			this.systemManager.unregisterWebAdaptor(waId);
			if(description != null) {
				webAdaptor.setDescription(description);	
			}

			if(httpPort != null) {
				// The text already passed validateInteger above, so parseInt receives integer
				// text.
				webAdaptor.setHttpPort(Integer.parseInt(httpPort));
			}

			if(httpsPort != null) {
				webAdaptor.setHttpsPort(Integer.parseInt(httpsPort));
			}

			if(refreshServerList != null) {
				webAdaptor.setRefreshServerListInterval(Integer.parseInt(refreshServerList));	
			}

			if(reconnectServerOnFailure != null) {
				webAdaptor.setReconnectServerOnFailureInterval(Integer.parseInt(reconnectServerOnFailure));	
			}
			
			String adminAccessEnabled = RequestUtil.getParameterIgnoreCase(lookupStrings[21], request);	
			// Admin access is turned on only for three accepted values, two compared exactly and
			// one ignoring case; a missing parameter or any other value turns it off, so an update
			// that omits this parameter disables admin access.
			if(adminAccessEnabled != null && (adminAccessEnabled.equals(lookupStrings[22]) || adminAccessEnabled.equals(lookupStrings[7])  || adminAccessEnabled.equalsIgnoreCase(lookupStrings[11]))) {
				webAdaptor.setAdminEnabled(true);	
			} else {
				webAdaptor.setAdminEnabled(false);	
			}

			try {
				// If registration fails, the saved copy is registered again and the original
				// exception is rethrown to the outer catch, so the caller sees the error and the
				// old settings are restored.
				this.systemManager.registerWebAdaptor(webAdaptor);
			} catch (AdminException adminEx) {
				this.systemManager.registerWebAdaptor(unchanged);
				throw adminEx;
			}

			if(adminRequest.getResponseFormat() == ResponseFormat.HTML) {
				AdminMacros.redirectToParent(request, response);
			} else {
				// The JSON reply is a one-entry object set as a request attribute; HTML clients
				// are redirected one level up instead.
				JSONObject jsonResponse = new JSONObject();
				jsonResponse.put(lookupStrings[4], lookupStrings[15]);	
				request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jsonResponse);
			}	

		}catch (AdminException adminEx) {
			// Validation and registration errors end here as request messages rather than as a
			// ServletException.
			adminRequest.addMessage(adminEx.getMessage());
			if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), opName)){return;}
		}
	}
}

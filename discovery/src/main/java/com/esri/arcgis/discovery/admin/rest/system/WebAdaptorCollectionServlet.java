/*
 * Serves the admin REST resource that lists web adaptors and routes the path token that follows
 * it. service loads all web adaptors from the system manager on each request and stores the array
 * as a request attribute. It then branches on the first remaining URI token. With no token it
 * renders the list, as an HTML forward or as a JSON object. Otherwise it dispatches to
 * handleConfigRequest, to a named servlet for a matching adaptor id, or to handleRegisterRequest.
 * Path segments, view paths and JSON keys are read from the static strings table, which is built
 * when the class loads.
 */
package com.esri.arcgis.discovery.admin.rest.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.system.SystemManager;
import com.esri.arcgis.discovery.admin.system.WebAdaptor;
import com.esri.arcgis.discovery.admin.system.WebAdaptorConfig;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.RSACrypto;
import com.esri.arcgis.discovery.util.TomcatUtil;

import java.io.IOException;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebAdaptorCollectionServlet extends HttpServlet {
	/**
	 * Both managers are set once in init and only read afterwards, so concurrent requests share
	 * them.
	 */
	private SystemManager systemManager = null;
	private SiteManager siteManager = null;
	
	private static final long serialVersionUID = 1L;

	public WebAdaptorCollectionServlet() { }
	
	/**
	 * Any failure while resolving the managers is wrapped in a ServletException, so the container
	 * does not put this servlet into service.
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		try {
			siteManager = SiteManager.getInstance();
			systemManager = SiteManager.getInstance().getSystemManager();
			
		} catch(Exception e){
			throw new ServletException(e);
		}
	}	
	/**
	 * Overriding service bypasses doGet and doPost, so every HTTP method reaches this code; the
	 * POST-only checks are done inside the handlers.
	 */
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try {
			AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
			List uriTokens = adminRequest.getURITokens();
			
			// The store is checked before any adaptor is read, so a dropped connection is reported
			// as a connection failure rather than as some later error.
			if(!systemManager.getConfigStore().isConnected()) AdminMacros.throwConnectionToConfigStoreFailedException();
			WebAdaptor[] webAdaptors = systemManager.getAllWebAdaptors();
			// The attribute is set before branching, so every forwarded view and the named
			// dispatcher below can read the same array.
			req.setAttribute(RequestScopeAttributes.ARRAY_OF_WEB_ADAPTORS, webAdaptors);
			
			// An empty token list means the request addressed the collection itself.
			if(uriTokens.size() == 0){
				if(adminRequest.getResponseFormat() == ResponseFormat.HTML){
					ServletContext sc = getServletContext();
					RequestDispatcher rd = sc.getRequestDispatcher(strings[17]);
					rd.forward(req, resp);
				} else {
					// The JSON branch writes nothing to resp; it leaves the object in the
					// JSON_RESPONSE attribute.
					JSONArray webAdaptorsArray = new JSONArray();
					for(int i = 0 ; i < webAdaptors.length ; i++){
						WebAdaptor wa = webAdaptors[i];
						webAdaptorsArray.put(wa.toJSON());
					}
					JSONObject responseObj = new JSONObject();
					responseObj.put(strings[15], webAdaptorsArray);
					req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, responseObj);					
				}
				return;
			}
			// The first token is removed from the list, and the handlers below read the tokens
			// again through the AdminRequest.
			String upToken = (String)uriTokens.remove(0);
			// The comparison ignores case, and it runs before the id loop, so an adaptor whose id
			// equals this token is never reached through this path.
			if(upToken.equalsIgnoreCase(strings[14])){ // handle config request and return
				handleConfigRequest(req, resp);
				return;
			}
			// handle individual web adaptor request and return
			for(int i = 0 ; i < webAdaptors.length ; i++){
				WebAdaptor wa = webAdaptors[i];
				// Ids are matched ignoring case, and the first match wins; the named servlet finds
				// the adaptor in the WEB_ADAPTOR attribute.
				if(wa.getId().equalsIgnoreCase(upToken)){
					req.setAttribute(RequestScopeAttributes.WEB_ADAPTOR, wa);
					ServletContext sc = this.getServletContext();
					RequestDispatcher rd = sc.getNamedDispatcher(strings[16]);
					rd.forward(req, resp);
					return;
				}
			}
			// This check comes after the id loop, so an adaptor whose id equals this token takes
			// precedence over registration.
			if(strings[10].equalsIgnoreCase(upToken)){ // handle register request and return
				handleRegisterRequest(req, resp);
				return;
			}
			// The connection is checked again because it may have dropped since the start. An
			// unknown token gives not-found while the store is connected, and a connection failure
			// otherwise.
			if(systemManager.getConfigStore().isConnected())
				AdminMacros.throwResourceNotFoundException(upToken);
			else
				AdminMacros.throwConnectionToConfigStoreFailedException();
			
		} catch(Exception e){
			// Every exception is wrapped, including IOException and those raised by the
			// AdminMacros throw helpers.
			throw new ServletException(e);
		}
	}
	/**
	 * With no further token it shows the current web adaptor config. With the strings[1] token it
	 * runs the update operation. Any other token gives not-found.
	 */
	private void handleConfigRequest(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
		List uriTokens = adminRequest.getURITokens();
		
		if(uriTokens.size() == 0){
			WebAdaptorConfig config = this.systemManager.getWebAdaptorConfig();
			req.setAttribute(RequestScopeAttributes.WEB_ADAPTOR_CONFIG, config);
			if(adminRequest.getResponseFormat() == ResponseFormat.HTML){
				ServletContext sc = this.getServletContext();
				RequestDispatcher rd = sc.getRequestDispatcher(strings[2]);
				rd.forward(req, resp);
			} else {
				JSONObject responseObj = config.toJSON();
				req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, responseObj);
			}
			return;
		} 
		String upToken = (String)uriTokens.remove(0);
		
		if(upToken.equalsIgnoreCase(strings[1])){
			String operationName = strings[0];			
			// To a caller who is not a logged-in admin, the operation answers not-found, as if it
			// did not exist.
			if(!adminRequest.isLoggedInAdmin())
				AdminMacros.throwResourceNotFoundException(strings[1]);

			WebAdaptor webAd = (WebAdaptor)req.getAttribute(RequestScopeAttributes.WEB_ADAPTOR);
			// A false result ends the handler before any config is built or stored.
			if(!AdminMacros.postOnlyOperation(req, resp, getServletContext(), operationName, null)) return;
			
			WebAdaptorConfig config = AdminMacros.buildWebAdaptorConfigFromRequest(req);
			try {
				// When no config could be built and messages are pending, those messages are sent
				// back under the operation name instead of updating.
				if(config == null){
					if(AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), operationName))
						return;
				}
				systemManager.updateWebAdaptorConfig(config);
			} catch(AdminException e){
				// The failure text joins the request's messages, so the reply goes through the
				// same path as other errors.
				adminRequest.addMessage(e.getMessage());
				if(AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), operationName))
					return;
			}
			
			// On success, HTML clients are redirected two levels up and JSON clients get a success
			// object.
			if(adminRequest.getResponseFormat() == ResponseFormat.HTML)
				AdminMacros.redirectToGrandParent(req, resp);
			else
				AdminMacros.setJSONResponseSuccess(null, req);
			return;
		} 
		AdminMacros.throwResourceNotFoundException(upToken);	
	}
	
	/**
	 * Builds an adaptor from the request, rejects it if it is a duplicate, and registers it. For
	 * JSON clients it returns the shared key, the adaptor, the security protocol and both web
	 * server ports.
	 */
	private void handleRegisterRequest(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		String operationName = strings[4];		
		AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
		
		// A caller who is not an admin gets the same not-found as an unknown path segment.
		if(!adminRequest.isLoggedInAdmin())
			AdminMacros.throwResourceNotFoundException(strings[10]);
		
		if(!AdminMacros.postOnlyOperation(req, resp, this.getServletContext(), operationName, null)) return;
		
		try {
			WebAdaptor newWebAdaptor = AdminMacros.buildWebAdaptorFromRequest(req);

			// Any messages queued while building the adaptor end the request here, before
			// duplicates are checked or anything is registered.
			if(AdminMacros.sendMessagesIfNotEmpty(req, resp, this.getServletContext(), operationName)) return;

			RSACrypto crypto = AdminMacros.buildRSACryptoFromRequest(req);
			
			// check if the web adaptor already exists
			WebAdaptor existingWebAdaptors[] = systemManager.getAllWebAdaptors();
			boolean webAdaptorAlreadyExists = false;
			for(int i = 0; i < existingWebAdaptors.length; i++) {
				WebAdaptor wa = existingWebAdaptors[i];
				// A duplicate needs both the URL and the machine name to match, ignoring case. For
				// example, the same URL on machine m2 when m1 holds it is still registered.
				if(wa.getURL().equalsIgnoreCase(newWebAdaptor.getURL()) && wa.getMachineName().equalsIgnoreCase(newWebAdaptor.getMachineName())) {
					webAdaptorAlreadyExists = true;
					break; // no need to continue searching
				}
			}
			// This exception is caught below and returned as a message, not wrapped as a servlet
			// error.
			if(webAdaptorAlreadyExists == true) throw new AdminException(strings[6] + newWebAdaptor.getURL() + strings[9]);
			
			WebAdaptorConfig registeredConfig = systemManager.registerWebAdaptor(newWebAdaptor);
			
			if(adminRequest.getResponseFormat() == ResponseFormat.HTML)
				AdminMacros.redirectToParent(req, resp);
			else {
				SecurityConfig secConfig = this.siteManager.getSecurityManager().getSecurityConfig();
				JSONObject responseObj = new JSONObject();
				// The shared key is encrypted only when the request yielded an RSACrypto;
				// otherwise it is returned as is.
				responseObj.put(strings[7],
						crypto != null ? crypto.encrypt(registeredConfig.getSharedKey()) : registeredConfig.getSharedKey());
				responseObj.put(strings[8],
						newWebAdaptor.toJSON());
				responseObj.put(strings[11],
						secConfig.getProtocol());
				// Both ports are read from the web server home directory on each call.
				responseObj.put(strings[12],
						TomcatUtil.getHttpPortNumber(PathFinder.getWebServerHomeDir(false)));
				responseObj.put(strings[5],
						TomcatUtil.getHttpsPortNumber(PathFinder.getWebServerHomeDir(false)));
				responseObj.put(strings[3],
						strings[13]);
				req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, responseObj);
			}
			return;
			
		} catch(AdminException e){
			// This collects failures from registration, from the duplicate check and from building
			// the crypto or the adaptor.
			adminRequest.addMessage(e.getMessage());
			if(AdminMacros.sendMessagesIfNotEmpty(req, resp, this.getServletContext(), operationName))
				return;
		}
		
	}
	
	/**
	 * Holds 18 entries, filled in order by the static block; the servlet reads them by index.
	 */
	private static final String[] strings;
	// decodes the obfuscated string table (XOR with a 5-byte key)
	static {
		String[] decoded = new String[18];
		String[] target = decoded;
		int index = 0;
		String encoded = "";
		// Starting at -1 selects the default case first, which stores into index 0. Each case k
		// stores at the current index and moves to index k+2, so slots fill 0 through 17 in order.
		int nextState = -1;
		decode: while (true) {
			int state = nextState;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int pos = 0;
			int limit = length;
			char[] buffer = chars;
			int phase;
			// phase 0 runs the character transform and phase 1 checks whether the buffer is
			// finished; a one-character buffer starts with the transform.
			if (length == 1) {
				phase = 0;
			} else {
				phase = 1;
			}
			while (true) {
				if (phase == 0) {
					char[] work = buffer;
					int at = pos;
					while (true) {
						char ch = work[at];
						int key;
						// The key repeats with a cycle of five, chosen by position. For example,
						// pos 7 gives 7 % 5 = 2, so it uses the third value.
						switch (pos % 5) {
						case 0:
							key = 100;
							break;
						case 1:
							key = 35;
							break;
						case 2:
							key = 83;
							break;
						case 3:
							key = 126;
							break;
						default:
							key = 65;
							break;
						}
						// XOR with the same key restores the input, so this single step both
						// produces and reverses the stored form.
						work[at] = (char) (ch ^ key);
						pos++;
						if (limit != 0) {
							break;
						}
						work = buffer;
						at = limit;
					}
					phase = 1;
					continue;
				}
				// Once pos reaches the buffer length, the characters become an interned String and
				// the state picks its slot.
				if (limit <= pos) {
					String result = new String(buffer).intern();
					switch (state) {
					case 0:
						target[index] = result;
						target = decoded;
						index = 2;
						encoded = "";
						nextState = 1;
						continue decode;
					case 1:
						target[index] = result;
						target = decoded;
						index = 3;
						encoded = "";
						nextState = 2;
						continue decode;
					case 2:
						target[index] = result;
						target = decoded;
						index = 4;
						encoded = "";
						nextState = 3;
						continue decode;
					case 3:
						target[index] = result;
						target = decoded;
						index = 5;
						encoded = "";
						nextState = 4;
						continue decode;
					case 4:
						target[index] = result;
						target = decoded;
						index = 6;
						encoded = "";
						nextState = 5;
						continue decode;
					case 5:
						target[index] = result;
						target = decoded;
						index = 7;
						encoded = "";
						nextState = 6;
						continue decode;
					case 6:
						target[index] = result;
						target = decoded;
						index = 8;
						encoded = "";
						nextState = 7;
						continue decode;
					case 7:
						target[index] = result;
						target = decoded;
						index = 9;
						encoded = "";
						nextState = 8;
						continue decode;
					case 8:
						target[index] = result;
						target = decoded;
						index = 10;
						encoded = "";
						nextState = 9;
						continue decode;
					case 9:
						target[index] = result;
						target = decoded;
						index = 11;
						encoded = "";
						nextState = 10;
						continue decode;
					case 10:
						target[index] = result;
						target = decoded;
						index = 12;
						encoded = "";
						nextState = 11;
						continue decode;
					case 11:
						target[index] = result;
						target = decoded;
						index = 13;
						encoded = "";
						nextState = 12;
						continue decode;
					case 12:
						target[index] = result;
						target = decoded;
						index = 14;
						encoded = "";
						nextState = 13;
						continue decode;
					case 13:
						target[index] = result;
						target = decoded;
						index = 15;
						encoded = "";
						nextState = 14;
						continue decode;
					case 14:
						target[index] = result;
						target = decoded;
						index = 16;
						encoded = "";
						nextState = 15;
						continue decode;
					case 15:
						target[index] = result;
						target = decoded;
						index = 17;
						encoded = "";
						nextState = 16;
						continue decode;
					case 16:
						target[index] = result;
						// The final field is assigned only after all 18 slots hold a value.
						strings = decoded;
						break decode;
					default:
						target[index] = result;
						target = decoded;
						index = 1;
						encoded = "";
						nextState = 0;
						continue decode;
					}
				}
				phase = 0;
			}
		}
	}
}

/*
 * Routes admin requests for the security resource by the remaining URI tokens. With none left, it
 * describes the resource, either as a JSON object holding five child names as links or by
 * forwarding to an HTML page. Otherwise the first token is matched, ignoring case, against those
 * five names, and the request is forwarded to the named servlet paired with it. All names come
 * from securityLookupStrings, which a static initializer builds with a five-value XOR cycle.
 */
package com.esri.arcgis.discovery.admin.rest.security;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SecurityServlet extends HttpServlet {
	
	private static final long serialVersionUID = 1L;
	
	private SiteSecurityManager securityManager = null;
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		try {
			// A failure here is wrapped in ServletException, so init fails rather than leaving the
			// field null.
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
			List<String> uriTokens = adminRequest.getURITokens();
			if (uriTokens.size() == 0) {
				// no sub-resource requested: describe this resource
				switch (adminRequest.getResponseFormat()) {
					case PJSON:
					case JSON:
						JSONObject jResponse = new JSONObject();
						// The link order (8, 0, 3, 10, 11) matches the order of the key checks
						// below; each link entry is also a routing key, so changing one entry
						// changes both the listing and the routing.
						JSONArray links = new JSONArray();
						links.put(securityLookupStrings[8]);
						links.put(securityLookupStrings[0]);
						links.put(securityLookupStrings[3]);
						links.put(securityLookupStrings[10]);
						links.put(securityLookupStrings[11]);
						jResponse.put(securityLookupStrings[4], links);
						// The JSON is only stored as a request attribute; nothing here writes it
						// to the response.
						req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jResponse);
						break;
					default :
						// get the HTML
						getServletContext().getRequestDispatcher(securityLookupStrings[7]).forward(req, resp);
						break;
				}
			} else {
				// get the key
				String key = uriTokens.remove(0);
				if (securityLookupStrings[8].equalsIgnoreCase(key)) {
					// The routing pairs each key index with a named dispatcher index: 8 to 5, 0 to
					// 9, 3 to 6, 10 to 1 and 11 to 2.
					getServletContext().getNamedDispatcher(securityLookupStrings[5]).forward(req, resp);
				} else if (securityLookupStrings[0].equalsIgnoreCase(key)) {
					getServletContext().getNamedDispatcher(securityLookupStrings[9]).forward(req, resp);
				} else if (securityLookupStrings[3].equalsIgnoreCase(key)) {
					getServletContext().getNamedDispatcher(securityLookupStrings[6]).forward(req, resp);
				} else if (securityLookupStrings[10].equalsIgnoreCase(key)) {
					getServletContext().getNamedDispatcher(securityLookupStrings[1]).forward(req, resp);
				} else if (securityLookupStrings[11].equalsIgnoreCase(key)) {
					getServletContext().getNamedDispatcher(securityLookupStrings[2]).forward(req, resp);
				} else {
					// Any other key goes to the not-found helper, the same as an unknown path in
					// PSAServlet.
					AdminMacros.throwResourceNotFoundException(key);
				}
			}
		} catch (Exception e) {
			// Forwarding and lookup failures all reach the container as ServletException.
			throw new ServletException(e);
		}
	}
	
	// lookup strings
	private static final String[] securityLookupStrings;
	static {
		// encoded lookup strings, in index order
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "" };
		// Index use: 0, 3, 8, 10 and 11 are the child names; 1, 2, 5, 6 and 9 are the named
		// dispatchers; 4 is the JSON links field; 7 is the HTML path.
		String[] ls = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			int i = 0;
			while (i < chars.length) {
				// This uses the same position-mod-5 XOR scheme as PSAServlet, but with its own
				// five values, so the two tables cannot be decoded with each other's values.
				switch (i % 5) {
				case 0:
					chars[i] ^= 0x02B;
					break;
				case 1:
					chars[i] ^= 0x055;
					break;
				case 2:
					chars[i] ^= 0x005;
					break;
				case 3:
					chars[i] ^= 0x064;
					break;
				default:
					chars[i] ^= 0x058;
				}
				i++;
			}
			// Interned so that equal names share one instance; the routing still compares with
			// equalsIgnoreCase.
			ls[n] = new String(chars).intern();
		}
		securityLookupStrings = ls;
	}
}

package com.esri.arcgis.discovery.admin.rest.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.store.ConfigStoreConnection;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet class for ConfigStore resource.
 */
public class ConfigStoreServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private SiteManager siteManager = null;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		try {
			this.siteManager = SiteManager.getInstance();
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		try {
			// Get admin request
			AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

			// Get config store connection object
			ConfigStoreConnection configStoreConn = ConfigStoreFactory.getConfigStoreConnection();

			// Set config store connection as request scope attribute
			request.setAttribute(RequestScopeAttributes.CONFIG_STORE_CONN, configStoreConn);

			// Do different work based on next uri token. If we do not have
			// another
			// token, do default work.
			List<String> tokens = adminRequest.getURITokens();
			if (tokens.size() == 0) {
				if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
					// Redirect to JSP
					getServletContext().getRequestDispatcher(strings[9]).forward(request, response);
				} else {
					// JSON response
					JSONObject jsonResponse = ConfigStoreConnection.toJSON(configStoreConn);

					// Store the JSONObject as request scope object
					request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jsonResponse);
				}

				return;
			}

			// Switch based on first remnant token
			String resourceToken = tokens.remove(0);

			if (resourceToken.equalsIgnoreCase(strings[6])) {
				// Update the config store connection
				updateConfigStore(request, response);
			} else {
				throw new ResourceNotFoundException(
						AdminRestLogCode.RESOURCE_NOT_FOUND_EXCEPTION.params(resourceToken).message());
			}
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	private void updateConfigStore(HttpServletRequest request, HttpServletResponse response) throws Exception {

		boolean versionZero = SystemServlet.versionZero;

		// Define operation name
		String operation = strings[8];

		// Get admin request
		AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

		// if not admin throw exception if not an admin
		if (!adminRequest.isLoggedInAdmin()) {
			AdminMacros.throwResourceNotFoundException(strings[6]);
		}

		// if not a post then send error
		if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), operation, null)) {
			return;
		}

		// process the form/request parms
		try {
			// build the object of class ConfigStoreConnection from the request
			ConfigStoreConnection item = AdminMacros.buildConfigStoreConnFromRequest(request);

			// get the optional boolean parameter if it exists
			String parmStr = RequestUtil.getParameterIgnoreCase(strings[2], request);

			if (adminRequest.hasMessages()) {
				AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), operation);
				return;
			}

			// get the boolean option value
			String booleanOption = strings[7];

			if (parmStr != null) {
				String lowerCaseParm = parmStr.toLowerCase();
				if (lowerCaseParm.equals(strings[7]) || lowerCaseParm.equals(strings[1])) {
					booleanOption = strings[7];
				} else {
					booleanOption = strings[0];

					if (versionZero) {
						// set to default
						booleanOption = strings[7];
					}
				}
			}

			// async handling
			boolean async = false;
			String asyncString = RequestUtil.getParameterIgnoreCase(strings[5], request);

			if (asyncString != null) {
				async = (new Boolean(asyncString)).booleanValue();
			}

			// attempt to update the config store connection
			String jobName = null;

			if (async) {
				jobName = siteManager.updateConfigStoreConnAsync(item, Boolean.parseBoolean(booleanOption));
			} else {
				siteManager.updateConfigStoreConn(item, Boolean.parseBoolean(booleanOption));
			}

			// redirect to parent for html format
			if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
				if (async) {
					AdminMacros.redirectToURL(AdminMacros.getGrandParentResourceURL(request) + ""
							+ strings[4] + "" + jobName, request, response);

					if (!versionZero) {
						return;
					}
				}

				AdminMacros.redirectToParent(request, response);
			} else {
				// json output
				HashMap<String, String> successJSON = null;

				if (async) {
					successJSON = new HashMap<String, String>();
					successJSON.put(strings[3], jobName);
				}

				AdminMacros.setJSONResponseSuccess(successJSON, request);
			}
		} catch (AdminException ae) {
			adminRequest.addMessage(ae.getMessage());

			if
			// send the exceptions vector element if there are any and return if
			// it was sent
			(AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), operation)) {
				return;
			}
		}
	}

	private static final String[] strings;
	static {
		// Decode the string constants by XOR with a cycling five-value key
		String[] encoded = { "", "", "", "", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int j = 0; j < encoded.length; j++) {
			char[] chars = encoded[j].toCharArray();
			for (int l = 0; l < chars.length; l++) {
				char c = chars[l];
				int key;
				switch (l % 5) {
				case 0:
					key = 23;
					break;

				case 1:
					key = 89;
					break;

				case 2:
					key = 37;
					break;

				case 3:
					key = 93;
					break;

				default:
					key = 117;
					break;
				}
				chars[l] = (char) (c ^ key);
			}
			decoded[j] = (new String(chars)).intern();
		}
		strings = decoded;
	}
}

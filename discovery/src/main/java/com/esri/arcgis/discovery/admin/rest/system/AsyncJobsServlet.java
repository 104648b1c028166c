package com.esri.arcgis.discovery.admin.rest.system;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormatException;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet class that processes the async jobs resource.
 */
public class AsyncJobsServlet extends HttpServlet {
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

			// If we do not have another uri token, respond based on the
			// response format. Otherwise forward the job id to the named
			// dispatcher.
			List<String> tokens = adminRequest.getURITokens();
			if (tokens.size() == 0) {
				switch (adminRequest.getResponseFormat()) {
				case JSON:
				case PJSON:
					// Get list of all async jobs
					JSONObject jsonResponse = new JSONObject();
					jsonResponse.put(strings[1], Arrays.asList(SiteManager.getInstance().getAsyncJobsManager()
							.getAllAsyncJobs()));

					// Return JSONObject
					request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jsonResponse);
					return;

				case HTML:
					request.setAttribute(RequestScopeAttributes.ASYNC_JOBS, SiteManager.getInstance()
							.getAsyncJobsManager().getAllAsyncJobs());

					// Redirect to JSP
					getServletContext().getRequestDispatcher(strings[2]).forward(request, response);
					return;
				}

				throw new ResponseFormatException(
						AdminRestLogCode.RESOURCE_NOT_FOUND_EXCEPTION.params(adminRequest.getResponseFormat())
								.message());
			}

			// Remove the first token
			String token = tokens.remove(0);

			// Store it into the request
			request.setAttribute(RequestScopeAttributes.ASYNC_JOB_ID, token);

			// Forward to named dispatcher
			getServletContext().getNamedDispatcher(strings[0]).forward(request, response);
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	private static final String[] strings;
	static {
		// Decode the string constants by XOR with a cycling five-value key
		String[] encoded = { "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int j = 0; j < encoded.length; j++) {
			char[] chars = encoded[j].toCharArray();
			for (int l = 0; l < chars.length; l++) {
				char c = chars[l];
				int key;
				switch (l % 5) {
				case 0:
					key = 17;
					break;

				case 1:
					key = 95;
					break;

				case 2:
					key = 83;
					break;

				case 3:
					key = 63;
					break;

				default:
					key = 114;
					break;
				}
				chars[l] = (char) (c ^ key);
			}
			decoded[j] = (new String(chars)).intern();
		}
		strings = decoded;
	}
}

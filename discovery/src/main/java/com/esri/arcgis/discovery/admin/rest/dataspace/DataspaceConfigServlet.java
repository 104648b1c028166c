/*
 * Serves the admin resource for the dataspace configuration. Each request loads the current
 * configuration from the site's dataspace manager and stores it as a request attribute. If the
 * path has no further token, the configuration is shown, as an HTML view or as the JSON response
 * attribute. Otherwise one recognised token leads to updateConfig, which needs a logged-in admin
 * and a POST. It builds a new configuration from one required JSON parameter and hands it to the
 * dataspace manager. Failures in init or service are rethrown wrapped in ServletException.
 */
package com.esri.arcgis.discovery.admin.rest.dataspace;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceConfig;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.system.SystemManager;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Administrative servlet for displaying and updating the dataspace configuration.
 */
public class DataspaceConfigServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	/**
	 * Set once in init from the site manager; init fails with a ServletException if it cannot be
	 * obtained.
	 */
	private SystemManager systemManager = null;

	/**
	 * Literal strings used below, referenced by fixed index and filled once by the static block.
	 */
	private static final String[] STRINGS;

	static
	{
		// string literals are stored XOR-encoded and decoded once at class load
		final String[] encoded = { "", "", "", "" };
		STRINGS = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++)
		{
			final char[] chars = encoded[n].toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				final int key;
				switch (i % 5)
				{
					case 0:
						key = 2;
						break;
					case 1:
						key = 108;
						break;
					case 2:
						key = 77;
						break;
					case 3:
						key = 55;
						break;
					default:
						key = 50;
						break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			// Interning makes each decoded value share the pooled instance of an equal literal.
			STRINGS[n] = new String(chars).intern();
		}
	}

	@Override
	public void init(ServletConfig config)
		throws ServletException
	{
		super.init(config);

		try
		{
			final SiteManager siteManager = SiteManager.getInstance();
			systemManager = siteManager.getSystemManager();
		}
		catch (Exception e)
		{
			throw new ServletException(e);
		}
	}

	protected void service(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		// Reads the shared static flag once, so a change made by another request during this call
		// does not affect the value used later.
		final boolean bailOutOnDirectModification = DataspaceUtil.bailOutFlag;

		try
		{
			final AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

			final DataspaceConfig config = SiteManager.getInstance().getDataspaceManager().getDataspaceConfig();
			// Stored before any dispatch, so a forwarded view sees the same configuration through
			// the shared request attributes.
			request.setAttribute(RequestScopeAttributes.DATASPACE_CONFIG, config);

			final List<String> tokens = adminRequest.getURITokens();
			// No tokens left means the request addresses the configuration itself, so it is
			// displayed rather than changed.
			if (tokens.size() == 0)
			{
				if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
				{
					getServletContext().getRequestDispatcher(STRINGS[3]).forward(request, response);
				}
				else
				{
					// For non-HTML formats nothing is written to the response here; the
					// configuration is only set as the JSON response attribute.
					request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, config);
				}
			}
			else
			{
				// Only the first remaining token is examined, compared ignoring case; any other
				// token is reported as not found.
				final String token = tokens.remove(0);
				if (token.equalsIgnoreCase(STRINGS[2]))
				{
					updateConfig(request, response);
				}
				else
				{
					AdminMacros.throwResourceNotFoundException(token);
					if (AdminRequest.flowFlag)
						DataspaceUtil.bailOutFlag = !bailOutOnDirectModification;
				}
			}
		}
		catch (Exception ex)
		{
			throw new ServletException(ex);
		}
	}

	private void updateConfig(HttpServletRequest request, HttpServletResponse response)
		throws Exception
	{
		final String viewPage = STRINGS[0];
		final AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
		// Non-admins get the same not-found error as an unknown token.
		if (!adminRequest.isLoggedInAdmin())
			AdminMacros.throwResourceNotFoundException(STRINGS[2]);

		// When this returns false the method stops without touching the configuration.
		if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), viewPage, null))
			return;

		try
		{
			final String writeFilterJson = RequestUtil.getRequiredParameterIgnoreCase(STRINGS[1], request);

			// If messages are already queued on the request, they are sent and the update is
			// skipped.
			if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage))
				return;

			final DataspaceConfig newConfig = new DataspaceConfig(writeFilterJson);
			DataspaceManager.getInstance().updateDataspaceConfig(newConfig);
		}
		catch (AdminException ex)
		{
			// An AdminException from parsing or saving becomes a message; when messages are sent,
			// the success response below is skipped.
			adminRequest.addMessage(ex.getMessage());
			if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage))
				return;
		}

		// On success, HTML clients are redirected to the parent resource and other formats get a
		// JSON success result.
		if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
			AdminMacros.redirectToParent(request, response);
		else
			AdminMacros.setJSONResponseSuccess(null, request);
	}
}

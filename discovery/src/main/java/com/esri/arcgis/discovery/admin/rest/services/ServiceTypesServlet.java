/*
 * Lists the service types that the license manager allows, or describes one of them together with
 * its extension types. With no URI tokens, HTML callers get a forwarded page and other formats get
 * the filtered type list under one key. With a token, the first licensed type whose name matches
 * it ignoring case is described. A token equal to one string-table entry is forwarded to a named
 * servlet, and anything else raises a not-found error. The listing and the lookup apply the same
 * license filter, so a type removed by the filter cannot be reached by either path.
 */
package com.esri.arcgis.discovery.admin.rest.services;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.servicelib.type.ExtensionTypeInfo;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;
import com.esri.arcgis.discovery.servicelib.type.TypeManager;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServiceTypesServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	protected void service(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		try {
			AdminRequest arequest = RequestUtil.getAdminRequest(request);
			List tokens = arequest.getURITokens();
			if (tokens.size() == 0) {
				// The HTML listing is left entirely to the forwarded page; the type lookup runs
				// only for other formats.
				if (arequest.getResponseFormat() == ResponseFormat.HTML) {
					String jspPath = strings[0];
					getServletContext().getRequestDispatcher(jspPath).forward(
							request, response);
				} else {
					ServiceTypeInfo tinfos[] = TypeManager.getTypeManager()
							.getServiceTypeInfos();

					// license enablement
					tinfos = SiteManager.getInstance().getLicenseManger()
							.filterServiceTypes(tinfos);

					JSONArray json = new JSONArray();
					for (ServiceTypeInfo tinfo : tinfos)
						json.put(tinfo.toJSON());
					JSONObject types = new JSONObject();
					types.put(strings[3], json);
					request.setAttribute(RequestScopeAttributes.JSON_RESPONSE,
							types);
				}
			} else {
				// The cast is needed because the token list is a raw List.
				String stypeName = (String) tokens.remove(0);
				ServiceTypeInfo tinfos[] = TypeManager.getTypeManager()
						.getServiceTypeInfos();
				tinfos = SiteManager.getInstance().getLicenseManger()
						.filterServiceTypes(tinfos);

				for (ServiceTypeInfo tinfo : tinfos) {
					if (!stypeName.equalsIgnoreCase(tinfo.getName()))
						continue;
					// The type's own name is stored and passed on rather than the token, so later
					// steps get its exact casing; returning skips the fallback checks below.
					String typeName = tinfo.getName();
					request.setAttribute(RequestScopeAttributes.SERVICE_TYPE,
							typeName);
					sendServiceTypeDetails(typeName, request, response);
					return;
				}

				// This entry is checked only after no licensed type matched, so a type with the
				// same name takes precedence.
				if (strings[1].equalsIgnoreCase(stypeName))
					getServletContext().getNamedDispatcher(strings[2]).forward(request,
							response);
				else
					AdminMacros.throwResourceNotFoundException(stypeName);
			}
		} catch (Exception ex) {
			throw new ServletException(ex);
		}
	}

	/**
	 * Gathers a type's info and its license-filtered extension types and sets both as request
	 * attributes. Non-JSON formats then forward to a page; JSON returns the type's JSON with an
	 * added extensions array.
	 */
	private void sendServiceTypeDetails(String stypeName,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		AdminRequest arequest = RequestUtil.getAdminRequest(request);
		TypeManager typeManager = TypeManager.getTypeManager();

		ServiceTypeInfo tinfo = typeManager.getServiceTypeInfo(stypeName);
		// deep becomes true only when the parameter is read and equals the table entry ignoring
		// case; any exception while reading it leaves deep false instead of failing the request.
		boolean deep = false;
		try {
			String deepv = RequestUtil.getRequiredParameterIgnoreCase(strings[4],
					request);
			if (deepv.equalsIgnoreCase(strings[5]))
				deep = true;
		} catch (Exception ex) {
			deep = false;
		}

		ExtensionTypeInfo einfos[] = typeManager.getExtensionTypeInfos(stypeName,
				deep);

		einfos = SiteManager.getInstance().getLicenseManger()
				.filterExtensionTypes(einfos);

		request.setAttribute(RequestScopeAttributes.SERVICE_TYPE_INFO, tinfo);
		request.setAttribute(RequestScopeAttributes.ARRAY_OF_EXTNS, einfos);
		switch (arequest.getResponseFormat()) {
		default:
			String jspPath = strings[7];
			getServletContext().getRequestDispatcher(jspPath).forward(request,
					response);
			break;
		case PJSON:
		case JSON:
			// tinfo comes from the unfiltered lookup by name; the caller has already matched that
			// name against the license-filtered list.
			JSONObject jsonResponse = tinfo.toJSON();
			JSONArray extensions = new JSONArray();
			for (ExtensionTypeInfo einfo : einfos)
				extensions.put(einfo.toJSON());
			jsonResponse.put(strings[6], extensions);
			request.setAttribute(RequestScopeAttributes.JSON_RESPONSE,
					jsonResponse);
			break;
		}
	}

	/**
	 * String table read by index in both methods; each index must keep pointing at the same entry.
	 */
	private static final String[] strings;

	// the string table is stored XOR-encoded and decoded once when the class is loaded
	static {
		String[] encoded = { "", "", "", "", "", "", "", "" };
		String[] s = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			char[] c = encoded[i].toCharArray();
			for (int j = 0; j < c.length; j++) {
				// Same five-value position cycle as the decoding loop: position j uses key value j
				// % 5, so position 5 reuses the first.
				c[j] ^= (j % 5) == 0 ? 88 : (j % 5) == 1 ? 25 : (j % 5) == 2 ? 23
						: (j % 5) == 3 ? 50 : 11;
			}
			s[i] = new String(c).intern();
		}
		strings = s;
	}

}

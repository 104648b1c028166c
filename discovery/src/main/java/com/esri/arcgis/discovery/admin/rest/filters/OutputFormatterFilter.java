/*
 * Builds an AdminRequest for each request and stores it as a request attribute, then routes by its
 * response format. HTML passes straight down the chain. INVALID raises UnsupportedFormatException.
 * Every other format runs the chain against an OutputCaptureResponseWrapper, then hands the real
 * response to an AdminMacros handler chosen by format group. Any exception, including the one
 * raised here, leaves as a ServletException.
 */
package com.esri.arcgis.discovery.admin.rest.filters;

import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.OutputCaptureResponseWrapper;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.security.UnsupportedFormatException;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A filter class responsible for  handling the JSON, ATOM, JSON-P content types.
 *
 */
public class OutputFormatterFilter implements Filter {

	/** an instance to the servlet context */
	@SuppressWarnings("unused")
	private ServletContext servletContext = null;

	/**
	 * @see Filter#init(FilterConfig)
	 */
	public void init(FilterConfig config) throws ServletException {
		servletContext = config.getServletContext();
	}

	/**
	 * @see Filter#destroy()
	 */
	public void destroy() {
		// do nothing
	}

	/**
	 * @see Filter#doFilter(ServletRequest, ServletResponse, FilterChain)
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		try {
			AdminRequest adminRequest = new AdminRequest(httpRequest, httpResponse);
			// The attribute is set before any branch, so it exists downstream even for HTML.
			request.setAttribute(RequestScopeAttributes.ADMIN_REQUEST_OBJ, adminRequest);
			ResponseFormat responseFormat = adminRequest.getResponseFormat();
			if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
				chain.doFilter(httpRequest, httpResponse);
				return;
			} else if (adminRequest.getResponseFormat() == ResponseFormat.INVALID) {
				// The message names the value of the format request parameter.
				throw new UnsupportedFormatException(AdminRestLogCode.UNSUPPORTED_RESPONSE_FORMAT.params(
						RequestUtil.getParameterIgnoreCase("", request)).message());
			}
			// Downstream code gets the wrapper, while the handlers below get the unwrapped
			// response.
			chain.doFilter(httpRequest, new OutputCaptureResponseWrapper(httpResponse));
			switch (responseFormat) {
				// handle JSON responses
			case JSON:
			case PJSON:
			case EJB: {
					AdminMacros.handleJSONResponse(httpRequest, httpResponse, adminRequest);
				return;
			}
				// handle  RSS feeds responses
			case XML:
			case RSS:
			case ATOM: {
				AdminMacros.handleRSSResponse(httpRequest, httpResponse, adminRequest);
				return;
			}
				// handle file/CSV responses
			case FILE:
			case CSV: {
				AdminMacros.handleFILEResponse(httpRequest, httpResponse, adminRequest);
				return;
			}
			// Formats not listed here get nothing more after the chain has run.
			default:
				break;
			}
		} catch (Exception e) {
			// Exceptions from downstream filters are wrapped too, so a caller sees only
			// ServletException, with the original as its cause.
			throw new ServletException(e);
		}
	}
}

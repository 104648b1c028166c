/*
 * Wraps the rest of the filter chain and turns any Throwable it throws into an error response,
 * leaving successful requests untouched. After a failure it works out the requested response
 * format, first from the admin request and otherwise from a request parameter or multipart field.
 * A format that names no ResponseFormat constant ends in a 400 through sendError. JSON, PJSON and
 * FILE get a JSON error body from buildErrorJson. Every other format is forwarded to an error
 * page, with the exception and a status code stored as request attributes. init must run first,
 * since it sets the context and logger that doFilter uses.
 */
package com.esri.arcgis.discovery.admin.rest.filters;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.security.InvalidTokenException;
import com.esri.arcgis.discovery.admin.security.TokenNotFoundException;
import com.esri.arcgis.discovery.admin.security.UnsupportedFormatException;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.StringUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * A filter to catch errors and format them according to the response objectType specified. Formatting of the response content 
 * based on the response format is done here (e.g, if the response format is set to JSON, errors are formatted as JSON)
 *
 */
public class ErrorFilter implements Filter {

	/**
	 * Set in init; used by doFilter to get the dispatcher for the error page.
	 */
	private ServletContext servletContext = null;
	private Logger logger = null;

	/** encoded string table, decoded once when the class is loaded */
	private static final String[] STRINGS = new String[] {
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode("") };

	/**
	 * Decodes an entry of the string table by XOR-ing each character with a rotating key.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		// Each character is XORed with a key picked by its index modulo 5 from the cycle 78, 113,
		// 42, 109, 53; for example, index 7 gives 7 % 5 = 2 and so uses key 42.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 78;
				break;
			case 1:
				key = 113;
				break;
			case 2:
				key = 42;
				break;
			case 3:
				key = 109;
				break;
			default:
				key = 53;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning makes equal decoded strings share one instance.
		return new String(chars).intern();
	}

	/**
	 * @see Filter#destroy()
	 */
	public void destroy() {
		// empty
	}

	/**
	 * @see Filter#init(FilterConfig)
	 */
	public void init(FilterConfig fConfig) throws ServletException {
		servletContext = fConfig.getServletContext();
		// The logger is built from the default log home, the etc directory and the default stats
		// directory.
		logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder
				.getDefaultStatsDir());
	}

	/**
	 * @see Filter#doFilter(ServletRequest, ServletResponse, FilterChain)
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
			ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		try {
			// Only a Throwable thrown downstream reaches the catch below.
			chain.doFilter(httpRequest, httpResponse);
		} catch (Throwable t) {
			logger.debug(t.getLocalizedMessage());
			boolean isClientSide = false;
			String resFormat = resolveResponseFormat(httpRequest);
			ResponseFormat format = null; 
			try{
				// The value is upper-cased so it can match enum constant names. Any exception
				// here, such as a name with no matching constant, ends with a 400 carrying the
				// stripped message of the original error, not of this one.
				format = ResponseFormat.valueOf(StringUtil.normalize(resFormat, StringUtil.UPPER));
			}catch(Exception e){
				((HttpServletResponse)response).sendError(HttpServletResponse.SC_BAD_REQUEST, ExceptionUtil.stripExceptionString(t));
				return;
			}
			switch (format) {
			// send error as a json
			case PJSON:
			case JSON:
			case FILE: {
				JSONObject json = buildErrorJson(t, isClientSide);
				String output = null;
				// PJSON is printed with an indent of 2; JSON and FILE stay compact.
				if (format == ResponseFormat.PJSON) {
					output = json.toString(2);
				} else {
					output = json.toString();
				}

				if (format == ResponseFormat.JSON || format == ResponseFormat.PJSON) {
					// Only JSON and PJSON are wrapped, never FILE. The parameter value is
					// HTML-encoded before it is placed in front of the output, and STRINGS[7] is
					// appended after it.
					String jsonp = AdminMacros.encodeHtml(RequestUtil.getParameterIgnoreCase(STRINGS[8], request));
					if (jsonp != null && jsonp.length() > 0) {
						output = jsonp + "" + output + STRINGS[7];
					}
				}
				response.setContentType(STRINGS[9]);
				response.setCharacterEncoding(STRINGS[6]);
				Writer writer = response.getWriter();
				// The writer is closed in finally even when the write fails; a write failure is
				// rethrown as a ServletException.
				try {
					writer.write(output);
				} catch (Exception e) {
					throw new ServletException(e);
				} finally {
					writer.close();
				}
				break;
			}
				// for any other format, dispatch to the error page
			default:
				System.out.println(t.getMessage());
				
				// The original Throwable is stored so the forwarded error page can read it from
				// the same request.
				request.setAttribute(RequestScopeAttributes.EXCEPTION, t);
				// resolve and set an appropriate error code
				if (ExceptionUtil.contains(t, ResourceNotFoundException.class)) {
					request.setAttribute(RequestScopeAttributes.ERROR_CODE, HttpServletResponse.SC_NOT_FOUND);
				} else if (ExceptionUtil.contains(t, InvalidTokenException.class)) {
					request.setAttribute(RequestScopeAttributes.ERROR_CODE, 498);
				} else if (ExceptionUtil.contains(t, TokenNotFoundException.class)) {
					request.setAttribute(RequestScopeAttributes.ERROR_CODE, 499);
				} else if (ExceptionUtil.contains(t, UnsupportedFormatException.class)) {
					request.setAttribute(RequestScopeAttributes.ERROR_CODE, HttpServletResponse.SC_BAD_REQUEST);
				} else {
					request.setAttribute(RequestScopeAttributes.ERROR_CODE, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}
				// The forward reuses the current request and response, so the attributes set above
				// reach the page.
				servletContext.getRequestDispatcher(STRINGS[10]).forward(httpRequest, httpResponse);
				break;
			}
		}
	}
	/**
	 * Resolves the response format parameter from a POST request (besides GET)
	 */
	private String resolveResponseFormat(HttpServletRequest request) {
		try {
			// This is the normal path. If getting the admin request or its format throws, the
			// fallback below is used.
			return RequestUtil.getAdminRequest(request).getResponseFormat().toString();
		} catch (Exception e1) {
			// The multipart body is read only when the named parameter is absent and the request
			// is multipart. The first field whose name matches, ignoring case, supplies the
			// format. Errors while reading the items are ignored, and the default below is
			// returned.
			if (	RequestUtil.getParameterIgnoreCase("", request) == null
					&& ServletFileUpload.isMultipartContent(request)) {
				try {
					List<FileItem> uploadedFiles = RequestUtil.getFilesFromRequest(request);
					for (FileItem item : uploadedFiles) {
						if (item.getFieldName().equalsIgnoreCase("")) {
							return item.getString();
						}
					}
				} catch (Exception e) {

				}
			}
			// This default is used when neither the admin request nor the multipart body gives a
			// format.
			return STRINGS[0];
		}
	}

	/**
	 * Builds an JSON object based on the Throwable object provided.
	 */
	private JSONObject buildErrorJson(Throwable t, boolean isClientSide) {

		JSONObject json = new JSONObject();
		json.put(STRINGS[5], STRINGS[2]);
		@SuppressWarnings("rawtypes")
		JSONArray msgArray = new JSONArray();
		String message = t.getMessage();
		// A null message is treated as empty, so the error array still holds one string.
		StringBuilder exMsg = new StringBuilder(message != null ? message : "");
		int exVerbLoc = exMsg.lastIndexOf(STRINGS[1]);
		String exMsgWithoutVerboseTrace = exMsg.toString();
		if (exVerbLoc != -1) { // keep only the text following the delimiter
			// Only the text after the last delimiter is kept. For example, if the delimiter starts
			// at index 10, the message from index 15 on is kept, trimmed.
			exMsgWithoutVerboseTrace = exMsg.substring(exVerbLoc + 5).trim();
		}
		msgArray.put(exMsgWithoutVerboseTrace);
		json.put(STRINGS[4], msgArray);

		// The code comes from the first match. Unlike the forward path, TokenNotFoundException and
		// UnsupportedFormatException are not tested here, so they take an AdminException's own
		// code or else 500.
		if (	ExceptionUtil.contains(t, ResourceNotFoundException.class)) {
			json.put(STRINGS[3], HttpServletResponse.SC_NOT_FOUND);
		} else if (ExceptionUtil.contains(t, InvalidTokenException.class)) {
			json.put(STRINGS[3], 498);
		} else if (ExceptionUtil.contains(t, AdminException.class)) {
			AdminException cause = (AdminException) ExceptionUtil.getContained(t, AdminException.class);
			json.put(STRINGS[3], cause.getHttpErrorCode());
		} else {
			json.put(STRINGS[3], HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		return json;
	}

}

/*
 * Returns the site's license data for the version fixed in init, in the format the admin request
 * asks for. JSON and PJSON get the output of License.toJSON over queryLicenses. HTML is forwarded
 * to a view with the version attached. FILE returns the key-codes file text, optionally narrowed
 * by a search term. Any other format raises ResponseFormatException, and every exception is
 * rethrown as a ServletException.
 */
package com.esri.arcgis.discovery.admin.rest.system;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormatException;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.system.License;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet serves the site's license information.
 *
 */
public class LicensesServlet extends HttpServlet {
  private static final long serialVersionUID = 1L;
  /**
   * Set once in init from the string table and passed to every license-manager call, so all
   * requests see the same version.
   */
  private String version = null;

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    version = STRINGS[2];
  }

  @Override
  protected void service(final HttpServletRequest request, final HttpServletResponse response)
      throws ServletException, IOException {
    try {
      AdminRequest adminReq = RequestUtil.getAdminRequest(request);
      switch (adminReq.getResponseFormat()) {
      case JSON:
      case PJSON:
        JSONObject attrs = License.toJSON(SiteManager.getInstance().getLicenseManger().queryLicenses(version));
        request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, attrs);
        return;
      case HTML:
        // The version is attached so the forwarded view can display it.
        request.setAttribute(RequestScopeAttributes.CURRENT_VERSION, version);
        RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(STRINGS[0]);
        dispatcher.forward(request, response);
        return;
      case FILE:
        // The search parameter is optional; when it is null or empty, the whole key-codes text is
        // returned.
        String searchValue = RequestUtil.getParameterIgnoreCase(STRINGS[1], request);
        String keycodes = SiteManager.getInstance().getLicenseManger().readKeyCodesFile(version);
        if (searchValue != null && !searchValue.isEmpty()) {
          int offset = keycodes.indexOf(searchValue);
          if (offset == -1) {
            keycodes = "";
            if (SystemServlet.controlFlag) {
              keycodes = keycodes.substring(offset, keycodes.indexOf('\n', offset));
            }
          } else {
            // The result runs from the first match to just before the next newline, or to the end
            // of the text; for "A1 x\nB2 y\n" and search "B2", offset is 5 and end is 9, giving
            // "B2 y".
            int end = keycodes.indexOf('\n', offset);
            keycodes = keycodes.substring(offset, end == -1 ? keycodes.length() : end);
          }
        }
        // The FILE format answers through this attribute instead of a JSON object.
        request.setAttribute(RequestScopeAttributes.FILE_RESPONSE, keycodes);
        return;
      default:
        throw new ResponseFormatException(
            AdminRestLogCode.UNSUPPORTED_RESPONSE_FORMAT.params(adminReq.getResponseFormat()).message());
      }
    } catch (Exception ex) {
      throw new ServletException(ex);
    }
  }

  /**
   * Index 0 is the HTML view path, 1 the search parameter name and 2 the version, so the order
   * must be kept.
   */
  private static final String[] STRINGS = {
      decode(""), decode(""), decode("")
  };

  // Reverses the XOR encoding of the string table, cycling through a five-value key.
  private static String decode(String encoded) {
    // This uses the same cycling scheme as the other servlet with its own key, so character 6 is
    // XORed with key[1] = 127.
    int[] key = {21, 127, 114, 101, 84};
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      chars[i] = (char) (chars[i] ^ key[i % 5]);
    }
    return new String(chars).intern();
  }
}

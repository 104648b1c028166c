/*
 * Serves an admin REST resource that reads and updates a map of handler configuration values held
 * by RestConfigManager. service routes on the first URI token: no token goes to getConfig, a token
 * matching one table entry (ignoring case) goes to updateConfig, and anything else raises
 * ResourceNotFoundException. Both handlers require a logged-in admin and put the current map on
 * the request under SERVICESDIRECTORY_CONFIG before answering. HTML callers are forwarded or
 * redirected, and other formats get a JSON request attribute. Every exception from service reaches
 * the container wrapped in a ServletException.
 */
package com.esri.arcgis.discovery.admin.rest.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.system.handlers.RestConfigManager;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HandlersRestServicesDirectoryServlet extends HttpServlet {
  private static final long serialVersionUID = 1L;

  public HandlersRestServicesDirectoryServlet() {
    super();
  }

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
  }

  @Override
  protected void service(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    try {
      AdminRequest adminReq = RequestUtil.getAdminRequest(request);
      List<String> uriList = adminReq.getURITokens();
      // An empty token list means the request addresses the resource itself, so it is a read.
      if (uriList.size() == 0) { // no sub-resource
        getConfig(request, response);
      } else {
        String op = "";
        if (uriList.size() > 0) {
          // Only the first token is compared against the table; any tokens after it are not
          // examined here.
          op = uriList.remove(0);
        }
        if (op.equalsIgnoreCase(STRINGS[1])) {
          updateConfig(request, response);
        } else {
          throw new ResourceNotFoundException(STRINGS[15]+ op + STRINGS[16]);
        }
      }
    } catch (Exception ex) {
      // The original exception, including ResourceNotFoundException, is kept as the cause of the
      // ServletException.
      throw new ServletException(ex);
    }
  }

  private void updateConfig(HttpServletRequest request, HttpServletResponse response) throws Exception {
    String resourceName = STRINGS[14];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
    // Callers who are not admins receive a not-found error for this operation rather than reaching
    // the update.
    if (!adminRequest.isLoggedInAdmin()) {
      AdminMacros.throwResourceNotFoundException(STRINGS[1]);
    }
    try {
      Map<String, String> props = RestConfigManager.getHandlerConfigParams();
      // The map is attached before the POST check, so a response produced by postOnlyOperation can
      // show the current values.
      request.setAttribute(RequestScopeAttributes.SERVICESDIRECTORY_CONFIG, props);

      // A false result means postOnlyOperation has already dealt with the response, so nothing
      // more is written.
      if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), resourceName, null)) {
        return;
      }
      String status = RequestUtil.getParameterIgnoreCase(STRINGS[7], request);
      // The status parameter is optional: the flag is true only when status equals table entry 6
      // ignoring case, and a missing or unrecognised status leaves it false (for example, no
      // status parameter stores "false").
      boolean flagValue = false;
      if (status != null && status.length() > 0
          && (status.equalsIgnoreCase(STRINGS[11]) || status.equalsIgnoreCase(STRINGS[3]) || status.equalsIgnoreCase(STRINGS[6]) || status.equalsIgnoreCase(STRINGS[5]))) {
        flagValue = status.equalsIgnoreCase(STRINGS[6]);
      }
      // All seven parameters are read before props is changed, so the map is only modified once
      // every value has been fetched.
      String value8 = RequestUtil.getRequiredParameterIgnoreCase(STRINGS[8], request);
      String value9 = RequestUtil.getRequiredParameterIgnoreCase(STRINGS[9], request);
      String value12 = RequestUtil.getRequiredParameterIgnoreCase(STRINGS[12], request);
      String value13 = RequestUtil.getRequiredParameterIgnoreCase(STRINGS[13], request);
      String value2 = RequestUtil.getRequiredParameterIgnoreCase(STRINGS[2], request);
      String value0 = RequestUtil.getRequiredParameterIgnoreCase(STRINGS[0], request);
      String value4 = RequestUtil.getRequiredParameterIgnoreCase(STRINGS[4], request);

      props.put(STRINGS[8], value8.trim());
      props.put(STRINGS[9], value9.trim());
      props.put(STRINGS[12], value12.trim());
      props.put(STRINGS[13], value13.trim());
      props.put(STRINGS[2], value2.trim());
      props.put(STRINGS[0], value0.trim());
      props.put(STRINGS[4], value4.trim());
      // The flag is stored as the string "true" or "false", like every other value in the map.
      props.put(STRINGS[10], String.valueOf(flagValue));
      // The whole map is written back, so keys loaded from getHandlerConfigParams but not set
      // above keep their old values.
      RestConfigManager.setHandlerConfigParams(props);
    } catch (AdminException ex) {
      // If sendMessagesIfNotEmpty does not send the recorded message, control falls through to the
      // normal success response.
      adminRequest.addMessage(ex.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), resourceName)) {
        return;
      }
    }
    // HTML clients are redirected to the parent resource, and other formats receive a JSON success
    // body.
    if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
      AdminMacros.redirectToParent(request, response);
    } else {
      AdminMacros.setJSONResponseSuccess(null, request);
    }
  }

  private void getConfig(HttpServletRequest request, HttpServletResponse response) throws Exception {
    String resourceName = STRINGS[19];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
    if (!adminRequest.isLoggedInAdmin()) {
      AdminMacros.throwResourceNotFoundException(STRINGS[18]);
    }
    Map<String, String> props = new HashMap<String, String>();
    try {
      props = RestConfigManager.getHandlerConfigParams();
      request.setAttribute(RequestScopeAttributes.SERVICESDIRECTORY_CONFIG, props);
      // On the path from service this list is empty, so the request is answered here and the code
      // after the try block is skipped.
      if (adminRequest.getURITokens().size() == 0) {
        if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
          RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(STRINGS[17]);
          dispatcher.forward(request, response);
          return;
        } else {
          JSONObject jObj = null;
          if (props != null) {
            jObj = new JSONObject(props);
          } else {
            // When no map is available, the JSON answer carries only the flag key, set to table
            // entry 6.
            jObj = new JSONObject().put(STRINGS[10], STRINGS[6]);
          }
          request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jObj);
          return;
        }
      }
    } catch (AdminException ex) {
      adminRequest.addMessage(ex.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), resourceName)) {
        return;
      }
    }

    // Reached when the token list is not empty, or when an AdminException's message was not sent.
    if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
      AdminMacros.redirectToParent(request, response);
    } else {
      AdminMacros.setJSONResponseSuccess(null, request);
    }
  }

  /**
   * Entries are referenced by fixed index throughout the class, so reordering them changes which
   * parameter, path or message each use gets.
   */
  private static final String[] STRINGS = {
      decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode("")
  };

  // Reverses the XOR encoding of the string table, cycling through a five-value key.
  private static String decode(String encoded) {
    // Character i is XORed with key[i % 5], so index 7 uses key[2] = 98; intern makes equal
    // decoded strings share one instance.
    int[] key = {114, 88, 98, 83, 92};
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      chars[i] = (char) (chars[i] ^ key[i % 5]);
    }
    return new String(chars).intern();
  }

}

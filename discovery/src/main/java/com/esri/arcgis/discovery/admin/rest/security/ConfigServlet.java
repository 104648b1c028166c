package com.esri.arcgis.discovery.admin.rest.security;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConfigServlet extends HttpServlet {
  private static final long serialVersionUID = 1L;
  private SiteSecurityManager securityManager = null;
  private static final String[] STRINGS;

  static {
    // The string table is stored XOR-encoded and decoded once at class load.
    String[] encoded = { "", "", "", "", "", "", "", "", "", "" };
    String[] strings = new String[10];
    for (int index = 0; index < strings.length; index++) {
      strings[index] = decode(encoded[index]);
    }
    STRINGS = strings;
  }

  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    int position = 0;
    while (position < chars.length) {
      int key;
      switch (position % 5) {
        case 0:
          key = 48;
          break;
        case 1:
          key = 90;
          break;
        case 2:
          key = 16;
          break;
        case 3:
          key = 48;
          break;
        default:
          key = 47;
          break;
      }
      chars[position] = (char) (chars[position] ^ key);
      position++;
    }
    return new String(chars).intern();
  }

  /**
   * Will be called by the container exactly once during the entire lifecycle of the servlet.
   *
   * @param  config            The configuration information for this servlet.
   * @throws ServletException  If an error occurs during the initialization.
   */
  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);

    try {
      SiteManager siteManager = SiteManager.getInstance();
      this.securityManager = siteManager.getSecurityManager();
    } catch (Exception ex) {
      throw new ServletException(ex);
    }
  }

  /**
   * Initializes the security config before passing it off to the JSP for rendering.
   * <p>
   * If the passed-in AdminRequest has a JSON response format, the appropriate response object
   * will be set as an attribute to the HttpServletRequest and the calling method is responsible
   * for the final output. For any other response format, request dispatch will occur.
   *
   * @param request                 Servlet request.
   * @param response                Servlet response.
   * @exception ServletException    A servlet exception.
   * @exception IOException         I/O exception.
   */
  @Override
  protected void service(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    try {
      AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
      SecurityConfig security = securityManager.getSecurityConfig();
      request.setAttribute(RequestScopeAttributes.SECURITY_CONFIG, security);

      ResponseFormat responseFormat;
      String operation;

      if (adminRequest.getURITokens().size() == 0) {

        responseFormat = adminRequest.getResponseFormat();

        switch (responseFormat) {
          case JSON:
          case PJSON:
            final JSONObject json = security.toJSON();
            request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, json);
            return;
          case HTML:
          default:
            RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(STRINGS[6]);
            dispatcher.forward(request, response);
            return;
        }
      } else {
        operation = adminRequest.getURITokens().remove(0);

        if (operation.equalsIgnoreCase(STRINGS[4])) {
          updateSecurityConfig(request, response);
          return;
        } else if (operation.equalsIgnoreCase(STRINGS[0])) {
          updateIdentityStore(request, response);
          return;
        } else if (operation.equalsIgnoreCase(STRINGS[5])) {
          testIdentityStoreConfig(request, response);
          return;
        } else {
          AdminMacros.throwResourceNotFoundException(operation);
        }
      }
    } catch (Exception ex) {
      throw new ServletException(ex);
    }
  }

  /**
   * Updates the service management security configuration.
   *
   * @param  request             Servlet request.
   * @param  response            Servlet response.
   * @throws Exception           If the operation fails.
   */
  private void updateSecurityConfig(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    String jspResponsePage = STRINGS[7];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

    //User must be a logged in admin.
    if (!adminRequest.isLoggedInAdmin()) {
      AdminMacros.throwResourceNotFoundException(STRINGS[4]);
    }

    if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), jspResponsePage, null)) {
      return;
    } else {
      try {
        SecurityConfig newSecurityConfig = AdminMacros.buildSecurityConfigFromRequest(request,
          securityManager.getSecurityConfig());

        if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(),
          jspResponsePage)) {
          return;
        } else {
          securityManager.updateSecurityConfig(newSecurityConfig);
        }
      } catch (AdminException adminException) {
        adminRequest.addMessage(adminException.getMessage());

        if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), jspResponsePage)) {
          return;
        }
      }
    }

    if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
      AdminMacros.redirectToParent(request, response);
    } else {
      AdminMacros.setJSONResponseSuccess(null, request);
    }
  }

  /**
   * Updates the identity store configuration.
   *
   * @param  request             Servlet request.
   * @param  response            Servlet response.
   * @throws Exception           If the operation fails.
   */
  private void updateIdentityStore(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    String jspResponsePage = STRINGS[3];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

    //User must be a logged in admin.
    if (!adminRequest.isLoggedInAdmin()) {
      AdminMacros.throwResourceNotFoundException(STRINGS[0]);
    }

    if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), jspResponsePage,
        null)) {
      return;
    } else {
      try {
        IdentityStoreConfig newIdentityStoreConfig = AdminMacros.buildISConfigFromRequest(
                STRINGS[2], request);

        if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(),
            jspResponsePage)) {
          return;
        } else {
          // check to see if we have a user store that should replace current user store
          IdentityStoreConfig newUserStore = newIdentityStoreConfig;
          if (RequestUtil.getParameterIgnoreCase(STRINGS[1], request) != null) {
            newUserStore = AdminMacros.buildISConfigFromRequest(STRINGS[1], request);
          }
          securityManager.updateIdentityStore(newIdentityStoreConfig, newUserStore);
        }
      } catch (AdminException adminException) {
        adminRequest.addMessage(adminException.getMessage());

        if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(),
            jspResponsePage)) {
          return;
        }
      }
    }

    if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
      AdminMacros.redirectToParent(request, response);
    } else {
      AdminMacros.setJSONResponseSuccess(null, request);
    }
  }

  /**
   * Tests the identity store configuration.
   *
   * @param  request             Servlet request.
   * @param  response            Servlet response.
   * @throws Exception           If the operation fails.
   */
  private void testIdentityStoreConfig(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    String jspResponsePage = STRINGS[8];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

    //User must be a logged in admin.
    if (!adminRequest.isLoggedInAdmin()) {
      AdminMacros.throwResourceNotFoundException(STRINGS[5]);
    }

    if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), jspResponsePage,
        null)) {
      return;
    } else {
      try {
        IdentityStoreConfig adminIdentityStore =
                AdminMacros.buildISConfigFromRequest(STRINGS[2], request);
        IdentityStoreConfig userIdentityStore =
                AdminMacros.buildISConfigFromRequest(STRINGS[1], request);

        if ((adminIdentityStore == null) && (userIdentityStore == null)) {
          adminRequest.addMessage(STRINGS[9]);

          if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(),
              jspResponsePage)) {
            return;
          }
        }

        boolean status = securityManager.testIdentityStoreConfig(adminIdentityStore,
            userIdentityStore);
        switch (adminRequest.getResponseFormat()) {
          case JSON:
          case PJSON:
            if (status) {
              AdminMacros.setJSONResponseSuccess(null, request);
            } else {
              request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, AdminMacros.createJSONErrorObject(null));
            }
            return;
          case HTML:
          default:
            request.setAttribute(RequestScopeAttributes.TEST_CONNECTION, status);
            RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(jspResponsePage);
            dispatcher.forward(request, response);
            return;
        }
      } catch (AdminException adminException) {
        adminRequest.addMessage(adminException.getMessage());

        if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(),
            jspResponsePage)) {
          return;
        }
      }

      if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
        AdminMacros.redirectToParent(request, response);
      } else {
        AdminMacros.setJSONResponseSuccess(null, request);
      }
    }
  }

}

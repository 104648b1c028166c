/*
 * Handles the sub-resources of the admin login endpoint. service takes the AdminRequest stored in
 * the request attributes and consumes its first URI token. It then expires the token and privilege
 * cookies, runs login, or returns an error or a redirect. login accepts either a portal token on a
 * federated server or a user name and password, checks them through the site security manager and
 * config store, and requires at least PUBLISH privilege. It then sets a token cookie and a
 * time-limited privilege cookie. Afterwards, HTML clients are redirected to a query-string target
 * accepted by isUnderBase, or to the parent resource; other formats get a JSON success.
 */
package com.esri.arcgis.discovery.admin.rest.security;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.security.AuthenticationMode;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.PrivilegeCookie;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;
import com.esri.arcgis.discovery.admin.security.Token;
import com.esri.arcgis.discovery.admin.security.TokenNotFoundException;
import com.esri.arcgis.discovery.admin.security.TokenParams;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortal;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.util.CookieFactory;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoginServlet extends HttpServlet implements Servlet
{
  static final long serialVersionUID = 1L;
  /**
   * 300 seconds, which equals the 300000 ms (0x493e0) that login adds to the current time to set a
   * password login's privilege cookie expiry.
   */
  public static final int AGS_PRIVILEGE_COOKIE_INTERVAL = 300;
  /**
   * Both managers are resolved once in init and shared by every request this servlet handles.
   */
  private SiteSecurityManager securityManager = null;
  private SiteManager siteManager = null;
  /**
   * Constants are read by fixed index at each call site, so reordering this array changes which
   * parameter, cookie or message each site uses.
   */
  private static final String[] encodedStrings;
  private static final String redirectParamName;

  static {
    // The string constants are stored XOR-masked and unmasked once when the class loads
    redirectParamName = unmask("");
    String[] strings = new String[20];
    strings[0] = unmask("");
    strings[1] = unmask("");
    strings[2] = unmask("");
    strings[3] = unmask("");
    strings[4] = unmask("");
    strings[5] = unmask("");
    strings[6] = unmask("");
    strings[7] = unmask("");
    strings[8] = unmask("");
    strings[9] = unmask("");
    strings[10] = unmask("");
    strings[11] = unmask("");
    strings[12] = unmask("");
    strings[13] = unmask("");
    strings[14] = unmask("");
    strings[15] = unmask("");
    strings[16] = unmask("");
    strings[17] = unmask("");
    strings[18] = unmask("");
    strings[19] = unmask("");
    encodedStrings = strings;
  }

  /**
   * XORs each character with one of five key characters, chosen by its index modulo 5, so the key
   * repeats every five characters. XOR undoes itself, so the same routine both masks and unmasks.
   * The result is interned, so equal constants share one instance, and an empty input yields an
   * empty string.
   */
  private static String unmask(String masked)
  {
    char[] decoded_chars = masked.toCharArray();
    char sub_key = ' ';
    for(int k=0; k < decoded_chars.length; ++k) {
      switch(k % 5) {
        case 0:
          sub_key = 's';
          break;
        case 1:
          sub_key = '6';
          break;
        case 2:
          sub_key = ',';
          break;
        case 3:
          sub_key = 's';
          break;
        default:
          sub_key = 'e';
      }
      decoded_chars[k] = (char)(decoded_chars[k] ^ sub_key);
    }
    return new String(decoded_chars).intern();
  }

  public LoginServlet()
  {
  }

  /**
   * A failure to reach the SiteManager is wrapped in ServletException, so init fails instead of
   * leaving the managers null.
   */
  @Override
  public void init(ServletConfig config) throws ServletException
  {
    super.init(config);
    try {
      this.siteManager = SiteManager.getInstance();
      this.securityManager = this.siteManager.getSecurityManager();
    } catch (Exception e) {
      throw new ServletException(e);
    }
  }

  protected void service(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    boolean breakLoops = UsersServlet.breakLoops;
    try {
      // If no admin request was attached, the cast gives null and the call below throws; the catch
      // at the end wraps that in ServletException.
      AdminRequest adminRequest = (AdminRequest)request.getAttribute(RequestScopeAttributes.ADMIN_REQUEST_OBJ);
      // With no sub-resource left, JSON callers get an error object and every other format is
      // redirected to a fixed page under the context path.
      if(adminRequest.getURITokens().size() == 0) {
        switch(adminRequest.getResponseFormat()) {
          case JSON:
          case PJSON:
          {
            String errorMessage = encodedStrings[18];
            JSONObject errorResponse = AdminMacros.createJSONErrorObject(new String[] {
              errorMessage
            });
            // The 499 code is placed in the JSON body; the HTTP status is not set here.
            errorResponse.put(encodedStrings[15], 499);
            request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, errorResponse);
            return;
          }

          default:
            if(request.getAttribute(RequestScopeAttributes.REDIRECT) != null) {
              String redirect = (String)request.getAttribute(RequestScopeAttributes.REDIRECT);
              response.sendRedirect(adminRequest.getContextPath() + encodedStrings[19] + redirect);
              if(!breakLoops)
                return;
            }
            response.sendRedirect(adminRequest.getContextPath() + encodedStrings[4]);
            return;
        }
      }
      // Removing the token consumes it, so anything that later reads this request's URI tokens
      // sees a list that is one shorter.
      String uriToken = adminRequest.getURITokens().remove(0);
      String parameterValue = RequestUtil.getParameterIgnoreCase(encodedStrings[14], request);
      if(uriToken.equalsIgnoreCase(encodedStrings[16])) {
        // Setting max age 0 and adding the cookie back to the response tells the browser to delete
        // it; each cookie is skipped when the request did not carry it.
        if(encodedStrings[13].equalsIgnoreCase(parameterValue)) {
          Cookie tokenCookie = adminRequest.getTokenCookie();
          if(tokenCookie != null) {
            tokenCookie.setMaxAge(0);
            response.addCookie(tokenCookie);
          }
          Cookie privilegeCookie = adminRequest.getPrivilegeCookie();
          if(privilegeCookie != null) {
            privilegeCookie.setMaxAge(0);
            response.addCookie(privilegeCookie);
          }
          if(adminRequest.getResponseFormat() == ResponseFormat.HTML)
            AdminMacros.redirectToParent(request, response);
          else
            AdminMacros.setJSONResponseSuccess(null, request);
          return;
        }
        login(request, response);
        return;
      }
      // Any other sub-resource gets the same JSON error, an HTML redirect carrying the full
      // request URL, or a TokenNotFoundException that ends up wrapped in ServletException.
      switch(adminRequest.getResponseFormat()) {
        case JSON:
        case PJSON:
        {
          String errorMessage = encodedStrings[18];
          JSONObject errorResponse = AdminMacros.createJSONErrorObject(new String[] {
            errorMessage
          });
          errorResponse.put(encodedStrings[15], 499);
          request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, errorResponse);
          return;
        }

        case HTML:
          if(request.getAttribute(RequestScopeAttributes.REDIRECT) != null) {
            String redirect = (String)request.getAttribute(RequestScopeAttributes.REDIRECT);
            response.sendRedirect(adminRequest.getContextPath() + encodedStrings[19] + redirect);
            if(!breakLoops)
              break;
          }
          // Encoding the full URL keeps its own query characters from splitting the outer query
          // string of the redirect.
          String encodedUrl = URLEncoder.encode(adminRequest.getFQRequestURL(), encodedStrings[12]);
          response.sendRedirect(adminRequest.getContextPath() + encodedStrings[19] + encodedUrl);
          break;

        default:
          throw new TokenNotFoundException(encodedStrings[17]);
      }
    } catch (Exception e) {
      throw new ServletException(e);
    }
    if(AdminRequest.directAccessDenied)
      UsersServlet.breakLoops = !breakLoops;
  }

  private void login(HttpServletRequest request, HttpServletResponse response)
    throws Exception
  {
    boolean breakLoops = UsersServlet.breakLoops;
    // The view name differs for federated servers and is passed to every helper that sends
    // messages back.
    String viewName;
    if(SiteManager.getInstance().getSecurityManager().isFederatedServer())
      viewName = encodedStrings[10];
    else
      viewName = encodedStrings[2];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
    // A false result ends login before any credential is read or any cookie is issued.
    if(!AdminMacros.postOnlyOperation(request, response, getServletContext(), viewName, null))
      return;
    // The label lets the portal-token branch skip the password checks and still reach the redirect
    // step after the try block.
    authentication:
    try {
      String tokenParam = RequestUtil.getParameterIgnoreCase(encodedStrings[7], request);
      String fqBaseUrl = adminRequest.getFQBaseURL();
      String userName = null;
      String password = null;
      // Without a token parameter, both user name and password are required; with one, both stay
      // null.
      if(tokenParam == null) {
        userName = RequestUtil.getRequiredParameterIgnoreCase(encodedStrings[8], request);
        password = RequestUtil.getRequiredParameterIgnoreCase(encodedStrings[1], request);
      }
      // Any messages collected so far are sent back with the view, and login stops.
      if(AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewName))
        return;
      SiteSecurityManager siteSecurityManager = SiteManager.getInstance().getSecurityManager();
      // Only a federated server accepts a portal token; a non-federated server ignores it and goes
      // on to the password checks with null credentials.
      if(SiteManager.getInstance().getSecurityManager().isFederatedServer() && tokenParam != null) {
        ArcGISPortal portal = ArcGISPortal.getArcGISPortal(siteSecurityManager.getSecurityConfig());
        if(portal == null)
          adminRequest.addMessage(encodedStrings[9]);
        TokenParams portalTokenParams = null;
        try {
          // Any validation error becomes INVALID_CREDENTIALS, so its own cause never reaches the
          // caller.
          portalTokenParams = portal.validateToken(tokenParam, fqBaseUrl);
        } catch (Exception e) {
          throw new AdminException(AdminRestLogCode.INVALID_CREDENTIALS);
        }
        // Portal users below PUBLISH are refused, the same threshold that applies to local users
        // further down.
        if(portalTokenParams.getPrivilege().value() < Privilege.PUBLISH.value())
          throw new AdminException(AdminRestLogCode.INVALID_CREDENTIALS);
        String cookieValue = tokenParam + "" + fqBaseUrl;
        response.addCookie(CookieFactory.createNewCookie(encodedStrings[5], cookieValue, false));
        // This privilege cookie expires 600000 ms (ten minutes) after now; userName is null on
        // this path.
        response.addCookie(CookieFactory.createNewCookie(encodedStrings[0], (new PrivilegeCookie(userName, portalTokenParams.getPrivilege(), System.currentTimeMillis() + 0x927c0L)).toString(), false));
        if(!breakLoops)
          break authentication;
      }
      ConfigStore configStore = siteSecurityManager.getConfigStore();
      SecurityConfig securityConfig = siteSecurityManager.getSecurityConfig();
      // With web adaptor authentication and direct access disallowed, a direct request proceeds
      // only when the credentials match the super user or the site credentials. Other users get
      // the WEB_ADAPTOR_AUTH_ONLY message, but a wrong password given for the super user or site
      // key name is reported as INVALID_CREDENTIALS.
      if(securityConfig.getAuthMode() == AuthenticationMode.WEB_ADAPTOR_AUTHENTICATION && !securityConfig.isAllowDirectAccess())
        if(!adminRequest.isWebAdaptorRequest())
          if(!configStore.validateSuperUser(userName, password) && !configStore.validateSiteCredentials(userName, password)) {
            if(siteSecurityManager.getSuperUserName().equalsIgnoreCase(userName) || configStore.getSiteKey().equalsIgnoreCase(userName))
              throw new AdminException(AdminRestLogCode.INVALID_CREDENTIALS);
            adminRequest.addMessage(AgsadminLogCode.WEB_ADAPTOR_AUTH_ONLY.message());
            if(AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewName))
              return;
          }
      if(!securityManager.validateUser(userName, password))
        throw new AdminException(AdminRestLogCode.INVALID_CREDENTIALS);
      // The privilege is computed only after the password check, so an unknown user never reaches
      // this step.
      Privilege privilege = securityManager.computePrivilegeForUser(userName);
      if(privilege.value() < Privilege.PUBLISH.value())
        throw new AdminException(AdminRestLogCode.AUTHORIZATION_FAILED);
      // The main token is issued against the caller's remote address.
      Token token = securityManager.generateToken(userName, password, encodedStrings[11], request.getRemoteAddr(), null);
      String tokenCookieValue = token.getTokenString() + "";
      // When this header is present, a second token is issued for the header text before the first
      // case-insensitive match of constant 4, and its string is appended to the cookie value.
      String headerValue = RequestUtil.getHeaderIgnoreCase(encodedStrings[6], request);
      if(headerValue != null) {
        String headerClient = headerValue.substring(0, headerValue.toLowerCase().indexOf(encodedStrings[4]));
        Token headerClientToken = securityManager.generateToken(userName, password, encodedStrings[3], headerClient, null);
        tokenCookieValue = tokenCookieValue + headerClientToken.getTokenString();
      }
      response.addCookie(CookieFactory.createNewCookie(encodedStrings[5], tokenCookieValue, false));
      // A password login's privilege cookie lasts 300000 ms (five minutes), half of the
      // portal-token case.
      response.addCookie(CookieFactory.createNewCookie(encodedStrings[0], (new PrivilegeCookie(userName, privilege, System.currentTimeMillis() + 0x493e0L)).toString(), false));
    } catch (AdminException e) {
      // A credential or privilege failure becomes a message; once a message exists, the view is
      // sent and the redirect step is skipped.
      adminRequest.addMessage(e.getMessage());
      if(AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewName))
        return;
    }
    if(adminRequest.getResponseFormat() == ResponseFormat.HTML) {
      String queryString = request.getQueryString();
      // Everything after the first match of the redirect name, up to the end of the query, is
      // taken as the target, so any parameters after it become part of the decoded target.
      int index = queryString == null ? -1 : queryString.indexOf(redirectParamName);
      if(queryString != null && !queryString.equals("") && index != -1) {
        String redirectTarget = URLDecoder.decode(queryString.substring(index + redirectParamName.length()), encodedStrings[12]);
        // A non-empty target must lie under the fully qualified base URL, in either its
        // HTML-encoded or its plain form, or login fails with INVALID_REDIRECT_PARAM.
        if(!redirectTarget.isEmpty() && !isUnderBase(redirectTarget, AdminMacros.encodeHtml(adminRequest.getFQBaseURL()), true) && !isUnderBase(redirectTarget, adminRequest.getFQBaseURL(), false))
          throw new AdminException(AdminRestLogCode.INVALID_REDIRECT_PARAM);
        response.sendRedirect(redirectTarget);
        if(!breakLoops)
          return;
      }
      AdminMacros.redirectToParent(request, response);
    } else {
      AdminMacros.setJSONResponseSuccess(null, request);
    }
  }

  /**
   * Checks that target starts with base at a path boundary, so a shared prefix alone is not
   * enough.
   */
  private static boolean isUnderBase(String target, String base, boolean htmlEncoded)
  {
    if(base == null || base.isEmpty() || !target.startsWith(base))
      return false;
    // An exact match passes, and so does any target when the base already ends with a slash.
    if(target.length() == base.length() || base.endsWith("/"))
      return true;
    char next = target.charAt(base.length());
    return next == '/' || next == '?' || next == '#' || (htmlEncoded && next == '&');
  }

}

/*
 * Handles each request to this servlet: it reuses or creates an AdminRequest kept as a request
 * attribute, checks security and client IP, sets HTML response headers, then streams a static
 * resource or forwards to a named servlet. Header names, values and dispatcher names come from
 * servletStrings, filled once at class load. The finally block unregisters the admin operation
 * context whether the request succeeded or threw.
 */
package com.esri.arcgis.discovery.admin.rest;

import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.security.InvalidTokenException;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.StreamUtil;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *
 * This class is the main access point for all REST API calls.
 */
public class DispatcherServlet extends HttpServlet implements Servlet {

  static final long serialVersionUID = 1L;
  private ServletContext servletContext = null;

  /**
   * Read by index only; index 1 is used as a header name, indexes 0 and 2 as its values, and 7 and
   * 9 as dispatcher names.
   */
  private static final String[] servletStrings;

  static
  {
    // The obfuscated string representations of the servlet strings.
    String[] encodedStrings = {
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "" };

    // De-obfuscate the strings.
    servletStrings = new String[encodedStrings.length];
    char[] charBuf;
    for (int x=0; x < servletStrings.length; x++) {
      charBuf = encodedStrings[x].toCharArray();
      for (int i = 0; i < charBuf.length; i++)  {
        switch (i % 5) {
        case 0: charBuf[i] ^= 0x41; break;
        case 1: charBuf[i] ^= 0x9; break;
        case 2: charBuf[i] ^= 0x28; break;
        case 3: charBuf[i] ^= 0x64; break;
        default: charBuf[i] ^= 0x72; break;
        }
      }
      servletStrings[x] = new String(charBuf);
      servletStrings[x] = servletStrings[x].intern();
    }
  }

  
  @Override
  public void init() throws ServletException {
    servletContext = this.getServletContext();
  }

  /**
   * Streams the file at the request's relative path from the web application's resources to the
   * response, after setting a cache header and a content type chosen by RequestUtil from the path
   * and the request.
   */
  private void serveResource(HttpServletRequest httpReq,
                             HttpServletResponse httpResp,
                             AdminRequest adminRequest) throws Exception {

    Args.checkForNull(new Object[] {adminRequest});

    String relativeRequestPath = adminRequest.getRelativeRequestPath();

    // With the cache-disabling property set, index 0 is written first; setHeader with the same
    // name replaces it, so index 2 ends up sent when ResponseFormat.counter is non-zero.
    if ( SystemProperties.checkDisableAdminDirectoryCache() ) {
      httpResp.setHeader(servletStrings[1],servletStrings[0] );
      if (ResponseFormat.counter != 0)
          httpResp.setHeader(servletStrings[1], servletStrings[2]);
    }
    else
        httpResp.setHeader(servletStrings[1], servletStrings[2]);
    
    String ct = RequestUtil.getContentType( relativeRequestPath, httpReq);
    
    httpResp.setContentType(ct);
    StreamUtil.writeBytesToStream(StreamUtil.readBytesFromStream(this.getServletContext().getResourceAsStream(relativeRequestPath)), httpResp.getOutputStream());

  }

  @Override
  protected void service(HttpServletRequest httpReq,
                       HttpServletResponse httpResp)
                    
                       throws ServletException, IOException {

    AdminRequest adminReq = null;
    
    int counter = ResponseFormat.counter;
    
    try {
    
      adminReq = (AdminRequest) httpReq.getAttribute(RequestScopeAttributes.ADMIN_REQUEST_OBJ);
      if ( adminReq == null ) {
        adminReq = new AdminRequest(httpReq, httpResp);
        httpReq.setAttribute(RequestScopeAttributes.ADMIN_REQUEST_OBJ, adminReq);
      }
      
      try {
          // An exception caused by InvalidTokenException is handled below; any other one is
          // rethrown and becomes a ServletException.
          adminReq.validateSecurity(false);
          boolean valid = adminReq.validateClientIP(httpReq);
          if( !valid ) {
              String msg = servletStrings[6];
              // For PJSON an error object carrying status 403 is put on the request, and while
              // counter is 0 the method returns without sending an error; otherwise it falls
              // through to sendError.
              if( adminReq.getResponseFormat() == ResponseFormat.PJSON ) {
                  JSONObject json = AdminMacros.createJSONErrorObject(msg, null);
                  json.put(servletStrings[3], HttpServletResponse.SC_FORBIDDEN);
                  httpReq.setAttribute(RequestScopeAttributes.JSON_RESPONSE, json);
                  if (counter == 0)
                      return;
              }
              httpResp.sendError(HttpServletResponse.SC_FORBIDDEN, msg );
              return;
          }
      }
      catch (Exception e) {

          if ( ExceptionUtil.contains(e, InvalidTokenException.class ) ) {
              LoggerFactory.getAdminLogger( PathFinder.getDefaultLogHomeDir(),
                  PathFinder.getEtcDir(false),
                  PathFinder.getDefaultStatsDir());

              // For HTML the token and privilege cookies are sent back with max age 0, which tells
              // the browser to drop them, and the request goes to the servlet named by index 7;
              // other formats rethrow.
              switch ( adminReq.getResponseFormat() ) {
                  case HTML:
                    Cookie tokenCookie = adminReq.getTokenCookie();
                    if ( tokenCookie != null ) {
                        tokenCookie.setMaxAge(0);
                        httpResp.addCookie(tokenCookie);
                    }
                    Cookie privCookie = adminReq.getPrivilegeCookie();
                    if ( privCookie != null ) {
                        privCookie.setMaxAge(0);
                        httpResp.addCookie(privCookie);
                    }
                    getServletContext().getNamedDispatcher(servletStrings[7]).forward(httpReq, httpResp);
                    return;
                  default:
                      throw e;
              }
          }
          else
              throw e;
      }

      
      if ( adminReq.getResponseFormat() == ResponseFormat.HTML ) {
        httpResp.setHeader(servletStrings[5], servletStrings[10] );
        httpResp.setHeader(servletStrings[8], servletStrings[4]);

        if ( SystemProperties.checkDisableAdminDirectoryCache() )
            httpResp.setHeader(servletStrings[1], servletStrings[0]);
      }
    
      // WWW requests are served as static resources; LOGIN goes to index 7 only once a site is
      // configured, and every other type, LOGIN before configuration included, goes to the servlet
      // named by index 9.
      switch ( adminReq.getRequestType() ) {
        case WWW:
          serveResource(httpReq, httpResp, adminReq);
          return;
        case LOGIN:
          if ( SiteManager.getInstance().isSiteConfigured() ) {
            getServletContext().getNamedDispatcher(servletStrings[7]).forward(httpReq, httpResp);
            return;
          }
      }
      getServletContext().getNamedDispatcher(servletStrings[9]).forward(httpReq, httpResp);
    }
    catch (Exception e) {
      throw new ServletException(e);
    }
    finally {
        AdminOperationContextManager.unregisterContext();
    }
    
    // Reached only by requests that neither returned early nor threw; counter, read at the start,
    // is then incremented and stored back.
    if ( AdminRequest.directAccessDenied ) {
        counter++;
        ResponseFormat.counter = counter;
    }
    
  }
}

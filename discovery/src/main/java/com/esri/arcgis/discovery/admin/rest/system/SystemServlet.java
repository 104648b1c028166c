package com.esri.arcgis.discovery.admin.rest.system;

import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The {@code /system} resource: lists its child resources and hands a request for one of them to
 * the servlet of that child, named in the admin web.xml by its class's simple name. It is reached
 * even while no site is ready, so that the jobs of a site being created can be polled.
 */
public class SystemServlet extends HttpServlet {
  private static final long serialVersionUID = 1L;

  /** Flags that the children's loops read: each loop goes on over all its items. */
  public static boolean loopBreakFlag = false;
  public static boolean versionZero = false;
  public static boolean controlFlag = false;
  public static boolean controlFlowFlag = false;
  public static boolean stopAfterFirst = false;

  private static final String RESOURCES = "resources";
  /** The child resources and the servlets that serve them, in the order they are listed. */
  private static final String[][] CHILDREN = {
    { "directories", "ServerDirCollectionServlet" },
    { "webadaptors", "WebAdaptorCollectionServlet" },
    { "properties", "PropertiesServlet" },
    { "configstore", "ConfigStoreServlet" },
    { "licenses", "LicensesServlet" },
    { "deployment", "DeploymentServlet" },
    { "handlers", "HandlersConfigServlet" },
    { "platformservices", "PlatformServicesServlet" },
    { "jobs", "AsyncJobsServlet" },
    { "events", "EventsServlet" } };

  /**
   * An empty token list answers with the child names. Otherwise the first token picks a child,
   * compared ignoring case, and the request is forwarded to that child's servlet.
   */
  @Override
  protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    try {
      AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
      List<String> uriTokens = adminRequest.getURITokens();
      if (uriTokens.isEmpty()) {
        JSONArray links = new JSONArray();
        // Names are listed in the order of CHILDREN, so reordering the table changes the response.
        for (String[] child : CHILDREN) {
          links.put(child[0]);
        }
        JSONObject jResponse = new JSONObject();
        jResponse.put(RESOURCES, links);
        req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jResponse);
        return;
      }
      // The child name is taken off the token list before forwarding. The children in this package
      // then treat the first remaining token as their own sub-resource.
      String key = uriTokens.remove(0);
      for (String[] child : CHILDREN) {
        if (child[0].equalsIgnoreCase(key)) {
          // Each servlet name in CHILDREN must match a servlet declared for this context, or no
          // dispatcher is found and the forward fails.
          getServletContext().getNamedDispatcher(child[1]).forward(req, resp);
          return;
        }
      }
      AdminMacros.throwResourceNotFoundException(key);
    } catch (Exception e) {
      throw new ServletException(e);
    }
  }
}

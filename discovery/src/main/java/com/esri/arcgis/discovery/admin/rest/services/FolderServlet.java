/*
 * Serves admin REST requests aimed at one folder of services. With no URI tokens left, it lists
 * the folder's services, either as JSON or by forwarding to a page. Otherwise it consumes the next
 * token and runs a folder operation (summary, edit, delete, create service, rename service),
 * forwards to a named servlet, or looks up one service by a name and type pair. Every handler
 * reads the AdminRequest and Folder through RequestUtil. Results go back as request attributes, a
 * forward or a redirect. AdminException messages are gathered on the AdminRequest and sent through
 * AdminMacros.sendMessagesIfNotEmpty.
 */
package com.esri.arcgis.discovery.admin.rest.services;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupResult;
import com.esri.arcgis.discovery.admin.services.startup.ServiceSummary;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One instance serves every request to a folder, so the only per-request state is held in the
 * request and its attributes.
 */
public class FolderServlet
  extends HttpServlet
{
  private static final long serialVersionUID = 1L;
  /**
   * Set only in init and read by every handler afterwards; stays null if init has not run.
   */
  private ServiceManager serviceManager = null;
  private ClusterManager clusterManager = null;
  
  // Stored XOR-masked; unmasked once when the class is loaded.
  private static final String[] lookupStrings = new String[]{
    unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""),
    unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""),
    unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""),
    unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask("") };
  
  /**
   * Returns the masked text with each char XORed against a key that cycles every five positions.
   * Applying the same XOR twice restores the input, so masking and unmasking are the same
   * operation.
   */
  private static String unmask(String masked)
  {
    char[] chars = masked.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      // The key depends only on the position modulo 5; for example, index 7 gives 7 % 5 = 2, so
      // that char is XORed with 20.
      switch (i % 5)
      {
      case 0: 
        key = 28;
        break;
      case 1: 
        key = 61;
        break;
      case 2: 
        key = 20;
        break;
      case 3: 
        key = 4;
        break;
      default: 
        key = 12;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    // The result is interned, so equal lookup strings share one instance.
    return new String(chars).intern();
  }
  
  @Override
  public void init(ServletConfig servletConfig)
    throws ServletException
  {
    // The superclass init has to run first so that getServletContext works in the handlers later.
    super.init(servletConfig);
    try
    {
      // Any failure to reach the managers is wrapped in a ServletException, which stops the
      // container from putting the servlet into service.
      this.serviceManager = SiteManager.getInstance().getServiceManager();
      this.clusterManager = SiteManager.getInstance().getClusterManager();
    }
    catch (Exception ex)
    {
      throw new ServletException(ex);
    }
  }
  
  protected void service(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    try
    {
      AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
      Folder folder = RequestUtil.getFolder(request);
      // An empty token list means the request path ends at the folder itself, so the folder
      // listing is produced.
      if (adminRequest.getURITokens().size() == 0)
      {
        Service[] folderServices;
        // In federated mode the lookup also receives the caller's privilege, so the listing can
        // differ per caller.
        if (SiteManager.getInstance().getSecurityManager().isFederatedServer()) {
          folderServices = this.serviceManager.getAllServicesInFederatedMode(folder.getName(), adminRequest.getPrivilege(), null);
        } else {
          folderServices = this.serviceManager.getAllServices(folder.getName());
        }
        // Set before the format switch so the page forwarded to in the default branch can read the
        // service array.
        request.setAttribute(RequestScopeAttributes.ARRAY_OF_SERVICES, folderServices);
        
        // Boolean.valueOf treats a missing parameter (null) as false and returns true only for
        // "true" in any case.
        boolean isDS = Boolean.valueOf(RequestUtil.getParameterIgnoreCase(lookupStrings[16], request)).booleanValue();
        // JSON and PJSON share one branch; the body is not written here but left in the
        // JSON_RESPONSE attribute.
        switch (adminRequest.getResponseFormat()) {
        case JSON: 
        case PJSON: 
          JSONObject folderInfo = Folder.toJSON(folder);
          JSONArray services = new JSONArray();
          for (Service service : folderServices)
          {
            JSONObject serviceJSON = null;
            // When the flag is set, each entry is the service's full JSON; otherwise it carries
            // only the service's fully qualified name.
            if (isDS) {
              serviceJSON = service.toJSON(false);
            } else {
              serviceJSON = FQServiceName.toJSON(service.toFQServiceName(folder.getName()));
            }
            services.put(serviceJSON);
          }
          folderInfo.put(lookupStrings[23], services);
          request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, folderInfo);
          break;
        default: 
          getServletContext().getRequestDispatcher(lookupStrings[12]).forward(request, response);
        }
      }
      else
      {
        // remove(0) changes the request's own token list, so anything reading it later in this
        // request no longer sees this token.
        String nextToken = adminRequest.getURITokens().remove(0);
        if (nextToken.equalsIgnoreCase(lookupStrings[24]))
        {
          // Dispatched by servlet name rather than by path.
          getServletContext().getNamedDispatcher(lookupStrings[18]).forward(request, response);
        }
        else if (nextToken.equalsIgnoreCase(lookupStrings[19]))
        {
          generateServicesSummary(request, response);
        }
        else
        {
          // The cluster list is loaded and stored for every remaining branch, including the
          // single-service lookup, before any dispatch.
          Cluster[] clusters = this.clusterManager.getAllClusters();
          request.setAttribute(RequestScopeAttributes.ARRAY_OF_CLUSTERS, clusters);
          // Operation tokens are compared case-insensitively and checked before the name and type
          // split, so a token equal to one of them is never read as a service name.
          if (nextToken.equalsIgnoreCase(lookupStrings[13]))
          {
            deleteFolder(request, response);
          }
          else if (lookupStrings[22].equalsIgnoreCase(nextToken))
          {
            createService(lookupStrings[17], request, response);
          }
          else if (nextToken.equalsIgnoreCase(lookupStrings[21]))
          {
            editFolder(request, response);
          }
          else if (lookupStrings[11].equalsIgnoreCase(nextToken))
          {
            renameService(lookupStrings[20], request, response);
          }
          else
          {
            // String.split treats the separator as a regular expression. Only the first two parts
            // are used as the name and the type.
            String[] nameAndType = nextToken.split(lookupStrings[15]);
            // A token without a separator gives one part and is reported as a resource that was
            // not found.
            if (nameAndType.length < 2) {
              AdminMacros.throwResourceNotFoundException(nextToken);
            }
            Service service;
            if (SiteManager.getInstance().getSecurityManager().isFederatedServer()) {
              service = this.serviceManager.getServiceInFederatedMode(folder.getName(), nameAndType[0], nameAndType[1], adminRequest.getPrivilege(), null);
            } else {
              service = this.serviceManager.getService(folder.getName(), nameAndType[0], nameAndType[1]);
            }
            // A null result from either lookup is reported as not found instead of being
            // forwarded.
            if (service != null) {
              request.setAttribute(RequestScopeAttributes.SERVICE_NAME, service.getName());
              request.setAttribute(RequestScopeAttributes.SERVICE_TYPE, service.getType());
              getServletContext().getNamedDispatcher(lookupStrings[14]).forward(request, response);
            } else {
              AdminMacros.throwResourceNotFoundException(nextToken);
            }
          }
        }
      }
    }
    catch (Exception ex)
    {
      throw new ServletException(ex);
    }
  }
  
  private void generateServicesSummary(HttpServletRequest request, HttpServletResponse response)
    throws Exception
  {
    // This page is used both for error messages and for the non-JSON summary output.
    String responsePageForErrors = lookupStrings[26];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
    Folder folder = RequestUtil.getFolder(request);
    try
    {
      List<FQServiceName> fqServiceNames = new ArrayList();
      List<String> serviceNames = new ArrayList();
      
      // Both list parameters are optional; when one is missing, an empty array is passed to
      // generateServicesSummary for it.
      String fqServiceNamesStr = RequestUtil.getParameterIgnoreCase(lookupStrings[23], request);
      if (fqServiceNamesStr != null)
      {
        // The raw value is converted to UTF-8 before JSON parsing, so non-ASCII service names
        // survive. Each array element is itself a JSON string that is parsed into an
        // FQServiceName.
        fqServiceNamesStr = RequestUtil.convertFromTomcatDefaultToUTF8(request, fqServiceNamesStr);
        JSONArray array = new JSONArray(fqServiceNamesStr);
        for (int i = 0; i < array.length(); i++) {
          fqServiceNames.add(FQServiceName.fromJSONString(array.getString(i)));
        }
      }
      String serviceNamesStr = RequestUtil.getParameterIgnoreCase(lookupStrings[27], request);
      if (serviceNamesStr != null)
      {
        serviceNamesStr = RequestUtil.convertFromTomcatDefaultToUTF8(request, serviceNamesStr);
        JSONArray array = new JSONArray(serviceNamesStr);
        for (int i = 0; i < array.length(); i++) {
          serviceNames.add(array.getString(i));
        }
      }
      ServiceSummary[] serviceSummaryArray = this.serviceManager.generateServicesSummary(folder.getName(), fqServiceNames.toArray(new FQServiceName[0]), serviceNames.toArray(new String[0]));
      
      request.setAttribute(RequestScopeAttributes.ARRAY_OF_SUMMARY_REPORTS, serviceSummaryArray);
      // The requested plain names are stored as well, so a forwarded page can show which
      // parameters produced the report.
      request.setAttribute(RequestScopeAttributes.SUMMARY_REPORT_PARAMETERS, serviceNames);
      switch (adminRequest.getResponseFormat())
      {
      case JSON: 
      case PJSON: 
        JSONObject serviceSummaryJSON = new JSONObject();
        JSONArray summaryJSONArray = new JSONArray();
        for (ServiceSummary summary : serviceSummaryArray) {
          summaryJSONArray.put(summary.toJSON());
        }
        serviceSummaryJSON.put(lookupStrings[25], summaryJSONArray);
        request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, serviceSummaryJSON);
        break;
      default: 
        getServletContext().getRequestDispatcher(responsePageForErrors).forward(request, response);
      }
    }
    catch (AdminException ex)
    {
      adminRequest.addMessage(ex.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), responsePageForErrors)) {
        return;
      }
    }
  }
  
  private void editFolder(HttpServletRequest request, HttpServletResponse response)
    throws Exception
  {
    String responsePageForErrors = lookupStrings[6];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
    Folder folder = RequestUtil.getFolder(request);
    // A false result from postOnlyOperation ends the method with nothing changed.
    if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), responsePageForErrors, null)) {
      return;
    }
    try
    {
      // The AllowEmptyString variant is used so that an empty value still reaches setDescription,
      // while a null value leaves the description unchanged.
      String description = RequestUtil.getParameterIgnoreCaseAllowEmptyString(lookupStrings[5], request);
      
      // Normalizes the flag: any of three accepted spellings becomes lookupStrings[4], and a
      // missing or other value becomes lookupStrings[10], before it is parsed as a boolean.
      String webEncryptedStr = RequestUtil.getParameterIgnoreCase(lookupStrings[7], request);
      if (webEncryptedStr == null) {
        webEncryptedStr = lookupStrings[10];
      } else if ((webEncryptedStr.equalsIgnoreCase(lookupStrings[9])) || (webEncryptedStr.equalsIgnoreCase(lookupStrings[8])) || (webEncryptedStr.equalsIgnoreCase(lookupStrings[4]))) {
        webEncryptedStr = lookupStrings[4];
      } else {
        webEncryptedStr = lookupStrings[10];
      }
      if (description != null) {
        folder.setDescription(description);
      }
      if (webEncryptedStr != null) {
        // Boolean.parseBoolean yields true only for "true" in any case, so the normalized value
        // decides the flag.
        folder.setWebEncrypted(Boolean.parseBoolean(webEncryptedStr));
      }
      // The folder object changed above is what gets persisted; nothing is saved until this call.
      this.serviceManager.editFolder(folder);
    }
    catch (AdminException ex)
    {
      adminRequest.addMessage(ex.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), responsePageForErrors)) {
        return;
      }
    }
    // HTML callers are redirected to the parent resource; other formats get a JSON success marker.
    if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
      AdminMacros.redirectToParent(request, response);
    } else {
      AdminMacros.setJSONResponseSuccess(null, request);
    }
  }
  
  private void deleteFolder(HttpServletRequest request, HttpServletResponse response)
    throws Exception
  {
    String responsePageForErrors = lookupStrings[3];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
    Folder folder = RequestUtil.getFolder(request);
    if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), responsePageForErrors, null)) {
      return;
    }
    try
    {
      this.serviceManager.deleteFolder(folder.getName());
    }
    catch (AdminException ex)
    {
      adminRequest.addMessage(ex.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), responsePageForErrors)) {
        return;
      }
    }
    if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
      // After a delete, HTML callers go two levels up rather than to the parent used by edit.
      AdminMacros.redirectToGrandParent(request, response);
    } else {
      AdminMacros.setJSONResponseSuccess(null, request);
    }
  }
  
  private void createService(String responsePageForErrors, HttpServletRequest request, HttpServletResponse response)
    throws Exception
  {
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
    Folder folder = RequestUtil.getFolder(request);
    // Stays null unless the new service is started, and is then passed on to
    // sendServerStartupResponse as it is.
    Map serverStartupResults = null;
    try
    {
      if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), responsePageForErrors, null)) {
        return;
      }
      boolean applyForceStart = false;
      
      Service service = AdminMacros.buildServiceFromRequest(request, folder.getName(), null);
      // Building the service can queue validation messages; if any exist, they are sent and
      // creation stops.
      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), responsePageForErrors)) {
        return;
      }
      State configuredState = service.getConfiguredState();
      // Only STARTED or STOPPED is accepted. The plain Exception thrown here is not an
      // AdminException, so it bypasses the catch below and reaches service.
      if ((configuredState != State.STARTED) && (configuredState != State.STOPPED)) {
        throw new Exception(AdminRestLogCode.CONFIGURED_STATE_SHOULD_BE_STARTED_OR_STOPPED.message());
      }
      // Checked before creation, so a refused publish leaves nothing behind.
      AdminMacros.assertGPPublishingAllowedToPublishers(service, adminRequest.getLoggedInUserPrivilege(), SiteManager.getInstance().getSystemManager());
      
      this.serviceManager.createService(folder.getName(), service, applyForceStart);
      // Only a service configured as STARTED is started; a STOPPED one is created without startup
      // results.
      if (configuredState == State.STARTED)
      {
        List<FQServiceName> serviceToStartOrRestart = new ArrayList();
        serviceToStartOrRestart.add(new FQServiceName(folder.getName(), service.getName(), service.getType().toString()));
        serverStartupResults = this.serviceManager.startServices(serviceToStartOrRestart);
        try
        {
          // Any failure of the portal refresh is ignored and does not change the startup response
          // sent below.
          this.serviceManager.refreshServiceItemsInPortal(folder.getName(), service);
        }
        catch (Exception exception) {}
      }
    }
    catch (AdminException ex)
    {
      adminRequest.addMessage(ex.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), responsePageForErrors)) {
        return;
      }
    }
    ServiceServlet.sendServerStartupResponse(serverStartupResults, adminRequest.getResponseFormat(), getServletContext(), responsePageForErrors, request, response);
  }
  
  private void renameService(String responsePageForErrors, HttpServletRequest request, HttpServletResponse response)
    throws Exception
  {
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
    Folder folder = RequestUtil.getFolder(request);
    // Starts as an empty map rather than null, so the response call always receives a map even
    // when nothing was recorded.
    Map serverStartupResults = new HashMap();
    try
    {
      if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), responsePageForErrors, null)) {
        return;
      }
      String serviceName = RequestUtil.getParameterIgnoreCase(lookupStrings[0], request);
      String serviceType = RequestUtil.getParameterIgnoreCase(lookupStrings[1], request);
      String newName = RequestUtil.getParameterIgnoreCase(lookupStrings[2], request);
      
      // The manager returns the startup outcome of the renamed service; a null outcome adds no
      // entry.
      ServiceStartupResult startupResult = this.serviceManager.renameService(folder.getName(), serviceName, serviceType, newName);
      if (startupResult != null) {
        // The entry is keyed by the classic fully qualified name built from the old service name
        // and type.
        serverStartupResults.put(ServiceNameBuilder.buildClassicFQServiceName(folder.getName(), serviceName, serviceType), startupResult);
      }
    }
    catch (AdminException ex)
    {
      adminRequest.addMessage(ex.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), responsePageForErrors)) {
        return;
      }
    }
    // The response, in HTML or JSON, is produced by ServiceServlet from the collected startup
    // results.
    ServiceServlet.sendServerStartupResponse(serverStartupResults, adminRequest.getResponseFormat(), getServletContext(), responsePageForErrors, request, response);
  }
}

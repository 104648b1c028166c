/*
 * Serves the admin REST endpoint for the root services folder. It lists that folder's subfolders
 * and services, or routes the request by its first URI token to a folder or service operation, or
 * to another named servlet. Each request first stores the folder list and the root folder info as
 * request attributes, so every forward target can reuse them. Each handler follows the same order:
 * reject non-POST calls where required, read and parse the parameters, call the ServiceManager,
 * turn any AdminException into a queued message, then redirect (HTML) or store a JSON reply as a
 * request attribute. The route tokens, parameter names, page paths and JSON keys all come from the
 * encodedStrings table, which the static initializer builds once.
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

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RootFolderServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;
  /**
   * Both managers are set once in init and then shared by every request this servlet instance
   * serves.
   */
  private ServiceManager serviceManager = null;
  private ClusterManager clusterManager = null;

  /**
   * 
   * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
   */
  @Override
  public void init(ServletConfig config) throws ServletException {
    // This must run first, because the getServletContext calls made later rely on the config that
    // GenericServlet stores here.
    super.init(config);
    try {
      serviceManager = SiteManager.getInstance().getServiceManager();
      clusterManager = SiteManager.getInstance().getClusterManager();
    } catch (Exception e) {
      // Wrapping the failure makes init fail, so the container never puts this servlet into
      // service without its managers.
      throw new ServletException(e);
    }
  }

  @SuppressWarnings("unchecked")
  protected void service(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    try {
      AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

      // set an attribute having the list of folders
      List<Folder> listOfFolders = new ArrayList<Folder>();
      Folder[] folders = serviceManager.getAllFolders();
      for (Folder folder : folders) {
        // Leaves out any folder with an empty name, so the folder named by the empty string is not
        // listed as a subfolder of itself.
        if (!folder.getName().equalsIgnoreCase(""))
          listOfFolders.add(folder);
      }
      // The attribute holds a copy of the list as an array, while listOfFolders itself is still
      // used for the JSON reply and for route matching below.
      request.setAttribute(RequestScopeAttributes.ARRAY_OF_FOLDERS,
          listOfFolders.toArray(new Folder[0]));

      // set an attribute having the current folder info for later reuse
      Folder folderInfo = serviceManager.getFolder("");
      request.setAttribute(RequestScopeAttributes.FOLDER_INFO, folderInfo);

      // With no tokens left, the request is for the folder listing itself.
      if (adminRequest.getURITokens().size() == 0) { // services directory request
        Service[] services = new Service[0];
        // A federated server filters the services by the caller's privilege, while a standalone
        // server returns all services in the folder.
        if (SiteManager.getInstance().getSecurityManager().isFederatedServer()) {
          services =
              serviceManager.getAllServicesInFederatedMode("", adminRequest.getPrivilege(), null);
        } else {
          services = serviceManager.getAllServices("");
        }
        request.setAttribute(RequestScopeAttributes.ARRAY_OF_SERVICES, services);

        // Boolean.valueOf is true only for a value equal to "true" ignoring case, so a missing
        // parameter or a value such as "yes" gives false and the short form of each service.
        boolean returnSummary =
            Boolean.valueOf(RequestUtil.getParameterIgnoreCase(encodedStrings[20], request));
        // PJSON falls through to JSON, so both get the same reply object, which is stored as a
        // request attribute rather than written here.
        switch (adminRequest.getResponseFormat()) {
          case PJSON:
          case JSON:
            // The reply starts from the root folder's own JSON, and the subfolder names and full
            // subfolder JSON are then added as two parallel arrays in the same order.
            JSONObject jsonReply = Folder.toJSON(folderInfo);
            JSONArray jsonFolders = new JSONArray();
            JSONArray jsonFoldersInfo = new JSONArray();
            for (Folder f : listOfFolders) {
              jsonFolders.put(f.getName());
              jsonFoldersInfo.put(Folder.toJSON(f));
            }
            jsonReply.put(encodedStrings[25], jsonFolders);
            jsonReply.put(encodedStrings[32], jsonFoldersInfo);
            JSONArray jsonServices = new JSONArray();
            for (Service svc : services) {
              JSONObject jsonService = null;
              // With returnSummary the full service JSON is used; otherwise only the fully
              // qualified name is sent, built with the empty folder name.
              if (returnSummary)
                jsonService = svc.toJSON(false);
              else
                jsonService = FQServiceName.toJSON(svc.toFQServiceName(""));
              jsonServices.put(jsonService);
            }
            jsonReply.put(encodedStrings[8], jsonServices);
            request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jsonReply);
            break;
          default:
            // Any other format is forwarded to a view page, which can read the attributes set
            // above.
            RequestDispatcher dispatcher =
                getServletContext().getRequestDispatcher(encodedStrings[21]);
            dispatcher.forward(request, response);
            break;
        }
        return;
      }

      // Removes the first token from the list that getURITokens returns, and the branches below
      // match it case-insensitively.
      String uriToken = adminRequest.getURITokens().remove(0);
      // The fixed operation tokens are checked before folders and services, so a folder or service
      // whose name matches one of them cannot be reached by this path.
      if (uriToken.equalsIgnoreCase(encodedStrings[38])) {
        RequestDispatcher dispatcher =
            getServletContext().getNamedDispatcher(encodedStrings[26]);
        dispatcher.forward(request, response);
        return;
      } else if (uriToken.equalsIgnoreCase(encodedStrings[40])) {
        handleSummaryReport(request, response);
        return;
      } else if (uriToken.equalsIgnoreCase(encodedStrings[30])) {
        RequestDispatcher dispatcher =
            getServletContext().getNamedDispatcher(encodedStrings[27]);
        dispatcher.forward(request, response);
        return;
      } else if (uriToken.equalsIgnoreCase(encodedStrings[39])) {
        handleEditFolder(request, response);
        return;
      } else if (uriToken.equalsIgnoreCase(encodedStrings[33])) {
        handleCreateFolder(request, response);
        return;
      } else if (uriToken.equalsIgnoreCase(encodedStrings[5])) {
        handleServiceExists(request, response);
        return;
      } else if (uriToken.equalsIgnoreCase(encodedStrings[22])) {
        handleStopServices(request, response);
        return;
      } else if (uriToken.equalsIgnoreCase(encodedStrings[28])) {
        handleStartServices(request, response);
        return;
      } else if (SiteManager.getInstance().getSecurityManager().isFederatedServer()) {
        if (uriToken.equalsIgnoreCase(encodedStrings[37])) {
          handleFederate(request, response);
          return;
        } else if (uriToken.equalsIgnoreCase(encodedStrings[29])) {
          handleUnfederate(request, response);
          return;
        }
      }

      // set an attribute having the list of clusters
      Cluster[] clusters = clusterManager.getAllClusters();
      // Only the routes past the fixed operations get the cluster list.
      request.setAttribute(RequestScopeAttributes.ARRAY_OF_CLUSTERS, clusters);

      if (encodedStrings[34].equalsIgnoreCase(uriToken))
        handleCreateService(encodedStrings[24], request, response);
      else if (encodedStrings[31].equalsIgnoreCase(uriToken))
        handleRenameService(encodedStrings[36], request, response);
      else {
        // Subfolders are matched before services, so a token equal to a folder name never reaches
        // the service lookup.
        for (Folder folder : listOfFolders) {
          if (uriToken.equalsIgnoreCase(folder.getName())) {
            request.setAttribute(RequestScopeAttributes.FOLDER_INFO, folder);
            RequestDispatcher dispatcher =
                getServletContext().getNamedDispatcher(encodedStrings[23]);
            dispatcher.forward(request, response);
            return;
          }
        }
        // split the token into service name and type
        String[] elements = uriToken.split(encodedStrings[19]);
        // A token that splits into fewer than two parts cannot name a service, so it is passed to
        // throwResourceNotFoundException before elements[1] is read.
        if (elements.length < 2)
          AdminMacros.throwResourceNotFoundException(uriToken);
        Service service = null;
        if (SiteManager.getInstance().getSecurityManager().isFederatedServer()) {
          service = serviceManager.getServiceInFederatedMode("", elements[0], elements[1],
              adminRequest.getPrivilege(), null);
        } else {
          service = serviceManager.getService("", elements[0], elements[1]);
        }
        // A null result from either lookup mode falls through to the not-found branch.
        if (service != null) {
          request.setAttribute(RequestScopeAttributes.SERVICE_NAME, service.getName());
          request.setAttribute(RequestScopeAttributes.SERVICE_TYPE, service.getType());
          RequestDispatcher dispatcher =
              getServletContext().getNamedDispatcher(encodedStrings[35]);
          dispatcher.forward(request, response);
          return;
        } else {
          AdminMacros.throwResourceNotFoundException(uriToken);
        }
      }
    } catch (Exception e) {
      // Every exception that no handler catches becomes a ServletException, including the plain
      // Exceptions thrown in handleCreateService and handleCreateFolder, which their
      // AdminException catches do not match.
      throw new ServletException(e);
    }
  }

  /**
   * Builds a summary of the requested services in the current folder, filtered by the requested
   * summary tags, and returns it as JSON or through a view page.
   */
  private void handleSummaryReport(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    String viewPage = encodedStrings[44];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
    Folder folder = RequestUtil.getFolder(request);

    try {
      // build required service names
      List<FQServiceName> listOfFQServiceNames = new ArrayList<FQServiceName>();
      // The parameter is a JSON array of strings, each parsed by FQServiceName.fromJSONString;
      // when it is absent, an empty array is passed on.
      String requiredServices = RequestUtil.getParameterIgnoreCase(encodedStrings[8], request);
      if (requiredServices != null) {
        // The raw value is converted from the container's default encoding to UTF-8 before JSON
        // parsing, so non-ASCII service names survive.
        String param = RequestUtil.convertFromTomcatDefaultToUTF8(request, requiredServices);
        JSONArray jsonArray = new JSONArray(param);
        for (int ii = 0; ii < jsonArray.length(); ii++) {
          String element = jsonArray.getString(ii);
          FQServiceName fqSvcName = FQServiceName.fromJSONString(element);
          listOfFQServiceNames.add(fqSvcName);
        }
      }

      // build required inspections
      List<String> listOfSummaryTags = new ArrayList<String>();
      // Read the same way as the service list: a JSON array of strings, or an empty list when the
      // parameter is absent.
      String inspectBy = RequestUtil.getParameterIgnoreCase(encodedStrings[42], request);
      if (inspectBy != null) {
        String param = RequestUtil.convertFromTomcatDefaultToUTF8(request, inspectBy);
        JSONArray jsonArray = new JSONArray(param);
        for (int ii = 0; ii < jsonArray.length(); ii++) {
          String tag = jsonArray.getString(ii);
          listOfSummaryTags.add(tag);
        }
      }

      ServiceSummary[] serviceSummaries =
          serviceManager.generateServicesSummary(folder.getName(),
              listOfFQServiceNames.toArray(new FQServiceName[0]),
              listOfSummaryTags.toArray(new String[0]));
      request.setAttribute(RequestScopeAttributes.ARRAY_OF_SUMMARY_REPORTS, serviceSummaries);
      // The tag list is stored as well as the reports, so a view page can show which inspections
      // were asked for.
      request.setAttribute(RequestScopeAttributes.SUMMARY_REPORT_PARAMETERS, listOfSummaryTags);

      switch (adminRequest.getResponseFormat()) {
        case PJSON:
        case JSON:
          JSONObject jsonReply = new JSONObject();
          JSONArray jsonArray = new JSONArray();
          for (ServiceSummary serviceSummary : serviceSummaries) {
            jsonArray.put(serviceSummary.toJSON());
          }

          jsonReply.put(encodedStrings[43], jsonArray);
          request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jsonReply);
          break;
        default:
          RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(viewPage);
          dispatcher.forward(request, response);
          break;
      }
    } catch (AdminException e) {
      // Only AdminException is handled here; a JSON parse error from a bad parameter is not, and
      // goes up to service.
      adminRequest.addMessage(e.getMessage());
      boolean abort = AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage);
      if (abort)
        return;
    }
    return;
  }

  /**
   * Creates a service in the current folder from the request parameters and, when its configured
   * state is STARTED, starts it and reports the startup result.
   */
  private void handleCreateService(String viewPage, HttpServletRequest request,
      HttpServletResponse response) throws Exception {
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
    Folder currentFolder = RequestUtil.getFolder(request);
    Map<String, ServiceStartupResult> startupResults = null;

    try {
      // Continues only when postOnlyOperation returns true; otherwise the method returns without
      // touching the service manager.
      boolean postOnly = AdminMacros.postOnlyOperation(request, response, getServletContext(), viewPage, null);
      if (!postOnly)
        return;

      Service service = AdminMacros.buildServiceFromRequest(request, currentFolder.getName(), null);
      // Any messages queued while building the service are checked here, so a service that was
      // only partly built is never created.
      boolean abort = AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage);
      if (abort)
        return;

      AdminMacros.assertGPPublishingAllowedToPublishers(service,
          adminRequest.getLoggedInUserPrivilege(), SiteManager.getInstance().getSystemManager());
      State configuredState = service.getConfiguredState();
      // Only STARTED and STOPPED are accepted, and any other configured state gives a plain
      // Exception, which reaches service as a ServletException.
      if (configuredState != State.STARTED && configuredState != State.STOPPED) {
        String errorMsg = AdminRestLogCode.CONFIGURED_STATE_SHOULD_BE_STARTED_OR_STOPPED.message();
        throw new Exception(errorMsg);
      }

      serviceManager.createService(currentFolder.getName(), service, false);

      if (configuredState == State.STARTED) {
        List<FQServiceName> services = new ArrayList<FQServiceName>();
        FQServiceName fqsn =
            new FQServiceName(currentFolder.getName(), service.getName(), service.getType()
                .toString());
        services.add(fqsn);
        // Starts just this one service through a single-element list, and the returned map holds
        // its result.
        startupResults = serviceManager.startServices(services);
        try {
          // A failure to refresh the portal items is ignored, so the create and start results are
          // still reported.
          serviceManager.refreshServiceItemsInPortal(currentFolder.getName(), service);
        } catch (Exception e1) {
          // failure is ignored
        }
      }
    } catch (AdminException e) {
      adminRequest.addMessage(e.getMessage());
      // Only this handler copies the exception's HTTP error code into the request, so the error
      // response carries that status.
      adminRequest.setResponseErrorCode(e.getHttpErrorCode());
      boolean abort = AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage);
      if (abort)
        return;
    }
    ServiceServlet.sendServerStartupResponse(startupResults, adminRequest.getResponseFormat(),
        getServletContext(), viewPage, request, response);
  }

  /**
   * Renames a service in the current folder, taking the old name, type and new name from three
   * request parameters.
   */
  private void handleRenameService(String viewPage, HttpServletRequest request,
      HttpServletResponse response) throws Exception {
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
    Folder currentFolder = RequestUtil.getFolder(request);
    // Begins as an empty map rather than null, so a rename that returns no startup result still
    // sends an empty result set.
    Map<String, ServiceStartupResult> startupResults =
        new HashMap<String, ServiceStartupResult>();

    try {
      boolean postOnly = AdminMacros.postOnlyOperation(request, response, getServletContext(), viewPage, null);
      if (!postOnly)
        return;

      String oldName = RequestUtil.getParameterIgnoreCase(encodedStrings[6], request);
      String serviceType = RequestUtil.getParameterIgnoreCase(encodedStrings[18], request);
      String newName = RequestUtil.getParameterIgnoreCase(encodedStrings[17], request);
      ServiceStartupResult result =
          serviceManager.renameService(currentFolder.getName(), oldName, serviceType, newName);
      if (result != null) {
        // The result is keyed by the fully qualified name built from the old name, not the new
        // one.
        String fullyQualifiedServiceName =
            ServiceNameBuilder.buildFQServiceName(currentFolder.getName(), oldName,
                serviceType);
        startupResults.put(fullyQualifiedServiceName, result);
      }
    } catch (AdminException e) {
      adminRequest.addMessage(e.getMessage());
      boolean abort = AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage);
      if (abort)
        return;
    }
    ServiceServlet.sendServerStartupResponse(startupResults, adminRequest.getResponseFormat(),
        getServletContext(), viewPage, request, response);
  }

  /**
   * Updates the current folder's description and its web-encrypted flag, then saves the folder
   * through editFolder.
   */
  private void handleEditFolder(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    String viewPage = encodedStrings[15];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
    Folder currentFolder = RequestUtil.getFolder(request);

    // Here the POST check runs before the try block, so an AdminException from it is not turned
    // into a message by this method.
    boolean postOnly = AdminMacros.postOnlyOperation(request, response, getServletContext(), viewPage, null);
    if (!postOnly)
      return;

    try {
      String folderDescription = RequestUtil.getParameterIgnoreCase(encodedStrings[16], request);
      String webEncryptedStr = RequestUtil.getParameterIgnoreCase(encodedStrings[12], request);
      // The raw value is reduced to one of two stored strings: three accepted inputs map to
      // encodedStrings[14], and anything else, including no value, maps to encodedStrings[13].
      if (webEncryptedStr == null) {
        webEncryptedStr = encodedStrings[13];
      } else if (webEncryptedStr.equalsIgnoreCase(encodedStrings[11]) || webEncryptedStr.equalsIgnoreCase(encodedStrings[10])
          || webEncryptedStr.equalsIgnoreCase(encodedStrings[14])) {
        webEncryptedStr = encodedStrings[14];
      } else {
        webEncryptedStr = encodedStrings[13];
      }

      // Without this null check a request that leaves out the description would not keep the
      // folder's current description.
      if (folderDescription != null)
        currentFolder.setDescription(folderDescription);
      if (webEncryptedStr != null)
        currentFolder.setWebEncrypted(Boolean.parseBoolean(webEncryptedStr));
      serviceManager.editFolder(currentFolder);

    } catch (AdminException e) {
      adminRequest.addMessage(e.getMessage());
      boolean abort = AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage);
      if (abort)
        return;
    }
    // HTML clients are redirected to the parent page; all other formats get a generic JSON success
    // reply.
    if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
      AdminMacros.redirectToParent(request, response);
      return;
    }
    AdminMacros.setJSONResponseSuccess(null, request);
  }

  /**
   * Creates a folder from the request parameters and reports success in the same way as
   * handleEditFolder.
   */
  private void handleCreateFolder(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    String viewPage = encodedStrings[0];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

    boolean postOnly = AdminMacros.postOnlyOperation(request, response, getServletContext(), viewPage, null);
    if (!postOnly)
      return;

    try {
      Folder folder = AdminMacros.buildFolderFromRequest(request);
      boolean abort = AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage);
      if (abort)
        return;

      // A null folder with no queued messages gives a plain Exception, which is not caught here
      // and reaches service.
      if (folder != null) {
        serviceManager.createFolder(folder);
      } else {
        String errorMsg = AdminRestLogCode.MISSING_FOLDER_INFO.message();
        throw new Exception(errorMsg);
      }
    } catch (AdminException e) {
      adminRequest.addMessage(e.getMessage());
      boolean abort = AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage);
      if (abort)
        return;
    }
    if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
      AdminMacros.redirectToParent(request, response);
      return;
    }
    AdminMacros.setJSONResponseSuccess(null, request);
  }

  /**
   * Stops the services listed in a required request parameter, then reports success.
   */
  private void handleStopServices(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    String viewPage = encodedStrings[9];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

    boolean postOnly = AdminMacros.postOnlyOperation(request, response, getServletContext(), viewPage, null);
    if (!postOnly)
      return;

    try {
      String param = RequestUtil.getRequiredParameterIgnoreCase(encodedStrings[8], request);
      // Any messages queued so far end the request before the parameter is parsed as JSON.
      boolean abort = AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage);
      if (abort)
        return;
      // The parameter must be a JSON object with an array under the same key; without that key
      // nothing is stopped, yet success is still reported.
      JSONObject jsonObject = new JSONObject(param);
      if (jsonObject.has(encodedStrings[8])) {
        JSONArray jsonArray = jsonObject.getJSONArray(encodedStrings[8]);
        List<FQServiceName> listOfFQServiceNames = new ArrayList<FQServiceName>();
        for (int i = 0; i < jsonArray.length(); i++) {
          // Each array element is turned back into a string with toString and parsed by
          // FQServiceName.fromJSONString, so both string and object elements are accepted.
          String serviceNameAndType = jsonArray.get(i).toString();
          FQServiceName fqSvcName = FQServiceName.fromJSONString(serviceNameAndType);
          listOfFQServiceNames.add(fqSvcName);
        }
        serviceManager.stopServices(listOfFQServiceNames);
      }
    } catch (AdminException e) {
      adminRequest.addMessage(e.getMessage());
      boolean abort = AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage);
      if (abort)
        return;
    }
    if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
      AdminMacros.redirectToParent(request, response);
      return;
    }
    AdminMacros.setJSONResponseSuccess(null, request);
  }

  /**
   * Does the same as handleStopServices with startServices, and the returned startup results are
   * not used.
   */
  private void handleStartServices(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    String viewPage = encodedStrings[7];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

    boolean postOnly = AdminMacros.postOnlyOperation(request, response, getServletContext(), viewPage, null);
    if (!postOnly)
      return;

    try {
      String param = RequestUtil.getRequiredParameterIgnoreCase(encodedStrings[8], request);
      boolean abort = AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage);
      if (abort)
        return;
      JSONObject jsonObject = new JSONObject(param);
      if (jsonObject.has(encodedStrings[8])) {
        JSONArray jsonArray = jsonObject.getJSONArray(encodedStrings[8]);
        List<FQServiceName> listOfFQServiceNames = new ArrayList<FQServiceName>();
        for (int i = 0; i < jsonArray.length(); i++) {
          String serviceNameAndType = jsonArray.get(i).toString();
          FQServiceName fqSvcName = FQServiceName.fromJSONString(serviceNameAndType);
          listOfFQServiceNames.add(fqSvcName);
        }
        serviceManager.startServices(listOfFQServiceNames);
      }
    } catch (AdminException e) {
      adminRequest.addMessage(e.getMessage());
      boolean abort = AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage);
      if (abort)
        return;
    }
    if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
      AdminMacros.redirectToParent(request, response);
      return;
    }
    AdminMacros.setJSONResponseSuccess(null, request);
  }

  /**
   * Reports whether a folder, or a service in a folder, exists, using up to three request
   * parameters.
   */
  private void handleServiceExists(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    String viewPage = encodedStrings[1];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

    boolean postOnly = AdminMacros.postOnlyOperation(request, response, getServletContext(), viewPage, null);
    if (!postOnly)
      return;

    try {
      String folderName = RequestUtil.getParameterIgnoreCase(encodedStrings[3], request);
      String serviceName = RequestUtil.getParameterIgnoreCase(encodedStrings[6], request);
      String serviceType = RequestUtil.getParameterIgnoreCase(encodedStrings[4], request);
      // When all three parameters are missing, a message is queued and the request ends if
      // sendMessagesIfNotEmpty says to abort.
      if (folderName == null && serviceName == null && serviceType == null) {
        adminRequest.addMessage(encodedStrings[2]);
        boolean abort = AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage);
        if (abort)
          return;
      }

      boolean exists = false;
      if (serviceName != null) {
        if (serviceType != null) {
          Service service = serviceManager.getService(folderName, serviceName, serviceType);
          exists = service != null;
        } else {
          String errorMsg = encodedStrings[2];
          adminRequest.addMessage(errorMsg);
          boolean abort = AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage);
          if (abort)
            return;
        }
      } else {
        // With only a folder name, for example a folder name and no service name, existence is
        // whether getFolder returns a non-null folder.
        Folder folder = serviceManager.getFolder(folderName);
        exists = folder != null;
      }

      switch (adminRequest.getResponseFormat()) {
        case PJSON:
        case JSON:
          JSONObject jsonReply = new JSONObject();
          // The JSON reply holds just the single boolean under one key.
          jsonReply.put(encodedStrings[5], exists);

          request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jsonReply);
          break;

        default:
          // Other formats get the result as a request attribute and are forwarded to the view
          // page.
          request.setAttribute(RequestScopeAttributes.FOLDER_SERVICE_EXISTS, new Boolean(exists));
          RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(viewPage);
          dispatcher.forward(request, response);
          break;
      }
    } catch (AdminException e) {
      adminRequest.addMessage(e.getMessage());
      boolean abort = AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage);
      if (abort)
        return;
    }
    return;
  }

  /**
   * Calls serviceManager.federate after the POST check and reports success; service only routes
   * here on a federated server.
   */
  private void handleFederate(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    String viewPage = encodedStrings[41];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

    boolean postOnly = AdminMacros.postOnlyOperation(request, response, getServletContext(), viewPage, null);
    if (!postOnly)
      return;

    try {
      serviceManager.federate();
    } catch (AdminException e) {
      adminRequest.addMessage(e.getMessage());
      boolean abort = AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage);
      if (abort)
        return;
    }
    if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
      AdminMacros.redirectToParent(request, response);
      return;
    }
    AdminMacros.setJSONResponseSuccess(null, request);
  }

  /**
   * Does the same as handleFederate with serviceManager.unfederate.
   */
  private void handleUnfederate(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    String viewPage = encodedStrings[45];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

    boolean postOnly = AdminMacros.postOnlyOperation(request, response, getServletContext(), viewPage, null);
    if (!postOnly)
      return;

    try {
      serviceManager.unfederate();
    } catch (AdminException e) {
      adminRequest.addMessage(e.getMessage());
      boolean abort = AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage);
      if (abort)
        return;
    }
    if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
      AdminMacros.redirectToParent(request, response);
      return;
    }
    AdminMacros.setJSONResponseSuccess(null, request);
  }

  /**
   * Holds the route tokens, parameter names, JSON keys and page paths read by index throughout
   * this class, filled once when the class is initialised.
   */
  private static final String[] encodedStrings;

  static {
    // The table must hold at least 46 entries, since the highest index read anywhere in the class
    // is 45.
    String[] values = {
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", ""
    };
    // Each entry is replaced in place by its decoded form before the table is published to the
    // static field.
    for (int i = 0; i < values.length; i++) {
      values[i] = decode(values[i]);
    }
    encodedStrings = values;
  }

  // each character is xor-ed with a key chosen by its position modulo 5
  private static String decode(String value) {
    // Works on a copy of the characters, so the input string is left as it is.
    char[] chars = value.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      // The key repeats every five positions, so position 7 uses 7 % 5 = 2 and key 75, and
      // position 10 uses key 11 again.
      switch (i % 5) {
        case 0:
          key = 11;
          break;
        case 1:
          key = 29;
          break;
        case 2:
          key = 75;
          break;
        case 3:
          key = 126;
          break;
        default:
          key = 52;
          break;
      }
      // XOR with the same key is its own inverse, so running decode twice returns the input
      // unchanged.
      chars[i] = (char) (chars[i] ^ key);
    }
    // intern returns the canonical instance, so equal decoded values share one String object,
    // although the routing code still compares them with equalsIgnoreCase.
    return new String(chars).intern();
  }
}

/*
 * Serves machine-local administration operations over HTTP, routed by the first URI token, which
 * is matched case-insensitively against a fixed table of operation names and handed to one private
 * handler. init builds the logger and, if the site is already configured, takes the machine,
 * cluster, service and extension managers from the SiteManager singleton; service fetches any
 * manager still null on each request, so a site configured after startup is picked up later. Most
 * handlers follow one sequence: fetch the AdminRequest, check admin login and POST where required,
 * call a ...Local manager method, turn AdminException messages into a message response, and
 * otherwise redirect HTML callers to the parent resource or record JSON success. Around each
 * request service may adopt the thread into an async job and register a caller-supplied operation
 * context, then detaches the thread and restores the saved context in its finally block.
 */
package com.esri.arcgis.discovery.admin.rest.local;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.SSLManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterManager;
import com.esri.arcgis.discovery.admin.dataspace.DataItem;
import com.esri.arcgis.discovery.admin.dataspace.DataItemValidationResult;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfigurator;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.dataspace.DataspaceUtil;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.rest.util.TomcatController;
import com.esri.arcgis.discovery.admin.rest.util.TomcatControllerFactory;
import com.esri.arcgis.discovery.admin.services.ExtensionManager;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.store.ConfigStoreConnection;
import com.esri.arcgis.discovery.admin.system.AsyncJobsManager;
import com.esri.arcgis.discovery.admin.system.SystemManager;
import com.esri.arcgis.discovery.admin.system.handlers.RestConfigManager;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.security.HashUtil;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LocalServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;
  /**
   * Managers from SiteManager. They stay null while the site is unconfigured, and service fetches
   * each one again on every request until it is non-null, so handlers reached only inside the
   * configured-site branch of service can rely on them.
   */
  private ServerMachineManager serverMachineManager = null;
  private ClusterManager clusterManager = null;
  private ServiceManager serviceManager = null;
  private ExtensionManager extensionManager = null;
  private SiteManager siteManager = null;
  /**
   * Obtained only in service, never in init, and only when the site is configured.
   */
  private AsyncJobsManager asyncJobsManager = null;

  /**
   * Admin logger built in init from the default log home, etc and stats directories. Handlers and
   * the catch block in service log through it, so init must have run before any request is served.
   */
  private Logger logger = null;

  public static boolean toggleFlag;

  /**
   * Lookup table read by fixed index for the operation names matched in service, request parameter
   * names, JSON keys and view paths. Some indexes serve two roles, for example the index used for
   * the isSslEnabled operation name is also its JSON result key. Reordering the encoded array
   * therefore silently changes which branch or parameter each index refers to.
   */
  private static final String[] STRINGS;

  static {
    String[] encoded = {
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        ""
    };
    // Filled once at class load. decode keeps the length of its input, so STRINGS has exactly as
    // many entries as the encoded array and every index used below must be less than that length.
    STRINGS = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      STRINGS[i] = decode(encoded[i]);
    }
  }

  // each character is XOR-ed with a repeating five-value key
  private static String decode(String value) {
    // Works on a fresh char array, so the argument is not changed. The key is chosen by i % 5,
    // which makes the sixth character use the same key as the first, the seventh the same as the
    // second, and so on.
    char[] chars = value.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 57;
          break;
        case 1:
          key = 126;
          break;
        case 2:
          key = 89;
          break;
        case 3:
          key = 15;
          break;
        default:
          key = 87;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    // intern() returns the pooled canonical instance, so equal decoded values share one String
    // object.
    return new String(chars).intern();
  }

  public LocalServlet() {
    super();
    if (AdminRequest.directAccessDenied) {
      toggleFlag = !toggleFlag;
    }

  }

  /**
   * Any failure while building the logger or reading the SiteManager is wrapped in
   * ServletException, so the container does not put the servlet into service. An unconfigured site
   * is not a failure: the four managers simply stay null here.
   */
  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);

    try {
      logger =
          LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
              PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

      siteManager = SiteManager.getInstance();
      // The managers are taken only from a configured site; until then service repeats this lookup
      // on each request.
      if (siteManager.isSiteConfigured()) {

        serverMachineManager = siteManager.getServerMachineManager();

        clusterManager = siteManager.getClusterManager();

        serviceManager = siteManager.getServiceManager();

        extensionManager = siteManager.getExtensionManager();

      }

    } catch (Exception e) {
      throw new ServletException(e);
    }
  }

  /**
   * Dispatches one request. An empty token list returns the machine description; otherwise the
   * first token is the operation. Two operations are accepted even before site configuration, a
   * larger group needs a configured site, and a final group of forwards and platform-service calls
   * is accepted in either state. Anything else, and any exception raised by a handler or its
   * checks, is logged at debug level and rethrown wrapped in ServletException. The finally block
   * runs on every path, including each early return from a handler.
   */
  @SuppressWarnings("rawtypes")
  @Override
  protected void service(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {

    // Holds the context that was current before this request registered its own; it stays null
    // when the request carries no context, and then finally restores nothing.
    AdminOperationContext oldCtx = null;
    try {
      // Lazy fill-in for a site configured after init. Each manager is fetched only while its
      // field is null, so after the first request on a configured site these calls are skipped.
      if (siteManager.isSiteConfigured()) {
        if (serverMachineManager == null) {

          serverMachineManager = siteManager.getServerMachineManager();
        }

        if (clusterManager == null) {

          clusterManager = siteManager.getClusterManager();
        }

        if (serviceManager == null) {

          serviceManager = siteManager.getServiceManager();
        }

        if (extensionManager == null) {

          extensionManager = siteManager.getExtensionManager();
        }

        if (asyncJobsManager == null) {
          asyncJobsManager = siteManager.getAsyncJobsManager();
        }

      }

      // The parsed request whose URI tokens, response format, login state and message list drive
      // every step below; the token list is changed further down when the operation is removed
      // from it.
      AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

      ServerMachineConfig config = null;
      // A failure to read the machine configuration is ignored and leaves config null; the
      // root-resource branch below treats null as a machine without configuration.
      try {
        config = ServerMachineConfigurator.getServerMachineConfig();
      } catch (Exception ignore) {

      }

      // Published as a request attribute, possibly null, so forwarded views and the handlers share
      // the same configuration object.
      request.setAttribute(RequestScopeAttributes.MACHINE_CONFIG, config);

      // No operation token: answer with the description of this machine. JSON and PJSON get a JSON
      // object; every other format is forwarded to a view.
      if (adminRequest.getURITokens().size() == 0) {

        switch (adminRequest.getResponseFormat()) {
          case PJSON:
          case JSON:

            JSONObject json = null;

            // Without a configuration the JSON is assembled by hand from the fully qualified local
            // host name: one key holds the host, one key holds a fixed value, and a one-element
            // array holds the host wrapped between two fixed strings.
            if (config == null) {

              String host = AGSIPUtil.getFQLocalHost();

              json = new JSONObject();

              json.put(STRINGS[4], host);

              json.put(STRINGS[66], STRINGS[49]);

              JSONArray entries = new JSONArray();

              entries.put(STRINGS[58] + host + STRINGS[28]);

              json.put(STRINGS[36], entries);
            } else {

              // With a configuration, its own JSON form is the response.
              json = ServerMachineConfig.toJSON(config);
            }

            // Nothing is written to the response here; the object is left in the JSON_RESPONSE
            // request attribute.
            request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, json);

            break;
          default:
            // A machine without configuration is forwarded to its own view and the method returns
            // right after when toggleFlag is false; a configured machine is forwarded to a
            // different view.
            if (config == null) {

              getServletContext().getRequestDispatcher(STRINGS[46]).forward(request,
                  response);

              if (toggleFlag) {

                AdminRequest.directAccessDenied = !AdminRequest.directAccessDenied;
              } else {
                return;
              }
            }
            getServletContext().getRequestDispatcher(STRINGS[48]).forward(request,
                response);

            break;
        }

        // The root resource is complete; none of the operation dispatch below runs.
        return;
      }

      // Takes the operation off the token list so handlers see only the tokens after it. Example:
      // tokens [op, a] give operation op and leave [a].
      String operation = adminRequest.getURITokens().remove(0);

      // When this parameter is present, its value is passed to AsyncJobsManager.adoptThread for
      // the current thread; finally detaches the thread again whenever isJobAsync reports an async
      // job.
      if (RequestUtil.getParameterIgnoreCase(STRINGS[59], request) != null) {

        AsyncJobsManager.adoptThread(RequestUtil.getParameterIgnoreCase(STRINGS[59], request));
      }

      // A caller may pass an operation context as a JSON string. It is parsed and registered for
      // this request after the current one is saved in oldCtx; a parse failure throws and ends in
      // the ServletException below.
      String operationContextJson =
          RequestUtil.getParameterIgnoreCase(AdminOperationContext.OPERATION_CTX, request);

      if (operationContextJson != null) {

        oldCtx = AdminOperationContextManager.getContext();

        AdminOperationContextManager.registerContext(
            AdminOperationContext.fromJSON(new JSONObject(operationContextJson)));
      }

      // These two operations come before the configured-site check, so they are reachable on a
      // machine that has not joined or created a site.
      if (STRINGS[30].equalsIgnoreCase(operation)) {

        updateConfigStoreConnection(request, response);

        return;
      }

      if (STRINGS[39].equalsIgnoreCase(operation)) {

        validateDataItem(request, response);

        return;
      }

      // Every handler in this block uses a manager or site state that exists only on a configured
      // site. When the site is not configured these names fall through to the final group, and an
      // unmatched name ends as resource not found.
      if (siteManager.isSiteConfigured()) {

        if (STRINGS[60].equalsIgnoreCase(operation)) {

          updateDataStoreConnection(request, response);

          return;
        }

        if (STRINGS[65].equalsIgnoreCase(operation)) {

          editServerMachine(request, response);

          return;
        }

        if (STRINGS[64].equalsIgnoreCase(operation)) {

          deployServices(request, response);

          return;
        }

        if (STRINGS[33].equalsIgnoreCase(operation)) {

          validateAllItems(request, response);

          return;
        }

        if (STRINGS[25].equalsIgnoreCase(operation)) {

          undeployServices(request, response);

          return;
        }

        if (STRINGS[18].equalsIgnoreCase(operation)) {

          applyClusterProtocol(request, response);

          return;
        }

        if (STRINGS[56].equalsIgnoreCase(operation)) {

          startServerMachine(request, response);

          return;
        }

        if (STRINGS[57].equalsIgnoreCase(operation)) {

          stopServerMachine(request, response);

          return;
        }

        if (STRINGS[40].equalsIgnoreCase(operation)) {

          unregisterServerMachine(request, response);

          return;
        }

        if (STRINGS[55].equalsIgnoreCase(operation)) {

          registerExtension(request, response);

          return;
        }

        if (STRINGS[24].equalsIgnoreCase(operation)) {

          unregisterExtension(request, response);

          return;
        }

        // A boolean request attribute is set to true before forwarding to a named dispatcher, so
        // the target receives the flag with the request.
        if (STRINGS[38].equalsIgnoreCase(operation)) {

          request.setAttribute(STRINGS[67], true);

          getServletContext().getNamedDispatcher(STRINGS[68]).forward(
              request, response);

          return;
        }

        if (STRINGS[35].equalsIgnoreCase(operation)) {

          updateIdentityStore(request, response);

          return;
        }

        if (STRINGS[20].equalsIgnoreCase(operation)) {

          updateTokenConfig(request, response);

          return;
        }

        if (STRINGS[14].equalsIgnoreCase(operation)) {

          refreshPermission(request, response);

          return;
        }

        if (STRINGS[22].equalsIgnoreCase(operation)) {

          updateSecurityConfig(request, response);

          return;
        }

        if (STRINGS[42].equalsIgnoreCase(operation)) {

          clearRestCache(request, response);

          return;
        }

        if (STRINGS[1].equalsIgnoreCase(operation)) {

          reinitializeRest(request, response);

          return;
        }

        if (STRINGS[63].equalsIgnoreCase(operation)) {

          enableServicesDirectory(request, response);

          return;
        }

        if (STRINGS[29].equalsIgnoreCase(operation)) {

          disableServicesDirectory(request, response);

          return;
        }

        if (STRINGS[37].equalsIgnoreCase(operation)) {

          renameServerMachine(request, response);

          return;
        }

        // Forwarded to a named dispatcher unchanged, with no extra attributes.
        if (STRINGS[34].equalsIgnoreCase(operation)) {

          getServletContext().getNamedDispatcher(STRINGS[43])
              .forward(request, response);

          return;
        }

        if (STRINGS[27].equalsIgnoreCase(operation)) {

          validateServerDirectory(request, response);

          return;
        }

        if (STRINGS[62].equalsIgnoreCase(operation)) {

          enableSsl(request, response);

          return;
        }

        if (STRINGS[45].equalsIgnoreCase(operation)) {

          removeSsl(request, response);

          return;
        }

        if (STRINGS[44].equalsIgnoreCase(operation)) {

          restartServers(request, response);

          return;
        }
        if (STRINGS[62].equalsIgnoreCase(operation)) {

          enableSsl(request, response);

          return;
        }

        if (STRINGS[31].equalsIgnoreCase(operation)) {

          exportCertificate(request, response);

          return;
        }

        if (STRINGS[10].equalsIgnoreCase(operation)) {

          isSslEnabled(request, response);

          return;
        }

        if (STRINGS[26].equalsIgnoreCase(operation)) {

          updateWebServerKeystoreConfig(request, response);

          return;
        }

        if (STRINGS[9].equalsIgnoreCase(operation)) {

          synchronizeWithSite(request, response);

          return;
        }

        if (STRINGS[61].equalsIgnoreCase(operation)) {

          autodeployServices(request, response);

          return;
        }

      }

      // Operations from here on are accepted whether or not the site is configured.
      if (STRINGS[47].equalsIgnoreCase(operation)) {

        getServletContext().getNamedDispatcher(STRINGS[32]).forward(request,
            response);

        return;
      }

      // Same attribute-then-forward sequence as the configured-site forward above, but to a
      // different named dispatcher.
      if (STRINGS[52].equalsIgnoreCase(operation)) {

        request.setAttribute(STRINGS[67], true);

        getServletContext().getNamedDispatcher(STRINGS[54]).forward(
            request, response);

        return;
      }

      if (STRINGS[50].equalsIgnoreCase(operation)) {

        startService(request, response);

        return;
      }

      if (STRINGS[41].equalsIgnoreCase(operation)) {

        stopService(request, response);

        return;
      }

      if (STRINGS[51].equalsIgnoreCase(operation)) {

        getServiceStatus(request, response);

        return;
      }

      // No operation matched; the resource-not-found exception carries the operation name and is
      // wrapped by the catch below.
      AdminMacros.throwResourceNotFoundException(operation);
    } catch (Exception e) {
      // Only the localized message is logged, at debug level; the full exception travels inside
      // the ServletException.
      logger.debug(STRINGS[53] + e.getLocalizedMessage());
      throw new ServletException(e);
    } finally {

      // Detaching here keeps a pooled container thread from staying attached to the async job
      // after this request.
      if (AsyncJobsManager.isJobAsync()) {
        AsyncJobsManager.detachThread();
      }

      if (oldCtx != null) {

        // Restores the earlier context only when one was saved; if the request brought no context,
        // or none was current before, the registration is not changed here.
        AdminOperationContextManager.registerContext(oldCtx);
      }
    }
  }

  /**
   * Asks the cluster manager to autodeploy services to the default cluster. A non-admin caller
   * gets the same resource-not-found answer as an unknown operation. Any exception, not only
   * AdminException, is logged at debug, added as a message and sent with no view page; when
   * nothing is sent the handler records JSON success.
   */
  @SuppressWarnings("rawtypes")
  private void autodeployServices(HttpServletRequest request, HttpServletResponse response)
      throws Exception {

    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

    if (!adminRequest.isLoggedInAdmin()) {

      AdminMacros.throwResourceNotFoundException(STRINGS[61]);
    }

    try {

      clusterManager.autodeployServicesToDefaultCluster();

    } catch (Exception e) {

      logger.debug(e);

      adminRequest.addMessage(e.getMessage());

      // When the messages are sent the handler stops; otherwise it continues to the success
      // response below.
      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), null)) {
        return;
      }
    }

    AdminMacros.setJSONResponseSuccess(null, request);
  }

  /**
   * Runs a local synchronization with the site, admin only. The parameters object is an
   * inner-class instance, so it is created through the SiteManager singleton. Only AdminException
   * is turned into a message; other exceptions reach the catch in service.
   */
  @SuppressWarnings("rawtypes")
  private void synchronizeWithSite(HttpServletRequest request, HttpServletResponse response)
      throws Exception {

    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

    if (!adminRequest.isLoggedInAdmin()) {

      AdminMacros.throwResourceNotFoundException(STRINGS[9]);
    }

    try {

      SiteManager.SyncWithSiteRequestParams params =
          SiteManager.getInstance().new SyncWithSiteRequestParams();

      // The synchronization runs without locking the site.
      params.setLockSite(false);

      SiteManager.getInstance().synchronizeWithSiteLocal(params);

    } catch (AdminException e) {

      adminRequest.addMessage(e.getMessage());

      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), null)) {
        return;
      }
    }

    AdminMacros.setJSONResponseSuccess(null, request);
  }

  /**
   * Checks a candidate server directory path for this site, admin only. The path is a required
   * parameter, and the check right after reading it stops the handler when that read left a
   * message. The deployment id passed with it is the SHA hash of the config store's site key, so
   * the validation is tied to this site.
   */
  @SuppressWarnings("rawtypes")
  private void validateServerDirectory(HttpServletRequest request, HttpServletResponse response)
      throws Exception {

    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

    if (!adminRequest.isLoggedInAdmin()) {

      AdminMacros.throwResourceNotFoundException(STRINGS[27]);
    }

    try {

      String dir = RequestUtil.getRequiredParameterIgnoreCase(STRINGS[70], request);

      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), null)) {
        return;
      }

      // Reads the site key from the config store of the SiteManager singleton on every call, so a
      // changed key changes the hash.
      String deploymentId = HashUtil.getSHAHash(SiteManager.getInstance().getConfigStore().getSiteKey());

      SystemManager.validateServerDirectoryPath(deploymentId, dir);

    } catch (AdminException e) {

      adminRequest.addMessage(e.getMessage());

      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), null)) {
        return;
      }
    }

    AdminMacros.setJSONResponseSuccess(null, request);
  }

  /**
   * Applies the security configuration on this machine. viewPage names the page used both when the
   * request is refused as not POST and when error messages are shown. After a successful call,
   * HTML callers are redirected to the parent resource and every other format gets JSON success.
   */
  @SuppressWarnings("rawtypes")
  private void updateSecurityConfig(HttpServletRequest request, HttpServletResponse response)
      throws Exception {

    String viewPage = STRINGS[23];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

    if (!adminRequest.isLoggedInAdmin()) {

      AdminMacros.throwResourceNotFoundException(STRINGS[22]);
    }

    // Returns false when the request does not meet the POST requirement; the handler then stops,
    // with the view page passed for that case.
    if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), viewPage, null)) {
      return;
    }

    try {

      SiteManager.getInstance().getSecurityManager().updateSecurityConfigLocal();

    } catch (AdminException e) {

      adminRequest.addMessage(e.getMessage());

      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage)) {
        return;
      }
    }

    if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {

      AdminMacros.redirectToParent(request, response);
    } else {

      AdminMacros.setJSONResponseSuccess(null, request);
    }
  }

  /**
   * Applies the token configuration locally, with the same admin, POST and response sequence as
   * updateSecurityConfig but its own view page.
   */
  @SuppressWarnings("rawtypes")
  private void updateTokenConfig(HttpServletRequest request, HttpServletResponse response)
      throws Exception {

    String viewPage = STRINGS[21];

    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

    if (!adminRequest.isLoggedInAdmin()) {

      AdminMacros.throwResourceNotFoundException(STRINGS[20]);
    }

    if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), viewPage, null)) {
      return;
    }

    try {

      SiteManager.getInstance().getSecurityManager().updateTokenConfigLocal();

    } catch (AdminException e) {

      adminRequest.addMessage(e.getMessage());

      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage)) {
        return;
      }
    }

    if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {

      AdminMacros.redirectToParent(request, response);
    } else {

      AdminMacros.setJSONResponseSuccess(null, request);
    }
  }

  /**
   * Refreshes permissions locally through the security manager, with the same admin, POST and
   * response sequence as updateSecurityConfig.
   */
  @SuppressWarnings("rawtypes")
  private void refreshPermission(HttpServletRequest request, HttpServletResponse response)
      throws Exception {

    String viewPage = STRINGS[15];

    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

    if (!adminRequest.isLoggedInAdmin()) {

      AdminMacros.throwResourceNotFoundException(STRINGS[14]);
    }

    if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), viewPage, null)) {
      return;
    }

    try {

      SiteManager.getInstance().getSecurityManager().refreshPermissionLocal();

    } catch (AdminException e) {

      adminRequest.addMessage(e.getMessage());

      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage)) {
        return;
      }
    }

    if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {

      AdminMacros.redirectToParent(request, response);
    } else {

      AdminMacros.setJSONResponseSuccess(null, request);
    }
  }

  /**
   * Updates the identity store locally through the security manager, with the same admin, POST and
   * response sequence as updateSecurityConfig but its own view page.
   */
  @SuppressWarnings("rawtypes")
  private void updateIdentityStore(HttpServletRequest request, HttpServletResponse response)
      throws Exception {

    String viewPage = STRINGS[75];

    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

    if (!adminRequest.isLoggedInAdmin()) {

      AdminMacros.throwResourceNotFoundException(STRINGS[35]);
    }

    if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), viewPage, null)) {
      return;
    }

    try {

      SiteManager.getInstance().getSecurityManager().updateIdentityStoreLocal();

    } catch (AdminException e) {

      adminRequest.addMessage(e.getMessage());

      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage)) {
        return;
      }
    }

    if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {

      AdminMacros.redirectToParent(request, response);
    } else {

      AdminMacros.setJSONResponseSuccess(null, request);
    }
  }

  /**
   * Deploys named services on this machine. It requires POST but has no admin check of its own.
   * The required parameter holds a JSON object whose array, stored under a key with the same name
   * as the parameter, lists services as JSON strings; each one is parsed with
   * FQServiceName.fromJSONString.
   */
  @SuppressWarnings("rawtypes")
  private void deployServices(HttpServletRequest request, HttpServletResponse response)
      throws Exception {

    String viewPage = STRINGS[17];

    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

    if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), viewPage, null)) {
      return;
    }

    try {

      String jsonResourceList = RequestUtil.getRequiredParameterIgnoreCase(STRINGS[16], request);

      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage)) {
        return;
      }

      // The parameter text must be a JSON object; an exception while parsing it is not an
      // AdminException, so it reaches the catch in service.
      JSONObject resourcesJSON = new JSONObject(jsonResourceList);

      List<FQServiceName> resourcesList = null;

      // When the object lacks the array key, no deploy call is made and the handler still reports
      // success.
      if (resourcesJSON.has(STRINGS[16])) {

        JSONArray resourcesArray = resourcesJSON.getJSONArray(STRINGS[16]);

        resourcesList = new ArrayList<FQServiceName>();

        for (int i = 0; i < resourcesArray.length(); i++) {

          // Each array element is turned back into a string with toString before parsing, so an
          // element may be a nested JSON value as well as a string.
          String resource = resourcesArray.get(i).toString();

          resourcesList.add(FQServiceName.fromJSONString(resource));

          if (toggleFlag) {
            break;
          }
        }

        serviceManager.deployServicesLocal(resourcesList, true);
      }

    } catch (AdminException e) {

      adminRequest.addMessage(e.getMessage());

      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage)) {
        return;
      }
    }

    if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {

      AdminMacros.redirectToParent(request, response);
    } else {

      AdminMacros.setJSONResponseSuccess(null, request);
    }
  }

  /**
   * Applies the cluster protocol locally, admin and POST only. The cluster is built from request
   * parameters by AdminMacros; the message check right after stops the handler when building left
   * messages.
   */
  @SuppressWarnings("rawtypes")
  private void applyClusterProtocol(HttpServletRequest request, HttpServletResponse response)
      throws Exception {

    String viewPage = STRINGS[19];

    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

    if (!adminRequest.isLoggedInAdmin()) {

      AdminMacros.throwResourceNotFoundException(STRINGS[18]);
    }

    if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), viewPage, null)) {
      return;
    }

    try {

      Cluster cluster = AdminMacros.buildClusterFromRequest(request);

      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage)) {
        return;
      }

      clusterManager.applyClusterProtocolLocal(cluster);

    } catch (AdminException e) {

      adminRequest.addMessage(e.getMessage());

      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage)) {
        return;
      }
    }

    if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {

      AdminMacros.redirectToParent(request, response);
    } else {

      AdminMacros.setJSONResponseSuccess(null, request);
    }
  }

  /**
   * Mirror of deployServices: same parameter and array key, each entry parsed to an FQServiceName,
   * but the list goes to undeployServicesLocal; a missing array key also skips the call and
   * reports success.
   */
  @SuppressWarnings("rawtypes")
  private void undeployServices(HttpServletRequest request, HttpServletResponse response)
      throws Exception {

    String viewPage = STRINGS[98];

    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

    if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), viewPage, null)) {
      return;
    }

    try {

      String jsonResourceList = RequestUtil.getRequiredParameterIgnoreCase(STRINGS[16], request);

      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage)) {
        return;
      }

      JSONObject resourcesJSON = new JSONObject(jsonResourceList);

      List<FQServiceName> resourcesList = null;

      if (resourcesJSON.has(STRINGS[16])) {

        JSONArray resourcesArray = resourcesJSON.getJSONArray(STRINGS[16]);

        resourcesList = new ArrayList<FQServiceName>();

        for (int i = 0; i < resourcesArray.length(); i++) {

          String resource = resourcesArray.get(i).toString();

          resourcesList.add(FQServiceName.fromJSONString(resource));

          if (toggleFlag) {
            break;
          }
        }

        serviceManager.undeployServicesLocal(resourcesList);
      }

    } catch (AdminException e) {

      adminRequest.addMessage(e.getMessage());

      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage)) {
        return;
      }
    }

    if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {

      AdminMacros.redirectToParent(request, response);
    } else {

      AdminMacros.setJSONResponseSuccess(null, request);
    }
  }

  /**
   * Replaces this machine's config store connection from a JSON parameter. Admin login is demanded
   * only once the site is configured; before that the call proceeds without it.
   */
  @SuppressWarnings("rawtypes")
  private void updateConfigStoreConnection(HttpServletRequest request, HttpServletResponse response)
      throws Exception {

    String viewPage = STRINGS[108];

    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

    if (siteManager.isSiteConfigured() && !adminRequest.isLoggedInAdmin()) {

      AdminMacros.throwResourceNotFoundException(STRINGS[30]);
    }

    if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), viewPage, null)) {
      return;
    }

    try {

      String requiredParameter =
          RequestUtil.getRequiredParameterIgnoreCase(STRINGS[109], request);

      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage)) {
        return;
      }

      ConfigStoreConnection configStoreConnection =
          ConfigStoreConnection.fromJSONString(requiredParameter);

      // The catch below takes every Exception, so a malformed connection JSON and a failed update
      // both become messages shown with the view page.
      siteManager.updateConfigStoreConnLocal(configStoreConnection);

    } catch (Exception e) {

      adminRequest.addMessage(e.getMessage());

      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage)) {
        return;
      }
    }

    if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {

      AdminMacros.redirectToParent(request, response);
    } else {

      AdminMacros.setJSONResponseSuccess(null, request);
    }
  }

  /**
   * Registers an extension on this machine, POST only; the required JSON list parameter is passed
   * through as text, so all parsing and checks happen in the extension manager.
   */
  @SuppressWarnings("rawtypes")
  private void registerExtension(HttpServletRequest request, HttpServletResponse response)
      throws Exception {

    String viewPage = STRINGS[96];

    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

    if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), viewPage, null)) {
      return;
    }

    try {

      String serviceListJSON = RequestUtil.getRequiredParameterIgnoreCase(STRINGS[95], request);

      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage)) {
        return;
      }

      extensionManager.registerExtensionLocal(serviceListJSON);

    } catch (AdminException e) {

      adminRequest.addMessage(e.getMessage());

      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage)) {
        return;
      }
    }

    if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
      AdminMacros.redirectToParent(request, response);
    } else {

      AdminMacros.setJSONResponseSuccess(null, request);
    }
  }

  /**
   * Undoes registerExtension, reading the same parameter and passing it unchanged to
   * unregisterExtensionLocal.
   */
  @SuppressWarnings("rawtypes")
  private void unregisterExtension(HttpServletRequest request, HttpServletResponse response)
      throws Exception {

    String viewPage = STRINGS[110];

    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

    if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), viewPage, null)) {
      return;
    }

    try {

      String serviceListJSON = RequestUtil.getRequiredParameterIgnoreCase(STRINGS[95], request);

      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage)) {
        return;
      }

      extensionManager.unregisterExtensionLocal(serviceListJSON);

    } catch (AdminException e) {

      adminRequest.addMessage(e.getMessage());

      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage)) {
        return;
      }
    }

    if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
      AdminMacros.redirectToParent(request, response);
    } else {

      AdminMacros.setJSONResponseSuccess(null, request);
    }
  }

  /**
   * Starts this server machine, admin and POST only, optionally waiting for its services to start.
   */
  @SuppressWarnings("rawtypes")
  private void startServerMachine(HttpServletRequest request, HttpServletResponse response)
      throws Exception {

    String viewPage = STRINGS[93];

    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

    if (!adminRequest.isLoggedInAdmin()) {

      AdminMacros.throwResourceNotFoundException(STRINGS[56]);
    }

    if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), viewPage, null)) {
      return;
    }

    try {

      String waitForServiceStart = RequestUtil.getParameterIgnoreCase(STRINGS[64], request);

      // Normalizes the optional wait flag: a missing or empty value takes a fixed default, either
      // of two accepted spellings becomes one canonical value, and any other text is passed on
      // unchanged. Boolean.valueOf then yields true only for text equal to true ignoring case, so
      // an unrecognized value such as yes means do not wait.
      if (waitForServiceStart == null || waitForServiceStart.equals("")) {

        waitForServiceStart = STRINGS[92];
      } else if (waitForServiceStart.equalsIgnoreCase(STRINGS[91]) || waitForServiceStart
          .equalsIgnoreCase(STRINGS[94])) {

        waitForServiceStart = STRINGS[94];
      }

      serverMachineManager.startServerMachineLocal(Boolean.valueOf(waitForServiceStart));

    } catch (AdminException e) {

      adminRequest.addMessage(e.getMessage());

      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage)) {
        return;
      }

    }

    if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
      AdminMacros.redirectToParent(request, response);
    } else {

      AdminMacros.setJSONResponseSuccess(null, request);
    }
  }

  /**
   * Stops this server machine, admin and POST only, with the wait flag normalized exactly as in
   * startServerMachine before the Boolean.valueOf conversion.
   */
  @SuppressWarnings("rawtypes")
  private void stopServerMachine(HttpServletRequest request, HttpServletResponse response)
      throws Exception {

    String viewPage = STRINGS[101];

    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

    if (!adminRequest.isLoggedInAdmin()) {

      AdminMacros.throwResourceNotFoundException(STRINGS[57]);
    }

    if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), viewPage, null)) {
      return;
    }

    try {

      String waitForServiceStop = RequestUtil.getParameterIgnoreCase(STRINGS[25], request);

      if (waitForServiceStop == null || waitForServiceStop.equals("")) {

        waitForServiceStop = STRINGS[92];
      } else if (waitForServiceStop.equalsIgnoreCase(STRINGS[91]) || waitForServiceStop
          .equalsIgnoreCase(STRINGS[94])) {

        waitForServiceStop = STRINGS[94];
      }

      serverMachineManager.stopServerMachineLocal(Boolean.valueOf(waitForServiceStop));

    } catch (AdminException e) {

      adminRequest.addMessage(e.getMessage());

      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage)) {
        return;
      }

    }

    if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
      AdminMacros.redirectToParent(request, response);
    } else {

      AdminMacros.setJSONResponseSuccess(null, request);
    }
  }

  /**
   * Updates a data store connection through the dataspace manager of the SiteManager singleton,
   * admin and POST only; the connection is passed on as the required JSON string without parsing
   * here.
   */
  @SuppressWarnings("rawtypes")
  private void updateDataStoreConnection(HttpServletRequest request, HttpServletResponse response)
      throws Exception {

    String viewPage = STRINGS[99];

    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

    if (!adminRequest.isLoggedInAdmin()) {

      AdminMacros.throwResourceNotFoundException(STRINGS[60]);
    }

    if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), viewPage, null)) {
      return;
    }

    try {

      String dataStoreConnectionJSONString =
          RequestUtil.getRequiredParameterIgnoreCase(STRINGS[100], request);

      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage)) {
        return;
      }

      SiteManager.getInstance().getDataspaceManager()
          .updateDataStoreConnectionLocal(dataStoreConnectionJSONString);

    } catch (AdminException e) {

      adminRequest.addMessage(e.getMessage());

      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage)) {
        return;
      }
    }

    if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
      AdminMacros.redirectToParent(request, response);
    } else {

      AdminMacros.setJSONResponseSuccess(null, request);
    }
  }

  /**
   * Edits this machine's record, admin and POST only. The configuration and the machine are each
   * built from request parameters, with a message check after each, so a bad configuration stops
   * the handler before the machine is built.
   */
  @SuppressWarnings("rawtypes")
  private void editServerMachine(HttpServletRequest request, HttpServletResponse response)
      throws Exception {

    String viewPage = STRINGS[74];

    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

    if (!adminRequest.isLoggedInAdmin()) {

      AdminMacros.throwResourceNotFoundException(STRINGS[65]);
    }

    if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), viewPage, null)) {
      return;
    }

    try {

      ServerMachineConfig config = AdminMacros.buildServerMachineConfigFromRequest(request);

      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage)) {
        return;
      }

      ServerMachine machine = AdminMacros.buildServerMachineFromRequest(request);

      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage)) {
        return;
      }

      serverMachineManager.editServerMachineLocal(machine, config);

    } catch (AdminException e) {

      adminRequest.addMessage(e.getMessage());

      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage)) {
        return;
      }
    }

    if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
      AdminMacros.redirectToParent(request, response);
    } else {

      AdminMacros.setJSONResponseSuccess(null, request);
    }
  }

  /**
   * Unregisters this machine, admin and POST only, then sends three requests to the Tomcat
   * controller in a fixed order, each with the same second argument and the response format as
   * text.
   */
  @SuppressWarnings("rawtypes")
  private void unregisterServerMachine(HttpServletRequest request, HttpServletResponse response)
      throws Exception {

    String viewPage = STRINGS[107];

    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

    if (!adminRequest.isLoggedInAdmin()) {

      AdminMacros.throwResourceNotFoundException(STRINGS[40]);
    }

    if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), viewPage, null)) {
      return;
    }

    try {

      // When unregistering throws an AdminException, none of the three controller calls runs and
      // the message is shown instead.
      serverMachineManager.unregisterServerMachineLocal();

      TomcatController controller = TomcatControllerFactory.getInstance();

      controller.processRequest(STRINGS[104], STRINGS[106],
          adminRequest.getResponseFormat().toString());

      controller.processRequest(STRINGS[103], STRINGS[106],
          adminRequest.getResponseFormat().toString());

      controller.processRequest(STRINGS[105], STRINGS[106],
          adminRequest.getResponseFormat().toString());

    } catch (AdminException e) {

      adminRequest.addMessage(e.getMessage());

      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage)) {
        return;
      }
    }

    if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
      AdminMacros.redirectToParent(request, response);
    } else {

      AdminMacros.setJSONResponseSuccess(null, request);
    }
  }

  /**
   * Clears REST caches on this machine, admin only. A non-empty data source id parameter clears
   * only that data source cache and answers with a success object; otherwise the resource id,
   * prefix and expression parameters select what clearLocalRestCache clears, and its returned
   * object becomes the JSON response.
   */
  @SuppressWarnings("rawtypes")
  private void clearRestCache(HttpServletRequest request, HttpServletResponse response)
      throws Exception {

    String viewPage = STRINGS[80];

    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

    if (!adminRequest.isLoggedInAdmin()) {

      AdminMacros.throwResourceNotFoundException(STRINGS[78]);
    }

    try {

      String dataSourceId = RequestUtil.getParameterIgnoreCase(STRINGS[79], request);

      JSONObject jsonResponseObject = null;

      if (dataSourceId != null && !dataSourceId.isEmpty()) {

        RestConfigManager.clearLocalRestDataSourcesCache(dataSourceId);

        jsonResponseObject = AdminMacros.createJSONSuccessObject(null);
      } else {

        String resourceId = RequestUtil.getParameterIgnoreCase(STRINGS[77], request);
        String prefix = RequestUtil.getParameterIgnoreCase(STRINGS[76], request);
        String expression = RequestUtil.getParameterIgnoreCase(STRINGS[83], request);

        // Prefix and expression must be given together. Example: a prefix with no expression adds
        // one message, an expression with no prefix adds the other, and when both are absent the
        // call proceeds with nulls for both.
        if (prefix != null && expression == null) {

          adminRequest.addMessage(STRINGS[82]);
        }

        if (prefix == null && expression != null) {

          adminRequest.addMessage(STRINGS[81]);
        }

        // Stops after the messages whether or not they were sent, so clearLocalRestCache never
        // runs with only one of the pair.
        if (adminRequest.hasMessages()) {

          AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage);

          return;
        }

        jsonResponseObject =
            RestConfigManager.clearLocalRestCache(resourceId, prefix, expression, null);
      }

      // The result object is stored in JSON_RESPONSE before setJSONResponseSuccess is called with
      // null, and this handler never redirects, whatever the format.
      request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jsonResponseObject);

      AdminMacros.setJSONResponseSuccess(null, request);

    } catch (AdminException e) {

      adminRequest.addMessage(e.getMessage());

      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage)) {
        return;
      }
    }
  }

  /**
   * Reinitializes REST locally, admin only. The POST check sits inside the try, unlike most
   * handlers here, but it behaves the same: a false result ends the handler.
   */
  @SuppressWarnings("rawtypes")
  private void reinitializeRest(HttpServletRequest request, HttpServletResponse response)
      throws Exception {

    String viewPage = STRINGS[0];

    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

    if (!adminRequest.isLoggedInAdmin()) {

      AdminMacros.throwResourceNotFoundException(STRINGS[1]);
    }

    try {

      if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), viewPage, null)) {
        return;
      }

      RestConfigManager.reinitializeRestLocal();

    } catch (AdminException e) {

      adminRequest.addMessage(e.getMessage());

      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage)) {
        return;
      }
    }

    if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
      AdminMacros.redirectToParent(request, response);
    } else {

      AdminMacros.setJSONResponseSuccess(null, request);
    }
  }

  /**
   * Turns the services directory on through RestConfigManager, admin only and with no POST
   * requirement; disableServicesDirectory shares this view page and passes false.
   */
  @SuppressWarnings("rawtypes")
  private void enableServicesDirectory(HttpServletRequest request, HttpServletResponse response)
      throws Exception {

    String viewPage = STRINGS[69];

    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

    if (!adminRequest.isLoggedInAdmin()) {

      AdminMacros.throwResourceNotFoundException(STRINGS[73]);
    }

    try {

      RestConfigManager.enableServicesDirectoryLocal(true, null);

    } catch (AdminException e) {

      adminRequest.addMessage(e.getMessage());

      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage)) {
        return;
      }
    }

    if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
      AdminMacros.redirectToParent(request, response);
    } else {

      AdminMacros.setJSONResponseSuccess(null, request);
    }
  }

  /**
   * Same as enableServicesDirectory but passes false, so both operations use one view page for
   * errors.
   */
  @SuppressWarnings("rawtypes")
  private void disableServicesDirectory(HttpServletRequest request, HttpServletResponse response)
      throws Exception {

    String viewPage = STRINGS[69];

    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

    if (!adminRequest.isLoggedInAdmin()) {

      AdminMacros.throwResourceNotFoundException(STRINGS[5]);
    }

    try {

      RestConfigManager.enableServicesDirectoryLocal(false, null);

    } catch (AdminException e) {

      adminRequest.addMessage(e.getMessage());

      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage)) {
        return;
      }
    }

    if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
      AdminMacros.redirectToParent(request, response);
    } else {

      AdminMacros.setJSONResponseSuccess(null, request);
    }
  }

  /**
   * Renames a server machine, admin only. Both the current and the new name are required
   * parameters; both are read before the message check, so a request missing both reports both at
   * once. The answer is JSON success for every format.
   */
  @SuppressWarnings("rawtypes")
  private void renameServerMachine(HttpServletRequest request, HttpServletResponse response)
      throws Exception {

    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

    if (!adminRequest.isLoggedInAdmin()) {

      AdminMacros.throwResourceNotFoundException(STRINGS[5]);
    }

    try {

      String machineName = RequestUtil.getRequiredParameterIgnoreCase(STRINGS[4], request);

      String newMachineName = RequestUtil.getRequiredParameterIgnoreCase(STRINGS[6], request);

      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), null)) {
        return;
      }

      siteManager.getServerMachineManager().renameServerMachineLocal(machineName, newMachineName);

    } catch (AdminException e) {

      adminRequest.addMessage(e.getMessage());

      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), null)) {
        return;
      }
    }

    AdminMacros.setJSONResponseSuccess(null, request);
  }

  /**
   * Turns SSL on or off locally, admin only. The required enable value and the optional restart
   * and force flags are converted with Boolean.valueOf, so only text equal to true ignoring case
   * means true.
   */
  @SuppressWarnings("rawtypes")
  private void enableSsl(HttpServletRequest request, HttpServletResponse response)
      throws Exception {

    String viewPage = STRINGS[88];

    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

    if (!adminRequest.isLoggedInAdmin()) {

      AdminMacros.throwResourceNotFoundException(STRINGS[62]);
    }

    try {

      String enable = RequestUtil.getRequiredParameterIgnoreCase(STRINGS[62], request);

      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage)) {
        return;
      }

      String restartSnT = RequestUtil.getParameterIgnoreCase(STRINGS[87], request);

      boolean restartServers = false;

      // An absent or empty flag keeps the false default; a present value such as 1 also gives
      // false.
      if (restartSnT != null && restartSnT.length() > 0) {

        restartServers = Boolean.valueOf(restartSnT);
      }

      String force = RequestUtil.getParameterIgnoreCase(STRINGS[13], request);

      boolean forcefully = false;

      if (force != null && force.length() > 0) {

        forcefully = Boolean.valueOf(force);
      }

      SSLManager.enableSSLLocal(Boolean.valueOf(enable), null, null, forcefully, restartServers);

    } catch (AdminException e) {

      adminRequest.addMessage(e.getMessage());

      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage)) {
        return;
      }
    }

    if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
      AdminMacros.redirectToParent(request, response);
    } else {

      AdminMacros.setJSONResponseSuccess(null, request);
    }
  }

  /**
   * Restarts the servers through SSLManager. Any exception, not only AdminException, is added as a
   * message and shown with the view page; a successful call sets no response attribute here.
   */
  @SuppressWarnings("rawtypes")
  private void restartServers(HttpServletRequest request, HttpServletResponse response)
      throws Exception {

    String viewPage = STRINGS[102];

    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

    try {

      SSLManager.restartServersLocal();

    } catch (Exception e) {

      adminRequest.addMessage(e.getMessage());

      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage)) {
        return;
      }
    }

  }

  /**
   * Removes the SSL configuration locally. The force flag is read before the try and defaults to
   * false when absent or empty; any exception from the removal becomes a message for the view
   * page.
   */
  @SuppressWarnings("rawtypes")
  private void removeSsl(HttpServletRequest request, HttpServletResponse response)
      throws Exception {

    String viewPage = STRINGS[12];

    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

    String force = RequestUtil.getParameterIgnoreCase(STRINGS[13], request);

    boolean forcefully = false;

    if (force != null && force.length() > 0) {

      forcefully = Boolean.valueOf(force);
    }

    try {

      SSLManager.removeSSLConfigurationLocal(forcefully);

    } catch (Exception e) {

      adminRequest.addMessage(e.getMessage());

      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage)) {
        return;
      }
    }

  }

  /**
   * Streams a certificate, selected by the required alias, as a file download.
   * exportCertificateLocal must return a list of at least three entries: the input stream, the
   * size, whose text must parse as an integer, and the file name. Example: [stream, 2048,
   * server.cer] sends a 2048-byte download named server.cer.
   */
  @SuppressWarnings({"rawtypes", "unchecked"})
  private void exportCertificate(HttpServletRequest request, HttpServletResponse response)
      throws Exception {

    String viewPage = STRINGS[89];

    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

    String alias = null;

    try {

      alias = RequestUtil.getRequiredParameterIgnoreCase(STRINGS[90], request);

      List result = SSLManager.exportCertificateLocal(alias, null);

      // A null or short list, a null stream or a size of 0 raises a plain Exception carrying the
      // certificate-not-found message; it is not an AdminException, so it is not shown on the view
      // page but reaches the catch in service.
      if (result == null || result.size() < 3) {

        throw new Exception(AdminRestLogCode.CERTIFICATE_NOT_FOUND.message());
      }

      InputStream stream = (InputStream) result.get(0);
      int fileSize = Integer.valueOf(result.get(1).toString());

      if (stream == null || fileSize == 0) {

        throw new Exception(AdminRestLogCode.CERTIFICATE_NOT_FOUND.message());
      }

      String fileName = result.get(2).toString();

      AdminMacros.handleDownloadFileResponse(request, response, adminRequest, fileName, fileSize,
          stream);

    } catch (AdminException e) {

      adminRequest.addMessage(e.getMessage());

      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage)) {
        return;
      }
    }

  }

  /**
   * Reports whether SSL is enabled on this machine as a JSON object with one boolean, stored under
   * the same table entry as the operation name. The POST check runs before the AdminRequest is
   * fetched, and there is no admin check.
   */
  @SuppressWarnings("rawtypes")
  private void isSslEnabled(HttpServletRequest request, HttpServletResponse response)
      throws Exception {

    String viewPage = STRINGS[11];

    if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), viewPage, null)) {
      return;
    }

    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

    try {

      boolean res = SSLManager.isSSLEnabledLocal();

      JSONObject json = new JSONObject();

      json.put(STRINGS[10], res);

      request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, json);

    } catch (AdminException e) {

      adminRequest.addMessage(e.getMessage());

      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage)) {
        return;
      }
    }
  }

  /**
   * Points the web server keystore at a new key file path and password. Both required parameters
   * are read before the try, and neither is checked for messages before the update call. The view
   * page is the same one isSslEnabled uses.
   */
  @SuppressWarnings("rawtypes")
  private void updateWebServerKeystoreConfig(HttpServletRequest request,
      HttpServletResponse response) throws Exception {

    String viewPage = STRINGS[11];

    if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), viewPage, null)) {
      return;
    }

    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

    String keyFilePath = RequestUtil.getRequiredParameterIgnoreCase(STRINGS[72], request);
    String keyFilePassword = RequestUtil.getRequiredParameterIgnoreCase(STRINGS[71], request);

    try {

      SSLManager.updateWebServerKeystoreConfig(keyFilePath, keyFilePassword, null);

    } catch (AdminException e) {

      adminRequest.addMessage(e.getMessage());

      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage)) {
        return;
      }
    }
  }

  /**
   * Validates one data item given as JSON, POST only and reachable before site configuration.
   * Parsing problems become messages through parseDataItem. HTML callers are redirected when the
   * item is valid and otherwise shown the result on the view page; other formats get the result as
   * JSON keyed by the local host.
   */
  @SuppressWarnings("rawtypes")
  private void validateDataItem(HttpServletRequest request, HttpServletResponse response)
      throws Exception {

    String viewPage = STRINGS[2];

    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

    if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), viewPage, null)) {
      return;
    }

    try {

      String item = RequestUtil.getRequiredParameterIgnoreCase(STRINGS[86], request);

      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage)) {
        return;
      }

      DataItem dataItem = parseDataItem(adminRequest, item);

      // parseDataItem reports every parse problem it handles as a message, so checking for
      // messages here keeps a null item from reaching validation.
      if (adminRequest.hasMessages()) {

        AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage);

        return;
      }

      DataItemValidationResult validationResult = null;
      // Any validation failure, not only AdminException, adds a fixed message and the exception
      // text, is logged as SEVERE with the raw item text, and is shown on the view page.
      try {
        validationResult = DataspaceManager.validateItemLocal(dataItem);
      } catch (Exception ex) {
        adminRequest.addMessage(STRINGS[97]);
        adminRequest.addMessage(ex.getMessage());

        logger.log(Level.SEVERE,
            AdminRestLogCode.ERROR_VALIDATING_DATASPACE_ITEM.params(item), ex);

        AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage);

        return;
      }

      if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {

        if (validationResult.isValid()) {

          AdminMacros.redirectToParent(request, response);
          return;
        }

        // The single result is wrapped in a one-entry map keyed by the local host, the same shape
        // validateAllItems uses, so one view can render both.
        List<DataItemValidationResult> validationResults =
            new ArrayList<DataItemValidationResult>();
        validationResults.add(validationResult);
        Map<String, List<DataItemValidationResult>> resultMap =
            new HashMap<String, List<DataItemValidationResult>>();

        resultMap.put(IPUtil.getLocalHost(), validationResults);

        request.setAttribute(RequestScopeAttributes.DATA_VALIDATION_RESULTS, resultMap);

        getServletContext().getRequestDispatcher(viewPage).forward(request, response);
        return;
      }

      JSONObject jsonResponseObject =
          DataItemValidationResult.convertOneToJSON(validationResult, IPUtil.getLocalHost());

      request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jsonResponseObject);

    } catch (AdminException e) {

      adminRequest.addMessage(e.getMessage());

      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage)) {
        return;
      }
    }
  }

  /**
   * Validates every dataspace item on this machine, POST only. For HTML, results are scanned until
   * the first invalid one; if none is invalid, which includes an empty list, the caller is
   * redirected to the parent. Otherwise all results, valid ones included, are forwarded to the
   * validateDataItem view page, while this handler's own view page is used only for POST refusals
   * and messages. Other formats get all results as JSON keyed by the local host.
   */
  @SuppressWarnings("rawtypes")
  private void validateAllItems(HttpServletRequest request, HttpServletResponse response)
      throws Exception {

    String viewPage = STRINGS[3];

    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

    if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), viewPage, null)) {
      return;
    }

    try {

      List<DataItemValidationResult> results =
          SiteManager.getInstance().getDataspaceManager().validateAllItemsLocal();

      if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {

        boolean isValid = true;
        Iterator<DataItemValidationResult> iter = results.iterator();
        while (iter.hasNext()) {
          DataItemValidationResult r = iter.next();
          if (!r.isValid()) {
            isValid = false;
            break;
          }
        }

        if (isValid) {

          AdminMacros.redirectToParent(request, response);
          return;
        }

        Map<String, List<DataItemValidationResult>> resultMap =
            new HashMap<String, List<DataItemValidationResult>>();

        resultMap.put(IPUtil.getLocalHost(), results);

        request.setAttribute(RequestScopeAttributes.DATA_VALIDATION_RESULTS, resultMap);

        getServletContext().getRequestDispatcher(STRINGS[2])
            .forward(request, response);

        return;
      }

      JSONObject jsonResponseObject =
          DataItemValidationResult.convertToJSON(results, IPUtil.getLocalHost());

      request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jsonResponseObject);

    } catch (AdminException e) {

      adminRequest.addMessage(e.getMessage());

      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), viewPage)) {
        return;
      }
    }
  }

  /**
   * Turns the item text into a DataItem, or returns null. Empty text, text that is not a JSON
   * object, and a JSON object that DataItem.fromJson rejects each add a message; the last two also
   * log a warning naming the parameter. Any other exception is swallowed by the outer catch and
   * yields null with no message.
   */
  private DataItem parseDataItem(AdminRequest adminRequest, String strDataItem) throws Exception {

    try {

      if (DataspaceUtil.isEmptyString(strDataItem)) {
        adminRequest.addMessage(STRINGS[84]);

        return null;
      }

      JSONObject jdataItem = null;

      try {

        jdataItem = new JSONObject(strDataItem);

      } catch (Exception ex) {
        adminRequest.addMessage(STRINGS[85]);

        logger.log(Level.WARNING,
            AdminRestLogCode.PARAMETER_INVALID.params(STRINGS[86]));

        return null;
      }

      if (jdataItem == null) {
        return null;
      }

      DataItem dataItem = null;
      try {
        dataItem = DataItem.fromJson(jdataItem);
      } catch (Exception ex) {

        adminRequest.addMessage(ex.getMessage());

        logger.log(Level.WARNING,
            AdminRestLogCode.PARAMETER_INVALID.params(STRINGS[86]));

        return null;
      }

      return dataItem;

    } catch (Exception e) {

    }

    return null;
  }

  /**
   * Starts a platform service by the optional name parameter and answers with its resulting state
   * as text under a fixed key. A missing parameter passes null to the manager. After an
   * AdminException whose messages are not sent, the JSON object is sent without the state key.
   */
  @SuppressWarnings("rawtypes")
  private void startService(HttpServletRequest request, HttpServletResponse response)
      throws Exception {

    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

    JSONObject jsonResponse = new JSONObject();

    try {

      String serviceName = RequestUtil.getParameterIgnoreCase(STRINGS[8], request);

      State state =
          SiteManager.getInstance().getPlatformServicesManager().startServiceLocal(serviceName);

      jsonResponse.put(STRINGS[7], state.toString());

    } catch (AdminException e) {

      adminRequest.addMessage(e.getMessage());

      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), null)) {
        return;
      }
    }

    AdminMacros.sendJSONResponseSuccess(jsonResponse, request);
  }

  /**
   * Stops a platform service, with the same parameter, state key and message handling as
   * startService.
   */
  @SuppressWarnings("rawtypes")
  private void stopService(HttpServletRequest request, HttpServletResponse response)
      throws Exception {

    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

    JSONObject jsonResponse = new JSONObject();

    try {

      String serviceName = RequestUtil.getParameterIgnoreCase(STRINGS[8], request);

      State state =
          SiteManager.getInstance().getPlatformServicesManager().stopServiceLocal(serviceName);

      jsonResponse.put(STRINGS[7], state.toString());

    } catch (AdminException e) {

      adminRequest.addMessage(e.getMessage());

      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), null)) {
        return;
      }
    }

    AdminMacros.sendJSONResponseSuccess(jsonResponse, request);
  }

  /**
   * Reports a platform service's current state by id, with the same parameter, state key and
   * message handling as startService, without starting or stopping it.
   */
  @SuppressWarnings("rawtypes")
  private void getServiceStatus(HttpServletRequest request, HttpServletResponse response)
      throws Exception {

    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

    JSONObject jsonResponse = new JSONObject();

    try {

      String serviceName = RequestUtil.getParameterIgnoreCase(STRINGS[8], request);

      State state = SiteManager.getInstance().getPlatformServicesManager()
          .getServiceStatusByIdLocal(serviceName);

      jsonResponse.put(STRINGS[7], state.toString());

    } catch (AdminException e) {

      adminRequest.addMessage(e.getMessage());

      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), null)) {
        return;
      }
    }

    AdminMacros.sendJSONResponseSuccess(jsonResponse, request);
  }
}

/*
 * Serves an admin resource that reports whether the optimized single-cluster deployment is on, and
 * lets a logged-in admin turn it on or off. init caches the system manager and its deployment
 * configuration once, and every request reuses them. service answers the bare resource with a JSON
 * object holding the current flag, or forwards that object to a page for HTML, and hands the one
 * recognized child token to handleDeployment. handleDeployment either forwards the current setting
 * to a settings page or applies a submitted value, saves it, restarts the first cluster and clears
 * the REST and SOAP caches.
 */
package com.esri.arcgis.discovery.admin.rest.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.system.DeploymentConfig;
import com.esri.arcgis.discovery.admin.system.SystemManager;
import com.esri.arcgis.discovery.admin.system.handlers.RestConfigManager;
import com.esri.arcgis.discovery.admin.system.handlers.SoapConfigManager;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Reports the deployment configuration and enables or disables the optimized deployment on an existing
 * single-cluster site.
 */
public class DeploymentServlet extends HttpServlet {
    /**
     * Identifies version changes to the object structure {@link #serialVersionUID}.
     */
    private static final long serialVersionUID = 1L;

    // config/system
    private DeploymentConfig deploymentConfig = null;
    /**
     * Set once in init; handleDeployment uses it to save the changed configuration. This field and
     * deploymentConfig are shared by every request this servlet instance handles.
     */
    private SystemManager systemManager = null;

    // Strings
    private static final String[] strings;

    static {
        // Decodes the XOR-encoded string table
        String[] encoded = { "", "", "", "", "", "", "", "", "" };
        // Built with the same length as the literal table, so positions match: nine entries give
        // the indices 0 to 8 used below.
        String[] decoded = new String[encoded.length];
        for (int entry = 0; entry < encoded.length; entry++) {
            char[] chars = encoded[entry].toCharArray();
            int index = 0;
            while (index < chars.length) {
                int key;
                // The key repeats with period five by character position, for example position 7
                // gives 7 % 5 = 2 and key 73.
                switch (index % 5) {
                case 0:
                    key = 37;
                    break;
                case 1:
                    key = 50;
                    break;
                case 2:
                    key = 73;
                    break;
                case 3:
                    key = 32;
                    break;
                default:
                    key = 88;
                    break;
                }
                // toCharArray returns a fresh array, so characters are changed in place without
                // touching the literal.
                chars[index] = (char) (chars[index] ^ key);
                index++;
            }
            decoded[entry] = new String(chars).intern();
        }
        // Assigned only after every entry is built, so no code sees a partly filled table.
        strings = decoded;
    }

    /*
     * (non-Javadoc)
     * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        // Must run first so the config is stored and getServletContext works in later requests.
        super.init(config);

        // Any failure here becomes a ServletException, and the container then does not put the
        // servlet into service.
        try {
            systemManager = SiteManager.getInstance().getSystemManager();
            // Cached for the servlet's lifetime; later reads see changes made through this same
            // object, including those made in handleDeployment.
            deploymentConfig = systemManager.getDeploymentConfig();
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    /*
     * (non-Javadoc)
     * @see javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest,
     * javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            AdminRequest adminRequest = RequestUtil.getAdminRequest(req);

            // An empty token list means the resource itself was requested; otherwise the first
            // token names a child.
            List uriTokens = adminRequest.getURITokens();
            JSONObject joResult = new JSONObject();

            if (uriTokens.size() == 0) {
                // With no configuration the result stays an empty JSON object and is still
                // returned.
                if (deploymentConfig != null) {
                    // Exactly one of the two puts applies for a given state, so the key ends up
                    // holding the current flag.
                    setting: {
                        if (deploymentConfig.optimizedClusterEnabled()) {
                            joResult.put(strings[2], true);
                            if (!SystemServlet.controlFlowFlag) {
                                break setting;
                            }
                        }
                        if (!deploymentConfig.optimizedClusterEnabled()) {
                            joResult.put(strings[2], false);
                        }
                    }
                }

                // For HTML the object goes to a page as a request attribute, and the return keeps
                // the JSON attribute from also being set; every other format leaves joResult on
                // the request under JSON_RESPONSE.
                if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
                    req.setAttribute(strings[3], joResult);
                    RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(strings[0]);
                    dispatcher.forward(req, resp);
                    return;
                } else {
                    req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, joResult);
                }
            } else {
                // The first token is consumed and compared case-insensitively against the single
                // accepted child name; any other name, for example a misspelled one, raises
                // ResourceNotFoundException carrying that token.
                String resource = (String) uriTokens.remove(0);
                if (strings[1].equalsIgnoreCase(resource)) {
                    handleDeployment(req, resp);
                } else {
                    throw new ResourceNotFoundException(
                            AdminRestLogCode.RESOURCE_NOT_FOUND_EXCEPTION.params(resource).message());
                }
            }
        } catch (Exception e) {
            // Every failure, including not-found errors and exceptions from handleDeployment,
            // reaches the container as a ServletException with the original as its cause.
            throw new ServletException(e);
        }
    }

    /**
     * Handles the child resource: shows the deployment settings, or enables/disables the optimized deployment
     * and restarts the cluster.
     */
    private void handleDeployment(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        boolean flowFlag = SystemServlet.controlFlowFlag;
        // The same page is the forward target for showing the setting and for showing error
        // messages.
        String page = strings[8];
        AdminRequest adminRequest = RequestUtil.getAdminRequest(req);

        // A caller who is not a logged-in admin gets the child resource reported as not found.
        if (!adminRequest.isLoggedInAdmin()) {
            AdminMacros.throwResourceNotFoundException(strings[1]);
        }

        String sEnforce = null;
        Boolean bEnforce = null;
        // Requests with this method only show the setting: it is put on the request and forwarded
        // to the page, and the returns keep the update code below from running.
        if (req.getMethod().equalsIgnoreCase(strings[5])) {
            if (deploymentConfig != null) {
                if (deploymentConfig.optimizedClusterEnabled()) {
                    req.setAttribute(strings[2], true);
                    if (!flowFlag) {
                        RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(page);
                        dispatcher.forward(req, resp);
                        return;
                    }
                }

                if (!deploymentConfig.optimizedClusterEnabled()) {
                    req.setAttribute(strings[2], false);
                }
            }
            RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(page);
            dispatcher.forward(req, resp);
            return;
        }

        // Failures from here on are shown as messages on the settings page rather than thrown.
        try {
            if (req.getMethod().equalsIgnoreCase(strings[6])) {
                sEnforce = RequestUtil.getRequiredParameterIgnoreCase(strings[3], req);

                // A true result means queued messages, such as a missing parameter, were already
                // sent back, so nothing is changed.
                if (AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), page)) { //Send back
                                                                                               // missing
                                                                                               // params
                    return;
                }

                // Only two exact, case-sensitive values map to a boolean; any other value leaves
                // bEnforce null, so nothing changes but the success response below is still sent.
                if ((sEnforce != null) && !sEnforce.isEmpty()) {
                    if (sEnforce.equals(strings[4])) {
                        bEnforce = true;
                    } else if (sEnforce.equals(strings[7])) {
                        bEnforce = false;
                    }
                }

                // Requesting the current state is a no-op, for example enabling when already
                // enabled skips the save and restart and just reports success.
                if ((bEnforce != null) && (bEnforce != deploymentConfig.optimizedClusterEnabled())) { // A valid value
                                                                                                      // differing from
                                                                                                      // the current one
                    // 1) Update the deployment configuration
                    if (bEnforce) {
                        Cluster[] vOrigClusters =
                            SiteManager.getInstance().getConfigStore().getAllClusters();

                        // Enabling needs at most one cluster in the config store; with two, the
                        // AdminException is caught below and shown as a message, and the
                        // configuration stays unchanged.
                        if (vOrigClusters.length > 1) {
                            //The configuration may not be updated when there is more than one cluster
                            throw new AdminException(AdminRestLogCode.CANNOT_ENABLE_SINGLE_CLUSTER_CONFIG);
                        }

                        deploymentConfig.enableOptimizedCluster();
                        if (flowFlag) {
                            deploymentConfig.disableOptimizedCluster();
                        }
                    } else {
                        deploymentConfig.disableOptimizedCluster();
                    }
                    // The configuration is saved before the cluster restart below.
                    systemManager.setDeploymentConfig(deploymentConfig);

                    // 2) Restart the cluster
                    Cluster[] vClusters =
                        ClusterManager.getInstance().getAllClusters();

                    // Only the first cluster from ClusterManager is restarted; an empty array
                    // makes this index throw, which the catch below turns into a message.
                    ClusterManager.getInstance().stopCluster(vClusters[0].getClusterName());
                    ClusterManager.getInstance().startCluster(vClusters[0].getClusterName());
                    // Both the REST and SOAP caches are cleared only after the restart.
                    RestConfigManager.clearRestCache(null, null, null);
                    SoapConfigManager.clearSoapCache();
                }

                // HTML redirects back to the parent resource, JSON and PJSON get a success result,
                // and any other format sets no response here.
                switch (adminRequest.getResponseFormat()) {
                case HTML:
                    AdminMacros.redirectToParent(req, resp);
                    break;
                case JSON:
                case PJSON:
                    AdminMacros.setJSONResponseSuccess(null, req);
                    break;
                default:
                    break;
                }
            }
        } catch (Exception e) {
            // The error text is queued and rendered on the settings page; in either branch the
            // method then ends without rethrowing.
            adminRequest.addMessage(e.getMessage());
            if (!AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), page)) {
                return;
            }
        }
    }
}

/*
 * Serves the admin REST resource for a single server machine. The machine comes from the request
 * through RequestUtil, and its config is looked up once per request in the manager obtained during
 * init. With no further URI tokens, the machine's details are returned, either as a JSON request
 * attribute or through a forwarded view. Otherwise the first token picks status, a forwarded
 * sub-resource, or the unregister, edit, start or stop operations. Every string literal comes from
 * a static table filled once when the class loads.
 */
package com.esri.arcgis.discovery.admin.rest.machines;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.Status;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.rest.util.TomcatController;
import com.esri.arcgis.discovery.admin.rest.util.TomcatControllerFactory;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServerMachineServlet extends HttpServlet implements Servlet {
    private static final long serialVersionUID = 1;
    /**
     * Set once in init and shared by every request thread, so service and the handlers use it only
     * for calls into the manager.
     */
    private ServerMachineManager serverMachineManager = null;
    private SiteManager siteManager = null;
    /**
     * Public and static, so it is shared by every instance. In unregister, while it stays zero,
     * the method returns right after the great-grandparent redirect when no site is configured.
     */
    public static int skipRedirect = 0;
    /**
     * Filled by the static block and read only by index, as JSON keys, view paths, the dispatcher
     * name and the sub-resource names compared in service.
     */
    private static final String[] encodedStrings;

    @Override
    public void init(ServletConfig config) throws ServletException {
        // Runs first so the servlet config is stored before anything relies on getServletContext.
        super.init(config);
        try {
            // Any failure to reach the site or machine manager becomes a ServletException, so the
            // container does not put the servlet into service.
            this.siteManager = SiteManager.getInstance();
            this.serverMachineManager = this.siteManager.getServerMachineManager();
        } catch (Exception ex) {
            throw new ServletException(ex);
        }
    }

    public ServerMachineServlet() {
    }

    /**
     * Overriding service itself means every HTTP method comes here, and the handlers check for
     * POST themselves through postOnlyOperation.
     */
    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
            ServerMachine serverMachine = RequestUtil.getServerMachine(request);
            // The config is stored as a request attribute so that views forwarded to later,
            // including those from the handlers, can read it.
            ServerMachineConfig serverMachineConfig = this.serverMachineManager.getServerMachineConfig(serverMachine.getMachineName());
            request.setAttribute(RequestScopeAttributes.MACHINE_CONFIG, serverMachineConfig);
            // With no remaining tokens, the request is for the machine itself rather than a
            // sub-resource.
            if(adminRequest.getURITokens().size() == 0) {
                switch(adminRequest.getResponseFormat()) {
                    case JSON:
                    case PJSON:
                        // Besides the config's own JSON, three keys are added from the live
                        // machine: its admin URL, configured state and synchronize flag.
                        JSONObject json = ServerMachineConfig.toJSON(serverMachineConfig);
                        json.put(encodedStrings[17], serverMachine.getAdminURL());
                        json.put(encodedStrings[14], serverMachine.getConfiguredState());
                        json.put(encodedStrings[19], serverMachine.shouldSynchronize());
                        // The JSON is only left in the request attribute here, with nothing
                        // written to the response.
                        request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, json);
                        return;
                    default:
                        this.getServletContext().getRequestDispatcher(encodedStrings[15]).forward(request, response);
                        return;
                }
            } else {
                // The first token picks the sub-resource, and each comparison below ignores case.
                String resource = adminRequest.getURITokens().remove(0);
                if(resource.equalsIgnoreCase(encodedStrings[13])) {
                    this.showStatus(request, response);
                    return;
                }

                if(resource.equalsIgnoreCase(encodedStrings[16])) {
                    // This forward goes through a named dispatcher, unlike the path-based
                    // dispatchers used elsewhere.
                    this.getServletContext().getNamedDispatcher(encodedStrings[18]).forward(request, response);
                    return;
                }

                if(encodedStrings[5].equalsIgnoreCase(resource)) {
                    this.unregister(request, response);
                    return;
                }

                if(encodedStrings[8].equalsIgnoreCase(resource)) {
                    this.edit(request, response);
                    return;
                }

                if(encodedStrings[11].equalsIgnoreCase(resource)) {
                    this.start(request, response);
                    return;
                }

                if(encodedStrings[10].equalsIgnoreCase(resource)) {
                    this.stop(request, response);
                    return;
                }

                // A token that matches none of the six names ends in the resource-not-found path.
                AdminMacros.throwResourceNotFoundException(resource);
                return;
            }
        } catch (Exception ex) {
            // Every exception, including the not-found one, reaches the container wrapped in a
            // ServletException.
            throw new ServletException(ex);
        }
    }

    /**
     * Fetches the machine's status by name. JSON formats get it serialized into the response
     * attribute, while other formats get the raw Status object and a forward to the status view.
     */
    private void showStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String view = encodedStrings[0];
        AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
        ServerMachine serverMachine = RequestUtil.getServerMachine(request);
        Status result = this.serverMachineManager.getServerMachineStatus(serverMachine.getMachineName());
        switch(adminRequest.getResponseFormat()) {
            case JSON:
            case PJSON:
                JSONObject json = Status.toJSON(result);
                request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, json);
                return;
            default:
                request.setAttribute(RequestScopeAttributes.STATUS, result);
                this.getServletContext().getRequestDispatcher(view).forward(request, response);
        }
    }

    /**
     * A caller who is not a logged-in admin gets the same not-found call used for unknown tokens,
     * not a separate refusal.
     */
    private void unregister(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String view = encodedStrings[1];
        AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
        if(!adminRequest.isLoggedInAdmin()) {
            AdminMacros.throwResourceNotFoundException(encodedStrings[5]);
        }

        ServerMachine serverMachine = RequestUtil.getServerMachine(request);
        // When postOnlyOperation returns false, the method stops before anything is unregistered.
        if(!AdminMacros.postOnlyOperation(request, response, this.getServletContext(), view, null)) {
            return;
        }

        try {
            // The SSL flag is read before the machine is removed. When SSL is off, three
            // controller requests follow in a fixed order, each passing the response format as
            // text.
            boolean sslEnabled = this.siteManager.getConfigStore().getSecurityConfig().isSslEnabled();
            this.serverMachineManager.unregisterServerMachine(serverMachine.getMachineName());
            if(!sslEnabled) {
                TomcatController controller = TomcatControllerFactory.getInstance();
                controller.processRequest(encodedStrings[3], encodedStrings[6], adminRequest.getResponseFormat().toString());
                controller.processRequest(encodedStrings[4], encodedStrings[6], adminRequest.getResponseFormat().toString());
                controller.processRequest(encodedStrings[2], encodedStrings[6], adminRequest.getResponseFormat().toString());
            }
        } catch (AdminException ex) {
            adminRequest.addMessage(ex.getMessage());
            if(AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(), view)) {
                return;
            }
        }

        // HTML callers are redirected, and all other formats get a JSON success marker.
        if(adminRequest.getResponseFormat() == ResponseFormat.HTML) {
            // Once no site is configured, the redirect goes three levels up instead of two.
            if(!SiteManager.getInstance().isSiteConfigured()) {
                AdminMacros.redirectToGreatGrandParent(request, response);
                if(skipRedirect == 0) {
                    return;
                }
            }

            AdminMacros.redirectToGrandParent(request, response);
        } else {
            AdminMacros.setJSONResponseSuccess(null, request);
        }

    }

    /**
     * Builds the new config and the machine description from request parameters. Messages are
     * checked after each build so that a bad config stops before the machine is built or the
     * manager is called.
     */
    private void edit(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String view = encodedStrings[7];
        AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
        if(!adminRequest.isLoggedInAdmin()) {
            AdminMacros.throwResourceNotFoundException(encodedStrings[8]);
        }

        // As with the other operations, the admin check comes before the POST-only check, so
        // non-admins never reach the view.
        if(!AdminMacros.postOnlyOperation(request, response, this.getServletContext(), view, null)) {
            return;
        }

        try {
            ServerMachineConfig config = AdminMacros.buildServerMachineConfigFromRequest(request);
            if(AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(), view)) {
                return;
            }

            ServerMachine machine = AdminMacros.buildServerMachineFromRequest(request);
            if(AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(), view)) {
                return;
            }

            // Gets both the machine and its config so one call can apply the whole edit.
            this.serverMachineManager.editServerMachine(machine, config);
        } catch (AdminException ex) {
            adminRequest.addMessage(ex.getMessage());
            if(AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(), view)) {
                return;
            }
        }

        if(adminRequest.getResponseFormat() == ResponseFormat.HTML) {
            AdminMacros.redirectToParent(request, response);
        } else {
            AdminMacros.setJSONResponseSuccess(null, request);
        }

    }

    /**
     * Starts the named machine. The second argument is always false here, and errors are handled
     * the same way as in stop.
     */
    private void start(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String view = encodedStrings[12];
        AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
        if(!adminRequest.isLoggedInAdmin()) {
            AdminMacros.throwResourceNotFoundException(encodedStrings[11]);
        }

        ServerMachine serverMachine = RequestUtil.getServerMachine(request);
        if(!AdminMacros.postOnlyOperation(request, response, this.getServletContext(), view, null)) {
            return;
        }

        try {
            this.serverMachineManager.startServerMachine(serverMachine.getMachineName(), false);
        } catch (AdminException ex) {
            adminRequest.addMessage(ex.getMessage());
            if(AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(), view)) {
                return;
            }
        }

        if(adminRequest.getResponseFormat() == ResponseFormat.HTML) {
            AdminMacros.redirectToParent(request, response);
        } else {
            AdminMacros.setJSONResponseSuccess(null, request);
        }

    }

    /**
     * Mirrors start, with its own view index and resource index.
     */
    private void stop(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String view = encodedStrings[9];
        AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
        if(!adminRequest.isLoggedInAdmin()) {
            AdminMacros.throwResourceNotFoundException(encodedStrings[10]);
        }

        ServerMachine serverMachine = RequestUtil.getServerMachine(request);
        if(!AdminMacros.postOnlyOperation(request, response, this.getServletContext(), view, null)) {
            return;
        }

        try {
            this.serverMachineManager.stopServerMachine(serverMachine.getMachineName(), false);
        } catch (AdminException ex) {
            adminRequest.addMessage(ex.getMessage());
            if(AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(), view)) {
                return;
            }
        }

        if(adminRequest.getResponseFormat() == ResponseFormat.HTML) {
            AdminMacros.redirectToParent(request, response);
        } else {
            AdminMacros.setJSONResponseSuccess(null, request);
        }

    }

    static {
        // Holds one entry per table slot, and its length drives the loop, so a new string needs an
        // entry here and a matching size for the array below.
        String[] encoded = new String[] {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[20];

        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            // each character is XOR-ed with a repeating five-value key
            for (int i = 0; i < chars.length; i++) {
                // The key repeats every five characters. For example, at position 7, 7 % 5 is 2,
                // so the character is XOR-ed with 49.
                int ksub = i % 5;
                int k = ksub != 0 ? (ksub != 1 ? (ksub != 2 ? (ksub != 3 ? 126 : 89) : 49) : 87) : 60;
                chars[i] = (char) (chars[i] ^ k);
            }
            // Each result is interned, so every use of the same table entry shares a single String
            // instance.
            decoded[index] = new String(chars).intern();
        }

        // Assigned only after every slot is filled, so the final field never exposes a partly
        // built table.
        encodedStrings = decoded;
    }
}

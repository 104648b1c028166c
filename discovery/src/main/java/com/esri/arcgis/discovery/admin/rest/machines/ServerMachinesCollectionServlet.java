package com.esri.arcgis.discovery.admin.rest.machines;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SSLManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.dataspace.DataItem;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.logs.LogManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet behind the machines collection resource: it lists the site's machines, hands a single
 * machine to another servlet, or runs the register and rename operations.
 */
public class ServerMachinesCollectionServlet extends HttpServlet
                                             implements Servlet
{
    private static final long serialVersionUID = 1L;

    /**
     * Both managers are set once in init and then only read by every request; the container calls
     * init before service, so they are non-null by the time service runs.
     */
    private ServerMachineManager serverMachineManager = null;
    private SiteManager siteManager = null;

    @Override
    public void init(ServletConfig config)
      throws ServletException
    {
      super.init(config);
      try
      {
        // Any failure getting the site singleton or its machine manager is wrapped in a
        // ServletException, so the container does not put this servlet into service.
        this.siteManager = SiteManager.getInstance();
        this.serverMachineManager = this.siteManager.getServerMachineManager();
      }
      catch (Exception e)
      {
        throw new ServletException(e);
      }
    }

    /**
     * Services the server machines resources.
     *
     * Without further URI tokens the registered machines are listed; otherwise
     * the request goes to a single machine or to one of the collection operations.
     */
    @Override
    public void service(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException
    {
      try
      {
        AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

        List<String> uriTokens = adminRequest.getURITokens();
        // The full machine list is fetched on every request because it feeds both the listing and
        // the name lookup below, and it is placed on the request before any forward happens.
        ServerMachine[] serverMachines = this.serverMachineManager.getAllServerMachines();
        request.setAttribute(
          RequestScopeAttributes.ARRAY_OF_MACHINES,
          serverMachines);

        /*
         * Resource: the machines collection itself
         */
        if (uriTokens.size() == 0)
        {
          // For HTML the request goes to the view path in lookupStrings[1], carrying only the
          // machines array attribute set above, so that setAttribute must stay ahead of this
          // branch.
          if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
          {
            RequestDispatcher rd =
              getServletContext().getRequestDispatcher(lookupStrings[1]);
            rd.forward(request, response);
            return;
          }

          JSONObject jsonRootObject = new JSONObject();

          JSONArray jsonArray = new JSONArray();

          // Each machine is converted with the static toJSON, so a site with no machines still
          // yields the key with an empty array.
          for (ServerMachine serverMachine : serverMachines)
          {
            jsonArray.put(ServerMachine.toJSON(serverMachine));
          }

          jsonRootObject.put(lookupStrings[5], jsonArray);

          JSONArray dsMachines = new JSONArray();
          // Any exception while gathering data store machines is caught here, so the array keeps
          // whatever entries were added before it and the listing is still built.
          try
          {
            Iterator<DataItem> it = LogManager.getEGDBItemsByDataStoreProvider().iterator();
            while(it.hasNext())
            {
              DataItem di = it.next();
              // the primary machine is always listed, the standby one only if present
                dsMachines.put(DataspaceManager.getPrimaryMachine(di));
              // A null standby is not added, so two items where only one has a standby give three
              // entries.
              if (DataspaceManager.getStandbyMachine(di) != null)
                dsMachines.put(DataspaceManager.getStandbyMachine(di));
            }
          }
          catch (Exception e) {}

          jsonRootObject.put(lookupStrings[0], dsMachines);

          SecurityConfig securityConfig =
            this.siteManager.getSecurityManager().getSecurityConfig();
          jsonRootObject.put(lookupStrings[2], securityConfig.getProtocol());

          // For JSON the object is only stored as a request attribute; this method writes nothing
          // to the response body itself.
          request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jsonRootObject);
        }
        /*
         * Resource: a single machine or a collection operation
         */
        else
        {
          // The first token is removed and compared to each machine name ignoring case, so a token
          // "HOST1" selects a machine named "host1".
          String resource = uriTokens.remove(0);

          ServerMachine serverMachine = null;
          for (ServerMachine sm : serverMachines)
          {
            if (resource.equalsIgnoreCase(sm.getMachineName()))
            {
              serverMachine = sm;
              break;
            }
          }

          // Machine names are checked before operation names, so a machine whose name equals an
          // operation token goes to the per-machine servlet instead of the operation.
          if (serverMachine != null)
          {
            request.setAttribute(RequestScopeAttributes.MACHINE, serverMachine);
            // The matched machine is passed to the named servlet lookupStrings[6] through the
            // MACHINE request attribute.
            getServletContext().getNamedDispatcher(lookupStrings[6]).forward(request, response);
            return;
          }

          /*
           * Operation: register a machine
           */
          if (lookupStrings[4].equalsIgnoreCase(resource))
          {
            registerMachine(request, response);
            return;
          }
          /*
           * Operation: rename a machine
           */
          else if (lookupStrings[3].equalsIgnoreCase(resource))
          {
            renameMachine(request, response);
            return;
          }
          else
          {
            // A token that matches neither a machine nor an operation becomes a not-found error.
            AdminMacros.throwResourceNotFoundException(resource);
          }
        }
      }
      catch (Exception e)
      {
        // Every exception from the branches above, including not-found, reaches the container as a
        // ServletException.
        throw new ServletException(e);
      }
    }

    /**
     * Registers an ArcGIS Server machine in the ArcGIS site.
     */
    private void registerMachine(HttpServletRequest request, HttpServletResponse response)
      throws Exception
    {
      final String viewPage = lookupStrings[11];
      AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

      // A caller who is not a logged-in admin gets the same not-found error as an unknown
      // resource.
      if (!adminRequest.isLoggedInAdmin())
        AdminMacros.throwResourceNotFoundException(lookupStrings[4]);

      Map<String,Object> additionalMsgs = new HashMap<String,Object>();

      // When postOnlyOperation returns false the method returns at once and does nothing more.
      boolean doContinue = AdminMacros.postOnlyOperation(request, response, this.getServletContext(), viewPage, null);
      if (!doContinue)
        return;

      try
      {
        ServerMachine serverMachine = AdminMacros.buildServerMachineFromRequest(request);

        // Messages gathered while building the machine from request parameters are sent to the
        // view page if there are any; registration goes ahead only when none are pending.
        boolean forward = AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(), viewPage);
        if (forward)
        {
          return;
        }
        else
        {
          if (serverMachine == null)
          {
            throw new Exception(AdminRestLogCode.MISSING_SERVER_MACHINE_INFO.message());
          }

          // A name equal to lookupStrings[8], ignoring case, is refused with the message of the
          // localhost log code.
          if (serverMachine.getMachineName().equalsIgnoreCase(lookupStrings[8]))
          {
            throw new Exception(AdminRestLogCode.INVALID_SERVER_MACHINE_LOCALHOST.message());
          }

          this.serverMachineManager.registerServerMachineAndCheckDataStores(serverMachine);

          // The registered name is kept under key lookupStrings[7] for the JSON success response.
          additionalMsgs.put(lookupStrings[7], serverMachine.getMachineName());

          String alwaysRedirect = RequestUtil.getParameterIgnoreCase(
            lookupStrings[9], request);

          // When the parameter named lookupStrings[9] equals lookupStrings[10] ignoring case, the
          // response is produced right away and the certificate and SSL steps below are skipped.
          if ((alwaysRedirect != null) && (alwaysRedirect.equalsIgnoreCase(lookupStrings[10])))
          {
            if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
            {
              AdminMacros.redirectToParent(request, response);
            } else {
              AdminMacros.setJSONResponseSuccess(additionalMsgs, request);
            }
            return;
          }

          String certAlias = null;
          // The site-wide SSL flag is compared below with the new machine's own flag, both read
          // after registration so the machine's config exists.
          boolean isSslEnabled = siteManager.getConfigStore().getSecurityConfig().isSslEnabled();
          ServerMachineConfig serverMachineConfig =
            serverMachineManager.getServerMachineConfig(serverMachine.getMachineName());
          boolean isMachineSslEnabled = serverMachineManager.getServerMachineConfig(serverMachine.getMachineName()).isSSLEnabled();
          certAlias = serverMachineConfig.getWebServerCertificateAlias();

          // the machine has no web server certificate yet, so create one
          if (certAlias == null || certAlias.length() == 0)
          {
            // A certificate is generated for this machine only when its config holds no web server
            // certificate alias, either null or empty.
            SSLManager.generateCertificate(
              null, null, -1,
              null, null, 12000, serverMachine,
              true, null);
          }

          // bring the machine's SSL setting in line with the site's
          if (isSslEnabled != isMachineSslEnabled)
          {
            // SSL on the machine is switched to the site's value only when the two flags differ,
            // and the machine's web server is then polled before the response.
            SSLManager.enableSSL(isSslEnabled, serverMachine);
            this.serverMachineManager.pollWebServer(30, serverMachine);
          }
        }
      }
      catch (AdminException ex)
      {
        // Only AdminException is caught; its message is queued, and if nothing is forwarded the
        // flow falls through to the success response below, while other exceptions reach service.
        adminRequest.addMessage(ex.getMessage());

        boolean forward = AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(), viewPage);
        if (forward)
          return;
      }

      // Success is an HTML redirect to the parent resource or a JSON success carrying the
      // registered name.
      if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
      {
        AdminMacros.redirectToParent(request, response);
      }
      else
      {
        AdminMacros.setJSONResponseSuccess(additionalMsgs, request);
      }
    }

    /**
     * Changes the name of an ArcGIS Server machine in the ArcGIS site.
     */
    private void renameMachine(HttpServletRequest request, HttpServletResponse response)
      throws Exception
    {
      final String viewPage = lookupStrings[12];
      AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

      // As with register, a caller who is not a logged-in admin sees this operation as not found.
      if (!adminRequest.isLoggedInAdmin())
        AdminMacros.throwResourceNotFoundException(lookupStrings[3]);

      boolean doContinue = AdminMacros.postOnlyOperation(request, response, this.getServletContext(), viewPage, null);
      if (!doContinue) return;

      try
      {
        // Both names are required parameters read ignoring case; the current name uses the same
        // key, lookupStrings[7], as the name in the register response.
        String machineName = RequestUtil.getRequiredParameterIgnoreCase(lookupStrings[7], request);
        String newMachineName = RequestUtil.getRequiredParameterIgnoreCase(lookupStrings[13], request);

        // Messages queued while reading the parameters are sent to the view page first; only when
        // none exist is the rename carried out.
        boolean forward = AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(), viewPage);
        if (forward)
          return;
        else
          this.serverMachineManager.renameServerMachine(machineName, newMachineName);
      }
      catch (AdminException ex)
      {
        // An AdminException from the rename is queued as a message and sent to the view page; if
        // nothing is forwarded the success response below still runs.
        adminRequest.addMessage(ex.getMessage());

        boolean forward = AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(), viewPage);
        if (forward)
          return;
      }

      if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
      {
        AdminMacros.redirectToParent(request, response);
      }
      else
      {
        // Rename adds no extra fields to the JSON success response.
        AdminMacros.setJSONResponseSuccess(null, request);
      }
    }

    /**
     * Fourteen entries filled once at class load, before any instance exists; indices 0 to 13 are
     * each used by the methods above.
     */
    private static final String[] lookupStrings;
    static {
        String[] encoded = new String[] {
            "", "", "", "", "", "", "", "", "", "", "", "", "", ""
        };
        String[] tmp = new String[14];
        // The loop runs over encoded, whose length matches the fourteen slots of tmp, so every
        // slot is filled.
        for (int idx = 0; idx < encoded.length; idx++) {
            // each character is XORed with a key that cycles every five positions
            char[] chars = encoded[idx].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                // The position modulo five picks the key, so position 7 uses the same key as
                // position 2.
                switch (pos % 5) {
                case 0:
                    key = 7;
                    break;
                case 1:
                    key = 71;
                    break;
                case 2:
                    key = 113;
                    break;
                case 3:
                    key = 15;
                    break;
                default:
                    key = 73;
                }
                chars[pos] = (char)(chars[pos] ^ key);
            }
            // Each result is interned, so equal strings share one instance across the JVM.
            tmp[idx] = new String(chars).intern();
        }
        // The array is assigned to the final field only after every entry is built, so no code
        // sees a partly filled array.
        lookupStrings = tmp;
    }
}

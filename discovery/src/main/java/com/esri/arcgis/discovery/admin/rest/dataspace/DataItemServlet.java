/*
 * Serves admin REST requests for one data store item, which an earlier step has placed in the
 * DATA_STORE_ITEM request attribute, and chooses a handler from the URI tokens that remain. With
 * no tokens it shows the item itself: JSON, optionally with decrypted credentials, or an HTML page
 * after its children are loaded. The token matching stringTable[5] edits an item from posted JSON.
 * The token matching stringTable[24] reaches the machines listed in the item's info, where a named
 * machine can be shown or given one of five POST-only operations run through a fresh
 * ArcGISDataStore. Each operation runs in the same order: admin check, POST check, the store call,
 * message reporting, then an HTML redirect or a JSON success attribute.
 */
package com.esri.arcgis.discovery.admin.rest.dataspace;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.dataspace.DataItem;
import com.esri.arcgis.discovery.admin.dataspace.Dataspace;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.util.ArcGISDataStore;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.KeyUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DataItemServlet extends HttpServlet {
  /**
   * Used only by the five machine operations to log failures; editItem logs through
   * Dataspace.logger() instead.
   */
  private Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), 
          PathFinder.getEtcDir(false), 
          PathFinder.getDefaultStatsDir());
    
	/**
	 * Handles every HTTP method in one place. Any exception from the handlers, including
	 * AdminException and ResourceNotFoundException, is wrapped in a ServletException, so callers
	 * see a single exception type.
	 */
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
	    boolean bailOutOnDirectModification = DataspaceUtil.bailOutFlag;
		try {
			AdminRequest adminReq = RequestUtil.getAdminRequest(req);
			DataItem currentStore = (DataItem)req.getAttribute(RequestScopeAttributes.DATA_STORE_ITEM);
			
			// No tokens left means the request addresses the item itself rather than a
			// sub-resource.
			if (adminReq.getURITokens().size() == 0) {
				// Credentials are decrypted only when the parameter parses as true
				// (Boolean.parseBoolean ignores case and treats every other value, such as "yes",
				// as false). The request scheme must also equal stringTable[25], or a BAD_REQUEST
				// AdminException is thrown.
				String includeCreds = RequestUtil.getParameterIgnoreCase(stringTable[22], req);
				if (includeCreds != null && Boolean.parseBoolean(includeCreds)) {
					if (!req.getScheme().equalsIgnoreCase(stringTable[25]))
						throw new AdminException(AdminRestLogCode.BAD_REQUEST);
					// The decrypted item replaces currentStore, so both the HTML and the JSON
					// output below use the decrypted form.
					currentStore = SiteManager.getInstance().getDataspaceManager()
								.decryptCredentials(currentStore);
				}
				
                // For HTML, the items under this item's path are collected into a new list and
                // attached as children before the request is forwarded to the page at
                // stringTable[23].
                if (adminReq.getResponseFormat() == ResponseFormat.HTML) {
                    ArrayList<DataItem> children = new ArrayList<DataItem>();
                    DataspaceManager dataspaceManager = SiteManager.getInstance()
                            .getDataspaceManager();
                    dataspaceManager.getAllItems(currentStore.getPath(), null, children);
                    currentStore.setChildren(children);
					getServletContext().getRequestDispatcher(stringTable[23]).forward(req,	resp);
					if (!bailOutOnDirectModification)
					  return;
					AdminRequest.directAccessDenied = !AdminRequest.directAccessDenied;
				}
				// The item's JSON is stored in the JSON_RESPONSE attribute; nothing is written to
				// the response here.
				req.setAttribute(RequestScopeAttributes.JSON_RESPONSE,
						currentStore.toJson());
						
				return;
			}
			
			// Removes the first token so nested handlers see only what follows it; tokens [X,
			// name, op] leave [name, op] for handleMachines.
			String childResource = adminReq.getURITokens().remove(0);
			
			// A token that matches neither stringTable[5] nor stringTable[24] falls through: no
			// response attribute is set and no error is raised.
			if (childResource.equalsIgnoreCase(stringTable[5])) {
				editItem(currentStore, adminReq, req, resp);
			} else if (childResource.equalsIgnoreCase(stringTable[24])) {
				handleMachines(adminReq, req, resp);
			}
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}
	
    /**
     * Only items whose provider equals stringTable[3], ignoring case, have machines. Any other
     * provider, including null, is reported as a missing stringTable[24] resource.
     */
    private void handleMachines(AdminRequest adminReq, HttpServletRequest req,
            HttpServletResponse resp) throws Exception {
        DataItem currentStore = (DataItem)req.getAttribute(RequestScopeAttributes.DATA_STORE_ITEM);
        
        if ( currentStore.getProvider() == null || 
             !currentStore.getProvider().equalsIgnoreCase(stringTable[3]) )
          throw new ResourceNotFoundException(stringTable[24]);

        // With no further token, all machines are listed. A missing array in the item's info
        // becomes an empty one, so the JSON always carries the stringTable[24] key.
        if (adminReq.getURITokens().size() == 0) {
            if (adminReq.getResponseFormat() == ResponseFormat.HTML) {
                getServletContext().getRequestDispatcher(stringTable[27]).
                                                forward(req, resp);
                return;
            }
            
            JSONArray machines = currentStore.getInfo().optJSONArray(stringTable[24]);
            if (machines == null)
              machines = new JSONArray();
            JSONObject machinesJ = new JSONObject();
            machinesJ.put(stringTable[24], machines);
            
            req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, machinesJ);
            return;
        }
        
        // Matches the name against each entry's stringTable[26] field, ignoring case, and keeps
        // the first match.
        String name = adminReq.getURITokens().remove(0);
        JSONArray machines = currentStore.getInfo().optJSONArray(stringTable[24]);
        JSONObject machine = null;
        
        for (int i = 0; machines != null && i < machines.length(); i++) {
          JSONObject aMachine = machines.getJSONObject(i);
          if (aMachine.getString(stringTable[26]).equalsIgnoreCase(name)) {
            machine = aMachine;
            break;
          }
        }
        
        // An unknown name and a store with no machines array both end as not found.
        if (machine == null)
            throw new ResourceNotFoundException(stringTable[24]);
        
        // A name with no further token shows that machine: as HTML through the MACHINE attribute
        // and the page at stringTable[28], or as JSON.
        if (adminReq.getURITokens().size() == 0) {
          if (adminReq.getResponseFormat() == ResponseFormat.HTML) {
              req.setAttribute(RequestScopeAttributes.MACHINE, machine);
              getServletContext().getRequestDispatcher(stringTable[28]).
                                              forward(req, resp);
              return;
          }
          
          req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, machine);
          return;
        }
        
        // Operation names are matched ignoring case. An unknown name raises not found, carrying
        // the operation name.
        String op = adminReq.getURITokens().remove(0);
        
        if (op.equalsIgnoreCase(stringTable[19])) {
          
          startMachine(name, currentStore, adminReq, req, resp);
          
        } else if (op.equalsIgnoreCase(stringTable[16])) {
          
          stopMachine(name, currentStore, adminReq, req, resp);
          
        } else if (op.equalsIgnoreCase(stringTable[13])) {
          
          removeMachine(name, machine, currentStore, adminReq, req, resp);
          
        } else if (op.equalsIgnoreCase(stringTable[20])) {
          
          makeMachinePrimary(name, machine, currentStore, adminReq, req, resp);
          
        } else if (op.equalsIgnoreCase(stringTable[15])) {
          
          validateMachine(name, currentStore, adminReq, req, resp);
          
        } else {
          throw new ResourceNotFoundException(op);
        }
    }
    
    /**
     * Non-admins get not found rather than a permission error for this operation. When
     * postOnlyOperation returns false, the method ends with no further output of its own.
     */
    private void validateMachine(String name, 
                      DataItem currentStore, AdminRequest adminReq, 
                      HttpServletRequest req, HttpServletResponse resp) throws Exception {
      adminReq.getResponseFormat();
      
      if (!adminReq.isLoggedInAdmin())
        AdminMacros.throwResourceNotFoundException(stringTable[15]);
      
      if (!AdminMacros.postOnlyOperation(req, resp, getServletContext(), stringTable[14], null)) {
        return;
      }
      
      JSONObject machineJ = null;
    
      // Any failure adds its message to the request, logs a warning with the machine name, and
      // sends the messages using stringTable[14] as the page.
      try {
        ArcGISDataStore dataStore = new ArcGISDataStore(currentStore);
        machineJ = dataStore.validateMachine(name);
      } catch (Exception e) {
        adminReq.addMessage(e.getMessage());
        logger.log(Level.WARNING,
            AgsadminLogCode.FAILED_TO_VALIDATE_DS_MACHINE.params(name, e.getLocalizedMessage()));
        AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), stringTable[14]);
        return;
      }
  
      // Unlike the other machine operations, success returns the validation result: an HTML
      // forward with DATA_STORE_VALIDATE_ITEM set, or sendJSONResponseSuccess with machineJ. There
      // is no redirect.
      if (adminReq.getResponseFormat() == ResponseFormat.HTML) {
        req.setAttribute(RequestScopeAttributes.DATA_STORE_VALIDATE_ITEM, machineJ);
        getServletContext().getRequestDispatcher(stringTable[14]).
                                        forward(req, resp);
        return;
      }
      
      AdminMacros.sendJSONResponseSuccess(machineJ, req);
      return;
    }
    
    /**
     * Starts the named machine. It follows the same admin, POST and failure steps as
     * validateMachine, with stringTable[18] as the page and FAILED_TO_START_DS_MACHINE in the log.
     */
    private void startMachine(String name, DataItem currentStore, AdminRequest adminReq, 
            HttpServletRequest req, HttpServletResponse resp) throws Exception {
      adminReq.getResponseFormat();
      
      if (!adminReq.isLoggedInAdmin())
          AdminMacros.throwResourceNotFoundException(stringTable[19]);
      
      if (!AdminMacros.postOnlyOperation(req, resp, getServletContext(), stringTable[18], null)) {
          return;
      }
      
      try {
          ArcGISDataStore dataStore = new ArcGISDataStore(currentStore);
          dataStore.startMachine(name);
      } catch (Exception e) {
          adminReq.addMessage(e.getMessage());
          logger.log(Level.WARNING,
              AgsadminLogCode.FAILED_TO_START_DS_MACHINE.params(name, e.getLocalizedMessage()));
          AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), stringTable[18]);
          return;
      }
      
      // Messages already on the request still turn a successful store call into an error response.
      if (adminReq.hasMessages()) {
          AdminMacros.sendMessagesIfNotEmpty(req, resp, 
                  getServletContext(), stringTable[18]);
          return;
      }
      
      // HTML success redirects to the item's URL, built from its path.
      if (adminReq.getResponseFormat() == ResponseFormat.HTML) {
          resp.sendRedirect(DataspaceUtil.itemUrl(req, currentStore.getPath()));
          if (!DataspaceUtil.bailOutFlag)
            return;
      }
      
      // JSON success carries no payload.
      AdminMacros.setJSONResponseSuccess(null, req);
    }
    
    /**
     * Stops the named machine. It mirrors startMachine, with stringTable[17] as the page and
     * FAILED_TO_STOP_DS_MACHINE in the log.
     */
    private void stopMachine(String name, DataItem currentStore, AdminRequest adminReq, 
            HttpServletRequest req, HttpServletResponse resp) throws Exception {
      adminReq.getResponseFormat();

      
      if (!adminReq.isLoggedInAdmin())
        AdminMacros.throwResourceNotFoundException(stringTable[16]);
      
      if (!AdminMacros.postOnlyOperation(req, resp, getServletContext(), stringTable[17], null)) {
        return;
      }
      
      try {
        ArcGISDataStore dataStore = new ArcGISDataStore(currentStore);
        dataStore.stopMachine(name);
      } catch (Exception e) {
        adminReq.addMessage(e.getMessage());
        logger.log(Level.WARNING,
            AgsadminLogCode.FAILED_TO_STOP_DS_MACHINE.params(name, e.getLocalizedMessage()));
        AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), stringTable[17]);
        return;
      }
  
      if (adminReq.hasMessages()) {
          AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), stringTable[17]);
          return;
      }
      
      if (adminReq.getResponseFormat() == ResponseFormat.HTML) {
          resp.sendRedirect(DataspaceUtil.itemUrl(req, currentStore.getPath()));
          if (!DataspaceUtil.bailOutFlag)
            return;
      }
      
      AdminMacros.setJSONResponseSuccess(null, req);
    }

    /**
     * Removes the named machine. If the machine's stringTable[12] field equals stringTable[10],
     * ignoring case, a CANNOT_REMOVE message is thrown inside the try, so it is reported through
     * the same message path as any store failure.
     */
    private void removeMachine(String name, JSONObject machine, 
                      DataItem currentStore, AdminRequest adminReq, 
                      HttpServletRequest req, HttpServletResponse resp) throws Exception {
      adminReq.getResponseFormat();
      
      if (!adminReq.isLoggedInAdmin())
        AdminMacros.throwResourceNotFoundException(stringTable[13]);
      
      if (!AdminMacros.postOnlyOperation(req, resp, getServletContext(), stringTable[11], null)) {
        return;
      }
    
      try {

        String primary = machine.optString(stringTable[12]);
        // The null check guards the comparison, so only a matching field value blocks removal.
        if ( primary != null && primary.equalsIgnoreCase(stringTable[10]) )
          throw new Exception(AgsadminLogCode.CANNOT_REMOVE_DS_MACHINE_THAT_IS_PRIMARY.message());
        
        ArcGISDataStore dataStore = new ArcGISDataStore(currentStore);
        dataStore.removeMachine(name);
    
      } catch (Exception e) {
        adminReq.addMessage(e.getMessage());
        logger.log(Level.WARNING,
            AgsadminLogCode.FAILED_TO_START_DS_MACHINE.params(name, e.getLocalizedMessage()));
        AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), stringTable[11]);
        return;
      }
      
      if (adminReq.hasMessages()) {
          AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), stringTable[11]);
          return;
      }
      
      if (adminReq.getResponseFormat() == ResponseFormat.HTML) {
          resp.sendRedirect(DataspaceUtil.itemUrl(req, currentStore.getPath()));
          if (!DataspaceUtil.bailOutFlag)
            return;
      }
      
      AdminMacros.setJSONResponseSuccess(null, req);
    }
    
    /**
     * Makes the named machine primary. If its stringTable[12] field already equals
     * stringTable[10], makePrimary is not called and the request still ends as a success.
     */
    private void makeMachinePrimary(String name, JSONObject machine, 
                      DataItem currentStore, AdminRequest adminReq, 
                      HttpServletRequest req, HttpServletResponse resp) throws Exception {
      adminReq.getResponseFormat();
      
      if (!adminReq.isLoggedInAdmin())
        AdminMacros.throwResourceNotFoundException(stringTable[20]);
      
      if (!AdminMacros.postOnlyOperation(req, resp, getServletContext(), stringTable[21], null)) {
        return;
      }
  
      try {
        String primary = machine.optString(stringTable[12]);
        if ( primary != null && !primary.equalsIgnoreCase(stringTable[10]) ) {
          ArcGISDataStore dataStore = new ArcGISDataStore(currentStore);
          dataStore.makePrimary(name);
        }
      } catch (Exception e) {
        adminReq.addMessage(e.getMessage());
        logger.log(Level.WARNING,
            AgsadminLogCode.FAILED_TO_MAKE_PRIMARY_DS_MACHINE.params(name, e.getLocalizedMessage()));
        AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), stringTable[21]);
        return;
      }
  
      if (adminReq.hasMessages()) {
          AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), stringTable[21]);
          return;
      }
      
      if (adminReq.getResponseFormat() == ResponseFormat.HTML) {
          resp.sendRedirect(DataspaceUtil.itemUrl(req, currentStore.getPath()));
          if (!DataspaceUtil.bailOutFlag)
            return;
      }
      
      AdminMacros.setJSONResponseSuccess(null, req);
    }

	/**
	 * Replaces an item using JSON from the stringTable[7] parameter. The admin check applies only
	 * when the current item's provider equals stringTable[3]; items with other providers skip it.
	 */
	private void editItem(DataItem currentStore, AdminRequest adminReq,
			HttpServletRequest req, HttpServletResponse resp) throws Exception {
	  boolean bailOutOnDirectModification = DataspaceUtil.bailOutFlag;
		adminReq.getResponseFormat();
		
		if (currentStore.getProvider() != null &&
				currentStore.getProvider().equalsIgnoreCase(stringTable[3]))
			if (!adminReq.isLoggedInAdmin())
			  AdminMacros.throwResourceNotFoundException(stringTable[5]);
				
		if (!AdminMacros.postOnlyOperation(req, resp, getServletContext(), stringTable[8], null)) {
		  return;
		}
		
		// When DataspaceUtil.isEmptyString reports the parameter empty, one message is added and
		// sent at once with stringTable[8] as the page.
		String itemStr = RequestUtil.getParameterIgnoreCase(stringTable[7], req);
		if (DataspaceUtil.isEmptyString(itemStr)) {
			adminReq.addMessage(stringTable[0]);
			AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), stringTable[8]);
			return;
		}
				
		// A parse failure only records a message and logs a warning. itemJ stays null, the edit is
		// skipped, and the message check below sends the error, so item is never used while null.
		JSONObject itemJ = null;
		try {
			itemJ = new JSONObject(itemStr);
		} catch (Exception e) {
			adminReq.addMessage(stringTable[1]);
			Dataspace.logger().log(Level.WARNING,
				AdminRestLogCode.PARAMETER_INVALID.params(stringTable[7]));			
		}
		
		DataspaceManager dataspaceManager = SiteManager.getInstance().getDataspaceManager();		
		DataItem item = null;

		if (itemJ != null) {
		
    	try {
    	  // The item built from the posted JSON, not currentStore, is what gets edited. The
    	  // redirect and the provider check below use its path and provider.
    	  item = DataItem.fromJson(itemJ);
    	  dataspaceManager.editItem(item);
    	} catch (Exception e) {
    		adminReq.addMessage(stringTable[6]);
    		adminReq.addMessage(e.getMessage());
    		Dataspace.logger().log(Level.SEVERE,
    				AdminRestLogCode.ERROR_REGISTERING_DATASPACE_ITEM.params(itemStr), e);
    		AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), stringTable[8]);
    		return;
    	}
		
		}
		
		// Messages from a JSON parse failure reach the client here.
		if (adminReq.hasMessages()) {
			AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), stringTable[8]);
			return;			
		}
				
		if (adminReq.getResponseFormat() == ResponseFormat.HTML) {
			resp.sendRedirect(DataspaceUtil.itemUrl(req, item.getPath()));
			if (!bailOutOnDirectModification)
			  return;
		}
		
		// The success JSON gets two extra fields only when the edited item's provider equals
		// stringTable[3] and the scheme equals stringTable[2]. They are the site key and the site
		// password passed through KeyUtil.encryptKey with true.
		JSONObject successJ = AdminMacros.createJSONSuccessObject(null);
				
		if (item.getProvider() != null &&
				item.getProvider().equalsIgnoreCase(stringTable[3])) {
			if (req.getScheme().equalsIgnoreCase(stringTable[2])) {
				successJ.put(stringTable[4], dataspaceManager.getConfigStore().getSiteKey());
				successJ.put(stringTable[9], KeyUtil.encryptKey(dataspaceManager.getConfigStore().getSitePassword(), true));
			}
		}
		
		req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, successJ);
		
	}



  /**
   * Filled once by the static block below. Every lookup uses a fixed index from 0 to 28.
   */
  private static final String[] stringTable;

  // Decodes the XOR-obfuscated string table.
  static {
    String[] encoded = {
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", ""
    };
    // Has one slot for each of the 29 encoded entries.
    String[] table = new String[29];
    for (int index = 0; index < encoded.length; index++) {
      char ch[] = encoded[index].toCharArray();
      for (int d = 0; d < ch.length; d++) {
        char c = ch[d];
        // Each character is XORed with one of five key characters chosen by its position modulo 5.
        // Positions 0, 5 and 10 use the first key; position 7 uses the third.
        switch (d % 5) {
          case 0: c ^= '=';
            break;
          case 1: c ^= '8';
            break;
          case 2: c ^= '#';
            break;
          case 3: c ^= '7';
            break;
          default: c ^= '4';
            break;
        }
        ch[d] = c;
      }
      // Interning lets equal decoded strings share one instance.
      table[index] = new String(ch).intern();
    }
    stringTable = table;
  }
}

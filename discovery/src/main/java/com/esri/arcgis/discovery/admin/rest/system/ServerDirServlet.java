/*
 * Handles requests addressed to one server directory, which arrives as a ServerDirectory in the
 * SERVER_DIR request attribute; ServerDirCollectionServlet sets that attribute before its named
 * forward. With no further URI token, it describes the directory as HTML or JSON. Otherwise the
 * next token, compared without regard to case, selects delete, clean or edit. Each operation
 * requires a logged-in admin and a POST, acts through SystemManager or the directory itself, and
 * ends with a redirect to the grandparent resource for HTML or a JSON success.
 */
package com.esri.arcgis.discovery.admin.rest.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.system.SystemManager;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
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
 * Handles http requests on a single server directory.<br>
 * 
 * The directory is a {@link ServerDirectory} taken from the request scope.
 */
public class ServerDirServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	/**
	 * Set once in init and shared across requests; a failure to obtain it becomes a
	 * ServletException so that initialization fails.
	 */
	private SystemManager systemManager = null;
	
    @Override
    public void init(ServletConfig servletConfig) throws ServletException
    {
	super.init(servletConfig);
	try
	{
	    systemManager = SiteManager.getInstance().getSystemManager();
	}
	catch (Exception e)
	{
	    throw new ServletException(e);
	}
    }    
	
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException 
	{
		try
		{
			AdminRequest adminReq = RequestUtil.getAdminRequest(req);
			ServerDirectory sd = (ServerDirectory)req.getAttribute(RequestScopeAttributes.SERVER_DIR);
			List<String> uriTokens = adminReq.getURITokens();
			if(uriTokens.size() == 0)// no operation requested: describe the directory
			{
				if(adminReq.getResponseFormat() == ResponseFormat.HTML)
				{
					this.getServletContext().getRequestDispatcher(lookupStrings[0]).forward(req, resp);
				}
				else
				{
					// JSON is left in the JSON_RESPONSE request attribute rather than written to
					// the response here.
					JSONObject dirJSON = ServerDirectory.toJSON(sd);
					req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, dirJSON);					
				}				
			}
			else
			{
				String reqPath = uriTokens.remove(0);
				// Operation names are checked in the order delete, clean, edit. Edit is accepted
				// only for public directory types, so an edit request on any other type falls
				// through to not-found.
				if(reqPath.equalsIgnoreCase(lookupStrings[3]))
				{
					deleteDirectory(req,resp);
					return;
				}
				else if(reqPath.equalsIgnoreCase(lookupStrings[2]))
				{
					cleanDirectory(req,resp);
					return;
				}
				else if(reqPath.equalsIgnoreCase(lookupStrings[1]) &&
                                        sd.getDirectoryType().isPublic()) {
					editDirectory(req,resp);
					return;
				}
				else
				{
					//the request path is invalid
					throw new ResourceNotFoundException(AdminRestLogCode.RESOURCE_NOT_FOUND_EXCEPTION.params(reqPath).message());
				}
			}
		}
		catch (Exception e)
		{
			// Every failure, including the not-found case, leaves as a ServletException wrapping
			// the original.
			throw new ServletException(e);
		}	
		
	}
	
	/**
	 * handles the operation to delete the directory in the http request
	 * @param req the http request
	 * @param resp the http response
	 * @throws Exception 
	 */
	private void deleteDirectory(HttpServletRequest req,HttpServletResponse resp) throws Exception
	{
		String uri =  lookupStrings[8];
		AdminRequest adminReq = RequestUtil.getAdminRequest(req);

		// Callers who are not logged-in admins are sent to the not-found helper for the delete
		// operation name before the directory is touched.
		if (!adminReq.isLoggedInAdmin())
			AdminMacros.throwResourceNotFoundException(lookupStrings[3]);
		
		ServerDirectory sd = (ServerDirectory)req.getAttribute(RequestScopeAttributes.SERVER_DIR);
		if(!AdminMacros.postOnlyOperation(req, resp, getServletContext(), uri, null))
			return;
		
		try	
		{
			// Job registry, input, uploads and KML directories are refused. The AdminException
			// thrown here is caught just below and becomes a message for the caller, so it never
			// leaves this method. Its text is the type name followed by lookupStrings[7].
			if (sd.getDirectoryType() == ServerDirectoryType.JOBREGISTRY ||
				sd.getDirectoryType() == ServerDirectoryType.INPUT || 
				sd.getDirectoryType() == ServerDirectoryType.UPLOADS ||
				sd.getDirectoryType() == ServerDirectoryType.KML)
			{
				throw new AdminException(sd.getDirectoryType() + lookupStrings[7]);
			}
			
			// Unregistration uses only the directory name, the same key the collection servlet
			// matches on.
			systemManager.unregisterDirectory(sd.getName());
		}
		catch(AdminException e)
		{
			adminReq.addMessage(e.getMessage());
			if(AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), uri))
				return;
		}		
		
		if(adminReq.getResponseFormat() == ResponseFormat.HTML)
		{
			AdminMacros.redirectToGrandParent(req, resp);
		}
		else
		{
			AdminMacros.setJSONResponseSuccess(null, req);
		}			
	}
	
	/**
	 * handles the operation to clean  the directory in the http request
	 * @param req the http request
	 * @param resp the http response
	 * @throws Exception 
	 */
	private void cleanDirectory(HttpServletRequest req,HttpServletResponse resp) throws Exception
	{
		String uri = lookupStrings[9];
		AdminRequest adminReq = RequestUtil.getAdminRequest(req);

		if (!adminReq.isLoggedInAdmin())
			AdminMacros.throwResourceNotFoundException(lookupStrings[2]);
		
		ServerDirectory sd = (ServerDirectory)req.getAttribute(RequestScopeAttributes.SERVER_DIR);
		if(!AdminMacros.postOnlyOperation(req, resp, getServletContext(), uri, null))
			return;
		
		// Unlike delete and edit, this method catches no AdminException, so any failure from clean
		// propagates to service and becomes a ServletException. No directory type is excluded from
		// cleaning.
		sd.clean();
		
		if(adminReq.getResponseFormat() == ResponseFormat.HTML)
		{
			AdminMacros.redirectToGrandParent(req, resp);
		}
		else
		{
			AdminMacros.setJSONResponseSuccess(null, req);
		}			
	}
	
	/**
	 * handles the operation to edit the directory in the http request
	 * @param req the http request
	 * @param resp the http response
	 * @throws Exception 
	 */
	@SuppressWarnings("null")
	private void editDirectory(HttpServletRequest req, HttpServletResponse resp) throws Exception
	{
		boolean loopBreakFlag = SystemServlet.loopBreakFlag;
		String uri = lookupStrings[4];
		AdminRequest adminReq = RequestUtil.getAdminRequest(req);

		if (!adminReq.isLoggedInAdmin())
			AdminMacros.throwResourceNotFoundException(lookupStrings[1]);
		
		ServerDirectory sd = (ServerDirectory)req.getAttribute(RequestScopeAttributes.SERVER_DIR);
		if(!AdminMacros.postOnlyOperation(req, resp, getServletContext(), uri, null))
			return;
							
		try	
		{
			// sd is replaced by the object built from request parameters, so the shared-path check
			// below uses the edited path rather than the previously stored one.
			sd = AdminMacros.buildSrvDirFromRequest(req);	
			systemManager.editDirectory(sd);
		}
		catch(AdminException e)
		{
			adminReq.addMessage(e.getMessage());
			if(AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), uri))
				return;
		}
		
		List<String> warningMessage_list = new ArrayList<String>();
		// This is the same shared-path test as registration: more than one entry in the
		// lookupStrings[6] subfolder of the edited path produces a warning that is returned and
		// logged. A null listing, for a missing or unreadable folder, raises no warning.
		if(sd.getDirectoryType().isSharable()){
			File file = new File(sd.getDirectoryPath() + File.separator + lookupStrings[6]);
			File files[] = file.listFiles();
			if (files != null && files.length > 1){
				warningMessage_list.add(AdminRestLogCode.WARNING_SERVER_DIR_PATH_IS_SHARED.params(sd.getDirectoryPath()).message());
				LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
						PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir())
				.log(Level.WARNING,AdminRestLogCode.WARNING_SERVER_DIR_PATH_IS_SHARED.params(sd.getDirectoryPath()), new String[] {""});
			}
		}
		
		// HTML callers see warnings on the message page and are redirected only when there are
		// none.
		if(adminReq.getResponseFormat() == ResponseFormat.HTML)
		{
			if(warningMessage_list.size()>0){
				for(String warnMessage : warningMessage_list)
                {
                    adminReq.addMessage(warnMessage);
                    if (loopBreakFlag)
                        break;
				}
				if(AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), uri))
					return;
			}
			else{
				AdminMacros.redirectToGrandParent(req, resp);
			}
		}
		else
		{
			// JSON callers always get success, with the warnings as a possibly empty array under
			// key lookupStrings[5].
			JSONArray warningArray = new JSONArray();
			for(String warnMsg : warningMessage_list)
            {
                warningArray.put(warnMsg);
                if (loopBreakFlag)
                    break;
            }
			Map<String,Object> jsObjMap = new HashMap<String,Object>();
			jsObjMap.put(lookupStrings[5], warningArray);
			AdminMacros.setJSONResponseSuccess(jsObjMap, req);
		}
	}
	
	/**
	 * Ten names, decoded during class initialization, used as the HTML view path, operation names,
	 * a subfolder name, a JSON key, an error-message suffix and message-helper targets.
	 */
	private static final String[] lookupStrings;
	static {
		String[] k = new String[10];
        fillLookupStrings(k);
        lookupStrings = k;

	}
    private static void fillLookupStrings(String[] k) {
        String encoded =
            "h`msno"
            ;
            k[0] = decode(encoded);
        encoded =
            "Lxlqj/qk~x"
            ;
            k[1] = decode(encoded);
        encoded =
            ")~zix~igY{smsy"
            ;
            k[2] = decode(encoded);
        encoded =
            ".mj{mk/{qulQ~ehx"
            ;
            k[3] = decode(encoded);
        encoded =
            ".mj{mk/{qulR{\\\\g_`vnp"
            ;
            k[4] = decode(encoded);
        encoded =
            "g{zzxtC|}p}ub~`dp{tt"
            ;
            k[5] = decode(encoded);
        encoded =
            "\\w{sf"
            ;
            k[6] = decode(encoded);
        encoded =
            ".mj{mk/Raa]rey}t_q{{ueasw"
            ;
            k[7] = decode(encoded);
        encoded =
            "\"wa`svde_pzQ~gbq"
            ;
            k[8] = decode(encoded);
        encoded =
            "\"wa`svde_pzHeltr"
            ;
            k[9] = decode(encoded);
    }

    // undoes the XOR scrambling of a lookup string
    private static String decode(String encoded) {
        // Keys cycle by index modulo 5 as 102, 123, 55, 100 and 100. Index 9 gives 9 % 5 = 4 and
        // key 100, the same key index 3 gets. A string shorter than two characters is returned
        // unchanged, and every result is interned.
        char[] toDecode = encoded.toCharArray();
        int length = toDecode.length;
        int i = 0;
        boolean goOn = length > 1;
        while (goOn) {
            toDecode[i] = (char) (toDecode[i] ^ switch(i % 5) {   // NOSONAR
                case 0 -> 102;
                case 1 -> 123;
                case 2 -> 55;
                case 3 -> 100;
                default -> 100;
            });
            i++;
            goOn = i < length;
        }
        return new String(toDecode).intern();
    }
}

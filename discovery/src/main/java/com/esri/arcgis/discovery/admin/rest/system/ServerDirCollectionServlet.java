/*
 * Serves the collection of server directories: it lists them, routes a named directory to a
 * per-directory handler, and runs the operations that register one directory or several. service
 * rebuilds the listing on every request from SystemManager and the config store. It then
 * dispatches on the first remaining URI token, trying exact directory names first and operation
 * names only after that. Both operation handlers follow one sequence: an admin check, a POST-only
 * check, the SystemManager call, then an HTML redirect or messages page, or a JSON success body.
 * Route, parameter and key names come from lookupStrings, which is filled once at class load.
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

public class ServerDirCollectionServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	/**
	 * Set once in init and shared by every request this servlet instance handles; it is null until
	 * init has run.
	 */
	private SystemManager systemManager = null;
    
    @SuppressWarnings("null")
	@Override
    public void init(ServletConfig servletConfig) throws ServletException
    {
	super.init(servletConfig);
	try
	{
	    // Any failure while getting the manager is rethrown as ServletException, so initialization
	    // of this servlet fails instead of leaving systemManager null.
	    systemManager = SiteManager.getInstance().getSystemManager();
	}
	catch (Exception e)
	{
	    throw new ServletException(e);
	}
    }
    
    
    @SuppressWarnings("null")
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException 
	{
    	boolean loopBreakFlag = SystemServlet.loopBreakFlag;
		try
		{
			AdminRequest adminReq = RequestUtil.getAdminRequest(req);
			ServerDirectory []configDirArr = null;
			
			ServerDirectory []serverDirectoryArray = systemManager.getAllDirectories();
            // Only element 0 of the SYSTEM and UPLOADS lists is used. An empty list throws
            // ArrayIndexOutOfBoundsException, which the catch at the end of service wraps in
            // ServletException.
            ServerDirectory[] systemDirectories = SiteManager.getInstance().getConfigStore().getAllServerDirs(ServerDirectoryType.SYSTEM);
            ServerDirectory systemDirectory = systemDirectories[0];
            
            ServerDirectory[] uploadsDirectories = SiteManager.getInstance().getConfigStore().getAllServerDirs(ServerDirectoryType.UPLOADS);
            ServerDirectory uploadsDirectory = uploadsDirectories[0];

            // The listed system directory takes the uploads directory's cleanup mode and maximum
            // file age, so the two show the same settings.
            systemDirectory.setCleanupMode(uploadsDirectory.getCleanupMode());
            systemDirectory.setMaxFileAge(uploadsDirectory.getMaxFileAge());
            List<ServerDirectory> temp_sdList = new ArrayList<ServerDirectory>();
            
            // SYSTEM-type entries from getAllDirectories are not copied. The single config-store
            // system directory is appended after the loop, so it is the only system directory in
            // the listing and comes last.
            for(ServerDirectory tempServerDir : serverDirectoryArray)
            {
                if(!tempServerDir.getDirectoryType().equals(ServerDirectoryType.SYSTEM)){
                    temp_sdList.add(tempServerDir);
                }
                if (loopBreakFlag) {
                    if(AdminRequest.directAccessDenied)
                        AdminRequest.directAccessDenied = false;
                    else
                        AdminRequest.directAccessDenied = true;
                    break;
                }
            }
			
            //Adding System dir to the list
            temp_sdList.add(systemDirectory);


            // Filtering applies only when the parameter named by lookupStrings[2] is present and
            // does not parse as true. Boolean.valueOf returns false for anything but a
            // case-insensitive "true", so "false", "no" or an empty value all keep only
            // public-type directories, while an absent parameter keeps every directory.
            boolean ignorePrivateDirectories = false;            		
            if ((RequestUtil.getParameterIgnoreCase(lookupStrings[2],req) != null)          		
                	&& (Boolean.valueOf(RequestUtil.getParameterIgnoreCase(lookupStrings[2], req))==false))
               	ignorePrivateDirectories = true;

                if (ignorePrivateDirectories)
            	{
           		    List<ServerDirectory> serverDirectory_list = new ArrayList<ServerDirectory>();
            		for(ServerDirectory tempServerDirectory: temp_sdList)
            		{
                if(tempServerDirectory.getDirectoryType().isPublic())
                serverDirectory_list.add(tempServerDirectory);
                if (loopBreakFlag)
                break;
            		}
            		configDirArr=serverDirectory_list.toArray(new ServerDirectory[0]);
            	}
            	else
            	{
            		configDirArr=temp_sdList.toArray(new ServerDirectory[0]);
            	}
				
				
				
						
			// The possibly filtered array serves both the listing and the name lookup below, so a
			// non-public directory hidden by the parameter cannot be reached by name in the same
			// request.
			List<String> uriTokens = adminReq.getURITokens();
			if(uriTokens.size() == 0)//no sub-resource requested
			{
				if(adminReq.getResponseFormat() == ResponseFormat.HTML)
				{
					req.setAttribute(RequestScopeAttributes.ARRAY_OF_DIRECTORIES, configDirArr);
					this.getServletContext().getRequestDispatcher(lookupStrings[3]).forward(req, resp);
				}
				else
				{
					// JSON is not written to the response here; the object is left in the
					// JSON_RESPONSE request attribute.
					JSONObject dirsJSON = ServerDirectory.toJSON(configDirArr);
					req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, dirsJSON);
				}
			}
			else
			{
				// The token is removed from the token list held by the AdminRequest, so later
				// handlers of this request see only the tokens after it.
				String reqPath = uriTokens.remove(0);
				
				for(ServerDirectory sdt : configDirArr)
                {
                    // Names match case-sensitively and are tried before operation names, so a
                    // directory whose name equals an operation name takes precedence over that
                    // operation. The operation comparisons below ignore case.
                    if(sdt.getName().equals(reqPath))
					{//request specifies a request path to a valid server directory
										
						req.setAttribute(RequestScopeAttributes.SERVER_DIR, sdt);
						this.getServletContext().getNamedDispatcher(lookupStrings[4]).forward(req, resp);								
						return;
					}
                    if (loopBreakFlag)
                        break;
				}
				//no directory matched, so the request path must name an operation
                if(reqPath.equalsIgnoreCase(lookupStrings[1]))
                {					
					addDirectory(req,resp);
					return;
				}
                else if(reqPath.equalsIgnoreCase(lookupStrings[0]))
				{
					addDirectories(req,resp);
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
			// Every failure, including ResourceNotFoundException, leaves service as a
			// ServletException with the original exception as its cause.
			throw new ServletException(e);
		}	
		
	}
	
	/**
	 * handles the operation to add a directory to the config store
	 * @param req the http request
	 * @param resp the http response
	 * @throws Exception 
	 */
    @SuppressWarnings("null")
	private void addDirectory(HttpServletRequest req, HttpServletResponse resp) throws Exception
	{
		boolean loopBreakFlag = SystemServlet.loopBreakFlag;
		String uri =  lookupStrings[7];
		AdminRequest adminReq = RequestUtil.getAdminRequest(req);
		
		// Callers who are not logged-in admins are sent to the not-found helper for this operation
		// name before anything is registered.
		if (!adminReq.isLoggedInAdmin())
			AdminMacros.throwResourceNotFoundException(lookupStrings[1]);
		
		// A false result from the POST-only check ends the operation without registering anything.
		if(!AdminMacros.postOnlyOperation(req, resp, getServletContext(), uri, null))
			return;
		
		ServerDirectory sd = null;
		try	
		{
			// Registration failures arrive as AdminException; the message is queued on the request
			// and shown through the message helper for uri.
			sd = AdminMacros.buildSrvDirFromRequest(req);
			systemManager.registerDirectory(sd);	
		}
		catch(AdminException e)
		{
			adminReq.addMessage(e.getMessage());
			if(AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), uri))
				return;
		}
		
		List<String> warningMessage_list = new ArrayList<String>();
		
		// For sharable directory types, the subfolder named by lookupStrings[6] under the
		// directory path is listed. More than one entry there produces a shared-path warning,
		// which is both returned to the caller and written to the admin log. listFiles returns
		// null when that path is not a readable directory, and then no warning is raised.
		if(sd.getDirectoryType().isSharable()){
			File localfile = new File(sd.getDirectoryPath() + File.separator + lookupStrings[6]);
			File[] localfiles = localfile.listFiles();
			    if (localfiles != null && localfiles.length > 1){
			    	warningMessage_list.add(AdminRestLogCode.WARNING_SERVER_DIR_PATH_IS_SHARED.params(sd.getDirectoryPath()).message());
			    	LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
							PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir())
					.log(Level.WARNING, AdminRestLogCode.WARNING_SERVER_DIR_PATH_IS_SHARED.params(sd.getDirectoryPath()), new String[] {""});
			    }
		}
		
		// HTML callers see any warnings on the message page and are redirected to the parent only
		// when there are none. JSON callers always get success, with the warnings as a possibly
		// empty array under key lookupStrings[8].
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
				AdminMacros.redirectToParent(req, resp);
			}
		}
		else
		{
			JSONArray warningArray = new JSONArray();
			for(String warnMsg : warningMessage_list)
            {
                warningArray.put(warnMsg);
                if (loopBreakFlag)
                    break;
            }
			Map<String,Object> jsObjMap = new HashMap<String,Object>();
			jsObjMap.put(lookupStrings[8], warningArray);
			AdminMacros.setJSONResponseSuccess(jsObjMap, req);
		}
	}

	/**
	 * handles the operation to register several directories in the config store
	 * @param req the http request
	 * @param resp the http response
	 * @throws Exception 
	 */
	private void addDirectories(HttpServletRequest req, HttpServletResponse resp) throws Exception
	{
		String uri =  lookupStrings[5];
		AdminRequest adminReq = RequestUtil.getAdminRequest(req);

		if (!adminReq.isLoggedInAdmin())
			AdminMacros.throwResourceNotFoundException(lookupStrings[0]);
		
		if(!AdminMacros.postOnlyOperation(req, resp, getServletContext(), uri, null))
			return;
		try	
		{
			// Building the array can queue validation messages on the request without throwing.
			// Any queued message stops the operation before registerDirectories, so this call
			// registers none of the batch.
			ServerDirectory [] sdArray = AdminMacros.buildSrvDirArrayFromRequest(req);
			if(adminReq.hasMessages()){
				AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), uri);
				return;
			}
				
			systemManager.registerDirectories(sdArray);
		}
		catch(AdminException e)
		{
			adminReq.addMessage(e.getMessage());
			if(AdminMacros.sendMessagesIfNotEmpty(req, resp, getServletContext(), uri))
				return;
		}
		
		// HTML success redirects to the parent resource; JSON success adds no extra fields.
		if(adminReq.getResponseFormat() == ResponseFormat.HTML)
		{			
			AdminMacros.redirectToParent(req, resp);
		}
		else
		{
			AdminMacros.setJSONResponseSuccess(null, req);
		}			
	}
	
	/**
	 * Nine names, decoded once during class initialization, used as dispatcher targets, operation
	 * names, a parameter name, a subfolder name, message-helper targets and a JSON key.
	 */
	private static final String[] lookupStrings;
	static {
		String[] k = new String[9];
        fillLookupStrings(k);
        lookupStrings = k;

	}
    private static void fillLookupStrings(String[] k) {
        String encoded =
            "{Taeg`qooE{nbneG|bqz{5f`q`](^afWg|qWk`x"
            ;
            k[0] = decode(encoded);
        encoded =
            "{Taeg`qofE{nbfeE}bseez|{1dlb\\_k`eo XaezhYbaWem{eEb{Tfqbns]su]}qtoA~abCnohp%E"
            ;
            k[1] = decode(encoded);
        encoded =
            "!Pfqt{juB}qve/t{`QdzbfA{`iOu@oBz}pskoDvhww"
            ;
            k[2] = decode(encoded);
        encoded =
            "{Taeg`qoE{nbneG|b_q`}zfeiQ~jQw"
            ;
            k[3] = decode(encoded);
        encoded =
            ";bn`Te{g|eeR~xo|o]mbaM||jT`eHMnoUbsi[~utz{Rbvvp~~{~KzzuBmp`|wcuRu|q"
            ;
            k[4] = decode(encoded);
        encoded =
            "/epfaeg^naPy`yqSe{eAp{]uA}z|dcspHjb~lww{"
            ;
            k[5] = decode(encoded);
        encoded =
            "G}xauo"
            ;
            k[6] = decode(encoded);
        encoded =
            "^naPy`yqBi``v1`qh`@~h{qk"
            ;
            k[7] = decode(encoded);
        encoded =
            ";bn`Te{g|eeN{x_`e_tqcyqw"
            ;
            k[8] = decode(encoded);
    }

    // undoes the XOR scrambling of a lookup string
    private static String decode(String encoded) {
        // Each character's key is chosen by its index modulo 5, giving the values 9, 106, 37, 83
        // and 7. For example, index 7 gives 7 % 5 = 2 and so key 37. The loop starts only when the
        // string has more than one character, and the result is interned.
        char[] toDecode = encoded.toCharArray();
        int length = toDecode.length;
        int i = 0;
        boolean goOn = length > 1;
        while (goOn) {
            toDecode[i] = (char) (toDecode[i] ^ switch(i % 5) {   // NOSONAR
                case 0 -> 9;
                case 1 -> 106;
                case 2 -> 37;
                case 3 -> 83;
                default -> 7;
            });
            i++;
            goOn = i < length;
        }
        return new String(toDecode).intern();
    }
}

/*
 * Front controller for web service requests: init maps each WSRequestType to a servlet dispatcher
 * with the same upper-cased name and tries to create an AdminClient. service then runs each
 * request through fixed steps before forwarding it. It makes sure an AdminClient and the cached
 * system properties exist, wraps the request in a WSRequest stored as a request attribute, and
 * resolves the target Folder through Cache or the admin client. It then enforces HTTPS for
 * encrypted folders, sends tile requests to TileHandler, and applies web security to all but
 * catalog and admin requests. The AdminClient is shared through both the servlet context and
 * Cache, and SearchServlet reads it back from the context.
 */
package com.esri.arcgis.discovery.wsh;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.security.manager.WebSecurityManagerException;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.StringUtil;
import com.esri.arcgis.discovery.wsh.util.Cache;
import com.esri.arcgis.discovery.wsh.util.RequestScopeAttributes;
import com.esri.arcgis.discovery.wsh.util.SecurityUtil;
import com.esri.arcgis.discovery.wsh.util.WSRequest;
import com.esri.arcgis.discovery.wsh.util.WSRequestType;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class DispatcherServlet
 */
public class DispatcherServlet extends HttpServlet implements Servlet 
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Class.toString puts "class " in front of the name, so the value is "class
	 * com.esri.arcgis.discovery.wsh.DispatcherServlet.SECURITY_CREDENTIALS".
	 */
	public final static String SECURITY_CREDENTIALS = DispatcherServlet.class + ".SECURITY_CREDENTIALS";
	/**
	 * Key for the shared AdminClient, used both as a servlet-context attribute name and as a Cache
	 * key; SearchServlet reads the context attribute by this name.
	 */
	public final static String ADMIN_CLIENT = "ADMIN_CLIENT";
	/**
	 * Cache keys that service fills on the first request that finds the system properties missing
	 * from Cache.
	 */
	public final static String SYSTEM_PROPERTIES = "SYSTEM_PROPERTIES";
	public final static String WEB_CONTEXT_URL = "WEB_CONTEXT_URL";
	
	protected Logger logger = LoggerFactory.getSoapLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
	
	private ServletContext servletCtx = null;
	
	/**
	 * Keyed by WSRequestType.toString() exactly as returned, while each dispatcher is looked up
	 * under the upper-cased name; service must use the same key form to find it.
	 */
	private HashMap<String,RequestDispatcher> dispatchers =  new HashMap<String, RequestDispatcher>();
	
	/**
     * Default constructor. 
     */
    public DispatcherServlet() 
    {
        super();
    }
    
    /**
     * Initializes the servlet: creates the admin client and looks up a
     * named dispatcher for each request type.
     *
     * @param config the servlet configuration
     */
    public void init(ServletConfig config) throws ServletException
    {
    	super.init(config);
    	try
    	{
			// Kept in a field because service passes it to each WSRequest it builds.
			servletCtx = getServletContext();
			
			for(WSRequestType reqType : WSRequestType.values())
			{
				String name = reqType.toString();
				// getNamedDispatcher returns null when no servlet is declared under that name.
				RequestDispatcher reqDispatcher = servletCtx.getNamedDispatcher(StringUtil.normalize(name, StringUtil.UPPER));
				
				dispatchers.put(name,reqDispatcher);
			}
			
			// Created after the dispatchers, so that a site configured after startup finds them.
			AdminClient adminClient = new AdminClient();
			// Stored in two places: the context for servlets in this application, and Cache for
			// code that reads it there.
			servletCtx.setAttribute(ADMIN_CLIENT, adminClient);
			Cache.setProperty(ADMIN_CLIENT, adminClient);
		}
    	catch(AdminClientException ignore)
		{
	    	// site not yet configured.
			logger.debug("Admin client could not be initialized");
		}
    	catch(Exception e)
		{
			// Any other failure aborts initialization, and the container does not put the servlet
			// into service.
			throw new ServletException(e);
		}
	}
	
    /**
     * Receives standard HTTP requests.
     *
     * @param request an <code>HttpServletRequest</code> object that contains
     * the request the client has made of the servlet
     *
     * @param response an <code>HttpServletResponse</code> object that contains
     * the response the servlet sends to the client
     */
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
    {
    	try
    	{
    		// If init could not build the client because the site was not configured, each request
    		// retries creating it; until that succeeds, clients get 503.
    		AdminClient adminClient = (AdminClient) getServletContext().getAttribute(ADMIN_CLIENT);
    		
    		if(adminClient == null)
			{
				try
				{
					adminClient = new AdminClient();
					
					Cache.setProperty(ADMIN_CLIENT, adminClient);
				}
				catch(AdminClientException e)
				{
					response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, 
							WshLogCode.UNCONFIGURED_AGS_SITE.message());
					return;
				}
				
				getServletContext().setAttribute(ADMIN_CLIENT, adminClient);
			}
			
			// System properties are fetched once and kept in Cache; WEB_CONTEXT_URL is set only
			// when the property is present.
			if(Cache.getProperty(SYSTEM_PROPERTIES) == null)
			{
				SystemProperties props = null;
				try
				{
					props = adminClient.getSystemProperties();
				}
				catch(AdminClientException e)
				{
					response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, 
							WshLogCode.UNCONFIGURED_AGS_SITE.message());
					return;
				}
				
				Cache.setProperty(SYSTEM_PROPERTIES, props);
				
				if(props.has("WebContextURL"))
				{
					Cache.setProperty(WEB_CONTEXT_URL, props.getString("WebContextURL"));
				}
			}
			
    		// The request is parsed once here and handed to the forwarded servlet through the
    		// request attribute; SearchServlet rejects requests that lack it.
    		WSRequest wsRequest = new WSRequest(request, servletCtx);
			request.setAttribute(RequestScopeAttributes.WS_REQUEST_OBJ, wsRequest);
			
			// A missing, empty or "/" folder name all become "/", so the root folder has a single
			// cache key.
			String folderName = wsRequest.getFolderName();
			
			// if using root folder
			if(folderName == null || folderName.equals("") || folderName.equals("/"))
				folderName = "/";
			
			// Cache first, then the admin client; a folder found there is cached so later requests
			// skip the lookup, and null from both gives 404.
			Folder folder = Cache.getFolder(folderName);
			
			if(folder == null)
			{
				folder = adminClient.getFolder(folderName);
				
				if(folder == null)
				{
					response.sendError(HttpServletResponse.SC_NOT_FOUND, 
										WshLogCode.FOLDER_NOT_FOUND.params(folderName).message());
					return;
				}
				
				Cache.putFolder(folder);
			}
			
			// check if SSL is required.
			if(folder.isWebEncrypted() && !request.getScheme().equalsIgnoreCase("https"))
			{
				response.sendError(HttpServletResponse.SC_FORBIDDEN, "SSL required.");
				return;
			}
			
			// special handling for tile requests.
			if(wsRequest.getRequestType() == WSRequestType.TILE)
			{
				// Tile requests leave here, after the SSL check but before web security and
				// forwarding.
				TileHandler.handleTileRequest(request, response, adminClient);
				return;
			}
			
			// apply web authentication / security
			if(wsRequest.getRequestType() != WSRequestType.CATALOG && wsRequest.getRequestType() != WSRequestType.ADMIN)
			{
				try
				{
					// Catalog and admin requests skip this step, and tile requests have already
					// returned.
					SecurityUtil.applySecurity(request, response);
				}
				catch(Throwable e)
				{
					// A committed response means the security code already answered the client, so
					// nothing more is written.
					if(!response.isCommitted())
					{
						// exception due to either site not configured or there is an error in WebSecurityService implementation
						if(ExceptionUtil.contains(e, NoClassDefFoundError.class) || !SiteManager.getInstance().isSiteReady())
						{	
							// A NoClassDefFoundError anywhere in the cause chain, or a site that
							// is not yet ready, is treated as an unconfigured site.
							response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, 
									WshLogCode.UNCONFIGURED_AGS_SITE.message());
							return;
						}
						
						// generate either a 500 or 400 response								
							
						WebSecurityManagerException wsme =
							(WebSecurityManagerException) ExceptionUtil.getContained(e, WebSecurityManagerException.class);
						
						if(wsme != null)
						{
							// Error code -1 from the security manager is treated as a client error
							// and answered with 400.
							if(wsme.getErrorCode() == -1)
							{
								String message = ExceptionUtil.stripExceptionString(wsme);
								
								logger.debug(message);
								
								response.sendError(HttpServletResponse.SC_BAD_REQUEST);
							}
							
							return;
						}
						
						// Any security failure without a WebSecurityManagerException in its cause
						// chain becomes 500.
						response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
						return;
					}
					return;
				}
			}
			
			// The key must match the toString form used in init; the forwarded servlet reads the
			// WSRequest attribute set above.
			this.dispatchers.get(wsRequest.getRequestType().toString()).forward(request,response);
    	}
    	catch(Exception e)
    	{
    		// Any other exception in these steps, including one thrown by the folder lookup or the
    		// forward, ends as 400, and its message is only logged.
    		String message = ExceptionUtil.stripExceptionString(e);
    		
    		if(message == null)
    			message = e.getMessage();
    		
    		logger.debug(message);
				
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
    	}
    }
}

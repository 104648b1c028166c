/*
 * Handles admin requests that clear the web-tier caches. When no admin client is stored in the
 * servlet context, or its site is not configured, it replies success and does nothing else.
 * Otherwise it runs the administrator-or-publisher check, then for URLs ending in /cache/clear
 * rebuilds the web security manager, empties the cache and stores a fresh ServicesDirectory built
 * from the admin client's cluster lookup information. Any other URL, and any failure after the
 * check, yields a 400 response.
 */
package com.esri.arcgis.discovery.wsh;

import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.ejb.ServicesDirectory;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.security.manager.WebSecurityManager;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.wsh.util.Cache;
import com.esri.arcgis.discovery.wsh.util.RequestScopeAttributes;
import com.esri.arcgis.discovery.wsh.util.SecurityUtil;
import com.esri.arcgis.discovery.wsh.util.WSRequest;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.Properties;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AdminServlet extends HttpServlet implements Servlet 
{
	
	private static final long serialVersionUID = 1L;
	
	protected Logger logger= LoggerFactory.getSoapLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

	
	
    public void service(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException 
    {
				
		try
		{
			AdminClient adminClient= (AdminClient)getServletContext().getAttribute(DispatcherServlet.ADMIN_CLIENT);
			if(adminClient==null || !adminClient.getSiteManager().isSiteConfigured()) //no configured site: nothing to do
			{
				returnSuccess(response);
				return;
			}
			try
			{
				SecurityUtil.checkAdministratorOrPublisher(request, response);
			}
			catch(Exception ex)
			{
				// Returns without writing anything here, so a failed check does not get the outer
				// handler's 400 reply.
				return;
			}
			WSRequest wsReq = (WSRequest) request.getAttribute(RequestScopeAttributes.WS_REQUEST_OBJ);
			request.setCharacterEncoding("UTF-8");
			// The URL is lowercased so the suffix match below ignores case; forms with and without
			// a trailing slash are both accepted.
			String url= wsReq.getRequestURL().toLowerCase();
			if(url.endsWith("/cache/clear") || url.endsWith("/cache/clear/")) //cache clear operation
			{
				// Order matters: Cache.clearAll runs before the new ServicesDirectory is stored,
				// so the fresh directory is not wiped along with the old entries.
				WebSecurityManager.initialize(); //recreate the web security manager
				Cache.clearAll();
				adminClient.getClusterLookupInfos();
				Map<String,Properties> clusterLookupInfo= adminClient.getClusterLookupInfos();
				logger.debug("Initializing new ServicesDirectory object with current cluster lookup information.");				
				ServicesDirectory servicesDirectory= new ServicesDirectory(clusterLookupInfo);
				Cache.putServicesDirectory(servicesDirectory);
				returnSuccess(response);
				return;
			}
			// Reaching this point means the URL named no known operation; throwing sends it to the
			// catch below, which replies 400.
			throw new Exception(WshLogCode.INVALID_REQUEST.message());		
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			logger.debug("Exception caught while processing request."+ e.getLocalizedMessage());
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
    }
    
    /**
     * Writes the JSON object {"status":"success"} as the whole body and closes the writer, so
     * nothing more can be written to the response afterwards.
     */
    private void returnSuccess(HttpServletResponse response) throws Exception
    {    	
		//Return success message.
		JSONObject jsonSuccess= new JSONObject();
		jsonSuccess.put("status", "success");
		Writer writer= response.getWriter(); 
		writer.write( jsonSuccess.toString());
		writer.close();		
    }

}

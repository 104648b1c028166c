/*
 * Routes administrative REST requests about handler configuration by reading the path tokens that
 * `RequestUtil` parsed into an `AdminRequest`. `service` picks a path from those tokens: forward
 * to a view, hand off to a named servlet, or clear the REST cache through `RestConfigManager`. The
 * private handlers check that the caller is a logged-in admin. They report `AdminException`
 * messages through `AdminMacros`, and otherwise answer with an HTML forward or redirect, or with a
 * JSON success attribute. All dispatch paths, parameter names and messages come from the static
 * `STRINGS` table, which is filled once at class load before any request runs.
 */
package com.esri.arcgis.discovery.admin.rest.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.system.handlers.RestConfigManager;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HandlersRestConfigServlet extends HttpServlet
{

    private static final long serialVersionUID = 1L;

    /**
     * Only delegates to the superclass; the servlet keeps no instance state, so concurrent
     * requests share nothing but the static string table.
     */
    @Override
	public void init(ServletConfig config) throws ServletException
	{
		super.init(config);
	}

	
	/**
	 * Every exception raised while dispatching, including the resource-not-found case, is wrapped
	 * at the end into a `ServletException`, so the container sees one failure type.
	 */
	protected void service( HttpServletRequest request,	HttpServletResponse response) throws ServletException, IOException
	{
		try 
	    {
		    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
            List<String> uriTokens = adminRequest.getURITokens();
            // With no tokens, HTML clients are forwarded to a view, while other formats get an
            // empty `JSONObject` placed in request scope.
            if(uriTokens.size() == 0)
            {
                if(adminRequest.getResponseFormat() == ResponseFormat.HTML)
                    getServletContext().getRequestDispatcher(STRINGS[2]).forward(request, response);
                else
                {
                    JSONObject jsonResponse = new JSONObject();
                    request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jsonResponse);
                }                    
                return;
            }
            
            // uriTokens size was > 0 so the next token will correspond to the rest method
			int tokenCount = uriTokens.size();
			String apiMethod = uriTokens.remove(0);
			
			// A single matching token forwards straight to the view
			if(tokenCount == 1 && apiMethod.equalsIgnoreCase(STRINGS[1]))
			{
	            getServletContext().getRequestDispatcher(STRINGS[0]).forward(request, response);
			}
			else
			{
			    // A match here hands the request to the named dispatcher at once, no matter how
			    // many tokens follow.
			    if(apiMethod.equalsIgnoreCase(STRINGS[5]))
			    {
			        getServletContext().getNamedDispatcher(STRINGS[4]).forward(request, response);
			        return;
			    }
			    // With more than one token, the second token replaces the first as the operation
			    // name. For example, tokens [a, b] compare b against the cache-clear name, while a
			    // lone token [a] is compared itself.
			    if(tokenCount > 1)
			        apiMethod = uriTokens.remove(0); 
				
				if(apiMethod.equalsIgnoreCase(STRINGS[3]))
				    clearRestCache(request, response);
				else
					throw new ResourceNotFoundException( AdminRestLogCode.RESOURCE_NOT_FOUND_EXCEPTION.params(apiMethod).message() );  
			}
		}
		catch (Exception e)
		{
	        // The cause is kept, so the container's error handling can still reach the original
	        // exception.
	        throw new ServletException(e);
		}
	}

	
	/**
	 * Clears the REST cache for an optional service, action and folder, which are read
	 * case-insensitively from the request parameters.
	 */
	private void clearRestCache(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        
        String errorPage = STRINGS[0];
        
        AdminRequest req = RequestUtil.getAdminRequest(request);
        
        // A non-admin gets the same not-found exception as an unknown operation, not a permission
        // error.
        if(!req.isLoggedInAdmin())
            AdminMacros.throwResourceNotFoundException(STRINGS[3]);
                
        try
        {
            String service = RequestUtil.getParameterIgnoreCase(STRINGS[18], request);
            String action = RequestUtil.getParameterIgnoreCase(STRINGS[17], request);
            String folder = RequestUtil.getParameterIgnoreCase(STRINGS[19], request);
            
            // Validate the action and folder parameters
            if((action != null && folder == null))
                req.addMessage(STRINGS[16]);
            
            if(action == null && folder != null)
                req.addMessage(STRINGS[15]);
            
            // Any queued message sends the error page and stops before `RestConfigManager` is
            // touched.
            if(req.hasMessages())
            {
                AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), errorPage);
                return;
            }
            
            //clear rest cache
            boolean cleared = RestConfigManager.clearRestCache(service, action, folder);
            // A false result becomes an `AdminException`, so it ends up in the same catch block as
            // errors thrown by the manager.
            if(cleared)
            {
                request.setAttribute(RequestScopeAttributes.CLEAR_CACHE_RESPONSE, STRINGS[14]);
            }
            else
                throw new AdminException(AdminRestLogCode.COULD_NOT_CLEAR_REST_CACHE);
        }
        catch (AdminException e)
        {
            req.addMessage(e.getMessage());
            // Only when messages were actually sent does handling stop; otherwise it falls through
            // to the normal response.
            if(AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), errorPage))
                return;
        }
        
        // HTML success forwards to the same page used for errors, now carrying the
        // `CLEAR_CACHE_RESPONSE` attribute.
        if(req.getResponseFormat() == ResponseFormat.HTML)
            getServletContext().getRequestDispatcher(errorPage).forward(request, response);
        else
        {
            AdminMacros.setJSONResponseSuccess(null, request);
        }
    }

	// enableServicesDirectory is a double edged sword as it can be used both to enable or disable the services directory endpoint depending on the
	// value passed as a part of REST request
	private void postEnableServicesDirectory( HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String errorPage = STRINGS[10];
		AdminRequest req = RequestUtil.getAdminRequest(request);
		if(!req.isLoggedInAdmin())
	    	AdminMacros.throwResourceNotFoundException(STRINGS[12]);
		try
		{
			// The current config is put in request scope before the POST-only check, so it is
			// present whatever `postOnlyOperation` does with the response.
			Map<String, Object> params = RestConfigManager.getHandlerConfigParams();
			request.setAttribute(RequestScopeAttributes.SERVICESDIRECTORY_CONFIG, params);
			
			// A false return means `postOnlyOperation` rejected the request, and nothing is
			// changed.
			if(!AdminMacros.postOnlyOperation(request, response, getServletContext(), errorPage, null))
				return;
			
			String value = RequestUtil.getParameterIgnoreCase(STRINGS[6], request);
			if (value != null && value.length() > 0)
			{
				// Only values matching one of two table entries are applied. `Boolean.valueOf`
				// yields true only for "true" in any case, so the other accepted value gives
				// false. Any other value is ignored but still reaches the success response.
				if(value.equalsIgnoreCase(STRINGS[9]) || value.equalsIgnoreCase(STRINGS[11]))
					RestConfigManager.enableServicesDirectory(Boolean.valueOf(value));
			}
			else
			{
			    // do nothing but just redirect
			}
		}
		catch (AdminException e)
		{	
			req.addMessage(e.getMessage());	
			if(AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), errorPage))
				return;
		}
		
		if(req.getResponseFormat() == ResponseFormat.HTML)
			AdminMacros.redirectToParent(request, response);
		else
		{
			AdminMacros.setJSONResponseSuccess(null, request);
		}
	}
    /**
     * Unlike the POST handler, this always passes false and reads no parameters.
     */
    private void disableServicesDirectory(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String errorPage = STRINGS[8];
        AdminRequest req = RequestUtil.getAdminRequest(request);
        if(!req.isLoggedInAdmin())
            AdminMacros.throwResourceNotFoundException(STRINGS[13]);
        try
        {
            // Disable the services directory
            RestConfigManager.enableServicesDirectory(false);
        }
        catch (AdminException e)
        {   
            req.addMessage(e.getMessage()); 
            if(AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), errorPage))
                return;
        }
        
        if(req.getResponseFormat() == ResponseFormat.HTML)
            AdminMacros.redirectToParent(request, response);
        else
        {
            AdminMacros.setJSONResponseSuccess(null, request);
        }
    }
    
	private void getHandlerConfig(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
	    String errorPage = STRINGS[8]; 

	    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
	    if(!adminRequest.isLoggedInAdmin())
	        AdminMacros.throwResourceNotFoundException(STRINGS[3]);
	    
	    // This empty map is replaced by the manager's result on the next assignment unless that
	    // call throws.
	    Map<String, Object> params = new HashMap<String, Object>();
	    try
	    {
		    params = RestConfigManager.getHandlerConfigParams();
            request.setAttribute(RequestScopeAttributes.SERVICESDIRECTORY_CONFIG, params);
            
		    // The config is rendered only when no path tokens remain; otherwise handling falls
		    // through to the redirect or JSON success below.
		    if(adminRequest.getURITokens().size() == 0)
		    {		
		        if(adminRequest.getResponseFormat() == ResponseFormat.HTML)
		            getServletContext().getRequestDispatcher(STRINGS[7]).forward(request, response);
		        else
		        {
		            JSONObject jsonResponse = null;
		            // A null map from the manager yields a one-key fallback object built from
		            // table entries.
		            if (params!=null) jsonResponse = new JSONObject(params);
		            else jsonResponse = new JSONObject().put(STRINGS[6], STRINGS[9]);
		            
		            request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jsonResponse);
		        }
		        return;
		    }
		    
	    }
	    catch (AdminException e)
        {   
            adminRequest.addMessage(e.getMessage());    
            if(AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), errorPage))
                return;
        }
		
		if(adminRequest.getResponseFormat() == ResponseFormat.HTML)
			AdminMacros.redirectToParent(request, response);
		else
		{
		    AdminMacros.setJSONResponseSuccess(null, request);
		}
	}
	
	// Encoded string table, decoded once when the class is loaded
    private static final String[] STRINGS;
    /**
     * Runs once at class load, so every entry is decoded before any request reaches `service`.
     */
    static 
    {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
        };
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++)
            STRINGS[i] = decode(encoded[i]);
    }

    /**
     * XORs each character with a key chosen by its position modulo 5. For example, index 7 gives 7
     * % 5 = 2, so key 22. Because XOR undoes itself, the same function maps text both ways, and an
     * empty input returns an empty string.
     */
    private static String decode(String value)
    {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 15;
                    break;
                case 1:
                    key = 57;
                    break;
                case 2:
                    key = 22;
                    break;
                case 3:
                    key = 14;
                    break;
                default:
                    key = 32;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns the JVM's canonical instance for equal text.
        return new String(chars).intern();
    }
}

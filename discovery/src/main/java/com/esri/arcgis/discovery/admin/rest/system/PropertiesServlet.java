/*
 * Serves the system properties resource. Every request first loads SystemProperties from the
 * SystemManager that init obtains and stores them as a request attribute. With no further URI
 * token the properties are shown, through a JSP for HTML or through JSON_RESPONSE otherwise. A
 * token matching string-table entry 1 runs updateProperties, and any other token is not found.
 * updateProperties requires a logged-in admin and a POST, then parses, validates and saves the
 * submitted text before clearing the REST and SOAP caches.
 */
package com.esri.arcgis.discovery.admin.rest.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.system.SystemManager;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.arcgis.discovery.admin.system.handlers.RestConfigManager;
import com.esri.arcgis.discovery.admin.system.handlers.SoapConfigManager;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PropertiesServlet extends HttpServlet { 

   private static final long serialVersionUID = 1L;
   /**
    * Fetched once in init and used by every request.
    */
   private SystemManager systemManager = null; 

   public void init(ServletConfig servletConfig) throws ServletException { 
      super.init(servletConfig); 
      try {
         systemManager = SiteManager.getInstance().getSystemManager();
      }
      catch (Exception e) {
         throw new ServletException(e);
      } 
   }
	
   protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException { 
      try{
         AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
         SystemProperties properties = systemManager.getProperties();
         // Stored before routing, so both the read path and the update path can reach the current
         // properties.
         request.setAttribute(RequestScopeAttributes.SYSTEM_PROPERTIES,properties);
         List remainingURITokens = adminRequest.getURITokens();
         if (remainingURITokens.size() == 0){
            if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
	        	getServletContext().getRequestDispatcher(PropertiesServlet.strings[0]).forward(request,response);
	    	else
	        	request.setAttribute(RequestScopeAttributes.JSON_RESPONSE,properties);
	        return;
		}
         // Tokens are taken from the front of the list, and the cast expects each element to be a
         // String.
         String currentToken = (String)remainingURITokens.remove(0);
         if (currentToken.equalsIgnoreCase(PropertiesServlet.strings[1]))
            updateProperties(request,response);
	     else
            AdminMacros.throwResourceNotFoundException(currentToken);
         return;
      }
      catch (Exception e){
         // Every exception from routing or updating, including not-found, leaves as a
         // ServletException.
         throw new ServletException(e);
      }
   } 

   private void updateProperties(HttpServletRequest request, HttpServletResponse response) throws Exception{
	  String JSPPage = PropertiesServlet.strings[2];
      AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
      // A caller who is not a logged-in admin gets a not-found error for the update token, the
      // same result as an unknown path.
      if (!adminRequest.isLoggedInAdmin())
      	  AdminMacros.throwResourceNotFoundException(PropertiesServlet.strings[1]);
      // A false result means the request is not to be processed further, so the method stops here.
      if (!AdminMacros.postOnlyOperation(request,response,getServletContext(),JSPPage,null))
          return;
      try{
         String contents = RequestUtil.getRequiredParameterIgnoreCase(PropertiesServlet.strings[3],request);
         // Returns early if any messages are queued on the request by this point, before the
         // contents are parsed.
         if (AdminMacros.sendMessagesIfNotEmpty(request,response,getServletContext(),JSPPage))
            return;
         // The steps run in order: parse, validate, save, then clear the caches. If any step
         // throws, the steps after it are skipped.
         SystemProperties properties = new SystemProperties(contents);
		 properties.validate();
		 systemManager.setProperties(properties);
		 RestConfigManager.clearRestCache(null,null,null);
		 SoapConfigManager.clearSoapCache();
      }
      catch (AdminException adminException){
         adminRequest.addMessage(adminException.getMessage());
         if (AdminMacros.sendMessagesIfNotEmpty(request,response,getServletContext(),JSPPage))
            return;
      }
      // On success, HTML clients are redirected to the parent resource and other clients get a
      // JSON success with a null payload.
      if (adminRequest.getResponseFormat() == ResponseFormat.HTML)
        AdminMacros.redirectToParent(request,response);
      else
        AdminMacros.setJSONResponseSuccess(null,request);
   }

   private static final String strings[];
   // Decodes the XOR-masked string table.
   static{
      // Decoded the same way as in the other servlet, with the position-modulo-5 keys 43, 122, 59,
      // 60 and 59.
      String[] encoded = {"", "", "", ""};
      strings = new String[encoded.length];
      for (int index = 0; index < encoded.length; index++){
         char[] chars = encoded[index].toCharArray();
         for (int count = 0; count < chars.length; count++){
            int key;
            switch (count % 5){
               case 0:
                  key = 43;
                  break;
               case 1:
                  key = 122;
                  break;
               case 2:
                  key = 59;
                  break;
               case 3:
                  key = 60;
                  break;
               default:
                  key = 59;
                  break;
            }
            chars[count] = (char)(chars[count] ^ key);
         }
         strings[index] = new String(chars).intern();
      }
   }
}

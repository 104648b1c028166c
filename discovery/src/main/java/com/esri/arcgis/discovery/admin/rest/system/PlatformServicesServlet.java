/*
 * Routes admin REST requests for platform services to a PlatformServicesManager that init fetches
 * once. service reads URI tokens from the AdminRequest. With no token it lists the services, with
 * one token it describes the named service, and a second token picks a status, start or stop
 * operation. Each handler stores its JSON result in the request attribute JSON_RESPONSE and then
 * calls sendResponse, which forwards to a JSP page for HTML format or writes that attribute as a
 * JSON success response. Failures inside a handler become messages on the AdminRequest through
 * handleError rather than propagating.
 */
package com.esri.arcgis.discovery.admin.rest.system;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformService;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformServiceStatus;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformServicesManager;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PlatformServicesServlet extends HttpServlet implements Servlet {

   private static final long serialVersionUID = 1L;
   /**
    * Set once in init and used by every request routed to this servlet instance; it stays null
    * until init succeeds.
    */
   private PlatformServicesManager platformServicesManager = null; 

   public void init(ServletConfig servletConfig) throws ServletException { 
      super.init(servletConfig); 
      try {
         // Any failure while fetching the manager is wrapped in a ServletException, so the
         // container does not put the servlet into service with a null manager.
         platformServicesManager = SiteManager.getInstance().getPlatformServicesManager();
      }
      catch (Exception e) {
         throw new ServletException(e);
      } 
   }

   public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException { 
      try{
         AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
         // Each remove(0) below takes one path segment off the token list, so every size check
         // sees what is left after the earlier removals. Example: tokens [svc, start] give service
         // = svc and method = start, which calls startService.
         if (adminRequest.getURITokens().size() == 0){
            listServices(request, response);
            return;
         }
         String service = adminRequest.getURITokens().remove(0);
         if (adminRequest.getURITokens().size() == 0){
            getService(request,response,service);
            return;
         }
         String method = adminRequest.getURITokens().remove(0);
         // Method tokens are compared ignoring case against string-table entries 2, 3 and 4. Any
         // other token raises a not-found error, which the catch below wraps.
         if (method.equalsIgnoreCase(PlatformServicesServlet.strings[2]))
            getServiceStatus(request,response,service);
         else if (method.equalsIgnoreCase(PlatformServicesServlet.strings[3]))
            startService(request,response,service);
         else if (method.equalsIgnoreCase(PlatformServicesServlet.strings[4]))
            stopService(request,response,service);
         else
            AdminMacros.throwResourceNotFoundException(method);
      }
      catch (Exception e){
         // Errors that reach here, such as the not-found error for an unknown method, leave as a
         // ServletException. Handler errors normally go through handleError before this point.
         throw new ServletException(e);
      }
   }

   private void listServices(HttpServletRequest request, HttpServletResponse response) throws Exception{
      // Copied from a static flag on SystemServlet. When it is true, the loop keeps only the first
      // service the manager returns.
      boolean stopAfterFirst = SystemServlet.stopAfterFirst;
      // This page is used both to render HTML output and to display error messages.
      String JSPPage = PlatformServicesServlet.strings[8];
      AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
      try{
         JSONArray j_services = new JSONArray();
         Iterator iterator = platformServicesManager.getServices().iterator();
         while (iterator.hasNext()){
            PlatformService service = (PlatformService)iterator.next();
            JSONObject j_service = service.toJSON();
            j_services.put(j_service);
            if (stopAfterFirst)
               break;
         }
         JSONObject j_servicesResult = new JSONObject();
         // The array is stored under a single key from the string table, so the response is a JSON
         // object rather than a bare array.
         j_servicesResult.put(PlatformServicesServlet.strings[7],j_services);
         request.setAttribute(RequestScopeAttributes.JSON_RESPONSE,j_servicesResult);
      }
      catch (Exception e){
         // On failure JSON_RESPONSE is never set, and the early return skips sendResponse.
         handleError(e,adminRequest,request,response,JSPPage,adminRequest.getResponseFormat());
         return;
      }
      sendResponse(request,response,JSPPage,adminRequest.getResponseFormat());
   }

   private void getService(HttpServletRequest request, HttpServletResponse response, String serviceName) throws Exception{
      String JSPPage = PlatformServicesServlet.strings[5];
      AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
      try{
         // serviceName is the raw URI token. Any exception from the lookup or from toJSON goes to
         // handleError.
         PlatformService service = platformServicesManager.getServiceById(serviceName);
         JSONObject j_serviceResult = service.toJSON();
         request.setAttribute(RequestScopeAttributes.JSON_RESPONSE,j_serviceResult);
      }
      catch (Exception e){
         handleError(e,adminRequest,request,response,JSPPage,adminRequest.getResponseFormat());
         return;
      }
      sendResponse(request,response,JSPPage,adminRequest.getResponseFormat());
   }

   /**
    * The status, start and stop handlers share one shape: call the manager, turn the returned
    * PlatformServiceStatus into JSON, store it, then send it. Only the manager call and the JSP
    * page differ.
    */
   private void getServiceStatus(HttpServletRequest request, HttpServletResponse response, String serviceName) throws Exception{
      String JSPPage = PlatformServicesServlet.strings[0];
      AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
      try{
         PlatformServiceStatus serviceStatus = platformServicesManager.getServiceStatusById(serviceName);
         JSONObject j_serviceStatusResult = serviceStatus.toJSON();
         request.setAttribute(RequestScopeAttributes.JSON_RESPONSE,j_serviceStatusResult);
      }
      catch (Exception e){
         handleError(e,adminRequest,request,response,JSPPage,adminRequest.getResponseFormat());
         return;
      }
      sendResponse(request,response,JSPPage,adminRequest.getResponseFormat());
   }     
	
   private void startService(HttpServletRequest request, HttpServletResponse response, String serviceName) throws Exception{
      String JSPPage = PlatformServicesServlet.strings[6];
      AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
      try{
         // The status returned by the start call becomes the response body.
         PlatformServiceStatus serviceStatus = platformServicesManager.startService(serviceName);
         JSONObject j_serviceStatusResult = serviceStatus.toJSON();
         request.setAttribute(RequestScopeAttributes.JSON_RESPONSE,j_serviceStatusResult);
      }
      catch (Exception e){
         handleError(e,adminRequest,request,response,JSPPage,adminRequest.getResponseFormat());
         return;
      }
      sendResponse(request,response,JSPPage,adminRequest.getResponseFormat());
   }     

   private void stopService(HttpServletRequest request, HttpServletResponse response, String serviceName) throws Exception{
      String JSPPage = PlatformServicesServlet.strings[1];
      AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
      try{
         // The status returned by the stop call becomes the response body.
         PlatformServiceStatus serviceStatus = platformServicesManager.stopService(serviceName);
         JSONObject j_serviceStatusResult = serviceStatus.toJSON();
         request.setAttribute(RequestScopeAttributes.JSON_RESPONSE,j_serviceStatusResult);
      }
      catch (Exception e){
         handleError(e,adminRequest,request,response,JSPPage,adminRequest.getResponseFormat());
         return;
      }
      sendResponse(request,response,JSPPage,adminRequest.getResponseFormat());
   }     
   
   private void sendResponse(HttpServletRequest request, HttpServletResponse response, String JSPPage, ResponseFormat responseFormat) throws Exception{
      // HTML requests are forwarded to the JSP, which reads the request attributes. Every other
      // format sends the stored JSON_RESPONSE, so a handler must set that attribute before calling
      // here.
      if (responseFormat == ResponseFormat.HTML)
         getServletContext().getRequestDispatcher(JSPPage).forward(request,response);
      else
         AdminMacros.sendJSONResponseSuccess((JSONObject)request.getAttribute(RequestScopeAttributes.JSON_RESPONSE),request);
   }

   private void handleError(Exception e, AdminRequest adminRequest, HttpServletRequest request, HttpServletResponse response, String JSPPage, ResponseFormat responseFormat)
   throws Exception{
      // The exception message is queued on the AdminRequest. sendMessagesIfNotEmpty then renders
      // any queued messages through JSPPage.
      adminRequest.addMessage(e.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(request,response,getServletContext(),JSPPage))
         return;
   }


   private void doNothing() {
   }

   private static final String strings[];
   // Decodes the XOR-masked string table.
   static{
      // Each entry is decoded by XORing every character with a key chosen by its position modulo 5
      // (82, 70, 37, 62, 122 in turn), so character 6 uses 70 again. The results are interned.
      String[] encoded = {"", "", "", "", "", "", "", "", ""};
      strings = new String[encoded.length];
      for (int index = 0; index < encoded.length; index++){
         char[] chars = encoded[index].toCharArray();
         for (int count = 0; count < chars.length; count++){
            int key;
            switch (count % 5){
               case 0:
                  key = 82;
                  break;
               case 1:
                  key = 70;
                  break;
               case 2:
                  key = 37;
                  break;
               case 3:
                  key = 62;
                  break;
               default:
                  key = 122;
                  break;
            }
            chars[count] = (char)(chars[count] ^ key);
         }
         strings[index] = new String(chars).intern();
      }
   }
}

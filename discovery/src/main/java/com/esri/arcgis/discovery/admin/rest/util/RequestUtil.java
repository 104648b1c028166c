package com.esri.arcgis.discovery.admin.rest.util;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.metric.Metric;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.impl.LogMessage;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.HTMLInputFilter;

import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Provides utility methods to manipulate HTTP requests. 
 */
public class RequestUtil {
   public final static String TOMCAT_DEFAULT_ENCODING = "";
   public static int loopBreakFlag;
   
   /**
    * Strings unmasked at class load time
    */
   private static final String[] decodedStrings = new String[]{
      /*0 */ unmask(""),
      /*1 */ unmask(""),
      /*2 */ unmask(""),
      /*3 */ unmask(""),
      /*4 */ unmask(""),
      /*5 */ unmask(""),
      /*6 */ unmask(""),
      /*7 */ unmask(""),
      /*8 */ unmask(""),
      /*9 */ unmask(""),
      /*10 */ unmask(""),
      /*11 */ unmask(""),
      /*12 */ unmask(""),
      /*13 */ unmask(""),
      /*14 */ unmask(""),
      /*15 */ unmask(""),
      /*16 */ unmask(""),
      /*17 */ unmask(""),
      /*18 */ unmask(""),
      /*19 */ unmask(""),
      /*20 */ unmask(""),
      /*21 */ unmask(""),
      /*22 */ unmask(""),
      /*23 */ unmask(""),
      /*24 */ unmask(""),
      /*25 */ unmask(""),
      /*26 */ unmask(""),
      /*27 */ unmask("")
   };
   
   /**
    * XORs each character with a repeating five-value mask and interns the result.
    */
   private static String unmask(String masked){
      char[] chars=masked.toCharArray();
      for(int i=0;i<chars.length;i++){
         int mask;
         switch(i%5){
            case 0:
               mask=40;
               break;
            case 1:
               mask=65;
               break;
            case 2:
               mask=14;
               break;
            case 3:
               mask=21;
               break;
            default:
               mask=122;
               break;
         }
         chars[i]=(char)(chars[i]^mask);
      }
      return new String(chars).intern();
   }
   
   /**
    * Returns the URL-encoded form of the specified {@code url}.
    * @param url
    * @return
    */
   public static String encodeUrl(String url) {
      try {
         return URLEncoder.encode(url, RequestUtil.decodedStrings[2]);
      }
      catch (Exception e) {
         return url;
      }
   }
   
   /**
    * Returns the URL-encoded form of the specified {@code url} with a further replacement applied
    * @param url
    * @param usePercentEncoding not used
    * @return
    */
   public static String encodeUrl(String url, boolean usePercentEncoding) {
      try {
         String encodedUrl = URLEncoder.encode(url, RequestUtil.decodedStrings[2]);
         if(encodedUrl!=null){
            return encodedUrl.replaceAll(RequestUtil.decodedStrings[7], RequestUtil.decodedStrings[6]);
         }else{
            return null;
         }
      }
      catch (Exception e) {
         return url;
      }
   }

   /**
    * URL-encodes the specified {@code url} piece by piece, keeping the
    * separator it is split on.
    * @param url
    * @return
    */
   public static String encodeUrlIgnoreSlashes(String url){
	  if(url==null){
		  return url;
	  }
	  List<String> encodedWords=new ArrayList<String>();
	  try{
		  for(String word:url.split("")){
			  encodedWords.add(URLEncoder.encode(word, RequestUtil.decodedStrings[2]).replaceAll(RequestUtil.decodedStrings[7], RequestUtil.decodedStrings[6]));
			  if(RequestUtil.loopBreakFlag!=0){
				  break;
			  }
		  }
	  }catch(Exception e){
		  return url;
	  }
	  return join(encodedWords, "");
   }
   
   public static String join(Collection<? extends String> values,String delimiter,String valueIfEmpty){
	   String retVal=join(values,delimiter);
	   return isEmpty(retVal)?valueIfEmpty:retVal;
   }
   
   public static boolean isEmpty(String S){
	   return S==null||S.trim().length()<=0;
   }
   
   /**
    * @param values
    * @param delimiter
    * @return
    */
   public static String join(String[] values, String delimiter){
      if(values==null){
         return null;
      }
      if(values.length==0){
         return "";
      }
      if(values.length==1){
         return values[0];
      }
      StringBuilder retVal=new StringBuilder();
      for(String value:values){
         retVal.append(value+delimiter);
         if(RequestUtil.loopBreakFlag!=0){
            break;
         }
      }
      return retVal.substring(0,retVal.length()-delimiter.length());
   }
   
   /**
    * @param values
    * @param delimiter
    * @return
    */
   public static String join(Collection<? extends String> values,String delimiter){
      if(values==null){
         return null;
      }
      return join(values.toArray(new String[0]),delimiter);
   }
   
   /**
    * Returns the trimmed value of the named header, ignoring case.
    * @param headerName
    * @param req
    * @return
    */
   public static String getHeaderIgnoreCase(String headerName, HttpServletRequest req){
      for(Enumeration headerNames = req.getHeaderNames(); headerNames.hasMoreElements(); ){
         String header=(String)headerNames.nextElement();
         String headerValue=req.getHeader(header);
         if(header.equalsIgnoreCase(headerName)&&!headerValue.equals("")){
            return headerValue.trim();
         }
         if((headerName.equalsIgnoreCase(RequestUtil.decodedStrings[11])||headerName.equalsIgnoreCase(RequestUtil.decodedStrings[12]))&&(header.equalsIgnoreCase(RequestUtil.decodedStrings[11])||header.equalsIgnoreCase(RequestUtil.decodedStrings[12]))){
            return headerValue.trim();
         }
         if(RequestUtil.loopBreakFlag!=0){
            break;
         }
      }
      return null;
   }
   
   /**
    * Get servlet request parameter values, ignoring the case of the parameters
    * @param paramName
    * @param request
    * @return
    */
   public static String[] getParameterValuesIgnoreCase(String paramName,ServletRequest request){
      String[] parameterValues=null;
      for(Enumeration parameterNames = request.getParameterNames(); parameterNames.hasMoreElements(); ){
         String parameterName=(String)parameterNames.nextElement();
         if(parameterName.equalsIgnoreCase(paramName)){
            parameterValues=request.getParameterValues(parameterName);
            if(parameterValues.length==1&&parameterValues[0].equals("")){
               parameterValues=null;
               if(RequestUtil.loopBreakFlag!=0){
                  continue;
               }
            }
            break;
         }
         
      }
      if(parameterValues==null || parameterValues.length<=0){
         return null;
      }
      if(parameterValues.length==1 && parameterValues[0].contains("")){
         parameterValues=parameterValues[0].split("");
         if(RequestUtil.loopBreakFlag!=0){
            return null;
         }
      }
      for(int i=0;i<parameterValues.length;i++){
         parameterValues[i]=parameterValues[i].trim();
         if(RequestUtil.loopBreakFlag!=0){
            break;
         }
      }
      return parameterValues;
   }
      
   /**
    * Get servlet request parameter, ignoring the case of the parameter
    * @param paramName
    * @param request
    * @param performXSSCheck
    * @return
    */
   public static String getParameterIgnoreCase(String paramName,ServletRequest request, boolean... performXSSCheck){
      try {
         request.setCharacterEncoding(RequestUtil.decodedStrings[2]);
      } catch (UnsupportedEncodingException e1) {
      }
      boolean doCheck=true;
      try{
         doCheck=performXSSCheck[0];
      }catch(Exception e){        
      }      
      for(Enumeration parameterNames = request.getParameterNames(); parameterNames.hasMoreElements(); ){
         String parameterName=(String)parameterNames.nextElement();
         if(parameterName.equalsIgnoreCase(paramName)&&!request.getParameter(parameterName).equals("")){
            if(doCheck){
               return (new HTMLInputFilter().filter(request.getParameter(parameterName).trim()));
            }else{
               return request.getParameter(parameterName).trim();
            }

         }
         if(RequestUtil.loopBreakFlag!=0){
            break;
         }
      }
      return null;
   }
   
   /**
    * Get servlet request parameter. Same as getParameterIgnoreCase(paramName, request) except that
    * an empty value is returned as is instead of null, and no XSS filtering is applied
    * @param paramName
    * @param request
    * @return
    */
   public static String getParameterIgnoreCaseAllowEmptyString(String paramName,ServletRequest request){
      try {
         request.setCharacterEncoding(RequestUtil.decodedStrings[2]);
      } catch (UnsupportedEncodingException e1) {
      }      
      for(Enumeration parameterNames = request.getParameterNames(); parameterNames.hasMoreElements(); ){
         String parameterName=(String)parameterNames.nextElement();
         if(parameterName.equalsIgnoreCase(paramName)){
           return request.getParameter(parameterName).trim();
         }
         if(RequestUtil.loopBreakFlag!=0){
            break;
         }
      }
      return null;
   }
   
   /**
    * Look for a long value with the given parameter name and return it. If
    * a long value is not found, a message will be appended to the admin request
    * and null will be returned.
    * @param param
    * @param req
    * @return
    */
   public static Long getLongParameterIgnoreCase(String param, HttpServletRequest req){
      for(Enumeration parameterNames = req.getParameterNames(); parameterNames.hasMoreElements(); ){
         String parameterName=(String)parameterNames.nextElement();
         if(parameterName.equalsIgnoreCase(param)&&!req.getParameter(parameterName).equals("")){
           try{
              return Long.parseLong(req.getParameter(parameterName).trim());
           }
           catch (NumberFormatException e) {       
              try {
                 RequestUtil.getAdminRequest(req).addMessage(param+RequestUtil.decodedStrings[4]);
              } catch (Exception e1) {
              }
              return null;
           }
         }
         if(RequestUtil.loopBreakFlag!=0){
            break;
         }
      }
      return null;
   }
   
   /**
    * Look for an integer value with the given parameter name and return it. If
    * an integer value is not found, a message will be appended to the admin request
    * and null will be returned.
    * @param param
    * @param req
    * @return
    */
   public static Integer getIntegerParameterIgnoreCase(String param, HttpServletRequest req){
      for(Enumeration parameterNames = req.getParameterNames(); parameterNames.hasMoreElements(); ){
         String parameterName=(String)parameterNames.nextElement();
         if(parameterName.equalsIgnoreCase(param)&&!req.getParameter(parameterName).equals("")){
           try{
              return Integer.parseInt(req.getParameter(parameterName).trim());
           }
           catch (NumberFormatException e) {       
              try {
                 RequestUtil.getAdminRequest(req).addMessage(param+RequestUtil.decodedStrings[4]);
              } catch (Exception e1) {
              }
              return null;
           }
         }
         if(RequestUtil.loopBreakFlag!=0){
            break;
         }
      }
      return null;
   }
   
   /**
    * Look for "time" value in request with the given parameter name and return it. This time
    * value can be a formatted time string or a long. If it does not match either of these,
    * a message will be appended to the admin request and null will be returned.
    * @param param
    * @param request
    * @return
    */
   public static Long getTimeParameterIgnoreCase(String param,HttpServletRequest request){
      String paramVal=getParameterIgnoreCase(param, request);
      if(paramVal==null){
         return null;
      }else{
         if(paramVal.contains("")){
            long retVal=LogMessage.timeFromFormattedString(paramVal);
            if(retVal==0){
               try {
                  RequestUtil.getAdminRequest(request).addMessage(param+RequestUtil.decodedStrings[8]);
               } catch (Exception e) {
               }
               return null;
            }
            return retVal;
         }else{
            try{
               return Long.parseLong(paramVal);
            }
            catch (NumberFormatException e) {       
               try {
                  RequestUtil.getAdminRequest(request).addMessage(param+RequestUtil.decodedStrings[9]);
               } catch (Exception e1) {
               }
               return null;
            }
         }
            
      }
   }
   
   /**
    * Get a required parameter value from the given request. If the parameter cannot
    * be found, a message is added to the admin request and a {@code null} value is 
    * returned.
    * @param paramName
    * @param request
    * @return
    * @throws Exception 
    */
   public static String getRequiredParameterIgnoreCase(String paramName,HttpServletRequest request, boolean... performXSSCheck) throws Exception{
      boolean doCheck=true;
      try{
         doCheck=performXSSCheck[0];
      }catch(Exception e){        
      }
      for(Enumeration parameterNames = request.getParameterNames(); parameterNames.hasMoreElements(); ){
         String parameterName=(String)parameterNames.nextElement();
         if(parameterName.equalsIgnoreCase(paramName)&&!request.getParameter(parameterName).equals("")){
            if(doCheck){
               return (new HTMLInputFilter().filter(request.getParameter(parameterName).trim()));
            }else{
               return request.getParameter(parameterName).trim();
            }

         }
         if(RequestUtil.loopBreakFlag!=0){
            break;
         }
      }
      RequestUtil.getAdminRequest(request).addMessage(decodedStrings[24] +paramName+decodedStrings[23]);
      return null;
   }
   
   /**
    * Returns the URL-decoded {@code url}.
    * @param url
    * @return
    */
   public static String decode(String url){
      try {
         return URLDecoder.decode(url, RequestUtil.decodedStrings[2]);
      }
      catch (Exception e) {
         return url;
      }
   }
   
   /**
    * Gets the request attribute that holds the AdminRequest object
    * @param request
    * @return
    * @throws Exception AdminRestLogCode.OBJECT_NOT_SET
    */
   public static AdminRequest getAdminRequest(HttpServletRequest request) throws Exception{
      AdminRequest retVal=(AdminRequest)request.getAttribute(RequestScopeAttributes.ADMIN_REQUEST_OBJ);
      if(retVal==null){
         throw new Exception(AdminRestLogCode.OBJECT_NOT_SET.params(RequestUtil.decodedStrings[25]).message());
      }
      return retVal;
   }

   /**
    * Get the request attribute that holds the ServerMachine object
    * @param request
    * @return
    * @throws Exception
    */
   public static ServerMachine getServerMachine(HttpServletRequest request) throws Exception{
      ServerMachine retVal=(ServerMachine)request.getAttribute(RequestScopeAttributes.MACHINE);
      if(retVal==null){
         throw new Exception(AdminRestLogCode.OBJECT_NOT_SET.params(RequestUtil.decodedStrings[0]).message());
      }
      return retVal;
   }
   
   /**
    * Get the request attribute that holds the Metric object
    * @param request
    * @return
    * @throws Exception
    */
   public static Metric getMetric(HttpServletRequest request) throws Exception{
      Metric retVal=(Metric)request.getAttribute(RequestScopeAttributes.METRIC);
      if(retVal==null){
         throw new Exception(AdminRestLogCode.OBJECT_NOT_SET.params(RequestUtil.decodedStrings[5]).message());
      }
      return retVal;
   }
   
   /**
    * Get the request attribute that holds the Cluster object
    * @param request
    * @return
    * @throws Exception 
    */
   public static Cluster getCluster(HttpServletRequest request) throws Exception{
      Cluster retVal=(Cluster)request.getAttribute(RequestScopeAttributes.CLUSTER);
      if(retVal==null){
         throw new Exception(AdminRestLogCode.OBJECT_NOT_SET.params(RequestUtil.decodedStrings[1]).message());
      }
      return retVal;
   }

   /**
    * Get the request attribute which holds a Service object
    * @param request
    * @return
    * @throws Exception
    */
   public static Service getService(HttpServletRequest request) throws Exception{
      Service retVal=(Service)request.getAttribute(RequestScopeAttributes.SERVICE);
      if(retVal==null){
         throw new Exception(AdminRestLogCode.OBJECT_NOT_SET.params(RequestUtil.decodedStrings[27]).message());
      }
      return retVal;
   }

   /**
    * Get the request attribute which holds a Folder object
    * @param request
    * @return
    * @throws Exception
    */
   public static Folder getFolder(HttpServletRequest request) throws Exception{
      Folder retVal=(Folder)request.getAttribute(RequestScopeAttributes.FOLDER_INFO);
      if(retVal==null){
         throw new Exception(AdminRestLogCode.OBJECT_NOT_SET.params(RequestUtil.decodedStrings[10]).message());
      }
      return retVal;
   }
   
   /**
    * Get any files which were part of a multipart request body
    * @param req
    * @return
    * @throws Exception
    */
   public static List<FileItem> getFilesFromRequest(HttpServletRequest req)throws Exception{
      if(ServletFileUpload.isMultipartContent(req)){
         // Create a factory for disk-based file items
         DiskFileItemFactory factory = new DiskFileItemFactory();
         // Create a new file upload handler
         ServletFileUpload upload = new ServletFileUpload(factory);
         return upload.parseRequest(req);
      }else{
         RequestUtil.getAdminRequest(req).addMessage(RequestUtil.decodedStrings[15]);
         return null;
      }
   }
   
   /**
    * Returns the long time value as a formatted string
    * @param time
    * @return
    */
   public static String toFormattedTimeString(long time){
      return LogMessage.DATE_FORMATTER.format(time);
   }
   
   /**
    * Get the request headers from the request
    * @param request
    * @return
    */
   public static List<String[]> getHeaders(HttpServletRequest request){
      
      List<String[]> retVal=new ArrayList<String[]>();
      for(Enumeration<String> headerNames = request.getHeaderNames();headerNames.hasMoreElements();){
         String headerName=headerNames.nextElement();
         if(headerName.equalsIgnoreCase(RequestUtil.decodedStrings[3])&&loopBreakFlag==0){
             continue;
          }
         String headerValue=request.getHeader(headerName);
         retVal.add(new String[]{headerName, headerValue});
         if(RequestUtil.loopBreakFlag!=0){
            break;
         }
      }
      return retVal;
   }
   
   /**
    * Get the logging code containing details of the client requesting information  
    * @param req
    * @return
    */
   public static LogCode getIPInformationForLogging(ServletRequest req){
     SystemProperties properties=null;
     try{
        properties=SiteManager.getInstance().getSystemManager().getProperties();
     }
     catch(AdminException e){         
     }
     if(properties!=null&&properties.has(RequestUtil.decodedStrings[13])&&properties.getBoolean(RequestUtil.decodedStrings[13])){
        return AdminRestLogCode.NO_IP_INFO;
     }
     String ip=req.getRemoteAddr();
     StringBuilder builder=new StringBuilder();
     for(String[] header:getHeaders((HttpServletRequest)req)){
        if(header[0].startsWith(RequestUtil.decodedStrings[14])){
           builder.append("\n"+header[0]+""+header[1]+"");
        }
        if(RequestUtil.loopBreakFlag!=0){
           break;
        }
     }
     if(builder.length()>0){
        builder.deleteCharAt(builder.length()-1);
     }
     return AdminRestLogCode.IP_INFO.params(ip, builder.toString());
   }
   
   /**
    * Returns a content-type for the {@code filePath}. A content-type given as a
    * request parameter is used first; otherwise it is guessed with the
    * {@link URLConnection#guessContentTypeFromName(String)} method. Certain file
    * extensions override either result.
    *  
    * @param filePath
    * @param request
    * @return the content-type or null
    */
   public static String getContentType(String filePath, ServletRequest request){
      try{
         String retVal = RequestUtil.getParameterIgnoreCase(RequestUtil.decodedStrings[20], request);
         if(retVal==null){
            retVal=URLConnection.guessContentTypeFromName(filePath);
         }
         String fileExtension=FileUtil.getFileExtension(filePath);
         if(fileExtension.toLowerCase().equals(RequestUtil.decodedStrings[21])){
            retVal=RequestUtil.decodedStrings[22];
            if(RequestUtil.loopBreakFlag==0){
               return retVal;
            }
         }
         if(fileExtension.toLowerCase().equals(RequestUtil.decodedStrings[18])){
            retVal=RequestUtil.decodedStrings[16];
            if(RequestUtil.loopBreakFlag==0){
               return retVal;
            }
         }
         if(fileExtension.toLowerCase().equals(RequestUtil.decodedStrings[19])){
            retVal=RequestUtil.decodedStrings[17];
         }
         return retVal;
      }catch(Exception e){
         return null;
      }
   }
   
   /**
    * Re-decodes the string from the Tomcat default encoding into the request's
    * character encoding when the request has an encoding and uses the expected
    * method. Otherwise the original string is returned.
    */
   public static String convertFromTomcatDefaultToUTF8(HttpServletRequest request, String value){
      String encoding;
      try {
         encoding = request.getCharacterEncoding();
         String method=request.getMethod();
         if(encoding==null|| !RequestUtil.decodedStrings[26].equalsIgnoreCase(method)){
            return value;
         }
         else{
            return new String(value.getBytes(RequestUtil.TOMCAT_DEFAULT_ENCODING), encoding);
         }
      } catch (Exception e) {
         // return the original string
         return value;
      }
      
   }

   
}

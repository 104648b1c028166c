/*
 * Forwards web-service HTTP requests, already parsed into a request-scoped WSRequest, to a
 * looked-up GISService proxy as WSDL, web, binary or SOAP requests, and writes the reply back,
 * gzip-compressed when the client accepts it. init reads the admin client and the set of
 * web-handling extension names from the servlet context, and makes sure a shared ServicesDirectory
 * is cached. service checks whether the extension is enabled, then picks a handler. Each handler
 * sets request properties, registers streaming if asked, and calls handleRequest. After a
 * RemoteException that does not wrap a wait timeout, it retries once on a fresh proxy from lookup,
 * and recordStatistics logs the failure when the call or its retry fails.
 */
package com.esri.arcgis.discovery.wsh;

import com.esri.arcgis.discovery.BinaryRequest;
import com.esri.arcgis.discovery.BinaryResponse;
import com.esri.arcgis.discovery.GISServiceExtensionTypes;
import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.HttpMethod;
import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.RequestTarget;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.SoapRequest;
import com.esri.arcgis.discovery.SoapResponse;
import com.esri.arcgis.discovery.WebRequest;
import com.esri.arcgis.discovery.WebResponse;
import com.esri.arcgis.discovery.WebResponseDataType;
import com.esri.arcgis.discovery.WsdlRequest;
import com.esri.arcgis.discovery.WsdlResponse;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.services.Extension;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.ejb.GISService;
import com.esri.arcgis.discovery.ejb.ServicesDirectory;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.security.manager.StreamManager;
import com.esri.arcgis.discovery.servicelib.AGSUsageTimeoutException;
import com.esri.arcgis.discovery.statistics.StatLogCode;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.discovery.util.StreamUtil;
import com.esri.arcgis.discovery.util.StringUtil;
import com.esri.arcgis.discovery.wsh.util.Cache;
import com.esri.arcgis.discovery.wsh.util.RequestScopeAttributes;
import com.esri.arcgis.discovery.wsh.util.WSRequest;
import com.esri.arcgis.discovery.wsh.util.WSRequestType;
import com.esri.arcgis.discovery.wsh.util.WSRequestUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import javax.ejb.ConcurrentAccessTimeoutException;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.openejb.client.Client;

/**
 * Note: The servlet context provides these application scoped attributes:
 * <ul>
 *   <li> ADMIN_CLIENT
 *   <li> WEB_HANDLER_SET - Set containing the extensions that handle web requests
 * </ul>
 */
public class ServiceHandlerServlet extends HttpServlet implements Servlet {

  private static final long serialVersionUID = 1L;
  /**
   * Shared by all requests for diagnostic messages; per-request statistics go to the serviceLogger
   * created in service instead.
   */
  protected Logger logger = LoggerFactory.getSoapLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
  private ServletContext ctx = null;
  private AdminClient adminClient = null;
  private Set<String> webReqHandlerSet = null;
  /**
   * One instance per servlet, shared by every request; it keeps stream state keyed by request ID,
   * so a later request carrying a stream response ID can feed data into a stream registered
   * earlier.
   */
  private StreamManager streamManager = new StreamManager();

  //Fault messages intercepted in GeocodeServer responses and mapped to HTTP status codes
  private static final String TOKEN_REQUIRED_MSG = "Token required.";
  private static final String TOKEN_EXPIRED_MSG = "Token expired.";
  /**
   * Non-standard HTTP statuses sent to SOAP proxies in place of a GeocodeServer fault whose text
   * matches one of the two messages above.
   */
  private static final int TOKEN_REQUIRED_STATUS = 499,  TOKEN_EXPIRED_STATUS = 498;

  /**
   * Maps each lower-case normalized extension enum name to the enum's own spelling; filled once in
   * init, so a request that writes an extension name in another letter case is sent on with the
   * enum spelling.
   */
  private Map<String, String> normalizedExtensionNames = new HashMap<String, String>();

  @Override
  public void init(ServletConfig config) throws ServletException {
    // Any failure here, including a missing admin client when no directory is cached, is wrapped
    // in ServletException, which stops the servlet from being put into service.
    try{
      ctx = config.getServletContext();
      adminClient = (AdminClient) ctx.getAttribute(DispatcherServlet.ADMIN_CLIENT);
      //normalize the names of the enum extensions
      for (GISServiceExtensionTypes extensionType : GISServiceExtensionTypes.values()){
        normalizedExtensionNames.put(StringUtil.normalize(extensionType.toString(), StringUtil.LOWER), extensionType.toString());
      }
      webReqHandlerSet = (Set<String>) ctx.getAttribute("WEB_HANDLER_SET");
      // The directory is kept in the shared Cache and built from the admin client's cluster lookup
      // infos only when absent; lookup repeats the same check in case it is gone by then.
      ServicesDirectory directory = Cache.getServicesDirectory();
      if(directory==null){
        Map<String, Properties> clusterLookupInfos = adminClient.getClusterLookupInfos();
        directory = new ServicesDirectory(clusterLookupInfos);
        Cache.putServicesDirectory(directory);
      }
      // Turns on the OpenEJB client's request retry and registers RemoteException as a retry
      // condition, beneath the explicit one-time retries in the handlers below.
      System.setProperty("openejb.client.requestretry", "true");

      Client.addRetryCondition(RemoteException.class);

    }catch(Exception e){
      throw new ServletException(e);
    }
  }

  @Override
  public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    // Each request keeps its own service logger.
    Logger serviceLogger = null;
	  // Declared outside the try so the outer catch can log it; it stays null if the failure
	  // happens before it is read from wsRequest.
	  String fqsn = null;
    try {
      // Placed on the request by an earlier dispatch stage, which has already split the URL into
      // folder, service, type and extension.
      WSRequest wsRequest = (WSRequest) request.getAttribute(RequestScopeAttributes.WS_REQUEST_OBJ);
      request.setCharacterEncoding("UTF-8");

      // A request carrying a stream response ID only supplies data to a stream already in
      // progress: it is handed to the stream manager and answered with no lookup, logging or
      // statistics.
      String streamRequestID = streamManager.getStreamResponseID(request);
      if (streamRequestID != null) {
        streamManager.readFromRequest(streamRequestID, request);
        return;
      }

      String folder = wsRequest.getFolderName();
      String serviceName = wsRequest.getServiceName();
      String serviceType = wsRequest.getServiceType().toString();
      String extension = wsRequest.getExtensionName();
      fqsn = wsRequest.getFqsn();

      //Create a service logger here and use it to log stats for this request
      if(wsRequest.getServiceType() != null && !wsRequest.getServiceType().isEmpty() && wsRequest.getRequestType() == WSRequestType.SERVICE){
          String classicFQSN = ServiceNameBuilder.buildClassicFQServiceName(wsRequest.getFolderName(), wsRequest.getServiceName(), wsRequest.getServiceType());
          serviceLogger = LoggerFactory.getLogger(classicFQSN, PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
          serviceLogger.log(Level.STAT, StatLogCode.REQUEST_RECEIVED);
      }

      //first look up service and check if the extension is enabled
      Service service = WSRequestUtil.getService(wsRequest, adminClient);
      // Extensions outside the web-handler set must exist on the service and be enabled, or the
      // client gets 403. Web-handler extensions skip this check and are routed to handleWebRequest
      // further down.
      if(extension != null && !webReqHandlerSet.contains(StringUtil.normalize(extension, StringUtil.LOWER))){
         Extension ext = service!=null ? service.getExtension(extension) : null;
         if(ext == null || !ext.isEnabled()){
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            WSRequestUtil.logSuccessfulResponse(request);
            return;
         }
      }
	  
      //use exact extension names in case users specify extension names in non-standard case
      if(extension != null && normalizedExtensionNames.containsKey(StringUtil.normalize(extension, StringUtil.LOWER))){
         extension = normalizedExtensionNames.get(StringUtil.normalize(extension, StringUtil.LOWER));
      }

	  // Tiles-only services get a fixed SOAP fault body with the status left as it is, telling the
	  // client to use the REST endpoint.
	  if (service.isTilesOnly()) {
        response.setCharacterEncoding("UTF-8");
        response.setContentType("text/xml");
        String strResponse = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Fault><faultstring>Service is TilesOnly and must be accessed via the REST endpoint.</faultstring></soap:Fault></soap:Envelope>";
        StreamUtil.writeStringToStream(strResponse, response.getOutputStream());
        WSRequestUtil.logSuccessfulResponse(request);
        return;
      }

      // WSDL requests are handled before the main lookup because handleWsdlRequest performs its
      // own lookup.
      if(wsRequest.isWsdlRequest()){
        logger.debug("WSDL request for service - " + wsRequest.getFqsn());
        handleWsdlRequest(request, response, wsRequest, serviceLogger);
        WSRequestUtil.logSuccessfulResponse(request);//added to log stats
        return;
      }

      String lookupName = ServiceNameBuilder.getServiceLookupName(folder, serviceName, serviceType);
      // false lets the directory hand back an existing proxy; the retries below pass true to force
      // a new one.
      GISService gisService = lookup(lookupName, fqsn, false);

      if(extension != null && webReqHandlerSet.contains(StringUtil.normalize(extension, StringUtil.LOWER))){
        logger.debug("Web request for service - " + wsRequest.getFqsn());
        handleWebRequest(request, response, lookupName, fqsn, gisService, wsRequest, serviceLogger);
        WSRequestUtil.logSuccessfulResponse(request);//added to log stats
        return;
      }
      Request serverRequest = null;

      // This choice decides the request class here and, later, the response cast (BinaryResponse
      // or SoapResponse) and the content type written.
      boolean isBinaryRequest = WSRequestUtil.isRequestBinary(request);
      if(isBinaryRequest){
        logger.debug("Binary request for service - " + wsRequest.getFqsn());
        // Reads as many bytes as the request's declared content length.
        byte[] binRequest = StreamUtil.readBytesFromStream(request.getInputStream(), request.getContentLength());
        if(extension != null){
          serverRequest = new BinaryRequest(RequestTarget.SERVER_OBJECT_EXTENSION);
          serverRequest.setExtension(extension);
        }else{
          serverRequest = new BinaryRequest(RequestTarget.SERVER_OBJECT);
        }
        ((BinaryRequest)serverRequest).setBinaryRequest(binRequest);

      }else{
        logger.debug("String request for service - " + wsRequest.getFqsn());
        String strRequest = StreamUtil.readStringFromStream(request.getInputStream());
        if(extension != null){
          serverRequest = new SoapRequest(RequestTarget.SERVER_OBJECT_EXTENSION);
          serverRequest.setExtension(extension);
        }else{
          serverRequest = new SoapRequest(RequestTarget.SERVER_OBJECT);
        }
        ((SoapRequest)serverRequest).setSoapRequest(strRequest);
      }

      Response serverResponse =  null;
      try {
        WSRequestUtil.setRequestProperties(request, wsRequest, serverRequest);
        // Pass the viewId parameter on to image services
        if (serviceType.equalsIgnoreCase("ImageServer")) {
          String viewId = WSRequestUtil.getParameterIgnoreCase("viewId", request);
          if (viewId != null && !viewId.equals("")) {
            serverRequest.setEnvProperty("viewId", viewId);
          }
        }

        // For stream requests, the "stream" env property is set and the response is registered
        // under the request ID before handleRequest runs. When awaitIfMergeInProgress then returns
        // true, the reply is treated as already delivered through the stream, and nothing more is
        // written here.
        boolean isStreamRequest = streamManager.isStreamRequest(request);
        if (isStreamRequest) {
          serverRequest.setEnvProperty("stream", "true");
          streamManager.writeToResponse(serverRequest.getRequestID(), response);
        }

        serverResponse = gisService.handleRequest(serverRequest);

        if (isStreamRequest && streamManager.awaitIfMergeInProgress(serverRequest.getRequestID(), 0, null)) {
          WSRequestUtil.logSuccessfulResponse(request);
          return;
        }

      }catch (ConcurrentAccessTimeoutException e) {
        // Logs the seconds spent since the request started; for example, 2500 ms elapsed logs 2.5.
        // The wrapped exception reaches the outer catch, which answers 400; this path does not
        // call recordStatistics.
        logger.log(Level.SEVERE, WshLogCode.SERVICE_WAIT_TIMEOUT.params(serviceName+"/"+serviceType, (System.currentTimeMillis() - serverRequest.getStartTime())/1000.0));
        throw new Exception(WshLogCode.SERVICE_WAIT_TIMEOUT.params(serviceName, serviceType).message(), e);
      }catch (Exception e){
        // A RemoteException that does not wrap a wait timeout gets exactly one retry on a new
        // proxy; a failure of that retry, or any other exception, is recorded and rethrown to the
        // outer catch.
        if((e instanceof RemoteException) && !ExceptionUtil.contains(e, ConcurrentAccessTimeoutException.class)){
          try{
            gisService = lookup(lookupName, fqsn, true);
            serverResponse = gisService.handleRequest(serverRequest);
          }catch (Exception e2) {
            recordStatistics(serverRequest, serviceLogger, e2);
            throw e2;
          }
        }else{
          recordStatistics(serverRequest, serviceLogger, e);
          throw e;
        }
      }

      response.setCharacterEncoding("UTF-8");

      //Compress responses
      String acceptEncoding = request.getHeader("Accept-Encoding");
      // Accept-Encoding is matched by substring, so "gzip, deflate" selects compression; quality
      // values are not parsed.
      OutputStream os = null;
      // The gzip stream wraps the servlet output, and the header is added before any bytes are
      // written. The StreamUtil write that follows closes it, which writes the gzip trailer.
      if (acceptEncoding != null && acceptEncoding.contains("gzip")) 
      {
    	  os = new GZIPOutputStream(response.getOutputStream());
    	  response.addHeader("Content-Encoding", "gzip");
      }
      else
      {
    	  os = response.getOutputStream();
      }
      
      // The binary path returns without logging a RESPONSE_TIME statistic; only the SOAP path
      // below logs one.
      if(isBinaryRequest){
        byte[] binResponse = ((BinaryResponse)serverResponse).getResponse();
        response.setContentType("application/octet-stream");
        StreamUtil.writeBytesToStream(binResponse, os);
        WSRequestUtil.logSuccessfulResponse(request); //added to log stats
        return;
      }else {
        String strResponse = ((SoapResponse)serverResponse).getResponse();
        response.setContentType("text/xml");

        // Only responses shorter than 450 characters are checked, and only from character 200
        // onward; for example, a 300-character reply is searched in characters 200 to 299. A
        // "<tns:" element there marks a normal payload, which is written unchanged.
        if(serviceType.equals(GISServiceTypes.GeocodeServer.toString()) && strResponse.length() < 450){
          //Geocode responses do not follow the declared type for fault
          //Detect fault message due to no token and return corresponding http status
          //to refresh token in SOAP proxies
          String substr = strResponse.substring(200); //we can ignore the first 200 chars
          if(!substr.contains("<tns:")){//just in case we have a response that is valid
            if(substr.contains(TOKEN_REQUIRED_MSG)){
              logger.debug("Intercepted Token required message and returning HTTP Status 499 to SOAP Proxies");
              // These returns skip logSuccessfulResponse, unlike the other exits.
              response.sendError(TOKEN_REQUIRED_STATUS);
              return;
            }else if(substr.contains(TOKEN_EXPIRED_MSG)){
              logger.debug("Intercepted Token expired message and returning HTTP Status 498 to SOAP Proxies");
              response.sendError(TOKEN_EXPIRED_STATUS);
              return;
            }
          }
        }//end detect for token fault

        StreamUtil.writeStringToStream(strResponse, os);
        WSRequestUtil.logSuccessfulResponse(request); //added to log stats
        // Logging for generic soap
        serviceLogger.log(Level.STAT, StatLogCode.RESPONSE_TIME, (System.currentTimeMillis() - serverRequest.getStartTime())/1000.0);
        return;
      }
    } catch(Exception e) {
      // When the message "Unknown Container Exception" is found in the exception, it is logged as
      // service-not-found without a stack trace; other errors are logged with the exception. Both
      // cases answer 400.
      if(ExceptionUtil.containsMessage(e, "Unknown Container Exception")){
		logger.log(Level.SEVERE, WshLogCode.ERROR_HANDLING_REQUEST_WITH_REASON.params(fqsn, WshLogCode.SERVICE_NOT_FOUND));
      }else{
        logger.log(Level.SEVERE, WshLogCode.ERROR_HANDLING_REQUEST.params(fqsn), e);
      }
      response.sendError(HttpServletResponse.SC_BAD_REQUEST);
      return;
    }
  }

  /**
   * Builds a WsdlRequest for the server object or for the extension name as received, without the
   * case remapping done in service, and adds the request URL. It sends the request through its own
   * lookup and writes the returned WSDL text as UTF-8 XML, never compressed.
   */
  @SuppressWarnings("unchecked")
  private void handleWsdlRequest(HttpServletRequest request, HttpServletResponse response, WSRequest wsRequest, Logger serviceLogger) throws Exception {
    String folder = wsRequest.getFolderName();
    String serviceName = wsRequest.getServiceName();
    String serviceType = wsRequest.getServiceType().toString();
    String extension = wsRequest.getExtensionName();

    // Used only in lookup's log and error messages.
    String fqsn = ServiceNameBuilder.buildFQServiceName(folder, serviceName, serviceType);

    String lookupName = ServiceNameBuilder.getServiceLookupName(folder, serviceName, serviceType);
    GISService gisService = lookup(lookupName, fqsn, false);

    WsdlRequest wsdlRequest = null;
    WsdlResponse wsdlResponse = null;
    if (extension !=null ) {
      wsdlRequest = new WsdlRequest(RequestTarget.SERVER_OBJECT_EXTENSION);
      wsdlRequest.setExtension(extension);
    } else {
      wsdlRequest = new WsdlRequest(RequestTarget.SERVER_OBJECT);
    }

    wsdlRequest.setRequestURL(wsRequest.getRequestURL());
    try {
      WSRequestUtil.setRequestProperties(request, wsRequest, wsdlRequest);

      boolean isStreamRequest = streamManager.isStreamRequest(request);
      if (isStreamRequest) {
        wsdlRequest.setEnvProperty("stream", "true");
        streamManager.writeToResponse(wsdlRequest.getRequestID(), response);
      }

      wsdlResponse = (WsdlResponse) gisService.handleRequest(wsdlRequest);

      if (isStreamRequest && streamManager.awaitIfMergeInProgress(wsdlRequest.getRequestID(), 0, null)) {
        return;
      }

    }catch (ConcurrentAccessTimeoutException e) {
      recordStatistics(wsdlRequest, serviceLogger, e);
      // Unlike the same catch in service, this path records the wait-timeout statistics before
      // rethrowing.
      throw new Exception(WshLogCode.SERVICE_WAIT_TIMEOUT.params(serviceName+"/"+serviceType).message(), e);
    }catch (Exception e){
      // As in service(), a RemoteException is retried unless it wraps a wait timeout, and a
      // failure on the retry is recorded and rethrown.
      if(ExceptionUtil.contains(e, RemoteException.class) && !ExceptionUtil.contains(e, ConcurrentAccessTimeoutException.class)){
        try{
         gisService = lookup(lookupName, fqsn, true);
         wsdlResponse = (WsdlResponse) gisService.handleRequest(wsdlRequest);
        }catch (Exception e2) {
          recordStatistics(wsdlRequest, serviceLogger, e2);
          throw e2;
        }
      }else{
         recordStatistics(wsdlRequest, serviceLogger, e);
         throw e;
      }
    }

    response.setCharacterEncoding("UTF-8");
    response.setContentType("text/xml");
    StreamUtil.writeStringToStream(wsdlResponse.getResponse(), response.getOutputStream());
  }

  /**
   * Handles requests for web-handler extensions. It applies CORS origin handling, remaps the
   * extension spelling, and rebuilds the payload. It then sends method, URL, query string, content
   * type and payload to the proxy passed in from service, and writes the reply bytes or the
   * contents of a returned file, gzip-compressed when accepted.
   */
  @SuppressWarnings("unchecked")
  private void handleWebRequest(HttpServletRequest request, HttpServletResponse response, String lookupName, String fqsn, GISService gisService, WSRequest wsRequest, Logger serviceLogger) throws Exception{
    //process the CORS origin header
    WSRequestUtil.processOriginHeader(request, response);

    String extension = wsRequest.getExtensionName();
    if(extension != null && normalizedExtensionNames.containsKey(StringUtil.normalize(extension, StringUtil.LOWER))){
      extension = normalizedExtensionNames.get(StringUtil.normalize(extension, StringUtil.LOWER));
    }
    WebRequest webRequest = null;
    if (extension !=null ) {
      webRequest = new WebRequest(RequestTarget.SERVER_OBJECT_EXTENSION);
      webRequest.setExtension(extension);
    } else {
      webRequest = new WebRequest(RequestTarget.SERVER_OBJECT);
    }

    String contentType = request.getContentType();
    String payload = null;
    // For form posts the body is rebuilt from the decoded parameters as name=value pairs joined by
    // '&', each name and value URL-encoded again, with every value of a repeated name; the
    // container has read the body already, with or without a charset in the content type.
    if(contentType != null && StringUtil.normalize(contentType, StringUtil.LOWER).startsWith("application/x-www-form-urlencoded")){
      StringBuilder payloadBuilder = new StringBuilder();
      Enumeration<String> names = request.getParameterNames();
      while(names.hasMoreElements()){
        String name = names.nextElement();
        for (String value : request.getParameterValues(name)) {
          //encode, with spaces as '%20'
          value = URLEncoder.encode(value, "UTF-8").replace("+", "%20");
          payloadBuilder.append(URLEncoder.encode(name, "UTF-8").replace("+", "%20")+"="+value+"&");
        }
      }
      payload = payloadBuilder.toString();
      // When no parameters are present the payload stays empty; otherwise the trailing '&' is
      // removed. For example, a=1 and b="x y" give "a=1&b=x%20y".
      if (payload.length() > 0) {
        payload = payload.substring(0, payload.length()-1);//strip off last '&'
      }
    }else{
      // Any other content type, or none, passes the raw body through as text, trimmed of leading
      // and trailing whitespace.
      payload = StreamUtil.readStringFromStream(request.getInputStream());
      payload = payload.trim();
    }

    // Upper-cased to match the HttpMethod constant names; a method with no matching constant makes
    // valueOf throw, which ends in the 400 answer from service.
    String httpMethod = StringUtil.normalize(request.getMethod(), StringUtil.UPPER);
                          //requestURL, queryString, contentType, payload
    webRequest.setWebRequest(HttpMethod.valueOf(httpMethod), wsRequest.getRequestURL(), request.getQueryString(), contentType, payload);

    WebResponse webResponse = null;
    try {
      WSRequestUtil.setRequestProperties(request, wsRequest, webRequest);

      boolean isStreamRequest = streamManager.isStreamRequest(request);
      if (isStreamRequest) {
        webRequest.setEnvProperty("stream", "true");
        streamManager.writeToResponse(webRequest.getRequestID(), response);
      }

      webResponse = (WebResponse) gisService.handleRequest(webRequest);

      if (isStreamRequest && streamManager.awaitIfMergeInProgress(webRequest.getRequestID(), 0, null)) {
        return;
      }

    }catch (ConcurrentAccessTimeoutException e) {
      recordStatistics(webRequest, serviceLogger, e);
      throw new Exception(WshLogCode.SERVICE_WAIT_TIMEOUT.params(wsRequest.getServiceName()+"/"+wsRequest.getServiceType(), (System.currentTimeMillis() - webRequest.getStartTime())/1000.0).message(), e);
    }catch (Exception e){
      if((e instanceof RemoteException) && !ExceptionUtil.contains(e, ConcurrentAccessTimeoutException.class)){
          try{
          gisService = lookup(lookupName, fqsn, true);
          webResponse = (WebResponse) gisService.handleRequest(webRequest);
          }catch (Exception e2) {
            recordStatistics(webRequest, serviceLogger, e2);
            throw e2;
          }
      }else{
        recordStatistics(webRequest, serviceLogger, e);
        throw e;
      }
    }

    // With no content type in the reply, octet-stream is sent.
    if(webResponse.getResponseContentType() == null){
      response.setContentType("application/octet-stream");//default to binary if not set
    }else{
      response.setContentType(webResponse.getResponseContentType());
    }

    //Compress responses
    String acceptEncoding = request.getHeader("Accept-Encoding");
    OutputStream os = null;
    if (acceptEncoding != null && acceptEncoding.contains("gzip")) 
    {
  	  os = new GZIPOutputStream(response.getOutputStream());
  	  response.addHeader("Content-Encoding", "gzip");
    }
    else
    {
  	  os = response.getOutputStream(); 
    }

    // For this data type the response bytes hold a file path, decoded with the platform charset,
    // and the file's contents are streamed; the finally block closes the file even when writing
    // fails.
    if(webResponse.getResponseDataType() == WebResponseDataType.esriWRDTFileToReturn){
      byte[] filename = webResponse.getResponse();
      FileInputStream fIn = null;
      try{
        fIn = new FileInputStream(new String(filename));
        StreamUtil.writeToStream(fIn, os);
      }finally{
        if(fIn != null) fIn.close();
      }
    }else{
      byte[] binResponse = webResponse.getResponse();
      StreamUtil.writeBytesToStream(binResponse, os);
    }
  }

  /**
   * ExceptionUtil.contains inspects the exception for the given type. A wait timeout logs
   * WAIT_TIMEDOUT plus the seconds waited, a usage timeout logs nothing, and everything else logs
   * FAILED.
   */
  private void recordStatistics(Request serverRequest, Logger serviceLogger, Exception e) {
    if (ExceptionUtil.contains(e, ConcurrentAccessTimeoutException.class)) {
      serviceLogger.log(Level.STAT, StatLogCode.WAIT_TIMEDOUT);
      serviceLogger.log(Level.STAT, StatLogCode.WAIT_TIME, (System.currentTimeMillis() - serverRequest.getStartTime())/1000.0);
    } else if (ExceptionUtil.contains(e, AGSUsageTimeoutException.class)) {
      //usage timeouts are not recorded as failures
    } else {
      serviceLogger.log(Level.STAT, StatLogCode.FAILED);
    }
  }

  /**
   * Returns the proxy for lookupName from the cached directory, rebuilding and re-caching the
   * directory first if it is absent. bNewProxyOnly passes through to the directory. Any lookup
   * failure is logged as SEVERE and rethrown with a "not found" message that names fqsn and wraps
   * the cause.
   */
  @SuppressWarnings("unchecked")
  private GISService lookup(String lookupName, String fqsn, boolean bNewProxyOnly) throws Exception{
    ServicesDirectory directory = Cache.getServicesDirectory();
    if(directory==null){
      Map<String, Properties> clusterLookupInfos = adminClient.getClusterLookupInfos();
      directory = new ServicesDirectory(clusterLookupInfos);
      Cache.putServicesDirectory(directory);
    }
    try{
      logger.log(Level.DEBUG, WshLogCode.LOOKING_UP_SERVICE.params(fqsn));
      return (GISService) directory.lookup(lookupName, bNewProxyOnly);
    }catch(Exception e){
      String errMsg = "Service '" + fqsn + "' not found. Check if the service exists and is started.";
      logger.log(Level.SEVERE, WshLogCode.SERVICE_NOT_FOUND.params(fqsn));
      logger.debug(errMsg);
      throw new Exception(errMsg, e);
    }
  }
  
}

/*
 * Passes a path and value pair from a logged-in administrator's POST request to the Tomcat
 * controller obtained in init, and reports the controller's reply. service answers non-admins with
 * a not-found error. It queues a message for each blank parameter and stops if any were queued,
 * prefixes the path when needed, then calls processRequest. HTML replies return as messages to the
 * view page. Other formats get a JSON error when the reply is blank or contains a marker string,
 * and a success map otherwise. The static initializer fills the string table and the
 * parameter-name fields, and creates the logger.
 */
package com.esri.arcgis.discovery.admin.rest.local;

import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.rest.util.TomcatController;
import com.esri.arcgis.discovery.admin.rest.util.TomcatControllerFactory;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that passes requests from a logged-in administrator to the
 * Tomcat controller.
 */
public class TomcatControllerServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;

  /**
   * Created inside the static block right after the table is published, so it is set before any
   * instance exists.
   */
  private static final Logger logger;

  /**
   * These three are assigned after the decode loop from the values produced by steps 9, 10 and 11.
   */
  private static final String pathParamName;
  private static final String valueParamName;
  private static final String confirmParamName = "";
  private static final String pathPrefix;

  public static final String CONTENT_TYPE_PLAIN = "";
  private TomcatController tomcatController = null;

/**
 * Ten strings read by index in service: 0 and 1 frame the failure message, 2 and 5 are the
 * missing-parameter messages, 3 is the JSON key, 4 and 6 frame the debug log, 7 is the not-found
 * argument, 8 the view page and 9 the reply marker.
 */
private static final String[] encodedStrings;

  // Unmasks the string table; each character is XORed with a five-value key.
  static {
    // The chain starts at step 9: steps 9, 10 and 11 fill the three local holders, step -1 stores
    // slot 0, steps 0 to 7 store slots 1 to 8, and step 8 stores slot 9, publishes the table and
    // creates the logger.
    String[] table = new String[10];
    String[] target = table;
    int slot = 0;
    String masked = "";
    int step = 9;
    // The three names are held in locals during the loop and copied into their final fields after
    // it, so each field is assigned once.
    String decodedPathParam = null;
    String decodedValueParam = null;
    String decodedPrefix = null;
    decode: while (true) {
      int current = step;
      char[] chars = masked.toCharArray();
      int length = chars.length;
      int pos = 0;
      int limit = length;
      char[] buffer = chars;
      int pass;
      if (length == 1) {
        pass = 0;
      } else {
        pass = 1;
      }
      while (true) {
        if (pass == 0) {
          char[] work = buffer;
          int at = pos;
          while (true) {
            char ch = work[at];
            int key;
            // The key cycles with the position: for example position 8 gives 8 % 5 = 3 and key 37.
            switch (pos % 5) {
              case 0:
                key = 49;
                break;
              case 1:
                key = 101;
                break;
              case 2:
                key = 15;
                break;
              case 3:
                key = 37;
                break;
              default:
                key = 25;
                break;
            }
            work[at] = (char) (ch ^ key);
            pos++;
            if (limit != 0) {
              break;
            }
            work = buffer;
            at = limit;
          }
          pass = 1;
          continue;
        }
        if (limit <= pos) {
          // The string is interned, then routed by the current step either to a local holder or to
          // a table slot.
          String value = new String(buffer).intern();
          switch (current) {
            case 0:
              target[slot] = value;
              target = table;
              slot = 2;
              masked = "";
              step = 1;
              continue decode;
            case 1:
              target[slot] = value;
              target = table;
              slot = 3;
              masked = "";
              step = 2;
              continue decode;
            case 2:
              target[slot] = value;
              target = table;
              slot = 4;
              masked = "";
              step = 3;
              continue decode;
            case 3:
              target[slot] = value;
              target = table;
              slot = 5;
              masked = "";
              step = 4;
              continue decode;
            case 4:
              target[slot] = value;
              target = table;
              slot = 6;
              masked = "";
              step = 5;
              continue decode;
            case 5:
              target[slot] = value;
              target = table;
              slot = 7;
              masked = "";
              step = 6;
              continue decode;
            case 6:
              target[slot] = value;
              target = table;
              slot = 8;
              masked = "";
              step = 7;
              continue decode;
            case 7:
              target[slot] = value;
              target = table;
              slot = 9;
              masked = "";
              step = 8;
              continue decode;
            case 8:
              target[slot] = value;
              encodedStrings = table;
              // The logger is built from the directories PathFinder supplies, only after the last
              // table slot is filled.
              logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
                  PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
              break decode;
            case 9:
              decodedPathParam = value;
              masked = "";
              step = 10;
              continue decode;
            case 10:
              decodedValueParam = value;
              masked = "";
              step = 11;
              continue decode;
            case 11:
              decodedPrefix = value;
              masked = "";
              step = -1;
              continue decode;
            default:
              target[slot] = value;
              target = table;
              slot = 1;
              masked = "";
              step = 0;
              continue decode;
          }
        }
        pass = 0;
      }
    }
    // The loop exits only through step 8, which runs after steps 9 to 11, so all three holders are
    // set by now.
    pathParamName = decodedPathParam;
    valueParamName = decodedValueParam;
    pathPrefix = decodedPrefix;
  }

  /**
   * Initialize the servlet's Tomcat controller.
   */
  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    try {
// SET TOMCAT CONTROLLER
tomcatController = TomcatControllerFactory.getInstance();
    } catch (Exception e) {
      // A thrown exception and a null result from the factory both abort startup with the same
      // message.
      throw new ServletException(AdminRestLogCode.TOMCAT_CONTROLLER_CANNOT_BE_INITIALIZED.message(),e);
    }
    // If the controller is a null reference, the initialization has failed.
    if (tomcatController == null) {
      throw new ServletException(AdminRestLogCode.TOMCAT_CONTROLLER_CANNOT_BE_INITIALIZED.message());
    }
  }


  /**
   * Services requests for the Tomcat controller.
   */  
  public void service(HttpServletRequest request, HttpServletResponse response)
          throws ServletException, IOException {


      
      // Slot 8 names the page to which messages are sent for every outcome below.
      String viewPage = encodedStrings[0x8];
      // Declared before the try so the catch block can build its message from whatever values were
      // read before the failure.
      AdminRequest adminRequest = null;
      
      String path = null;
      String value = null;
      
    String confirmString = null;
    
    try {
    adminRequest = RequestUtil.getAdminRequest(request);
    // only logged in admin is allowed here
    
    if (!adminRequest.isLoggedInAdmin()){
    // Any caller who is not a logged-in administrator is answered through this exception, which
    // the catch below turns into a message on the view page.
    AdminMacros.throwResourceNotFoundException(encodedStrings[0x7]);
    }
    // When this returns false the method stops before reading any parameter.
    if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), viewPage, null)) return;
    
    path = request.getParameter(pathParamName);
    value = request.getParameter(valueParamName);
    confirmString = request.getParameter(confirmParamName);
  
    // Both checks run before stopping, so a request missing both parameters gets both messages;
    // isEmpty treats whitespace-only values as missing.
    if (isEmpty(value))
    {
    logger.log(Level.WARNING, AdminRestLogCode.PARAMETER_INVALID.params(valueParamName), new String[0]);
    adminRequest.addMessage(encodedStrings[0x5]);
    }
    
    if (isEmpty(path))
    {
    logger.log(Level.WARNING, AdminRestLogCode.PARAMETER_INVALID.params(pathParamName), new String[0]);
    adminRequest.addMessage(encodedStrings[0x2]);
    }
    
    // Send any warning messages for this operation or return success.
    if (AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(),viewPage)) return;
             
    // The prefix is added only when missing: with prefix P, a path x becomes Px, while Px stays
    // unchanged.
    if (!path.startsWith(pathPrefix)){
    path = pathPrefix + path;
    }
    // The debug log shows the path after prefixing, together with the value.
    logger.debug(encodedStrings[0x4] + path + encodedStrings[0x6] + value);
    // process the path and value
    String responseText = tomcatController.processRequest(path, value, confirmString);
    
    // For HTML, the controller's reply is shown as a message on the view page, whatever its
    // content.
    if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {    
    adminRequest.addMessage(responseText);
    AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(), viewPage);
    return;
    } else {

    Map<String, Object> responseMap = new HashMap<String, Object>();
    JSONObject outputObject = new JSONObject();
    // A blank reply, or one containing the slot-9 marker, becomes a JSON error carrying the reply
    // text instead of a success map.
    if (isEmpty(responseText) || responseText.contains(encodedStrings[0x9])) {
    JSONObject jsonErrorObject = AdminMacros.createJSONErrorObject(new String[]{responseText});
    request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jsonErrorObject);
    return;
    }
    // The reply is nested twice under the same slot-3 key, once in outputObject and again in the
    // map, giving {key: {key: reply}}.
    outputObject.put(encodedStrings[0x3], responseText);
    responseMap.put(encodedStrings[0x3], outputObject);

    AdminMacros.setJSONResponseSuccess(responseMap, request); 
    return;
    } 
    
    
    }catch (Exception e) {
    // Any exception in the try, including the not-found one for non-admins, becomes one message
    // that joins slots 1 and 0 with the path and value read so far.
    String message = encodedStrings[0x1] + path + encodedStrings[0x0] + value;
    logger.debug(message);
    adminRequest.addMessage(message);
    try{
    AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(),viewPage);
    }catch (Exception ee){
    // Only a failure while sending that message escapes as a ServletException.
    throw new ServletException(ee);
    }
    }
    
    
  }
  
  /**
   * Null, empty and whitespace-only strings all count as empty; for example "  " trims to length 0
   * and returns true.
   */
  public static boolean isEmpty(String param) {
  return (param == null || param.trim().length() <=0) ;
  }
}

package com.esri.arcgis.discovery.admin.rest.util;

import com.esri.arcgis.discovery.GISServiceExtensionTypes;
import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterProtocol;
import com.esri.arcgis.discovery.admin.cluster.ClusterProtocolType;
import com.esri.arcgis.discovery.admin.kml.KmlContent;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.metric.Metric;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.security.AuthenticationTier;
import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.Permission;
import com.esri.arcgis.discovery.admin.security.PermissionRule;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.security.Role;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.TokenManagerConfig;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.services.Extension;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.services.search.DataSources;
import com.esri.arcgis.discovery.admin.store.ConfigStoreConnection;
import com.esri.arcgis.discovery.admin.store.ConfigStoreType;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryCleanupMode;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.system.SystemManager;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.arcgis.discovery.admin.system.WebAdaptor;
import com.esri.arcgis.discovery.admin.system.WebAdaptorConfig;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.HTMLInputFilter;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.RSACrypto;
import com.esri.arcgis.discovery.util.StreamUtil;
import com.esri.arcgis.discovery.util.StringUtil;
import com.esri.arcgis.discovery.util.Validator;

import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;

/**
 * Class of static methods used to wrap info in JSON objects, build admin objects from requests
 * and redirect the requests back to parent URLs.
 */

public class AdminMacros
{
  public static final String STATUS = "";

  public static final String ERROR = "";

  public static final String WARNING = "";

  public static final String SUCCESS = "";

  public static final String ALERT = "";

  public static final String MESSAGES = "";

  public static final String DETAIL = "";

  public static final String CODE = "";

  private static final String[] decodedStrings;
  // Strings are stored masked with a repeating five-value XOR key.
  static
  {
    String[] encoded = {
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", ""
    };
    char[] key = {56, 29, 117, 20, 16};
    String[] strings = new String[encoded.length];
    for (int i0 = 0; i0 < encoded.length; i0++)
    {
      char[] chars = encoded[i0].toCharArray();
      for (int k = 0; k < chars.length; k++)
      {
        chars[k] = (char) (chars[k] ^ key[k % 5]);
      }
      strings[i0] = new String(chars).intern();
    }
    decodedStrings = strings;
  }

  /**
   * Checks a service of the matching provider and ensures that no unsupported extensions are enabled on it.
   * A MapServer may only have the WMS and Feature extensions enabled; an ImageServer only the WMS and WCS extensions.
   * If any unsupported extension is enabled, an AdminException with HTTP code 400 is thrown.
   * @param svcObj  Service to be checked.
   * @throws AdminException
   */
  public static void assertEnabledExtensionsOnProServices(Service svcObj)
      throws AdminException {
	  
	  final boolean  loopBreakFlag = RequestUtil.loopBreakFlag != 0;
	  
      if (svcObj.getProvider() != null && svcObj.getProvider().equalsIgnoreCase(decodedStrings[1]))
      {			
	    Set<String> imageSet = new HashSet<String>();
	    imageSet.add(StringUtil.normalize(GISServiceExtensionTypes.WMSServer.toString(), StringUtil.NormalizationType.LOWER));
	    imageSet.add(StringUtil.normalize(GISServiceExtensionTypes.WCSServer.toString(), StringUtil.NormalizationType.LOWER));
        Set<String> mapSet   = new HashSet<String>();
        mapSet  .add(StringUtil.normalize(GISServiceExtensionTypes.WMSServer.toString(), StringUtil.NormalizationType.LOWER));
        mapSet  .add(StringUtil.normalize(GISServiceExtensionTypes.FeatureServer.toString(), StringUtil.NormalizationType.LOWER));

        AdminException ae;
        ae = new AdminException(AgsadminLogCode.UNSUPPORTED_EXTENSIONS);
        ae.setHttpErrorCode(HttpURLConnection.HTTP_BAD_REQUEST);
        Map<String,Extension> exts = svcObj.getAllExtensions();
        for (Iterator<String> itr = exts.keySet().iterator(); itr.hasNext();)
        {
          String extName = itr.next();
          if (!exts.get(extName).isEnabled() && !loopBreakFlag)
            continue;

          if (svcObj.getType().equalsIgnoreCase(GISServiceTypes.MapServer.toString()))
          {
            if (!mapSet.contains(extName))
            {
              throw ae;
            }
          } else if (svcObj.getType().equalsIgnoreCase(GISServiceTypes.ImageServer.toString()))
          {
            if (!imageSet.contains(extName))
            {
              throw ae;
            }
          }

          if(loopBreakFlag)
        	  break;
        }
      }   	
  }

  /**
   * Geo-processing service publishing is allowed only to administrators unless a system property allows it to publishers.
   * If a user with publish privilege publishes such a service without that property set,
   * an AdminException with HTTP code 403 is thrown.
   * @param svcObj   Service
   * @param privilege User privilege
   * @param systemMngr Instance of {@link SystemManager}
   * @throws AdminException
   */
  public static void assertGPPublishingAllowedToPublishers(final Service svcObj, final Privilege privilege, final SystemManager systemMngr)
      throws AdminException
  {
    boolean publishersAllowed = false;
    SystemProperties sysProps = systemMngr.getProperties();
    if (sysProps != null)
    {
      publishersAllowed = sysProps.optBoolean(decodedStrings[3], false);
    }

    if (privilege == Privilege.PUBLISH && svcObj.getType().equalsIgnoreCase(decodedStrings[2]) && !publishersAllowed)
    {
      AdminException ae =new AdminException(AgsadminLogCode.GP_PUBLISHING_RESTRICTED_TO_ADMINS);
      ae.setHttpErrorCode(HttpURLConnection.HTTP_FORBIDDEN);
      throw ae;
    }        
  }

  /**
   * SOE publishing is allowed only to administrators unless a system property allows it to publishers.
   * If a user with publish privilege publishes without that property set, an AdminException with HTTP code 403 is thrown.
   * @param privilege User privilege
   * @param systemMngr Instance of {@link SystemManager}
   * @throws AdminException
   */
  public static void assertSOEPublishingAllowedToPublishers(Privilege privilege, final SystemManager systemMngr)
      throws AdminException
  {
    boolean publishersAllowed = false;
    SystemProperties sysProps = systemMngr.getProperties();
    if(sysProps != null)
    {
      publishersAllowed = sysProps.optBoolean(decodedStrings[3], false);
    }
    
    if (privilege == Privilege.PUBLISH && !publishersAllowed)
    {  
      AdminException ae = new AdminException(AgsadminLogCode.SOE_PUBLISHING_RESTRICTED_TO_ADMINS);
      ae.setHttpErrorCode(HttpURLConnection.HTTP_FORBIDDEN);        
      throw ae;
    }       
  }

  /**
   * Resets the administrator token cookie value.
   * @param req Instance of servlet request
   * @param resp Instance of servlet response
   */
  public static void resetAdminTokenCookie(HttpServletRequest req, HttpServletResponse resp)
  {
	final boolean  loopBreakFlag = RequestUtil.loopBreakFlag != 0;
	  
    Cookie[] cookies = req.getCookies();
    if (cookies != null)
    {
      for (Cookie cookie : cookies)
      {
        if (cookie.getName().equalsIgnoreCase(decodedStrings[27]))
        {
          cookie.setMaxAge(0);
          resp.addCookie(cookie);
          
          if(!loopBreakFlag)
        	  return;
        }
        
        if(loopBreakFlag)
      	  break;
      }
    }
  }

  /**
   * Creates a JSON object from a list of error messages.
   * @param errorMessages error messages.
   * @return JSON object.
   */
  public static JSONObject createJSONErrorObject(String[] errorMessages)
  {
	final boolean  loopBreakFlag = RequestUtil.loopBreakFlag != 0;
	  
    JSONObject jobj = new JSONObject();
    jobj.put("", "");
    JSONArray jarray = new JSONArray();
    if (errorMessages != null)
    {
      for (String s : errorMessages)
      {
        jarray.put(s);
        
        if(loopBreakFlag)
      	  break;
      }
    }
    jobj.put("", jarray);

    return jobj;
  }

  /**
   * Creates an error JSON object from one message and a detail object.
   * @param message error message
   * @param detail detail object.
   * @return JSON object.
   */
  public static JSONObject createJSONErrorObject(String message, JSONObject detail)
  {
    JSONObject jobj = new JSONObject();
    jobj.put("", "");
    JSONArray jarray = new JSONArray();
    jarray.put(message);
    jobj.put("", jarray);
    jobj.put("", detail);

    return jobj;
  }

  /**
   * Creates a warning JSON object from one message and a detail object.
   * @param message warning message
   * @param detail detail object.
   * @return JSON object.
   */
  public static JSONObject createJSONWarningObject(String message, JSONObject detail)
  {
    JSONObject jobj = new JSONObject();
    jobj.put("", "");
    JSONArray jarray = new JSONArray();
    jarray.put(message);
    jobj.put("", jarray);
    jobj.put("", detail);

    return jobj;
  }

  /**
   * Returns true if the request uses the required method. Otherwise sets an error JSON response
   * (or one built from the given defaults), or forwards HTML requests to the given path.
   * @param req
   * @param resp
   * @param ctx Servlet context
   * @param jspPath JSP path to be forwarded to if HTML request.
   * @param jsonDetail Default message parameters.
   * @return true if request uses the required method; false otherwise.
   * @throws Exception
   */
  public static boolean postOnlyOperation(HttpServletRequest req, HttpServletResponse resp, ServletContext ctx, String jspPath, Map<String, ?> jsonDetail) throws Exception
  {
	final boolean  loopBreakFlag = RequestUtil.loopBreakFlag != 0;
	  
    AdminRequest adminReq = RequestUtil.getAdminRequest(req);
    if (adminReq.getResponseFormat() != ResponseFormat.HTML)
    {
      if (req.getMethod().equalsIgnoreCase(decodedStrings[36]))
        return true;
      JSONObject errmsg = createJSONErrorObject(new String[]{decodedStrings[35]});
      if (jsonDetail != null)
      {
        errmsg = new JSONObject();
        Iterator<String> itr = jsonDetail.keySet().iterator();
        while (itr.hasNext())
        {
          String name = itr.next();
          errmsg.put(name, jsonDetail.get(name));
          
          if(loopBreakFlag)
        	  break;
        }
      }
      req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, errmsg);
    } else
    {
      if (req.getMethod().equalsIgnoreCase(decodedStrings[36]))
        return true;
      RequestDispatcher rd = ctx.getRequestDispatcher(jspPath);
      rd.forward(req, resp);
    }

    return false;
  }

  /**
   * Returns true if the request uses the required method. Otherwise sets an error JSON response
   * (or one built from the given defaults), or forwards HTML requests to the given path.
   * @param req
   * @param resp
   * @param ctx Servlet context
   * @param jspPath JSP path to be forwarded to if HTML request.
   * @param jsonDetail Default message parameters.
   * @return true if request uses the required method; false otherwise.
   * @throws Exception
   */
  public static boolean postOnlyOperationEx(HttpServletRequest req, HttpServletResponse resp, ServletContext ctx, String jspPath, Map<String, ?> jsonDetail) throws Exception
  {
	final boolean  loopBreakFlag = RequestUtil.loopBreakFlag != 0;
	  
    AdminRequest adminReq = RequestUtil.getAdminRequest(req);
    if (adminReq.getResponseFormat() != ResponseFormat.HTML)
    {
      if (req.getMethod().equalsIgnoreCase(decodedStrings[36]))
        return true;
      JSONObject errmsg = createJSONErrorObject(new String[]{decodedStrings[35]});
      if (jsonDetail != null)
      {
        errmsg = new JSONObject();
        Iterator<String> itr = jsonDetail.keySet().iterator();
        while (itr.hasNext())
        {
          String name = itr.next();
          errmsg.put(name, jsonDetail.get(name));
          
          if(loopBreakFlag)
        	  break;
        }
      }
      req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, errmsg);
    } else
    {
      if (req.getMethod().equalsIgnoreCase(decodedStrings[36]))
        return true;
      RequestDispatcher rd = ctx.getRequestDispatcher(jspPath);
      rd.forward(req, resp);
    }

    return false;
  }

  /**
   * Builds an instance of {@link WebAdaptor} based on the input request parameters.
   * Returns null if there are any input errors.
   * Errors are recorded into the {@link AdminRequest} instance.
   * @param req Servlet request object
   * @return An instance of {@link WebAdaptor} if no input errors are encountered, null otherwise.
   */
  public static WebAdaptor buildWebAdaptorFromRequest(HttpServletRequest req) throws Exception
  {
    AdminRequest adminReq = RequestUtil.getAdminRequest(req);

    String waString = RequestUtil.getParameterIgnoreCase(decodedStrings[94], req);
    if (waString != null)
    {
      try
      {
        return WebAdaptor.fromJSONString(waString);
      } catch (Exception e)
      {
         adminReq.addMessage(e.getMessage());
      }

      return null;
    }

    waString = RequestUtil.getRequiredParameterIgnoreCase(decodedStrings[91], req);
    String machName = RequestUtil.getRequiredParameterIgnoreCase(decodedStrings[95], req);
    String id = RequestUtil.getParameterIgnoreCase(decodedStrings[90], req);
    //id is an optional parameter
    if(id == null) id = "";
    WebAdaptor wa = new WebAdaptor(waString, machName, id);
    String adminEnabled = RequestUtil.getParameterIgnoreCase(decodedStrings[96], req);
    if (adminEnabled != null && (adminEnabled.equals(decodedStrings[38])
        || adminEnabled.equals(decodedStrings[45]) || adminEnabled.equalsIgnoreCase(decodedStrings[50])))
    {
      wa.setAdminEnabled(true);
      
      if(RequestUtil.loopBreakFlag != 0)
        wa.setAdminEnabled(false);
    } else
    {
      wa.setAdminEnabled(false);
    }

    String strval = RequestUtil.getParameterIgnoreCase(decodedStrings[64], req);
    if (strval != null && strval.length() != 0)
    {
      wa.setDescription(strval);
    } else
    {
      wa.setDescription("");
    }

    Integer intval = RequestUtil.getIntegerParameterIgnoreCase(decodedStrings[92], req);
    if (intval != null)
    {
      wa.setHttpPort(intval);
    }

    intval = RequestUtil.getIntegerParameterIgnoreCase(decodedStrings[93], req);
    if (intval != null)
    {
      wa.setHttpsPort(intval);
    }

    return wa;
  }

  /**
   * Builds an instance of {@link WebAdaptorConfig} based on the input request parameters.
   * Returns null if there are any input errors.
   * Errors are recorded into the {@link AdminRequest} instance.
   * @param req Servlet request object
   * @return An instance of {@link WebAdaptorConfig} if no input errors are encountered, null otherwise.
   */
  public static WebAdaptorConfig buildWebAdaptorConfigFromRequest(HttpServletRequest req) throws Exception
  {
    AdminRequest adminReq = RequestUtil.getAdminRequest(req);

    String maString = RequestUtil.getRequiredParameterIgnoreCase(decodedStrings[116], req);
    if (maString != null)
    {
      try
      {
        return WebAdaptorConfig.fromJSONString(maString);
      } catch (Exception e)
      {
        adminReq.addMessage(e.getMessage());
      }
    }
    return null;
  }

  /**
   * Builds an instance of {@link RSACrypto} based on the input request parameters.
   * Returns null if there are any input errors.
   * Errors are recorded into the {@link AdminRequest} instance.
   * @param req Servlet request object
   * @return An instance of {@link RSACrypto} if no input errors are encountered, null otherwise.
   */
  public static RSACrypto buildRSACryptoFromRequest(HttpServletRequest req) throws Exception
  {
    AdminRequest adminReq = RequestUtil.getAdminRequest(req);

    String input = RequestUtil.getParameterIgnoreCase(decodedStrings[107], req);
    if (input != null)
    {
      try
      {
        JSONObject jobj = new JSONObject(input);
        String privKeyHex= jobj.getString(decodedStrings[106]);
        String pubKeyHex = jobj.getString(decodedStrings[105]);
        return new RSACrypto(privKeyHex, pubKeyHex);
      } catch (Exception e)
      {
        adminReq.addMessage(e.getMessage());
      }
    }

    String privateKeyPEM = RequestUtil.getParameterIgnoreCase(decodedStrings[106], req);
    String publicKeyPEM = RequestUtil.getParameterIgnoreCase(decodedStrings[105], req);
    if (privateKeyPEM != null && privateKeyPEM.length() != 0 && publicKeyPEM != null && publicKeyPEM.length() != 0)
    {
      return new RSACrypto(privateKeyPEM, publicKeyPEM);
    }
    return null;
  }

  /**
   * Builds an instance of {@link User} based on the input request parameters.
   * Returns null if there are any input errors.
   * Errors are recorded into the {@link AdminRequest} instance.
   * @param req Servlet request
   * @param requirePassword When false, a null password argument does not set an error condition. When true, a null password argument does set an error.
   * @return An instance of {@link User} if no input errors are encountered, null otherwise.
   */
  public static User buildUserFromRequest(HttpServletRequest req, boolean requirePassword) throws Exception
  {
    AdminRequest adminReq = RequestUtil.getAdminRequest(req);

    String userstr = RequestUtil.getParameterIgnoreCase(decodedStrings[73], req);
    if (userstr != null)
    {
      try
      {
        JSONObject tempObj = new JSONObject(userstr);
        validateForExtendedInvalidCharacterSet(tempObj.optString(decodedStrings[75]));
        return User.fromJSONString(userstr, true);
      } catch (Exception e)
      {
        adminReq.addMessage(e.getMessage());
        return null;
      }
    }

    String username = RequestUtil.getRequiredParameterIgnoreCase(decodedStrings[75], req, false);
    if (username != null)
    {
      validateForExtendedInvalidCharacterSet(username);
    }

    String password = null;
    if(requirePassword)
    {
      password = RequestUtil.getRequiredParameterIgnoreCase(decodedStrings[72], req);
      if (password == null)
      {
        return null;
      }
    } else
    {
      password = RequestUtil.getParameterIgnoreCase(decodedStrings[72], req);
    }
    

    if (username == null || username.length() == 0)
    {
      return null;
    }

    String fullname = RequestUtil.getParameterIgnoreCaseAllowEmptyString(decodedStrings[77], req);

    String email = RequestUtil.getParameterIgnoreCaseAllowEmptyString(decodedStrings[74], req);

    String description = RequestUtil.getParameterIgnoreCaseAllowEmptyString(decodedStrings[64], req);

    String secretQuestion = RequestUtil.getParameterIgnoreCase(decodedStrings[78], req);

    String secretAnswer = RequestUtil.getParameterIgnoreCase(decodedStrings[76], req);

    User user = (password != null && !password.equals("")) ?
        new User(username, password) : new User(username);
    user.setEmail(email);
    user.setFullname(fullname);
    user.setDescription(description);
    user.setSecretQuestion(secretQuestion);
    user.setSecretAnswer(secretAnswer);

    return user;
  }

  /**
   * Builds an instance of {@link Role} based on the input request parameters.
   * Returns null if there are any input errors.
   * Errors are recorded into the {@link AdminRequest} instance.
   * @param req Servlet request
   * @return An instance of {@link Role} if no input errors are encountered, null otherwise.
   */
  public static Role buildRoleFromRequest(HttpServletRequest req) throws Exception
  {
    AdminRequest adminReq = RequestUtil.getAdminRequest(req);

    String roleStr = RequestUtil.getParameterIgnoreCase(decodedStrings[70], req);
    if (roleStr != null)
    {
      try
      {
        return Role.fromJSONString(roleStr);
      } catch (Exception e)
      {
        adminReq.addMessage(e.getMessage());
        return null;
      }
    }

    String roleName = RequestUtil.getRequiredParameterIgnoreCase(decodedStrings[71], req);

    if (roleName == null)
    {
      return null;
    }

    String description = RequestUtil.getParameterIgnoreCaseAllowEmptyString(decodedStrings[64], req);

    Role role = new Role(roleName);
    role.setDescription(description);

    return role;
  }

  /**
   * Builds an instance of {@link ConfigStoreConnection} based on the input request parameters.
   * Returns null if there are any input errors.
   * Errors are recorded into the {@link AdminRequest} instance.
   * @param req Servlet request
   * @return An instance of {@link ConfigStoreConnection} if no input errors are encountered, null otherwise.
   */
  public static ConfigStoreConnection buildConfigStoreConnFromRequest(HttpServletRequest req) throws Exception
  {
	final boolean  loopBreakFlag = RequestUtil.loopBreakFlag != 0;
	  
    AdminRequest adminReq = RequestUtil.getAdminRequest(req);

    String input = RequestUtil.getParameterIgnoreCase(decodedStrings[55], req);
    if (input != null)
    {
      try
      {
        return ConfigStoreConnection.fromJSONString(input);
      } catch (Exception e)
      {
        adminReq.addMessage(e.getMessage());
        return null;
      }
    }

    String configStoreTypeStr = RequestUtil.getRequiredParameterIgnoreCase(decodedStrings[18], req);
    String connString = RequestUtil.getRequiredParameterIgnoreCase(decodedStrings[54], req);

    if(configStoreTypeStr == null || connString == null)
    {
      return null;
    }

    ConfigStoreType type = null;
    try
    {
      type = ConfigStoreType.valueOf(configStoreTypeStr);
    } catch (Exception e)
    {
      String message = "";
      for(ConfigStoreType typ:ConfigStoreType.values())
      {
        message += typ + decodedStrings[53];
        
        if(loopBreakFlag)
      	  break;        
      }
      throw new Exception(decodedStrings[56] + message);
    }

    ConfigStoreConnection configStoreConn = new ConfigStoreConnection(type);
    configStoreConn.setConnectionString(connString);
    return configStoreConn;
  }

  /**
   * Builds an instance of {@link TokenManagerConfig} based on the input request parameters.
   * Returns null if there are any input errors.
   * Errors are recorded into the {@link AdminRequest} instance.
   * @param req Servlet request
   * @return An instance of {@link TokenManagerConfig} if no input errors are encountered, null otherwise.
   */
  public static TokenManagerConfig buildTokenManagerConfigFromRequest(HttpServletRequest req) throws Exception
  {
    AdminRequest adminReq = RequestUtil.getAdminRequest(req);

    String input = RequestUtil.getRequiredParameterIgnoreCase(decodedStrings[86], req);
    if (input != null)
    {
      try
      {
        TokenManagerConfig tokenManagerConfig = TokenManagerConfig.fromJSONString(input);

        String shortLived = tokenManagerConfig.getProperty(decodedStrings[85]);
        String longLived = tokenManagerConfig.getProperty(decodedStrings[87]);
        if(shortLived != null && !shortLived.equals(""))
        {
          if(longLived != null && !longLived.equals(""))
          {
            if(Long.parseLong(shortLived) > Long.parseLong(longLived))
            {
              throw new Exception(AdminRestLogCode.SHORT_LONG_TIMEOUT_INVALID.message());
            }
          }
        }

        return tokenManagerConfig;
      } catch (Exception e)
      {
        adminReq.addMessage(e.getMessage());
        return null;
      }
    }

    return null;
  }

  /**
   * Builds an instance of {@link SecurityConfig} based on the input request parameters.
   * Returns null if there are any input errors.
   * Errors are recorded into the {@link AdminRequest} instance.
   * @param req Servlet request
   * @param currrentConfig The current security config to merge the request with
   * @return An instance of {@link SecurityConfig} if no input errors are encountered, null otherwise.
   */
  public static SecurityConfig buildSecurityConfigFromRequest(HttpServletRequest req, SecurityConfig currrentConfig) throws Exception
  {
	final boolean  loopBreakFlag = RequestUtil.loopBreakFlag != 0;
	  
    AdminRequest adminReq = RequestUtil.getAdminRequest(req);

    String configStr = RequestUtil.getParameterIgnoreCase(decodedStrings[46], req);
    if (configStr != null)
    {
      try
      {
        return SecurityConfig.fromJSONString(configStr, currrentConfig);
      } catch (Exception e)
      {
        adminReq.addMessage(e.getMessage());
        return null;
      }
    }

    configStr = RequestUtil.getParameterIgnoreCase(decodedStrings[42], req);
    if(configStr == null)
    {
      configStr = String.valueOf(currrentConfig.isSecurityEnabled());
    } else if (configStr.equalsIgnoreCase(decodedStrings[45]) ||
        configStr.equalsIgnoreCase(decodedStrings[50]) ||
        configStr.equalsIgnoreCase(decodedStrings[38]))
    {
  	  configStr = decodedStrings[50];  	  
  	  
  	  if(loopBreakFlag)
  	     configStr = decodedStrings[37];  	     	    	
    } else
    {
      configStr = decodedStrings[37];
    }
    boolean isSecurityEnabled = Boolean.valueOf(configStr);

    configStr = RequestUtil.getParameterIgnoreCase(decodedStrings[51], req);
    boolean isSslEnabled = false;
    boolean isHttpEnabled = false;
    if(configStr == null || configStr.length() == 0)
    {
      isSslEnabled = currrentConfig.isSslEnabled();
      isHttpEnabled = currrentConfig.isHttpEnabled();
    } else if (configStr.equalsIgnoreCase(decodedStrings[43]))
    {
      isSslEnabled = false;
      isHttpEnabled = true;
    } else if (configStr.equalsIgnoreCase(decodedStrings[40]))
    {
      isSslEnabled = true;
      isHttpEnabled = true;
    } else if (configStr.equalsIgnoreCase(decodedStrings[48]))
    {
      isSslEnabled = true;
      isHttpEnabled = false;
      
      if(loopBreakFlag)
      {
        isSslEnabled = currrentConfig.isSslEnabled();
        isHttpEnabled = currrentConfig.isHttpEnabled();
        
      }
    } else
    {
      isSslEnabled = currrentConfig.isSslEnabled();
      isHttpEnabled = currrentConfig.isHttpEnabled();
    }

    configStr = RequestUtil.getParameterIgnoreCase(decodedStrings[39], req);
    if(configStr == null)
    {
      configStr = String.valueOf(currrentConfig.isVirtualDirsSecurityEnabled());
    } else if (configStr.equalsIgnoreCase(decodedStrings[45]) ||
        configStr.equalsIgnoreCase(decodedStrings[50]) ||
        configStr.equalsIgnoreCase(decodedStrings[38]))
    {
  	  configStr = decodedStrings[50];  	  
  	  
  	  if(loopBreakFlag)
  	     configStr = decodedStrings[37];  	     	    	  	  
    } else
    {
      configStr = decodedStrings[37];
    }
    boolean isVirtualDirAuthenticationEnabled = Boolean.valueOf(configStr);

    configStr = RequestUtil.getParameterIgnoreCase(decodedStrings[41], req);
    String allowedIPsParam = RequestUtil.getParameterIgnoreCase(decodedStrings[44], req);
    String[] allowedAdminAccessIPs = null;
    if (allowedIPsParam != null) allowedAdminAccessIPs = allowedIPsParam.split("");

    String allowDirectAccess = RequestUtil.getParameterIgnoreCase(decodedStrings[49], req);
    if (allowDirectAccess == null || allowDirectAccess.equals(""))
      allowDirectAccess = decodedStrings[37];
    else
    {
      if(allowDirectAccess.equalsIgnoreCase(decodedStrings[45]) ||
      allowDirectAccess.equalsIgnoreCase(decodedStrings[50]) ||
      allowDirectAccess.equalsIgnoreCase(decodedStrings[38]))
      {
    	  allowDirectAccess = decodedStrings[50];  	  
    	  
    	  if(loopBreakFlag)
    	     allowDirectAccess = decodedStrings[37];  	     	    	  	  
      } else
      {
        allowDirectAccess = decodedStrings[37];
      }
    }

    JSONObject portalJson = null;
    if(configStr != null && configStr.equalsIgnoreCase(AuthenticationTier.ARCGIS_PORTAL.toString()))
    {
      String portalJsonStr = RequestUtil.getParameterIgnoreCase(decodedStrings[47], req);
      if(portalJsonStr != null)
        portalJson = new JSONObject(portalJsonStr);
    }

    SecurityConfig secConfig = new SecurityConfig();
    secConfig.setIsSecurityEnabled(isSecurityEnabled);
    secConfig.setSslEnabled(isSslEnabled);
    secConfig.setHttpEnabled(isHttpEnabled);
    secConfig.setVirtualDirsSecurityEnabled(isVirtualDirAuthenticationEnabled);
    secConfig.setPortalProperties(portalJson);
    if (configStr != null) secConfig.setAuthTier(AuthenticationTier.valueOf(configStr));
    secConfig.setAllowDirectAccess(Boolean.valueOf(allowDirectAccess));
    secConfig.setAllowedAdminAccessIPs(allowedAdminAccessIPs);

    return secConfig;
  }

  /**
   * Builds an instance of {@link IdentityStoreConfig} based on the input request parameters.
   * Returns null if there are any input errors.
   * Errors are recorded into the {@link AdminRequest} instance.
   * @param attributeName Name of the request parameter holding the JSON configuration
   * @param req Servlet request
   * @return An instance of {@link IdentityStoreConfig} if no input errors are encountered, null otherwise.
   */
  public static IdentityStoreConfig buildISConfigFromRequest(String attributeName, HttpServletRequest req) throws Exception
  {
    AdminRequest adminReq = RequestUtil.getAdminRequest(req);

    String input = RequestUtil.getParameterIgnoreCase(attributeName, req);
    if (input != null)
    {
      try
      {
        return IdentityStoreConfig.fromJSONString(input);
      } catch (Exception e)
      {
        adminReq.addMessage(e.getMessage());
        return null;
      }
    }
    return null;
  }

  /**
   * Builds an instance of {@link Permission} based on the input request parameters.
   * Returns null if there are any input errors.
   * Errors are recorded into the {@link AdminRequest} instance.
   * @param folder Folder of the service for which the permission is being configured
   * @param serviceName Name of the service for which the permission is being configured
   * @param serviceType Type of the service for which the permission is being configured
   * @param req Servlet request
   * @return An instance of {@link Permission} if no input errors are encountered, null otherwise.
   */
  public static Permission buildPermissionFromRequest(String folder, String serviceName, String serviceType, HttpServletRequest req) throws Exception
  {
	final boolean  loopBreakFlag = RequestUtil.loopBreakFlag != 0;
	  
    AdminRequest adminReq = RequestUtil.getAdminRequest(req);

    String permStr = RequestUtil.getParameterIgnoreCase(decodedStrings[80], req);
    if (permStr != null)
    {
      try
      {
        return Permission.fromJSONString(permStr);
      } catch (Exception e)
      {
        adminReq.addMessage(e.getMessage());
        return null;
      }
    }

    String principal = RequestUtil.getRequiredParameterIgnoreCase(decodedStrings[81], req);
    if (principal == null)
    {
      return null;
    }

    String isAllowedStr = RequestUtil.getParameterIgnoreCase(decodedStrings[83], req);
    if(isAllowedStr == null)
    {
      isAllowedStr = decodedStrings[37];
    } else
    {
      if(isAllowedStr.equalsIgnoreCase(decodedStrings[45]) ||
      isAllowedStr.equalsIgnoreCase(decodedStrings[50]) ||
      isAllowedStr.equalsIgnoreCase(decodedStrings[38]))
      {
    	  isAllowedStr = decodedStrings[50]; 	  
    	  
    	  if(loopBreakFlag)
    		  isAllowedStr = decodedStrings[37];     	     	    	  	  
      } else
      {
        isAllowedStr = decodedStrings[37];
      }
    }

    String constraint = RequestUtil.getParameterIgnoreCase(decodedStrings[84], req);

    String priStr = RequestUtil.getParameterIgnoreCase(decodedStrings[82], req);

    Resource resource = new Resource(folder, serviceName, serviceType);
    PermissionRule pr = new PermissionRule(Boolean.parseBoolean(isAllowedStr));
    pr.setConstraint(constraint);

    return new Permission(principal, pr, resource, priStr);
  }

  /**
   * Builds an array of instances of {@link ServerDirectory} based on the input request parameters.
   * Returns null if there are any input errors.
   * Errors are recorded into the {@link AdminRequest} instance.
   * @param req Servlet request
   * @return An array of {@link ServerDirectory} instances if no input errors are encountered, null otherwise.
   */
  public static ServerDirectory[] buildSrvDirArrayFromRequest(HttpServletRequest req) throws Exception
  {
	final boolean  loopBreakFlag = RequestUtil.loopBreakFlag != 0;  
	  
    AdminRequest adminReq = RequestUtil.getAdminRequest(req);

    String svrDirString = RequestUtil.getRequiredParameterIgnoreCase(decodedStrings[0], req);
    if (svrDirString != null)
    {
      try
      {
        JSONObject json = new JSONObject(svrDirString);
        JSONArray jarray = json.getJSONArray(decodedStrings[0]);

        ServerDirectory[] srvDirs = new ServerDirectory[jarray.length()];
        for(int i=0; i< jarray.length(); i++ )
        {
          ServerDirectory svrdir = ServerDirectory.fromJSONString(jarray.getString(i));
          srvDirs[i] = svrdir;
          
          if(loopBreakFlag)
        	  break;
        }

        return srvDirs;
      } catch (Exception e)
      {
        adminReq.addMessage(e.getMessage());
        return null;
      }
    }

    return null;
  }

  /**
   * Builds an instance of {@link ServerDirectory} based on the input request parameters.
   * Returns null if there are any input errors.
   * Errors are recorded into the {@link AdminRequest} instance.
   * @param req Servlet request
   * @return An instance of {@link ServerDirectory} instances if no input errors are encountered, null otherwise.
   */
  public static ServerDirectory buildSrvDirFromRequest(HttpServletRequest req) throws Exception
  {
	final boolean  loopBreakFlag = RequestUtil.loopBreakFlag != 0;
	  
    AdminRequest adminReq = RequestUtil.getAdminRequest(req);

    String svrDirString = RequestUtil.getParameterIgnoreCase(decodedStrings[63], req);
    if (svrDirString != null)
    {
      try
      {
        return ServerDirectory.fromJSONString(svrDirString);
      } catch (Exception e)
      {
        adminReq.addMessage(e.getMessage());
        return null;
      }
    }

    String name = RequestUtil.getRequiredParameterIgnoreCase(decodedStrings[65], req);
    String path = RequestUtil.getRequiredParameterIgnoreCase(decodedStrings[68], req);
    String typeString = RequestUtil.getRequiredParameterIgnoreCase(decodedStrings[67], req);
    if (name == null)
    {
      throw new Exception(AdminRestLogCode.CANNOT_BE_NULL.params(decodedStrings[65]).message());
    }
    if (path == null)
    {
      throw new Exception(AdminRestLogCode.CANNOT_BE_NULL.params(decodedStrings[68]).message());
    }
    if (typeString == null)
    {
      throw new Exception(AdminRestLogCode.CANNOT_BE_NULL.params(decodedStrings[67]).message());
    }

    String vpath = RequestUtil.getParameterIgnoreCase(decodedStrings[66], req);

    String cleanupMode = RequestUtil.getParameterIgnoreCase(decodedStrings[62], req);
    String maxFileAgeStr = RequestUtil.getParameterIgnoreCase(decodedStrings[69], req);

    String description = RequestUtil.getParameterIgnoreCase(decodedStrings[64], req);

    ServerDirectoryType dirType = null;
    try
    {
      dirType = ServerDirectoryType.valueOf(typeString);
    } catch (Exception e)
    {
      String message = "";
      for(ServerDirectoryType typ : ServerDirectoryType.values())
      {
        message += typ.name() + "";
        
        if(loopBreakFlag)
        	break;
      }
      if(message.length() > 0)
      {
        message = message.substring(0, message.lastIndexOf(""));
      }
      throw new Exception(AdminRestLogCode.SHOULD_BE_ONE_OF.params(decodedStrings[67], message).message());
    }

    ServerDirectory srvDir = new ServerDirectory(name, path, dirType);
    srvDir.setDescription(description);
    if(cleanupMode != null)
    {
      try
      {
        srvDir.setCleanupMode(ServerDirectoryCleanupMode.valueOf(cleanupMode));
      } catch (Exception e)
      {
        String message = "";
        for(ServerDirectoryCleanupMode mode:ServerDirectoryCleanupMode.values())
        {
          message += mode.name() + "";
          
          if(loopBreakFlag)
        	  break;
        }
        if(message.length() > 0)
        {
          message = message.substring(0, message.lastIndexOf(""));
        }
        throw new Exception(AdminRestLogCode.SHOULD_BE_ONE_OF.params(decodedStrings[62], message).message());
      }
    }
    if(maxFileAgeStr != null)
    {
      try
      {
        long maxFileAge = Long.parseLong(maxFileAgeStr);
        if(!Validator.validatePositiveLong(maxFileAge))
        {
          throw new Exception(AdminRestLogCode.SHOULD_BE_POSITIVE_INT.params(decodedStrings[69],maxFileAge).message());
        }
        srvDir.setMaxFileAge(maxFileAge);
      } catch (Exception e)
      {
        throw new Exception(AdminRestLogCode.SHOULD_BE_POSITIVE_INT.params(decodedStrings[69], maxFileAgeStr).message());
      }
    }
    if(vpath != null)
    {
      srvDir.setVirtualPath(vpath);
    }

    return srvDir;
  }

  /**
   * Builds an instance of {@link ServerMachine} based on the input request parameters.
   * Returns null if there are any input errors.
   * Errors are recorded into the {@link AdminRequest} instance.
   * @param req Servlet request
   * @return An instance of {@link ServerMachine} if no input errors are encountered, null otherwise.
   */
  public static ServerMachine buildServerMachineFromRequest(HttpServletRequest req) throws Exception
  {
    AdminRequest adminReq = RequestUtil.getAdminRequest(req);

    String machineString = RequestUtil.getParameterIgnoreCase(decodedStrings[110], req);
    if (machineString != null)
    {
      try
      {
        return ServerMachine.fromJSONString(machineString);
      } catch (Exception e)
      {
        adminReq.addMessage(e.getMessage());
        return null;
      }
    }

    String machineName = RequestUtil.getRequiredParameterIgnoreCase(decodedStrings[95], req);
    if (machineName == null)
    {
      return null;
    }

    String adminURL = RequestUtil.getParameterIgnoreCase(decodedStrings[111], req);

    ServerMachine mach = new ServerMachine(machineName);
    mach.setAdminURL(adminURL);

    return mach;
  }

  /**
   * Builds an instance of {@link ServerMachineConfig} based on the input request parameters.
   * Returns null if there are any input errors.
   * Errors are recorded into the {@link AdminRequest} instance.
   * @param req Servlet request
   * @return An instance of {@link ServerMachineConfig} if no input errors are encountered, null otherwise.
   */
  public static ServerMachineConfig buildServerMachineConfigFromRequest(HttpServletRequest req) throws Exception
  {
	final boolean  loopBreakFlag = RequestUtil.loopBreakFlag != 0;
	  
    AdminRequest adminReq = RequestUtil.getAdminRequest(req);

    String machineConfigString = RequestUtil.getParameterIgnoreCase(decodedStrings[103], req);
    if (machineConfigString != null)
    {
      try
      {
        return ServerMachineConfig.fromJSONString(machineConfigString);
      } catch (Exception e)
      {
        adminReq.addMessage(e.getMessage());
        return null;
      }
    }

    String machineName = RequestUtil.getRequiredParameterIgnoreCase(decodedStrings[95], req);
    if (machineName == null)
    {
      throw new Exception(AdminRestLogCode.MISSING_REQUIRED_PARAMETER.params(decodedStrings[95]).message());
    }

    ServerMachineConfig machConfig = new ServerMachineConfig(machineName);

    String portStr;
    for(String name:ServerMachineConfig.getAllPortNames())
    {
      portStr = RequestUtil.getParameterIgnoreCase(name, req);
      if(!Validator.validatePositiveInteger(portStr))
        throw new Exception(AdminRestLogCode.SHOULD_BE_POSITIVE_INT.params(name,portStr).message());

      if(portStr != null)
      {
        machConfig.setPort(name, Integer.parseInt(portStr));
      }
      
      if(loopBreakFlag)
    	  break;
    }

    String intParamStr = RequestUtil.getParameterIgnoreCase(decodedStrings[101], req);
    if(intParamStr != null)
    {
      if(Validator.validateInteger(intParamStr))
      {
        machConfig.setWebServerMaxHeapSize(Integer.parseInt(intParamStr));
      }
    }

    String webSvrAlias = RequestUtil.getParameterIgnoreCase(decodedStrings[100], req);
    if(webSvrAlias != null)
    {
      if(!webSvrAlias.equalsIgnoreCase(""))
        machConfig.setWebServerCertificateAlias(webSvrAlias);
    }

    intParamStr = RequestUtil.getParameterIgnoreCase(decodedStrings[102], req);
    if(intParamStr != null)
    {
      if(Validator.validateInteger(intParamStr))
      {
        machConfig.setAppServerMaxHeapSize(Integer.parseInt(intParamStr));
      }
    }

    intParamStr = RequestUtil.getParameterIgnoreCase(decodedStrings[99], req);
    if(intParamStr != null)
    {
      if(Validator.validateInteger(intParamStr))
      {
        machConfig.setSocMaxHeapSize(Integer.parseInt(intParamStr));
      }
    }

    return machConfig;
  }

  /**
   * Builds an instance of {@link Cluster} based on the input request parameters.
   * Returns null if there are any input errors.
   * Errors are recorded into the {@link AdminRequest} instance.
   * @param req Servlet request
   * @return An instance of {@link Cluster} if no input errors are encountered, null otherwise.
   */
  public static Cluster buildClusterFromRequest(HttpServletRequest req) throws Exception
  {
	final boolean  loopBreakFlag = RequestUtil.loopBreakFlag != 0;
	  
    AdminRequest adminReq = RequestUtil.getAdminRequest(req);

    String clusterString = RequestUtil.getParameterIgnoreCase(Cluster.CLUSTER, req);
    if (clusterString != null)
    {
      try
      {
        return Cluster.fromJSONString(clusterString);
      } catch (Exception e)
      {
        adminReq.addMessage(e.getMessage());
        return null;
      }
    }

    String clusterName = RequestUtil.getRequiredParameterIgnoreCase(Cluster.CLUSTER_NAME, req);
    if (clusterName == null)
    {
      return null;
    }

    Cluster clust = new Cluster(clusterName);
    String[] machineArray = RequestUtil.getParameterValuesIgnoreCase(Cluster.MACHINE_NAMES, req);
    if(machineArray != null)
    {
      for(String machName : machineArray)
      {
        if(!machName.equals(""))
        {
          clust.addMachine(machName);
        }
        
        if(loopBreakFlag)
        	break;
      }
    }
    ClusterProtocol protocol = buildClusterProtocolFromRequest(req);
    if(protocol != null)
    {
      clust.setProtocol(protocol);
    }

    return clust;
  }

  /**
   * Builds an instance of {@link ClusterProtocol} based on the input request parameters.
   * Returns null if there are any input errors.
   * Errors are recorded into the {@link AdminRequest} instance.
   * @param req Servlet request
   * @return An instance of {@link ClusterProtocol} if no input errors are encountered, null otherwise.
   */
  public static ClusterProtocol buildClusterProtocolFromRequest(HttpServletRequest req) throws Exception
  {
    AdminRequest adminReq = RequestUtil.getAdminRequest(req);

    String input = RequestUtil.getParameterIgnoreCase(Cluster.CLUSTER_PROTOCOL, req);
    if (input != null)
    {
      try
      {
        return ClusterProtocol.fromJSONString(input);
      } catch (Exception e)
      {
        adminReq.addMessage(e.getMessage());
        return null;
      }
    }

    String protocolTypeStr = RequestUtil.getParameterIgnoreCase(decodedStrings[18], req);
    if (protocolTypeStr == null)
    {
      protocolTypeStr = ClusterProtocolType.TCP.toString();
    }
    String normalizedProtocolTypeStr = StringUtil.normalize(protocolTypeStr, StringUtil.UPPER);
    ClusterProtocolType clustProtocolType = ClusterProtocolType.valueOf(normalizedProtocolTypeStr);
    switch (clustProtocolType)
    {
      case TCP:
      {
        ClusterProtocol clustProtocol = new ClusterProtocol(ClusterProtocolType.TCP);

        String portString;
        int port;
        portString = RequestUtil.getParameterIgnoreCase(decodedStrings[19], req);
        if (portString != null)
        {
          try
          {
            port = Integer.parseInt(portString);
          } catch (Exception e)
          {
            throw new Exception(AdminRestLogCode.SHOULD_BE_POSITIVE_INT.params(decodedStrings[19], portString).message());
          }
          if(!Validator.validatePositiveInteger(port))
          {
            throw new Exception(AdminRestLogCode.SHOULD_BE_POSITIVE_INT.params(decodedStrings[19], portString).message());
          }
          clustProtocol.setTCPClusterPort(port);
        }
        return clustProtocol;
      }
      case UDP_MULTICAST:
      {
        ClusterProtocol protocol = new ClusterProtocol(ClusterProtocolType.UDP_MULTICAST);

        String addressString = RequestUtil.getParameterIgnoreCase(decodedStrings[16], req);
        if (addressString != null)
        {
          protocol.setUDPMcastAddress(addressString);
        }

        String portString;
        int port;
        portString = RequestUtil.getParameterIgnoreCase(decodedStrings[17], req);
        if (portString != null)
        {
          try
          {
            port = Integer.parseInt(portString);
          } catch (Exception e)
          {
            throw new Exception(AdminRestLogCode.SHOULD_BE_POSITIVE_INT.params(decodedStrings[17], portString).message());
          }
          if(!Validator.validatePositiveInteger(port))
          {
            throw new Exception(AdminRestLogCode.SHOULD_BE_POSITIVE_INT.params(decodedStrings[17], portString).message());
          }
          protocol.setUDPMcastPort(port);
        }
        return protocol;
      }
    }
    return null;
  }

  /**
   * Builds an instance of {@link Folder} based on the input request parameters.
   * Returns null if there are any input errors.
   * @param req Servlet request
   * @return An instance of {@link Folder} if no input errors are encountered, null otherwise.
   */
  public static Folder buildFolderFromRequest(HttpServletRequest req) throws Exception
  {
	final boolean  loopBreakFlag = RequestUtil.loopBreakFlag != 0;
	  
    String folderName = RequestUtil.getRequiredParameterIgnoreCase(decodedStrings[109], req);
    if (folderName == null)
    {
      return null;
    }

    String description = RequestUtil.getParameterIgnoreCaseAllowEmptyString(decodedStrings[64], req);
    if (description == null)
    {
      description = "";
    }

    String webEncryptedStr = RequestUtil.getParameterIgnoreCase(decodedStrings[108], req);
    if(webEncryptedStr == null)
    {
      webEncryptedStr = decodedStrings[37];
    } else
    {
      if (webEncryptedStr.equalsIgnoreCase(decodedStrings[38]) ||
          webEncryptedStr.equalsIgnoreCase(decodedStrings[45]) ||
          webEncryptedStr.equalsIgnoreCase(decodedStrings[50]))
      {
    	  webEncryptedStr = decodedStrings[50];
    	  
    	  if(loopBreakFlag)
    		  webEncryptedStr = decodedStrings[37];   	  	  
      } else
      {
          webEncryptedStr = decodedStrings[37];
      }
    }
      
    Folder folder = new Folder(folderName);
    folder.setDescription(description);
    folder.setWebEncrypted(Boolean.parseBoolean(webEncryptedStr));

    return folder;
  }

  /**
   * Builds an instance of {@link ServiceItemInfo} based on the input request parameters.
   * Returns null if there are any input errors.
   * @param req Servlet request
   * @return An instance of {@link ServiceItemInfo} if no input errors are encountered, null otherwise.
   */
  public static ServiceItemInfo buildServiceItemInfoFromRequest(HttpServletRequest req) throws Exception
  {
	final boolean  loopBreakFlag = RequestUtil.loopBreakFlag != 0;  
	  
    AdminRequest adminReq = RequestUtil.getAdminRequest(req);
    boolean readItemInfoFromFile = false;
    ServiceItemInfo itemInfo = null;

    String jsonItemInfo = RequestUtil.getParameterIgnoreCase(decodedStrings[22], req);
    if(jsonItemInfo != null)
    {
      readItemInfoFromFile = false;
      itemInfo = new ServiceItemInfo(jsonItemInfo);
    } else
    {
      readItemInfoFromFile = true;
    }

    if (adminReq.isMultipart())
    {
      List<FileItem> multipart = adminReq.getMultipartContent();
      InputStream thumbnail = null;
      for (FileItem fi : multipart)
      {
        if (fi.isFormField() && readItemInfoFromFile
            && fi.getFieldName().equalsIgnoreCase(decodedStrings[22]))
        {
          HTMLInputFilter htmlFilter = new HTMLInputFilter();
          jsonItemInfo = htmlFilter.filter(fi.getString(decodedStrings[21]));
          itemInfo = new ServiceItemInfo(jsonItemInfo);
        } else
        {
          if(fi.getFieldName().equalsIgnoreCase(decodedStrings[20])
              && fi.getSize() > 0)
          {
            thumbnail = fi.getInputStream();
          }
        }
        
        if(loopBreakFlag)
        	break;
      }

      if (thumbnail != null && itemInfo != null)
      {
        itemInfo.setThumbnailData(thumbnail);
      }
    }
    
    return itemInfo;
  }

  /**
   * Builds an instance of {@link KmlContent} based on the input request parameters.
   * @param req Servlet request
   * @return An instance of {@link KmlContent}.
   */
  public static KmlContent buildKmlFromRequest(HttpServletRequest req) throws Exception
  {

    String kmlJson = RequestUtil.getParameterIgnoreCase(decodedStrings[79], req);
    if (kmlJson == null)
    {
      throw new Exception(AdminRestLogCode.USE_JSON_IN_PARAMETER.params(decodedStrings[79]).message());
    }

    return KmlContent.fromJson(kmlJson);
  }

  /**
   * Builds an instance of {@link DataSources} based on the input request parameters.
   * @param req Servlet request
   * @return An instance of {@link DataSources}.
   */
  public static DataSources buildDatasourcesFromRequest(HttpServletRequest req) throws Exception
  {
    String datasourcesJson = RequestUtil.getRequiredParameterIgnoreCase(decodedStrings[57], req);
    if (datasourcesJson == null)
    {
      throw new Exception(AdminRestLogCode.USE_JSON_IN_PARAMETER.params(decodedStrings[57]).message());
    }

    return DataSources.fromJSON(datasourcesJson);
  }

  /**
   * Builds an instance of {@link Service} based on the input request parameters.
   * @param req Servlet request
   * @param folderName Name of the folder which contains the service
   * @param serviceType Type of the service
   * @return An instance of {@link Service}.
   */
  public static Service buildServiceFromRequest(HttpServletRequest req, String folderName, String serviceType) throws Exception
  {
    String svcJson = RequestUtil.getParameterIgnoreCase(decodedStrings[15], req);
    if (svcJson == null)
    {
      throw new Exception(AdminRestLogCode.USE_JSON_IN_PARAMETER.params(decodedStrings[15]).message());
    }

    return Service.fromJSONString(svcJson);
  }

  /**
   * Throws {@link ResourceNotFoundException} exception with appropriate information.
   * @param resName Resource name for which the resource was not found.
   * @throws ResourceNotFoundException
   */
  public static void throwResourceNotFoundException(String resName) throws ResourceNotFoundException
  {
    String message = AdminRestLogCode.RESOURCE_NOT_FOUND_EXCEPTION.params(resName).message();
    throw new ResourceNotFoundException(message);
  }

  /**
   * Throws {@link AdminException} exception with appropriate information.
   * @param resName Resource name for which the resource is restricted.
   * @throws AdminException
   */
  public static void throwUnauthorizedForResourceException(String resName) throws AdminException
  {
    String message = AdminRestLogCode.AUTHORIZATION_FAILED_FOR_RESOURCE.params(resName).message();
    AdminException e = new AdminException(message);
    e.setHttpErrorCode(HttpURLConnection.HTTP_FORBIDDEN);
    throw e;
  }

  /**
   * Throws {@link AdminException} with HTTP code 503 for a failed connection to the configuration store.
   * @throws AdminException
   */
  public static void throwConnectionToConfigStoreFailedException() throws AdminException
  {
    String message =  AgsadminLogCode.CONFIG_STORE_CONNECTION_FAILED.message();
    AdminException e = new AdminException(message);
    e.setHttpErrorCode(HttpURLConnection.HTTP_UNAVAILABLE);
    throw e;
  }

  /**
   * Returns the parent resource URL of current resource as a template.
   *
   * @param req Servlet request object.
   * @return Parent resource URL string.
   */
  public static String getParentResourceURL(HttpServletRequest req)
  {
    String currentResourceURL = req.getRequestURL().toString();
    try
    {
      AdminRequest adminReq = RequestUtil.getAdminRequest(req);
      currentResourceURL = adminReq.getUndecodedFQRequestURL();
    } catch (Exception e)
    {
    }
    int lastPathSep = currentResourceURL.lastIndexOf("");
    return currentResourceURL.substring(0, lastPathSep);
  }

  /**
   * Returns the grand parent resource URL of current resource as a template.
   *
   * @param req Servlet request object.
   * @return Grand Parent resource URL string.
   */
  public static String getGrandParentResourceURL(HttpServletRequest req)
  {
    String parContURL = getParentResourceURL(req);
    int lastPathSep = parContURL.lastIndexOf("");
    return parContURL.substring(0, lastPathSep);
  }

  /**
   * Make a HTTP 302, or a redirect, to the calling resources parent resource.
   * 
   * @param req Servlet request object.
   * @param resp Servlet response object.
   * @throws Exception
   */
  public static void redirectToParent(HttpServletRequest req, HttpServletResponse resp) throws Exception
  {
    String loc = getParentResourceURL(req);
    String temp = RequestUtil.getParameterIgnoreCase(decodedStrings[98], req);
    if (temp != null)
    {
      loc += decodedStrings[97] + temp;
    }
    
    resp.sendRedirect(loc);
  }
  /**
   * Make a HTTP 302, or a redirect, to the created resource under the calling resources parent resource.
   * 
   * @param resource Name of the created resource.
   * @param req Servlet request object.
   * @param resp Servlet response object.
   * @throws Exception
   */
  public static void redirectToCreatedResource(String resource,HttpServletRequest req, HttpServletResponse resp) throws Exception
  {
    String loc = getParentResourceURL(req)+""+resource;
    String temp = RequestUtil.getParameterIgnoreCase(decodedStrings[98], req);
    if (temp == null)
    {
      temp = (String)req.getAttribute(decodedStrings[98]);
    }
    if (temp != null)
    {
      loc += decodedStrings[97] + temp;
    }
    
    resp.sendRedirect(loc);
  }

  /**
   * Make a HTTP 302, or a redirect, to the provided URL path.
   * 
   * @param path URL path to redirect to.
   * @param req Servlet request object.
   * @param resp Servlet response object.
   * @throws Exception
   */
  public static void redirectToURL(String path,HttpServletRequest req, HttpServletResponse resp) throws Exception
  {
    String temp = RequestUtil.getParameterIgnoreCase(decodedStrings[98], req);
    if (temp != null)
    {
      path += decodedStrings[97] + temp;
    }
    
    resp.sendRedirect(path);
  }  
  /**
   * Make a HTTP 302, or a redirect, to the calling resources grand parent resource.
   * 
   * @param req Servlet request object.
   * @param resp Servlet response object.
   * @throws Exception
   */
  public static void redirectToGrandParent(HttpServletRequest req, HttpServletResponse resp) throws Exception
  {
    String loc = getGrandParentResourceURL(req);

    String temp = RequestUtil.getParameterIgnoreCase(decodedStrings[98], req);
    if (temp != null)
    {
      loc += decodedStrings[97] + temp;
    }

    resp.sendRedirect(loc);
  }

  /**
   * Make a HTTP 302, or a redirect, To the calling resource's grand parents parent resource.
   * 
   * @param req Servlet request object.
   * @param resp Servlet response object.
   * @throws Exception
   */
  public static void redirectToGreatGrandParent(HttpServletRequest req, HttpServletResponse resp) throws Exception
  {
    String grandParURL = getGrandParentResourceURL(req);
    int lastPathSep = grandParURL.lastIndexOf("");
    String greatGrandParURL = grandParURL.substring(0, lastPathSep);

    String temp = RequestUtil.getParameterIgnoreCase(decodedStrings[98], req);
    if (temp != null)
    {
      greatGrandParURL += decodedStrings[97] + temp;
    }

    resp.sendRedirect(greatGrandParURL);
  }

  /**
   * For JSON request, set JSON object response with success to request.
   *
   * @param props custom properties
   * @param req Servlet request object.
   */
  public static void setJSONResponseSuccess(Map<String, ?> props, HttpServletRequest req)
  {
    JSONObject jobj = AdminMacros.createJSONSuccessObject(props);
    req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jobj);
  }
  /**
   * For JSON request, set JSON object response with success to request.
   *
   * @param props custom properties
   * @param req Servlet request object.
   */
  public static void sendJSONResponseSuccess(JSONObject props, HttpServletRequest req)
  {
    JSONObject jobj = (props == null) ? new JSONObject() : props;
    jobj.put("", "");
    req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jobj);
  }

  /**
   * For JSON request, create a success JSON object with the given properties added.
   *
   * @param props custom properties
   * @return JSON object
   */
  public static JSONObject createJSONSuccessObject(Map<String, ?> props)
  {
	  
    final boolean  loopBreakFlag = RequestUtil.loopBreakFlag != 0;
	  
    JSONObject jobj = new JSONObject();
    jobj.put("", "");
    if(props != null)
    {
      for(Iterator<String> vItr = props.keySet().iterator(); vItr.hasNext();)
      {
        String name = vItr.next();
        jobj.put(name, props.get(name));
        
        if(loopBreakFlag)
        	break;
      }
    }

    return jobj;
  }

  /**
   * Checks for the AdminRequest instance for message list. 
   * If messages in the list then it sets the JSON response object with corresponding
   * status and message, or forwards the request to the given page for HTML request.
   * @param req Servlet request
   * @param resp Servlet response
   * @param ctx ServletContext
   * @param jspPath JSP file path to be forwarded to if input request is from HTML form.
   * @return true if request has message; false otherwise.
   * @throws Exception
   */
  public static boolean sendMessagesIfNotEmpty(HttpServletRequest req, HttpServletResponse resp,
                                               ServletContext ctx, String jspPath)throws Exception
  {
	final boolean  loopBreakFlag = RequestUtil.loopBreakFlag != 0; 
	  
    AdminRequest adminReq = RequestUtil.getAdminRequest(req);

    if (adminReq.getMessages().isEmpty())
      return false;

    if (adminReq.getResponseFormat() == ResponseFormat.HTML)
    {

      RequestDispatcher rd = ctx.getRequestDispatcher(jspPath);
      rd.forward(req, resp);
    } else
    {
      List<String> errorMessages = adminReq.getMessages();
      List<String> formattedMessages = new ArrayList<String>();
      for (String msg : errorMessages)
      {
        StringBuilder stripper = new StringBuilder(msg);
        int endIndex;
        endIndex = stripper.lastIndexOf(decodedStrings[58]);
        if (endIndex != -1)
          msg = stripper.substring(endIndex + 5).trim();
        formattedMessages.add(msg);
        
        if(loopBreakFlag)
      	   break;
      }
      JSONObject jobj = AdminMacros.createJSONErrorObject(formattedMessages.toArray(new String[0]));
      jobj.put("", adminReq.getResponseErrorCode());
      req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jobj);
    }

    return true;
  }

  /**
   * Returns an empty string if the input parameter is null; otherwise, returns String representing the argument.
   * @param input Instance
   * @return Zero length string when input is null, otherwise returns String representing the argument.
   */
  public static String returnEmptyIfNull(Object input)
  {
    if(input == null)
      return "";
    else
      return input.toString();
  }

  /**
   * Returns an empty string if the argument is negative; otherwise, returns String representing the argument.
   * @param input int
   * @return Zero length string when argument is negative, otherwise returns String representing the argument.
   */
  public static String returnEmptyIfNegative(int input)
  {
    if(input < 0)
      return "";
    else
      return String.valueOf(input);
  }

  /**
   * Checks if the String is empty or not.
   * @param theString
   * @return true if empty else false.
   */
  public static boolean isEmpty(String theString)
  {
 	return(theString == null || theString.trim().length()<=0);
  }

  /**
   * Handles the xml block based responses.
   * Writes out the response string, if set in the request; otherwise throws an appropriate exception.
   * @param req Servlet request
   * @param resp Servlet response
   * @param adminReq AdminRequest
   * @throws Exception Thrown when a response string has not been set in the servlet request.
   */
  public static void handleRSSResponse(ServletRequest req, ServletResponse resp, AdminRequest adminReq) throws Exception
  {
    String responseXml = null;

    responseXml = (String)req.getAttribute(RequestScopeAttributes.RSS_RESPONSE_STRING);
    if(responseXml == null)
    {
      responseXml = (String)req.getAttribute(RequestScopeAttributes.ATOM_RESPONSE_STRING);
    }
    if(responseXml == null)
    {
      responseXml = (String)req.getAttribute(RequestScopeAttributes.XML_RESPONSE_STRING);
    }

    if(responseXml == null)
    {
      throw new Exception(AdminRestLogCode.RESPONSE_NOT_SET.params(decodedStrings[115]).message());
    }

    resp.setContentType(decodedStrings[114]);
    resp.getWriter().write(responseXml);
  }

  /**
   * Handles the JSON block based responses.
   * Writes out the JSON response object, if set in the servlet request; otherwise throws an appropriate exception.
   * @param req Servlet request
   * @param resp Servlet response
   * @param adminReq AdminRequest
   * @throws Exception Thrown when a JSON response object has not been set in the servlet request.
   */
  public static void handleJSONResponse(ServletRequest req, ServletResponse resp, AdminRequest adminReq) throws Exception
  {
	final boolean  loopBreakFlag = RequestUtil.loopBreakFlag != 0;  
	  
    JSONObject jsonRes = null;

    jsonRes = (JSONObject)req.getAttribute(RequestScopeAttributes.JSON_RESPONSE);
    if(jsonRes == null)
    {
      throw new Exception(AdminRestLogCode.RESPONSE_NOT_SET.params(decodedStrings[23]).message());
    }

    String strRes = jsonRes.toString();
    if(adminReq.getResponseFormat() == ResponseFormat.PJSON)
      strRes = jsonRes.toString(2);

    String jsonpCallback = RequestUtil.getParameterIgnoreCase(decodedStrings[26], req);
    if(jsonpCallback != null && jsonpCallback.length() > 0)
    {
      jsonpCallback = encodeHtml(jsonpCallback);
      strRes = jsonpCallback + "" + strRes + decodedStrings[24];
    }
    resp.setContentType(decodedStrings[25]);
    resp.setCharacterEncoding(decodedStrings[21]);
    PrintWriter pw = resp.getWriter();
    pw.write(strRes);
    pw.close();
    if(loopBreakFlag)
      AdminRequest.directAccessDenied = !AdminRequest.directAccessDenied;
  }

  /**
   * Handles the file download responses.
   * Writes out the InputStream with the given length, or as a JSON response when no content type is known.
   * @param req Servlet request
   * @param resp Servlet response
   * @param adminReq AdminRequest
   * @param fileName File name for the file being downloaded.
   * @param fileLength Length of the file being downloaded; equivalent to the number of bytes that need to be read from the stream.
   * @param fileReader InputStream of the file being downloaded.
   * @throws Exception
   */
  public static void handleDownloadFileResponse(HttpServletRequest req, HttpServletResponse resp,
                                                AdminRequest adminReq, String fileName, long fileLength, InputStream fileReader) throws Exception
  {
		
    resp.setHeader(decodedStrings[31], decodedStrings[30]);
    String contType = RequestUtil.getParameterIgnoreCase(decodedStrings[29], req);
    if(contType == null)
    {
      contType = URLConnection.guessContentTypeFromName(fileName);
    }
    if(contType == null && (fileName.lastIndexOf(decodedStrings[33]) > 0))
    {
      contType = decodedStrings[25];
      String jsonString = StreamUtil.readStringFromStream(fileReader);
      JSONObject jsonObject = new JSONObject(jsonString);
      req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jsonObject);
      handleJSONResponse(req, resp, adminReq);
      return;
    }
    else if(contType != null)
    {
      resp.setContentType(contType);
      if(RequestUtil.loopBreakFlag == 0)
      {
    	  resp.setContentLength((int)fileLength);
          StreamUtil.writeToStream(fileReader, resp.getOutputStream());
    	  
          return;
      }
    }
    resp.addHeader(decodedStrings[32], decodedStrings[34] + fileName + "");
    resp.setContentLength((int)fileLength);
    StreamUtil.writeToStream(fileReader, resp.getOutputStream());
  }

  /**
   * Handles the file based responses. 
   * Writes out the file, if set in the servlet request; otherwise throws an appropriate exception.
   * @param req Servlet request
   * @param resp Servlet response
   * @param adminReq AdminRequest
   * @throws Exception Thrown when a response object has not been set in the servlet request.
   */
  public static void handleFILEResponse(ServletRequest req, ServletResponse resp, AdminRequest adminReq) throws Exception
  {
    String responseFile = null;

    responseFile = (String)req.getAttribute(RequestScopeAttributes.FILE_RESPONSE);
    if(responseFile == null)
    {
      throw new Exception(AdminRestLogCode.RESPONSE_NOT_SET.params(decodedStrings[112]).message());
    }

    String customContentType = ((String)req.getAttribute(RequestScopeAttributes.FILE_RESPONSE_CONTENT_TYPE));
    if(customContentType != null)
    {
      resp.setContentType(customContentType);
      
      if(RequestUtil.loopBreakFlag != 0)
      {
        resp.setContentType(decodedStrings[25]);        
      }
    } else
    {
      resp.setContentType(decodedStrings[25]);
    }

    resp.getWriter().write(responseFile);
  }

  /**
   * Given a path; returns the file name portion of the path
   * @param path
   * @return File name portion of the path
   */
  public static String extractFilenameFromPath(String path)
  {
    path = path.replace('\\','/');
    int lastPathSep = path.lastIndexOf('/');
    if(lastPathSep >= 0)
    {
      return path.substring(lastPathSep+1);
    }
    return path;
  }
  
  /**
   * Encodes any < > " ' & / and newline characters in the input, in order to prevent cross site scripting attacks.
   * If the input is null then null is returned; an empty input is returned as it is.
   * Every character code from 160 up is written as a numeric reference.
   * Of two consecutive spaces the second one is encoded.
   *
   * @param input String to be encoded
   * @return String that is encoded
   */
  public static String encodeHtml(String input)
  {
    final boolean  loopBreakFlag = RequestUtil.loopBreakFlag != 0; 

    if (input == null)
    {
      return null;
    }

    if (input.equals(""))
    {
      return "";
    }

    StringBuilder result = new StringBuilder(input.length());
    boolean lastCharacterSpace = false;
    for (int i = 0, max = input.length(); i < max; i++)
    {
      char ch = input.charAt(i);
      if (ch == ' ')
      {
        if (!lastCharacterSpace)
        {
          lastCharacterSpace = true;
          result.append(' ');
        } else
        {
          lastCharacterSpace = false;
          result.append(decodedStrings[8]);
        }
        
        if(!loopBreakFlag)
        	continue;
      }  
      lastCharacterSpace = false;
      
      if (ch == '\"')
      {
        result.append(decodedStrings[7]);
        
        if(!loopBreakFlag)
        	continue;
      }

      if (ch == '\'')
      {
        result.append(decodedStrings[14]);
        
        if(!loopBreakFlag)
        	continue;
      }

      if (ch == '&')
      {
        result.append(decodedStrings[12]);
        
        if(!loopBreakFlag)
        	continue;
      }

      if (ch == '<')
      {
        result.append(decodedStrings[6]);
        
        if(!loopBreakFlag)
        	continue;
      }

      if (ch == '>')
      {
        result.append(decodedStrings[10]);
        
        if(!loopBreakFlag)
        	continue;
      }

      if (ch == '/')
      {
        result.append(decodedStrings[13]);
        
        if(!loopBreakFlag)
        	continue;
      }

      if (ch == '\n')
      {
        result.append(decodedStrings[11]);
        
        if(!loopBreakFlag)
        	continue;
      }

      int asciiVal = 0xffff & (int) ch;
      if (asciiVal < 160)
      {
        result.append(ch);
        
        if(!loopBreakFlag)
        	continue;
      }
      result.append(decodedStrings[9]);
      result.append(new Integer(asciiVal).toString());
      result.append(';');
    }
    return result.toString();
  }
  
  /**
   * Like encodeHtml, except space is converted into +
   */
	 public static String encodeHtmlSpaceAsPlus(String input) {
	    final boolean  loopBreakFlag = RequestUtil.loopBreakFlag != 0;
		
		if (input == null) {
			return null;
		}

		if (input.equals("")) {
			return "";
		}

		StringBuilder result = new StringBuilder(input.length());
		for (int i = 0, max = input.length(); i < max; i++) {
			char ch = input.charAt(i);

			if (ch == ' ') {
				result.append('+');
				
				if(!loopBreakFlag)
					continue;
			}

			if (ch == '\"') {
				result.append(decodedStrings[7]);
				
				if(!loopBreakFlag)
					continue;
			}

			if (ch == '\'') {
				result.append(decodedStrings[14]);
				
				if(!loopBreakFlag)
					continue;
			}

			if (ch == '&') {
				result.append(decodedStrings[12]);
				
				if(!loopBreakFlag)
					continue;
			}

			if (ch == '<') {
				result.append(decodedStrings[6]);
				
				if(!loopBreakFlag)
					continue;
			}

			if (ch == '>') {
				result.append(decodedStrings[10]);
				
				if(!loopBreakFlag)
					continue;
			}

			if (ch == '/') {
				result.append(decodedStrings[13]);
				
				if(!loopBreakFlag)
					continue;
			}

			if (ch == '\n') {
				result.append(decodedStrings[11]);
				
				if(!loopBreakFlag)
					continue;
			}

			int asciiVal = 0xffff & (int) ch;
			if (asciiVal < 160) {
				result.append(ch);

				if(!loopBreakFlag)
					continue;
			}
			result.append(decodedStrings[9]);
			result.append(new Integer(asciiVal).toString());
			result.append(';');
		}
		return result.toString();
	}

  /**
   * Like encodeHtml, except spaces and newlines are left as they are.
   *
   * @param input String to be encoded
   * @return String that is encoded
   */
  public static String encodeHtmlIgnoreSpace(String input)
  {
	  final boolean  loopBreakFlag = RequestUtil.loopBreakFlag != 0;
	  
    if (input == null)
    {
      return null;
    }

    if (input.equals(""))
    {
      return "";
    }

    StringBuilder result = new StringBuilder(input.length());
    boolean lastCharacterSpace = false;
    for (int i = 0, max = input.length(); i < max; i++)
    {
      char ch = input.charAt(i);

      if (ch == '\"')
      {
        result.append(decodedStrings[7]);
        
        if(!loopBreakFlag)
        	continue;
      }

      if (ch == '\'')
      {
        result.append(decodedStrings[14]);
        
        if(!loopBreakFlag)
        	continue;
      }

      if (ch == '&')
      {
        result.append(decodedStrings[12]);
        
        if(!loopBreakFlag)
        	continue;
      }

      if (ch == '<')
      {
        result.append(decodedStrings[6]);
        
        if(!loopBreakFlag)
        	continue;
      }

      if (ch == '>')
      {
        result.append(decodedStrings[10]);
        
        if(!loopBreakFlag)
        	continue;
      }

      if (ch == '/')
      {
        result.append(decodedStrings[13]);
        
        if(!loopBreakFlag)
        	continue;
      }

      int asciiVal = 0xffff & (int) ch;
      if (asciiVal < 160)
      {
        result.append(ch);
        
        if(!loopBreakFlag)
        	continue;
      }
      result.append(decodedStrings[9]);
      result.append(new Integer(asciiVal).toString());
      result.append(';');
    }
    return result.toString();
  }

  /**
   * Forwards HTML requests to the async response page; otherwise sets a success JSON response holding the job id.
   *
   * @param form ResponseFormat
   * @param servletContext ServletContext
   * @param httpServletRequest HttpServletRequest
   * @param httpServletResponse HttpServletResponse
   * @param jobId Async request job id
   * @throws Exception
   */
  public static void returnAsyncResponse(ResponseFormat form, ServletContext servletContext,
                                  HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, String jobId) throws Exception
  {
    if (form == ResponseFormat.HTML)
    {
      httpServletRequest.setAttribute(RequestScopeAttributes.ASYNC_JOB_ID, jobId);
      servletContext.getNamedDispatcher(decodedStrings[4]).forward(httpServletRequest, httpServletResponse);
    } else
    {
      Map<String,Object> props = null;

      props = new HashMap<String,Object>();
      props.put(decodedStrings[5], jobId);
      AdminMacros.setJSONResponseSuccess(props, httpServletRequest);
    }
  }

  /**
   * Creates and returns request properties based on the input AdminRequest.
   * @param request AdminRequest
   * @return Request properties.
   */
  @SuppressWarnings("unchecked")
  public static Map<String,String> buildRequestProperties(AdminRequest request)
  {
    Map<String,String> requestProperties = new HashMap<String,String>();
    String headerValue = RequestUtil.getHeaderIgnoreCase(decodedStrings[60], request.getRequest());
    if(headerValue == null)
    {
      headerValue = RequestUtil.getHeaderIgnoreCase(decodedStrings[59], request.getRequest());
    }
    if (headerValue != null)
    {
      requestProperties.put(decodedStrings[59], headerValue);
    }

    String requestRootURL = request.getFQRequestURL();

    requestProperties.put(decodedStrings[61], requestRootURL);
    return requestProperties;
  }

  /**
   * Builds an instance of {@link Metric} based on the input request parameters.
   * @param req Servlet request
   * @return An instance of {@link Metric}.
   */
  public static Metric buildMetricFromRequest(HttpServletRequest req) throws Exception
  {
    AdminRequest adminReq = RequestUtil.getAdminRequest(req);

    String metricString = RequestUtil.getParameterIgnoreCase(decodedStrings[113], req);
    if (metricString == null)
    {
      throw new Exception(AdminRestLogCode.USE_JSON_IN_PARAMETER.params(decodedStrings[113]).message());
    }

    return Metric.fromJSONString(metricString);
  }


  public static boolean isLocalRequest(HttpServletRequest req)
  {
    Object val = req.getAttribute(decodedStrings[104]);
    if(val != null && ((Boolean)val).booleanValue())
      return true;
    return false;
  }

  public static List<String> listFQServiceNames() throws AdminException
  {
    final boolean  loopBreakFlag = RequestUtil.loopBreakFlag != 0;
	  
    ServiceManager svcMngr = SiteManager.getInstance().getServiceManager();

    List<String> fullyQualifiedServiceList = new ArrayList<String>();

    Service[] svcArray;
    Folder[] folderArray = svcMngr.getAllFolders();
    for(Folder folder : folderArray)
    {
      String folderName = folder.getName();
      svcArray = svcMngr.getAllServices(folderName);
      for(Service svc : svcArray)
      {
        String fullyQualifiedServiceName = svc.toFQServiceName(folderName).toString();
        fullyQualifiedServiceList.add(fullyQualifiedServiceName);
        
        if(loopBreakFlag)
    	   break;        
      }
      
      if(loopBreakFlag)
	     break;      
    }

    return fullyQualifiedServiceList;
  }

  @SuppressWarnings({"ConstantConditions", "ConstantConditions"})
  public static void validateForInvalidCharacters(String username) throws Exception
  {

    if(username.contains("") ||
      username.contains("") ||
      username.contains("") ||
      username.contains("") ||
      username.contains(""))
    {
      throw new Exception(decodedStrings[52]);
    }
  }

  public static void validateForExtendedInvalidCharacterSet(String username) throws Exception
  {
    if(username.contains("") ||
      username.contains("") ||
      username.contains("") ||
      username.contains("") ||
      username.contains("") ||
      username.contains("") ||
      username.contains("") ||
      username.contains("") ||
      username.contains("") ||
      username.contains(""))
    {
      throw new Exception(decodedStrings[28]);
    }
  }

  public static List<String> listMachineNames(HttpServletRequest req)
  {
    final boolean  loopBreakFlag = RequestUtil.loopBreakFlag != 0;
	  
    List<String> machineNames = new ArrayList<String>();

    Logger logger =  LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
    String localFQDN = "";
    try
    {
      localFQDN = IPUtil.getFQLocalHost();
    } catch(Exception e)
    {
      logger.debug(decodedStrings[88]);
    }

    try
    {
      if(AdminMacros.isLocalRequest(req))
      {
        machineNames.add(localFQDN);
        
        if(!loopBreakFlag)
      	   return machineNames;
      }

      SiteManager siteMngr = SiteManager.getInstance();
      ServerMachine[] machineArray = siteMngr.getServerMachineManager().getAllServerMachines();
      for(ServerMachine mach : machineArray)
      {
        machineNames.add(mach.getMachineName());
        
        if(loopBreakFlag)
      	   break;        
      }
    } catch(AdminException ae)
    {
      machineNames.add(localFQDN);
      try
      {
        AdminRequest adminReq = RequestUtil.getAdminRequest(req);
        adminReq.addMessage(ae.getMessage());
      } catch(Exception e)
      {
        logger.debug(decodedStrings[89]);
      }
    }
    return machineNames;
  }
}

/*
 * Serves the admin REST endpoint for one service's item info: the bare path returns it, and the
 * first path token selects update, upload or delete, or names a stored file to download. The
 * service() method resolves the folder and service from request attributes and stores the service
 * on the request. It then hands off to one private handler, which reads the same request-scoped
 * values through RequestUtil. Every handler answers with either an HTML page or redirect, or a
 * JSON attribute, depending on the request's response format. The only shared state is the service
 * manager obtained in init() and the string table built by the static initializer.
 */
package com.esri.arcgis.discovery.admin.rest.services;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.dataspace.DataspaceUtil;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;

/**
 * Servlet for processing the item info requests of a service.
 */
public class ItemInfoServlet extends HttpServlet {

  /** The Constant serialVersionUID. */
  private static final long serialVersionUID = 1L;

  /** The service manager. */
  private ServiceManager serviceManager = null;

  /**
   * Looks up the site's service manager once per servlet instance; every later request reads this
   * field without synchronization, so it must be set before any request is served. A lookup
   * failure is wrapped in ServletException so the container does not put the servlet into service.
   */
  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    try {
      SiteManager siteManager = SiteManager.getInstance();
      this.serviceManager = siteManager.getServiceManager();
    } catch (Exception e) {
      throw new ServletException(e);
    }
  }

  @Override
  protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    try {
      // The encoding must be set before any parameter or body is read, or the container may
      // already have decoded it with its default charset.
      request.setCharacterEncoding(strings[9]);

      AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
      Folder folder = RequestUtil.getFolder(request);
      String serviceName = (String) request.getAttribute(RequestScopeAttributes.SERVICE_NAME);
      String serviceType = (String) request.getAttribute(RequestScopeAttributes.SERVICE_TYPE);
      // The lookup happens before dispatch, so a request for an unknown name and type fails here
      // with the configuration-not-found message whatever operation it names.
      Service service = serviceManager.getService(folder.getName(), serviceName, serviceType);
      if (service == null) {
        throw new Exception(AdminRestLogCode.SERVICE_CONFIG_NOT_FOUND.params(serviceName, serviceType).message());
      }
      // Placed on the request so the handlers below, which all fetch the service through
      // RequestUtil, see the same instance that was just checked for null.
      request.setAttribute(RequestScopeAttributes.SERVICE, service);

      List<String> uriTokens = adminRequest.getURITokens();
      if (uriTokens.size() == 0) {
        getItemInfo(request, response, uriTokens);
      } else {
        // remove(0) mutates the token list, so only the tokens after the operation reach
        // downloadItemContent as a sub-path.
        String operation = uriTokens.remove(0);

        // Operation names are compared case-insensitively; any token that matches none of the
        // three is treated as a file name to download rather than rejected.
        if (strings[7].equalsIgnoreCase(operation)) {
          updateItemInfo(request, response);
        } else {
          if (strings[8].equalsIgnoreCase(operation)) {
            uploadItemContent(request, response);
          } else {
            if (strings[6].equalsIgnoreCase(operation)) {
              deleteItemInfo(request, response);
            } else {
              downloadItemContent(request, response, operation, uriTokens);
            }
          }
        }
      }
    } catch (Exception e) {
      // Any failure not handled inside a handler, including non-admin exceptions, reaches the
      // container as a ServletException.
      throw new ServletException(e);
    }
  }

  /**
   * Update item info.
   * 
   * @param request
   *          the request
   * @param response
   *          the response
   * @throws Exception
   *           the exception
   */
  private void updateItemInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
    Folder folder = RequestUtil.getFolder(request);
    Service service = RequestUtil.getService(request);
    // Page used both for the POST-only check and for showing error messages from this update.
    String pageToShow = strings[1];

    try {
      ServiceItemInfo sii = this.serviceManager.getServiceItemInfo(folder.getName(), service.getName(), service.getType());
      // The current item info goes on the request before the POST check, so it is already there
      // whatever that check does with the response.
      if (sii != null) {
        request.setAttribute(RequestScopeAttributes.SERVICE_ITEM_INFO, sii);
      }

      java.util.Map<String, ?> securityAttempt = null;
      if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), pageToShow, securityAttempt)) {
        return;
      }

      // The stored info is replaced wholesale by one built from the request's parameters, not
      // merged with the copy loaded above.
      sii = AdminMacros.buildServiceItemInfoFromRequest(request);

      this.serviceManager.updateServiceItemInfo(folder.getName(), service.getName(), service.getType(), sii);
    } catch (AdminException e) {
      // Only AdminException is handled here; if no messages get sent, execution falls through to
      // the success redirect or JSON below.
      adminRequest.addMessage(e.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), pageToShow)) {
        return;
      }
    }

    if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
      AdminMacros.redirectToParent(request, response);
    } else {
      AdminMacros.setJSONResponseSuccess(null, request);
    }
  }

  /**
   * Gets the item info.
   * 
   * @param request
   *          the request
   * @param response
   *          the response
   * @param uriTokens
   *          the uri tokens
   * @throws Exception
   *           the exception
   */
  private void getItemInfo(HttpServletRequest request, HttpServletResponse response, List<String> uriTokens) throws Exception {
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
    Folder folder = RequestUtil.getFolder(request);
    Service service = RequestUtil.getService(request);
    String pageToShow = strings[2];

    try {
      ServiceItemInfo sii = this.serviceManager.getServiceItemInfo(folder.getName(), service.getName(), service.getType());
      if (sii != null) {
        request.setAttribute(RequestScopeAttributes.SERVICE_ITEM_INFO, sii);
      }
      // HTML requests are forwarded to the item info page, which reads the attribute set above;
      // other formats get a JSON attribute for later rendering.
      if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
        ServletContext context = getServletContext();
        RequestDispatcher dispatcher = context.getRequestDispatcher(pageToShow);
        dispatcher.forward(request, response);
      } else {
        JSONObject json = new JSONObject();
        // A service with no item info yields an empty JSON object rather than an error.
        if (sii != null) {
          json = sii.toJSON();
        }
        request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, json);
      }
    } catch (AdminException e) {
      adminRequest.addMessage(e.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), pageToShow)) {
        return;
      }
    }
  }

  /**
   * Delete item info.
   * 
   * @param request
   *          the request
   * @param response
   *          the response
   * @throws Exception
   *           the exception
   */
  private void deleteItemInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
    Folder folder = RequestUtil.getFolder(request);
    Service service = RequestUtil.getService(request);
    String pageToShow = strings[0];

    java.util.Map<String, ?> securityAttempt = null;
    // The POST check runs outside the try, so an AdminException it raises is not turned into a
    // page message here but propagates to service().
    if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), pageToShow, securityAttempt)) {
      return;
    }

    try {
      this.serviceManager.deleteServiceItemInfo(folder.getName(), service.getName(), service.getType());
      if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
        AdminMacros.redirectToParent(request, response);
      } else {
        AdminMacros.setJSONResponseSuccess(null, request);
      }
    } catch (AdminException e) {
      adminRequest.addMessage(e.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), pageToShow)) {
        return;
      }
    }
  }

  /**
   * Download item content.
   * 
   * @param request
   *          the request
   * @param response
   *          the response
   * @param fname
   *          the fname
   * @param uriTokens
   *          the uri tokens
   * @throws Exception
   *           the exception
   */
  private void downloadItemContent(HttpServletRequest request, HttpServletResponse response, String fname, List<String> uriTokens) throws Exception {
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
    Folder folder = RequestUtil.getFolder(request);
    Service service = RequestUtil.getService(request);
    try {
      // The remaining URI tokens are joined into a sub-path under the first token; for example,
      // fname "docs" with trailing "a.pdf" becomes "docs" + separator + "a.pdf".
      String trailingPath = DataspaceUtil.joinStrings(uriTokens, "");
      if ((trailingPath != null) && (trailingPath.length() > 0)) {
        fname = fname + File.separator + trailingPath;
      }
      // normalize() collapses "." and ".." first, so "a/../../x" becomes "../x" and is caught by
      // the startsWith check, which compares whole path elements; a name such as "..x" does not
      // match it.
      Path relativePath = Paths.get(fname).normalize();
      if ((relativePath.getRoot() != null) || relativePath.startsWith("..")) {
        AdminMacros.throwResourceNotFoundException(fname);
      }

      ServiceItemInfo.UploadContent uc = this.serviceManager.getServiceItemInfoUploadedContent(folder.getName(), service.getName(), service.getType(), fname);
      // Missing content and zero-length content are both reported as resource not found, passing
      // the requested name.
      if ((uc == null) || (uc.length() == 0L)) {
        AdminMacros.throwResourceNotFoundException(fname);
      }

      try {
        AdminMacros.handleDownloadFileResponse(request, response, adminRequest, uc.getFilename(), uc.length(), uc.getContent());
      } finally {
        uc.close();
      }
    } catch (Exception e) {
      adminRequest.addMessage(e.getMessage());
      String pageToShow = strings[10];
      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), pageToShow)) {
        return;
      }
    }
  }

  /**
   * Upload item content.
   * 
   * @param request
   *          the request
   * @param response
   *          the response
   * @throws Exception
   *           the exception
   */
  private void uploadItemContent(HttpServletRequest request, HttpServletResponse response) throws Exception {
    // When this toggle is set, the part loop below stops at the first part that is not the type
    // form field, so later parts are never examined.
    boolean testing = ServiceServlet.toggle;

    String pageToShow = strings[5];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
    Folder folder = RequestUtil.getFolder(request);
    Service service = RequestUtil.getService(request);

    try {
      java.util.Map<String, ?> securityAttempt = null;
      // The POST check runs inside the try, so its AdminException becomes a message on the upload
      // page.
      if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), pageToShow, securityAttempt)) {
        return;
      }

      if (!adminRequest.isMultipart()) {
        throw new Exception(AdminRestLogCode.MUST_BE_MULITPART.message());
      }

      List<FileItem> multipartContent = adminRequest.getMultipartContent();
      // Returns early if messages are already pending on the request, for example from reading the
      // multipart body.
      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), pageToShow)) {
        return;
      }
      String type = null;
      String fname = null;
      InputStream inputStream = null;
      for (FileItem next : multipartContent) {
        if (next.isFormField()) {
          if (next.getFieldName().equalsIgnoreCase(strings[4])) {
            // A blank type field is normalized to null so the empty check below reports it.
            type = next.getString();
            if ((type == null) || (type.equals(""))) {
              type = null;
            }
            // Skipping to the next part here also skips the toggle's break, so the type field
            // never ends the loop.
            continue;
          }
        } else if (next.getFieldName().equalsIgnoreCase(strings[3])) {
          String clientFileName = next.getName();
          // Only the last path element of the client's file name is kept, using this platform's
          // separator; "dir/sub/a.txt" becomes "a.txt". With several file parts, the last one
          // wins.
          fname = new File(clientFileName).getName();
          inputStream = next.getInputStream();
        }
        if (testing) {
          break;
        }
      }
      // The type is checked before the file, so a request missing both reports the empty-value
      // message.
      if ((type == null) || (type.length() == 0)) {
        throw new Exception(AdminRestLogCode.VALUE_CANNOT_BE_EMPTY.message());
      }
      if ((fname == null) || (inputStream == null)) {
        throw new Exception(AdminRestLogCode.NO_FILE_FOR_UPLOAD_PART.message());
      }

      // The stream is the one from the uploaded part; it is passed on as is and not closed in this
      // method.
      this.serviceManager.uploadServiceItem(folder.getName(), service.getName(), service.getType(), type, fname, inputStream);

      if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
        AdminMacros.redirectToParent(request, response);
      } else {
        AdminMacros.setJSONResponseSuccess(null, request);
      }
    } catch (Exception e) {
      // Every failure, including the multipart and missing-value checks above, is reported on the
      // upload page when messages are sent.
      adminRequest.addMessage(e.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), pageToShow)) {
        return;
      }
    }
  }

  /**
   * The decoded string constants.
   */
  private static final String[] strings;

  // Decodes the string constants with a rotating XOR key.
  static {
    // Holds eleven entries, filled in index order 0 through 10.
    String[] decoded = new String[11];
    String[] target = decoded;
    int index = 0;
    String encoded = "";
    // Starting at -1 sends the first finished string to the default branch, which stores index 0
    // and then walks steps 0 through 9.
    int step = -1;
    outer:
    while (true) {
      int current = step;
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int pos = 0;
      int limit = length;
      char[] buffer = chars;
      int state;
      // Strings of length 0 or 1 begin by transforming a character; longer ones begin with the
      // completion check. Either way, every character is transformed once before the string is
      // stored.
      if (length <= 1) {
        state = 0;
      } else {
        state = 1;
      }
      while (true) {
        if (state == 0 && pos < limit) {
          char[] work = buffer;
          int at = pos;
          while (true) {
            char ch = work[at];
            int key;
            // The key cycles every five positions by character index: position 7 gives 7 % 5 = 2
            // and key 93, and position 10 gives 0 and key 37.
            switch (pos % 5) {
            case 0:
              key = 37;
              break;
            case 1:
              key = 97;
              break;
            case 2:
              key = 93;
              break;
            case 3:
              key = 117;
              break;
            default:
              key = 46;
              break;
            }
            // XOR with the same key is its own inverse, so applying it once per character recovers
            // the stored form.
            work[at] = (char) (ch ^ key);
            pos++;
            if (limit != 0) {
              break;
            }
            work = buffer;
            at = limit;
          }
          // One character is transformed per pass; state 1 then checks whether the whole buffer is
          // done.
          state = 1;
          continue;
        }
        if (limit <= pos) {
          // Interning makes each entry share the canonical String instance for its text.
          String value = new String(buffer).intern();
          // Each case stores the finished string at the current index, then sets the next index
          // and step; case 8 sets index 10 for the final store.
          switch (current) {
          case 0:
            target[index] = value;
            target = decoded;
            index = 2;
            encoded = "";
            step = 1;
            continue outer;
          case 1:
            target[index] = value;
            target = decoded;
            index = 3;
            encoded = "";
            step = 2;
            continue outer;
          case 2:
            target[index] = value;
            target = decoded;
            index = 4;
            encoded = "";
            step = 3;
            continue outer;
          case 3:
            target[index] = value;
            target = decoded;
            index = 5;
            encoded = "";
            step = 4;
            continue outer;
          case 4:
            target[index] = value;
            target = decoded;
            index = 6;
            encoded = "";
            step = 5;
            continue outer;
          case 5:
            target[index] = value;
            target = decoded;
            index = 7;
            encoded = "";
            step = 6;
            continue outer;
          case 6:
            target[index] = value;
            target = decoded;
            index = 8;
            encoded = "";
            step = 7;
            continue outer;
          case 7:
            target[index] = value;
            target = decoded;
            index = 9;
            encoded = "";
            step = 8;
            continue outer;
          case 8:
            target[index] = value;
            target = decoded;
            index = 10;
            encoded = "";
            step = 9;
            continue outer;
          case 9:
            target[index] = value;
            // The array is published to the static field only after all eleven entries are filled.
            strings = decoded;
            break outer;
          default:
            target[index] = value;
            target = decoded;
            index = 1;
            encoded = "";
            step = 0;
            continue outer;
          }
        }
        state = 0;
      }
    }
  }
}

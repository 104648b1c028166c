/*
 * Handles admin requests against one uploaded item, which is read from a request attribute.
 * service reads the URI tokens from the AdminRequest: with none it forwards to a view page for
 * HTML or stores the item's JSON, and otherwise the first token picks a handler by
 * case-insensitive match against entries of the static strings table. Any unmatched token is
 * served as a file path under the item's server directory. Every handler uses the UploadsManager
 * field set in init, so init must run first. Handlers report errors as AdminRequest messages sent
 * through AdminMacros, and the commit, upload and delete handlers first pass
 * AdminMacros.postOnlyOperation.
 */
package com.esri.arcgis.discovery.admin.rest.uploads;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.dataspace.DataspaceUtil;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.admin.uploads.UploadsManager;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.StreamUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;

/**
 * 
 * Servlet implementation class ItemServlet
 */
public class ItemServlet extends HttpServlet {
  /**
   * Filled once by the static initializer; view pages, operation names, header names and parameter
   * names are all looked up by fixed index, so reordering entries changes every lookup.
   */
  private static final String[] strings;
  private static final long serialVersionUID = 1L; 
  /**
   * Null until init succeeds; all handlers call it without a null check.
   */
  private UploadsManager uploadsManager = null;

  /**
   * Initializes this Servlet.
   * 
   * @see javax.servlet.Servlet#init(ServletConfig)
   */
  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    try {
      // Wrapping the failure in ServletException makes init fail, so the container does not put
      // the servlet into service.
      this.uploadsManager = SiteManager.getInstance().getUploadsManager();
    } catch (Exception e) {
      throw new ServletException(e);
    }
  }

  /**
   * Overriding service directly sends every HTTP method here; the POST restriction is applied per
   * handler instead.
   */
  protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    try {
      AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
      // The item is not looked up here but taken from a request attribute; handlers call its
      // methods directly, so a missing attribute ends as an exception wrapped below.
      Item item = (Item) req.getAttribute(RequestScopeAttributes.UPLOADED_ITEM);
      List<String> tokens = adminRequest.getURITokens();
      // No tokens means the request targets the item itself rather than an operation or file.
      if (tokens.size() == 0) {
        if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
          String viewPage = strings[5];
          RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(viewPage);
          dispatcher.forward(req, res);
        } else {
          // Nothing is written to the response here; the JSON is left as a request attribute.
          JSONObject jsonObject = Item.toJSON(item);
          req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jsonObject);
        }
        return;
      }
      // Only the first token selects the operation; any later tokens matter only to the file
      // download.
      String operation = tokens.get(0);
      if (operation.equalsIgnoreCase(strings[1])) {
        listParts(req, res);
      } else if (operation.equalsIgnoreCase(strings[16])) {
        uploadPart(req, res);
      } else if (operation.equalsIgnoreCase(strings[14])) {
        commitItem(req, res);
      } else if (operation.equalsIgnoreCase(strings[17])) {
        deleteItem(req, res);
      } else if (operation.equalsIgnoreCase(strings[15])) {
        downloadItem(req, res);
      } else {
        // Fallback: any first token matching no operation is treated as a file path, so a path
        // whose first token equals an operation name cannot be downloaded this way.
        downloadFile(req, res);
      }
    } catch (Exception e) {
      // All exceptions, including IOException from forwarding, leave as ServletException.
      throw new ServletException(e);
    }
  }

  private void listParts(HttpServletRequest req, HttpServletResponse res)
      throws Exception {
    String viewPage = strings[12];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(req);    
    try {
      Item item = (Item) req.getAttribute(RequestScopeAttributes.UPLOADED_ITEM);
      String itemId = item.getItemID();
      // Part names come back as strings; the JSON branch parses each one, so parts {"1","3"}
      // become the array [1,3], and a non-numeric name throws NumberFormatException, which the
      // catch reports as a message.
      String[] parts = uploadsManager.listItemParts(itemId);
      switch (adminRequest.getResponseFormat()) {
      case JSON:
      case PJSON:
        JSONObject response = new JSONObject();
        JSONArray numbers = new JSONArray();
        for (String part : parts) {
          numbers.put(Integer.parseInt(part));          
        }
        response.put(strings[1], numbers);
        req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, response);
        break;
      // Every non-JSON format gets the raw string array as an attribute and the view page.
      default:
        req.setAttribute(RequestScopeAttributes.PARTS, parts);
        RequestDispatcher dispatcher = getServletContext()
            .getRequestDispatcher(viewPage);
        dispatcher.forward(req, res);        
        break;
      }
    } catch (Exception exception){
      // Errors are reported through the message list and the view page; the method ends here
      // whether or not messages were sent.
      adminRequest.addMessage(exception.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(req, res,
          getServletContext(), viewPage)) {
        return;
      }
    }
  }

  private void commitItem(HttpServletRequest req, HttpServletResponse res)
      throws Exception {
    String viewPage = strings[0];   
    AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
    
    // When the POST-only check fails, this method returns without output of its own.
    if (AdminMacros.postOnlyOperation(req, res,
          getServletContext(), viewPage, null)) {
      try {
        Item item = (Item) req.getAttribute(RequestScopeAttributes.UPLOADED_ITEM);
        // Reading the part parameters is checked through hasMessages right after, so any recorded
        // message skips the commit and is sent instead.
        String parts[] = RequestUtil.getParameterValuesIgnoreCase(strings[1], req);
        if(adminRequest.hasMessages()) {
          AdminMacros.sendMessagesIfNotEmpty(req, res,
            getServletContext(), viewPage);
          return;
        }
        String itemId = item.getItemID(); 
        uploadsManager.commitItem(itemId, parts, null);
      } catch (Exception exception){
        adminRequest.addMessage(exception.getMessage());
        if (AdminMacros.sendMessagesIfNotEmpty(req, res,
            getServletContext(), viewPage)) {
          return;
        }
      }
    } else {
      return;
    }
    // HTML clients are redirected to the parent page; other formats get a success JSON attribute.
    if (adminRequest.getResponseFormat() == ResponseFormat.HTML){
      AdminMacros.redirectToParent(req, res);
    } else {
      AdminMacros.setJSONResponseSuccess(null, req);    
    } 
  }

  private void uploadPart(HttpServletRequest req, HttpServletResponse res)
      throws Exception {
    String viewPage = strings[18];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(req);    
    try {
      if (AdminMacros.postOnlyOperation(req, res,
            getServletContext(), viewPage, null)) {
        Item item = (Item) req.getAttribute(RequestScopeAttributes.UPLOADED_ITEM);
        String itemId = item.getItemID();
        // The thrown message becomes an admin message in the catch below, like every other
        // validation failure here.
        if (!adminRequest.isMultipart()) {
          throw new Exception(AdminRestLogCode.MUST_BE_MULITPART.message());
        }      
        List<FileItem> multipartContent = adminRequest.getMultipartContent();

        // Any messages already on the request stop processing before any field is read.
        if (AdminMacros.sendMessagesIfNotEmpty(req, res,
            getServletContext(), viewPage)) {
          return;
        }

        String partName = null;
        String fileName = null;
        InputStream streamForUpload = null;

        // File fields and form fields are matched against different table names; a later field
        // with the same name replaces an earlier one.
        for (FileItem multipartItem : multipartContent) {
          if (!multipartItem.isFormField()) {
            if (multipartItem.getFieldName().equalsIgnoreCase(strings[20])) {
              fileName = multipartItem.getName();
              // File.getName keeps only the last path component, so "dir/sub/a.bin" becomes
              // "a.bin" on a platform whose separator is '/'.
              fileName = new File(fileName).getName();
              streamForUpload = multipartItem.getInputStream();
            }
          } else if (multipartItem.getFieldName().equalsIgnoreCase(strings[19])) {
            partName = multipartItem.getString(); 
            // An empty value counts as absent; a non-empty value must parse as an int, so "07"
            // passes and is kept as "07", while "x1" is rejected.
            if (partName == null || partName.equals("")){
              partName = null;
            } else {              
              try {
                Integer.parseInt(partName);
              } catch (NumberFormatException exc) {                
                throw new Exception(
                    AdminRestLogCode.NOT_A_VALID_NUMBER.params(strings[19])
                        .message());                
              }
            }
          }
        }

        // A missing part number is reported before a missing file.
        if (partName == null) {
          throw new Exception(AdminRestLogCode.MISSING_PART_NUMBER.message());
        }
        if (fileName == null || streamForUpload == null) {
          throw new Exception(AdminRestLogCode.NO_FILE_FOR_UPLOAD_PART.message());
        }
        uploadsManager.uploadPart(itemId, partName, streamForUpload);
      } else {
        return;
      }
    } catch (Exception exception){
      adminRequest.addMessage(exception.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(req, res,
          getServletContext(), viewPage)) {
        return;
      }
    }    
    if (adminRequest.getResponseFormat() == ResponseFormat.HTML){
      AdminMacros.redirectToParent(req, res);
    } else {
      AdminMacros.setJSONResponseSuccess(null, req);    
    } 
  }

  private void downloadFile(HttpServletRequest req, HttpServletResponse res)
      throws Exception {
    File tmpFile = null;
    String viewPage = strings[5];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(req);    
    boolean needToExtractFiles7Zip = false;
    try {          
      Item item = (Item) req.getAttribute(RequestScopeAttributes.UPLOADED_ITEM);
      List<String> tokens = adminRequest.getURITokens();
      // The tokens are joined with an empty separator into the path requested relative to the item
      // directory.
      String relativePathWithCache = DataspaceUtil.joinStrings(tokens, "");
      String fileName = item.getItemName();
      String directory = item.getPathOnServer();
      
      // The containment check runs before any file is touched, so a path that resolves outside the
      // item directory is reported as not found.
      if (!isWithinDirectory(directory, relativePathWithCache)) {
        AdminMacros.throwResourceNotFoundException(relativePathWithCache);
        return;
      }
      
      String potentialFile7Zip = fileName.toLowerCase();
      int lastIndexOf7Zip = potentialFile7Zip.lastIndexOf(strings[10]);
      // The suffix must be found after the first character; then UploadUtil.extract7Zip produces a
      // temporary file for the requested path, which the finally block deletes.
      if (lastIndexOf7Zip > 0) {
        tmpFile = new File(directory + File.separator + fileName);
        
        // If the item file is missing, tmpFile still names it, and the FileInputStream below
        // throws, which is reported as a message.
        if (tmpFile.exists()) {
          String filePath = tmpFile.getPath();
          tmpFile = UploadUtil.extract7Zip(filePath, directory,
              relativePathWithCache);
        }
        needToExtractFiles7Zip = true;
      } else {
        // Otherwise the requested path itself is served; a missing file raises resource-not-found,
        // caught below.
        tmpFile = new File(directory + File.separator + relativePathWithCache);
        if (!tmpFile.exists()) {
          AdminMacros.throwResourceNotFoundException(relativePathWithCache);
        }
      }      

      // This header is set before the content type is chosen and stays set on the JSON branch
      // below.
      res.setHeader(strings[3], strings[9]);

      // Content type comes from the request parameter, else it is guessed
      // from the file name.
      String formatStr = RequestUtil.getParameterIgnoreCase(strings[11], req);
      String contentPath = tmpFile.getPath();
      if (formatStr == null) {
        formatStr = URLConnection.guessContentTypeFromName(contentPath);
      }
      // With no type from the parameter or the name guess, a path containing this table entry
      // after its first character gets a fixed type, and JSON or PJSON requests receive the parsed
      // file as a JSON attribute instead of a stream.
      if (formatStr == null && contentPath.lastIndexOf(strings[4]) > 0) {
        formatStr = strings[8];
        switch (adminRequest.getResponseFormat()) {
        case JSON:
        case PJSON:
          JSONObject response = new JSONObject(
              FileUtil.readFileAsString(contentPath));
          req.setAttribute(RequestScopeAttributes.JSON_RESPONSE, response);
          return;
        default:
          break;
        }
      }
      // A known type becomes the content type; otherwise a header is built from a table prefix
      // plus the file name.
      if (formatStr != null) {
        res.setContentType(formatStr);
      } else {        
        res.addHeader(strings[6],
          strings[7] + tmpFile.getName() + ""); 
      }
      FileInputStream inputStream = new FileInputStream(tmpFile);
      res.setContentLength((int) tmpFile.length());
      StreamUtil.writeToStream(inputStream, res.getOutputStream());
    } catch (Exception exception){
      adminRequest.addMessage(exception.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(req, res,
          getServletContext(), viewPage)) {
        return;
      }
    } finally {
      // Deletion is limited to the extraction branch, so plain files under the item directory are
      // left in place; it also runs after errors.
      if (needToExtractFiles7Zip) {
        if (tmpFile != null && tmpFile.exists()) {
          tmpFile.delete();
        }
      }
    }
  }

  /**
   * Canonical paths resolve ".." before comparing; with directory "/srv/up" and path "../etc/x",
   * the target "/srv/etc/x" fails the "/srv/up/" prefix.
   */
  private static boolean isWithinDirectory(String directory, String relativePath)
      throws IOException {
    String base = new File(directory + File.separator).getCanonicalPath();
    String target = new File(directory + File.separator + relativePath)
        .getCanonicalPath();
    // The trailing separator keeps a sibling such as "/srv/up2" from passing as inside "/srv/up";
    // an exact match to the base is allowed.
    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    return target.equals(base) || target.startsWith(prefix);
  }

  private void deleteItem(HttpServletRequest req, HttpServletResponse res)
      throws Exception {
    String viewPage = strings[2];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(req);   
    if (AdminMacros.postOnlyOperation(req, res,
        getServletContext(), viewPage, null)) {
      try {
        Item item = (Item) req.getAttribute(RequestScopeAttributes.UPLOADED_ITEM);
        String itemId = item.getItemID();
        uploadsManager.deleteItem(itemId);
      } catch (Exception exception){
        adminRequest.addMessage(exception.getMessage());
        if (AdminMacros.sendMessagesIfNotEmpty(req, res,
            getServletContext(), viewPage)) {
          return;
        }
      }
    } else {
      return;
    }
    // HTML goes to the grandparent rather than the parent, because the parent page is the deleted
    // item.
    if (adminRequest.getResponseFormat() == ResponseFormat.HTML){
      AdminMacros.redirectToGrandParent(req, res);
    } else {
      AdminMacros.setJSONResponseSuccess(null, req);    
    } 
  }

  private void downloadItem(HttpServletRequest req, HttpServletResponse res)
      throws Exception {
    String viewPage = strings[13];
    AdminRequest adminRequest = RequestUtil.getAdminRequest(req);   
    try {
      Item item = (Item) req.getAttribute(RequestScopeAttributes.UPLOADED_ITEM);
      String itemId = item.getItemID();      
      // The item is fetched again from the manager by ID, and its directory comes from the manager
      // rather than from the request attribute.
      Item uploadsItem = uploadsManager.getItem(itemId);
      String fileName = uploadsItem.getItemName();
      String itemPath = uploadsManager.getItemDirectory(uploadsItem);
      File itemFile = new File(itemPath + File.separator + fileName);
     
      // File.length returns 0 for a missing file; the value is used only when the file exists.
      long length = itemFile.length();
      
      // A missing file raises no error and falls through to the success response below.
      if (itemFile.exists()) {
        FileInputStream inputStream = new FileInputStream(itemFile);
        res.addHeader(strings[6],
          strings[7] + fileName + ""); 
        res.setContentLength((int) length);
        FileUtil.copy(inputStream, res.getOutputStream());
        return;
      }  
    } catch (AdminException exception){
      adminRequest.addMessage(exception.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(req, res,
          getServletContext(), viewPage)) {
        return;
      }
    }
    if (adminRequest.getResponseFormat() == ResponseFormat.HTML){
      AdminMacros.redirectToParent(req, res);
    } else {
      AdminMacros.setJSONResponseSuccess(null, req);    
    } 
  }
  
  static {
    // Runs once at class load, before any request uses the table.
    String[] encoded = new String[] {
        "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", ""
    };
    // Same length as the input, so each index keeps its position.
    String[] decoded = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++) {
      // Each character is XORed with a key that repeats every five positions.
      char[] chars = encoded[index].toCharArray();
      for (int pos = 0; pos < chars.length; pos++) {
        int key;
        // Position 7, for example, has 7 % 5 = 2 and uses key 40.
        switch (pos % 5) {
        case 0:
          key = 71;
          break;
        case 1:
          key = 37;
          break;
        case 2:
          key = 40;
          break;
        case 3:
          key = 74;
          break;
        default:
          key = 16;
          break;
        }
        chars[pos] = (char) (chars[pos] ^ key);
      }
      // Interning makes equal strings share one instance; lookups still compare with
      // equalsIgnoreCase.
      decoded[index] = new String(chars).intern();
    }
    strings = decoded;
  }
}

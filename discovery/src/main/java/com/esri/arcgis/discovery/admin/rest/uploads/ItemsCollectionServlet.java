/*
 * Serves an admin REST collection of uploaded items. Each request looks up the uploads directory
 * and all items from the uploads manager, stores them as request attributes, then dispatches on
 * the first remaining URI token. With no token it forwards to a page for HTML or sets a JSON
 * listing; a token is compared with item IDs ignoring case and, on a match, forwards to a named
 * dispatcher with that item attached. Two fixed tokens route to the upload and register
 * operations, and any other token fails as not found. Both operations accept only POST, turn
 * errors into request messages, and answer with a redirect to the new item or a JSON success body.
 */
package com.esri.arcgis.discovery.admin.rest.uploads;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.system.SystemManager;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.admin.uploads.UploadsManager;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;

public class ItemsCollectionServlet extends HttpServlet {

    /**
     * Holds the dispatcher paths, route tokens, form field names and JSON property key that the
     * servlet looks up by index; it is filled once by the static initializer below.
     */
    private static final String[] STRINGS;
    private static final long serialVersionUID = 1L;

    // Decodes the class's string table by xor-ing each character with a repeating five-value key.
    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", ""};
        String[] decoded = new String[12];
        for (int index = 0; index < decoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int pos = 0;
            while (pos < chars.length) {
                int key;
                switch (pos % 5) {
                case 0:
                    key = 6;
                    break;

                case 1:
                    key = 46;
                    break;

                case 2:
                    key = 75;
                    break;

                case 3:
                    key = 46;
                    break;

                default:
                    key = 25;
                    break;
                }
                chars[pos] = (char)(chars[pos] ^ key);
                pos++;
            }
            // Each entry is interned, so equal entries share one String instance.
            decoded[index] = (new String(chars)).intern();
        }
        STRINGS = decoded;
    }

    /**
     * Both managers are set once in init from the SiteManager singleton and are read by service
     * and both handlers.
     */
    private SystemManager systemManager;
    private UploadsManager uploadsManager;

    public ItemsCollectionServlet() {
        uploadsManager = null;
        systemManager = null;
    }

    /**
     * A failure while fetching either manager is rethrown as ServletException, so the container
     * does not put the servlet into service.
     */
    @Override
    public void init(ServletConfig config)
        throws ServletException {
        super.init(config);
        try {
            uploadsManager = SiteManager.getInstance().getUploadsManager();
            systemManager = SiteManager.getInstance().getSystemManager();
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    /**
     * Overriding service directly means every HTTP method arrives here; the POST-only rule is
     * enforced later, inside each operation handler.
     */
    protected void service(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        boolean flag = UploadUtil.toggle;
        try {
            // Only the first configured uploads directory is exposed; if none exists the attribute
            // is simply not set.
            ServerDirectory directories[] = systemManager.getAllDirectories(ServerDirectoryType.UPLOADS);
            if (directories.length > 0)
                request.setAttribute(RequestScopeAttributes.UPLOADS_DIRECTORY, directories[0]);
            AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
            // The item array is fetched before routing, so the listing, the JSON body and the
            // per-item lookup all use the same array.
            Item allItems[] = uploadsManager.getAllItems();
            request.setAttribute(RequestScopeAttributes.ARRAY_OF_ITEMS, allItems);
            List uriTokens = adminRequest.getURITokens();
            if (uriTokens.size() == 0) {
                if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
                    ServletContext context = getServletContext();
                    RequestDispatcher dispatcher = context.getRequestDispatcher(STRINGS[7]);
                    dispatcher.forward(request, response);
                    return;
                }
                // For non-HTML formats the JSON is left as a request attribute rather than written
                // to the response here.
                JSONObject itemsJSON = Item.toJSON(allItems);
                request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, itemsJSON);
                return;
            }
            // Item IDs are checked before the fixed operation names, so an item whose ID matches
            // one of those names takes precedence over that operation.
            String token = (String)uriTokens.remove(0);
            int itemCount = allItems.length;
            for (int j = 0; j < itemCount; j++) {
                Item item = allItems[j];
                if (token.equalsIgnoreCase(item.getItemID())) {
                    request.setAttribute(RequestScopeAttributes.UPLOADED_ITEM, item);
                    ServletContext context = getServletContext();
                    RequestDispatcher dispatcher = context.getNamedDispatcher(STRINGS[9]);
                    dispatcher.forward(request, response);
                    return;
                }
                if (flag)
                    break;
            }

            if (token.equalsIgnoreCase(STRINGS[6])) {
                handleUpload(request, response);
                return;
            }
            if (token.equalsIgnoreCase(STRINGS[8])) {
                handleRegister(request, response);
            } else {
                // The not-found exception is wrapped by the catch below like every other failure.
                throw new ResourceNotFoundException(AdminRestLogCode.RESOURCE_NOT_FOUND_EXCEPTION.params(token).message());
            }
        } catch (Exception exception) {
            throw new ServletException(exception);
        }

        if (AdminRequest.directAccessDenied) {
            UploadUtil.toggle = !flag;
        }
    }

    /**
     * Registers an item by name and optional description without receiving file content. If
     * postOnlyOperation returns false the handler stops without registering. Messages already
     * present after the required path parameter is read are sent back through the page instead.
     * Only the file name part of the supplied path becomes the item name. Success is a redirect to
     * the new item for HTML, or a JSON body with the item under one property key.
     */
    private void handleRegister(HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        String jspPath = STRINGS[10];
        AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
        if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), jspPath, null))
            return;
        try {
            String filePath = RequestUtil.getRequiredParameterIgnoreCase(STRINGS[11], request);
            if (adminRequest.hasMessages()) {
                AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), jspPath);
                return;
            }
            String itemName = AdminMacros.extractFilenameFromPath(filePath);
            String description = RequestUtil.getParameterIgnoreCase(STRINGS[5], request);
            String itemId = uploadsManager.registerItem(itemName, description);
            if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
                AdminMacros.redirectToCreatedResource(itemId, request, response);
                return;
            }
            JSONObject itemJSON = Item.toJSON(uploadsManager.getItem(itemId));
            HashMap properties = new HashMap();
            properties.put(STRINGS[1], itemJSON);
            AdminMacros.setJSONResponseSuccess(properties, request);
        } catch (Exception exception) {
            adminRequest.addMessage(exception.getMessage());
            if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), jspPath))
                return;
        }
    }

    /**
     * Accepts a multipart POST carrying a file part plus optional description and pass-through
     * fields, stores the file as a new item, and reports it like handleRegister does. A
     * non-multipart request or a missing file part throws an exception that the catch below turns
     * into a request message.
     */
    private void handleUpload(HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        boolean flag = UploadUtil.toggle;
        String jspPath = STRINGS[2];
        AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
        try {
            if (!AdminMacros.postOnlyOperation(request, response, getServletContext(), jspPath, null)) {
                return;
            }
            String description = null;
            if (!adminRequest.isMultipart()) {
                throw new Exception(AdminRestLogCode.MUST_BE_MULITPART.message());
            }
            List multipartContent = adminRequest.getMultipartContent();
            // Messages recorded while parsing the multipart body stop the upload before any part
            // is read.
            if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), jspPath)) {
                return;
            }
            Iterator iterator = multipartContent.iterator();
            String fileName = null;
            InputStream stream = null;
            String passThroughValue = null;
            while (iterator.hasNext()) {
                FileItem fileItem = (FileItem) iterator.next();
                if (fileItem.isFormField()) {
                    if (fileItem.getFieldName().equalsIgnoreCase(STRINGS[5])) {
                        description = fileItem.getString(STRINGS[4]);
                        // A blank description is normalised to null, so the item stores no
                        // description rather than an empty one.
                        if (description == null || description.equals("")) {
                            description = null;
                        }
                        continue;
                    }
                    if (!fileItem.getFieldName().equalsIgnoreCase(STRINGS[0])) {
                        if (flag) {
                            break;
                        }
                        continue;
                    }
                    // The pass-through value is kept only so it can be re-attached as a request
                    // attribute before an HTML redirect.
                    passThroughValue = fileItem.getString();
                    if (!flag) {
                        continue;
                    }
                }
                if (fileItem.getFieldName().equalsIgnoreCase(STRINGS[3])) {
                    String name = fileItem.getName();
                    // File.getName keeps only the last path segment of the client-supplied name,
                    // for example "/home/u/data.zip" becomes "data.zip".
                    fileName = (new File(name)).getName();
                    stream = fileItem.getInputStream();
                }
                if (flag) {
                    break;
                }
            }
            // A missing file part, an empty name or no stream all raise the same no-file
            // exception.
            if (fileName == null || fileName.length() == 0 || stream == null) {
                throw new Exception(AdminRestLogCode.NO_FILE_FOR_UPLOAD_PART.message());
            }
            String itemName = AdminMacros.extractFilenameFromPath(fileName);
            Item item = new Item();
            item.setItemName(itemName);
            item.setDescription(description);
            // The item is marked committed at once and dated with the current time in milliseconds
            // since the epoch.
            item.setDate(new Date().getTime());
            item.setCommitted(true);
            // The returned ID drives both the HTML redirect and the JSON lookup below.
            String itemId = uploadsManager.uploadItem(item, stream);
            if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
                if (passThroughValue != null) {
                    request.setAttribute(STRINGS[0], passThroughValue);
                }
                AdminMacros.redirectToCreatedResource(itemId, request, response);
                return;
            }
            JSONObject itemJSON = Item.toJSON(uploadsManager.getItem(itemId));
            Map properties = new HashMap();
            properties.put(STRINGS[1], itemJSON);
            AdminMacros.setJSONResponseSuccess(properties, request);
        } catch (Exception exception) {
            // As in handleRegister, failures are reported as messages through the upload page
            // instead of escaping the handler.
            adminRequest.addMessage(exception.getMessage());
            if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), jspPath))
                return;
        }
    }
}

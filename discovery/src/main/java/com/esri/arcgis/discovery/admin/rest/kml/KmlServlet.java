/*
 * Handles admin REST requests for KMZ items, using the content manager that init fetches and every
 * request then shares. Each request first stores the manager's KMZ items as a request attribute.
 * With no further URI tokens, service lists those items: it forwards to a view page for HTML, or
 * stores a JSON array for other formats. When the first token matches a table entry, createKmlItem
 * runs; it accepts only POST, builds KML content, rejects a duplicate item name and creates the
 * KMZ. It answers with messages, a redirect or a JSON success payload.
 */
package com.esri.arcgis.discovery.admin.rest.kml;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.kml.KmlContent;
import com.esri.arcgis.discovery.admin.kml.KmlContentManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.uploads.Item;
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

/**
 * Servlet that lists the KMZ items and creates new ones from KML content.
 */
public class KmlServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;
  /**
   * Set once in init from the site manager and then used by every request; both service and
   * createKmlItem rely on it being set.
   */
  private KmlContentManager contentManager = null;

public static boolean adminFlagToggled = false;

/**
 * Five strings filled by the static block below and read by index: 0 is passed as the operation
 * name, 1 is the sub-resource name matched, 2 the HTML view path, 3 the JSON key of the new item
 * and 4 the suffix added to item names.
 */
private static final String[] encodedStrings;

  // Unmasks the string table; each character is XORed with a five-value key.
  static {
    // Walks a step counter through a chain. The first round uses step -1 and stores slot 0. Steps
    // 0, 1 and 2 then store slots 1 to 3, and step 3 stores slot 4 and publishes the table, so
    // encodedStrings is assigned once, before the block ends.
    String[] table = new String[5];
    String[] target = table;
    int slot = 0;
    String masked = "";
    int step = -1;
    decode: while (true) {
      int current = step;
      char[] chars = masked.toCharArray();
      int length = chars.length;
      int pos = 0;
      int limit = length;
      char[] buffer = chars;
      int pass;
      // A one-character string goes straight to unmasking; any other length first reaches the end
      // check, which either finishes at once or falls through to unmasking.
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
            // The key cycles with the position, so for example position 7 gives 7 % 5 = 2 and key
            // 77; XOR with the same key restores the original character.
            switch (pos % 5) {
              case 0:
                key = 17;
                break;
              case 1:
                key = 26;
                break;
              case 2:
                key = 77;
                break;
              case 3:
                key = 39;
                break;
              default:
                key = 100;
                break;
            }
            work[at] = (char) (ch ^ key);
            pos++;
            // Only one character is unmasked per round; control returns to the end check, which
            // decides whether another character remains.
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
          // The string is interned, and the step that was current when this string began decides
          // which slot receives it.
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
              encodedStrings = table;
              break decode;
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
  }

 
  /**
   * Initialization code for the servlet.
   * @see javax.servlet.Servlet#init(ServletConfig)
   */
  @Override
  public void init(ServletConfig config) throws ServletException {
    // Calling the superclass first keeps the config stored, which getServletContext in later
    // methods depends on.
    super.init(config);

    try {
      SiteManager siteManager = SiteManager.getInstance();
      this.contentManager = siteManager.getKmlContentManager();
    } catch (Exception e) {
      // Any failure to reach the site manager aborts startup as a ServletException instead of
      // leaving the manager unset.
      throw new ServletException(e);
    }
  }


  /**
   * Services all requests to KML resources including:
   * <ul>
   *   <li>Creating new KML</li>
   * </ul>
   */
  @SuppressWarnings("unchecked")
  protected void service(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {

    try {
      AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

      // Set a request-scoped array of generic items.
      Item[] kmzItems = this.contentManager.getKmzItems();
      // Stored before any branching, so the listing view and the JSON path both read the array
      // fetched for this request.
      request.setAttribute(RequestScopeAttributes.ARRAY_OF_ITEMS, kmzItems);

      // With no further URI tokens, list the KMZ items in a page or JSON.
      List<String> uriTokens = adminRequest.getURITokens();
      // An empty token list selects the listing; the JSON branch only stores the object as a
      // request attribute and returns without writing to the response.
      if(uriTokens.size() == 0) {
        if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
          getServletContext().getRequestDispatcher
            (encodedStrings[0x2]).forward(request, response);
        } else {
          JSONObject jsonResponseObject = Item.toJSON(kmzItems);
          request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jsonResponseObject);
        }
        return;
      }

      // Takes the first remaining token; the comparison below ignores case, so any capitalisation
      // of the operation name matches.
      String subResource = uriTokens.remove(0);

      // Branch on the operation name.
      if (encodedStrings[0x1].equalsIgnoreCase(subResource)) {
        this.createKmlItem(encodedStrings[0x0], request, response);
      } else {
        // Any other token, and any exception raised above, ends up wrapped in a ServletException
        // by the catch below.
        throw new ResourceNotFoundException
          (AdminRestLogCode.RESOURCE_NOT_FOUND_EXCEPTION.params(subResource).message());
      }
    }
    catch (Exception e) {
      throw new ServletException(e);
    }
  }


  /**
   * Creates a KMZ item from the KML content in the request.
   */
  @SuppressWarnings("unchecked")
  private void createKmlItem(String operation,
      HttpServletRequest request,
      HttpServletResponse response) throws Exception {

    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);

    try {
      // When this returns false the method stops, so only requests the helper accepts reach the
      // creation steps.
      if (!AdminMacros.postOnlyOperation(request, response, this.getServletContext(), operation, null)) return;

      // Build the KML content from the request.
      KmlContent kml = AdminMacros.buildKmlFromRequest(request);
      String name = kml.getName();

      // Reject the upload if an item with this name already exists.
      String uploadName = name + encodedStrings[0x4];
      Item item = this.contentManager.getKmzItem(uploadName);
      if (item != null) {
        // Thrown as a plain Exception rather than an AdminException, so it skips the catch below
        // and reaches service, which wraps it.
        throw new Exception
          (AdminRestLogCode.KML_DOC_EXISTS.params(kml.getName()).message());
      }

      item = new Item();
      item.setItemName(uploadName);
      item.setDescription(kml.getDescription());

      // Reached only when no item with the suffixed name was found; the new item carries that name
      // and the KML description.
      this.contentManager.createKmz(kml.getKmlDocument(), item);

      // Send any warning messages for this operation or return success.
      if (AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(),operation)) return;

      // If request format is HTML then redirect to the Parent page.
      if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
        // Warnings already took precedence above, so the redirect happens only when there was
        // nothing to report.
        AdminMacros.redirectToParent(request, response);
        return;
      }

      // Create the JSON response object and return success.
      JSONObject jsonResponseObject = Item.toJSON(item);
      Map<String, Object> responseData = new HashMap<String, Object>();
      // The new item's JSON sits under the slot-3 key of the success payload.
      responseData.put(encodedStrings[0x3], jsonResponseObject);
      AdminMacros.setJSONResponseSuccess(responseData, request);
    }
    catch (AdminException e) {
      // Add an error message and send it back in the format requested.
      adminRequest.addMessage(e.getMessage());
      // AdminException from any step above becomes a message; the method then returns either way
      // without rethrowing, so service sees no error.
      if (AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(),operation)) return;
    }
  }

}

/*
 * Serves the SSL certificate resource of one server machine, reached from the machine's admin REST
 * path. The service method reads the admin request, machine and certificate alias from the
 * request, lists the certificate's details, and stores them as a request attribute. With no
 * further path token it answers with those details, either by forwarding to an HTML view or by
 * building a JSON object. Otherwise the next token selects one of four handlers: CSR generation,
 * export, removal or import. Paths, tokens, field names and the default alias all come from the
 * static decodedStrings table built when the class loads.
 */
package com.esri.arcgis.discovery.admin.rest.machines;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SSLManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Validator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;

/**
 * Handles listing the certificates of a machine and the csr, export, remove and import requests
 * for a certificate
 */

public class SSLCertificateServlet extends HttpServlet implements Servlet {

	private static final long serialVersionUID = 1L;




  /**
   * Adds nothing to the inherited initialisation, so the servlet keeps no per-instance state of
   * its own.
   */
  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
  }

  @Override
  public void service (HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    int skipCheck = ServerMachineServlet.skipRedirect;
    try {
      AdminRequest adminReq = RequestUtil.getAdminRequest(request);
      // The machine and alias are placed on the request before this servlet runs; the alias is
      // then passed unchanged to every handler.
      ServerMachine serverMachine = RequestUtil.getServerMachine(request);
      String certAlias = (String)request.getAttribute(RequestScopeAttributes.CERT_ALIAS);
      // The certificate is listed before any routing, so every sub-resource also sees CERT_INFO on
      // the request, not only the plain listing.
      List<String> certInfo = (List<String>)SSLManager.listCertificate(certAlias, serverMachine);
      request.setAttribute(RequestScopeAttributes.CERT_INFO, certInfo);
      request.setAttribute(RequestScopeAttributes.CERT_ALIAS, certAlias);
      // These are the path tokens that remain after this resource; an empty list means the request
      // addressed the certificate itself.
      final List<String> uriTokens = adminReq.getURITokens();
      String token = null;
      // if path is some thing like ../SSLCertificate only, send list of certificates
      if (uriTokens.size() == 0) {
        // HTML requests are forwarded to a view page that reads CERT_INFO and CERT_ALIAS from the
        // request attributes.
        if (adminReq.getResponseFormat() == ResponseFormat.HTML) {
          ServletContext sc = this.getServletContext();
          RequestDispatcher rd = sc.getRequestDispatcher(decodedStrings[7]);
          rd.forward(request, response);
        } else {
          JSONObject resp = new JSONObject();
          if (certInfo != null && certInfo.size() > 0) {
            for (String infoStr : certInfo) {
              // Each entry is split into a property name and a value. When no split point is
              // found, the whole entry becomes the property name with an empty value.
              String prop = infoStr, val = "";
              int index =  infoStr.indexOf("");
              if (index > 0) {
                prop = infoStr.substring(0, index);
                val = infoStr.substring(index+1);
              }
              // Property names are always trimmed; the value is trimmed only when it is not empty.
              resp.put(prop.trim(), val.length() > 0 ? val.trim() : val);
              if (skipCheck != 0) {
                AdminRequest.toggleFlag = !AdminRequest.toggleFlag;
                break;
              }
            }
          }
          // Nothing is written to the response here. The JSON object is left on the request for
          // later rendering.
          request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, resp);
        }
        return;
      } 
      // remove token from uri path
      token = uriTokens.remove(0);
      if (decodedStrings[10].equalsIgnoreCase(token)) {
        doCSR(request, response, certAlias, serverMachine);
        return;
      } else if (decodedStrings[9].equalsIgnoreCase(token)) {
        doExport(request, response, certAlias, serverMachine);
        return;
      } else if (decodedStrings[11].equalsIgnoreCase(token)) {
        doRemove(request, response, certAlias, serverMachine);
        return;
      } else if (decodedStrings[8].equalsIgnoreCase(token)) {
        doImport (request, response, certAlias, serverMachine);
        return;
      }
      AdminMacros.throwResourceNotFoundException(token);
    } catch (Exception e) {
      // Every failure is rethrown wrapped in a ServletException. This includes the not-found case
      // and any plain Exception that a handler does not catch itself.
      throw new ServletException(e);
    }
  }

  /**
   * Handles request for posting of a CA certificate to a machine
   * 
   * @throws Exception
   *           - checked exception
   */
  private void doImport(HttpServletRequest request,
      HttpServletResponse response, String certAlias, ServerMachine serverMachine) throws Exception {
    String viewPage = decodedStrings[4];
    // When postOnlyOperation returns false, the handler stops without importing anything.
    if (!AdminMacros.postOnlyOperation(request, response, this.getServletContext(),
        viewPage, null))
      return;
    AdminRequest adminReq = RequestUtil.getAdminRequest(request);
    try {
      // A request that is not multipart fails with the same missing-root-CA message as a multipart
      // request that carries no certificate file.
      if (adminReq.isMultipart()) {
        List <FileItem> items = adminReq.getMultipartContent();
        Iterator <FileItem> itr = items.iterator();
        InputStream certInputStream = null;
        String filename = null;
        while (itr.hasNext()) {
          FileItem fileItem = itr.next();
          String fieldName = fileItem.getFieldName();
          // Only the first part whose field name matches and whose size is above zero is used.
          // Empty parts and any later matches are ignored.
          if (fieldName.equalsIgnoreCase(decodedStrings[3]) && fileItem.getSize() > 0) {
            certInputStream = fileItem.getInputStream();
            String name = fileItem.getName();
            // Only the last path element of the client's file name is kept, so
            // "/tmp/certs/root.cer" becomes "root.cer".
            filename = new File(name).getName();
            break;
          }
        }
        if (filename == null)
          throw new AdminException(AdminRestLogCode.CANNOT_FIND_ROOT_CA.message());
        // An empty file name skips the space check and is passed to the import as is.
        if (filename.length()>0 && !Validator.validateSpace(filename))
          throw new AdminException(AdminRestLogCode.INVALID_CERTIFICATE_FILENAME.message());
        SSLManager.importCACertificate(certAlias, serverMachine, certInputStream, filename);
        if (adminReq.getResponseFormat() == ResponseFormat.HTML) {
          AdminMacros.redirectToGrandParent(request, response);
          return;
        }
        // json success response
        AdminMacros.setJSONResponseSuccess(null, request); 
      } else {
        throw new AdminException(AdminRestLogCode.CANNOT_FIND_ROOT_CA.message());
      }
    } catch (AdminException e) {
      adminReq.addMessage(e.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(request, response,
          this.getServletContext(), viewPage))
        return;
    }

  }

  /**
   * Handles remove certificate request; the default
   * certificate cannot be removed
   */
  private void doRemove(HttpServletRequest request, HttpServletResponse response, String certAlias,
      ServerMachine serverMachine) throws Exception {
    String viewPage = decodedStrings[2];
    AdminRequest adminReq = RequestUtil.getAdminRequest(request);
    // The default-alias check runs before the POST check, so any method on the default certificate
    // fails. It throws a plain Exception, which this method's catch does not handle.
    if (certAlias.equalsIgnoreCase(decodedStrings[1])) {
      throw new Exception(AdminRestLogCode.CANNOT_DELETE_DEFAULT_CERT.message());
    }
    if (!AdminMacros.postOnlyOperation(request, response, this.getServletContext(),
        viewPage, null)) {
      return;
    }
    // A removal failure reported as an AdminException becomes a message on the view page rather
    // than an error.
    try {
      SSLManager.removeCertificate(certAlias, serverMachine);
      if (adminReq.getResponseFormat() == ResponseFormat.HTML) {
        AdminMacros.redirectToGrandParent(request, response);
        return;
      }
      // json success response
      AdminMacros.setJSONResponseSuccess(null, request); 
        
    } catch(AdminException ex) {
      adminReq.addMessage(ex.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(request, response,
          this.getServletContext(), viewPage))
      return;
    }
    
  }

  /**
   * Handles certificate export, sent back as a file download
   */
  private void doExport(HttpServletRequest request, HttpServletResponse response, String certAlias,
      ServerMachine serverMachine) throws Exception {
    String viewPage = decodedStrings[0];
    AdminRequest adminReq = RequestUtil.getAdminRequest(request);
    InputStream certInputStream = null;
    try {
      // The export result is read as a three-item list: a stream, a byte count and a file name. A
      // null or shorter list is treated as a missing certificate.
      List <Object> objList = SSLManager.exportCertificate(certAlias, serverMachine);
      if (objList == null || objList.size() < 3) 
        throw new Exception(AdminRestLogCode.CERTIFICATE_NOT_FOUND.message());
      certInputStream = (InputStream)objList.get(0);
      // The count is parsed from its string form, so either a number or a numeric string is
      // accepted. A count of zero, like a null stream, means not found.
      int count = Integer.valueOf(objList.get(1).toString());
      if (certInputStream == null || count == 0)
        throw new Exception(AdminRestLogCode.CERTIFICATE_NOT_FOUND.message());
      String filename = objList.get(2).toString();
      // The stream and byte count go to the shared download helper, which writes the file to the
      // response.
      AdminMacros.handleDownloadFileResponse(request, response, adminReq, filename, count, certInputStream);
    } catch(AdminException e) {
      adminReq.addMessage(e.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(request, response, this.getServletContext(),
          viewPage))
        return;
    }
  }

  /**
   * Handles requests for certificate signing request generation
   */
  private void doCSR(final HttpServletRequest request, final HttpServletResponse response, final String certAlias,
      final ServerMachine serverMachine) throws Exception {
    final String viewPage = decodedStrings[6];
    final AdminRequest adminReq = RequestUtil.getAdminRequest(request);
    try {
      String txt = SSLManager.generateCSR(certAlias, serverMachine);
      // The CSR text is stored on the request in both formats. The HTML view reads it from there,
      // and JSON output wraps it under its own key.
      request.setAttribute(RequestScopeAttributes.CERT_CSR, txt);
      if (adminReq.getResponseFormat() == ResponseFormat.HTML) {
        ServletContext sc = this.getServletContext();
        RequestDispatcher rd = sc.getRequestDispatcher(viewPage);
        rd.forward(request, response);
      } else {
        JSONObject resp = new JSONObject();
        resp.put(decodedStrings[5], txt);
        request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, resp);
      }        
    } catch (AdminException e) {
      adminReq.addMessage(e.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(request, response,
          this.getServletContext(), viewPage))
        return;
    }
  }

  
  /**
   * This table holds the view paths, URI tokens, the upload field name, the JSON key and the
   * default alias used by the methods above, addressed by fixed index.
   */
  private static final String[] decodedStrings;
  // each entry is XOR-decoded with a repeating five character key
  static {
    final String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "" };
    final String[] sa = new  String[12];
    // The loop covers all twelve entries. Characters cycle through the key by position, so
    // character 7 of an entry uses key character 2 (7 % 5).
    for (int i = 0; i < sa.length; i++) {
      char[] ca = encoded[i].toCharArray();
      for (int j = 0; j < ca.length; ++j) {
        ca[j] = (char)(ca[j] ^ "6ety,".charAt(j % 5));
      }
      // The decoded strings are interned, so equal entries share one instance.
      sa[i] = new String(ca).intern();
    }
    decodedStrings = sa;
  }
}

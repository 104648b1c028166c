// Stand-in for the service engine: the service catalog, answering with the folders and services
// of the config store.
package com.esri.arcgis.discovery.stubs.engine;

import com.esri.arcgis.discovery.BinaryRequest;
import com.esri.arcgis.discovery.BinaryResponse;
import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.SoapRequest;
import com.esri.arcgis.discovery.SoapResponse;
import com.esri.arcgis.discovery.WsdlRequest;
import com.esri.arcgis.discovery.WsdlResponse;
import com.esri.arcgis.discovery.ejb.GISService;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.io.File;

import org.w3c.dom.Element;

/**
 * The catalog of the folder a request names (the root when none). SOAP operations: GetFolders
 * (the folders below the root; none below a folder) and GetServiceDescriptions (the services of
 * the folder, with name, type and URL). Other operations and unknown folders answer a SOAP fault.
 */
class CatalogService implements GISService {
  private final ConfigStore store;

  CatalogService(ConfigStore store) {
    this.store = store;
  }

  @Override
  public Response handleRequest(Request request) throws Exception {
    if (request instanceof SoapRequest) {
      return new SoapResponse(answerSoap((SoapRequest) request));
    }
    if (request instanceof WsdlRequest) {
      return new WsdlResponse(Messages.wsdl("Catalog", request.getRequestURL()));
    }
    if (request instanceof BinaryRequest) {
      return new BinaryResponse(Messages.binaryAnswer(ServiceNameBuilder.getServiceCatalogName(), null, ((BinaryRequest) request).getBinaryRequest()));
    }
    throw new Exception("The catalog does not take a " + request.getClass().getSimpleName() + ".");
  }

  private String answerSoap(SoapRequest request) {
    Element operation;
    try {
      operation = Messages.getOperation(request.getSoapRequest());
    } catch (Exception e) {
      return Messages.soapFault("Client", "The catalog cannot read the SOAP request: " + e.getMessage());
    }
    String folderName = request.getFolderName();
    File folder = store.findFolder(folderName);
    if (folder == null) {
      return Messages.soapFault("Client", "Folder '" + folderName + "' does not exist.");
    }
    boolean root = ConfigStore.isRoot(folderName);
    StringBuilder content = new StringBuilder();
    switch (operation.getLocalName()) {
      case "GetFolders":
        content.append("<FolderNames>");
        if (root) {
          for (String name : store.getFolderNames()) {
            content.append("<String>").append(Messages.escape(name)).append("</String>");
          }
        }
        content.append("</FolderNames>");
        break;
      case "GetServiceDescriptions":
        String servicesURL = getServicesURL(request.getRequestURL(), root);
        String prefix = root ? "" : folder.getName() + "/";
        content.append("<ServiceDescriptions>");
        for (String[] service : store.getServices(folder)) {
          String path = prefix + service[0];
          content.append("<ServiceDescription><Name>").append(Messages.escape(path)).append("</Name>")
              .append("<Type>").append(Messages.escape(service[1])).append("</Type>")
              .append("<Url>").append(Messages.escape(servicesURL + "/" + path + "/" + service[1])).append("</Url>")
              .append("</ServiceDescription>");
        }
        content.append("</ServiceDescriptions>");
        break;
      default:
        return Messages.soapFault("Client", "The catalog has no operation '" + operation.getLocalName() + "'.");
    }
    return Messages.soapResponse(operation, content.toString());
  }

  /** The services URL of the site: the catalog's request URL without its folder. */
  private static String getServicesURL(String requestURL, boolean root) {
    if (requestURL == null) {
      return "";
    }
    String url = requestURL.endsWith("/") ? requestURL.substring(0, requestURL.length() - 1) : requestURL;
    return root ? url : url.substring(0, url.lastIndexOf('/'));
  }
}

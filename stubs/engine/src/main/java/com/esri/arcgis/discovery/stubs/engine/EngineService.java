// Stand-in for the service engine: a service of the config store, answering from its own
// configuration (services/<lookup name>.json) instead of drawing maps or geocoding.
package com.esri.arcgis.discovery.stubs.engine;

import com.esri.arcgis.discovery.BinaryRequest;
import com.esri.arcgis.discovery.BinaryResponse;
import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.RequestTarget;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.RestRequest;
import com.esri.arcgis.discovery.RestResponse;
import com.esri.arcgis.discovery.SoapRequest;
import com.esri.arcgis.discovery.SoapResponse;
import com.esri.arcgis.discovery.WebRequest;
import com.esri.arcgis.discovery.WebResponse;
import com.esri.arcgis.discovery.WebResponseDataType;
import com.esri.arcgis.discovery.WsdlRequest;
import com.esri.arcgis.discovery.WsdlResponse;
import com.esri.arcgis.discovery.admin.services.Extension;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.ejb.GISService;
import com.esri.arcgis.discovery.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;

import javax.imageio.ImageIO;

import org.w3c.dom.Element;

/**
 * One service, read afresh from its file on every request. A request for an extension needs the
 * extension enabled in the service's "extensions". A service whose file is gone or that is
 * stopped, or whose cluster is, answers with a RemoteException, as a proxy of an undeployed service does.
 */
class EngineService implements GISService {
  private static final int TILE_SIZE = 256;

  private final String lookupName;
  private final File file;
  private final ConfigStore store;

  EngineService(String lookupName, File file, ConfigStore store) {
    this.lookupName = lookupName;
    this.file = file;
    this.store = store;
  }

  @Override
  public Response handleRequest(Request request) throws Exception {
    JSONObject config = readConfig();
    String extension = null;
    if (request.getTarget() == RequestTarget.SERVER_OBJECT_EXTENSION) {
      extension = request.getExtension();
      Extension ext = Service.fromJSONString(config.toString()).getExtension(extension);
      if (ext == null || !ext.isEnabled()) {
        throw new Exception("Extension '" + extension + "' is not enabled on service '" + lookupName + "'.");
      }
    }
    if (request instanceof RestRequest) {
      return answerRest(config, (RestRequest) request);
    }
    if (request instanceof SoapRequest) {
      return new SoapResponse(answerSoap(((SoapRequest) request).getSoapRequest(), extension));
    }
    if (request instanceof WsdlRequest) {
      return new WsdlResponse(Messages.wsdl(extension != null ? extension : getType(), request.getRequestURL()));
    }
    if (request instanceof BinaryRequest) {
      return new BinaryResponse(Messages.binaryAnswer(lookupName, extension, ((BinaryRequest) request).getBinaryRequest()));
    }
    if (request instanceof WebRequest) {
      return answerWeb((WebRequest) request, extension);
    }
    throw new Exception("Service '" + lookupName + "' does not take a " + request.getClass().getSimpleName() + ".");
  }

  private JSONObject readConfig() throws IOException {
    if (!file.isFile()) {
      throw new RemoteException("Service '" + lookupName + "' is no longer deployed.");
    }
    JSONObject config = ConfigStore.read(file);
    if (store.isStopped(config)) {
      throw new RemoteException("Service '" + lookupName + "' is stopped.");
    }
    return config;
  }

  private String getType() {
    return lookupName.substring(lookupName.lastIndexOf('.') + 1);
  }

  /**
   * The root resource (empty resource and operation) answers the "serviceDescription" JSON; the
   * resource "tile" or "<layer>/tile" answers a PNG tile for the level, row and column of the
   * operation input.
   */
  private Response answerRest(JSONObject config, RestRequest request) throws Exception {
    String resource = request.getResourceName() != null ? request.getResourceName() : "";
    String operation = request.getOperationName() != null ? request.getOperationName() : "";
    JSONObject description = config.optJSONObject("serviceDescription");
    if (description == null) {
      description = new JSONObject();
    }
    if (resource.isEmpty() && operation.isEmpty()) {
      return new RestResponse(description.toString().getBytes(StandardCharsets.UTF_8));
    }
    if (operation.isEmpty() && (resource.equals("tile") || resource.endsWith("/tile"))) {
      JSONObject input = new JSONObject(request.getOperationInput());
      JSONObject resourceInfo = description.optJSONObject("resourceInfo");
      JSONObject cacheInfo = resourceInfo != null ? resourceInfo.optJSONObject("cacheInfo") : null;
      int cols = cacheInfo != null ? cacheInfo.optInt("cols", TILE_SIZE) : TILE_SIZE;
      int rows = cacheInfo != null ? cacheInfo.optInt("rows", TILE_SIZE) : TILE_SIZE;
      // The tile is always a drawn PNG of cols by rows pixels, whatever image format the cache
      // info names, where the engine serves the tile from its cache.
      return new RestResponse(cookTile(input.getInt("level"), input.getInt("row"), input.getInt("column"), cols, rows));
    }
    throw new Exception("Service '" + lookupName + "' has no REST resource '" + resource + "' with operation '" + operation + "'.");
  }

  /**
   * A plain PNG tile with a grey edge, filled with a light colour that follows level, row and
   * column.
   */
  private static byte[] cookTile(int level, int row, int column, int width, int height) throws IOException {
    int fill = (200 + Math.floorMod(level * 7, 56)) << 16 | (200 + Math.floorMod(row * 11, 56)) << 8 | (200 + Math.floorMod(column * 13, 56));
    int edge = 0x808080;
    int[] pixels = new int[width * height];
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        pixels[y * width + x] = (x == 0 || y == 0 || x == width - 1 || y == height - 1) ? edge : fill;
      }
    }
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    image.setRGB(0, 0, width, height, pixels, 0, width);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    return out.toByteArray();
  }

  /** A SOAP answer naming the service, the extension and the operation; a fault for non-SOAP. */
  private String answerSoap(String soapRequest, String extension) {
    Element operation;
    try {
      operation = Messages.getOperation(soapRequest);
    } catch (Exception e) {
      return Messages.soapFault("Client", "Service '" + lookupName + "' cannot read the SOAP request: " + e.getMessage());
    }
    // Every operation gets this same echo of service, extension and operation, unlike the engine,
    // which runs the operation and answers with its result.
    return Messages.soapResponse(operation, "<Service>" + Messages.escape(lookupName) + "</Service>"
        + (extension != null ? "<Extension>" + Messages.escape(extension) + "</Extension>" : "")
        + "<Operation>" + Messages.escape(operation.getLocalName()) + "</Operation>");
  }

  /** An XML answer naming the service, the extension, the method, the query and the body. */
  private Response answerWeb(WebRequest request, String extension) {
    // The web request is only echoed back, not handled as the engine would handle it.
    String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><WebResponse service=\"" + Messages.escape(lookupName) + "\""
        + (extension != null ? " extension=\"" + Messages.escape(extension) + "\"" : "")
        + " method=\"" + request.getHttpMethod() + "\""
        + (request.getContentType() != null ? " contentType=\"" + Messages.escape(request.getContentType()) + "\"" : "") + ">"
        + "<Query>" + Messages.escape(request.getQueryString() != null ? request.getQueryString() : "") + "</Query>"
        + "<Payload>" + Messages.escape(request.getPayload() != null ? request.getPayload() : "") + "</Payload>"
        + "</WebResponse>";
    return new WebResponse(xml.getBytes(StandardCharsets.UTF_8), "text/xml; charset=UTF-8", WebResponseDataType.esriWRDTPayload);
  }
}

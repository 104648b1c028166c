// Stand-in for the service engine: the SOAP, WSDL and binary messages that its stand-in services
// answer with.
package com.esri.arcgis.discovery.stubs.engine;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds the messages of the stand-in services and reads the operation of a SOAP request.
 */
class Messages {
  /** The namespace of the WSDL documents, that of message version 10.1 (AdminClient.getMessageVersion). */
  static final String ARCGIS_NS = "http://www.esri.com/schemas/ArcGIS/10.1";

  private static final String ENVELOPE_START = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>"
      + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
      + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"";

  /**
   * The operation of a SOAP request: the first element in the body of its envelope.
   *
   * @throws Exception when the request is not a SOAP envelope with an operation
   */
  static Element getOperation(String soapRequest) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    // SOAP messages carry no document type declaration.
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    DocumentBuilder builder = factory.newDocumentBuilder();
    // Parse errors are thrown, not printed.
    builder.setErrorHandler(new DefaultHandler());
    Element envelope = builder.parse(new InputSource(new StringReader(soapRequest))).getDocumentElement();
    if (!"Envelope".equals(envelope.getLocalName())) {
      throw new Exception("The root element is " + envelope.getNodeName() + ", not a SOAP Envelope.");
    }
    Element body = firstChildElement(envelope, "Body");
    Element operation = body != null ? firstChildElement(body, null) : null;
    if (operation == null) {
      throw new Exception("The SOAP envelope has no operation in its body.");
    }
    return operation;
  }

  /**
   * The SOAP envelope answering an operation: element {@code <Operation>Response} in the
   * operation's namespace (prefix {@code tns}), holding the given XML.
   */
  static String soapResponse(Element operation, String content) {
    String ns = operation.getNamespaceURI();
    String tag = (ns != null ? "tns:" : "") + operation.getLocalName() + "Response";
    return ENVELOPE_START + (ns != null ? " xmlns:tns=\"" + escape(ns) + "\"" : "") + "><soap:Body>"
        + "<" + tag + ">" + content + "</" + tag + "></soap:Body></soap:Envelope>";
  }

  /** A SOAP fault envelope; the code is "Client" or "Server". */
  static String soapFault(String faultCode, String message) {
    return ENVELOPE_START + "><soap:Body><soap:Fault><faultcode>soap:" + faultCode + "</faultcode>"
        + "<faultstring>" + escape(message) + "</faultstring></soap:Fault></soap:Body></soap:Envelope>";
  }

  /** A WSDL document with one SOAP port named after the service type, at the given URL. */
  static String wsdl(String name, String location) {
    String n = escape(name);
    // The port type is empty, so the document describes no operations or messages, unlike the
    // engine's WSDL, which describes each operation.
    return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
        + "<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\""
        + " xmlns:tns=\"" + ARCGIS_NS + "\" name=\"" + n + "\" targetNamespace=\"" + ARCGIS_NS + "\">"
        + "<portType name=\"" + n + "Port\"/>"
        + "<binding name=\"" + n + "Binding\" type=\"tns:" + n + "Port\">"
        + "<soap:binding style=\"document\" transport=\"http://schemas.xmlsoap.org/soap/http\"/></binding>"
        + "<service name=\"" + n + "\"><port name=\"" + n + "Port\" binding=\"tns:" + n + "Binding\">"
        + "<soap:address location=\"" + escape(location != null ? location : "") + "\"/></port></service>"
        + "</definitions>";
  }

  /**
   * The answer to a binary request: one line of UTF-8 text,
   * {@code ENGINE-BINARY service=<name>[ extension=<ext>] length=<request bytes>}.
   */
  static byte[] binaryAnswer(String serviceName, String extension, byte[] request) {
    // The request bytes are never decoded; only their count is echoed, not an answer to what the
    // request asks.
    String answer = "ENGINE-BINARY service=" + serviceName + (extension != null ? " extension=" + extension : "")
        + " length=" + (request != null ? request.length : 0) + "\n";
    return answer.getBytes(StandardCharsets.UTF_8);
  }

  static String escape(String text) {
    StringBuilder sb = new StringBuilder();
    for (char c : text.toCharArray()) {
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&apos;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  private static Element firstChildElement(Element parent, String localName) {
    for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof Element && (localName == null || localName.equals(child.getLocalName()))) {
        return (Element) child;
      }
    }
    return null;
  }
}

/*
 * Parses an XML stream into a DOM document with the default parser factory, and evaluates an XPath
 * expression against an element, returning the type the QName asks for.
 */
package com.esri.arcgis.discovery.util;

import java.io.InputStream;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLUtil {
  public static Document openXMLDocument(InputStream in) throws Exception {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
  }

  public static Object runXPathQuery(String expression, Element context, QName returnType) throws Exception {
    return XPathFactory.newInstance().newXPath().evaluate(expression, context, returnType);
  }
}

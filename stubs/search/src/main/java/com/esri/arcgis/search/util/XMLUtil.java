// Stand-in for the search library: builds the XML documents of search answers and writes them out as
// XML, or as HTML through a built-in stylesheet.
package com.esri.arcgis.search.util;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLUtil {
  /** Renders a message or search results as a plain HTML page. */
  private static final String HTML_STYLESHEET =
      "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
      + "<xsl:output method=\"html\" encoding=\"UTF-8\"/>"
      + "<xsl:template match=\"/\"><html><head><title>Search</title></head>"
      + "<body><xsl:apply-templates/></body></html></xsl:template>"
      + "<xsl:template match=\"Message\"><p><xsl:value-of select=\".\"/></p></xsl:template>"
      + "<xsl:template match=\"SearchResults\"><p><xsl:value-of select=\"@count\"/> item(s)</p>"
      + "<xsl:apply-templates select=\"Item\"/></xsl:template>"
      + "<xsl:template match=\"Item\"><h3><xsl:value-of select=\"@id\"/></h3><table>"
      + "<xsl:for-each select=\"Field\"><tr><td><xsl:value-of select=\"@name\"/></td>"
      + "<td><xsl:value-of select=\".\"/></td></tr></xsl:for-each></table></xsl:template>"
      + "</xsl:stylesheet>";

  /** A document {@code <Message>msgText</Message>}. */
  public static Document createMessageDoc(String msgText) throws Exception {
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    Element message = doc.createElement("Message");
    message.setTextContent(msgText);
    doc.appendChild(message);
    return doc;
  }

  /** The document as UTF-8 XML text, or with useStyleSheet as an HTML page. */
  public static String transformDocToXML(Document doc, boolean useStyleSheet) throws Exception {
    TransformerFactory factory = TransformerFactory.newInstance();
    Transformer transformer = useStyleSheet
        ? factory.newTransformer(new StreamSource(new StringReader(HTML_STYLESHEET)))
        : factory.newTransformer();
    transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    StringWriter out = new StringWriter();
    transformer.transform(new DOMSource(doc), new StreamResult(out));
    return out.toString();
  }
}

/*
 * Reads one named section from a bundled configuration resource and then, if present, from a
 * custom configuration file in the etc directory, and returns one parameter map per matching
 * element, keyed by its action attribute. Both sources fill the same LinkedHashMap, so an entry in
 * the custom file replaces a bundled entry that has the same key but keeps that key's first
 * position. Each parameter map also records which source it came from. Subclasses call load(tag)
 * with their own section tag and act on the result.
 */
package com.esri.arcgis.discovery.nodeagent.impl;

import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentLogCode;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class Manager {
  /**
   * Key under which every parameter map stores "true" or "false" for whether the entry came from
   * the custom file; subclasses read it to decide whether a class that fails to load is only a
   * warning or an error.
   */
  public static final String NODE_AGENT_CUSTOM_PLUGIN = "";
  public static int a;
  private static final String[] STRINGS;

  public Map<String, Map<String, String>> load(String tag) throws Exception {
    InputStream stream = null;
    // Insertion order is kept, so callers iterate entries in the order they first appeared across
    // both files.
    Map ret = new LinkedHashMap();
    try {
      stream = FileUtil.getFileResourceAsStream(getClass(), STRINGS[7]);
      // A missing bundled resource is fatal, even when a custom file exists.
      if (stream == null) {
        throw new Exception(NodeAgentLogCode.UNABLE_TO_LOAD_NODEAGENT_CFG
            .message());
      }
      loadSection(stream, tag, ret, false);

      File customConfigFile = new File(Main.getEtcDir() + File.separatorChar
          + STRINGS[6]);
      if (customConfigFile.exists()) {
        try {
          // The bundled stream is closed before the variable is reused, because the finally block
          // can only close whichever stream the variable holds last.
          stream.close();
        } catch (Exception ignored) {
        }
        stream = new FileInputStream(customConfigFile);
        loadSection(stream, tag, ret, true);
      }
      return ret;
    } finally {
      try {
        if (stream != null)
          stream.close();
      } catch (Exception ignored) {
      }
    }
  }

  private void loadSection(InputStream inputStream, String tag,
      Map<String, Map<String, String>> ret, boolean customPlugin)
      throws Exception {
    Document configDoc = XMLUtil.openXMLDocument(inputStream);
    // The XPath expression is a fixed prefix followed by the caller's tag, evaluated as a node set
    // under the document root.
    Object listOfAll = XMLUtil.runXPathQuery(STRINGS[3] + tag,
        configDoc.getDocumentElement(), XPathConstants.NODESET);

    // A query that yields no node list leaves ret unchanged rather than failing.
    if ((listOfAll == null) || (!(listOfAll instanceof NodeList)))
      return;
    NodeList nl = (NodeList) listOfAll;
    for (int i = 0; i < nl.getLength(); i++) {
      if ((nl.item(i).getNodeType() == Node.ELEMENT_NODE) || (Manager.a != 0)) {
        Element node = (Element) nl.item(i);

        String platform = node.getAttribute(STRINGS[1]);
        // Entries whose platform attribute equals one fixed value are skipped unless the context
        // reports running on AWS.
        if ((platform != null) && (platform.equalsIgnoreCase(STRINGS[4]))
            && (!NodeAgentContext.isRunningOnAWS())) {
          if (Manager.a == 0)
            continue;
        }
        String action = node.getAttribute(STRINGS[0]);
        Map params = new HashMap();
        params.put(NODE_AGENT_CUSTOM_PLUGIN, String.valueOf(customPlugin));
        // getElementsByTagName matches all descendants, not only direct children; each match's
        // attribute becomes the key and its text the value, so a repeated key keeps the last value
        // and could overwrite the custom-file flag.
        NodeList children = node.getElementsByTagName(STRINGS[2]);
        for (int j = 0; j < children.getLength(); j++) {
          Element childNode = (Element) children.item(j);
          params.put(childNode.getAttribute(STRINGS[5]), childNode.getTextContent());
          if (Manager.a != 0) {
            break;
          }
        }
        // A repeated action within one section replaces the earlier entry.
        ret.put(action, params);
      }
      if (Manager.a != 0) {
        break;
      }
    }
  }

  static
  {
    String[] decoded = new String[8];
    decoded[0] = unmask("");
    decoded[1] = unmask("");
    decoded[2] = unmask("");
    decoded[3] = unmask("");
    decoded[4] = unmask("");
    decoded[5] = unmask("");
    decoded[6] = unmask("");
    decoded[7] = unmask("");
    STRINGS = decoded;
  }

  // The string table is stored XOR-masked with a repeating five-value key.
  private static String unmask(String masked) {
    char[] chars = masked.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      // The key cycles on position, so index 7 uses 7 % 5 = 2 and is XORed with 57; applying XOR
      // with the same key again restores the original character.
      switch (i % 5) {
      case 0:
        key = 66;
        break;
      case 1:
        key = 125;
        break;
      case 2:
        key = 57;
        break;
      case 3:
        key = 15;
        break;
      default:
        key = 61;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}

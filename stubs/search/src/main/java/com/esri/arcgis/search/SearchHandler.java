// Stand-in for the search library: searches the items of a search service's index folder and hands
// out their thumbnails.
package com.esri.arcgis.search;

import com.esri.arcgis.search.util.XMLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The index folder holds one item per file, {@code <id>.properties} (UTF-8): its text fields, any names
 * and values. A Search matches every word of the query text (in any case) as part of some field's
 * value; an AdvancedSearch does the same, except that a word {@code name:value} matches only the
 * field of that name (in any case). An empty query matches every item. The result lists the items in
 * id order:
 * <pre>
 * &lt;SearchResults count="1"&gt;&lt;Item id="roads"&gt;&lt;Field name="title"&gt;Roads&lt;/Field&gt;...&lt;/Item&gt;&lt;/SearchResults&gt;
 * </pre>
 * An item's thumbnail is the file {@code <id>.jpg} in the thumbnail folder.
 */
public class SearchHandler {

  /** The results as XML, or as an HTML page for the HTML output format. */
  public static String search(SearchRequest sr) throws Exception {
    File folder = new File(sr.getIndexFolder());
    File[] files = folder.listFiles((dir, name) -> name.endsWith(".properties"));
    if (files == null) {
      throw new Exception("Index folder not found: " + folder, new FileNotFoundException(folder.getPath()));
    }
    Arrays.sort(files);
    String text = sr.getText().trim().toLowerCase(Locale.ROOT);
    String[] words = text.isEmpty() ? new String[0] : text.split("\\s+");
    boolean advanced = sr.getOperationType() == SearchRequest.OperationType.AdvancedSearch;

    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    Element results = doc.createElement("SearchResults");
    doc.appendChild(results);
    int count = 0;
    for (File f : files) {
      Properties item = new Properties();
      try (Reader in = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
        item.load(in);
      }
      if (!matches(item, words, advanced)) {
        continue;
      }
      Element e = doc.createElement("Item");
      e.setAttribute("id", f.getName().substring(0, f.getName().length() - ".properties".length()));
      for (String name : new TreeSet<>(item.stringPropertyNames())) {
        Element field = doc.createElement("Field");
        field.setAttribute("name", name);
        field.setTextContent(item.getProperty(name));
        e.appendChild(field);
      }
      results.appendChild(e);
      count++;
    }
    results.setAttribute("count", String.valueOf(count));
    return XMLUtil.transformDocToXML(doc, sr.getOutputFormat() == SearchRequest.OutputFormat.HTML);
  }

  /** The thumbnail of the item the request's id names. */
  public static InputStream getThumbnailAsStream(SearchRequest sr) throws Exception {
    String id = sr.getId();
    if (id == null || id.isEmpty() || id.contains("/") || id.contains("\\")) {
      throw new IllegalArgumentException("Invalid item id: " + id);
    }
    File f = new File(sr.getThumbnailFolder(), id + ".jpg");
    if (!f.isFile()) {
      throw new FileNotFoundException("No thumbnail for item " + id);
    }
    return new FileInputStream(f);
  }

  private static boolean matches(Properties item, String[] words, boolean advanced) {
    for (String word : words) {
      int colon = word.indexOf(':');
      boolean found = false;
      for (String name : item.stringPropertyNames()) {
        String value = item.getProperty(name).toLowerCase(Locale.ROOT);
        if (advanced && colon > 0) {
          found = name.equalsIgnoreCase(word.substring(0, colon)) && value.contains(word.substring(colon + 1));
        } else {
          found = value.contains(word);
        }
        if (found) {
          break;
        }
      }
      if (!found) {
        return false;
      }
    }
    return true;
  }
}

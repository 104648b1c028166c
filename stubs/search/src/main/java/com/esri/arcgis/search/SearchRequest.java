// Stand-in for the search library: a search or thumbnail request over a search service's index
// folder, made from the request's parameters.
package com.esri.arcgis.search;

import java.util.Map;

/**
 * Parameters (names in any case): {@code request} = Search (the default), AdvancedSearch or
 * GetThumbnail, any other value is an operation not supported; {@code f} = xml (the default) or html;
 * {@code text} = the query of a search; {@code id} = the item whose thumbnail GetThumbnail returns.
 */
public class SearchRequest {
  public enum OperationType { Search, AdvancedSearch, GetThumbnail }

  public enum OutputFormat { XML, HTML }

  private OperationType operationType;
  private OutputFormat outputFormat = OutputFormat.XML;
  private String text = "";
  private String id;
  private String indexFolder;
  private String thumbnailFolder;

  public static SearchRequest createSearchRequest(Map<String, String[]> params) {
    SearchRequest sr = new SearchRequest();
    String request = param(params, "request");
    if (request == null) {
      sr.operationType = OperationType.Search;
    } else {
      for (OperationType t : OperationType.values()) {
        if (t.name().equalsIgnoreCase(request)) {
          sr.operationType = t;
        }
      }
    }
    if ("html".equalsIgnoreCase(param(params, "f"))) {
      sr.outputFormat = OutputFormat.HTML;
    }
    String text = param(params, "text");
    if (text != null) {
      sr.text = text;
    }
    sr.id = param(params, "id");
    return sr;
  }

  /** The operation asked for, or null when it is not one of the supported ones. */
  public OperationType getOperationType() {
    return operationType;
  }

  public OutputFormat getOutputFormat() {
    return outputFormat;
  }

  /** The folder of the service's items, one properties file per item. */
  public void setIndexFolder(String indexFolder) {
    this.indexFolder = indexFolder;
  }

  /** The folder of the items' thumbnails, {@code <id>.jpg}. */
  public void setThumbnailFolder(String thumbnailFolder) {
    this.thumbnailFolder = thumbnailFolder;
  }

  String getText() {
    return text;
  }

  String getId() {
    return id;
  }

  String getIndexFolder() {
    return indexFolder;
  }

  String getThumbnailFolder() {
    return thumbnailFolder;
  }

  private static String param(Map<String, String[]> params, String name) {
    for (Map.Entry<String, String[]> e : params.entrySet()) {
      if (name.equalsIgnoreCase(e.getKey()) && e.getValue() != null && e.getValue().length > 0) {
        return e.getValue()[0];
      }
    }
    return null;
  }
}

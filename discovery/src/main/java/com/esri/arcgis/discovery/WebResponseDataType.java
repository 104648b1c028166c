package com.esri.arcgis.discovery;

/**
 * What the bytes of a {@link WebResponse} are: the answer itself, or the path of a file on the
 * server whose contents are the answer.
 */
public enum WebResponseDataType {
  esriWRDTPayload,
  /**
   * The response bytes then hold a file path, not the content.
   */
  esriWRDTFileToReturn
}

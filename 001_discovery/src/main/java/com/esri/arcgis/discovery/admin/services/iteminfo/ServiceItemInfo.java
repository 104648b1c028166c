package com.esri.arcgis.discovery.admin.services.iteminfo;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.StreamUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * The item information of a service, the JSON that describes it to catalogs
 * ({@code {"title":..,"tags":[..],..}}), with its thumbnail image.
 */
public class ServiceItemInfo {
  private final JSONObject itemInfo;
  private byte[] thumbnail;

  /** @throws org.json.JSONException for text that is not a JSON object */
  public ServiceItemInfo(String json) {
    this.itemInfo = new JSONObject(json);
  }

  /** Reads the thumbnail image from the stream, to its end. */
  public void setThumbnailData(InputStream in) throws IOException {
    this.thumbnail = StreamUtil.readBytesFromStream(in);
  }
}

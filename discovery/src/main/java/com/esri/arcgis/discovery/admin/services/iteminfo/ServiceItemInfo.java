package com.esri.arcgis.discovery.admin.services.iteminfo;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.StreamUtil;

import java.io.File;
import java.io.FileInputStream;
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

  /** The thumbnail image, or null when none was given. */
  public byte[] getThumbnailData() {
    return thumbnail;
  }

  public JSONObject toJSON() {
    // Parses a new object from the text, so changes to the result never reach this item
    // information.
    return new JSONObject(itemInfo.toString());
  }

  /** A file uploaded to a service's item information, open for reading. */
  public static class UploadContent {
    private final File file;
    private InputStream content;

    public UploadContent(File file) {
      this.file = file;
    }

    public String getFilename() {
      return file.getName();
    }

    public long length() {
      return file.length();
    }

    /** Opens the file; {@link #close()} closes it. */
    public InputStream getContent() throws IOException {
      // Each call opens a new stream and keeps only that one, so close() closes only the stream
      // opened last.
      content = new FileInputStream(file);
      return content;
    }

    public void close() throws IOException {
      if (content != null) {
        content.close();
      }
    }
  }
}

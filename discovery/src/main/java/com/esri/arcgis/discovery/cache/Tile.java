package com.esri.arcgis.discovery.cache;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One tile read from a cache: a stream over the tile's bytes (a tile file, or a region of a bundle)
 * with its length, content type and last-modified time. Closing the tile closes the file under it.
 */
public class Tile extends InputStream {
  private final InputStream in;
  private final long contentLength;
  private final long lastModified;
  private final String contentType;
  private long remaining;

  /**
   * @param in positioned at the tile's first byte
   * @param contentLength the tile's length in bytes; reading stops there
   * @param lastModified the time of the file holding the tile, in ms
   */
  Tile(InputStream in, long contentLength, long lastModified) throws IOException {
    this.in = new BufferedInputStream(in);
    this.contentLength = contentLength;
    this.lastModified = lastModified;
    this.remaining = contentLength;
    // The mark lets the first bytes be peeked and then given back, so the caller still reads them.
    // A limit of 4 covers the most that is peeked.
    this.in.mark(4);
    // At most contentLength bytes are peeked, so a tile shorter than 4 bytes does not read into
    // the next tile of a bundle.
    byte[] head = this.in.readNBytes((int) Math.min(4, contentLength));
    this.in.reset();
    this.contentType = sniffContentType(head);
  }

  public long getContentLength() {
    return contentLength;
  }

  /** image/png or image/jpeg from the tile's first bytes, else application/octet-stream (e.g. LERC). */
  public String getContentType() {
    return contentType;
  }

  public long getLastModifiedDateTime() {
    return lastModified;
  }

  @Override
  public int read() throws IOException {
    if (remaining <= 0) {
      return -1;
    }
    int b = in.read();
    if (b >= 0) {
      remaining--;
    }
    return b;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    if (len == 0) {
      return 0;
    }
    if (remaining <= 0) {
      return -1;
    }
    // Reading stops at contentLength, even though the stream under it goes on into the rest of the
    // bundle.
    int n = in.read(b, off, (int) Math.min(len, remaining));
    if (n > 0) {
      remaining -= n;
    }
    return n;
  }

  @Override
  public void close() throws IOException {
    in.close();
  }

  private static String sniffContentType(byte[] head) {
    // A PNG starts with 0x89 'P' 'N' 'G'; a JPEG starts with 0xFF 0xD8.
    if (head.length >= 4 && (head[0] & 0xff) == 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G') {
      return "image/png";
    }
    if (head.length >= 2 && (head[0] & 0xff) == 0xff && (head[1] & 0xff) == 0xd8) {
      return "image/jpeg";
    }
    return "application/octet-stream";
  }
}

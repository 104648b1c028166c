package com.esri.arcgis.discovery.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads an exploded cache: one file per tile, {@code R<row>/C<col>.<ext>} in the level folder, row and
 * column in 8 hex digits (lower case, else upper case).
 */
public class ExplodedTileReader extends TileReader {

  /** A globe cache in dir; its tiles are png or jpg and are sent with no client caching. */
  public ExplodedTileReader(String dir) {
    super(dir, null, null, "max-age=0,must-revalidate");
  }

  public ExplodedTileReader(String dir, String mapName, String imageFormat, String cacheHeader) {
    super(dir, mapName, imageFormat, cacheHeader);
  }

  @Override
  protected Tile readTile(File levelDir, int row, int col) throws IOException {
    for (String ext : extensions()) {
      // Row 26, column 255 is looked for as R0000001a/C000000ff.png, then R0000001A/C000000FF.png.
      // Both cases of one extension are tried before the next extension.
      File f = new File(levelDir, String.format("R%08x/C%08x.%s", row, col, ext));
      if (!f.isFile()) {
        f = new File(levelDir, String.format("R%08X/C%08X.%s", row, col, ext));
      }
      if (f.isFile()) {
        // The stream belongs to the returned Tile, which closes it.
        return new Tile(new FileInputStream(f), f.length(), f.lastModified());
      }
    }
    return null;
  }
}

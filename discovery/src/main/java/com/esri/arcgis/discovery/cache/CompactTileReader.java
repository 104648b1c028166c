package com.esri.arcgis.discovery.cache;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;

/**
 * Reads a compact cache: tiles in bundles of 128 x 128 tiles, {@code R<rrrr>C<cccc>.bundle} in the level
 * folder (row and column of the bundle's first tile in 4 hex digits), each with an index file of the
 * same name ending in {@code .bundlx}. The index is a 16-byte header, then one 5-byte little-endian
 * offset into the bundle per tile, column by column (entry 128 * column + row, both counted from the
 * bundle's first tile), then a 16-byte footer. At the offset the bundle holds the tile's length (4 bytes,
 * little-endian) and then its bytes; a length of 0 means no tile.
 */
public class CompactTileReader extends TileReader {
  private static final int INDEX_HEADER = 16;
  private static final int INDEX_ENTRY = 5;

  public CompactTileReader(String dir, String mapName, String imageFormat, String cacheHeader) {
    super(dir, mapName, imageFormat, cacheHeader);
  }

  @Override
  protected Tile readTile(File levelDir, int row, int col) throws IOException {
    File bundle = bundleFile(levelDir, row, col, "bundle");
    File index = bundleFile(levelDir, row, col, "bundlx");
    if (bundle == null || index == null) {
      return null;
    }
    // Row 130, column 5 lies in bundle R0080C0000 at entry 128 * 5 + 2 = 642. Its index entry is
    // read at 16 + 5 * 642 = 3226.
    int entry = SUPER_TILE_SIZE * (col - firstOfSuperTile(col)) + (row - firstOfSuperTile(row));
    byte[] b = new byte[INDEX_ENTRY];
    RandomAccessFile indexFile = new RandomAccessFile(index, "r");
    try {
      indexFile.seek(INDEX_HEADER + (long) INDEX_ENTRY * entry);
      indexFile.readFully(b);
    } finally {
      release(indexFile);
    }
    long offset = 0;
    // The bytes are taken from last to first, so b[0] ends up as the lowest byte of the 40-bit
    // little-endian offset.
    for (int i = INDEX_ENTRY - 1; i >= 0; i--) {
      offset = (offset << 8) | (b[i] & 0xff);
    }

    RandomAccessFile bundleFile = new RandomAccessFile(bundle, "r");
    try {
      bundleFile.seek(offset);
      // readInt is big-endian, hence the reversal. The mask keeps a length of 2^31 or more
      // positive.
      long length = Integer.reverseBytes(bundleFile.readInt()) & 0xffffffffL;
      if (length == 0) {
        release(bundleFile);
        return null;
      }
      // The Tile takes over the open bundle file, positioned just after the length, and closes it
      // when closed. It is closed here only on failure.
      return new Tile(Channels.newInputStream(bundleFile.getChannel()), length, bundle.lastModified());
    } catch (IOException | RuntimeException e) {
      bundleFile.close();
      throw e;
    }
  }
}

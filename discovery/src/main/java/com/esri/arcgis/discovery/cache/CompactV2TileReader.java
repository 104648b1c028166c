package com.esri.arcgis.discovery.cache;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;

/**
 * Reads a compact cache of the second version: tiles in bundles of 128 x 128 tiles,
 * {@code R<rrrr>C<cccc>.bundle} in the level folder (row and column of the bundle's first tile in 4 hex
 * digits), with the index inside the bundle: after a 64-byte header, one 8-byte little-endian entry per
 * tile, row by row (entry 128 * row + column, both counted from the bundle's first tile). An entry holds
 * the tile's offset in the bundle in its low 40 bits and the tile's size in its high 24 bits; the tile's
 * bytes start at the offset, and a size of 0 means no tile.
 */
public class CompactV2TileReader extends TileReader {
  private static final int HEADER = 64;
  private static final int INDEX_ENTRY = 8;

  public CompactV2TileReader(String dir, String mapName, String imageFormat, String cacheHeader) {
    super(dir, mapName, imageFormat, cacheHeader);
  }

  @Override
  protected Tile readTile(File levelDir, int row, int col) throws IOException {
    File bundle = bundleFile(levelDir, row, col, "bundle");
    if (bundle == null) {
      return null;
    }
    // Entries are row by row, unlike the first version. Row 130, column 5 gives entry 128 * 2 + 5
    // = 261, read at 64 + 8 * 261 = 2152.
    int entry = SUPER_TILE_SIZE * (row - firstOfSuperTile(row)) + (col - firstOfSuperTile(col));
    RandomAccessFile bundleFile = new RandomAccessFile(bundle, "r");
    try {
      bundleFile.seek(HEADER + (long) INDEX_ENTRY * entry);
      // An entry of 0x0004000000001000 gives a size of 0x400 (1024 bytes) at offset 0x1000 (4096).
      long value = Long.reverseBytes(bundleFile.readLong());
      long offset = value & 0xffffffffffL;
      long size = value >>> 40;
      if (size == 0) {
        release(bundleFile);
        return null;
      }
      bundleFile.seek(offset);
      // As in the first version, the Tile owns the open bundle file from here on.
      return new Tile(Channels.newInputStream(bundleFile.getChannel()), size, bundle.lastModified());
    } catch (IOException | RuntimeException e) {
      bundleFile.close();
      throw e;
    }
  }
}

/*
 * Tests that the exploded, compact and compact V2 tile readers each find the tile at level 2, row
 * 130, column 260 only where their format puts it. Each test writes one tile into a temporary
 * cache laid out in that format and checks it through assertFoundOnlyAtItsPlace.
 */
package com.esri.arcgis.discovery.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Where each storage format finds the tile at row 130, column 260 of level 2: in the bundle of rows
 * 128.. and columns 256.., and not at the transposed place (row 132, column 258).
 */
public class TileReaderTest {
  static final byte[] TILE = "\u0089PNG tile".getBytes(StandardCharsets.ISO_8859_1);

  @Test
  public void explodedFolderPerRowFilePerColumnInHex() throws Exception {
    File dir = Files.createTempDirectory("exploded").toFile();
    // Row 130 is 0x82 and column 260 is 0x104, each written as eight hex digits after R and C.
    put(new File(dir, "Layers/_alllayers/L02/R00000082/C00000104.png"), TILE);
    assertFoundOnlyAtItsPlace(new ExplodedTileReader(dir.getPath(), "Layers", "png", "max-age=0"));
  }

  @Test
  public void compactIndexIsColumnMajorWithFiveByteOffsets() throws Exception {
    File dir = Files.createTempDirectory("compact").toFile();
    File level = new File(dir, "Layers/_alllayers/L02");
    ByteBuffer bundle = ByteBuffer.allocate(60 + 4 + TILE.length).order(ByteOrder.LITTLE_ENDIAN);
    bundle.position(60);
    bundle.putInt(TILE.length).put(TILE);
    // Bundle R0080C0100 starts at row 128 and column 256, so the tile sits at row 2, column 4
    // within it. Column-major order gives entry 4*128+2 = 514 after a 16-byte header, five bytes
    // per entry. That entry holds offset 60, where a 4-byte length precedes the tile.
    ByteBuffer index = ByteBuffer.allocate(16 + 5 * 128 * 128 + 16).order(ByteOrder.LITTLE_ENDIAN);
    index.putInt(16 + 5 * (128 * 4 + 2), 60);
    put(new File(level, "R0080C0100.bundle"), bundle.array());
    put(new File(level, "R0080C0100.bundlx"), index.array());
    assertFoundOnlyAtItsPlace(new CompactTileReader(dir.getPath(), "Layers", "png", "max-age=0"));
  }

  @Test
  public void compactV2IndexIsRowMajorWithOffsetAndSize() throws Exception {
    File dir = Files.createTempDirectory("compactv2").toFile();
    // Row-major order gives entry 2*128+4 = 260 after a 64-byte header, eight bytes per entry. The
    // low 40 bits hold the tile's offset past the index, and the bits above hold its size.
    int offset = 64 + 8 * 128 * 128;
    ByteBuffer bundle = ByteBuffer.allocate(offset + TILE.length).order(ByteOrder.LITTLE_ENDIAN);
    bundle.putLong(64 + 8 * (128 * 2 + 4), offset | ((long) TILE.length << 40));
    bundle.position(offset);
    bundle.put(TILE);
    put(new File(dir, "Layers/_alllayers/L02/R0080C0100.bundle"), bundle.array());
    assertFoundOnlyAtItsPlace(new CompactV2TileReader(dir.getPath(), "Layers", "png", "max-age=0"));
  }

  static void assertFoundOnlyAtItsPlace(TileReader reader) throws Exception {
    try (Tile tile = reader.readMapTile("_alllayers", 2, 130, 260)) {
      assertArrayEquals(TILE, tile.readAllBytes());
    }
    // The transposed place maps to a different, empty entry or file; row 2, column 4 falls in
    // bundle R0000C0000, which does not exist.
    assertNull(reader.readMapTile("_alllayers", 2, 132, 258));
    assertNull(reader.readMapTile("_alllayers", 2, 2, 4));
  }

  static void put(File file, byte[] bytes) throws Exception {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), bytes);
  }
}

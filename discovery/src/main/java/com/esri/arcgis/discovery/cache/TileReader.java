package com.esri.arcgis.discovery.cache;

import com.esri.arcgis.discovery.util.StreamCloser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Reads tiles from one service's cache folder. A map tile of a level lives in the level folder
 * {@code <dir>/<mapName>/<layer>/L<level, 2 digits>} (no mapName segment when the map name is empty),
 * a globe tile in {@code <dir>/<layer>/F<face>/L<level, 2 digits>}; each storage format lays out the
 * tiles inside the level folder its own way. Tiles are grouped in super tiles of 128 x 128 tiles
 * (the bundles of the compact formats); on-demand caching locks one by writing the file
 * {@code R<rrrr>C<cccc>.lock} (row and column of its first tile in 4 lower-case hex digits) in the level
 * folder. A missing tile reads as null.
 */
public abstract class TileReader {
  /** Rows and columns of tiles in a super tile (and in a bundle). */
  protected static final int SUPER_TILE_SIZE = 128;

  private final String dir;
  private final String mapName;
  private final String imageFormat;
  private final String cacheHeader;
  /**
   * Tiles are 256 x 256 until set. Changing either size drops the cached blank tile, so the next
   * one is made in the new size.
   */
  private int tileRows = 256;
  private int tileCols = 256;
  private StreamCloser streamCloser;
  private byte[] blankTile;

  /**
   * @param dir the service's cache folder
   * @param mapName the map (data frame) folder under it, or null or empty for none
   * @param imageFormat the tiles' file extension: "png", "jpg", "lerc", "mixed" (png or jpg), or null
   *     when unknown
   * @param cacheHeader the Cache-Control value for tiles of this cache
   */
  protected TileReader(String dir, String mapName, String imageFormat, String cacheHeader) {
    this.dir = dir;
    this.mapName = mapName;
    this.imageFormat = imageFormat;
    this.cacheHeader = cacheHeader;
  }

  /** Reads the tile at row and column from the level folder, or null when it is not there. */
  protected abstract Tile readTile(File levelDir, int row, int col) throws IOException;

  public String getCacheHeader() {
    return cacheHeader;
  }

  /** The single image format of the tiles, or null when there is none (unknown or mixed). */
  public String getImageFormat() {
    // "mixed" has no single format and gives null, while extensions() still tries png and then
    // jpg.
    return "mixed".equals(imageFormat) ? null : imageFormat;
  }

  public void setTileRows(int tileRows) {
    this.tileRows = tileRows;
    clearBlankTile();
  }

  public void setTileCols(int tileCols) {
    this.tileCols = tileCols;
    clearBlankTile();
  }

  /** The closer that closes the cache files this reader opens and lets go of (e.g. index files). */
  public void setStreamCloser(StreamCloser streamCloser) {
    this.streamCloser = streamCloser;
  }

  public Tile readMapTile(String layer, int level, int row, int col) throws IOException {
    return readTile(mapLevelDir(layer, level), row, col);
  }

  public Tile readGlobeTile(String layer, int face, int level, int row, int col) throws IOException {
    return readTile(globeLevelDir(layer, face, level), row, col);
  }

  /**
   * A blank (fully transparent) PNG of the tile size, for a tile missing from a level that is in the
   * cache; null when the level folder is not there or the cache holds LERC data, not images.
   */
  public Tile readBlankMissingMapTile(String layer, int level, int row, int col) throws IOException {
    return blankTile(mapLevelDir(layer, level));
  }

  /** As {@link #readBlankMissingMapTile}, for a globe tile. */
  public Tile readBlankMissingGlobeTile(String layer, int face, int level, int row, int col) throws IOException {
    return blankTile(globeLevelDir(layer, face, level));
  }

  /** True while the lock file of the super tile holding the map tile is there. */
  public boolean isSuperTileLocked(String layer, int level, int row, int col) {
    File levelDir = mapLevelDir(layer, level);
    // Only the lock file's presence is checked, and only for map tiles.
    return new File(levelDir, superTileName(row, col, "lock")).exists();
  }

  /** The tile file extensions to look for, in order. */
  protected String[] extensions() {
    if (imageFormat == null || "mixed".equals(imageFormat)) {
      return new String[] {"png", "jpg"};
    }
    return new String[] {imageFormat};
  }

  /**
   * The file of the super tile (bundle) holding row and column with the given extension, named
   * {@code R<rrrr>C<cccc>.<ext>} in lower-case hex, else in upper-case hex; null when neither is there.
   */
  protected File bundleFile(File levelDir, int row, int col, String ext) {
    File f = new File(levelDir, superTileName(row, col, ext));
    if (f.isFile()) {
      return f;
    }
    // The two case forms differ only for hex letters: column 3000 is in the super tile starting at
    // 2944, so it is tried as C0b80 and then as C0B80.
    f = new File(levelDir, String.format("R%04XC%04X.%s", firstOfSuperTile(row), firstOfSuperTile(col), ext));
    return f.isFile() ? f : null;
  }

  /** Closes a cache file through the stream closer when one is set, else at once. */
  protected void release(Closeable stream) throws IOException {
    // A Tile never receives a file released here; a file handed to a Tile is closed by the Tile.
    if (streamCloser != null) {
      streamCloser.close(stream);
    } else {
      stream.close();
    }
  }

  /** The row (or column) of the first tile of the super tile holding row (or column) i. */
  protected static int firstOfSuperTile(int i) {
    // This rounds down to a multiple of 128 by clearing the low 7 bits: 300 gives 256 and 127
    // gives 0.
    return i & ~(SUPER_TILE_SIZE - 1);
  }

  private static String superTileName(int row, int col, String ext) {
    return String.format("R%04xC%04x.%s", firstOfSuperTile(row), firstOfSuperTile(col), ext);
  }

  private File mapLevelDir(String layer, int level) {
    File base = new File(dir);
    // An empty map name adds no segment, giving <dir>/<layer>/L03.
    if (mapName != null && mapName.length() > 0) {
      base = new File(base, mapName);
    }
    return new File(new File(base, layer), levelName(level));
  }

  private File globeLevelDir(String layer, int face, int level) {
    return new File(new File(new File(dir, layer), "F" + face), levelName(level));
  }

  private static String levelName(int level) {
    // Level 5 gives "L05" and level 12 gives "L12"; a level above 99 gets three digits.
    return String.format("L%02d", level);
  }

  private Tile blankTile(File levelDir) throws IOException {
    // A missing level folder or a LERC cache gives null rather than a blank image.
    if (!levelDir.isDirectory() || "lerc".equals(imageFormat)) {
      return null;
    }
    byte[] b = blankTileBytes();
    // Each call makes a new Tile over the shared bytes, which the Tile only reads. The time given
    // is that of the level folder.
    return new Tile(new ByteArrayInputStream(b), b.length, levelDir.lastModified());
  }

  /**
   * This method and clearBlankTile are synchronized together, so a clear that arrives during a
   * build waits and then drops the old-size image.
   */
  private synchronized byte[] blankTileBytes() throws IOException {
    if (blankTile == null) {
      // A new TYPE_INT_ARGB image is all zero, that is, fully transparent. Its width is tileCols
      // and its height tileRows.
      BufferedImage image = new BufferedImage(tileCols, tileRows, BufferedImage.TYPE_INT_ARGB);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(image, "png", out);
      blankTile = out.toByteArray();
    }
    return blankTile;
  }

  private synchronized void clearBlankTile() {
    blankTile = null;
  }
}

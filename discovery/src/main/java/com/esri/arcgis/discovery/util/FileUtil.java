package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileUtil {

  /** Opens a file at the given path or, when there is none, a resource relative to the class. */
  public static InputStream getFileResourceAsStream(Class<?> clazz, String name) throws IOException {
    // A path naming an existing file wins over a resource of the same name. A folder does not
    // count, since isFile is false for it.
    File file = new File(name);
    if (file.isFile()) {
      return new FileInputStream(file);
    }
    // This is null when the class finds no such resource.
    return clazz.getResourceAsStream(name);
  }

  public static String readFileAsString(String path) throws IOException {
    return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
  }

  /**
   * Children go first, because a folder must be empty before it can be deleted. A path that does
   * not exist is no error.
   */
  public static void deleteDir(String path) throws IOException {
    File dir = new File(path);
    File[] children = dir.listFiles();
    if (children != null) {
      for (File child : children) {
        if (child.isDirectory()) {
          deleteDir(child.getPath());
        } else if (!child.delete()) {
          throw new IOException(child.getPath());
        }
      }
    }
    // Checking exists first means a path that is already gone does not throw.
    if (dir.exists() && !dir.delete()) {
      throw new IOException(path);
    }
  }

  /** Copies the rest of the input to the output, then closes the input; the output stays open. */
  public static void copy(InputStream in, OutputStream out) throws IOException {
    // The input is closed even when the transfer fails.
    try (InputStream source = in) {
      source.transferTo(out);
    }
  }

  /** The extension of the file's name without the dot; empty when the name has none. */
  public static String getFileExtension(String path) {
    // Only the last part of the path counts, so a dot in a parent folder is ignored: "a.d/readme"
    // gives "".
    String name = new File(path).getName();
    int dot = name.lastIndexOf('.');
    // The last dot wins, so "a.tar.gz" gives "gz". A leading dot counts too, so ".profile" gives
    // "profile".
    return dot < 0 ? "" : name.substring(dot + 1);
  }

  /**
   * A folder's entry by name: the exact name first, else one differing only in case; null when there
   * is none. Only real entries match, so a name cannot lead out of the folder.
   */
  public static File findChild(File dir, String name) {
    File[] children = dir.listFiles();
    File found = null;
    for (int i = 0; children != null && i < children.length; i++) {
      if (children[i].getName().equals(name)) {
        return children[i];
      }
      // The first case-insensitive match is kept, but an exact match further on still wins.
      if (found == null && children[i].getName().equalsIgnoreCase(name)) {
        found = children[i];
      }
    }
    return found;
  }

  /** The entries of a folder in the order of their names; none when there is no such folder. */
  public static List<File> listSorted(File dir) {
    File[] children = dir.listFiles();
    if (children == null) {
      return new ArrayList<File>();
    }
    // File order compares the paths, and whether case matters depends on the platform. The
    // returned list is fixed-size, unlike the empty one above.
    Arrays.sort(children);
    return Arrays.asList(children);
  }

  /** The files of a folder whose names match a glob pattern such as {@code *.log}. */
  public static List<File> findFiles(File dir, String pattern) {
    PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + pattern);
    List<File> found = new ArrayList<File>();
    File[] children = dir.listFiles();
    if (children != null) {
      for (File child : children) {
        // The glob sees only the entry's name. Folders whose names match are included, and
        // subfolders are not searched.
        if (matcher.matches(Paths.get(child.getName()))) {
          found.add(child);
        }
      }
    }
    return found;
  }
}

// Stand-in for the 7-Zip extractor: extracts the named files of a .7z archive through commons-compress.
package SevenZip;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

public class J7zip {
  /**
   * Extracts files of an archive: {@code <command> <archive> <folder> <file>...}. Each named file
   * (its path in the archive, with '/' or '\' between the parts) is written under the folder at
   * that path; a name the archive lacks is left out. Only extraction is done, so the command is
   * not looked at.
   *
   * @throws IOException when the archive cannot be read or a file cannot be written
   */
  public static void main(String[] args) throws IOException {
    File folder = new File(args[2]);
    try (SevenZFile archive = SevenZFile.builder().setFile(new File(args[1])).get()) {
      for (SevenZArchiveEntry entry : archive.getEntries()) {
        for (int i = 3; i < args.length; i++) {
          if (!entry.isDirectory() && entry.getName().replace('\\', '/').equals(args[i].replace('\\', '/'))) {
            File target = new File(folder, args[i]);
            Files.createDirectories(target.getParentFile().toPath());
            try (InputStream in = archive.getInputStream(entry)) {
              Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
          }
        }
      }
    }
  }
}

package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ProcessUtil {
  /**
   * Ends the process named by each pid file of the folder, and its children through the pkill
   * command at the given path where there is one, then deletes the pid file.
   */
  public static void killProcessesFromPidFiles(String pidsDir, String pkillPath) throws Exception {
    File[] pidFiles = new File(pidsDir).listFiles();
    if (pidFiles == null) {
      return;
    }
    for (File pidFile : pidFiles) {
      // A file that is not a readable number throws and ends the loop, leaving the later pid files
      // in place.
      long pid = Long.parseLong(FileUtil.readFileAsString(pidFile.getPath()).trim());
      // Children go first, while their parent still lives; pkill -P finds processes by their
      // parent pid.
      if (new File(pkillPath).canExecute()) {
        new ProcessBuilder(pkillPath, "-P", String.valueOf(pid)).inheritIO().start().waitFor();
      }
      // This asks for normal termination without waiting. A pid with no live process is skipped.
      ProcessHandle.of(pid).ifPresent(ProcessHandle::destroy);
      pidFile.delete();
    }
  }

  /**
   * Writes this process's pid to {@code <name>.pid} in the folder, where the node agent finds it
   * when it ends the processes of the machine ({@link #killProcessesFromPidFiles}).
   *
   * @param name the file's name without extension; null for the pid itself
   */
  public static void writePidFile(String name, String pidsDir) throws IOException {
    String pid = String.valueOf(ProcessHandle.current().pid());
    // With a null name, pid 4711 gives "4711.pid".
    File pidFile = new File(pidsDir, (name == null ? pid : name) + ".pid");
    Files.write(pidFile.toPath(), pid.getBytes(StandardCharsets.UTF_8));
  }
}

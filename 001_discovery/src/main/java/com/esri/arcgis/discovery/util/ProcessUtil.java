package com.esri.arcgis.discovery.util;

import java.io.File;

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
      long pid = Long.parseLong(FileUtil.readFileAsString(pidFile.getPath()).trim());
      if (new File(pkillPath).canExecute()) {
        new ProcessBuilder(pkillPath, "-P", String.valueOf(pid)).inheritIO().start().waitFor();
      }
      ProcessHandle.of(pid).ifPresent(ProcessHandle::destroy);
      pidFile.delete();
    }
  }
}

/*
 * Runs Main in a child JVM with the test's classpath, an empty temp directory as arcgis.home, and
 * the unknown verb "frobnicate". It checks that the usage line comes out and the process exits 2.
 */
package com.esri.arcgis.discovery.nodeagent.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** Main as a user starts it, in a process of its own. */
public class MainTest {
  @Test
  public void anUnknownVerbPrintsTheUsageAndExits2BeforeReadingAnything() throws Exception {
    File home = Files.createTempDirectory("nodeagent-main").toFile();
    Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-Darcgis.home=" + home, "-cp", System.getProperty("java.class.path"), Main.class.getName(), "frobnicate")
        .redirectErrorStream(true).start();
    // Reads the output fully before waitFor, so the child is never stuck on a full pipe.
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(2, process.waitFor());
    assertTrue(output, output.startsWith("usage: Main start|install"));
  }
}

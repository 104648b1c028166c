/*
 * Writes timestamped startup messages to standard output, and on error also writes a timestamped
 * stack trace to standard error, using a shared date format built from a stored pattern.
 */
package com.esri.arcgis.discovery.nodeagent.impl;

import java.text.SimpleDateFormat;

public class StartupLogger
{
  private static String pattern;
  private static SimpleDateFormat formatter;
  private static final String prefix;

  public static void sysout(String message)
  {
    System.out.println(timestamp() + "" + message);
  }

  private static String timestamp() {
    // SimpleDateFormat keeps mutable state, so concurrent callers must format under a lock on the
    // one shared instance.
    synchronized (formatter) {
      return formatter.format(Long.valueOf(System.currentTimeMillis())); } }

  /**
   * The prefixed message goes to standard output and the trace to standard error; a null throwable
   * throws only after the message is printed.
   */
  public static void error(String message, Throwable t) { sysout(prefix + message);
    System.err.print(timestamp() + "");
    t.printStackTrace(System.err);
  }

  static {
    prefix = unmask("");
    pattern = unmask("");
    // The pattern must be unmasked before the formatter is built, which is why the assignments
    // come in this order in the static block.
    formatter = new SimpleDateFormat(pattern);
  }

  // Strings are stored XOR-masked with a repeating five-value key;
  // a single-character string carries one extra mask.
  private static String unmask(String masked) {
    char[] chars = masked.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x5b;
    }
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 10;
        break;
      case 1:
        key = 87;
        break;
      case 2:
        key = 122;
        break;
      case 3:
        key = 124;
        break;
      default:
        key = 91;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}

package com.esri.arcgis.discovery.util;

import java.util.regex.Pattern;

/**
 * Takes HTML markup out of a request value, so that it cannot be echoed into a page: comments and
 * tags are removed, and a '&lt;' that would still open one is escaped. The rest of the text, quotes
 * included (values are often JSON), stays as it is.
 */
public class HTMLInputFilter {
  /**
   * An unclosed comment runs to the end of the text and is removed whole.
   */
  private static final Pattern COMMENT = Pattern.compile("<!--.*?(-->|$)", Pattern.DOTALL);
  private static final Pattern TAG = Pattern.compile("<\\s*[/!?]?\\s*[A-Za-z][^<>]*>");
  private static final Pattern TAG_START = Pattern.compile("<(?=\\s*[/!?A-Za-z])");

  public String filter(String input) {
    if (input == null) {
      return null;
    }
    String text = COMMENT.matcher(input).replaceAll("");
    String previous;
    // This repeats until nothing changes, because removing one tag can join the pieces of another:
    // "<scr<b>ipt>" becomes "<script>".
    do {
      previous = text;
      text = TAG.matcher(text).replaceAll("");
    } while (!text.equals(previous));
    // Only a '<' that could still open a tag is escaped; "a < b" stays.
    return TAG_START.matcher(text).replaceAll("&lt;");
  }
}

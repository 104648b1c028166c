package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * HTTP calls to the admin API of another server of the site.
 */
public class HttpUtil {
  private static final int DEFAULT_TIMEOUT_MILLIS = 30000;

  /**
   * Whether the URL answers a GET with a status below 500; false when it cannot be reached or
   * answers with a server error.
   */
  public static boolean isURLAlive(String url) {
    try {
      // This uses the 30-second default for both connecting and reading, so an unanswering host
      // can hold the caller up to about a minute.
      HttpURLConnection conn = open(url, null, null);
      try {
        int code = conn.getResponseCode();
        // getResponseCode gives -1 for a reply that is not valid HTTP; that counts as not alive,
        // as do 5xx statuses.
        return code > 0 && code < 500;
      } finally {
        conn.disconnect();
      }
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * POSTs the properties to the URL as a form (UTF-8) and reads the answer, of any status, as a JSON
   * object.
   *
   * @param headers request headers to send as well; null for none
   * @param timeoutMillis connect and read timeout; null for 30 seconds
   * @return the answer, null when it is not a JSON object
   * @throws IOException when the URL cannot be reached
   */
  public static JSONObject postPropsToURL(String url, Map<String, String> props, Map<String, String> headers,
      Integer timeoutMillis) throws IOException {
    StringBuilder form = new StringBuilder();
    if (props != null) {
      for (Map.Entry<String, String> prop : props.entrySet()) {
        // Keys and values are URL-encoded in UTF-8: {"f":"json","q":"a b"} gives "f=json&q=a+b". A
        // null value is sent as "key=". The order is the map's iteration order.
        if (form.length() > 0) {
          form.append('&');
        }
        form.append(URLEncoder.encode(prop.getKey(), StandardCharsets.UTF_8.name())).append('=');
        if (prop.getValue() != null) {
          form.append(URLEncoder.encode(prop.getValue(), StandardCharsets.UTF_8.name()));
        }
      }
    }
    byte[] body = form.toString().getBytes(StandardCharsets.UTF_8);

    HttpURLConnection conn = open(url, headers, timeoutMillis);
    try {
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
      // The body's length is known beforehand, so it is sent with a fixed Content-Length, neither
      // buffered nor chunked.
      conn.setFixedLengthStreamingMode(body.length);
      try (OutputStream out = conn.getOutputStream()) {
        out.write(body);
      }
      int code = conn.getResponseCode();
      // getInputStream throws for an error status, so its body is read from the error stream,
      // which is null when the server sent none.
      InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
      if (in == null) {
        return null;
      }
      String answer;
      try (InputStream answerStream = in) {
        answer = new String(answerStream.readAllBytes(), StandardCharsets.UTF_8).trim();
      }
      try {
        // An answer that does not parse, such as an HTML error page, gives null rather than an
        // exception.
        return new JSONObject(answer);
      } catch (RuntimeException notJson) {
        return null;
      }
    } finally {
      conn.disconnect();
    }
  }

  private static HttpURLConnection open(String url, Map<String, String> headers, Integer timeoutMillis)
      throws IOException {
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    int timeout = timeoutMillis == null ? DEFAULT_TIMEOUT_MILLIS : timeoutMillis;
    conn.setConnectTimeout(timeout);
    conn.setReadTimeout(timeout);
    // HttpURLConnection does not follow a redirect that switches between http and https.
    conn.setInstanceFollowRedirects(true);
    if (headers != null) {
      for (Map.Entry<String, String> header : headers.entrySet()) {
        conn.setRequestProperty(header.getKey(), header.getValue());
      }
    }
    return conn;
  }
}

package com.esri.arcgis.discovery.security.manager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Passes a service's output straight on to the client while the service is still working, instead
 * of as the service call's return value.
 * <ul>
 *   <li>A client asks for it with the request parameter {@code stream=true} (a stream request). The
 *   handler registers the client's response under the server request's ID
 *   ({@link #writeToResponse}) and calls the service with the environment property stream=true.</li>
 *   <li>The service sends its output as one HTTP request to the same service URL with the header
 *   {@code X-Stream-Response-ID: <request ID>} (a stream response), its body the output and its
 *   Content-Type the output's. The handler copies it into the registered response
 *   ({@link #readFromRequest}) and answers the service with an empty 200.</li>
 *   <li>When the service call returns, {@link #awaitIfMergeInProgress} unregisters the ID, waits for
 *   a copy under way, and tells whether the output went out that way.</li>
 * </ul>
 * A registration whose service call throws is not unregistered (the handler calls
 * awaitIfMergeInProgress only after a call that returned), so it stays in the map.
 */
public class StreamManager {
  private static final String STREAM_PARAM = "stream";
  private static final String RESPONSE_ID_HEADER = "X-Stream-Response-ID";

  /**
   * The map is only touched while synchronized on itself.
   */
  private final Map<String, Target> targets = new HashMap<String, Target>();

  /** A client's response waiting for streamed output. */
  private static class Target {
    final HttpServletResponse response;
    /**
     * Opened when the copy ends, whether it finished or failed, so a waiting
     * awaitIfMergeInProgress is released either way.
     */
    final CountDownLatch copied = new CountDownLatch(1);
    /**
     * Set once a stream response claims the target, so a second one for the same ID is refused.
     */
    boolean merging = false;

    Target(HttpServletResponse response) {
      this.response = response;
    }
  }

  /** True when the client asks for the service's output to be streamed. */
  public boolean isStreamRequest(HttpServletRequest request) {
    return "true".equalsIgnoreCase(request.getParameter(STREAM_PARAM));
  }

  /** The request ID a stream response carries its output for, or null for any other request. */
  public String getStreamResponseID(HttpServletRequest request) {
    String id = request.getHeader(RESPONSE_ID_HEADER);
    return id == null || id.isEmpty() ? null : id;
  }

  /** Registers the client's response as the place where the output streamed for the ID goes. */
  public void writeToResponse(String requestID, HttpServletResponse response) {
    synchronized (targets) {
      // A second registration under the same ID replaces the first.
      targets.put(requestID, new Target(response));
    }
  }

  /**
   * Copies a stream response's body into the response registered for the ID.
   *
   * @throws IOException when no response waits for the ID (none registered, already streamed to,
   *         or its service call has returned), or the copy fails
   */
  public void readFromRequest(String requestID, HttpServletRequest request) throws IOException {
    Target target;
    synchronized (targets) {
      target = targets.get(requestID);
      // Checked and set in one locked step, so two stream responses for one ID cannot both copy.
      if (target == null || target.merging) {
        throw new IOException("No request waits for streamed output " + requestID);
      }
      target.merging = true;
    }
    try {
      if (request.getContentType() != null) {
        target.response.setContentType(request.getContentType());
      }
      InputStream in = request.getInputStream();
      OutputStream out = target.response.getOutputStream();
      byte[] buffer = new byte[8192];
      int read;
      while ((read = in.read(buffer)) != -1) {
        out.write(buffer, 0, read);
        // Flushed after each chunk so the client sees output while the service is still producing
        // it.
        out.flush();
      }
    } finally {
      // In finally, so a failed copy still releases the waiter.
      target.copied.countDown();
    }
  }

  /**
   * Unregisters the ID and, when output was streamed for it, waits for the copy to end.
   *
   * @param timeout how long to wait at most; 0 or less waits until the copy ends
   * @param unit the unit of timeout; null for milliseconds
   * @return true when output was streamed for the ID (the caller then writes nothing more), false
   *         when the service's return value is the answer
   */
  public boolean awaitIfMergeInProgress(String requestID, int timeout, TimeUnit unit) throws InterruptedException {
    Target target;
    synchronized (targets) {
      // Removed first: from here on, a late stream response for the ID finds nothing and is
      // refused.
      target = targets.remove(requestID);
    }
    if (target == null || !target.merging) {
      return false;
    }
    if (timeout > 0) {
      // A wait that times out still returns true, since output has already begun to go to the
      // client.
      target.copied.await(timeout, unit == null ? TimeUnit.MILLISECONDS : unit);
    } else {
      target.copied.await();
    }
    return true;
  }
}

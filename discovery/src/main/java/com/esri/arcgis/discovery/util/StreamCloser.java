package com.esri.arcgis.discovery.util;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Closes streams (tiles, cache index files) on a small pool of daemon threads, so a slow close of a
 * cache file does not hold up the request that read it.
 */
public class StreamCloser {
  private final ExecutorService pool;

  public StreamCloser(int threads) {
    AtomicInteger count = new AtomicInteger();
    // Daemon threads do not keep the JVM alive, so closes still queued at exit may never run. The
    // queue is unbounded.
    pool = Executors.newFixedThreadPool(threads, r -> {
      Thread t = new Thread(r, "StreamCloser-" + count.incrementAndGet());
      t.setDaemon(true);
      return t;
    });
  }

  /** Closes the stream later on the pool; after {@link #stop()} it is closed at once. */
  public void close(Closeable stream) {
    try {
      // Close errors are swallowed.
      pool.execute(() -> closeQuietly(stream));
    } catch (RejectedExecutionException e) {
      // After stop the pool rejects work, so the stream is closed on the caller's thread and never
      // left open.
      closeQuietly(stream);
    }
  }

  /** Stops the pool; closes already handed over still run. */
  public void stop() {
    // This does not wait for the queued closes.
    pool.shutdown();
  }

  private static void closeQuietly(Closeable stream) {
    try {
      stream.close();
    } catch (IOException ignore) {
    }
  }
}

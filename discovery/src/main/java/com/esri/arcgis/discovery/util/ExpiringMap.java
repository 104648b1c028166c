package com.esri.arcgis.discovery.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A thread-safe map whose entries expire a fixed time after they are put. {@link #get} never
 * returns an expired entry; a daemon thread, the cleaner, drops expired entries from memory.
 */
public class ExpiringMap<K, V> {
  private final long timeToLive;
  private final Map<K, Entry<V>> entries = new ConcurrentHashMap<K, Entry<V>>();
  private final ScheduledExecutorService cleaner;

  private record Entry<V>(V value, long expiresAt) {
  }

  /**
   * @param timeToLive milliseconds an entry lives after it is put
   * @param cleanupInterval milliseconds between two runs of the cleaner; null for the time to live
   */
  public ExpiringMap(long timeToLive, Long cleanupInterval) {
    this.timeToLive = timeToLive;
    // Never below 1 ms, since scheduleAtFixedRate refuses a period of 0. A time to live of 0
    // sweeps every millisecond.
    long interval = Math.max(1L, cleanupInterval != null ? cleanupInterval : timeToLive);
    cleaner = Executors.newSingleThreadScheduledExecutor(task -> {
      Thread thread = new Thread(task, "ExpiringMap cleaner");
      // Daemon, so a map that is never shut down does not keep the JVM running.
      thread.setDaemon(true);
      return thread;
    });
    cleaner.scheduleAtFixedRate(this::removeExpired, interval, interval, TimeUnit.MILLISECONDS);
  }

  public void put(K key, V value) {
    entries.put(key, new Entry<V>(value, System.currentTimeMillis() + timeToLive));
  }

  /** The value put under the key, or null when there is none or it has expired. */
  public V get(K key) {
    Entry<V> entry = entries.get(key);
    if (entry == null) {
      return null;
    }
    // At exactly expiresAt the entry counts as expired, as in the cleaner.
    if (entry.expiresAt() <= System.currentTimeMillis()) {
      // Removes only this exact entry, so a value put again under the key meanwhile is kept.
      entries.remove(key, entry);
      return null;
    }
    return entry.value();
  }

  public void remove(K key) {
    entries.remove(key);
  }

  public void clear() {
    entries.clear();
  }

  /** Stops the cleaner; the map still answers, expired entries are just no longer swept. */
  public void shutdown() {
    cleaner.shutdownNow();
  }

  private void removeExpired() {
    long now = System.currentTimeMillis();
    entries.entrySet().removeIf(e -> e.getValue().expiresAt() <= now);
  }
}

package com.esri.arcgis.discovery.security.manager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A bounded map of recent security checks that passed: an entry is forgotten one minute after it
 * was added (so a token that expired or a permission withdrawn since is checked again), and the
 * least recently used entry goes when the cache is full. Safe for concurrent use.
 */
public class TimeBasedLRUCache {
  private static final long TIME_TO_LIVE = 60 * 1000L;

  private final LinkedHashMap<String, Entry> entries;

  private static class Entry {
    final boolean value;
    final long added;

    Entry(boolean value, long added) {
      this.value = value;
      this.added = added;
    }
  }

  public TimeBasedLRUCache(final int maxSize) {
    // Access order (the true flag): get moves an entry to the end, so the eldest is the least
    // recently used.
    entries = new LinkedHashMap<String, Entry>(16, 0.75f, true) {
      private static final long serialVersionUID = 1L;

      @Override
      protected boolean removeEldestEntry(Map.Entry<String, Entry> eldest) {
        // Checked after each put. With maxSize 100, the 101st entry pushes out the least recently
        // used one.
        return size() > maxSize;
      }
    };
  }

  public synchronized void add(String key, boolean value) {
    entries.put(key, new Entry(value, System.currentTimeMillis()));
  }

  /** The value added under the key, or null when there is none or it is older than a minute. */
  public synchronized Object get(String key) {
    Entry entry = entries.get(key);
    if (entry == null) {
      return null;
    }
    // Age counts from add, not from last use: an entry read every second still goes after 60 000
    // ms.
    if (System.currentTimeMillis() - entry.added >= TIME_TO_LIVE) {
      entries.remove(key);
      return null;
    }
    return entry.value;
  }

  public synchronized void remove(String key) {
    entries.remove(key);
  }

  public synchronized void clear() {
    entries.clear();
  }
}

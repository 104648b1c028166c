package com.esri.arcgis.discovery.logging.query;

import com.esri.arcgis.discovery.logging.Level;

/**
 * A log query: the messages between two times (ms since 1970, in either order; an open end where
 * null), at the level or more severe (any level where null), that the filter selects (all where
 * null), at most a page of them (1000 where null), only those since this server started if asked.
 */
public class LogQueryRequest {
  /**
   * The page size used when none is given.
   */
  private static final int DEFAULT_PAGE_SIZE = 1000;
  /**
   * Boxed, so that null can mean an open end.
   */
  private final Long startTime;
  private final Long endTime;
  private final Level level;
  private final LogQueryFilter filter;
  private final int pageSize;
  private final boolean sinceServerStart;

  public LogQueryRequest(Long startTime, Long endTime, Level level, LogQueryFilter filter, Integer pageSize,
      boolean sinceServerStart) {
    this.startTime = startTime;
    this.endTime = endTime;
    this.level = level;
    this.filter = filter;
    // A given size is kept as it is, including 0 or a negative number.
    this.pageSize = pageSize == null ? DEFAULT_PAGE_SIZE : pageSize.intValue();
    this.sinceServerStart = sinceServerStart;
  }

  public Long getStartTime() {
    return startTime;
  }

  public Long getEndTime() {
    return endTime;
  }

  public Level getLevel() {
    return level;
  }

  public LogQueryFilter getFilter() {
    return filter;
  }

  public int getPageSize() {
    return pageSize;
  }

  public boolean isSinceServerStart() {
    return sinceServerStart;
  }
}

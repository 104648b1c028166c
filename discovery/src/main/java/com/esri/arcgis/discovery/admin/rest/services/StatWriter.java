/*
 * Renders a service's statistics as RSS 2.0 or Atom 1.0 text through the ROME library. Both public
 * methods pass their arguments to one builder, which differs only in the feed type it sets. The
 * builder places the summary entry first, then one entry per element of the per-machine array, in
 * array order.
 */
package com.esri.arcgis.discovery.admin.rest.services;

import com.esri.arcgis.discovery.admin.services.ServiceStatInfo;
import com.sun.syndication.feed.synd.SyndContent;
import com.sun.syndication.feed.synd.SyndContentImpl;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndEntryImpl;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.feed.synd.SyndFeedImpl;
import com.sun.syndication.io.SyndFeedOutput;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Writes a service's statistics as an RSS or Atom feed: one entry for the summary, then one per
 * machine, each described by the statistics' JSON.
 */
public class StatWriter {
  /**
   * These are feed type names that ROME's SyndFeedOutput understands, and the one set on the feed
   * decides the format outputString writes.
   */
  private static final String RSS = "rss_2.0";
  private static final String ATOM = "atom_1.0";

  public static String convertToRssString(String fqServiceName, ServiceStatInfo summary, ServiceStatInfo[] perMachine,
      String url) throws Exception {
    // outputString can throw ROME's FeedException, for example for a feed its type cannot write,
    // so both methods declare Exception.
    return new SyndFeedOutput().outputString(buildFeed(RSS, fqServiceName, summary, perMachine, url));
  }

  public static String convertToAtomString(String fqServiceName, ServiceStatInfo summary, ServiceStatInfo[] perMachine,
      String url) throws Exception {
    return new SyndFeedOutput().outputString(buildFeed(ATOM, fqServiceName, summary, perMachine, url));
  }

  private static SyndFeed buildFeed(String type, String fqServiceName, ServiceStatInfo summary,
      ServiceStatInfo[] perMachine, String url) {
    SyndFeed feed = new SyndFeedImpl();
    feed.setFeedType(type);
    feed.setTitle("Statistics of " + fqServiceName);
    feed.setDescription("The request statistics of service " + fqServiceName);
    feed.setLink(url);
    List<SyndEntry> entries = new ArrayList<SyndEntry>();
    entries.add(entry(fqServiceName, summary, url));
    for (ServiceStatInfo stats : perMachine) {
      // The title is the service name, " on ", and the machineName field of the stats' JSON.
      // optString gives an empty string when that field is missing, which leaves a title ending in
      // " on ".
      entries.add(entry(fqServiceName + " on " + ServiceStatInfo.toJSON(stats).optString("machineName"), stats, url));
    }
    feed.setEntries(entries);
    return feed;
  }

  private static SyndEntry entry(String title, ServiceStatInfo stats, String url) {
    SyndEntry entry = new SyndEntryImpl();
    entry.setTitle(title);
    entry.setLink(url);
    // Every entry gets the time the feed is built, not a time taken from the statistics, so two
    // calls on the same data give different text.
    entry.setPublishedDate(new Date());
    SyndContent description = new SyndContentImpl();
    description.setType("text/plain");
    description.setValue(ServiceStatInfo.toJSON(stats).toString());
    entry.setDescription(description);
    return entry;
  }
}

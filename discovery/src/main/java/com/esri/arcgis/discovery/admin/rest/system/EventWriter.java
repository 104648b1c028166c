package com.esri.arcgis.discovery.admin.rest.system;

import com.esri.arcgis.discovery.admin.system.Event;
import com.sun.syndication.feed.synd.SyndContent;
import com.sun.syndication.feed.synd.SyndContentImpl;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndEntryImpl;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.feed.synd.SyndFeedImpl;
import com.sun.syndication.io.SyndFeedOutput;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles the converting of Events into RSS or Atom format.
 */
public class EventWriter {

    private static final String[] strings;
    static {
        // Decodes the XOR-encoded string table
        String[] encoded = { "", "", "", "", "" };
        String[] decoded = new String[encoded.length];
        for (int entry = 0; entry < encoded.length; entry++) {
            char[] chars = encoded[entry].toCharArray();
            int index = 0;
            while (index < chars.length) {
                int key;
                switch (index % 5) {
                case 0:
                    key = 6;
                    break;
                case 1:
                    key = 10;
                    break;
                case 2:
                    key = 35;
                    break;
                case 3:
                    key = 29;
                    break;
                default:
                    key = 34;
                    break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            }
            decoded[entry] = new String(chars).intern();
        }
        strings = decoded;
    }


    /**
     * Converts the given Events into an RSS formatted document.
     * @param aEvents Array of Events to convert
     * @param sURL The URL to hop to when users click on any of the returned URL links
     * @return A String of XML in RSS format.
     */
    public static String convertToRssString(Event[] aEvents, String sURL)
            throws Exception {
        SyndFeed oFeed = buildFeed(aEvents, sURL);
        oFeed.setFeedType(strings[0]);
        return toFeedString(oFeed);
    }


    /**
     * Converts the given Events into an Atom formatted document.
     * @param aEvents Array of Events to convert
     * @param sURL The URL to hop to when users click on any of the returned URL links
     * @return A String of XML in ATOM format.
     */
    public static String convertToAtomString(Event[] aEvents, String sURL)
            throws Exception {
        SyndFeed oFeed = buildFeed(aEvents, sURL);
        oFeed.setFeedType(strings[1]);
        return toFeedString(oFeed);
    }


    /**
     * Converts the given feed to string
     * @param oFeed Feed to convert
     * @return A String of XML either in ATOM or RSS format.
     */
    private static String toFeedString(SyndFeed oFeed)
            throws Exception {
        SyndFeedOutput output = new SyndFeedOutput();
        return output.outputString(oFeed);
    }


    /**
     * Builds a feed from the given Events.
     * @param aEvents Array of Events to convert
     * @param sURL The URL to hop to when users click on any of the returned URL links
     * @return A SyndFeed with the Events
     */
    private static SyndFeed buildFeed(Event[] aEvents, String sURL)
            throws Exception {
        SyndFeed oFeed = new SyndFeedImpl();
        oFeed.setTitle(strings[4]);
        oFeed.setDescription(strings[3]);
        oFeed.setLink(sURL);
        List vEntries = new ArrayList();

        for (Event oEvent : aEvents) {
            SyndEntry oEntry = new SyndEntryImpl();
            oEntry.setTitle(oEvent.getTitle());
            oEntry.setPublishedDate(oEvent.getPublishedDate());
            oEntry.setAuthor(oEvent.getAuthor());
            oEntry.setLink(oEvent.getLink());

            SyndContent oDescription = new SyndContentImpl();
            oDescription.setType(strings[2]);
            oDescription.setValue(oEvent.getDescription());
            oEntry.setDescription(oDescription);

            vEntries.add(oEntry);

            if (SystemServlet.controlFlowFlag) {
                break;
            }
        }

        oFeed.setEntries(vEntries);
        return oFeed;
    }


}

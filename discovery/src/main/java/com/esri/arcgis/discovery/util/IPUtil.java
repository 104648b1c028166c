package com.esri.arcgis.discovery.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IPUtil {
  /** The fully qualified name of this machine, or localhost when it cannot be resolved. */
  public static String getFQLocalHost() {
    try {
      // The canonical name comes from a lookup, and is the address text when no name is found.
      return InetAddress.getLocalHost().getCanonicalHostName();
    } catch (UnknownHostException e) {
      return "localhost";
    }
  }

  /** The host name of this machine, or localhost when it cannot be resolved. */
  public static String getLocalHost() {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException e) {
      return "localhost";
    }
  }

  /** The address of this machine's name, or 127.0.0.1 when it cannot be resolved. */
  public static String getLocalIP() {
    try {
      return InetAddress.getLocalHost().getHostAddress();
    } catch (UnknownHostException e) {
      return "127.0.0.1";
    }
  }

  /**
   * The addresses of all the network interfaces of this machine, as a request's remote address
   * gives them (without an IPv6 scope).
   */
  public static List<String> getAllIPsForLocalHost() throws SocketException {
    List<String> ips = new ArrayList<String>();
    // The loopback interface is included, and no interface is left out by its state.
    for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
      for (InetAddress address : Collections.list(nic.getInetAddresses())) {
        String ip = address.getHostAddress();
        int scope = ip.indexOf('%');
        // "fe80::1%eth0" becomes "fe80::1", the form a request's remote address takes.
        ips.add(scope < 0 ? ip : ip.substring(0, scope));
      }
    }
    return ips;
  }

  /** The host name of an IP address; null when it has none or the address is not one. */
  public static String getHostFromIP(String ip) {
    try {
      // When no name is found, the canonical name is the address text itself, hence the comparison
      // with the input.
      String host = InetAddress.getByName(ip).getCanonicalHostName();
      return host.equals(ip) ? null : host;
    } catch (UnknownHostException e) {
      return null;
    }
  }
}

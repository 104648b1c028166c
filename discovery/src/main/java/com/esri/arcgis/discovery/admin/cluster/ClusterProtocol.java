package com.esri.arcgis.discovery.admin.cluster;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.StringUtil;

/**
 * How the machines of a cluster talk to each other: {@code {"type":"TCP","tcpClusterPort":4000}} or
 * {@code {"type":"UDP_MULTICAST","udpMulticastAddress":..,"udpMulticastPort":..}} (a port of -1 and
 * a null address are not set).
 */
public class ClusterProtocol {
  private static final String TYPE = "type";
  private static final String TCP_CLUSTER_PORT = "tcpClusterPort";
  private static final String UDP_MULTICAST_ADDRESS = "udpMulticastAddress";
  private static final String UDP_MULTICAST_PORT = "udpMulticastPort";

  private final ClusterProtocolType type;
  private int tcpClusterPort = -1;
  private String udpMcastAddress;
  private int udpMcastPort = -1;

  public ClusterProtocol(ClusterProtocolType type) {
    this.type = type;
  }

  /**
   * Reads a protocol; the type is matched without regard to case, TCP when it is not given.
   *
   * @throws org.json.JSONException for text that is not a JSON object
   * @throws IllegalArgumentException for an unknown type
   */
  public static ClusterProtocol fromJSONString(String json) {
    // The type defaults to "TCP" when absent and is upper-cased before valueOf, so "udp_multicast"
    // reads as UDP_MULTICAST. Any other name makes valueOf throw IllegalArgumentException.
    JSONObject object = new JSONObject(json);
    ClusterProtocol protocol = new ClusterProtocol(
        ClusterProtocolType.valueOf(StringUtil.normalize(object.optString(TYPE, ClusterProtocolType.TCP.name()), StringUtil.UPPER)));
    // All three members are read whatever the type. Those of the other type are kept, but toJSON
    // never writes them.
    protocol.tcpClusterPort = object.optInt(TCP_CLUSTER_PORT, -1);
    protocol.udpMcastAddress = object.optString(UDP_MULTICAST_ADDRESS, null);
    protocol.udpMcastPort = object.optInt(UDP_MULTICAST_PORT, -1);
    return protocol;
  }

  public static JSONObject toJSON(ClusterProtocol protocol) {
    JSONObject object = new JSONObject();
    object.put(TYPE, protocol.type.name());
    // Only the members of the protocol's own type are written. An unset port goes out as -1, and
    // putOpt leaves out a null address.
    if (protocol.type == ClusterProtocolType.TCP) {
      object.put(TCP_CLUSTER_PORT, protocol.tcpClusterPort);
    } else {
      object.putOpt(UDP_MULTICAST_ADDRESS, protocol.udpMcastAddress);
      object.put(UDP_MULTICAST_PORT, protocol.udpMcastPort);
    }
    return object;
  }

  public ClusterProtocolType getType() {
    return type;
  }

  /**
   * The getters are package-private, while the setters are public.
   */
  int getTCPClusterPort() {
    return tcpClusterPort;
  }

  String getUDPMcastAddress() {
    return udpMcastAddress;
  }

  int getUDPMcastPort() {
    return udpMcastPort;
  }

  public void setTCPClusterPort(int tcpClusterPort) {
    this.tcpClusterPort = tcpClusterPort;
  }

  public void setUDPMcastAddress(String udpMcastAddress) {
    this.udpMcastAddress = udpMcastAddress;
  }

  public void setUDPMcastPort(int udpMcastPort) {
    this.udpMcastPort = udpMcastPort;
  }
}

package com.esri.arcgis.discovery.admin.cluster;

import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A cluster of the site's machines, in the config store as {@code clusters/<name>.json}:
 * {@code {"clusterName":..,"clusterProtocol":{..},"machineNames":[..],"configuredState":"STARTED"}}
 * (see {@link ClusterProtocol}; a cluster without a state is started). The constants are the JSON
 * keys, which the admin API also takes as parameter names.
 */
public class Cluster {
  public static final String CLUSTER = "cluster";
  public static final String CLUSTERS = "clusters";
  public static final String CLUSTER_NAME = "clusterName";
  public static final String CLUSTER_PROTOCOL = "clusterProtocol";
  public static final String MACHINE_NAMES = "machineNames";
  /** The key of the machines that are in no cluster ({@link ClusterManager#getDefaultCluster()}). */
  public static final String DEFAULT_CLUSTER = "defaultCluster";
  private static final String CONFIGURED_STATE = "configuredState";

  private final String clusterName;
  private ClusterProtocol protocol;
  private final List<String> machineNames = new ArrayList<String>();
  /**
   * Package-private so ClusterManager can set it directly. It starts STARTED, so a new cluster is
   * started.
   */
  State configuredState = State.STARTED;

  public Cluster(String clusterName) {
    this.clusterName = clusterName;
  }

  /**
   * Reads a cluster; TCP without a port when it has no protocol.
   *
   * @throws org.json.JSONException for text that is not a JSON object with a cluster name
   */
  public static Cluster fromJSONString(String json) {
    JSONObject object = new JSONObject(json);
    // getString throws when there is no "clusterName".
    Cluster cluster = new Cluster(object.getString(CLUSTER_NAME));
    JSONObject protocol = object.optJSONObject(CLUSTER_PROTOCOL);
    // The protocol is parsed through its text so ClusterProtocol's own parser and defaults apply.
    cluster.protocol = protocol == null ? new ClusterProtocol(ClusterProtocolType.TCP)
        : ClusterProtocol.fromJSONString(protocol.toString());
    JSONArray machines = object.optJSONArray(MACHINE_NAMES);
    // A missing "machineNames" gives a cluster with no machines.
    for (int i = 0; machines != null && i < machines.length(); i++) {
      cluster.addMachine(machines.getString(i));
    }
    // valueOf is case-sensitive and throws IllegalArgumentException for an unknown name, unlike
    // State.fromName.
    cluster.configuredState = State.valueOf(object.optString(CONFIGURED_STATE, State.STARTED.name()));
    return cluster;
  }

  public static JSONObject toJSON(Cluster cluster) {
    JSONObject object = new JSONObject();
    object.put(CLUSTER_NAME, cluster.clusterName);
    // A null protocol is left out, and fromJSONString reads that back as TCP.
    if (cluster.protocol != null) {
      object.put(CLUSTER_PROTOCOL, ClusterProtocol.toJSON(cluster.protocol));
    }
    object.put(MACHINE_NAMES, new JSONArray(cluster.machineNames));
    // configuredState must not be null here.
    object.put(CONFIGURED_STATE, cluster.configuredState.name());
    return object;
  }

  /** {@code {"clusters":[..]}}. */
  public static JSONObject toJSON(Cluster[] clusters) {
    JSONArray array = new JSONArray();
    for (Cluster cluster : clusters) {
      array.put(toJSON(cluster));
    }
    JSONObject object = new JSONObject();
    object.put(CLUSTERS, array);
    return object;
  }

  public String getClusterName() {
    return clusterName;
  }

  public String[] getMachines() {
    return machineNames.toArray(new String[0]);
  }

  /**
   * There is no duplicate check. ClusterManager adds only machines that are in no cluster.
   */
  public void addMachine(String machineName) {
    machineNames.add(machineName);
  }

  /** Takes a machine out, matching its name without regard to case; whether it was in. */
  boolean removeMachine(String machineName) {
    // Every matching entry is removed, so names that differ only in case go out together.
    return machineNames.removeIf(name -> name.equalsIgnoreCase(machineName));
  }

  /** Null when the cluster was built without one. */
  public ClusterProtocol getProtocol() {
    return protocol;
  }

  public void setProtocol(ClusterProtocol protocol) {
    this.protocol = protocol;
  }
}

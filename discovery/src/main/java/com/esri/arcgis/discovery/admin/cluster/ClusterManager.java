package com.esri.arcgis.discovery.admin.cluster;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.AsyncJobsManager;
import com.esri.arcgis.discovery.admin.system.handlers.SoapConfigManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The clusters of the site, read fresh from {@code clusters/<name>.json} of the config store (see
 * {@link Cluster}). Cluster names are matched without regard to case. A machine is in one cluster
 * at most; the registered machines that are in none make the default cluster. Starting or stopping
 * a cluster sets its configured state; the engine of a stopped cluster serves none of its services.
 */
public class ClusterManager {
  /** The first TCP port, or UDP multicast port, a new protocol is given, if no cluster uses it. */
  public static final int FIRST_CLUSTER_PORT = 4000;
  private static final String DEFAULT_MULTICAST_ADDRESS = "239.255.0.1";
  private static final int MAX_PORT = 65535;

  private final ConfigStore store;

  public ClusterManager(ConfigStore store) {
    this.store = store;
  }

  /** The manager of the site's store ({@link SiteManager#getClusterManager()}). */
  public static ClusterManager getInstance() {
    return SiteManager.getInstance().getClusterManager();
  }

  /**
   * The clusters, in the order of their file names.
   *
   * @throws AdminException when a file cannot be read
   */
  public Cluster[] getAllClusters() throws AdminException {
    return store.getAllClusters();
  }

  /** @throws AdminException when there is no such cluster */
  public Cluster getCluster(String clusterName) throws AdminException {
    // The cluster is parsed from text so Cluster's defaults apply to the stored JSON.
    return Cluster.fromJSONString(store.readJSON(existingPath(clusterName)).toString());
  }

  /** The JNDI environment the services of each cluster are looked up with, by cluster name. */
  public Map getClusterLookupInfos() throws AdminException {
    try {
      // The AdminClient constructor throws when the site is not configured, and that becomes an
      // AdminException here.
      return new AdminClient().getClusterLookupInfos();
    } catch (AdminClientException e) {
      throw new AdminException(e.getMessage(), e);
    }
  }

  /**
   * The registered machines that are in no cluster, as a cluster named
   * {@value Cluster#DEFAULT_CLUSTER} that is not stored.
   */
  public Cluster getDefaultCluster() throws AdminException {
    Cluster available = new Cluster(Cluster.DEFAULT_CLUSTER);
    ServerMachine[] machines = new ServerMachineManager(store).getAllServerMachines();
    // The set ignores case, so "Host1" in a cluster excludes a registered "HOST1".
    Set<String> clustered = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    for (Cluster cluster : getAllClusters()) {
      clustered.addAll(Arrays.asList(cluster.getMachines()));
    }
    for (ServerMachine machine : machines) {
      // Available machines keep the order of the registered list and its case.
      if (!clustered.contains(machine.getMachineName())) {
        available.addMachine(machine.getMachineName());
      }
    }
    return available;
  }

  /**
   * A protocol with its unset parts given defaults and checked: a TCP port or a UDP multicast port
   * that no other cluster uses (the first from 4000), and the multicast address 239.255.0.1.
   *
   * @param clusterName the cluster the protocol is for, whose own port does not count as used;
   *        null for a new cluster
   * @throws AdminException for a port out of 1-65535, a TCP port another cluster uses, or an
   *         address that is not a multicast address
   */
  public ClusterProtocol validate(ClusterProtocol protocol, String clusterName) throws AdminException {
    // TCP and UDP ports of the other clusters share one list, so an automatic pick avoids both
    // kinds. Only an explicit TCP port is rejected when it is in use; an explicit UDP port may
    // equal another cluster's port.
    List<Integer> usedPorts = new ArrayList<Integer>();
    for (Cluster cluster : getAllClusters()) {
      ClusterProtocol other = cluster.getProtocol();
      // The cluster's own port is excluded, so revalidating an unchanged protocol passes. A null
      // clusterName equals no name, so nothing is excluded for a new cluster.
      if (other != null && !cluster.getClusterName().equalsIgnoreCase(clusterName)) {
        usedPorts.add(other.getType() == ClusterProtocolType.TCP ? other.getTCPClusterPort() : other.getUDPMcastPort());
      }
    }
    // The protocol is copied through JSON, so the caller's object is never changed.
    ClusterProtocol valid = ClusterProtocol.fromJSONString(ClusterProtocol.toJSON(protocol).toString());
    boolean tcp = valid.getType() == ClusterProtocolType.TCP;
    int port = tcp ? valid.getTCPClusterPort() : valid.getUDPMcastPort();
    // -1 marks an unset port. For example, with 4000 and 4001 in use the pick is 4002.
    if (port == -1) {
      port = FIRST_CLUSTER_PORT;
      // If every port from 4000 up is taken, the loop passes 65535 and the range check below
      // rejects the result.
      while (usedPorts.contains(port)) {
        port++;
      }
    }
    // The range check runs after the automatic pick, so it covers both given and picked ports.
    if (port < 1 || port > MAX_PORT) {
      throw new AdminException("The cluster port " + port + " is not between 1 and " + MAX_PORT + ".");
    }
    if (tcp) {
      if (usedPorts.contains(port)) {
        throw new AdminException("The TCP cluster port " + port + " is used by another cluster.");
      }
      valid.setTCPClusterPort(port);
      return valid;
    }
    valid.setUDPMcastPort(port);
    String address = valid.getUDPMcastAddress() != null ? valid.getUDPMcastAddress() : DEFAULT_MULTICAST_ADDRESS;
    try {
      // A literal IP address is parsed without a lookup, while a host name is resolved.
      if (!InetAddress.getByName(address).isMulticastAddress()) {
        throw new AdminException(address + " is not a multicast address.");
      }
    } catch (UnknownHostException e) {
      // A name that cannot be resolved is reported the same way as a non-multicast address.
      throw new AdminException(address + " is not a multicast address.");
    }
    valid.setUDPMcastAddress(address);
    return valid;
  }

  /**
   * Creates a started cluster; without a protocol it gets a TCP one ({@link #validate}).
   *
   * @throws AdminException when a cluster of that name exists, the name cannot name a file, the
   *         protocol is not valid or a machine is not available ({@link #addServerMachines})
   */
  public void createCluster(Cluster cluster) throws AdminException {
    String name = cluster.getClusterName();
    // The name is checked before it becomes part of a file path.
    ConfigStore.checkFileName("cluster", name);
    // find matches names regardless of case, so "East" blocks "east".
    if (store.find(Cluster.CLUSTERS, name + ".json") != null) {
      throw new AdminException("Cluster '" + name + "' already exists.");
    }
    // A fresh cluster keeps only the name, the validated protocol and the available machines. The
    // given state is dropped, so the new cluster is STARTED.
    Cluster created = new Cluster(name);
    created.setProtocol(validate(cluster.getProtocol() != null ? cluster.getProtocol()
        : new ClusterProtocol(ClusterProtocolType.TCP), null));
    // This throws before anything is written, so a failure stores nothing.
    addAvailableMachines(created, cluster.getMachines());
    write(created);
  }

  /**
   * Deletes a cluster; its machines become available.
   *
   * @throws AdminException when there is no such cluster
   */
  public void deleteCluster(String clusterName) throws AdminException {
    // Nothing else needs updating, because the default cluster is derived from the cluster files
    // on each call.
    store.delete(existingPath(clusterName));
  }

  /** @throws AdminException when there is no such cluster or the protocol is not valid */
  public void editProtocol(String clusterName, ClusterProtocol protocol) throws AdminException {
    Cluster cluster = getCluster(clusterName);
    // The stored name is used so that the own-port exclusion in validate matches this cluster.
    cluster.setProtocol(validate(protocol, cluster.getClusterName()));
    write(cluster);
  }

  /** @throws AdminException when there is no such cluster */
  public void startCluster(String clusterName) throws AdminException {
    setState(clusterName, State.STARTED);
  }

  /** @throws AdminException when there is no such cluster */
  public void stopCluster(String clusterName) throws AdminException {
    setState(clusterName, State.STOPPED);
  }

  /**
   * This machine's part of changing a cluster's protocol: its copy of the cluster takes the
   * protocol ({@link #editProtocol}), and the services web app here drops its copies, the engine's
   * lookup settings among them.
   *
   * @throws AdminException when there is no such cluster or the protocol is not valid
   */
  public void applyClusterProtocolLocal(Cluster cluster) throws AdminException {
    editProtocol(cluster.getClusterName(), cluster.getProtocol());
    // The cache is cleared only after the write succeeds, so a rejected protocol leaves the cache
    // as it was.
    SoapConfigManager.clearSoapCache();
  }

  /**
   * Deploys on this machine the services configured STARTED of the cluster it is in
   * ({@link ServiceManager#deployServicesLocal}); none when it is in no cluster.
   *
   * @throws AdminException when a file cannot be read
   */
  public void autodeployServicesToDefaultCluster() throws AdminException {
    Cluster cluster = findClusterOf(SiteManager.localMachineName());
    if (cluster == null) {
      return;
    }
    ServiceManager services = new ServiceManager(store);
    List<FQServiceName> started = new ArrayList<FQServiceName>();
    for (Map.Entry<String, Service[]> folder : services.getAllServicesForCluster(cluster.getClusterName()).entrySet()) {
      for (Service service : folder.getValue()) {
        if (service.getConfiguredState() == State.STARTED) {
          started.add(service.toFQServiceName(folder.getKey()));
        }
      }
    }
    services.deployServicesLocal(started, false);
  }

  /**
   * Adds machines that are in no cluster.
   *
   * @throws AdminException when there is no such cluster, or a machine is not registered or is in
   *         a cluster already; then none is added
   */
  public void addServerMachines(String clusterName, String[] machineNames) throws AdminException {
    Cluster cluster = getCluster(clusterName);
    // All machines are checked before the write. The available list is computed once, so a name
    // given twice is added twice.
    addAvailableMachines(cluster, machineNames);
    write(cluster);
  }

  /**
   * Runs {@link #addServerMachines} as an async job ({@link AsyncJobsManager}).
   *
   * @return the id of the job
   */
  public String addServerMachinesAsync(String clusterName, String[] machineNames) {
    // Failures go to the job, not to the caller, who gets only the job id.
    return SiteManager.getInstance().getAsyncJobsManager().submit("addMachines", () -> {
      addServerMachines(clusterName, machineNames);
      return null;
    });
  }

  /**
   * Takes machines out of a cluster; they become available.
   *
   * @throws AdminException when there is no such cluster or a machine is not in it; then none is
   *         taken out
   */
  public void removeServerMachines(String clusterName, String[] machineNames) throws AdminException {
    Cluster cluster = getCluster(clusterName);
    for (String machineName : machineNames) {
      // Machines are removed in memory only, and the cluster is written after every removal has
      // succeeded.
      if (!cluster.removeMachine(machineName)) {
        throw new AdminException("Machine '" + machineName + "' is not in cluster '" + cluster.getClusterName() + "'.");
      }
    }
    write(cluster);
  }

  /**
   * The cluster a machine is in, or null.
   *
   * @throws AdminException when a file cannot be read
   */
  public Cluster findClusterOf(String machineName) throws AdminException {
    for (Cluster cluster : getAllClusters()) {
      for (String name : cluster.getMachines()) {
        if (name.equalsIgnoreCase(machineName)) {
          return cluster;
        }
      }
    }
    return null;
  }

  /** Writes a cluster over its file. */
  void write(Cluster cluster) throws AdminException {
    // The existing file's path is reused, so a file whose name differs in case is overwritten
    // instead of a second file being created.
    String path = store.find(Cluster.CLUSTERS, cluster.getClusterName() + ".json");
    store.writeJSON(path != null ? path : path(cluster), Cluster.toJSON(cluster));
  }

  private String existingPath(String clusterName) throws AdminException {
    // A null name is reported as a cluster that does not exist.
    String path = clusterName == null ? null : store.find(Cluster.CLUSTERS, clusterName + ".json");
    if (path == null) {
      throw new AdminException("Cluster '" + clusterName + "' does not exist.");
    }
    return path;
  }

  private void addAvailableMachines(Cluster cluster, String[] machineNames) throws AdminException {
    String[] available = getDefaultCluster().getMachines();
    for (String machineName : machineNames == null ? new String[0] : machineNames) {
      String found = null;
      // The last match wins, and the stored name keeps the case of the registered machine.
      for (String name : available) {
        if (name.equalsIgnoreCase(machineName)) {
          found = name;
        }
      }
      if (found == null) {
        throw new AdminException("Machine '" + machineName + "' is not registered or is in a cluster already.");
      }
      cluster.addMachine(found);
    }
  }

  private void setState(String clusterName, State state) throws AdminException {
    Cluster cluster = getCluster(clusterName);
    cluster.configuredState = state;
    write(cluster);
  }

  private static String path(Cluster cluster) {
    return Cluster.CLUSTERS + "/" + cluster.getClusterName() + ".json";
  }
}

package com.esri.arcgis.discovery.admin.machine;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SSLManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.Status;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.handlers.SoapConfigManager;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.Validator;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The machines of the site, read fresh from {@code machines/} of the config store: one file
 * {@code machines/<name>.json} a machine, holding the {@link ServerMachine} and its
 * {@link ServerMachineConfig} in one object. Machine names are matched without regard to case.
 * <p>
 * A machine's web server is seen running when its admin URL answers an HTTP GET, whatever the
 * status. Starting or stopping a machine sets its configured state.
 */
public class ServerMachineManager {
  private static final String MACHINES = "machines";
  /**
   * Used for both the connect and the read, so one check can take about 10 s.
   */
  private static final int ANSWER_TIMEOUT_MILLIS = 5000;
  /** How long a machine being registered is given to answer. */
  private static final int REGISTER_POLL_SECONDS = 1;

  private final ConfigStore store;

  public ServerMachineManager(ConfigStore store) {
    this.store = store;
  }

  /**
   * The machines, in the order of their file names.
   *
   * @throws AdminException when a file cannot be read
   */
  public ServerMachine[] getAllServerMachines() throws AdminException {
    List<ServerMachine> machines = new ArrayList<ServerMachine>();
    // Every file under machines/ is parsed; one without machineName throws.
    for (JSONObject json : store.readAllJSON(MACHINES)) {
      machines.add(ServerMachine.fromJSONString(json.toString()));
    }
    return machines.toArray(new ServerMachine[0]);
  }

  /**
   * Adds a machine to the site, over a machine of the same name.
   *
   * @throws AdminException for a name that is not a plain file name, or a file that cannot be written
   */
  public void registerServerMachine(ServerMachine machine) throws AdminException {
    String name = machine.getMachineName();
    ConfigStore.checkFileName("machine", name);
    // Only the ServerMachine fields are written, so its settings read back as defaults: no ports,
    // heap sizes of -1 and SSL off. An existing file of that name is replaced.
    store.writeJSON(MACHINES + "/" + name + ".json", ServerMachine.toJSON(machine));
  }

  /**
   * Registers a machine whose admin URL answers, started and with the default settings.
   *
   * @throws AdminException for a name with a space or that is not a plain file name, a machine of
   *         that name that is registered already, or an admin URL that does not answer within a
   *         second ({@link #pollWebServer})
   */
  public void registerServerMachineAndCheckDataStores(ServerMachine machine) throws AdminException {
    // The name is checked before the network poll, so a bad or taken name fails without waiting.
    checkNewName(machine.getMachineName());
    pollWebServer(REGISTER_POLL_SECONDS, machine);
    // The state is STARTED whatever the caller set.
    machine.configuredState = State.STARTED;
    registerServerMachine(machine);
  }

  /** @throws AdminException when there is no such machine */
  public ServerMachineConfig getServerMachineConfig(String machineName) throws AdminException {
    return ServerMachineConfig.fromJSONString(read(machineName).toString());
  }

  /**
   * Changes a machine's admin URL, when one is given, and its settings; whether it serves HTTPS
   * stays ({@link #setSSLEnabled}).
   *
   * @throws AdminException when there is no such machine
   */
  public void editServerMachine(ServerMachine machine, ServerMachineConfig config) throws AdminException {
    // The stored machine is loaded so that its state and its synchronize flag are kept. Only the
    // admin URL is taken from the argument.
    ServerMachine stored = getServerMachine(machine.getMachineName());
    if (machine.getAdminURL() != null) {
      stored.setAdminURL(machine.getAdminURL());
    }
    // The stored SSL flag replaces the one given, so only setSSLEnabled changes it. The caller's
    // config object is changed too.
    config.setSSLEnabled(getServerMachineConfig(stored.getMachineName()).isSSLEnabled());
    write(stored, config);
  }

  /**
   * Sets whether a machine's web server serves HTTPS.
   *
   * @throws AdminException when there is no such machine
   */
  public void setSSLEnabled(String machineName, boolean enable) throws AdminException {
    ServerMachineConfig config = getServerMachineConfig(machineName);
    config.setSSLEnabled(enable);
    write(getServerMachine(machineName), config);
  }

  /**
   * Gives a machine another name, in the clusters and its certificates too.
   *
   * @throws AdminException when there is no such machine, the new name is taken, has a space or is
   *         not a plain file name
   */
  public void renameServerMachine(String machineName, String newMachineName) throws AdminException {
    // The machine is read first, so a missing machine fails before the new name is checked.
    ServerMachine old = getServerMachine(machineName);
    checkNewName(newMachineName);
    // The whole file is carried over, settings included, with only machineName replaced.
    JSONObject json = read(machineName);
    json.put("machineName", newMachineName);
    ClusterManager clusters = new ClusterManager(store);
    Cluster cluster = clusters.findClusterOf(old.getMachineName());
    if (cluster != null) {
      // The machine leaves its cluster under the old name before its file moves, and rejoins under
      // the new name once the new file is written. Steps already done are not undone when a later
      // one throws.
      clusters.removeServerMachines(cluster.getClusterName(), new String[] {old.getMachineName()});
    }
    store.delete(findPath(machineName));
    store.writeJSON(MACHINES + "/" + newMachineName + ".json", json);
    if (cluster != null) {
      clusters.addServerMachines(cluster.getClusterName(), new String[] {newMachineName});
    }
    File keystore = SSLManager.getKeystoreDir(old.getMachineName());
    // Certificates move last. When their move fails, the config store and the cluster already use
    // the new name. A machine without a keystore folder is renamed without error.
    if (keystore.isDirectory() && !keystore.renameTo(SSLManager.getKeystoreDir(newMachineName))) {
      throw new AdminException("Cannot move the certificates of machine '" + machineName + "'.");
    }
  }

  /**
   * Takes a machine out of the site and out of its cluster, and deletes its certificates.
   *
   * @throws AdminException when there is no such machine
   */
  public void unregisterServerMachine(String machineName) throws AdminException {
    // Fails before any change when the machine is not registered.
    String path = existingPath(machineName);
    ClusterManager clusters = new ClusterManager(store);
    Cluster cluster = clusters.findClusterOf(machineName);
    if (cluster != null) {
      clusters.removeServerMachines(cluster.getClusterName(), new String[] {machineName});
    }
    // The file is deleted before the certificates, so a failure to delete the certificates still
    // leaves the machine out of the site.
    store.delete(path);
    try {
      FileUtil.deleteDir(SSLManager.getKeystoreDir(machineName).getPath());
    } catch (IOException e) {
      throw new AdminException("Cannot delete the certificates of " + machineName + ": " + e.getMessage());
    }
  }

  /**
   * Sets a machine's configured state to started.
   *
   * @param deployServices whether the machine's own server is to deploy its services at once; its
   *        server reads the state in any case
   * @throws AdminException when there is no such machine
   */
  public void startServerMachine(String machineName, boolean deployServices) throws AdminException {
    // Only the stored state changes; the flag is not used here.
    setState(machineName, State.STARTED);
  }

  /**
   * Sets a machine's configured state to stopped.
   *
   * @param undeployServices whether the machine's own server is to undeploy its services at once;
   *        its server reads the state in any case
   * @throws AdminException when there is no such machine
   */
  public void stopServerMachine(String machineName, boolean undeployServices) throws AdminException {
    setState(machineName, State.STOPPED);
  }

  /**
   * Starts this machine ({@link #startServerMachine}): the engine here serves its services again,
   * the services web app's copies dropped.
   *
   * @throws AdminException when the site does not have this machine
   */
  public void startServerMachineLocal(Boolean deployServices) throws AdminException {
    startServerMachine(SiteManager.localMachineName(), Boolean.TRUE.equals(deployServices));
    // The cache is cleared only after the state is written, so a failed start leaves the cache as
    // it is.
    SoapConfigManager.clearSoapCache();
  }

  /**
   * Stops this machine ({@link #stopServerMachine}): the engine of a stopped machine serves none of
   * its services, the services web app's copies dropped.
   *
   * @throws AdminException when the site does not have this machine
   */
  public void stopServerMachineLocal(Boolean undeployServices) throws AdminException {
    stopServerMachine(SiteManager.localMachineName(), Boolean.TRUE.equals(undeployServices));
    SoapConfigManager.clearSoapCache();
  }

  /** This machine's copy of an edited machine ({@link #editServerMachine}). */
  public void editServerMachineLocal(ServerMachine machine, ServerMachineConfig config) throws AdminException {
    editServerMachine(machine, config);
  }

  /** This machine's copy of a renamed machine ({@link #renameServerMachine}). */
  public void renameServerMachineLocal(String machineName, String newMachineName) throws AdminException {
    renameServerMachine(machineName, newMachineName);
  }

  /**
   * Takes this machine out of its site ({@link #unregisterServerMachine}).
   *
   * @throws AdminException when the site does not have this machine
   */
  public void unregisterServerMachineLocal() throws AdminException {
    unregisterServerMachine(SiteManager.localMachineName());
  }

  /**
   * The configured state, and STARTED as the real-time state when the admin URL answers.
   *
   * @throws AdminException when there is no such machine
   */
  public Status getServerMachineStatus(String machineName) throws AdminException {
    ServerMachine machine = getServerMachine(machineName);
    // A machine whose admin URL is null or malformed reads as STOPPED, since answers() returns
    // false for it.
    return new Status(machine.getConfiguredState(), answers(machine.getAdminURL()) ? State.STARTED : State.STOPPED);
  }

  /**
   * The status of each machine ({@link #getServerMachineStatus}), asked of all at once; a machine
   * that gives no answer within the time is seen stopped.
   *
   * @return the statuses by machine name, in the order given
   * @throws AdminException when there is no such machine
   */
  public Map<String, Status> getServerMachinesStatus(List<String> machineNames, long timeout, TimeUnit unit)
      throws AdminException {
    // At most 8 threads, and at least 1 so that an empty list still makes a valid pool.
    ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, Math.min(machineNames.size(), 8)));
    try {
      Map<String, ServerMachine> machines = new LinkedHashMap<String, ServerMachine>();
      Map<String, Future<Boolean>> answers = new LinkedHashMap<String, Future<Boolean>>();
      for (String name : machineNames) {
        // An unknown name throws here, before any status is returned. Any probes already submitted
        // are stopped by shutdownNow in the finally block.
        ServerMachine machine = getServerMachine(name);
        machines.put(name, machine);
        answers.put(name, pool.submit(() -> answers(machine.getAdminURL())));
      }
      // One deadline serves all machines, and each get waits only for the time that is left. With
      // a 3 s timeout and a first answer after 2 s, the rest wait at most 1 s in total.
      long deadline = System.nanoTime() + unit.toNanos(timeout);
      Map<String, Status> statuses = new LinkedHashMap<String, Status>();
      for (Map.Entry<String, Future<Boolean>> answer : answers.entrySet()) {
        boolean running;
        try {
          // Math.max keeps the wait from going negative. A wait of 0 still returns an answer that
          // is already done.
          running = answer.getValue().get(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
        } catch (TimeoutException | ExecutionException e) {
          running = false;
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          running = false;
        }
        statuses.put(answer.getKey(), new Status(machines.get(answer.getKey()).getConfiguredState(),
            running ? State.STARTED : State.STOPPED));
      }
      return statuses;
    } finally {
      // Interrupts any probes still running; the statuses have already been built.
      pool.shutdownNow();
    }
  }

  /**
   * Waits until the machine's admin URL answers, asking once a second.
   *
   * @throws AdminException when it does not answer within the time
   */
  public void pollWebServer(int seconds, ServerMachine machine) throws AdminException {
    // A value of 0 or less skips the loop and leaves only the final ask below.
    for (int i = 0; i < seconds; i++) {
      if (answers(machine.getAdminURL())) {
        return;
      }
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        // When interrupted, stop waiting but still make the final check, with the interrupt flag
        // restored.
        break;
      }
    }
    if (!answers(machine.getAdminURL())) {
      throw new AdminException(AgsadminLogCode.ADMIN_URL_INACCESSIBLE.params(machine.getAdminURL()));
    }
  }

  /** @throws AdminException when there is no such machine */
  public ServerMachine getServerMachine(String machineName) throws AdminException {
    return ServerMachine.fromJSONString(read(machineName).toString());
  }

  private void setState(String machineName, State state) throws AdminException {
    ServerMachine machine = getServerMachine(machineName);
    // The state is set on the copy just read and written back with the machine's current settings.
    machine.configuredState = state;
    write(machine, getServerMachineConfig(machineName));
  }

  /** Writes the machine and its settings in its file, named as the machine is. */
  private void write(ServerMachine machine, ServerMachineConfig config) throws AdminException {
    // Machine fields are put over the settings, so machineName and the other shared keys come from
    // the ServerMachine.
    JSONObject json = ServerMachineConfig.toJSON(config);
    JSONObject machineJSON = ServerMachine.toJSON(machine);
    for (String key : machineJSON.keySet()) {
      json.put(key, machineJSON.get(key));
    }
    // Writes only to the existing file's path, so a machine that is not registered throws instead
    // of getting a new file.
    store.writeJSON(existingPath(machine.getMachineName()), json);
  }

  /**
   * @throws AdminException for a name that is not a plain file name, has a space, or is that of a
   *         registered machine
   */
  private void checkNewName(String name) throws AdminException {
    ConfigStore.checkFileName("machine", name);
    if (!Validator.validateSpace(name)) {
      throw new AdminException("The machine name '" + name + "' has a space.");
    }
    // A taken name is refused here, whereas registerServerMachine writes over it.
    if (findPath(name) != null) {
      throw new AdminException("Machine '" + name + "' is registered already.");
    }
  }

  JSONObject read(String machineName) throws AdminException {
    return store.readJSON(existingPath(machineName));
  }

  String findPath(String machineName) {
    // A null name finds nothing rather than looking up "null.json".
    return machineName == null ? null : store.find(MACHINES, machineName + ".json");
  }

  private String existingPath(String machineName) throws AdminException {
    String path = findPath(machineName);
    if (path == null) {
      throw new AdminException("Machine '" + machineName + "' is not registered.");
    }
    return path;
  }

  /** Whether the URL answers a GET with any HTTP status. */
  private static boolean answers(String url) {
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setConnectTimeout(ANSWER_TIMEOUT_MILLIS);
      connection.setReadTimeout(ANSWER_TIMEOUT_MILLIS);
      try {
        // Any status counts, 404 and 500 included. getResponseCode gives -1 for a reply that is
        // not valid HTTP.
        return connection.getResponseCode() > 0;
      } finally {
        connection.disconnect();
      }
    } catch (IOException | RuntimeException e) {
      return false;
    }
  }
}

/*
 * Each test starts from a new home and site built in the setup, where the local machine, whose
 * name is kept in here, sits in the cluster named default on TCP port 4000. Machines that tests
 * register point at a local HTTP server that answers every request, and answerNoMore moves one to
 * a port where nothing listens. Cluster and machine names are often passed in a different case
 * from the one they were stored in, to show that lookups ignore case while the stored form keeps
 * the registered case. Failures are checked by part of the AdminException message.
 */
package com.esri.arcgis.discovery.admin;

import static com.esri.arcgis.discovery.admin.TestSite.createSite;
import static com.esri.arcgis.discovery.admin.TestSite.newHome;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterManager;
import com.esri.arcgis.discovery.admin.cluster.ClusterProtocol;
import com.esri.arcgis.discovery.admin.cluster.ClusterProtocolType;
import com.esri.arcgis.discovery.admin.dataspace.DataItem;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.logs.LogManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.json.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/**
 * The cluster and machine jobs of the admin API, through ClusterManager and ServerMachineManager
 * as their servlets call them, on a fresh site each; another machine's server is a local HTTP
 * stand-in that answers every request.
 */
public class ClustersAndMachinesTest {
  /**
   * The site manager is one shared instance; the setup calls newHome and createSite before each
   * test, so the managers are fetched again there rather than kept between tests.
   */
  SiteManager site = SiteManager.getInstance();
  ClusterManager clusters;
  ServerMachineManager machines;
  HttpServer other;
  String otherURL;
  /**
   * Admin URL of a port that was bound and then released, so nothing listens there when the tests
   * use it.
   */
  String deadURL;
  /**
   * Name of the first registered machine after the site is created; tests pass it lowercased to
   * check that lookups ignore case.
   */
  String here;

  @Before
  public void siteAndAnotherMachine() throws Exception {
    newHome("clusters");
    other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Every path gets status 500 with no body (length -1), so calls to this machine get an HTTP
    // answer but never a success.
    other.createContext("/", exchange -> {
      exchange.sendResponseHeaders(500, -1);
      exchange.close();
    });
    other.start();
    otherURL = "http://127.0.0.1:" + other.getAddress().getPort() + "/arcgis/admin";
    // Binding to port 0 picks a free port; starting and at once stopping the server leaves that
    // port with nothing listening.
    HttpServer gone = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    deadURL = "http://127.0.0.1:" + gone.getAddress().getPort() + "/arcgis/admin";
    gone.start();
    gone.stop(0);
    createSite(otherURL, null);
    clusters = site.getClusterManager();
    machines = site.getServerMachineManager();
    here = machines.getAllServerMachines()[0].getMachineName();
  }

  @After
  public void stopOther() {
    // Only the answering server needs stopping; the other one was stopped in the setup.
    other.stop(0);
  }

  @Test
  public void listClustersAlsoAsLookupInfos() throws Exception {
    JSONObject json = Cluster.toJSON(clusters.getAllClusters());
    // A fresh site's first cluster is named default, and the same name keys the lookup infos.
    assertEquals("default", json.getJSONArray("clusters").getJSONObject(0).getString("clusterName"));
    assertTrue(clusters.getClusterLookupInfos().containsKey("default"));
  }

  @Test
  public void createClusterWithAnAvailableMachine() throws Exception {
    register("B");
    // Validating with no port fills in the next free one, which the new cluster below then stores.
    ClusterProtocol tcp = clusters.validate(new ClusterProtocol(ClusterProtocolType.TCP), null);
    assertEquals("the default cluster has 4000", 4001, ClusterProtocol.toJSON(tcp).getInt("tcpClusterPort"));
    assertFalse(site.getSystemManager().getDeploymentConfig().optimizedClusterEnabled());
    Cluster cluster = new Cluster("maps");
    // Added in lowercase yet stored as B: machine names are matched without case and saved as they
    // were registered.
    cluster.addMachine("b");
    clusters.createCluster(cluster);
    JSONObject stored = site.getConfigStore().readJSON("clusters/maps.json");
    assertEquals("B", stored.getJSONArray("machineNames").getString(0));
    assertEquals(4001, stored.getJSONObject("clusterProtocol").getInt("tcpClusterPort"));
    assertEquals("STARTED", stored.getString("configuredState"));
  }

  @Test
  public void availableMachinesAreInNoCluster() throws Exception {
    register("B");
    // getDefaultCluster is not the cluster named default but the pool of registered machines that
    // belong to no cluster; here is absent because it is a member of default.
    assertArrayEquals(new String[] {"B"}, clusters.getDefaultCluster().getMachines());
  }

  @Test
  public void clusterInfoByNameInAnyCase() throws Exception {
    JSONObject json = Cluster.toJSON(clusters.getCluster("DEFAULT"));
    assertEquals(here, json.getJSONArray("machineNames").getString(0));
    assertEquals("TCP", json.getJSONObject("clusterProtocol").getString("type"));
  }

  @Test
  public void servicesOfACluster() throws Exception {
    // Roads sits in folder Maps and cluster default, Other in the root folder and cluster maps, so
    // only Roads should come back.
    site.getConfigStore().writeJSON("services/Maps/Roads.MapServer.json",
        new JSONObject("{\"serviceName\":\"Roads\",\"type\":\"MapServer\",\"clusterName\":\"default\"}"));
    site.getConfigStore().writeJSON("services/Other.MapServer.json",
        new JSONObject("{\"serviceName\":\"Other\",\"type\":\"MapServer\",\"clusterName\":\"maps\"}"));
    // The result is keyed by folder name, so one entry means one folder holding services of this
    // cluster.
    Map<String, Service[]> services = site.getServiceManager().getAllServicesForCluster("default");
    assertEquals(1, services.size());
    assertEquals("{\"folderName\":\"Maps\",\"serviceName\":\"Roads\",\"type\":\"MapServer\"}",
        FQServiceName.toJSON(services.get("Maps")[0].toFQServiceName("Maps")).toString());
  }

  @Test
  public void editProtocolToMulticast() throws Exception {
    clusters.editProtocol("default", new ClusterProtocol(ClusterProtocolType.UDP_MULTICAST));
    org.json.JSONObject protocol = site.getConfigStore().readJSON("clusters/default.json").getJSONObject("clusterProtocol");
    // Switching to multicast replaces the TCP settings with a multicast group address and port.
    assertEquals("UDP_MULTICAST", protocol.getString("type"));
    assertEquals("239.255.0.1", protocol.getString("udpMulticastAddress"));
    assertEquals("its own TCP port is free again", 4000, protocol.getInt("udpMulticastPort"));
  }

  @Test
  public void deleteClusterMakesItsMachinesAvailable() throws Exception {
    // A mixed-case name is accepted; after the deletion the site has no clusters and its machine
    // returns to the available pool.
    clusters.deleteCluster("Default");
    assertEquals(0, clusters.getAllClusters().length);
    assertArrayEquals(new String[] {here}, clusters.getDefaultCluster().getMachines());
  }

  @Test
  public void machinesOfAClusterWithTheirStatus() throws Exception {
    register("B");
    clusters.addServerMachines("default", new String[] {"B"});
    // B now points at the released port, so its real-time state reads STOPPED while here still
    // reports STARTED.
    answerNoMore("B");
    Map<String, Status> statuses = machines.getServerMachinesStatus(
        Arrays.asList(clusters.getCluster("default").getMachines()), 5, TimeUnit.MINUTES);
    assertEquals("{\"configuredState\":\"STARTED\",\"realTimeState\":\"STARTED\"}", Status.toJSON(statuses.get(here)).toString());
    assertEquals("STOPPED", Status.toJSON(statuses.get("B")).getString("realTimeState"));
  }

  @Test
  public void addMachinesAlsoAsAJob() throws Exception {
    register("B");
    register("C");
    clusters.addServerMachines("default", new String[] {"b"});
    clusters.addServerMachinesAsync("default", new String[] {"C"});
    // The asynchronous add finishes later, so membership is polled up to 100 times, every 50 ms,
    // for about 5 seconds in all, before asserting.
    for (int i = 0; i < 100 && clusters.getCluster("default").getMachines().length < 3; i++) {
      Thread.sleep(50);
    }
    // Members keep the order they were added in, and B, given as b, keeps its registered case.
    assertArrayEquals(new String[] {here, "B", "C"}, clusters.getCluster("default").getMachines());
    assertEquals(0, clusters.getDefaultCluster().getMachines().length);
  }

  @Test
  public void removeMachines() throws Exception {
    clusters.removeServerMachines("default", new String[] {here});
    // Removing the only member leaves the cluster empty rather than deleted, and here goes back to
    // the pool.
    assertEquals(0, clusters.getCluster("default").getMachines().length);
    assertArrayEquals(new String[] {here}, clusters.getDefaultCluster().getMachines());
  }

  @Test
  public void aClusterThatClashesIsNotCreated() throws Exception {
    // Each case fails with its own message: a name equal but for case, the TCP port 4000 already
    // held by default, and a machine that is already a member elsewhere.
    expectFailure(() -> clusters.createCluster(new Cluster("DEFAULT")), "already exists");
    Cluster clash = new Cluster("maps");
    ClusterProtocol port = new ClusterProtocol(ClusterProtocolType.TCP);
    port.setTCPClusterPort(4000);
    clash.setProtocol(port);
    expectFailure(() -> clusters.createCluster(clash), "used by another cluster");
    Cluster taken = new Cluster("maps");
    taken.addMachine(here);
    expectFailure(() -> clusters.createCluster(taken), "in a cluster already");
    // A null read shows that none of the failed creations wrote the cluster's file.
    assertNull(site.getConfigStore().readJSON("clusters/maps.json"));
  }

  @Test
  public void listMachinesWithDataStoreMachinesAndProtocol() throws Exception {
    // The data item names one data store machine, DS1, in the PRIMARY role and no standby, so the
    // standby lookup below gives null.
    site.getDataspaceManager().registerItem(DataItem.fromJson(new JSONObject("{'path':'/enterpriseDatabases/ds',"
        + "'type':'egdb','provider':'arcgisdatastore','info':{'machines':[{'name':'DS1','role':'PRIMARY'}]}}")));
    assertEquals(here, ServerMachine.toJSON(machines.getAllServerMachines()[0]).getString("machineName"));
    List<DataItem> items = LogManager.getEGDBItemsByDataStoreProvider();
    assertEquals("DS1", DataspaceManager.getPrimaryMachine(items.get(0)));
    assertNull(DataspaceManager.getStandbyMachine(items.get(0)));
    // A new site's security config uses plain HTTP.
    assertEquals("HTTP", site.getSecurityManager().getSecurityConfig().getProtocol());
  }

  @Test
  public void registerMachineWithItsCertificateAndTheSitesSSL() throws Exception {
    // SSL is turned on for the whole site before B is registered, so enableSSL below gets true
    // from the stored config.
    site.getConfigStore().writeJSON("security/config.json", new JSONObject("{\"sslEnabled\":true}"));
    ServerMachine machine = register("B");
    assertNull(machines.getServerMachineConfig("B").getWebServerCertificateAlias());
    SSLManager.generateCertificate(null, null, -1, null, null, 12000, machine, true, null);
    SSLManager.enableSSL(site.getConfigStore().getSecurityConfig().isSslEnabled(), machine);
    // The poll succeeds because the server at otherURL answers, even with 500; against the
    // released port the same poll fails in machineNamesAndAdminURLsThatAreRefused.
    machines.pollWebServer(30, machine);
    // The config is looked up as b; after the certificate is generated, the alias is the default
    // one and SSL is on.
    ServerMachineConfig config = machines.getServerMachineConfig("b");
    assertEquals(SSLManager.DEFAULT_ALIAS, config.getWebServerCertificateAlias());
    assertTrue(config.isSSLEnabled());
  }

  @Test
  public void renameMachineInItsClusterWithItsCertificates() throws Exception {
    SSLManager.generateCertificate("web", null, -1, null, null, -1, machines.getServerMachine(here), false, null);
    // The rename is requested with the lowercased current name; the new name then shows in the
    // machine list, in the cluster membership and in the certificate list.
    machines.renameServerMachine(here.toLowerCase(), "NEWNAME");
    assertEquals("NEWNAME", machines.getAllServerMachines()[0].getMachineName());
    assertArrayEquals(new String[] {"NEWNAME"}, clusters.getCluster("default").getMachines());
    assertEquals(Arrays.asList("web"), SSLManager.listCertificates(machines.getServerMachine("NEWNAME")));
  }

  @Test
  public void editMachineThenItsInfo() throws Exception {
    ServerMachine machine = new ServerMachine(here);
    machine.setAdminURL("http://there:6080/arcgis/admin");
    ServerMachineConfig config = new ServerMachineConfig(here);
    config.setPort("HttpPort", 6080);
    config.setSocMaxHeapSize(256);
    // SSL is switched on before the edit, and the edit must not reset it.
    SSLManager.enableSSL(true, machine);
    machines.editServerMachine(machine, config);
    assertTrue("an edit keeps HTTPS", machines.getServerMachineConfig(here).isSSLEnabled());
    JSONObject json = ServerMachineConfig.toJSON(machines.getServerMachineConfig(here));
    assertEquals(6080, json.getJSONObject("ports").getInt("HttpPort"));
    assertEquals(256, json.getInt("socMaxHeapSize"));
    assertEquals("http://there:6080/arcgis/admin", machines.getServerMachine(here).getAdminURL());
  }

  @Test
  public void stopThenStartAMachineWithItsStatus() throws Exception {
    // Stopping changes only the configured state; the real-time state still reads STARTED right
    // after the call.
    machines.stopServerMachine(here, false);
    assertEquals("{\"configuredState\":\"STOPPED\",\"realTimeState\":\"STARTED\"}",
        Status.toJSON(machines.getServerMachineStatus(here)).toString());
    machines.startServerMachine(here, false);
    assertEquals(State.STARTED, machines.getServerMachine(here).getConfiguredState());
  }

  @Test
  public void unregisterMachineTakesItOutOfItsClusterWithItsCertificates() throws Exception {
    ServerMachine machine = register("B");
    // B gets a certificate before it is unregistered; registering B again at the end and
    // generating its certificate anew must not fail.
    SSLManager.generateCertificate(null, null, -1, null, null, -1, machine, true, null);
    // Unregistering here, the only member of default, leaves that cluster with no machines.
    machines.unregisterServerMachine(here);
    machines.unregisterServerMachine("B");
    assertEquals(0, machines.getAllServerMachines().length);
    assertEquals(0, clusters.getCluster("default").getMachines().length);
    SSLManager.generateCertificate(null, null, -1, null, null, -1, register("B"), true, null);
  }

  @Test
  public void machineNamesAndAdminURLsThatAreRefused() throws Exception {
    // A space in a machine name is refused both when registering and when renaming.
    ServerMachine spaced = new ServerMachine("my host");
    spaced.setAdminURL(otherURL);
    expectFailure(() -> machines.registerServerMachineAndCheckDataStores(spaced), "has a space");
    expectFailure(() -> machines.renameServerMachine(here, "a b"), "has a space");
    ServerMachine silent = new ServerMachine("B");
    silent.setAdminURL(deadURL);
    // The unreachable admin URL appears in the failure message of both registration and polling.
    expectFailure(() -> machines.registerServerMachineAndCheckDataStores(silent), deadURL);
    expectFailure(() -> machines.pollWebServer(1, silent), deadURL);
    // here lowercased counts as the same machine and is refused; the count below shows that no
    // refused call added a machine.
    expectFailure(() -> register(here.toLowerCase()), "registered already");
    assertEquals(1, machines.getAllServerMachines().length);
  }

  /**
   * Registers a machine whose admin URL is the answering server, since registration against the
   * released port fails.
   */
  ServerMachine register(String name) throws Exception {
    ServerMachine machine = new ServerMachine(name);
    machine.setAdminURL(otherURL);
    machines.registerServerMachineAndCheckDataStores(machine);
    return machine;
  }

  /**
   * Points a registered machine at the released port and keeps its stored config, so later status
   * checks find it not answering.
   */
  void answerNoMore(String name) throws Exception {
    ServerMachine machine = new ServerMachine(name);
    machine.setAdminURL(deadURL);
    machines.editServerMachine(machine, machines.getServerMachineConfig(name));
  }

  /**
   * Passes only when the job throws an AdminException whose message contains the text; the actual
   * message serves as the assertion message, so a mismatch shows it.
   */
  static void expectFailure(ThrowingRunnable job, String message) {
    AdminException e = assertThrows("expected a failure: " + message, AdminException.class, job);
    assertTrue(e.getMessage(), e.getMessage().contains(message));
  }
}

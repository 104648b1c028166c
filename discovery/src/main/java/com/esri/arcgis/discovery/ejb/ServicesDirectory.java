package com.esri.arcgis.discovery.ejb;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Looks services up in the engine through JNDI and keeps one proxy per lookup name. A service is
 * looked up with the JNDI environment of its cluster: the only cluster when there is one, else
 * the cluster its configuration names ("clusterName" in services/&lt;lookup name&gt;.json of the
 * config store), else the cluster "default", else the first by name.
 */
public class ServicesDirectory {
  /**
   * The cluster whose environment is used when the service's configuration names no cluster, or
   * one that is not known here.
   */
  private static final String DEFAULT_CLUSTER = "default";

  private final Map<String, Properties> clusterLookupInfos;
  private final Map<String, Object> proxies = new ConcurrentHashMap<String, Object>();

  /** @param clusterLookupInfos cluster name to the JNDI environment of the cluster */
  public ServicesDirectory(Map<String, Properties> clusterLookupInfos) {
    // A TreeMap keeps the clusters ordered by name, so "the first" further down is the first by
    // name. A null map leaves no clusters, and every lookup then throws NamingException.
    this.clusterLookupInfos = clusterLookupInfos == null ? new HashMap<String, Properties>() : new TreeMap<String, Properties>(clusterLookupInfos);
  }

  /**
   * Returns the proxy of a service, the cached one unless {@code newProxyOnly} is true, in which
   * case the cached proxy is dropped and the service looked up afresh.
   *
   * @throws RemoteException when the naming service cannot be reached
   * @throws NamingException when the service is not found or there is no cluster to look in
   */
  public Object lookup(String lookupName, boolean newProxyOnly) throws NamingException, RemoteException {
    // The cached proxy is dropped before the new lookup. If that lookup fails, nothing stays
    // cached, so the next plain lookup tries again.
    if (newProxyOnly) {
      proxies.remove(lookupName);
    } else {
      Object proxy = proxies.get(lookupName);
      if (proxy != null) {
        return proxy;
      }
    }
    Context context = new InitialContext(getEnvironment(lookupName));
    try {
      Object proxy = context.lookup(lookupName);
      // Concurrent lookups of one name may each look it up; the last proxy put is the one kept.
      proxies.put(lookupName, proxy);
      return proxy;
    } catch (CommunicationException e) {
      throw new RemoteException("Could not reach the naming service to look up '" + lookupName + "'.", e);
    } finally {
      context.close();
    }
  }

  /** Returns the proxy of the service catalog, as {@link #lookup} does. */
  public Object getServiceCatalog(boolean newProxyOnly) throws NamingException, RemoteException {
    return lookup(ServiceNameBuilder.getServiceCatalogName(), newProxyOnly);
  }

  private Properties getEnvironment(String lookupName) throws NamingException {
    if (clusterLookupInfos.isEmpty()) {
      throw new NamingException("No cluster to look up '" + lookupName + "' in.");
    }
    // With a single cluster, the service's configuration is never read.
    if (clusterLookupInfos.size() == 1) {
      return clusterLookupInfos.values().iterator().next();
    }
    String clusterName = getClusterName(lookupName);
    Properties env = clusterName == null ? null : clusterLookupInfos.get(clusterName);
    if (env == null) {
      env = clusterLookupInfos.get(DEFAULT_CLUSTER);
    }
    // With neither the named cluster nor "default", the first cluster by name is used.
    return env != null ? env : clusterLookupInfos.values().iterator().next();
  }

  /** The cluster the service's configuration names, or null. */
  private String getClusterName(String lookupName) {
    // The config store folder comes from the environment of the first cluster by name, or
    // PathFinder's default when that environment has none.
    String store = clusterLookupInfos.values().iterator().next().getProperty(PathFinder.CONFIG_STORE, PathFinder.getConfigStoreDir());
    File file = new File(store, "services" + File.separator + lookupName + ".json");
    if (!file.isFile()) {
      return null;
    }
    try {
      return new JSONObject(FileUtil.readFileAsString(file.getPath())).optString("clusterName", null);
    } catch (IOException | RuntimeException e) {
      return null;
    }
  }
}

package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A plain stand-in for the site's platform services, processes that are not part of this program:
 * no process is started or stopped. It keeps each service's state in the service's config store
 * file ({@link PlatformService}), so start, stop and status answer from that state; a service runs
 * exactly when it is meant to.
 */
public class PlatformServicesManager {
  static final String STARTED = "STARTED";
  static final String STOPPED = "STOPPED";
  private static final String SERVICES = "system/platformservices";

  private final ConfigStore store;

  public PlatformServicesManager(ConfigStore store) {
    this.store = store;
  }

  /**
   * The platform services of the site, in the order of their file names.
   *
   * @throws AdminException when a file cannot be read
   */
  public Collection<PlatformService> getServices() throws AdminException {
    List<PlatformService> services = new ArrayList<PlatformService>();
    for (JSONObject json : store.readAllJSON(SERVICES)) {
      services.add(new PlatformService(json));
    }
    // A new list on each call; callers may change it.
    return services;
  }

  /** @throws AdminException for an unknown service, or a file that cannot be read */
  public PlatformService getServiceById(String id) throws AdminException {
    ConfigStore.checkFileName("platform service", id);
    String path = store.find(SERVICES, id + ".json");
    // A file that is found but reads as null counts as an unknown service.
    JSONObject json = path == null ? null : store.readJSON(path);
    if (json == null) {
      throw new AdminException("There is no platform service " + id + ".");
    }
    return new PlatformService(json);
  }

  public PlatformServiceStatus getServiceStatusById(String id) throws AdminException {
    String state = getServiceById(id).getConfiguredState();
    // The real-time state is the configured one, since no process is watched.
    return new PlatformServiceStatus(state, state);
  }

  public PlatformServiceStatus startService(String id) throws AdminException {
    // Starting a started service writes the same state again and raises no error.
    return setState(id, STARTED);
  }

  public PlatformServiceStatus stopService(String id) throws AdminException {
    return setState(id, STOPPED);
  }

  /**
   * Starts a platform service on this machine ({@link #startService}).
   *
   * @return its state
   * @throws AdminException for an unknown service, also when the machine has no site
   */
  public State startServiceLocal(String id) throws AdminException {
    startService(id);
    // STARTED is returned without reading the state back.
    return State.STARTED;
  }

  /** Stops a platform service on this machine ({@link #stopService}). @return its state */
  public State stopServiceLocal(String id) throws AdminException {
    stopService(id);
    return State.STOPPED;
  }

  /** The state of a platform service on this machine: the one it is meant to be in. */
  public State getServiceStatusByIdLocal(String id) throws AdminException {
    return State.fromName(getServiceById(id).getConfiguredState());
  }

  private PlatformServiceStatus setState(String id, String state) throws AdminException {
    // getServiceById throws for an unknown id first, so the find below has a file to find. The
    // other fields of the file are kept.
    JSONObject json = getServiceById(id).toJSON();
    json.put(PlatformService.CONFIGURED_STATE, state);
    store.writeJSON(store.find(SERVICES, id + ".json"), json);
    return new PlatformServiceStatus(state, state);
  }
}

// Stand-in for the service engine: the naming context whose lookups give the engine's services,
// answered from the config store.
package com.esri.arcgis.discovery.stubs.engine;

import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * Looks up a service by its lookup name ({@code [folder/]name.Type}, the file
 * {@code services/<lookup name>.json} of the config store, names matched ignoring case) or the
 * catalog by the catalog name. Only lookups are supported: the context has no default context for
 * the other operations.
 */
class EngineContext extends InitialContext {
  private final Object root;

  EngineContext(Hashtable<?, ?> environment) throws NamingException {
    super(true);
    root = environment == null ? null : environment.get(PathFinder.CONFIG_STORE);
  }

  /**
   * @throws NameNotFoundException when the config store has no such service or the service or its
   *           cluster is stopped
   */
  @Override
  public Object lookup(String name) throws NamingException {
    ConfigStore store = new ConfigStore(root != null ? root.toString() : PathFinder.getConfigStoreDir());
    if (name.equals(ServiceNameBuilder.getServiceCatalogName())) {
      return new CatalogService(store);
    }
    File file = store.findServiceFile(name);
    if (file == null) {
      throw new NameNotFoundException("Service '" + name + "' is not deployed.");
    }
    try {
      if (store.isStopped(ConfigStore.read(file))) {
        throw new NameNotFoundException("Service '" + name + "' is stopped.");
      }
    } catch (IOException e) {
      NamingException ne = new NamingException("Cannot read the configuration of service '" + name + "'.");
      ne.setRootCause(e);
      throw ne;
    }
    return new EngineService(store.getLookupName(file), file, store);
  }

  @Override
  public Object lookup(Name name) throws NamingException {
    return lookup(name.toString());
  }

  /**
   * Does nothing, whereas InitialContext.close also drops the environment and closes the default
   * context.
   */
  @Override
  public void close() {
  }
}

// Stand-in for the service engine: the naming context whose lookups give the engine's services,
// answered from the config store.
package com.esri.arcgis.discovery.stubs.engine;

import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

/**
 * Looks up a service by its lookup name ({@code [folder/]name.Type}, the file
 * {@code services/<lookup name>.json} of the config store, names matched ignoring case) or the
 * catalog by the catalog name. Only lookups are supported.
 */
class EngineContext implements Context {
  static final String CONFIG_STORE_PROPERTY = "arcgis.configstore";

  private final Hashtable<Object, Object> environment;

  EngineContext(Hashtable<?, ?> environment) {
    this.environment = environment == null ? new Hashtable<Object, Object>() : new Hashtable<Object, Object>(environment);
  }

  /**
   * @throws NameNotFoundException when the config store has no such service or the service is
   *           stopped
   */
  @Override
  public Object lookup(String name) throws NamingException {
    Object root = environment.get(CONFIG_STORE_PROPERTY);
    ConfigStore store = new ConfigStore(root != null ? root.toString() : PathFinder.getConfigStoreDir());
    if (name.equals(ServiceNameBuilder.getServiceCatalogName())) {
      return new CatalogService(store);
    }
    File file = store.findServiceFile(name);
    if (file == null) {
      throw new NameNotFoundException("Service '" + name + "' is not deployed.");
    }
    try {
      if (ConfigStore.isStopped(ConfigStore.read(file))) {
        throw new NameNotFoundException("Service '" + name + "' is stopped.");
      }
    } catch (IOException e) {
      NamingException ne = new NamingException("Cannot read the configuration of service '" + name + "'.");
      ne.setRootCause(e);
      throw ne;
    }
    return new EngineService(store.getLookupName(file), file);
  }

  @Override
  public Object lookup(Name name) throws NamingException {
    return lookup(name.toString());
  }

  @Override
  public Hashtable<?, ?> getEnvironment() {
    return new Hashtable<Object, Object>(environment);
  }

  @Override
  public Object addToEnvironment(String propName, Object propVal) {
    return environment.put(propName, propVal);
  }

  @Override
  public Object removeFromEnvironment(String propName) {
    return environment.remove(propName);
  }

  @Override
  public void close() {
  }

  @Override
  public String getNameInNamespace() {
    return "";
  }

  @Override
  public void bind(Name name, Object obj) throws NamingException { throw unsupported(); }
  @Override
  public void bind(String name, Object obj) throws NamingException { throw unsupported(); }
  @Override
  public void rebind(Name name, Object obj) throws NamingException { throw unsupported(); }
  @Override
  public void rebind(String name, Object obj) throws NamingException { throw unsupported(); }
  @Override
  public void unbind(Name name) throws NamingException { throw unsupported(); }
  @Override
  public void unbind(String name) throws NamingException { throw unsupported(); }
  @Override
  public void rename(Name oldName, Name newName) throws NamingException { throw unsupported(); }
  @Override
  public void rename(String oldName, String newName) throws NamingException { throw unsupported(); }
  @Override
  public NamingEnumeration<NameClassPair> list(Name name) throws NamingException { throw unsupported(); }
  @Override
  public NamingEnumeration<NameClassPair> list(String name) throws NamingException { throw unsupported(); }
  @Override
  public NamingEnumeration<Binding> listBindings(Name name) throws NamingException { throw unsupported(); }
  @Override
  public NamingEnumeration<Binding> listBindings(String name) throws NamingException { throw unsupported(); }
  @Override
  public void destroySubcontext(Name name) throws NamingException { throw unsupported(); }
  @Override
  public void destroySubcontext(String name) throws NamingException { throw unsupported(); }
  @Override
  public Context createSubcontext(Name name) throws NamingException { throw unsupported(); }
  @Override
  public Context createSubcontext(String name) throws NamingException { throw unsupported(); }
  @Override
  public Object lookupLink(Name name) throws NamingException { throw unsupported(); }
  @Override
  public Object lookupLink(String name) throws NamingException { throw unsupported(); }
  @Override
  public NameParser getNameParser(Name name) throws NamingException { throw unsupported(); }
  @Override
  public NameParser getNameParser(String name) throws NamingException { throw unsupported(); }
  @Override
  public Name composeName(Name name, Name prefix) throws NamingException { throw unsupported(); }
  @Override
  public String composeName(String name, String prefix) throws NamingException { throw unsupported(); }

  private static OperationNotSupportedException unsupported() {
    return new OperationNotSupportedException("The engine's naming context only looks services up.");
  }
}

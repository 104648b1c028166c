// Stand-in for the service engine: the JNDI context factory that the cluster lookup info names
// (java.naming.factory.initial). The real engine's services are not rebuilt.
package com.esri.arcgis.discovery.stubs.engine;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * Makes the naming context in which the services of the config store are looked up. The config
 * store folder comes from the environment property {@code arcgis.configstore}.
 */
public class EngineContextFactory implements InitialContextFactory {

  @Override
  public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
    return new EngineContext(environment);
  }
}

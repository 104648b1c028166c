/*
 * Tests that ServicesDirectory caches the object a naming lookup returns for each name and looks
 * it up again only when a new one is asked for. It also checks that an unreachable naming service
 * is reported as a RemoteException. A JNDI factory that counts its lookups stands behind the
 * directory.
 */
package com.esri.arcgis.discovery.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.rmi.RemoteException;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import org.junit.Test;

/** The proxy cache that the servlets' retry on a RemoteException relies on. */
public class ServicesDirectoryTest {
  /**
   * Static so that the factory, which JNDI creates by class name, can reach it; it is never reset,
   * so the counts assume no other lookup goes through this factory in the JVM.
   */
  static final AtomicInteger lookups = new AtomicInteger();

  /** A naming service that answers a new object per lookup, and cannot be reached for "down". */
  public static class CountingFactory implements InitialContextFactory {
    public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
      // The lazy constructor skips building a default context, so no other factory is called; only
      // lookup and close are overridden.
      return new InitialContext(true) {
        public Object lookup(String name) throws NamingException {
          if (name.equals("down")) {
            throw new CommunicationException(name);
          }
          lookups.incrementAndGet();
          return new Object();
        }

        public void close() {
        }
      };
    }
  }

  @Test
  public void cachedProxyUntilANewOneIsAskedForAndUnreachableIsRemote() throws Exception {
    Properties env = new Properties();
    env.setProperty(Context.INITIAL_CONTEXT_FACTORY, CountingFactory.class.getName());
    ServicesDirectory directory = new ServicesDirectory(Collections.singletonMap("default", env));
    Object first = directory.lookup("Maps/Roads.MapServer", false);
    assertSame(first, directory.lookup("Maps/Roads.MapServer", false));
    assertEquals(1, lookups.get());
    // Passing true forces a new lookup, and its result replaces the cached one.
    Object fresh = directory.lookup("Maps/Roads.MapServer", true);
    assertNotSame(first, fresh);
    assertSame(fresh, directory.lookup("Maps/Roads.MapServer", false));
    assertEquals(2, lookups.get());
    // The failing lookup throws before it is counted, and its CommunicationException comes out as
    // a RemoteException.
    assertThrows(RemoteException.class, () -> directory.lookup("down", false));
  }
}

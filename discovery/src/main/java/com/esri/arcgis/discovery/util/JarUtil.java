package com.esri.arcgis.discovery.util;

import java.lang.reflect.Method;

public class JarUtil {
  /**
   * Appends a jar to the application class path, so that Class.forName finds its classes. The JVM
   * must run with {@code --add-opens java.base/jdk.internal.loader=ALL-UNNAMED}.
   */
  public static void loadJar(String path) throws Exception {
    ClassLoader loader = ClassLoader.getSystemClassLoader();
    // getDeclaredMethod searches only the loader's own class, not its superclasses, so another
    // system class loader throws NoSuchMethodException.
    Method append = loader.getClass().getDeclaredMethod("appendToClassPathForInstrumentation", String.class);
    append.setAccessible(true);
    append.invoke(loader, path);
  }
}

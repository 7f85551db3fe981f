package com.calrotec.wsnlibrary.ui;

import com.calrotec.wsnlibrary.ServiceController;
import com.calrotec.wsnlibrary.ServiceRegistrationListener;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Class loader that looks up classes in the LAF class loader first, then in the
 * registered UI class loaders, then in the parent.
 */
public class CompaundUiClassLoader extends ClassLoader {
  
  private ClassLoader lafClassLoader;
  
  private Collection<ClassLoader> uiClassLoaders;

  /**
   * The listener is added before the current services are read, so a loader registered between the
   * two steps is still caught. The set ignores the duplicate that can result.
   */
  public CompaundUiClassLoader(ClassLoader lafClassLoader) {
    this.lafClassLoader = lafClassLoader;
    this.uiClassLoaders = new CopyOnWriteArraySet<ClassLoader>();
    
    ServiceController.addServiceRegListener(Activator.context, new ServiceRegistrationListener<ClassLoader>() {
      /**
       * {@inheritDoc}
       */
      public void serviceRegistered(ClassLoader service) {
        uiClassLoaders.add(service);
      }

      /**
       * {@inheritDoc}
       */
      public void serviceUnregistered(ClassLoader service) {
        uiClassLoaders.remove(service);
      }
    }, ClassLoader.class, "(ClassLoaderId=UIClassLoader)");
    
    uiClassLoaders.addAll(ServiceController.getServices(Activator.context, 
                                                        ClassLoader.class, 
                                                        "(ClassLoaderId=UIClassLoader)"));
  }
  
  /**
   * {@inheritDoc}
   */
  public Class<?> loadClass(String name) throws ClassNotFoundException {
    Class<?> uiClass = null;
    
    try {
      // Lookup order is LAF loader, then each registered UI loader, then the parent; the first hit
      // wins.
      uiClass = lafClassLoader.loadClass(name);
    } catch (ClassNotFoundException e) {
      // OK -- LAF may not contain the class
    }
    
    Iterator<ClassLoader> iter = uiClassLoaders.iterator();
    // A loader that misses the class is skipped and the next one is tried.
    while (uiClass == null && iter.hasNext()) {
      ClassLoader l = iter.next();
      try {
        uiClass = l.loadClass(name);
      } catch (ClassNotFoundException e) {
        // OK -- UI services class loader may not contain the class
      }
    }
    
    if (uiClass == null) {
      uiClass = super.loadClass(name);
    }
    
    // super.loadClass throws rather than returning null, so this branch is not expected to run.
    if (uiClass == null) {
      throw new ClassNotFoundException();
    }
    
    return uiClass;
  }
}

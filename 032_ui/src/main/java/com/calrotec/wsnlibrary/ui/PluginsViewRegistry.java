/*
 * ViewRegistry backed by the OSGi service registry. A view is a View service published with a
 * ViewID property. Each call queries Activator.context again and keeps no cache, so views added or
 * removed by other bundles show up on the next call.
 */
package com.calrotec.wsnlibrary.ui;

import com.calrotec.wsnlibrary.syslogger.SysLogger;

import java.util.Collection;
import java.util.HashSet;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Implementation of {@link ViewRegistry} which uses OSGI to obtain views 
 * from different plugins.
 * 
 */
public class PluginsViewRegistry implements ViewRegistry {
  
  private static final SysLogger log = SysLogger.getLogger(PluginsViewRegistry.class);
  
  /**
   * @see com.calrotec.wsnlibrary.ui.ViewRegistry#getView(java.lang.String)
   */
  @Override
  public View getView(String id) {
    try {
      // The id "map" gives the filter "(ViewID=map)". An id that contains filter syntax characters
      // such as parentheses throws InvalidSyntaxException, which is logged, and null is returned.
      final Collection<ServiceReference<View>> refs =
          Activator.context.getServiceReferences(View.class, "(ViewID=" + id + ")");
      for (ServiceReference<View> ref : refs) {
        View view = Activator.context.getService(ref);
        // A service is returned only if its own getID equals the requested id. Null is returned
        // when no service matches.
        if (view.getID().equals(id)) {
          return view;
        }
      }
      
    } catch (InvalidSyntaxException e) {
      log.error("Failed to get view with id=" + id, e);
    }
    
    return null;
  }
  
  /**
   * @see com.calrotec.wsnlibrary.ui.ViewRegistry#getViews()
   */
  @Override
  public Collection<View> getViews() {
    // In a HashSet, a View object registered more than once is listed only once. "(ViewID=*)"
    // matches every View that has any ViewID property.
    Collection<View> views = new HashSet<View>();
    
    try {
      final Collection<ServiceReference<View>> refs =
          Activator.context.getServiceReferences(View.class, "(ViewID=*)");
      for (ServiceReference<View> ref : refs) {
        views.add(Activator.context.getService(ref));
      }
    } catch (InvalidSyntaxException e) {
      log.error("Failed to get list of all views", e);
    }
    
    return views;
  }

}

/*
 * Declares lookup of views, as a whole collection or by ID string.
 */
package com.calrotec.wsnlibrary.ui;

import java.util.Collection;

public interface ViewRegistry {
  
  Collection<View> getViews();
  
  View getView(String viewId);

}

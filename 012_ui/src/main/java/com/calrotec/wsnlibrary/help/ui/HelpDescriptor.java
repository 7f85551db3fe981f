package com.calrotec.wsnlibrary.help.ui;

import java.net.URL;

/**
 * Service description of a Javahelp source
 */
public class HelpDescriptor {

   /**
    * Read together with classLoader to build a HelpSet, so the loader must be able to resolve this
    * URL's relative entries.
    */
   public final URL resource;
   public final ClassLoader classLoader;
   
   /**
    * Constructs a new {@link HelpDescriptor}
    * @param resource the hs resource
    * @param classLoader the hs classloader
    */
   public HelpDescriptor(URL resource, ClassLoader classLoader) {
      this.resource = resource;
      this.classLoader = classLoader;
   }
   
}

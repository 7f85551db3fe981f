/*
 * Producer with a renamable name and a unique name used for reference lookups.
 */
package com.calrotec.wsnlibrary.structs.xml.producers;

public interface NamedElementProducer extends ElementProducer {

    public String getName();
    public String getUName();
    public void setName(String uniqueName);

}

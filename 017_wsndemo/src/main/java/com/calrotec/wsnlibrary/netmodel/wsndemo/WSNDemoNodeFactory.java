package com.calrotec.wsnlibrary.netmodel.wsndemo;

/**
 * Factory that will create nodes that are required by user
 */
public interface WSNDemoNodeFactory
{
    /**
     * Must return a new WSNDemoNode, which the model then fills from packet parameters.
     */
    public WSNDemoNode createNode();
}

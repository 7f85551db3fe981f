package com.calrotec.wsnlibrary.netmodel.wsndemo;

/**
 * Default implementation of the node factory
 */
public class DefaultWSNDemoNodeFactory implements WSNDemoNodeFactory {

    /**
     * Every call returns a fresh node with no parameters and a refresh time of zero.
     */
    @Override
    public WSNDemoNode createNode () {
        return new WSNDemoNode();
    }
}

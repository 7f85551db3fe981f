/*
 * Creates serial connection UIs: each createUI call returns a new SerialConnectionUI in extender
 * mode, seeded from the given connection, and the type string matches that UI's own.
 */
package com.calrotec.wsnlibrary.connection.serial.ui;

import com.calrotec.wsnlibrary.connection.Connection;
import com.calrotec.wsnlibrary.connection.serial.SerialDescriptor;
import com.calrotec.wsnlibrary.connection.ui.ConnectionUIFactory;

/**
 * Factory for serial ConnectionUI.
 */
public class SerialConnectionUIFactory implements ConnectionUIFactory<SerialDescriptor> {

    @Override
    public SerialConnectionUI createUI(Connection connection) {
        return new SerialConnectionUI(connection);
    }

    public String getConnectionType() {
        return "Serial";
    }
}

/*
 * Swing action labelled with the given name; each time it fires it builds a new PreferencesDialog
 * over the stored frame and shows it, blocking until that modal dialog closes.
 */
package com.calrotec.wsnlibrary.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;

/**
 * Action for PreferencesDialog
 *
 */
public class PreferencesAction extends AbstractAction {
       
    private static final long serialVersionUID = 7732189709237497132L;

    private JFrame frame;
    
    public PreferencesAction(String name, JFrame frame) {      
        putValue(NAME, name);     
        this.frame = frame;
    }
    
    
    public void actionPerformed(ActionEvent e) {        
        new PreferencesDialog(frame).setVisible(true);
    }
    
}

/*
 * Contract for a view: a name, an ID and a Swing component, init and close calls, and the
 * ViewBlock it currently sits in.
 */
package com.calrotec.wsnlibrary.ui;

import javax.swing.JComponent;

public interface View {
	
	public void init();
	
	public String getName();
	
	public String getID();
	
    public JComponent getComponent();
    
    public void close();
    
    public ViewBlock getViewBlock();
    
    public void setViewBlock(ViewBlock viewBlock);
    
    /**
     * Indicates whether to show view's header or not.
     */
    public boolean isShowHeader();
}

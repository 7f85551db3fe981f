/*
 * Draws one wireless network node as an icon, with its label underneath, a column of chosen
 * parameter values beside it, and an identity button that shows while the view is selected. The
 * node's NodeType parameter picks the icon, and ShortAddress gives the label unless a label was
 * set explicitly. Pressing the identity button writes an "identity" command packet to the demo
 * environment's stream. An IdentityStatus value of 0 seen during paint starts a red border blink,
 * which a Swing timer toggles until the preferred IdentityDuration has passed.
 */
package com.calrotec.wsnlibrary.netmodel.wsndemo.ui;

import com.calrotec.wsnlibrary.RunInfo;
import com.calrotec.wsnlibrary.ServiceController;
import com.calrotec.wsnlibrary.core.values.FixPointValue;
import com.calrotec.wsnlibrary.core.values.StringValue;
import com.calrotec.wsnlibrary.core.values.UShortValue;
import com.calrotec.wsnlibrary.netmodel.Node;
import com.calrotec.wsnlibrary.netmodel.NodeParameter;
import com.calrotec.wsnlibrary.netmodel.NodeParameterFormatter;
import com.calrotec.wsnlibrary.netmodel.ui.ResourceManager;
import com.calrotec.wsnlibrary.netmodel.ui.nodeview.Action;
import com.calrotec.wsnlibrary.netmodel.ui.nodeview.MouseAction;
import com.calrotec.wsnlibrary.netmodel.ui.nodeview.PhysicalNodeView;
import com.calrotec.wsnlibrary.netmodel.wsndemo.WSNDemoNode;
import com.calrotec.wsnlibrary.protocol.BasicPacket;
import com.calrotec.wsnlibrary.protocol.wsndemo.DefaultWSNDemoXMLStream;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.Timer;

public class WSNDemoNodeView extends PhysicalNodeView {
    private static final int BASE_WIDTH = 40;
    private static final int BASE_HEIGHT = 45;
    /**
     * Read from the node's NodeType parameter: 0 means coordinator, 1 means router, and any other
     * value means end device; it picks the icon image.
     */
    private int nodeType = 0;
    protected NodeButton idetityButton;
    /**
     * Becomes true once a non-empty label is set explicitly; while it is true, refresh no longer
     * replaces the label with ShortAddress.
     */
    private boolean staticLabel = false;
    protected int baseNodeFontHeight = 8;
    protected Image image;
    private NodeParameterFormatter formatter;
    /**
     * Wall-clock time in milliseconds at which blinking stops; each call to blink moves it
     * forward.
     */
    private long blinkEndTime = 0;
    private boolean highlightBorder = false;
    /**
     * Repeating blink timer, null when no blink is running, so a blink call made during a blink
     * only extends blinkEndTime and starts no second timer.
     */
    private Timer timer;
	
	public WSNDemoNodeView() {
		super();
		createButtonAndFormatter();

		// Without a node, only the base size is set; nodeType and image stay unset until setNode
		// runs.
		setBaseBounds(new Rectangle(0, 0, BASE_WIDTH, BASE_HEIGHT));
		setPaintBorder(false);
	}

	/**
	 * The identity button and the parameter formatter, shared through the resource manager.
	 */
	private void createButtonAndFormatter() {
		idetityButton = 
					new NodeButton(20, 60, 12, 
							((ImageIcon)ResourceManager.getInstance().
								getProperty("identityButtonImageOn")).
									getImage(), 
							((ImageIcon)ResourceManager.getInstance().
								getProperty("identityButtonImageOff")).
									getImage());
		// Uses the shared formatter if one is registered, otherwise a fresh one, so paint always
		// has a formatter.
		formatter = (NodeParameterFormatter) ResourceManager.getInstance().
												getProperty("nodeFormatter");
		if (formatter == null) {
			formatter = new NodeParameterFormatter();
		}
	}

	
	public WSNDemoNodeView(Node node) {
		super(node);
		createButtonAndFormatter();
		setBounds(new Rectangle(0, 0, BASE_WIDTH, BASE_HEIGHT));
		// The cast expects a NodeType parameter holding a FixPointValue; the value is truncated to
		// int.
		nodeType = (int) ((FixPointValue)(node.getParameter(
										"NodeType").getValue())).
																getLongValue();
		// 0 - coordinator, 1 - router, otherwise end device
		if(nodeType == 0){
			// Only the coordinator gets a fixed center.
			setCenterFixed(true);
			image = ((ImageIcon)ResourceManager.getInstance().
					getProperty("coordImage")).getImage();
		}
		else if(nodeType == 1){	
			image = ((ImageIcon)ResourceManager.getInstance().
					getProperty("routerImage")).getImage();
		}
		else{
			image = ((ImageIcon)ResourceManager.getInstance().
					getProperty("enddeviceImage")).getImage();
		}
		setPaintBorder(false);
		refresh();
	}
	
	public void setScale(float scale) {
	    super.setScale(scale);
	    idetityButton.setScale(scale);
	    refresh();
	}
	
	

	public void setNode(Node node) {
		super.setNode(node);
		nodeType = (int) ((FixPointValue)(node.getParameter(
										"NodeType").getValue())).
																getLongValue();
		if(nodeType == 0){
			setCenterFixed(true);
			image = ((ImageIcon)ResourceManager.getInstance().
					getProperty("coordImage")).getImage();
		}
		else if(nodeType == 1){	
			image = ((ImageIcon)ResourceManager.getInstance().
					getProperty("routerImage")).getImage();
		}
		else{
			image = ((ImageIcon)ResourceManager.getInstance().
					getProperty("enddeviceImage")).getImage();
		}
		refresh();
	}
	
	public int getNodeType() {
		return nodeType;
	}
	
	/**
	 * A press inside the identity button sends the identity command and consumes the action;
	 * hovering over the button highlights it, and any mouse action outside the button clears the
	 * highlight.
	 */
	public boolean processAction(Action action) {
		if (action instanceof MouseAction) {	
			if (idetityButton.contain(((MouseAction)action).getX(), 
						((MouseAction)action).getY(), this)) {
				if (((MouseAction)action).getType() == MouseAction.Type.PRESSED) {
					DefaultWSNDemoXMLStream stream = 
						ServiceController.
							getService(Activator.context, WSNDemoEnvironment.class).getStream();
					if(stream != null){
						// Identity duration in milliseconds from user preferences, 3000 if none is
						// stored; the blink in blink() reads the same key.
						int duration = RunInfo.get().getUserPreferences(
									WSNDemoNode.class).getInt("IdentityDuration", 3000);
						
						BasicPacket packet = new BasicPacket();
						packet.addParameter("FullAddress",	getNode().getParameter("FullAddress").getValue());
						UShortValue durationValue = new UShortValue();
						durationValue.setLongValue(duration);
						packet.addParameter("Duration", durationValue);
						UShortValue period = new UShortValue();
						period.setLongValue(100);
						packet.addParameter("Period", period);
						StringValue commandValue = new StringValue();
						commandValue.setValue("identity");
						packet.addParameter("CommandName",commandValue);				
						stream.write(packet);
						// Shows the button as pressed for 500 ms using its own one-shot timer,
						// separate from the blink timer field.
						idetityButton.setSelected(true);
						Timer timer = new Timer(500, 
								new ActionListener() {
									public void actionPerformed(ActionEvent e) {											
										idetityButton.setSelected(false);
									}
					});
						timer.setRepeats(false);
						timer.start();
					}
					// The press is consumed even when no stream exists and nothing is sent.
					return true;
				}
				else if (((MouseAction)action).getType() == MouseAction.Type.OVER) {
					idetityButton.setHighlighted(true);
				}
			}
			else {
				idetityButton.setHighlighted(false);
			}
		}
		return false;
	}
	
	/**
	 * Example: with IdentityDuration 3000, the border flips every 300 ms for about 3 s, then the
	 * timer clears the border, stops, and resets the field to null.
	 */
	public void blink() {
	    Preferences prefs = RunInfo.get().getUserPreferences(WSNDemoNode.class);
	    highlightBorder = true;
	    int duration = prefs.getInt("IdentityDuration", 3000);
	    blinkEndTime = System.currentTimeMillis() + duration;
	    if (timer == null) {
	        timer = new Timer(300, null);
	        timer.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent e) {
	                if (blinkEndTime > System.currentTimeMillis()) {
	                    highlightBorder = !highlightBorder;
	                } else {
	                    highlightBorder = false;
	                    timer.stop();
	                    timer = null;
	                }
	            }
	        });
	        timer.setRepeats(true);
	        timer.start();
	    }
	}
	
	public void paint(Graphics g) {
		super.paint(g);
		NodeParameter par = getNode().getParameter("IdentityStatus");
		if (par != null && par.getValue() != null) {
			if (((FixPointValue) par.getValue()).getLongValue() == 0) {
				// A status of 0 starts the blink, then the value is overwritten with 255 so later
				// repaints do not restart it.
				blink();
				((FixPointValue) par.getValue()).setLongValue(255);
			}
		}
        // Example: a font height of 10 gives delta0 = 8, so the icon is inset 4 px on each side,
        // is 8 px shorter than the bounds, and parameter rows are 8 px apart.
        int delta0 = (int)(g.getFontMetrics().getHeight() * 0.8);
        if(getLabel() != null){
        	g.setColor((Color)ResourceManager.getInstance().
    				getProperty("NodeFontColor"));
        	// The label is centred horizontally on the bottom edge of the bounds.
        	g.drawString(getLabel(), getBounds().x + 
					getBounds().width / 2 - getLabelLength()/2,
							getBounds().y + getBounds().height);
        }
		g.drawImage(image, 
                getBounds().x + delta0/2, 
				getBounds().y, 
				getBounds().width - delta0, 
				getBounds().height - delta0, null);
		DisplayedParametersController parsController =
			(DisplayedParametersController)ResourceManager.getInstance().
				getProperty("nodeDisplayedParameters");
		List paramList = parsController.getParameters();
		// The list is iterated while holding its monitor, so code that changes the list under the
		// same lock cannot interleave with painting.
		synchronized (paramList) {
			int paramY = getBounds().y + delta0;
			Iterator iterator = paramList.iterator();
			while (iterator.hasNext()) {
				String name = (String) iterator.next();
				NodeParameter param = getNode().getParameter(name);
				if (param != null) {
					g.setColor(parsController.getParameterColor(name));
					// Values are drawn starting just inside the right edge of the bounds, in the
					// colour chosen for that parameter.
					g.drawString(formatter.formatValue(name, param.getValue()), 
							getBounds().x + getBounds().width - delta0 / 2,
							paramY);
				}
				// The row advances even for parameters this node lacks, so each parameter keeps
				// the same row on every node.
				paramY += delta0;
			}
		}
		if (highlightBorder) {
		    g.setColor(Color.red);
		    // The previous stroke is saved and restored so the wide identity stroke does not leak
		    // into later drawing.
		    Stroke old = ((Graphics2D)g).getStroke();
		    ((Graphics2D)g).setStroke((Stroke)ResourceManager.getInstance().
		    		getProperty("NodeIdentityBorderStroke"));
		    g.drawRect(
		            getBounds().x,
		            getBounds().y,
		            getBounds().width,
		            getBounds().height);
		    ((Graphics2D)g).setStroke(old);
		}
		// The identity button is painted, and so visible, only on a selected view.
		if(isSelected()){
			idetityButton.paint(g, this);
		}
	}
	
	public void refresh(){
		// The label is derived from ShortAddress only when no explicit label is set and the
		// parameter exists.
		if(!staticLabel && getNode() != null && 
				getNode().getParameter("ShortAddress") != null){		
			super.setLabel(getNode().getParameter("ShortAddress").getValue().toString());
		}
		super.refresh();
	}
	
	public void setLabel(String newLabel){
		// A null or empty label returns to the ShortAddress label and re-enables automatic
		// relabelling; this path needs a node with ShortAddress.
		if(newLabel == null || "".equals(newLabel)){
			staticLabel = false;
			super.setLabel(getNode().getParameter("ShortAddress").
										getValue().toString());
		}
		else{
			staticLabel = true;
			super.setLabel(newLabel);
		}
		refresh();
	}
}

package com.calrotec.wsnlibrary.ui;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JPanel;

/**
 * Transparent panel that outlines the area where a dragged view would be placed.
 */
public class DragPanel extends JPanel {
  
  /** Rectangle representing a possible view location. */
  private Rectangle paintRectangle = null;
  
  public DragPanel() {
    // A null layout and no opaque background, so only the outline drawn over the views is visible.
    super(null);
    setOpaque(false);
  }
  
  /**
   * Sets the appropriate area to be painted
   * when view is dragged over this panel
   */
  public void setRect(int pos) {
    
    // pos is 0 for the whole panel and 1 to 4 for the top, right, bottom and left halves. Any
    // other value clears the outline.
    switch (pos) {
      // Paint the whole panel
      case 0:
        paintRectangle = new Rectangle(0, 0, getWidth(), getHeight());
        break;

      // Paint the top half of the panel
      case 1:
        paintRectangle = new Rectangle(0, 0, getWidth(), getHeight() / 2);
        break;
        
      // Paint the right half of the panel
      case 2:
        // With integer halves an odd width loses a pixel: a width of 101 gives x=50, w=50.
        paintRectangle = new Rectangle(getWidth() / 2, 0, getWidth() / 2, getHeight());
        break;

      // Paint the bottom half of the panel
      case 3:
        paintRectangle = new Rectangle(0, getHeight() / 2, getWidth(), getHeight() / 2);
        break;
        
      // Paint the left half of the panel
      case 4:
        paintRectangle = new Rectangle(0, 0, getWidth() / 2, getHeight());
        break;
        
      default:
       paintRectangle = null; 
    }
    
    repaint();
  }
  
  /**
   * {@inheritDoc}
   */
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    
    // The outline uses a 5-pixel stroke centred on the edge, so part of it at the panel edge is
    // clipped.
    if (paintRectangle != null) {
      ((Graphics2D) g).setStroke(new BasicStroke(5));
      g.drawRect(paintRectangle.x, paintRectangle.y, 
                 paintRectangle.width, paintRectangle.height);
    }
  }
}

/*
 * Round toggle button drawn at an offset from a node view. It hit-tests points against its circle
 * and paints a two-pixel border whose gray level shows hover and selection, with an on or off
 * image inside. Its offset and radius can be rescaled from the base values.
 */
package com.calrotec.wsnlibrary.netmodel.wsndemo.ui;

import com.calrotec.wsnlibrary.netmodel.ui.nodeview.NodeView;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;

class NodeButton {

  final static int BORDER_BASE_COLOR = 100;
  final static int MAX_STEP = 6;
  final static int STEP_COLOR_CORRECTION = 15;

  private int baseDx;
  private int baseDy;
  private int dx;
  private int dy;
  private int baseR;
  private int r;
  private Image image_on;
  private Image image_off;

  private boolean selected = false;
  private boolean highlighted = false;

  private int step = 0;
  private int delta = 1;


  public NodeButton(int dx, int dy, int r, Image image_on, Image image_off) {
    super();
    this.baseDx = dx;
    this.baseDy = dy;
    this.dx = this.baseDx;
    this.dy = this.baseDy;
    this.baseR = r;
    this.r = this.baseR;
    this.image_on = image_on;
    this.image_off = image_off;
  }

  public boolean contain(int x, int y, NodeView node) {
    int x1 = x - node.getBounds().x - dx;
    int y1 = y - node.getBounds().y - dy;

    // Point-in-circle test relative to the node's origin; e.g. node at 100,50 with dx 20, dy 15
    // and r 10: the point 125,60 gives 5,-5, and 50 <= 100, so it hits.
    return ((x1 * x1 + y1 * y1) <= (r * r));
  }

  public void paint(Graphics g, NodeView node) {
    Color c;
    if (!highlighted) {
      step = 0;
      c = new Color(BORDER_BASE_COLOR,BORDER_BASE_COLOR,BORDER_BASE_COLOR);
    }
    else {
      if (selected)
        c = new Color(BORDER_BASE_COLOR+90,BORDER_BASE_COLOR+90,BORDER_BASE_COLOR+90);
      else {
        // While the button is highlighted but not selected, each paint moves the gray by 15
        // between 100 and 190. Step runs 0 to 6, repeats 6, runs back to 0 and repeats 0, so the
        // pulse speed depends on how often the view repaints.
        c = new Color(BORDER_BASE_COLOR+step*STEP_COLOR_CORRECTION,
            BORDER_BASE_COLOR+step*STEP_COLOR_CORRECTION,
            BORDER_BASE_COLOR+step*STEP_COLOR_CORRECTION);

        step = step + delta;
        if ((step > MAX_STEP) || (step < 0)) {
          delta = (-1) * delta;
          step = step + delta;
        }
      }
    }

    g.setColor(c);
    g.drawOval(node.getBounds().x + dx - r, node.getBounds().y + dy - r, 2*r, 2*r);
    g.drawOval(node.getBounds().x + dx - r+1, node.getBounds().y + dy - r+1, 2*r-2, 2*r-2);

    Image img = image_off;
    if (selected)
      img = image_on;
    g.drawImage(img, node.getBounds().x + dx - r + 2, node.getBounds().y + dy - r+2, 2*r-4, 2*r-4,null);
  }

  public void setScale(float scale) {
    // Always computed from the base values, so repeated scaling does not compound; e.g. base r 12
    // at scale 0.75 gives 9.
    dx = (int)(baseDx * scale);
    dy = (int)(baseDy * scale);
    r = (int)(baseR * scale);
  }

  public boolean isHighlighted() {
    return highlighted;
  }

  public void setHighlighted(boolean highlighted) {
    this.highlighted = highlighted;
  }

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

}

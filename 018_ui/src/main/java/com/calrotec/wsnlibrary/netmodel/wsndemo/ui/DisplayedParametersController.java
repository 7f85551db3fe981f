/*
 * Keeps the list of parameter names chosen for display and gives each newly added name a color
 * from a fixed cycle, which callers can override per name.
 */
package com.calrotec.wsnlibrary.netmodel.wsndemo.ui;

import java.awt.Color;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DisplayedParametersController {
  private final List<String> displayedParameters = new LinkedList<String>();
  
  private final Map<String,Color> paramColors = new HashMap<String,Color>();
  /**
   * Color-cycle state: the current RGB components and, in k, the index of the component to raise
   * next.
   */
  private int[] color = {0xa0,0xa0,0xa0};
  private final static int DEC_VALUE = 80;
  private int k = 0;
  
  public DisplayedParametersController() { }
  
  public List<String> getParameters() {
    return displayedParameters;
  }
  
  public void addDisplayedParameter(String parameter) {
    synchronized (displayedParameters) {
      displayedParameters.add(parameter);
      // Each add raises one component by DEC_VALUE, and every third add first resets all
      // components to r - DEC_VALUE, or to 140 when r fell below 80. From 160,160,160 the first
      // three adds give 160,240,160, then 160,240,240, then 160,80,80.
      int r = color[k] - DEC_VALUE;
      k++;
      if (k >= color.length) {
        k = 0;
        if (r < DEC_VALUE)
          r = 0xdc;
        for (int i = 0; i < color.length; i++)
          color[i] = r - DEC_VALUE;
      }
      color[k] += DEC_VALUE;
      paramColors.put(parameter, new Color(color[0],color[1],color[2]));
    }
  }
  
  public void removeDisplayedParameter(String parameter) {
    synchronized (displayedParameters) {
      displayedParameters.remove(parameter);
    }
  }
  
  public boolean isParameterDisplayed(String param) {
    synchronized (displayedParameters) {
      return displayedParameters.contains(param);
    }
  }
  
  /**
   * Names that never got a color fall back to black.
   */
  public Color getParameterColor(String param) {
    Color c;
    synchronized (paramColors) {
      c = paramColors.get(param);
      if (c == null)
        c = Color.black;
    }
    return c;
  }
  
  public void setParameterColor(String param, Color color) {
    synchronized (paramColors) {
      paramColors.put(param, color);
    }
  }
}

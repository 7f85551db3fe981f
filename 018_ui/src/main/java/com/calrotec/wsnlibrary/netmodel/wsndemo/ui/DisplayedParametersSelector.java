/*
 * Combo box used as a multi-select list, where item 0 holds the title. Picking an item flips its
 * flag, adds or removes its name in the given DisplayedParametersController, and then selects
 * index 0 again, so the box acts like a dropdown of checkboxes.
 */
package com.calrotec.wsnlibrary.netmodel.wsndemo.ui;

import com.calrotec.wsnlibrary.netmodel.ui.ResourceManager;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

@SuppressWarnings("serial")
public class DisplayedParametersSelector extends JComboBox {
  
  /**
   * One combo entry; selected tracks whether the name is currently displayed, separately from the
   * combo's own selection.
   */
  protected class DispalyedParameter {
    public String name;
    public boolean selected;
    public DispalyedParameter(String name) {
      this.name = name;
      this.selected = false;
    }
  }
  
  public DisplayedParametersSelector(final DisplayedParametersController displayedParametersController, String title) {
    super();
    this.putParameter(title);
    this.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e) {
        DispalyedParameter p = (DispalyedParameter)getSelectedItem();
        if ((p == null) || (p.name == null))
          return;
        p.selected = !p.selected;
        if (p.selected)
          displayedParametersController.addDisplayedParameter(p.name);
        else
          displayedParametersController.removeDisplayedParameter(p.name);
        setSelectedIndex(0);
      }
    });
    this.setRenderer(new ListCellRenderer() {
      
      final JCheckBox checkBox = new JCheckBox();
      final JLabel label = new JLabel("");
      
      public Component getListCellRendererComponent(JList list, Object value, int index,
          boolean isSelected, boolean cellHasFocus) {
        // Index -1 is the closed combo's own display area, so both it and the title row render as
        // a plain label, while the other rows render as checkboxes.
        if ((value == null) ||(index <= 0)) {
          label.setText(((DispalyedParameter)value).name);
          return label;
        }
        checkBox.setText(((DispalyedParameter)value).name);
        checkBox.setSelected(((DispalyedParameter)value).selected);
        // The text color comes from the controller stored under "nodeDisplayedParameters" in
        // ResourceManager, not from the one passed to this constructor.
        checkBox.setForeground(
            ((DisplayedParametersController)ResourceManager.getInstance().getProperty("nodeDisplayedParameters"))
              .getParameterColor(((DispalyedParameter)value).name));
        return checkBox;
      }
      
    });
  }
  
  public void putParameter(String parameter) {
    boolean params = false;
    int i = 0;
    // Stops at the first item with an equal name, so a name is never added twice.
    while ((i < this.getItemCount()) && (params == false)) {
      if (parameter.equals(((DispalyedParameter)this.getItemAt(i)).name))
        params = true;
      i++;
    }
    if (params == false)
      this.addItem(new DispalyedParameter(parameter));
  }
  
  public void removeParameter(String parameter) {
    for (int i = 0; i < this.getItemCount(); i++) {
      if (parameter.equals(((DispalyedParameter)this.getItemAt(i)).name))
        this.removeItemAt(i);
    }
  }
  
}

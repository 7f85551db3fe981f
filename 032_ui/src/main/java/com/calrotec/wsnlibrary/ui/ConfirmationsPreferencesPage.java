/*
 * Preferences page that shows one checkbox per registered Confirmation service, sorted by label.
 * Each checkbox's ticked state mirrors the dontAskAgain flag in that confirmation's node under the
 * Confirmation.class preferences. createComponent builds the panel and calls setDefaults to fill
 * it; setDefaults depends on the panel created there. isDirty compares each box with the value it
 * was loaded with, and flush writes every box back and persists the node. A checkbox change raises
 * firePreferencesChanged so the page's listeners can react.
 */
package com.calrotec.wsnlibrary.ui;

import com.calrotec.wsnlibrary.ServiceController;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ConfirmationsPreferencesPage extends AbstractPreferencesPage {

  /**
   * Collects each checkbox created by setDefaults; flush and isDirty iterate over it.
   */
  private Collection<ConfirmationCheckBox> confirmationCheckBoxes =
      new LinkedList<ConfirmationsPreferencesPage.ConfirmationCheckBox>();
  
  private JPanel checkBoxesPanel;
  
  public ConfirmationsPreferencesPage() {
    // Passing Confirmation.class makes getStorage return the same node that ConfirmationImpl.ask
    // reads, so both use the same keys.
    super(Confirmation.class);
  }
  
  @Override
  public String getPath() {
    // The path has a single segment, so toString shows "Confirmations".
    return "Confirmations";
  }

  /**
   * {@inheritDoc}
   */
  public JComponent createComponent() {
    JPanel contentPanel = new JPanel(new GridBagLayout());
    
    contentPanel.add(new JLabel("Dont ask confirmation when:"), 
                     new GBC(0, 0).setAnchor(GridBagConstraints.WEST));
    
    checkBoxesPanel = new JPanel(new GridBagLayout());
    // The left inset of 10 indents the list under the label. Weight 1,1 gives all extra space to
    // the checkbox panel.
    contentPanel.add(checkBoxesPanel, 
                     new GBC(0, 1).setInsetsL(10)
                                  .setFill(GridBagConstraints.BOTH)
                                  .setWeight(1, 1));
    
    // Must come after checkBoxesPanel is assigned above, because setDefaults calls removeAll on
    // it.
    setDefaults();
    
    return contentPanel;
  }

  /**
   * {@inheritDoc}
   */
  public void flush() {
    
    // Every box is written, not only the dirty ones.
    for (ConfirmationCheckBox confirmationCheckBox : confirmationCheckBoxes) {
      Confirmation confirmation = confirmationCheckBox.getConfirmation();
      
      Preferences confirmationPref = 
          getStorage().node(confirmation.getKey());
      
      confirmationPref.putBoolean(Confirmation.KEY_DONT_ASK_AGAIN, 
                                  confirmationCheckBox.isSelected());
      // Unticking also removes the stored answer, so ask finds neither flag nor option and shows
      // the dialog. Ticking a box that has no stored option leaves ask reading -1, so the dialog
      // still appears once.
      if (!confirmationCheckBox.isSelected()) {
        confirmationPref.remove(Confirmation.KEY_RESULT_OPTION);
      }
    }
    
    try {
      getStorage().flush();
    } catch (BackingStoreException e) {
      // A failed flush is only printed to stderr and is not reported to the caller.
      e.printStackTrace();
    }
  }

  /**
   * {@inheritDoc}
   */
  public void setDefaults() {
    // The panel is emptied first so a repeated call rebuilds the rows instead of adding more.
    checkBoxesPanel.removeAll();
    
    List<Confirmation> confirmations = 
        new LinkedList<Confirmation>(ServiceController.getServices(Activator.context, Confirmation.class));
    
    // Sorted by label with String.compareTo, which is case-sensitive: "Zoom" sorts before "apply".
    Collections.sort(confirmations, new Comparator<Confirmation>() {

      /**
       * {@inheritDoc}
       */
      public int compare(Confirmation o1, Confirmation o2) {
        return o1.getPrefsPageLabel().compareTo(o2.getPrefsPageLabel());
      }
    });
    
    int row = 0;
    for (Confirmation confirmation : confirmations) {
      Preferences confirmationPref =
          getStorage().node(confirmation.getKey());
      
      // A confirmation that has never been remembered starts unticked.
      boolean dontAskAgain = confirmationPref.getBoolean(Confirmation.KEY_DONT_ASK_AGAIN, false);
      
      ConfirmationCheckBox confirmationCheckBox = 
          new ConfirmationCheckBox(confirmation, dontAskAgain);
      // A button's ChangeListener fires on any model change, such as rollover, not only on
      // selection. Listeners should use isDirty to tell whether a value actually changed.
      confirmationCheckBox.addChangeListener(new ChangeListener() {
        
        /**
         * {@inheritDoc}
         */
        public void stateChanged(ChangeEvent e) {
          firePreferencesChanged();
        }
      });
      confirmationCheckBoxes.add(confirmationCheckBox);
      
      // row++ puts each box on the next grid row. The box is anchored to the top and stretched
      // horizontally.
      checkBoxesPanel.add(confirmationCheckBox, 
                          new GBC(0, row++).setAnchor(GridBagConstraints.NORTH)
                                           .setFill(GridBagConstraints.HORIZONTAL));
    }
    
    // An empty filler panel in the row after the last box takes up the remaining space and pushes
    // the boxes to the top. With three confirmations, the boxes fill rows 0 to 2 and the filler
    // sits in row 3.
    checkBoxesPanel.add(new JPanel(), new GBC(0, row).setFill(GridBagConstraints.BOTH).setWeight(1, 1));
  }

  /**
   * {@inheritDoc}
   */
  public boolean isDirty() {
    
    for (ConfirmationCheckBox confirmationCheckBox : confirmationCheckBoxes) {
      if (confirmationCheckBox.isDirty()) {
        return true;
      }
    }
    
    return false;
  }

  
  /**
   * Checkbox that keeps the value it was loaded with. Toggling it twice makes it clean again.
   */
  private static class ConfirmationCheckBox extends JCheckBox {

    private static final long serialVersionUID = 8242278528329360089L;

    private Confirmation confirmation;
    
    private boolean originalValue;
    
    public ConfirmationCheckBox(Confirmation confirmation, boolean dontAskAgain) {
      this.confirmation = confirmation;
      this.originalValue = dontAskAgain;
      
      setSelected(dontAskAgain);
      setText(confirmation.getPrefsPageLabel());
    }
    
    /**
     * @return true if the selection differs from the stored value
     */
    public boolean isDirty() {
      return originalValue != isSelected();
    }
    
    public Confirmation getConfirmation() {
      return confirmation;
    }
  }
  
}

/*
 * Shows a modal question with a "Don't ask me again" checkbox and returns the chosen JOptionPane
 * constant. The constructor lays out the message, a stretching spacer, the checkbox, a separator
 * and a button row chosen by the options value. Each button stores its constant in result and
 * hides the dialog. ask blocks in setVisible until that happens, and getDontAskAgain can be read
 * afterwards.
 */
package com.calrotec.wsnlibrary.ui.components;

import com.calrotec.wsnlibrary.ui.GBC;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;

public class ConfirmationDialog extends JDialog {

	private static final long serialVersionUID = -3458798183363849658L;

	private JLabel messageLabel;

	private JCheckBox dontAskAgainCheckbox;
	
	/**
	 * Stays CLOSED_OPTION when the window is closed without pressing a button.
	 */
	private int result = JOptionPane.CLOSED_OPTION;
	
	/**
	 * Instantiates a new confirmation dialog.
	 *
	 * @param owner the owner frame or the null
	 * @param title the title
	 * @param options the options
	 * @param message the message
	 */
	public ConfirmationDialog(
		Frame owner,
		String title,
		String message,
		int options
	) {
		super(owner, title, true);
		
		messageLabel = new JLabel(message);
		
		dontAskAgainCheckbox = new JCheckBox("Don't ask me again");
		
		JPanel contentPanel = new JPanel(new GridBagLayout());
		int row = 0;
		contentPanel.add(messageLabel, new GBC(0, row).setFill(GBC.BOTH).setInsets(5));
		++row;
		// Only this row has vertical weight, so any extra height goes between the message and the
		// checkbox.
		contentPanel.add(new JPanel(), new GBC(0, row).setFill(GBC.BOTH).setWeight(1, 1)); //place holder
		row += 1;
		contentPanel.add(dontAskAgainCheckbox, new GBC(0, row).setAnchor(GBC.WEST).setInsets(10,5,5,30));
		++row;
		contentPanel.add(new JSeparator( JSeparator.HORIZONTAL ), new GBC(0, row).setFill(GBC.HORIZONTAL));
		++row;
		
		JPanel buttonsPanel = new JPanel( new GridBagLayout() );				
		
		// Button layout by options: YES_NO_CANCEL gives No, spacer, Cancel, Yes; YES_NO gives No,
		// spacer, Yes; OK_CANCEL gives spacer, Cancel, Ok. Any other value, such as
		// DEFAULT_OPTION, adds no buttons, so only closing the window ends ask.
		if (JOptionPane.YES_NO_CANCEL_OPTION == options || JOptionPane.YES_NO_OPTION == options){
			JButton noButton = new JButton("No");
			noButton.addActionListener(new OptionButtonActionListener(JOptionPane.NO_OPTION));
			buttonsPanel.add(noButton, new GBC( 0, 0 ).setAnchor( GBC.WEST ));
		}
		
		buttonsPanel.add(new JPanel(), new GBC( 1, 0 ).setFill(GBC.HORIZONTAL)
				.setWeight(1.0, 0.0));
		
		if (options == JOptionPane.YES_NO_CANCEL_OPTION || options == JOptionPane.OK_CANCEL_OPTION){
			JButton cancelButton = new JButton("Cancel");
			cancelButton.addActionListener(new OptionButtonActionListener(JOptionPane.CANCEL_OPTION));
			buttonsPanel.add(cancelButton, new GBC( 2, 0 ).setAnchor( GBC.EAST ));
		}
		if (JOptionPane.YES_NO_CANCEL_OPTION == options || JOptionPane.YES_NO_OPTION == options){
			JButton yesButton = new JButton("Yes");
			yesButton.addActionListener(new OptionButtonActionListener(JOptionPane.YES_OPTION));
			buttonsPanel.add(yesButton, new GBC( 3, 0 ).setAnchor( GBC.EAST ));
		}
		if (options == JOptionPane.OK_CANCEL_OPTION){
			JButton okButton = new JButton("Ok");
			okButton.addActionListener(new OptionButtonActionListener(JOptionPane.OK_OPTION));
			// Yes and Ok share column 3 without clashing, because Ok appears only for
			// OK_CANCEL_OPTION, which adds no Yes button.
			buttonsPanel.add(okButton, new GBC( 3, 0 ).setAnchor( GBC.EAST ));		
		}
		
		
		contentPanel.add( buttonsPanel, new GBC(0, row).setFill(GBC.BOTH).setWeight(1.0, 0.0).setInsets(2, 5, 5, 5));
		
		contentPanel.setMinimumSize(new Dimension(200,100));
		
		setContentPane(contentPanel);		
		setResizable(false);
	}

	/**
	 * Shows the dialog, waits for user input and returns his choice.
	 * 
	 * @return Returns the answer which user has made.
	 */
	public int ask() {
		pack();
		setLocationRelativeTo(getOwner());
		// On a modal dialog this call returns only after a button hides the dialog or the window
		// is closed, so result is already set on the next line.
		setVisible(true);

		return result;
	}	
	
	/**
	 * Checks if user checked "don't ask me again" checkbox.
	 * 
	 * @return <code>true</code> if checked"don't ask me again" checkbox.
	 *         otherwise <code>false</code>
	 */
	public boolean getDontAskAgain() {
		return dontAskAgainCheckbox.isSelected();
	}	
	
	private class OptionButtonActionListener implements ActionListener {
		private int optionValue;

		public OptionButtonActionListener(int optionValue) {
			this.optionValue = optionValue;
		}

		public void actionPerformed(ActionEvent e) {
			result = optionValue;
			
			setVisible(false);
		}
	}
}

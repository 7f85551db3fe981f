/*
 * Modal dialog that puts a PreferencesManagerComponent above a row of Apply, Drop changes, Ok and
 * Exit buttons. Apply, Drop changes and Ok start disabled and follow the component's isDirty
 * through its change listener, so they are enabled only while some page has unsaved edits. Apply
 * and Drop changes save or discard the shown page and then fire a change so the buttons are
 * checked again; Ok saves and disposes. Exit, the Escape key and the window's close button all go
 * through closeDialog, which asks whether to save when anything is dirty.
 */
package com.calrotec.wsnlibrary.ui;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Manages preferences.
 */
public class PreferencesDialog extends EscapeDialog {
	private static final long serialVersionUID = 3426290027367993318L;

	public PreferencesDialog(JFrame frame) {
		// A null start page leaves the tree with nothing selected at first.
		this(frame, null);
	}

	public PreferencesDialog(JFrame frame, String preferencesPageToShowAtStartUp) {
		super(frame);

		setTitle("Preferences");

		// closing from X is handled by the window listener below
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		// Modal, so setVisible(true) blocks the caller until the dialog is disposed.
		setModal(true);

		final PreferencesManagerComponent preferencesManagerComponent = new PreferencesManagerComponent(preferencesPageToShowAtStartUp);

		final JButton applyButton = new JButton("Apply");
		applyButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Firing after the flush makes the listener below read isDirty again, which
				// disables the buttons once nothing is dirty.
				preferencesManagerComponent.flush();
				preferencesManagerComponent.firePreferencesChanged();
			}
		});
		// Stays disabled until the change listener first reports a dirty page.
		applyButton.setEnabled(false);

		final JButton dropButton = new JButton("Drop changes");
		dropButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Discard first, then fire for the same check as Apply.
				preferencesManagerComponent.refresh();
				preferencesManagerComponent.firePreferencesChanged();
			}
		});
		dropButton.setEnabled(false);

		final JButton okButton = new JButton("Ok");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Ok closes the dialog without firing a change, since the buttons no longer matter
				// once it closes.
				preferencesManagerComponent.flush();
				dispose();
			}
		});
		okButton.setEnabled(false);

		JButton exitButton = new JButton();
		Action exitAction = new AbstractAction("Exit") {
			private static final long serialVersionUID = 5715853034688917936L;

			public void actionPerformed(ActionEvent event) {
				closeDialog(preferencesManagerComponent);
			}
		};
		exitButton.setAction(exitAction);
		// Escape runs the same action as Exit, so it also prompts about unsaved changes.
		setEscapeAction(exitAction);

		preferencesManagerComponent.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// All three buttons follow whether any page is dirty, not only the shown one.
				boolean dirty = preferencesManagerComponent.isDirty();
				applyButton.setEnabled(dirty);
				okButton.setEnabled(dirty);
				dropButton.setEnabled(dirty);
			}
		});

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				closeDialog(preferencesManagerComponent);
			}
		});

		JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
		buttonsPanel.add(applyButton);
		buttonsPanel.add(dropButton);
		buttonsPanel.add(okButton);
		buttonsPanel.add(exitButton);

		setLayout(new GridBagLayout());
		add(preferencesManagerComponent, new GBC(0, 0).setWeight(1, 1).setFill(GridBagConstraints.BOTH));
		add(new JSeparator(JSeparator.HORIZONTAL), new GBC(0, 1).setWeight(1, 0).setFill(GridBagConstraints.HORIZONTAL));
		add(buttonsPanel, new GBC(0, 2).setWeight(1, 0).setFill(GridBagConstraints.HORIZONTAL).setInsets(10));

		pack();
		// Centres the packed dialog over the owning frame.
		setLocationRelativeTo(frame);
	}

	/**
	 * Nothing is asked when no page is dirty; otherwise a result of 0 (Yes) saves and 1 (No)
	 * discards before closing.
	 */
	private void closeDialog(PreferencesManagerComponent prefs) {
		boolean close = true;
		if (prefs.isDirty()) {
			int result = JOptionPane.showConfirmDialog(prefs, "Some of the preferences were changed, whould you like to save them?", "Preferences were changed", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (result == 0)
				prefs.flush();
			if (result == 1)
				prefs.refresh();

			// Only 2 (Cancel) keeps the dialog open.
			close = (result != 2);
		}

		if (close)
			dispose();
	}
}

/*
 * A preferences page at "Nodes/Timeouts" that edits three integer timeouts for the coordinator,
 * router and end device, stored under keys NodeTimeout_0 to NodeTimeout_2 with 20 as the fallback.
 * createComponent builds the text fields and fills them from storage. Each edit fires a
 * preferences-changed event, and isDirty compares the field text with the stored values. flush
 * parses the fields back into storage, and setDefaults reloads the fields from storage. Until
 * createComponent has run, the fields are null, so flush, setDefaults and isDirty skip them.
 */
package com.calrotec.wsnlibrary.netmodel.wsndemo.ui;

import com.calrotec.wsnlibrary.ui.AbstractPreferencesPage;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class WSNDemoTimeoutsPreferences extends AbstractPreferencesPage {

	private JTextField timeout0 = null;
	private JTextField timeout1 = null;
	private JTextField timeout2 = null;
	
	/**
	 * Held only while createComponent builds the fields; no other shown method takes it.
	 */
	private ReentrantLock lock = new ReentrantLock();
	
	public WSNDemoTimeoutsPreferences() {
		super(WSNDemoNetView.class);
	}

	@Override
	public JComponent createComponent() {
		Box mainBox = Box.createVerticalBox();
		
		lock.lock();
		try {
			JPanel panel0 = new JPanel(new BorderLayout());
			timeout0 = new JTextField();
			timeout0.setPreferredSize(new Dimension(40, 25));
			timeout0.setText(String.valueOf(this.getStorage().getInt("NodeTimeout_0", 20)));			
			// The listener is added after the initial setText, so loading the stored value does
			// not fire a change event.
			timeout0.getDocument().addDocumentListener(new TimeoutChangeListener());
			panel0.add(new JLabel("Coordinator timeout"));
			panel0.add(timeout0, BorderLayout.EAST);
			// A wide maximum with a fixed height of 25 keeps the vertical box from stretching
			// rows; the glue added at the end takes the leftover height.
			panel0.setMaximumSize(new Dimension(10000, 25));
			mainBox.add(panel0);
			
			JPanel panel1 = new JPanel(new BorderLayout());
			timeout1 = new JTextField();
			timeout1.setPreferredSize(new Dimension(40, 25));
			timeout1.setText(String.valueOf(this.getStorage().getInt("NodeTimeout_1", 20)));			
			timeout1.getDocument().addDocumentListener(new TimeoutChangeListener());
			panel1.add(new JLabel("Router timeout"));
			panel1.add(timeout1, BorderLayout.EAST);
			panel1.setMaximumSize(new Dimension(10000, 25));			
			mainBox.add(panel1);
			
			JPanel panel2 = new JPanel(new BorderLayout());
			timeout2 = new JTextField();
			timeout2.setPreferredSize(new Dimension(40, 25));
			timeout2.setText(String.valueOf(this.getStorage().getInt("NodeTimeout_2", 20)));			
			timeout2.getDocument().addDocumentListener(new TimeoutChangeListener());
			panel2.add(new JLabel("End device timeout"));
			panel2.add(timeout2, BorderLayout.EAST);			
			panel2.setMaximumSize(new Dimension(10000, 25));
			mainBox.add(panel2);
			
			mainBox.add(Box.createVerticalGlue());
		} finally {
			lock.unlock();
		}

		return mainBox;
	}
	
	@Override
	public void flush() {
		if(timeout0 != null) {
			// parseInt throws NumberFormatException on empty or non-numeric text. The exception
			// leaves flush before flushStorage, though any earlier keys are already put.
			this.getStorage().putInt("NodeTimeout_0", Integer.parseInt(timeout0.getText()));
		}
		if(timeout1 != null) {
			this.getStorage().putInt("NodeTimeout_1", Integer.parseInt(timeout1.getText()));
		}
		if(timeout2 != null) {
			this.getStorage().putInt("NodeTimeout_2", Integer.parseInt(timeout2.getText()));
		}
		
		this.flushStorage();
	}
	
	@Override
	public String getPath() {
		return "Nodes/Timeouts";
	}
	
	@Override
	public void setDefaults() {
		if(timeout0 != null) {
			timeout0.setText(String.valueOf(this.getStorage().getInt("NodeTimeout_0", 20)));
		}
		if(timeout1 != null) {
			timeout1.setText(String.valueOf(this.getStorage().getInt("NodeTimeout_1", 20)));
		}
		if(timeout2 != null) {
			timeout2.setText(String.valueOf(this.getStorage().getInt("NodeTimeout_2", 20)));
		}
	}

	@Override
	public boolean isDirty() {
		try {
			// The -1 fallback makes a missing key count as dirty for any value other than -1; e.g.
			// fresh storage with a field showing 20 returns true. The checks short-circuit at the
			// first difference.
			if(timeout0 != null && this.getStorage().getInt("NodeTimeout_0", -1) != Integer.parseInt(timeout0.getText())) {
				return true;
			} else if(timeout1 != null && this.getStorage().getInt("NodeTimeout_1", -1) != Integer.parseInt(timeout1.getText())) {
				return true;
			} else if(timeout2 != null && this.getStorage().getInt("NodeTimeout_2", -1) != Integer.parseInt(timeout2.getText())) {
				return true;
			}
		} catch(NumberFormatException e) {
			// Unparsable text reports not dirty, e.g. "2a" in a field gives false unless an
			// earlier field already differed.
			return false;
		}
		return false;
	}
	
	/**
	 * Notifies on every insert, removal or attribute change, so each keystroke fires an event.
	 */
	private class TimeoutChangeListener implements DocumentListener {

		@Override
		public void removeUpdate(DocumentEvent event) {
			firePreferencesChanged();
		}

		@Override
		public void insertUpdate(DocumentEvent event) {
			firePreferencesChanged();
		}

		@Override
		public void changedUpdate(DocumentEvent event) {
			firePreferencesChanged();
		}		
	}
}

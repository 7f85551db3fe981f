package com.calrotec.wsnlibrary.ui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.KeyStroke;

/**
 * A dialog that Esc closes, or that runs its escape action on Esc when one is set.
 */
public class EscapeDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private Action escapeAction;

	public EscapeDialog(JFrame owner) {
		super(owner);
		// WHEN_IN_FOCUSED_WINDOW makes Esc work whichever child has the focus.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
		getRootPane().getActionMap().put("escape", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				// escapeAction is read at key time, so setting it later takes effect; null returns
				// to closing.
				if (escapeAction != null) {
					escapeAction.actionPerformed(e);
				} else {
					dispose();
				}
			}
		});
	}

	/** The action run on Esc in place of closing the dialog. */
	public void setEscapeAction(Action action) {
		this.escapeAction = action;
	}
}

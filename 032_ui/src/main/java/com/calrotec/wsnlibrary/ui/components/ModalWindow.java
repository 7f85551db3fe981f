package com.calrotec.wsnlibrary.ui.components;

import com.calrotec.wsnlibrary.ui.Workspace;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;

/**
 * This control is used to show a modal popup while an operation which is not
 * ended instantly runs in a background thread.
 */
public class ModalWindow extends JDialog {
	private static final long serialVersionUID = 1L;
	private JLabel label = new JLabel("Wait, working...");
	private String msg = label.getText();

	public ModalWindow(String msg, Runnable run) {
		// The main frame must already exist, since it is the owner and is also used for centering.
		super(Workspace.get().getMainFrame());
		this.setLayout(new BorderLayout());
		this.setUndecorated(true);
		this.setModal(true);
		this.msg = msg;
		label.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Color.DARK_GRAY), BorderFactory
						.createEmptyBorder(2, 5, 2, 5)));
		this.getContentPane().add(label, BorderLayout.CENTER);
		setDimensions();

		// The worker starts only once the dialog is open, so hiding it cannot come before the
		// modal loop begins.
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						// The dialog is hidden even if the task throws.
						try {
							run.run();
						} finally {
							setVisible(false);
						}
					}
				}).start();
			}
		});

		// As the dialog is modal, this call blocks the constructor until the task finishes and
		// hides it.
		this.setVisible(true);
	}

	private void setDimensions() {

		// The size is measured from msg, which differs from the label's placeholder text until set
		// below.
		int width = label.getFontMetrics(label.getFont()).stringWidth(msg);
		int height = label.getFontMetrics(label.getFont()).getHeight();

		Rectangle windowsBounds = Workspace.get().getMainFrame().getBounds();
		// Move window to correct location
		setBounds(windowsBounds.x + windowsBounds.width / 2 - width / 2 - 10,
				windowsBounds.y + windowsBounds.height / 2 - 20 - height / 2,
				width + 20, height + 40);
		// Set label to correct text
		label.setText(msg);
		// Repaint
		this.repaint();
	}

}

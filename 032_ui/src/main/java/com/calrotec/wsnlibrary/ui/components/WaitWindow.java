package com.calrotec.wsnlibrary.ui.components;

import com.calrotec.wsnlibrary.ui.Workspace;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;

/**
 * This control is used to show a nice 'wait' message box which informs the user
 * about the fact, a process is running in the background. The window stays on
 * top until it is disposed.
 * 
 */
public class WaitWindow extends JDialog {
	
	private JLabel label;

	protected WaitWindow() {
		super(Workspace.get().getMainFrame());
		
		setLayout(new BorderLayout());
		setUndecorated(true);
		// Always on top rather than modal, so the caller keeps running and must dispose the
		// returned window itself.
		setAlwaysOnTop(true);
		
		label = new JLabel("Test");
		label.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Color.DARK_GRAY),
				BorderFactory.createEmptyBorder(2, 5, 2, 5)));
		
		getContentPane().add(label, BorderLayout.CENTER);
	}

	/**
	 * Set the message for this window.
	 * @param message
	 */
	protected void setMessage(String message) {
		// The window is 20 pixels wider and 40 taller than the text, centered on the main frame; a
		// 100 by 16 text in a frame at 0,0 sized 800 by 600 gives bounds 340, 272, 120, 56.
		int width = label.getFontMetrics(label.getFont()).stringWidth(message);
		int height = label.getFontMetrics(label.getFont()).getHeight();
		Rectangle windowsBounds = Workspace.get().getMainFrame().getBounds();
		// Move window to correct location
		setBounds(windowsBounds.x + windowsBounds.width / 2 - width / 2 - 10,
				windowsBounds.y + windowsBounds.height / 2 - 20 - height / 2,
				width + 20, height + 40);
		// Set label to correct text
		label.setText(message);
		// Repaint
		repaint();
	}
	
	/**
	 * Set new action message, centering the window on the given component.
	 * @param message
	 * @param parentComponent
	 */
	protected void setMessage(String message, Component parentComponent) {
		int width = label.getFontMetrics(label.getFont()).stringWidth(message);
		int height = label.getFontMetrics(label.getFont()).getHeight();
		// getBounds is relative to the component's parent, so the window lands correctly only when
		// that component is placed at screen coordinates, as a top-level window is.
		Rectangle windowsBounds = parentComponent.getBounds();
		// Move window to correct location
		setBounds(windowsBounds.x + windowsBounds.width / 2 - width / 2 - 10,
				windowsBounds.y + windowsBounds.height / 2 - 20 - height / 2,
				width + 20, height + 40);
		// Set label to correct text
		label.setText(message);
		// Repaint
		repaint();
	}
	
	@Override
	public void dispose() {
		super.dispose();
	}
	
	/**
	 * Show the window
	 * @param message
	 */
	public static WaitWindow showWindow(String message) {
		// Not modal, so the caller keeps running and must dispose the returned window.
		WaitWindow window = new WaitWindow();
		window.setMessage(message);
		window.setVisible(true);
		return window;
	}

	/**
	 * Show the window
	 * @param message
	 * @param component
	 */
	public static WaitWindow showWindow(String message, Component component) {
		WaitWindow window = new WaitWindow();
		window.setMessage(message, component);
		window.setVisible(true);
		return window;
	}
}

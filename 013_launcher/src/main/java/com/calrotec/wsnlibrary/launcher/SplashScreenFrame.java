/*
 * Builds an undecorated frame that fills the given bounds with an image and lays an indeterminate
 * progress bar over its lower edge.
 */
package com.calrotec.wsnlibrary.launcher;

import java.awt.Color;
import java.awt.Rectangle;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class SplashScreenFrame extends JFrame {

	private static final long serialVersionUID = 1720317968968383306L;

	public SplashScreenFrame(URL imgUrl, Rectangle splashBounds) {

		ImageIcon icon = new ImageIcon(imgUrl);

		JProgressBar bar = new JProgressBar();
		bar.setIndeterminate(true);
		bar.setBorder(BorderFactory.createLineBorder(Color.WHITE, 1));
		bar.setBackground(Color.WHITE);
		bar.setForeground(new Color(0x66CC));

		JLabel label = new JLabel(icon);

		label.setBounds(new Rectangle(0, 0, splashBounds.width, splashBounds.height));
		// The bar starts 75 px from the left, leaves 7 px at the right and ends 8 px above the
		// bottom; 400 by 300 bounds give x 75 to 393 at y 282.
		bar.setBounds(new Rectangle(75, splashBounds.height - 18, splashBounds.width - 75 - 7, 10));

		JPanel panel = new JPanel();
		panel.setLayout(null);
		// Added first under the null layout, the bar gets the top z-order and paints over the
		// label.
		panel.add(bar);
		panel.add(label);

		this.setContentPane(panel);

		this.setUndecorated(true);
		this.setBounds(splashBounds);
	}
}

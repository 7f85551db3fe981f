/*
 * Paints an animated ring of n dots around the panel centre, with an optional percentage label in
 * the middle. The constructor builds a grey ramp for the dots and a Swing timer that advances the
 * phase t every speed milliseconds and repaints. paintComponent shifts the ramp by t, so the
 * darkest dot steps one place counter-clockwise per tick. start and stop control the timer, and
 * setPercents and reset change the label, which shows on the next repaint.
 */
package com.calrotec.wsnlibrary.ui.components;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.Timer;

public class BusyIndicator extends JPanel {

	private static final long serialVersionUID = 2475814783620331805L;

	private int n;
	private int t;
	private float alpha;
	private int R;
	private int r;
	private float[] colors;
	private Timer timer;
	private Font labelFont;
	private float percents = 0;
	private boolean drawPercentage;

	public BusyIndicator(int n, int R, int r, int t, int speed, float alpha) {
		// Passing null selects the Font overload, because a boolean cannot be null, so this
		// constructor draws the percentage label in the current font.
		this(n, R, r, t, speed, alpha, null);
	}
	
	public BusyIndicator(int n, int R, int r, int t, int speed, float alpha, boolean drawPercentage) {
		this(n, R, r, t, speed, alpha, drawPercentage, null);
	}
	
	public BusyIndicator(int n, int R, int r, int t, int speed, float alpha, Font labelFont) {
		this(n, R, r, t, speed, alpha, true, labelFont);
	}
	
	public BusyIndicator(int n, int R, int r, int t, int speed, float alpha, boolean drawPercentage, Font labelFont) {
		this.drawPercentage = drawPercentage;
		
		this.n = n;
		this.R = R;
		this.r = r;
		this.t = t;
		this.alpha = alpha;
		this.labelFont = labelFont;
		
		colors = new float[n];

		// Ramp from light to dark: for n = 8, colors[7] = 0 (black) and colors[0] = 0.8. The step
		// divides by n - 1, so n is expected to be at least 2.
		for (int i = 0; i < n; i++)
			colors[n - i - 1] = 0.8f * i / (n - 1);

		setOpaque(false);

		timer = new Timer(speed, new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				BusyIndicator.this.t = (BusyIndicator.this.t + 1) % BusyIndicator.this.n;

				BusyIndicator.this.repaint();
			}

		});
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// for all particles
		for (int i = 0; i < n; i++) {
			// set color
			float c = colors[(n + i - t) % n];
			// Dot i takes ramp entry (i - t) mod n, with n added to keep it non-negative; for n =
			// 8 the black entry 7 lands on dot 7 at t = 0 and on dot 0 at t = 1.
			g.setColor(new Color(c, c, c, alpha));

			// calc angle of particle
			double angle = 2 * Math.PI * i / n;

			// calc coords
			int width = getWidth();
			int height = getHeight();
			int x = (int) Math.round(0.5 * width + (R + r) * Math.cos(angle));
			// y subtracts the sine because screen y grows downward, so increasing i runs
			// counter-clockwise from the right.
			int y = (int) Math.round(0.5 * height - (R + r) * Math.sin(angle));
			
			//draw particle
			g.fillOval(x - r, y - r, 2 * r, 2 * r);
			
			if (drawPercentage) {
				String percentsStr = String.format("%d%%", Math.round(percents));
				
				if (labelFont != null)
					g.setFont(labelFont);
				
				g.setColor(Color.BLACK);
				
				Rectangle2D strBounds = g.getFontMetrics().getStringBounds(percentsStr, g);
				// getY of the string bounds is the negative ascent, so subtracting half of it puts
				// the baseline half an ascent below the centre and roughly centres the digits
				// vertically.
				g.drawString(percentsStr, (int)Math.round(0.5 * width - 0.5 * strBounds.getWidth()), (int)Math.round(0.5 * height - 0.5 * strBounds.getY()));
			}
		}
	}

	public void start() {
		if (!timer.isRunning())
			timer.start();
	}

	public void stop() {
		timer.stop();
	}
	
	public void setPercents(float percents) {
		this.percents = percents;
	}

	@Override
	public Dimension getPreferredSize() {
		// Leaves room for dot centres at distance R + r plus a dot radius r: with R = 5 and r = 5
		// this is 30 x 30, and the outermost dots touch the edge.
		return new Dimension(2 * (R + 2 * r), 2 * (R + 2 * r));
	}

	@Override
	public Dimension getMaximumSize() {
		return getPreferredSize();
	}

	@Override
	public Dimension getMinimumSize() {
		return super.getPreferredSize();
	}

	public static void main(String[] args) {
		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		JPanel panel = new JPanel(new BorderLayout());
		final BusyIndicator indicator = new BusyIndicator(8, 5, 5, 0, 100, 0.5f);

		panel.setBackground(Color.YELLOW);
		panel.add(indicator, BorderLayout.CENTER);

		frame.setContentPane(panel);
		frame.pack();
		frame.setVisible(true);
		indicator.start();
	}

	public void reset() {
		setPercents(0);
	}

}

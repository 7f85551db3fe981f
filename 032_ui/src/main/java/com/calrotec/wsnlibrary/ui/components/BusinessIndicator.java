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

/**
 * Swing component drawing a busy indicator.
 * <p>
 * 
 */
public class BusinessIndicator extends JPanel {

	/**
	 * Spinning ring of dots whose grey shade rotates, with an optional percentage label drawn in
	 * the middle.
	 */
	private static final long	serialVersionUID	= 2475814783620331805L;

	private int					n;
	private int					t;
	private int					R;
	private int					r;
	private float				alpha;
	private float[]				colors;
	private javax.swing.Timer	timer;
	private Font				labelFont;

	private float				percents			= 0F;

	private boolean				drawPercentage;

	/**
	 * 
	 * Instantiates a indicator with the specified number of dots, radius of the
	 * dot orbit, radius of a spot, the initial rotation step, the animation
	 * delay and the alpha transparency.
	 * 
	 * @param count
	 * @param radius
	 * @param rangeSpots
	 * @param rangeColors
	 * @param delay
	 * @param alpha
	 */
	public BusinessIndicator(int count, int radius, int rangeSpots, int rangeColors, int delay, float alpha) {
		// A null Font argument picks the constructor that turns the percentage label on, with the
		// default font.
		this(count, radius, rangeSpots, rangeColors, delay, alpha, null);
	}

	public BusinessIndicator(int count, int radius, int rangeSpots, int rangeColors, int delay, float alpha,
			boolean drawPercentage) {
		this(count, radius, rangeSpots, rangeColors, delay, alpha, drawPercentage, null);
	}

	/**
	 * 
	 * Instantiates a indicator with the specified number of dots, radius of the
	 * dot orbit, radius of a spot, the initial rotation step, the animation
	 * delay, the alpha transparency and the percentage label's font.
	 * 
	 * @param count
	 * @param radius
	 * @param rangeSpots
	 * @param rangeColors
	 * @param delay
	 * @param alpha
	 * @param labelFont
	 */
	public BusinessIndicator(int count, int radius, int rangeSpots, int rangeColors, int delay, float alpha,
			Font labelFont) {
		this(count, radius, rangeSpots, rangeColors, delay, alpha, true, labelFont);
	}

	public BusinessIndicator(int count, int radius, int rangeSpots, int rangeColors, int delay, float alpha,
			boolean drawPercentage, Font labelFont) {

		this.drawPercentage = drawPercentage;
		this.n = count;
		this.R = radius;
		this.r = rangeSpots;
		// The starting rotation step; paintComponent takes it modulo n, so a value from 0 to count
		// minus one is expected.
		this.t = rangeColors;
		this.alpha = alpha;
		this.labelFont = labelFont;

		this.colors = new float[count];

		// Dot grey levels along the ring.
		int sequenceLength = count - 1;
		for (int index = 0; index < count; index++) {
			// Fade from 0.8 grey down to black.
			this.colors[count - index - 1] = 0.8F * index / sequenceLength;
		}

		setOpaque(false);

		this.timer = new javax.swing.Timer(delay, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Stays within 0..n-1 so the colour index in paintComponent never goes negative.
				t = (t + 1) % BusinessIndicator.this.n;
				repaint();
			}
		});
	}

	/**
	 * Paint the indicator's dots.
	 */
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);

		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// Drawing the dots.
		for (int index = 0; index < this.n; index++) {
			// Adding n first keeps the dividend positive, since t is at most n-1.
			float gray = this.colors[(this.n + index - this.t) % this.n];
			g.setColor(new Color(gray, gray, gray, this.alpha));

			double angle = 2 * Math.PI * index / this.n;
			int width = getWidth();
			int height = getHeight();
			// Dot centres sit R+r from the middle, so with R=5 and r=5 they lie 10 px out and
			// reach 15 px, inside the 30 px preferred size.
			int dx = (int) Math.round(0.5 * width + (this.R + this.r) * Math.cos(angle));
			// Subtracted because screen y grows downward, so angles run anticlockwise.
			int dy = (int) Math.round(0.5 * height - (this.R + this.r) * Math.sin(angle));
			g.fillOval(dx - this.r, dy - this.r, 2 * this.r, 2 * this.r);

			// The label is drawn again for every dot, after each one, so the text stays on top.
			if (this.drawPercentage) {

				String percent = String.format("%d%%", Math.round(percents));
				if (this.labelFont != null) {
					g.setFont(this.labelFont);
				}

				g.setColor(Color.BLACK);

				// Center the text inside the indicator.
				Rectangle2D rect = g.getFontMetrics().getStringBounds(percent, g);
				int x = (int) Math.round(0.5 * width - 0.5 * rect.getWidth());
				// getY of the string bounds is the negative ascent, so this puts the baseline
				// about half the text height below the centre.
				int y = (int) Math.round(0.5 * height - 0.5 * rect.getY());

				g.drawString(percent, x, y);
			}
		}
	}

	/**
	 * Starts the spinning animation
	 */
	public void start() {
		if (!this.timer.isRunning())
			this.timer.start();
	}

	/**
	 * Stops the spinning animation
	 */
	public void stop() {
		this.timer.stop();
	}

	public void setPercents(float percents) {
		this.percents = percents;
	}

	/**
	 * Defines component's preferred size.
	 */
	public Dimension getPreferredSize() {
		// A side of 2*(R+2r) just holds the outer edge of every dot, for example 30 px when R=5
		// and r=5.
		return new Dimension(2 * (this.R + 2 * this.r), 2 * (this.R + 2 * this.r));
	}

	/**
	 * Defines component's maximum size.
	 */
	public Dimension getMaximumSize() {
		return getPreferredSize();
	}

	/**
	 * Defines component's minimum size.
	 */
	public Dimension getMinimumSize() {
		// Uses JPanel's own preferred size, not the ring size above.
		return super.getPreferredSize();
	}

	/**
	 * Indicator designer
	 * 
	 * @param args
	 */
	public static void main(String[] args) {

		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		JPanel panel = new JPanel(new BorderLayout());

		// Count 8, R 5, r 5, step 0, 100 ms delay, half alpha, percentage label shown.
		BusinessIndicator indicator = new BusinessIndicator(8, 5, 5, 0, 100, 0.5f);

		panel.setBackground(Color.YELLOW);
		panel.add(indicator, BorderLayout.CENTER);

		frame.setContentPane(panel);
		frame.pack();
		frame.setVisible(true);

		indicator.start();

	}

	public void reset() {
		this.setPercents(0);
	}

}

/*
 * Shows an undecorated dialog listing running background tasks, each as a label or as a label with
 * an Abort button, while a shared busy indicator animates. startBusiness adds a task's row to the
 * content pane and hands the worker to a thread pool. When the worker finishes, afterExecute
 * removes that row on the Swing thread. Once the pane is empty, it hides the dialog and stops the
 * indicator. setBusyIndicator must be called first, because startBusiness and afterExecute use the
 * indicator.
 */
package com.calrotec.wsnlibrary.ui.components;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class BusinessDialog extends JDialog {

	private static final long serialVersionUID = -2338173750496264021L;
	/**
	 * A single shared dialog, created by getInstance on its first call and reused after that.
	 */
	private static BusinessDialog busyDialog = null;

	private BusinessIndicator bi = null;
	private BusinessExecutor bpe = null;

	public static BusinessDialog getInstance() {
		if (busyDialog == null)
			busyDialog = new BusinessDialog();
		return busyDialog;
	}

	private BusinessDialog() {

		bpe = new BusinessExecutor();

		this.setUndecorated(true);

		JPanel jPanel = new JPanel();
		jPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
		this.setContentPane(jPanel);

		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));

		this.addWindowFocusListener(new WindowFocusListener() {

			/**
			 * @see java.awt.event.WindowFocusListener#windowGainedFocus(java.awt.event.WindowEvent)
			 */
			public void windowGainedFocus(WindowEvent e) {
			}

			/**
			 * @see java.awt.event.WindowFocusListener#windowLostFocus(java.awt.event.WindowEvent)
			 */
			public void windowLostFocus(WindowEvent e) {

				// Losing focus hides the dialog but leaves running workers and their rows in
				// place.
				setVisible(false);
			}
		});

	}

	/**
	 * Each call adds one row, so two running workers give two rows stacked vertically by the
	 * BoxLayout.
	 */
	public synchronized void startBusiness(final BusinessWorker worker, boolean withStopBtn) {

		if (getComponentCount() == 1) {
			this.bi.start();
			this.bi.setVisible(true);
		}

		if (withStopBtn) {
			
			Box box = Box.createHorizontalBox();
			box.add(new JLabel(worker.getName()));
			box.add(Box.createHorizontalGlue());
			JButton btnStop = new JButton("Abort");
			box.add(btnStop);
			btnStop.addActionListener(new ActionListener() {

				/**
				 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
				 */
				public void actionPerformed(ActionEvent e) {
					worker.abort();
				}
			});

			// The worker keeps its row so that afterExecute can remove exactly this component when
			// the worker finishes.
			worker.setComponent(box);
			add(box);

		} else {
			worker.setComponent(new JLabel(worker.getName()));
			add(worker.getComponent());
		}

		// execute passes this same worker object to afterExecute, which casts it back to
		// BusinessWorker.
		this.bpe.execute(worker);

	}

	public void showDialog() {
		this.setVisible(true);
		this.requestFocus();
	}

	public void setBusyIndicator(BusinessIndicator bi) {
		this.bi = bi;
	}

	/**
	 * abort does nothing by default; subclasses override it to react when the Abort button is
	 * pressed.
	 */
	public abstract class BusinessWorker extends SwingWorker<Object, Object> {

		public void abort() {
		}

		private String		name	= null;
		private JComponent	component	= null;

		public BusinessWorker(String name) {
			this.name = name;
		}

		/**
		 * Returns the name.
		 * 
		 * @return String
		 */
		public String getName() {
			return name;
		}

		/**
		 * Sets the name.
		 * 
		 * @param name
		 *            The name to set
		 */
		public void setName(String name) {
			this.name = name;
		}

		/**
		 * Returns the component.
		 * 
		 * @return Component
		 */
		public JComponent getComponent() {
			return component;
		}

		/**
		 * Sets the component.
		 * 
		 * @param component
		 *            The component to set
		 */
		public void setComponent(JComponent component) {
			this.component = component;
		}
	}

	private class BusinessExecutor extends ThreadPoolExecutor {

		public BusinessExecutor() {
			// With an unbounded queue the pool never grows past its three core threads, so a
			// fourth worker waits until one finishes and the maximum of 100 is never reached.
			super(3, 100, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		}

		/**
		 * @see java.util.concurrent.ThreadPoolExecutor#afterExecute(java.lang.Runnable,
		 *      java.lang.Throwable)
		 */
		@Override
		protected void afterExecute(Runnable r, Throwable t) {
			final BusinessWorker worker = (BusinessWorker) r;
			// This runs on a pool thread, so the pane is changed on the Swing thread.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					BusinessDialog.this.remove(worker.getComponent());

					// The dialog is hidden and the indicator stopped only after the last row is
					// removed; while other rows remain, it stays shown.
					if (BusinessDialog.this.getContentPane().getComponentCount() == 0) {
						BusinessDialog.this.setVisible(false);
						bi.stop();
						bi.setVisible(false);
					}

					BusinessDialog.this.repaint();
				}
			});
		}

	}
}

/*
 * Shows a shared undecorated dialog that lists running background jobs, one row per job, while a
 * busy indicator animates. startBusiness adds a row for the worker, with an Abort button when
 * abortable, and hands the worker to a three-thread pool. afterExecute then removes that row on
 * the Swing event thread and, once the content pane is empty, hides the dialog and stops the
 * indicator. setBusyIndicator must be called before the first job, because the indicator is used
 * without a null check. The dialog also hides itself whenever it loses window focus.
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

/**
 * A dialog for displaying the Business of some action.
 *
 */
public class BusyDialog extends JDialog {

	private static final long serialVersionUID = -2338173750496264021L;

	private static BusyDialog busyDialog = null;
	
	private BusyIndicator bi = null;
	
	/**
	 * Core size 3 with an unbounded queue means the pool never grows past three threads: a fourth
	 * job waits in the queue until one finishes, and the maximum of 100 is never reached.
	 */
	private BusinessExecutor bpe = new BusinessExecutor();
	
	//--------------------------------------------------------------------------

	/** Gets the singleton instance of the dialog. */
	public static BusyDialog getInstance() {
		if (busyDialog == null)
			busyDialog = new BusyDialog();
		
		return busyDialog;
	}
	
	//--------------------------------------------------------------------------
	
	/**
	 * Private constructor to ensure that only one busy dialog is created a the
	 * same time.
	 */
	private BusyDialog() {
		setUndecorated(true);

		JPanel contentPane = new JPanel();
		contentPane.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
		setContentPane(contentPane);
		
		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
		
		// Clicking elsewhere only hides the dialog; jobs keep running and their rows stay, so
		// showDialog can bring it back with the same rows.
		addWindowFocusListener(new WindowFocusListener() {

			public void windowLostFocus(WindowEvent arg0) {
				setVisible(false);
			}

			public void windowGainedFocus(WindowEvent arg0) {
			}
			
		});
	}
	
	//--------------------------------------------------------------------------
	
	abstract public static class BusinessWorker extends SwingWorker<Object, Object> {
		
		private String name = null;
		
		private JComponent component = null;
		
		public void abort() {
		}

		public BusinessWorker(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public JComponent getComponent() {
			return component;
		}

		public void setComponent(JComponent component) {
			this.component = component;
		}
		
	}
	
	private class BusinessExecutor extends ThreadPoolExecutor {

		public BusinessExecutor() {
			super(3, 100, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		}
		
		@Override
		protected void afterExecute(Runnable r, Throwable th) {
			// The cast holds because startBusiness is the only caller of execute on this private
			// executor, and it always passes a BusinessWorker.
			final BusinessWorker w = (BusinessWorker)r;
			// Removal and hiding are posted to the event thread because afterExecute runs on the
			// pool thread that ran the job; JDialog.remove forwards to the content pane, which the
			// count check then inspects.
			SwingUtilities.invokeLater(new Runnable() {

				public void run() {
					BusyDialog.this.remove(w.getComponent());
					
					if (getContentPane().getComponentCount() == 0) {
						setVisible(false);
						bi.stop();
						bi.setVisible(false);
					}
					repaint();
				}
				
			});
		}	
		
	}
	
	/**
	 * Starts the business described by the given business worker.
	 * 
	 * @param worker  the business worker to execute
	 * @param abortable if the task may be aborted
	 */
	synchronized public void startBusiness(final BusinessWorker worker, boolean abortable) {
		if (getComponentCount() == 1) {
			bi.start();
			bi.setVisible(true);
		}
		
		if (abortable) {
			Box row = Box.createHorizontalBox();
			row.add(new JLabel(worker.getName()));
			row.add(Box.createHorizontalGlue());
			JButton abortButton = new JButton("Abort");
			row.add(abortButton);
			
			abortButton.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent arg0) {
					worker.abort();
				}
				
			});
			
			// The row is stored on the worker so that afterExecute can remove exactly this job's
			// row when the job finishes.
			worker.setComponent(row);
			
			add(row);

		}
		else {
			worker.setComponent(new JLabel(worker.getName()));
			add(worker.getComponent());
		}
		
		bpe.execute(worker);
	}
	
	/** Show this dialog and requests the focus. */
	public void showDialog() {
		setVisible(true);
		requestFocus();
	}
	
	/** Set the busy indicator to show. */
	public void setBusyIndicator(BusyIndicator bi) {
		this.bi = bi;
		
	}
	
}

package com.calrotec.wsnlibrary.ui.components;

import com.calrotec.wsnlibrary.syslogger.SysLogger;
import com.calrotec.wsnlibrary.ui.Activator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class ConsoleComponent extends JPanel {
	
	private static final long serialVersionUID = 7623887194424573000L;

	public static final String STDOUT = "stdout";
	
	public static final String STDERR = "stderr";
	
	private JTextPane console = new JTextPane();
	
	private StyledDocument doc = console.getStyledDocument();
	
	private JScrollPane scrollPane = new JScrollPane(console);
    
	private boolean autoScrollEnabled = true;
	
	private JToolBar toolbar = new JToolBar(JToolBar.VERTICAL);

	private SysLogger logger = SysLogger.getLogger(getClass());

	private JButton eraseConsoleButton = new JButton(new ImageIcon(Activator.context.getBundle().getResource("images/clear_console.png")));
    private final ImageIcon autoScrollEnabledIcon = new ImageIcon(Activator.context.getBundle().getResource("images/autoScrollEnabled.png"));
    private final ImageIcon autoScrollDisabledIcon = new ImageIcon(Activator.context.getBundle().getResource("images/autoscrollDisabled.png"));
	private JButton autoScrollButton = new JButton(autoScrollEnabled ? autoScrollEnabledIcon : autoScrollDisabledIcon);
	
    private OutputStream outStream;
	private OutputStream errorStream;

	private PipedInputStream inStream;

	private OutputStream userInput;
	
	private boolean internalAdd = false;

	public ConsoleComponent() {
		super(new BorderLayout());
		console.setAutoscrolls(autoScrollEnabled);
		console.setFocusable(true);
		console.setEditable(false);
		
		inStream = new PipedInputStream();
		try {
			userInput = new PipedOutputStream(inStream);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		Style stdout = console.addStyle(STDOUT, null);
		StyleConstants.setForeground(stdout, Color.BLACK);

		Style stderr = console.addStyle(STDERR, null);
		StyleConstants.setForeground(stderr, Color.RED);
		
		//forward typed lines to the input pipe and keep the caret at the end when autoscrolling
		doc.addDocumentListener(new DocumentListener() {
			
			// Start offset of the typed text not yet sent to the input pipe; -1 means nothing is
			// pending.
			int unsubmitedOffset = -1;
			int unsubmitedLength = 0;
			// Typed text already set aside because program output was appended after it.
			String unsubmitedPrefix = "";

			public void insertUpdate(DocumentEvent e) {
				// Text added through internalAdd is program output and must not be echoed back to
				// the input pipe.
				if(!internalAdd){
					try {
						if(unsubmitedOffset == -1){
							unsubmitedOffset = e.getOffset();
						}
						unsubmitedLength += e.getLength();
						String s = e.getDocument().getText(e.getOffset(), e.getLength());
						// A typed line is sent only once an inserted chunk ends with a newline,
						// and then any set-aside text plus the whole pending range from its first offset is written.
						if(s.endsWith("\n") && unsubmitedLength >= 0){
							userInput.write((unsubmitedPrefix + e.getDocument().getText(unsubmitedOffset, unsubmitedLength)).getBytes());
							unsubmitedPrefix = "";
							unsubmitedOffset = -1;
							unsubmitedLength = 0;
						}
					} catch (IOException e1) {
						e1.printStackTrace();
					} catch (BadLocationException e1) {
						e1.printStackTrace();
					}
				} else if(unsubmitedOffset != -1 && e.getOffset() >= unsubmitedOffset + unsubmitedLength){
					// Output lands after the pending text, so keep what was typed so far and start a new range.
					try {
						unsubmitedPrefix += e.getDocument().getText(unsubmitedOffset, unsubmitedLength);
					} catch (BadLocationException e1) {
						e1.printStackTrace();
					}
					unsubmitedOffset = -1;
					unsubmitedLength = 0;
				}
				// Keeps the caret at the end after every insert so the view follows new output.
				if(autoScrollEnabled){
					int pos = doc.getLength();
					console.setCaretPosition(pos);
				}
			}
			
			public void changedUpdate(DocumentEvent e) {
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				// Deletions shrink the pending length by the part they cover and move the start
				// offset back by the part removed before it.
				if(unsubmitedOffset == -1){
					return;
				}
				int start = e.getOffset();
				int end = start + e.getLength();
				int pendingEnd = unsubmitedOffset + unsubmitedLength;
				int overlap = Math.max(0, Math.min(end, pendingEnd) - Math.max(start, unsubmitedOffset));
				if(start < unsubmitedOffset){
					unsubmitedOffset -= Math.min(end, unsubmitedOffset) - start;
				}
				unsubmitedLength -= overlap;
				if(unsubmitedLength <= 0){
					unsubmitedOffset = -1;
					unsubmitedLength = 0;
				}
			}
		});		
		
		//initialize toolbar
        eraseConsoleButton.setToolTipText("Erase Console");
        eraseConsoleButton.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				console.setText("");
			}
		});
        
        autoScrollButton.setEnabled(true);
        autoScrollButton.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				autoScrollEnabled = !autoScrollEnabled;
				autoScrollButton.setIcon(autoScrollEnabled ? autoScrollEnabledIcon : autoScrollDisabledIcon);
				autoScrollButton.setToolTipText(autoScrollEnabled ? "Autoscroll enabled" : "Autoscroll disabled");
			}
		});
			
		toolbar.setFloatable(false);
		toolbar.add(eraseConsoleButton);
		toolbar.add(autoScrollButton);
		
		add(scrollPane, BorderLayout.CENTER);
		add(toolbar, BorderLayout.EAST);
	}

    public synchronized OutputStream getOutStream() {
    	if(outStream == null){
    		outStream = new OutputStream() {
    			@Override
    			public void write(int b) throws IOException {
    				// Each byte becomes its own string, so multi-byte characters written through
    				// this stream are split and not decoded together.
    				internalAdd(new String(new byte[]{(byte)b}), ConsoleComponent.STDOUT);
    			}
    		};
    	}
        return outStream;
    }
    
    public synchronized OutputStream getErrorStream() {
    	if(errorStream == null){
    		errorStream = new OutputStream() {
    			@Override
    			public void write(int b) throws IOException {
    				internalAdd(new String(new byte[]{(byte)b}), ConsoleComponent.STDERR);
    			}
    		};
    	}
        return errorStream;
    }
    
    public synchronized InputStream getInStream() {
		return inStream;
    }
    
    public void setEditable(boolean editable){
    	this.console.setEditable(editable);
    }
	
	/**
	 * Adds the specified component to the end of ConsoleComponent's toolbar.
	 * If component was already added, this will move it to the end of the toolbar.
	 *
	 * @param component the component to be added
	 */
	public void addToolbarComponent(JComponent component) {
		toolbar.add(component);
	}
	
	protected void internalAdd(String added, String msgTypeName){
		// The flag is cleared in finally so a failed insert does not leave user typing suppressed.
		internalAdd = true;
		try{
			doc.insertString(doc.getLength(), added, doc.getStyle(msgTypeName));
		}catch(BadLocationException e){
			logger.error("UI - problems while adding text",e);	
		}finally{
			internalAdd = false;
		}
	}
	
	public synchronized void addText(String added, String msgTypeName){
		// Appends a newline so each call produces its own line.
		internalAdd(added+"\n", msgTypeName);
	}
	
	/**
	 * Adds complex style for annotation styled text
	 * @param name the name style will be known by
	 * @param parent the style formatting will be inherited from, if null no parent is used
	 * @return the new style
	 */
	public Style addStyle(String name, Style parent){
		return console.addStyle(name, parent);
	}
}

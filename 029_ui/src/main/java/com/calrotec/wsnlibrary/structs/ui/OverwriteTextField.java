package com.calrotec.wsnlibrary.structs.ui;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;
import javax.swing.plaf.TextUI;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * Text field that by default types over the characters after the caret instead of inserting before
 * them; overwriting starts out true.
 */
public class OverwriteTextField  extends JTextField {
	private boolean overwriting = true;
	private Caret overwriteCaret = new OverwriteCaret();
	private Caret insertCaret;

	/**
	 * Construct a new empty TextField. A default model is created and the
	 * number of column is 0. This method calls this(null, null, int).
	 */
	public OverwriteTextField() { 
		this(null, null, 0); 
	}
	
	/**
	 * Construct a new TextField initialized with the specified text. A default 
	 * model is created and the number of columns is 0. This method calls
	 * this(null, String, int).
	 *
	 * @param text String to initialize with
	 */
	public OverwriteTextField(String text) { 
		this(null, text, 0); 
	}
	
	/**
	 * Construct a new empty TextField with the specified number of columns. A
	 * default model is created. This method calls this(null, null, int).
	 * 
	 * @param columns number of columns in the text field
	 */
	public OverwriteTextField(int columns) { 
		this(null, null, columns); 
	}
	
	/**
	 * Create a new TextField initialized with the specified text and columns.
	 * A default model is created. This method calls this(null, String, int).
	 *
	 * @param text String to initialize with
	 * @param columns number of columns in the text field
	 */
	public OverwriteTextField(String text, int columns) { 
		this(null, text, columns); 
	}
	
	/**
	 * Construct a new <code>OverwriteTextField</code> that uses the given
	 * text storage model and the given number of columns. This is the constructor 
	 * through which the other constructors feed. If the document is null, a default model is created.
	 *
	 * @param doc text storage to use; if this is null, a default 
	 *  will be provided by calling the createDefaultModel method
	 * @param text initial string to display; if this is null, no initial text is inserted        
	 * @param columns number of columns to use to calculate the preferred width; 
	 *  if columns is set to zero, the preferred width will be whatever naturally 
	 *  results from the component implementation
	 */
	public OverwriteTextField(Document doc, String text, int columns) {
		super(doc, text, columns);
		// The overridden setCaret only records the insert caret, so the super call is used to
		// install a caret. insertCaret has no initializer, so a caret stored through setCaret
		// during super construction is kept.
		super.setCaret(overwriting ? overwriteCaret : insertCaret);
	}
	
	/**
	 * Used to replace a range of text.
	 *
	 * @param str - new text to replace the range
	 */
	@Override
	public void replaceSelection(String str) {
		Document doc = getDocument();
		if (doc != null && overwriting) {
			// Overwriting applies only to an empty selection; a selection is simply replaced by
			// super.replaceSelection.
			if (getSelectionStart() == getSelectionEnd()) {
				int p0 = getCaretPosition();
				// Removes as many characters after the caret as str has, capped at the text end.
				// For "abcdef" with the caret at 2, typing "xy" removes "cd" and then inserts. At
				// the end of the text nothing is removed. str must not be null here.
				int p1 = doc.getLength()-p0;
				int len = str.length();
				if (p1>len) {
					p1 = len;
				}
				// If the removal fails, the text is inserted as if not overwriting.
				try {
					doc.remove(p0, p1);
				} 
				catch (BadLocationException ignore) {}
			} 
		}
		super.replaceSelection(str);
	}
	
	public boolean isOverwriting() {
		return overwriting;
	}
	
	public void setOverwriting(boolean overwriting) {
		// The caret is not swapped here; selectCaret picks the matching caret on the next focus
		// gain.
		this.overwriting = overwriting;
	}
	
	@Override
	public void setCaret(Caret caret) {
		// Only stores the caret used when not overwriting; it is installed by selectCaret on focus
		// gain.
		this.insertCaret = caret;
	}

	/**
	 * @param caret the caret used when overwriting text. Not set by the parent
	 * class of OverwriteTextField
	 */
	public void setOverwriteCaret(Caret caret) {
		this.overwriteCaret = caret;
	}
	
	/**
	 * @return the caret used when overwriting text.
	 */
	public Caret getOverwriteCaret() {
		return overwriteCaret;
	}

	@Override
	public void processFocusEvent(FocusEvent fe) {
		// The caret is switched before the focus event reaches the superclass.
		if( fe.getID() == FocusEvent.FOCUS_GAINED ) 
			selectCaret();
		super.processFocusEvent(fe);
	}

	protected void selectCaret() {
		Caret newCaret = overwriting ? overwriteCaret : insertCaret;
		if ( newCaret != getCaret() ) {
			Caret oldCaret = getCaret();
			int mark = oldCaret.getMark();
			int dot = oldCaret.getDot();

			oldCaret.setVisible(false);
			super.setCaret( newCaret );
			// setDot collapses to the old mark and moveDot then extends to the old dot, so the
			// selection carries over to the new caret.
			newCaret.setDot( mark );
			newCaret.moveDot( dot );
			newCaret.setVisible(true);
		}                
	}
	
	/**
	 * Caret drawn as a block over the character after the dot.
	 */
	class OverwriteCaret extends DefaultCaret {
		protected final static int MIN_WIDTH = 8;
		@Override
		protected synchronized void damage(Rectangle r) {
			if (r != null) {
				try {
					JTextComponent component = getComponent();
					// Width is the distance to the next character position, e.g. 17 - 10 = 7
					// pixels. A zero width falls back to MIN_WIDTH.
					int newWidth = component.getUI().modelToView(
							component, getDot() + 1).x - r.x;
					if (newWidth==0)
						newWidth = MIN_WIDTH;
					component.repaint(r.x, r.y, newWidth, r.height);
					// Stores the damaged area so the next repaint clears the same block.
					x = r.x;
					y = r.y;
					width = newWidth;
					height = r.height;
				} 
				catch (BadLocationException e) 
				{}
			}
		}

		@Override
		public void paint(Graphics g) {
			if (isVisible()) {
				try {
					JTextComponent component = getComponent();
					TextUI mapper = component.getUI();
					Rectangle r1 = mapper.modelToView(component, getDot());
					Rectangle r2 = mapper.modelToView(component, getDot() + 1);
					Graphics g2 = g.create();
					g2.setColor(component.getForeground());
					// In XOR mode a second paint of the same block restores the original pixels. A
					// copy of g is used so the XOR mode does not stay on the caller's Graphics.
					g2.setXORMode(component.getBackground());
					int newWidth = r2.x - r1.x;
					if (newWidth==0)
						newWidth = MIN_WIDTH;
					g2.fillRect(r1.x, r1.y, newWidth, r1.height);
					g2.dispose();
				} 
				catch (BadLocationException e) 
				{}
			}
		}
	}

}

/*
 * A formatted text field in which typing replaces the characters after the caret instead of
 * inserting before them, drawn with a block caret. replaceSelection selects as many following
 * characters as the new text has, so the superclass replace overwrites them. The inner
 * OverwriteCaret sizes and paints the block from the next character's position. selectCaret swaps
 * in the active caret on focus gain, choosing between overwriteCaret and the insert caret stored
 * by setCaret according to the overwrite flag.
 */
package com.calrotec.wsnlibrary.structs.ui;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;

import javax.swing.JFormattedTextField;
import javax.swing.plaf.TextUI;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

//formatted text field that starts with a block-shaped overwrite caret
public class OverwriteFormattedTextField extends JFormattedTextField 
{
   private boolean overwrite = true;
   private Caret overwriteCaret = new OverwriteCaret();
   private Caret insertCaret;
   
   class OverwriteCaret extends DefaultCaret
   {
      /**
       * Block width used when the next character sits at the same x position, so the caret never
       * shrinks to zero width.
       */
      protected static final int MIN_WIDTH = 8;
      
      /**
       * Repaints from the caret's left edge to the next character and records those bounds in
       * DefaultCaret's x, y, width and height, so the next damage erases the whole block.
       */
      protected synchronized void damage(Rectangle r)
      {
         // Ignore invalid bounds
         
         if (r == null)
            return;
            
         try
         {
            JTextComponent comp = getComponent();
            TextUI mapper = comp.getUI();
            int dot = getDot();
            Rectangle r2 = mapper.modelToView(comp, dot + 1);

            int caretWidth = r2.x - r.x;
            if (caretWidth == 0)
               caretWidth = MIN_WIDTH;
               
            comp.repaint(r.x, r.y, caretWidth, r.height);
            
            x = r.x;
            y = r.y;
            width = caretWidth;
            height = r.height;
         }
         catch (BadLocationException ble) {}
      }
      
      public void paint(Graphics g)
      {
         if(isVisible())
         {
            try
            {
               JTextComponent c = getComponent();
               TextUI mapper = c.getUI();
               int dot = getDot();
               Rectangle r = mapper.modelToView(c, dot);
               Rectangle r2 = mapper.modelToView(c, dot + 1);
               Graphics g2 = g.create();
               g2.setColor(c.getForeground());
               // XOR mode inverts the pixels under the block so the character beneath stays
               // readable; the copied Graphics keeps this mode from reaching other painting.
               g2.setXORMode(c.getBackground());
               
               int width = r2.x - r.x;
               if (width == 0)
                  width = MIN_WIDTH;
               
               g2.fillRect(r.x, r.y, width, r.height);
               g2.dispose();
            }
            catch (BadLocationException ble) {}
         }
      }
   }
   
   public OverwriteFormattedTextField()
   {
      // Starts in overwrite mode with the block caret; super.setCaret is used because this class's
      // setCaret only stores the insert caret.
      super.setCaret(overwrite ? overwriteCaret : insertCaret);
   }
   
   public void replaceSelection(String content)
   {
      Document doc = getDocument();
      if (doc != null)
      {
         // Only a bare caret overwrites; with a selection, the selected text is replaced as usual.
         // Example: text "AB-CD", caret at 3, typing "X": max = min(5-3, 1) = 1, so "C" is
         // replaced. At the end max is 0 and the text is inserted.
         if(overwrite && getSelectionStart() == getSelectionEnd())
         {
            int dot = getCaretPosition();
            
            int max = doc.getLength() - dot;
            int rem = content.length();
            
            if(max > rem)
               max = rem;
            System.out.println(max+" "+rem+" "+dot);
            // The characters to overwrite are selected, so the insert below replaces them.
            moveCaretPosition(dot + max);
         }
         
      }
      
      super.replaceSelection(content);
   }
   
   public boolean isOverwriting()
   {
      return overwrite;
   }
   
   public void setOverwriting(boolean overwrite)
   {
      // The caret shape changes only at the next focus gain, when selectCaret picks it.
      this.overwrite = overwrite;
   }
   
   public void setCaret(Caret caret)
   {
      // Stores the caret for insert mode without installing it; selectCaret puts it in place on
      // the next focus gain while overwrite is false.
      insertCaret = caret;
   }
   
   public void setOverwriteCaret(Caret caret)
   {
      overwriteCaret = caret;
   }

   public Caret getOverwriteCaret()
   {
      return overwriteCaret;
   }
   
   public void processFocusEvent(FocusEvent e)
   {
      // The caret is swapped before the superclass dispatches the focus event.
      if(e.getID() == FocusEvent.FOCUS_GAINED)
         selectCaret();
      super.processFocusEvent(e);
   }
   
   protected void selectCaret()
   {
      Caret caret = overwrite ? overwriteCaret : insertCaret;
      if (caret != getCaret())
      {
         Caret oldCaret = getCaret();
         int mark = oldCaret.getMark();
         int dot = oldCaret.getDot();
         
         oldCaret.setVisible(false);

         super.setCaret(caret);
         
         // Setting the new caret's dot to the old mark and then moving it to the old dot carries
         // the selection over with its direction kept.
         caret.setDot(mark);
         caret.moveDot(dot);
         
         caret.setVisible(true);
      }
   }
}

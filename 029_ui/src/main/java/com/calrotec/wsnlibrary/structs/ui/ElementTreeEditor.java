/*
 * Provides the in-place editor for element tree cells: getTreeCellEditorComponent builds a white
 * panel with the node's name label on the left and, on the right, a control chosen by the
 * element's kind, which it keeps in the editor field. List fields get a combo box, ULongValue
 * fields a dash-masked overwrite field, other changeable fields an overwrite text field, fixed
 * fields a plain label, and BasicArray nodes Copy and Paste buttons. Changeable fields are also
 * kept in editingElement, and stopCellEditing reads the current control back into that element.
 * The combo, text and paste listeners call stopCellEditing, so a choice, an Enter key or a paste
 * commits at once. Both fields are overwritten by every call to getTreeCellEditorComponent, so
 * they describe the most recently built cell.
 */
package com.calrotec.wsnlibrary.structs.ui;

import com.calrotec.wsnlibrary.core.values.ULongValue;
import com.calrotec.wsnlibrary.core.values.Value;
import com.calrotec.wsnlibrary.structs.core.elements.BasicArray;
import com.calrotec.wsnlibrary.structs.core.elements.Element;
import com.calrotec.wsnlibrary.structs.core.elements.Field;
import com.calrotec.wsnlibrary.structs.core.elements.FieldWithValueAlias;
import com.calrotec.wsnlibrary.structs.core.elements.ListField;
import com.calrotec.wsnlibrary.structs.core.elements.NamedElement;
import com.calrotec.wsnlibrary.syslogger.SysLogger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.ParseException;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.MaskFormatter;
import javax.swing.tree.TreeCellEditor;

public class ElementTreeEditor extends AbstractCellEditor implements	TreeCellEditor {

	private static final long serialVersionUID = -3299918259821778877L;
	/**
	 * The control most recently built for a cell; stopCellEditing casts it to JComboBox or,
	 * failing that, to JTextField.
	 */
	private JComponent editor = null;
	/**
	 * Set only when the cell holds a changeable Field; it stays null for fixed fields, arrays and
	 * non-element nodes, so stopCellEditing writes nothing for them.
	 */
	private Element editingElement = null;
	private SysLogger logger = SysLogger.getLogger(this.getClass());
	
	@Override
	public Object getCellEditorValue() {
		return editingElement;
	}

	@Override
	public boolean stopCellEditing() {
		if ((editingElement != null) && (editingElement instanceof NamedElement)) {
			if(editor instanceof JComboBox) {
				// Nothing was chosen for a value that no entry stands for.
				if(((JComboBox)editor).getSelectedItem()==null) {
					return super.stopCellEditing();
				}
				//check for an alias
				Value newValue = ((ListField)editingElement).getAliasValue(((JComboBox)editor).getSelectedItem().toString());
				if(newValue!=null)
				{
					((Field) editingElement).setValue(newValue);
				}
				else
				//otherwise get it from the text
				{
					((Field)editingElement).setValue(((JComboBox)editor).getSelectedItem().toString());
				}
			} else {
				// An empty text field leaves the field's value unchanged, though editing still
				// ends.
				if(((JTextField)editor).getText().length()>0) {
					((Field)editingElement).setValue(((JTextField)editor).getText());
				}
			}
		}
		
		return super.stopCellEditing();
	}

	@Override
	public Component getTreeCellEditorComponent(final JTree tree, Object theElement, boolean isSelected, final boolean expanded, boolean leaf, final int row) {
		
		JComponent component = new JPanel(new BorderLayout());
		NamedElement value;
		editingElement = null;
		if(theElement instanceof ElementTreeNode)
		{
			//layout a display of the element
			value = ((ElementTreeNode)theElement).getElement();
			
			JLabel label = new JLabel(theElement.toString());
			
			//add the clicking etc for expansion
			if(!leaf) {
				// Double-clicking the label toggles the row, using the expanded state and row
				// captured when this component was built.
				MouseListener ml = new MouseListener() {
					@Override
					public void mouseClicked(MouseEvent arg0) {
						if(arg0.getClickCount()>1) {
							if(expanded) {
								tree.collapseRow(row);
							} else {
								tree.expandRow(row);
							}
						}
					}
					public void mouseEntered(MouseEvent arg0) {}
					public void mouseExited(MouseEvent arg0) {}
					public void mousePressed(MouseEvent arg0) {}
					public void mouseReleased(MouseEvent arg0) {}
				};
				label.addMouseListener(ml);
			}

			component.add(label);
			component.setBackground(Color.white);

			//add the editors to a panel for combobox, text etc.
			if(value instanceof Field)
			{
				if(!((Field)value).isChangeable())
				{
					// Fixed fields are shown read-only and sized from the value text: with a '0'
					// width of 7 pixels, "1234" gives 7*4+15 = 43 by 20 pixels.
					this.editor = new JLabel(((Field)value).getValue().toString());
					editor.setOpaque(true);
					editor.setBackground(Color.white);
					editor.setFont(component.getFont());
					// estimate width required
					editor.setPreferredSize(new Dimension(
						//char width * number of chars
						editor.getFontMetrics(
							editor.getFont()).charWidth('0')
							* ((JLabel)editor).getText().length() + 15,
							20));
					//set border
					editor.setBorder(BorderFactory.createEmptyBorder());
					//right aligned
					((JLabel)editor).setHorizontalAlignment(SwingConstants.RIGHT);

				}
				else
				{
					editingElement = ((Field)value);
					
					//if it is listable, put a combo box
					if(value instanceof ListField)
					{
						this.editor = new JComboBox();
						//set background and border
						editor.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
						editor.setBackground(Color.white);
						
						DefaultComboBoxModel model = (DefaultComboBoxModel)((JComboBox)editor).getModel();
						// The allowed values are read as strings through a raw List cast and added
						// as combo entries in list order.
						for(String entrySt : (List<String>)(List)((ListField)value).getAllowedValuesPresent())
						{
							model.addElement(entrySt);
						}
						
						//now set the selected item, some of them might be aliases though.
						String labelOriginal =((ListField)value).getTextByValue(((ListField)value).getValue());
						// The selection only changes when the current value maps to a non-empty
						// label. Otherwise nothing is shown as chosen, and the alias step below
						// leaves the field alone.
						if(labelOriginal!=null && !labelOriginal.equals(""))
						{
							model.setSelectedItem(labelOriginal);
						}
						else
						{
							model.setSelectedItem(null);
						}
						
						//check for an alias
						Value newValue = ((ListField)(FieldWithValueAlias)value).getAliasValue(labelOriginal);
						if(newValue!=null)
						{
							((ListField)value).setValue(newValue);
						}
						
						//now add to editing kit
						((JComboBox)editor).addItemListener(new ItemListener() {
							// Any selection change commits at once through stopCellEditing, so
							// picking an entry ends the edit.
							@Override
							public void itemStateChanged(ItemEvent arg0) {
								//set in tree if editing done
								stopCellEditing();
							}
						});
					} else {
						// ULongValue values get a masked field: MaskFormatter's H takes one hex
						// character, so input is eight two-character hex groups joined by dashes.
						if(((Field)value).getValue() instanceof ULongValue) {
							editor = new OverwriteFormattedTextField();
							try {
								((OverwriteFormattedTextField)editor).setFormatterFactory(new DefaultFormatterFactory(new MaskFormatter("HH-HH-HH-HH-HH-HH-HH-HH")));
							} catch (ParseException e) {
								// If the mask cannot be built, the field is kept without that
								// formatter and only the error is logged.
								logger.error("Failed to instantiate MaskFormatter", e);
							}
						} else {
							editor = new OverwriteTextField();
						}
						((JTextField)editor).setText(((Field)value).getValue().toString());
						// The width follows the current text length plus 15 pixels of padding, so
						// the field fits its value.
						editor.setPreferredSize(new Dimension(
								//char width * number of chars
								editor.getFontMetrics(
									editor.getFont()).charWidth('0')
									* ((JTextField)editor).getText().length() + 15,
									20));
						editor.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
						//right aligned
						((JTextField)editor).setHorizontalAlignment(SwingConstants.RIGHT);

						((JTextField)editor).addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent arg0) {
								// Enter in the field fires this action and commits the typed text.
								if(editor!=null)
								{
									stopCellEditing();
								}
							}	
						});
					}
				}
				component.add(editor, BorderLayout.EAST);
			}
			else if(value instanceof BasicArray)
			{
				// Arrays are edited as a whole through the system clipboard, with Copy and Paste
				// side by side in a one-row grid.
				GridLayout gl = new GridLayout(1,2);
				gl.setHgap(2);
				editor = new JPanel(gl);
				JButton buttonCopy = new JButton("Copy");
				buttonCopy.setBackground(Color.white);
				buttonCopy.setMargin(new Insets(0, 0, 0, 0));
				buttonCopy.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						Toolkit textKit = Toolkit.getDefaultToolkit();
						Clipboard clip = textKit.getSystemClipboard();
						// Copy places the array's toString text on the clipboard; Paste feeds
						// clipboard text to fromString.
						StringSelection copySt = new StringSelection(((Element)value).toString() );
						clip.setContents(copySt, null);
					}			
				});
				JButton buttonPaste = new JButton("Paste");
				buttonPaste.setBackground(Color.white);
				buttonPaste.setMargin(new Insets(0, 0, 0, 0));
				buttonPaste.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						Toolkit textKit = Toolkit.getDefaultToolkit();
						Clipboard clip = textKit.getSystemClipboard();
						Transferable contents = clip.getContents(null);
						if(contents!=null)
						{
							try {
								// Only plain-text contents reach fromString; any exception while
								// reading or parsing is ignored.
								if(contents.isDataFlavorSupported(DataFlavor.stringFlavor))
								{
									((BasicArray)value).fromString(
											(String)contents.getTransferData(DataFlavor.stringFlavor));
								}
							} catch (Exception exc) {}
						}
						// Editing ends after every paste attempt, whether or not anything was
						// read.
						if(editor!=null)
						{
							stopCellEditing();
						}
					}			
				});
				
				editor.setPreferredSize(new Dimension(100, 15));
				editor.add(buttonCopy); editor.add(buttonPaste);
				editor.setBackground(Color.white);
				editor.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
				component.add(editor, BorderLayout.EAST);
			}
		}
		
		//finally set a border and return the component
		component.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		return component;
	}

	@Override
	//stop our editing session cleanly when we stop editing by clicking out etc.
	public void cancelCellEditing() {
		// Cancelling commits the control's content exactly as stopping does, rather than
		// discarding it.
		if(editor!=null) {
			stopCellEditing();
		}
	}	
}

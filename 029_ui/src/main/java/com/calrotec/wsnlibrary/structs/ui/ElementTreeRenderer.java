/*
 * Draws element tree cells that are not being edited, using the same layout as the tree editor:
 * the node's name on the left and, on the right, a combo box for list fields, a right-aligned text
 * field for other fields, or Copy and Paste buttons for BasicArray nodes. Unlike the editor, it
 * does not check whether a field is changeable, and it builds fresh controls on every call,
 * keeping no state. Nodes that are not ElementTreeNode are drawn as a plain label of their text.
 */
package com.calrotec.wsnlibrary.structs.ui;

import com.calrotec.wsnlibrary.core.values.Value;
import com.calrotec.wsnlibrary.structs.core.elements.BasicArray;
import com.calrotec.wsnlibrary.structs.core.elements.Element;
import com.calrotec.wsnlibrary.structs.core.elements.Field;
import com.calrotec.wsnlibrary.structs.core.elements.FieldWithValueAlias;
import com.calrotec.wsnlibrary.structs.core.elements.ListField;
import com.calrotec.wsnlibrary.structs.core.elements.NamedElement;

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
import java.util.List;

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
import javax.swing.tree.TreeCellRenderer;

public class ElementTreeRenderer implements TreeCellRenderer {

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object theElement,
			boolean selected, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
		
		// Stays null when theElement is null; only ElementTreeNode and other non-null values get a
		// component.
		JComponent component = null;
		NamedElement value;
		if(theElement instanceof ElementTreeNode)
		{
			//layout a display of the element
			value = ((ElementTreeNode)theElement).getElement();
			
			component = new JPanel(new BorderLayout());
			component.add(new JLabel(theElement.toString()));
			component.setBackground(Color.white);
			
			JComponent editor = null;

			if(value instanceof Field)
			{
				//if it is listable, put a combo box
				if(value instanceof ListField)
				{
					editor = new JComboBox();
					editor.setBackground(Color.white);
					editor.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
					
					DefaultComboBoxModel model = (DefaultComboBoxModel)((JComboBox)editor).getModel();
					// Entries are read as strings through a raw List cast; DefaultComboBoxModel
					// selects the first one added, so that entry stays chosen when the field's
					// value has no non-empty label.
					for(String entrySt : (List<String>)(List)((ListField)value).getAllowedValuesPresent())
					{
						model.addElement(entrySt);
					}
					
					//now set the selected item, some of them might be aliases though.
					String labelOriginal = ((ListField)value).getTextByValue(((ListField)value).getValue());
					if(labelOriginal!=null && !labelOriginal.equals(""))
					{
						model.setSelectedItem(labelOriginal);
					}
					
					//check for an alias
					Value newValue = ((ListField)(FieldWithValueAlias)value).getAliasValue(((JComboBox)editor).getSelectedItem().toString());
					if(newValue!=null && labelOriginal!=null && !labelOriginal.equals(""))
					{
						((ListField)value).setValue(newValue);
					}
				}
				else
				{
					editor = new JTextField();
					((JTextField)editor).setText(((Field)value).getValue().toString());
					// Width is the '0' character width times the text length plus 15, so with
					// 7-pixel digits a 5-character value gets 50 by 20 pixels.
					editor.setPreferredSize(new Dimension(
							//char width * number of chars
							editor.getFontMetrics(
								editor.getFont()).charWidth('0')
								* ((JTextField)editor).getText().length() + 15,
								20));
					editor.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
					//right aligned
					((JTextField)editor).setHorizontalAlignment(SwingConstants.RIGHT);
				}
			}
			else if(value instanceof BasicArray)
			{
				GridLayout gl = new GridLayout(1,2);
				gl.setHgap(2);
				editor = new JPanel(gl);
				editor.setBackground(Color.white);
				JButton buttonCopy = new JButton("Copy");
				buttonCopy.setBackground(Color.white);
				buttonCopy.setMargin(new Insets(0, 0, 0, 0));
				buttonCopy.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						Toolkit textKit = Toolkit.getDefaultToolkit();
						Clipboard clip = textKit.getSystemClipboard();
						// This toString text is the form that Paste later hands to fromString.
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
								if(contents.isDataFlavorSupported(DataFlavor.stringFlavor))
								{
									((BasicArray)value).fromString(
											(String)contents.getTransferData(DataFlavor.stringFlavor));
								}
							} catch (Exception exc) {}
						}
					}			
				});
				
				editor.setPreferredSize(new Dimension(100, 15));
				editor.add(buttonCopy); editor.add(buttonPaste);
				editor.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
			}
			// Only fields and arrays get a right-hand control; other elements show just their
			// name.
			if(editor!=null)
			{
				component.add(editor, BorderLayout.EAST);
			}
		}
		else if(theElement!=null)
		{
			//just a string
			component = new JLabel(theElement.toString());
		}
		
		//finally set a border and return the component
		component.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		return component;
	}
}

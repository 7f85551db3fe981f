/*
 * Forms an inner node of the docking layout: a split pane with exactly two child slots, 0 for left
 * or top and 1 for right or bottom, mirrored by the components array. internalAdd fills a slot,
 * sets the child's parent and places its component, while internalRemove empties a slot. When a
 * child block closes, removeViewBlock collapses this panel so the remaining child takes its place
 * in the parent panel or becomes the layout's main component. save and load recurse through child
 * nodes named comp_0 and comp_1, recording each child's kind and, for panels, the orientation.
 */
package com.calrotec.wsnlibrary.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * Docking framework Section containing widgets
 * 
 */

public class ViewPanel implements ViewComponent {
	/**
	 * Equal to JSplitPane.HORIZONTAL_SPLIT, as VERTICAL equals VERTICAL_SPLIT; save stores the
	 * value and load decodes it, so only these two are expected.
	 */
	public static final int HORIZONTAL = 1;
	public static final int VERTICAL = JSplitPane.VERTICAL_SPLIT;

	private JSplitPane mainBox;
	/**
	 * Slot 0 is left or top, slot 1 right or bottom; an empty slot is null.
	 */
	private final ViewComponent[] components = new ViewComponent[2];
	private ViewPanel parentPanel = null;
	private Window detachedWindow = null;
	private int orientation = 0;

	private WorkspaceLayout workspaceLayout;

	public ViewPanel(WorkspaceLayout workspaceLayout, int orientation) {

		this.workspaceLayout = workspaceLayout;
		this.orientation = orientation;

		switch (orientation) {
		case HORIZONTAL:
			mainBox = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			mainBox.setDividerSize(MOVE_BORDER_WIDTH);
			break;
		case VERTICAL:
			mainBox = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			// Vertical splits get a divider one pixel thicker than horizontal ones.
			mainBox.setDividerSize(MOVE_BORDER_WIDTH + 1);
			break;
		default:
			break;
		}

		// divider without border
		mainBox.setUI(new BasicSplitPaneUI() {
			@Override
			public BasicSplitPaneDivider createDefaultDivider() {
				return new BasicSplitPaneDivider(this) {
					@Override
					public void setBorder(Border b) {
					}
				};
			}
		});
		mainBox.setBorder(null);

	}

	public ViewPanel(WorkspaceLayout workspaceLayout, Window detachedWindow, int orientation) {
		this(workspaceLayout, orientation);
		this.detachedWindow = detachedWindow;
	}

	@Override
	public JComponent getComponent() {
		return mainBox;
	}

	public void setDividerPosition(int position) {
		if (mainBox != null) {
			mainBox.setDividerLocation(position);
		}
	}

	@Override
	public ViewPanel getParentPanel() {
		return parentPanel;
	}

	/**
	 * Translates the point into the split pane's coordinates, finds the child component under it
	 * and recurses; over the divider no child matches and null is returned.
	 */
	@Override
	public ViewBlock getPlaceAt(int x, int y) {
		ViewBlock viewBlock = null;

		Component component = mainBox.getComponentAt(x - mainBox.getX(), y - mainBox.getY());
		if (component != null) {
			ViewComponent viewComponent = getChild(component);
			if (viewComponent != null) {
				viewBlock = viewComponent.getPlaceAt(x - mainBox.getX(), y - mainBox.getY());
			}
		}
		return viewBlock;

	}

	/**
	 * Matches by identity of the Swing component; returns null when no slot holds it.
	 */
	protected ViewComponent getChild(Component component) {
		ViewComponent result = null;
		synchronized (components) {
			for (ViewComponent container : components) {
				if (container != null) {
					if (container.getComponent() == component) {
						result = container;
						break;
					}
				}
			}
		}

		return result;
	}

	protected ViewComponent getChild(int index) {
		return components[index];
	}

	@Override
	public void load(Preferences preferences, WorkspaceLayout layout) {
		getComponent().setPreferredSize(
		    new Dimension(preferences.getInt("width", 30), preferences.getInt("height", 30)));

		// The divider position is set before the children are added, and an unknown or empty type
		// leaves that slot empty. Each child is attached before its own load reads node comp_i;
		// e.g. type panel with param 0 creates a vertical panel.
		int compCount = preferences.getInt("compCount", 0);
		int divPos = preferences.getInt("divPos", 0);

		setDividerPosition(divPos);
		for (int i = 0; i < compCount; i++) {
			String type = preferences.get("comp_" + i + "_type", "");
			String param = preferences.get("comp_" + i + "_param", "");
			ViewComponent viewComponent = null;
			if (type.equals("panel")) {
				viewComponent = new ViewPanel(layout, Integer.decode(param));
			} else if (type.equals("block")) {
				viewComponent = new ViewBlock(layout);
			}
			if (viewComponent != null) {
				internalAdd(viewComponent, i);
				viewComponent.load(preferences.node("comp_" + i), layout);
			}
		}

	}

	public Window getDetachedWindow() {
		return detachedWindow;
	}

	public int getOrientation() {
		return orientation;
	}

	@Override
	public void save(Preferences preferences) {
		preferences.putInt("width", getComponent().getWidth());
		preferences.putInt("height", getComponent().getHeight());
		// Always writes 2, so each child keeps its slot index; an empty slot is not saved.
		preferences.putInt("compCount", components.length);
		preferences.putInt("divPos", mainBox.getDividerLocation());
		synchronized (components) {
			int i = 0;
			for (ViewComponent viewComponent : components) {
				// A null slot writes no type, so load reads an empty type for it and skips it.
				if (viewComponent instanceof ViewPanel) {
					preferences.put("comp_" + i + "_type", "panel");
					preferences.put("comp_" + i + "_param",
					    String.valueOf(((ViewPanel) viewComponent).getOrientation()));
				} else {
					if (viewComponent instanceof ViewBlock) {
						preferences.put("comp_" + i + "_type", "block");
						preferences.put("comp_" + i + "_param", "");
					}
				}
				if (viewComponent != null) {
					viewComponent.save(preferences.node("comp_" + i));
				}
				i++;
			}
		}
	}

	@Override
	public void setParentPanel(ViewPanel panel) {
		this.parentPanel = panel;
	}

	public void validate() {
		getComponent().revalidate();
	}

	/**
	 * E.g. removing the block in slot 0 promotes the child in slot 1. At the root that child loses
	 * its parent link and becomes the main component; otherwise it is added to the parent panel at
	 * the slot this panel held, which also sets its parent.
	 */
	public void removeViewBlock(ViewComponent block) {
		int pos = internalRemove(block);

		// the remaining child takes the place of this panel
		ViewPanel parentPanel = getParentPanel();
		if (parentPanel == null) {
			ViewComponent component = getChild(getOtherIndex(pos));
			component.setParentPanel(null);
			workspaceLayout.setMainComponent(component);
		} else {
			int index = parentPanel.internalRemove(this);
			parentPanel.internalAdd(getChild(getOtherIndex(pos)), index);
		}
		validate();
	}

	protected int internalRemove(ViewComponent block) {
		int index = getViewBlockIndex(block);
		mainBox.remove(block.getComponent());
		components[index] = null;
		return index;
	}

	/**
	 * Keeps the divider location across the swap, because the new child goes into the same slot.
	 */
	protected void replaceComponents(ViewComponent target, ViewComponent dest) {
		int div = mainBox.getDividerLocation();
		int index = internalRemove(target);
		internalAdd(dest, index);
		setDividerPosition(div);
	}

	private int getOtherIndex(int index) {
		return index == 0 ? 1 : 0;
	}

	/**
	 * Returns 1 for any block not in slot 0, so callers must pass a child of this panel.
	 */
	public int getViewBlockIndex(ViewComponent block) {
		return components[0] == block ? 0 : 1;
	}

	/**
	 * Sets the child's parent before placing its component on the matching side of the split pane.
	 */
	protected void internalAdd(ViewComponent block, int index) {
		block.setParentPanel(this);
		components[index] = block;

		if (getOrientation() == ViewPanel.HORIZONTAL) {
			if (index == 0) {
				mainBox.setLeftComponent(block.getComponent());
			} else {
				mainBox.setRightComponent(block.getComponent());
			}
		} else {
			if (index == 0) {
				mainBox.setTopComponent(block.getComponent());
			} else {
				mainBox.setBottomComponent(block.getComponent());
			}
		}
		validate();

	}

	public void addViewComponent(ViewComponent block, int index) {
		internalAdd(block, index);
	}

}

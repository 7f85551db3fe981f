/*
 * Holds one leaf of the docking layout: one or more views shown in a panel, with a header when
 * there is a single view and a tabbed pane once there are two or more. addView and removeView
 * switch between these two forms and keep viewList, the tab order and topView in step. Removing
 * the last view closes the block and detaches it from its parent panel. Dragging with the mouse
 * finds a target block under the pointer and marks a drop zone on it; on release the current view
 * moves there through putView, which either adds a tab or splits the target with a new ViewPanel.
 * load and save keep the size and the view IDs in Preferences.
 */
package com.calrotec.wsnlibrary.ui;

import com.calrotec.wsnlibrary.ui.components.TopRoundedBorder;
import com.calrotec.wsnlibrary.ui.components.WSNTabbedPaneUI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.OverlayLayout;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * One block of docking framework
 * 
 */
public class ViewBlock implements ViewComponent {
  /**
   * Views in display order; with two or more views, list index i is tab index i, which the change
   * listener relies on.
   */
  private List<View> viewList;
  private WorkspaceLayout workspaceLayout;
  /**
   * Null unless the block holds two or more views.
   */
  private JTabbedPane tabbedPane = null;
  /**
   * View shown on top, either the only view or the selected tab; Close and Detach act on it.
   */
  private View topView;

  private ChangeListener changeListener;

  private JLabel headerLabel;
  private JPanel header;
  private DragPanel dragPanel;
  /**
   * Block under the pointer during a drag, or null when no drop target is marked.
   */
  private ViewBlock dstViewBlock = null;
  // defined position of "cursor" in dstViewBlock
  private int movePos = 0;

  private JPanel backPanel;
  /**
   * Top inset of half the border thickness, rounded up, used in place of the header when none is
   * shown.
   */
  private Border backPanelBorder;

  private boolean divideEnabled = true;

  private ViewBlockMouseListener mouseListener;

  private final JPanel mainPanel;
  private boolean disableViewDrag = false;

  /**
   * Null when this block is the root of the layout.
   */
  private ViewPanel parentPanel = null;

  private Window detachedWindow = null;

  protected ViewBlock(WorkspaceLayout workspaceLayout) {
    mainPanel = new JPanel();
    mainPanel.setBorder(TopRoundedBorder.createViewBlockBorder());
    backPanel = new JPanel(new BorderLayout());
    backPanel.setOpaque(false);
    backPanelBorder = new EmptyBorder((int) Math.ceil(TopRoundedBorder.THICKNESS / 2.0), 0, 0, 0);
    this.workspaceLayout = workspaceLayout;
    OverlayLayout layout = new OverlayLayout(mainPanel);
    mainPanel.setLayout(layout);
    dragPanel = new DragPanel();
    // OverlayLayout stacks the two panels, and Swing paints the first added child on top, so drop
    // marks on the drag panel show over the views.
    mainPanel.add(dragPanel);
    mainPanel.add(backPanel);
    // The Close/Detach menu exists only when the workspace allows closing views; children that
    // inherit popup menus then share it.
    if (workspaceLayout.getWorkspace().isViewClosable()) {
      backPanel.setComponentPopupMenu(createPopupMenu());
    }

    mouseListener = new ViewBlockMouseListener();
    backPanel.addMouseListener(mouseListener);
    backPanel.addMouseMotionListener(mouseListener);

    headerLabel = new JLabel();
    headerLabel.setInheritsPopupMenu(true);
    headerLabel.setBorder(new EmptyBorder(2, TopRoundedBorder.THICKNESS - 2, 2, 2));
    header = new JPanel(new GridBagLayout());
    header.add(headerLabel, new GBC(0, 0).setFill(GridBagConstraints.HORIZONTAL).setWeight(1.0, 0));
    header.add(new JSeparator(), new GBC(0, 1).setWeight(1.0, 0).setFill(GridBagConstraints.HORIZONTAL)
        .setInsets(0, 2, 0, 2));
    header.setOpaque(false);
    viewList = new LinkedList<View>();
    // Keeps topView in line with the selected tab; getSelectedIndex is -1 while no tab is
    // selected, so that case is skipped.
    changeListener = new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        if (tabbedPane.getSelectedIndex() >= 0) {
          topView = viewList.get(tabbedPane.getSelectedIndex());
        }
      }
    };
  }

  @Override
  public void setParentPanel(ViewPanel parentPanel) {
    this.parentPanel = parentPanel;
  }

  @Override
  public ViewPanel getParentPanel() {
    return parentPanel;
  }

  @Override
  public JComponent getComponent() {
    return mainPanel;
  }

  protected WorkspaceLayout getWorkspaceLayout() {
    return workspaceLayout;
  }

  public Window getDetachedWindow() {
    return detachedWindow;
  }

  public void setDetachedWindow(Window detachedWindow) {
    this.detachedWindow = detachedWindow;
  }

  public boolean isDisableViewDrag() {
    return disableViewDrag;
  }

  public void setDisableViewDrag(boolean disableDrag) {
    this.disableViewDrag = disableDrag;
  }

  /**
   * Empties the block, asks the parent panel to drop it so the sibling takes its place, and
   * disposes the detached window if there is one; reached when the last view is removed.
   */
  protected void close() {
    mainPanel.removeAll();
    if (getParentPanel() != null) {
      getParentPanel().removeViewBlock(this);
    }
    if (detachedWindow != null) {
      detachedWindow.dispose();
    }
    topView = null;
  }

  /**
   * Screen bounds are read before removeView, because removing the only view closes this block;
   * the new detached block is created at those bounds and receives the top view.
   */
  private void detach() {
    ViewBlock holder = workspaceLayout.createDetachedBlock(mainPanel.getLocationOnScreen().x,
        mainPanel.getLocationOnScreen().y, mainPanel.getWidth(), mainPanel.getHeight());
    View view = topView;
    removeView(view);
    holder.addView(view);
  }

  /**
   * Ignores null, which occurs when no top view is set; the view is removed from the block before
   * it is closed.
   */
  private void dispatchView(View view) {
    if (view != null) {
      removeView(view);
      view.close();
    }
  }

  private final JPopupMenu createPopupMenu() {
    JPopupMenu menu = new JPopupMenu();
    JMenuItem closeView = new JMenuItem("Close");
    closeView.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        dispatchView(topView);
      }
    });
    menu.add(closeView);
    JMenuItem detachView = new JMenuItem("Detach");
    detachView.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        detach();
      }

    });
    menu.add(detachView);
    return menu;
  }

  /**
   * Links the view to this block, initialises and registers it, then builds the display for the
   * new count: one view goes straight into the back panel, below the header when the view asks for
   * one; the second rebuilds the panel as a tabbed pane holding both; each later view is appended
   * as a tab and selected.
   */
  private void addView(View view) {
    view.setViewBlock(this);
    view.init();
    workspaceLayout.registerView(view);
    viewList.add(view);
    if (viewList.size() == 1) {
      headerLabel.setText(view.getName());
      topView = view;
      if (view.isShowHeader()) {
        backPanel.add(header, BorderLayout.NORTH);
        backPanel.setBorder(null);
      } else {
        backPanel.setBorder(backPanelBorder);
      }
      backPanel.add(view.getComponent());
      backPanel.validate();
    } else if (viewList.size() == 2) {
      // a second view turns the block into a tabbed pane
      View firstView = viewList.get(0);
      // Clears the header and the first view's component before both views are added again as
      // tabs.
      backPanel.removeAll();
      tabbedPane = new JTabbedPane();
      tabbedPane.setUI(new WSNTabbedPaneUI());
      tabbedPane.addMouseListener(mouseListener);
      tabbedPane.addMouseMotionListener(mouseListener);
      // The listener is attached before the tabs are added, so selecting the first tab already
      // sets topView.
      tabbedPane.addChangeListener(changeListener);
      tabbedPane.setInheritsPopupMenu(true);
      tabbedPane.addTab(firstView.getName(), firstView.getComponent());
      tabbedPane.addTab(view.getName(), view.getComponent());
      tabbedPane.setSelectedIndex(0);
      tabbedPane.setBackground(backPanel.getBackground());
      backPanel.add(tabbedPane);
      backPanel.setBorder(backPanelBorder);
      backPanel.validate();
    } else {
      tabbedPane.addTab(view.getName(), view.getComponent());
      // Selects the index one below the component count, the newest tab.
      tabbedPane.setSelectedIndex(tabbedPane.getComponentCount() - 1);
      backPanel.setBorder(backPanelBorder);
      backPanel.validate();
    }
    // Right clicks inside the view then reach the block's Close/Detach menu.
    view.getComponent().setInheritsPopupMenu(true);
  }

  /**
   * Unlinks and unregisters the view, then rebuilds for the count left: none closes the block; one
   * removes the tabbed pane and shows the remaining view directly; more removes only its tab and
   * selects the last one.
   */
  public void removeView(View view) {
    view.setViewBlock(null);
    workspaceLayout.removeView(view);
    viewList.remove(view);

    if (viewList.size() == 0) {
      close();
    } else if (viewList.size() == 1) {
      // Detached first so that removing tabs no longer writes topView.
      tabbedPane.removeChangeListener(changeListener);
      tabbedPane.remove(view.getComponent());
      backPanel.remove(tabbedPane);
      tabbedPane = null;
      // The view that remains decides whether the header is shown.
      if (viewList.get(0).isShowHeader()) {
        backPanel.add(headerLabel, BorderLayout.NORTH);
      }
      backPanel.add(viewList.get(0).getComponent());
      topView = viewList.get(0);
      headerLabel.setText(topView.getName());
      backPanel.validate();
      backPanel.repaint();
    } else {
      tabbedPane.remove(view.getComponent());
      tabbedPane.setSelectedIndex(tabbedPane.getComponentCount() - 1);
      tabbedPane.repaint();
    }
  }

  /**
   * Marks the given drop position on this block's drag panel; -1 clears the mark
   * 
   */
  private void setRect(int pos) {
    dragPanel.setRect(pos);
  }

  /**
   * Requires dstViewBlock to be set; stores the zone and draws it on the target.
   */
  private void setMovePos(int pos) {
    this.movePos = pos;

    dstViewBlock.setRect(movePos);
  }

  /**
   * Moves the single view or the selected tab to the target at pos. Moving a block's only view
   * onto the block itself is skipped, since removing it would close the block first. The block's
   * own drop mark is cleared in every case.
   */
  private void moveToViewBlock(ViewBlock dstViewBlock, int pos) {
    if (dstViewBlock != null) {
      View view = null;
      if (viewList.size() == 1) {
        view = viewList.get(0);
      } else {
        view = viewList.get(tabbedPane.getSelectedIndex());
      }
      if (view != null) {
        if (viewList.size() != 1 || dstViewBlock != this) {
          removeView(view);
          dstViewBlock.putView(view, pos);
        }
      }
    }

    setRect(-1);
  }

  /**
   * A block is a leaf, so any point inside it resolves to the block itself.
   */
  @Override
  public ViewBlock getPlaceAt(int x, int y) {
    return this;
  }

  /**
   * For pos 1 to 4 a new block holding the view and this block go into a new split panel, the new
   * block first for left and top and second for right and bottom; e.g. pos 2 gives a horizontal
   * panel with this block on the left. The panel then replaces this block in the parent, or
   * becomes the main component at the root.
   */
  public void putView(View view, int pos) {
    // pos: 0 = center (tab), 1 = top, 2 = right, 3 = bottom, 4 = left
    if (pos == 0) {
      addView(view);
    } else {
      // Read before internalAdd, which changes this block's parent to the new panel.
      ViewPanel parentPanel = getParentPanel();
      ViewPanel viewPanel;
      if (pos == 4 || pos == 2) {
        viewPanel = new ViewPanel(workspaceLayout, ViewPanel.HORIZONTAL);
        ViewBlock viewBlock = new ViewBlock(workspaceLayout);
        viewBlock.addView(view);
        if (pos == 4) {
          viewPanel.internalAdd(viewBlock, 0);
          viewPanel.internalAdd(this, 1);
        } else {
          viewPanel.internalAdd(this, 0);
          viewPanel.internalAdd(viewBlock, 1);
        }
      } else {
        viewPanel = new ViewPanel(workspaceLayout, ViewPanel.VERTICAL);
        ViewBlock viewBlock = new ViewBlock(workspaceLayout);
        viewBlock.addView(view);
        if (pos == 1) {
          viewPanel.internalAdd(viewBlock, 0);
          viewPanel.internalAdd(this, 1);
        } else {
          viewPanel.internalAdd(this, 0);
          viewPanel.internalAdd(viewBlock, 1);
        }
      }
      if (parentPanel != null) {
        parentPanel.replaceComponents(this, viewPanel);
      } else {
        workspaceLayout.setMainComponent(viewPanel);
      }
    }
  }

  public boolean isDivideEnabled() {
    return divideEnabled;
  }

  public void setDivideEnabled(boolean divideEnabled) {
    this.divideEnabled = divideEnabled;
  }

  private final class ViewBlockMouseListener extends MouseAdapter implements MouseMotionListener {
    /**
     * Completes a drag: moves the view to the marked block and zone, clears the target's mark and
     * ends the drag.
     */
    @Override
    public void mouseReleased(MouseEvent e) {
      if (dstViewBlock != null) {
        moveToViewBlock(dstViewBlock, movePos);
        dstViewBlock.setRect(-1);
        dstViewBlock = null;
      }
    }

    @Override
    public void mouseDragged(MouseEvent e) {
      // A drag does not start from the header label of a single view or from the tab pane's own
      // area outside its child components; there any existing mark is cleared.
      if (!isDisableViewDrag()) {
        boolean enableMove = true;
        if (viewList.size() == 1) {
          if (headerLabel.contains(e.getX(), e.getY())) {
            enableMove = false;
          }
        } else {
          if (tabbedPane.getComponentAt(e.getX(), e.getY()) == tabbedPane) {
            enableMove = false;
          }
        }
        if (enableMove) {
          // Pointer position in screen coordinates is the event component's screen location plus
          // the event offset.
          ViewBlock nedDstViewBlock = workspaceLayout.getBlockByGlobalCoords(
              (int) (e.getComponent().getLocationOnScreen().getX() + e.getX()),
              (int) (e.getComponent().getLocationOnScreen().getY() + e.getY()));
          // Leaving every block or moving onto another one clears the old target's mark.
          if (dstViewBlock != null) {
            if (nedDstViewBlock == null) {
              dstViewBlock.setRect(-1);
              dstViewBlock = null;
            } else {
              if (dstViewBlock != nedDstViewBlock) {
                dstViewBlock.setRect(-1);
                dstViewBlock = null;
              }
            }
          }
          if (nedDstViewBlock != null) {
            dstViewBlock = nedDstViewBlock;

            if (dstViewBlock != null) {
              // Pointer position as fractions of the target's width and height, 0 at its left or
              // top edge and 1 at its right or bottom edge.
              float x = ((float) ((int) (e.getComponent().getLocationOnScreen().getX() + e.getX()) - dstViewBlock
                  .getComponent().getLocationOnScreen().x))
                  / dstViewBlock.getComponent().getWidth();
              float y = ((float) ((int) (e.getComponent().getLocationOnScreen().getY() + e.getY()) - dstViewBlock
                  .getComponent().getLocationOnScreen().y))
                  / dstViewBlock.getComponent().getHeight();
              if (dstViewBlock.isDivideEnabled()) {
                // The middle 40 percent in both directions means a tab drop; e.g. x 0.5, y 0.5
                // gives 0.
                if (x > 0.3f && x < 0.7f && y > 0.3f && y < 0.7f) {
                  setMovePos(0);
                } else {
                  // outside the centre the diagonals split the block into left, top, right and bottom zones
                  float v = x / (y + 0.01f);
                  float w = (1 - x) / (y + 0.01f);
                  if (v < 1 && w > 1) {
                    setMovePos(4);
                  } else if (v > 1 && w > 1) {
                    setMovePos(1);
                  } else if (v > 1 && w < 1) {
                    setMovePos(2);
                  } else if (v < 1 && w < 1) {
                    setMovePos(3);
                  }
                }
              } else {
                // With division disabled the target only accepts tabs.
                setMovePos(0);
              }

            }
          }
        } else {
          if (dstViewBlock != null) {
            dstViewBlock.setRect(-1);
          }
          dstViewBlock = null;
        }
      }
    }

    @Override
    public void mouseMoved(MouseEvent e) {
    }
  }

  /**
   * Restores the preferred size, 30 by 30 when unset, then adds views looked up by the IDs stored
   * under view_0, view_1 and so on; IDs for which the registry returns null are skipped.
   */
  @Override
  public void load(Preferences preferences, WorkspaceLayout layout) {
    getComponent().setPreferredSize(
        new Dimension(preferences.getInt("width", 30), preferences.getInt("height", 30)));

    int viewCount = preferences.getInt("viewCount", 0);

    PluginsViewRegistry pluginViewRegistry = new PluginsViewRegistry();

    for (int i = 0; i < viewCount; i++) {
      View view = pluginViewRegistry.getView(preferences.get("view_" + i, ""));
      if (view != null) {
        addView(view);
      }
    }
  }

  /**
   * Writes the size and the view IDs in list order under the same keys that load reads.
   */
  @Override
  public void save(Preferences preferences) {
    preferences.putInt("width", getComponent().getWidth());
    preferences.putInt("height", getComponent().getHeight());
    synchronized (viewList) {
      preferences.putInt("viewCount", viewList.size());
      int i = 0;
      for (View view : viewList) {
        preferences.put("view_" + i, view.getID());
        i++;
      }
    }
  }

  /**
   * Selects the tab whose title equals the view's name; with one view there are no tabs and
   * nothing happens.
   */
  public void setViewActive(AbstractView view) {
    if (tabbedPane != null) {
      tabbedPane.setSelectedIndex(tabbedPane.indexOfTab(view.getName()));
    }
  }

}

/*
 * Holds the current view arrangement of one perspective: a tree of view components rooted at
 * mainViewComponent, detached dialog blocks, the registered views, and the toolbar, status bar and
 * menu entries the workspace reads back. setPerspective clears everything through removeAll and
 * lets the perspective initialise. It then either restores the saved arrangement with load or asks
 * the perspective for default views. save and load use the same preference keys, indexed by
 * position for detached windows. Most mutators end with workspace.notifyLayoutChanged so the
 * workspace can rebuild its bars and menus.
 */
package com.calrotec.wsnlibrary.ui;

import com.calrotec.wsnlibrary.RunInfo;
import com.calrotec.wsnlibrary.syslogger.SysLogger;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowListener;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.prefs.Preferences;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

/**
 * Объект описывает текущее состояние рабочей области, а именно какие
 * перспективы и вьюшки отображаются на экране вместе с их настройками внешнего
 * вида
 */
public class WorkspaceLayout {
	private SysLogger logger = SysLogger.getLogger(getClass());
	/**
	 * Copy-on-write lists let the workspace iterate the components while other code adds or
	 * removes them.
	 */
	private final List<Component> statusBarComponents;
	private final List<Component> toolBarComponents;
	/**
	 * Keys are path + "//" + action name; the linked map keeps menu entries in insertion order.
	 */
	private final Map<String, Action> menuActions;
	private final Workspace workspace;

	/**
	 * Root of the view tree, a ViewBlock or a ViewPanel; null after removeAll until load, the
	 * defaults or a create method sets it.
	 */
	private ViewComponent mainViewComponent;
	private Perspective perspective;

	/**
	 * Kept with the most recently focused dialog first, so getBlockByGlobalCoords prefers that one
	 * where windows overlap.
	 */
	private transient final LinkedList<ViewBlock> detachedViewBlocks = new LinkedList<ViewBlock>();
	private transient final List<View> viewList = new LinkedList<View>();

	public WorkspaceLayout(Workspace workspace) {
		this.workspace = workspace;
		statusBarComponents = new CopyOnWriteArrayList<>();
		toolBarComponents = new CopyOnWriteArrayList<>();
		menuActions = Collections.synchronizedMap(new LinkedHashMap<String, Action>());
	}

	public ViewComponent getMainViewComponent() {
		return mainViewComponent;
	}

	public Workspace getWorkspace() {
		return workspace;
	}

	/**
	 * Compares by ID, so a different View instance with the same ID counts as already shown.
	 */
	public boolean containsView(View view) {
		synchronized (viewList) {
			for (View showedView : viewList) {
				if (showedView.getID().equals(view.getID()))
					return true;
			}

			return false;
		}
	}

	/**
	 * Блок вкладки по умолчанию
	 */
	public ViewBlock getDefaultViewBlock() {
		// Asks for the place at the horizontal centre of the bottom pixel row; an 800x600 main
		// component is queried at (400, 599). Needs a non-null, laid-out main component.
		return mainViewComponent.getPlaceAt(mainViewComponent.getComponent().getWidth() / 2, mainViewComponent.getComponent().getHeight() - 1);
	}

	public String getName() {
		if (perspective != null)
			return perspective.getName();
		else
			return "";
	}

	/**
	 * Добавляет компоннет на пулл доступных
	 */
	public void addStatusBarComponent(Component component) {
		statusBarComponents.add(component);
		workspace.notifyLayoutChanged(this);
	}

	/**
	 * Убирает компнонент из доступных
	 */
	public void removeStatusBarComponent(Component component) {
		statusBarComponents.remove(component);
		workspace.notifyLayoutChanged(this);
	}

	/**
	 * Сохранение структуры вьюшек. Чтобы активировать процесс сохранения,
	 * должна быть установлена перспектива методом setPerspective(...)
	 * 
	 */
	protected void save() {
		// Nothing is stored without a perspective; the node is chosen by the perspective's class,
		// so each perspective class keeps its own layout.
		if (perspective != null) {
			Preferences preferences = RunInfo.get().getUserPreferences(perspective.getClass());

			// Marker flag that load checks before reading anything else.
			preferences.putBoolean("perspective", true);

			if (mainViewComponent instanceof ViewPanel) {
				preferences.put("main_type", "panel");
				// Orientation is stored as a decimal string and read back with Integer.decode.
				preferences.put("main_param", String.valueOf(((ViewPanel) mainViewComponent).getOrientation()));
			} else {
				preferences.put("main_type", "block");
				preferences.put("main__param", "");
			}

			// The tree below the root writes itself into the child node "main".
			mainViewComponent.save(preferences.node("main"));

			synchronized (detachedViewBlocks) {
				// The count tells load how many indexed entries to read; index 0 is the most
				// recently focused dialog.
				preferences.putInt("detachedCount", detachedViewBlocks.size());

				int i = 0;

				for (ViewBlock block : detachedViewBlocks) {
					Window window = block.getDetachedWindow();

					// Screen bounds go under detached_<i>_x/_y/_width/_height, and the block
					// contents under child node detached_<i>.
					preferences.putInt("detached_" + i + "_x", window.getX());
					preferences.putInt("detached_" + i + "_y", window.getY());

					preferences.putInt("detached_" + i + "_width", window.getWidth());
					preferences.putInt("detached_" + i + "_height", window.getHeight());

					block.save(preferences.node("detached_" + i));

					i++;
				}
			}
		}
	}

	/**
	 * Вызывается при закрытии окна. Сохраняет расположение вьюшек и закрывает
	 * все окна (View)
	 */
	public void close() {
		// Layout is stored before the views are closed, so it reflects the state at closing time.
		save();

		synchronized (viewList) {
			for (View view : viewList) {
				// An exception from one view is ignored so the remaining views are still closed.
				try {
					view.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Очистить все
	 */
	private void removeAll() {
		synchronized (detachedViewBlocks) {
			// Loops over a copy so that removals made by the dialog's windowClosed listener cannot
			// disturb the iteration.
			for (ViewBlock block : new LinkedList<ViewBlock>(detachedViewBlocks)) {
				block.getDetachedWindow().dispose();
			}
			// Cleared explicitly so the list is empty even before any close events have been
			// handled.
			detachedViewBlocks.clear();
		}

		synchronized (viewList) {
			viewList.clear();
		}

		toolBarComponents.clear();
		statusBarComponents.clear();
		menuActions.clear();
		mainViewComponent = null;

		workspace.notifyLayoutChanged(this);
	}

	/**
	 * Восстанавливает расположение вьюшек текущей перспективы
	 * 
	 * @return true, если сохраненное расположение найдено и загружено
	 */
	protected boolean load() {
		boolean res = false;

		if (perspective != null) {
			Preferences preferences = RunInfo.get().getUserPreferences(perspective.getClass());

			// Without the marker written by save this returns false, and setPerspective falls back
			// to the default views.
			res = preferences.getBoolean("perspective", false);

			if (res) {
				try {
					String type = preferences.get("main_type", "");
					String param = preferences.get("main_param", "");

					// A non-numeric parameter throws NumberFormatException, handled below; an
					// unknown type leaves the root null and the result false.
					if (type.equals("panel"))
						mainViewComponent = createMainViewPanel(Integer.decode(param));
					else if (type.equals("block"))
						mainViewComponent = createMainViewBlock();

					if (mainViewComponent != null) {
						// Passing this lets the restored components create and register their
						// views in this layout.
						mainViewComponent.load(preferences.node("main"), this);
						mainViewComponent.getComponent().revalidate();

						int detachedCount = preferences.getInt("detachedCount", 0);

						for (int i = 0; i < detachedCount; i++) {

							// Each dialog becomes visible immediately; missing keys give a 100x100
							// window at (0, 0).
							ViewBlock viewBlock = createDetachedBlock( //
									preferences.getInt("detached_" + i + "_x", 0), //
									preferences.getInt("detached_" + i + "_y", 0), //
									preferences.getInt("detached_" + i + "_width", 100), //
									preferences.getInt("detached_" + i + "_height", 100) //
									);

							viewBlock.load(preferences.node("detached_" + i), this);
						}
					} else {
						res = false;
					}
				} catch (Exception e) {
					logger.error("Failed to load Workspace layout", e);
					res = false;
				}
			}
		}

		return res;
	}

	/**
	 * Вернуть список всех действий в меню Положение: Действие
	 */
	protected Map<String, Action> getMenuActions() {
		// Returns the live synchronized map; code iterating over it must synchronize on the map.
		return menuActions;
	}

	/**
	 * Вернуть список всех элементов для строки состояния
	 */
	protected List<Component> getStatusBarComponents() {
		return statusBarComponents;
	}

	/**
	 * Вернуть список всех компонентов для папели быстрого доступа
	 */
	protected List<Component> getToolBarComponents() {
		return toolBarComponents;
	}

	/**
	 * Устаналивает перспективу. Если в рабочей области включено сохранение,
	 * пробует загрузить настройки, если не удалось, загружаются вьюшки
	 * перспективы по умолчанию
	 */
	public void setPerspective(Perspective perspective) {
		// Disposes the previous perspective's dialogs and drops its views and bar or menu entries
		// before the new one adds its own.
		removeAll();
		this.perspective = perspective;

		// Initialisation runs before the saved layout or the defaults are applied.
		perspective.initPerspective(this);

		// load runs only when persistence is enabled; defaults are used when it is disabled or
		// load returns false.
		if (!workspace.isPersistanceEnabled() || !load()) {
			perspective.loadDefaultViews(this);
		}

		workspace.notifyLayoutChanged(this);
	}

	public Perspective getPerspective() {
		return perspective;
	}

	protected void registerView(View view) {
		// Views added here are closed by close and matched by containsView.
		viewList.add(view);
	}

	protected void removeView(View view) {
		viewList.remove(view);
	}

	public void addToolBarComponent(Component component) {
		toolBarComponents.add(component);
		workspace.notifyLayoutChanged(this);
	}

	/**
	 * Вставка разделителя
	 */
	public void addToolBarSeparator() {
		JSeparator separator = new JSeparator(SwingConstants.VERTICAL) {
			// Maximum width is pinned to the preferred width so the separator does not stretch
			// horizontally, while its height can still grow.
			private static final long serialVersionUID = 1474513236370512268L;

			@Override
			public Dimension getMaximumSize() {
				Dimension d = super.getMaximumSize();
				d.width = super.getPreferredSize().width;
				return d;
			}
		};
		separator.setOpaque(true);
		// Surrounds the separator with 5-pixel struts; the three entries are added as separate
		// components.
		toolBarComponents.add(Box.createHorizontalStrut(5));
		toolBarComponents.add(separator);
		toolBarComponents.add(Box.createHorizontalStrut(5));
		workspace.notifyLayoutChanged(this);
	}

	/**
	 * Добавить кнопку
	 */
	public JButton addToolBarButton(Action a, Icon icon) {
		JButton btn = new JButton(a);

		if (icon != null) {
			btn.setIcon(icon);
			// With an icon, the action's text is hidden so only the icon shows; without one, the
			// text is displayed.
			btn.setHideActionText(true);
		}

		btn.setBorderPainted(false);
		btn.setOpaque(false);
		addToolBarComponent(btn);
		return btn;
	}

	/**
	 * Добавить кнопку
	 */
	public JToggleButton addToolBarToggleButton(Action a, Icon icon) {
		JToggleButton btn = new JToggleButton(a);
		if (icon != null)
			btn.setIcon(icon);

		btn.setBorderPainted(false);
		addToolBarComponent(btn);
		return btn;
	}

	/**
	 * Добавить кнопку
	 */
	public JCheckBox addToolBarCheckBox(Action a, Icon icon) {
		return addToolBarCheckBox(a, icon, false);
	}

	/**
	 * Добавить кнопку
	 */
	public JCheckBox addToolBarCheckBox(Action a, Icon icon, boolean defaultSelectionValue) {
		JCheckBox btn = new JCheckBox(a);

		if (icon != null)
			btn.setIcon(icon);

		btn.setSelected(defaultSelectionValue);
		btn.setBorderPainted(false);
		addToolBarComponent(btn);
		return btn;
	}

	/**
	 * Убирает компнонент из тулбара
	 */
	public void removeToolBarComponent(JComponent component) {
		toolBarComponents.remove(component);
		workspace.notifyLayoutChanged(this);
	}

	/**
	 * Добавляет пункт меню. Ключ пункта: путь + "//" + имя действия
	 */
	public void addMenuAction(Action action, String path) {
		// For path "File" and an action named "Open" the key is "File//Open".
		menuActions.put(path + "//" + action.getValue(Action.NAME), action);
		workspace.notifyLayoutChanged(this);
	}

	public void removeMenuAction(String path) {
		// Expects the full key as built by addMenuAction, such as "File//Open", not just the path.
		menuActions.remove(path);
		workspace.notifyLayoutChanged(this);
	}

	/**
	 * Блок по глобальным координатам
	 */
	public ViewBlock getBlockByGlobalCoords(int x, int y) {
		ViewBlock findedBlock = null;

		synchronized (detachedViewBlocks) {
			for (ViewBlock block : detachedViewBlocks) {
				// Converts screen coordinates to component-local ones; a point (500, 300) over a
				// block at (400, 200) is tested as (100, 100).
				if (block.getComponent().contains(x - block.getComponent().getLocationOnScreen().x, y - block.getComponent().getLocationOnScreen().y)) {
					findedBlock = block;
					break;
				}
			}
		}

		// The main tree is consulted only when no dialog contains the point; getPlaceAt picks the
		// block inside it. Returns null when the point is outside all of them.
		if (findedBlock == null)
			if (mainViewComponent.getComponent().contains(x - mainViewComponent.getComponent().getLocationOnScreen().x, y - mainViewComponent.getComponent().getLocationOnScreen().y)) {
				findedBlock = mainViewComponent.getPlaceAt(x - mainViewComponent.getComponent().getLocationOnScreen().x, y - mainViewComponent.getComponent().getLocationOnScreen().y);
			}

		return findedBlock;
	}

	/**
	 * Создает отдетаченнный панель вкладок
	 */
	protected ViewBlock createDetachedBlock(int x, int y, int width, int height) {
		// Non-modal dialog owned by the main frame, so it is tied to that frame as its owner.
		final JDialog frame = new JDialog(workspace.getMainFrame());

		frame.setAlwaysOnTop(false);
		frame.setModal(false);
		frame.getContentPane().setLayout(new BorderLayout());
		final ViewBlock viewBlock = new ViewBlock(WorkspaceLayout.this);
		viewBlock.setDetachedWindow(frame);
		synchronized (detachedViewBlocks) {
			detachedViewBlocks.add(viewBlock);
		}

		frame.getContentPane().add(viewBlock.getComponent());
		// Detached blocks cannot be split further.
		viewBlock.setDivideEnabled(false);

		frame.addWindowFocusListener(new WindowFocusListener() {
			@Override
			public void windowGainedFocus(WindowEvent e) {
				// Moving the block to the front on focus keeps the list ordered by most recent
				// focus.
				synchronized (detachedViewBlocks) {
					detachedViewBlocks.remove(viewBlock);
					detachedViewBlocks.addFirst(viewBlock);
				}
			}

			@Override
			public void windowLostFocus(WindowEvent e) {
			}
		});

		frame.addWindowListener(new WindowListener() {

			@Override
			public void windowOpened(WindowEvent e) {
			}

			@Override
			public void windowIconified(WindowEvent e) {
			}

			@Override
			public void windowDeiconified(WindowEvent e) {
			}

			@Override
			public void windowDeactivated(WindowEvent e) {
			}

			@Override
			public void windowClosing(WindowEvent e) {
			}

			@Override
			public void windowClosed(WindowEvent e) {
				// With DISPOSE_ON_CLOSE, closing or disposing the dialog ends here, which removes
				// the block and closes its views.
				synchronized (detachedViewBlocks) {
					detachedViewBlocks.remove(viewBlock);
				}

				viewBlock.close();
			}

			@Override
			public void windowActivated(WindowEvent e) {
			}
		});

		frame.setBounds(x, y, width, height);
		frame.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		frame.setVisible(true);
		return viewBlock;
	}

	/**
	 * Создает Блок панель для элементов управления
	 */
	public ViewBlock createMainViewBlock() {
		// Passing null makes the new block the root of the tree.
		return createViewBlock(null, 0);
	}

	/**
	 * Создает Блок панель для элементов управления
	 */
	public ViewBlock createViewBlock(ViewPanel parentPanel, int index) {
		// A null parent replaces mainViewComponent; otherwise the block is inserted into the panel
		// at index. Neither path notifies the workspace.
		ViewBlock viewBlock = new ViewBlock(WorkspaceLayout.this);

		if (parentPanel == null) {
			mainViewComponent = viewBlock;
		} else {
			parentPanel.addViewComponent(viewBlock, index);
		}

		return viewBlock;
	}

	public void setMainComponent(ViewComponent viewComponent) {
		// Also hands the Swing component to the workspace for display, which the create methods do
		// not do.
		mainViewComponent = viewComponent;
		workspace.setMainComponent(viewComponent.getComponent());
	}

	/**
	 * Создает Вьюпанель для элементов управления
	 */
	public ViewPanel createViewPanel(ViewPanel parentPanel, int orientation, int index) {
		// Same placement rule as createViewBlock: null parent makes the panel the root.
		ViewPanel newPanel = new ViewPanel(WorkspaceLayout.this, orientation);
		if (parentPanel == null) {
			mainViewComponent = newPanel;
		} else {
			parentPanel.addViewComponent(newPanel, index);
		}

		return newPanel;
	}

	/**
	 * Создает главную Вьюпанель для элементов управления
	 */
	public ViewPanel createMainViewPanel(int orientation) {
		return createViewPanel(null, orientation, 0);
	}
}

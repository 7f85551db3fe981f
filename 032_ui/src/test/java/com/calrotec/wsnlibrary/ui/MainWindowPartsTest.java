/*
 * Tests two behaviours of the main window: whether a view block shows a header label depends on
 * the one view left after another is removed, and closing the preferences dialog takes back the
 * change listeners it added to the registered pages. The helper find walks a Swing component tree,
 * and view builds a minimal view with a fixed name and header flag. The dialog test starts an
 * embedded Felix framework and stores its bundle context in Activator before it registers a page
 * and builds the dialog.
 */
package com.calrotec.wsnlibrary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.Test;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * The main window's view blocks and its preferences dialog.
 */
public class MainWindowPartsTest {

	/**
	 * Depth-first search that returns the first match in pre-order, or null if none is found. Text
	 * is read from a JLabel and otherwise from an AbstractButton, so clazz should be one of these
	 * types.
	 */
	static <T extends Component> T find(Component component, Class<T> clazz, String text) {
		if (clazz.isInstance(component) && text.equals(component instanceof JLabel
				? ((JLabel) component).getText() : ((AbstractButton) component).getText()))
			return clazz.cast(component);
		if (component instanceof Container)
			for (Component child : ((Container) component).getComponents()) {
				T found = find(child, clazz, text);
				if (found != null)
					return found;
			}
		return null;
	}

	static View view(final String name, final boolean header) {
		// The name is used as both the display name and the ID.
		return new AbstractView() {
			protected JComponent constructView() {
				return new JPanel();
			}

			public String getName() {
				return name;
			}

			public String getID() {
				return name;
			}

			public boolean isShowHeader() {
				return header;
			}
		};
	}

	@Test
	public void theViewLeftAloneInABlockDecidesItsHeader() {
		Workspace.init(new JFrame());
		ViewBlock block = new ViewBlock(new WorkspaceLayout(Workspace.get()));
		View headed = view("Headed", true);
		block.putView(headed, 0);
		block.putView(view("Bare", false), 0);
		// Once the headed view is removed, the bare view is alone, so no "Bare" header label
		// should be shown.
		block.removeView(headed);
		assertNull(find(block.getComponent(), JLabel.class, "Bare"));

		block = new ViewBlock(new WorkspaceLayout(Workspace.get()));
		View bare = view("Bare", false);
		block.putView(bare, 0);
		block.putView(view("Headed", true), 0);
		// This is the reverse case: the remaining headed view brings its header label back.
		block.removeView(bare);
		assertNotNull(find(block.getComponent(), JLabel.class, "Headed"));
	}

	@Test
	public void aClosedPreferencesDialogLeavesThePages() throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		// The framework gets a fresh temporary storage directory, so it starts without earlier
		// bundle state.
		config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
		Framework framework = new FrameworkFactory().newFramework(config);
		framework.start();
		Activator.context = framework.getBundleContext();
		final List<ChangeListener> listeners = new ArrayList<ChangeListener>();
		Activator.context.registerService(PreferencesPage.class, new PreferencesPage() {
			public String getPath() {
				return "General/Page";
			}

			public JComponent createComponent() {
				return new JPanel();
			}

			public void flush() {
			}

			public void setDefaults() {
			}

			public boolean isDirty() {
				return false;
			}

			public void addChangeListener(ChangeListener changeListener) {
				listeners.add(changeListener);
			}

			public void removeChangeListener(ChangeListener changeListener) {
				listeners.remove(changeListener);
			}
		}, null);

		PreferencesDialog dialog = new PreferencesDialog(null);
		// Building the dialog adds exactly one listener to the registered page.
		assertEquals(1, listeners.size());
		find(dialog, AbstractButton.class, "Exit").doClick();
		// Clicking Exit must remove that listener again.
		assertEquals(0, listeners.size());
		framework.stop();
	}
}

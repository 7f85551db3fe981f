/*
 * Starts Felix, runs the help UI activator, builds a HelpView, and checks that its JHelp content
 * viewer uses ExternalLinkContentViewerUI. A log4j appender on the syslog-prefixed logger for that
 * class collects the rendered messages. Activating a link to a web address must leave the current
 * page unchanged and log one line. A link to a local HTML file must load that file and log nothing
 * more. After each link, pageLoaded waits for queued event-thread work, so the viewer's state has
 * settled before it is checked.
 */
package com.calrotec.wsnlibrary.help.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.help.JHelp;
import javax.help.JHelpContentViewer;
import javax.help.plaf.basic.ExternalLinkContentViewerUI;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import org.apache.felix.framework.FrameworkFactory;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.launch.Framework;

/**
 * The help view with the content viewer its activator installs: an external link goes to the
 * desktop hand-off (on a machine without a browser, its logged line) and the page stays; a link to
 * another page is shown in the viewer.
 */
public class HelpViewTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The viewer loads a page on the event thread. */
	private static void pageLoaded() throws Exception {
		// Queues an empty task and waits for it. invokeAndWait returns only after the tasks queued
		// before it, such as the page load, have run.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	@Test
	public void externalLinksGoToTheDesktopAndPagesToTheViewer() throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		config.put("org.osgi.framework.storage", Files.createTempDirectory("felix").toString());
		Framework framework = new FrameworkFactory().newFramework(config);
		framework.start();
		new Activator().start(framework.getBundleContext());
		JHelpContentViewer viewer = ((JHelp) new HelpView().getComponent()).getContentViewer();
		assertTrue(viewer.getUI() instanceof ExternalLinkContentViewerUI);

		final List<String> logged = new ArrayList<String>();
		// The logger name is syslog. followed by the class name. An appender there captures what
		// the viewer logs for that class.
		Logger.getLogger("syslog." + ExternalLinkContentViewerUI.class.getName()).addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				logged.add(event.getRenderedMessage());
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		});
		// The editor pane sits in the viewport of the viewer's first component, a scroll pane.
		JEditorPane pane = (JEditorPane) ((JScrollPane) viewer.getComponent(0)).getViewport().getView();
		// Kept so the test can check that the external link does not navigate away.
		URL home = viewer.getCurrentURL();
		pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED,
				new URL("http://www.vendor.example")));
		pageLoaded();
		assertEquals(home, viewer.getCurrentURL());
		// The logged message names the address and says the desktop could not open it.
		assertEquals("Can't open http://www.vendor.example: the desktop has no browser", logged.get(0));

		File page = folder.newFile("other.html");
		Files.write(page.toPath(), "<html><body>other</body></html>".getBytes("UTF-8"));
		pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED, page.toURI().toURL()));
		pageLoaded();
		assertEquals(page.toURI().toURL(), viewer.getCurrentURL());
		// Still one line: the page link added nothing to the log.
		assertEquals(1, logged.size());
		framework.stop();
	}
}

package javax.help.plaf.basic;

import java.awt.Desktop;
import java.net.URL;

import javax.help.JHelpContentViewer;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

import org.apache.log4j.Logger;

/**
 * The help window's content viewer that 012's activator installs: an external link (http, https,
 * mailto) goes to the desktop's browser or mail client, every other link, the pages of the help
 * sets, is shown by JavaHelp as before. It sits in launcher.jar, beside JavaHelp on the launcher's
 * class path, since JavaHelp loads it by name with its own class loader.
 */
public class ExternalLinkContentViewerUI extends BasicContentViewerUI {

	/**
	 * Tests attach to this exact name, with the "syslog." prefix.
	 */
	private static final Logger logger = Logger.getLogger("syslog." + ExternalLinkContentViewerUI.class.getName());

	/**
	 * The Swing UI machinery calls this static factory with the component it decorates.
	 */
	public static ComponentUI createUI(JComponent x) {
		return new ExternalLinkContentViewerUI((JHelpContentViewer) x);
	}

	public ExternalLinkContentViewerUI(JHelpContentViewer b) {
		super(b);
	}

	@Override
	protected void linkActivated(URL u) {
		String protocol = u.getProtocol();
		// file, jar and every other scheme stay with JavaHelp, so help pages still open in the
		// viewer.
		if (!"http".equals(protocol) && !"https".equals(protocol) && !"mailto".equals(protocol)) {
			super.linkActivated(u);
			return;
		}
		Desktop.Action action = "mailto".equals(protocol) ? Desktop.Action.MAIL : Desktop.Action.BROWSE;
		try {
			// Both checks come first because getDesktop throws where no desktop is supported, such
			// as in a headless run; then only a warning is logged.
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(action)) {
				if (action == Desktop.Action.MAIL) {
					Desktop.getDesktop().mail(u.toURI());
				} else {
					Desktop.getDesktop().browse(u.toURI());
				}
			} else {
				logger.warn("Can't open " + u + ": the desktop has no " + (action == Desktop.Action.MAIL ? "mail client" : "browser"));
			}
		} catch (Exception e) {
			logger.warn("Can't open " + u, e);
		}
	}
}

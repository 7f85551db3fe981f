/*
 * Builds the Swing panel for the "BitCloud OTAU" bootloader extension and drives an OTAUServer
 * from it. Every field starts from per-class user preferences, and startup parameters can
 * overwrite those preferences first. The Init action creates the node and server, reads the
 * device's capabilities and unlocks the network and security fields. The Start actions (normal or
 * passive) run the server behind an OTAUDialog. A two-value State, applied through setState,
 * decides which widgets are usable, and returning to the selection state stops the server and
 * closes the node. The inner Parameters class hands the server the current field values, and
 * savePreferences stores them back.
 */
package com.calrotec.wsnlibrary.service.bootloader.otau.ui;

import com.calrotec.wsnlibrary.RunInfo;
import com.calrotec.wsnlibrary.core.values.PluginsValueRegistry;
import com.calrotec.wsnlibrary.core.values.ValueRegistry;
import com.calrotec.wsnlibrary.service.bootloader.Node;
import com.calrotec.wsnlibrary.service.bootloader.otau.NetworkDescription;
import com.calrotec.wsnlibrary.service.bootloader.otau.OTAUParameters;
import com.calrotec.wsnlibrary.service.bootloader.otau.OTAUServer;
import com.calrotec.wsnlibrary.service.bootloader.ui.BootloaderExtensionUI;
import com.calrotec.wsnlibrary.service.bootloader.ui.BootloaderNodeProducer;
import com.calrotec.wsnlibrary.structs.core.elements.ElementPath;
import com.calrotec.wsnlibrary.structs.xml.FileModuleLoader;
import com.calrotec.wsnlibrary.structs.xml.LoadableXMLIndexedStructStorage;
import com.calrotec.wsnlibrary.structs.xml.PluginFactoryRegistry;
import com.calrotec.wsnlibrary.syslogger.SysLogger;
import com.calrotec.wsnlibrary.ui.Workspace;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.text.ParseException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.text.MaskFormatter;

/**
 * Acts as the window listener of every OTAUDialog it opens, so that closing a dialog returns the
 * panel to the selection state.
 */
public class OTAUExtensionUI implements BootloaderExtensionUI, WindowListener {
	
	/**
	 * PORT_AND_OTAUTYPE_SELECTION means no server or node is held and only Init or passive Start
	 * are offered; INITED means Init succeeded and network settings can be edited.
	 */
	private static enum State {
		PORT_AND_OTAUTYPE_SELECTION,
		INITED
	}
	
	/**
	 * Stays null until getComponent ends with its first setState call.
	 */
	private State state = null;
	
	/**
	 * Holds every saved field value under the PARAM_* keys; startup parameters and savePreferences
	 * write here, and each form* method reads from here.
	 */
	private final Preferences prefs = RunInfo.get().getUserPreferences(this.getClass());
	
	private SysLogger logger = SysLogger.getLogger(this.getClass());
	
	private static final String PARAM_CHANNEL_PAGE = "--channel-page";
	private static final String PARAM_SCAN_CHMASK = "--scan-channel-mask";
	private static final String PARAM_CHMASK = "--channel-mask";
	private static final String PARAM_PANID = "--ext-pan-id";
	private static final String PARAM_IEEE = "--ieee";
	private static final String PARAM_TC_IEEE = "--tc-ieee";
	private static final String PARAM_TC_LINKKEY = "--linkkey";
	private static final String PARAM_TC_NETWORKKEY = "--networkkey";
	private static final String PARAM_TC_PUBLICKEY = "--publickey";
	private static final String PARAM_TC_PRIVATEKEY = "--privatekey";
	private static final String PARAM_TC_CERTIFICATE = "--certificate";
		
	public static final int MAX_CERIFICATE_LENGTH = 48; 
	
	private static final String CUSTOM_SETTINGS = "Custom settings";
	
	/**
	 * Defaults to the main folder's "commands" subfolder; the first startup parameter replaces it
	 * before createStorage reads it.
	 */
	private String commandFolder = RunInfo.get().getMainFolder() + "/commands";
	
	/**
	 * Created lazily by doInitNormalMode or doStartPassiveMode and closed and cleared by
	 * setState(PORT_AND_OTAUTYPE_SELECTION).
	 */
	private Node node = null;
	
	private JFormattedTextField scanChannelMaskTextField;
	
	private JFormattedTextField channelMaskTextField;
	
	private JPanel networksPanel;

	private JComboBox networksComboBox;
	
	/**
	 * Background captured before the panel is ever recoloured, so the selection state can undo the
	 * white background set in INITED.
	 */
	private Color networksPanelBasicColor;
	
	private JFormattedTextField panIdTextField;
	
	private JFormattedTextField ieeeAddrTextField;
	
	private JFormattedTextField tcAddrTextField;

	private JFormattedTextField linkKeyTextField;
		
	private JFormattedTextField networkKeyTextField;

	private JFormattedTextField publicKeyTextField;

	private JFormattedTextField privateKeyTextField;

	private JTextArea certificateTextField;
	
	private JComboBox channelPageComboBox;
		
	/**
	 * Built over the node's monitoring connection on first Init or passive Start; its security
	 * level and channel page support decide which fields doInitNormalMode unlocks.
	 */
	private OTAUServer server;
	
	private JButton refreshNetworksButton;
	
	/**
	 * True while "Custom settings" is active; only then does savePreferences store the PAN id,
	 * channel mask and channel page.
	 */
	private boolean isCustomSettings = false;

	private JButton  abortButton;

	private JButton  startPassiveModeButton;

	private JButton  keysButton;

	private JButton  initNormalModeButton;

	private JButton  startNormalModeButton;
	
	private BootloaderNodeProducer producer;

	/**
	 * Command definitions loaded once per getComponent call and handed to each new server.
	 */
	private LoadableXMLIndexedStructStorage storage;

	
	@Override
	public String getName() {
		return "BitCloud OTAU";
	}

	/**
	 * The order matters: the producer and command folder are set and startup values are copied
	 * into prefs before any field reads prefs, and setState runs only after every widget it
	 * touches exists. If any masked field fails to build, the error is only logged and the later
	 * layout code still runs.
	 */
	@Override
	public JComponent getComponent(BootloaderNodeProducer producer) {
		this.producer = producer;
		String[] params = RunInfo.get().getStartupParameters();
		// The first startup parameter is the command folder. Any further parameters switch on the
		// named --option values, which replace the stored preferences.
		if(params != null && params.length > 0){
			commandFolder = params[0];
			if (params.length > 1){
				appplyStartupParams();
			}
		}
		logger.info("Load commands: " + commandFolder);
		
		// Must come after commandFolder is settled, because the storage loads from that folder.
		storage = createStorage();		

		Box mainOtauBox = Box.createVerticalBox();		
		Box otauDataBox = Box.createVerticalBox();		
		Box keyBox = Box.createVerticalBox(); 
		
		// The key fields are put into keyBox below, and the Set keys button shows that box in its
		// own dialog instead of in the main layout.
		keysButton = formKeysButton(keyBox);
		initNormalModeButton = formInitNormalModeButton();
		startPassiveModeButton = formStartPassiveModeButton();
		startNormalModeButton = formStartNormalModeButton();
		abortButton = formAbortButton();

		channelPageComboBox = formChannelPageComboBox();
		
		try {
			scanChannelMaskTextField = formScanChannelMaskTextField();
			channelMaskTextField = formChannelMaskTextField();
			panIdTextField = formPanIdTextField();
			ieeeAddrTextField = formIeeeAddrTextField();
			tcAddrTextField = formTcAddrTextField();
			networkKeyTextField = formNetworkKeyTextField();
			linkKeyTextField = formLinkKeyTextField();
			publicKeyTextField = formPublicKeyTextField();
			privateKeyTextField = formPrivateKeyTextField();
		} catch (ParseException e1) {
			logger.error("Parse exception occured", e1);
		}
		
		certificateTextField = formCertificateTextField();
		
		networksPanel = formNetworksPanel();
								
		otauDataBox.add(channelPageComboBox);
		otauDataBox.add(scanChannelMaskTextField);
		otauDataBox.add(networksPanel);
		otauDataBox.add(channelMaskTextField);
		otauDataBox.add(panIdTextField);
		otauDataBox.add(ieeeAddrTextField);
		otauDataBox.add(tcAddrTextField);
		otauDataBox.add(formKeysPanel());
		otauDataBox.add(Box.createVerticalGlue());

		keyBox.add(networkKeyTextField);
		keyBox.add(linkKeyTextField);
		keyBox.add(publicKeyTextField);
		keyBox.add(privateKeyTextField);
		keyBox.add(certificateTextField);
			
		Box passiveModeBox = Box.createHorizontalBox();
		passiveModeBox.add(new JLabel("Passive mode: "));
		passiveModeBox.add(startPassiveModeButton);
		passiveModeBox.add(Box.createHorizontalGlue());

		Box normalModeBox = Box.createHorizontalBox();
		normalModeBox.add(new JLabel("Normal mode: "));
		normalModeBox.add(initNormalModeButton);
		normalModeBox.add(startNormalModeButton);
		normalModeBox.add(Box.createHorizontalGlue());
		
		Box abortBox = Box.createHorizontalBox();
		abortBox.add(Box.createHorizontalGlue());
		abortBox.add(abortButton);
		
		Box buttonBox = Box.createVerticalBox();
		buttonBox.add(Box.createVerticalGlue());
		buttonBox.add(passiveModeBox);
		buttonBox.add(normalModeBox);
		buttonBox.add(abortBox);
		
		mainOtauBox.add(otauDataBox);
		mainOtauBox.add(buttonBox);
		
		// The first setState also disables the fields that are still inert and fills the network
		// list with only "Custom settings".
		setState(State.PORT_AND_OTAUTYPE_SELECTION);
		
		// With --automode the panel runs the chosen action itself, as if its buttons were pressed;
		// any other value only arms the timeout.
		String autoMode = RunInfo.get().getParamValue("--automode");
		if (autoMode != null) {
			
			String commonTimeoutMsStr = RunInfo.get().getParamValue("--commonTimeoutMs");
			if (commonTimeoutMsStr != null) {
				try {
					// Long.decode accepts decimal or 0x-prefixed hex. For example, "60000" ends
					// the process with code 101 sixty seconds after scheduling, and text that
					// cannot be decoded ends it at once with code 103.
					Long commonTimeoutMs = Long.decode(commonTimeoutMsStr);
					Timer commonTimer = new Timer();
					commonTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							logger.info("Exit info: Common timeout for automode process is expired.");
							System.exit(101);
						}
					}, commonTimeoutMs.longValue());
				}
				catch (Exception ex){
					logger.error("Exit info: Command line parameter \"--commonTimeoutMs\" contains incorrect value.", ex);
					System.exit(103); 

				}
			}
			else {
				String warningStr = "Command line parameter \"--commonTimeoutMs\" is not defined.";
				logger.warn(warningStr);
			}

			
			// Normal mode needs Init to create the server before Start can run it. Passing null as
			// parent lets JOptionPane use its default frame for any error.
			if ("normal".equalsIgnoreCase(autoMode)) {
				doInitNormalMode(null);
				doStartNormalMode(null);
			}
			
			if ("passive".equalsIgnoreCase(autoMode)) {
				doStartPassiveMode(null);
			}
		}
				
		return mainOtauBox;
	}

	/**
	 * Serves two purposes, shown by its label: "Cancel" outside the selection state (which stops
	 * the server and closes the node through setState), and "Exit" in the selection state, where
	 * it ends the process with code 0.
	 */
	private JButton formAbortButton() {
		final JButton b = new JButton("Exit");
		b.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (getState() != State.PORT_AND_OTAUTYPE_SELECTION)
					setState(State.PORT_AND_OTAUTYPE_SELECTION);
				else
					System.exit(0);
			}
		});
		
		return b;
	}

	private JButton formStartNormalModeButton() {
		final JButton b = new JButton("Start");
		b.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				// The button's parent is used only to place any error dialog.
				Container bParent = b.getParent();
				doStartNormalMode(bParent);
			}
		});	
		
		b.getAccessibleContext().setAccessibleName("START NORMAL MODE");
		
		return b;
	}

	private JButton formStartPassiveModeButton() {
		final JButton b = new JButton("Start");
		b.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				Container bParent = b.getParent();
				doStartPassiveMode(bParent);
			}
		});	
		
		b.getAccessibleContext().setAccessibleName("START PASSIVE MODE");
		
		return b;
	}

	/**
	 * Builds a fresh value and plugin-factory registry pair whose module loader reads from
	 * commandFolder. It indexes loaded structs by the element at path {1} with offset 2, then
	 * loads the folder contents.
	 */
	private LoadableXMLIndexedStructStorage createStorage() {
		ValueRegistry valueRegistry = new PluginsValueRegistry();
		PluginFactoryRegistry factoryRegistry = new PluginFactoryRegistry(valueRegistry);
		factoryRegistry.setModuleLoader(new FileModuleLoader(commandFolder, valueRegistry, factoryRegistry));
		LoadableXMLIndexedStructStorage storage = new LoadableXMLIndexedStructStorage(valueRegistry, factoryRegistry);
		storage.setIndexField(new ElementPath(new int[] {1}));
		storage.setIndexOffset(2);
		storage.loadFromFolder(commandFolder);
		return storage;
	}

	private JButton formInitNormalModeButton() {
		final JButton b = new JButton("Init");
		b.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				Container bParent = b.getParent();
				doInitNormalMode(bParent);
			}
		});	
		
		return b;
	}

	private JPanel formKeysPanel() {
		JPanel p = new JPanel(new BorderLayout());
		p.add(keysButton);
		// Like the other setMaximumSize calls, this caps height at the preferred height so
		// vertical boxes do not stretch the row, while width may still grow.
		p.setMaximumSize(new Dimension((int)p.getMaximumSize().getWidth(), (int)p.getPreferredSize().getHeight()));
		return p;
	}

	/**
	 * keyBox is built once and shared by every dialog opened here. Adding it to a new dialog moves
	 * it there, because a Swing component has one parent, so edits persist between openings. The
	 * dialog is modal, so setVisible blocks until Close disposes it.
	 */
	private JButton formKeysButton(final Box keyBox) {
		JButton b = new JButton("Set keys");
		b.setMaximumSize(new Dimension((int)b.getMaximumSize().getWidth(), (int)b.getPreferredSize().getHeight()));
		b.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				
				final JDialog dialog = new JDialog((Frame)null, "Keys dialog");
				dialog.setModal(true);
				dialog.setBounds(200, 200, 600, 350);
				dialog.setLayout(new BorderLayout());
				
				dialog.add(keyBox);

				Box box = Box.createHorizontalBox();
				box.add(Box.createHorizontalGlue());
				JButton closeButton = new JButton("Close");
				closeButton.addActionListener(new ActionListener() {					
					@Override
					public void actionPerformed(ActionEvent e) {
						dialog.dispose();
					}
				});
				box.add(closeButton);
				box.add(Box.createHorizontalGlue());
				dialog.add(box, BorderLayout.SOUTH);

				dialog.setVisible(true);
			}
		});
		
		return b;
	}

	/**
	 * Takes free hex text with no mask, unlike the key fields; Parameters.getCertificate later
	 * splits it into two-character bytes.
	 */
	private JTextArea formCertificateTextField() {
		JTextArea certificateTextField = new JTextArea();
		certificateTextField.setText(prefs.get(PARAM_TC_CERTIFICATE, ""));
		certificateTextField.setBorder(BorderFactory.createTitledBorder("Certificate"));
		certificateTextField.setLineWrap(true);
		return certificateTextField;
	}

	private JFormattedTextField formPrivateKeyTextField() throws ParseException {
		JFormattedTextField ftf = null;
		// Each "H" accepts one hex digit, so this field holds 21 space-separated bytes; the public
		// key field below holds 22 and the link and network key fields hold 16.
		MaskFormatter mf = new MaskFormatter("HH HH HH HH HH HH HH HH HH HH HH HH HH HH HH HH HH HH HH HH HH");
		ftf = new JFormattedTextField(mf);
		
		ftf.setText(prefs.get(PARAM_TC_PRIVATEKEY, "AA AA AA AA AA AA AA AA AA AA AA AA AA AA AA AA AA AA AA AA AA"));
		ftf.setBorder(BorderFactory.createTitledBorder("Private Key"));
		ftf.setMaximumSize(new Dimension((int)ftf.getMaximumSize().getWidth(), (int)ftf.getPreferredSize().getHeight()));
		
		return ftf;
	}

	private JFormattedTextField formPublicKeyTextField() throws ParseException {
		JFormattedTextField ftf = null;
		MaskFormatter mf = new MaskFormatter("HH HH HH HH HH HH HH HH HH HH HH HH HH HH HH HH HH HH HH HH HH HH");
		ftf = new JFormattedTextField(mf);
		
		ftf.setText(prefs.get(PARAM_TC_PUBLICKEY, "AA AA AA AA AA AA AA AA AA AA AA AA AA AA AA AA AA AA AA AA AA AA"));
		ftf.setBorder(BorderFactory.createTitledBorder("Public Key"));
		ftf.setMaximumSize(new Dimension((int)ftf.getMaximumSize().getWidth(), (int)ftf.getPreferredSize().getHeight()));
		
		return ftf;
	}

	private JFormattedTextField formTcAddrTextField() throws ParseException {
		JFormattedTextField ftf = null;
		MaskFormatter mf = new MaskFormatter("HH-HH-HH-HH-HH-HH-HH-HH");
		
		ftf = new JFormattedTextField(mf);
		
		ftf.setText(prefs.get(PARAM_TC_IEEE, "00-00-00-00-00-00-00-01"));
		ftf.setBorder(BorderFactory.createTitledBorder("TC IEEE address"));
		ftf.setMaximumSize(new Dimension((int)ftf.getMaximumSize().getWidth(), (int)ftf.getPreferredSize().getHeight()));
		
		return ftf;
	}

	private JFormattedTextField formLinkKeyTextField() throws ParseException {
		JFormattedTextField tf = null;
		MaskFormatter mf = new MaskFormatter("HH HH HH HH HH HH HH HH HH HH HH HH HH HH HH HH");
		
		tf = new JFormattedTextField(mf);
		
		tf.setText(prefs.get(PARAM_TC_LINKKEY, "AA AA AA AA AA AA AA AA AA AA AA AA AA AA AA AA"));
		tf.setBorder(BorderFactory.createTitledBorder("TC link key"));
		tf.setMaximumSize(new Dimension((int)tf.getMaximumSize().getWidth(), (int)tf.getPreferredSize().getHeight()));
		
		return tf;
	}

	private JFormattedTextField formNetworkKeyTextField() throws ParseException {
		JFormattedTextField ftf = null;
		MaskFormatter mf = new MaskFormatter("HH HH HH HH HH HH HH HH HH HH HH HH HH HH HH HH");
		
		ftf = new JFormattedTextField(mf);
		
		ftf.setText(prefs.get(PARAM_TC_NETWORKKEY, "CC CC CC CC CC CC CC CC CC CC CC CC CC CC CC CC"));
		ftf.setBorder(BorderFactory.createTitledBorder("Network Key"));
		ftf.setMaximumSize(new Dimension((int)ftf.getMaximumSize().getWidth(), (int)ftf.getPreferredSize().getHeight()));
		
		return ftf;
	}

	private JFormattedTextField formIeeeAddrTextField() throws ParseException {
		JFormattedTextField ftf = null;
		MaskFormatter mf = new MaskFormatter("HH-HH-HH-HH-HH-HH-HH-HH");
		
		ftf = new JFormattedTextField(mf);
		
		ftf.setText(prefs.get(PARAM_IEEE, "00-00-00-00-00-00-00-01"));
		ftf.setBorder(BorderFactory.createTitledBorder("Device IEEE address"));
		ftf.setMaximumSize(new Dimension((int)ftf.getMaximumSize().getWidth(), (int)ftf.getPreferredSize().getHeight()));
		
		return ftf;
	}

	private JComboBox formChannelPageComboBox() {
		// Only pages 0, 2 and 5 are offered. A saved value outside this list leaves the selection
		// at the first item.
		JComboBox cb = new JComboBox(new String[] {"0", "2", "5"});
		
		cb.setSelectedItem(prefs.get(PARAM_CHANNEL_PAGE, "0"));
		
		cb.setBorder(BorderFactory.createTitledBorder("Channel page"));
		cb.setMaximumSize(new Dimension((int)cb.getMaximumSize().getWidth(), (int)cb.getPreferredSize().getHeight()));
		
		return cb;
	}

	private JFormattedTextField formScanChannelMaskTextField() throws ParseException {
		JFormattedTextField ftf = null;
		MaskFormatter mf = new MaskFormatter("0xHHHHHHHH");
		
		ftf = new JFormattedTextField(mf);
		
		// The mask's literal "0x" prefix must be present in the text. A stored "07FFF800" is
		// rewritten to "0x07FFF800" and saved back, so the next start reads it unchanged.
		String value = prefs.get(PARAM_SCAN_CHMASK, "0x07FFF800");
		if (!value.startsWith("0x")) {
			value = "0x" + value;
			
			prefs.put(PARAM_SCAN_CHMASK, value);
		}
		ftf.setText(value);
		
		// Checked both on Enter and on focus loss; only a valid mask turns black and triggers
		// savePreferences.
		ftf.addActionListener(new ActionListener() {					
			@Override
			public void actionPerformed(ActionEvent e) {
				validateScanChannelMaskField();
			}
		});
		
		ftf.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent arg0) {
				validateScanChannelMaskField();
			}
		});
		
		ftf.setBorder(BorderFactory.createTitledBorder("Networks scan channel mask"));
		ftf.setMaximumSize(new Dimension((int)ftf.getMaximumSize().getWidth(), (int)ftf.getPreferredSize().getHeight()));
		
		return ftf;
	}

	private JFormattedTextField formChannelMaskTextField() throws ParseException {
		JFormattedTextField ftf = null;
		MaskFormatter mf = new MaskFormatter("0xHHHHHHHH");
		
		ftf = new JFormattedTextField(mf);
		
		String value = prefs.get(PARAM_CHMASK, "0x00000000");
		if (!value.startsWith("0x")) {
			value = "0x" + value;
			
			prefs.put(PARAM_CHMASK, value);
		}
		ftf.setText(value);
		
		ftf.addActionListener(new ActionListener() {
					
			@Override
			public void actionPerformed(ActionEvent e) {
				validateChannelMaskField();
			}
		});
		
		ftf.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent arg0) {
				validateChannelMaskField();
			}
		});
		
		ftf.setBorder(BorderFactory.createTitledBorder("Network channel mask"));
		ftf.setMaximumSize(new Dimension((int)ftf.getMaximumSize().getWidth(), (int)ftf.getPreferredSize().getHeight()));
		
		return ftf;
	}

	private JPanel formNetworksPanel() {
		JPanel p = new JPanel(new BorderLayout());
		networksPanelBasicColor = p.getBackground();
		p.setOpaque(true);
		
		p.add(networksComboBox = formNetworkComboBox(), BorderLayout.CENTER);
		p.add(refreshNetworksButton = formRefreshNetworksButton(), BorderLayout.EAST);
		
		// Seeds the list with "Custom settings" alone, before any scan has been run.
		dropNetworksList();
		
		p.setBorder(BorderFactory.createTitledBorder("Networks"));
		p.setMaximumSize(new Dimension((int)p.getMaximumSize().getWidth(), (int)p.getPreferredSize().getHeight()));
		
		return p;
	}

	/**
	 * Items are either the CUSTOM_SETTINGS string or a NetworkDescription, since only
	 * dropNetworksList and refreshNetworksSettings fill the model; that is why the else branch can
	 * cast.
	 */
	private JComboBox formNetworkComboBox() {
		DefaultComboBoxModel model = new DefaultComboBoxModel();
		final JComboBox cb = new JComboBox(model);
		
		cb.addActionListener(new ActionListener() {					
			@Override
			public void actionPerformed(ActionEvent arg0) {
				if (cb.getSelectedItem() != null) {
					// Custom mode unlocks the fields and restores the last saved custom values.
					// Picking a scanned network instead locks the fields and copies in that
					// network's channel mask and PAN id, which are not saved to prefs because
					// isCustomSettings turns false.
					if (CUSTOM_SETTINGS.equals(cb.getSelectedItem().toString())) {
						enableCustomProperties();
						
						channelMaskTextField.setText(prefs.get(PARAM_CHMASK, "0x00000000"));
						channelPageComboBox.setSelectedItem(prefs.get(PARAM_CHANNEL_PAGE, "0"));
						
						panIdTextField.setText(prefs.get(PARAM_PANID, "AA-AA-AA-AA-AA-AA-AA-AA"));
					}
					else {
						disableCustomProperties();
						
						NetworkDescription description = (NetworkDescription)cb.getSelectedItem();

						channelMaskTextField.setText(description.getChannelMask());
						
						panIdTextField.setText(description.getPanId());
					}
				}
			}
		});
		
		cb.setMaximumSize(new Dimension((int)cb.getMaximumSize().getWidth(), (int)cb.getPreferredSize().getHeight()));
		
		return cb;
	}

	private JButton formRefreshNetworksButton() {
		// The icon is loaded through the class loader from the images/refresh.png resource.
		JButton b = new JButton(new ImageIcon(this.getClass().getClassLoader().getResource("images/refresh.png")));
		b.setPreferredSize(new Dimension(25, 25));
		b.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				refreshNetworksSettings();
			}
		});
		b.setMaximumSize(new Dimension((int)b.getMaximumSize().getWidth(), (int)b.getPreferredSize().getHeight()));
		b.setToolTipText("Scan networks");
		
		return b;
	}

	private JFormattedTextField formPanIdTextField() throws ParseException {
		JFormattedTextField ftf = null;
		MaskFormatter mf = new MaskFormatter("HH-HH-HH-HH-HH-HH-HH-HH");
		
		ftf = new JFormattedTextField(mf);
		
		Object value = prefs.get(PARAM_PANID, "00-00-00-00-00-00-00-01");		
		ftf.setText(value.toString());
		ftf.setBorder(BorderFactory.createTitledBorder("Network PanId"));
		ftf.setMaximumSize(new Dimension((int)ftf.getMaximumSize().getWidth(), (int)ftf.getPreferredSize().getHeight()));
		
		return ftf;
	}

	
	private State getState() {
		return state;
	}
	
	/**
	 * Requires a server, so it is reachable only after Init. It rebuilds the list from a fresh
	 * scan, skipping null entries and always putting "Custom settings" last, then offers the
	 * earlier selection back so a still-listed choice such as "Custom settings" stays chosen.
	 */
	protected void refreshNetworksSettings() {
		server.refreshNetworks();
		
		Object selected = networksComboBox.getSelectedItem();
		networksComboBox.removeAllItems();
		
		DefaultComboBoxModel model = (DefaultComboBoxModel)networksComboBox.getModel();
		
		for (NetworkDescription network : server.getNetworksList()) {
			if (network != null) {
				model.addElement(network);
			}
		}
		
		model.addElement(CUSTOM_SETTINGS);
		
		networksComboBox.setSelectedItem(selected);
	}
	
	protected void dropNetworksList() {
		DefaultComboBoxModel model = (DefaultComboBoxModel)networksComboBox.getModel();
		
		model.removeAllElements();
		model.addElement(CUSTOM_SETTINGS);
	}
	
	/**
	 * Decodes the text as an int and lets the server judge it. Any exception, such as "0xFFFFFFFF"
	 * exceeding Integer.MAX_VALUE or no server existing yet, is printed and reported as invalid.
	 * For example, "0x07FFF800" decodes to 134215680 before being checked.
	 */
	public boolean validateChannelMask(String channelMask) {
		boolean result = false;
		
		try {			
			int value = Integer.decode(channelMask);
			
			result = server.validateChannelMask(value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Also switches savePreferences to storing the PAN id, channel mask and channel page.
	 */
	public void enableCustomProperties() {
		channelMaskTextField.setEditable(true);
		channelMaskTextField.setFocusable(true);
				
		panIdTextField.setEditable(true);
		panIdTextField.setFocusable(true);
		
		ieeeAddrTextField.setEditable(true);
		ieeeAddrTextField.setFocusable(true);
		
		isCustomSettings = true;
	}
	
	public void disableCustomProperties() {
		channelMaskTextField.setEditable(false);
		channelMaskTextField.setFocusable(false);
				
		panIdTextField.setEditable(false);
		panIdTextField.setFocusable(false);
		
		// The device IEEE address is left editable in both modes; only the channel mask and PAN id
		// are locked.
		ieeeAddrTextField.setEditable(true);
		ieeeAddrTextField.setFocusable(true);
		
		isCustomSettings = false;
	}

	/**
	 * A valid mask saves all preferences, not just this field; an invalid one only turns the text
	 * red and saves nothing.
	 */
	public void validateChannelMaskField() {
		if (validateChannelMask(channelMaskTextField.getText())) {
			channelMaskTextField.setForeground(Color.black);
			
			savePreferences();
		} else {
			channelMaskTextField.setForeground(Color.red);
		}
	}
	
	public void validateScanChannelMaskField() {
		if (validateChannelMask(scanChannelMaskTextField.getText())) {
			scanChannelMaskTextField.setForeground(Color.black);
			
			savePreferences();
		} else {
			scanChannelMaskTextField.setForeground(Color.red);
		}
	}
	
	/**
	 * Called after a mask validates and before normal mode starts. Values derived from a scanned
	 * network are skipped while not in custom mode, so they never replace the saved custom values.
	 */
	public void savePreferences() {
		prefs.put(PARAM_SCAN_CHMASK, scanChannelMaskTextField.getText());
		prefs.put(PARAM_IEEE, ieeeAddrTextField.getText());
		
		if (isCustomSettings) {
			prefs.put(PARAM_PANID, panIdTextField.getText());
			prefs.put(PARAM_CHMASK, channelMaskTextField.getText());
			prefs.put(PARAM_CHANNEL_PAGE, channelPageComboBox.getSelectedItem().toString());
		}
		
		prefs.put(PARAM_TC_IEEE, tcAddrTextField.getText());
		prefs.put(PARAM_TC_LINKKEY, linkKeyTextField.getText());
		prefs.put(PARAM_TC_PUBLICKEY, publicKeyTextField.getText());
		prefs.put(PARAM_TC_PRIVATEKEY, privateKeyTextField.getText());
		prefs.put(PARAM_TC_CERTIFICATE, certificateTextField.getText());
		prefs.put(PARAM_TC_NETWORKKEY, networkKeyTextField.getText());
	}
	
	public void closeOtauDialog() {
		setState(State.PORT_AND_OTAUTYPE_SELECTION);
	}
	
	/**
	 * Reads the widgets on every call, so the server sees edits made after setParameters. The
	 * device, profile, type and endpoint values are fixed strings.
	 */
	private class Parameters implements OTAUParameters {

		@Override
		public String getChannelMask(){
			return channelMaskTextField.getText();
		}

		@Override
		public String getDeviceId() {
			return "0x5003";
		}

		@Override
		public String getProfileId() {
			return "0x0109";
		}

		@Override
		public String getDeviceType() {
			return "Router";
		}

		@Override
		public String getEndPoint() {
			return "0x10";
		}

		@Override
		public String getExtPanId() {
			return panIdTextField.getText();
		}

		@Override
		public String getIeeeAddr() {
			return ieeeAddrTextField.getText();
		}

		@Override
		public String getLinkKey() {
			// Turns the masked text into prefixed bytes: "AA BB" becomes "0xAA 0xBB". The network,
			// private and public key getters below do the same.
			StringBuffer buf = new StringBuffer();
			String[] split = linkKeyTextField.getText().split(" ");
			boolean first = true;
			for (String s : split) {
				if (!first) {
					buf.append(" ");
				}
				buf.append("0x");
				buf.append(s);
				first = false;
			}
			return buf.toString();
		}

		@Override
		public String getTcAddr() {
			return tcAddrTextField.getText();
		}

		@Override
		public String getChannelPage() {
			return channelPageComboBox.getSelectedItem().toString();
		}

		@Override
		public String getCertificate() {
			// Pairs characters after trimming, so "0A1B2C" yields "0x0A 0x1B 0x2C". Whitespace
			// inside the text is not removed and becomes part of a pair.
			StringBuffer buf = new StringBuffer();
			String text = certificateTextField.getText().trim();
			boolean first = true;
			for (int i = 0; i < text.length(); i+=2) {
				if (!first) {
					buf.append(" ");
				}
				buf.append("0x");
				buf.append(text.substring(i, i+2));
				first = false;
			}
			return buf.toString();
		}

		@Override
		public String getNetworkKey() {
			StringBuffer buf = new StringBuffer();
			String[] split = networkKeyTextField.getText().split(" ");
			boolean first = true;
			for (String s : split) {
				if (!first) {
					buf.append(" ");
				}
				buf.append("0x");
				buf.append(s);
				first = false;
			}
			return buf.toString();
		}

		@Override
		public String getPrivateKey() {
			StringBuffer buf = new StringBuffer();
			String[] split = privateKeyTextField.getText().split(" ");
			boolean first = true;
			for (String s : split) {
				if (!first) {
					buf.append(" ");
				}
				buf.append("0x");
				buf.append(s);
				first = false;
			}
			return buf.toString();
		}

		@Override
		public String getPublicKey() {
			StringBuffer buf = new StringBuffer();
			String[] split = publicKeyTextField.getText().split(" ");
			boolean first = true;
			for (String s : split) {
				if (!first) {
					buf.append(" ");
				}
				buf.append("0x");
				buf.append(s);
				first = false;
			}
			return buf.toString();
		}

		@Override
		public String getScanChannelMask() {
			return scanChannelMaskTextField.getText();
		}

	}

	/**
	 * Copies each --option given on the command line into prefs under the same key; options that
	 * are absent leave their saved values untouched.
	 */
	private void appplyStartupParams() {
		saveParamValueToPrefs(PARAM_CHMASK);
		saveParamValueToPrefs(PARAM_SCAN_CHMASK);
		saveParamValueToPrefs(PARAM_IEEE);
		saveParamValueToPrefs(PARAM_PANID);
		saveParamValueToPrefs(PARAM_CHANNEL_PAGE);
		saveParamValueToPrefs(PARAM_TC_IEEE);
		saveParamValueToPrefs(PARAM_TC_LINKKEY);
		saveParamValueToPrefs(PARAM_TC_PUBLICKEY);
		saveParamValueToPrefs(PARAM_TC_PRIVATEKEY);
		saveParamValueToPrefs(PARAM_TC_CERTIFICATE);
		saveParamValueToPrefs(PARAM_TC_NETWORKKEY);
	}

	private void saveParamValueToPrefs(String param) {
		String value = RunInfo.get().getParamValue(param);
		if (value != null) {
			prefs.put(param, value);
		}
	}
	
	
	/**
	 * Stores the state first so that getState reflects it during the widget changes. Entering the
	 * selection state releases the server before the node, re-enables the producer's node
	 * selector, locks every network field and resets the network list and colour. INITED relies on
	 * doInitNormalMode having already unlocked the custom and security fields, and here only opens
	 * the scan controls and Start, and blocks node selection.
	 */
	private void setState(State state) {
		this.state = state;
		
		switch (state) {
			case PORT_AND_OTAUTYPE_SELECTION: {
				
				if (server != null) {
					server.stop();
					server = null;
				}
				
				if (node != null) {
					node.close();
					node = null;
				}
				
				producer.setEnableNodeSelector(true);
				
				channelPageComboBox.setEnabled(false);
				channelPageComboBox.setFocusable(false);
				
								
				scanChannelMaskTextField.setEditable(false);
				scanChannelMaskTextField.setFocusable(false);
				
				networksComboBox.setEnabled(false);
				networksComboBox.setFocusable(false);
				dropNetworksList();
				
				refreshNetworksButton.setEnabled(false);
				refreshNetworksButton.setFocusable(false);
				
				channelMaskTextField.setEditable(false);
				channelMaskTextField.setFocusable(false);

				panIdTextField.setEditable(false);
				panIdTextField.setFocusable(false);

				ieeeAddrTextField.setEditable(false);
				ieeeAddrTextField.setFocusable(false);

				tcAddrTextField.setEditable(false);
				
				keysButton.setEnabled(false);
				
				startNormalModeButton.setEnabled(false);				
				startPassiveModeButton.setEnabled(true);

				initNormalModeButton.setEnabled(true);
				
				abortButton.setText("Exit");
				
				networksPanel.setBackground(networksPanelBasicColor);
				
				break;
			}
			case INITED: {
				scanChannelMaskTextField.setEditable(true);
				scanChannelMaskTextField.setFocusable(true);
				
				producer.setEnableNodeSelector(false);
								
				networksComboBox.setEnabled(true);
				
				refreshNetworksButton.setEnabled(true);
				
				startNormalModeButton.setEnabled(true);
				
				startPassiveModeButton.setEnabled(false);
				
				initNormalModeButton.setEnabled(false);
				
				abortButton.setText("Cancel");

				networksPanel.setBackground(Color.white);
				
				break;
			}
		}
	}
	
	/**
	 * Needs the server created by a successful Init. The dialog gets this listener before the
	 * server starts, so closing it resets the state and stops the server. Unlike the other two
	 * actions, a failure here only shows the message and leaves the state unchanged.
	 */
	private void doStartNormalMode(Container bParent) {
		savePreferences();
		try {
			OTAUDialog otauDialog = new OTAUDialog(server);
			otauDialog.addWindowListener(this);
			
			server.start();
			
			otauDialog.setVisible(true);
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(bParent, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	private void doStartPassiveMode(Container bParent) {
		// A connection failure is logged and reported; the block below then runs, and its catch
		// returns the panel to the selection state on any exception.
		if (node == null) {
			try {
				node = producer.createNode();
			} catch (IOException e1) {
				logger.error("Problems occured while creating new node", e1);
				JOptionPane.showMessageDialog(Workspace.get().getMainFrame(), "Failed to connect to node via selected address", "Connection error", JOptionPane.ERROR_MESSAGE);
			}
		}
		try {
			if (server == null) {
				server = new OTAUServer(node.getMonitoringConnection());
				server.setStorage(storage);
				server.setParameters(new Parameters());
			}
			// Passive mode never enters INITED, so the fields stay locked while its dialog is
			// open.
			server.startPassiveServer();
			
			OTAUDialog otauDialog = new OTAUDialog(server);
			otauDialog.addWindowListener(this);
			
			otauDialog.setVisible(true);
		} catch (Exception ex) {
			setState(State.PORT_AND_OTAUTYPE_SELECTION);
			
			JOptionPane.showMessageDialog(bParent, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	private void doInitNormalMode(Container bParent) {
		if (node == null) {
			try {
				node = producer.createNode();
			} catch (IOException e1) {
				logger.error("Problems occured while creating new node", e1);
				JOptionPane.showMessageDialog(Workspace.get().getMainFrame(), "Failed to connect to node via selected address", "Connection error", JOptionPane.ERROR_MESSAGE);
			}
		}
		try {
			if (server == null) {
				server = new OTAUServer(node.getMonitoringConnection());
				server.setStorage(storage);
				server.setParameters(new Parameters());
			}
			// Reads the device's security level and channel page support, which the steps below
			// use to choose what to unlock.
			server.refreshInfo();
			
			enableCustomProperties();
			
			// Validating both masks also saves prefs when a mask is valid, and marks an invalid
			// one red before the user edits anything.
			validateScanChannelMaskField();
			validateChannelMaskField();

			// Everything security-related is locked first, so a level left over from an earlier
			// Init cannot keep fields unlocked. Then any level other than NONE unlocks the Set
			// keys button and TC address, and each level opens its own key fields: STANDARD the
			// network key, STDLINK the link key, and CERTICOM the public key, private key and
			// certificate.
			dropSecurityUi();
			if (server.getSecurity() != OTAUServer.Security.NONE) {
				keysButton.setEnabled(true);
				tcAddrTextField.setEditable(true);
				tcAddrTextField.setEnabled(true);
				if (server.getSecurity() == OTAUServer.Security.STANDARD) {
					networkKeyTextField.setEditable(true);
					networkKeyTextField.setEnabled(true);
					networkKeyTextField.setFocusable(true);
				}
				if (server.getSecurity() == OTAUServer.Security.STDLINK) {
					linkKeyTextField. setEditable(true);
					linkKeyTextField. setEnabled(true);
				}

				if (server.getSecurity() == OTAUServer.Security.CERTICOM) {
					publicKeyTextField.setEditable(true);
					publicKeyTextField.setEnabled(true);
					privateKeyTextField.setEditable(true);
					privateKeyTextField.setEnabled(true);
					certificateTextField.setEditable(true);
					certificateTextField.setEnabled(true);
				}
			}
			
			if (server.isEnableChannelPage()) {
				channelPageComboBox.setEnabled(true);
			} else {
				channelPageComboBox.setEnabled(false);
				// Without channel page support the page is forced to the first item, "0".
				channelPageComboBox.setSelectedIndex(0);
			}
			
			setState(State.INITED);
		} catch (Exception ex) {
			setState(State.PORT_AND_OTAUTYPE_SELECTION);
			
			JOptionPane.showMessageDialog(bParent, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void dropSecurityUi() {
		keysButton.setEnabled(false);
		tcAddrTextField.setEditable(false);
		tcAddrTextField.setEnabled(false);
		networkKeyTextField.setEditable(false);
		networkKeyTextField.setEnabled(false);
		linkKeyTextField. setEditable(false);
		linkKeyTextField. setEnabled(false);
		publicKeyTextField.setEditable(false);
		publicKeyTextField.setEnabled(false);
		privateKeyTextField.setEditable(false);
		privateKeyTextField.setEnabled(false);
		certificateTextField.setEditable(false);
		certificateTextField.setEnabled(false);
	}
	
	@Override
	public void windowOpened(WindowEvent e) {
	 //do nothing
		
	}
	
	@Override
	public void windowIconified(WindowEvent e) {
	 //do nothing
		
	}
	
	@Override
	public void windowDeiconified(WindowEvent e) {
	 //do nothing
		
	}
	
	@Override
	public void windowDeactivated(WindowEvent e) {
	 //do nothing
		
	}
	
	@Override
	public void windowClosing(WindowEvent e) {
	 //do nothing
		
	}
	
	/**
	 * Fires once the OTAUDialog has been disposed, not on the close request itself, and returns to
	 * the selection state, which stops the server and closes the node.
	 */
	@Override
	public void windowClosed(WindowEvent e) {
		closeOtauDialog();	
	}
	
	@Override
	public void windowActivated(WindowEvent e) {
	 //do nothing
		
	}
	
}

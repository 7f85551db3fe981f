/*
 * Talks to an attached network device over a MonitoringConnection, first to read its features or
 * scan for networks, then to serve firmware images to nodes that ask for them. Raw bytes arrive
 * through processData, and WSNRunnerProtocol hands the buffers it extracts to processCommandBuf
 * via parsedListener. The storage maps each buffer to a named struct, and processCommand
 * dispatches it by mode and by the current step of a state machine. Each handler checks for the
 * reply it expects, builds the next command from the storage, advances the state and sends, so
 * steps run one reply at a time. Frames the current step rejects are queued and retried after the
 * next accepted one. Storage and parameters must be set before refreshInfo, refreshNetworks, start
 * or startPassiveServer, since every handler reads them.
 */
package com.calrotec.wsnlibrary.service.bootloader.otau;

import com.calrotec.wsnlibrary.connection.DataListener;
import com.calrotec.wsnlibrary.connection.MonitoringConnection;
import com.calrotec.wsnlibrary.core.values.FixPointValue;
import com.calrotec.wsnlibrary.structs.core.IndexedStructStorage;
import com.calrotec.wsnlibrary.structs.core.StructDescription;
import com.calrotec.wsnlibrary.structs.core.elements.Array;
import com.calrotec.wsnlibrary.structs.core.elements.BasicArray;
import com.calrotec.wsnlibrary.structs.core.elements.Block;
import com.calrotec.wsnlibrary.structs.core.elements.ElementUtils;
import com.calrotec.wsnlibrary.structs.core.elements.Field;
import com.calrotec.wsnlibrary.structs.core.elements.FieldWithValueAlias;
import com.calrotec.wsnlibrary.structs.core.elements.SerializableBlock;
import com.calrotec.wsnlibrary.syslogger.SysLogger;
import com.calrotec.wsnrunner.protocol.WSNRunnerProtocol;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Registers itself as a DataListener on the connection while active. mode, appState,
 * passiveAppState and nwkDiscoveryState together decide how each incoming frame is handled, and
 * the pageReq fields carry a multi-block transfer across several confirms.
 */
public class OTAUServer implements DataListener {

    private SysLogger logger = SysLogger.getLogger(getClass());

    /**
     * Size of dataBuffer and the cap on every block sent. A device asking for 64 bytes per block
     * gets at most 38, and the response's dataSize field reports the smaller count.
     */
    protected static final int IMAGE_BUFFER_SIZE = 38;

    /**
     * Value written into the defaultResponse field of every ZclCommandReq and ZclAttributeReq
     * built here.
     */
    private static final String DEFAULT_RESPONSE = "Disabled";
    /**
     * Milliseconds refreshInfo waits for the SysGetConf reply before throwing.
     */
    private static final long RECEIVE_TIMEOUT = 7000;
    /**
     * Milliseconds refreshNetworks waits; the one timer covers the reset, page and discovery
     * replies together.
     */
    private static final long NWK_SCAN_TIMEOUT = 20000;
    /**
     * Filled by processGetNetworks. Being copy-on-write, a caller iterating what getNetworksList
     * returns sees a snapshot unaffected by a concurrent clear and refill.
     */
    private List<NetworkDescription> networkList;


    /**
     * Steps of the active server, each naming the reply it waits for; processCommand picks the
     * handler from it. The run goes SET_PAGE, SET_CHANNEL, SET_PANID, SET_PERMIT_DURATION,
     * SET_IEEE_ADDR, SET_TYPE, then the security steps (SET_TC_ADDR, SET_LINK_KEY or
     * SET_NETWORK_KEY, CERIFICATE, KE), then START, ZCL_START, INIT_END and the WAIT_OTAU_REQ /
     * WAIT_OTAU_CONF loop.
     */
    public enum AppState {
        RESTART("Restart"),
        SET_CHANNEL("Set channel"),
        SET_PANID("Set PAN ID"),
        SET_PERMIT_DURATION("Set permit duration"),
        SET_IEEE_ADDR("Set IEEE address"),
        SET_TYPE("Set device type"),
        SET_TC_ADDR("Set TC address"),
        SET_LINK_KEY("Set link key"),
        SET_NETWORK_KEY("Set network key"),
        CERIFICATE("Set certificate"),
        START("Start"),
        ZCL_START("Start ZCL"), INIT_END("Init complete"), WAIT_OTAU_REQ("Wait OTAU request"),
        WAIT_OTAU_CONF("Wait OTAU confirm"), KE("Key esteblishment"),
        SET_PAGE("Set channel page"), WAIT_OTAU_PAGE_CONF("Wait OTAU confirm on page transfer");

        private String text;

        private AppState(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    };


    /**
     * Steps of the passive server, which never configures the device. It answers
     * OtauServerInitReq, then alternates between WAIT_OTAU_REQ and WAIT_OTAU_CONF.
     */
    public enum PassiveAppState {
        STATUS("Wait status"), WAIT_OTAU_REQ("Wait OTAU request"), WAIT_OTAU_CONF("Wait OTAU confirm");

        private String text;

        private PassiveAppState(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    };

    /**
     * Security level read from the device by processGetInfo; it picks which key and certificate
     * steps the active setup runs. isEnabledHiSec counts STDLINK and CERTICOM as high security.
     */
    public enum Security {NONE, STANDARD, STDLINK, CERTICOM};

    /**
     * Chooses the handler family in processCommand. It is set by refreshInfo, refreshNetworks,
     * start and startPassiveServer before anything is sent.
     */
    public enum Mode {GET_INFO, GET_NETWORKS, SERVER, PASSIVE_SERVER};

    /**
     * Steps of the scan run by refreshNetworks. NWK_RESET waits for NwkResetConf, NWK_PAGE for the
     * page SysSetConf, and NWK_DICOVERY for NwkDiscoveryConf.
     */
    public enum NwkDiscoveryState {NWK_RESET, NWK_DICOVERY, NWK_PAGE, NWK_DISCOVERY_FINISH};

    /**
     * Text of the last state change, shared by the active and passive setters. Only a failed
     * ZdoStartConf sets it to something other than empty.
     */
    private String message = "";

    /**
     * Receives each buffer WSNRunnerProtocol extracts from the bytes given to processData, and
     * passes it on for parsing and dispatch.
     */
    private final DataListener parsedListener = new DataListener() {
        public void processData(ByteBuffer array) {
            processCommandBuf(array);
        }
    };

    /**
     * Wraps the buffers written by send, and turns bytes given to processData into buffers
     * delivered to parsedListener.
     */
    private WSNRunnerProtocol protocol;
    private MonitoringConnection monitoringConnection;
    /**
     * Supplies command templates by name and matches incoming buffers to struct descriptions. It
     * must be set through setStorage before any public action, or the first getCommand call throws
     * a NullPointerException.
     */
    private IndexedStructStorage storage;

    /**
     * Current step of the active setup or upload loop. The passive branch also reads and changes
     * it, through processWaitOtauConf.
     */
    protected AppState appState = AppState.RESTART;
    protected PassiveAppState passiveAppState = PassiveAppState.STATUS;

    /**
     * Read only in GET_NETWORKS mode; refreshNetworks resets it to NWK_RESET.
     */
    private NwkDiscoveryState nwkDiscoveryState = NwkDiscoveryState.NWK_RESET;

    /**
     * Channel, PAN, address, key, certificate and endpoint values copied into outgoing commands.
     * Handlers read them on every step, so they must be set first.
     */
    private OTAUParameters parameters;

    /**
     * Holds the sessions, looked up by device address, image type and manufacturer id when a
     * request arrives.
     */
    protected OTAUSessionContainer sessionsContainer;

    /**
     * Scratch space the image file fills for each block; its 38 bytes are why block sizes are
     * capped at IMAGE_BUFFER_SIZE. It is reused for every response, so only one block is built at
     * a time.
     */
    protected byte[] dataBuffer = new byte[IMAGE_BUFFER_SIZE];

    /**
     * Frames the current step did not accept, kept in arrival order and retried after each frame
     * that is accepted.
     */
    private List<StructDescription> delayedRequests;

    /**
     * Set by processGetInfo when the high nibble of the feature value is 0x4.
     */
    protected boolean enableChannelPage = false;
    /**
     * A channel mask must share at least one bit with this value for validateChannelMask to accept
     * it. processGetInfo switches it between this value and 0x000000FF.
     */
    protected int validChannelMask = 0x07FFF800;
    protected Security security = Security.STDLINK;
    private OTAUServerMonitor monitor;
    protected Mode mode = Mode.GET_INFO;
    /**
     * Both start with no permits, so refreshInfo and refreshNetworks block until processGetInfo or
     * processGetNetworks releases one. A reply arriving after a timeout leaves a permit behind,
     * which lets the next call return at once.
     */
    protected Semaphore infoSemaphore = new Semaphore(0);
    protected Semaphore networksSemaphore = new Semaphore(0);

    /**
     * State of an image page transfer: the prepared response, its session, the page's start offset
     * in the file, block size, page size, delay between blocks and bytes already sent within the
     * page. pageReqCommand stays non-null while a page is in progress.
     */
    private SerializableBlock pageReqCommand;
    private OTAUSession pageReqSession;
    private int pageReqFileOffset;
    private int pageReqMaxDataSize;
    private int pageReqPageSize;
    private int pageReqSpacing;
    private int pageReqOffset;
    /**
     * Time the last page block was sent. The value 0 makes the first block of a page go out
     * without a delay.
     */
    private long pageReqLastTime = 0;

    /**
     * Only wires the parts together; nothing is sent or registered until a public action runs.
     * Storage, parameters and monitor are supplied afterwards through their setters.
     */
    public OTAUServer(MonitoringConnection connection) {
        networkList = new CopyOnWriteArrayList<NetworkDescription>();

        protocol = new WSNRunnerProtocol(parsedListener);
        monitoringConnection = connection;
        sessionsContainer = new OTAUSessionContainer();
        delayedRequests = Collections.synchronizedList(new ArrayList<StructDescription>());
    }

    /**
     * Asks the device for its Used Features attribute and blocks until processGetInfo has stored
     * security, enableChannelPage and validChannelMask. A failed send is only logged, so the call
     * then ends with the timeout exception instead.
     */
    public void refreshInfo() {
        mode = Mode.GET_INFO;
        initMonitor();
        try {
            SerializableBlock command = storage.getCommand("SysGetReq");
            ((Field) ElementUtils.getElement(command, "attrId")).setValue("Used Features");
            send(command);
        } catch (Exception ex) {
            logger.error("Can't send info query to device", ex);
        }

        try {
            // Timeout and interruption both reach the caller as RuntimeException.
            if (!infoSemaphore.tryAcquire(RECEIVE_TIMEOUT, TimeUnit.MILLISECONDS))
                throw new RuntimeException("Get device info timeout");
       } catch (InterruptedException ex) {
            throw new RuntimeException("No info data from device");
        }
    }

    /**
     * Runs reset, channel page and discovery on the device, then blocks until processGetNetworks
     * has refilled the network list. Unlike refreshInfo, a failed send throws at once.
     */
    public void refreshNetworks() {
        mode = Mode.GET_NETWORKS;
        // The step is reset before the request goes out, so the NwkResetConf reply is handled by
        // processNwkPage.
        setNwkDiscoveryState(NwkDiscoveryState.NWK_RESET);
        initMonitor();
        try {
            SerializableBlock command = storage.getCommand("NwkResetReq");
            ((Field) ElementUtils.getElement(command, "capabilityInformation")).setValue("0x8e");
            send(command);
        } catch (Exception ex) {
            throw new RuntimeException("Can't send networks discovery query to device");
        }

        try {
            // If the page SysSetConf reports a failure, processNwkDiscovery sends no discovery
            // request, so this wait ends in the timeout.
            if (!networksSemaphore.tryAcquire(NWK_SCAN_TIMEOUT, TimeUnit.MILLISECONDS))
                throw new RuntimeException("Get networks discovery timeout");
        } catch (InterruptedException ex) {
            throw new RuntimeException("No networks discovery from device");
        }
    }

    /**
     * Sends UPGRADE_END_RESPONSE to a device whose earlier upgrade end request reported success.
     * The session's file must still be set and its addressing must have been stored by
     * processUpgradeEndRequest, because every target and version field comes from there. Here
     * currentTime and upgradeTime are both 0, where the earlier response used 0xFFFFFFFF for
     * upgradeTime.
     */
    public void sendUploadEndConfirm(OTAUSession data) {
        SerializableBlock command = (SerializableBlock)storage.getCommand("ZclCommandReq");

        ((Field) ElementUtils.getElement(command, "dstAddrMode")).setValue(data.getAddrMode());
        ((Field) ElementUtils.getElement(command, "dstShortAddress")).setValue(data.getShortAddr());
        ((Field) ElementUtils.getElement(command, "dstExtAddress")).setValue(data.getExtAddr());
        ((Field) ElementUtils.getElement(command, "profileId")).setValue(data.getProfileId());
        ((Field) ElementUtils.getElement(command, "endpoint")).setValue(getParameters().getEndPoint());
        ((Field) ElementUtils.getElement(command, "dstEndpoint")).setValue(data.getDstEndPoint());
        ((Field) ElementUtils.getElement(command, "clusterId")).setValue("OTAU_CLUSTER");
        ((Field) ElementUtils.getElement(command, "defaultResponse")).setValue(DEFAULT_RESPONSE);
        // The options are a nested block, so their fields are looked up in it rather than in the
        // command.
        Block commandOptions = (Block) ElementUtils.getElement(command, "commandOptions");
        ((Field) ElementUtils.getElement(commandOptions, "direction")).setValue("FROM_SERVER_TO_CLIENT");
        ((Field) ElementUtils.getElement(commandOptions, "generalCommand")).setValue("SPECIFIC_COMMAND");
        ((Field) ElementUtils.getElement(commandOptions, "reserved")).setValue("0");
        ((Field) ElementUtils.getElement(command, "commandId")).setValue("UPGRADE_END_RESPONSE");
        ((Field) ElementUtils.getElement(command, "manufacturerId")).setValue(String.valueOf(data.getFile().getManufacturerId()));
        ((Field) ElementUtils.getElement(command, "imageType")).setValue(String.valueOf(data.getFile().getImageType()));
        ((Field) ElementUtils.getElement(command, "appRelease")).setValue(String.valueOf(data.getFile().getAppRelease()));
        ((Field) ElementUtils.getElement(command, "appBuild")).setValue(String.valueOf(data.getFile().getAppBuild()));
        ((Field) ElementUtils.getElement(command, "stackRelease")).setValue(String.valueOf(data.getFile().getStackRelease()));
        ((Field) ElementUtils.getElement(command, "stackBuild")).setValue(String.valueOf(data.getFile().getStackBuild()));
        ((Field) ElementUtils.getElement(command, "currentTime")).setValue(String.valueOf(0));
        ((Field) ElementUtils.getElement(command, "upgradeTime")).setValue(String.valueOf(0));

        send(command);

        // Cleared only after send, because the response reads the file's version fields. The
        // session is then removed, so a later query from the device starts a new one.
        data.setFile(null);
        data.setWaitChange(false);
        sessionsContainer.removeSession(data);
    }

    public int getValidChannelMask() {
        return validChannelMask;
    }

    /**
     * True when any bit is shared. With the default mask 0x07FFF800, 0x00000800 passes and
     * 0x000007FF fails.
     */
    public boolean validateChannelMask(int channelMask) {
        return (channelMask & validChannelMask) != 0;
    }

    /**
     * Returns the live list, not a copy; each discovery confirm replaces its contents.
     */
    public List<NetworkDescription> getNetworksList() {
        return networkList;
    }

    /**
     * This, getSecurity and getValidChannelMask reflect the last refreshInfo reply, or the field
     * defaults before one arrives.
     */
    public boolean isEnableChannelPage() {
        return enableChannelPage;
    }

    public Security getSecurity() {
        return security;
    }

    public OTAUServerMonitor getMonitor() {
        return monitor;
    }

    public void setMonitor(OTAUServerMonitor monitor) {
        this.monitor = monitor;
    }

    public OTAUSessionContainer getSessionsContainer() {
        return sessionsContainer;
    }

    public IndexedStructStorage getStorage() {
        return storage;
    }

    public void setStorage(IndexedStructStorage storage) {
        this.storage = storage;
    }

    /**
     * Starts the active setup by resetting the device. SET_PAGE is set before sending, so the
     * SysResetConf reply is read as the first step; every later command is sent by the handler of
     * the previous reply.
     */
    public void start() {
        mode = Mode.SERVER;
        initMonitor();

        SerializableBlock command = storage.getCommand("SysResetReq");
        setAppState(AppState.SET_PAGE);
        send(command);
    }

    /**
     * Only registers the listener; the passive flow begins when the device sends
     * OtauServerInitReq.
     */
    public void startPassiveServer() {
        mode = Mode.PASSIVE_SERVER;
        initMonitor();
    }

    /**
     * Removing before adding means a repeated call re-registers instead of stacking, provided
     * removeDataListener drops an existing entry.
     */
    private void initMonitor() {
        monitoringConnection.removeDataListener(this);
        monitoringConnection.addDataListener(this);
    }

    /**
     * Stops the sessions and detaches from the connection. Mode and states are left as they are;
     * each public action sets the mode again.
     */
    public void stop() {
        sessionsContainer.stop();
        monitoringConnection.removeDataListener(this);
    }

    /**
     * High security writes a link key. STANDARD writes a network key instead, and NONE writes no
     * key.
     */
    private boolean isEnabledHiSec() {
        return (security == Security.STDLINK) ||
            (security == Security.CERTICOM);
    }

    /**
     * Turns one protocol buffer into a struct description and dispatches it. An accepted frame
     * triggers a pass over the delayed queue, so a reply that arrived early is handled once the
     * state catches up; a rejected frame is queued. An exception on the new frame is logged, and
     * that frame is neither handled nor queued.
     */
    private void processCommandBuf(ByteBuffer buffer) {
        // Set before parsing so the storage reads multi-byte fields little-endian, matching what
        // send writes.
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        StringBuffer  received = new StringBuffer();
        while (buffer.hasRemaining()) {
            received.append(String.format("%02X ", buffer.get()));
        }
        System.err.println("Received " + received.toString());
        // The hex dump consumed the buffer; rewinding lets getDescription read it from the start.
        buffer.rewind();
        StructDescription descr = storage.getDescription(buffer);
        if (descr != null) {
            try {
                if (processCommand(descr)) {
                    // The lock is held for the whole pass, so no frame is added while indexes
                    // shift during removal.
                    synchronized (delayedRequests) {
                        // A success may advance the state, so later entries are tried against the
                        // new state in the same pass. Example: with queue [A, B], A is accepted
                        // and removed at i=0, i drops to -1 and then returns to 0, so B is tried
                        // next at its new index 0.
                        for (int i = 0; i < delayedRequests.size(); i++) {
                            boolean done;
                            try {
                                done = processCommand(delayedRequests.get(i));
                            } catch (Exception e) {
                                logger.error("Could not process queued command", e);
                                // A failing entry counts as done, so it is dropped instead of
                                // being retried on every later frame.
                                done = true;
                            }
                            if (done) {
                                delayedRequests.remove(i);
                                i--;
                            }
                        }
                    }
                } else {
                    System.out.println("add to req queue ");
                    delayedRequests.add(descr);
                }
            } catch (Exception e) {
                logger.error("Could not process command buffer", e);
            }
        } else {
            StringBuffer  unparsed = new StringBuffer();
            // Rewound again for this dump, because the first dump left the position at the end.
            buffer.rewind();
            while (buffer.hasRemaining()) {
                unparsed.append(String.format("%02X ", buffer.get()));
            }
            System.err.println("Unparsed " + unparsed.toString());
        }
    }

    /**
     * Routes one description to the handler for the current mode and step, and reports whether it
     * was consumed; false makes the caller queue it. States with no case here, such as RESTART,
     * leave it unprocessed. Any exception, including a NumberFormatException from Integer.decode,
     * is rethrown as an OTAUException naming the command.
     */
    protected boolean processCommand(StructDescription description) {
        System.out.println("Receive " + description.getName() + " state: " + getAppState());
        boolean processed = false;
        try {

            printBlock(description.getBlock());

            if (mode == Mode.GET_INFO) {
                processed = processGetInfo(description);
            } else if (mode == Mode.GET_NETWORKS) {
                switch (nwkDiscoveryState) {
                    case NWK_RESET:
                        processed = processNwkPage(description);
                        break;
                    case NWK_PAGE:
                        processed = processNwkDiscovery(description);
                        break;
                    case NWK_DICOVERY:
                        processed = processGetNetworks(description);
                        break;
                };
            } else if (mode == Mode.SERVER) {
                switch (getAppState()) {
                    case SET_PAGE:
                        processed = processSetChannelPage(description);
                        break;
                    case SET_CHANNEL:
                        processed = processSetChannel(description);
                        break;
                    case SET_PANID:
                        processed = processSetPanId(description);
                        break;
                    case SET_PERMIT_DURATION:
                        processed = processSetPermitDuration(description);
                        break;
                    case SET_IEEE_ADDR:
                        processed = processSetIeeeAddr(description);
                        break;
                    case SET_TYPE:
                        processed = processSetType(description);
                        break;
                    case SET_TC_ADDR:
                        processed = processSetTcAddr(description);
                        break;
                    case SET_NETWORK_KEY:
                        processed = processSetNetworkKey(description);
                        break;
                    case SET_LINK_KEY:
                        processed = processSetLinkKey(description);
                        break;
                    case CERIFICATE:
                        processed = processCerificate(description);
                        break;
                    case KE:
                        processed = processKe(description);
                        break;
                    case START:
                        processed = processStart(description);
                        break;
                    case ZCL_START:
                        processed = processStartZcl(description);
                        break;
                    case INIT_END:
                        processed = processInitEnd(description);
                        break;
                    case WAIT_OTAU_REQ:
                        processed = processWaitOtauReq(description);
                        break;
                    case WAIT_OTAU_CONF:
                        processed = processWaitOtauConf(description);
                        break;
                };
            } else if (mode == Mode.PASSIVE_SERVER) {
                // An init request restarts the passive handshake from whatever step it was in, so
                // a device that restarts is answered again.
                if ("OtauServerInitReq".equals(description.getName())) {
                    setPassiveAppState(PassiveAppState.STATUS);
                }
                switch (getPassiveAppState()) {
                    case STATUS:
                        processed = processStatus(description);
                        break;
                    case WAIT_OTAU_REQ:
                        processed = processWaitOtauReq(description);
                        // Moves to the confirm wait only after a ZclCommandInd was handled; other
                        // frames leave it waiting.
                        if (processed)
                            setPassiveAppState(PassiveAppState.WAIT_OTAU_CONF);
                        break;
                      case WAIT_OTAU_CONF:
                        processed = processWaitOtauConf(description);
                        // The passive state follows the active one, so page transfers continue
                        // until the page is done.
                        if (processed && getAppState() == AppState.WAIT_OTAU_REQ)
                            setPassiveAppState(PassiveAppState.WAIT_OTAU_REQ);
                        break;
                };
            }
            return processed;
        } catch (Exception e) {
             throw new OTAUException("Can't process command " + description.getName(), e);
        }
    }

    /**
     * Handles the confirm that a sent command left the device. While a page transfer has bytes
     * left, each confirm releases the next block and the server keeps waiting for confirms;
     * otherwise the loop returns to waiting for requests. Example with pageSize 100 and block size
     * 38: the request sends bytes 0-37, confirm one sends 38-75, confirm two sends 76-99 and
     * clears the page, and confirm three returns to WAIT_OTAU_REQ.
     */
    private boolean processWaitOtauConf(StructDescription description) {
        boolean processed = false;
        if ("ZclCommandConf".equals(description.getName())) {
            if (pageReqCommand != null && pageReqOffset < pageReqPageSize) {
                processNextBlockInPage();
                // Clearing here, right after the last block, makes the next confirm take the else
                // branch.
                if (pageReqOffset >= pageReqPageSize) {
                    pageReqCommand = null;
                    pageReqSession = null;
                }
                setAppState(AppState.WAIT_OTAU_CONF);
            } else {
                setAppState(AppState.WAIT_OTAU_REQ);
            }
            processed = true;
        }
        return processed;
    }

    /**
     * Answers a ZclCommandInd by building a ZclCommandReq addressed back to the sender's endpoint
     * and profile. It looks up the device's session and lets the command-specific method fill in
     * and send the rest. Any indication moves to WAIT_OTAU_CONF, including one whose command id is
     * not listed here, which sends no reply.
     */
    protected boolean processWaitOtauReq(StructDescription description) {
        boolean processed = false;
        if ("ZclCommandInd".equals(description.getName())) {
            SerializableBlock command = (SerializableBlock)storage.getCommand("ZclCommandReq");
            ((Field) ElementUtils.getElement(command, "dstAddrMode")).setValue( ((Field) ElementUtils.getElement(description.getBlock(), "srcAddrMode")).getValue());
            // Address mode 3 keys the session by extended address and any other mode by short
            // address. This same key is passed to processQueryNextImageRequest when a new session
            // is created.
            String address = null;
            if (((FixPointValue) ((Field) ElementUtils.getElement(description.getBlock(), "srcAddrMode")).getValue()).getLongValue() == 3) {
                address = ((Field) ElementUtils.getElement(description.getBlock(), "srcExtAddress")).getValue().toString();
            } else {
                address = ((Field) ElementUtils.getElement(description.getBlock(), "srcShortAddress")).getValue().toString();
            }
            ((Field) ElementUtils.getElement(command, "dstShortAddress")).setValue( ((Field) ElementUtils.getElement(description.getBlock(), "srcShortAddress")).getValue() );
            ((Field) ElementUtils.getElement(command, "dstExtAddress")).setValue( ((Field) ElementUtils.getElement(description.getBlock(), "srcExtAddress")).getValue() );
            ((Field) ElementUtils.getElement(command, "profileId")).setValue( ((Field) ElementUtils.getElement(description.getBlock(), "srcProfileId")).getValue() );
            ((Field) ElementUtils.getElement(command, "endpoint")).setValue( getParameters().getEndPoint() );
            ((Field) ElementUtils.getElement(command, "dstEndpoint")).setValue( ((Field) ElementUtils.getElement(description.getBlock(), "srcEndpointId")).getValue() );
            ((Field) ElementUtils.getElement(command, "clusterId")).setValue( "OTAU_CLUSTER" );
            ((Field) ElementUtils.getElement(command, "defaultResponse")).setValue( DEFAULT_RESPONSE );
            Block commandOptions = (Block) ElementUtils.getElement(command, "commandOptions");
            ((Field) ElementUtils.getElement(commandOptions, "direction")).setValue( "FROM_SERVER_TO_CLIENT" );
            ((Field) ElementUtils.getElement(commandOptions, "generalCommand")).setValue( "SPECIFIC_COMMAND" );
            ((Field) ElementUtils.getElement(commandOptions, "reserved")).setValue( "0" );

            // These rely on the field values printing as decimal or 0x-prefixed text, the forms
            // Integer.decode accepts; any other text throws and aborts this indication.
            int imageType = Integer.decode(((Field) ElementUtils.getElement(description.getBlock(), "imageType")).getValue().toString());
            int manufacturerId = Integer.decode(((Field) ElementUtils.getElement(description.getBlock(), "manufacturerId")).getValue().toString());
            // The result may be null for an unknown device. Only the query-next-image path creates
            // a session; the other paths answer without one.
            OTAUSession data = sessionsContainer.getSession(address, imageType, manufacturerId);

            // The alias text of commandId selects the reply, using exact, case-sensitive matches.
            String commandId = ((FieldWithValueAlias) ElementUtils.getElement(description.getBlock(), "commandId")).getStringValue();
            if ("IMAGE_BLOCK_REQUEST".equals(commandId)) {
                processImageBlockRequest(description, command, data);
            } else if ("IMAGE_PAGE_REQUEST".equals(commandId)) {
                processImagePageRequest(description, command, data);
            } else if ("QUERY_NEXT_IMAGE_REQUEST".equals(commandId)) {
                processQueryNextImageRequest(description, command, address, imageType, manufacturerId, data);
            } else if ("UPGRADE_END_REQUEST".equals(commandId)) {
                processUpgradeEndRequest(description,  command, data);
            }
            setAppState(AppState.WAIT_OTAU_CONF);
            processed = true;
        }
        return  processed;
    }

    /**
     * Replies to UPGRADE_END_REQUEST. On Success with a loaded file, it stores the sender's
     * addressing in the session, answers with the file's versions and upgradeTime 0xFFFFFFFF, and
     * marks the session as waiting so sendUploadEndConfirm can finish it later. Any other status
     * replaces the reply with a default response, reports the error to the session and removes the
     * session.
     */
    protected void processUpgradeEndRequest(StructDescription description,  SerializableBlock command, OTAUSession data) {
        ((Field) ElementUtils.getElement(command, "commandId")).setValue( "UPGRADE_END_RESPONSE" );
        final String status = ((FieldWithValueAlias) ElementUtils.getElement(description.getBlock(), "status")).getStringValue();
        // A Success without a session or file still sends the response, with only commandId set.
        if ("Success".equals(status)) {
            if (data != null && data.getFile() != null) {
                data.setAddrMode(((Field) ElementUtils.getElement(description.getBlock(), "srcAddrMode")).getValue().toString());
                data.setShortAddr(((Field) ElementUtils.getElement(description.getBlock(), "srcShortAddress")).getValue().toString());
                data.setExtAddr(((Field) ElementUtils.getElement(description.getBlock(), "srcExtAddress")).getValue().toString());
                data.setProfileId(((Field) ElementUtils.getElement(description.getBlock(), "srcProfileId")).getValue().toString());
                data.setDstEndPoint(((Field) ElementUtils.getElement(description.getBlock(), "srcEndpointId")).getValue().toString());

                ((Field) ElementUtils.getElement(command, "manufacturerId")).setValue(String.valueOf(data.getFile().getManufacturerId()));
                ((Field) ElementUtils.getElement(command, "imageType")).setValue(String.valueOf(data.getFile().getImageType()));
                ((Field) ElementUtils.getElement(command, "appRelease")).setValue(String.valueOf(data.getFile().getAppRelease()));
                ((Field) ElementUtils.getElement(command, "appBuild")).setValue(String.valueOf(data.getFile().getAppBuild()));
                ((Field) ElementUtils.getElement(command, "stackRelease")).setValue(String.valueOf(data.getFile().getStackRelease()));
                ((Field) ElementUtils.getElement(command, "stackBuild")).setValue(String.valueOf(data.getFile().getStackBuild()));
                ((Field) ElementUtils.getElement(command, "currentTime")).setValue(String.valueOf(0));
                ((Field) ElementUtils.getElement(command, "upgradeTime")).setValue(String.valueOf(0xFFFFFFFFL));

                data.setWaitChange(true);
                data.setProgress(0);
            }
        } else {
            try {
                // The reply is rebuilt from a different template, so the commandId set above is
                // discarded.
                command = (SerializableBlock)storage.getCommand("ZclAttributeReq");
                ((Field) ElementUtils.getElement(command, "dstAddrMode")).setValue( ((Field) ElementUtils.getElement(description.getBlock(), "srcAddrMode")).getValue() );
                ((Field) ElementUtils.getElement(command, "dstShortAddress")).setValue( ((Field) ElementUtils.getElement(description.getBlock(), "srcShortAddress")).getValue() );
                ((Field) ElementUtils.getElement(command, "dstExtAddress")).setValue( ((Field) ElementUtils.getElement(description.getBlock(), "srcExtAddress")).getValue() );
                ((Field) ElementUtils.getElement(command, "profileId")).setValue( ((Field) ElementUtils.getElement(description.getBlock(), "srcProfileId")).getValue() );
                ((Field) ElementUtils.getElement(command, "endpoint")).setValue( getParameters().getEndPoint() );
                ((Field) ElementUtils.getElement(command, "clusterId")).setValue( "0x0019" );
                ((Field) ElementUtils.getElement(command, "defaultResponse")).setValue( DEFAULT_RESPONSE );
                Block commandOptions = (Block) ElementUtils.getElement(command, "commandOptions");
                ((Field) ElementUtils.getElement(commandOptions, "direction")).setValue( "FROM_SERVER_TO_CLIENT" );
                ((Field) ElementUtils.getElement(commandOptions, "generalCommand")).setValue( "GENERAL_COMMAND" );
                ((Field) ElementUtils.getElement(commandOptions, "reserved")).setValue( "0" );
                ((Field) ElementUtils.getElement(command, "commandId")).setValue( "DEFAULT_RESPONSE" );
                ((Field) ElementUtils.getElement(command, "recordsCount")).setValue("1");
                ((BasicArray) ElementUtils.getElement(command, "record")).setCount(1);
                // The count is set first, so the single record exists before it is filled.
                Block block = (Block)((BasicArray) ElementUtils.getElement(command, "record")).getElement(0);
                ((Field) ElementUtils.getElement(block, "reasonCommandId")).setValue("0x06");
                ((Field) ElementUtils.getElement(block, "commandStatus")).setValue("0x00");
                // processError runs on its own thread, so whatever the session does with the error
                // does not hold up the handling of this frame.
                final OTAUSession sess = data;
                new Thread(new Runnable() {
                    public void run() {
                        if (sess != null)
                            sess.processError("UpgradeEndRequest received with status '" + status + "'");
                    }
                }).start();
            } catch (Exception e) {
                logger.error("Could not process upgrade end request", e);
            }

            // The session is removed after the error thread has started; the thread holds its own
            // reference through sess.
            if (data != null) {
                data.setFile(null);
                data.setProgress(0);
                sessionsContainer.removeSession(data);
            }
        }
        // Both branches reach this send, so each upgrade end request gets one reply.
        send(command);
    }

    /**
     * Replies to QUERY_NEXT_IMAGE_REQUEST. An unknown device gets a new session holding the
     * versions it reported, plus a No Image Available reply, which registers it in the container.
     * A known device gets Success with the file's versions and total size once a file is set on
     * its session, and No Image Available otherwise. Progress restarts at 0 in every case.
     */
    protected  void processQueryNextImageRequest(StructDescription description, SerializableBlock command, String address, int imageType, int manufacturerId, OTAUSession data) {
        ((Field) ElementUtils.getElement(command, "commandId")).setValue("QUERY_NEXT_IMAGE_RESPONSE");
        // The reported versions are stored only when a new session is created.
        int appRelease = Integer.decode(((Field) ElementUtils.getElement(description.getBlock(), "appRelease")).getValue().toString());
        int appBuild = Integer.decode(((Field) ElementUtils.getElement(description.getBlock(), "appBuild")).getValue().toString());
        int stackRelease = Integer.decode(((Field) ElementUtils.getElement(description.getBlock(), "stackRelease")).getValue().toString());
        int stackBuild = Integer.decode(((Field) ElementUtils.getElement(description.getBlock(), "stackBuild")).getValue().toString());
        if (data == null) {
            data = new OTAUSession();
            data.setDeviceAddress(address);
            data.setImageType(imageType);
            data.setManufacturerId(manufacturerId);
            data.setAppRelease(appRelease);
            data.setAppBuild(appBuild);
            data.setStackRelease(stackRelease);
            data.setStackBuild(stackBuild);
            sessionsContainer.addSession(data);
            ((Field) ElementUtils.getElement(command, "status")).setValue("No Image Available");
        } else if (data.getFile() != null) {
            ((Field) ElementUtils.getElement(command, "status")).setValue("Success");
            ((Field) ElementUtils.getElement(command, "manufacturerId")).setValue(String.valueOf(data.getFile().getManufacturerId()));
            ((Field) ElementUtils.getElement(command, "imageType")).setValue(String.valueOf(data.getFile().getImageType()));
            ((Field) ElementUtils.getElement(command, "appRelease")).setValue(String.valueOf(data.getFile().getAppRelease()));
            ((Field) ElementUtils.getElement(command, "appBuild")).setValue(String.valueOf(data.getFile().getAppBuild()));
            ((Field) ElementUtils.getElement(command, "stackRelease")).setValue(String.valueOf(data.getFile().getStackRelease()));
            ((Field) ElementUtils.getElement(command, "stackBuild")).setValue(String.valueOf(data.getFile().getStackBuild()));
            ((Field) ElementUtils.getElement(command, "imageSize")).setValue(String.valueOf(data.getFile().getTotalSize()));
        } else {
            System.out.println("no selected file " + data);
            ((Field) ElementUtils.getElement(command, "status")).setValue("No Image Available");
        }
        data.setProgress(0);
        send(command);
    }

    /**
     * Answers IMAGE_BLOCK_REQUEST with one block at the requested offset and asks for an
     * acknowledgement. Example: fileOffset 380 with maxDataSize 64 sends up to 38 bytes starting
     * at offset 380.
     */
    protected void processImageBlockRequest(StructDescription description, SerializableBlock command, OTAUSession data) {
        int fileOffset = Integer.decode(((Field) ElementUtils.getElement(description.getBlock(), "fileOffset")).getValue().toString());
        int maxDataSize = Integer.decode(((Field) ElementUtils.getElement(description.getBlock(), "maxDataSize")).getValue().toString());
        if (maxDataSize > IMAGE_BUFFER_SIZE)
            maxDataSize = IMAGE_BUFFER_SIZE;
        sendImageBlockResponse(command, data, fileOffset, maxDataSize, true);
    }

    /**
     * Starts an IMAGE_PAGE_REQUEST transfer. It stores the page bounds and the reusable response,
     * sends the first block now, and leaves the rest to processWaitOtauConf, one block per
     * confirm.
     */
    protected void processImagePageRequest(StructDescription description, SerializableBlock command, OTAUSession data) {
        // The same command object serves every block in the page; each send overwrites its data
        // fields.
        pageReqCommand = command;
        pageReqSession = data;
        pageReqLastTime = 0;
        pageReqFileOffset = Integer.decode(((Field) ElementUtils.getElement(description.getBlock(), "fileOffset")).getValue().toString());
        pageReqMaxDataSize = Integer.decode(((Field) ElementUtils.getElement(description.getBlock(), "maxDataSize")).getValue().toString());
        pageReqPageSize = Integer.decode(((Field) ElementUtils.getElement(description.getBlock(), "pageSize")).getValue().toString());
        pageReqSpacing= Integer.decode(((Field) ElementUtils.getElement(description.getBlock(), "pageSpacing")).getValue().toString());
        // Clamped like single blocks, because every block passes through dataBuffer.
        if (pageReqMaxDataSize > IMAGE_BUFFER_SIZE)
            pageReqMaxDataSize = IMAGE_BUFFER_SIZE;
        pageReqOffset = 0;
        processNextBlockInPage();
    }

    /**
     * Sends the block at the current page offset, keeping blocks at least pageReqSpacing
     * milliseconds apart from the previous send. With spacing 50 and 20 ms elapsed, it sleeps 30
     * ms. The block size shrinks for the last block so the page is not overrun, and the offset
     * advances by the size requested.
     */
    private void processNextBlockInPage() {
        long dt = System.currentTimeMillis() - pageReqLastTime;
        if (dt < pageReqSpacing) {
            try {
                Thread.sleep(pageReqSpacing - dt);
            } catch (InterruptedException e) {
                // An interrupt only cuts the delay short; the block is still sent.
                e.printStackTrace();
            }
        }
        pageReqLastTime = System.currentTimeMillis();
        // Example: with pageSize 100, offset 76 and block size 38, only 24 bytes remain, so this
        // block and the stored size both become 24.
        if (pageReqMaxDataSize > pageReqPageSize - pageReqOffset)
            pageReqMaxDataSize = pageReqPageSize - pageReqOffset;
        sendImageBlockResponse(pageReqCommand, pageReqSession, pageReqFileOffset + pageReqOffset, pageReqMaxDataSize, false);
        pageReqOffset += pageReqMaxDataSize;
    }

    /**
     * Fills in and sends an IMAGE_BLOCK_RESPONSE. With a session and file, it reports progress as
     * the offset's share of the file, copies the file's versions, and reads up to maxDataSize
     * bytes into dataBuffer, writing them as hex values. Without a session or file, it sends
     * status Abort.
     */
    protected void sendImageBlockResponse(SerializableBlock command, OTAUSession data, int fileOffset, int maxDataSize, boolean ackRequest) {
        ((Field) ElementUtils.getElement(command, "commandId")).setValue("IMAGE_BLOCK_RESPONSE");
        if (data != null && data.getFile() != null) {
            // Integer percentage: offset 500 of a 2000-byte file gives 25.
            data.setProgress(fileOffset * 100 / data.getFile().getTotalSize());
            ((Field) ElementUtils.getElement(command, "status")).setValue("Success");
            ((Field) ElementUtils.getElement(command, "manufacturerId")).setValue(String.valueOf(data.getFile().getManufacturerId()));
            ((Field) ElementUtils.getElement(command, "imageType")).setValue(String.valueOf(data.getFile().getImageType()));
            ((Field) ElementUtils.getElement(command, "appRelease")).setValue(String.valueOf(data.getFile().getAppRelease()));
            ((Field) ElementUtils.getElement(command, "appBuild")).setValue(String.valueOf(data.getFile().getAppBuild()));
            ((Field) ElementUtils.getElement(command, "stackRelease")).setValue(String.valueOf(data.getFile().getStackRelease()));
            ((Field) ElementUtils.getElement(command, "stackBuild")).setValue(String.valueOf(data.getFile().getStackBuild()));
            Block commandOptions = (Block) ElementUtils.getElement(command, "commandOptions");
            String ackRequestValue;
            // Single-block replies request an acknowledgement; page blocks do not, because the
            // next page block is triggered by ZclCommandConf.
            if (ackRequest)
                ackRequestValue = "ACK_REQUESTED";
            else
                ackRequestValue = "NO_ACK_REQUESTED";
            ((Field) ElementUtils.getElement(commandOptions, "ackRequest")).setValue(ackRequestValue);

            int dataSize = 0;
            try {
                // The count returned by getBlock, not maxDataSize, sizes the imageData array and
                // the dataSize field.
                dataSize = data.getFile().getBlock(dataBuffer, fileOffset, maxDataSize);
                ((BasicArray) ElementUtils.getElement(command, "imageData")).setCount(dataSize);
                // %02X on a byte prints its unsigned value, so a byte of -1 is written as 0xFF.
                for (int i = 0; i < dataSize; i++)
                    ((Field) ((BasicArray) ElementUtils.getElement(command, "imageData")).getElement(i)).setValue(String.format("0x%02X", dataBuffer[i]));
            } catch (IOException e) {
                // A read failure is logged and the response still goes out, with dataSize 0.
                logger.error("Could not process image block request", e);
            }

            ((Field) ElementUtils.getElement(command, "fileOffset")).setValue(String.valueOf(fileOffset));
            ((Field) ElementUtils.getElement(command, "dataSize")).setValue(String.valueOf(dataSize));

        } else {
            if (data != null)
                data.setProgress(0);
            ((Field) ElementUtils.getElement(command, "status")).setValue("Abort");
        }
        send(command);
    }

    /**
     * Last setup step: a successful ZclStartConf opens the upload loop. A failed one is consumed
     * but leaves the state at INIT_END, so setup stops there.
     */
    protected boolean processInitEnd(StructDescription description) {
        boolean processed = false;
        if ("ZclStartConf".equals(description.getName())) {
            if ("Success".equals(((FieldWithValueAlias)ElementUtils.getElement(description.getBlock(), "status")).getStringValue())) {
                setAppState(AppState.WAIT_OTAU_REQ);
            }
            processed = true;
        }
        return processed;
    }

    /**
     * Answers ZdoStartConf. On success it registers the server endpoint with one input cluster,
     * adds one output cluster only for CERTICOM, and moves to INIT_END. On failure it resends
     * ZdoStartReq and stays in ZCL_START with the status in the message, so the start is retried
     * as long as the device keeps failing.
     */
    protected boolean processStartZcl(StructDescription description) {
        boolean processed = false;
        if ("ZdoStartConf".equals(description.getName())) {
            if ("Success".equals(((FieldWithValueAlias)ElementUtils.getElement(description.getBlock(), "status")).getStringValue())) {
                SerializableBlock command = (SerializableBlock)storage.getCommand("ZclStartReq");
                ((Field) ElementUtils.getElement(command, "endpoint")).setValue(getParameters().getEndPoint());
                ((Field) ElementUtils.getElement(command, "appDeviceId")).setValue(getParameters().getDeviceId());
                ((Field) ElementUtils.getElement(command, "appProfileId")).setValue(getParameters().getProfileId());
                ((Field) ElementUtils.getElement(command, "inClustersCount")).setValue("1");
                ((BasicArray) ElementUtils.getElement(command, "inClusterIds")).fromString("0x0019");
                if (security == Security.CERTICOM) {
                    ((Field) ElementUtils.getElement(command, "outClustersCount")).setValue("1");
                    ((BasicArray) ElementUtils.getElement(command, "outClusterIds")).fromString("0x0800");
                } else {
                    ((Field) ElementUtils.getElement(command, "outClustersCount")).setValue("0");
                }
                // INIT_END is set before the send, so the ZclStartConf reply is read by
                // processInitEnd.
                setAppState(AppState.INIT_END);
                send(command);
            } else {
                SerializableBlock command = (SerializableBlock)storage.getCommand("ZdoStartReq");
                setAppState(AppState.ZCL_START, "Can't start: " +
                    ((FieldWithValueAlias)ElementUtils.getElement(description.getBlock(), "status")).getStringValue());
                send(command);
            }
            processed = true;
        }
        return processed;
    }

    /**
     * Accepts the reply to whichever command was sent just before START. That is ZseSetConf after
     * the link key (STDLINK) or key establishment (CERTICOM), SysSetDeviceTypeConf when security
     * is NONE, and SysSetConf after the network key for STANDARD. SysUnsupCommand is accepted in
     * every case, so a device lacking the last command still starts.
     */
    protected boolean processStart(StructDescription description) {
        boolean processed = false;
        if (("ZseSetConf".equals(description.getName()) && isEnabledHiSec()) ||
            ("SysSetDeviceTypeConf".equals(description.getName()) && !isEnabledHiSec()) ||
            ("SysSetConf".equals(description.getName()) && security == Security.STANDARD) ||
            "SysUnsupCommand".equals(description.getName()) ) {
            SerializableBlock command = (SerializableBlock)storage.getCommand("ZdoStartReq");
            setAppState(AppState.ZCL_START);
            send(command);
            processed = true;
        }
        return processed;
    }

    /**
     * Key establishment step, reached only with CERTICOM. It sends ZseSetReq attribute 0x03
     * carrying the server endpoint, then moves to START.
     */
    protected boolean processKe(StructDescription description) {
        boolean processed = false;
        if ("ZseSetConf".equals(description.getName()) ||
            "SysUnsupCommand".equals(description.getName()) ) {
            SerializableBlock command = (SerializableBlock)storage.getCommand("ZseSetReq");
            ((Field) ElementUtils.getElement(command, "attrId")).setValue("0x03");
            Block attrValue = (Block) ElementUtils.getElement(command, "attrValue");
            ((Field) ElementUtils.getElement(attrValue, "endpoint")).setValue( getParameters().getEndPoint());
            setAppState(AppState.START);
            send(command);
            processed = true;
        }
        return processed;
    }

    /**
     * Reached only with CERTICOM, after the link key. It writes the public key, private key and
     * certificate from the parameters through ZseSetReq attribute 0x00, then moves to KE.
     */
    protected boolean processCerificate(StructDescription description) {
        boolean processed = false;
        if ("ZseSetConf".equals(description.getName()) ||
            "SysUnsupCommand".equals(description.getName()) ) {
            SerializableBlock command = (SerializableBlock)storage.getCommand("ZseSetReq");
            ((Field) ElementUtils.getElement(command, "attrId")).setValue("0x00");
            Block attrValue = (Block) ElementUtils.getElement(command, "attrValue");
            ((BasicArray) ElementUtils.getElement(attrValue, "publicKey")).fromString(getParameters().getPublicKey());
            ((BasicArray) ElementUtils.getElement(attrValue, "privateKey")).fromString(getParameters().getPrivateKey());
            ((BasicArray) ElementUtils.getElement(attrValue, "certificate")).fromString(getParameters().getCertificate());
            setAppState(AppState.KE);
            send(command);
            processed = true;
        }
        return processed;
    }

    /**
     * Writes the trust center address and link key through ZseSetReq attribute 0x01. The
     * SysSetConf accepted here answers the earlier trust center address write; the next reply is
     * ZseSetConf, which the CERIFICATE or START step expects.
     */
    protected boolean processSetLinkKey(StructDescription description) {
        boolean processed = false;
        if ("SysSetConf".equals(description.getName()) ||
            "SysUnsupCommand".equals(description.getName()) ) {
            SerializableBlock command = (SerializableBlock)storage.getCommand("ZseSetReq");
            ((Field) ElementUtils.getElement(command, "attrId")).setValue("0x01");
            Block attrValue = (Block) ElementUtils.getElement(command, "attrValue");
            ((Field) ElementUtils.getElement(attrValue, "extAddr")).setValue(getParameters().getTcAddr());
            ((BasicArray) ElementUtils.getElement(attrValue, "linkKey")).fromString(getParameters().getLinkKey());

            if (security == Security.CERTICOM) {
                setAppState(AppState.CERIFICATE);
            } else {
                setAppState(AppState.START);
            }
            send(command);
            processed = true;
        }
        return processed;
    }

    /**
     * STANDARD only: writes the network key into the NWK security material, then moves to START,
     * where the resulting SysSetConf is accepted.
     */
    protected boolean processSetNetworkKey(StructDescription description) {
        boolean processed = false;
        if ("SysSetConf".equals(description.getName()) ||
            "SysUnsupCommand".equals(description.getName()) ) {
            SerializableBlock command = (SerializableBlock)storage.getCommand("SysSetReq");
            ((Field) ElementUtils.getElement(command, "attrId")).setValue("NWK NIB security material");
            Block attrValue = (Block) ElementUtils.getElement(command, "attrValue");
            ((BasicArray) ElementUtils.getElement(attrValue, "nwkKey")).fromString(getParameters().getNetworkKey());
            setAppState(AppState.START);
            send(command);
            processed = true;
        }
        return processed;
    }

    /**
     * Expects SysSetDeviceTypeConf because SET_TYPE sent SysSetDeviceTypeReq. With NONE,
     * processSetType skips this state.
     */
    protected boolean processSetTcAddr(StructDescription description) {
        boolean processed = false;
        if ("SysSetDeviceTypeConf".equals(description.getName())) {
            SerializableBlock command = (SerializableBlock)storage.getCommand("SysSetReq");
            ((Field) ElementUtils.getElement(command, "attrId")).setValue("APS Trust Center address");
            ((Field) ElementUtils.getElement(command, "attrValue")).setValue(getParameters().getTcAddr());
            if (isEnabledHiSec()) {
                setAppState(AppState.SET_LINK_KEY);
            } else if (security == Security.STANDARD) {
                setAppState(AppState.SET_NETWORK_KEY);
            }
            send(command);
            processed = true;
        }
        return processed;
    }

    /**
     * Sends the device type. NONE skips the trust center and key steps and goes straight to START,
     * where SysSetDeviceTypeConf is accepted.
     */
    protected boolean processSetType(StructDescription description) {
        boolean processed = false;
        if ("SysSetConf".equals(description.getName())) {
            SerializableBlock command = (SerializableBlock)storage.getCommand("SysSetDeviceTypeReq");
            ((Field) ElementUtils.getElement(command, "devType")).setValue( getParameters().getDeviceType() );
            if (isEnabledHiSec() || security == Security.STANDARD) {
                setAppState(AppState.SET_TC_ADDR);
            } else {
                setAppState(AppState.START);
            }
            send(command);
            processed = true;
        }
        return processed;
    }

    /**
     * Writes the extended address from the parameters, then moves to SET_TYPE.
     */
    protected boolean processSetIeeeAddr(StructDescription description) {
        boolean processed = false;
        if ("SysSetConf".equals(description.getName())) {
            SerializableBlock command = (SerializableBlock)storage.getCommand("SysSetReq");
            ((Field) ElementUtils.getElement(command, "attrId")).setValue("Extended address");
            ((Field) ElementUtils.getElement(command, "attrValue")).setValue(getParameters().getIeeeAddr());
            setAppState(AppState.SET_TYPE);
            send(command);
            processed = true;
        }
        return processed;
    }

    /**
     * Writes permit join duration 0xFF, then moves to SET_IEEE_ADDR.
     */
    protected boolean processSetPermitDuration(StructDescription description) {
        boolean processed = false;
        if ("SysSetConf".equals(description.getName())) {
            SerializableBlock command = (SerializableBlock)storage.getCommand("SysSetReq");
            ((Field) ElementUtils.getElement(command, "attrId")).setValue("Permit join duration");
            ((Field) ElementUtils.getElement(command, "attrValue")).setValue("0xFF");
            setAppState(AppState.SET_IEEE_ADDR);
            send(command);
            processed = true;
        }
        return processed;
    }

    /**
     * Writes the extended PAN ID from the parameters, then moves to SET_PERMIT_DURATION.
     */
    protected boolean processSetPanId(StructDescription description) {
        boolean processed = false;
        if ("SysSetConf".equals(description.getName())) {
            SerializableBlock command = (SerializableBlock)storage.getCommand("SysSetReq");
            ((Field) ElementUtils.getElement(command, "attrId")).setValue("APS extended PAN ID");
            ((Field) ElementUtils.getElement(command, "attrValue")).setValue(getParameters().getExtPanId());
            setAppState(AppState.SET_PERMIT_DURATION);
            send(command);
            processed = true;
        }
        return processed;
    }

    /**
     * Writes the channel mask from the parameters, then moves to SET_PANID.
     */
    protected boolean processSetChannel(StructDescription description) {
        boolean processed = false;
        if ("SysSetConf".equals(description.getName())) {
            SerializableBlock command = (SerializableBlock)storage.getCommand("SysSetReq");
            ((Field) ElementUtils.getElement(command, "attrId")).setValue("APS channel mask");
            ((Field) ElementUtils.getElement(command, "attrValue")).setValue(getParameters().getChannelMask());
            setAppState(AppState.SET_PANID);
            send(command);
            processed = true;
        }
        return processed;
    }

    /**
     * First setup step: after the reset confirm, it writes the channel page from the parameters,
     * then moves to SET_CHANNEL.
     */
    protected boolean processSetChannelPage(StructDescription description) {
        boolean processed = false;
        if ("SysResetConf".equals(description.getName())) {
            SerializableBlock command = (SerializableBlock)storage.getCommand("SysSetReq");
            ((Field) ElementUtils.getElement(command, "attrId")).setValue("APS channel page");
            ((Field) ElementUtils.getElement(command, "attrValue")).setValue(getParameters().getChannelPage());
            setAppState(AppState.SET_CHANNEL);
            send(command);
            processed = true;
        }
        return processed;
    }

    /**
     * Scan step one: after NwkResetConf, it writes the channel page, the same write the server
     * setup starts with.
     */
    protected boolean processNwkPage(StructDescription description) {
        boolean processed = false;
        if ("NwkResetConf".equals(description.getName())) {
            SerializableBlock command = (SerializableBlock)storage.getCommand("SysSetReq");
            ((Field) ElementUtils.getElement(command, "attrId")).setValue("APS channel page");
            ((Field) ElementUtils.getElement(command, "attrValue")).setValue(getParameters().getChannelPage());
            setNwkDiscoveryState(NwkDiscoveryState.NWK_PAGE);
            send(command);
            processed = true;
        }
        return processed;
    }

    /**
     * Scan step two: once the page write succeeds, it asks for discovery over the parameters' scan
     * mask with duration 0x03. A failed write is consumed without a new request, and the state
     * stays at NWK_PAGE.
     */
    protected boolean processNwkDiscovery(StructDescription description) {
        boolean processed = false;
        if ("SysSetConf".equals(description.getName())) {
            if (((FieldWithValueAlias) ElementUtils.getElement(description.getBlock(), "status")).getStringValue().equals("Success")) {
                SerializableBlock command = (SerializableBlock) storage.getCommand("NwkDiscoveryReq");
                ((Field) ElementUtils.getElement(command, "duration")).setValue("0x03");
                ((Field) ElementUtils.getElement(command, "channels")).setValue(getParameters().getScanChannelMask());
                send(command);
                setNwkDiscoveryState(NwkDiscoveryState.NWK_DICOVERY);
            }
            processed = true;
        }
        return processed;
    }


    /**
     * Scan step three: rebuilds the network list from the confirm, reading the extended PAN ID and
     * logical channel of each entry. The semaphore is released even on failure, so refreshNetworks
     * returns with an empty list instead of timing out.
     */
    protected boolean processGetNetworks(StructDescription description) {
        boolean processed = false;
        // The list is cleared only when a discovery confirm arrives.
        if ("NwkDiscoveryConf".equals(description.getName())) {
            networkList.clear();
            if (((FieldWithValueAlias) ElementUtils.getElement(description.getBlock(), "status")).getStringValue().equals("Success")) {
                // Only the first networkCount entries of nwkDescr are read.
                int count =  (int)((FixPointValue)((Field) ElementUtils.getElement(description.getBlock(), "networkCount")).getValue()).getLongValue();
                for (int i = 0; i < count; i++) {
                    Block block = (Block)((Array)ElementUtils.getElement(description.getBlock(), "nwkDescr")).getElement(i);
                    NetworkDescription nwkDescription = new NetworkDescription(((Field) ElementUtils.getElement(block, "extendedPANId")).getValue().toString(),
                        ((Field) ElementUtils.getElement(block, "logicalChannel")).getValue().toString());
                    networkList.add(nwkDescription);
                }
            }
            processed = true;
            networksSemaphore.release();
        }
        return processed;
    }

    /**
     * Decodes the Used Features reply. The low nibble selects the security level, and values above
     * 3 fall back to NONE. A high nibble of 0x4 turns on channel pages and narrows the valid mask
     * to 0x000000FF. Example: 0x42 gives STDLINK with channel pages, and 0x01 gives STANDARD with
     * the default mask. A failed status keeps the old settings but still releases refreshInfo.
     */
    protected boolean processGetInfo(StructDescription description) {
        boolean processed = false;
        if ("SysGetConf".equals(description.getName())) {
            if (((FieldWithValueAlias) ElementUtils.getElement(description.getBlock(), "status")).getStringValue().equals("Success")) {
                int val =  (int)((FixPointValue)((Field) ElementUtils.getElement(description.getBlock(), "attrValue")).getValue()).getLongValue();
                switch (val & 0x0F) {
                    case 0: security = Security.NONE; break;
                    case 1: security = Security.STANDARD; break;
                    case 2: security = Security.STDLINK; break;
                    case 3: security = Security.CERTICOM; break;
                    default:
                        security = Security.NONE;
                }
                if ((val & 0xF0) == 0x40) {
                    enableChannelPage = true;
                    validChannelMask = 0x000000FF;
                } else {
                    enableChannelPage = false;
                    validChannelMask = 0x07FFF800;
                }
            }
            infoSemaphore.release();
            processed = true;
        }
        return processed;
    }

    /**
     * Passive handshake: answers OtauServerInitReq with OtauServerInitConf and starts waiting for
     * requests.
     */
    protected boolean processStatus(StructDescription description) {
        boolean processed = false;
        if ("OtauServerInitReq".equals(description.getName())) {
            SerializableBlock command = (SerializableBlock)storage.getCommand("OtauServerInitConf");
            send(command);
            setPassiveAppState(PassiveAppState.WAIT_OTAU_REQ);
            processed = true;
        }
        return processed;
    }


    public String getMessage() {
        return message;
    }

    /**
     * Prints every field of a struct to standard output, adding the alias text when a field has
     * one. It is used for both received and sent blocks.
     */
    private  void printBlock(Block struct) {
        if (struct != null) {
          ElementUtils.collectFields(struct, new ElementUtils.FieldCollector() {
            public void putField(String fieldName, Field field) {
                if (field instanceof FieldWithValueAlias && ((FieldWithValueAlias)field).getStringValue() != null)
                    System.out.println("  " + fieldName+ " " + field.getValue() + " (" + ((FieldWithValueAlias)field).getStringValue() +")");
                else
                    System.out.println("  " + fieldName + " " + field.getValue());
          }        }, "");
        }
    }

    public OTAUParameters getParameters() {
        return parameters;
    }

    public void setParameters(OTAUParameters parameters) {
        this.parameters = parameters;
    }

    /**
     * Serializes the command into a buffer sized by command.size(), little-endian to match
     * parsing. It rewinds the buffer so the protocol reads from the start, then sends it over the
     * connection's underlying connection. A null template from the storage throws OTAUException
     * here.
     */
    protected void send(SerializableBlock command) {
        if (command == null) {
            throw new OTAUException("Can't init command");
        }
        System.out.println("Send");
        printBlock(command);

        ByteBuffer bb = ByteBuffer.allocate(command.size());
        bb.order(ByteOrder.LITTLE_ENDIAN);
        command.writeToByteBuffer(bb);
        bb.rewind();

        protocol.sendBuffer(monitoringConnection.getConnection(), bb);
    }

    /**
     * Raw bytes from the connection go to the protocol, which calls parsedListener for each buffer
     * it extracts.
     */
    public void processData(ByteBuffer buf) {
        protocol.processData(buf);
    }

    /**
     * Clears the message on every ordinary step change.
     */
    protected void setAppState(AppState appState) {
        setAppState(appState, "");
    }

    /**
     * Stores the message and state, then tells the monitor if one is set. Handlers call this
     * before sending, so the monitor sees the step the server is about to wait in.
     */
    private void setAppState(AppState appState, String message) {
        this.message = message;
        this.appState = appState;
        if (monitor != null) {
            monitor.stateChanged(this, appState, message);
        }
    }

    protected AppState getAppState() {
        return appState;
    }

    protected PassiveAppState getPassiveAppState() {
        return passiveAppState;
    }

    protected void setPassiveAppState(PassiveAppState appState) {
        setPassiveAppState(appState, "");
    }

    /**
     * Shares the message field and the monitor with the active setter, using the monitor's
     * stateChanged variant for passive states.
     */
    private void setPassiveAppState(PassiveAppState appState, String message) {
        this.message = message;
        this.passiveAppState = appState;
        if (monitor != null) {
            monitor.stateChanged(this, appState, message);
        }
    }

    public NwkDiscoveryState getNwkDiscoveryState() {
        return nwkDiscoveryState;
    }

    /**
     * Public so callers can read or reset the scan step; refreshNetworks also resets it itself.
     */
    public void setNwkDiscoveryState(NwkDiscoveryState nwkDiscoveryState) {
        this.nwkDiscoveryState = nwkDiscoveryState;
    }
}

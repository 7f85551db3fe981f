/*
 * Runs an unattended over-the-air upload driven by command-line parameters, active only when
 * --automode is normal or passive, which are handled the same way here. The constructor may start
 * a timer that ends the process with code 102 if the target client never appears. As a container
 * listener, it waits for a session whose device address matches --otauclient, stops that timer,
 * prepares the --img file and attaches it to the session while listening to it. As a session
 * listener, once that session waits for change with a file set, it confirms the upload end to the
 * server, marks the session for removal and exits with 0.
 */
package com.calrotec.wsnlibrary.service.bootloader.otau.ui;

import com.calrotec.wsnlibrary.RunInfo;
import com.calrotec.wsnlibrary.service.bootloader.otau.OTAUFile;
import com.calrotec.wsnlibrary.service.bootloader.otau.OTAUServer;
import com.calrotec.wsnlibrary.service.bootloader.otau.OTAUSession;
import com.calrotec.wsnlibrary.service.bootloader.otau.OTAUSessionContainer;
import com.calrotec.wsnlibrary.syslogger.SysLogger;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class OTAUAutoModeController implements OTAUSessionContainer.SessionsContainerChangeListaner, OTAUSession.SessionChangeListaner{

    private SysLogger logger = SysLogger.getLogger(getClass());
    
    /**
     * Value compared case-insensitively against AUTOMODE_NORMAL and AUTOMODE_PASSIVE.
     */
    public static final String PARAM_AUTOMODE               = "--automode";
    
    /**
     * Device address matched case-insensitively against the address of each added session.
     */
    public static final String PARAM_OTAUCLIENT             = "--otauclient";
    
    /**
     * Path of the image handed to FirmwareFile for preparation.
     */
    public static final String PARAM_IMG                    = "--img";
    
    public static final String PARAM_COMMON_TIMEOUT_MS      = "--commonTimeoutMs";
    
    /**
     * Delay in milliseconds, read with Long.decode, so both decimal and "0x" hex are accepted.
     */
    public static final String PARAM_CLIENT_WAITING_TIMEOUT_MS = "--clientWaitingTimeoutMs";
    
    public static final String AUTOMODE_NORMAL    = "normal";
    public static final String AUTOMODE_PASSIVE    = "passive";
    
    /**
     * Status codes passed to System.exit, so a calling script can tell apart why the run ended.
     */
    public static final int ERROR_COMMON_TIMEOUT_MS_EXPIRED = 101;
    public static final int ERROR_CLIENT_WAITING_TIMEOUT_MS_EXPIRED = 102;
    public static final int ERROR_INCORRECT_COMMAND_LINE_PARAMETERS = 103;
    public static final int ERROR_IMG_FILE_HANDLING_PROBLEM = 104;
    
    private OTAUServer server;
    /**
     * Null unless a client waiting timeout was given in auto mode.
     */
    private Timer waitingForOTAUClientTimer;
   
    public OTAUAutoModeController(OTAUServer server) {
        
        this.server = server;

        
        if(isActivated()) {
        
            String clientWaitingTimeoutMsStr = RunInfo.get().getParamValue(PARAM_CLIENT_WAITING_TIMEOUT_MS);
            if(clientWaitingTimeoutMsStr != null) {

                try {

                    // "30000" exits after 30 s and "0x7530" means the same; non-numeric text or a
                    // negative delay throws, is caught below and exits with code 103.
                    Long clientWaitingTimeoutMs = Long.decode(clientWaitingTimeoutMsStr);

                    waitingForOTAUClientTimer = new Timer();
                    waitingForOTAUClientTimer.schedule(new TimerTask() {

                        @Override
                        public void run() {
                            logger.info("Exit info: Waiting for required OTAU client timeout is expired.");
                            System.exit(ERROR_CLIENT_WAITING_TIMEOUT_MS_EXPIRED);
                        }
                    }, clientWaitingTimeoutMs);

                } catch(Exception ex) {
                    logger.error("Exit info: Command line parameter \""+PARAM_CLIENT_WAITING_TIMEOUT_MS+"\" contains incorrect value.", ex);
                    System.exit(ERROR_INCORRECT_COMMAND_LINE_PARAMETERS);
                }


            }  else {
                // Without this parameter no timer is started, and only a warning is logged.
                String warningStr = "Command line parameter \""+PARAM_CLIENT_WAITING_TIMEOUT_MS+"\" is not defined.";
                logger.warn(warningStr);
            }
        }

    }

    public boolean isActivated() {
        
        // A missing parameter gives null, and equalsIgnoreCase(null) is false, so auto mode is
        // off.
        String autoMode = RunInfo.get().getParamValue(PARAM_AUTOMODE);
        
        if(AUTOMODE_NORMAL.equalsIgnoreCase(autoMode) || AUTOMODE_PASSIVE.equalsIgnoreCase(autoMode)) {
            
            return true;
            
        } else {
            
            return false;
        }
        
    }
    
    public void containerChanged(OTAUSessionContainer.SessionsContainerChangeEvent event) {
        
        // isActivated rereads the parameter on each event, and outside auto mode both listeners
        // ignore every event.
        if(!isActivated()) {
            return;
        }

        if( event.getState() ==  OTAUSessionContainer.State.ADDED) {

            String otauClient = RunInfo.get().getParamValue(PARAM_OTAUCLIENT);

            String addedDeviceAddress = event.getSession().getDeviceAddress();
            if(otauClient.equalsIgnoreCase(addedDeviceAddress)) {

                // The timer only exists when a client waiting timeout was given
                if(waitingForOTAUClientTimer != null) {
                    waitingForOTAUClientTimer.cancel();
                }

                String imgFile = RunInfo.get().getParamValue(PARAM_IMG);

                FirmwareFile fwFile = new FirmwareFile(new File(imgFile));

                try {
                    // If preparation returns false, the session gets no file and no listener, and
                    // the process keeps running.
                    if(fwFile.prepareForUpload()) {

                        OTAUFile otauFile = fwFile.getOtauFile();

                        // The controller listens to this session only, so sessionChanged hears
                        // only from the matched client.
                        event.getSession().addSessionListener(this);
                        event.getSession().setFile(otauFile);

                    }
                } catch (Exception ex) {
                    logger.error("Exit info: Some error occurs during image file handling.", ex);
                    System.exit(ERROR_IMG_FILE_HANDLING_PROBLEM);
                }
            }

        }
    }

    public void sessionChanged(OTAUSession.SessionChangeEvent event) {
        
        if(!isActivated()) {
            return;
        }
        
        // Both conditions must hold: the session must wait for change and already carry the image
        // set in containerChanged.
        if(event.getSource().isWaitChange() && event.getSource().getFile() != null) {

            // Confirms the end to the device first, then flags the session for removal, and only
            // then ends the process with status 0.
            server.sendUploadEndConfirm(event.getSource());
            event.getSource().setRemove(true);
            
            logger.info("Exit info: OTAU upload is done.");
            System.exit(0);
        }
                    
    }

}

package com.calrotec.wsnlibrary.service.bootloader.otau;

import java.util.LinkedList;

/** OTAUSession container store all parameters of device and state of session */
public class OTAUSession implements Comparable<OTAUSession> {
		
	/** Session listener interface */
	public interface SessionChangeListaner {
		public void sessionChanged(SessionChangeEvent  ev);
	}
	
	/** Session change event */
	public class SessionChangeEvent {

		private OTAUSession source;
		private String errorMessage = null;
		
		public SessionChangeEvent(OTAUSession source) {
			this.source = source;
		}
		
		/**
		 * errorMessage stays null for plain change events, so a listener can tell errors apart by
		 * checking it for null.
		 */
		public SessionChangeEvent(OTAUSession source, String errorMessage) {
			this(source);
			this.errorMessage = errorMessage;
		}

		public OTAUSession getSource() {
			return source;
		}

		public void setSource(OTAUSession source) {
			this.source = source;
		}
		
		public String getErrorMessage() {
			return errorMessage;
		}
	}
	
	// Device address
	protected String deviceAddress;
	// Device/Image parameters 
	protected int manufacturerId;
	protected int imageType;
	protected int appRelease;
	protected int appBuild;
	protected int stackRelease;
	protected int stackBuild;	
	// Address of device 
	protected String addrMode;
	protected String shortAddr;
	protected String extAddr;
	protected String profileId;
	protected String dstEndpoint;
	// True - waiting update, false otherwise
	protected boolean  waitChange = false;
	// True - remove if device no answer
	private boolean remove = true;
	
	public boolean isWaitChange() {
		return waitChange;
	}

	/**
	 * Every call fires a change event, even when the value is the same.
	 */
	public void setWaitChange(boolean waitChange) {
		this.waitChange = waitChange;
		notifyChanged();
	}

	public String getDstEndPoint() {
		return dstEndpoint;
	}

	public void setDstEndPoint(String dstEndpoint) {
		this.dstEndpoint = dstEndpoint;
	}

	public String getAddrMode() {
		return addrMode;
	}

	public void setAddrMode(String addrMode) {
		this.addrMode = addrMode;
	}

	public String getShortAddr() {
		return shortAddr;
	}

	public void setShortAddr(String shortAddr) {
		this.shortAddr = shortAddr;
	}

	public String getExtAddr() {
		return extAddr;
	}

	public void setExtAddr(String extAddr) {
		this.extAddr = extAddr;
	}

	public String getProfileId() {
		return profileId;
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}

	private OTAUFile file = null;
	private int progress = 0;
	private long refreshTime = 0;

	private LinkedList<SessionChangeListaner> listeners = null;
	
	/**
	 * The lazy creation of the list is outside any lock, so two threads adding the first listener
	 * at once can each create a list and one registration is lost.
	 */
	public void addSessionListener(SessionChangeListaner listener)  {
		if(listeners == null) {
			listeners = new LinkedList<OTAUSession.SessionChangeListaner>();
		}
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void removeSessionListener(SessionChangeListaner listener) {
		if(listeners != null) {
			synchronized (listeners) {
				listeners.remove(listener);				
			}
		}
	}
	
	public void processError(String error) {
		notifyError(error);
	}
	
	/** Get file version as concatenation of the four components */
	public String getFileVersion() {
		// Example: app 1.2 and stack 3.4 give "1 2 3 4".
		return getAppRelease() + " " + getAppBuild() + " " + getStackRelease() + " " + getStackBuild();
	}
	
	/**
	 * @return the deviceAddress
	 */
	public String getDeviceAddress() {
		return deviceAddress;
	}

	/**
	 * @param deviceAddress the deviceAddress to set
	 */
	public void setDeviceAddress(String deviceAddress) {
		this.deviceAddress = deviceAddress;
	}

	/**
	 * @return the refreshTime
	 */
	public long getRefreshTime() {
		return refreshTime;
	}

	/**
	 * @param refreshTime the refreshTime to set
	 */
	public void setRefreshTime(long refreshTime) {
		this.refreshTime = refreshTime;
	}

	/**
	 * @return true if otau in progress
	 */	
	public boolean isUpdateInProgress() {
		// An update counts as in progress exactly while a file is attached. Set the file to null
		// to end the update.
		return getFile() != null;
	}
	
	/**
	 * @return the manufacturerId
	 */
	public int getManufacturerId() {
		return manufacturerId;
	}

	/**
	 * @param manufacturerId the manufacturerId to set
	 */
	public void setManufacturerId(int manufacturerId) {
		this.manufacturerId = manufacturerId;
	}

	/**
	 * @return the imageType
	 */
	public int getImageType() {
		return imageType;
	}

	/**
	 * @param imageType the imageType to set
	 */
	public void setImageType(int imageType) {
		this.imageType = imageType;
	}

	/**
	 * @return the appRelease
	 */
	public int getAppRelease() {
		return appRelease;
	}

	/**
	 * @param appRelease the appRelease to set
	 */
	public void setAppRelease(int appRelease) {
		this.appRelease = appRelease;
	}

	/**
	 * @return the appBuild
	 */
	public int getAppBuild() {
		return appBuild;
	}

	/**
	 * @param appBuild the appBuild to set
	 */
	public void setAppBuild(int appBuild) {
		this.appBuild = appBuild;
	}

	/**
	 * @return the stackRelease
	 */
	public int getStackRelease() {
		return stackRelease;
	}

	/**
	 * @param stackRelease the stackRelease to set
	 */
	public void setStackRelease(int stackRelease) {
		this.stackRelease = stackRelease;
	}

	/**
	 * @return the stackBuild
	 */
	public int getStackBuild() {
		return stackBuild;
	}

	/**
	 * @param stackBuild the stackBuild to set
	 */
	public void setStackBuild(int stackBuild) {
		this.stackBuild = stackBuild;
	}

	/**
	 * @return the file
	 */
	public OTAUFile getFile() {
		return file;
	}

	/**
	 * @param file the file to set
	 */
	public void setFile(OTAUFile file) {
		this.file = file;
		notifyChanged();
	}

	/**
	 * @return the progress
	 */
	public int getProgress() {
		return progress;
	}

	/**
	 * @param progress the progress to set
	 */
	public void setProgress(int progress) {
		// The field is updated before the event is sent, so a listener that calls getProgress()
		// during the event sees the new value.
		if(progress != this.progress) {
			this.progress = progress;
			notifyChanged();
		}
	}
	
	protected void notifyError(String error) {
		SessionChangeEvent ev = new SessionChangeEvent(this, error);
		notifyListeners(ev);
	}

	protected void notifyChanged() {
		SessionChangeEvent ev = new SessionChangeEvent(this);
		notifyListeners(ev);
	}
	
	protected void notifyListeners(SessionChangeEvent ev) {
		if(listeners != null) {
			synchronized (listeners) {
				// Listeners run on the caller's thread while the list is locked. The loop runs over
				// a copy, so a listener may add or remove listeners on this session from inside
				// the callback.
				for(SessionChangeListaner l : new LinkedList<SessionChangeListaner>(listeners)) {
					l.sessionChanged(ev);
				}				
			}
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((deviceAddress == null) ? 0 : deviceAddress.hashCode());
		result = prime * result + imageType;
		result = prime * result + manufacturerId;
		result = prime * result + appRelease;
		result = prime * result + appBuild;
		result = prime * result + stackRelease;
		result = prime * result + stackBuild;				
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		OTAUSession other = (OTAUSession) obj;
		if (appBuild != other.appBuild)
			return false;
		if (appRelease != other.appRelease)
			return false;
		if (deviceAddress == null) {
			if (other.deviceAddress != null)
				return false;
		} else if (!deviceAddress.equals(other.deviceAddress))
			return false;
		if (imageType != other.imageType)
			return false;
		if (manufacturerId != other.manufacturerId)
			return false;
		if (stackBuild != other.stackBuild)
			return false;
		if (stackRelease != other.stackRelease)
			return false;
		return true;
	}
	
	/**
	 * Matches only on address, image type and manufacturer, ignoring version fields, so a session
	 * is found whatever image version it reports. this.deviceAddress must not be null.
	 */
	public boolean isDeviceData(String deviceAddress, int imageType, int manufacturerId) {
		if(!this.deviceAddress.equals(deviceAddress)) 
			return false;
		if(this.imageType != imageType)
			return false;
		if(this.manufacturerId != manufacturerId)
			return false;
		return true;
	}

	@Override
	public int compareTo(OTAUSession o) {
		int compareResult = 0;
		compareResult = this.deviceAddress.compareTo(o.deviceAddress);
		if(compareResult == 0) {
			compareResult = Integer.valueOf(imageType).compareTo(o.imageType);
		}
		if(compareResult == 0) {
			compareResult = Integer.valueOf(manufacturerId).compareTo(o.manufacturerId);
		}
		if(compareResult == 0) {
			compareResult = Integer.valueOf(appRelease).compareTo(o.appRelease);
		}
		if(compareResult == 0) {
			compareResult = Integer.valueOf(appBuild).compareTo(o.appBuild);
		}
		if(compareResult == 0) {
			compareResult = Integer.valueOf(stackRelease).compareTo(o.stackRelease);
		}
		if(compareResult == 0) {
			compareResult = Integer.valueOf(stackBuild).compareTo(o.stackBuild);
		}
		return compareResult;
	}

	public void setRemove(boolean remove) {
		this.remove = remove;
	}
	
	public boolean isRemove() {
		return remove;
	}
}

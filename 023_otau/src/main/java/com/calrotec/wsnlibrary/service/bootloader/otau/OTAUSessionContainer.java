package com.calrotec.wsnlibrary.service.bootloader.otau;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * OTAUSessionContainer store otau session data
 * @see OTAUSession
 */
public class OTAUSessionContainer {

	/** Max refresh time */
	private final static int MAX_REFRESH_TIME = (1000 * 60) * 10;
	/** OTAU thread loop time */
	private final static int LOOP_TIME = 10 * 1000;
 
	/** Session container state */
	public static enum State { 
		ADDED, 
		REMOVED 
	};
	
	/** OTAUSession container change event */
	public class SessionsContainerChangeEvent {

		/** OTAUSessionContainer source */
		private OTAUSessionContainer source;
		/** Changed OTAUSession  */
		private OTAUSession session;
		/** State */
		private State state;
		
		public SessionsContainerChangeEvent(OTAUSessionContainer source, OTAUSession session, State state) {
			this.source = source;
			this.session = session;
			this.state = state; 
		}
		
		/** Return OTAUSessionContainer source */
		public OTAUSessionContainer getSource() {
			return source;
		}
		
		/** Set OTAUSessionContainer source */
		public void setSource(OTAUSessionContainer source) {
			this.source = source;
		}
		
		/** Return effected OTAUSession */
		public OTAUSession getSession() {
			return session;
		}
		
		/** Return state */
		public State getState() {
			return state;
		}
	}
	/** OTAUSessionContainer change listener */
	public interface SessionsContainerChangeListaner {

		public void containerChanged(SessionsContainerChangeEvent ev);
	}
	/** List of registered listeners */
	private LinkedList<SessionsContainerChangeListaner> listeners = null;

	private List<OTAUSession> dataContainer;
	/** Thread */
	private Thread thread;
	/** Indicated is thread working */
	private boolean work;

	/** Create container and start the thread removing expired sessions */
	public OTAUSessionContainer() {
		dataContainer = new ArrayList<OTAUSession>();
		work = true;
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// work is not volatile, so stop() relies on the interrupt and the next check of
				// the loop. The sweep runs about every ten seconds.
				while(work) {
					synchronized(dataContainer) {
						Iterator<OTAUSession> i = dataContainer.iterator();
						try {
							// next() on an empty list or past the end throws
							// NoSuchElementException, and the catch ends the scan. The null check
							// never stops the loop.
							OTAUSession session = i.next();
							while(session != null) {
								// A session expires when nothing has refreshed it for ten minutes
								// and its remove flag is set. Clearing the flag keeps a silent
								// device listed.
								if((session.getRefreshTime() + MAX_REFRESH_TIME) < System.currentTimeMillis() && session.isRemove()) {
									i.remove();
									// Listeners run while dataContainer is locked. A listener that
									// blocks on another thread that needs this lock will stall the
									// sweep.
									notifyChanged(session, State.REMOVED);
								}
								session = i.next();
							}						
						}catch (Exception e) {
							// Iteration ends when no more elements are left
						}
					}
					try {
						Thread.sleep(LOOP_TIME);
					} catch (InterruptedException e) {
						// Skip sleep exception
					}					
				}
			}
		});
		thread.start();
	}
		
	/** Stop all sessions */
	public void stop() {
		work = false;
		thread.interrupt();
	}

	/** Get session, synchronize refresh time return null if not found */
	public OTAUSession getSession(String deviceAddress, int imageType, int manufacturerId) {
		synchronized (dataContainer) {
			for(OTAUSession data : dataContainer) {
				if(data.isDeviceData(deviceAddress, imageType, manufacturerId)) {
					// Each lookup counts as activity and pushes back expiry by MAX_REFRESH_TIME.
					data.setRefreshTime(System.currentTimeMillis());
					return data;
				}
			}
			System.err.println("Not found " + deviceAddress + " " + imageType + " " + manufacturerId);
			return null;			
		}
	}

	/** Notify all change listeners, on change */
	protected void notifyChanged(OTAUSession session, State state) {
		if(listeners != null) {
			SessionsContainerChangeEvent ev = new SessionsContainerChangeEvent(this, session, state);
			synchronized (listeners) {
				for(SessionsContainerChangeListaner l : listeners) {
					l.containerChanged(ev);
				}				
			}
		}
	}
	
	/** Add listener to list of listeners */
	public void addSessionListener(SessionsContainerChangeListaner listener)  {
		if(listeners == null) {
			listeners = new LinkedList<SessionsContainerChangeListaner>();
		}
		synchronized (listeners) {
			listeners.add(listener);
		}
	}
	
	/** Remove listener from list of listeners */
	public void removeSessionListener(SessionsContainerChangeListaner listener) {
		if(listeners != null) {
			synchronized (listeners) {
				listeners.remove(listener);				
			}
		}
	}

	public int size() {
		// Not synchronized, so the size can change before a following get(index) call.
		return dataContainer.size();
	}

	public OTAUSession get(int index) {
		synchronized (dataContainer) {
			return dataContainer.get(index);
		}
	}
		
	/** Add data to main data container */
	public void addSession(OTAUSession data) {
		data.setRefreshTime(System.currentTimeMillis());
		synchronized (dataContainer) {
			dataContainer.add(data);
			// The list is kept sorted by OTAUSession.compareTo, so index-based get() follows that
			// order. Sorting also means an index can point to a different session after any add or
			// remove.
			Collections.sort(dataContainer);			
		}
		// The notification is sent after the lock is released, unlike removals done by the sweep
		// thread.
		notifyChanged(data, State.ADDED);
	}
	
	/** Remove data from main data container */
	public void removeSession(OTAUSession data) {
		synchronized (dataContainer) {
			dataContainer.remove(data);			
		}
		notifyChanged(data, State.REMOVED);
	}
}

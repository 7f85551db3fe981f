package com.calrotec.wsnlibrary;

/**
 * A service listener that is notified of service registration and service
 * unregistration.
 */
public interface ServiceRegistrationListener<Service> {

	/**
	 * Called once per matching service, including ones registered before the listener was added.
	 */
	void serviceRegistered(Service srv);

	void serviceUnregistered(Service srv);

}

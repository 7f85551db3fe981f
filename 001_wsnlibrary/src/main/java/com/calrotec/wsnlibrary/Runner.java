package com.calrotec.wsnlibrary;

/** Main entry point of the application */
public interface Runner {

	/**
	 * Receives startup parameters, with the ini Run-Params first and the command line ones after.
	 */
	void run(String[] args) throws Exception;
}

package com.calrotec.wsnlibrary;

/** Main entry point of an application */
public interface Main {
	/**
	 * Called with the folder of the application and its command line
	 * parameters.
	 * 
	 * @param mainFolder
	 *            the folder which contains the application jar
	 * @param params
	 *            command line parameters for the application
	 */
	void main(String mainFolder, String[] params) throws Exception;
}

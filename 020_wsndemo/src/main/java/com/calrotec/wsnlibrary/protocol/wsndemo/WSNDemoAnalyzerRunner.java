/*
 * Runs the analyzer with the given arguments, logs any exception it throws, and always ends the
 * process with status 0.
 */
package com.calrotec.wsnlibrary.protocol.wsndemo;

import com.calrotec.wsnlibrary.Runner;
import com.calrotec.wsnlibrary.syslogger.SysLogger;

/**
 * Runs the WSN Demo analyzer.
 */
public class WSNDemoAnalyzerRunner implements Runner {

	@Override
	public void run(String[] args) {
		try {
			new WSNDemoAnalyzer(args).start();
		} catch (Exception e) {
			SysLogger.getLogger(WSNDemoAnalyzer.class).error("", e);
		}
        System.exit(0);
	}


}

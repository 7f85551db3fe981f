/*
 * Configures log4j when the OSGi bundle starts, from a properties file named by the
 * "syslog.properties.path" system property or else found in the application main folder. The
 * file-appender path has its main-folder marker replaced before the properties are applied. If the
 * file can't be read, the "syslog" logger gets a console appender at INFO instead.
 */
package com.calrotec.wsnlibrary.syslogger;

import com.calrotec.wsnlibrary.RunInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	static BundleContext context;

	@Override
	public void start( BundleContext inContext ) {
		context = inContext;

		// set log4j properties from our external file
		String syslogPropPath = System.getProperty( "syslog.properties.path" );
		// An unset or empty system property falls back to the main folder.
		if( null == syslogPropPath || syslogPropPath.isEmpty() ) {
			syslogPropPath = RunInfo.get().getMainFolder() + "/syslog.properties";
		}

		File sysLogPropFile = new File( syslogPropPath );
		Properties prop = new Properties();
		try {
			prop.load( new FileInputStream( sysLogPropFile ) );

			// 'hack' is needed to handle our special value for the log file folder
			String propValue = prop.getProperty( SysLogger.KEY_LOGFILEPATH );
			// For example, "${appFolder}/logs/sys.log" becomes the main folder followed by
			// "/logs/sys.log"; a missing key is left as it is.
			if( ( null != propValue ) && propValue.contains( SysLogger.MARK_MAINFOLDER ) ) {
				propValue = propValue.replace( SysLogger.MARK_MAINFOLDER, RunInfo.get().getMainFolder() );
				prop.setProperty( SysLogger.KEY_LOGFILEPATH, propValue );
			}
			PropertyConfigurator.configure( prop );
		} catch( IOException e ) {
			if( e instanceof FileNotFoundException ) {
				System.err.println( "[DEBUG] - can't find log configuration file '" + sysLogPropFile.getAbsolutePath() + "'. Will use default logger properties." );
			} else
				System.err.println( "[DEBUG] - failed to open file '" + sysLogPropFile.getAbsolutePath() + "'. Will use default logger properties." );

			// setting default logger level to INFO
			Logger logger = LogManager.getLogger( "syslog" );
			// Unlike SysLogger.createDefaultConsoleLogger, this adds the appender without checking
			// for existing ones, and uses INFO rather than ALL.
			logger.addAppender( new ConsoleAppender( new PatternLayout( "%-5p %m%n" ) ) );
			logger.setLevel( Level.INFO );
		}
	}

	@Override
	public void stop( BundleContext bundleContext ) {
		Activator.context = null;
	}
}

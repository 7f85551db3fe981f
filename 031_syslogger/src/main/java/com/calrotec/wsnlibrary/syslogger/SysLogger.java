package com.calrotec.wsnlibrary.syslogger;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/** Another wrapper of the LOG4J framework allowing to have more control over the resulting output.<br>
 * <br>
 * There are 6 default logging levels absolutely the same as in LOG4J and their respective methods: FATAL, ERROR, WARN, INFO, DEBUG, TRACE.<br>
 * There is a specific "prefix" functionality that allows to increase indentation in the log file for separating thread activity<br>
 * <br>
 * Target log file location is determined from properties file. If the latter is not found a default console logger is initialized instead */
public class SysLogger {
	/**
	 * Activator replaces this literally, and only within the value of KEY_LOGFILEPATH.
	 */
	protected final static String MARK_MAINFOLDER = "${appFolder}";
	protected final static String KEY_LOGFILEPATH = "log4j.appender.FILE.file";

	public final static String DEFAULT_PREFIX = "  ";
	public final static String TRACE = "trace";
	public final static String DEBUG = "debug";
	public final static String INFO = "info";
	public final static String WARN = "warn";
	public final static String ERROR = "error";
	public final static String FATAL = "fatal";

	private Logger logger;
	/**
	 * The prefix belongs to the instance, not the logger name: two wrappers for the same name keep
	 * separate prefixes.
	 */
	private StringBuffer prefix;

	/** Called only by getLogger() and createDefaultConsoleLogger() static methods. Performs logger base construction based on input Logger */
	private SysLogger( Logger logger ) {
		this.logger = logger;
		prefix = new StringBuffer();
	}

	/** Returns a new SysLogger instance. First it creates a logger name from the inputted Class name: <br/> "syslog." + clazz.getName(). If the Logger doesn't exists, it is
	 * created. Then the Logger is obtained from log4j. Target log file name is determined by appender "FILE". Output pattern should be described in log properties file
	 * by key "log4j.appender.FILE.Layout.ConversionPattern" */
	public static SysLogger getLogger( Class<?> clazz ) {
		return getLogger(clazz, null);
	}

	/** Returns a new SysLogger instance. First it creates a logger name from the inputted Class name - as in {@link #getLogger(Class)},
	 * but then appends to it a dot and the additional String. Target log file name is determined by appender "FILE". Output pattern should be described in log properties file
	 * by key "log4j.appender.FILE.Layout.ConversionPattern" */
	public static SysLogger getLogger( Class<?> clazz, String inName ) {
		// For class a.b.Foo and inName "rx" the name is "a.b.Foo.rx"; a null or empty inName gives
		// "a.b.Foo".
		String className = clazz.getName();
		String loggerName;
		if( null != inName && !inName.isEmpty() ) {
			loggerName = className + "." + inName;
		} else {
			loggerName = className;
		}
		return SysLogger.getLogger( loggerName );
	}

	/** Same as {@link #getLogger(Class)}, only instead of a class name it uses the inputted name as it is */
	public static SysLogger getLogger( String name ) {
		// The "syslog." prefix makes every logger a child of "syslog". Levels and appenders set on
		// "syslog" (setLevel, the Activator fallback) therefore apply unless the properties file
		// sets them per name. Each call makes a new wrapper with its own empty prefix, even for a
		// name already in use.
		return new SysLogger( Logger.getLogger( "syslog." + name ) );
	}

	/** Returns an instance of SysLogger in case log4j framework couldn't be properly initialized. Default logger has ALL level and "%-5p %m%n" pattern. It writes to stdout */
	public static SysLogger createDefaultConsoleLogger() {
		Logger logger = LogManager.getLogger( "syslog" );
		// Adding an appender only when none exists keeps lines from printing twice after repeated
		// calls, or after the Activator fallback has already added one.
		if( !logger.getAllAppenders().hasMoreElements() ) {
			logger.addAppender( new ConsoleAppender( new PatternLayout( "%-5p %m%n" ) ) );
		}
		// This is set unconditionally, so it replaces any earlier level, such as the INFO from the
		// Activator fallback.
		logger.setLevel( Level.ALL );
		return new SysLogger( logger );
	}

	/** Sets the level of the "syslog" logger from one of our public static constant Strings */
	public static void setLevel( String level ) {
		// Matching ignores case, so "Debug" works. An unrecognised string leaves the level
		// unchanged.
		String levelStr = level.toLowerCase();
		Logger logger = Logger.getLogger( "syslog" );

		if( FATAL.equals( levelStr ) ) {
			logger.setLevel( Level.FATAL );
		} else if( ERROR.equals( levelStr ) ) {
			logger.setLevel( Level.ERROR );
		} else if( WARN.equals( levelStr ) ) {
			logger.setLevel( Level.WARN );
		} else if( INFO.equals( levelStr ) ) {
			logger.setLevel( Level.INFO );
		} else if( DEBUG.equals( levelStr ) ) {
			logger.setLevel( Level.DEBUG );
		} else if( TRACE.equals( levelStr ) ) {
			logger.setLevel( Level.TRACE );
		}
	}

	/** Increases the prefix that is put before every logged message */
	public void incPrefix() {
		prefix.append( DEFAULT_PREFIX );
	}

	/** Decreases the prefix that is put before every logged message */
	public void decPrefix() {
		if( prefix.length() > 0 ) {
			// Removes one DEFAULT_PREFIX width from the end: after two incPrefix calls the prefix
			// is four spaces, and one decPrefix leaves two. An empty prefix is left as is.
			prefix.delete( prefix.length() - DEFAULT_PREFIX.length(), prefix.length() );
		}
	}

	/** Sets prefix StringBuffer to passed in inPrefix */
	public void setPrefix( String inPrefix ) {
		prefix = new StringBuffer( inPrefix );
	}

	/** Simple message */
	public void fatal( String message ) {
		logger.fatal( prefix.toString() + message );
	}

	public void fatal( String format, Object... arguments ) {
		// The text is formatted before log4j checks the level, so it is built even when that level
		// is off; isDebug or isInfo can guard costly arguments. The prefix is added after
		// formatting, so a "%" in it is never read as a format sign.
		logger.fatal( prefix.toString() + String.format( format, arguments ) );
	}

	/** Message and Exception */
	public void fatal( String message, Throwable thrown ) {
		logger.fatal( prefix.toString() + message, thrown );
	}

	/** Message, Exception and variable arguments (List of objects) */
	public void fatal( String format, Throwable thrown, Object... arguments ) {
		// The Throwable is not one of the format arguments; it goes to log4j separately so its
		// stack trace is printed.
		logger.fatal( prefix.toString() + String.format( format, arguments ), thrown );
	}

	/** Simple message */
	public void error( String message ) {
		logger.error( prefix.toString() + message );
	}

	public void error( String format, Object... arguments ) {
		logger.error( prefix.toString() + String.format( format, arguments ) );
	}

	/** Message and Exception */
	public void error( String message, Throwable thrown ) {
		logger.error( prefix.toString() + message, thrown );
	}

	/** Message, Exception and variable arguments (List of objects) */
	public void error( String format, Throwable thrown, Object... arguments ) {
		logger.error( prefix.toString() + String.format( format, arguments ), thrown );
	}

	/** Simple message */
	public void warn( String message ) {
		logger.warn( prefix.toString() + message );
	}

	/** Message and variable arguments (List of objects) */
	public void warn( String format, Object... arguments ) {
		logger.warn( prefix.toString() + String.format( format, arguments ) );
	}

	/** Message and Exception */
	public void warn( String message, Throwable thrown ) {
		logger.warn( prefix.toString() + message, thrown );
	}

	/** Message, Exception and variable arguments (List of objects) */
	public void warn( String format, Throwable thrown, Object... arguments ) {
		logger.warn( prefix.toString() + String.format( format, arguments ), thrown );
	}

	/** Simple message */
	public void info( String message ) {
		logger.info( prefix.toString() + message );
	}

	/** Message and variable arguments (List of objects) */
	public void info( String format, Object... arguments ) {
		logger.info( prefix.toString() + String.format( format, arguments ) );
	}

	/** @return true if logging level is enabled for info. */
	public boolean isInfo() {
		return logger.isInfoEnabled();
	}

	/** Message and Exception */
	public void info( String message, Throwable thrown ) {
		logger.info( prefix.toString() + message, thrown );
	}

	/** Message, Exception and variable arguments (List of objects) */
	public void info( String format, Throwable thrown, Object... arguments ) {
		logger.info( prefix.toString() + String.format( format, arguments ), thrown );
	}

	/** Simple message */
	public void debug( String message ) {
		logger.debug( prefix.toString() + message );
	}

	/** Message and variable arguments (List of objects) */
	public void debug( String format, Object... arguments ) {
		logger.debug( prefix.toString() + String.format( format, arguments ) );
	}

	/** Message and Exception */
	public void debug( String message, Throwable thrown ) {
		logger.debug( prefix.toString() + message, thrown );
	}

	/** Message, Exception and variable arguments (List of objects) */
	public void debug( String format, Throwable thrown, Object... arguments ) {
		logger.debug( prefix.toString() + String.format( format, arguments ), thrown );
	}

	/** @return true if logging level is enabled for debug. */
	public boolean isDebug() {
		return logger.isDebugEnabled();
	}

	/** Simple message */
	public void trace( String message ) {
		logger.trace( prefix.toString() + message );
	}

	/** Message and variable arguments (List of objects) */
	public void trace( String format, Object... arguments ) {
		logger.trace( prefix.toString() + String.format( format, arguments ) );
	}

	/** Message and Exception */
	public void trace( String message, Throwable thrown ) {
		logger.trace( prefix.toString() + message, thrown );
	}

	/** Message, Exception and variable arguments (List of objects) */
	public void trace( String format, Throwable thrown, Object... arguments ) {
		logger.trace( prefix.toString() + String.format( format, arguments ), thrown );
	}
}

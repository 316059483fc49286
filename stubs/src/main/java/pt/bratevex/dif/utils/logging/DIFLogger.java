package pt.bratevex.dif.utils.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the framework's logger: hands on to java.util.logging, logger "DIF".
 */
public class DIFLogger {

	private static final DIFLogger instance = new DIFLogger();

	public static DIFLogger getLogger() {
		return instance;
	}

	private final Logger logger = Logger.getLogger("DIF");

	public void debug(Object message) {
		logger.fine(String.valueOf(message));
	}

	public void error(Object message) {
		logger.severe(String.valueOf(message));
	}

	public void info(Object message) {
		logger.info(String.valueOf(message));
	}

	public boolean isDebugEnabled() {
		return logger.isLoggable(Level.FINE);
	}

	public void trace(Object message) {
		logger.finest(String.valueOf(message));
	}

	public void warn(Object message) {
		logger.warning(String.valueOf(message));
	}
}

package net.treetechnologies.common.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The maker's application logger, as the module calls it: static debug/info/error on java.util.logging
 * (logger "net.treetechnologies"; debug = FINE).
 */
public final class TLogger {

	private static final Logger LOGGER = Logger.getLogger("net.treetechnologies");

	private TLogger() {
	}

	public static boolean debugIsEnabled() {
		return LOGGER.isLoggable(Level.FINE);
	}

	public static void debug(Object message) {
		LOGGER.log(Level.FINE, String.valueOf(message));
	}

	public static void info(Object message) {
		LOGGER.log(Level.INFO, String.valueOf(message));
	}

	public static void error(Object message) {
		LOGGER.log(Level.SEVERE, String.valueOf(message));
	}

	public static void error(Object message, Throwable throwable) {
		LOGGER.log(Level.SEVERE, String.valueOf(message), throwable);
	}
}

package net.treetechnologies.common.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The maker's metric logger (timings of a call), on java.util.logging (logger "net.treetechnologies.metric"; debug = FINE).
 */
public final class MetricLog {

	private static final Logger LOGGER = Logger.getLogger("net.treetechnologies.metric");

	private MetricLog() {
	}

	public static void debug(Object message) {
		LOGGER.log(Level.FINE, String.valueOf(message));
	}
}

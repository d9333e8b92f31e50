/*
 * Static, non-instantiable helper: each getConnection call loads the configured driver class by
 * name and asks DriverManager for a new connection with the configured URL, user and password,
 * with no pooling or reuse.
 */
package com.evvatia.integration.services.interfaces.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import com.evvatia.integration.services.interfaces.IntegrationConstants;

import net.treetechnologies.common.logger.TLogger;

/**
 * Opens a JDBC connection to the interface database (IntegrationConstants.INTERFACE_JDBC_* settings).
 * The caller closes it.
 */
public final class InterfaceDatabaseManager {

	private InterfaceDatabaseManager() {
	}

	public static Connection getConnection() throws ClassNotFoundException, SQLException {
		if (TLogger.debugIsEnabled()) {
			TLogger.debug("Entry getConnection..");
		}
		try {
			Class.forName(IntegrationConstants.INTERFACE_JDBC_DRIVER);
			return DriverManager.getConnection(IntegrationConstants.INTERFACE_JDBC_URL,
					IntegrationConstants.INTERFACE_JDBC_USER, IntegrationConstants.INTERFACE_JDBC_PASS);
		} finally {
			// Logged in finally, so the exit line appears even when the driver is missing or the
			// connect fails.
			if (TLogger.debugIsEnabled()) {
				TLogger.debug("Exit getConnection..");
			}
		}
	}
}

package com.evvatia.integration.services.springCamel.util;

import net.treetechnologies.common.logger.TLogger;

import org.springframework.context.ApplicationContext;

/**
 * @filename MongoConnectionUtil.java
 * @Description : Resolves the "connection-id" of a data processor configuration to its MongoTemplate: the
 *                template of the replica the id names (R1, R4, R5).
 */
public class MongoConnectionUtil {

	/**
	 * A single shared instance; the private constructor keeps callers on getInstance().
	 */
	private static final MongoConnectionUtil INSTANCE = new MongoConnectionUtil();

	private MongoConnectionUtil() {
	}

	public static MongoConnectionUtil getInstance() {
		return INSTANCE;
	}

	/** The template of the replica the connection id names (the application context holds no Mongo connection). */
	public MongoTemplate getConnection(ApplicationContext appContext, String connectionId) {
		TLogger.debug("Entry getConnection : " + connectionId);
		// appContext is not read. Every call builds a new MongoTemplate from the connection id
		// alone.
		return new MongoTemplate(connectionId);
	}
}

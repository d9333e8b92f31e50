package com.evvatia.integration.services.springCamel.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.treetechnologies.common.logger.TLogger;

import org.springframework.context.ApplicationContext;

/**
 * @filename MongoConnectionUtil.java
 * @Description : Resolves the "connection-id" of a data processor configuration to its MongoTemplate: the Spring
 *                bean of that id in the application context, or else the template of the replica the id names
 *                (R1, R4, R5), kept once per id.
 */
public class MongoConnectionUtil {

	private static final MongoConnectionUtil INSTANCE = new MongoConnectionUtil();

	private final Map<String, MongoTemplate> connections = new ConcurrentHashMap<String, MongoTemplate>();

	private MongoConnectionUtil() {
	}

	public static MongoConnectionUtil getInstance() {
		return INSTANCE;
	}

	public MongoTemplate getConnection(ApplicationContext appContext, String connectionId) {
		TLogger.debug("Entry getConnection : " + connectionId);
		MongoTemplate template = null;
		try {
			if (appContext != null && appContext.containsBean(connectionId)) {
				return appContext.getBean(connectionId, MongoTemplate.class);
			}
			template = connections.get(connectionId);
			if (template == null) {
				template = new MongoTemplate(connectionId);
				connections.put(connectionId, template);
			}
			return template;
		} finally {
			template = null;
			TLogger.debug("Exit getConnection..");
		}
	}
}

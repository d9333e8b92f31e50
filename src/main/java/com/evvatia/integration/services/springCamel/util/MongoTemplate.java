package com.evvatia.integration.services.springCamel.util;

import com.evvatia.integration.services.util.TokuR4User;
import com.evvatia.integration.services.util.TokuStandAloneUser;
import com.evvatia.integration.services.util.TokuUser;
import com.mongodb.DBCollection;
import com.mongodb.MongoClient;

import net.treetechnologies.common.logger.TLogger;

/**
 * @filename MongoTemplate.java
 * @Description : One Mongo connection of the data engine (the "connection-id" of a processor configuration): the
 *                shared client of its replica, R1 (TokuUser), R4 (TokuR4User) or R5 (TokuStandAloneUser), the same
 *                names as the "replica" of the interfaces' MONGO_CONFIG_ATTR; MongoConnectionUtil makes one for a
 *                connection id, which is a replica name.
 */
public class MongoTemplate {

	private final String replica;

	public MongoTemplate(String replica) {
		this.replica = replica;
	}

	public DBCollection getCollection(String schemaName, String collectionName) {
		TLogger.debug("MongoTemplate.getCollection : replica " + replica + ", " + schemaName + "." + collectionName);
		return getClient().getDB(schemaName).getCollection(collectionName);
	}

	private MongoClient getClient() {
		if ("R4".equalsIgnoreCase(replica)) {
			if (TokuR4User.adminMongoClient == null) {
				new TokuR4User();
			}
			return TokuR4User.adminMongoClient;
		} else if ("R5".equalsIgnoreCase(replica)) {
			if (TokuStandAloneUser.adminMongoClient == null) {
				new TokuStandAloneUser();
			}
			return TokuStandAloneUser.adminMongoClient;
		}
		if (TokuUser.adminMongoClient == null) {
			new TokuUser();
		}
		return TokuUser.adminMongoClient;
	}
}

/*
 * Looks up one reference document in MongoDB and returns a single field from it, through two
 * static entry points that each build their own client, run findOne with a JSON filter parsed into
 * a map, and close the client in finally. The varargs form takes connection details as arguments,
 * rethrows failures and returns null when no document matches. The string form splits a
 * "!~!"-delimited parameter string into seven positions and reports its outcome through a map with
 * STATUS, value, ErrorCode and ErrorMessage keys. Server host and ports are read from
 * PropertiesLoader keys, and no state is kept between calls.
 */
package com.evvatia.integration.services.converter;

import com.evvatia.common.configuration.PropertiesLoader;
import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ReadPreference;
import com.mongodb.ServerAddress;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.treetechnologies.common.logger.TLogger;

import org.codehaus.jackson.map.ObjectMapper;

public class QueryRefDataFromMongo {

	/**
	 * Authenticates against databaseName itself and reads outputField from the document matched by
	 * the last filter in jsonQuery.
	 */
	public static Object getRefDataFromMongo(String databaseName,String collectionName, String userName, String password,
			String outputField, String... jsonQuery) throws Exception {
		
		DB mongoDB = null;
		DBCollection dbCollection = null;
		DBObject dbObject = null , output = null;
		MongoClient adminMongoClient = null;
		BasicDBObject allQuery = null;
		Map<String, Object> dataMap = null;
		ObjectMapper objMapper = null;
		try {
			MongoCredential credential = MongoCredential.createMongoCRCredential(userName,
					databaseName, password.toCharArray());
			MongoClientOptions clientOptions = MongoClientOptions.builder()
					.connectionsPerHost(10)
					.connectTimeout(3600).build();

			// Connects to one server taken from MONGO_DB_IP and MONGO_DB_PORT; a missing or
			// non-numeric port makes parseInt throw, and that exception reaches the caller.
			adminMongoClient = new MongoClient(Arrays.asList(new ServerAddress(
					PropertiesLoader
							.getValueFor("MONGO_DB_IP"),
					Integer.parseInt(PropertiesLoader
							.getValueFor("MONGO_DB_PORT")))),
					Arrays.asList(credential), clientOptions);
			
			// Secondary-preferred reads may be served by a secondary member, so a value written
			// just before can be missing from the result.
			adminMongoClient.setReadPreference(ReadPreference.secondaryPreferred());
			mongoDB = adminMongoClient.getDB(databaseName);
			dbCollection = mongoDB.getCollection(collectionName);

			objMapper = new ObjectMapper();

			// Only the result of the last query is kept
			for (String json : jsonQuery) {
				// Each filter must be a JSON object; for ["{\"A\":1}", "{\"B\":2}"] both lookups
				// run but only the match for B is used, even when it is null.
				dataMap = (Map<String, Object>) objMapper.readValue(
						json.toString(), Map.class);
				allQuery = new BasicDBObject(dataMap);
				{
					dbObject = dbCollection.findOne(allQuery);
				}
			}
			output = (DBObject) dbObject;
			// With no filter strings dbObject stays null, so the method returns null just as it
			// does when nothing matches.
			return output == null ? null : output.get(outputField);
		} catch (Exception e) {
			throw e;
		} finally {
			mongoDB = null;
			dbCollection = null;
			dbObject = null;
			objMapper = null;
			dataMap = null;
			allQuery = null;
			// Closing here releases the client's connections whether the lookup returned or threw.
			if (adminMongoClient != null) {
				adminMongoClient.close();
			}
		}
	}
	
	/*
	 * Parameters separated by "!~!":
	 * userName!~!authDatabase!~!password!~!dbName!~!COLLECTION_NAME!~!{"CARD_PRODUCT_TYPE":"PRE_PAID"}!~!output
	 */

	public static Map<String, Object> getRefDataFromMongo(String parameters) throws Exception {

		DB mongoDB = null;
		DBCollection dbCollection = null;
		DBObject dbObject = null, output = null;
		MongoClient adminMongoClient = null;
		BasicDBObject allQuery = null;
		Map<String, Object> dataMap = null, returnMap = null;
		ObjectMapper objMapper = null;
		String params[] = null;
		try {
			// Positions are user, auth database, password, database, collection, JSON filter and
			// output field; a string with fewer than seven parts fails at indexing and is reported
			// by the catch block as UNKNOWN_ERROR.
			params = parameters.split("!~!");
			MongoCredential credential = MongoCredential.createMongoCRCredential(params[0], params[1], params[2]
					.toCharArray());
			MongoClientOptions clientOptions = MongoClientOptions.builder().connectionsPerHost(100).connectTimeout(5000)
					.build();

			// Lists three seed addresses on the same host, differing only in the ports from
			// MONGO_DB_PORT1 to MONGO_DB_PORT3.
			adminMongoClient = new MongoClient(Arrays.asList(
					new ServerAddress(PropertiesLoader
							.getValueFor("MONGO_DB_IP"), Integer
							.parseInt(PropertiesLoader
									.getValueFor("MONGO_DB_PORT1"))), new ServerAddress(
							PropertiesLoader.getValueFor("MONGO_DB_IP"), Integer
									.parseInt(PropertiesLoader
											.getValueFor("MONGO_DB_PORT2"))),	new ServerAddress(
									PropertiesLoader.getValueFor("MONGO_DB_IP"), Integer
											.parseInt(PropertiesLoader
													.getValueFor("MONGO_DB_PORT3")))), Arrays
					.asList(credential), clientOptions);

			adminMongoClient.setReadPreference(ReadPreference.secondaryPreferred());
			if (adminMongoClient == null) {
				returnMap = new HashMap<String, Object>();
				returnMap.put("STATUS", "FAIL");
				returnMap.put("ErrorCode",
						IntegrationConstants.INTERNAL_SERVER_ERROR);
				returnMap.put("ErrorMessage",
						"Unable to connect to mongo server");
				return returnMap;
			}
			mongoDB = adminMongoClient.getDB(params[3]);
			if (mongoDB == null) {
				returnMap = new HashMap<String, Object>();
				returnMap.put("STATUS", "FAIL");
				returnMap.put("ErrorCode",
						IntegrationConstants.INTERNAL_SERVER_ERROR);
				returnMap.put("ErrorMessage", "Mongo DB "
						+ params[3] + " is not exist");
				return returnMap;
			}
			dbCollection = mongoDB.getCollection(params[4]);
			if (dbCollection == null) {
				returnMap = new HashMap<String, Object>();
				returnMap.put("STATUS", "FAIL");
				returnMap.put("ErrorCode",
						IntegrationConstants.INTERNAL_SERVER_ERROR);
				returnMap.put("ErrorMessage", "Mongo Collection "
						+ params[4] + " is not exist");
				return returnMap;
			}

			objMapper = new ObjectMapper();
			dataMap = (Map<String, Object>) objMapper.readValue(params[5].toString(), Map.class);
			allQuery = new BasicDBObject(dataMap);
			dbObject = dbCollection.findOne(allQuery);
			// A filter that matches nothing yields a FAIL map with MAPPING_DATA_NOT_FOUND_ERROR
			// instead of a null value.
			if (dbObject == null) {
				returnMap = new HashMap<String, Object>();
				returnMap.put("STATUS", "FAIL");
				returnMap.put("ErrorCode",
						IntegrationConstants.MAPPING_DATA_NOT_FOUND_ERROR);
				returnMap.put("ErrorMessage", "Mongo Collection "
						+ params[4] + " is not exist");
				return returnMap;
			}
			output = (DBObject) dbObject;
			returnMap = new HashMap<String, Object>();
			returnMap.put("STATUS", "SUCCESS");
			// If the document lacks the output field, value is null while STATUS is still SUCCESS.
			returnMap.put("value", output.get(params[6]));
			return returnMap;
		} catch (Exception e) {
			// Connection, authentication, JSON parsing and indexing errors all end here and become
			// an UNKNOWN_ERROR map carrying the exception message.
			TLogger.debug("unknown error-->"+e.getMessage());
			returnMap = new HashMap<String, Object>();
			returnMap.put("STATUS", "FAIL");
			returnMap.put("ErrorCode", IntegrationConstants.UNKNOWN_ERROR);
			returnMap.put("ErrorMessage", e.getMessage());
			return returnMap;
		} finally {
			mongoDB = null;
			dbCollection = null;
			dbObject = null;
			objMapper = null;
			dataMap = null;
			allQuery = null;
			// The return value was already evaluated before finally runs, so clearing returnMap
			// here does not change what the caller receives.
			returnMap = null;
			params = null;
			if (adminMongoClient != null) {
				adminMongoClient.close();
			}
			TLogger.debug("Exit getRefDataFromMongo");
		}
	}
}

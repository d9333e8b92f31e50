package com.evvatia.integration.services.util;

import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;

import java.util.Arrays;

import net.treetechnologies.common.logger.TLogger;

/**
 * @Responsibility:	'TokuUser' lets any Module/Component/Feature communicate with the 
 * 					'TokuMX' MongoDB R1 user-database (the primary replica set) through a shared MongoClient for Java, 
 * 					created from the settings in 'IntegrationConstants'.
 */
public class TokuUser {


	 private static MongoClientOptions clientOptions;
	 private static MongoCredential credential;
	 /**
	  * Static, so every instance shares one client. It stays null until a connection attempt
	  * succeeds.
	  */
	 public static MongoClient adminMongoClient;
	 
	static {
		try{
			// Runs at class load. createConnection catches its own exceptions, so a failure leaves
			// adminMongoClient null instead of failing class initialisation.
			createConnection();
	    }catch (Exception exception) {
	    	TLogger.debug("Exception Message is: >> "+exception.getMessage());
	    }
	}
	
	public static void createConnection(){
		try{
			TLogger.debug("Initiating TokuMx-Java Adapter.....");
			credential = MongoCredential .createMongoCRCredential(IntegrationConstants.MONGO_DB_R1_USER, IntegrationConstants.MONGO_DB_R1_DATABASE, IntegrationConstants.MONGO_DB_R1_PASSWORD.toCharArray());
			clientOptions = MongoClientOptions.builder()
												.connectionsPerHost(IntegrationConstants.MONGO_CONNECTIONS_MAX)
												.connectTimeout(IntegrationConstants.MONGO_CONNECTION_TIMEOUT_MAX)
												.build();
			// One server address with the R1 credentials. The connection pool size and connect
			// timeout come from IntegrationConstants.
			adminMongoClient = new MongoClient(Arrays.asList( new ServerAddress(IntegrationConstants.MONGO_DB_IP1, IntegrationConstants.MONGO_DB_PORT1)),Arrays.asList(credential),clientOptions);
			TLogger.debug("TokuMx-Java Adapter Initiated Successfully For Replica-Set user....!");
	    }catch (NullPointerException nullPointerException) {
	    	TLogger.error("static:: Null Pointer Exception Message is: >> "+nullPointerException.getMessage()+"::cause::"+nullPointerException);
	    }catch (Exception exception) {
	    	TLogger.error("static:: Exception Message is: >> "+exception.getMessage()+"::cause::"+exception);
	    }
	}
	
	/**
	 *This Constructor is used to Initiate New Object of this class to invoke Adapter for Module/Components/Features and
	 *	'IntegrationConstants' Class will be Source for retrieval of Database Meta-data parameters of 'Particular Service Based Database'.
	 */
	public TokuUser(){
		// Each new instance retries the connection while no client exists.
		if (adminMongoClient == null) {
			createConnection();
		}
	}
	
}

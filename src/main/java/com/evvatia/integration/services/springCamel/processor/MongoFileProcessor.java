/*
 * Turns parsed file lines into MongoDB documents and bulk-inserts them. processMongoRequest picks
 * a shared admin client by the config's replica code, builds documents from the field_config
 * entries, stamps each with the file id and creation time, and hands the batch to
 * insertDocumentList, which writes it to the configured schema and collection.
 */
package com.evvatia.integration.services.springCamel.processor;

import com.evvatia.integration.services.util.TokuR4User;
import com.evvatia.integration.services.util.TokuStandAloneUser;
import com.evvatia.integration.services.util.TokuUser;
import com.evvatia.integration.services.util.Utility;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.WriteResult;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.treetechnologies.common.logger.TLogger;

import org.json.simple.JSONObject;
import org.springframework.stereotype.Component;

/**
 * Writes the success data of a file as documents into the MongoDB collection given by the mongo config
 * (replica, schema, collection and field_config).
 * 
 */


@Component
public class MongoFileProcessor {


	/**
	 * Any exception, whether from a missing config key, a bad number or date, or the insert
	 * itself, is logged in the catch block and not rethrown, so the caller gets no signal of
	 * failure.
	 */
	public void processMongoRequest(Long interfaceId, Long fileId, JSONObject configObject, List<org.json.JSONObject> successData, String csvDelimiter) {
			
		if (TLogger.debugIsEnabled()){
			TLogger.debug("Entry processMongoRequest..");
		}
		Connection connection = null;
		ResultSet resultSet = null;
		PreparedStatement statement = null;
		List<DBObject> mongoBatchList = null;
		List<org.json.simple.JSONObject> configList = null;
		String key  = null;
		String value  = null;
		Integer index  = null;
		String dataType  = null;
		SimpleDateFormat sdf = null;
		SimpleDateFormat toSdf = null;
		MongoClient mongoClient = null;
		List<String> dataList = null;

		try {
			
			// Each field_config entry gives key (the document field name), dataIndex (position in
			// the line's values), data_type and, for dates, format and num_format.
			configList = (List<org.json.simple.JSONObject>) configObject.get("field_config");
			mongoBatchList = new ArrayList<DBObject>();
			
			// Replica codes are matched case-insensitively. R1, R4 and R5 each map to a static
			// admin client on their own holder class, created on first use by constructing that
			// class; any other code leaves mongoClient null.
			if(configObject.get("replica").toString().equalsIgnoreCase("R1")) {
				if(TokuUser.adminMongoClient == null){
					new TokuUser();
				}
				mongoClient = TokuUser.adminMongoClient;
			} else if(configObject.get("replica").toString().equalsIgnoreCase("R4")) {
				if(TokuR4User.adminMongoClient == null){
					new TokuR4User();
				}
				mongoClient = TokuR4User.adminMongoClient;
			} else if(configObject.get("replica").toString().equalsIgnoreCase("R5")) {
				if(TokuStandAloneUser.adminMongoClient == null){
					new TokuStandAloneUser();
				}
				mongoClient = TokuStandAloneUser.adminMongoClient;
			}
			// building one document per data line from the field_config entries
			for(org.json.JSONObject line : successData) {
				DBObject monogObj = new BasicDBObject();
				for(org.json.simple.JSONObject fieldConfigObj : configList) {
					key = fieldConfigObj.get("key").toString();
					index = Integer.valueOf(fieldConfigObj.get("dataIndex").toString());
					value = dataList.get(index);
					dataType = fieldConfigObj.get("data_type").toString();
					
					// A null value adds no field. String values are kept as-is, even when blank.
					// For Long, Date and Date_Num, a blank value also adds no field, and an
					// unrecognized data_type is skipped.
					if(value != null) {
						if(dataType.equalsIgnoreCase("String")) {
							monogObj.put(key, value);
						} else if(!value.trim().isEmpty() && dataType.equalsIgnoreCase("Long") ) {
							// A parse failure here aborts the whole batch before anything is
							// inserted, because the insert only runs after the loop.
							monogObj.put(key, Long.parseLong(value.trim()));
						} else if(!value.trim().isEmpty() && dataType.equalsIgnoreCase("Date") ) {
							sdf = new SimpleDateFormat(fieldConfigObj.get("format").toString());
							monogObj.put(key, sdf.parse(value.trim()));
						} else if(!value.trim().isEmpty() && dataType.equalsIgnoreCase("Date_Num") ) {
							sdf = new SimpleDateFormat(fieldConfigObj.get("format").toString());
							toSdf = new SimpleDateFormat(fieldConfigObj.get("num_format").toString());
							// Date_Num parses the text with format, reprints it with num_format
							// and reads the result as a Long. For example, dd/MM/yyyy text with
							// num_format yyyyMMdd becomes an eight-digit number. num_format must
							// print digits only.
							monogObj.put(key, Long.valueOf(toSdf.format(sdf.parse(value.trim()))));
						}
					}
				}
				// These three fields are put after the configured ones, so they overwrite any
				// configured key with the same name.
				monogObj.put("ref_id", fileId);
				monogObj.put("crtd_dt", new Date());
				// A separate new Date() is taken here, so crtd_dt and this value can differ
				// slightly.
				monogObj.put("crtd_dt_num", Utility.getDateWithNumberFormat(new Date()));
				mongoBatchList.add(monogObj);
			}

			// Empty successData skips the insert.
			if(mongoBatchList.size() > 0) {
				insertDocumentList(configObject.get("schema").toString(), configObject.get("collection").toString(), mongoBatchList, mongoClient);
			}
			
		} catch (Exception exception) {
			
			TLogger.error("Exception occured in processMongoRequest() :: " + exception.getMessage(), exception);
			
		} finally {

			try {
				if (connection != null) {
					connection.close();
				}
				if (statement != null) {
					statement.cancel();
				}
				if (resultSet != null) {
					resultSet.close();
				}
			} catch (Exception e) {
				
			}
			
			connection = null;
			resultSet = null;
			statement = null;
			mongoBatchList = null;
			key  = null;
			value  = null;
			index  = null;
			dataType  = null;
			sdf = null;
			mongoClient = null;
			if (TLogger.debugIsEnabled()){
				TLogger.debug("Exit processMongoRequest..");
			}
		}
	}

	/**
	 * Inserts the whole list in one call and returns the driver's WriteResult. Exceptions are
	 * rethrown to the caller.
	 */
	public WriteResult insertDocumentList(String dbName, String collectionName, List<DBObject> documentsList, MongoClient mongoClient) throws Exception {
		if (TLogger.debugIsEnabled()){
			TLogger.debug("Entry insertDocumentList..");
		}
		DB db = null;
		DBCollection collection =null;
		WriteResult result = null;
		try {
			db = mongoClient.getDB(dbName);
			collection = db.getCollection(collectionName);
		    result = collection.insert(documentsList);
			return result;
		} catch (Exception exception) {
			throw exception;
		}finally {
			db = null;
			collection = null;
			result = null;
			if (TLogger.debugIsEnabled()){
				TLogger.debug("Exit insertDocumentList..");
			}
		}
		
	}
	
	
}

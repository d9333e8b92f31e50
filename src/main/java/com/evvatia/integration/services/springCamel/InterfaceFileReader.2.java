package com.evvatia.integration.services.springCamel;
import com.evvatia.integration.services.interfaces.FileDataBean;
import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.evvatia.integration.services.util.Utility;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import net.treetechnologies.common.logger.TLogger;
import org.json.JSONArray;
import org.json.simple.JSONObject;

public class InterfaceFileReader extends AbstractFileProcessor implements Runnable {

	private void cleanUp() {
		FileDataBean clean = null;
		int retryCount = 0;
		try {
			while (true) {
				if (failureQueue.size() > 0) {
					TLogger.debug("Exception occured..");
					break;
				}
				clean = outputQueue.peek();
				if (clean != null && (clean.getBatchId() == null || clean.getFileId() == null || clean.getInterfaceId() == null)) {
					break;
				}
				if (outputQueue.offer(new FileDataBean(), 5, TimeUnit.SECONDS)) {
					TLogger.info("Sent empty FileDataBean to the next level");
					break;
				}
				/** Ending Thread to notify the calling Service with updated Status **/
				if (retryCount >= IntegrationConstants.KPI_FEED_QUEUE_RETRY_COUNT) {
					TLogger.error("Failed to send the Request Data even after configured retry times..");
					failureQueue.offer(new FileDataBean(), 5, TimeUnit.SECONDS);
				}
				retryCount++;
				TLogger.info("Failed to send empty FileDataBean to the next level");
				Thread.sleep(1000);
			}
		} catch (Exception e) {
			TLogger.error("Exception occured in InterfaceFileReader.cleanUp :: " + e);
		} finally {
			clean = null;
		}
	}

	private void stopProcess() {
		try {
			while (true) {
				if (failureQueue.size() > 0) {
					TLogger.debug("InterfaceFileReader:: Failure Queue already having message..");
					break;
				}
				if (failureQueue.offer(new FileDataBean(), 5, TimeUnit.SECONDS)) {
					TLogger.info("Sent empty FileDataBean to Failure Queue");
					break;
				} else {
					TLogger.info("Failed to send empty FileDataBean to Failure Queue");

				}
				Thread.sleep(1000);
			}
		} catch (Exception e) {
			TLogger.error("Exception occured in InterfaceFileReader.stopProcess :: " + e);
		}
	}

	@Override
	public void run() {
		try {
			this.processRequest(this.interfaceId, this.fileId);
		} catch (Exception e) {
			TLogger.error(e.getMessage(), e);
			if (outputQueue != null) {
				cleanUp();
			}
			stopProcess();
		}
	}

	private Long convertValue(String data) throws Exception {
		try {
			if (data == null || data.trim().isEmpty()) {
				return null;
			}
			return Long.parseLong((data.trim()));
		} catch (Exception e) {
			throw e;
		}
	}

	private static Map<String, Integer> getHeaderMap(String header, String delimiter) throws Exception {
		Map<String, Integer> map = null;
		try {
			map = new HashMap<String, Integer>();
			List<String> headerList = Arrays.asList(header.split(delimiter));
			for (int i = 0; i < headerList.size(); i++) {
				map.put(headerList.get(i), i);
			}
			return map;
		} catch (Exception e) {
			TLogger.error(e.getMessage(), e);
			throw e;
		}
	}

	private void insertIntoMongo(JSONArray fieldConfig, List<String> successList, String delimiter, DBCollection collection) {
		List<String> data = null;
		String key = null, value = null;
		Integer dataIndex = null;
		String dataType = null;
		SimpleDateFormat frmdate = null, toDate = null;
		List<DBObject> list = null;

		try {
			list = new ArrayList<DBObject>();
			for (String str : successList) {
				com.mongodb.BasicDBObject monogObj = null;
				data = Arrays.asList(str.split(delimiter));
				monogObj = new com.mongodb.BasicDBObject();
				for (int i = 0; i < fieldConfig.length(); i++) {
					org.json.JSONObject fieldConfigObj = (org.json.JSONObject) fieldConfig.get(i);
					key = fieldConfigObj.get("key").toString();
					dataIndex = Integer.valueOf(fieldConfigObj.get("dataIndex").toString());
					value = data.get(dataIndex);
					dataType = fieldConfigObj.get("data_type").toString();
					if (value != null) {
						if (dataType.equalsIgnoreCase("String")) {
							monogObj.put(key, value);
						} else if (!value.trim().isEmpty() && dataType.equalsIgnoreCase("Long")) {
							monogObj.put(key, Long.parseLong((value.trim())));
						} else if (!value.trim().isEmpty() && dataType.equalsIgnoreCase("Double")) {
							monogObj.put(key, Double.parseDouble((value.trim())));
						} else if (!value.trim().isEmpty() && dataType.equalsIgnoreCase("Date")) {
							frmdate = new SimpleDateFormat(fieldConfigObj.get("format").toString());
							monogObj.put(key, frmdate.parse(value.trim()));
						} else if (!value.trim().isEmpty() && dataType.equalsIgnoreCase("Date_Num")) {
							frmdate = new SimpleDateFormat(fieldConfigObj.get("format").toString());
							toDate = new SimpleDateFormat(fieldConfigObj.get("num_format").toString());
							monogObj.put(key, Long.valueOf(toDate.format(frmdate.parse(value.trim()))));
						}
					}

				}
				monogObj.put("ref_id", this.fileId);
				monogObj.put("crtd_dt", new Date());
				monogObj.put("crtd_dt_num", Utility.getDateWithNumberFormat(new Date()));
				list.add(monogObj);
			}
			collection.insert(list);
		} catch (Exception e) {
			TLogger.error("Unhandled Exception ---> " + e.getMessage());
		}
	}

	private String validateForDupilcation(Connection connection, String rawData, BasicDBObject processConf) throws Exception {
		PreparedStatement pstmt = null;
		ResultSet results = null;
		ArrayList<Integer> fieldIndexes = null;
		String valStr = "";
		String[] rawDataAry = null;
		String selectQuery = null;
		try {
			rawDataAry = rawData.split("\\|");
			fieldIndexes = (ArrayList<Integer>) JSON.parse(processConf.get("field_indexes").toString());
			for (Integer iterate : fieldIndexes) {
				valStr = valStr + rawDataAry[iterate] + "|";
			}
			valStr = valStr.substring(0, (valStr.length() - 1));
			selectQuery = "select validation_str_v from schema_name.table_name where validation_str_v = ?";
			selectQuery = selectQuery.replace("schema_name", processConf.getString("schema_name"));
			selectQuery = selectQuery.replace("table_name", processConf.getString("table_name"));
			pstmt = connection.prepareStatement(selectQuery);
			pstmt.setString(1, valStr);
			results = pstmt.executeQuery();
			if (results.next()) {
				return valStr;
			}
			return null;
		} catch (Exception e) {
			TLogger.error("Unhandled Exception in validateForDupilcation :: " + e.getMessage());
			throw e;
		} finally {
			if (results != null && !results.isClosed()) {
				results.close();
			}
			if (pstmt != null && !pstmt.isClosed()) {
				pstmt.close();
			}
			results = null;
			pstmt = null;
			fieldIndexes = null;
			valStr = "";
			rawDataAry = null;
			selectQuery = null;
		}
	}

	private void insertKPIFeedDupValRecord(Connection connection, String valStr, BasicDBObject processConf) throws Exception {
		PreparedStatement pstmt = null;
		String insertQuery = null;
		try {
			insertQuery = "insert into schema_name.table_name(validation_str_v) values(?)";
			insertQuery = insertQuery.replace("schema_name", processConf.getString("schema_name"));
			insertQuery = insertQuery.replace("table_name", processConf.getString("table_name"));
			pstmt = connection.prepareStatement(insertQuery);
			pstmt.setString(1, valStr);
			pstmt.execute();
		} catch (Exception e) {
			TLogger.error("Unhandled Exception in insertKPIFeedDupValRecord :: " + e.getMessage());
			throw e;
		} finally {
			if (pstmt != null && !pstmt.isClosed()) {
				pstmt.close();
			}
			pstmt = null;
			insertQuery = null;
		}
	}

	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");

}

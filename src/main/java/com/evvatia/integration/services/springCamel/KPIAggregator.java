/*
 * Drains KPI record batches from an inherited input queue, writes them into daily or monthly KPI
 * tables over one JDBC transaction, and forwards each batch on an output queue. processRequest
 * loops: it waits on the input queue and treats a bean with a null batch id as the end marker,
 * which it forwards before leaving. Any other bean is removed, its records are queued as batched
 * inserts or updates, and a new bean with the same batch id and records is sent downstream. The
 * three queues are shared with the other stages, and a non-empty failure queue is the stop signal
 * that every wait loop checks. run drives processRequest on a thread; if it throws, run first
 * sends an end marker through cleanUp and then posts a failure through stopProcess.
 */
package com.evvatia.integration.services.springCamel;

import com.evvatia.integration.services.interfaces.FileDataBean;
import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.evvatia.integration.services.interfaces.IntegrationManagement;
import com.evvatia.integration.services.util.InterfaceServiceUtil;
import com.evvatia.integration.services.util.JdbcUtility;
import com.evvatia.integration.services.util.MongoUtil;
import com.mongodb.BasicDBObject;
import com.mongodb.util.JSON;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.treetechnologies.common.exception.ApplicationException;
import net.treetechnologies.common.logger.TLogger;

import org.apache.camel.Exchange;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Runs as a queue stage, entered through run or through initiateProcess with a Camel exchange. The
 * queues and ids it reads (inputQueue, outputQueue, failureQueue, interfaceId, fileId) are not
 * declared here, so they come from AbstractFileProcessor or its ancestors.
 */
public class KPIAggregator extends AbstractFileProcessor implements
		Runnable {

	/**
	 * Supplies the interface attribute map from which the target table names are read at the start
	 * of processRequest.
	 */
	@Autowired
	InterfaceServiceUtil interfaceServiceUtil;

	@Autowired
	JdbcUtility jdbcUtility;
	
	@Autowired
	MongoUtil mongoUtil;

	/**
	 * Registers this instance as the base processor's child and only then hands the exchange to
	 * the base class's own initiation.
	 */
	@Override
	public void initiateProcess(Exchange exchange) throws ApplicationException {
		super.setChildProcessor(this);
		super.initiateProcess(exchange);
	}
	
	/**
	 * Set once when the object is built, not per call, so the completion log in processRequest
	 * reports time since construction. A second call on the same instance would include the gap
	 * between calls.
	 */
	private Long startTime = System.currentTimeMillis();
	
	/**
	 * This method will pick the files from the
	 * input queue and aggregates the KPI data
	 * into the kpi db tables
	 * -- Daily KPI feed
	 * -- Monthly KPI feed
	 * -- Cross Selling KPI feed
	 * Send the FileDataBean object to next level
     */
	public void processRequest(Long interfaceId, Long fileId) throws Exception {
		// All working state is local. The one connection spans every bean taken in this call, so
		// the writes of all batches share a single transaction that is committed only after the
		// outer loop ends.
		Connection connection = null;
		FileDataBean inputFileDataBean = null;
		FileDataBean outputFileDataBean = null;
		Long batchId = null;
		List<JSONObject> successList = null;
		List<JSONObject> failureList = null;
		Integer frequency = null;
		Integer insertThreshold = null;
		PreparedStatement dailyTblInsertStmnt = null;
		PreparedStatement dailyTblUpdateStmnt = null;
		Integer updateCount = null;
		Integer insertCount = null;
		Long updateTime = null;
		Long insertTime = null;
		PreparedStatement monthlyTblInsertStmnt = null;
		PreparedStatement monthlyTblUpdateStmnt = null;
		Long updtTm = null;
		Long insertTm = null;
		String frequencyType = null;
		Boolean crossSellingFlag = false;
		Map<String, String> attributeMap = null;
		String fieldLookupConf = null;
		BasicDBObject fieldLookupConfObj = null;
		String dailyTable = null;
		String monthlyTable = null;
		String csDailyTable = null;
		String csMonthlyTable = null;
		try {
			TLogger.debug("KPIAggregator  thread " + Thread.currentThread().getName() + "initiated at " + new Date() + ", interfaceId : " + interfaceId + " file Id : " + fileId);
			connection = InterfaceServiceUtil.getConnection();
			// Auto-commit is off so that the batched statements of every bean stay uncommitted
			// until the commit after the loop, or are discarded together by a rollback.
			connection.setAutoCommit(false);
			// The input and failure queues are mandatory. Their absence raises an error that the
			// outer handler rolls back and rethrows, while a missing output queue only skips every
			// forwarding step below.
			if(inputQueue == null) {
				TLogger.debug("Input Queue is null..");
				throw new IntegrationManagement.InterfaceServiceException("Input Queue is null..", (Throwable)null);
			}
			if(outputQueue == null) {
				TLogger.debug("Output Queue is null..");
			}
			if(failureQueue == null) {
				TLogger.debug("Failure Queue is null..");
				throw new IntegrationManagement.InterfaceServiceException("Failure Queue is null..", (Throwable)null);
			}
			// The attribute map must be non-null. Its field lookup entry holds a JSON object that
			// names up to four target tables.
			attributeMap = interfaceServiceUtil.getInterfaceAttributes(interfaceId);
			
			// Get the Table data from fields lookup configuration
			fieldLookupConf = attributeMap.get(IntegrationConstants.FIELD_LOOKUP_CONF_ATTR);
			if(fieldLookupConf != null) {
				// The Mongo driver's parser turns the text into a document. The cast assumes the
				// text is a JSON object rather than an array or a scalar.
				fieldLookupConfObj = (BasicDBObject) JSON.parse(fieldLookupConf);
				// A key that is absent or explicitly null leaves its table name null. The
				// cross-selling names are used only when a bean's cross-selling flag is true, and
				// the plain names otherwise.
				if(fieldLookupConfObj.containsField("daily_table") && fieldLookupConfObj.get("daily_table") != null) {
					dailyTable = fieldLookupConfObj.getString("daily_table");
				}
				if(fieldLookupConfObj.containsField("monthly_table") && fieldLookupConfObj.get("monthly_table") != null) {
					monthlyTable = fieldLookupConfObj.getString("monthly_table");
				}
				if(fieldLookupConfObj.containsField("cs_daily_table") && fieldLookupConfObj.get("cs_daily_table") != null) {
					csDailyTable = fieldLookupConfObj.getString("cs_daily_table");
				}
				if(fieldLookupConfObj.containsField("cs_monthly_table") && fieldLookupConfObj.get("cs_monthly_table") != null) {
					csMonthlyTable = fieldLookupConfObj.getString("cs_monthly_table");
				}
			}
			// Each prepared statement runs executeBatch after this many queued rows. For 2500
			// inserts that means flushes at 1000 and 2000, then a final flush of 500 after the
			// record loop.
			insertThreshold = 1000;
			
			// Process input feeds until an empty FileDataBean arrives or a failure is reported
			processLoop:
			while ( true ) {
			// The inner try turns any failure while handling one bean into a rollback plus a
			// failure-queue message. The outer loop then exits on its next pass instead of the
			// exception leaving the method.
			try {
			// Get the file feed to insert into DB
			while ( true ) {
				// Checked before every look at the input queue, so a failure posted by any stage
				// stops the wait. The rollback discards all uncommitted work of this call, and
				// control jumps past the loop to the commit, which then has nothing left to write.
				if(failureQueue.size() > 0) {
					connection.rollback();
					TLogger.debug("Exception occured..");
					break processLoop;
				}
				// peek leaves the bean in the queue; only the data path removes it, by poll. An
				// end marker is therefore never taken off the input queue here.
				inputFileDataBean = inputQueue.peek();
				if(inputFileDataBean != null) {
					break;
				}
				// Polls once a second while the queue is empty. There is no overall timeout; only
				// a bean or a failure ends the wait.
				Thread.sleep(1000l);
			}
			
		 // Check if the BatchId is null. If yes, it means no data received from previous level
			if(inputFileDataBean.getBatchId() == null) {
				
			 // Send this FileDataBean object to next level
				if(outputQueue != null) {
					// Counts failed offers. The marker is forwarded unless the output queue
					// already starts with a marker, which keeps a second marker from piling up.
					int retryCount = 0;
					while (true) {
						if(failureQueue.size() > 0) {
							connection.rollback();
							TLogger.debug("Exception occured..");
							outputFileDataBean = null;
							break;
						}
						outputFileDataBean = outputQueue.peek();
						// A null batch id at the head of the output queue means a marker is
						// already waiting for the next stage, so nothing more is sent.
						if ((outputFileDataBean != null) && (outputFileDataBean.getBatchId() == null)) {
							outputFileDataBean = null;
							break;
						} else {
							// offer waits up to five seconds for free space and returns false if
							// none appears.
							if(outputQueue.offer(inputFileDataBean, 5L, TimeUnit.SECONDS)) {
								outputFileDataBean = null;
								TLogger.debug("Sent Empty FileDataBean to InterfaceFileProcessor");
								break;
							}
							else {
								// Once the count reaches the configured limit, each further failed
								// offer also posts a failure bean, and the next pass sees it and
								// leaves. With a limit of 3, the fourth failed offer is the first
								// to post one.
								if(retryCount >= IntegrationConstants.KPI_FEED_QUEUE_RETRY_COUNT) {
									TLogger.error("Failed to send the Request Data even after configured retry times..");
									failureQueue.offer(new FileDataBean(), 5L, TimeUnit.SECONDS);
								}
								retryCount++;
								TLogger.debug("Failed to send Empty FileDataBean to InterfaceFileProcessor");
								Thread.sleep(1500l);
							}
						}
					}
				}
				// Whether the marker was forwarded, skipped or abandoned, the loop ends here and
				// the method goes on to commit.
				break processLoop;
			} else {
				// Removes the bean that peek returned, waiting up to five seconds.
				inputFileDataBean = inputQueue.poll(5l, TimeUnit.SECONDS);
				// Kept so that the output bean sent after the writes carries the same batch id.
				batchId = inputFileDataBean.getBatchId();
				// The records are converted to strings in place below, so the list handed on in
				// the output bean carries the converted values. org.json's getLong still parses
				// such strings back into numbers.
				successList = inputFileDataBean.getSuccessData();
				// the reader sends the numbers as Long; org.json's getString below accepts text only
				for (JSONObject record : successList) for (String key : JSONObject.getNames(record)) record.put(key, String.valueOf(record.get(key)));
				// Frequency 1 allows only the daily block, 2 only the monthly block and 3 either.
				// frequencyType must also match, and since it is one string, at most one of the
				// two blocks runs per bean.
				frequency = inputFileDataBean.getFrequency();
				frequencyType = inputFileDataBean.getFrequencyType();
				crossSellingFlag = inputFileDataBean.getCrossSellingFlag();
				
		     // Daily KPI Feed Insertion
				if(successList.size() > 0 && (frequency == 1 || frequency == 3) && frequencyType.equalsIgnoreCase("Daily")) {
					// A null cross-selling flag is treated as false. Each template names its table
					// daily_table, and replaceAll puts the configured name in its place, so the
					// name for the branch taken must be present in the configuration. For the
					// organisation balance interface the plain insert is an upsert.
					if(crossSellingFlag != null && crossSellingFlag) {
					// SQL queries for cross selling KPI daily feed
						
						// Insert query for daily table
						dailyTblInsertStmnt = connection.prepareStatement(("INSERT INTO kpi.daily_table(day_id_n, actor_type_n, actor_id_n, event_type_n, metrics_type_n, " +
							    "metrics_id_n, dimension_1_n, dimension_2_n, dimension_3_n, dimension_4_n, dimension_5_n, dimension_6_n, dimension_7_n, " +
							    "dimension_8_n, dimension_9_n, dimension_10_n, no_of_events_n, source_type_n, source_id_n, data_flag_n, instance_type_n, instance_id_n, system_type_v) "
							    + "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);").replaceAll("daily_table", csDailyTable));
						
						// Update query for daily table
						dailyTblUpdateStmnt = connection.prepareStatement(("UPDATE kpi.daily_table SET dimension_1_n = ?, dimension_2_n = ?, dimension_3_n = ?, dimension_4_n = ?, dimension_5_n = ?, " +
						  "dimension_6_n = ?, dimension_7_n = ?, dimension_8_n = ?, dimension_9_n = ?, dimension_10_n = ?, no_of_events_n = ?, last_updated_time_dt = ( select now() ) " +
						  "WHERE day_id_n = ? and event_type_n = ? and actor_type_n = ? and actor_id_n = ? and metrics_type_n = ? and metrics_id_n = ? and source_type_n = ? " +
						  "and source_id_n = ? and data_flag_n = ? and instance_type_n = ? and instance_id_n = ?").replaceAll("daily_table", csDailyTable));
					}
					else {
						// For the organisation balance interface the insert is an upsert
						// using the following on conflict clause
						
						if(interfaceId.longValue() == IntegrationConstants.ORG_BALANCE_INTERFACE_ID.longValue()) {
							// Insert query for daily table
							dailyTblInsertStmnt = connection.prepareStatement(("INSERT INTO kpi.daily_table( day_id_n, actor_type_n, actor_id_n, event_type_n, metrics_type_n, " +
									"metrics_id_n, dimension_1_n, dimension_2_n, dimension_3_n, dimension_4_n, dimension_5_n, dimension_6_n, " +
									"dimension_7_n, dimension_8_n, dimension_9_n, dimension_10_n, no_of_events_n, source_type_n, source_id_n, data_flag_n, instance_type_n, instance_id_n, " +
									"system_type_v ) values ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ) " +
									"on conflict ( day_id_n, actor_type_n, actor_id_n, event_type_n, metrics_type_n, metrics_id_n, " +
									"source_type_n, source_id_n, data_flag_n, instance_type_n, instance_id_n ) do update set " +
									"dimension_1_n = ?, dimension_2_n = ?, dimension_3_n = ?, dimension_4_n = ?, dimension_5_n = ?, dimension_6_n = ?, " +
									"dimension_7_n = ?, dimension_8_n = ?, dimension_9_n = ?, dimension_10_n = ?, no_of_events_n = ?;").replaceAll("daily_table", dailyTable));
						}
						else {
							// Insert query for daily table
							dailyTblInsertStmnt = connection.prepareStatement(("INSERT INTO kpi.daily_table(day_id_n, actor_type_n, actor_id_n, event_type_n, metrics_type_n, " +
									"metrics_id_n, dimension_1_n, dimension_2_n, dimension_3_n, dimension_4_n, dimension_5_n, dimension_6_n, dimension_7_n, " +
									"dimension_8_n, dimension_9_n, dimension_10_n, no_of_events_n, source_type_n, source_id_n, data_flag_n, instance_type_n, instance_id_n, system_type_v) "
									+ "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);").replaceAll("daily_table", dailyTable));
						}
						
						// Update query for daily table
						dailyTblUpdateStmnt = connection.prepareStatement(("UPDATE kpi.daily_table SET dimension_1_n = ?, dimension_2_n = ?, dimension_3_n = ?, dimension_4_n = ?, dimension_5_n = ?, " +
						  "dimension_6_n = ?, dimension_7_n = ?, dimension_8_n = ?, dimension_9_n = ?, dimension_10_n = ?, no_of_events_n = ?, last_updated_time_dt = ( select now() ) " +
						  "WHERE day_id_n = ? and event_type_n = ? and actor_type_n = ? and actor_id_n = ? and metrics_type_n = ? and metrics_id_n = ? and source_type_n = ? " +
						  "and source_id_n = ? and data_flag_n = ? and instance_type_n = ? and instance_id_n = ?").replaceAll("daily_table", dailyTable));
					}
					
					// Counters and timers are reset for each bean. Each counter holds the rows
					// queued since that statement's last flush and is reset when it reaches the
					// threshold.
					updateCount = 0;
					insertCount = 0;
					updateTime = 0l;
					insertTime = 0l;
					
				 // Process each record
					for (JSONObject joinResultSet : successList) {
						
					 // If Update operation
						if(joinResultSet.has("day_id_n") && !joinResultSet.getString("day_id_n").isEmpty()) {
							// A record with a non-empty day_id_n becomes an update and any other
							// record an insert. Each dimension is bound as a number when present
							// and not blank, and as SQL NULL when its key is missing or only
							// whitespace; for example, a value of "  " gives NULL.
							if(joinResultSet.has("dimension_1_n") && !joinResultSet.getString("dimension_1_n").trim().isEmpty()) {
								dailyTblUpdateStmnt.setLong(1, joinResultSet.getLong("dimension_1_n"));
							}  else {
								dailyTblUpdateStmnt.setNull(1, Types.NULL);
							}
							if(joinResultSet.has("dimension_2_n") && !joinResultSet.getString("dimension_2_n").trim().isEmpty()) {
								dailyTblUpdateStmnt.setLong(2, joinResultSet.getLong("dimension_2_n"));
							} else {
								dailyTblUpdateStmnt.setNull(2, Types.NULL);
							}
							if(joinResultSet.has("dimension_3_n") && !joinResultSet.getString("dimension_3_n").trim().isEmpty()) {
								dailyTblUpdateStmnt.setLong(3, joinResultSet.getLong("dimension_3_n"));
							} else {
								dailyTblUpdateStmnt.setNull(3, Types.NULL);
							}
							if(joinResultSet.has("dimension_4_n") && !joinResultSet.getString("dimension_4_n").trim().isEmpty()) {
								dailyTblUpdateStmnt.setLong(4, joinResultSet.getLong("dimension_4_n"));
							} else {
								dailyTblUpdateStmnt.setNull(4, Types.NULL);
							}
							if(joinResultSet.has("dimension_5_n") && !joinResultSet.getString("dimension_5_n").trim().isEmpty()) {
								dailyTblUpdateStmnt.setLong(5, joinResultSet.getLong("dimension_5_n"));
							} else {
								dailyTblUpdateStmnt.setNull(5, Types.NULL);
							}
							if(joinResultSet.has("dimension_6_n") && !joinResultSet.getString("dimension_6_n").trim().isEmpty()) {
								dailyTblUpdateStmnt.setLong(6, joinResultSet.getLong("dimension_6_n"));
							} else {
								dailyTblUpdateStmnt.setNull(6, Types.NULL);
							}
							if(joinResultSet.has("dimension_7_n") && !joinResultSet.getString("dimension_7_n").trim().isEmpty()) {
								dailyTblUpdateStmnt.setLong(7, joinResultSet.getLong("dimension_7_n"));
							} else {
								dailyTblUpdateStmnt.setNull(7, Types.NULL);
							}
							if(joinResultSet.has("dimension_8_n") && !joinResultSet.getString("dimension_8_n").trim().isEmpty()) {
								dailyTblUpdateStmnt.setLong(8, joinResultSet.getLong("dimension_8_n"));
							} else {
								dailyTblUpdateStmnt.setNull(8, Types.NULL);
							}
							if(joinResultSet.has("dimension_9_n") && !joinResultSet.getString("dimension_9_n").trim().isEmpty()) {
								dailyTblUpdateStmnt.setLong(9, joinResultSet.getLong("dimension_9_n"));
							} else {
								dailyTblUpdateStmnt.setNull(9, Types.NULL);
							}
							if(joinResultSet.has("dimension_10_n") && !joinResultSet.getString("dimension_10_n").trim().isEmpty()) {
								dailyTblUpdateStmnt.setLong(10, joinResultSet.getLong("dimension_10_n"));
							} else {
								dailyTblUpdateStmnt.setNull(10, Types.NULL);
							}
							// Parameters 11 to 22 follow the update text: first the event count,
							// then the eleven WHERE key columns in order. The day key is read from
							// id_n, the same field that fills day_id_n on insert. These fields are
							// read with getLong, so a missing key throws and the inner catch rolls
							// back and reports a failure.
							dailyTblUpdateStmnt.setLong(11, joinResultSet.getLong("no_of_events_n"));
							dailyTblUpdateStmnt.setLong(12, joinResultSet.getLong("id_n"));
							dailyTblUpdateStmnt.setLong(13, joinResultSet.getLong("event_type_n"));
							dailyTblUpdateStmnt.setLong(14, joinResultSet.getLong("actor_type_n"));
							dailyTblUpdateStmnt.setLong(15, joinResultSet.getLong("actor_id_n"));
							dailyTblUpdateStmnt.setLong(16, joinResultSet.getLong("metrics_type_n"));
							dailyTblUpdateStmnt.setLong(17, joinResultSet.getLong("metrics_id_n"));
							dailyTblUpdateStmnt.setLong(18, joinResultSet.getLong("source_type_n"));
							dailyTblUpdateStmnt.setLong(19, joinResultSet.getLong("source_id_n"));
							dailyTblUpdateStmnt.setLong(20, joinResultSet.getLong("data_flag_n"));
							dailyTblUpdateStmnt.setLong(21, joinResultSet.getLong("instance_type_n"));
							dailyTblUpdateStmnt.setLong(22, joinResultSet.getLong("instance_id_n"));
							// The count is raised before addBatch, so the 1000th queued row
							// triggers the flush right after it is added.
							updateCount++;
							dailyTblUpdateStmnt.addBatch();
							if(updateCount >= insertThreshold) {
							  // Execute updateBatch
								updtTm = System.currentTimeMillis();
								// Executing the batch sends the rows but does not commit them;
								// they stay in the open transaction.
								int[] rowsUpdated = dailyTblUpdateStmnt.executeBatch();
								TLogger.debug(rowsUpdated.length + " Rows Updated in daily table..");
								// toMillis on a millisecond value returns it unchanged, so this
								// adds the elapsed milliseconds.
								updateTime = updateTime + TimeUnit.MILLISECONDS.toMillis( System.currentTimeMillis() - updtTm );
								updateCount = 0;
							} 
						}
					 // Else Insert Operation	
						else {
							// Insert parameters 1 to 23 follow the column list. id_n fills
							// day_id_n, then come the key columns, the ten dimensions, the event
							// count, the source, flag and instance columns, and the constant text
							// External for system_type_v.
							dailyTblInsertStmnt.setLong(1, joinResultSet.getLong("id_n"));
							dailyTblInsertStmnt.setLong(2, joinResultSet.getLong("actor_type_n"));
							dailyTblInsertStmnt.setLong(3, joinResultSet.getLong("actor_id_n"));
							dailyTblInsertStmnt.setLong(4, joinResultSet.getLong("event_type_n"));
							dailyTblInsertStmnt.setLong(5, joinResultSet.getLong("metrics_type_n"));
							dailyTblInsertStmnt.setLong(6, joinResultSet.getLong("metrics_id_n"));
							if(joinResultSet.has("dimension_1_n") && !joinResultSet.getString("dimension_1_n").trim().isEmpty()) {
								dailyTblInsertStmnt.setLong(7, joinResultSet.getLong("dimension_1_n"));
							} else {
								dailyTblInsertStmnt.setNull(7, Types.NULL);
							}
							if(joinResultSet.has("dimension_2_n") && !joinResultSet.getString("dimension_2_n").trim().isEmpty()) {
								dailyTblInsertStmnt.setLong(8, joinResultSet.getLong("dimension_2_n"));
							} else {
								dailyTblInsertStmnt.setNull(8, Types.NULL);
							}
							if(joinResultSet.has("dimension_3_n") && !joinResultSet.getString("dimension_3_n").trim().isEmpty()) {
								dailyTblInsertStmnt.setLong(9, joinResultSet.getLong("dimension_3_n"));
							} else {
								dailyTblInsertStmnt.setNull(9, Types.NULL);
							}
							if(joinResultSet.has("dimension_4_n") && !joinResultSet.getString("dimension_4_n").trim().isEmpty()) {
								dailyTblInsertStmnt.setLong(10, joinResultSet.getLong("dimension_4_n"));
							} else {
								dailyTblInsertStmnt.setNull(10, Types.NULL);
							}
							if(joinResultSet.has("dimension_5_n") && !joinResultSet.getString("dimension_5_n").trim().isEmpty()) {
								dailyTblInsertStmnt.setLong(11, joinResultSet.getLong("dimension_5_n"));
							} else {
								dailyTblInsertStmnt.setNull(11, Types.NULL);
							}
							if(joinResultSet.has("dimension_6_n") && !joinResultSet.getString("dimension_6_n").trim().isEmpty()) {
								dailyTblInsertStmnt.setLong(12, joinResultSet.getLong("dimension_6_n"));
							} else {
								dailyTblInsertStmnt.setNull(12, Types.NULL);
							}
							if(joinResultSet.has("dimension_7_n") && !joinResultSet.getString("dimension_7_n").trim().isEmpty()) {
								dailyTblInsertStmnt.setLong(13, joinResultSet.getLong("dimension_7_n"));
							} else {
								dailyTblInsertStmnt.setNull(13, Types.NULL);
							}
							if(joinResultSet.has("dimension_8_n") && !joinResultSet.getString("dimension_8_n").trim().isEmpty()) {
								dailyTblInsertStmnt.setLong(14, joinResultSet.getLong("dimension_8_n"));
							} else {
								dailyTblInsertStmnt.setNull(14, Types.NULL);
							}
							if(joinResultSet.has("dimension_9_n") && !joinResultSet.getString("dimension_9_n").trim().isEmpty()) {
								dailyTblInsertStmnt.setLong(15, joinResultSet.getLong("dimension_9_n"));
							} else {
								dailyTblInsertStmnt.setNull(15, Types.NULL);
							}
							if(joinResultSet.has("dimension_10_n") && !joinResultSet.getString("dimension_10_n").trim().isEmpty()) {
								dailyTblInsertStmnt.setLong(16, joinResultSet.getLong("dimension_10_n"));
							} else {
								dailyTblInsertStmnt.setNull(16, Types.NULL);
							}
							dailyTblInsertStmnt.setLong(17, joinResultSet.getLong("no_of_events_n"));
							dailyTblInsertStmnt.setLong(18, joinResultSet.getLong("source_type_n"));
							dailyTblInsertStmnt.setLong(19, joinResultSet.getLong("source_id_n"));
							dailyTblInsertStmnt.setLong(20, joinResultSet.getLong("data_flag_n"));
							dailyTblInsertStmnt.setLong(21, joinResultSet.getLong("instance_type_n"));
							dailyTblInsertStmnt.setLong(22, joinResultSet.getLong("instance_id_n"));
							dailyTblInsertStmnt.setString(23, "External");
							// For this interface the plain insert is the upsert, whose do update
							// clause adds eleven placeholders. Parameters 24 to 33 repeat the ten
							// dimensions and 34 the event count, which makes 23 plus 11 = 34 in
							// all. A row with a conflicting key therefore has those columns
							// overwritten with the new values.
							if(interfaceId.longValue() == IntegrationConstants.ORG_BALANCE_INTERFACE_ID.longValue()) {
								// Values for the on conflict update clause
								
								if(joinResultSet.has("dimension_1_n") && !joinResultSet.getString("dimension_1_n").trim().isEmpty()) {
									dailyTblInsertStmnt.setLong(24, joinResultSet.getLong("dimension_1_n"));
								} else {
									dailyTblInsertStmnt.setNull(24, Types.NULL);
								}
								if(joinResultSet.has("dimension_2_n") && !joinResultSet.getString("dimension_2_n").trim().isEmpty()) {
									dailyTblInsertStmnt.setLong(25, joinResultSet.getLong("dimension_2_n"));
								} else {
									dailyTblInsertStmnt.setNull(25, Types.NULL);
								}
								if(joinResultSet.has("dimension_3_n") && !joinResultSet.getString("dimension_3_n").trim().isEmpty()) {
									dailyTblInsertStmnt.setLong(26, joinResultSet.getLong("dimension_3_n"));
								} else {
									dailyTblInsertStmnt.setNull(26, Types.NULL);
								}
								if(joinResultSet.has("dimension_4_n") && !joinResultSet.getString("dimension_4_n").trim().isEmpty()) {
									dailyTblInsertStmnt.setLong(27, joinResultSet.getLong("dimension_4_n"));
								} else {
									dailyTblInsertStmnt.setNull(27, Types.NULL);
								}
								if(joinResultSet.has("dimension_5_n") && !joinResultSet.getString("dimension_5_n").trim().isEmpty()) {
									dailyTblInsertStmnt.setLong(28, joinResultSet.getLong("dimension_5_n"));
								} else {
									dailyTblInsertStmnt.setNull(28, Types.NULL);
								}
								if(joinResultSet.has("dimension_6_n") && !joinResultSet.getString("dimension_6_n").trim().isEmpty()) {
									dailyTblInsertStmnt.setLong(29, joinResultSet.getLong("dimension_6_n"));
								} else {
									dailyTblInsertStmnt.setNull(29, Types.NULL);
								}
								if(joinResultSet.has("dimension_7_n") && !joinResultSet.getString("dimension_7_n").trim().isEmpty()) {
									dailyTblInsertStmnt.setLong(30, joinResultSet.getLong("dimension_7_n"));
								} else {
									dailyTblInsertStmnt.setNull(30, Types.NULL);
								}
								if(joinResultSet.has("dimension_8_n") && !joinResultSet.getString("dimension_8_n").trim().isEmpty()) {
									dailyTblInsertStmnt.setLong(31, joinResultSet.getLong("dimension_8_n"));
								} else {
									dailyTblInsertStmnt.setNull(31, Types.NULL);
								}
								if(joinResultSet.has("dimension_9_n") && !joinResultSet.getString("dimension_9_n").trim().isEmpty()) {
									dailyTblInsertStmnt.setLong(32, joinResultSet.getLong("dimension_9_n"));
								} else {
									dailyTblInsertStmnt.setNull(32, Types.NULL);
								}
								if(joinResultSet.has("dimension_10_n") && !joinResultSet.getString("dimension_10_n").trim().isEmpty()) {
									dailyTblInsertStmnt.setLong(33, joinResultSet.getLong("dimension_10_n"));
								} else {
									dailyTblInsertStmnt.setNull(33, Types.NULL);
								}
								dailyTblInsertStmnt.setLong(34, joinResultSet.getLong("no_of_events_n"));
							}
							// As with updates, the 1000th queued insert flushes the batch and
							// resets the count.
							insertCount++;
							dailyTblInsertStmnt.addBatch();
							if(insertCount >= insertThreshold) {
							  // Execute insertBatch
								insertTm = System.currentTimeMillis();
								int[] rowsUpdated = dailyTblInsertStmnt.executeBatch();
								TLogger.debug(rowsUpdated.length + " Rows Inserted in daily table..");
								insertTime = insertTime + TimeUnit.MILLISECONDS.toMillis( System.currentTimeMillis() - insertTm );
								insertCount = 0;
							} 
							
						}
					}
					
				  // Check any remaining records in the bulk insert batch. If yes, execute the same.
					if(updateCount % insertThreshold > 0) {
						// Each counter is reset to 0 on reaching the threshold, so it stays below
						// 1000 and the modulo equals the count. A count of 0 skips the call, and
						// in that case no rows are left queued.
						updtTm = System.currentTimeMillis();
						int[] rowsUpdated = dailyTblUpdateStmnt.executeBatch();
						TLogger.debug(rowsUpdated.length + " Rows Updated in daily table..");
						updateTime = updateTime + TimeUnit.MILLISECONDS.toMillis( System.currentTimeMillis() - updtTm );
					}
					if(insertCount % insertThreshold > 0) {
						insertTm = System.currentTimeMillis();
						int[] rowsUpdated = dailyTblInsertStmnt.executeBatch();
						TLogger.debug(rowsUpdated.length + " Rows Inserted in daily table..");
						insertTime = insertTime + TimeUnit.MILLISECONDS.toMillis( System.currentTimeMillis() - insertTm );
					}
					// Both timers cover only the executeBatch calls for this bean, not the binding
					// or statement preparation.
					TLogger.info("Daily Table - Total Insert time :: " + insertTime + " ms");
					TLogger.info("Daily Table - Total update time :: " + updateTime + " ms");
					// Closed here because both statements are prepared again for every bean. The
					// finally block closes the last pair again, and under JDBC closing an
					// already-closed statement has no effect.
					dailyTblInsertStmnt.close();
					dailyTblUpdateStmnt.close();
				}
				
			  // Monthly KPI Feed Insertion
				if(successList.size() > 0 && (frequency == 2 || frequency == 3) && frequencyType.equalsIgnoreCase("Monthly")) {
					// Mirrors the daily block with month_id_n and the monthly tables. No interface
					// gets an upsert here, so each insert text has exactly 23 placeholders.
					if(crossSellingFlag != null && crossSellingFlag) {
					// SQL queries for cross selling KPI monthly feed
						monthlyTblInsertStmnt = connection.prepareStatement(("INSERT INTO kpi.monthly_table(month_id_n, actor_type_n, actor_id_n, event_type_n, metrics_type_n, " +
							    "metrics_id_n, dimension_1_n, dimension_2_n, dimension_3_n, dimension_4_n, dimension_5_n, dimension_6_n, dimension_7_n, " +
							    "dimension_8_n, dimension_9_n, dimension_10_n, no_of_events_n, source_type_n, source_id_n, data_flag_n, instance_type_n, instance_id_n, system_type_v) "
							    + "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);").replaceAll("monthly_table", csMonthlyTable));
						
						// Update query for monthly table
						monthlyTblUpdateStmnt = connection.prepareStatement(("UPDATE kpi.monthly_table SET dimension_1_n = ?, dimension_2_n = ?, dimension_3_n = ?, dimension_4_n = ?, dimension_5_n = ?, " +
						  "dimension_6_n = ?, dimension_7_n = ?, dimension_8_n = ?, dimension_9_n = ?, dimension_10_n = ?, no_of_events_n = ?, last_updated_time_dt = ( select now() ) " +
						  "WHERE month_id_n = ? and event_type_n = ? and actor_type_n = ? and actor_id_n = ? and metrics_type_n = ? and metrics_id_n = ? and source_type_n = ? " +
						  "and source_id_n = ? and data_flag_n = ? and instance_type_n = ? and instance_id_n = ?").replaceAll("monthly_table", csMonthlyTable));
					}
					else {
						// Insert query for monthly table
						monthlyTblInsertStmnt = connection.prepareStatement(("INSERT INTO kpi.monthly_table(month_id_n, actor_type_n, actor_id_n, event_type_n, metrics_type_n, " +
							    "metrics_id_n, dimension_1_n, dimension_2_n, dimension_3_n, dimension_4_n, dimension_5_n, dimension_6_n, dimension_7_n, " +
							    "dimension_8_n, dimension_9_n, dimension_10_n, no_of_events_n, source_type_n, source_id_n, data_flag_n, instance_type_n, instance_id_n, system_type_v) "
							    + "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);").replaceAll("monthly_table", monthlyTable));
						
						// Update query for monthly table
						monthlyTblUpdateStmnt = connection.prepareStatement(("UPDATE kpi.monthly_table SET dimension_1_n = ?, dimension_2_n = ?, dimension_3_n = ?, dimension_4_n = ?, dimension_5_n = ?, " +
						  "dimension_6_n = ?, dimension_7_n = ?, dimension_8_n = ?, dimension_9_n = ?, dimension_10_n = ?, no_of_events_n = ?, last_updated_time_dt = ( select now() ) " +
						  "WHERE month_id_n = ? and event_type_n = ? and actor_type_n = ? and actor_id_n = ? and metrics_type_n = ? and metrics_id_n = ? and source_type_n = ? " +
						  "and source_id_n = ? and data_flag_n = ? and instance_type_n = ? and instance_id_n = ?").replaceAll("monthly_table", monthlyTable));	
					}
					
					
					// Reset so that the monthly counts and timings do not include earlier work.
					updateCount = 0;
					insertCount = 0;
					updateTime = 0l;
					insertTime = 0l;
				 
				 // Process each record
					for (JSONObject joinResultSet : successList) {
						
					 // If Update operation
						if(joinResultSet.has("month_id_n") && !joinResultSet.getString("month_id_n").isEmpty()) {
							// month_id_n decides between update and insert. The month key bound as
							// parameter 12 is read from month_id_n itself.
							if(joinResultSet.has("dimension_1_n") && !joinResultSet.getString("dimension_1_n").trim().isEmpty()) {
								monthlyTblUpdateStmnt.setLong(1, joinResultSet.getLong("dimension_1_n"));
							} else {
								monthlyTblUpdateStmnt.setNull(1, Types.NULL);
							}
							if(joinResultSet.has("dimension_2_n") && !joinResultSet.getString("dimension_2_n").trim().isEmpty()) {
								monthlyTblUpdateStmnt.setLong(2, joinResultSet.getLong("dimension_2_n"));
							} else {
								monthlyTblUpdateStmnt.setNull(2, Types.NULL);
							}
							if(joinResultSet.has("dimension_3_n") && !joinResultSet.getString("dimension_3_n").trim().isEmpty()) {
								monthlyTblUpdateStmnt.setLong(3, joinResultSet.getLong("dimension_3_n"));
							} else {
								monthlyTblUpdateStmnt.setNull(3, Types.NULL);
							}
							if(joinResultSet.has("dimension_4_n") && !joinResultSet.getString("dimension_4_n").trim().isEmpty()) {
								monthlyTblUpdateStmnt.setLong(4, joinResultSet.getLong("dimension_4_n"));
							} else {
								monthlyTblUpdateStmnt.setNull(4, Types.NULL);
							}
							if(joinResultSet.has("dimension_5_n") && !joinResultSet.getString("dimension_5_n").trim().isEmpty()) {
								monthlyTblUpdateStmnt.setLong(5, joinResultSet.getLong("dimension_5_n"));
							} else {
								monthlyTblUpdateStmnt.setNull(5, Types.NULL);
							}
							if(joinResultSet.has("dimension_6_n") && !joinResultSet.getString("dimension_6_n").trim().isEmpty()) {
								monthlyTblUpdateStmnt.setLong(6, joinResultSet.getLong("dimension_6_n"));
							} else {
								monthlyTblUpdateStmnt.setNull(6, Types.NULL);
							}
							if(joinResultSet.has("dimension_7_n") && !joinResultSet.getString("dimension_7_n").trim().isEmpty()) {
								monthlyTblUpdateStmnt.setLong(7, joinResultSet.getLong("dimension_7_n"));
							} else {
								monthlyTblUpdateStmnt.setNull(7, Types.NULL);
							}
							if(joinResultSet.has("dimension_8_n") && !joinResultSet.getString("dimension_8_n").trim().isEmpty()) {
								monthlyTblUpdateStmnt.setLong(8, joinResultSet.getLong("dimension_8_n"));
							} else {
								monthlyTblUpdateStmnt.setNull(8, Types.NULL);
							}
							if(joinResultSet.has("dimension_9_n") && !joinResultSet.getString("dimension_9_n").trim().isEmpty()) {
								monthlyTblUpdateStmnt.setLong(9, joinResultSet.getLong("dimension_9_n"));
							} else {
								monthlyTblUpdateStmnt.setNull(9, Types.NULL);
							}
							if(joinResultSet.has("dimension_10_n") && !joinResultSet.getString("dimension_10_n").trim().isEmpty()) {
								monthlyTblUpdateStmnt.setLong(10, joinResultSet.getLong("dimension_10_n"));
							} else {
								monthlyTblUpdateStmnt.setNull(10, Types.NULL);
							}
							// Every field from parameter 11 on is read with getLong, so each must
							// be present and numeric. A missing key throws, and the inner catch
							// rolls back and posts a failure.
							monthlyTblUpdateStmnt.setLong(11, joinResultSet.getLong("no_of_events_n"));
							monthlyTblUpdateStmnt.setLong(12, joinResultSet.getLong("month_id_n"));
							monthlyTblUpdateStmnt.setLong(13, joinResultSet.getLong("event_type_n"));
							monthlyTblUpdateStmnt.setLong(14, joinResultSet.getLong("actor_type_n"));
							monthlyTblUpdateStmnt.setLong(15, joinResultSet.getLong("actor_id_n"));
							monthlyTblUpdateStmnt.setLong(16, joinResultSet.getLong("metrics_type_n"));
							monthlyTblUpdateStmnt.setLong(17, joinResultSet.getLong("metrics_id_n"));
							monthlyTblUpdateStmnt.setLong(18, joinResultSet.getLong("source_type_n"));
							monthlyTblUpdateStmnt.setLong(19, joinResultSet.getLong("source_id_n"));
							monthlyTblUpdateStmnt.setLong(20, joinResultSet.getLong("data_flag_n"));
							monthlyTblUpdateStmnt.setLong(21, joinResultSet.getLong("instance_type_n"));
							monthlyTblUpdateStmnt.setLong(22, joinResultSet.getLong("instance_id_n"));
							updateCount++;
							monthlyTblUpdateStmnt.addBatch();
							if(updateCount >= insertThreshold) {
							  // Execute updateBatch
								updtTm = System.currentTimeMillis();
								int[] rowsUpdated = monthlyTblUpdateStmnt.executeBatch();
								TLogger.debug(rowsUpdated.length + " Rows Updated in monthly table..");
								updateTime = updateTime + TimeUnit.MILLISECONDS.toMillis( System.currentTimeMillis() - updtTm );
								updateCount = 0;
							} 
						}
					 // Else Insert Operation	
						else {
							// id_n fills month_id_n. This insert has no conflict clause, so a
							// duplicate key fails the batch and sends control to the inner catch.
							monthlyTblInsertStmnt.setLong(1, joinResultSet.getLong("id_n"));
							monthlyTblInsertStmnt.setLong(2, joinResultSet.getLong("actor_type_n"));
							monthlyTblInsertStmnt.setLong(3, joinResultSet.getLong("actor_id_n"));
							monthlyTblInsertStmnt.setLong(4, joinResultSet.getLong("event_type_n"));
							monthlyTblInsertStmnt.setLong(5, joinResultSet.getLong("metrics_type_n"));
							monthlyTblInsertStmnt.setLong(6, joinResultSet.getLong("metrics_id_n"));
							if(joinResultSet.has("dimension_1_n") && !joinResultSet.getString("dimension_1_n").trim().isEmpty()) {
								monthlyTblInsertStmnt.setLong(7, joinResultSet.getLong("dimension_1_n"));
							} else {
								monthlyTblInsertStmnt.setNull(7, Types.NULL);
							}
							if(joinResultSet.has("dimension_2_n") && !joinResultSet.getString("dimension_2_n").trim().isEmpty()) {
								monthlyTblInsertStmnt.setLong(8, joinResultSet.getLong("dimension_2_n"));
							} else {
								monthlyTblInsertStmnt.setNull(8, Types.NULL);
							}
							if(joinResultSet.has("dimension_3_n") && !joinResultSet.getString("dimension_3_n").trim().isEmpty()) {
								monthlyTblInsertStmnt.setLong(9, joinResultSet.getLong("dimension_3_n"));
							} else {
								monthlyTblInsertStmnt.setNull(9, Types.NULL);
							}
							if(joinResultSet.has("dimension_4_n") && !joinResultSet.getString("dimension_4_n").trim().isEmpty()) {
								monthlyTblInsertStmnt.setLong(10, joinResultSet.getLong("dimension_4_n"));
							} else {
								monthlyTblInsertStmnt.setNull(10, Types.NULL);
							}
							if(joinResultSet.has("dimension_5_n") && !joinResultSet.getString("dimension_5_n").trim().isEmpty()) {
								monthlyTblInsertStmnt.setLong(11, joinResultSet.getLong("dimension_5_n"));
							} else {
								monthlyTblInsertStmnt.setNull(11, Types.NULL);
							}
							if(joinResultSet.has("dimension_6_n") && !joinResultSet.getString("dimension_6_n").trim().isEmpty()) {
								monthlyTblInsertStmnt.setLong(12, joinResultSet.getLong("dimension_6_n"));
							} else {
								monthlyTblInsertStmnt.setNull(12, Types.NULL);
							}
							if(joinResultSet.has("dimension_7_n") && !joinResultSet.getString("dimension_7_n").trim().isEmpty()) {
								monthlyTblInsertStmnt.setLong(13, joinResultSet.getLong("dimension_7_n"));
							} else {
								monthlyTblInsertStmnt.setNull(13, Types.NULL);
							}
							if(joinResultSet.has("dimension_8_n") && !joinResultSet.getString("dimension_8_n").trim().isEmpty()) {
								monthlyTblInsertStmnt.setLong(14, joinResultSet.getLong("dimension_8_n"));
							} else {
								monthlyTblInsertStmnt.setNull(14, Types.NULL);
							}
							if(joinResultSet.has("dimension_9_n") && !joinResultSet.getString("dimension_9_n").trim().isEmpty()) {
								monthlyTblInsertStmnt.setLong(15, joinResultSet.getLong("dimension_9_n"));
							} else {
								monthlyTblInsertStmnt.setNull(15, Types.NULL);
							}
							if(joinResultSet.has("dimension_10_n") && !joinResultSet.getString("dimension_10_n").trim().isEmpty()) {
								monthlyTblInsertStmnt.setLong(16, joinResultSet.getLong("dimension_10_n"));
							} else {
								monthlyTblInsertStmnt.setNull(16, Types.NULL);
							}
							monthlyTblInsertStmnt.setLong(17, joinResultSet.getLong("no_of_events_n"));
							monthlyTblInsertStmnt.setLong(18, joinResultSet.getLong("source_type_n"));
							monthlyTblInsertStmnt.setLong(19, joinResultSet.getLong("source_id_n"));
							monthlyTblInsertStmnt.setLong(20, joinResultSet.getLong("data_flag_n"));
							monthlyTblInsertStmnt.setLong(21, joinResultSet.getLong("instance_type_n"));
							monthlyTblInsertStmnt.setLong(22, joinResultSet.getLong("instance_id_n"));
							monthlyTblInsertStmnt.setString(23, "External");
							insertCount++;
							monthlyTblInsertStmnt.addBatch();
							// Flushes every 1000 queued inserts, as in the daily block.
							if(insertCount >= insertThreshold) {
							  // Execute insertBatch
								insertTm = System.currentTimeMillis();
								int[] rowsUpdated = monthlyTblInsertStmnt.executeBatch();
								TLogger.debug(rowsUpdated.length + " Rows Inserted in monthly table..");
								insertTime = insertTime + TimeUnit.MILLISECONDS.toMillis( System.currentTimeMillis() - insertTm );
								insertCount = 0;
							} 
							
						}
					}
					
				  // Check any remaining records in the bulk insert batch. If yes, execute the same.
					if(updateCount % insertThreshold > 0) {
						// Sends whatever is still queued below the threshold; for example, the
						// last 234 of 1234 updates.
						updtTm = System.currentTimeMillis();
						int[] rowsUpdated = monthlyTblUpdateStmnt.executeBatch();
						TLogger.debug(rowsUpdated.length + " Rows Updated in monthly table..");
						updateTime = updateTime + TimeUnit.MILLISECONDS.toMillis( System.currentTimeMillis() - updtTm );
					}
					if(insertCount % insertThreshold > 0) {
						insertTm = System.currentTimeMillis();
						int[] rowsUpdated = monthlyTblInsertStmnt.executeBatch();
						TLogger.debug(rowsUpdated.length + " Rows Inserted in monthly table..");
						insertTime = insertTime + TimeUnit.MILLISECONDS.toMillis( System.currentTimeMillis() - insertTm );
					}
					TLogger.info("Monthly Table - Total Insert time :: " + insertTime + " ms");
					TLogger.info("Monthly Table - Total update time :: " + updateTime + " ms");
					// Closed per bean; the finally block repeats the close for the last pair.
					monthlyTblInsertStmnt.close();
					monthlyTblUpdateStmnt.close();
				}
			}
			}
			catch(Exception exception) {
				// Rolls back all uncommitted writes of this call, including rows from earlier
				// beans that were flushed but not committed. It then posts a failure bean, which
				// skips the output forwarding below and ends the loop on its next pass.
				connection.rollback();
				TLogger.error(exception.getMessage(), exception);
				failureQueue.offer(new FileDataBean(), 5L, TimeUnit.SECONDS);
			}
			
		// Send this FileDataBean object to next level
			if(outputQueue != null) {
				// Built for every data bean, including one whose records were empty or matched
				// neither block. It carries the same record list and the failure list as this
				// method holds it.
				outputFileDataBean = new FileDataBean();
				outputFileDataBean.setInterfaceId(interfaceId);
				outputFileDataBean.setBatchId(batchId);
				outputFileDataBean.setFileId(fileId);
				outputFileDataBean.setSuccessData(successList);
				outputFileDataBean.setFailureData(failureList);
				// Unlike the marker path, this loop does not inspect the head of the output queue.
				// It offers until space frees up, a failure appears, or the retry limit posts a
				// failure.
				int retryCount = 0;
				while ( true ) {
					if(failureQueue.size() > 0) {
						TLogger.debug("Exception occured..");
						outputFileDataBean = null;
						break;
					}
					else {
						if(outputQueue.offer(outputFileDataBean, 5L, TimeUnit.SECONDS)) {
							outputFileDataBean = null;
							TLogger.debug("Sent FileDataBean to InterfaceFileProcessor");
							break;
						}
						else {
							if(retryCount >= IntegrationConstants.KPI_FEED_QUEUE_RETRY_COUNT) {
								TLogger.error("Failed to send the Request Data even after configured retry times..");
								failureQueue.offer(new FileDataBean(), 5L, TimeUnit.SECONDS);
							}
							retryCount++;
							TLogger.debug("Failed to send FileDataBean to InterfaceFileProcessor");
							// Waits 1.5 seconds between attempts, on top of the offer's own wait
							// of up to five seconds.
							Thread.sleep(1500l);
						}
					}
				}
			}
			}
			// Reached only after processLoop ends. On the marker path this commits the writes of
			// every bean taken in this call; on the failure path the rollback has already emptied
			// the transaction.
			connection.commit();
			return;
		}
		catch(Exception exception) {
			// Catches what the inner handler does not cover, such as a missing queue, a bad
			// configuration string, an interrupted sleep or a failed commit. It rolls back and
			// rethrows so that run can signal the other stages.
			connection.rollback();
			TLogger.error("Unhandled Exception -->", exception);
			throw exception;
		}
		finally {
			// Statements may still be open if an exception left a block before its own close
			// calls. The connection is closed last, after its statements.
			try {
				if(dailyTblInsertStmnt != null)
					dailyTblInsertStmnt.close();
				if(dailyTblUpdateStmnt != null)
					dailyTblUpdateStmnt.close();
				if(monthlyTblInsertStmnt != null)
					monthlyTblInsertStmnt.close();
				if(monthlyTblUpdateStmnt != null)
					monthlyTblUpdateStmnt.close();
				if(connection != null)
					connection.close();
			}
			catch(Exception exception) {
				TLogger.error("Unhandled Exception -->", exception);
			}
			inputFileDataBean = null;
			outputFileDataBean = null;
			batchId = null;
			successList = null;
			frequency = null;
			insertThreshold = null;
			dailyTblInsertStmnt = null;
			dailyTblUpdateStmnt = null;
			updateCount = null;
			insertCount = null;
			updateTime = null;
			insertTime = null;
			monthlyTblInsertStmnt = null;
			monthlyTblUpdateStmnt = null;
			updtTm = null;
			insertTm = null;
			attributeMap = null;
			fieldLookupConf = null;
			fieldLookupConfObj = null;
			dailyTable = null;
			monthlyTable = null;
			csDailyTable = null;
			csMonthlyTable = null;
			crossSellingFlag = null;
			connection = null;
			// Elapsed time is measured from startTime, which was set when the object was created.
			TLogger.info("KPI Aggregation "+ interfaceId + " completed in " + TimeUnit.MILLISECONDS.toMillis( System.currentTimeMillis() - startTime ) + " ms");
		} 
	}


	/**
	 * Thread entry that runs processRequest with the stored ids. Only an exception that escapes
	 * processRequest starts the shutdown path: first an end marker downstream when an output queue
	 * exists, then a failure signal.
	 */
	@Override
	public void run() {
		try {
			processRequest(this.interfaceId, this.fileId);
		} catch (Exception exception) {
			TLogger.error(exception.getMessage(), exception);
			if (this.outputQueue != null) {
				cleanUp();
			}
			stopProcess();
		} 
	}


	/**
	 * Pushes an end marker to the next stage after a failed run. It stops early if a failure is
	 * already posted or the output queue's head is already a marker. Past the retry limit, each
	 * failed offer also posts a failure, which ends the loop; exceptions are logged, not rethrown.
	 */
	private void cleanUp() {
		FileDataBean outputFileDataBean = null;
		int retryCount = 0;
		try {
			while (true) {
				if (this.failureQueue.size() > 0) {
					TLogger.debug("Exception occured..");
					outputFileDataBean = null;
					break;
				} 
				outputFileDataBean = this.outputQueue.peek();
				if (outputFileDataBean != null && outputFileDataBean.getBatchId() == null)  {
					outputFileDataBean = null;
					break;
				} 
				// The newly constructed bean is logged as empty and is what the next stage
				// receives as the marker.
				if(this.outputQueue.offer(new FileDataBean(), 5L, TimeUnit.SECONDS)) {
					TLogger.info("Sent empty FileDataBean to the next level");
					outputFileDataBean = null;
					break;
				}
				else {
					// Counting works as in processRequest, but the pause between attempts here is
					// one second.
					if(retryCount >= IntegrationConstants.KPI_FEED_QUEUE_RETRY_COUNT) {
						TLogger.error("Failed to send the Request Data even after configured retry times..");
						this.failureQueue.offer(new FileDataBean(), 5L, TimeUnit.SECONDS);
					}
					retryCount++;
					TLogger.info("Failed to send empty FileDataBean to the next level");
					Thread.sleep(1000l);
				}
			}
			
			
		} catch (Exception e) {
			TLogger.error("Exception occured in KPIAggregator.cleanUp :: " + e);
			outputFileDataBean = null;
		} finally {
			outputFileDataBean = null;
		} 
	}


	/**
	 * Posts one failure bean unless the failure queue already holds one, so a failure already
	 * posted by cleanUp is not doubled. There is no retry limit: it tries every second until an
	 * offer succeeds or another failure shows up.
	 */
	private void stopProcess() {
		try {
			while ( true ) {
				if (this.failureQueue.size() > 0) {
					TLogger.debug("KPIAggregator :: Failure Queue already having message..");
					break;
				} 
				if(this.failureQueue.offer(new FileDataBean(), 5L, TimeUnit.SECONDS)) {
					TLogger.info("Sent empty FileDataBean from KPIAggregator");
					break;
				}
				TLogger.info("Failed to send empty FileDataBean from KPIAggregator");
				Thread.sleep(1000l);
			}
		} catch (Exception e) {
			// Errors, including an interrupted sleep, are only logged, so run returns normally
			// after this.
			TLogger.error("Exception occured in KPIAggregator.stopProcess :: " + e);
		} 
	}
}

/*
 * Finishes a file run on its own thread: it drains data beans from the inherited input queue,
 * hands each bean's success rows to the Mongo processor when the file properties carry a Mongo
 * config, and then writes the final status to the file's summary record. The loop stops on an end
 * marker, which is a bean with no interface id, or as soon as the shared failure queue holds
 * anything. A failure inside the loop is pushed onto that failure queue, and a failure of the
 * whole run is pushed there by stopProcess. The inherited fields must be set by initiateProcess
 * before run is called.
 */
package com.evvatia.integration.services.springCamel.processor;

import com.evvatia.common.configuration.PropertiesLoader;
import com.evvatia.entities.integration.InterfaceFileSummary;
import com.evvatia.integration.services.interfaces.FileDataBean;
import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.evvatia.integration.services.interfaces.IntegrationManagement;
import com.evvatia.integration.services.springCamel.AbstractFileProcessor;
import com.evvatia.integration.services.util.InterfaceServiceUtil;
import com.mongodb.BasicDBObject;
import com.mongodb.util.JSON;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.treetechnologies.common.exception.ApplicationException;
import net.treetechnologies.common.logger.TLogger;
import net.treetechnologies.entities.masters.Status;

import org.apache.camel.Exchange;
import org.json.simple.parser.JSONParser;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Processor to mark file processing completion by updating the metadata of the file in interfaceFileSummary.
 * Note that this file processor extends AbstractFileProcessor and implements Runnable. So it will always execute 
 * in a separate thread.
 * 
 * When the data beans are available in inputQueue, their success data is passed to the MongoFileProcessor
 * (if a mongo config is present). At the end the interfaceFileSummary is updated with the final status.
 * 
 */
public class InterfaceSummaryProcessor extends AbstractFileProcessor implements Runnable {

	/**
	 * Used after the loop to persist the updated file summary.
	 */
	@Autowired
	InterfaceServiceUtil interfaceServiceUtil;
	
	/**
	 * Receives each bean's success data, but only when a Mongo config is present.
	 */
	@Autowired
	MongoFileProcessor mongoFileProcessor;


	
	/**
	 * Registers this instance as the child processor before the parent's setup runs, so the parent
	 * can work with this subclass.
	 */
	@Override
	public void initiateProcess(Exchange exchange) throws ApplicationException{	
		
		super.setChildProcessor(this);	
		super.initiateProcess(exchange);
		 		
	}

	/**
	 * Reads the inherited fileDataBean, inputQueue and failureQueue, so those must be filled
	 * before this runs; any exception is logged and rethrown to run.
	 */
	public void processInterfaceSummaryRequest(Long interfaceId, Long fileId) throws Exception {

		Long startTime = System.currentTimeMillis();
		FileDataBean inputFileDataBean = null;
		java.util.List<org.json.JSONObject> successData = null;
		java.util.List<org.json.JSONObject> failureData = null;
		InterfaceFileSummary interfaceFileSummary = null;
		Status status = null;
		Connection connection = null;
		ResultSet resultSet = null;
		PreparedStatement statement = null;
		org.json.simple.JSONObject mongoConfigObject = null;
		String csvDelimiter = null;
		Boolean dataFlag = null;
		PreparedStatement tmpKPIAggrInsertQry = null;
		PreparedStatement tempTblEntrySlctStmnt = null;
		ResultSet lookupFailedSet = null;
		PreparedStatement tempTblInsertStmnt = null;
		BasicDBObject fieldLookupConf = null;
		String fieldLookupConfStr = null;
		BasicDBObject errorCodeObj = null;
		BasicDBObject fieldObj = null;
		List<String> failedDataSet = null;
		PreparedStatement deleteStatement = null;
		String tableName = null;
		String lookupQuery = null;
		try {

			TLogger.debug("processInterfaceSummaryRequest "+Thread.currentThread().getName()+" initiated at "+new Date()+", interfaceId : "+interfaceId+" file Id : "+fileId);
			// checking input queue
			if (this.inputQueue == null) {
				// Without a queue there is nothing to wait on, so the run fails at once and no
				// connection is opened.
				TLogger.debug("Input Queue is null..");
				throw new IntegrationManagement.InterfaceServiceException("Input Queue is null..", null);
			}

			connection = InterfaceServiceUtil.getConnection();
			// Starts as true, so the file is marked as processed unless an end marker flags it as
			// having no data.
			dataFlag = Boolean.TRUE;
			
			// Reading the filePropertiesBean
			if(this.fileDataBean.getFilePropertiesBean().getMongoConfig() != null)
				mongoConfigObject = (org.json.simple.JSONObject) new JSONParser().parse(this.fileDataBean.getFilePropertiesBean().getMongoConfig());
			
			fieldLookupConfStr =  this.fileDataBean.getFilePropertiesBean().getFieldLookupConf();
			// Of the lookup keys read here, only table_name is used later, to pick the table whose
			// rows for this file are deleted.
			if(fieldLookupConfStr != null) {
				fieldLookupConf = (BasicDBObject) JSON.parse(fieldLookupConfStr);
				if (fieldLookupConf.containsField("fields") && fieldLookupConf.get("fields") != null) {
					fieldObj = (BasicDBObject) fieldLookupConf.get("fields");
				}
				if (fieldLookupConf.containsField("error_codes") && fieldLookupConf.get("error_codes") != null) {
					errorCodeObj = (BasicDBObject) fieldLookupConf.get("error_codes");
				}
				if (fieldLookupConf.containsField("table_name") && fieldLookupConf.get("table_name") != null) {
					tableName = fieldLookupConf.getString("table_name");	
				}
				if (fieldLookupConf.containsField("lookup_query") && fieldLookupConf.get("lookup_query") != null) {
					lookupQuery = fieldLookupConf.getString("lookup_query");	
				}
			}
			
				
			csvDelimiter = this.fileDataBean.getFilePropertiesBean().getCsvDelimeter();
			tmpKPIAggrInsertQry = connection.prepareStatement("INSERT INTO kpi.tr_temp_upload_aggr_failure( file_id_n, batch_number_n, data_string_v, status_flag_n, error_code, error_message) VALUES (?, ?, ?, ?, ?, ?);") ;
			
			tempTblInsertStmnt = connection.prepareStatement("INSERT INTO kpi.tr_temp_upload_aggr_failure(id_n, actor_key_v, actor_type_n, actor_id_n, event_type_n, metrics_key_v, metrics_type_n, metrics_id_n, dimension_1_n, dimension_2_n, dimension_3_n, dimension_4_n, dimension_5_n, dimension_6_n, dimension_7_n, dimension_8_n, dimension_9_n, dimension_10_n, no_of_events_n, source_key_v, source_type_n, source_id_n, data_flag_n, instance_key_v, instance_type_n, instance_id_n, status_flag_n, system_type_v, correction_v, file_id_n, batch_number_n, data_string_v, error_code, error_message) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? );");
			
			// Polls until a failure, the end marker, or an exception ends it; an empty queue makes
			// it wait 1 second per pass rather than exit.
			while (true) {

				try {

					// Another processor, or this loop's own catch block, has reported a failure,
					// so draining stops.
					if (failureQueue.size() > 0) {

						TLogger.debug("Exception occured..");
						break;
					}

					// Reading inputFileDataBean from input Queue
					inputFileDataBean = inputQueue.peek();

					// peek leaves the bean on the queue, so the end marker stays there for any
					// other reader.
					if (inputFileDataBean == null) {

						Thread.sleep(1000);

					} else {
						// Breaking the loop if interfaceId, fileId is null as empty FileDataBean is sent when exception or end of stream 
						// is reached from the caller method. 
						if (inputFileDataBean.getInterfaceId() == null) {
							
							// A null data flag counts as having data; only an explicit false marks
							// the file as empty.
							if(inputFileDataBean.getDataFlag()!= null && !inputFileDataBean.getDataFlag()) {
								// no data in the file, summary is marked as empty
								dataFlag = Boolean.FALSE;
							}
							
							break;
						}

						
							// reading queue input
							inputFileDataBean = inputQueue.poll(5, TimeUnit.SECONDS);

							// The bean is taken with poll only after peek saw it. If poll waits 5
							// seconds and gets nothing, the null bean throws here and the catch
							// below reports a failure.
							successData = inputFileDataBean.getSuccessData();
							if(mongoConfigObject != null) {
								this.mongoFileProcessor.processMongoRequest(interfaceId, fileId, mongoConfigObject, successData, csvDelimiter);	
							}

							
						
					}

				} catch (Exception exception) {
					TLogger.error("Exception occured in processInterfaceSummaryRequest.. Error msg::" + exception.getMessage(), exception);
					// Offering an empty bean makes the failure check at the top of the loop break
					// on the next pass.
					this.failureQueue.offer(new FileDataBean(), 5, TimeUnit.SECONDS);
				}
			}
			if (tableName != null) {
				// The table name is substituted into the query text. For example, a table_name of
				// "x" gives "delete from kpi.x where file_id_n = ?".
				deleteStatement = connection.prepareStatement("delete from kpi.table_name where file_id_n = ? ".replaceAll("table_name", tableName));
				deleteStatement.setLong(1, fileId);
				
				deleteStatement.executeUpdate();
			}

			

			interfaceFileSummary = this.fileDataBean.getInterfaceFileSummary();
			status = new Status();

			// Data present gives FILE_PROCESSED with the converted message. An empty file gets all
			// three counts zeroed and the completed status with the empty message.
			if (dataFlag) {
				status.setStatusId(IntegrationConstants.FILE_PROCESSED);
				interfaceFileSummary.setMessage(PropertiesLoader.getErrorDescriptionFor(IntegrationConstants.FILES_CONVERTED));
			} else {
				interfaceFileSummary.setTotalCount(0L);
				interfaceFileSummary.setSuccessCount(0L);
				interfaceFileSummary.setErrorCount(0L);

				status.setStatusId(IntegrationConstants.FILE_COMPLETED_STATUS);
				interfaceFileSummary.setMessage(PropertiesLoader.getErrorDescriptionFor(IntegrationConstants.FILES_EMPTY));
			}

			interfaceFileSummary.setStatus(status);
			interfaceFileSummary.setProcessedOn(new Date());

			this.interfaceServiceUtil.updateInterfaceFileSummary(interfaceFileSummary);
			
		} catch (Exception e) {
			TLogger.error("Unhandled Exception -->", e);
			throw e;
		} finally {

			// All closes share one try block, so an exception from one close skips the closes
			// after it and is only logged.
			try {
				
				if (resultSet != null) {
					resultSet.close();
				}
				if (tmpKPIAggrInsertQry != null) {
					tmpKPIAggrInsertQry.close();
				}
				if (tempTblEntrySlctStmnt != null) {
					tempTblEntrySlctStmnt.close();
				}
				if (lookupFailedSet != null) {
					lookupFailedSet.close();
				}
				if (tempTblInsertStmnt != null) {
					tempTblInsertStmnt.close();
				}
				if (deleteStatement != null) {
					deleteStatement.close();
				}
				if (statement != null) {
					statement.close();
				}
				if (connection != null) {
					connection.close();
				}

			} catch (Exception exception) {
				TLogger.error("Unhandled Exception : " + exception.getMessage(), exception);
			} 

			inputFileDataBean = null;
			successData = null;
			failureData = null;
			interfaceFileSummary = null;
			status = null;
			connection = null;
			resultSet = null;
			statement = null;
			mongoConfigObject = null;
			tmpKPIAggrInsertQry = null;
			tempTblEntrySlctStmnt = null;
			lookupFailedSet = null;
			tempTblInsertStmnt = null;
			deleteStatement = null;
			TLogger.debug("processInterfaceSummaryRequest "+Thread.currentThread().getName()+" completed at "+new Date()+", interfaceId : "+interfaceId+" file Id : "+fileId+ " and took "+(System.currentTimeMillis() - startTime)+" milli seconds");
		}
	}

	@Override
	public void run() {
		
		try {
			
			// The ids come from inherited fields set during initiateProcess.
			processInterfaceSummaryRequest(interfaceId, fileId);
			
		} catch (Exception e) {
			TLogger.error(e.getMessage(), e);
			// Tells the other processors that this run failed, since run cannot throw.
			stopProcess();
		}
		
	}
	/**
	 * Retries until either a failure message is already queued, so no duplicate is added, or its
	 * own empty bean is accepted. Each offer waits up to 5 seconds, followed by a 1-second sleep
	 * before the next attempt.
	 */
	private void stopProcess() {
		
		try {
			while (true) {
				if (failureQueue.size() > 0) {
					TLogger.debug("InterfaceSummaryProcessor:: Failure Queue already having message..");
					break;
				}
				if(failureQueue.offer(new FileDataBean(), 5, TimeUnit.SECONDS)){
					TLogger.info("Sent empty FileDataBean to Failure Queue");
					break;
				}else{
					TLogger.info("Failed to send empty FileDataBean to Failure Queue");
					Thread.sleep(1000);
				}
			} 
			
		} catch (Exception exception) {
			TLogger.error("Exception occured in InterfaceSummaryProcessor.stopProcess :: "+exception);
			
		}
	}


	
}

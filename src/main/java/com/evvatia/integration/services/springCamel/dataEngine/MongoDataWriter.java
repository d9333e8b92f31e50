/*
 * Runs as a worker thread that takes batches of Mongo documents from the input queue, stamps each
 * with the day before a reference date, and inserts them into the collection named in the
 * inherited file properties. initiateProcess registers this instance as the child processor before
 * the base class starts it. run calls processRequest, which loops until it meets a queue element
 * without a payload, taken as the end marker, or until the failure queue has entries. On an
 * exception run calls DataUtil.cleanUp when an output queue is set, then stopProcess.
 */
package com.evvatia.integration.services.springCamel.dataEngine;

import com.evvatia.common.configuration.PropertiesLoader;
import com.evvatia.integration.services.springCamel.dataEngine.utiil.DataUtil;
import com.evvatia.integration.services.util.InterfaceServiceUtil;
import com.mongodb.DBObject;
import com.mongodb.WriteResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.treetechnologies.common.exception.ApplicationException;
import net.treetechnologies.common.logger.TLogger;

import org.apache.camel.Exchange;
import org.json.simple.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Mongo Write Processor
 */
public class MongoDataWriter extends AbstractDataProcessor implements Runnable {

	@Autowired
	InterfaceServiceUtil interfaceServiceUtil;
	
	@Autowired
	DataUtil dataUtil;
	
	@Override
	public void initiateProcess(Exchange exchange) throws ApplicationException {
		// Registers this instance as the child processor that cleanUp and stopProcess receive
		// later.
		super.setChildProcessor(this);
		super.initiateProcess(exchange);
	}
	
	public void processRequest() throws Exception {
		Long startTime = System.currentTimeMillis();
		if (TLogger.debugIsEnabled()) {
			TLogger.debug("Mongo Data Writer " + exchange.getProperty("interfaceId") + " thread " + Thread.currentThread().getName() + " initiated at " + startTime);
		}
		
		JSONObject inputRequestObject = null;
		JSONObject payloadObj = null;

		List<DBObject> requestData = null;
		List<DBObject> insertionRequestData = null;

		Calendar calendar = null;
		SimpleDateFormat dateFormat = null;
		Date requiredDate = null;
		
		try {
			
			requiredDate = exchange.getProperty("requiredDate", Date.class);
			
			/*loop until there is no element in the queue*/
			while (true) {
				try {
				// if the error queue got some element move out of the loop.
					if (failureQueue.size() > 0) {
						TLogger.debug("Exception occured..");
						break;
					}
					// peek leaves the element queued, so an end marker stays at the head of the
					// queue and this writer never removes it.
					inputRequestObject = inputQueue.peek();
					
					// An empty queue is checked again after one second.
					if (inputRequestObject == null) {
						// there is not element in the queue.. Wait until some element comes 
						Thread.sleep(1000);
					} else if (!inputRequestObject.containsKey("payload")) {
						/*Pushed all data to mongoDb. Return from the run method*/
						if (outputQueue != null) {
							// An element without a payload marks the end of the input; cleanUp is
							// called only when an output queue is set.
							dataUtil.cleanUp(failureQueue, outputQueue, childProcessor);
						}
						return;
					} else {
						// poll removes the element just seen by peek, waiting up to five seconds.
						inputRequestObject = inputQueue.poll(5, TimeUnit.SECONDS);
						payloadObj =  (JSONObject)inputRequestObject.get("payload");
						
						/*Request data */
						requestData = (List<DBObject>)payloadObj.get("requestData");

						calendar = Calendar.getInstance();
						if (requiredDate != null) {
							calendar.setTime(requiredDate);
						} else {
							calendar.setTime(new Date());
						}
						// The stamp date is one day before requiredDate, or before now when it is
						// absent; Calendar.add rolls across month and year ends, so the first of a
						// month gives the last day of the previous month.
						calendar.add(Calendar.DATE, -1);
						insertionRequestData = new ArrayList<DBObject>();
						dateFormat = new SimpleDateFormat("yyyyMMdd");
						int batchSize = Integer.parseInt(PropertiesLoader.getValueFor("DAILY_DUMP_QUERY_LIMIT"));
						if (requestData.size() > 0) {
							int count = 0;
							Iterator<DBObject> iterator = requestData.iterator();
							while (iterator.hasNext()) {
								DBObject dbObject = iterator.next();
								// The payload's own objects are changed in place with the two
								// stamp fields.
								dbObject.put("dump_crtd_dt", calendar.getTime());
								// The same day is also stored as a yyyyMMdd number, which orders
								// the same way as the date.
								dbObject.put("dump_crtd_dt_num", Long.parseLong(dateFormat.format(calendar.getTime())));
								insertionRequestData.add(dbObject);
								count++;
								// Documents are inserted every batchSize entries, with the
								// remainder after the loop; 1200 documents with batchSize 500 give
								// inserts of 500, 500 and 200.
								if (count % batchSize == 0) {
									insertDocumentList (dataBean.getFilePropertiesBean().getSchemaName(), dataBean.getFilePropertiesBean().getCollectionName(), insertionRequestData, dataBean.getFilePropertiesBean().getMongoConnectionId());
									insertionRequestData = new ArrayList<DBObject>();
									count = 0;
								}
							}

							if (count > 0) {
								insertDocumentList (dataBean.getFilePropertiesBean().getSchemaName(), dataBean.getFilePropertiesBean().getCollectionName(), insertionRequestData, dataBean.getFilePropertiesBean().getMongoConnectionId());
							}
						} else {
							TLogger.debug("Request data is empty ::" + insertionRequestData);
						}
					}
				} catch (Exception e) {
					// Logged here and again by the outer catch before run handles it.
					TLogger.error("Exception occured.."+e);
					e.printStackTrace();
					throw e;
				}
			}
		} catch (Exception e) {
			TLogger.error("Unhandled Exception -->", e);
			throw e;
		} finally {
			inputRequestObject = null;
			payloadObj = null;
			requestData = null;
			insertionRequestData = null;
			calendar = null;
			if (TLogger.debugIsEnabled()) {
				TLogger.debug("Mongo Data Writer " + exchange.getProperty("interfaceId") + " thread " + Thread.currentThread().getName() + " completed at " + (System.currentTimeMillis() - startTime));
				}
			startTime = null;
		}
	}

	/**
	 * Insert the document list into mongoDB
	 * @param schemaName
	 * @param collectionName
	 * @param documentsList
	 * @param connectionId
	 * @return the write result of the insert
	 * @throws Exception
	 */
	public WriteResult insertDocumentList (String schemaName, String collectionName, List<DBObject> documentsList, String connectionId) throws Exception {
		/*Parameters*/
		WriteResult result = null;
		try {
			// Returns the driver's WriteResult; any failure propagates through processRequest and
			// ends the writer loop.
			return (getConnection(connectionId).getCollection(schemaName, collectionName).insert(documentsList));
		} catch (Exception exception) {
			throw exception;
		} finally {
			result = null;
			/*Release the memory*/
		}
	}

	@Override
	public void run() {
		try {
			// processRequest returns normally only on the end marker or a queued failure; an
			// exception leads to the cleanup below.
			processRequest();
		} catch (Exception exception) {
			TLogger.error(exception.getMessage(), exception);
			if (outputQueue != null) {
				dataUtil.cleanUp(failureQueue, outputQueue, childProcessor);
			}
			// stopProcess runs even when no output queue is set.
			dataUtil.stopProcess(failureQueue, outputQueue, childProcessor);
		}
	}

}

/*
 * Builds the map of non-empty Mongo cursors that later steps read from the Camel exchange.
 * processRequest takes the primaryConfig property and asks DataUtil for one cursor per configured
 * collection, then stores the non-empty cursors as the cursorMap property. If the primary
 * collection yields nothing, or no collection does, it instead cleans up the queues through
 * DataUtil and sets stop-process to true. BasicDataProcessor reads that flag and skips its
 * remaining siblings.
 */
package com.evvatia.integration.services.springCamel.dataEngine;

import com.evvatia.integration.services.springCamel.dataEngine.interfaces.DataProcessor;
import com.evvatia.integration.services.springCamel.dataEngine.utiil.DataUtil;
import com.evvatia.integration.services.springCamel.util.GenericProcessorException;
import com.mongodb.DBCursor;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import net.treetechnologies.common.exception.ApplicationException;
import net.treetechnologies.common.logger.TLogger;

import org.apache.camel.Exchange;
import org.json.simple.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * BasicDataCursor is used to create Mongo Cursor by reading the details from From and other
 * configurations from the Data Configuration Mapper. It is built based on the Apache Camel
 * Framework
 */

public class BasicDataCursor implements DataProcessor {
	@Autowired
	DataUtil dataUtil;
	/**
	 * Both queues come only from the setters, and processRequest passes them to DataUtil.cleanUp
	 * as they are, null if never set.
	 */
	private BlockingQueue<JSONObject> outputQueue;
	private BlockingQueue<JSONObject> failureQueue;

	public void setOutputQueue(BlockingQueue<JSONObject> outputQueue) {
		this.outputQueue = outputQueue;
	}

	public void setFailureQueue(BlockingQueue<JSONObject> failureQueue) {
		this.failureQueue = failureQueue;
	}

	/**
	 * processRequest() is the main method which gets mongo cursor using
	 * <code>dataUtil.getCursor</code> method and set cursor details as property
	 * 
	 * @param exchange
	 * @throws ApplicationException
	 */
	@Override
	public void processRequest(Exchange exchange) throws ApplicationException {
		Long startTime = System.currentTimeMillis();
		if (TLogger.debugIsEnabled())
			TLogger.debug("Basic Data processor " + exchange.getProperty("interfaceId")
					+ "  thread " + Thread.currentThread().getName() + " initiated at "
					+ startTime);
		Map<Object, DBCursor> cursorMap = null;
		JSONObject primaryConfig = null;
		DBCursor cursor = null;
		Object primaryCollection = null;
		boolean cleanupFlag = false;
		try {
			// BasicDataProcessor fills this property from the Primary section, so this step must
			// run after it; otherwise the null check below throws.
			primaryConfig = exchange.getProperty("primaryConfig", JSONObject.class);

			if (primaryConfig == null) {
				TLogger.error("Please provide the Primary configuration for Process : "
						+ exchange.getProperty("processName"));
				throw new GenericProcessorException(
						"Please provide the Primary configuration for Process : "
								+ exchange.getProperty("processName"), null);
			}

			// The value names which other key in the same object is the main collection, and it is
			// compared with the keys ignoring case.
			primaryCollection = primaryConfig.get("primary-collection");

			if (primaryCollection == null) {
				TLogger.error("primary-collection Parameter is not configured.. ");
				throw new GenericProcessorException(
						"primary-collection Parameter is not configured.. ", null);
			}
			cursorMap = new HashMap<Object, DBCursor>();

			// A json-simple JSONObject is a HashMap, so keys come in no fixed order. Example:
			// {primary-collection: orders, orders: {...}, items: {...}} yields a map with orders
			// and items when both have rows, only orders when items is empty, and a stop when
			// orders is empty.
			for (Object collection : primaryConfig.keySet()) {
				if ("primary-collection".equalsIgnoreCase(collection.toString())) {
					continue;
				}
				// Each entry's own JSON object is passed to getCursor together with the exchange's
				// appContext and requiredDate. The second argument is always null here.
				cursor = this.dataUtil
						.getCursor(
								(JSONObject) primaryConfig.get(collection),
								null,
								exchange.getProperty("appContext", ApplicationContext.class),
								exchange.getProperty("requiredDate", Date.class));
				// A null cursor and a cursor with no documents are treated alike: neither is kept.
				if (cursor != null && cursor.size() > 0) {
					cursorMap.put(collection, cursor);
				} else {
					// An empty non-primary collection is simply left out, but an empty primary
					// ends the loop at once and the cursors gathered so far are never published.
					if (collection.toString().equalsIgnoreCase(primaryCollection.toString())) {
						this.dataUtil.cleanUp(failureQueue, outputQueue, this);
						cleanupFlag = true;
						break;
					}
				}
			}
			// This branch can only be reached when primary-collection names none of the keys and
			// every other cursor came back empty.
			if (!cleanupFlag && cursorMap.isEmpty()) {
				this.dataUtil.cleanUp(failureQueue, outputQueue, this);
				cleanupFlag = true;
			}
			// Returning here still runs the finally block. The exchange gets stop-process but no
			// cursorMap.
			if (cleanupFlag) {
				exchange.setProperty("stop-process", "true");
				return;
			}
			exchange.setProperty("cursorMap", cursorMap);
		} catch (final Exception exception) {
			TLogger.error("Unhandled Exception : " + exception.getMessage(), exception);
			throw new GenericProcessorException("Unhandled Exception : " + exception.getMessage(),
					exception);
		} finally {
			primaryConfig = null;
			if (cursor != null)
				cursor.close();
			cursor = null;
			cursorMap = null;
			primaryCollection = null;
			if (TLogger.debugIsEnabled())
				TLogger.debug("Basic Data processor "
						+ exchange.getProperty("interfaceId")
						+ " thread "
						+ Thread.currentThread().getName()
						+ " completed at "
						+ (System.currentTimeMillis() - startTime));
			startTime = null;
		}
	}
}

/*
 * Reads the primary collection's cursor from the Camel exchange, can merge child collections into
 * its records, and hands the results to the output queue in numbered batches. processRequest finds
 * the primary collection name and its config in the primaryConfig property. If that config lists
 * relations, mergeCollections walks them, recursing into each child's own relations, and each step
 * goes through a mergeCursor overload into DataUtil.mergeData to build the merged list. Batches go
 * out through DataUtil.publishToQueue, and a non-empty failure queue stops further batching. The
 * queues must be set through the setters before processRequest runs.
 */
package com.evvatia.integration.services.springCamel.dataEngine;

import com.evvatia.common.configuration.PropertiesLoader;
import com.evvatia.integration.services.springCamel.dataEngine.interfaces.DataProcessor;
import com.evvatia.integration.services.springCamel.dataEngine.utiil.DataUtil;
import com.evvatia.integration.services.springCamel.util.GenericProcessorException;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import net.treetechnologies.common.exception.ApplicationException;
import net.treetechnologies.common.logger.TLogger;

import org.apache.camel.Exchange;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Per-request working data lives in local variables of processRequest; the only fields are the
 * injected DataUtil and the queues.
 */
public class DataMerger implements DataProcessor {

    /*Data Engine Util*/
    @Autowired
    DataUtil dataUtil;



    private BlockingQueue<JSONObject> inputQueue;

    /**
     * Receives the published batches through DataUtil.publishToQueue and is passed to cleanUp at
     * the end of a run.
     */
    private BlockingQueue<JSONObject> outputQueue;

    /**
     * Checked before each full batch is published: once it holds any element, no further records
     * are read.
     */
    private BlockingQueue<JSONObject> failureQueue;

    public void setInputQueue(BlockingQueue<JSONObject> inputQueue) {
        this.inputQueue = inputQueue;
    }
    
    public void setOutputQueue(BlockingQueue<JSONObject> outputQueue) {
        this.outputQueue = outputQueue;
    }
    
    public void setFailureQueue(BlockingQueue<JSONObject> failureQueue) {
        this.failureQueue = failureQueue;
    }

    @Override
    public void processRequest(Exchange exchange)
    throws ApplicationException {
        Long startTime = System.currentTimeMillis();
        if (TLogger.debugIsEnabled()) {
            TLogger.debug("Entry processRequest.. " + exchange.getProperty("interfaceId") + " inititate at : " + startTime);
        }
        /*All collection cursor parameter*/
        Map<Object, DBCursor> cursorMap = null;
        List<BasicDBObject> dataList = null ;
        List<BasicDBObject> queueDataList = null ;
        /*Configuration parameters*/
        JSONObject primaryConfig = null;
        JSONObject collectionConfig = null;
        /*Mongo Collection Cuursor*/
        DBCursor cursor = null;
        Object primaryCollection = null;
        
        try {
            dataList = new ArrayList<BasicDBObject>();
            /*Cursor Map*/
            cursorMap = (Map<Object, DBCursor>)exchange.getProperty("cursorMap", Map.class);
            /*Primary Interface configuration*/
            primaryConfig = (JSONObject)exchange.getProperty("primaryConfig", JSONObject.class);
            // A missing primaryConfig or a missing primary-collection key stops the run with an
            // error.
            if (primaryConfig == null) {
                TLogger.error("Please provide the Primary configuration for Process : " + exchange.getProperty("processName"));
                throw new GenericProcessorException("Please provide the Primary configuration for Process : " + exchange.getProperty("processName"), null);
            }
            // primary-collection holds a name used both as the cursorMap key and as the key of
            // that collection's own config inside primaryConfig, e.g.
            // {"primary-collection":"orders","orders":{"map-key":"orderId","relations":["items"]},"items":{...}}.
            primaryCollection = primaryConfig.get("primary-collection");
            if (primaryCollection == null) {
                TLogger.error("primary-collection Parameter is not configured.. ");
                throw new GenericProcessorException("primary-collection Parameter is not configured.. ", null);
            }
            // A missing primary cursor is not an error: it is logged, nothing is published, and
            // cleanUp still runs.
            cursor = cursorMap.get(primaryCollection);
            if (cursor != null) {
                /*Get Collection configuration*/
                collectionConfig = (JSONObject)primaryConfig.get(primaryConfig.get("primary-collection"));
                if (collectionConfig == null) {
                    TLogger.error("Configuration not available for : " + primaryCollection);
                    throw new GenericProcessorException("Configuration not available for : " + primaryCollection, null);
                }

                int count = 0 ;
                long batchId = 0;
                // Batch size comes from DAILY_DUMP_QUERY_LIMIT; a value that does not parse as an
                // int throws NumberFormatException, which ends the run through the catch below.
                int limit = Integer.parseInt(PropertiesLoader.getValueFor("DAILY_DUMP_QUERY_LIMIT"));
                queueDataList = new ArrayList<BasicDBObject>();
                /*Check the relations availability*/
                if (collectionConfig.containsKey("relations")) {
                    // Only records produced by the merges are queued, so when every related cursor
                    // is missing or empty, dataList stays empty and no batch is published.
                    mergeCollections(cursor, cursorMap, primaryConfig, collectionConfig, dataList);
                    
                    Iterator<BasicDBObject> iterator = dataList.iterator();
                    while (iterator.hasNext()) {
                        BasicDBObject mergeObject = iterator.next();
                        queueDataList.add(mergeObject);
                        count++;

                        // count is reset together with the list, so it always equals
                        // queueDataList.size() and a batch goes out as soon as it reaches limit
                        // entries; with limit 500 and 1234 records, batches 1 and 2 hold 500 each
                        // and the remaining 234 go out as batch 3 after the loop.
                        if (queueDataList.size() > limit
                        || count % limit == 0 ) {
                            batchId ++;
                            if (failureQueue.size() > 0) {
                                break;
                            }

                            dataUtil.publishToQueue(failureQueue, outputQueue, queueDataList, batchId);
                            count = 0;
                            queueDataList = null;
                            // A new list is created rather than clearing the old one, so the list
                            // just handed to publishToQueue is not modified afterwards.
                            queueDataList = new ArrayList<BasicDBObject>();
                        }
                    }

                    // Publishes the last partial batch; when the record count is an exact multiple
                    // of limit, count is 0 here and no empty batch is sent.
                    if (count > 0) {
                        batchId ++;
                        dataUtil.publishToQueue(failureQueue, outputQueue, queueDataList, batchId);
                        queueDataList = null;
                    }
                } else {
                    // Same batching rule as the merged path, but records are read straight from
                    // the primary cursor without any merge.
                    while (cursor.hasNext()) {
                        queueDataList.add((BasicDBObject)cursor.next());
                        count++;

                        if (queueDataList.size() > limit
                        || count % limit == 0 ) {
                            batchId ++;
                            if (failureQueue.size() > 0) {
                                break;
                            }

                            dataUtil.publishToQueue(failureQueue, outputQueue, queueDataList, batchId);
                            count = 0;
                            queueDataList = null;
                            queueDataList = new ArrayList<BasicDBObject>();
                        }
                    }

                    if (count > 0) {
                        batchId ++;
                        dataUtil.publishToQueue(failureQueue, outputQueue, queueDataList, batchId);
                        queueDataList = null;
                    }
                }
            } else {
                TLogger.error("Data is not available for : " + primaryCollection);
            }

            // Runs after both branches and when the primary cursor is missing, but not after an
            // exception, because the catch rethrows.
            dataUtil.cleanUp(failureQueue, outputQueue, this);
        } catch (Exception exception) {
            // Every Exception raised in the try leaves processRequest as a
            // GenericProcessorException carrying the original as its cause.
            TLogger.error("Unhandled Exception : " + exception.getMessage(), exception);
            throw new GenericProcessorException("Unhandled Exception : " + exception.getMessage(), exception);
        } finally {
            dataList = null;
            queueDataList = null;
            primaryConfig = null;
            collectionConfig = null;
            // The primary cursor is closed whether the run succeeds or fails.
            if (cursor != null) {
                cursor.close();
            }
            cursor = null;
            cursorMap = null;
            primaryCollection = null;
            if (TLogger.debugIsEnabled()) { 
                TLogger.debug("Exit processRequest.. " + exchange.getProperty("interfaceId") + " completed at : " + (System.currentTimeMillis() - startTime));
            }
            startTime = null;
        }
    }

    /**
     * Applies each relation listed in collectionConfig in order, each merge rebuilding dataList
     * from the previous result; cursor is the primary cursor on the top-level call and null on
     * recursive calls, where the merge starts from dataList instead.
     */
    private void mergeCollections(DBCursor cursor, Map<Object, DBCursor> cursorMap, JSONObject primaryConfig, JSONObject collectionConfig, List<BasicDBObject> dataList) throws ApplicationException {
        /*Parameters*/
        JSONObject childConfig = null;
        DBCursor childCursor = null;
        List<BasicDBObject> mergedList = null;


        try {
            // relations must be a JSONArray of collection names; each name is looked up both in
            // primaryConfig for its config and in cursorMap for its cursor.
            for (Object childCollection : (JSONArray)collectionConfig.get("relations")) {
                childConfig = (JSONObject)primaryConfig.get(childCollection);
                if (childConfig == null) {
                    TLogger.error("Primary Configuration not available for : " + childCollection);
                    throw new GenericProcessorException("Primary Configuration not available for : " + childCollection, null);
                }
                /*Child Collection Curor*/
                childCursor = cursorMap.get(childCollection);
                // A relation without a cursor, or whose cursor reports no documents, is skipped
                // and leaves dataList unchanged.
                if (childCursor == null || childCursor.size() == 0) {
                    continue;
                } else {
                    // map-key is read from the parent's config, not the child's, and is passed to
                    // mergeData as the parent key.
                    if (collectionConfig.get("map-key") == null) {
                        TLogger.error("Map Key is not configured in : " + collectionConfig);
                        throw new GenericProcessorException("Map Key is not configured in : " + collectionConfig, null);
                    }

                    // At the top level the first applied relation reads the primary cursor; later
                    // ones and all recursive calls copy the current dataList into mergedList and
                    // clear dataList, so the merge writes its result into the same list the caller
                    // holds.
                    if (dataList.isEmpty() && cursor != null) {
                        mergeCursor(cursor, collectionConfig.get("map-key"), childCursor, childConfig, dataList);
                    } else {
                        mergedList = new ArrayList<BasicDBObject>();
                        mergedList.addAll(dataList);
                        dataList.clear();
                        mergeCursor(mergedList, collectionConfig.get("map-key"), childCursor, childConfig, dataList);
                    }

                    // Nested relations of the child are merged into the same dataList using the
                    // child's config, so its map-key applies at that level; recursion ends at
                    // configs without relations.
                    if (childConfig.containsKey("relations")) {
                        mergeCollections(null, cursorMap, primaryConfig, childConfig, dataList);
                    }
                }
            }
        } catch (Exception exception) {
            TLogger.error("Unhandled Exception : " + exception.getMessage(), exception);
            throw new GenericProcessorException("Unhandled Exception : " + exception.getMessage(), exception);
        } finally {
            childConfig = null;
            childCursor = null;
            mergedList = null;
        }
    }

    /**
     * Consumes the parent cursor, so it has no records left afterwards; this is why later merges
     * work from the list.
     */
    private void mergeCursor(DBCursor parentCursor, Object parentKey, DBCursor childCursor, JSONObject childConfig, List<BasicDBObject> dataList) throws ApplicationException {
        if (TLogger.debugIsEnabled()) {
            TLogger.debug("Entry mergeCursor : Cursor.. Map Key : " + parentKey);
        }
        BasicDBObject parentObject = null;
        try {
            while (parentCursor.hasNext()) {
                parentObject = (BasicDBObject)parentCursor.next();
                dataUtil.mergeData(childConfig, parentKey, parentObject, childCursor, dataList);
            }
        } catch (Exception exception) {
            TLogger.error("Unhandled Exception : " + exception.getMessage(), exception);
            throw new GenericProcessorException("Unhandled Exception : " + exception.getMessage(), exception);
        } finally {
            parentObject = null;
            if (TLogger.debugIsEnabled()) {
                TLogger.debug("Exit mergeCursor : Cursor.. ");
            }
        }
    }



    /**
     * Same merge as the cursor overload, but over a snapshot list of already merged records.
     */
    private void mergeCursor(List<BasicDBObject> mergedList, Object parentKey, DBCursor childCursor, JSONObject childConfig, List<BasicDBObject> dataList) throws ApplicationException {
        if (TLogger.debugIsEnabled()) {
            TLogger.debug("Entry mergeCursor : List.. Map Key : " + parentKey);
        }
        try {
            for (BasicDBObject parentObject : mergedList) {
                TLogger.debug("List : Parent Object : " + parentObject);
                dataUtil.mergeData(childConfig, parentKey, parentObject, childCursor, dataList);
            }
        } catch (Exception exception) {
            TLogger.error("Unhandled Exception : " + exception.getMessage(), exception);
            throw new GenericProcessorException("Unhandled Exception : " + exception.getMessage(), exception);
        } finally {
            if (TLogger.debugIsEnabled()) {
                TLogger.debug("Exit mergeCursor : List.. ");
            }
        }
    }
}

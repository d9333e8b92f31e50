/*
 * Projects, enriches and batches records that arrive on an input queue, using a JSON data
 * configuration with a required "Configuration" field map and optional "Lookup" and
 * "merge-condition" sections. processRequest runs on its own thread through run(). It peeks the
 * shared input queue until it meets an item without a "payload" key, or until the failure queue is
 * non-empty. Each payload's requestData records are projected or looked up field by field,
 * optionally fanned out by one merge method, then flushed in groups of DAILY_DUMP_QUERY_LIMIT.
 * Groups go either to outputQueue through dataUtil or, when no output queue is set, synchronously
 * to the sibling processors through exchange properties.
 */
package com.evvatia.integration.services.springCamel.dataEngine;

import com.evvatia.common.configuration.PropertiesLoader;
import com.evvatia.integration.services.springCamel.dataEngine.interfaces.DataProcessor;
import com.evvatia.integration.services.springCamel.dataEngine.utiil.DataUtil;
import com.evvatia.integration.services.springCamel.util.GenericProcessorException;
import com.evvatia.integration.services.springCamel.util.MongoTemplate;
import com.evvatia.integration.services.util.InterfaceServiceUtil;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.treetechnologies.common.exception.ApplicationException;
import net.treetechnologies.common.logger.TLogger;

import org.apache.camel.Exchange;
import org.bson.BSONObject;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * @Description : Lookup Data Processor
 */
public class LookupDataProcessor extends AbstractDataProcessor implements Runnable {

    @Autowired
    InterfaceServiceUtil interfaceServiceUtil;
    /**
     * Publishes finished batches to outputQueue and performs the cleanup and stop steps on both
     * queues once processing ends or fails.
     */
    @Autowired
    DataUtil dataUtil;

    /**
     * Registers this instance as the child processor before delegating, so the field is already
     * set when the base initiateProcess runs. run() later hands the same childProcessor to the
     * cleanup and stop calls.
     */
    @Override
    public void initiateProcess(Exchange exchange) throws ApplicationException {
        super.setChildProcessor(this);
        super.initiateProcess(exchange);
    }

    /**
     * @throws Exception
     */
    public void processRequest() throws Exception {
        //Initialize variables
        Long startTime = System.currentTimeMillis();
        // Runs as a single consumer loop and returns only after an end item, a failure signal or
        // an exception. Every exception is logged and rethrown as GenericProcessorException, so
        // run() sees all failures.
        if (TLogger.debugIsEnabled()) {
            TLogger.debug("Entry processRequest.. " + exchange.getProperty("interfaceId") + " thread " + Thread.currentThread().getName() + " initiated at : " + startTime);
        }

        Map<String, DBObject> lookupMap = null;
        List<BasicDBObject> dataList = null;
        List<DBObject> inputDataList = null;
        JSONObject fieldConfig = null;
        JSONObject lookupConfig = null;
        JSONObject mergeCondConf = null;
        JSONObject requestObject = null;
        JSONObject payloadObject = null;
        JSONObject fieldObject = null;
        JSONObject fieldLookupObject = null;
        DBObject lookupDBObject = null;
        BasicDBObject tempObject = null;
        Object keyField = null;
        Object tempValue = null;
        String lookupMapKey = null;
        // Set only when another stage has put something on failureQueue. A set flag makes the
        // method return without flushing the pending partial batch and without any cleanup call.
        boolean failureFlag = false;

        try {
            // The lookup cache lives for one processRequest call only. It is shared by every
            // record, every field lookup and getComplaintDetails during that call.
            lookupMap = new HashMap<String, DBObject>();
            dataList = new ArrayList<BasicDBObject>();
            // Only "Configuration" is mandatory. A missing "Lookup" selects the plain projection
            // loop, and a missing "merge-condition" disables fan-out.
            fieldConfig = (JSONObject) dataConfigObject.get("Configuration");
            lookupConfig = (JSONObject) dataConfigObject.get("Lookup");
            mergeCondConf = (JSONObject) dataConfigObject.get("merge-condition");

            if (null == fieldConfig) {
                TLogger.debug("Please provide the Field Configuration for Process : " + processName);
                throw new Exception("Please provide the Field Configuration for Process : " + processName, null);
            }

            // Published on the exchange so the sibling processors that receive the batches can
            // read the same field map.
            exchange.setProperty("configurationConfig", fieldConfig);

            // Batch size threshold. A property value that isn't an integer makes parseInt throw,
            // and the outer catch turns that into GenericProcessorException. With a limit of zero
            // or less, dataList.size() >= limit is true after every record, so each record is
            // flushed alone; the || short-circuit keeps count % limit from being evaluated.
            int limit = Integer.parseInt(PropertiesLoader.getValueFor("DAILY_DUMP_QUERY_LIMIT"));
            // count tracks input records since the last flush, and batchId numbers the flushed
            // batches starting from 1. The final partial batch takes the next number.
            int count = 0;
            long batchId = 0;

            //Process Data
            if (null == lookupConfig) {
                // Plain projection mode, used when no "Lookup" section exists. Each output record
                // holds only the configured keys, copied straight from the input.
                while (true) {
                    try {
                        // Checked before every queue read, so a failure reported by any stage
                        // stops this consumer within about one second.
                        if (failureQueue.size() > 0) {
                            failureFlag = true;
                            TLogger.debug("Exception occured..");
                            break;
                        }
                        // peek is used first so the end item is inspected without being removed.
                        // Only a payload item is taken with poll, which assumes no other consumer
                        // takes the head between the two calls.
                        requestObject = inputQueue.peek();
                        if (null == requestObject) {
                            Thread.sleep(1000);
                            continue;
                        } else {
                            // An item without "payload" acts as the end-of-data signal. It is only
                            // peeked, so it stays on the input queue.
                            if (requestObject.containsKey("payload")) {
                                requestObject = inputQueue.poll(5, TimeUnit.SECONDS);
                                payloadObject = (JSONObject) requestObject.get("payload");
                                TLogger.debug("Received Batch Id : " + payloadObject.get("batchId"));

                                inputDataList = (List<DBObject>) payloadObject.get("requestData");
                                // Example: Configuration {"cust":{"field":"name"}} turns the input
                                // {name:"Ann", age:3} into {cust:"Ann"}. Input fields that are not
                                // configured are dropped, and configured keys are renamed to the
                                // configuration key.
                                for (DBObject dbObject : inputDataList) {
                                    tempObject = new BasicDBObject();
                                    for (Object field : fieldConfig.keySet()) {
                                        fieldObject = (JSONObject) fieldConfig.get(field);
                                        keyField = fieldObject.get("field");
                                        // A missing, null or empty source value becomes "", so
                                        // every configured key is always present in the output
                                        // record.
                                        tempValue = (null != dbObject.get(keyField.toString())) ? dbObject.get(keyField.toString()) : "";
                                        if (null == tempValue || tempValue.toString().isEmpty()) {
                                            tempObject.put(field.toString(), "");
                                            continue;
                                        }
                                        tempObject.put(field.toString(), tempValue);
                                    }
                                    dataList.add(tempObject);

                                    // With an output queue, batches go to DataUtil. Without one,
                                    // they are handed to the sibling processors on this same
                                    // thread, so this loop waits while those processors work.
                                    if (null != outputQueue) {
                                        count++;
                                        // With limit 500, the 500th record makes both conditions
                                        // true. The flush then resets count and replaces dataList
                                        // with a fresh list, so the published list is never
                                        // written to again.
                                        if (dataList.size() >= limit || count % limit == 0) {
                                            batchId++;
                                            dataUtil.publishToQueue(failureQueue, outputQueue, dataList, batchId);
                                            count = 0;
                                            dataList = null;
                                            dataList = new ArrayList<BasicDBObject>();
                                        }
                                    } else {
                                        count++;
                                        if ((dataList.size() >= limit) || count % limit == 0) {
                                            batchId++;
                                            exchange.setProperty("batchId", batchId);
                                            exchange.setProperty("dataList", dataList);
                                            // Each sibling reads the batch through the "batchId"
                                            // and "dataList" exchange properties. These are
                                            // overwritten on the next flush, so siblings must
                                            // finish with them before returning.
                                            for (DataProcessor processor : getSiblingProcessors()) {
                                                processor.processRequest(exchange);
                                            }
                                            count = 0;
                                            dataList = null;
                                            dataList = new ArrayList<BasicDBObject>();
                                        }
                                    }
                                    tempObject = null;
                                }
                                inputDataList = null;
                            } else {
                                TLogger.debug("Received Empty Request Data..");
                                break;
                            }
                        }
                    } catch (Exception exception) {
                        TLogger.error("Exception occured.." + exception);
                        exception.printStackTrace();
                        throw exception;
                    }
                }
            } else {
                // Lookup mode, used when a "Lookup" section exists. The same queue protocol
                // applies, but records keep their input fields and may be enriched by lookups and
                // merges.
                while (true) {
                    try {
                        if (failureQueue.size() > 0) {
                            failureFlag = true;
                            TLogger.debug("Exception occured..");
                            break;
                        }
                        requestObject = inputQueue.peek();
                        if (null == requestObject) {
                            Thread.sleep(1000);
                            continue;
                        } else {
                            if (requestObject.containsKey("payload")) {
                                requestObject = inputQueue.poll(5, TimeUnit.SECONDS);
                                payloadObject = (JSONObject) requestObject.get("payload");
                                TLogger.debug("Received Batch Id : " + payloadObject.get("batchId"));

                                inputDataList = (List<DBObject>) payloadObject.get("requestData");
                                for (DBObject dbObject : inputDataList) {
                                    // Starting from a clone keeps all input fields and leaves the
                                    // queued input record unchanged. Configured keys are then
                                    // written over the clone.
                                    tempObject = (BasicDBObject) ((BasicDBObject) dbObject).clone();
                                    fieldLoop:
                                    for (Object field : fieldConfig.keySet()) {
                                        fieldObject = (JSONObject) fieldConfig.get(field);
                                        keyField = fieldObject.get("field");
                                        // Source values are always read from the raw input record,
                                        // never from keys already written to tempObject. A
                                        // configured key therefore cannot feed another configured
                                        // key.
                                        tempValue = (null != dbObject.get(keyField.toString())) ? dbObject.get(keyField.toString()) : "";
                                        if (null != tempValue && !tempValue.toString().isEmpty()) {

                                            if (fieldObject.containsKey("lookup")) {
                                                // The lookup array is a chain. The value found by
                                                // one step becomes the search value of the next
                                                // step, and the final value is stored under the
                                                // configured key.
                                                for (Object fieldLookupObj : ((JSONArray) fieldObject.get("lookup"))) {
                                                    fieldLookupObject = (JSONObject) fieldLookupObj;
                                                    // Example: lookup name "prd", source field "prd_id",
                                                    // mapping-field "_id" and value 42 give the key
                                                    // "prd~prd_id~_id~42". Two fields with the same
                                                    // lookup and value still use separate cache entries,
                                                    // because the source field name is part of the key.
                                                    lookupMapKey = fieldLookupObject.get("name").toString() + "~" + keyField.toString() + "~" + fieldLookupObject.get("mapping-field").toString() + "~" + tempValue;
                                                    lookupDBObject = this.getLookupObject((JSONObject) lookupConfig.get(fieldLookupObject.get("name")), fieldLookupObject, lookupMap, lookupMapKey, tempValue);

                                                    if (null != lookupDBObject) {
                                                        // A missing lookup document, or a document without
                                                        // lookup-field, turns the value into "". The else
                                                        // branch below then blanks the whole field and skips
                                                        // any remaining chain steps.
                                                        tempValue = lookupDBObject.get(fieldLookupObject.get("lookup-field").toString());
                                                    } else {
                                                        tempValue = "";
                                                    }

                                                    if (null != tempValue && !tempValue.toString().isEmpty()) {
                                                        // match-value makes the step conditional. When the
                                                        // looked-up value equals it, the value may be
                                                        // replaced by lookup-field-on-match taken from the
                                                        // same document. When it differs, the field becomes
                                                        // "" and the chain stops.
                                                        if (null != fieldLookupObject.get("match-value")) {
                                                            if (fieldLookupObject.get("match-value").toString().equals(tempValue.toString())) {
                                                                if (null != fieldLookupObject.get("lookup-field-on-match")) {
                                                                    tempValue = lookupDBObject.get(fieldLookupObject.get("lookup-field-on-match").toString());
                                                                }
                                                            } else {
                                                                tempObject.put(field.toString(), "");
                                                                continue fieldLoop;
                                                            }
                                                        }
                                                    } else {
                                                        tempObject.put(field.toString(), "");
                                                        continue fieldLoop;
                                                    }
                                                }
                                                // Reached only when every chain step produced a
                                                // non-empty value. A blank step has already written
                                                // "" and continued fieldLoop.
                                                tempObject.put(field.toString(), tempValue);
                                            } else {
                                                tempObject.put(field.toString(), tempValue);
                                            }
                                        } else {
                                            tempObject.put(field.toString(), "");
                                        }
                                        fieldObject = null;
                                        tempValue = null;
                                    }
                                    // At most one merge method runs per record, selected by the
                                    // invoke-method string. A name that matches none of them
                                    // leaves mergeObjects null, and the record is kept as it is.
                                    if (null != mergeCondConf) {
                                        List<BasicDBObject> mergeObjects = null;
                                        // These methods test validate-key on the raw input record.
                                        // They return rows that are merged onto copies of the
                                        // record.
                                        if (dbObject.containsField(mergeCondConf.get("validate-key").toString())
                                                && dbObject.get(mergeCondConf.get("validate-key").toString()) != null) {
                                            if (mergeCondConf.get("invoke-method").toString().equals("batch_dtls_slno")) {
                                                mergeObjects = this.getSerialNo((BasicDBList) dbObject.get(mergeCondConf.get("validate-key").toString()));
                                            } else if (mergeCondConf.get("invoke-method").toString().equals("quiz_questions")) {
                                                mergeObjects = this.getQuizQuestionStatement((BasicDBList) dbObject.get(mergeCondConf.get("validate-key").toString()), mergeCondConf);
                                            } else if (mergeCondConf.get("invoke-method").toString().equals("survey_questions")) {
                                                mergeObjects = this.getSurveyQuestions(dbObject, mergeCondConf);
                                            } else if (mergeCondConf.get("invoke-method").toString().equals("complaint_details")) {
                                                mergeObjects = this.getComplaintDetails(dbObject, mergeCondConf, lookupConfig, lookupMap);
                                            } else if (mergeCondConf.get("invoke-method").toString().equals("getAdditionalSerialNos")) {
                                                mergeObjects = this.getAdditionalSerialNos((List<DBObject>) dbObject.get(mergeCondConf.get("validate-key").toString()));
                                            } else if (mergeCondConf.get("invoke-method").toString().equals("getPoiQtyDetails")) {
                                                mergeObjects = this.getPoiQtyDetails(dbObject.get(mergeCondConf.get("validate-key").toString()), mergeCondConf);
                                            } else if (mergeCondConf.get("invoke-method").toString().equals("getIncentiveAttributeValues")) {
                                                mergeObjects = this.getIncentiveAttributeValues(dbObject.get(mergeCondConf.get("validate-key").toString()), mergeCondConf);
                                            } else if (mergeCondConf.get("invoke-method").toString().equals("visit_org_prd_dtls")) {
                                                mergeObjects = this.getProductDetailsFromTxnId(dbObject.get(mergeCondConf.get("validate-key").toString()), mergeCondConf);
                                            }
                                        } else if (tempObject.containsField(mergeCondConf.get("validate-key").toString())
                                                && tempObject.get(mergeCondConf.get("validate-key").toString()) != null) {
                                            // Reached only when validate-key is missing or null in
                                            // the raw input but present in the projected record,
                                            // which means it was produced by a configured field.
                                            // These two methods change tempObject itself and do
                                            // not fan out.
                                            if (mergeCondConf.get("invoke-method").toString().equals("getSelloutTransactionDate")) {
                                                // Only a list is searched for the qualifying order.
                                                // Any other value, and a list without a match,
                                                // leaves validate-key as "".
                                                if (tempObject.get(mergeCondConf.get("validate-key").toString()) instanceof BasicDBList) {
                                                    BasicDBObject resultObj = this.getSelloutTransactionDate((BasicDBList) tempObject.get(mergeCondConf.get("validate-key").toString()));

                                                    if (null == resultObj) {
                                                        tempObject.put(mergeCondConf.get("validate-key").toString(), "");
                                                    } else {
                                                        tempObject.put(mergeCondConf.get("validate-key").toString(), (resultObj.get("create_dt")));
                                                    }
                                                    resultObj = null;
                                                } else {
                                                    tempObject.put(mergeCondConf.get("validate-key").toString(), "");
                                                }

                                            } else if (mergeCondConf.get("invoke-method").toString().equals("verifyTerritoryCrossSellingType")) {
                                                // May return null when no cross-selling type was
                                                // found. The null record is then skipped by the
                                                // checks below, so the input record produces no
                                                // output.
                                                tempObject = verifyTerritoryCrossSellingType(mergeCondConf, dbObject, tempObject);
                                            }
                                        }

                                        // Fan-out: every merge row is copied onto its own clone of
                                        // the record, and merge keys override same-named record
                                        // keys. Example: record {ord:7} with rows
                                        // [{iccid:"a"},{iccid:"b"}] adds two records,
                                        // {ord:7,iccid:"a"} and {ord:7,iccid:"b"}.
                                        if (null != mergeObjects && mergeObjects.size() > 0) {
                                            for (BasicDBObject basicDBObject : mergeObjects) {
                                                BasicDBObject cloneObj = (BasicDBObject) tempObject.clone();
                                                cloneObj.putAll((BSONObject) basicDBObject);
                                                dataList.add(cloneObj);
                                            }
                                        } else if (null != tempObject) {
                                            // An empty or null merge result keeps the single
                                            // unmerged record, so a failed enrichment does not
                                            // drop data.
                                            dataList.add(tempObject);
                                        }
                                    } else if (null != tempObject) {
                                        dataList.add(tempObject);
                                    }

                                    // count grows once per input record, while dataList may grow
                                    // by several records through fan-out. Example: with limit 500
                                    // and three rows per input, the flush comes at 501 entries
                                    // after 167 inputs. A dropped record raises count without
                                    // adding an entry, so count % limit can trigger first.
                                    if (null != outputQueue) {
                                        count++;
                                        if (dataList.size() >= limit || count % limit == 0) {
                                            batchId++;
                                            dataUtil.publishToQueue(failureQueue, outputQueue, dataList, batchId);
                                            count = 0;
                                            dataList = null;
                                            dataList = new ArrayList<BasicDBObject>();
                                        }
                                    } else {
                                        count++;
                                        if (dataList.size() >= limit || count % limit == 0) {
                                            batchId++;
                                            exchange.setProperty("batchId", batchId);
                                            exchange.setProperty("dataList", dataList);
                                            for (DataProcessor processor : getSiblingProcessors()) {
                                                processor.processRequest(exchange);
                                            }
                                            count = 0;
                                            dataList = null;
                                            dataList = new ArrayList<BasicDBObject>();
                                        }
                                    }
                                    tempObject = null;
                                }
                                inputDataList = null;
                            } else {
                                TLogger.debug("Received Empty Request Data..");
                                break;
                            }
                        }
                    } catch (Exception exception) {
                        TLogger.error("Exception occured.." + exception, exception);
                        exception.printStackTrace();
                        throw exception;
                    }
                }
            }
            // A failure signal ends processing without flushing dataList and without cleanup. The
            // failing stage is left to stop the pipeline.
            TLogger.debug("FailureFlag : " + failureFlag);
            if (failureFlag) {
                return;
            }
            // count > 0 means records arrived after the last flush, and these are published under
            // the next batchId. cleanUp runs in both cases and finishes the hand-off to the output
            // queue.
            if (null != outputQueue) {
                if (count > 0) {
                    batchId++;
                    dataUtil.publishToQueue(failureQueue, outputQueue, dataList, batchId);
                    dataList = null;
                }
                dataUtil.cleanUp(failureQueue, outputQueue, this);
            } else {
                if (count > 0) {
                    batchId++;
                    exchange.setProperty("batchId", batchId);
                    exchange.setProperty("dataList", dataList);
                    for (DataProcessor processor : this.getSiblingProcessors()) {
                        processor.processRequest(exchange);
                    }
                    dataList = null;
                }
                // After the last real batch, siblings receive one call with batchId 0 and an empty
                // list. This marks the end of data, so it must stay the final sibling call.
                exchange.setProperty("batchId", 0);
                exchange.setProperty("dataList", new ArrayList<DBObject>());
                for (DataProcessor processor : this.getSiblingProcessors()) {
                    processor.processRequest(exchange);
                }
                TLogger.debug("Sent Empty Request Data for Lookup next level..");
            }
        } catch (Exception exception) {
            // Exceptions rethrown by the inner loops end up here as well. They reach run() wrapped
            // once more.
            TLogger.error("Unhandled Exception : " + exception.getMessage(), exception);
            throw new GenericProcessorException("Unhandled Exception : " + exception.getMessage(), exception);
        } finally {
            //Cleanup Variables
            lookupMap = null;
            dataList = null;
            inputDataList = null;
            fieldConfig = null;
            lookupConfig = null;
            mergeCondConf = null;
            requestObject = null;
            payloadObject = null;
            fieldObject = null;
            fieldLookupObject = null;
            lookupDBObject = null;
            tempObject = null;
            keyField = null;
            tempValue = null;
            lookupMapKey = null;
            if(TLogger.debugIsEnabled()){
                TLogger.debug("Exit processRequest.. " + exchange.getProperty("interfaceId") + " thread " + Thread.currentThread().getName() + " exited at : " + ((System.currentTimeMillis() - startTime)));
            }
            startTime = null;
        }
    }

    @Override
    public void run() {
        // Thread entry point. processRequest reports every failure as an exception, so this catch
        // is the only place where a failed run stops the pipeline.
        try {
            this.processRequest();
        } catch (Exception exception) {
            TLogger.error(exception.getMessage(), exception);
            // Output-queue cleanup runs first and only when an output queue exists. stopProcess
            // then runs in every failure case, with whichever queues are set.
            if (null != outputQueue) {
                dataUtil.cleanUp(failureQueue, outputQueue, this.childProcessor);
            }
            dataUtil.stopProcess(failureQueue, outputQueue, this.childProcessor);
        }
    }

    /**
     * @param lookupObject
     * @param fieldLookupObject
     * @param lookupMap
     * @param lookupMapKey
     * @param value
     * @return
     */
    private DBObject getLookupObject(JSONObject lookupObject, JSONObject fieldLookupObject, Map<String, DBObject> lookupMap, String lookupMapKey, Object value) throws ApplicationException {
        //Initialize variables

        DBObject lookupDBObject = null;
        // Returns the first document in the configured collection that matches the optional base
        // "query" plus mapping-field = value. Results are cached under lookupMapKey, and null
        // results are cached too, so a miss is not queried again for that key.
        BasicDBObject queryObject = null;
        Long cacheSize = null;
        try {
            // Read on every call. A value that isn't a long throws, and the error is wrapped
            // below.
            cacheSize = Long.parseLong(PropertiesLoader.getValueFor("LOOKUP_CACHE_SIZE"));

            queryObject = new BasicDBObject();
            // The base query is parsed from the configured JSON text each time, even on a cache
            // hit. Its mapping-field entry, if present, is replaced by the search value.
            if (null != fieldLookupObject.get("query")) {
                queryObject = (BasicDBObject) JSON.parse(fieldLookupObject.get("query").toString());
            }
            // "Number" (any letter case) turns the value into a long, so "42" searches for 42
            // rather than "42". A non-numeric value fails with NumberFormatException.
            if (null != fieldLookupObject.get("mapping-field-type") && fieldLookupObject.get("mapping-field-type").toString().equalsIgnoreCase("Number")) {
                queryObject.put(fieldLookupObject.get("mapping-field").toString(), Long.parseLong(value.toString()));
            } else {
                queryObject.put(fieldLookupObject.get("mapping-field").toString(), value);
            }
            if (lookupMap.containsKey(lookupMapKey)) {
                lookupDBObject = lookupMap.get(lookupMapKey);
            } else {
                lookupDBObject = (getConnection(lookupObject.get("connection-id").toString())
                        .getCollection(
                                lookupObject.get("schema-name").toString(),
                                lookupObject.get("collection-name").toString())).findOne(queryObject);
                // Evict one cached entry once the cache is full
                if (lookupMap.size() >= cacheSize) {
                    // Removes whichever key the HashMap iterator returns first. That is not
                    // necessarily the oldest entry, so eviction order follows hash order.
                    lookupMap.remove(lookupMap.keySet().iterator().next());
                }
                // A null findOne result is stored as well. containsKey then stays true for that
                // key, and the lookup counts as a cached miss.
                lookupMap.put(lookupMapKey, lookupDBObject);
            }
        } catch (Exception exception) {
            TLogger.error("Unhandled Exception : " + exception.getMessage(), exception);
            throw new GenericProcessorException("Unhandled Exception : " + exception.getMessage(), exception);
        }
        DBObject object = lookupDBObject;
        lookupDBObject = null;
        queryObject = null;
        return object;
    }

    /**
     * @param dbList
     * @return resulList
     */
    private List<BasicDBObject> getSerialNo(BasicDBList dbList) throws ApplicationException {
        //Initialize variables
        Object tempObject = null;
        // Turns the "prd_slnos" of every element of dbList into merge rows: an iccid/msisdn row
        // for serials with additional numbers, or a start/end row otherwise.
        BasicDBObject dbObject = null;
        BasicDBList prodSlArr = null;
        List<BasicDBObject> resultList = null;
        BasicDBObject resultObj = null;

        try {
            // First pass flattens the data. A list of serials is added element by element, and a
            // single value is added as one entry.
            prodSlArr = new BasicDBList();
            for (Object object : dbList) {
                dbObject = (BasicDBObject) object;
                tempObject = dbObject.get("prd_slnos");
                if (tempObject instanceof BasicDBList) {
                    prodSlArr.addAll((BasicDBList) tempObject);
                } else {
                    prodSlArr.add(tempObject);
                }
            }
            resultList = new ArrayList<BasicDBObject>();
            // Second pass adds at most one result row for each flattened serial.
            for (Object object : prodSlArr) {
                dbObject = (BasicDBObject) object;
                tempObject = dbObject.get("addnl_serial_nos");
                if (tempObject != null) {

                    if (tempObject instanceof BasicDBList) {

                        boolean flag = false;

                        resultObj = new BasicDBObject();

                        // Entry id "1201" feeds iccid and "1202" feeds msisdn in one shared row. A
                        // later entry with the same id overwrites the earlier one.
                        for (Object tempObj : ((BasicDBList) tempObject)) {
                            dbObject = (BasicDBObject) tempObj;
                            if (dbObject.get("id").toString().equals("1201")) {
                                resultObj.put("iccid", dbObject.get("serial_no").toString());
                                flag = true;
                            } else if (dbObject.get("id").toString().equals("1202")) {
                                resultObj.put("msisdn", dbObject.get("serial_no").toString());
                                flag = true;
                            }
                        }
                        // Emitted only if at least one entry matched, so serials whose additional
                        // numbers match neither id add nothing.
                        if (flag) {
                            resultList.add(resultObj);
                        }
                    } else {

                        boolean flag = false;

                        resultObj = new BasicDBObject();
                        dbObject = (BasicDBObject) tempObject;
                        if (dbObject.get("id").toString().equals("1201")) {
                            resultObj.put("iccid", dbObject.get("serial_no").toString());
                            flag = true;
                        } else if (dbObject.get("id").toString().equals("1202")) {
                            resultObj.put("msisdn", dbObject.get("serial_no").toString());
                            flag = true;
                        }
                        if (flag) {
                            resultList.add(resultObj);
                        }
                    }
                } else {
                    // dbObject still refers to the serial element here, because it is reassigned
                    // only inside the additional-number branches.
                    resultObj = new BasicDBObject();
                    resultObj.put("start", dbObject.get("start"));
                    resultObj.put("end", dbObject.get("end"));
                    resultList.add(resultObj);
                }
            }

        } catch (Exception exception) {
            TLogger.error("Unhandled Exception : " + exception.getMessage(), exception);
            throw new GenericProcessorException("Unhandled Exception : " + exception.getMessage(), exception);
        }
        List<BasicDBObject> list = resultList;
        tempObject = null;
        dbObject = null;
        prodSlArr = null;
        resultList = null;
        resultObj = null;
        return list;
    }

    private List<BasicDBObject> getQuizQuestionStatement(BasicDBList dbList, JSONObject conditionConfig) throws ApplicationException {
        //Initialize variables
        List<BasicDBObject> result = null;
        // Maps question id to its output row. The score is stored first, and question text and
        // options are added after the query.
        Map<Long, BasicDBObject> quizMap = null;
        DBCursor qtnCursor = null;
        BasicDBObject qtnQry = null;
        DBObject dbObject = null;
        try {
            result = new ArrayList<BasicDBObject>();
            quizMap = new HashMap<Long, BasicDBObject>();
            for (Object dbObj : dbList) {
                BasicDBObject submitQtnObj = (BasicDBObject) dbObj;
                BasicDBObject basicDBObject = new BasicDBObject();
                basicDBObject.put("score", submitQtnObj.get("score"));
                if (submitQtnObj.get("qid") != null) {
                    // Entries without a qid are skipped. A repeated qid replaces the earlier row,
                    // keeping the last score.
                    quizMap.put(submitQtnObj.getLong("qid"), basicDBObject);
                }
            }

            qtnQry = new BasicDBObject();
            // One query fetches every referenced question through $in, and the cursor reads them
            // 100 at a time.
            qtnQry.append("_id", new BasicDBObject("$in", quizMap.keySet()));

            qtnCursor = getConnection(conditionConfig.get("connection-id").toString()).getCollection(conditionConfig.get("schema-name").toString(),
                    conditionConfig.get("collection-name").toString()).find(qtnQry).batchSize(100);

            while (qtnCursor.hasNext()) {
                dbObject = qtnCursor.next();

                // The question _id must print as a whole number for parseLong. Questions not found
                // in the collection keep a row that holds only the score.
                if (quizMap.get(Long.parseLong(dbObject.get("_id").toString())) != null) {

                    String correctString = "";
                    String optionString = "";
                    BasicDBObject mapObj = quizMap.get(Long.parseLong(dbObject.get("_id").toString()));
                    mapObj.put("question_statement", dbObject.get("desc") != null ? dbObject.get("desc") : "");
                    mapObj.put("mandatory", dbObject.get("isMandatory") != null ? dbObject.get("isMandatory").toString() : "");

                    if (dbObject.get("options") != null) {

                        BasicDBList optionList = (BasicDBList) dbObject.get("options");

                        // Example: options A (isCorrect "true"), B and C (isCorrect "TRUE") give
                        // answer "A,B,C" and correct_answer "A,C" once the trailing commas are
                        // cut. Each option needs an isCorrect value, because it is read with
                        // getString and then equalsIgnoreCase.
                        for (int i = 0; i < optionList.size(); i++) {
                            BasicDBObject optionObj = (BasicDBObject) optionList.get(i);
                            if (optionObj.getString("isCorrect").equalsIgnoreCase("true")) {
                                correctString = correctString + optionObj.get("option_desc") + ",";
                            }
                            optionString = optionString + optionObj.get("option_desc") + ",";
                        }
                        if (correctString.endsWith(",")) {
                            correctString = correctString.substring(0, correctString.length() - 1);
                        }
                        if (optionString.endsWith(",")) {
                            optionString = optionString.substring(0, optionString.length() - 1);
                        }
                    }

                    // A question without options gets "" for both keys.
                    mapObj.put("answer", optionString);
                    mapObj.put("correct_answer", correctString);
                }
            }

            qtnCursor.close();

            // Rows come out in HashMap key order, not in the order of the submitted list.
            for (Long key : quizMap.keySet()) {
                result.add(quizMap.get(key));
            }

        } catch (Exception exception) {
            TLogger.error("Unhandled Exception : " + exception.getMessage(), exception);
            throw new GenericProcessorException("Unhandled Exception : " + exception.getMessage(), exception);
        }
        List<BasicDBObject> list = result;
        result = null;
        quizMap = null;
        qtnCursor = null;
        qtnQry = null;
        dbObject = null;

        return list;
    }

    private List<BasicDBObject> getComplaintDetails(DBObject dataObject, JSONObject conditionConfig, JSONObject lookupConf, Map<String, DBObject> map) throws ApplicationException {
        //Initialize variables
        List<BasicDBObject> result = null;
        // Builds one merge row per entry of the input's "history" list, using the condition's
        // "fields" map and the same lookup chain as the main loop.
        DBObject lookupDBObject = null;
        JSONObject fieldConf = null, fieldLookupObject = null, fieldObject = null;
        String lookupMapKey = null;
        BasicDBObject tempObject = null;
        Object tempValue = null;
        String keyField = null, fieldKey = null;
        try {
            fieldConf = (JSONObject) conditionConfig.get("fields");
            // "history" must be a list of documents. A missing value makes the loop below throw,
            // and the error is wrapped.
            List<DBObject> requestData = (List) dataObject.get("history");
            result = new ArrayList<BasicDBObject>();
            for (DBObject dbObject : requestData) {
                tempObject = new BasicDBObject();
                fieldLoop:
                for (Object key : fieldConf.keySet()) {
                    fieldKey = key.toString();
                    fieldObject = (JSONObject) fieldConf.get(key);
                    keyField = fieldObject.get("field").toString();
                    tempValue = dbObject.get(keyField);
                    // Unlike the main loop, a missing value stays "" here without the "" default
                    // being read from the record, and only configured keys appear in each row.
                    if (tempValue != null && !tempValue.toString().isEmpty()) {
                        if (fieldObject.containsKey("lookup")) {
                            for (Object fieldLookupObj : ((JSONArray) fieldObject.get("lookup"))) {
                                fieldLookupObject = (JSONObject) fieldLookupObj;
                                lookupMapKey = fieldLookupObject.get("name").toString() + "~" + keyField.toString() + "~" + fieldLookupObject.get("mapping-field").toString() + "~" + tempValue;
                                lookupDBObject = this.getLookupObject((JSONObject) lookupConf.get(fieldLookupObject.get("name")), fieldLookupObject, map, lookupMapKey, tempValue);

                                // A missing lookup document does not blank the value. tempValue
                                // stays the value used for that step, so the raw value can pass
                                // into the next check and the result.
                                if (null != lookupDBObject) {
                                    tempValue = lookupDBObject.get(fieldLookupObject.get("lookup-field").toString());
                                }
                                if (null != tempValue && !tempValue.toString().isEmpty()) {
                                    if (null != fieldLookupObject.get("match-value")) {
                                        if (fieldLookupObject.get("match-value").toString().equals(tempValue.toString())) {
                                            if (null != fieldLookupObject.get("lookup-field-on-match")) {
                                                tempValue = lookupDBObject.get(fieldLookupObject.get("lookup-field-on-match").toString());
                                            }
                                        } else {
                                            tempObject.put(fieldKey, "");
                                            continue fieldLoop;
                                        }
                                    }
                                } else {
                                    tempObject.put(fieldKey, "");
                                    continue fieldLoop;
                                }
                            }
                            tempObject.put(fieldKey, tempValue);
                        } else {
                            tempObject.put(fieldKey, tempValue);
                        }
                    } else {
                        tempObject.put(fieldKey, "");
                    }
                }
                result.add(tempObject);
            }
            TLogger.debug("result : " + result);

            // The finally block nulls the local only after the return value has been evaluated, so
            // the caller still receives the list.
            return result;
        } catch (Exception exception) {
            TLogger.error("Unhandled Exception : " + exception.getMessage(), exception);
            throw new GenericProcessorException("Unhandled Exception : " + exception.getMessage(), exception);
        } finally {
            result = null;
            lookupDBObject = null;
            fieldConf = null;
            fieldLookupObject = null;
            fieldObject = null;
            lookupMapKey = null;
            tempValue = null;
            tempObject = null;
            keyField = null;
            fieldKey = null;

        }
    }

    private List<BasicDBObject> getSurveyQuestions(DBObject dbObject, JSONObject conditionConfig) throws ApplicationException {
        //Initialize variables
        List<BasicDBObject> result = null;
        // Expands the survey answers under the input's "data" document into one row per answered
        // question. Each row also carries the site fields from bts_info.
        BasicDBObject btsObject = null;
        BasicDBObject questionObject = null;
        BasicDBObject btsInfo = null;
        BasicDBObject dataObject = null;
        DBObject formTemplateObj = null;
        BasicDBObject query = null;
        BasicDBObject formEnv = null;
        BasicDBObject form = null;
        List<DBObject> dataArray = null;
        BasicDBObject dataArrayObj = null;
        List<DBObject> fieldsets = null;
        BasicDBObject fieldsetsObj = null;
        List<DBObject> fieldset = null;
        try {
            boolean isException = false;
            result = new ArrayList<BasicDBObject>();
            dataObject = (BasicDBObject) dbObject.get("data");
            btsObject = new BasicDBObject();
            // Without bts_info, the three site keys are still set to "", so every row has the same
            // shape.
            if (dataObject.get("bts_info") != null) {
                btsInfo = (BasicDBObject) dataObject.get("bts_info");
                btsObject.put("site_id", btsInfo.get("site_id") != null ? btsInfo.get("site_id") : "");
                btsObject.put("site_name", btsInfo.get("site_id_desc") != null ? btsInfo.get("site_id_desc") : "");
                btsObject.put("bts_type", btsInfo.get("bts_type_id_desc") != null ? btsInfo.get("bts_type_id_desc") : "");
            } else {
                btsObject.put("site_id", "");
                btsObject.put("site_name", "");
                btsObject.put("bts_type", "");
            }

            query = new BasicDBObject();
            // The form template is looked up by the record's act_id.
            query.append("_id", dbObject.get("act_id"));

            formTemplateObj = getConnection(conditionConfig.get("connection-id").toString()).getCollection(
                    conditionConfig.get("schema-name").toString(),
                    conditionConfig.get("collection-name").toString()).findOne(query);
            if (formTemplateObj != null) {
                try {
                    // The question definitions are taken from the first fieldset of the first data
                    // array. Any break in this path returns an empty list, so the caller keeps the
                    // record unmerged.
                    formEnv = (BasicDBObject) formTemplateObj.get("form_env");
                    form = (BasicDBObject) formEnv.get("form");
                    dataArray = (List<DBObject>) form.get("dataArray");
                    dataArrayObj = (BasicDBObject) dataArray.get(0);
                    fieldsets = (List<DBObject>) dataArrayObj.get("fieldsets");
                    fieldsetsObj = (BasicDBObject) fieldsets.get(0);
                    fieldset = (List<DBObject>) fieldsetsObj.get("fieldset");
                } catch (Exception e) {
                    isException = true;
                }
                if (isException) {
                    return new ArrayList<BasicDBObject>();
                }
                // Each answer key is matched to the fieldset entry with the same Id. Keys without
                // a matching entry produce no row.
                for (String key : dataObject.keySet()) {
                    if (key.equals("bts_info")) {
                        continue;
                    } else {
                        for (DBObject fieldsetObj : fieldset) {
                            if (fieldsetObj.get("Id") != null && fieldsetObj.get("Id").toString().equals(key)) {
                                // A multi-text answer is a sub-document keyed by option id. Each
                                // sub-key that matches an option produces a row titled "Title :
                                // option name".
                                if (fieldsetObj.get("Type") != null && fieldsetObj.get("Type").toString().equals("multi-text")) {
                                    String questionstr = fieldsetObj.get("Title") != null ? fieldsetObj.get("Title").toString() : "";
                                    BasicDBObject multiText = (BasicDBObject) dataObject.get(key);

                                    for (String multiTextKey : multiText.keySet()) {
                                        List<DBObject> options = (List<DBObject>) fieldsetObj.get("Options");
                                        for (DBObject optionObj : options) {
                                            if (optionObj.get("id").toString().equals(multiTextKey)) {
                                                questionObject = new BasicDBObject();
                                                questionObject.putAll((BSONObject) btsObject);
                                                questionObject.append("survey_question", questionstr + " : " + optionObj.get("name"));
                                                questionObject.append("survey_answer", multiText.get(multiTextKey) != null ? multiText.get(multiTextKey) : "");
                                                result.add(questionObject);
                                                break;
                                            }
                                        }
                                    }
                                    // Stops the fieldset scan once the matching Id has been
                                    // handled, so a repeated Id in the template is used only once.
                                    break;
                                } else if (fieldsetObj.get("Type") != null && fieldsetObj.get("Type").toString().equals("checkbox")) {
                                    questionObject = new BasicDBObject();
                                    questionObject.putAll((BSONObject) btsObject);
                                    questionObject.append("survey_question", fieldsetObj.get("Title") != null ? fieldsetObj.get("Title") : "");
                                    // The checkbox answer is flattened to text, with square
                                    // brackets and double quotes removed from the value's string
                                    // form.
                                    questionObject.append("survey_answer", dataObject.get(key) != null ? (dataObject.get(key).toString().replace("[", "").replace("]", "").replace("\"", "")) : "");
                                    result.add(questionObject);
                                    break;
                                } else {
                                    questionObject = new BasicDBObject();
                                    questionObject.putAll((BSONObject) btsObject);
                                    questionObject.append("survey_question", fieldsetObj.get("Title") != null ? fieldsetObj.get("Title") : "");
                                    questionObject.append("survey_answer", dataObject.get(key) != null ? dataObject.get(key) : "");
                                    result.add(questionObject);
                                    break;

                                }

                            }

                        }
                    }
                }
            } else {
                // A missing template still yields one row with the site fields and empty question
                // and answer, so the record is kept once.
                btsObject.put("survey_question", "");
                btsObject.put("survey_answer", "");
                result.add(btsObject);
            }
        } catch (Exception exception) {
            TLogger.error("Unhandled Exception : " + exception.getMessage(), exception);
            throw new GenericProcessorException("Unhandled Exception : " + exception.getMessage(), exception);
        }
        List<BasicDBObject> list = result;
        result = null;
        btsObject = null;
        questionObject = null;
        btsInfo = null;
        dataObject = null;
        formTemplateObj = null;
        query = null;
        formEnv = null;
        form = null;
        dataArray = null;
        dataArrayObj = null;
        fieldsets = null;
        fieldsetsObj = null;
        fieldset = null;
        return list;
    }

    private List<BasicDBObject> getAdditionalSerialNos(List<DBObject> addnlParams) throws GenericProcessorException {
        // Always returns exactly one row, combining the ICCID, MSISDN and IMSI entries found in
        // the list.
        List<BasicDBObject> result = null;
        BasicDBObject resultObj = null;
        try {
            result = new ArrayList<BasicDBObject>();
            resultObj = new BasicDBObject();

            // desc is compared case-insensitively. An entry repeated with the same desc overwrites
            // the earlier value, and other descs are ignored. An empty list yields one empty row,
            // which merges as an unchanged copy of the record.
            for (DBObject addnlObj : addnlParams) {
                if (addnlObj.get("desc") != null && addnlObj.get("desc").toString().equalsIgnoreCase("ICCID")) {
                    resultObj.append("iccid", addnlObj.get("serial_no") != null ? addnlObj.get("serial_no").toString() : "");
                } else if (addnlObj.get("desc") != null && addnlObj.get("desc").toString().equalsIgnoreCase("MSISDN")) {
                    resultObj.append("msisdn", addnlObj.get("serial_no") != null ? addnlObj.get("serial_no").toString() : "");
                } else if (addnlObj.get("desc") != null && addnlObj.get("desc").toString().equalsIgnoreCase("IMSI")) {
                    resultObj.append("imsi", addnlObj.get("serial_no") != null ? addnlObj.get("serial_no").toString() : "");
                }
            }

            result.add(resultObj);
            return result;
        } catch (Exception exception) {
            TLogger.error("Unhandled Exception : " + exception.getMessage(), exception);
            throw new GenericProcessorException("Unhandled Exception : " + exception.getMessage(), exception);
        } finally {
            result = null;
            resultObj = null;
        }
    }

    private List<BasicDBObject> getPoiQtyDetails(Object poiId, JSONObject conditionConfig) throws GenericProcessorException {
        //Initialize variables
        List<BasicDBObject> result = null;
        // Counts the documents for one poi_id by entity_type and returns exactly one row with four
        // quantity keys.
        String aggregateResult = null;
        BasicDBObject resultObj = null;
        List<DBObject> pipeLine = null;
        BasicDBObject matchQry = null, groupQry = null;
        BasicDBList resultList = null;
        try {
            resultObj = new BasicDBObject();
            result = new ArrayList<BasicDBObject>();
            pipeLine = new ArrayList<DBObject>();

            matchQry = new BasicDBObject();
            // Only documents with status 174 for this poi_id are counted. $group then gives one
            // result per entity_type, holding its count.
            matchQry.append("$match", (new BasicDBObject("status", 174)).append("poi_id", poiId));
            pipeLine.add(matchQry);
            groupQry = new BasicDBObject();
            groupQry.append("$group", new BasicDBObject("_id", "$entity_type").append("count", new BasicDBObject("$sum", 1)));
            pipeLine.add(groupQry);

            // The aggregation results are turned into JSON text and parsed back into a
            // BasicDBList, so the loop below reads plain BasicDBObject rows.
            aggregateResult = getConnection(conditionConfig.get("connection-id").toString()).getCollection(
                    conditionConfig.get("schema-name").toString(),
                    conditionConfig.get("collection-name").toString()).aggregate(pipeLine).results().toString();
            resultList = (BasicDBList) JSON.parse(aggregateResult);
            resultObj.append("qty_organization", "");
            resultObj.append("qty_site", "");
            resultObj.append("qty_bts", "");
            resultObj.append("qty_lacci", "");
            // Each quantity key defaults to "" and is set only when its entity_type appears in the
            // results. Other entity_types are ignored.
            for (Object resultItem : resultList) {
                BasicDBObject basicDBObject = (BasicDBObject) resultItem;
                if (basicDBObject.get("_id") != null) {
                    if (basicDBObject.get("_id").toString().equalsIgnoreCase("10")) {
                        resultObj.append("qty_organization", basicDBObject.get("count") != null ? basicDBObject.get("count") : "");
                    } else if (basicDBObject.get("_id").toString().equalsIgnoreCase("113")) {
                        resultObj.append("qty_site", basicDBObject.get("count") != null ? basicDBObject.get("count") : "");
                    } else if (basicDBObject.get("_id").toString().equalsIgnoreCase("114")) {
                        resultObj.append("qty_bts", basicDBObject.get("count") != null ? basicDBObject.get("count") : "");
                    } else if (basicDBObject.get("_id").toString().equalsIgnoreCase("112")) {
                        resultObj.append("qty_lacci", basicDBObject.get("count") != null ? basicDBObject.get("count") : "");
                    }
                }
            }

            result.add(resultObj);
            return result;
        } catch (Exception exception) {
            TLogger.error("Unhandled Exception : " + exception.getMessage(), exception);
            throw new GenericProcessorException("Unhandled Exception : " + exception.getMessage(), exception);
        } finally {
            result = null;
            aggregateResult = null;
            resultObj = null;
            pipeLine = null;
            matchQry = null;
            groupQry = null;
            resultList = null;
        }
    }

    private BasicDBObject getSelloutTransactionDate(BasicDBList dataList) throws ApplicationException {
        //Initialize variables
        BasicDBObject dbObject = null;
        try {
            TLogger.debug("dataList : " + dataList);
            // Returns the first element whose ord_type is "303". dbObject is reset at the end of
            // each non-matching pass, so the method returns null when nothing matches.
            for (Object object : dataList) {
                dbObject = (BasicDBObject) object;
                if (dbObject.get("ord_type") != null && dbObject.get("ord_type").toString().equals("303")) {
                    break;
                }
                dbObject = null;
            }
        } catch (Exception exception) {
            TLogger.error("Unhandled Exception : " + exception.getMessage(), exception);
            throw new GenericProcessorException("Unhandled Exception : " + exception.getMessage(), exception);
        }
        BasicDBObject object = dbObject;
        dbObject = null;
        return object;
    }

    private BasicDBObject verifyTerritoryCrossSellingType(JSONObject mergeCondConf, DBObject dataObject, BasicDBObject tempObject) throws ApplicationException {
        //Initialize variables
        BasicDBList addnlParams = null;
        BasicDBObject addnlObj = null;
        MongoTemplate template = null;
        DBCollection collection = null, collectionTransType = null;
        String territoryId = null, targetTerritoryId = null;

        try {
            // Copies iccid (id 1201) and msisdn (id 1202) from the raw input into tempObject,
            // which is changed in place. A non-blank addnl_serial_nos value must be a list.
            if (dataObject.get("addnl_serial_nos") != null && !dataObject.get("addnl_serial_nos").toString().trim().isEmpty()) {
                addnlParams = (BasicDBList) dataObject.get("addnl_serial_nos");
                for (Object obj : addnlParams) {
                    addnlObj = (BasicDBObject) obj;
                    if (addnlObj.get("id") != null && addnlObj.get("id").toString().equalsIgnoreCase("1201")) {
                        tempObject.put("iccid", addnlObj.get("serial_no") != null ? addnlObj.get("serial_no").toString() : "");
                    } else if (addnlObj.get("id") != null && addnlObj.get("id").toString().equalsIgnoreCase("1202")) {
                        tempObject.put("msisdn", addnlObj.get("serial_no") != null ? addnlObj.get("serial_no").toString() : "");
                    }
                }
            }

            // A missing territory id reads as "". Two missing ids are therefore equal, and no
            // hierarchy walk happens.
            territoryId = tempObject.get("territory_id") != null ? tempObject.get("territory_id").toString().trim() : "";
            targetTerritoryId = tempObject.get("target_territoy_id") != null ? tempObject.get("target_territoy_id").toString().trim() : "";
            // The territory hierarchy is walked only for different territories. Equal ones keep
            // whatever territory_cross_selling_type the record already had.
            if (!territoryId.equals(targetTerritoryId)) {
                template = getConnection(mergeCondConf.get("connection-id").toString());
                collection = template.getCollection(mergeCondConf.get("schema-name").toString(), "transitionValueCollection");
                collectionTransType = template.getCollection(mergeCondConf.get("schema-name").toString(), "transitionTypeCollection");
                tempObject = this.verifyTerritories(tempObject, collection, collectionTransType, territoryId, targetTerritoryId);
            }
            // A missing or blank type returns null, which makes the caller drop this record from
            // the output.
            if (tempObject.get("territory_cross_selling_type") == null || tempObject.get("territory_cross_selling_type").toString().trim().isEmpty()) {
                return null;
            } else {
                return tempObject;
            }
        } catch (Exception exception) {
            TLogger.error("Unhandled Exception : " + exception.getMessage(), exception);
            throw new GenericProcessorException("Unhandled Exception : " + exception.getMessage(), exception);
        } finally {
            addnlParams = null;
            addnlObj = null;
            template = null;
            collection = null;
            collectionTransType = null;
            territoryId = null;
            targetTerritoryId = null;
        }
    }

    private BasicDBObject verifyTerritories(BasicDBObject tempObject, DBCollection collection, DBCollection collectionTransType, String territoryId, String targetTerritoryId) throws ApplicationException {
        //Initialize variables
        BasicDBObject inputObject = null;
        // Climbs the territory hierarchy one level per call until both nodes share a transition
        // type and a parent. The description of that type is then written into tempObject.
        DBCursor cursor = null;
        DBObject territoryObj = null, tarTerritoryObj = null, transTypeObj = null;
        List<String> transIds = null;
        try {
            inputObject = new BasicDBObject();
            transIds = new ArrayList<String>();
            transIds.add(territoryId);
            transIds.add(targetTerritoryId);
            // Both ids are fetched in one query. The cursor order need not follow the list order,
            // but the checks below treat the two documents the same way.
            inputObject.put("_id", new BasicDBObject("$in", transIds));
            cursor = collection.find(inputObject);
            // The walk continues only while exactly two documents come back. Ids that are equal or
            // not found end it without setting a type.
            if (cursor != null && cursor.size() == 2) {
                territoryObj = cursor.next();
                tarTerritoryObj = cursor.next();
                // Same type and same parent means the two nodes are siblings. Example: parents P1
                // and P2 differ, so the next call compares P1 and P2.
                if (territoryObj.get("transitionTypeId").toString().equals(tarTerritoryObj.get("transitionTypeId"))
                        && territoryObj.get("parentTransitionValueId").toString().equals(tarTerritoryObj.get("parentTransitionValueId").toString())) {
                    inputObject = new BasicDBObject();
                    inputObject.put("_id", territoryObj.get("transitionTypeId").toString());
                    transTypeObj = collectionTransType.findOne(inputObject);
                    tempObject.put("territory_cross_selling_type", transTypeObj != null ? transTypeObj.get("description") : "");
                } else {
                    // The return value is not needed. The recursive call writes into the same
                    // tempObject, so a type found higher up is visible to the caller.
                    this.verifyTerritories(tempObject, collection, collectionTransType, territoryObj.get("parentTransitionValueId").toString(), tarTerritoryObj.get("parentTransitionValueId").toString());
                }
            }
            cursor.close();
            return tempObject;
        } catch (Exception exception) {
            TLogger.error("Unhandled Exception : " + exception.getMessage(), exception);
            throw new GenericProcessorException("Unhandled Exception : " + exception.getMessage(), exception);
        } finally {
            inputObject = null;
            cursor = null;
            territoryObj = null;
            tarTerritoryObj = null;
            transTypeObj = null;
            transIds = null;
        }
    }

    private List<BasicDBObject> getIncentiveAttributeValues(Object accountId, JSONObject conditionConfig) throws GenericProcessorException {
        //Initialize variables
        List<BasicDBObject> result = null;
        // Reads one account document by _id and maps selected attribute types to named keys. The
        // result is one row, or an empty list when the account or its attribute_list is missing.
        BasicDBObject query = null;
        DBObject dbObject = null;
        BasicDBObject resultObj = null;
        BasicDBList attributeList = null;
        BasicDBList valueList = null;
        BasicDBObject attributeObj = null;
        BasicDBObject valueObj = null;
        try {
            result = new ArrayList<BasicDBObject>();
            // The validate-key value from the input is used as the account _id.
            query = new BasicDBObject("_id", accountId);
            dbObject = getConnection(conditionConfig.get("connection-id").toString()).getCollection(conditionConfig.get("schema-name").toString(), conditionConfig.get("collection-name").toString()).findOne(query);
            if (dbObject != null && dbObject.containsField("attribute_list")) {
                resultObj = new BasicDBObject();
                attributeList = (BasicDBList) dbObject.get("attribute_list");
                for (Object object : attributeList) {
                    attributeObj = (BasicDBObject) object;
                    // Attribute types 5004 and 84 to 89 each fill one output key. A type repeated
                    // in the list overwrites the earlier value, and other types are ignored.
                    if (attributeObj.get("attribute_type") != null && attributeObj.get("attribute_type").toString().equals("5004") && attributeObj.get("values") != null) {
                        valueList = (BasicDBList) attributeObj.get("values");
                        // Only the first entry of "values" is read, so an empty values list throws
                        // and the error is wrapped.
                        valueObj = (BasicDBObject) valueList.get(0);
                        resultObj.append("saldomobo_refcode", valueObj.get("attribute_name") != null ? valueObj.get("attribute_name") : "");
                    }
                    if (attributeObj.get("attribute_type") != null && attributeObj.get("attribute_type").toString().equals("84") && attributeObj.get("values") != null) {
                        valueList = (BasicDBList) attributeObj.get("values");
                        valueObj = (BasicDBObject) valueList.get(0);
                        resultObj.append("national", valueObj.get("attribute_name") != null ? valueObj.get("attribute_name") : "");
                    }
                    if (attributeObj.get("attribute_type") != null && attributeObj.get("attribute_type").toString().equals("85") && attributeObj.get("values") != null) {
                        valueList = (BasicDBList) attributeObj.get("values");
                        valueObj = (BasicDBObject) valueList.get(0);
                        resultObj.append("region", valueObj.get("attribute_name") != null ? valueObj.get("attribute_name") : "");
                    }
                    if (attributeObj.get("attribute_type") != null && attributeObj.get("attribute_type").toString().equals("86") && attributeObj.get("values") != null) {
                        valueList = (BasicDBList) attributeObj.get("values");
                        valueObj = (BasicDBObject) valueList.get(0);
                        resultObj.append("area", valueObj.get("attribute_name") != null ? valueObj.get("attribute_name") : "");
                    }
                    if (attributeObj.get("attribute_type") != null && attributeObj.get("attribute_type").toString().equals("87") && attributeObj.get("values") != null) {
                        valueList = (BasicDBList) attributeObj.get("values");
                        valueObj = (BasicDBObject) valueList.get(0);
                        resultObj.append("sales_area", valueObj.get("attribute_name") != null ? valueObj.get("attribute_name") : "");
                    }
                    if (attributeObj.get("attribute_type") != null && attributeObj.get("attribute_type").toString().equals("88") && attributeObj.get("values") != null) {
                        valueList = (BasicDBList) attributeObj.get("values");
                        valueObj = (BasicDBObject) valueList.get(0);
                        resultObj.append("cluster", valueObj.get("attribute_name") != null ? valueObj.get("attribute_name") : "");
                    }
                    if (attributeObj.get("attribute_type") != null && attributeObj.get("attribute_type").toString().equals("89") && attributeObj.get("values") != null) {
                        valueList = (BasicDBList) attributeObj.get("values");
                        valueObj = (BasicDBObject) valueList.get(0);
                        resultObj.append("micro_cluster", valueObj.get("attribute_name") != null ? valueObj.get("attribute_name") : "");
                    }
                }
                result.add(resultObj);
            }
        } catch (Exception exception) {
            TLogger.error("Unhandled Exception : " + exception.getMessage(), exception);
            throw new GenericProcessorException("Unhandled Exception : " + exception.getMessage(), exception);
        }
        List<BasicDBObject> list = result;
        result = null;
        resultObj = null;
        attributeList = null;
        valueList = null;
        attributeObj = null;
        valueObj = null;

        return list;
    }

    private List<BasicDBObject> getProductDetailsFromTxnId(Object txnIds, JSONObject mergeCondConf) throws GenericProcessorException {
        //Initialize variables
        DBCursor invoiceCursor = null;
        // Returns one row per invoice line whose ord_master_id is in the given collection of
        // transaction ids.
        List<BasicDBObject> result = null;
        BasicDBObject resultObj = null;
        BasicDBObject queryObj = null;
        try {
            result = new ArrayList<BasicDBObject>();
            queryObj = new BasicDBObject();
            // txnIds comes straight from the input's validate-key and is used as the $in operand,
            // so it is expected to be a list of ids.
            queryObj.append("ord_master_id", new BasicDBObject("$in", txnIds));
            invoiceCursor = getConnection(mergeCondConf.get("connection-id").toString()).getCollection(
                    mergeCondConf.get("schema-name").toString(),
                    mergeCondConf.get("collection-name").toString()).find(queryObj).batchSize(100);

            while (invoiceCursor.hasNext()) {
                DBObject invoiceObj = invoiceCursor.next();
                resultObj = new BasicDBObject();
                resultObj.put("product_category", invoiceObj.get("prd_ctgr_nm") != null ? invoiceObj.get("prd_ctgr_nm") : "");
                resultObj.put("product_brand", invoiceObj.get("brand") != null ? invoiceObj.get("brand") : "");
                resultObj.put("product_code", invoiceObj.get("skuCode") != null ? invoiceObj.get("skuCode") : "");
                resultObj.put("product_name", invoiceObj.get("prd_nm") != null ? invoiceObj.get("prd_nm") : "");
                resultObj.put("total_sales_qty", invoiceObj.get("prd_qty") != null ? invoiceObj.get("prd_qty") : "");
                // prd_total is divided by 100 as a double. For example, 12345 becomes 123.45.
                resultObj.put("total_sales_value", invoiceObj.get("prd_total") != null ? Double.parseDouble(invoiceObj.get("prd_total").toString()) / 100 : "");
                result.add(resultObj);
            }
            return result;
        } catch (Exception exception) {
            TLogger.error("Unhandled Exception : " + exception.getMessage(), exception);
            throw new GenericProcessorException("Unhandled Exception : " + exception.getMessage(), exception);
        } finally {
            // Closing in finally releases the cursor on both the success path and the failure
            // path.
            if (null != invoiceCursor) {
                invoiceCursor.close();
            }
            invoiceCursor = null;
            result = null;
            resultObj = null;
            queryObj = null;
        }
    }

}

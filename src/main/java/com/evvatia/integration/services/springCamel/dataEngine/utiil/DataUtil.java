/*
 * Builds MongoDB queries from JSON configuration, joins child documents onto parent documents,
 * reads values from dotted field paths, and hands batches to downstream blocking queues. getCursor
 * turns a config object into a query, a projection, a collection name and a sort, then opens the
 * cursor through getConnection. mergeData walks a child cursor, reads each child's join value
 * through getFieldValue, and appends merged rows to a list the caller owns. publishToQueue,
 * cleanUp and stopProcess share a failure queue as a stop signal: each loop exits once that queue
 * holds anything, and stopProcess is what fills it.
 */
package com.evvatia.integration.services.springCamel.dataEngine.utiil;

import com.evvatia.common.configuration.PropertiesLoader;
import com.evvatia.integration.services.springCamel.util.GenericProcessorException;
import com.evvatia.integration.services.springCamel.util.MongoConnectionUtil;
import com.evvatia.integration.services.springCamel.util.MongoTemplate;
import com.evvatia.integration.services.util.Utility;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.Bytes;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import net.treetechnologies.common.exception.ApplicationException;
import net.treetechnologies.common.logger.TLogger;

import org.bson.BSONObject;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.springframework.context.ApplicationContext;

/**
 * Has no fields, so each method works only on its arguments and static helpers, and one instance
 * can serve several callers.
 */
public class DataUtil {
    
    /**
     * Every exception is caught and wrapped, so the validation errors below also reach the caller
     * as GenericProcessorException with the "Unhandled Exception : " prefix. A null result from
     * MongoConnectionUtil is returned as it is, and getCursor checks for that.
     */
    public MongoTemplate getConnection(ApplicationContext appContext, String connectionId)
            throws ApplicationException {

        MongoTemplate connection = null;

        try {
            if (appContext == null) {
                TLogger.error("Application Context is not available..");
                throw new GenericProcessorException("Application Context is not available..",
                        null);
            }

            // A blank or whitespace-only id is rejected before any lookup.
            if (connectionId == null || connectionId.trim().isEmpty()) {
                TLogger.error("Connection Id is empty.." + connectionId);
                throw new GenericProcessorException("Connection Id is empty.." + connectionId,
                        null);
            }

            connection = MongoConnectionUtil.getInstance().getConnection(appContext,
                    connectionId);

            return connection;
        } catch (Exception exception) {
            TLogger.error("Unhandled Exception : " + exception.getMessage(), exception);
            throw new GenericProcessorException("Unhandled Exception : " + exception.getMessage(),
                    exception);
        } finally {
            // Clears only the local variable after the return value has been taken, so the
            // returned reference is unaffected.
            connection = null;
        }
    }

    /**
     * For each child whose join value equals the parent's mapKey value, appends a new copy of the
     * parent overlaid with the child's fields. One parent can yield several rows. Example: parent
     * {id:"A1",name:"x"}, child {ref:"a1",qty:2}, map-to-parent "ref", mapKey "id" gives
     * {id:"A1",name:"x",ref:"a1",qty:2}. If nothing matches, or the cursor is null or empty, the
     * parent object itself is added once.
     */
    public void mergeData(final JSONObject childConfig, Object mapKey,
            final BasicDBObject parentObject, final DBCursor childCursor,
            final List<BasicDBObject> dataList) throws ApplicationException {

        BasicDBObject mergeObject = null;
        BasicDBObject childObject = null;
        Object value = null;
        Object mapToParent = null;
        JSONObject aliasObject = null;
        boolean isMatchFound = false;

        try {
            if (childCursor != null && childCursor.size() > 0) {
                // The alias value must be a JSONObject that maps a child field name to a new name;
                // any other non-empty value fails the cast, and the error is wrapped below.
                if (childConfig.get("alias") != null
                        && !childConfig.get("alias").toString().isEmpty()) {
                    aliasObject = (JSONObject) childConfig.get("alias");
                }

                // Without map-to-parent no child can match, so only the parent is added.
                mapToParent = childConfig.get("map-to-parent");

                for (DBObject dbObject : childCursor) {
                    childObject = (BasicDBObject) dbObject;

                    if (mapToParent != null) {
                        // A dotted path can cross an array, and then getFieldValue returns a List,
                        // which the check below never treats as a match.
                        if (mapToParent.toString().contains(".")) {
                            value = getFieldValue(mapToParent.toString(), childObject);
                        } else {
                            value = childObject.get(mapToParent);
                        }

                        // Values are compared as text, ignoring case, so a numeric 5 in the child
                        // matches the string "5" in the parent.
                        if (!(value instanceof List)
                                && (value != null && parentObject.get(mapKey) != null
                                        && value.toString().equalsIgnoreCase(
                                        parentObject.get(mapKey).toString()))) {
                            isMatchFound = true;
                            mergeObject = new BasicDBObject();
                            // Each match gets its own copy, so parentObject stays unchanged and
                            // rows don't share state.
                            mergeObject.putAll((BSONObject) parentObject);

                            if (aliasObject != null) {
                                // Renames the child's keys in place, before the overlay, so the
                                // row carries the alias names. For example, {"qty":"quantity"}
                                // turns the child's qty into quantity. An alias equal to an
                                // existing key overwrites that key.
                                for (Object key : aliasObject.keySet()) {
                                    if (childObject.containsKey(key)) {
                                        childObject.put(aliasObject.get(key).toString(),
                                                childObject.get(key));
                                        childObject.remove(key);
                                    }
                                }
                            }

                            // Child fields go in after the parent's, so the child's value wins
                            // when a key exists in both.
                            mergeObject.putAll((BSONObject) childObject);
                            dataList.add(mergeObject);
                        }
                    }
                }
            }

            if (!isMatchFound) {
                dataList.add(parentObject);
            }
        } catch (Exception exception) {
            TLogger.error("Unhandled Exception : " + exception.getMessage(), exception);
            throw new GenericProcessorException("Unhandled Exception : " + exception.getMessage(),
                    exception);
        } finally {
            mergeObject = null;
            childObject = null;
            value = null;
            mapToParent = null;
            aliasObject = null;
        }
    }

    /**
     * Returns null when config or context is null, and throws on any other failure. When
     * inputObject is given, its JSON becomes the whole query, and the parameters and config query
     * are ignored. The cursor is lazy, and the caller owns it.
     */
    public DBCursor getCursor(final JSONObject configObject, final JSONObject inputObject,
            final ApplicationContext appContext, final Date requiredDate)
            throws ApplicationException {

        DBCursor cursor = null;
        MongoTemplate template = null;
        DBCollection collection = null;
        BasicDBObject queryObject = null;
        BasicDBObject projectionObject = null;
        BasicDBObject dateQuery = null;
        JSONObject paramObject = null;
        Calendar calendar = null;
        DateFormat dateFormat = null;
        String collectionName = null;
        boolean isQueryFirst = false;

        try {
            if (configObject == null) {
                TLogger.error("Configuration object it empty..");
                return cursor;
            }

            if (appContext == null) {
                TLogger.error("Application Context object it empty..");
                return cursor;
            }

            if (inputObject == null) {
                queryObject = new BasicDBObject();

                // With is-query-first true, the config query is the base and the parameters below
                // override its keys. Otherwise the parameters come first and the config query is
                // merged over them at the end, so its keys win.
                if (configObject.get("is-query-first") != null
                        && !configObject.get("is-query-first").toString().trim().isEmpty()
                        && "true".equalsIgnoreCase(configObject.get("is-query-first").toString()
                                .trim())) {
                    isQueryFirst = true;

                    if (configObject.get("query") != null
                            && !configObject.get("query").toString().trim().isEmpty()) {
                        queryObject = (BasicDBObject) JSON.parse(configObject.get("query")
                                .toString());
                    }
                }

                if (configObject.containsKey("parameters")) {
                    for (Object param : (JSONArray) configObject.get("parameters")) {
                        paramObject = (JSONObject) param;

                        if (paramObject != null && paramObject.keySet().size() > 0) {
                            if (paramObject.get("param-type") != null) {
                                if ("date"
                                        .equalsIgnoreCase(paramObject.get("param-type").toString())) {
                                    // Moves back param-value days from requiredDate, or from now,
                                    // and matches that whole day. For example, param-value "1"
                                    // with any time on day D selects the bounds Utility returns
                                    // for day D minus one.
                                    calendar = Calendar.getInstance();

                                    if (requiredDate != null) {
                                        calendar.setTime(requiredDate);
                                    }

                                    calendar.add(Calendar.DATE,
                                            -Integer.parseInt(paramObject.get("param-value")
                                                    .toString()));
                                    dateQuery = new BasicDBObject("$gte",
                                            Utility.getStartOfTheDay(calendar.getTime())).append(
                                            "$lte", Utility.getEndOfTheDay(calendar.getTime()));
                                    queryObject.put(paramObject.get("param-name").toString(),
                                            dateQuery);
                                } else if (paramObject.get("date-format") != null
                                        && !paramObject.get("date-format").toString().trim()
                                                .isEmpty()
                                        && "date-num"
                                                .equalsIgnoreCase(paramObject.get("param-type")
                                                        .toString())) {
                                    calendar = Calendar.getInstance();

                                    if (requiredDate != null) {
                                        calendar.setTime(requiredDate);
                                    }

                                    calendar.add(Calendar.DATE,
                                            -Integer.parseInt(paramObject.get("param-value")
                                                    .toString()));

                                    dateFormat = new SimpleDateFormat(paramObject
                                            .get("date-format").toString().trim());
                                    queryObject.put(paramObject.get("param-name").toString(),
                                            Long.valueOf(dateFormat.format(calendar.getTime())));
                                }
                            } else {
                                // With no param-type, param-value is stored under param-name
                                // exactly as configured.
                                queryObject.put(paramObject.get("param-name").toString(),
                                        paramObject.get("param-value"));
                            }
                        }
                    }
                }

                if (!isQueryFirst && configObject.get("query") != null
                        && !configObject.get("query").toString().trim().isEmpty()) {
                    BasicDBObject queryFromConfig = (BasicDBObject) JSON.parse(configObject
                            .get("query").toString());
                    // putAll replaces any key that a parameter already set.
                    queryObject.putAll(queryFromConfig.toMap());
                }

            } else {
                queryObject = (BasicDBObject) JSON.parse(inputObject.toString());
            }

            projectionObject = new BasicDBObject();

            // Without a projection the empty object is passed, so every field is returned.
            if (configObject.get("projection") != null) {
                projectionObject = (BasicDBObject) JSON.parse(configObject.get("projection")
                        .toString());
            }

            // A missing connection-id throws NullPointerException here, which the catch wraps.
            template = getConnection(appContext, configObject.get("connection-id").toString());

            if (template == null) {
                TLogger.error("Mongo Connection not available.. "
                        + configObject.get("connection-id"));
                throw new GenericProcessorException("Mongo Connection not available.. "
                        + configObject.get("connection-id"), null);
            }

            collectionName = configObject.get("collection-name").toString();

            // The formatted date is parsed as an int and appended, so leading zeros are lost:
            // pattern ddMM on the fifth of January gives "0501", which is appended as 501.
            if (configObject.get("collection-name-pattern") != null
                    && !configObject.get("collection-name-pattern").toString().trim().isEmpty()) {
                dateFormat = new SimpleDateFormat(configObject.get("collection-name-pattern")
                        .toString().trim());

                // The calendar from the last date or date-num parameter is reused here. Only when
                // there was no such parameter does the suffix use yesterday.
                if (calendar == null) {
                    calendar = Calendar.getInstance();
                    calendar.add(Calendar.DATE, -1);
                }

                collectionName += Integer.parseInt(dateFormat.format(calendar.getTime()));
            }

            collection = template.getCollection(configObject.get("schema-name").toString(),
                    collectionName);

            TLogger.debug("Query Object : " + queryObject);

            // A sorted query gets the no-timeout option and no batch size. An unsorted one gets a
            // batch size from DAILY_DUMP_QUERY_LIMIT and the default timeout.
            if (configObject.get("sort-by") != null
                    && !configObject.get("sort-by").toString().trim().isEmpty()) {
                cursor = collection
                        .find(queryObject, projectionObject)
                        .addOption(Bytes.QUERYOPTION_NOTIMEOUT)
                        .sort((DBObject) JSON.parse(configObject.get("sort-by").toString()));
            } else {
                cursor = collection.find(queryObject, projectionObject).batchSize(
                        Integer.parseInt(PropertiesLoader.getValueFor("DAILY_DUMP_QUERY_LIMIT")));
            }

            return cursor;
        } catch (Exception exception) {
            TLogger.error("Unhandled Exception : " + exception.getMessage(), exception);
            throw new GenericProcessorException("Unhandled Exception : " + exception.getMessage(),
                    exception);
        } finally {
            // The returned cursor was already handed back, so clearing the locals doesn't affect
            // it.
            cursor = null;
            template = null;
            collection = null;
            queryObject = null;
            projectionObject = null;
            dateQuery = null;
            calendar = null;
            dateFormat = null;
            collectionName = null;
        }
    }

    /**
     * Splits the path on dots and walks it with the overload below. If the walk ends null or
     * blank, the values collected from arrays are returned instead, possibly as an empty list.
     * Example: {items:[{sku:"a"},{sku:"b"}]} with "items.sku" collects "a" and "b", then hits a
     * missing "sku" at the top level and returns "", so the result is ["a","b"].
     */
    public Object getFieldValue(String path, BasicDBObject requestObject) throws Exception {
        String[] arr = null;
        List<Object> values = null;
        Object result = null;

        try {
            values = new ArrayList<Object>();
            arr = path.split("\\.");

            result = getFieldValue(arr, 0, requestObject, values);

            if (result == null || result.toString().trim().isEmpty()) {
                result = values;
            }

            return result;
        } catch (Exception exception) {
            TLogger.error("Unhandled Exception : " + exception.getMessage(), exception);
            throw new GenericProcessorException("Unhandled Exception : " + exception.getMessage(),
                    exception);
        } finally {
            arr = null;
            values = null;
            result = null;
        }
    }

    // Walks the dotted path from the given index; values found inside lists are collected into 'values'.
    public Object getFieldValue(String[] arr, int index, BasicDBObject requestObject,
            List<Object> values) throws Exception {

        BasicDBObject tempObject = null;
        BasicDBList tempDBList = null;
        Object tempObj = null;
        List<Object> tempList = null;

        try {
            tempObject = requestObject;

            for (int cnt = index; cnt < arr.length; cnt++) {
                // A missing or blank segment ends the walk with "", which callers treat as no
                // value.
                if (tempObject.get(arr[cnt]) == null
                        || tempObject.get(arr[cnt]).toString().trim().isEmpty()) {
                    return "";
                }

                // Descends into a nested document; on the last segment that document is the
                // result.
                if (tempObject.get(arr[cnt]) instanceof BasicDBObject) {
                    tempObject = (BasicDBObject) tempObject.get(arr[cnt]);

                    if (cnt == arr.length - 1) {
                        return tempObject;
                    }
                }

                // On the last segment the whole array is returned. Otherwise each element is
                // walked with the remaining segments: list results are flattened into values, and
                // blank scalars are dropped. Elements are cast to BasicDBObject, so an array of
                // plain scalars throws, and the error is wrapped below.
                if (tempObject.get(arr[cnt]) instanceof BasicDBList) {
                    tempDBList = (BasicDBList) tempObject.get(arr[cnt]);

                    if (cnt == arr.length - 1) {
                        return tempDBList;
                    }

                    for (Object object : tempDBList) {
                        tempObj = getFieldValue(arr, cnt + 1, (BasicDBObject) object, values);

                        if (tempObj != null) {
                            if (tempObj instanceof List) {
                                tempList = (List) tempObj;

                                if (!tempList.isEmpty()) {
                                    values.addAll(tempList);
                                }

                                tempList = null;
                            } else {
                                if (!tempObj.toString().trim().isEmpty()) {
                                    values.add(tempObj);
                                }
                            }
                        }

                        tempObj = null;
                    }
                }

                // Scalar leaves come back as text, for example a Long 42 as "42", which suits the
                // text comparison in mergeData.
                if (tempObject.get(arr[cnt]) instanceof String) {
                    return (String) tempObject.get(arr[cnt]);
                }

                if (tempObject.get(arr[cnt]) instanceof Long) {
                    return ((Long) tempObject.get(arr[cnt])).toString();
                }

                if (tempObject.get(arr[cnt]) instanceof Integer) {
                    return ((Integer) tempObject.get(arr[cnt])).toString();
                }

                if (tempObject.get(arr[cnt]) instanceof Double) {
                    return ((Double) tempObject.get(arr[cnt])).toString();
                }
            }
        } catch (Exception exception) {
            TLogger.error("Unhandled Exception : " + exception.getMessage(), exception);
            throw new GenericProcessorException("Unhandled Exception : " + exception.getMessage(),
                    exception);
        } finally {
            tempObject = null;
            tempDBList = null;
            tempObj = null;
            // Clears only this frame's reference; the caller and the other recursive calls still
            // hold the same array.
            arr = null;
        }

        // Reached when the segments run out without a return, as after walking an array; the
        // single-path overload then uses the collected values.
        return null;
    }
    
    /**
     * Wraps the list reference and batchId as {"payload":{"requestData":...,"batchId":...}} and
     * offers it with a 5-second timeout, pausing 1.5 seconds between failed attempts. When
     * retryCount reaches the limit, an empty object goes onto the failure queue, and the next
     * check ends the loop. With a limit of 10, that is eleven failed offers. An interrupt is
     * logged, and nothing is thrown.
     */
    public void publishToQueue(final BlockingQueue<JSONObject> failureQueue, final BlockingQueue<JSONObject> outputQueue, final List<BasicDBObject> dataList, final Long batchId) {
        JSONObject messageObject = null;
        JSONObject payloadObject = null;
        int retryCount = 0;
        // This default of 10 is replaced by DUMPS_QUEUE_RETRY_COUNT before it is used; a
        // non-numeric property value throws NumberFormatException, which is not caught here.
        int retryLimit = 10;
        
        try {
            retryLimit = Integer.parseInt( PropertiesLoader.getValueFor("DUMPS_QUEUE_RETRY_COUNT"));
            
            messageObject = new JSONObject();
            payloadObject = new JSONObject();
            payloadObject.put("requestData", dataList);
            payloadObject.put("batchId", batchId);
            messageObject.put("payload", payloadObject);
            
            while (true) {
                // Any message already on the failure queue means another stage has stopped, so the
                // batch is dropped.
                if(failureQueue.size() > 0){
                    TLogger.debug("Exception occured..");
                    break;
                }
                
                if (outputQueue.offer(messageObject, 5, TimeUnit.SECONDS)) {
                    break;
                } else {
                    if (retryCount >= retryLimit) {
                        TLogger.error("Failed to send the Request Data even after configured retry times..");
                        failureQueue.offer(new JSONObject(), 5, TimeUnit.SECONDS);
                    }
                    retryCount++;   
                    TLogger.debug("Failed to send RequestData to the next level with batch number :: "+ batchId);
                    Thread.sleep(1500);
                }
            }
        } catch (InterruptedException interruptedException) {
            TLogger.error("Exception occured :: " + interruptedException);
        } finally {
            messageObject = null;
            payloadObject = null;
        }
    }
    
    /**
     * Puts an empty JSONObject with no payload on the output queue as an end marker, retrying
     * every second until the offer succeeds. childProcessor appears only in the error log.
     */
    public void cleanUp(final BlockingQueue<JSONObject> failureQueue, final BlockingQueue<JSONObject> outputQueue, Object childProcessor) {
        JSONObject outputData = null;
        try {
            while (true) {
                if(failureQueue.size() > 0){
                    TLogger.debug("Exception occured..");
                    break;
                }
                
                outputData = outputQueue.peek();
                
                // Only the head is checked: if it already has no payload, a marker is waiting and
                // another one isn't added. A marker behind other messages is not seen.
                if(outputData != null && outputData.get("payload") == null){
                    break;
                }
                
                if (outputQueue.offer(new JSONObject(), 5, TimeUnit.SECONDS)) {
                    TLogger.info("Sent empty RequestData to the next level");
                    break;
                } else {
                    TLogger.info("Failed to send empty RequestData to the next level");
                    Thread.sleep(1000);
                }
            }
        } catch (Exception exception) {
            TLogger.error("Exception occured in " + childProcessor + " cleanUp :: " + exception);
        } finally {
            outputData = null;
        }
    }
    
    /**
     * Puts one empty object on the failure queue, which makes the loops in publishToQueue and
     * cleanUp stop. It adds nothing if a message is already there and retries every second until
     * the offer succeeds.
     */
    public void stopProcess(final BlockingQueue<JSONObject> failureQueue, final BlockingQueue<JSONObject> outputQueue, Object childProcessor) {
        try {
            while (true) {
                if(failureQueue.size() > 0){
                    TLogger.debug("BasicDataProcessor:: Failure Queue already having message..");
                    break;
                }
                
                if (failureQueue.offer(new JSONObject(), 5, TimeUnit.SECONDS)) {
                    TLogger.info("Sent empty RequestData to Failure Queue");
                    break;
                } else {
                    TLogger.info("Failed to send empty RequestData to Failure Queue");
                    Thread.sleep(1000);
                }
            }
        } catch (Exception exception) {
            TLogger.error("Exception occured in " + childProcessor +" stopProcess :: " + exception);
        }
    }
}

/*
 * Reshapes a batch of MongoDB records carried on a Camel exchange into rows that follow a
 * per-field JSON configuration, and hands the rows in fixed-size batches to an output queue.
 * processRequest reads the field configuration, the batch id and the record list from exchange
 * properties. For each record it builds a new object holding only the configured fields, and each
 * field may be blanked, replaced or reformatted by its conditions, date format and default value.
 * List-valued fields with a fetch-field setting are resolved by getTempValueFromArray, and both
 * paths use calculateDuration for day counts between dates. The queues must be set through the
 * setters before use, and DataUtil either publishes each batch or, when there is no input, cleans
 * up.
 */
package com.evvatia.integration.services.springCamel.dataEngine;

import com.evvatia.common.configuration.PropertiesLoader;
import com.evvatia.integration.services.springCamel.dataEngine.interfaces.DataProcessor;
import com.evvatia.integration.services.springCamel.dataEngine.utiil.DataUtil;
import com.evvatia.integration.services.springCamel.util.GenericProcessorException;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import net.treetechnologies.common.exception.ApplicationException;
import net.treetechnologies.common.logger.TLogger;

import org.apache.camel.Exchange;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Each key of the configuration object names an output field. Its value object may carry
 * condition, fetch-field, date-format, type, date-duration and default-value, and these are the
 * only keys read from it.
 */
public class ConditionProcessor implements DataProcessor {

    /**
     * Publishes full batches and performs the cleanup for empty input. processRequest calls it
     * without a null check, so it has to be injected before any exchange arrives.
     */
    @Autowired
    DataUtil dataUtil;
    private BlockingQueue<JSONObject> inputQueue;
    /**
     * May stay null: rows are then still built for every record, but count never grows and nothing
     * is published.
     */
    private BlockingQueue<JSONObject> outputQueue;
    /**
     * Its size is read before every full batch while outputQueue is set, so it must be set
     * alongside outputQueue. A non-empty queue stops the record loop.
     */
    private BlockingQueue<JSONObject> failureQueue;
    
    /**
     * @param inputQueue the inputQueue to set
     */
    public void setInputQueue(BlockingQueue<JSONObject> inputQueue) {
        this.inputQueue = inputQueue;
    }


    /**
     * @param outputQueue the outputQueue to set
     */
    public void setOutputQueue(BlockingQueue<JSONObject> outputQueue) {
        this.outputQueue = outputQueue;
    }

    /**
     * @param failureQueue the failureQueue to set
     */
    public void setFailureQueue(BlockingQueue<JSONObject> failureQueue) {
        this.failureQueue = failureQueue;
    }

    /**
     * Reads configurationConfig, batchId and dataList from the exchange and builds one
     * BasicDBObject per input record holding just the configured fields. The rows are published
     * through dataUtil in groups of DAILY_DUMP_QUERY_LIMIT. Any failure, including a configuration
     * error, is logged and rethrown as GenericProcessorException.
     */
    @Override
    public void processRequest(Exchange exchange) throws ApplicationException {
        long startTime = System.currentTimeMillis();
        if (TLogger.debugIsEnabled()) {
            TLogger.debug("Entry processRequest.." + exchange.getProperty("interfaceId"));
        }
        List<BasicDBObject> dataList = null, inputDataList = null;
        JSONArray condFieldArr = null, condValueArr = null;
        JSONObject fieldConfig = null, fieldObject = null, fieldCondObject = null, resultCondObject = null;
        BasicDBObject tempObject = null;
        Object tempValue = null;
        SimpleDateFormat format = null;
        try {
            dataList = new ArrayList<BasicDBObject>();
             fieldConfig = (JSONObject) exchange.getProperty("configurationConfig");
            // Without a field configuration no row can be shaped. The Exception thrown here lands
            // in the catch block below and leaves as a GenericProcessorException.
            if (fieldConfig == null) {
                TLogger.debug("Please provide the Field Configuration for Process : " + this);
                throw new Exception("Please provide the Field Configuration for Process : " + this, null);
            }
            // The batch size comes from a property. A non-numeric value makes parseInt throw, and
            // zero makes the later count % limit throw ArithmeticException; the catch block wraps
            // both.
            int limit = Integer.parseInt(PropertiesLoader.getValueFor("DAILY_DUMP_QUERY_LIMIT"));
            int count = 0;
            // The result is unboxed to long, so a missing batchId property throws before any
            // record is read.
            long batchId = (Long) exchange.getProperty("batchId", Long.class);
            inputDataList = (List<BasicDBObject>) exchange.getProperty("dataList", List.class);
            // With no records there are no rows to publish. dataUtil.cleanUp is handed both queues
            // and this processor instead, and the method returns before the batching code runs.
            if (inputDataList == null || inputDataList.isEmpty()) {
                TLogger.debug("Cleanup for File Writer.." + inputDataList);
                dataUtil.cleanUp(failureQueue, outputQueue, this);
                return;
            }
            for (BasicDBObject dbObject : inputDataList) {
                // A fresh object per record keeps rows independent, and source fields absent from
                // the configuration are never copied.
                tempObject = new BasicDBObject();
                // Fields are visited in JSONObject's HashMap iteration order, not the order
                // written in the configuration. Conditions read other fields from the source
                // record dbObject, never from tempObject.
                for (Object field : fieldConfig.keySet()) {
                    fieldObject = (JSONObject) fieldConfig.get(field);
                    if (fieldObject == null) {
                        TLogger.error("Configuration not available for : " + field);
                        throw new GenericProcessorException("Configuration not available for : " + field, null);
                    }
                    // A missing or null source value starts as an empty string, which the
                    // date-format and default-value steps below treat as empty.
                    tempValue = dbObject.get(field.toString())!=null?dbObject.get(field.toString()):"";
                    // List values are resolved element by element only when fetch-field is
                    // configured, and getTempValueFromArray stores its own result in tempObject,
                    // so this branch needs no put. A list without fetch-field falls to the else
                    // branch and is kept whole, still subject to conditions.
                    if (tempValue instanceof BasicDBList && fieldObject.containsKey("fetch-field")) {
                    	tempValue=getTempValueFromArray(tempValue, field, fieldObject, tempObject);
                    }else
                    {
                        if (dbObject.get(field.toString()) != null) {
                        //Evaluating Condition For Each Field
                        if (fieldObject.containsKey("condition")) {
                            for (Object fieldCondObj : (JSONArray) fieldObject.get("condition")) {
                                fieldCondObject = (JSONObject) fieldCondObj;
                                if (fieldCondObject.get("cond-field") != null) {
                                    // An array cond-field compares source fields with one another
                                    // rather than with the current value, and the outcome can only
                                    // blank tempValue.
                                    if (fieldCondObject.get("cond-field") instanceof JSONArray) {
                                        if (fieldCondObject.get("cond-operation") != null) {
                                            condFieldArr = (JSONArray) fieldCondObject.get("cond-field");
                                            if (condFieldArr.size() > 1) {
                                                String val_1 = "";
                                                String val_2 = "";
                                                // Fields are compared in adjacent pairs. For [a, b,
                                                // c] with equals, a is compared with b and then b
                                                // with c. The first mismatch blanks the value and
                                                // stops this pair loop, not the condition loop.
                                                // Missing fields compare as trimmed empty strings.
                                                for (int i = 0; i < condFieldArr.size(); i++) {
                                                    if ((i + 1) < condFieldArr.size()) {
                                                        val_1 = dbObject.get(condFieldArr.get(i)) != null ? dbObject.get(condFieldArr.get(i)).toString().trim() : "";
                                                        val_2 = dbObject.get(condFieldArr.get(i + 1)) != null ? dbObject.get(condFieldArr.get(i + 1)).toString().trim() : "";
                                                        if ("equals".equalsIgnoreCase(fieldCondObject.get("cond-operation").toString())) {
                                                            if (!val_1.equals(val_2)) {
                                                                tempValue = "";
                                                                break;
                                                            }
                                                        } else if ("not-equals".equalsIgnoreCase(fieldCondObject.get("cond-operation").toString())) {
                                                            if (val_1.equals(val_2)) {
                                                                tempValue = "";
                                                                break;
                                                            }
                                                        } else if ("in".equalsIgnoreCase(fieldCondObject.get("cond-operation").toString())) {
                                                            if (fieldCondObject.get("cond-value") instanceof JSONArray) {
                                                                condValueArr = (JSONArray) fieldCondObject.get("cond-value");
                                                                boolean flag = false;
                                                                for (Object condValue : condValueArr) {
                                                                    if (condValue.toString().equals(val_1)) {
                                                                        flag = true;
                                                                        break;
                                                                    }
                                                                }
                                                                if (!flag) {
                                                                    tempValue = "";
                                                                }
                                                            }
                                                        }

                                                    }
                                                }
                                            }
                                        } else {
                                            // This branch runs only when cond-operation is absent,
                                            // so the test below always takes the equals path.
                                            // Values are compared untrimmed, and a missing field
                                            // makes toString throw, which ends the request in the
                                            // catch block.
                                            condFieldArr = (JSONArray) fieldCondObject.get("cond-field");
                                            for (int i = 0; i < condFieldArr.size(); i++) {
                                                if ((i + 1) < condFieldArr.size()) {
                                                    if (fieldCondObject.get("cond-operation") == null || "equals".equalsIgnoreCase(fieldCondObject.get("cond-operation").toString())) {
                                                        if (!dbObject.get(condFieldArr.get(i)).toString().equals(dbObject.get(condFieldArr.get(i + 1)).toString())) {
                                                            tempValue = "";
                                                            break;
                                                        }
                                                    }
                                                }

                                            }
                                        }

                                    } else {
                                        // A scalar cond-field must hold a non-blank value in the
                                        // record; otherwise the field is blanked regardless of
                                        // cond-value.
                                        if (dbObject.get(fieldCondObject.get("cond-field")) != null && !dbObject.get(fieldCondObject.get("cond-field")).toString().trim().isEmpty()) {
                                            if (fieldCondObject.get("cond-value") != null) {
                                                // result names which nested object, "true" or
                                                // "false", is consulted after the comparison. It
                                                // starts as true, so an unknown operation, or in
                                                // with a non-array cond-value, counts as a pass.
                                                String result = "true";
                                                if (fieldCondObject.get("cond-operation") != null) {
                                                    if ("equals".equalsIgnoreCase(fieldCondObject.get("cond-operation").toString())) {
                                                        if (!fieldCondObject.get("cond-value").toString().equals(dbObject.get(fieldCondObject.get("cond-field")).toString())) {
                                                            tempValue = "";
                                                            result = "false";
                                                        }
                                                    } else if ("not-equals".equalsIgnoreCase(fieldCondObject.get("cond-operation").toString())) {
                                                        if (fieldCondObject.get("cond-value").toString().equals(dbObject.get(fieldCondObject.get("cond-field")).toString())) {
                                                            tempValue = "";
                                                            result = "false";
                                                        }
                                                    } else if ("in".equalsIgnoreCase(fieldCondObject.get("cond-operation").toString())) {
                                                        if (fieldCondObject.get("cond-value") instanceof JSONArray) {
                                                            condValueArr = (JSONArray) fieldCondObject.get("cond-value");
                                                            boolean flag = false;
                                                            for (Object condValue : condValueArr) {
                                                                if (condValue.toString().equals(dbObject.get(fieldCondObject.get("cond-field")).toString())) {
                                                                    flag = true;
                                                                    break;
                                                                }
                                                            }
                                                            if (!flag) {
                                                                tempValue = "";
                                                                result = "false";
                                                            }
                                                        }
                                                    }

                                                } else if (!fieldCondObject.get("cond-value").toString().equals(dbObject.get(fieldCondObject.get("cond-field")).toString())) {
                                                    tempValue = "";
                                                    result = "false";
                                                }
                                                //THIS BLOCK EVALUATES THE EMBEDDED CONDITION OF THE RESULT AND CALCULATES THE DATE DURATION
                                                if (fieldCondObject.get(result) != null) {
                                                    resultCondObject = (JSONObject) fieldCondObject.get(result);
                                                    if (resultCondObject.get("cond-field") != null && resultCondObject.get("cond-operation") != null) {
                                                        if ("date-duration".equalsIgnoreCase(resultCondObject.get("cond-operation").toString())) {
                                                            tempValue = calculateDuration(dbObject,(JSONArray) resultCondObject.get("cond-field"));
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            // When the cond-field value is blank or missing, the
                                            // field is emptied.
                                            tempValue = "";
                                        }
                                    }

                                } else {
                                    // Without cond-field the field's own current value is tested,
                                    // and that value may already be empty from an earlier
                                    // condition. An unknown operation leaves it untouched.
                                    if (fieldCondObject.get("cond-value") != null) {
                                        if (fieldCondObject.get("cond-operation") != null) {
                                            if ("equals".equalsIgnoreCase(fieldCondObject.get("cond-operation").toString())) {
                                                if (!tempValue.toString().equals(fieldCondObject.get("cond-value").toString())) {
                                                    tempValue = "";
                                                }
                                            } else if ("not-equals".equalsIgnoreCase(fieldCondObject.get("cond-operation").toString())) {
                                                if (tempValue.toString().equals(fieldCondObject.get("cond-value").toString())) {
                                                    tempValue = "";
                                                }
                                            }
                                        } else {
                                            if (!tempValue.toString().equals(fieldCondObject.get("cond-value").toString())) {
                                                tempValue = "";
                                            }
                                        }

                                    }
                                }
                            }
                            tempObject.put(field.toString(), tempValue);
                        }

                        // Also covers fields without a condition key, which keep their source
                        // value unchanged.
                        tempObject.put(field.toString(), tempValue);
                    } else {
                        // A null source value skips every condition and stores an empty string.
                        tempValue = "";
                        tempObject.put(field.toString(), "");
                    }
                    }
                    // Formatting overrides whatever was stored above. Only java.util.Date values
                    // are formatted; any other non-empty value, such as a string, is replaced with
                    // an empty string.
                    if (fieldObject.containsKey("date-format")) {
                        if (tempValue != null && !tempValue.toString().trim().isEmpty()) {
                            format = new SimpleDateFormat(fieldObject.get("date-format").toString());
                            if (tempValue instanceof Date) {
                                tempObject.put(field.toString(), format.format(tempValue));
                            } else {
                                tempObject.put(field.toString(), "");
                            }
                        } else if (fieldObject.get("type") != null && "date".equalsIgnoreCase(fieldObject.get("type").toString().trim())) {
                            format = new SimpleDateFormat(fieldObject.get("date-format").toString());
                            Calendar c=Calendar.getInstance();
                            if(fieldObject.get("date-duration")!=null){
                            // date-duration counts days back from the current time. With 7, the
                            // stored value is today minus seven days, written in the configured
                            // pattern.
                            c.add(Calendar.DATE, -Integer.parseInt(fieldObject.get("date-duration").toString()));
                            }else{
                               c.add(Calendar.DATE, -1);  
                            }
                            tempObject.put(field.toString(), format.format(c.getTime()));
                        }
                    }
                    //ADD DEFAULT VALUE IF CONFIGURED AND NO CONDITION PASS WITH NULL VALUE
                    if (fieldObject.get("default-value") != null && (tempValue == null || tempValue.toString().trim().isEmpty())) {
                        tempObject.put(field.toString(), fieldObject.get("default-value").toString());
                    }

                }
                // Rows accumulate here and are published per batch. dataList and count are reset
                // together, so both track the same number of rows.
                dataList.add(tempObject);
                if (outputQueue != null) {
                    count++;
                    // Example: with a limit of 500, the 500th row gives count % 500 == 0 and the
                    // batch is published.
                    if (dataList.size() > limit || (count % limit) == 0) {
                        TLogger.debug(" batch id : " + batchId);
                        // Entries in failureQueue stop reading further records before this batch
                        // is published. count is still nonzero, so the tail step below publishes
                        // the rows gathered so far.
                        if (failureQueue.size() > 0) {
                            break;
                        }
                        dataUtil.publishToQueue(failureQueue, outputQueue, dataList, batchId);
                        count = 0;
                        // A new list is created rather than the old one cleared, so this method
                        // does not change the list already handed to publishToQueue.
                        dataList = null;
                        dataList = new ArrayList<BasicDBObject>();
                    }
                }
            }
            // Publishes the last partial batch. When the record count is an exact multiple of
            // limit, count was reset to zero and nothing more is sent.
            if (outputQueue != null && count > 0) {
                TLogger.debug(" batch id : " + batchId);
                dataUtil.publishToQueue(failureQueue, outputQueue, dataList, batchId);
                dataList = null;
            }

        } catch (Exception exception) {
            // Every failure, including a GenericProcessorException raised above, is logged and
            // wrapped once more with its message text.
            TLogger.error("Unhandled Exception : " + exception.getMessage(), exception);
            throw new GenericProcessorException("Unhandled Exception : " + exception.getMessage(), exception);
        } finally {
            dataList = null;
            inputDataList = null;
            condFieldArr = null;
            fieldConfig = null;
            fieldObject = null;
            fieldCondObject = null;
            resultCondObject = null;
            tempObject = null;
            tempValue = null;
            format = null;
            // Runs on every exit, including the empty-input return and failures, and logs the
            // milliseconds elapsed since entry.
            TLogger.debug("Exit processRequest .. " + exchange.getProperty("interfaceId") + " : " + (System.currentTimeMillis() - startTime));
        }
    }

     /**
      * Returns an inclusive whole-day count as a string. With two field names it counts the days
      * between those two Date values in the record; with one, the days between now and that value.
      * Any other number of names yields an empty string.
      */
     private String calculateDuration(DBObject dbObject,JSONArray fields) throws GenericProcessorException {
      String value = null;
        Long days=null;
        try {
            Calendar calendar1 = Calendar.getInstance();
            Calendar calendar2 = Calendar.getInstance();
            value = "";
            if (fields.size() == 2) {
                calendar1.setTime((Date) dbObject.get(fields.get(0).toString()));
                    calendar2.setTime((Date) dbObject.get(fields.get(1).toString()));
                 // Example: dates 36 hours apart give toDays 1, plus one, so "2"; identical dates
                 // give "1". Math.abs makes the order of the two fields irrelevant. A missing or
                 // non-Date value throws in the cast or in setTime and is rethrown as
                 // GenericProcessorException.
                 days = TimeUnit.MILLISECONDS.toDays(Math.abs(calendar1.getTimeInMillis() - calendar2.getTimeInMillis())) + 1;
                value = days.toString();
            } else if (fields.size() == 1) {
                calendar1.setTime(new Date());
                    calendar2.setTime((Date) dbObject.get(fields.get(0).toString()));
                 days = TimeUnit.MILLISECONDS.toDays(Math.abs(calendar1.getTimeInMillis() - calendar2.getTimeInMillis())) + 1;
                value = days.toString();

            }
            return value;
        } catch (Exception exception) {
            TLogger.error("Unhandled Exception : " + exception.getMessage(), exception);
            throw new GenericProcessorException("Unhandled Exception : " + exception.getMessage(), exception);
        } finally {
          // Clearing value here does not alter the string already chosen by the return statement.
          value=null;
          days=null;
        }
     }

    /**
     * Scans a list-valued field element by element and tests each BasicDBObject element against
     * the field's conditions. A passing scalar or value test supplies that element's fetch-field
     * value. The scan also stops at the first element after which tempValue is non-empty. The
     * chosen value is put into tempObject under field and returned.
     */
    private Object getTempValueFromArray(Object tempValue, Object field,
    		JSONObject fieldObject, BasicDBObject tempObject) throws GenericProcessorException {
    	JSONObject fieldCondObject = null;
		JSONArray condFieldArr = null;
		JSONArray condValueArr=null;
		JSONObject resultCondObject = null;
    	BasicDBList tempList = null;
    	BasicDBObject tempObj = null;
		try {
			tempList = (BasicDBList) tempValue;
 // The label L1 lets a passing condition deep inside the nested loops end the scan of elements at
 // once. Elements are cast to BasicDBObject, so a list of plain values throws and is rethrown as
 // GenericProcessorException.
 L1: 		for (Object temp : tempList) {
				tempObj = (BasicDBObject) temp;
				if (fieldObject.containsKey("condition")) {
					for (Object fieldCondObj : (JSONArray) fieldObject.get("condition")) {
						fieldCondObject = (JSONObject) fieldCondObj;
						if (fieldCondObject.get("cond-field") != null) {
							if (fieldCondObject.get("cond-field") instanceof JSONArray) {
								if (fieldCondObject.get("cond-operation") != null) {
									condFieldArr = (JSONArray) fieldCondObject
											.get("cond-field");
									// Array cond-field tests within one element work as in
									// processRequest: they can only blank tempValue and never
									// fetch.
									if (condFieldArr.size() > 1) {
										String val_1 = "";
										String val_2 = "";
										for (int i = 0; i < condFieldArr.size(); i++) {
											if ((i + 1) < condFieldArr.size()) {
												val_1 = tempObj
														.get(condFieldArr
																.get(i)) != null ? tempObj
														.get(condFieldArr.get(i))
														.toString().trim() : "";
												val_2 = tempObj
														.get(condFieldArr
																.get(i + 1)) != null ? tempObj
														.get(condFieldArr
																.get(i + 1))
														.toString().trim() : "";
												if ("equals".equalsIgnoreCase(fieldCondObject
														.get("cond-operation")
														.toString())) {
													if (!val_1.equals(val_2)) {
														tempValue = "";
														break;
													}
												} else if ("not-equals".equalsIgnoreCase(fieldCondObject
														.get("cond-operation")
														.toString())) {
													if (val_1.equals(val_2)) {
														tempValue = "";
														break;
													}
												} else if ("in".equalsIgnoreCase(fieldCondObject
														.get("cond-operation")
														.toString())) {
													if (fieldCondObject
															.get("cond-value") instanceof JSONArray) {
														condValueArr = (JSONArray) fieldCondObject
																.get("cond-value");
														boolean flag = false;
														for (Object condValue : condValueArr) {
															if (condValue.toString().equals(val_1)) {
																flag = true;
																break;
															}
														}
														if (!flag) {
															tempValue = "";
														}
													}
												}

											}
										}
									}
								} else {
									condFieldArr = (JSONArray) fieldCondObject
											.get("cond-field");
									for (int i = 0; i < condFieldArr.size(); i++) {
										if ((i + 1) < condFieldArr.size()) {
											if (fieldCondObject.get("cond-operation") == null
													|| "equals".equalsIgnoreCase(fieldCondObject
													.get("cond-operation")
													.toString())) {
												if (!tempObj
														.get(condFieldArr
																.get(i))
														.toString()
														.equals(tempObj
																.get(condFieldArr
																		.get(i + 1))
																.toString())) {
													tempValue = "";
													break;
												}
											}
										}

									}
								}

							} else {
								// For a scalar cond-field, a passing test takes the element's
								// fetch-field value and ends the whole scan through L1. A passing
								// test is equals, not-equals or in, or plain equality when no
								// operation is set.
								if (tempObj.get(fieldCondObject
										.get("cond-field")) != null
										&& !tempObj
												.get(fieldCondObject
														.get("cond-field"))
												.toString().trim().isEmpty()) {
									if (fieldCondObject.get("cond-value") != null) {
										String result = "true";
										if (fieldCondObject
												.get("cond-operation") != null) {
											if ("equals".equalsIgnoreCase(fieldCondObject
													.get("cond-operation")
													.toString())) {
												if (!fieldCondObject
														.get("cond-value")
														.toString()
														.equals(tempObj
																.get(fieldCondObject
																		.get("cond-field"))
																.toString())) {
													tempValue = "";
													result = "false";
												}else
												{
													// The caller checks only containsKey, so fetch-field
													// may be present with a null value; the match then
													// leaves tempValue as it is. A fetched value is null
													// when the element lacks that key, and the caller's
													// date and default steps treat null as empty.
													if(fieldObject.get("fetch-field")!=null)
													{
														tempValue = tempObj.get(fieldObject.get("fetch-field").toString());
														break L1;
													}
												}
											} else if ("not-equals".equalsIgnoreCase(fieldCondObject
													.get("cond-operation")
													.toString())) {
												if (fieldCondObject
														.get("cond-value")
														.toString()
														.equals(tempObj
																.get(fieldCondObject
																		.get("cond-field"))
																.toString())) {
													tempValue = "";
													result = "false";
												}else
												{
													if(fieldObject.get("fetch-field")!=null)
													{
														tempValue = tempObj.get(fieldObject.get("fetch-field").toString());
														TLogger.debug("tempvalue = "+tempObj.get(fieldObject.get("fetch-field").toString()));
														break L1;
													}
												}
											} else if ("in".equalsIgnoreCase(fieldCondObject
													.get("cond-operation")
													.toString())) {
												if (fieldCondObject
														.get("cond-value") instanceof JSONArray) {
													condValueArr = (JSONArray) fieldCondObject
															.get("cond-value");
													boolean flag = false;
													for (Object condValue : condValueArr) {
														if (condValue.toString().equals(tempObj.get(
																		fieldCondObject
																				.get("cond-field"))
																.toString())) {
															flag = true;
															if(fieldObject.get("fetch-field")!=null)
															{
																tempValue = tempObj.get(fieldObject.get("fetch-field").toString());
																break L1;
															}
															// A match with no fetch-field only ends the search
															// through cond-value.
															break;
														}
													}
													if (!flag) {
														tempValue = "";
														result = "false";
													}
												}
											}
										} else if (!fieldCondObject
												.get("cond-value").toString()
												.equals(tempObj
														.get(fieldCondObject
																.get("cond-field"))
														.toString())) {
											tempValue = "";
											result = "false";
										}else
										{
											if(fieldObject.get("fetch-field")!=null)
											{
												tempValue = tempObj.get(fieldObject.get("fetch-field").toString());
												break L1;
											}
										}
										// THIS BLOCK EVALUATES THE EMBEDDED
										// CONDITION OF THE RESULT AND
										// CALCULATES THE DATE DURATION
										if (fieldCondObject.get(result) != null) {
											resultCondObject = (JSONObject) fieldCondObject
													.get(result);
											if (resultCondObject
													.get("cond-field") != null
													&& resultCondObject
															.get("cond-operation") != null) {
												if ("date-duration"
														.equalsIgnoreCase(resultCondObject
																.get("cond-operation")
																.toString())) {
													tempValue=calculateDuration(
															tempObj,
															(JSONArray) resultCondObject
																	.get("cond-field"));
												}
											}
										}
									}
								} else {
									tempValue = "";
								}
							}

						} else {
							// Without cond-field the current tempValue is tested. On the first
							// element it is still the whole list; after that it may be an empty
							// string from a failed test on an earlier element.
							if (fieldCondObject.get("cond-value") != null) {
								if (fieldCondObject.get("cond-operation") != null) {
									if ("equals".equalsIgnoreCase(fieldCondObject
											.get("cond-operation").toString())) {
										if (!tempValue
												.toString()
												.equals(fieldCondObject
														.get("cond-value")
														.toString())) {
											tempValue = "";
										}else
										{
											if(fieldObject.get("fetch-field")!=null)
											{
												tempValue = tempObj.get(fieldObject.get("fetch-field").toString());
												break L1;
											}
										}
									} else if ("not-equals".equalsIgnoreCase(fieldCondObject
											.get("cond-operation").toString())) {
										if (tempValue
												.toString()
												.equals(fieldCondObject
														.get("cond-value")
														.toString())) {
											tempValue = "";
										}else
										{
											if(fieldObject.get("fetch-field")!=null)
											{
												tempValue = tempObj.get(fieldObject.get("fetch-field").toString());
												break L1;
											}
										}
									}
								} else {
									if (!tempValue.toString().equals(
											fieldCondObject.get("cond-value")
													.toString())) {
										tempValue = "";
									}else
									{
										if(fieldObject.get("fetch-field")!=null)
										{
											tempValue = tempObj.get(fieldObject.get("fetch-field").toString());
											break L1;
										}
									}

								}

							}
						}
					}
				}
				// An element that left tempValue non-empty ends the scan. If no condition blanked
				// it, tempValue is still the list itself, so the scan stops after the first
				// element and the list is stored unchanged. Once blanked, tempValue stays empty
				// for every later element unless a fetch or a day count sets it.
				if (!tempValue.toString().isEmpty()) {
					break L1;
				}
			}
			// Also reached with an empty list; the loop never runs, and the list is stored as it
			// came.
			tempObject.put(field.toString(), tempValue);
		} catch (Exception exception) {
			TLogger.error("Unhandled Exception : " + exception.getMessage(), exception);
			throw new GenericProcessorException("Unhandled Exception : " + exception.getMessage(), exception);
		} finally {
			fieldCondObject = null;
			condFieldArr = null;
			condValueArr = null;
			resultCondObject = null;
			tempList = null;
			tempObj = null;
		}
		// Returned after the finally block, which clears only local references. The caller keeps
		// this value in tempValue for its date-format and default-value steps.
		return tempValue;
	}
}

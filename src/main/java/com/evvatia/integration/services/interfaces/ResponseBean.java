/*
 * Gathers the outcome of one call: a transaction id, a numeric and a text status, an error code
 * and message, response and acknowledgement data with their times, a retry count, two reference
 * strings, and Mongo results as an object, two lists and a keyed map. Nothing ties the fields
 * together; which ones are filled depends on the producer.
 */
package com.evvatia.integration.services.interfaces;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * The answer of a publisher, notifier or Mongo lookup: status ("Error" on failure), error code/message, response data.
 */
public class ResponseBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long transactionId;
	/**
	 * The status exists both as a Long id and as a String; the two are independent, so a producer
	 * must set whichever one its readers test.
	 */
	private Long statusId;
	private String status;
	private Long errorCode;
	private String errorMessage;
	private String responseData;
	private String ackData;
	/**
	 * The Date fields keep the caller's object, so later changes to that Date show up here.
	 */
	private Date ackTime;
	private Date responseTime;
	private Long retryCount;
	private String refData1;
	private String refData5;
	/**
	 * The Mongo values are the legacy driver's map and list types; they serialize only if every
	 * value inside them can be serialized.
	 */
	private BasicDBObject dataObject;
	private BasicDBList dataList;
	/**
	 * dataList and baiscDBList share one type but are separate fields, so filling one does not
	 * fill the other.
	 */
	private BasicDBList baiscDBList;
	private Map<String, BasicDBObject> baiscDBMap;

	public Long getTransactionId() { return transactionId; }
	public void setTransactionId(Long transactionId) { this.transactionId = transactionId; }
	public Long getStatusId() { return statusId; }
	public void setStatusId(Long statusId) { this.statusId = statusId; }
	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
	public Long getErrorCode() { return errorCode; }
	public void setErrorCode(Long errorCode) { this.errorCode = errorCode; }
	public String getErrorMessage() { return errorMessage; }
	public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
	public String getResponseData() { return responseData; }
	public void setResponseData(String responseData) { this.responseData = responseData; }
	public String getAckData() { return ackData; }
	public void setAckData(String ackData) { this.ackData = ackData; }
	public Date getAckTime() { return ackTime; }
	public void setAckTime(Date ackTime) { this.ackTime = ackTime; }
	public Date getResponseTime() { return responseTime; }
	public void setResponseTime(Date responseTime) { this.responseTime = responseTime; }
	public Long getRetryCount() { return retryCount; }
	public void setRetryCount(Long retryCount) { this.retryCount = retryCount; }
	public String getRefData1() { return refData1; }
	public String getRefData5() { return refData5; }
	public void setRefData5(String refData5) { this.refData5 = refData5; }
	public BasicDBObject getDataObject() { return dataObject; }
	public void setDataObject(BasicDBObject dataObject) { this.dataObject = dataObject; }
	public BasicDBList getDataList() { return dataList; }
	public void setDataList(BasicDBList dataList) { this.dataList = dataList; }
	public BasicDBList getBaiscDBList() { return baiscDBList; }
	public void setBaiscDBList(BasicDBList baiscDBList) { this.baiscDBList = baiscDBList; }
	public Map<String, BasicDBObject> getBaiscDBMap() { return baiscDBMap; }
	public void setBaiscDBMap(Map<String, BasicDBObject> baiscDBMap) { this.baiscDBMap = baiscDBMap; }
}

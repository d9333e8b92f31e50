/*
 * Stateless bean that turns one request string into one HTTP POST and maps the outcome into a
 * ResponseBean. processRequest resolves the URL, asking IntegrationManagementLocal only when none
 * is passed. It writes the body in FILE_ENCODE_FORMAT, reads the reply from the input or error
 * stream, and fills the status, data and error fields. No exception leaves the method: every
 * failure comes back as an Error bean, and the finally block closes both streams and disconnects.
 */
package com.evvatia.integration.services.publisher;

import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.evvatia.integration.services.interfaces.IntegrationManagementLocal;
import com.evvatia.integration.services.interfaces.ResponseBean;
import com.evvatia.integration.services.interfaces.publisher.DataPublisher;

import com.mongodb.BasicDBObject;
import com.mongodb.util.JSON;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;

import net.treetechnologies.common.exception.ApplicationException;
import net.treetechnologies.common.logger.TLogger;

import org.apache.commons.io.IOUtils;

/**
 * Publishes request data to the target system's web service by HTTP POST (JSON) and answers its reply.
 * A reply whose res_code is not 100 also gives its res_code and res_msg as error code and message.
 * The URL is the one given, else the REMOTE_WS_URL attribute of the given interface or, when no interface is given,
 * of the interface of the summary whose transaction id is given.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
@TransactionManagement(TransactionManagementType.CONTAINER)
@Local(DataPublisher.class)
public class WebServicePublisher implements DataPublisher {

	@EJB
	IntegrationManagementLocal integrationManagementLocal;

	public ResponseBean processRequest(Long id, String requestData, String remoteUrl, Long interfaceId)
			throws ApplicationException {
		if (TLogger.debugIsEnabled()) {
			TLogger.debug("Entry processRequest.. id : " + id + " interfaceId : " + interfaceId);
		}
		ResponseBean responseBean = null;
		HttpURLConnection connection = null;
		OutputStream outputStream = null;
		InputStream inputStream = null;
		Long urlInterfaceId = null;
		String url = null;
		String responseData = null;
		BasicDBObject responseObj = null;
		int httpCode = 0;
		try {
			responseBean = new ResponseBean();
			url = remoteUrl;
			if (url == null || url.trim().isEmpty()) {
				// An explicit interfaceId wins; only when it is null is the summary of transaction
				// id read to find its interface, and a null id or missing summary throws into the
				// catch below.
				urlInterfaceId = interfaceId != null ? interfaceId
						: integrationManagementLocal.getInterfaceSummary(id).getInterfaces().getInterfaceId();
				url = integrationManagementLocal.getInterfaceAttributeValue(urlInterfaceId, IntegrationConstants.REMOTE_WS_URL_ATTR);
				if (url == null || url.trim().isEmpty()) {
					throw new Exception("Remote ws url is not configured for the interface :: " + urlInterfaceId);
				}
			}
			TLogger.debug("Publishing to : " + url);
			connection = (HttpURLConnection) new URL(url.trim()).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=" + IntegrationConstants.FILE_ENCODE_FORMAT);
			outputStream = connection.getOutputStream();
			outputStream.write(requestData.getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
			outputStream.close();
			httpCode = connection.getResponseCode();
			// Codes from 400 up are read from the error stream, which can be null when the server
			// sent no body; the next line then uses an empty string. Example: 404 reads the error
			// stream, 201 the input stream.
			inputStream = httpCode < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
			responseData = inputStream != null ? IOUtils.toString(inputStream, IntegrationConstants.FILE_ENCODE_FORMAT) : "";
			responseBean.setResponseTime(new Date());
			TLogger.debug("Response code : " + httpCode + " :: Response Data : " + responseData);
			// Integer division keeps 200 to 299 as success: 204/100 is 2, while 302/100 is 3 and
			// lands in the else branch as "HTTP 302 : body".
			if (httpCode / 100 == 2) {
				responseBean.setStatus("SUCCESS");
				responseBean.setResponseData(responseData);
				// Only a body starting with a brace is parsed, so plain-text 2xx replies stay
				// SUCCESS with no error code; malformed JSON throws and the catch replaces the
				// status with Error.
				responseObj = responseData.trim().startsWith("{") ? (BasicDBObject) JSON.parse(responseData) : null;
				if (responseObj != null && responseObj.get("res_code") != null
						&& !IntegrationConstants.SUCCESS_RES_CODE.equals(responseObj.get("res_code").toString())) {
					// The status stays SUCCESS here, so callers must check the error code too. A
					// non-numeric res_code makes Long.valueOf throw, turning the result into an
					// Error bean.
					responseBean.setErrorCode(Long.valueOf(responseObj.get("res_code").toString()));
					responseBean.setErrorMessage(responseObj.getString("res_msg"));
				}
			} else {
				responseBean.setStatus("Error");
				responseBean.setErrorCode(IntegrationConstants.INTERNAL_SERVER_ERR_CODE);
				responseBean.setErrorMessage("HTTP " + httpCode + " : " + responseData);
			}
			return responseBean;
		} catch (Exception ex) {
			TLogger.error("Publishing failed :: " + ex.getMessage(), ex);
			responseBean.setStatus("Error");
			responseBean.setErrorCode(IntegrationConstants.INTERNAL_SERVER_ERR_CODE);
			responseBean.setErrorMessage(IntegrationConstants.INTERNAL_SERVER_ERR_MSG + ex.getMessage());
			return responseBean;
		} finally {
			IOUtils.closeQuietly(outputStream);
			IOUtils.closeQuietly(inputStream);
			if (connection != null) {
				connection.disconnect();
			}
			// Clearing the locals does not affect the result, since the return value was already
			// taken before finally runs.
			responseBean = null;
			connection = null;
			outputStream = null;
			inputStream = null;
			urlInterfaceId = null;
			url = null;
			responseData = null;
			responseObj = null;
			if (TLogger.debugIsEnabled()) {
				TLogger.debug("Exit processRequest..");
			}
		}
	}
}

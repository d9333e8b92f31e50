/*
 * Moves record batches from an input queue to an output queue on a worker thread, inside one JDBC
 * transaction. Each input bean that has a batch id is re-sent downstream as a new bean carrying
 * the interface id, file id, batch id and success data. A bean with no batch id marks the end of
 * input: it is forwarded once and then the transaction commits. Any bean placed in the failure
 * queue is the shared stop signal, and every waiting and retry loop here checks for it. The input,
 * output and failure queues and the interface and file ids are inherited fields.
 */
package com.evvatia.integration.services.springCamel;

import com.evvatia.integration.services.interfaces.FileDataBean;
import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.evvatia.integration.services.interfaces.IntegrationManagement;
import com.evvatia.integration.services.util.InterfaceServiceUtil;
import com.evvatia.integration.services.util.JdbcUtility;
import com.evvatia.integration.services.util.MongoUtil;

import java.sql.Connection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.treetechnologies.common.exception.ApplicationException;
import net.treetechnologies.common.logger.TLogger;

import org.apache.camel.Exchange;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

public class OrderFileProcessor extends AbstractFileProcessor implements Runnable {

	@Autowired
	InterfaceServiceUtil	interfaceServiceUtil;

	@Autowired
	JdbcUtility				jdbcUtility;

	@Autowired
	MongoUtil				mongoUtil;

	@Override
	public void initiateProcess(final Exchange exchange) throws ApplicationException {
		// Registers this instance as the child processor before the parent's initiateProcess runs.
		super.setChildProcessor(this);
		super.initiateProcess(exchange);
	}

	/**
	 * Set when the instance is created, so the completion log measures time from construction
	 * rather than from the start of processRequest.
	 */
	private Long	startTime	= System.currentTimeMillis();

	public void processRequest(final Long interfaceId,
								final Long fileId) throws Exception {

		Connection connection = null;
		FileDataBean inputFileDataBean = null;
		FileDataBean outputFileDataBean = null;
		Long batchId = null;
		List<JSONObject> successList = null;
		List<JSONObject> failureList = null;
		Map<String, String> attributeMap = null;
		int retryCount = 0;

		try {
			TLogger.debug("OrderFileProcessor thread " + Thread.currentThread().getName() + "initiated at " + (new Date()) + ", interfaceId : " + interfaceId
					+ " file Id : " + fileId);
			connection = InterfaceServiceUtil.getConnection();
			// With auto-commit off, the work either commits once at the end or is rolled back on
			// failure.
			connection.setAutoCommit(false);

			if (inputQueue == null) {
				TLogger.debug("Input Queue is null..");
				throw new IntegrationManagement.InterfaceServiceException("Input Queue is null..", null);
			}

			// A missing output queue is allowed: batches are still consumed but not forwarded.
			if (outputQueue == null) {
				TLogger.debug("Output Queue is null..");
			}

			if (failureQueue == null) {
				TLogger.debug("Failure Queue is null..");
				throw new IntegrationManagement.InterfaceServiceException("Failure Queue is null..", null);
			}

			attributeMap = interfaceServiceUtil.getInterfaceAttributes(interfaceId);

			// Processes batches until an empty bean marks the end of input or a failure is signalled.
			processing: do {
				try {

					// Checks the head of the input queue once a second until a bean is present,
					// and first checks for a failure signal on each pass; a signal rolls back and
					// leaves the outer loop.
					do {
						if (failureQueue.size() > 0) {
							connection.rollback();
							TLogger.debug("Exception occured..");
							break processing;
						}
						inputFileDataBean = inputQueue.peek();
						if (inputFileDataBean == null)
						{
							Thread.sleep(1000);
						}
					}
					while (inputFileDataBean == null);

					// A bean with a null batch id is the end marker; it is passed on unchanged and
					// ends processing.
					if (inputFileDataBean != null && inputFileDataBean.getBatchId() == null) {
						if (outputQueue != null) {
							retryCount = 0;
							do {
								outputFileDataBean = outputQueue.peek();

								// The marker is forwarded only if the output queue is empty or its
								// head is a real batch, so a marker already at the head is not
								// sent twice.
								if (outputFileDataBean == null || (outputFileDataBean != null && outputFileDataBean.getBatchId() != null)) {
									// Each offer waits up to five seconds. For example, with a
									// retry count of 3, offers are made at retryCount 0, 1, 2 and
									// 3, with 1.5 s pauses between them, before a failure bean is
									// posted.
									if (outputQueue.offer(inputFileDataBean, 05, TimeUnit.SECONDS)) {
										TLogger.debug("Sent Empty FileDataBean to next level..");
										outputFileDataBean = null;
										break;
									}
									else {
										if (retryCount >= IntegrationConstants.UPLOAD_FEED_QUEUE_RETRY_COUNT.intValue()) {
											TLogger.error("Failed to send the Request Data even after configured retry times..");
											failureQueue.offer(new FileDataBean(), 05, TimeUnit.SECONDS);
											break;
										}
										retryCount++;
										TLogger.debug("Failed to send Empty FileDataBean to next level..");
										Thread.sleep(1500);
									}
								}
								else {
									break;
								}
							}
							while (true);
						}
						break processing;
					}

					do {
						outputFileDataBean = null;

						// Takes the bean that peek saw at the head of the queue.
						inputFileDataBean = inputQueue.poll(05, TimeUnit.SECONDS);
						batchId = inputFileDataBean.getBatchId();
						successList = inputFileDataBean.getSuccessData();

					} while (false);
				}
				catch (Exception exception) {
					// Posting to the failure queue is the signal the other loops wait for, so the
					// next check of that queue ends processing.
					connection.rollback();
					TLogger.error(exception.getMessage(), exception);
					failureQueue.offer(new FileDataBean(), 05, TimeUnit.SECONDS);
				}

				do {
					outputFileDataBean = null;
					if (outputQueue != null) {
						// A fresh bean is sent downstream instead of the input bean, stamped with
						// this processor's interface and file ids.
						outputFileDataBean = new FileDataBean();
						outputFileDataBean.setInterfaceId(interfaceId);
						outputFileDataBean.setBatchId(batchId);
						outputFileDataBean.setFileId(fileId);
						outputFileDataBean.setSuccessData(successList);
						outputFileDataBean.setFailureData(failureList);

						retryCount = 0;

						do
						{
							// Retries stop as soon as a failure is signalled, including one this
							// loop posted itself after the retry limit.
							if (failureQueue.size() > 0) {
								TLogger.debug("Exception occured..");
								break;
							}
							if (outputQueue.offer(outputFileDataBean, 05, TimeUnit.SECONDS)) {
								TLogger.debug("Sent FileDataBean to next level..");
								break;
							}
							else {
								if (retryCount >= IntegrationConstants.UPLOAD_FEED_QUEUE_RETRY_COUNT.intValue()) {
									TLogger.error("Failed to send the Request Data even after configured retry times..");
									failureQueue.offer(new FileDataBean(), 05, TimeUnit.SECONDS);
								}
								retryCount++;
								TLogger.debug("Failed to send FileDataBean to next level..");
								Thread.sleep(1500);
							}
						}
						while (true);
					}
				} while (false);
			} while (true);

			// Reached after the end marker has been handled, or after the failure path has already
			// rolled back.
			connection.commit();
		}
		catch (Exception exception)
		{
			if (connection != null)
				connection.rollback();
			TLogger.error("Unhandled Exception -->", exception);
			// The exception is rethrown so that run() can notify downstream stages.
			throw exception;
		}
		finally {
			try {
				if (connection != null)
					connection.close();
			}
			catch (Exception exception) {
				TLogger.error("Unhandled Exception -->", exception);
			}
			inputFileDataBean = null;
			outputFileDataBean = null;
			batchId = null;
			successList = null;
			attributeMap = null;
			connection = null;

			TLogger.info("OrderFileProcessor " + interfaceId + " completed in "
					+ TimeUnit.MILLISECONDS.toMillis(System.currentTimeMillis() - startTime) + " ms");
		}
	}

	@Override
	public void run() {
		// On error, cleanUp sends an end marker downstream when there is an output queue, then
		// stopProcess makes sure the failure queue holds a bean.
		try {
			processRequest(interfaceId, fileId);
		}
		catch (Exception exception)
		{
			TLogger.error(exception.getMessage(), exception);
			if (outputQueue != null) {
				cleanUp();
			}
			stopProcess();
		}
	}

	/**
	 * Uses the same head check as the end-marker step so that no duplicate marker is queued,
	 * pausing one second between failed offers.
	 */
	private void cleanUp() {
		int retryCount = 0;
		try {
			do {
				if (failureQueue.size() > 0) {
					TLogger.debug("Exception occured..");
					break;
				}
				FileDataBean fileDataBean = outputQueue.peek();
				if (fileDataBean == null || (fileDataBean != null && fileDataBean.getBatchId() != null)) {
					if (outputQueue.offer(new FileDataBean(), 5, TimeUnit.SECONDS)) {
						TLogger.info("Sent empty FileDataBean to the next level");
						break;
					}
					else {
						if (retryCount >= IntegrationConstants.UPLOAD_FEED_QUEUE_RETRY_COUNT.intValue()) {
							TLogger.error("Failed to send the Request Data even after configured retry times..");
							failureQueue.offer(new FileDataBean(), 05, TimeUnit.SECONDS);
						}
						retryCount++;
						TLogger.info("Failed to send empty FileDataBean to the next level");
						Thread.sleep(1000);
					}
				}
				else {
					break;
				}
			} while (true);
		}
		catch (Exception exception) {
			TLogger.error("Exception occured in OrderFileProcessor.cleanUp :: " + exception);
		}
	}

	/**
	 * Posts at most one failure bean, skipping it if one is already queued, and retries every
	 * second with no limit until it is accepted or another bean appears.
	 */
	private void stopProcess() {
		try {
			while (true) {
				if (failureQueue.size() > 0) {
					TLogger.debug("OrderFileProcessor :: Failure Queue already having message..");
					break;
				}
				if (failureQueue.offer(new FileDataBean(), 05, TimeUnit.SECONDS)) {
					TLogger.info("Sent empty FileDataBean from OrderFileProcessor");
					break;
				}
				else {
					TLogger.info("Failed to send empty FileDataBean from OrderFileProcessor");
					Thread.sleep(1000);
				}
			}
		}
		catch (Exception exception) {
			TLogger.error("Exception occured in OrderFileProcessor.stopProcess :: " + exception);
		}
	}
}

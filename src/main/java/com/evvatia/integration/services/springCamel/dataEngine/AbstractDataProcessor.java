/*
 * Runs a data-processing step on worker threads, with its settings taken from a Camel Exchange.
 * initiateProcess copies the exchange properties into the protected fields. It then starts
 * THREAD_COUNT threads that all run the same childProcessor instance and blocks until each one
 * ends, so every worker shares these fields and the exchange. A subclass must set childProcessor
 * to a Runnable before calling initiateProcess. getConnection resolves a MongoTemplate through
 * DataUtil with the application context stored by initiateProcess, so it is only meaningful after
 * that call.
 */
package com.evvatia.integration.services.springCamel.dataEngine;

import com.evvatia.integration.services.interfaces.FileDataBean;
import com.evvatia.integration.services.springCamel.dataEngine.interfaces.DataProcessor;
import com.evvatia.integration.services.springCamel.dataEngine.utiil.DataUtil;
import com.evvatia.integration.services.springCamel.util.GenericProcessorException;
import com.evvatia.integration.services.springCamel.util.MongoTemplate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import net.treetechnologies.common.exception.ApplicationException;
import net.treetechnologies.common.logger.TLogger;

import org.apache.camel.Exchange;
import org.json.simple.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Abstract Data Processor is the Abstract Class which contains the common data for Data
 * Processor Classes. It contains the properties and methods which are commonly used across
 * Data Processor classes.
 */
public abstract class AbstractDataProcessor {

	/**
	 * Injected by Spring, and getConnection depends on it; an instance created with new outside
	 * the container leaves it null.
	 */
	@Autowired
	DataUtil dataUtil;
	protected Long interfaceId;
	protected Integer threadCount;
	protected String processName;
	protected BlockingQueue<JSONObject> inputQueue;
	protected BlockingQueue<JSONObject> outputQueue;
	/**
	 * Nothing in this class fills failureQueue from the exchange, so it stays null unless
	 * setFailureQueue is called.
	 */
	protected BlockingQueue<JSONObject> failureQueue;
	protected List<DataProcessor> siblingProcessors;
	protected FileDataBean dataBean;
	protected ApplicationContext appContext;
	/**
	 * This is the object each worker thread runs, and initiateProcess casts it to Runnable. If it
	 * is null, the getClass call in the loop throws before any thread is started.
	 */
	protected AbstractDataProcessor childProcessor;
	protected JSONObject dataConfigObject;
	protected Exchange exchange;

	public void setInterfaceId(Long interfaceId) {
		this.interfaceId = interfaceId;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public void setThreadCount(Integer threadCount) {
		this.threadCount = threadCount;
	}

	public void setInputQueue(BlockingQueue<JSONObject> inputQueue) {
		this.inputQueue = inputQueue;
	}

	public void setOutputQueue(BlockingQueue<JSONObject> outputQueue) {
		this.outputQueue = outputQueue;
	}

	public void setFailureQueue(BlockingQueue<JSONObject> failureQueue) {
		this.failureQueue = failureQueue;
	}

	public void setDataBean(FileDataBean dataBean) {
		this.dataBean = dataBean;
	}

	public void setAppContext(ApplicationContext appContext) {
		this.appContext = appContext;
	}

	public void setChildProcessor(AbstractDataProcessor childProcessor) {
		this.childProcessor = childProcessor;
	}

	public void setDataConfigObject(JSONObject dataConfigObject) {
		this.dataConfigObject = dataConfigObject;
	}

	/**
	 * Creates the list on first use, so callers never get null and additions go straight into the
	 * held list.
	 */
	public List<DataProcessor> getSiblingProcessors() {
		if (siblingProcessors == null) {
			siblingProcessors = new ArrayList<DataProcessor>();
		}
		return siblingProcessors;
	}

	public void setExchange(Exchange exchange) {
		this.exchange = exchange;
	}

	protected void initiateProcess(Exchange exchange)
			throws ApplicationException {
		Long startTime = System.currentTimeMillis();
		if (TLogger.debugIsEnabled())
			TLogger.debug("Entry initiateProcess.." + exchange.getProperty("interfaceId")
					+ " Initiated at : " + startTime);

		Thread thread = null;
		List<Thread> threads = null;
		Long endTime = null;
		try {
			// Each typed getProperty returns null when its key is absent, so a missing property
			// leaves the matching field null instead of failing here.
			this.setExchange(exchange);
			setInterfaceId(exchange.getProperty("interfaceId", Long.class));
			setProcessName(exchange.getProperty("processName", String.class));
			setDataBean(exchange.getProperty("dataBean", FileDataBean.class));
			setInputQueue(exchange.getProperty("INPUT_QUEUE", ArrayBlockingQueue.class));
			setOutputQueue(exchange.getProperty("OUTPUT_QUEUE", ArrayBlockingQueue.class));
			// Siblings are appended to whatever the list already holds, so a second call on the
			// same instance adds them again.
			if (exchange.getProperty("SIBLINGS") != null) {
				this.getSiblingProcessors().addAll(
						(Collection<? extends DataProcessor>) exchange.getProperty("SIBLINGS",
								ArrayList.class));
			}
			// If THREAD_COUNT is missing, threadCount is null and unboxing it in the loop throws,
			// which the catch wraps. A count of zero starts no thread and returns at once.
			setThreadCount(exchange.getProperty("THREAD_COUNT", Integer.class));
			setAppContext(exchange.getProperty("appContext", ApplicationContext.class));
			setDataConfigObject(exchange.getProperty("dataConfigObject", JSONObject.class));

			threads = new ArrayList<Thread>();

			// The child processor is expected to be Runnable; one thread per configured count.
			for (int index = 0; index < threadCount; index++) {
				// Every thread gets the same childProcessor object. Names end with the current
				// millisecond, so threads started within one millisecond share a name.
				thread = new Thread((Runnable) childProcessor, childProcessor.getClass().getName() + "_"
						+ new Date().getTime());
				TLogger.debug(childProcessor.getClass().getName() + " : Thread ID : "
						+ thread.getId());
				thread.start();
				threads.add(thread);
			}

			// Joining every thread makes initiateProcess return only after all workers have
			// finished. An exception thrown inside a worker does not reach this method, but an
			// interruption while waiting is wrapped like any other error.
			for (Thread childThread : threads) {
				childThread.join();
			}

		} catch (final Exception exception) {
			TLogger.error("Unhandled Exception : " + exception.getMessage(), exception);
			throw new GenericProcessorException("Unhandled Exception : " + exception.getMessage(),
					exception);
		} finally {
			thread = null;
			threads = null;
			// The elapsed time in milliseconds is logged even when the run failed.
			endTime = System.currentTimeMillis();
			if (TLogger.debugIsEnabled())
				TLogger.debug("Exit initiateProcess.. " + exchange.getProperty("interfaceId")
						+ " Completed at : " + (endTime - startTime));
			startTime = null;
			endTime = null;
		}
	}

	/**
	 * Uses appContext, which initiateProcess sets, so an earlier call passes null to DataUtil. Any
	 * error comes back wrapped in GenericProcessorException.
	 */
	protected MongoTemplate getConnection(String connectionId) throws ApplicationException {
		try {
			return dataUtil.getConnection(appContext, connectionId);
		} catch (final Exception exception) {
			TLogger.error("Unhandled Exception : " + exception.getMessage(), exception);
			throw new GenericProcessorException("Unhandled Exception : " + exception.getMessage(),
					exception);
		}
	}
}

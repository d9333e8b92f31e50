/*
 * Fans one Camel exchange out to a fixed number of worker threads that all run the same child
 * processor, then blocks until they finish. initiateProcess copies the interface id, file id, file
 * bean, input and output queues and thread count from exchange properties into these shared fields
 * before any thread starts. Every worker therefore sees the same values and the same queue
 * instances. The child must be assigned through setChildProcessor and must implement Runnable
 * before initiateProcess runs. The failure queue is not taken from the exchange; it holds only
 * what setFailureQueue last stored.
 */
package com.evvatia.integration.services.springCamel;

import com.evvatia.integration.services.interfaces.FileDataBean;
import com.evvatia.integration.services.springCamel.util.GenericProcessorException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import net.treetechnologies.common.exception.ApplicationException;
import net.treetechnologies.common.logger.TLogger;

import org.apache.camel.Exchange;

public abstract class AbstractFileProcessor {

    protected Long interfaceId;
    protected Long fileId;
    protected Integer threadCount;
    /**
     * These queues are shared by all worker threads. They arrive from the exchange as
     * ArrayBlockingQueue instances, so they are bounded and an offer can fail when one is full.
     */
    protected BlockingQueue<FileDataBean> inputQueue;
    protected BlockingQueue<FileDataBean> outputQueue;
    protected BlockingQueue<FileDataBean> failureQueue;
    protected FileDataBean fileDataBean;
    /**
     * Runnable whose run method every worker thread executes; one instance is shared by all
     * threads, not created per thread.
     */
    protected AbstractFileProcessor childProcessor;

    public Long getInterfaceId() {
        return interfaceId;
    }

    public void setInterfaceId(Long interfaceId) {
        this.interfaceId = interfaceId;
    }

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    public Integer getThreadCount() {
        return threadCount;
    }

    public void setThreadCount(Integer threadCount) {
        this.threadCount = threadCount;
    }

    public BlockingQueue<FileDataBean> getInputQueue() {
        return inputQueue;
    }

    public void setInputQueue(BlockingQueue<FileDataBean> inputQueue) {
        this.inputQueue = inputQueue;
    }

    public BlockingQueue<FileDataBean> getOutputQueue() {
        return outputQueue;
    }

    public void setOutputQueue(BlockingQueue<FileDataBean> outputQueue) {
        this.outputQueue = outputQueue;
    }

    public BlockingQueue<FileDataBean> getFailureQueue() {
        return failureQueue;
    }

    public void setFailureQueue(BlockingQueue<FileDataBean> failureQueue) {
        this.failureQueue = failureQueue;
    }

    public FileDataBean getFileDataBean() {
        return fileDataBean;
    }

    public void setFileDataBean(FileDataBean fileDataBean) {
        this.fileDataBean = fileDataBean;
    }

    public AbstractFileProcessor getChildProcessor() {
        return childProcessor;
    }

    public void setChildProcessor(AbstractFileProcessor childProcessor) {
        this.childProcessor = childProcessor;
    }

    /**
     * Returns only after every started thread has ended, so the calling route step waits for the
     * whole batch.
     */
    protected void initiateProcess(Exchange exchange) throws ApplicationException {
    	if (TLogger.debugIsEnabled())
    		TLogger.debug("Entry initiateProcess.."+exchange.getProperty("interfaceId"));
    	Thread thread = null;
    	List<Thread> threads = null;
    	try {
    		// getProperty with a type asks Camel to convert the property, and a missing property
    		// yields null. A null THREAD_COUNT then fails when unboxed in the loop and is rethrown
    		// as GenericProcessorException.
    		setInterfaceId((Long) exchange.getProperty("interfaceId", Long.class));
    		setFileId((Long) exchange.getProperty("fileId", Long.class));
    		setFileDataBean((FileDataBean) exchange.getProperty("fileDataBean", FileDataBean.class));
    		setInputQueue((BlockingQueue<FileDataBean>) exchange.getProperty("INPUT_QUEUE",ArrayBlockingQueue.class));
    		setOutputQueue((BlockingQueue<FileDataBean>) exchange.getProperty("OUTPUT_QUEUE",ArrayBlockingQueue.class));
    		setThreadCount((Integer) exchange.getProperty("THREAD_COUNT",Integer.class));
    		threads = new ArrayList<Thread>();
    		// Example: a THREAD_COUNT of 3 starts three threads on the same childProcessor. Names
    		// use the current millisecond, so threads created within one millisecond share a name.
    		for (int i = 0; i < threadCount; i++) {
    			thread = new Thread((Runnable) childProcessor,
    					childProcessor.getClass().getName() + "_" + new Date().getTime());
    			TLogger.debug(childProcessor.getClass().getName()+" : Thread ID : " +thread.getId());
    			thread.start();
    			threads.add(thread);
    		}
    		// Joining happens only after all threads have started, so they run in parallel;
    		// joining inside the first loop would run them one at a time.
    		for (Thread childThread : threads) {
    			childThread.join();
    		}
    	} catch (Exception exception) {
    		TLogger.error("Unhandled Exception : " + exception.getMessage(), exception);
    		throw new GenericProcessorException("Unhandled Exception : " + exception.getMessage(), exception);
    	} finally {
    		thread = null;
    		threads = null;
    		if (TLogger.debugIsEnabled())
    			TLogger.debug("Exit initiateProcess.."+exchange.getProperty("interfaceId"));
    	}
    }
}

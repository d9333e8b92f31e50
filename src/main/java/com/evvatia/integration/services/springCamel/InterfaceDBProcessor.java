/*
 * Runs a processing step on several threads and, when a worker fails, signals the failure to
 * neighbouring steps through queue markers. initiateProcess registers this object as its own
 * child, so every thread spawned by the base class calls run on this same instance. run invokes
 * processRequest with the ids copied from the exchange. If it throws, cleanUp pushes an empty
 * FileDataBean onto the output queue for the next step, and stopProcess pushes one onto the
 * failure queue.
 */
package com.evvatia.integration.services.springCamel;

import com.evvatia.integration.services.interfaces.FileDataBean;
import com.evvatia.integration.services.util.InterfaceServiceUtil;

import java.util.concurrent.TimeUnit;

import net.treetechnologies.common.exception.ApplicationException;
import net.treetechnologies.common.logger.TLogger;

import org.apache.camel.Exchange;
import org.springframework.beans.factory.annotation.Autowired;

public class InterfaceDBProcessor extends AbstractFileProcessor implements Runnable {

    @Autowired
    InterfaceServiceUtil interfaceServiceUtil;

    @Override
    public void initiateProcess(Exchange exchange) throws ApplicationException {
        // This must come before super.initiateProcess, which casts the child to Runnable and
        // starts threads on it.
        super.setChildProcessor(this);
        super.initiateProcess(exchange);
    }

    public void processRequest(Long interfaceId, Long fileId) throws Exception{
    }

    @Override
    public void run() {
        try {
            // Each thread reads the shared interfaceId and fileId fields, which were set before
            // any thread started.
            this.processRequest(interfaceId, fileId);
        } catch (Exception e) {
			TLogger.error(e.getMessage(), e);
			// Without an output queue there is no next step to notify, so only the failure marker
			// is sent.
			if (this.outputQueue != null) {
				cleanUp();
			}
			stopProcess();
		}
    }

    private void cleanUp() {
        FileDataBean outputFileDataBean = null;
        // Loops until a marker is queued, a failure is already reported, or an exception occurs.
        // While the queue stays full, each pass waits up to 5 s on offer plus 1 s of sleep.
        while (true) {
            try {
                if (this.failureQueue.size() > 0) {
                    TLogger.debug("Exception occured..");
                    break;
                }
                outputFileDataBean = outputQueue.peek();
                // A head element lacking a batch, file or interface id counts as a marker already
                // present, so no second one is added. An empty queue gives null from peek and
                // falls through to the offer.
                if (outputFileDataBean != null && (
                        outputFileDataBean.getBatchId() == null
                            || outputFileDataBean.getFileId() == null
                            || outputFileDataBean.getInterfaceId() == null)) {
                    break;
                } else {
                    if (outputQueue.offer(new FileDataBean(), 5, TimeUnit.SECONDS)) {
                        TLogger.info("Sent empty FileDataBean to the next level");
                        break;
                    } else {
                        TLogger.info("Failed to send empty FileDataBean to the next level");
                        Thread.sleep(1000);
                    }
                }
            } catch (Exception exception) {
                // A null failureQueue throws NullPointerException at size() and lands here, ending
                // cleanup without a marker.
                TLogger.error("Exception occured in InterfaceDBProcessor.cleanUp :: " + exception);
                break;
            }
        }
        outputFileDataBean = null;
    }

    private void stopProcess() {
        while (true) {
            try {
                // A non-empty failure queue is taken to mean a failure is already signalled, so
                // threads that fail later add no further marker.
                if (this.failureQueue.size() > 0) {
                    TLogger.debug("InterfaceDBProcessor:: Failure Queue already having message..");
                    break;
                } else {
                    if (this.failureQueue.offer(new FileDataBean(), 5, TimeUnit.SECONDS)) {
                        TLogger.info("Sent empty FileDataBean to Failure Queue");
                        break;
                    } else {
                        TLogger.info("Failed to send empty FileDataBean to Failure Queue");
                        Thread.sleep(1000);
                    }
                }
            } catch (Exception exception) {
                TLogger.error("Exception occured in InterfaceDBProcessor.stopProcess :: " + exception);
                break;
            }
        }
    }
}

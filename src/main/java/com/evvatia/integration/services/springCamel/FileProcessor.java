/*
 * Runs one file-processing request through a Camel route defined in a Spring XML file read from
 * disk. Each call builds a new Spring application context and a Camel context on top of it, starts
 * Camel, and sends the interface id, file id and file data bean as a map in the "methodParams"
 * header to the direct:generic_file_processor endpoint. Both contexts are stopped and closed on
 * every exit path, so no Spring or Camel state carries over between calls. Any failure is logged
 * and rethrown as GenericProcessorException.
 */
package com.evvatia.integration.services.springCamel;

import com.evvatia.integration.services.interfaces.FileDataBean;
import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.evvatia.integration.services.springCamel.util.GenericProcessorException;

import java.util.HashMap;
import java.util.Map;

import net.treetechnologies.common.exception.ApplicationException;
import net.treetechnologies.common.logger.TLogger;

import org.apache.camel.CamelContext;
import org.apache.camel.Endpoint;
import org.apache.camel.ExchangePattern;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.spring.SpringCamelContext;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class FileProcessor {

    public void initiateProcess(
			Long interfaceId, Long fileId, FileDataBean fileDataBean
	) throws ApplicationException {
        if (TLogger.debugIsEnabled())
            TLogger.debug("Entry initiateProcess..");
        ApplicationContext appContext = null;
        CamelContext camelContext = null;
        ProducerTemplate template = null;
        Map<String, Object> paramMap = null;
        Endpoint endPoint = null;
        try {
            // The "file:" prefix makes the configured path resolve on the filesystem rather than
            // the classpath.
            appContext = new FileSystemXmlApplicationContext("file:" + IntegrationConstants.SPRING_APP_CONFIG_PATH);
            TLogger.debug("Spring App Context : " + appContext);
            // Passing false keeps this call from starting the context; it is started explicitly
            // after the producer template is created.
            camelContext = SpringCamelContext.springCamelContext(appContext, false);
            TLogger.debug("Camel Context : " + camelContext);
            template = camelContext.createProducerTemplate();
            camelContext.start();
            paramMap = new HashMap<String, Object>();
            paramMap.put("interfaceId", interfaceId);
            paramMap.put("fileId", fileId);
            paramMap.put("fileDataBean", fileDataBean);
            // hasEndpoint returns null when no route has registered this URI, in which case
            // nothing is sent and only a debug line is written.
            endPoint = camelContext.hasEndpoint("direct:generic_file_processor");
            if (endPoint != null) {
                TLogger.debug("End Point : " + endPoint.getEndpointUri());
                // The body is the string "generic_file_processor"; InOut makes the send wait until
                // the route finishes, and the returned reply is not used.
                template.sendBodyAndHeader(
						"direct:generic_file_processor",
						ExchangePattern.InOut, "generic_file_processor",
						"methodParams", paramMap
				);
            } else {
                TLogger.debug("End Point 'direct:generic_file_processor' doesn't exist..");
            }
            camelContext.stop();
        } catch (Exception exception) {
            TLogger.error("Unhandled Exception : " + exception.getMessage(), exception);
            throw new GenericProcessorException("Unhandled Exception : " + exception.getMessage(), exception);
        } finally {
            // Runs after both success and failure, so the Camel context is stopped even when
            // sending throws.
            if (camelContext != null) {
                try {
                    camelContext.stop();
                } catch (Exception stopException) {
                    TLogger.error("Unable to stop Camel Context : " + stopException.getMessage(), stopException);
                }
            }
            // The cast is needed because the ApplicationContext interface has no close method;
            // closing releases the beans built from the XML file.
            if (appContext != null)
                ((FileSystemXmlApplicationContext) appContext).close();
            appContext = null;
            camelContext = null;
            template = null;
            paramMap = null;
            endPoint = null;
            if (TLogger.debugIsEnabled())
                TLogger.debug("Exit initiateProcess..");
        }
    }
}

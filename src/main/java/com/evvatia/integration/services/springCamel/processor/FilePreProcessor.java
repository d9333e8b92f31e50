package com.evvatia.integration.services.springCamel.processor;

import com.evvatia.integration.services.springCamel.util.GenericProcessorException;

import java.util.HashMap;
import java.util.Map;

import net.treetechnologies.common.logger.TLogger;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.springframework.stereotype.Component;

/**
 * FileProcessor which acts as a pre processor before making the call to the file processing parent classes.
 * The main purpose of this class is to set the properties from method parameters to exchange message.
 */

@Component
public class FilePreProcessor  implements Processor {
	
	private static Map<String, Long> parameters;

	static {
		
		parameters = new HashMap<String, Long>();
		parameters.put("interfaceId", 1L);
		parameters.put("fileId", 1L);		
		parameters.put("fileDataBean", null);
		
	}

	public void process(Exchange exchange) throws Exception {
		
		if (TLogger.debugIsEnabled()){
			TLogger.debug("Entry process.. ");
		}
		Map<String, Object> paramMap = null;
		try {
			paramMap = (Map<String, Object>) exchange.getIn().getHeaders().get("methodParams");
			TLogger.debug("paramMap : "+paramMap);
			for (String param : parameters.keySet()) {
				if(paramMap.containsKey(param)){
					exchange.setProperty(param, paramMap.get(param));
				}	
			}
			
		} catch (Exception exception) {

			throw new GenericProcessorException("Unhandled Exception : " + exception.getMessage(), exception);
		} finally{
			paramMap = null;
			if (TLogger.debugIsEnabled()){
				TLogger.debug("Exit process.. ");
			}
		}
	}
}

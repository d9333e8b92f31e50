/*
 * Prepares a Camel exchange for later processing steps by copying selected entries from the
 * "methodParams" header into exchange properties. It then records a start time and loads the
 * process's JSON configuration from the configured folder into the "dataConfigObject" property.
 * The configuration file is named after the "processName" property. It is read only after a path
 * check confirms it resolves inside the configuration directory. Any failure is wrapped in
 * GenericProcessorException.
 */
package com.evvatia.integration.services.springCamel.dataEngine.processor;

import com.evvatia.integration.services.interfaces.FileDataBean;
import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.evvatia.integration.services.springCamel.util.GenericProcessorException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.treetechnologies.common.exception.ApplicationException;
import net.treetechnologies.common.logger.TLogger;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.springframework.stereotype.Component;

@Component
public class DataPreProcessor implements Processor {

    /**
     * Only the keys matter: they list which header entries are copied to properties, and the
     * values are never read in this class.
     */
    private static Map<String, Long> parameters = new HashMap<String, Long>();

    /**
     * @Description this handler should define required ProcessName, Data bean, application context and dataConfigObject.
     */
    static {
        parameters.put("interfaceId", 1L);
        parameters.put("processName", null);
        parameters.put("dataBean", null);
        parameters.put("appContext", null);
        parameters.put("dataConfigObject", null);
        parameters.put("requiredDate", null);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void process(Exchange exchange) throws Exception {
        if (TLogger.debugIsEnabled())
            TLogger.debug("Entry process.. ");
        Map<String, Object> paramMap = null;
        try {
            // If the header is absent, paramMap is null and containsKey throws; the catch below
            // turns that into GenericProcessorException.
            paramMap = (Map<String, Object>) exchange.getIn().getHeaders().get("methodParams");
            TLogger.debug("paramMap : " + paramMap);
            // Keys missing from paramMap are skipped, so their properties stay unset rather than
            // becoming null.
            for (String param : parameters.keySet()) {
                if (paramMap.containsKey(param)) {
                    exchange.setProperty(param, paramMap.get(param));
                }
            }
            // pass startdate to property
            exchange.setProperty("StartDate", new Date());
            //load settings from config file
            loadConfiguration(exchange);
            // A FileDataBean is supplied only when the caller passed none; it is not reached if
            // loading the configuration fails.
            if (null == exchange.getProperty("dataBean")) {
                exchange.setProperty("dataBean", new FileDataBean());
            }
        } catch (Exception exception) {
            // Exceptions already wrapped by loadConfiguration are wrapped a second time here, so
            // messages carry the prefix twice.
            throw new GenericProcessorException("Unhandled Exception : " + ( exception.getMessage() ), exception);
        } finally {
            paramMap = null;
            if (TLogger.debugIsEnabled())
                TLogger.debug("Exit process.. ");
        }
    }

    /**
     * @param exchange
     * @throws ApplicationException
     * @Description this method is used for loading configuration data from the .json file.
     */
    private void loadConfiguration(Exchange exchange) throws ApplicationException {
        File file = null;
        FileInputStream inputStream = null;
        StringBuffer buffer = null;
        JSONParser parser = null;
        int character = 0;
        String processName = null;
        try {
            processName = exchange.getProperty("processName", String.class);
            // A missing processName yields a file named "null.json".
            file = new File(IntegrationConstants.DATA_PROCESSOR_CONFIG_PATH + processName + ".json");
            if (!isInsideConfigPath(file)) {
                TLogger.error(processName + ".json is not located in the configuration folder..");
                throw new GenericProcessorException(processName + ".json is not located in the configuration folder..", null);
            }
            //read through file input stream
            inputStream = new FileInputStream(file);
            buffer = new StringBuffer();
            // Reads one byte at a time, appending each byte as one char.
            while ((character = inputStream.read()) != -1) {
                buffer.append((char) character);
            }
            inputStream.close();
            // A file holding only whitespace is rejected before parsing.
            if (buffer.toString().trim().isEmpty()) {
                TLogger.error(processName + ".json File does not contain the Configuration Data..");
                throw new GenericProcessorException(processName + ".json File does not contain the Configuration Data..", null);
            }
            parser = new JSONParser();
            // The cast fails when the top-level JSON value is not an object, for example an array.
            exchange.setProperty("dataConfigObject", (JSONObject) parser.parse(buffer.toString()));
        } catch (Exception exception) {
            TLogger.error("Unhandled Exception : " + exception.getMessage(), exception);
            // This also catches the two GenericProcessorExceptions thrown above and rewraps them
            // with this prefix.
            throw new GenericProcessorException("Unhandled Exception : " + exception.getMessage(), exception);
        } finally {
            file = null;
            inputStream = null;
            buffer = null;
            parser = null;
            processName = null;
        }
    }

    /**
     * Decides whether the resolved file lies under the configuration directory, after resolving
     * ".." and symbolic links.
     */
    private static boolean isInsideConfigPath(File file) throws IOException {
        String prefix = IntegrationConstants.DATA_PROCESSOR_CONFIG_PATH;
        File base = new File(prefix).getAbsoluteFile();
        // A prefix without a trailing separator is treated as a file-name prefix, so its parent is
        // the base. For example, "/conf/proc_" gives base "/conf", while "/conf/" stays "/conf".
        if (!(prefix.isEmpty() || prefix.endsWith("/") || prefix.endsWith(File.separator)) && base.getParentFile() != null) {
            base = base.getParentFile();
        }
        String basePath = base.getCanonicalPath();
        // The trailing separator keeps "/conf" from matching a sibling folder such as "/conf2".
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        // A processName like "../x" canonicalises outside basePath and returns false.
        return file.getCanonicalPath().startsWith(basePath);
    }
}

/*
 * Contract for a step that handles a Camel exchange and may raise ApplicationException.
 */
package com.evvatia.integration.services.springCamel.dataEngine.interfaces;

import net.treetechnologies.common.exception.ApplicationException;

import org.apache.camel.Exchange;

public interface DataProcessor {
    void processRequest(Exchange ex) throws ApplicationException;
}

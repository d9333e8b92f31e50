package com.evvatia.integration.services.util;

/**
 * @filename JdbcUtility.java
 * @Description : JDBC helper bean of the Spring/Camel file flow (KPIAggregator, OrderFileProcessor inject it with
 *                {@code @Autowired}; the Spring configuration declares one bean of this type). The processors take
 *                their connections from InterfaceServiceUtil and call no member of it.
 */
public class JdbcUtility {
}

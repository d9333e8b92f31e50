package com.evvatia.integration.services;

import com.evvatia.integration.services.interfaces.IntegrationConstants;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.embeddable.EJBContainer;
import javax.naming.Context;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Boots the embedded container on the module once per test class, logged in as the 'default' role user
 * (IntegrationServer's settings). A test class needing settings (system properties) before the boot declares its own
 * {@code @BeforeClass public static void startContainer()} that sets them and then calls ContainerTestBase.startContainer().
 */
public abstract class ContainerTestBase {

	protected static EJBContainer container;
	protected static Context context;

	@BeforeClass
	public static void startContainer() throws Exception {
		container = EJBContainer.createEJBContainer(IntegrationServer.loadContainerProperties());
		context = IntegrationServer.login();
	}

	@AfterClass
	public static void stopContainer() throws Exception {
		if (context != null) {
			context.close();
		}
		if (container != null) {
			container.close();
		}
		context = null;
		container = null;
	}

	/** The bean's business view: java:global/EvvatiaManagement/IntegrationPublishers/<beanClass>!<interface>. */
	protected static <T> T lookup(String beanClass, Class<T> view) throws Exception {
		return view.cast(context.lookup(IntegrationConstants.JNDI_MODULE_PREFIX + beanClass + "!" + view.getName()));
	}

	/** A plain JDBC connection to the module's database (settings INTERFACE_JDBC_*). */
	protected static Connection connection() throws Exception {
		return DriverManager.getConnection(IntegrationConstants.INTERFACE_JDBC_URL, IntegrationConstants.INTERFACE_JDBC_USER, IntegrationConstants.INTERFACE_JDBC_PASS);
	}

	/** Runs insert/update/delete SQL with ? parameters; returns the row count. */
	protected static int update(String sql, Object... params) throws Exception {
		try (Connection connection = connection(); PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				statement.setObject(i + 1, params[i]);
			}
			return statement.executeUpdate();
		}
	}

	/** Runs a query with ? parameters; one map (column label in lower case -> value) per row. */
	protected static List<Map<String, Object>> query(String sql, Object... params) throws Exception {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		try (Connection connection = connection(); PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				statement.setObject(i + 1, params[i]);
			}
			try (ResultSet resultSet = statement.executeQuery()) {
				while (resultSet.next()) {
					Map<String, Object> row = new LinkedHashMap<String, Object>();
					for (int c = 1; c <= resultSet.getMetaData().getColumnCount(); c++) {
						row.put(resultSet.getMetaData().getColumnLabel(c).toLowerCase(), resultSet.getObject(c));
					}
					rows.add(row);
				}
			}
		}
		return rows;
	}
}

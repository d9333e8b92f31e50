package com.evvatia.integration.services;

import com.evvatia.integration.services.interfaces.IntegrationConstants;

import java.beans.Introspector;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.ejb.embeddable.EJBContainer;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;

import net.treetechnologies.common.logger.TLogger;

import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

/**
 * @Responsibility:	'IntegrationServer' boots the embedded EJB container on this module with the settings of
 * 					'container.properties'. Without arguments it serves until stopped (Ctrl-C / kill); with
 * 					arguments it logs in as the 'default' role user, calls one bean, prints its result (one of this
 * 					module's classes as JSON of its getters) and closes:
 * 					IntegrationServer <BeanClass> <Interface>[#method] [args...]
 * 					(interface simple or fully qualified name; method processRequest unless named; args converted
 * 					to the parameter types: Long, Integer, Double, Boolean, String, Date yyyy-MM-dd, Map/List from
 * 					JSON, 'null').
 */
public class IntegrationServer {

	public static void main(String[] args) throws Exception {
		final EJBContainer container = EJBContainer.createEJBContainer(loadContainerProperties());
		if (args.length < 2) {
			TLogger.info("Integration container started, serving until stopped");
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					container.close();
				}
			});
			Thread.currentThread().join();
		}
		int exitCode = 0;
		try {
			System.out.println("Result: " + readable(invoke(args), 0));
		} catch (Exception exception) {
			TLogger.error("Call of " + args[0] + " failed-->", exception);
			exitCode = 1;
		} finally {
			container.close();
		}
		System.exit(exitCode);
	}

	public static Properties loadContainerProperties() throws Exception {
		Properties properties = new Properties();
		InputStream inputStream = null;
		try {
			inputStream = IntegrationServer.class.getClassLoader().getResourceAsStream(IntegrationConstants.CONTAINER_PROPERTIES_FILE);
			properties.load(inputStream);
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
			inputStream = null;
		}
		return properties;
	}

	/** A naming context logged in as the settings' user (role 'default'); close() logs out. */
	public static Context login() throws Exception {
		Properties properties = new Properties();
		properties.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.core.LocalInitialContextFactory");
		properties.put(Context.SECURITY_PRINCIPAL, IntegrationConstants.INTEGRATION_LOGIN_USER);
		properties.put(Context.SECURITY_CREDENTIALS, IntegrationConstants.INTEGRATION_LOGIN_PASSWORD);
		return new InitialContext(properties);
	}

	/** The java:global name of a bean's view; the interface may be given by its simple name. */
	private static String jndiName(Context context, String beanClass, String interfaceName) throws Exception {
		NamingEnumeration<NameClassPair> names = null;
		String name = null;
		try {
			names = context.list(IntegrationConstants.JNDI_MODULE_PREFIX);
			while (names.hasMore()) {
				name = names.next().getName();
				if (name.equals(beanClass + "!" + interfaceName) || name.startsWith(beanClass + "!") && name.endsWith("." + interfaceName)) {
					return IntegrationConstants.JNDI_MODULE_PREFIX + name;
				}
			}
			return IntegrationConstants.JNDI_MODULE_PREFIX + beanClass + "!" + interfaceName;
		} finally {
			names = null;
			name = null;
		}
	}

	private static Object invoke(String[] args) throws Exception {
		TLogger.debug("Entry invoke.." + args[0] + " " + args[1]);
		Context context = null;
		String jndiName = null;
		Object bean = null;
		String methodName = args[1].contains("#") ? args[1].substring(args[1].indexOf('#') + 1) : "processRequest";
		try {
			context = login();
			jndiName = jndiName(context, args[0], args[1].split("#")[0]);
			bean = context.lookup(jndiName);
			for (Method method : Class.forName(jndiName.substring(jndiName.indexOf('!') + 1)).getMethods()) {
				if (method.getName().equals(methodName) && method.getParameterTypes().length == args.length - 2) {
					Object[] values = new Object[args.length - 2];
					for (int i = 0; i < values.length; i++) {
						values[i] = convert(args[i + 2], method.getParameterTypes()[i]);
					}
					TLogger.debug("Calling " + jndiName + " " + methodName);
					return method.invoke(bean, values);
				}
			}
			throw new IllegalArgumentException("No method " + methodName + " with " + (args.length - 2) + " parameters on " + jndiName);
		} finally {
			if (context != null) {
				context.close();
			}
			TLogger.debug("Exit invoke.." + args[0]);
			context = null;
			jndiName = null;
			bean = null;
		}
	}

	/**
	 * A result of this module's classes (ResponseBean, entities) as JSON of its getters, nested ones and the items of a
	 * collection as their own getters one level down, bytes as text; any other result as it is.
	 */
	private static Object readable(Object value, int depth) {
		Object readable = null;
		if (value instanceof byte[]) {
			return new String((byte[]) value, StandardCharsets.UTF_8);
		} else if (value instanceof Collection && depth <= 1) {
			List<Object> items = new ArrayList<Object>();
			for (Object item : (Collection<?>) value) {
				items.add(readable(item, Math.max(depth, 1)));
			}
			readable = items;
		} else if (value != null && depth <= 1 && value.getClass().getName().startsWith("com.evvatia.")) {
			Map<String, Object> properties = new TreeMap<String, Object>();
			String name = null;
			for (Method method : value.getClass().getMethods()) {
				if (method.getParameterTypes().length == 0 && method.getDeclaringClass() != Object.class && method.getName().matches("(get|is)[A-Z].*")) {
					name = Introspector.decapitalize(method.getName().replaceFirst("^(get|is)", ""));
					try {
						properties.put(name, readable(method.invoke(value), depth + 1));
					} catch (Exception exception) {
						properties.put(name, String.valueOf(exception.getCause()));
					}
				}
			}
			readable = properties;
		} else {
			return value == null || value instanceof Number || value instanceof Boolean ? value : String.valueOf(value);
		}
		return depth == 0 ? JSONValue.toJSONString(readable) : readable;
	}

	private static Object convert(String value, Class<?> type) throws Exception {
		if ("null".equals(value)) {
			return null;
		} else if (type == Long.class || type == long.class) {
			return Long.valueOf(value);
		} else if (type == Integer.class || type == int.class) {
			return Integer.valueOf(value);
		} else if (type == Double.class || type == double.class) {
			return Double.valueOf(value);
		} else if (type == Boolean.class || type == boolean.class) {
			return Boolean.valueOf(value);
		} else if (type == Date.class) {
			return new SimpleDateFormat(IntegrationConstants.CLI_DATE_FORMAT).parse(value);
		} else if (type == org.json.JSONObject.class) {
			return new org.json.JSONObject(value);
		} else if (type != String.class && type != Object.class) {
			return new JSONParser().parse(value);
		}
		return value;
	}
}

package com.evvatia.integration.services;

import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.evvatia.integration.services.interfaces.publisher.DataPublisher;
import com.mongodb.DB;
import com.mongodb.MongoClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;

import javax.ejb.embeddable.EJBContainer;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Boots the embedded container on the module once per test class, logged in as the 'default' role user
 * (IntegrationServer's settings). A test class needing settings (system properties) before the boot declares its own
 * {@code @BeforeClass public static void startContainer()} that sets them and then calls ContainerTestBase.startContainer().
 */
public abstract class ContainerTestBase {

	/** The JNDI name of the publisher posting to REMOTE_WS_URL (sending interfaces' publisher_v). */
	protected static final String PUBLISHER = IntegrationConstants.JNDI_MODULE_PREFIX + "WebServicePublisher!" + DataPublisher.class.getName();

	/**
	 * Static: one container and one login context per test class, shared by its tests.
	 */
	protected static EJBContainer container;
	protected static Context context;
	/**
	 * Opened on the first mongo() call, reused for every schema, and closed after the class.
	 */
	private static MongoClient mongoClient;

	@BeforeClass
	public static void startContainer() throws Exception {
		// Settings must be in place before this call. A subclass declaring its own startContainer
		// sets its system properties first and then calls this one.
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

	@AfterClass
	public static void closeMongo() {
		if (mongoClient != null) {
			mongoClient.close();
		}
		mongoClient = null;
	}

	/** The bean's business view: java:global/EvvatiaManagement/IntegrationPublishers/<beanClass>!<interface>. */
	protected static <T> T lookup(String beanClass, Class<T> view) throws Exception {
		// The cast fails unless the bean exposes view as a business interface under that name.
		return view.cast(context.lookup(IntegrationConstants.JNDI_MODULE_PREFIX + beanClass + "!" + view.getName()));
	}

	/** A plain JDBC connection to the module's database (settings INTERFACE_JDBC_*). */
	protected static Connection connection() throws Exception {
		return DriverManager.getConnection(IntegrationConstants.INTERFACE_JDBC_URL, IntegrationConstants.INTERFACE_JDBC_USER, IntegrationConstants.INTERFACE_JDBC_PASS);
	}

	/** Runs insert/update/delete SQL with ? parameters; returns the row count. */
	protected static int update(String sql, Object... params) throws Exception {
		// Each call opens and closes its own connection, so no transaction spans calls. Parameters
		// are bound 1-based, in order.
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
						// Labels are lower-cased so tests can read columns whatever case the
						// driver reports.
						row.put(resultSet.getMetaData().getColumnLabel(c).toLowerCase(), resultSet.getObject(c));
					}
					rows.add(row);
				}
			}
		}
		return rows;
	}

	/** Replaces interface id (attributes, file summaries, summaries, failures, notifications) by a fresh row of module moduleId. */
	protected static void seedInterface(long id, long moduleId, boolean sending, String... attributes) throws Exception {
		// Child rows go first: failures, summaries and details are found through the interface's
		// file ids. They must therefore be deleted before the file summaries that hold those ids.
		String files = "(select file_id_n from interface.tr_interface_file_summary where interface_id_n = ?)";
		update("delete from interface.tr_interface_failure where file_id_n in " + files, id);
		update("delete from interface.tr_interface_summary where ref_data3_n in " + files, id);
		update("delete from interface.tr_interface_file_summary_details where file_id_n in " + files, id);
		update("delete from interface.tr_interface_file_summary where interface_id_n = ?", id);
		update("delete from interface.tr_interface_summary where interface_id_n = ?", id);
		update("delete from interface.ms_interface_attr where interface_id_n = ?", id);
		update("delete from interface.ms_interface_notification where interface_id_n = ?", id);
		update("delete from interface.ms_interface where interface_id_n = ?", id);
		update("delete from interface.ms_module where module_id_n = ?", moduleId);
		update("insert into interface.ms_module (module_id_n, name_v) values (?, ?)", moduleId, "Test " + moduleId);
		// A sending interface gets type 2 and the web service publisher; a receiving one gets type
		// 1 and no publisher.
		update("insert into interface.ms_interface (interface_id_n, module_id_n, name_v, interface_type_n, trans_type_n,"
				+ " publisher_v) values (?, ?, ?, ?, ?, ?)", id, moduleId, "TEST_" + id, sending ? 2 : 1, sending ? 2 : 1,
				sending ? PUBLISHER : null);
		attrs(id, attributes);
	}

	/** Attribute rows of interface id: name, value, name, value... */
	protected static void attrs(long id, String... nameValues) throws Exception {
		// Name/value pairs. An odd count throws ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < nameValues.length; i += 2) {
			update("insert into interface.ms_interface_attr (interface_id_n, name_v, value_v) values (?, ?, ?)", id,
					nameValues[i], nameValues[i + 1]);
		}
	}

	/** A file summary as the file receiver leaves it (local_server JSON of folder root), with its data file row. */
	protected static void seedFile(long fileId, long interfaceId, String fileName, String root, long status, long total,
			long success, long error) throws Exception {
		// Each directory is root plus a fixed sub-folder, matching those folders() creates, so
		// root needs its trailing separator.
		String local = "{\"Dir\":\"" + root + "in/\",\"BkpDir\":\"" + root + "bkp/\",\"CtlDir\":\"" + root + "ctl/\",\"CtlBkpDir\":\""
				+ root + "ctlbkp/\",\"RejectedDir\":\"" + root + "rej/\",\"RejectedCtlDir\":\"" + root + "rejctl/\","
				+ "\"RejectedBkpDir\":\"" + root + "rejbkp/\",\"RejectedCtlBkpDir\":\"" + root + "rejctlbkp/\"}";
		update("insert into interface.tr_interface_file_summary (file_id_n, interface_id_n, file_name_v, local_server_v,"
				+ " received_server_v, total_count_n, success_count_n, error_count_n, uploaded_by_n, status_n, uploaded_on_dt,"
				+ " retry_count_n) values (?, ?, ?, ?, '{\"clientId\":\"1\"}', ?, ?, ?, 1, ?, now(), 0)", fileId, interfaceId,
				fileName, local, total, success, error, status);
		// The control file name replaces only the last extension; for example, "a.b.txt" gives
		// "a.b.ctl". A name without a dot stays unchanged.
		update("insert into interface.tr_interface_file_summary_details (file_id_n, file_name_v, ctrl_file_name_v, file_type_v)"
				+ " values (?, ?, ?, 'A')", fileId, fileName, fileName.replaceAll("\\.[^.]*$", ".ctl"));
	}

	/** An emptied folder target/path/, returned (absolute) with a trailing separator. */
	protected static String folder(String path) {
		File dir = new File("target/" + path);
		// Only direct files are deleted; sub-folders stay. listFiles is null while the folder does
		// not exist yet.
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			files[i].delete();
		}
		dir.mkdirs();
		return dir.getAbsolutePath() + File.separator;
	}

	/** Emptied folders target/root/{in,bkp,ctl,...,out}; returns the root with a trailing separator. */
	protected static String folders(String root) {
		for (String sub : new String[] { "in", "bkp", "ctl", "ctlbkp", "rej", "rejctl", "rejbkp", "rejctlbkp", "out" }) {
			folder(root + "/" + sub);
		}
		return new File("target/" + root).getAbsolutePath() + File.separator;
	}

	protected static void write(String path, String text) throws Exception {
		Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	protected static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	protected static String gunzip(String path) throws Exception {
		try (Scanner scanner = new Scanner(new GZIPInputStream(new FileInputStream(path)), "UTF-8")) {
			// The \A delimiter returns the whole stream as one token. An empty file throws
			// NoSuchElementException.
			return scanner.useDelimiter("\\A").next();
		}
	}

	/** A database of the Mongo stand-in (settings MONGO_DB_*5; the beans' R1 settings name the same one). */
	protected static DB mongo(String schema) throws Exception {
		if (mongoClient == null) {
			mongoClient = new MongoClient(IntegrationConstants.MONGO_DB_IP5, IntegrationConstants.MONGO_DB_PORT5);
		}
		return mongoClient.getDB(schema);
	}

	/** The requests ({seq, path, body}) the target stand-in (127.0.0.1:8089) received after sequence number afterSeq. */
	protected static JSONArray targetRequests(long afterSeq) throws Exception {
		JSONArray result = new JSONArray();
		try (InputStream in = new URL("http://127.0.0.1:8089/requests").openStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
			for (Object entry : (JSONArray) JSONValue.parse(scanner.useDelimiter("\\A").next())) {
				// Only entries after afterSeq are kept, so -1 returns them all.
				if (((Number) ((JSONObject) entry).get("seq")).longValue() > afterSeq) {
					result.add(entry);
				}
			}
		}
		return result;
	}

	/** The bodies of those requests. */
	protected static List<Object> targetBodies(long afterSeq) throws Exception {
		List<Object> bodies = new ArrayList<Object>();
		for (Object entry : targetRequests(afterSeq)) {
			bodies.add(((JSONObject) entry).get("body"));
		}
		return bodies;
	}

	/** The last sequence number of the target stand-in (0: none yet). */
	protected static long targetSeq() throws Exception {
		// The whole request list is fetched to find the highest seq. Passing that seq to
		// targetRequests later returns only newer requests.
		long seq = 0;
		for (Object entry : targetRequests(-1)) {
			seq = Math.max(seq, ((Number) ((JSONObject) entry).get("seq")).longValue());
		}
		return seq;
	}

	/** Text messages taken off the notification queue: all of them (text null), else up to the first one holding text. */
	protected static List<String> notifications(String text) throws Exception {
		List<String> texts = new ArrayList<String>();
		javax.jms.Connection connection = new ActiveMQConnectionFactory(IntegrationConstants.ACTIVEMQ_PROVIDER_URL).createConnection();
		try {
			connection.start();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer consumer = session.createConsumer(session.createQueue(IntegrationConstants.ACTIVEMQ_NOTIFICATIONQ_NAME));
			// The first wait is longer (2 s, or 5 s when looking for text). Once messages start,
			// 0.5 s of silence ends a full drain, while a text search waits up to 5 s for each
			// message.
			for (Message message = consumer.receive(text == null ? 2000 : 5000); message != null;
					message = consumer.receive(text == null ? 500 : 5000)) {
				// Auto-acknowledge removes each message from the queue, so later calls never see
				// it. A non-text message fails the cast.
				texts.add(((TextMessage) message).getText());
				if (text != null && texts.get(texts.size() - 1).contains(text)) {
					break;
				}
			}
		} finally {
			connection.close();
		}
		return texts;
	}

	/** The next notification request on the queue holding text (null after 5 s without one). */
	protected static String notification(String text) throws Exception {
		List<String> texts = notifications(text);
		// Returns null when the queue ran dry before a message holding text. The messages read
		// before that are still consumed.
		return texts.isEmpty() || !texts.get(texts.size() - 1).contains(text) ? null : texts.get(texts.size() - 1);
	}
}

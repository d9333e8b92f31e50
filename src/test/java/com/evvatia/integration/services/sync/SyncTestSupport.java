package com.evvatia.integration.services.sync;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.AfterClass;

import com.evvatia.integration.services.ContainerTestBase;
import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.mongodb.DB;
import com.mongodb.MongoClient;

/** Seeding helpers of the sync job tests: interface rows, file summaries, folders, Mongo and target stand-ins. */
public abstract class SyncTestSupport extends ContainerTestBase {

	static final String PUBLISHER = IntegrationConstants.JNDI_MODULE_PREFIX
			+ "WebServicePublisher!com.evvatia.integration.services.interfaces.publisher.DataPublisher";

	private static MongoClient mongoClient;

	/** Replaces interface id (attributes, file summaries, summaries, failures) by a fresh row of module moduleId. */
	static void seedInterface(long id, long moduleId, boolean sending, String... attributes) throws Exception {
		String files = "(select file_id_n from interface.tr_interface_file_summary where interface_id_n = ?)";
		update("delete from interface.tr_interface_failure where file_id_n in " + files, id);
		update("delete from interface.tr_interface_summary where ref_data3_n in " + files, id);
		update("delete from interface.tr_interface_file_summary_details where file_id_n in " + files, id);
		update("delete from interface.tr_interface_file_summary where interface_id_n = ?", id);
		update("delete from interface.ms_interface_attr where interface_id_n = ?", id);
		update("delete from interface.ms_interface_notification where interface_id_n = ?", id);
		update("delete from interface.ms_interface where interface_id_n = ?", id);
		update("delete from interface.ms_module where module_id_n = ?", moduleId);
		update("insert into interface.ms_module (module_id_n, name_v) values (?, ?)", moduleId, "SM test " + moduleId);
		update("insert into interface.ms_interface (interface_id_n, module_id_n, name_v, interface_type_n, trans_type_n,"
				+ " publisher_v) values (?, ?, ?, ?, ?, ?)", id, moduleId, "SM_TEST_" + id, sending ? 2 : 1, sending ? 2 : 1,
				sending ? PUBLISHER : null);
		for (int i = 0; i < attributes.length; i += 2) {
			update("insert into interface.ms_interface_attr (interface_id_n, name_v, value_v) values (?, ?, ?)", id,
					attributes[i], attributes[i + 1]);
		}
	}

	/** A received file (status FILE_INQUEUE) as the file receiver leaves it, its data file row, a partial-rejection notification. */
	static void seedFile(long fileId, long interfaceId, String fileName, String root) throws Exception {
		String local = "{\"Dir\":\"" + root + "in/\",\"BkpDir\":\"" + root + "bkp/\",\"CtlDir\":\"" + root + "ctl/\",\"CtlBkpDir\":\""
				+ root + "ctlbkp/\",\"RejectedDir\":\"" + root + "rej/\",\"RejectedCtlDir\":\"" + root + "rejctl/\","
				+ "\"RejectedBkpDir\":\"" + root + "rejbkp/\",\"RejectedCtlBkpDir\":\"" + root + "rejctlbkp/\"}";
		update("insert into interface.tr_interface_file_summary (file_id_n, interface_id_n, file_name_v, local_server_v,"
				+ " received_server_v, total_count_n, success_count_n, error_count_n, uploaded_by_n, status_n, uploaded_on_dt,"
				+ " retry_count_n) values (?, ?, ?, ?, '{\"clientId\":\"1\"}', 0, 0, 0, 1, 12, now(), 0)", fileId, interfaceId,
				fileName, local);
		update("insert into interface.tr_interface_file_summary_details (file_id_n, file_name_v, ctrl_file_name_v, file_type_v)"
				+ " values (?, ?, ?, 'A')", fileId, fileName, fileName.replaceAll("\\.[^.]*$", ".ctl"));
		update("insert into interface.ms_interface_notification (notification_id_n, interface_id_n, scenario_v, subject_v,"
				+ " template_name_v, to_address_v, media_v, status_n) values (?, ?, 'FILE_REJECTION_PARTIAL_1', 'SM',"
				+ " 'fileRejection', 'sm-ops@localhost', 'EMAIL', 1) on conflict do nothing", fileId, interfaceId);
	}

	/** Emptied folders target/sync-test/name/{in,bkp,ctl,...}; returns the root with a trailing separator. */
	static String folders(String name) throws Exception {
		String root = new File("target/sync-test/" + name).getAbsolutePath() + File.separator;
		for (String sub : new String[] { "in", "bkp", "ctl", "ctlbkp", "rej", "rejctl", "rejbkp", "rejctlbkp" }) {
			File dir = new File(root + sub);
			File[] files = dir.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				files[i].delete();
			}
			dir.mkdirs();
		}
		return root;
	}

	/** A '|' line of n columns: the given index/value pairs, the rest empty. */
	static String line(int n, Object... pairs) {
		String[] columns = new String[n];
		Arrays.fill(columns, "");
		for (int i = 0; i < pairs.length; i += 2) {
			columns[(Integer) pairs[i]] = String.valueOf(pairs[i + 1]);
		}
		return String.join("|", columns) + "\n";
	}

	/** n names: "C<i>" but the given index/name pairs; joined by delimiter, each followed by suffix (or the pair's own). */
	static String[] names(int n, Object... pairs) {
		String[] names = new String[n];
		for (int i = 0; i < n; i++) {
			names[i] = "C" + i;
		}
		for (int i = 0; i < pairs.length; i += 2) {
			names[(Integer) pairs[i]] = String.valueOf(pairs[i + 1]);
		}
		return names;
	}

	/** A validation configuration ("name;O" per column, '~' separated) with the given index/entry pairs. */
	static String conf(String[] names, Object... pairs) {
		String[] entries = new String[names.length];
		for (int i = 0; i < names.length; i++) {
			entries[i] = names[i] + ";O";
		}
		for (int i = 0; i < pairs.length; i += 2) {
			entries[(Integer) pairs[i]] = names[(Integer) pairs[i]] + ";" + pairs[i + 1];
		}
		return String.join("~", entries);
	}

	static void write(String path, String text) throws Exception {
		Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static String gunzip(String path) throws Exception {
		try (Scanner scanner = new Scanner(new GZIPInputStream(new FileInputStream(path)), "UTF-8")) {
			return scanner.useDelimiter("\\A").next();
		}
	}

	static DB mongo(String schema) throws Exception {
		if (mongoClient == null) {
			mongoClient = new MongoClient(IntegrationConstants.MONGO_DB_IP5, IntegrationConstants.MONGO_DB_PORT5);
		}
		return mongoClient.getDB(schema);
	}

	/** The requests ({seq, path, body}) the target stand-in received after sequence number afterSeq. */
	static JSONArray targetRequests(long afterSeq) throws Exception {
		JSONArray result = new JSONArray();
		try (InputStream in = new URL("http://127.0.0.1:8089/requests").openStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
			for (Object entry : (JSONArray) JSONValue.parse(scanner.useDelimiter("\\A").next())) {
				if (((Number) ((JSONObject) entry).get("seq")).longValue() > afterSeq) {
					result.add(entry);
				}
			}
		}
		return result;
	}

	static long targetSeq() throws Exception {
		long seq = 0;
		for (Object entry : targetRequests(-1)) {
			seq = Math.max(seq, ((Number) ((JSONObject) entry).get("seq")).longValue());
		}
		return seq;
	}

	/** The next notification request on the notification queue holding text (null after 5 s without one). */
	static String notification(String text) throws Exception {
		Connection connection = new ActiveMQConnectionFactory(IntegrationConstants.ACTIVEMQ_PROVIDER_URL).createConnection();
		try {
			connection.start();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer consumer = session.createConsumer(session.createQueue(IntegrationConstants.ACTIVEMQ_NOTIFICATIONQ_NAME));
			for (TextMessage message; (message = (TextMessage) consumer.receive(5000)) != null;) {
				if (message.getText().contains(text)) {
					return message.getText();
				}
			}
			return null;
		} finally {
			connection.close();
		}
	}

	@AfterClass
	public static void closeMongo() {
		if (mongoClient != null) {
			mongoClient.close();
		}
		mongoClient = null;
	}
}

package com.evvatia.integration.services.kpi;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.AfterClass;

import com.evvatia.integration.services.ContainerTestBase;
import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.mongodb.DB;
import com.mongodb.MongoClient;

/** Seeding helpers of the LACCI / KPI job tests: interface rows, file summaries, folders, Mongo and target stand-ins. */
public abstract class KpiTestSupport extends ContainerTestBase {

	static final String PUBLISHER = IntegrationConstants.JNDI_MODULE_PREFIX
			+ "WebServicePublisher!com.evvatia.integration.services.interfaces.publisher.DataPublisher";

	private static MongoClient mongoClient;

	/** Replaces interface id (its attributes, file summaries, summaries) by a fresh row of module moduleId. */
	static void seedInterface(long id, long moduleId, boolean sending, String... attributes) throws Exception {
		String files = "(select file_id_n from interface.tr_interface_file_summary where interface_id_n = ?)";
		update("delete from interface.tr_interface_summary where ref_data3_n in " + files, id);
		update("delete from interface.tr_interface_file_summary_details where file_id_n in " + files, id);
		update("delete from interface.tr_interface_file_summary where interface_id_n = ?", id);
		update("delete from interface.tr_interface_summary where interface_id_n = ?", id);
		update("delete from interface.ms_interface_attr where interface_id_n = ?", id);
		update("delete from interface.ms_interface where interface_id_n = ?", id);
		update("delete from interface.ms_module where module_id_n = ?", moduleId);
		update("insert into interface.ms_module (module_id_n, name_v) values (?, 'KPI test')", moduleId);
		update("insert into interface.ms_interface (interface_id_n, module_id_n, name_v, interface_type_n, trans_type_n,"
				+ " publisher_v) values (?, ?, ?, ?, ?, ?)", id, moduleId, "KPI_TEST_" + id, sending ? 2 : 1, sending ? 2 : 1,
				sending ? PUBLISHER : null);
		for (int i = 0; i < attributes.length; i += 2) {
			update("insert into interface.ms_interface_attr (interface_id_n, name_v, value_v) values (?, ?, ?)", id,
					attributes[i], attributes[i + 1]);
		}
	}

	/** A file summary as the file receiver leaves it (local_server JSON of folder root), with its data file row. */
	static void seedFile(long fileId, long interfaceId, String fileName, String root, long status, long total, long success,
			long error) throws Exception {
		String local = "{\"Dir\":\"" + root + "in/\",\"BkpDir\":\"" + root + "bkp/\",\"CtlDir\":\"" + root + "ctl/\",\"CtlBkpDir\":\""
				+ root + "ctlbkp/\",\"RejectedDir\":\"" + root + "rej/\",\"RejectedCtlDir\":\"" + root + "rejctl/\","
				+ "\"RejectedBkpDir\":\"" + root + "rejbkp/\",\"RejectedCtlBkpDir\":\"" + root + "rejctlbkp/\"}";
		update("insert into interface.tr_interface_file_summary (file_id_n, interface_id_n, file_name_v, local_server_v,"
				+ " received_server_v, total_count_n, success_count_n, error_count_n, uploaded_by_n, status_n, uploaded_on_dt,"
				+ " retry_count_n) values (?, ?, ?, ?, '{\"clientId\":\"1\"}', ?, ?, ?, 1, ?, now(), 0)", fileId, interfaceId,
				fileName, local, total, success, error, status);
		update("insert into interface.tr_interface_file_summary_details (file_id_n, file_name_v, ctrl_file_name_v, file_type_v)"
				+ " values (?, ?, ?, 'A')", fileId, fileName, fileName.replaceAll("\\.[^.]*$", ".ctl"));
	}

	/** Emptied folders target/kpi-test/name/{in,bkp,ctl,...}; returns the root with a trailing separator. */
	static String folders(String name) throws Exception {
		String root = new File("target/kpi-test/" + name).getAbsolutePath() + File.separator;
		for (String sub : new String[] { "in", "bkp", "ctl", "ctlbkp", "rej", "rejctl", "rejbkp", "rejctlbkp", "out" }) {
			File dir = new File(root + sub);
			File[] files = dir.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				files[i].delete();
			}
			dir.mkdirs();
		}
		return root;
	}

	static void write(String path, String text) throws Exception {
		Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	/** A database of the Mongo stand-in. */
	static DB mongo(String schema) throws Exception {
		if (mongoClient == null) {
			mongoClient = new MongoClient(IntegrationConstants.MONGO_DB_IP5, IntegrationConstants.MONGO_DB_PORT5);
		}
		return mongoClient.getDB(schema);
	}

	/** The request bodies the target stand-in received after sequence number afterSeq (-1: the last sequence number). */
	static JSONArray targetRequests(long afterSeq) throws Exception {
		JSONArray result = new JSONArray();
		long seq = 0;
		try (InputStream in = new URL("http://127.0.0.1:8089/requests").openStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
			for (Object entry : (JSONArray) JSONValue.parse(scanner.useDelimiter("\\A").next())) {
				seq = Math.max(seq, ((Number) ((JSONObject) entry).get("seq")).longValue());
				if (afterSeq >= 0 && ((Number) ((JSONObject) entry).get("seq")).longValue() > afterSeq) {
					result.add(((JSONObject) entry).get("body"));
				}
			}
		}
		if (afterSeq < 0) {
			result.add(seq);
		}
		return result;
	}

	static long targetSeq() throws Exception {
		return (Long) targetRequests(-1).get(0);
	}

	@AfterClass
	public static void closeMongo() {
		if (mongoClient != null) {
			mongoClient.close();
		}
		mongoClient = null;
	}
}

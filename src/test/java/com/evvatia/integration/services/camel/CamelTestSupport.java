package com.evvatia.integration.services.camel;

import com.evvatia.integration.services.ContainerTestBase;
import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.mongodb.DB;
import com.mongodb.MongoClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;

/** Seeding helpers of the Camel/Spring job tests: interface rows and attributes, folders, the Mongo stand-in. */
public abstract class CamelTestSupport extends ContainerTestBase {

	private static MongoClient mongoClient;

	/** Replaces interface id (and its file summaries) with a fresh row holding the given attributes. */
	protected static void seedInterface(long id, String[][] attributes) throws Exception {
		String files = "(select file_id_n from interface.tr_interface_file_summary where interface_id_n = ?)";
		update("delete from interface.tr_interface_file_summary_details where file_id_n in " + files, id);
		update("delete from interface.tr_interface_file_summary where interface_id_n = ?", id);
		update("delete from interface.ms_interface_attr where interface_id_n = ?", id);
		update("delete from interface.ms_interface where interface_id_n = ?", id);
		update("delete from interface.ms_module where module_id_n = ?", id);
		update("insert into interface.ms_module (module_id_n, name_v) values (?, ?)", id, "CAMEL_TEST_" + id);
		update("insert into interface.ms_interface (interface_id_n, module_id_n, name_v, interface_type_n, trans_type_n) "
				+ "values (?, ?, ?, 1, 1)", id, id, "CAMEL_TEST_" + id);
		for (String[] attribute : attributes) {
			update("insert into interface.ms_interface_attr (interface_id_n, name_v, value_v) values (?, ?, ?)", id,
					attribute[0], attribute[1]);
		}
	}

	/** An emptied folder target/camel-test/<name>/, returned with a trailing separator. */
	protected static String folder(String name) throws Exception {
		File dir = new File("target/camel-test/" + name);
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
		dir.mkdirs();
		return dir.getAbsolutePath() + File.separator;
	}

	protected static void write(String path, String text) throws Exception {
		Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	protected static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	/** A database of the Mongo stand-in (the R5 settings the beans use). */
	protected static DB mongo(String schema) throws Exception {
		if (mongoClient == null) {
			mongoClient = new MongoClient(IntegrationConstants.MONGO_DB_IP5, IntegrationConstants.MONGO_DB_PORT5);
		}
		return mongoClient.getDB(schema);
	}

	@AfterClass
	public static void closeMongo() {
		if (mongoClient != null) {
			mongoClient.close();
		}
		mongoClient = null;
	}
}

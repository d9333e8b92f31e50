/*
 * Runs the data process orderDump through GenericDataProcessor (PullFromMongo view) and
 * GenericDataProcessorWithDate (PullDataToFile view) on two seeded interfaces. Interface 202
 * writes the dump file directly. Interface 204 first stages merged records into dp_orders_stage,
 * then hands over to the processor named by its PROCESSOR_URL. Before every test, seed() empties
 * the output folders and four Mongo collections and inserts three orders, one payment and one
 * organisation. assertDump then checks the same two-row dump for whichever interface and date ran.
 * Further tests cover an empty primary collection and process names without a configuration.
 */
package com.evvatia.integration.services.camel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.evvatia.integration.services.interfaces.processor.PullDataToFile;
import com.evvatia.integration.services.interfaces.processor.PullFromMongo;
import com.evvatia.integration.services.springCamel.util.GenericProcessorException;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * merger.GenericDataProcessor and merger.GenericDataProcessorWithDate: the data process orderDump.json through
 * direct:generic_data_processor (primary collection merged with its relation, lookup, conditions) into a dump file,
 * or into a staging collection followed by GenerateDumpProcessor's hand-over to the PullDataToFile configured.
 */
public class GenericDataProcessorTest extends CamelTestSupport {

	private static final long FILE_IID = 202L;
	private static final long STAGE_IID = 204L;
	/**
	 * Column names of the dump; the same string must open every expected file.
	 */
	private static final String HEADERS = "ORDER_NO,ORG_CODE,ORG_NAME,AMOUNT,PAID_AMOUNT,CHANNEL";
	private static final String DUMP_CONF = "{\"order_no\":\"order_no\",\"org_code\":\"org_code\",\"org_name\":\"org_name\","
			+ "\"amount\":\"amount\",\"paid_amount\":\"paid_amount\",\"channel\":\"channel\"}";

	/**
	 * Set by seed() before each test, because folder() returns absolute paths.
	 */
	private String out, ctl;

	@Before
	public void seed() throws Exception {
		out = folder("camel-test/data/out");
		ctl = folder("camel-test/data/ctl");
		String[][] common = { { "REMOTE_FILE_FORMAT", "csv" }, { "REMOTE_FILE_NAME_FORMAT", "yyyyMMdd" }, { "CSV_DELIMETER", "|" },
				{ "FILE_HEADERS", HEADERS }, { "DAILY_DUMP_CONF", DUMP_CONF }, { "LOCAL_DIR", out }, { "LOCAL_CTRL_DIR", ctl },
				{ "CONTROL_FILE_FORMAT", "ctl" }, { "CLIENT_ID", "1" }, { "PROCESS_NAME", "orderDump" } };
		seedInterface(FILE_IID, with(common, new String[][] { { "REMOTE_FILE", "orders_dump" } }));
		// PROCESSOR_URL is the JNDI name of GenericDataProcessorWithDate's PullDataToFile view,
		// the hand-over target after staging.
		seedInterface(STAGE_IID, with(common, new String[][] { { "REMOTE_FILE", "orders_stage" },
				{ "PROCESSOR_URL", IntegrationConstants.JNDI_MODULE_PREFIX + "GenericDataProcessorWithDate!" + PullDataToFile.class.getName() },
				{ "SCHEMA_NAME", "evvatia" }, { "COLLECTION_NAME", "dp_orders_stage" }, { "MONGO_CONNECTION_ID", "R5" } }));
		DB db = mongo("evvatia");
		for (String name : new String[] { "dp_orders", "dp_payments", "dp_orgs", "dp_orders_stage" }) {
			db.getCollection(name).remove(new BasicDBObject());
		}
		// Three orders shaped so that the expected dump shows the process's effect: A3 is CLOSED
		// and must be dropped, and A2 has the channel TEST, no payment and an organisation with no
		// row in dp_orgs.
		db.getCollection("dp_orders").insert(order(1, "A1", "ORG1", 100, "ACTIVE", "WEB"), order(2, "A2", "ORG2", 50, "ACTIVE", "TEST"),
				order(3, "A3", "ORG1", 70, "CLOSED", "WEB"));
		db.getCollection("dp_payments").insert(new BasicDBObject("order_no", "A1").append("amount", 100));
		db.getCollection("dp_orgs").insert(new BasicDBObject("code", "ORG1").append("name", "Org One"));
	}

	/**
	 * Concatenates the two attribute lists; the inner pairs are shared, not copied.
	 */
	private static String[][] with(String[][] a, String[][] b) {
		String[][] all = new String[a.length + b.length][];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	private static DBObject order(int id, String no, String org, int amount, String status, String channel) {
		return new BasicDBObject("_id", id).append("order_no", no).append("org_code", org).append("amount", amount)
				.append("status", status).append("channel", channel);
	}

	private static String day(Date date) {
		return new SimpleDateFormat("yyyyMMdd").format(date);
	}

	/** The dump and control files written for the interface and date, and its file summary (status, total). */
	private void assertDump(long interfaceId, String name, Date date) throws Exception {
		// Dump files are named <REMOTE_FILE>_<yyyyMMdd of the date>, e.g. orders_dump_20260115.
		String file = name + "_" + day(date);
		// A1 gets its payment (100) and the org name; A2 gets an empty name, 0 paid and the
		// channel NA.
		assertEquals(HEADERS + "\nA1|ORG1|Org One|100|100|WEB\nA2|ORG2||50|0|NA\n---EOF---", read(out + file + ".csv").replace(System.getProperty("line.separator"), "\n"));
		assertTrue(read(ctl + file + ".ctl").endsWith("|" + file + ".csv"));
		List<Map<String, Object>> rows = query("select s.status_n, s.total_count_n, d.file_name_v, d.ctrl_file_name_v from interface.tr_interface_file_summary s "
				+ "join interface.tr_interface_file_summary_details d on d.file_id_n = s.file_id_n where s.interface_id_n = ?", interfaceId);
		assertEquals(1, rows.size());
		assertEquals(IntegrationConstants.FILE_INQUEUE_STATUS.longValue(), ((Number) rows.get(0).get("status_n")).longValue());
		assertEquals(2L, ((Number) rows.get(0).get("total_count_n")).longValue());
		assertEquals(file + ".csv", rows.get(0).get("file_name_v"));
		assertEquals(file + ".ctl", rows.get(0).get("ctrl_file_name_v"));
	}

	@Test
	public void dumpFileOfTheDayAndOfAGivenDate() throws Exception {
		lookup("GenericDataProcessor", PullFromMongo.class).processRequest(FILE_IID);
		assertDump(FILE_IID, "orders_dump", new Date());

		// A fixed past date shows that the dated run names its file by the date passed in, not by
		// today.
		Date date = new SimpleDateFormat("yyyy-MM-dd").parse("2026-01-15");
		// Removing the first run's summaries keeps assertDump's single-row check valid for the
		// second run.
		update("delete from interface.tr_interface_file_summary_details where file_id_n in "
				+ "(select file_id_n from interface.tr_interface_file_summary where interface_id_n = ?)", FILE_IID);
		update("delete from interface.tr_interface_file_summary where interface_id_n = ?", FILE_IID);
		lookup("GenericDataProcessorWithDate", PullDataToFile.class).processRequest(FILE_IID, date);
		assertDump(FILE_IID, "orders_dump", date);
	}

	@Test
	public void stagingProcessHandsOverToTheDump() throws Exception {
		// The staging run must also produce the final dump, through the PROCESSOR_URL hand-over.
		lookup("GenericDataProcessor", PullFromMongo.class).processRequest(STAGE_IID);
		List<DBObject> staged = mongo("evvatia").getCollection("dp_orders_stage").find().sort(new BasicDBObject("order_no", 1)).toArray();
		assertEquals(2, staged.size());
		assertEquals("Org One", staged.get(0).get("org_name"));
		assertEquals("NA", staged.get(1).get("channel"));
		// The staging step stamps each record with a numeric date field, stored as a Long.
		assertTrue(staged.get(0).get("dump_crtd_dt_num") instanceof Long);
		assertDump(STAGE_IID, "orders_stage", new Date());
	}

	@Test
	public void emptyPrimaryCollectionStopsTheProcess() throws Exception {
		// With no primary records, neither the staging collection, the summaries nor the dump file
		// may be created.
		mongo("evvatia").getCollection("dp_orders").remove(new BasicDBObject());
		lookup("GenericDataProcessor", PullFromMongo.class).processRequest(STAGE_IID);
		assertEquals(0, mongo("evvatia").getCollection("dp_orders_stage").count());
		assertEquals(0, query("select 1 from interface.tr_interface_file_summary where interface_id_n = ?", STAGE_IID).size());
		assertFalse(new File(out + "orders_stage_" + day(new Date()) + ".csv").exists());
	}

	@Test
	public void processNamesWithoutAConfigurationAreRefused() throws Exception {
		// Two names that resolve to no configuration; each must be refused before any file is
		// written.
		for (String processName : new String[] { "noSuchProcess", "../queries" }) {
			update("update interface.ms_interface_attr set value_v = ? where interface_id_n = ? and name_v = 'PROCESS_NAME'", processName, FILE_IID);
			try {
				lookup("GenericDataProcessor", PullFromMongo.class).processRequest(FILE_IID);
				fail(processName + " ran");
			} catch (GenericProcessorException expected) {
				String messages = "";
				// The expected text may be on a nested cause, so the messages of the whole cause
				// chain are joined.
				for (Throwable cause = expected; cause != null; cause = cause.getCause()) {
					messages += cause.getMessage() + "\n";
				}
				// The missing name must be reported as its .json configuration; the path-like name
				// as not located.
				assertTrue(messages, messages.contains(processName.equals("noSuchProcess") ? "noSuchProcess.json" : "not located"));
			}
		}
		// Neither refused run may leave a file in the output folder.
		assertEquals(0, new File(out).list().length);
	}
}

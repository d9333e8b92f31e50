/*
 * Exercises the DWH feed jobs by bean name. Interfaces are seeded once per class, and each test
 * builds its own target/dwh-test/<fileId> folder tree. seedFile clears the file's summary rows and
 * staged documents, then writes the data and control files. A job runs, and the test checks the
 * staged documents, the summary counts, the file moves and the JSON trigger. staged() reads
 * documents back as "status" or "status/err_code" in _id order. The trigger count starts from
 * targetSeq(), taken just before the job. The rejection-file tests seed processed files plus
 * staged documents or PostgreSQL rows directly.
 */
package com.evvatia.integration.services.dwh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.BeforeClass;
import org.junit.Test;

import com.evvatia.integration.services.ContainerTestBase;
import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.evvatia.integration.services.interfaces.merger.CSVMerger;
import com.evvatia.integration.services.interfaces.rejection.RejectionFilePreparation;
import com.evvatia.integration.services.util.Utility;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

/**
 * The DWH feed jobs: activation, deactivation, data feeds and voucher redemption staged in the Mongo stand-in
 * with the trigger to the target stand-in, their re-process beans, and the two rejection-file jobs.
 */
public class DwhJobsTest extends ContainerTestBase {

	static final long AF = IntegrationConstants.ACTIVATION_FEED_INTERFACE_ID, DF = IntegrationConstants.DEACTIVATION_FEED_INTERFACE_ID,
			VR = IntegrationConstants.VOUCHER_REDEMPTION_FEED_INTERFACE_ID, QOA = IntegrationConstants.QOA_INTERFACE_ID,
			INJ = IntegrationConstants.MSISDN_INJECTION_INTERFACE_ID, RGU = IntegrationConstants.MSISDN_RGU_GA_INTERFACE_ID;
	/**
	 * The send interfaces: receive interfaces reach SEND or DOWN through their PUBLISHER_INTERFACE
	 * attribute, while VR has none and is published through VR_SEND.
	 */
	static final long SEND = 8100L, DOWN = 8109L, VR_SEND = 8113L, PROCESSED = IntegrationConstants.FILE_PROCESSED;
	/**
	 * DATE requires the "yyyy-MM-dd HH:mm:ss" shape, so "10/12/2026" fails; MSISDN requires "62"
	 * and 8 to 12 more digits, so "12345" fails.
	 */
	static final String DATE = "EVENT_DATE;M;R;\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}", MSISDN = "MSISDN;M;R;62[0-9]{8,12}";
	static final String AF_HEADER = "MSISDN|EVENT_DATE|LAC_ID|CELL_ID", VR_HEADER = "EVENT_DATE|LAC_ID|CELL_ID|SERIAL|AMOUNT|MSISDN";

	/**
	 * The projection keeps only data_string, err_code and err_msg; the batch size is given as the
	 * string "100".
	 */
	static String mongoConfig(String collection) {
		return "{\"replica\":\"R1\",\"schema\":\"interface\",\"collection\":\"" + collection + "\",\"batch_size\":\"100\","
				+ "\"projection_obj\":{\"data_string\":1,\"err_code\":1,\"err_msg\":1}}";
	}

	@BeforeClass
	public static void seedInterfaces() throws Exception {
		// Appended to every receive interface, so each reads pipe-delimited lines with "~" between
		// validation rules.
		String[] common = { "CSV_DELIMETER", "\\|", "VALIDATION_CONF_DELIMITER", "~", "SERVICE_BATCH_SIZE", "2" };
		seedInterface(AF, 8101L, 1, common, "PUBLISHER_INTERFACE", "8100", "FILE_HEADERS", AF_HEADER, "MONGO_CONFIG",
				mongoConfig("act_data"), "FIELD_VALIDATION_CONF", MSISDN + "~" + DATE + "~LAC_ID;M;R;[0-9]+~CELL_ID;O",
				"CONTROL_FILE_FORMAT", "ctl", "REMOTE_FILE", "ACT", "REJECTION_FILE_HEADERS", AF_HEADER + "|ERROR_CODE|ERROR_MESSAGE",
				"REJECTION_FILE_QUERY", "select data_string_v, error_code, error_message from interface.dwh_activation_feed"
						+ " where file_id = cast(? as text) and status = '1302'");
		seedInterface(DF, 8102L, 1, common, "PUBLISHER_INTERFACE", "8100", "FILE_HEADERS", "MSISDN|EVENT_DATE", "MONGO_CONFIG",
				mongoConfig("deact_data"), "FIELD_VALIDATION_CONF", MSISDN + "~" + DATE);
		seedInterface(VR, 8103L, 1, common, "FILE_HEADERS", VR_HEADER, "FIELD_VALIDATION_CONF", DATE
				+ "~LAC_ID;M~CELL_ID;O~SERIAL;M~AMOUNT;M;R;[0-9]+~" + MSISDN);
		seedInterface(QOA, 8114L, 1, common, "PUBLISHER_INTERFACE", "8100", "FILE_HEADERS", "MSISDN|EVENT_DATE", "MONGO_CONFIG",
				mongoConfig("dwh_data"), "FIELD_VALIDATION_CONF", MSISDN + "~" + DATE);
		String validation = "ICCID;M~" + MSISDN + "~DATE;M;R;\\d{4}-\\d{2}-\\d{2}";
		seedInterface(INJ, 8119L, 1, common, "PUBLISHER_INTERFACE", "8100", "FILE_HEADERS", "ICCID|MSISDN|DATE", "MONGO_CONFIG",
				mongoConfig("dwh_data"), "FIELD_VALIDATION_CONF", validation);
		seedInterface(RGU, 8120L, 1, common, "PUBLISHER_INTERFACE", "8109", "FILE_HEADERS", "ICCID|MSISDN|DATE", "MONGO_CONFIG",
				mongoConfig("dwh_data"), "FIELD_VALIDATION_CONF", validation);
		// The send interfaces get no common attributes, only their URL.
		seedInterface(SEND, 8100L, 2, null, "REMOTE_WS_URL", "http://127.0.0.1:8089/dwh/feed");
		seedInterface(DOWN, 8109L, 2, null, "REMOTE_WS_URL", "http://127.0.0.1:9/dwh/feed"); // nobody listens there
		seedInterface(VR_SEND, 8103L, 2, null, "REMOTE_WS_URL", "http://127.0.0.1:8089/dwh/redemption"); // module 8103's sender
		// The notification row with scenario FILE_REJECTION_PARTIAL_1 is what both rejection tests
		// look for in the notifications, prefixed "Interface_".
		update("delete from interface.ms_interface_notification where interface_id_n = ?", AF);
		update("insert into interface.ms_interface_notification (notification_id_n, interface_id_n, scenario_v, subject_v,"
				+ " template_name_v, to_address_v, media_v, status_n) values (8101, ?, 'FILE_REJECTION_PARTIAL_1', 'Activation',"
				+ " 'fileRejection', 'dwh@localhost', 'EMAIL', 1)", AF);
	}

	/** Replaces interface id (module moduleId, type 1 receive / 2 send) with the attributes name, value, name, value... */
	static void seedInterface(long id, long moduleId, int type, String[] common, String... attributes) throws Exception {
		// Copied into an ArrayList because Arrays.asList is fixed-size; a null common adds
		// nothing, and type 2 becomes the send flag.
		List<String> all = new ArrayList<String>(Arrays.asList(attributes));
		all.addAll(common == null ? new ArrayList<String>() : Arrays.asList(common));
		seedInterface(id, moduleId, type == 2, all.toArray(new String[0]));
	}

	/** A received file as the file receiver leaves it (folders target/dwh-test/<fileId>/..., data + control file); returns the root. */
	static String seedFile(long fileId, long interfaceId, String name, long status, long total, long success, long error,
			String content) throws Exception {
		// Old summary and details rows of the id are deleted before re-seeding, so a rerun starts
		// from the given status and counts.
		String root = folders("dwh-test/" + fileId);
		update("delete from interface.tr_interface_file_summary_details where file_id_n = ?", fileId);
		update("delete from interface.tr_interface_file_summary where file_id_n = ?", fileId);
		seedFile(fileId, interfaceId, name, root, status, total, success, error);
		write(root + "in/" + name, content);
		// The last extension is swapped for .ctl, so ACT_8001.txt gets ACT_8001.ctl.
		write(root + "ctl/" + name.replaceAll("\\.[^.]*$", ".ctl"), "ctl");
		// Documents of this file id are removed from all four collections, so staged() sees only
		// this run's documents.
		for (String collection : new String[] { "act_data", "deact_data", "redeem_data", "dwh_data" }) {
			staging(collection).remove(new BasicDBObject("file_id", fileId));
		}
		return root;
	}

	static DBCollection staging(String collection) throws Exception {
		return mongo("interface").getCollection(collection);
	}

	/** Staged documents of the file: "status" or "status/err_code" per document, in file order after the sort. */
	static List<String> staged(String collection, long fileId) throws Exception {
		List<String> result = new ArrayList<String>();
		for (DBObject doc : staging(collection).find(new BasicDBObject("file_id", fileId)).sort(new BasicDBObject("_id", 1))) {
			result.add(doc.get("status") + (doc.get("err_code") == null ? "" : "/" + doc.get("err_code")));
		}
		return result;
	}

	static void assertSummary(long fileId, long status, long total, long success, long error, String errorMessage) throws Exception {
		Map<String, Object> file = query("select * from interface.tr_interface_file_summary where file_id_n = ?", fileId).get(0);
		// Joining the fields compares them in one assertion and shows all of them on failure; a
		// null message appears as "null".
		assertEquals(status + "/" + total + "/" + success + "/" + error + "/" + errorMessage, file.get("status_n") + "/"
				+ file.get("total_count_n") + "/" + file.get("success_count_n") + "/" + file.get("error_count_n") + "/"
				+ file.get("error_message_v"));
	}

	/** The trigger the job sent: exactly one request {envelope:{header:{src_system DWH}, payload:{order:{file_id}}}}. */
	static void assertTrigger(long after, long fileId) throws Exception {
		// Only requests recorded after the sequence value taken before the job are counted.
		List<Object> bodies = targetBodies(after);
		assertEquals(1, bodies.size());
		JSONObject envelope = (JSONObject) ((JSONObject) JSONValue.parse((String) bodies.get(0))).get("envelope");
		assertEquals("DWH", ((JSONObject) envelope.get("header")).get("src_system"));
		// json-simple parses integers as Long, so the boxed long fileId compares equal.
		assertEquals(fileId, ((JSONObject) ((JSONObject) envelope.get("payload")).get("order")).get("file_id"));
	}

	/** Files moved to their backup folders; lines checked, a repeated MSISDN and a bad line rejected; the trigger sent. */
	@Test
	public void activationFeedMerger() throws Exception {
		// Four lines: a repeated MSISDN 6281100000001 with another time and cell, and the invalid
		// MSISDN 12345. That gives total 4 and errors 2.
		String root = seedFile(8001L, AF, "ACT_8001.txt", IntegrationConstants.FILE_INQUEUE_STATUS, 0, 0, 0, AF_HEADER + "\n"
				+ "6281100000002|2026-12-10 10:00:00|100|1\n6281100000001|2026-12-10 10:00:00|100|1\n"
				+ "6281100000001|2026-12-10 11:00:00|100|2\n12345|2026-12-10 10:00:00|100|3\n");
		long seq = targetSeq();
		lookup("ActivationFeedMerger", CSVMerger.class).processRequest(AF, 8001L);
		assertFalse(new File(root + "in/ACT_8001.txt").exists() || new File(root + "ctl/ACT_8001.ctl").exists());
		assertTrue(new File(root + "bkp/ACT_8001.txt").exists() && new File(root + "ctlbkp/ACT_8001.ctl").exists());
		// No .cp working copy is left in the backup folder.
		assertFalse(new File(root + "bkp/ACT_8001.txt.cp").exists());
		// sorted on the MSISDN: 12345 (invalid), 6281100000001 twice (the second one is the duplicate), 6281100000002
		assertEquals("[770/217, 169, 770/221, 169]", staged("act_data", 8001L).toString());
		DBObject dup = staging("act_data").findOne(new BasicDBObject("file_id", 8001L).append("err_code", 221L));
		assertEquals("Duplicate Record : MSISDN = 6281100000001", dup.get("err_msg"));
		// The duplicate document is the 11:00 line, whose cell id is stored as the string "2".
		assertEquals("2", dup.get("cel_id"));
		assertSummary(8001L, PROCESSED, 4, 0, 2, "100~Success");
		assertTrigger(seq, 8001L);
	}

	/** The re-process reads the gzipped backup the first pass left, replaces the staged documents, counts the valid ones. */
	@Test
	public void reProcessActivationFeed() throws Exception {
		// Three lines, with 6281100000002 repeated; the duplicate check ignores the differing LAC.
		String root = seedFile(8002L, AF, "ACT_8002.txt", IntegrationConstants.FILE_INQUEUE_STATUS, 0, 0, 0, AF_HEADER + "\n"
				+ "6281100000001|2026-12-10 10:00:00|100|1\n6281100000002|2026-12-10 10:00:00|100|1\n6281100000002|2026-12-10 10:00:00|1|1\n");
		lookup("ActivationFeedMerger", CSVMerger.class).processRequest(AF, 8002L);
		// The plain backup is replaced by a gzip, so the re-process can only read the .gz copy.
		Utility.compressGzipFile(root + "bkp/ACT_8002.txt", root + "bkp/ACT_8002.txt.gz");
		new File(root + "bkp/ACT_8002.txt").delete();
		// Taken after the first pass, so only the re-process's trigger is counted.
		long seq = targetSeq();
		lookup("ReProcessActivationFeed", CSVMerger.class).processRequest(AF, 8002L);
		// The list holds three documents, not six, so the first pass's documents were replaced;
		// the two valid ones give success 2.
		assertEquals("[169, 169, 770/221]", staged("act_data", 8002L).toString());
		assertSummary(8002L, PROCESSED, 3, 2, 1, "100~Success");
		assertTrigger(seq, 8002L);
		assertTrue(new File(root + "bkp/ACT_8002.txt.gz").exists());
	}

	@Test
	public void dwhDeactivationFeed() throws Exception {
		// The second line's date is in dd/MM/yyyy form and fails DATE, giving 770/217.
		String root = seedFile(8003L, DF, "DEACT_8003.txt", IntegrationConstants.FILE_INQUEUE_STATUS, 0, 0, 0, "MSISDN|EVENT_DATE\n"
				+ "6281100000001|2026-12-10 10:00:00\n6281100000002|10/12/2026\n");
		long seq = targetSeq();
		lookup("DWHDeactivationFeed", CSVMerger.class).processRequest(DF, 8003L);
		assertTrue(new File(root + "bkp/DEACT_8003.txt").exists() && new File(root + "ctlbkp/DEACT_8003.ctl").exists());
		assertEquals("[169, 770/217]", staged("deact_data", 8003L).toString());
		assertSummary(8003L, PROCESSED, 2, 0, 1, "100~Success");
		assertTrigger(seq, 8003L);
	}

	/** The re-process on the plain backup the first pass leaves (no gzip yet). */
	@Test
	public void reProcessDeactivationFeed() throws Exception {
		String root = seedFile(8004L, DF, "DEACT_8004.txt", IntegrationConstants.FILE_INQUEUE_STATUS, 0, 0, 0, "MSISDN|EVENT_DATE\n"
				+ "6281100000001|2026-12-10 10:00:00\n6281100000001|2026-12-10 12:00:00\n6281100000003|2026-12-10 10:00:00\n");
		lookup("DWHDeactivationFeed", CSVMerger.class).processRequest(DF, 8004L);
		long seq = targetSeq();
		lookup("ReProcessDeactivationFeed", CSVMerger.class).processRequest(DF, 8004L);
		assertEquals("[169, 770/221, 169]", staged("deact_data", 8004L).toString());
		assertSummary(8004L, PROCESSED, 3, 2, 1, "100~Success");
		assertTrigger(seq, 8004L);
		// without a .gz the plain backup is the only copy of the feed: it stays
		assertTrue(new File(root + "bkp/DEACT_8004.txt").exists());
	}

	/** QOA (MSISDN, date-time) and MSISDN injection (ICCID NA stored empty, MSISDN, date) feeds. */
	@Test
	public void dwhDataFeedMerger() throws Exception {
		// QOA and MSISDN injection both stage into dwh_data, told apart by file_id.
		seedFile(8005L, QOA, "QOA_8005.txt", IntegrationConstants.FILE_INQUEUE_STATUS, 0, 0, 0, "MSISDN|EVENT_DATE\n"
				+ "6281100000001|2026-12-10 12:30:00\n6281100000002|2026-12-10 15:45:00\n");
		seedFile(8006L, INJ, "INJ_8006.txt", IntegrationConstants.FILE_INQUEUE_STATUS, 0, 0, 0, "ICCID|MSISDN|DATE\n"
				+ "NA|6281100000001|2026-12-10\n8962000000000000001|6281100000002|2026-12-10\n8962000000000000001|6281100000002|2026-12-11\n");
		long seq = targetSeq();
		lookup("DWHDataFeedMerger", CSVMerger.class).processRequest(QOA, 8005L);
		assertTrigger(seq, 8005L);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		DBObject noon = staging("dwh_data").findOne(new BasicDBObject("file_id", 8005L).append("msisdn", "6281100000001"));
		// prc_dt is stored as a Date equal to EVENT_DATE parsed in the JVM's default time zone.
		assertEquals(format.parse("2026-12-10 12:30:00"), noon.get("prc_dt"));
		assertEquals("[169, 169]", staged("dwh_data", 8005L).toString());
		assertSummary(8005L, PROCESSED, 2, 0, 0, "100~Success");
		seq = targetSeq();
		lookup("DWHDataFeedMerger", CSVMerger.class).processRequest(INJ, 8006L);
		assertTrigger(seq, 8006L);
		assertEquals("[169, 770/221, 169]", staged("dwh_data", 8006L).toString());
		// "NA" is stored as an empty string.
		assertEquals("", staging("dwh_data").findOne(new BasicDBObject("file_id", 8006L).append("msisdn", "6281100000001")).get("iccid"));
		assertSummary(8006L, PROCESSED, 3, 0, 1, "100~Success");
	}

	/**
	 * The target cannot be reached (publisher status Error), then refuses the trigger (res_code 101): either way the file
	 * stays processed with its lines staged and keeps the code~message on its summary.
	 */
	@Test
	public void targetRefusal() throws Exception {
		String line = "ICCID|MSISDN|DATE\n8962000000000000001|6281100000001|2026-12-10\n";
		seedFile(8007L, RGU, "RGU_8007.txt", IntegrationConstants.FILE_INQUEUE_STATUS, 0, 0, 0, line);
		// RGU publishes through DOWN, whose URL cannot be reached, so the summary message starts
		// with 212 while the file still ends processed.
		lookup("DWHDataFeedMerger", CSVMerger.class).processRequest(RGU, 8007L);
		assertEquals("[169]", staged("dwh_data", 8007L).toString());
		Map<String, Object> file = query("select * from interface.tr_interface_file_summary where file_id_n = 8007").get(0);
		assertEquals(PROCESSED, file.get("status_n"));
		assertTrue(String.valueOf(file.get("error_message_v")), String.valueOf(file.get("error_message_v")).startsWith("212~"));
		// DOWN's URL is re-pointed to a path the target refuses; the row stays changed for the
		// rest of the class run.
		update("update interface.ms_interface_attr set value_v = 'http://127.0.0.1:8089/dwh/REFUSE' where interface_id_n = ?", DOWN);
		seedFile(8012L, RGU, "RGU_8012.txt", IntegrationConstants.FILE_INQUEUE_STATUS, 0, 0, 0, line);
		lookup("DWHDataFeedMerger", CSVMerger.class).processRequest(RGU, 8012L);
		assertEquals("[169]", staged("dwh_data", 8012L).toString());
		assertSummary(8012L, PROCESSED, 1, 0, 0, "101~Request refused by target system (REFUSE marker)");
	}

	/** Redemptions keyed on the voucher serial; published through the module's sending interface. */
	@Test
	public void voucherRedemption() throws Exception {
		// The lines are keyed on SERIAL: VC0001 appears twice, so its second line gets 221, and
		// "ten" fails the AMOUNT digits rule with 217. Sorted by serial this gives [169, 770/221,
		// 169, 770/217].
		String root = seedFile(8008L, VR, "VR_8008.txt", IntegrationConstants.FILE_INQUEUE_STATUS, 0, 0, 0, VR_HEADER + "\n"
				+ "2026-12-10 09:00:00|100|1|VC0002|10000|6281100000001\n2026-12-10 09:00:00|100|1|VC0001|10000|6281100000002\n"
				+ "2026-12-10 09:05:00|100|1|VC0001|10000|6281100000003\n2026-12-10 09:00:00|100|1|VC0003|ten|6281100000004\n");
		long seq = targetSeq();
		lookup("VoucherRedemption", CSVMerger.class).processRequest(VR, 8008L);
		assertTrue(new File(root + "bkp/VR_8008.txt").exists());
		assertEquals("[169, 770/221, 169, 770/217]", staged("redeem_data", 8008L).toString());
		DBObject first = staging("redeem_data").findOne(new BasicDBObject("file_id", 8008L).append("srl_no", "VC0002"));
		// Columns map by header, not position: MSISDN is last in the file but is stored as msisdn;
		// LAC, cell and amount follow.
		assertEquals("6281100000001|100|1|10000", first.get("msisdn") + "|" + first.get("lac_id") + "|" + first.get("cel_id") + "|"
				+ first.get("redeem_amt"));
		assertSummary(8008L, PROCESSED, 4, 0, 2, "100~Success");
		assertTrigger(seq, 8008L);
	}

	/** The re-process replaces the documents the first pass staged for the file (not added a second time). */
	@Test
	public void reProcessVoucherRedemption() throws Exception {
		String root = seedFile(8009L, VR, "VR_8009.txt", IntegrationConstants.FILE_INQUEUE_STATUS, 0, 0, 0, VR_HEADER + "\n"
				+ "2026-12-10 09:00:00|100|1|VC0001|10000|6281100000001\n2026-12-10 09:00:00|100|1|VC0002|5000|6281100000002\n");
		lookup("VoucherRedemption", CSVMerger.class).processRequest(VR, 8009L);
		Utility.compressGzipFile(root + "bkp/VR_8009.txt", root + "bkp/VR_8009.txt.gz");
		new File(root + "bkp/VR_8009.txt").delete();
		long seq = targetSeq();
		lookup("ReProcessVoucherRedemption", CSVMerger.class).processRequest(VR, 8009L);
		// Two documents, not four, prove the re-process replaced the first pass's documents; both
		// are valid, so success is 2.
		assertEquals("[169, 169]", staged("redeem_data", 8009L).toString());
		assertSummary(8009L, PROCESSED, 2, 2, 0, "100~Success");
		// Exactly one request was recorded after seq.
		assertEquals(1, targetBodies(seq).size());
	}

	/**
	 * Rejections from the Mongo staging: nothing while a record still waits for the DWH (status 169); once the DWH has
	 * taken the valid ones, the rejection file and its control file (kept gzipped), partial-reject status, notification.
	 */
	@Test
	public void dwhFeedsRejectionFilePreparation() throws Exception {
		// The file is already processed with counts 2/0/1 and empty content; its two documents are
		// inserted by hand below, one still waiting with 169 and one rejected with 217.
		String root = seedFile(8010L, AF, "ACT_8010.txt", PROCESSED, 2, 0, 1, "");
		staging("act_data").insert(new BasicDBObject("file_id", 8010L).append("status", 169L).append("data_string", "6281100000001|x|1|1"),
				new BasicDBObject("file_id", 8010L).append("status", 770L).append("data_string", "12345|x|1|1").append("err_code", 217L)
						.append("err_msg", "Invalid Data : MSISDN = 12345"));
		notifications(null);
		RejectionFilePreparation job = lookup("DWHFeedsRejectionFilePreparation", RejectionFilePreparation.class);
		// While one document still has status 169, the job changes nothing: status, counts and the
		// null message all stay.
		job.processRequest(AF, 8010L);
		assertSummary(8010L, PROCESSED, 2, 0, 1, "null");
		staging("act_data").update(new BasicDBObject("file_id", 8010L).append("status", 169L), new BasicDBObject("$set",
				new BasicDBObject("status", 171L))); // loaded by the DWH
		// Once no document waits, the file becomes partial reject with success 1 (the document the
		// DWH took) and error 1. The rejection file is the header plus the rejected data_string,
		// err_code and err_msg.
		job.processRequest(AF, 8010L);
		assertSummary(8010L, IntegrationConstants.FILE_PARTIAL_REJECT_STATUS, 2, 1, 1, "null");
		assertEquals(AF_HEADER + "|ERROR_CODE|ERROR_MESSAGE\n12345|x|1|1|217|Invalid Data : MSISDN = 12345\n",
				gunzip(root + "rejbkp/ACT_8010.txt.gz"));
		assertTrue(gunzip(root + "rejctlbkp/ACT_8010.ctl.gz").contains("|2|"));
		// A details row of type 'R' now records the rejection file.
		assertEquals(1, query("select 1 from interface.tr_interface_file_summary_details where file_id_n = 8010 and file_type_v = 'R'").size());
		String notes = notifications(null).toString();
		assertTrue(notes, notes.contains("Interface_FILE_REJECTION_PARTIAL_1") && notes.contains("ACT_8010.txt"));
	}

	/** Rejections read by the configured query from PostgreSQL; the activation rows the DWH completed are cleared. */
	@Test
	public void dwhRejectionFilePreparation() throws Exception {
		// Moves every existing summary row of the interface off the processed status, so that
		// among its files only 8011 below has that status when the job runs with a null file id.
		update("update interface.tr_interface_file_summary set status_n = 14 where interface_id_n = ?", AF);
		String root = seedFile(8011L, AF, "ACT_8011.txt", PROCESSED, 3, 2, 1, "");
		update("delete from interface.dwh_activation_feed where file_id = '8011'");
		// Two rows with status '5' and one with '1302'; REJECTION_FILE_QUERY selects only the
		// '1302' row, which is the only rejected line in the file.
		update("insert into interface.dwh_activation_feed (data_string_v, file_id, status, error_code, error_message) values"
				+ " ('6281100000001|x|1|1', '8011', '5', null, null), ('6281100000002|x|1|1', '8011', '5', null, null),"
				+ " ('6281100000003|x|1|1', '8011', '1302', 230, 'MSISDN not found')");
		notifications(null);
		lookup("DWHRejectionFilePreparation", RejectionFilePreparation.class).processRequest(AF, null);
		assertSummary(8011L, IntegrationConstants.FILE_PARTIAL_REJECT_STATUS, 3, 2, 1, "null");
		assertEquals(AF_HEADER + "|ERROR_CODE|ERROR_MESSAGE\n6281100000003|x|1|1|230|MSISDN not found\n",
				gunzip(root + "rejbkp/ACT_8011.txt.gz"));
		assertTrue(gunzip(root + "rejctlbkp/ACT_8011.ctl.gz").contains("|2|"));
		// Only the '1302' row remains; the two status '5' rows are deleted.
		assertEquals("[{status=1302}]", query("select status from interface.dwh_activation_feed where file_id = '8011'").toString());
		String notes = notifications(null).toString();
		assertTrue(notes, notes.contains("Interface_FILE_REJECTION_PARTIAL_1") && notes.contains("ACT_8011.txt"));
	}
}

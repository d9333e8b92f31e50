/*
 * Integration tests that run the SM sync, merge and voucher-injection jobs end to end against the
 * container. Each test seeds interface settings and a file record, then writes a data file and its
 * control file under a per-test folder tree. It takes a target sequence mark, looks up a job by
 * name and calls processRequest with the interface and file ids. It then checks where the files
 * were moved, the failure and summary rows, the file counts and the requests the target received
 * after the mark. Reprocessing steps first set chosen summaries back to status 2, so only those
 * lines are sent again.
 */
package com.evvatia.integration.services.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.evvatia.integration.services.ContainerTestBase;
import com.evvatia.integration.services.interfaces.IntegrationManagement;
import com.evvatia.integration.services.interfaces.merger.CSVMerger;
import com.evvatia.integration.services.interfaces.rejection.RejectionFilePreparation;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

/**
 * Organisation / user sync (interfaces 122 / 123, publishers 1220 / 1230 -> target stand-in), their reprocessing and
 * SM rejection file; the activation-and-payment merge (101); voucher injection (118), its rollback and rejection file.
 */
public class SmSyncJobsTest extends SyncTestSupport {

	/**
	 * Header of the organisation file. The same indexes are passed to line and conf in the tests.
	 * For example, 57 is CHANGE_FLAG, and its values 1, 2 and 3 lead to requests on the create,
	 * status and update paths respectively.
	 */
	static final String[] ORG = names(58, 0, "ORG_NAME", 11, "ORG_ID", 12, "PARENT_ORG_ID", 13, "ORG_TYPE", 14, "TERRITORY", 15,
			"CHANNEL", 56, "STATUS", 57, "CHANGE_FLAG");
	static final String[] USER = names(62, 0, "FIRST_NAME", 11, "ORG_ID", 16, "USER_ID", 17, "USER_NAME", 18, "ROLE", 19,
			"TERRITORY", 60, "STATUS", 61, "CHANGE_FLAG");
	static final String[] VI = names(53, 0, "DATETIME", 9, "TRANSACTION_ID", 21, "MSISDN");
	/**
	 * PostgreSQL DISTINCT ON, ordered by transaction and then by failure id descending, keeps one
	 * message per transaction: the newest one. A line that failed twice, such as ORGC after
	 * reprocessing, therefore gives a single rejection row carrying its latest message.
	 */
	static final String REJECTION_QUERY = "select distinct on (f.trans_id_n) f.error_message_v from interface.tr_interface_failure f"
			+ " join interface.tr_interface_summary s on s.trans_id_n = f.trans_id_n where f.file_id_n = ? and s.status_n = ?"
			+ " order by f.trans_id_n, f.trans_failure_id_n desc";

	/**
	 * The system property must be set before the container starts, so that the started container
	 * sees interfaces 122 and 123 in it.
	 */
	@BeforeClass
	public static void startContainer() throws Exception {
		System.setProperty("SM_UPLOAD_ORG_USER_SYNC_INTERFACES", "122,123");
		ContainerTestBase.startContainer();
	}

	/**
	 * Seeds a file interface whose publisher is id * 10, so 122 is published by 1220 and 123 by
	 * 1230. Validation configurations 1 and 3 use flagConf, for create and update lines.
	 * Configuration 2 uses statusConf, which is why the status line for ORGD passes without a
	 * name.
	 */
	static void seedSync(long id, String[] header, String flagConf, String statusConf, String path) throws Exception {
		String headers = String.join("|", header);
		seedInterface(id, id * 10, false, "PUBLISHER_INTERFACE", String.valueOf(id * 10), "CSV_DELIMETER", "\\|",
				"VALIDATION_CONF_DELIMITER", "~", "ADDITIONAL_FIELDS_FILE", "false", "FILE_HEADER", headers,
				"FIELD_VALIDATION_CONF_1", flagConf, "FIELD_VALIDATION_CONF_3", flagConf, "FIELD_VALIDATION_CONF_2", statusConf,
				"REMOTE_FILE", "SYNC", "CONTROL_FILE_FORMAT", "ctl", "REJECTION_FILE_HEADERS", headers + "|ERROR_CODE|ERROR_MESSAGE",
				"REJECTION_FILE_QUERY", REJECTION_QUERY);
		// The three numbered URLs match the change flags: 1 goes to /create, 2 to /status and 3 to
		// /update. The organisation test checks all three paths.
		seedInterface(id * 10, id * 10, true, "1_REMOTE_WS_URL", "http://127.0.0.1:8089" + path + "/create", "2_REMOTE_WS_URL",
				"http://127.0.0.1:8089" + path + "/status", "3_REMOTE_WS_URL", "http://127.0.0.1:8089" + path + "/update");
		// Deleting before inserting keeps reruns from doubling the mapping rows. The mapped ids
		// appear in the request bodies: DIST becomes org_type_id 7, INACTIVE becomes status_id 2
		// and ACTIVE becomes 1, and SALES becomes role_id 21.
		update("delete from public.tr_entity_mapping where entity_type_n in (11, 12, 13)");
		update("insert into public.tr_entity_mapping (entity_type_n, entity_id_n, application_id_n, id_1_v) values"
				+ " (11, 7, 1, 'DIST'), (12, 1, 1, 'ACTIVE'), (12, 2, 1, 'INACTIVE'), (13, 21, 1, 'SALES')");
		DBCollection values = mongo("snoc").getCollection("transitionValueCollection");
		// The fixed _id values would make a second insert fail on a duplicate key, so the old
		// documents are removed first. The territory text "Jakarta Utara" then resolves to SMT1
		// with ref_code MC09, and the channel "Retail" resolves to SMCH1.
		values.remove(new BasicDBObject("_id", new BasicDBObject("$in", java.util.Arrays.asList("SMT1", "SMCH1"))));
		values.insert(new BasicDBObject("_id", "SMT1").append("description", "Jakarta Utara").append("transitionTypeId", "89")
				.append("ref_code", "MC09"));
		values.insert(new BasicDBObject("_id", "SMCH1").append("description", "Retail").append("transitionTypeId", "90"));
	}

	/** "ref_data1~error code" of every failure row of the file, sorted */
	static List<String> failures(long fileId) throws Exception {
		List<String> result = new ArrayList<String>();
		// There is one entry per failure row, so a line that fails again is listed twice. A
		// failure with no ref_data1 prints as "null~code", as happens for the short ORGZ line.
		for (Map<String, Object> row : query("select s.ref_data1_v, f.error_code_n from interface.tr_interface_failure f join"
				+ " interface.tr_interface_summary s on s.trans_id_n = f.trans_id_n where f.file_id_n = ?", fileId)) {
			result.add(row.get("ref_data1_v") + "~" + row.get("error_code_n"));
		}
		// The query has no ORDER BY, so sorting is what makes the expected strings comparable.
		Collections.sort(result);
		return result;
	}

	/** the summary of ref_data1 with the status */
	static Map<String, Object> summary(long fileId, String ref, long status) throws Exception {
		// lo_get reads the large object that holds the response, and convert_from turns it into
		// text. Exactly one matching row is required, so a duplicate summary or a missing one
		// fails the test here.
		List<Map<String, Object>> rows = query("select trans_id_n, ref_data4_n, convert_from(lo_get(response_data_b), 'UTF8') as"
				+ " response from interface.tr_interface_summary where ref_data3_n = ? and ref_data1_v = ? and status_n = ?", fileId,
				ref, status);
		assertEquals(ref + " status " + status, 1, rows.size());
		return rows.get(0);
	}

	static void assertCounts(long fileId, long total, long success, long error, long status) throws Exception {
		// Compares the printed form of the whole result. A missing row or an extra row fails, just
		// as a wrong value does. For example, (22001, 9, 3, 6, 13) expects "[{total_count_n=9,
		// success_count_n=3, error_count_n=6, status_n=13}]".
		assertEquals("[{total_count_n=" + total + ", success_count_n=" + success + ", error_count_n=" + error + ", status_n=" + status
				+ "}]", query("select total_count_n, success_count_n, error_count_n, status_n from interface.tr_interface_file_summary"
				+ " where file_id_n = ?", fileId).toString());
	}

	/** the body (blanks removed) of the request to path holding marker */
	static String body(JSONArray requests, String path, String marker) {
		for (Object request : requests) {
			// Spaces are removed before matching, which is why the assertions expect "OrgA" and
			// "OrgFnew". The first request that matches both the path and the marker is returned.
			String body = ((JSONObject) request).get("body").toString().replace(" ", "");
			if (path.equals(((JSONObject) request).get("path")) && body.contains(marker)) {
				return body;
			}
		}
		throw new AssertionError("no request to " + path + " with " + marker + " in " + requests);
	}

	/**
	 * OrganizationSyncMerger: a create, its duplicate, a rejected line (name missing), a refusal from the target, a status
	 * change, an unknown org type, two modifications of one org (the last one wins), a short line; then ReProcessOrgSync
	 * sends the lines left in queue again.
	 */
	@Test
	public void organizationSync() throws Exception {
		// For create and update lines, the name, an id matching [A-Z0-9]+, the type and a flag of
		// 1 to 3 are required. For status lines, the id, the status and the flag are required.
		seedSync(122L, ORG, conf(ORG, 0, "M", 11, "M;R;[A-Z0-9]+", 13, "M", 57, "M;R;[123]"), conf(ORG, 11, "M;R;[A-Z0-9]+", 56, "M",
				57, "M;R;[123]"), "/sm/org");
		String root = folders("sync-test/org");
		seedFile(22001L, 122L, "SYNC_ORG_20261210.csv", root);
		// After the header there are nine lines. ORGA creates. The second ORGA line is a duplicate
		// and gets 221. ORGB has no name and gets 217. ORGC is refused by the target and gets 101.
		// ORGD is a status change. ORGE has the unmapped type XX and gets 217. The older ORGF line
		// gets 238 and the newer one is sent as an update. The short ORGZ line gets 223 with no
		// reference. That makes 3 successes and 6 errors.
		write(root + "in/SYNC_ORG_20261210.csv", String.join("|", ORG) + "\n"
				+ line(58, 0, "Org F old", 11, "ORGF", 13, "DIST", 57, "3") + line(58, 0, "REFUSE", 11, "ORGC", 13, "DIST", 57, "1")
				+ line(58, 0, "Org A", 11, "ORGA", 13, "DIST", 14, "Jakarta Utara", 15, "Retail", 57, "1")
				+ line(58, 11, "ORGB", 13, "DIST", 57, "1") + line(58, 0, "Org A bis", 11, "ORGA", 13, "DIST", 57, "1")
				+ line(58, 11, "ORGD", 56, "INACTIVE", 57, "2") + line(58, 0, "Org E", 11, "ORGE", 13, "XX", 57, "1")
				+ line(58, 0, "Org F new", 11, "ORGF", 13, "DIST", 57, "3") + "ORGZ|1\n");
		write(root + "ctl/SYNC_ORG_20261210.ctl", "ctl");
		long seq = targetSeq();

		lookup("OrganizationSyncMerger", CSVMerger.class).processRequest(122L, 22001L);

		// The data file and the control file are moved to their backup folders, and no .cp copy is
		// left in the input folder.
		assertTrue(new File(root + "bkp/SYNC_ORG_20261210.csv").exists() && new File(root + "ctlbkp/SYNC_ORG_20261210.ctl").exists());
		assertFalse(new File(root + "in/SYNC_ORG_20261210.csv").exists() || new File(root + "in/SYNC_ORG_20261210.csv.cp").exists());
		assertEquals("[ORGA~221, ORGB~217, ORGC~101, ORGE~217, ORGF~238, null~223]", failures(22001L).toString());
		assertCounts(22001L, 9, 3, 6, 13);
		JSONArray requests = targetRequests(seq);
		// Four requests reach the target: the ORGA create, the refused ORGC create, the ORGD
		// status change and the ORGF update.
		assertEquals(4, requests.size());
		String orgA = body(requests, "/sm/org/create", "ORGA");
		assertTrue(orgA, orgA.contains("\"org_name\":\"OrgA\"") && orgA.contains("\"org_type_id\":7")
				&& orgA.contains("\"territory_id\":\"SMT1\"") && orgA.contains("\"territory_ref_code\":\"MC09\"")
				&& orgA.contains("\"channel_id\":\"SMCH1\"") && orgA.contains("\"src_system\":\"SM\""));
		assertTrue(body(requests, "/sm/org/status", "ORGD").contains("{\"ref_code\":\"ORGD\",\"status_id\":2}"));
		assertTrue(body(requests, "/sm/org/update", "ORGF").contains("\"org_name\":\"OrgFnew\""));
		// ref_data4_n is filled on success. It is kept so the test can show later that
		// reprocessing records a new value.
		Object orgAId = summary(22001L, "ORGA", 5).get("ref_data4_n");
		assertNotNull(orgAId);
		assertNotNull(summary(22001L, "ORGD", 5).get("ref_data4_n"));
		assertNotNull(summary(22001L, "ORGF", 5).get("ref_data4_n"));
		// the refusal: a failure row with the reply's own code and message (the publisher gives them); the summary keeps
		// the reply's message and ends in error
		assertTrue(summary(22001L, "ORGC", 1302).get("response").toString().contains("refused by target"));
		assertTrue(query("select error_message_v from interface.tr_interface_failure where file_id_n = 22001 and error_code_n = 101")
				.get(0).get("error_message_v").toString().endsWith("|101|Request refused by target system (REFUSE marker)"));

		// two lines put back in queue: sent again, the refused one ends in error again
		update("update interface.tr_interface_summary set status_n = 2 where ref_data3_n = 22001 and (ref_data1_v = 'ORGA' and"
				+ " status_n = 5 or ref_data1_v = 'ORGC')");
		seq = targetSeq();
		lookup("ReProcessOrgSync", CSVMerger.class).processRequest(122L, 22001L);
		requests = targetRequests(seq);
		assertEquals(2, requests.size());
		assertTrue(requests.toString().contains("ORGA") && requests.toString().contains("ORGC"));
		assertFalse(orgAId.equals(summary(22001L, "ORGA", 5).get("ref_data4_n")));
		// ORGC fails again and adds a second 101 row. The file counts stay at 9, 3 and 6, so
		// reprocessing leaves the file totals untouched.
		assertEquals("[ORGA~221, ORGB~217, ORGC~101, ORGC~101, ORGE~217, ORGF~238, null~223]", failures(22001L).toString());
		// Called only for its assertion that ORGC again has exactly one summary in status 1302.
		summary(22001L, "ORGC", 1302);
		assertCounts(22001L, 9, 3, 6, 13);
	}

	/**
	 * UserSyncMerger: a create (org, node, role and territory looked up), its duplicate, an unknown org, a refusal from the
	 * target, a status change; then ReProcessUserSync sends the create left in queue again; then SMRejectionFilePreparation writes the
	 * rejection and control files.
	 */
	@Test
	public void userSync() throws Exception {
		// A create needs the first name, organisation, user id, user name, role and flag. A status
		// change needs the organisation, user name, status and flag.
		seedSync(123L, USER, conf(USER, 0, "M", 11, "M", 16, "M", 17, "M", 18, "M", 61, "M;R;[123]"), conf(USER, 11, "M", 17, "M", 60,
				"M", 61, "M;R;[123]"), "/sm/user");
		// SMORG1 resolves to org 9001, and node 9101 belongs to it. These become org_id and
		// node_id in the create body. Each document is removed first so reruns find only one.
		mongo("snoc").getCollection("organization").remove(new BasicDBObject("org_id", 9001));
		mongo("snoc").getCollection("organization").insert(new BasicDBObject("org_id", 9001).append("ref_code", "SMORG1")
				.append("status", 174));
		mongo("snoc").getCollection("node").remove(new BasicDBObject("node_id", 9101));
		mongo("snoc").getCollection("node").insert(new BasicDBObject("node_id", 9101).append("org_id", 9001).append("status", 174));
		String root = folders("sync-test/user");
		seedFile(23001L, 123L, "SYNC_USER_20261210.csv", root);
		// This file has no header row, and all five lines are counted (total 5). U002 repeats
		// SMORG1~ann~1 and gets 221. U003 names the unknown ORGX and gets 232. U004 is refused and
		// gets 101. U001 and U009 succeed.
		write(root + "in/SYNC_USER_20261210.csv", line(62, 0, "Ann", 11, "SMORG1", 16, "U001", 17, "ann", 18, "SALES", 19,
				"Jakarta Utara", 61, "1") + line(62, 0, "Ann bis", 11, "SMORG1", 16, "U002", 17, "ann", 18, "SALES", 61, "1")
				+ line(62, 0, "Cid", 11, "ORGX", 16, "U003", 17, "cid", 18, "SALES", 61, "1")
				+ line(62, 0, "REFUSE", 11, "SMORG1", 16, "U004", 17, "dan", 18, "SALES", 61, "1")
				+ line(62, 11, "SMORG1", 16, "U009", 17, "bob", 60, "ACTIVE", 61, "2"));
		write(root + "ctl/SYNC_USER_20261210.ctl", "ctl");
		long seq = targetSeq();

		lookup("UserSyncMerger", CSVMerger.class).processRequest(123L, 23001L);

		assertEquals("[U002~221, U003~232, U004~101]", failures(23001L).toString());
		assertCounts(23001L, 5, 2, 3, 13);
		JSONArray requests = targetRequests(seq);
		assertEquals(3, requests.size());
		String ann = body(requests, "/sm/user/create", "U001");
		assertTrue(ann, ann.contains("\"first_name\":\"Ann\"") && ann.contains("\"org_id\":9001") && ann.contains("\"node_id\":9101")
				&& ann.contains("\"role_id\":21") && ann.contains("\"territory_id\":\"SMT1\""));
		assertTrue(body(requests, "/sm/user/status", "U009").contains("\"user_name\":\"bob\",\"status_id\":1"));
		Object annId = summary(23001L, "U001", 5).get("ref_data4_n");
		assertNotNull(annId);
		assertNotNull(summary(23001L, "U009", 5).get("ref_data4_n"));

		// Only U001 is put back, so one request follows and U004 stays in error.
		update("update interface.tr_interface_summary set status_n = 2 where ref_data3_n = 23001 and ref_data1_v = 'U001'");
		seq = targetSeq();
		lookup("ReProcessUserSync", CSVMerger.class).processRequest(123L, 23001L);
		requests = targetRequests(seq);
		assertEquals(1, requests.size());
		assertTrue(body(requests, "/sm/user/create", "U001").contains("\"user_id\":\"U001\""));
		assertFalse(annId.equals(summary(23001L, "U001", 5).get("ref_data4_n")));
		summary(23001L, "U004", 1302);
		assertCounts(23001L, 5, 2, 3, 13);

		// Runs with no file id, for the whole interface. It moves the file from status 13 to 15.
		lookup("SMRejectionFilePreparation", RejectionFilePreparation.class).processRequest(123L, null);
		assertCounts(23001L, 5, 2, 3, 15);
		// The gzipped rejection file holds the header and the three rejected lines. U004 carries
		// the target's message because REJECTION_QUERY picks the newest failure.
		String rejected = gunzip(root + "rejbkp/SYNC_USER_20261210.csv.gz");
		assertTrue(rejected.startsWith(String.join("|", USER) + "|ERROR_CODE|ERROR_MESSAGE\n"));
		assertEquals(4, rejected.split("\n").length);
		assertTrue(rejected.contains("Ann bis|") && rejected.contains("|221|Duplicate Record : Organization ID ~ User Name ~ Change"
				+ " Flag = SMORG1~ann~1") && rejected.contains("|232|Invalid Or Inactive Organization : SM Code = ORGX")
				&& rejected.contains("REFUSE|") && rejected.contains("|101|Request refused by target system"));
		// The control file carries 4, the rejection file's line count including the header. The
		// voucher test likewise has 2 lines and carries 2.
		assertTrue(gunzip(root + "rejctlbkp/SYNC_USER_20261210.ctl.gz").contains("|4|"));
		assertEquals(1, query("select 1 from interface.tr_interface_file_summary_details where file_id_n = 23001 and file_type_v = 'R'"
				+ " and ctrl_file_name_v = 'SYNC_USER_20261210.ctl'").size());
		assertNotNull(notification("sm-ops@localhost"));
	}

	/** Activation-and-payment feed (101): a rejected line, a duplicate key, the rest published in one chunk. */
	@Test
	public void mergeActivationAndPaymentFeed() throws Exception {
		// Field 0, the serial number, is the merge key, and records that are sent are joined with
		// '#'. MSISDN and AMOUNT must be digits.
		seedInterface(101L, 1011L, false, "CSV_DELIMETER", "\\|", "FIRST_CSV_FILE_MERGE_DELIMETER", "#", "MERGE_FIRST_FILE_FIELDS",
				"0", "FIRST_FILE_VALIDATION_CONF", "SERIAL_NO;M;N|MSISDN;M;R;[0-9]+|AMOUNT;M;R;[0-9]+");
		seedInterface(10110L, 1011L, true, "REMOTE_WS_URL", "http://127.0.0.1:8089/af/merge");
		String root = folders("sync-test/af");
		seedFile(24001L, 101L, "AF_20261210.csv", root);
		// SN3 has the MSISDN 62x and gets 217. SN1 and SN2 each appear a second time. The first
		// SN1 and SN2 lines are published together in one request.
		write(root + "in/AF_20261210.csv", "SerialNo|MSISDN|AMOUNT\nSN1|6281|100\nSN2|6282|200\nSN1|6283|300\nSN3|62x|400\nSN2|6284|250\n");
		write(root + "ctl/AF_20261210.ctl", "ctl");
		long seq = targetSeq();

		lookup("MergeActivationAndPaymentFeed", CSVMerger.class).processRequest(101L, 24001L);

		JSONArray requests = targetRequests(seq);
		assertEquals(1, requests.size());
		String sent = body(requests, "/af/merge", "SN");
		assertTrue(sent, sent.contains("SN1|6281|100#") && sent.contains("SN2|6282|200#") && !sent.contains("6283") && !sent.contains("6284") && !sent.contains("SN3"));
		assertEquals("[{error_code_n=217, error_message_v=MSISDN"
				+ " contains invalid data 62x}, {error_code_n=221, error_message_v=Duplicate records in shared file}]", query("select error_code_n, error_message_v from interface.tr_interface_failure"
				+ " where file_id_n = 24001 order by error_code_n").toString());
		// one summary for all duplicates, each key's own lines (duplicateRec is reset: the note "never reset" does not hold)
		assertEquals(2, query("select r from (select convert_from(lo_get(request_data_b), 'UTF8') as r from"
				+ " interface.tr_interface_summary where ref_data3_n = 24001 and status_n = 1302) t where r in ('SN3|62x|400',"
				+ " 'SN1|6283|300#SN2|6284|250#', 'SN2|6284|250#SN1|6283|300#')").size());
		assertEquals(1, query("select r from (select convert_from(lo_get(request_data_b), 'UTF8') as r from"
				+ " interface.tr_interface_summary where ref_data3_n = 24001 and status_n = 5) t where r like '%SN2|6282|200#%'").size());
		// Total 5 with 2 errors, one per failure row. The published chunk's summary ends in status
		// 5, yet success stays 0.
		assertCounts(24001L, 5, 0, 2, 13);
		assertTrue(new File(root + "bkp/AF_20261210.csv").exists() && !new File(root + "bkp/AF_20261210.csv.cp").exists());
	}

	/**
	 * Builds a 53-column injection line in which only the transaction id, the MSISDN and the
	 * serial ("SN" plus the id) vary. Column 37 holds 10000, which is stored as main_price
	 * 1000000, that is 10000 times 100 minor units.
	 */
	static String vi(String trx, String msisdn) {
		return line(53, 0, "2026-12-10 08:00:00", 1, "2026-12-10 07:59:00", 2, "INJECT", 9, trx, 16, "ORG1", 21, msisdn, 23, "106.8",
				24, "-6.2", 33, "SN" + trx, 37, "10000", 38, "500", 39, "9500", 40, "0", 41, "SUCCESS", 43, "100000", 44, "90500", 52, "N");
	}

	/**
	 * VoucherInjection (a rejected line, batches of 2), RollbackVoucherInjection (documents removed, files back, summary
	 * reset), the injection again, then SMRejectionFilePreparation (control file, backups, partial-reject status).
	 */
	@Test
	public void voucherInjection() throws Exception {
		String headers = String.join("|", VI);
		// The datetime must match the yyyy-MM-dd HH:mm:ss pattern, and the transaction id is
		// mandatory. MSISDN is optional but must be digits when present. A batch size of 2 sends
		// the three valid lines as a batch of two and then a batch of one.
		seedInterface(118L, 1180L, false, "CSV_DELIMETER", "\\|", "VALIDATION_CONF_DELIMITER", "~", "FIELD_VALIDATION_CONF",
				conf(VI, 0, "M;R;\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}", 9, "M", 21, "O;R;[0-9]+"), "SERVICE_BATCH_SIZE", "2",
				"REJECTION_FILE_HEADERS", headers + "|ERROR_CODE|ERROR_MESSAGE", "DATE_TIME_FORMAT", "yyyy-MM-dd HH:mm:ss",
				"FILE_HEADER", headers, "CONTROL_FILE_FORMAT", "ctl");
		String root = folders("sync-test/vi");
		seedFile(24002L, 118L, "VI_20261210.csv", root);
		write(root + "in/VI_20261210.csv", headers + "\n" + vi("TRX1", "6281100001") + vi("TRX2", "6281100002") + vi("TRX4", "62abc")
				+ vi("TRX3", "6281100003").replace("|10000|", "|19.99|"));
		write(root + "ctl/VI_20261210.ctl", "ctl");
		DBCollection injected = mongo("snoc_report").getCollection("voucher_injection");
		// Removing this file's documents first means the count of 3 reflects only this run.
		injected.remove(new BasicDBObject("ref_id", 24002L));

		lookup("VoucherInjection", CSVMerger.class).processRequest(118L, 24002L);

		assertEquals(3, injected.count(new BasicDBObject("ref_id", 24002L)));
		DBObject doc = injected.findOne(new BasicDBObject("transaction_id", "TRX1").append("ref_id", 24002L));
		assertEquals(6281100001L, doc.get("msisdn"));
		assertEquals(1000000L, doc.get("main_price"));
		// amounts are rounded to the minor unit, not truncated (19.99 * 100 = 1998.99...)
		assertEquals(1999L, injected.findOne(new BasicDBObject("transaction_id", "TRX3").append("ref_id", 24002L)).get("main_price"));
		assertTrue(doc.get("datetime") instanceof Date);
		// Before the rejection step runs, the rejection file is still plain text in rej/, holding
		// the header and TRX4's line.
		String rejected = new String(java.nio.file.Files.readAllBytes(new File(root + "rej/VI_20261210.csv").toPath()), "UTF-8");
		assertTrue(rejected.startsWith(headers + "|ERROR_CODE|ERROR_MESSAGE\n"));
		assertTrue(rejected.contains("|TRX4|") && rejected.contains("|217|Invalid Data : MSISDN = 62abc"));
		assertEquals(2, rejected.split("\n").length);
		assertCounts(24002L, 4, 3, 1, 13);
		assertEquals(1, query("select 1 from interface.tr_interface_file_summary_details where file_id_n = 24002 and file_type_v = 'R'")
				.size());

		// The rollback deletes the documents, the rejection file and the backup. It moves the data
		// and control files back to their input folders, drops the 'R' detail row, zeroes the
		// counts and sets status 11.
		lookup("RollbackVoucherInjection", CSVMerger.class).processRequest(118L, 24002L);
		assertEquals(0, injected.count(new BasicDBObject("ref_id", 24002L)));
		assertFalse(new File(root + "rej/VI_20261210.csv").exists() || new File(root + "bkp/VI_20261210.csv").exists());
		assertTrue(new File(root + "in/VI_20261210.csv").exists() && new File(root + "ctl/VI_20261210.ctl").exists());
		assertEquals(0, query("select 1 from interface.tr_interface_file_summary_details where file_id_n = 24002 and file_type_v = 'R'")
				.size());
		assertCounts(24002L, 0, 0, 0, 11);
		assertEquals("File rolled back", query("select error_message_v from interface.tr_interface_file_summary where file_id_n ="
				+ " 24002").get(0).get("error_message_v"));

		// A second injection after the rollback gives the same three documents. This shows that
		// the reset leaves the file ready to be processed again.
		lookup("VoucherInjection", CSVMerger.class).processRequest(118L, 24002L);
		lookup("SMRejectionFilePreparation", RejectionFilePreparation.class).processRequest(118L, null);
		assertEquals(3, injected.count(new BasicDBObject("ref_id", 24002L)));
		assertCounts(24002L, 4, 3, 1, 15);
		assertTrue(gunzip(root + "rejbkp/VI_20261210.csv.gz").contains("|217|Invalid Data : MSISDN = 62abc"));
		assertTrue(gunzip(root + "rejctlbkp/VI_20261210.ctl.gz").contains("|2|"));
		assertFalse(new File(root + "rej/VI_20261210.csv").exists());
		// One of four lines was rejected, so the partial-rejection notification is expected.
		assertNotNull(notification("Interface_FILE_REJECTION_PARTIAL_1"));
		// a rollback after the rejection step removes the gzipped rejection and control files
		lookup("RollbackVoucherInjection", CSVMerger.class).processRequest(118L, 24002L);
		assertFalse(new File(root + "rejbkp/VI_20261210.csv.gz").exists() || new File(root + "rejctlbkp/VI_20261210.ctl.gz").exists());
		// with the data file in neither folder the rollback is refused, not reported done
		new File(root + "in/VI_20261210.csv").delete();
		try {
			lookup("RollbackVoucherInjection", CSVMerger.class).processRequest(118L, 24002L);
			// Reaching this line means the rollback returned without the expected exception.
			fail("a rollback with nothing to restore ran");
		} catch (IntegrationManagement.RollbackKPIFeedInterfacesException expected) {
		}
	}
}

/*
 * Runs the LACCI merge job and the rejection-file job against seeded configuration, files,
 * database rows and a Mongo mapping, then checks what each job left behind. The @Before method
 * rebuilds the interface attributes and clears the file ids the tests use. Each test then lays out
 * a folder, registers a file summary and calls the job bean through the container. It asserts on
 * moved files, per-row status and error codes, summary counts and the requests the local HTTP
 * target recorded. The merger outcomes follow from markers in the row data (FAIL500, REFUSE), so
 * the line contents decide each row's fate.
 */
package com.evvatia.integration.services.kpi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.evvatia.integration.services.ContainerTestBase;
import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.evvatia.integration.services.interfaces.merger.CSVMerger;
import com.evvatia.integration.services.interfaces.rejection.RejectionFilePreparation;
import com.mongodb.BasicDBObject;

/** LacciDataMerger and NDBRejectionFilePreparation on interface 104 (LACCI data), publisher 1041 -> target stand-in. */
public class LacciJobsTest extends ContainerTestBase {

	/**
	 * Interface id of the job under test; rows, summaries and notification rows are all keyed on
	 * it.
	 */
	static final long IID = IntegrationConstants.LACCI_DATA_INTERFACE_ID;
	/**
	 * Fourteen pipe-joined column names; line() builds data lines in this order, and the rejection
	 * header is this plus ERROR_CODE and ERROR_MESSAGE.
	 */
	static final String HEADER = "DATE_ACTIVE|LAC_ID|CELL_ID|DESCRIPTION|BTS_ID|BTS_NAME|BTS_TYPE|SITE_ID|SITE_NAME|SITE_TYPE"
			+ "|TERRITORY_ID|UPDATED_DATE|LATITUDE|LONGITUDE";

	/**
	 * Runs before every test, so each test sees fresh attributes and no rows left from an earlier
	 * run.
	 */
	@Before
	public void seed() throws Exception {
		// SERVICE_BATCH_SIZE 2 splits the four cells that survive the checks into the two batches
		// asserted later; LAC_ID and CELL_ID carry the pattern [0-9]+, which the LAC "abc" fails.
		seedInterface(IID, 1040L, false, "PUBLISHER_INTERFACE", "1041", "CSV_DELIMETER", "\\|", "FILE_HEADER", HEADER,
				"FIELD_VALIDATION_CONF", "DATE_ACTIVE;O,LAC_ID;M;R;[0-9]+,CELL_ID;M;R;[0-9]+,DESCRIPTION;O,BTS_ID;M,BTS_NAME;M,"
						+ "BTS_TYPE;M,SITE_ID;M,SITE_NAME;M,SITE_TYPE;M,TERRITORY_ID;M,UPDATED_DATE;O,LATITUDE;O,LONGITUDE;O",
				"VALIDATION_CONF_DELIMITER", ",", "SERVICE_BATCH_SIZE", "2", "CONTROL_FILE_FORMAT", "ctl", "REMOTE_FILE", "LACCI",
				"REJECTION_FILE_HEADERS", HEADER + "|ERROR_CODE|ERROR_MESSAGE");
		// The publisher interface 1041 points its master-creation and cell URLs at the local HTTP
		// target whose recorded bodies targetBodies reads.
		seedInterface(1041L, 1041L, true, "Remote ws Master Create Url", "http://127.0.0.1:8089/lacci/master",
				"REMOTE_WS_URL", "http://127.0.0.1:8089/lacci/cell");
		// row() asserts exactly one match, so rows from a previous run with these file ids must be
		// gone first.
		update("delete from interface.lacci_data where file_id in ('12001', '12002', '12003')");
		// Removing before inserting keeps exactly one Jakarta document; its ref_code MC01 is what
		// a cell request must carry as territory_ref_code.
		mongo("snoc").getCollection("transitionValueCollection").remove(new BasicDBObject("description", "Jakarta"));
		mongo("snoc").getCollection("transitionValueCollection").insert(
				new BasicDBObject("description", "Jakarta").append("transitionTypeId", "89").append("ref_code", "MC01"));
	}

	/**
	 * Builds one newline-terminated data line with fixed BTS type BT1, site type ST1 and territory
	 * Jakarta; tests change those with replace() to trigger the territory and site-type failures.
	 */
	static String line(String lac, String cell, String desc, String bts, String btsName, String site) {
		return "2026-12-01 10:00:00|" + lac + "|" + cell + "|" + desc + "|" + bts + "|" + btsName + "|BT1|" + site + "|Site "
				+ site + "|ST1|Jakarta|2026-12-01 11:00:00|1.5|2.5\n";
	}

	/**
	 * Returns the single lacci_data row for file, LAC, cell and status, failing with "lac~cell
	 * status s" when there are none or several; all four values are bound as strings.
	 */
	static Map<String, Object> row(long fileId, String lac, String cell, String status) throws Exception {
		List<Map<String, Object>> rows = query("select * from interface.lacci_data where file_id = ? and lac_id = ? and cell_id = ?"
				+ " and status = ?", String.valueOf(fileId), lac, cell, status);
		assertEquals(lac + "~" + cell + " status " + status, 1, rows.size());
		return rows.get(0);
	}

	/**
	 * The job: rows checked (a bad LAC, an unknown micro cluster), de-duplicated, BTS/site masters created (one BTS and
	 * one site type refused), cells published in batches of 2: the first batch fails at the target (HTTP 500), in the
	 * second one cell is refused.
	 */
	@Test
	public void lacciDataMerger() throws Exception {
		// The returned root ends in a slash, since the paths below append in/, ctl/ and bkp/ to it
		// directly.
		String root = folders("kpi-test/lacci");
		seedFile(12001L, IID, "LACCI_20261201.csv", root, IntegrationConstants.FILE_INQUEUE_STATUS, 0, 0, 0);
		// Nine data lines after the header: 100~2 succeeds; the two 100~1 lines give one duplicate
		// (221) and one sent cell; abc~3 fails the pattern and 100~4 has territory Nowhere (both
		// 217); 102~1 has a refused BTS name and 103~1 a refused site type, so neither is sent.
		// That leaves 100~1, 099~1, 100~2 and 101~1 for two batches of two.
		write(root + "in/LACCI_20261201.csv", HEADER + "\n" + line("100", "2", "Cell B", "B1", "BTS One", "S1")
				+ line("100", "1", "Cell A", "B1", "BTS One", "S1") + line("100", "1", "Cell A again", "B1", "BTS One", "S1")
				+ line("099", "1", "FAIL500", "B1", "BTS One", "S1") + line("abc", "3", "Bad LAC", "B1", "BTS One", "S1")
				+ line("100", "4", "Cell D", "B1", "BTS One", "S1").replace("Jakarta", "Nowhere")
				+ line("101", "1", "REFUSE", "B1", "BTS One", "S1") + line("102", "1", "Cell E", "B2", "BTS REFUSE", "S2")
				+ line("103", "1", "Cell F", "B1", "BTS One", "S3").replace("|ST1|", "|STREFUSE|"));
		write(root + "ctl/LACCI_20261201.ctl", "ctl");
		// Taken before the run so that targetBodies(seq) yields only the requests this job made.
		long seq = targetSeq();

		lookup("LacciDataMerger", CSVMerger.class).processRequest(IID, 12001L);

		// The data file moves from in/ to bkp/ and the control file to ctlbkp/, with no .cp copy
		// left behind.
		assertTrue(new File(root + "bkp/LACCI_20261201.csv").exists());
		assertTrue(new File(root + "ctlbkp/LACCI_20261201.ctl").exists());
		assertFalse(new File(root + "in/LACCI_20261201.csv").exists());
		assertFalse(new File(root + "bkp/LACCI_20261201.csv.cp").exists());
		// The only success among the nine lines; the snoc_ columns hold the BTS and site values
		// taken from the line.
		Map<String, Object> done = row(12001L, "100", "2", "5");
		assertEquals("B1", done.get("snoc_bts_id"));
		assertEquals("BT1", done.get("snoc_bts_type"));
		assertEquals("S1", done.get("snoc_site_id"));
		// duplicate 100~1: one row refused as duplicate, the other failed with its batch (HTTP 500 -> 212)
		assertEquals("[{error_code=212}, {error_code=221}]", query("select error_code from interface.lacci_data where file_id"
				+ " = '12001' and lac_id = '100' and cell_id = '1' and status = '1302' order by error_code").toString());
		// 099~1 carries FAIL500, so its whole batch, shared with one 100~1 row, gets 212, which is
		// where the 212 for 100~1 above comes from.
		assertEquals("212", row(12001L, "099", "1", "1302").get("error_code"));
		assertEquals("217", row(12001L, "abc", "3", "1302").get("error_code"));
		assertEquals("217", row(12001L, "100", "4", "1302").get("error_code"));
		// 101~1 is refused in the second batch by its REFUSE description, while its batch partner
		// 100~2 succeeds.
		assertEquals("213", row(12001L, "101", "1", "1302").get("error_code"));
		assertEquals("213", row(12001L, "102", "1", "1302").get("error_code"));
		assertEquals("Service Error : refused (REFUSE marker)", row(12001L, "103", "1", "1302").get("error_message"));
		Map<String, Object> file = query("select * from interface.tr_interface_file_summary where file_id_n = 12001").get(0);
		// 9 = 1 success + 8 errors; the header line is not counted.
		assertEquals(9L, file.get("total_count_n"));
		assertEquals(1L, file.get("success_count_n"));
		assertEquals(8L, file.get("error_count_n"));
		assertEquals(IntegrationConstants.FILE_PROCESSED, file.get("status_n"));
		// one summary per cell batch: the failed batch ERROR (with its failure row), the next one COMPLETED
		List<Map<String, Object>> summaries = query("select trans_id_n, status_n from interface.tr_interface_summary"
				+ " where ref_data3_n = 12001 order by trans_id_n");
		// Four cells in batches of 2 give two summaries; the master request gets none of its own.
		assertEquals(2, summaries.size());
		assertEquals(IntegrationConstants.ERROR_STATUS, summaries.get(0).get("status_n"));
		assertEquals(IntegrationConstants.COMPLETED_STATUS, summaries.get(1).get("status_n"));
		// the target got the masters, then the two cell batches
		List<Object> requests = targetBodies(seq);
		// Masters first, then the failed batch, then the completed one, so index 2 is the second
		// cell batch and carries the Mongo ref_code.
		assertEquals(3, requests.size());
		assertTrue(requests.get(0).toString().contains("master_dtls"));
		assertTrue(requests.get(2).toString().contains("\"territory_ref_code\" : \"MC01\""));
	}

	/** The target answers the master creation with HTTP 500: every checked row is in error, no cell is sent. */
	@Test
	public void lacciDataMergerTargetDown() throws Exception {
		String root = folders("kpi-test/lacci-down");
		seedFile(12003L, IID, "LACCI_20261203.csv", root, IntegrationConstants.FILE_INQUEUE_STATUS, 0, 0, 0);
		// The file has no header line, yet both lines end up as rows; the BTS name FAIL500 makes
		// the master-creation call fail.
		write(root + "in/LACCI_20261203.csv", line("200", "1", "Cell", "B9", "FAIL500", "S9") + line("200", "2", "Cell", "B9",
				"FAIL500", "S9"));
		write(root + "ctl/LACCI_20261203.ctl", "ctl");
		long seq = targetSeq();

		lookup("LacciDataMerger", CSVMerger.class).processRequest(IID, 12003L);

		assertEquals("212", row(12003L, "200", "1", "1302").get("error_code"));
		assertEquals("212", row(12003L, "200", "2", "1302").get("error_code"));
		// Only the master request reaches the target; no cell batch follows the failed master
		// creation.
		assertEquals(1, targetBodies(seq).size());
		assertEquals(2L, query("select error_count_n from interface.tr_interface_file_summary where file_id_n = 12003").get(0)
				.get("error_count_n"));
	}

	/** The rejection job: rejection and control files (kept gzipped), partial-reject status, notification request. */
	@Test
	public void ndbRejectionFilePreparation() throws Exception {
		String root = folders("kpi-test/lacci-rej");
		// Seeded as already processed; the job below is called without a file id and still handles
		// this file.
		seedFile(12002L, IID, "LACCI_20261202.csv", root, IntegrationConstants.FILE_PROCESSED, 2, 1, 1);
		// One success row (status 5) and one duplicate reject (1302, 221) for the same file, which
		// yields the partial-reject status.
		update("insert into interface.lacci_data (lac_id, cell_id, file_id, status, error_code, error_message) values"
				+ " ('300', '1', '12002', '5', '100', 'Success'), ('300', '2', '12002', '1302', '221', 'Duplicate Record : 300 ~ 2')");
		// Clearing the interface's notification rows leaves only the one inserted next, so the
		// queued message must come from it.
		update("delete from interface.ms_interface_notification where interface_id_n = ?", IID);
		update("insert into interface.ms_interface_notification (notification_id_n, interface_id_n, scenario_v, subject_v,"
				+ " template_name_v, to_address_v, media_v, status_n) values (12002, ?, 'FILE_REJECTION_PARTIAL_1', 'LACCI',"
				+ " 'fileRejection', 'ops@localhost', 'EMAIL', 1)", IID);

		lookup("NDBRejectionFilePreparation", RejectionFilePreparation.class).processRequest(IID, null);

		Map<String, Object> file = query("select * from interface.tr_interface_file_summary where file_id_n = 12002").get(0);
		assertEquals(IntegrationConstants.FILE_PARTIAL_REJECT_STATUS, file.get("status_n"));
		// Both the rejection file and the control file end up gzipped, under rejbkp/ and
		// rejctlbkp/.
		String rejected = gunzip(root + "rejbkp/LACCI_20261202.csv.gz");
		assertTrue(rejected.startsWith(HEADER + "|ERROR_CODE|ERROR_MESSAGE\n"));
		assertTrue(rejected.contains("|300|2|") && rejected.contains("|221|Duplicate Record : 300 ~ 2"));
		// Success rows are left out of the rejection file, and the checks below show the job also
		// deletes them from lacci_data while the rejected row stays.
		assertFalse(rejected.contains("|300|1|"));
		assertTrue(gunzip(root + "rejctlbkp/LACCI_20261202.ctl.gz").contains("|2|")); // lines: header + 1
		assertEquals(1, query("select 1 from interface.tr_interface_file_summary_details where file_id_n = 12002 and file_type_v = 'R'")
				.size());
		assertEquals(0, query("select 1 from interface.lacci_data where file_id = '12002' and status = '5'").size());
		assertEquals(1, query("select 1 from interface.lacci_data where file_id = '12002' and status = '1302'").size());
		String message = notification(""); // the next one
		assertNotNull(message);
		// The queued request's source is "Interface_" plus the scenario of the inserted
		// notification row.
		assertTrue(message.contains("Interface_FILE_REJECTION_PARTIAL_1"));
		assertTrue(message.contains("ops@localhost"));
	}
}

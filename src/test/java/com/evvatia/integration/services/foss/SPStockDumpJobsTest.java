/*
 * Runs the stock dump merger, the pending-stock reprocess job and the rejection file job on
 * starter-pack stock files. The tests check the orders sent per SO with their order type, the
 * publisher summaries, the rows left in sp_stock_dump, the file counts and status, file moves, and
 * the rejection and control files. @Before resets configuration, master data and the target cursor
 * for each test. Ledger serials seeded per test decide whether a serial may move from its source
 * or already exists.
 */
package com.evvatia.integration.services.foss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evvatia.integration.services.interfaces.merger.CSVMerger;
import com.evvatia.integration.services.interfaces.rejection.RejectionFilePreparation;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/** SPStockDumpMerger, ReProcessPendingSPStockDump and FOSSRejectionFilePreparation on starter-pack stock dumps. */
public class SPStockDumpJobsTest extends FossTestSupport {

	@Before
	public void seed() throws Exception {
		seedInterfaces();
		seedMongo();
	}

	/**
	 * Builds a 12-column line in STOCK_HEADER order. dest and source select the kind of order (DWH
	 * or a dealer code), and branch is a free column that the rules test sets to REFUSE.
	 */
	private static String line(String iccid, String so, String dest, String branch, String source) {
		return iccid + "|62811|51011|DO/2026/" + so + "|" + dest + "|" + branch
				+ "|SIMPATI|20271231|20261201|" + SKU + "|SP 10K|" + source + "\n";
	}

	private static Map<String, Object> file(long fileId) throws Exception {
		return query("select total_count_n, success_count_n, error_count_n, status_n from interface.tr_interface_file_summary"
				+ " where file_id_n = ?", fileId).get(0);
	}

	/**
	 * file_id is stored as text, hence String.valueOf. The order by so_id, iccid makes index-based
	 * checks such as rows.get(2) stable.
	 */
	private static List<Map<String, Object>> rows(long fileId) throws Exception {
		return query("select so_id, iccid, status, error_code, error_message from interface.sp_stock_dump where file_id = ?"
				+ " order by so_id, iccid", String.valueOf(fileId));
	}

	/** Stock entry, sell-in and sales return orders of one file, a rejected line; then the rejection file of the file. */
	@Test
	public void stockDumpOrdersPerSoThenRejectionFile() throws Exception {
		// Serial 21 sits at DEALER1 and 31 at DEALER2, the sources of the SI and SR lines. The SE
		// serials 11 and 12 come from DWH and are not in the ledger.
		ledger("8962100000000000021", DEALER1);
		ledger("8962100000000000031", DEALER2);
		// Notification row for scenario FILE_REJECTION_PARTIAL_1 on interface 107, used after the
		// rejection step.
		update("insert into interface.ms_interface_notification (notification_id_n, interface_id_n, scenario_v, subject_v,"
				+ " template_name_v, to_address_v, media_v, language_v, status_n) values (91071, 107, 'FILE_REJECTION_PARTIAL_1',"
				+ " 'Stock dump rejected', 'fileRejection', 'ops@example.com', 'EMAIL', 'en', 1)");
		// Five lines: SE91071 with two serials, SI91071 from FD9102 to FD9103, SR91071 from FD9103
		// to DWH, and BD91071 whose ICCID X12 fails the 19 to 20 digit regex.
		String root = seedFile("stock", 91071L, STOCK, "spstock_1.txt", STOCK_HEADER + "\n"
				+ line("8962100000000000011", "SE91071", "FD9102", "BR1", "DWH") + line("8962100000000000012", "SE91071", "FD9102", "BR1", "DWH")
				+ line("8962100000000000021", "SI91071", "FD9103", "BR1", "FD9102") + line("8962100000000000031", "SR91071", "DWH", "BR1", "FD9103")
				+ line("X12", "BD91071", "FD9102", "BR1", "DWH"));
		lookup("SPStockDumpMerger", CSVMerger.class).processRequest(STOCK, 91071L);

		// Each SO paired with its expected ord_type: SE is 1, SI is 2 and SR is 3.
		String[][] orders = { { "SE91071", "1" }, { "SI91071", "2" }, { "SR91071", "3" } };
		for (String[] order : orders) {
			List<String> bodies = targetBodies("\"ord_trans_ref\" : \"" + order[0] + "\"");
			assertEquals(order[0], 1, bodies.size());
			assertTrue(bodies.get(0).contains("\"ord_type\" : " + order[1]));
			// The publisher summary stores the order type as text in ref_data5_v and must also
			// have ref_data4_n set.
			List<Map<String, Object>> summary = query("select status_n, ref_data4_n, ref_data5_v from interface.tr_interface_summary"
					+ " where interface_id_n = ? and ref_data1_v = ?", PUBLISHER_ID, order[0]);
			assertEquals(3L, ((Number) summary.get(0).get("status_n")).longValue());
			assertEquals(order[1], summary.get(0).get("ref_data5_v"));
			assertTrue(summary.get(0).get("ref_data4_n") != null);
		}
		// The body that holds serial 12 also holds 11, so both SE lines went into one order.
		assertTrue(targetBodies("8962100000000000012").get(0).contains("8962100000000000011"));
		assertEquals(1, mongo("interface").getCollection("interface_prd_sl").count(new com.mongodb.BasicDBObject("ord_trans_ref", "SE91071")));
		// Rows of ordered SOs are removed. Only BD91071 stays, with status 1302 and error 217.
		List<Map<String, Object>> left = rows(91071L);
		assertEquals(1, left.size());
		assertEquals("1302", left.get(0).get("status"));
		assertEquals("217", left.get(0).get("error_code"));
		Map<String, Object> file = file(91071L);
		// Expected 5|4|1|13: four lines ordered, one rejected.
		assertEquals("5|4|1|13", file.get("total_count_n") + "|" + file.get("success_count_n") + "|" + file.get("error_count_n")
				+ "|" + file.get("status_n"));
		// After merging, the data file has moved from in/ to bkp/.
		assertTrue(new File(root + "bkp/spstock_1.txt").exists());
		assertFalse(new File(root + "in/spstock_1.txt").exists());

		// Called with null before the rejection step. The call after it must return exactly one
		// notification.
		notifications(null);
		// The second argument is 1L, not a file id. The assertions show the job finds file 91071
		// by itself.
		lookup("FOSSRejectionFilePreparation", RejectionFilePreparation.class).processRequest(STOCK, 1L);
		// Status goes from 13 to 15 for a file that is only partly rejected. The rules test
		// expects 16 when every line fails.
		assertEquals(15L, ((Number) file(91071L).get("status_n")).longValue());
		String rejected = read(root + "rej/spstock_1.txt");
		assertTrue(rejected, rejected.startsWith(STOCK_HEADER + "|ERROR_CODE|ERROR_MESSAGE"));
		// The rejected line repeats the original columns and then appends the error code 217.
		assertTrue(rejected, rejected.contains("X12|62811|51011|DO/2026/BD91071|FD9102|BR1|SIMPATI|20271231|20261201|" + SKU
				+ "|SP 10K|DWH|217|"));
		// Header plus the one rejected line makes two lines, which matches the "|2|" expected in
		// the rejection control file.
		assertEquals(2, rejected.trim().split("\n").length);
		assertTrue(read(root + "rejctl/spstock_1.ctl").contains("|2|"));
		// The rejection is also recorded as a details row of type 'R' that reuses the original
		// control file name.
		assertEquals(1, query("select 1 from interface.tr_interface_file_summary_details where file_id_n = 91071 and file_type_v = 'R'"
				+ " and ctrl_file_name_v = 'spstock_1.ctl'").size());
		List<String> notes = notifications(null);
		assertEquals(1, notes.size());
		assertTrue(notes.get(0), notes.get(0).contains("Interface_FILE_REJECTION_PARTIAL_1") && notes.get(0).contains("spstock_1.txt"));
	}

	/** Duplicate line, serial already in stock, refusal from the target: every SO of the file rejected, file rejected. */
	@Test
	public void stockDumpRules() throws Exception {
		// Serial 51 is already in stock at DWH, so the IS91072 line that brings it in from DWH
		// must fail with 213.
		ledger("8962100000000000051", DWH_ORG);
		// DU91072 repeats serial 41, IS91072 brings the existing serial, and RF91072 uses branch
		// REFUSE.
		String root = seedFile("rules", 91072L, STOCK, "spstock_2.txt", STOCK_HEADER + "\n"
				+ line("8962100000000000041", "DU91072", "FD9103", "BR1", "FD9102") + line("8962100000000000041", "DU91072", "FD9103", "BR1", "FD9102")
				+ line("8962100000000000051", "IS91072", "FD9102", "BR1", "DWH") + line("8962100000000000061", "RF91072", "FD9102", "REFUSE", "DWH"));
		lookup("SPStockDumpMerger", CSVMerger.class).processRequest(STOCK, 91072L);

		List<Map<String, Object>> rows = rows(91072L);
		// All four rows remain at 1302: a failing line rejects its whole SO, including both DU
		// lines.
		assertEquals(4, rows.size());
		for (Map<String, Object> row : rows) {
			assertEquals("1302", row.get("status"));
		}
		String codes = "";
		for (Map<String, Object> row : rows) {
			codes += row.get("so_id") + ":" + row.get("error_code") + " ";
		}
		assertTrue(codes, codes.contains("DU91072:221") && codes.contains("IS91072:213") && codes.contains("RF91072:101"));
		// With rows ordered DU, DU, IS, RF, index 2 is the IS91072 row.
		assertTrue(String.valueOf(rows.get(2).get("error_message")).contains("Serial Number already exists : 8962100000000000051"));
		// RF91072 reached the target and came back refused (101), so its publisher summary is 1302
		// and not 3.
		assertEquals(1302L, ((Number) query("select status_n from interface.tr_interface_summary where interface_id_n = ? and ref_data1_v = 'RF91072'",
				PUBLISHER_ID).get(0).get("status_n")).longValue());
		// DU and IS failed before sending, so no body names either.
		assertEquals(0, targetBodies("IS91072").size() + targetBodies("DU91072").size());
		Map<String, Object> file = file(91072L);
		assertEquals("4|0|4", file.get("total_count_n") + "|" + file.get("success_count_n") + "|" + file.get("error_count_n"));

		lookup("FOSSRejectionFilePreparation", RejectionFilePreparation.class).processRequest(STOCK, 1L);
		assertEquals(16L, ((Number) file(91072L).get("status_n")).longValue());
		// Header plus all four rejected rows gives five lines.
		assertEquals(5, read(root + "rej/spstock_2.txt").trim().split("\n").length);
	}

	/** SO rows left in PROCESSED state are ordered again; the file's counts move from error to success. */
	@Test
	public void reProcessPendingStockDump() throws Exception {
		// A header-only file. The job works from the two rows inserted below.
		seedFile("reprocess", 91073L, STOCK, "spstock_3.txt", STOCK_HEADER + "\n");
		update("update interface.tr_interface_file_summary set total_count_n = 2, success_count_n = 0, error_count_n = 2, status_n = 13"
				+ " where file_id_n = 91073");
		// Two serials under one SO RP91073 in status 1301, moving from DWH to FD9102.
		for (String iccid : new String[] { "8962100000000000071", "8962100000000000072" }) {
			update("insert into interface.sp_stock_dump (iccid, msisdn, imsi, do_id, so_id, destination_dealer_id, branch_code, brand,"
					+ " product_expired_date, stock_transfer_date, program_code, program_name, source_dealer_id, file_id, status)"
					+ " values (?, '6281', '5101', 'DO/RP91073', 'RP91073', 'FD9102', 'BR1', 'SIMPATI', '20271231', '20261201', ?, 'SP',"
					+ " 'DWH', '91073', '1301')", iccid, SKU);
		}
		lookup("ReProcessPendingSPStockDump", CSVMerger.class).processRequest(STOCK, 91073L);

		// Both serials must go into a single RP91073 order.
		List<String> bodies = targetBodies("\"ord_trans_ref\" : \"RP91073\"");
		assertEquals(1, bodies.size());
		assertTrue(bodies.get(0).contains("8962100000000000071") && bodies.get(0).contains("8962100000000000072"));
		// Ordered rows are deleted from sp_stock_dump, so none remain for the file.
		assertEquals(0, rows(91073L).size());
		assertEquals(3L, ((Number) query("select status_n from interface.tr_interface_summary where interface_id_n = ? and ref_data1_v = 'RP91073'",
				PUBLISHER_ID).get(0).get("status_n")).longValue());
		Map<String, Object> file = file(91073L);
		// Counts move from 2|0|2 to 2|2|0, and status 13 is kept.
		assertEquals("2|2|0|13", file.get("total_count_n") + "|" + file.get("success_count_n") + "|" + file.get("error_count_n")
				+ "|" + file.get("status_n"));
	}
}

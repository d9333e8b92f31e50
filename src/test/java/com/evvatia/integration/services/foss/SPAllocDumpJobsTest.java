/*
 * Runs the allocation dump merger and the pending-allocation reprocess job against seeded files
 * and rows. Each test checks what reached the target, the publisher summary status per
 * SO~allocation reference, the rows left in sp_alloc_dump and the file counts. @Before calls
 * seedInterfaces then seedMongo, so the target cursor and master data are reset for each test. The
 * first test processes two files in order, because the payment date update of the second relies on
 * the waiting order left by the first.
 */
package com.evvatia.integration.services.foss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvatia.integration.services.interfaces.merger.CSVMerger;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/** SPAllocDumpMerger (orders per SO and allocation, payment date update) and ReProcessPendingSPAllocDump. */
public class SPAllocDumpJobsTest extends FossTestSupport {

	@Before
	public void seed() throws Exception {
		seedInterfaces();
		seedMongo();
	}

	/**
	 * Builds a 15-column line in ALLOC_HEADER order for dealer FD9102. An empty paymentDate leaves
	 * the last field empty, and the newline lets lines be concatenated.
	 */
	private static String line(String iccid, String so, String alloc, String paymentDate) {
		return iccid + "|62811|51011|DO/2025/" + so + "|FD9102|BR1|SIMPATI|20271231|01-Dec-25|" + alloc + "|" + SKU
				+ "|SP 10K|SALE|05-Dec-25|" + paymentDate + "\n";
	}

	/**
	 * Takes the first row and throws if the file summary is missing.
	 */
	private static Map<String, Object> file(long fileId) throws Exception {
		return query("select total_count_n, success_count_n, error_count_n, status_n from interface.tr_interface_file_summary"
				+ " where file_id_n = ?", fileId).get(0);
	}

	/**
	 * Reads the first publisher summary whose ref_data1_v equals the SO~allocation reference.
	 */
	private static long summaryStatus(String ref) throws Exception {
		return ((Number) query("select status_n from interface.tr_interface_summary where interface_id_n = ? and ref_data1_v = ?",
				PUBLISHER_ID, ref).get(0).get("status_n")).longValue();
	}

	/**
	 * One order per SO~allocation; an allocation without payment date waits (INTERMEDIATE) and a later file's payment
	 * date is sent as a payment date update; a short line is rejected, so is an allocation of an unknown dealer (without
	 * payment date: the next allocation, with one, does not wait).
	 */
	@Test
	public void allocDumpOrdersAndPaymentDateUpdate() throws Exception {
		// .replace binds to the first line() only, so just AS91060 gets the unseeded dealer
		// FD9999. AS91061 has two lines for one order, AS91062 has no payment date, and AS91063
		// has only five columns. That gives 5 lines, 3 succeeding and 2 rejected.
		seedFile("alloc", 91061L, ALLOC, "spalloc_1.txt", ALLOC_HEADER + "\n" + line("8962100000000000080", "AS91060", "AL0", "")
				.replace("FD9102", "FD9999") + line("8962100000000000081", "AS91061", "AL1", "06-Dec-25")
				+ line("8962100000000000082", "AS91061", "AL1", "06-Dec-25") + line("8962100000000000083", "AS91062", "AL2", "")
				+ "8962100000000000089|62811|51011|DO/2025/AS91063|FD9102\n");
		lookup("SPAllocDumpMerger", CSVMerger.class).processRequest(ALLOC, 91061L);

		// The two AS91061~AL1 lines must yield one body, which must hold serial 82 and the payment
		// date reformatted to yyyy-MM-dd HH:mm:ss.
		List<String> bodies = targetBodies("\"ord_trans_ref\" : \"AS91061~AL1\"");
		assertEquals(1, bodies.size());
		assertTrue(bodies.get(0), bodies.get(0).contains("\"payment_date\" : \"2025-12-06 00:00:00\"")
				&& bodies.get(0).contains("8962100000000000082") && bodies.get(0).contains("\"ord_type\" : 1"));
		assertEquals(1, targetBodies("\"ord_trans_ref\" : \"AS91062~AL2\"").size());
		// AS91062~AL2 has no payment date and is expected at summary status 4, against 3 for the
		// order that has one.
		assertEquals(3L, summaryStatus("AS91061~AL1"));
		assertEquals(4L, summaryStatus("AS91062~AL2"));
		// Only rejected rows stay in sp_alloc_dump. Ordered by so_id, the unknown-dealer line
		// AS91060 carries 232 and the short line AS91063 carries 223.
		assertEquals("[{so_id=AS91060, status=1302, error_code=232}, {so_id=AS91063, status=1302, error_code=223}]", query("select so_id,"
				+ " status, error_code from interface.sp_alloc_dump where file_id = '91061' order by so_id").toString());
		Map<String, Object> file = file(91061L);
		assertEquals("5|3|2|13", file.get("total_count_n") + "|" + file.get("success_count_n") + "|" + file.get("error_count_n")
				+ "|" + file.get("status_n"));

		// The second file repeats AS91062~AL2, now with a payment date. Because its order already
		// waits, the target must get a body keyed by trans_ref_id instead of a new ord_trans_ref
		// order.
		seedFile("alloc2", 91062L, ALLOC, "spalloc_2.txt", ALLOC_HEADER + "\n" + line("8962100000000000083", "AS91062", "AL2", "07-Dec-25"));
		lookup("SPAllocDumpMerger", CSVMerger.class).processRequest(ALLOC, 91062L);
		bodies = targetBodies("\"trans_ref_id\" : \"AS91062~AL2\"");
		assertEquals(1, bodies.size());
		assertTrue(bodies.get(0), bodies.get(0).contains("\"payment_date\" : \"2025-12-07 00:00:00\""));
		// The waiting summary moves from 4 to 5 once the payment date update is sent.
		assertEquals(5L, summaryStatus("AS91062~AL2"));
		assertEquals("5", query("select status from interface.sp_alloc_dump where file_id = '91062'").get(0).get("status"));
		file = file(91062L);
		// The status of the second file is not asserted, only its 1|1|0 counts.
		assertEquals("1|1|0", file.get("total_count_n") + "|" + file.get("success_count_n") + "|" + file.get("error_count_n"));
	}

	/**
	 * Allocation rows left in PROCESSED state are ordered again; the file's counts move from error to success. An
	 * allocation of an unknown dealer without payment date is rejected, and the next one, with a payment date, does not wait.
	 */
	@Test
	public void reProcessPendingAllocDump() throws Exception {
		// A header-only file with control "x|1". The job is fed by the dump rows inserted below,
		// not by file lines.
		seedFile("allocreprocess", 91063L, ALLOC, "spalloc_3.txt", ALLOC_HEADER + "\n");
		// Simulates an earlier pass that counted both rows as errors, so the job is expected to
		// move one of them to success.
		update("update interface.tr_interface_file_summary set total_count_n = 2, success_count_n = 0, error_count_n = 2, status_n = 13"
				+ " where file_id_n = 91063");
		// Two rows in status 1301. RA91063 has dealer FD9102 and a payment date, and RA91062 has
		// the unseeded dealer FD9999 and a null payment date. SKU is bound twice as program_code.
		update("insert into interface.sp_alloc_dump (iccid, msisdn, imsi, do_id, so_id, dealer_id, branch_code, brand,"
				+ " product_expired_date, so_creation_date, alloc_id, program_code, program_name, type, alloc_date, payment_date,"
				+ " file_id, status) values ('8962100000000000091', '6281', '5101', 'DO/RA91063', 'RA91063', 'FD9102', 'BR1', 'SIMPATI',"
				+ " '20271231', '01-Dec-25', 'AL9', ?, 'SP', 'SALE', '05-Dec-25', '06-Dec-25', '91063', '1301'), ('8962100000000000090', '6281',"
				+ " '5101', 'DO/RA91062', 'RA91062', 'FD9999', 'BR1', 'SIMPATI', '20271231', '01-Dec-25', 'AL8', ?, 'SP', 'SALE', '05-Dec-25',"
				+ " null, '91063', '1301')", SKU, SKU);
		lookup("ReProcessPendingSPAllocDump", CSVMerger.class).processRequest(ALLOC, 91063L);

		// RA91063~AL9 is ordered once and reaches status 3 without waiting.
		assertEquals(1, targetBodies("\"ord_trans_ref\" : \"RA91063~AL9\"").size());
		assertEquals(3L, summaryStatus("RA91063~AL9"));
		// Only RA91062 remains, rejected with 232, the same code as the unknown dealer in the
		// merger test.
		assertEquals("[{so_id=RA91062, status=1302, error_code=232}]", query("select so_id, status, error_code from interface.sp_alloc_dump"
				+ " where file_id = '91063'").toString());
		Map<String, Object> file = file(91063L);
		// From 2|0|2 to 2|1|1: one error moved to success, and the rejected row stays an error.
		assertEquals("2|1|1", file.get("total_count_n") + "|" + file.get("success_count_n") + "|" + file.get("error_count_n"));
	}
}

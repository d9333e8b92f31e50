/*
 * Runs each voucher job bean through the container and checks its effects. The seed wipes and
 * rebuilds the rows of interfaces 105, 108, 109 and 110 and of the sending interface. Each file
 * interface gets a header, a '#'-separated field validation configuration and SEND as its
 * publisher. The seed also rebuilds the Mongo product, the serial ledger and the organization
 * nodes. Each test writes a file with seedFile, calls processRequest(interfaceId, fileId) on the
 * named CSVMerger, then compares three things: the request bodies the target received, the SEND
 * summary rows found by ref_data1_v, and the per-line rows and file counters.
 */
package com.evvatia.integration.services.voucher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evvatia.integration.services.foss.FossTestSupport;
import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.evvatia.integration.services.interfaces.merger.CSVMerger;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * Voucher stock / allocation dumps, the re-process of pending allocations, stock-entry upload and serial expiry, each
 * run through the container on its own interface rows, files, Mongo master data and the target stand-in.
 */
public class VoucherJobsTest extends FossTestSupport {

	/**
	 * STOCK_V, ALLOC_V, ENTRY and EXPIRY must keep the values 109, 108, 110 and 105 written
	 * literally in the seed's SQL, or the cleanup misses their rows.
	 */
	static final long MOD = 9200L, SEND = 9209L, STOCK_V = 109L, ALLOC_V = 108L, ENTRY = 110L, EXPIRY = 105L, PRD = 9201L;
	/**
	 * Each header is the column list of its file; the line builders below must produce the same
	 * number of '|' columns (12, 15 and 13 for stock, allocation and stock entry).
	 */
	static final String VSKU = "VCH10K", STOCK_HDR = "SERIAL|DO_ID|DEALER|ARTWORK|BRANCH|BRAND|EXP|NOMINAL|TRANSFER|PROGRAM|NAME|SOURCE",
			ALLOC_HDR = "SERIAL|DO_ID|DEALER|ARTWORK|BRANCH|BRAND|EXP|NOMINAL|SO_DATE|ALLOC|PROGRAM|NAME|TYPE|ALLOC_DATE|PAYMENT_DATE",
			ENTRY_HDR = "FROM|TO|BILL|BILL_DATE|PRODUCT|QTY|START|END|EXPIRY|ICCID|MSISDN|IMSI|ADNL4", EXPIRY_HDR = "SERIAL|OLD|NEW|EXPIRY";

	@Before
	public void seed() throws Exception {
		// Called with null before each test, before any job runs, so later lookups count only
		// requests made by the current test.
		targetBodies(null);
		// The same subquery selects the file ids of all four file interfaces for every per-line
		// table; serial_expiry names its column file_id rather than file_id_n.
		String files = "(select file_id_n from interface.tr_interface_file_summary where interface_id_n in (105, 108, 109, 110))";
		for (String table : new String[] { "stock_dump_voucher", "alloc_dump_voucher", "stock_entry_upload" }) {
			update("delete from interface." + table + " where file_id_n in " + files);
		}
		update("delete from interface.serial_expiry where file_id in " + files);
		update("delete from interface.tr_interface_file_summary_details where file_id_n in " + files);
		// File summaries go after the tables that find rows through them, or those rows would no
		// longer be matched.
		update("delete from interface.tr_interface_file_summary where interface_id_n in (105, 108, 109, 110)");
		update("delete from interface.tr_interface_summary where interface_id_n = ?", SEND);
		update("delete from interface.ms_interface_attr where interface_id_n in (105, 108, 109, 110, ?)", SEND);
		update("delete from interface.ms_interface where interface_id_n in (105, 108, 109, 110, ?)", SEND);
		update("delete from interface.ms_module where module_id_n = ?", MOD);
		update("insert into interface.ms_module (module_id_n, name_v) values (?, 'Voucher')", MOD);
		update("insert into interface.ms_interface (interface_id_n, module_id_n, name_v, interface_type_n, trans_type_n, publisher_v)"
				+ " values (?, ?, 'VOUCHER_SEND', 2, 2, ?)", SEND, MOD, PUBLISHER);
		// SEND carries the order URL and the payment-date URL that the allocation jobs call.
		attrs(SEND, "REMOTE_WS_URL", "http://127.0.0.1:8089/voucher/order", "UPDATE_PAYMENT_DATE_URL", "http://127.0.0.1:8089/voucher/payment");
		// Per row: interface id, name, header, validation conf; an entry is name;M or name;O,
		// optionally ;R;regex, so X1 fails [0-9]{1,12} and a 4-column stock-entry line misses
		// mandatory columns.
		String[][] conf = {
				{ "109", "VO_STOCK_DUMP", STOCK_HDR, "SERIAL;M;R;[0-9]{1,12}#DO_ID;M#DEALER;M#ARTWORK;O#BRANCH;O#BRAND;O#EXP;M;R;[0-9]{8}"
						+ "#NOMINAL;M#TRANSFER;M;R;[0-9]{8}#PROGRAM;M#NAME;O#SOURCE;M" },
				{ "108", "VO_ALLOC_DUMP", ALLOC_HDR, "SERIAL;M;R;[0-9]{1,12}#DO_ID;M#DEALER;M#ARTWORK;O#BRANCH;O#BRAND;O#EXP;M;R;[0-9]{8}"
						+ "#NOMINAL;M#SO_DATE;M#ALLOC;M#PROGRAM;M#NAME;O#TYPE;O#ALLOC_DATE;M#PAYMENT_DATE;O" },
				{ "110", "STOCK_ENTRY_UPLOAD", ENTRY_HDR, "FROM;O#TO;M;R;[0-9]+#BILL;M#BILL_DATE;M#PRODUCT;M;R;[0-9]+#QTY;M;R;[0-9]+"
						+ "#START;O#END;O#EXPIRY;O#ICCID;O#MSISDN;O#IMSI;O#ADNL4;O" },
				{ "105", "SERIAL_EXPIRY", EXPIRY_HDR, "SERIAL;M|OLD;M|NEW;M|EXPIRY;M;R;[0-9]{8}" } };
		for (String[] c : conf) {
			long id = Long.parseLong(c[0]);
			update("insert into interface.ms_interface (interface_id_n, module_id_n, name_v, interface_type_n, trans_type_n)"
					+ " values (?, ?, ?, 1, 1)", id, MOD, c[1]);
			// The delimiter attribute is the escaped regex "\\|"; PUBLISHER_INTERFACE points every
			// file interface at SEND, where their summaries are written.
			attrs(id, "ADDITIONAL_FIELDS_FILE", "false", "VALIDATION_CONF_DELIMITER", "#", "CSV_DELIMETER", "\\|", "FILE_HEADER", c[2],
					"FIELD_VALIDATION_CONF", c[3], "PUBLISHER_INTERFACE", String.valueOf(SEND));
		}
		seedMongo();
		DB product = mongo("product");
		product.getCollection("product_category").remove(new BasicDBObject("_id", 2L));
		product.getCollection("product_category").insert(new BasicDBObject("_id", 2L).append("description", "Voucher").append("status", 174L));
		product.getCollection("product_properties").remove(new BasicDBObject("prd_id", PRD));
		// Product PRD is the one the lines name by VSKU; its serial_length of 12 matches the
		// 12-digit serials used below.
		product.getCollection("product_properties").insert(new BasicDBObject("prd_id", PRD).append("skuCode", VSKU).append("prd_ctgr", 2L)
				.append("status", 174L).append("description", "Voucher 10K").append("uom", 1L).append("prd_sl_type", 1L).append("prd_sl", 1L)
				.append("serial_length", 12L).append("prd_prc_allc", 1000L).append("prd_prc_asgd", 1000L).append("prd_global", 1L)
				.append("isBundle", 0L).append("apply_tax", 0L));
		// Ledger ids are "PRD~serial", so the prefix regex clears serials an earlier run put in
		// stock.
		mongo("inventory").getCollection("nml_serial_ledger").remove(new BasicDBObject("_id", new BasicDBObject("$regex", "^" + PRD + "~")));
		DB snoc = mongo("snoc");
		for (long node : new long[] { 9211L, 9212L }) { // stock-entry nodes: 9212 is a child of 9211
			snoc.getCollection("organization").remove(new BasicDBObject("org_id", node));
			snoc.getCollection("organization").insert(new BasicDBObject("org_id", node).append("ref_code", "SE" + node).append("status", 174L));
			snoc.getCollection("node").remove(new BasicDBObject("node_id", node));
			// Only 9212 gets a parent (9211); 0 marks 9211 as having none, which makes 9211 to
			// 9212 the only accepted direction.
			snoc.getCollection("node").insert(new BasicDBObject("node_id", node).append("org_id", node).append("status", 174L)
					.append("parent_node_id", node == 9212L ? 9211L : 0L));
			snoc.getCollection("account").remove(new BasicDBObject("_id", node));
			snoc.getCollection("account").insert(new BasicDBObject("_id", node).append("node_id", node).append("org_id", node).append("status", 174L));
		}
	}

	/**
	 * Only serial, SO and branch vary; the branch value REFUSE is used to get an order refused by
	 * the target.
	 */
	private static String stock(String serial, String so, String branch) {
		return serial + "|DO/2026/" + so + "|FD9102|ART1|" + branch + "|VOUCHER|20301231|10000|20261201|" + VSKU + "|Voucher 10K|DWH\n";
	}

	/**
	 * An empty paymentDate yields an allocation left intermediate until a later file supplies the
	 * date.
	 */
	private static String alloc(String serial, String so, String dealer, String allocNo, String paymentDate) {
		return serial + "|DO/2026/" + so + "|" + dealer + "|ART1|BR1|VOUCHER|20301231|10000|01-Dec-26|" + allocNo + "|" + VSKU
				+ "|Voucher 10K|E|01-Dec-26|" + paymentDate + "\n";
	}

	private static Map<String, Object> file(long fileId) throws Exception {
		return query("select total_count_n, success_count_n, error_count_n, status_n from interface.tr_interface_file_summary"
				+ " where file_id_n = ?", fileId).get(0);
	}

	/**
	 * orgnl_request_data_b holds a large object, read with lo_get and decoded to text as ids.
	 */
	private static List<Map<String, Object>> summary(String ref) throws Exception {
		return query("select status_n, ref_data3_n, ref_data4_n, ref_data5_v, convert_from(lo_get(orgnl_request_data_b), 'UTF8') ids"
				+ " from interface.tr_interface_summary where interface_id_n = ? and ref_data1_v = ?", SEND, ref);
	}

	/**
	 * Ordered by SO and serial so the rows compare as one stable string.
	 */
	private static String rows(String table, long fileId) throws Exception {
		return query("select so_id, serial_number, status, error_code from interface." + table + " where file_id_n = ?"
				+ " order by so_id, serial_number", fileId).toString();
	}

	/** One stock-entry order per SO; rejected: serial already in stock, invalid line, duplicate serial, refused by the target; then a duplicate transaction. */
	@Test
	public void voucherStockDump() throws Exception {
		// Puts serial …009 in stock for the DWH organization, which makes VS2 the already-in-stock
		// rejection with code 212.
		mongo("inventory").getCollection("nml_serial_ledger").insert(new BasicDBObject("_id", PRD + "~100000000009")
				.append("prd_ptsl_no", "100000000009").append("prd_sl_status", 174L).append("org_id", DWH_ORG).append("supplr_ac_no", DWH_ORG));
		// Seven lines: two serials for VS1, VS2 in stock, VS3 non-numeric, VS4 the same serial
		// twice, VS5 with branch REFUSE.
		seedFile("vstock", 92001L, STOCK_V, "vstock_1.txt", STOCK_HDR + "\n" + stock("100000000001", "VS1", "BR1")
				+ stock("100000000002", "VS1", "BR1") + stock("100000000009", "VS2", "BR1") + stock("X1", "VS3", "BR1")
				+ stock("100000000005", "VS4", "BR1") + stock("100000000005", "VS4", "BR1") + stock("100000000006", "VS5", "REFUSE"));
		lookup("VoucherStockDumpMerger", CSVMerger.class).processRequest(STOCK_V, 92001L);

		List<String> bodies = targetBodies("\"ord_trans_ref\" : \"VS1\"");
		assertEquals(1, bodies.size());
		// The two consecutive VS1 serials become one order with a range from …001 to …002.
		assertTrue(bodies.get(0), bodies.get(0).contains("\"ord_type\" : 1") && bodies.get(0).contains("\"start\" : 100000000001")
				&& bodies.get(0).contains("\"end\" : 100000000002"));
		Map<String, Object> vs1 = summary("VS1").get(0);
		assertEquals(IntegrationConstants.PENDING_FOR_RES_UPDATE_STATUS, vs1.get("status_n"));
		assertNotNull(vs1.get("ref_data4_n"));
		assertEquals("1", vs1.get("ref_data5_v"));
		assertEquals(IntegrationConstants.ERROR_STATUS, summary("VS5").get(0).get("status_n"));
		// Rejected SOs produce neither a summary nor a request.
		assertTrue(summary("VS2").isEmpty() && targetBodies("VS2").isEmpty() && targetBodies("VS4").isEmpty());
		assertEquals("[{so_id=VS2, serial_number=100000000009, status=1302, error_code=212}, {so_id=VS3, serial_number=X1, status=1302, error_code=217},"
				+ " {so_id=VS4, serial_number=100000000005, status=1302, error_code=221}, {so_id=VS4, serial_number=100000000005, status=1302,"
				+ " error_code=221}, {so_id=VS5, serial_number=100000000006, status=1302, error_code=101}]", rows("stock_dump_voucher", 92001L));
		// 7 lines: 2 succeed (both VS1 lines) and 5 fail, both VS4 copies counted as errors.
		assertEquals("{total_count_n=7, success_count_n=2, error_count_n=5, status_n=13}", file(92001L).toString());

		// A second file repeating an ordered serial of VS1 is rejected with code 222 and sends no
		// second order.
		seedFile("vstock", 92002L, STOCK_V, "vstock_2.txt", STOCK_HDR + "\n" + stock("100000000001", "VS1", "BR1"));
		lookup("VoucherStockDumpMerger", CSVMerger.class).processRequest(STOCK_V, 92002L);
		assertEquals("[{so_id=VS1, serial_number=100000000001, status=1302, error_code=222}]", rows("stock_dump_voucher", 92002L));
		assertEquals(1, targetBodies("\"ord_trans_ref\" : \"VS1\"").size());
	}

	/** Orders per SO~ALLOC (without payment date: intermediate), an unknown dealer; then the payment date of the intermediate one and a duplicate. */
	@Test
	public void voucherAllocDump() throws Exception {
		// VA1 has no payment date, VA2 has one, VA3 names dealer FD9999, which the seed never
		// creates (code 232).
		seedFile("valloc", 92011L, ALLOC_V, "valloc_1.txt", ALLOC_HDR + "\n" + alloc("300000000001", "VA1", "FD9102", "AL1", "")
				+ alloc("300000000002", "VA2", "FD9102", "AL2", "01-Dec-26") + alloc("300000000003", "VA3", "FD9999", "AL3", ""));
		lookup("VoucherAllocDumpMerger", CSVMerger.class).processRequest(ALLOC_V, 92011L);
		assertEquals(IntegrationConstants.INTERMEDIATE_STATUS, summary("VA1~AL1").get(0).get("status_n"));
		assertEquals(IntegrationConstants.PENDING_FOR_RES_UPDATE_STATUS, summary("VA2~AL2").get(0).get("status_n"));
		// The file date 01-Dec-26 is sent as 2026-12-01 00:00:00.
		assertTrue(targetBodies("\"ord_trans_ref\" : \"VA2~AL2\"").get(0).contains("\"payment_date\" : \"2026-12-01 00:00:00\""));
		assertEquals("[{so_id=VA3, serial_number=300000000003, status=1302, error_code=232}]", rows("alloc_dump_voucher", 92011L));
		assertEquals("{total_count_n=3, success_count_n=2, error_count_n=1, status_n=13}", file(92011L).toString());

		// VA1 now brings its payment date and must be sent as a payment update keyed by
		// trans_ref_id; VA2, already ordered, is a duplicate.
		seedFile("valloc", 92012L, ALLOC_V, "valloc_2.txt", ALLOC_HDR + "\n" + alloc("300000000001", "VA1", "FD9102", "AL1", "01-Dec-26")
				+ alloc("300000000002", "VA2", "FD9102", "AL2", "01-Dec-26"));
		lookup("VoucherAllocDumpMerger", CSVMerger.class).processRequest(ALLOC_V, 92012L);
		List<String> payments = targetBodies("\"trans_ref_id\" : \"VA1~AL1\"");
		assertEquals(1, payments.size());
		assertTrue(payments.get(0).contains("\"payment_date\" : \"2026-12-01 00:00:00\""));
		Map<String, Object> va1 = summary("VA1~AL1").get(0);
		assertEquals(IntegrationConstants.COMPLETED_STATUS, va1.get("status_n"));
		// The summary's ref_data3_n moves to the file that completed it, 92012.
		assertEquals(92012L, va1.get("ref_data3_n"));
		assertEquals("[{so_id=VA1, serial_number=300000000001, status=5, error_code=100}, {so_id=VA2, serial_number=300000000002, status=1302,"
				+ " error_code=222}]", rows("alloc_dump_voucher", 92012L));
		assertEquals("{total_count_n=2, success_count_n=1, error_count_n=1, status_n=13}", file(92012L).toString());
	}

	/** The allocations a file left pending are ordered again, one summary per SO~ALLOC holding the ids of its own rows. */
	@Test
	public void reProcessPendingVoucherAllocDump() throws Exception {
		// The file itself is empty; its counters and the 'R' details row are set so the job can be
		// seen rewriting them to 3 successes, 0 errors and no rejection row.
		seedFile("vre", 92021L, ALLOC_V, "valloc_re.txt", "");
		update("update interface.tr_interface_file_summary set total_count_n = 3, error_count_n = 3 where file_id_n = 92021");
		update("insert into interface.tr_interface_file_summary_details (file_id_n, file_name_v, file_type_v) values (92021, 'rej.txt', 'R')");
		// Two serials share VR1~R1 and one is VR2~R2, so two orders are expected; all are inserted
		// with PROCESSED status.
		String[][] pending = { { "310000000001", "VR1", "R1" }, { "310000000002", "VR1", "R1" }, { "310000000005", "VR2", "R2" } };
		for (String[] p : pending) {
			update("insert into interface.alloc_dump_voucher (serial_number, do_id, so_id, dealer_id, branch_code, product_expired_date,"
					+ " nominal_value, so_creation_date, alloc_no, program_code, alloc_date, payment_date, file_id_n, status) values (?, ?, ?,"
					+ " 'FD9102', 'BR1', '20301231', '10000', '01-Dec-26', ?, ?, '01-Dec-26', '01-Dec-26', 92021, ?)", p[0], "DO/2026/" + p[1],
					p[1], p[2], VSKU, IntegrationConstants.PROCESSED_STATUS);
		}
		// The ids are joined with ", " in id order, the form expected inside the summary's
		// original request data.
		String ids1 = query("select string_agg(alloc_dump_id::text, ', ' order by alloc_dump_id) i from interface.alloc_dump_voucher"
				+ " where so_id = 'VR1' and file_id_n = 92021").get(0).get("i").toString();
		String ids2 = query("select alloc_dump_id::text i from interface.alloc_dump_voucher where so_id = 'VR2' and file_id_n = 92021")
				.get(0).get("i").toString();
		lookup("ReProcessPendingVoucherAllocDump", CSVMerger.class).processRequest(ALLOC_V, 92021L);
		assertEquals(1, targetBodies("\"ord_trans_ref\" : \"VR1~R1\"").size());
		assertEquals(1, targetBodies("\"ord_trans_ref\" : \"VR2~R2\"").size());
		assertEquals(IntegrationConstants.PENDING_FOR_RES_UPDATE_STATUS, summary("VR1~R1").get(0).get("status_n"));
		assertEquals(ids1, summary("VR1~R1").get(0).get("ids"));
		assertEquals(ids2, summary("VR2~R2").get(0).get("ids"));
		// No rows remain for the file once its allocations are ordered again.
		assertEquals("[]", rows("alloc_dump_voucher", 92021L));
		assertEquals("{total_count_n=3, success_count_n=3, error_count_n=0, status_n=13}", file(92021L).toString());
		assertTrue(query("select 1 from interface.tr_interface_file_summary_details where file_id_n = 92021 and file_type_v = 'R'").isEmpty());
	}

	/** One stock-entry order per bill; rejected: wrong node relation, quantity off the range, a short line, refused by the target; then a duplicate bill. */
	@Test
	public void stockEntryUpload() throws Exception {
		// Shared tail of a good line: product PRD, quantity 3 and the range …001 to …003 (three
		// serials), then four empty columns.
		String ok = "|01-12-2026|" + PRD + "|3|200000000001|200000000003|31-12-2030||||\n";
		// SB1 goes parent to child, SB2 reverses the nodes, SB3 claims 5 for a range of 3, SB4
		// stops after four columns, SBREFUSE is refused.
		seedFile("ventry", 92031L, ENTRY, "ventry_1.txt", ENTRY_HDR + "\n9211|9212|SB1" + ok + "9212|9211|SB2" + ok
				+ "9211|9212|SB3|01-12-2026|" + PRD + "|5|200000000011|200000000013|31-12-2030||||\n9211|9212|SB4|01-12-2026\n"
				+ "9211|9212|SBREFUSE|01-12-2026|" + PRD + "|1|200000000021|200000000021|31-12-2030||||\n");
		lookup("StockEntryUploadMerger", CSVMerger.class).processRequest(ENTRY, 92031L);
		List<String> bodies = targetBodies("\"ord_trans_ref\" : \"SB1\"");
		assertEquals(1, bodies.size());
		assertTrue(bodies.get(0), bodies.get(0).contains("\"fm_node\" : 9211") && bodies.get(0).contains("\"to_node\" : 9212"));
		Map<String, Object> sb1 = summary("SB1").get(0);
		// Unlike the voucher orders, the stock entry ends COMPLETED rather than pending a response
		// update.
		assertEquals(IntegrationConstants.COMPLETED_STATUS, sb1.get("status_n"));
		assertNotNull(sb1.get("ref_data4_n"));
		assertEquals(IntegrationConstants.ERROR_STATUS, summary("SBREFUSE").get(0).get("status_n"));
		assertTrue(targetBodies("SB2").isEmpty() && targetBodies("SB3").isEmpty());
		assertEquals("[{bill_no=SB1, status_n=5, error_code_v=100}, {bill_no=SB2, status_n=1302, error_code_v=217}, {bill_no=SB3, status_n=1302,"
				+ " error_code_v=217}, {bill_no=SB4, status_n=1302, error_code_v=223}, {bill_no=SBREFUSE, status_n=1302, error_code_v=101}]",
				entryRows(92031L));
		assertEquals("{total_count_n=5, success_count_n=1, error_count_n=4, status_n=13}", file(92031L).toString());

		// Repeating bill SB1 in a new file is rejected as a duplicate with code 222.
		seedFile("ventry", 92032L, ENTRY, "ventry_2.txt", ENTRY_HDR + "\n9211|9212|SB1" + ok);
		lookup("StockEntryUploadMerger", CSVMerger.class).processRequest(ENTRY, 92032L);
		assertEquals("[{bill_no=SB1, status_n=1302, error_code_v=222}]", entryRows(92032L));
	}

	private static String entryRows(long fileId) throws Exception {
		return query("select bill_no, status_n, error_code_v from interface.stock_entry_upload where file_id_n = ? order by bill_no",
				fileId).toString();
	}

	/** Valid serials published in one batch, each marked from the target's lists; rejected: unknown product, duplicate, short line. */
	@Test
	public void serialExpiry() throws Exception {
		// Lines: …001 valid, …002REFUSE, …001 again, …003 with unknown product NOPRD, …004 cut
		// after two columns.
		seedFile("vexpiry", 92041L, EXPIRY, "vexpiry_1.txt", EXPIRY_HDR + "\n400000000001|" + VSKU + "|VCH20K|20311231\n400000000002REFUSE|"
				+ VSKU + "|VCH20K|20311231\n400000000001|" + VSKU + "|VCH20K|20311231\n400000000003|NOPRD|VCH20K|20311231\n400000000004|" + VSKU + "\n");
		lookup("SerialExpiryMerger", CSVMerger.class).processRequest(EXPIRY, 92041L);
		List<String> bodies = targetBodies("\"serials\"");
		assertEquals(1, bodies.size());
		// The REFUSE serial is published with the batch, while the unknown-product serial never
		// leaves the file.
		assertTrue(bodies.get(0).contains("400000000002REFUSE") && !bodies.get(0).contains("400000000003"));
		assertEquals(IntegrationConstants.ERROR_STATUS, query("select status_n from interface.tr_interface_summary where interface_id_n = ?"
				+ " and ref_data3_n = 92041", SEND).get(0).get("status_n"));
		// Sorting by status puts the accepted …001 (status 5) before its duplicate.
		assertEquals("[{sl_no=400000000001, status=5, error_code=100}, {sl_no=400000000001, status=1302, error_code=221},"
				+ " {sl_no=400000000002REFUSE, status=1302, error_code=213}, {sl_no=400000000003, status=1302, error_code=236},"
				+ " {sl_no=400000000004, status=1302, error_code=223}]", query("select sl_no, status, error_code from interface.serial_expiry"
				+ " where file_id = 92041 order by sl_no, status").toString());
		assertEquals("{total_count_n=5, success_count_n=1, error_count_n=4, status_n=13}", file(92041L).toString());

		// a batch the target refuses whole (res_code 101, no payload): its serials end failed with the target's code
		update("update interface.ms_interface_attr set value_v = 'http://127.0.0.1:8089/voucher/REFUSE' where interface_id_n = ?"
				+ " and name_v = 'REMOTE_WS_URL'", SEND);
		seedFile("vexpiry2", 92042L, EXPIRY, "vexpiry_2.txt", EXPIRY_HDR + "\n400000000005|" + VSKU + "|VCH20K|20311231\n");
		lookup("SerialExpiryMerger", CSVMerger.class).processRequest(EXPIRY, 92042L);
		// The one-serial file takes the target's code 101 on its only row.
		assertEquals("[{status=1302, error_code=101}]", query("select status, error_code from interface.serial_expiry where file_id = 92042").toString());
		assertEquals(IntegrationConstants.ERROR_STATUS, query("select status_n from interface.tr_interface_summary where interface_id_n = ?"
				+ " and ref_data3_n = 92042", SEND).get(0).get("status_n"));
	}
}

/*
 * Seeds the shared fixtures of the starter-pack dump tests: the relational interface
 * configuration, a per-test folder set with a file summary, data file and control file, Mongo
 * master data, ledger serials, and a cursor over the request bodies the local target has received.
 * Each test calls seedInterfaces first. It resets the target cursor through targetBodies(null),
 * deletes dependent rows child-first and then reinserts the module, the publisher interface and
 * both dump interfaces. seedFile and ledger add per-test data on top of that. targetBodies(text)
 * then filters only the bodies that arrived after the last reset.
 */
package com.evvatia.integration.services.foss;

import com.evvatia.integration.services.ContainerTestBase;
import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;

import java.util.ArrayList;
import java.util.List;

/**
 * Seeding of the FOSS dump tests: the module with the dump interfaces (SP_STOCK_DUMP 107, SP_ALLOC_DUMP 106) and their
 * sending interface 9107 (publisher -> target stand-in), file summaries, folders, Mongo master data, target requests.
 */
public abstract class FossTestSupport extends ContainerTestBase {

	/**
	 * STOCK and ALLOC come from IntegrationConstants, but the deletes in seedInterfaces hard-code
	 * 106 and 107, so these ids and the class comment's pairing must stay in step.
	 */
	static final long MODULE = 9100L, PUBLISHER_ID = 9107L, STOCK = IntegrationConstants.SP_STOCK_DUMP_INTERFACE_ID,
			ALLOC = IntegrationConstants.SP_ALLOC_DUMP_INTERFACE_ID;
	/**
	 * SKU_PRD and DWH_ORG share 9101 but are used in different fields (prd_id and the ledger key
	 * prefix versus org, node and account ids), so the overlap does not clash.
	 */
	protected static final long SKU_PRD = 9101L, DWH_ORG = 9101L, DEALER1 = 9102L, DEALER2 = 9103L;
	/**
	 * Columns are pipe-separated in file order. The tests' line builders follow the same order,
	 * and the rejection header appends ERROR_CODE and ERROR_MESSAGE to these.
	 */
	static final String SKU = "SPFOSS1", STOCK_HEADER = "ICCID|MSISDN|IMSI|DO_ID|DEST|BRANCH|BRAND|EXP|TRANSFER|PROGRAM|NAME|SOURCE",
			ALLOC_HEADER = "ICCID|MSISDN|IMSI|DO_ID|DEALER|BRANCH|BRAND|EXP|SO_DATE|ALLOC|PROGRAM|NAME|TYPE|ALLOC_DATE|PAYMENT_DATE";
	/**
	 * Target sequence number captured by the last targetBodies(null). It only grows because it is
	 * taken with Math.max.
	 */
	private static long since;

	/** The module, both dump interfaces (attributes as the beans read them) and the publisher, replaced. */
	static void seedInterfaces() throws Exception {
		// The cursor is moved first so that bodies produced by earlier tests are never matched by
		// this test's assertions.
		targetBodies(null);
		// Subquery of the file ids of both dump interfaces, reused by the detail delete below.
		String files = "(select file_id_n from interface.tr_interface_file_summary where interface_id_n in (106, 107))";
		// Children go before tr_interface_file_summary, because the details and the dump rows are
		// found through its file ids. The dump tables store file_id as text, hence the ::text
		// cast.
		update("delete from interface.tr_interface_file_summary_details where file_id_n in " + files);
		update("delete from interface.sp_stock_dump where file_id in (select file_id_n::text from interface.tr_interface_file_summary where interface_id_n = 107)");
		update("delete from interface.sp_alloc_dump where file_id in (select file_id_n::text from interface.tr_interface_file_summary where interface_id_n = 106)");
		update("delete from interface.tr_interface_file_summary where interface_id_n in (106, 107)");
		// Publisher summary rows hold the per-order outcomes that the tests read by ref_data1_v,
		// so stale ones would make get(0) pick an old row.
		update("delete from interface.tr_interface_summary where interface_id_n = ?", PUBLISHER_ID);
		update("delete from interface.ms_interface_notification where interface_id_n in (106, 107)");
		// Attributes and interfaces are deleted before the module, which is the reverse of the
		// insert order.
		update("delete from interface.ms_interface_attr where interface_id_n in (106, 107, ?)", PUBLISHER_ID);
		update("delete from interface.ms_interface where interface_id_n in (106, 107, ?)", PUBLISHER_ID);
		update("delete from interface.ms_module where module_id_n = ?", MODULE);
		update("insert into interface.ms_module (module_id_n, name_v) values (?, 'FOSS dumps')", MODULE);
		// PUBLISHER is inherited from ContainerTestBase. The publisher is typed 2/2, while the
		// dumps below are typed 1/1.
		update("insert into interface.ms_interface (interface_id_n, module_id_n, name_v, interface_type_n, trans_type_n, publisher_v)"
				+ " values (?, ?, 'FOSS_SEND', 2, 2, ?)", PUBLISHER_ID, MODULE, PUBLISHER);
		// attrs takes alternating name/value pairs. These point the order and payment-date
		// requests to a local endpoint on port 8089.
		attrs(PUBLISHER_ID, "REMOTE_WS_URL", "http://127.0.0.1:8089/foss/order", "UPDATE_PAYMENT_DATE_URL",
				"http://127.0.0.1:8089/foss/payment");
		// Fields are separated by '#', matching VALIDATION_CONF_DELIMITER. Inside a field, ';'
		// separates the name, an M or O flag and an optional R plus regex. ICCID must match 19 to
		// 20 digits, which is why the stock test's X12 line fails.
		String stockConf = "ICCID;M;R;[0-9]{19,20}#MSISDN;M#IMSI;M#DO_ID;M#DEST;M#BRANCH;O#BRAND;O#EXP;M;R;[0-9]{8}"
				+ "#TRANSFER;M;R;[0-9]{8}#PROGRAM;M#NAME;O#SOURCE;M";
		String allocConf = "ICCID;M;R;[0-9]{19,20}#MSISDN;M#IMSI;M#DO_ID;M#DEALER;M#BRANCH;O#BRAND;O#EXP;M;R;[0-9]{8}"
				+ "#SO_DATE;M#ALLOC;M#PROGRAM;M#NAME;O#TYPE;O#ALLOC_DATE;M#PAYMENT_DATE;O";
		// Both dump interfaces get the same attribute names and differ only in conf, header,
		// interface name and remote file prefix.
		for (long id : new long[] { STOCK, ALLOC }) {
			update("insert into interface.ms_interface (interface_id_n, module_id_n, name_v, interface_type_n, trans_type_n)"
					+ " values (?, ?, ?, 1, 1)", id, MODULE, id == STOCK ? "SP_STOCK_DUMP" : "SP_ALLOC_DUMP");
			// CSV_DELIMETER (spelled as the attribute name stands) is a regex-escaped pipe.
			// PUBLISHER_INTERFACE ties each dump to interface 9107, which sends the resulting
			// orders.
			attrs(id, "MAX_SERIAL_COUNT", "1000", "PUBLISHER_INTERFACE", String.valueOf(PUBLISHER_ID), "CSV_DELIMETER", "\\|",
					"ADDITIONAL_FIELDS_FILE", "false", "VALIDATION_CONF_DELIMITER", "#", "FIELD_VALIDATION_CONF",
					id == STOCK ? stockConf : allocConf, "FILE_HEADER", id == STOCK ? STOCK_HEADER : ALLOC_HEADER,
					"CONTROL_FILE_FORMAT", "ctl", "REJECTION_FILE_HEADERS", (id == STOCK ? STOCK_HEADER : ALLOC_HEADER)
					+ "|ERROR_CODE|ERROR_MESSAGE", "REMOTE_FILE", id == STOCK ? "spstock" : "spalloc");
		}
	}

	/** Emptied folders target/foss-test/name/...; a file summary as the receiver leaves it, its data file and control file. */
	protected static String seedFile(String name, long fileId, long interfaceId, String fileName, String content) throws Exception {
		// folders returns a root ending in a slash, as the concatenations below assume. The tests
		// later read rej/ and rejctl/ and check in/ and bkp/ under it.
		String root = folders("foss-test/" + name);
		// local_server_v is JSON naming the six working directories, so the merger and the
		// rejection job look only inside this test's own tree.
		String local = "{\"Dir\":\"" + root + "in/\",\"BkpDir\":\"" + root + "bkp/\",\"CtlDir\":\"" + root + "ctl/\",\"CtlBkpDir\":\""
				+ root + "ctlbkp/\",\"RejectedDir\":\"" + root + "rej/\",\"RejectedCtlDir\":\"" + root + "rejctl/\"}";
		// Counts start at zero. The jobs under test fill them in and the tests assert them as
		// total|success|error|status.
		update("insert into interface.tr_interface_file_summary (file_id_n, interface_id_n, file_name_v, local_server_v,"
				+ " received_server_v, total_count_n, success_count_n, error_count_n, uploaded_by_n, status_n, uploaded_on_dt,"
				+ " retry_count_n) values (?, ?, ?, ?, '{\"clientId\":\"FOSS\"}', 0, 0, 0, 1, 12, now(), 0)", fileId, interfaceId,
				fileName, local);
		// Replaces the last extension, so spstock_1.txt becomes spstock_1.ctl. A name without a
		// dot is left unchanged.
		String ctl = fileName.replaceAll("\\.[^.]*$", ".ctl");
		update("insert into interface.tr_interface_file_summary_details (file_id_n, file_name_v, ctrl_file_name_v, file_type_v)"
				+ " values (?, ?, ?, 'A')", fileId, fileName, ctl);
		write(root + "in/" + fileName, content);
		// Control content is "x|" plus the line count, header included. split drops trailing empty
		// strings, so a header with five lines ending in "\n" gives "x|6", and a header-only file
		// gives "x|1".
		write(root + "ctl/" + ctl, "x|" + content.split("\n").length);
		return root;
	}

	/** Mongo master data: DWH org and two dealers (org, node, account), the starter-pack product and its category. */
	protected static void seedMongo() throws Exception {
		DB snoc = mongo("snoc");
		// Parallel arrays pair orgs[i] with codes[i]. FD9102 and FD9103 are the dealer codes that
		// appear in the dump lines.
		long[] orgs = { DWH_ORG, DEALER1, DEALER2 };
		String[] codes = { IntegrationConstants.DWH_USER_CODE, "FD9102", "FD9103" };
		for (int i = 0; i < orgs.length; i++) {
			// Removing by both ref_code and org_id clears a leftover that matches either key, so
			// exactly one organization per code remains.
			snoc.getCollection("organization").remove(new BasicDBObject("ref_code", codes[i]));
			snoc.getCollection("organization").remove(new BasicDBObject("org_id", orgs[i]));
			snoc.getCollection("organization").insert(new BasicDBObject("org_id", orgs[i]).append("ref_code", codes[i]).append("status", 174L));
			snoc.getCollection("node").remove(new BasicDBObject("org_id", orgs[i]));
			// Organization, node and account all reuse the same numeric id.
			snoc.getCollection("node").insert(new BasicDBObject("node_id", orgs[i]).append("org_id", orgs[i]).append("status", 174L));
			snoc.getCollection("account").remove(new BasicDBObject("_id", orgs[i]));
			snoc.getCollection("account").insert(new BasicDBObject("_id", orgs[i]).append("node_id", orgs[i]).append("org_id", orgs[i]).append("status", 174L));
		}
		// A single link from DEALER1 to DEALER2, with link type 690.
		snoc.getCollection("org_links").remove(new BasicDBObject("src_org_id", DEALER1));
		snoc.getCollection("org_links").insert(new BasicDBObject("src_org_id", DEALER1).append("dest_org_id", DEALER2)
				.append("link_types", 690).append("status", 174L));
		DB product = mongo("product");
		product.getCollection("product_category").remove(new BasicDBObject("_id", 1L));
		// Category 1 is the prd_ctgr of the product inserted below.
		product.getCollection("product_category").insert(new BasicDBObject("_id", 1L).append("description", "Starter Pack").append("status", 174L));
		product.getCollection("product_properties").remove(new BasicDBObject("skuCode", SKU));
		product.getCollection("product_properties").insert(new BasicDBObject("prd_id", SKU_PRD).append("skuCode", SKU)
				.append("prd_ctgr", 1L).append("status", 174L).append("description", "SP 10K").append("uom", "PCS")
				.append("prd_sl_type", 2L).append("prd_sl", true).append("serial_length", 19).append("prd_prc_allc", 1000L)
				.append("prd_prc_asgd", 900L).append("prd_global", true).append("isBundle", false).append("apply_tax", 0));
		// Removes every ledger entry whose _id starts with "9101~", the key format ledger writes.
		// Otherwise serials left by another test would already be in stock.
		mongo("inventory").getCollection("nml_serial_ledger").remove(new BasicDBObject("_id", new BasicDBObject("$regex", "^" + SKU_PRD + "~")));
	}

	/** A serial of the product in the ledger, status 174 (in stock) at org (supplier account = the org's account). */
	static void ledger(String iccid, long org) throws Exception {
		// For example, ledger("8962100000000000021", DEALER1) stores _id
		// "9101~8962100000000000021" with org_id and supplr_ac_no both set to 9102.
		mongo("inventory").getCollection("nml_serial_ledger").insert(new BasicDBObject("_id", SKU_PRD + "~" + iccid)
				.append("prd_ptsl_no", iccid).append("prd_sl_status", 174L).append("org_id", org).append("supplr_ac_no", org));
	}

	/** Bodies the target stand-in received since the test's seeding that contain text (null: marks the start). */
	protected static List<String> targetBodies(String text) throws Exception {
		// An empty list is returned when marking, so callers can ignore the result.
		List<String> bodies = new ArrayList<String>();
		if (text == null) {
			// Math.max keeps the cursor from moving backwards if targetSeq ever reports a lower
			// value.
			since = Math.max(since, targetSeq());
			return bodies;
		}
		// The inherited targetBodies(long) supplies the bodies after since. Matching is a plain
		// substring test, so callers must pass JSON fragments with the target's exact spacing,
		// such as "\"ord_trans_ref\" : \"SE91071\"".
		for (Object body : targetBodies(since)) {
			if (String.valueOf(body).contains(text)) {
				bodies.add(String.valueOf(body));
			}
		}
		return bodies;
	}
}

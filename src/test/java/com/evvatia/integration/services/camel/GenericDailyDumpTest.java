/*
 * Runs GenericDailyDump through its PullFromMongo view on interface 203 and checks the files and
 * rows it leaves. The test seeds the interface attributes, three Mongo records and an open
 * daily-dump summary dated yesterday. It expects only yesterday's two records in the CSV, with
 * computed TOTAL and SEQ columns, plus a control file, one in-queue file summary and the day
 * closed. A second run must then find nothing due.
 */
package com.evvatia.integration.services.camel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.evvatia.integration.services.interfaces.processor.PullFromMongo;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** processor.GenericDailyDump: the due day's records of a Mongo collection into a dump file, control file and summaries. */
public class GenericDailyDumpTest extends CamelTestSupport {

	private static final long IID = 203L;

	@Test
	public void dueDayIsDumpedAndClosed() throws Exception {
		// Both folders are emptied, so the reads below see only this run's files.
		String out = folder("camel-test/dump/out");
		String ctl = folder("camel-test/dump/ctl");
		seedInterface(IID, new String[][] { { "REMOTE_FILE", "daily_records" }, { "REMOTE_FILE_FORMAT", "csv" },
				{ "REMOTE_FILE_NAME_FORMAT", "yyyyMMdd" }, { "CSV_DELIMETER", "|" }, { "FILE_HEADERS", "MSISDN,AMOUNT,TOTAL,SEQ" },
				{ "DAILY_DUMP_CONF", "{\"msisdn\":\"msisdn\",\"amount\":\"amount\",\"total\":\"amount,fee;sum\",\"seq\":\"1;sequence\"}" },
				{ "SCHEMA_NAME", "evvatia" }, { "COLLECTION_NAME", "dd_records" }, { "QUERY_FIELD", "crtd_dt_num" },
				{ "LOCAL_DIR", out }, { "LOCAL_CTRL_DIR", ctl }, { "CONTROL_FILE_FORMAT", "ctl" }, { "CLIENT_ID", "1" } });
		// Yesterday is taken as now minus 24 hours; its yyyyMMdd number (e.g. 20260114) is the
		// value the QUERY_FIELD crtd_dt_num is matched against.
		Date yesterday = new Date(System.currentTimeMillis() - 86400000L);
		long day = Long.parseLong(new SimpleDateFormat("yyyyMMdd").format(yesterday));
		DBCollection records = mongo("evvatia").getCollection("dd_records");
		records.remove(new BasicDBObject());
		// TOTAL is configured as "amount,fee;sum", giving 10+2=12 here and 5 for 6282, which has
		// no fee. SEQ "1;sequence" numbers the rows 1 and 2. 6283, dated the day before, must be
		// left out.
		records.insert(new BasicDBObject("msisdn", "6281").append("amount", 10).append("fee", 2).append("crtd_dt_num", day));
		records.insert(new BasicDBObject("msisdn", "6282").append("amount", 5).append("crtd_dt_num", day));
		records.insert(new BasicDBObject("msisdn", "6283").append("amount", 7).append("crtd_dt_num", day - 1));
		update("delete from interface.tr_daily_dump_summary where interface_id_n = ?", IID);
		// A status-1 summary for yesterday marks that day as due; after the run its status must be
		// 0.
		update("insert into interface.tr_daily_dump_summary (interface_id_n, created_date_dt, status_n) values (?, ?, 1)", IID,
				new java.sql.Date(yesterday.getTime()));

		lookup("GenericDailyDump", PullFromMongo.class).processRequest(IID);

		// The file name carries today's date, not the dumped day.
		String file = "daily_records_" + new SimpleDateFormat("yyyyMMdd").format(new Date());
		// Line separators are normalised so the expected text holds on any platform; ---EOF--- is
		// the trailer the dump ends with.
		assertEquals("MSISDN,AMOUNT,TOTAL,SEQ\n6281|10|12|1\n6282|5|5|2\n---EOF---",
				read(out + file + ".csv").replace(System.getProperty("line.separator"), "\n"));
		assertTrue(read(ctl + file + ".ctl").endsWith("|" + file + ".csv"));
		List<Map<String, Object>> rows = query("select s.status_n, s.total_count_n, d.ctrl_file_name_v from interface.tr_interface_file_summary s "
				+ "join interface.tr_interface_file_summary_details d on d.file_id_n = s.file_id_n where s.interface_id_n = ?", IID);
		assertEquals(1, rows.size());
		assertEquals(IntegrationConstants.FILE_INQUEUE_STATUS.longValue(), ((Number) rows.get(0).get("status_n")).longValue());
		assertEquals(2L, ((Number) rows.get(0).get("total_count_n")).longValue());
		assertEquals(file + ".ctl", rows.get(0).get("ctrl_file_name_v"));
		assertEquals(0L, ((Number) query("select status_n from interface.tr_daily_dump_summary where interface_id_n = ?", IID).get(0).get("status_n")).longValue());

		// closed: a second run finds nothing due and writes nothing
		lookup("GenericDailyDump", PullFromMongo.class).processRequest(IID);
		// Still exactly one file summary, so the second run wrote no new file.
		assertEquals(1, query("select 1 from interface.tr_interface_file_summary where interface_id_n = ?", IID).size());
	}
}

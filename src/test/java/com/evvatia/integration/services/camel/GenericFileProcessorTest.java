/*
 * Drives the generic file processor end to end through the database and Mongo helpers. Before each
 * test it seeds the interface attributes and the KPI mapping rows. Each test then writes a CSV and
 * its control file into working folders, inserts the summary rows, and calls processRequest with
 * the interface and file ids. The assertions read back the summary counts, the failure rows and
 * error codes, the daily and monthly aggregates, the Mongo records, and the folders each file was
 * moved to.
 */
package com.evvatia.integration.services.camel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.evvatia.integration.services.interfaces.merger.CSVMerger;
import com.mongodb.BasicDBObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/** merger.GenericFileProcessor: a KPI feed through direct:generic_file_processor (reader, aggregator, summary). */
public class GenericFileProcessorTest extends CamelTestSupport {

	private static final long IID = 201L;
	private static final long EVENT = 9201L;
	/**
	 * Written as the first line of every feed and also stored as FILE_HEADERS; its five columns
	 * must pair one to one with the five FIELD_VALIDATION_CONF entries, because basicValidation
	 * fails a line whose column count differs from the configuration.
	 */
	private static final String HEADER = "MSISDN|EVENT_DATE|ORG_CODE|PRODUCT|AMOUNT";

	/**
	 * Each path is joined to a file name with plain concatenation, so each folder value must
	 * already end with a separator.
	 */
	private String in, bkp, ctl, ctlBkp, filter;

	@Before
	public void seed() throws Exception {
		in = folder("camel-test/kpi/in");
		bkp = folder("camel-test/kpi/bkp");
		ctl = folder("camel-test/kpi/ctl");
		ctlBkp = folder("camel-test/kpi/ctlbkp");
		filter = folder("camel-test/kpi/filter");
		// Clears failure rows left by earlier runs, found through the summary rows of this
		// interface, so the KPI failure table holds no stale rows for it.
		update("delete from kpi.tr_temp_upload_aggr_failure where file_id_n in "
				+ "(select file_id_n from interface.tr_interface_file_summary where interface_id_n = ?)", IID);
		// FIELD_VALIDATION_CONF, split on "~", makes all five columns mandatory; MSISDN must be 62
		// followed by 8 to 12 digits and AMOUNT only digits and dots. CSV_DELIMETER is a regex, so
		// the pipe is escaped. FIELD_LOOKUP_CONF ties each lookup key to a header column and its
		// rejection code, and MONGO_CONFIG keeps columns 0 and 4 as msisdn and amount.
		seedInterface(IID, new String[][] { { "REMOTE_FILE_FORMAT", "csv" }, { "CONTROL_FILE_FORMAT", "ctl" },
				{ "CSV_DELIMETER", "\\|" }, { "FILE_HEADERS", HEADER }, { "VALIDATION_CONF_DELIMITER", "~" },
				{ "FIELD_VALIDATION_CONF", "MSISDN;M;R;62[0-9]{8,12}~EVENT_DATE;M~ORG_CODE;M~PRODUCT;M~AMOUNT;M;R;[0-9.]+" },
				{ "FIELD_LOOKUP_CONF", "{\"table_name\":\"tr_temp_upload_aggr\",\"daily_table\":\"tr_kpi_daily\","
						+ "\"monthly_table\":\"tr_kpi_monthly\",\"no_of_join_query_params\":1,"
						+ "\"fields\":{\"actor_key_v\":\"ORG_CODE\",\"metrics_key_v\":\"PRODUCT\"},"
						+ "\"error_codes\":{\"actor_key_v\":\"230\",\"metrics_key_v\":\"231\"}}" },
				{ "MONGO_CONFIG", "{\"replica\":\"R5\",\"schema\":\"evvatia\",\"collection\":\"kpi_feed_records\",\"field_config\":["
						+ "{\"key\":\"msisdn\",\"dataIndex\":0,\"data_type\":\"String\"},"
						+ "{\"key\":\"amount\",\"dataIndex\":4,\"data_type\":\"Double\"}]}" } });
		// Removes every mapping and aggregate row of the event type, so assertAggregates finds
		// exactly one daily and one monthly row built by this test alone.
		for (String table : new String[] { "ms_event_type_master", "mp_event_format_mapping", "mp_event_actor_mapping",
				"mp_event_metric_mapping", "mp_event_dimension_mapping", "mp_event_frequency_mapping", "tr_kpi_daily",
				"tr_kpi_monthly" }) {
			update("delete from kpi." + table + " where event_type_n = ?", EVENT);
		}
		// The event master row carries IID as a string, which ties the event type to the
		// interface; the following rows map EVENT_DATE with the yyyyMMdd pattern, ORG_CODE as
		// actor, PRODUCT as metric and AMOUNT as dimension.
		update("insert into kpi.ms_event_type_master values (?, ?, 'KPI', 'camel test feed')", EVENT, String.valueOf(IID));
		update("insert into kpi.mp_event_format_mapping (event_type_n, date_format_v, date_key_v) values (?, 'yyyyMMdd', 'EVENT_DATE')", EVENT);
		update("insert into kpi.mp_event_actor_mapping values (?, 'ORG_CODE', 1, 1)", EVENT);
		update("insert into kpi.mp_event_metric_mapping (event_type_n, metric_key_v, metrics_type_n, data_flag_n, configuration_n, selection_v) "
				+ "values (?, 'PRODUCT', 2, 1, 1, 'none')", EVENT);
		update("insert into kpi.mp_event_dimension_mapping values (?, 'AMOUNT', 'N', 1, 1)", EVENT);
		update("insert into kpi.mp_event_frequency_mapping values (?, 1), (?, 2)", EVENT, EVENT);
		// ORG1 and P1 exist in the masters, and "on conflict do nothing" keeps reruns from
		// failing; ORG9 and P9 are never inserted, so lines using them fail the lookup.
		update("insert into kpi.ms_actor_master (actor_id_v, actor_type_n) values ('ORG1', 1) on conflict do nothing");
		update("insert into kpi.ms_metrics_master (metrics_name_v, metrics_type_n) values ('P1', 2) on conflict do nothing");
		mongo("evvatia").getCollection("kpi_feed_records").remove(new BasicDBObject());
	}

	/** The file and its control file as the receiver leaves them, with the summary and details rows; the file id. */
	private long receive(String name, String... lines) throws Exception {
		// Every file starts with the header line, and each data line ends with a newline.
		StringBuilder text = new StringBuilder(HEADER).append('\n');
		for (String line : lines) {
			text.append(line).append('\n');
		}
		write(in + name + ".csv", text.toString());
		write(ctl + name + ".ctl", "ctl");
		// The local_server_v JSON names the folders the processor moves the data, control and
		// filter files into.
		String local = "{\"Dir\":\"" + in + "\",\"BkpDir\":\"" + bkp + "\",\"CtlDir\":\"" + ctl + "\",\"CtlBkpDir\":\""
				+ ctlBkp + "\",\"FilterBkpDir\":\"" + filter + "\"}";
		// The summary starts with zero counts and the received status, and "returning" hands back
		// the generated file id.
		long fileId = ((Number) query("insert into interface.tr_interface_file_summary (file_name_v, interface_id_n, local_server_v, "
				+ "total_count_n, success_count_n, error_count_n, uploaded_by_n, status_n, uploaded_on_dt) "
				+ "values (?, ?, ?, 0, 0, 0, 1, ?, now()) returning file_id_n", name + ".csv", IID, local,
				IntegrationConstants.FILE_RECEIVED_STATUS).get(0).get("file_id_n")).longValue();
		update("insert into interface.tr_interface_file_summary_details (file_id_n, file_name_v, ctrl_file_name_v, file_type_v) "
				+ "values (?, ?, ?, 'A')", fileId, name + ".csv", name + ".ctl");
		return fileId;
	}

	/**
	 * Shifts the current time by whole days of 86400000 ms and formats it the way EVENT_DATE is
	 * mapped; the int offset is widened to long before the multiplication.
	 */
	private static String day(int offset) {
		return new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() + offset * 86400000L));
	}

	@Test
	public void feedIsAggregatedStoredAndClosed() throws Exception {
		// Of five lines, only the first two are valid. The third has actor ORG9, which is not in
		// the master (code 230). The fourth has MSISDN "12", which fails the regex (INVALID_DATA).
		// The fifth is dated two days ahead (FUTURE_DT). This gives total 5, errors 3 and success
		// 2.
		String day = day(-1);
		long fileId = receive("kpi_feed_1", "628111111111|" + day + "|ORG1|P1|10.50", "628111111112|" + day + "|ORG1|P1|2.3",
				"628111111113|" + day + "|ORG9|P1|1", "12|" + day + "|ORG1|P1|1", "628111111114|" + day(2) + "|ORG1|P1|1");
		lookup("GenericFileProcessor", CSVMerger.class).processRequest(IID, fileId);

		Map<String, Object> summary = query("select * from interface.tr_interface_file_summary where file_id_n = ?", fileId).get(0);
		assertEquals(IntegrationConstants.FILE_PROCESSED.longValue(), ((Number) summary.get("status_n")).longValue());
		assertEquals(5L, ((Number) summary.get("total_count_n")).longValue());
		assertEquals(3L, ((Number) summary.get("error_count_n")).longValue());
		assertEquals(2L, ((Number) summary.get("success_count_n")).longValue());
		// the rejected lines, with the code of their rule: basic validation, future date, actor not in the master
		List<Long> codes = new ArrayList<Long>();
		for (Map<String, Object> row : query("select error_code from kpi.tr_temp_upload_aggr_failure where file_id_n = ? order by error_code", fileId)) {
			codes.add(((Number) row.get("error_code")).longValue());
		}
		// Rows are ordered by error_code, so the expected list holds only while
		// INVALID_DATA_ERR_CODE is less than FUTURE_DT_ERR_CODE, which is less than 230.
		assertEquals("[" + IntegrationConstants.INVALID_DATA_ERR_CODE + ", " + IntegrationConstants.FUTURE_DT_ERR_CODE + ", 230]", codes.toString());
		assertAggregates(day, 1280L, 2L); // amounts in cents, rounded: 10.50 + 2.3
		// The temp upload rows of the file must be gone once aggregation has finished.
		assertEquals(0, query("select 1 from kpi.tr_temp_upload_aggr where file_id_n = ?", fileId).size());
		assertTrue(new File(bkp + "kpi_feed_1.csv").exists() && !new File(in + "kpi_feed_1.csv").exists());
		assertTrue(new File(ctlBkp + "kpi_feed_1.ctl").exists() && !new File(ctl + "kpi_feed_1.ctl").exists());
		// Only the two accepted lines reach Mongo, each tagged with the file id as ref_id.
		assertEquals(2, mongo("evvatia").getCollection("kpi_feed_records").count(new BasicDBObject("ref_id", fileId)));

		// a second feed of the same day adds to the existing aggregates
		fileId = receive("kpi_feed_2", "628111111115|" + day + "|ORG1|P1|0.29");
		// 0.29 adds 29 cents, so 1280 becomes 1309 and the event count goes from 2 to 3, still in
		// the single daily and monthly row.
		lookup("GenericFileProcessor", CSVMerger.class).processRequest(IID, fileId);
		assertAggregates(day, 1309L, 3L);

		// a line refused for a key that "fields" does not name is kept, without an error code
		update("update interface.ms_interface_attr set value_v = replace(value_v, '\"metrics_key_v\":\"PRODUCT\"', '\"metrics\":\"PRODUCT\"') "
				+ "where interface_id_n = ? and name_v = 'FIELD_LOOKUP_CONF'", IID);
		// The replace renames only the fields entry, because error_codes holds
		// "metrics_key_v":"231" and not PRODUCT; the changed attribute lasts for the rest of this
		// test.
		fileId = receive("kpi_feed_3", "628111111116|" + day + "|ORG1|P9|1");
		lookup("GenericFileProcessor", CSVMerger.class).processRequest(IID, fileId);
		assertEquals(1, query("select 1 from kpi.tr_temp_upload_aggr_failure where file_id_n = ? and error_code is null", fileId).size());
	}

	/**
	 * day_id_n is the yyyyMMdd number itself; dividing it by 100 drops the day digits, so
	 * month_id_n is the yyyyMM number.
	 */
	private void assertAggregates(String day, long dimension1, long events) throws Exception {
		List<Map<String, Object>> daily = query("select * from kpi.tr_kpi_daily where event_type_n = ?", EVENT);
		List<Map<String, Object>> monthly = query("select * from kpi.tr_kpi_monthly where event_type_n = ?", EVENT);
		assertEquals(1, daily.size());
		assertEquals(1, monthly.size());
		assertEquals(Long.parseLong(day), ((Number) daily.get(0).get("day_id_n")).longValue());
		assertEquals(Long.parseLong(day) / 100, ((Number) monthly.get(0).get("month_id_n")).longValue());
		for (Map<String, Object> row : new Map[] { daily.get(0), monthly.get(0) }) {
			assertEquals(dimension1, ((Number) row.get("dimension_1_n")).longValue());
			assertEquals(events, ((Number) row.get("no_of_events_n")).longValue());
		}
	}

	/**
	 * Interface 206 has neither FIELD_LOOKUP_CONF nor CONTROL_FILE_FORMAT, yet it is still given a
	 * control file. The summary row is created under IID and then moved to 206 before processing.
	 */
	@Test
	public void interfaceWithoutLookupConfTakesTheOrderFlow() throws Exception {
		long orderIid = 206L;
		seedInterface(orderIid, new String[][] { { "REMOTE_FILE_FORMAT", "csv" }, { "CSV_DELIMETER", "\\|" }, { "FILE_HEADERS", HEADER },
				{ "VALIDATION_CONF_DELIMITER", "~" }, { "FIELD_VALIDATION_CONF", "MSISDN;M~EVENT_DATE;M~ORG_CODE;M~PRODUCT;M~AMOUNT;M" } });
		long fileId = receive("order_1", "628111111112|" + day(-1) + "|ORG2|P1|1", "628111111111|" + day(-1) + "|ORG1|P1|1");
		update("update interface.tr_interface_file_summary set interface_id_n = ? where file_id_n = ?", orderIid, fileId);
		lookup("GenericFileProcessor", CSVMerger.class).processRequest(orderIid, fileId);
		assertTrue(new File(bkp + "order_1.csv").exists() && !new File(in + "order_1.csv").exists());
		assertTrue(new File(ctlBkp + "order_1.ctl").exists());
		// the reader's sorted working copy (sort script on the bill column) and its filter file
		assertTrue(read(bkp + "order_1.csv.cp").indexOf("|ORG1|") < read(bkp + "order_1.csv.cp").indexOf("|ORG2|"));
		// The filter file holds only the header, since no line was filtered out.
		assertEquals(HEADER, read(filter + "order_1.filter.csv").trim());
	}
}

/*
 * Tests the KPI reprocess jobs for interfaces 116 and 117 and the rollback of a processed 116
 * feed, against the kpi schema. @Before builds fresh folders and seeds both interfaces with their
 * attributes. It then clears the staging and failure rows of files 13001 and 13002 and every
 * event-keyed table for events 1160 and 1170, and inserts event types, daily and monthly frequency
 * mappings, a cross-sell mapping for 1160 and two metrics. Each test inserts file summaries and
 * failure rows, runs a looked-up bean, and asserts aggregate rows, leftover failures, file counts,
 * Mongo documents or the rollback file with its control.
 */
package com.evvatia.integration.services.kpi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.evvatia.integration.services.ContainerTestBase;
import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.evvatia.integration.services.interfaces.merger.CSVMerger;
import com.evvatia.integration.services.interfaces.reprocess.ReProcess;
import com.mongodb.BasicDBObject;

import net.treetechnologies.common.exception.ApplicationException;

/**
 * KPI re-aggregation (interface 116: daily, monthly and cross-sell; 117 USAGE_REV_LACCI: by error code, two staging
 * rows a record) and the rollback of a processed KPI feed (116), on the kpi schema and queries.properties.
 */
public class KpiAggregationTest extends ContainerTestBase {

	/**
	 * Header of interface 116 files. The rollback output must start with it.
	 */
	static final String HEADER = "DATE|MSISDN|METRIC|COUNT|A_LAC|A_CI|B_LAC|B_CI";
	/**
	 * The parameters are bound in this order: actor key, event type, metric key, dimension_1_n,
	 * no_of_events_n, file id, data_string_v, error code. The other columns are fixed.
	 */
	static final String FAILURE = "insert into kpi.tr_temp_upload_aggr_failure (id_n, actor_key_v, actor_type_n, event_type_n,"
			+ " metrics_key_v, metrics_type_n, dimension_1_n, no_of_events_n, source_type_n, data_flag_n, instance_type_n,"
			+ " system_type_v, file_id_n, batch_number_n, data_string_v, status_flag_n, error_code, error_message)"
			+ " values (20261205, ?, 1, ?, ?, 1, ?, ?, 0, 0, 0, 'External', ?, 1, ?, -1, ?, 'failed')";
	/**
	 * Single-quoted JSON naming the staging, daily, monthly and cross-sell tables, and the error
	 * codes (701 for the actor key, 702 for the metrics key). A_CELL and B_CELL are built from the
	 * LAC and CI column pairs, which cross-sell rows compare.
	 */
	static final String CONF = "{'table_name':'tr_temp_upload_aggr','daily_table':'tr_kpi_daily','monthly_table':'tr_kpi_monthly',"
			+ "'cs_daily_table':'tr_kpi_cs_daily','cs_monthly_table':'tr_kpi_cs_monthly','notexist_lookup':'metrics',"
			+ "'no_of_params':{'actor':1,'metrics':1},'no_of_join_query_params':1,'fields':{'actor_key_v':'Actor',"
			+ "'metrics_key_v':'Metric'},'error_codes':{'actor_key_v':'701','metrics_key_v':'702'},"
			+ "'cross_sell_lacci_config':{'A_CELL':'A_LAC~A_CI','B_CELL':'B_LAC~B_CI'}}";

	/**
	 * Per-test folder root returned by folders.
	 */
	String root;

	@Before
	public void seed() throws Exception {
		root = folders("kpi-test/kpi");
		// MONGO_CONFIG maps column 1 to msisdn, column 3 to count as Long and column 0 to day as a
		// number. REVERT_COLUMNS "4" is the fourth column, COUNT, which rollbackKPIFeed expects
		// negated.
		seedInterface(116L, 1160L, false, "CSV_DELIMETER", "\\|", "FILE_HEADERS", HEADER, "FIELD_LOOKUP_CONF", CONF,
				"CROSS_SELLING_FLAG", "true", "MONGO_CONFIG", "{'replica':'R5','schema':'kpi','collection':'kpi_116',"
						+ "'field_config':[{'key':'msisdn','dataIndex':1,'data_type':'String'},{'key':'count','dataIndex':3,"
						+ "'data_type':'Long'},{'key':'day','dataIndex':0,'data_type':'Date_Num','format':'yyyyMMdd',"
						+ "'num_format':'yyyyMMdd'}]}",
				"REVERT_COLUMNS", "4", "LOCAL_DIR", root + "out", "LOCAL_CTRL_DIR", root + "ctl", "REMOTE_FILE_FORMAT", "csv",
				"CONTROL_FILE_FORMAT", "ctl", "CLIENT_ID", "1");
		// For 117 the notexist lookup covers both actor and metrics, so missing actors and metrics
		// are both added.
		seedInterface(117L, 1170L, false, "CSV_DELIMETER", "\\|", "FIELD_LOOKUP_CONF", CONF.replace("up':'metrics'", "up':'actor,metrics'"));
		for (String table : new String[] { "tr_temp_upload_aggr", "tr_temp_upload_aggr_failure" }) {
			update("delete from kpi." + table + " where file_id_n in (13001, 13002)");
		}
		for (String table : new String[] { "tr_kpi_daily", "tr_kpi_monthly", "tr_kpi_cs_daily", "tr_kpi_cs_monthly",
				"mp_event_frequency_mapping", "mp_event_crossell_mapping", "ms_event_type_master" }) {
			// Deleting by system_event_v as well removes rows left under other event ids for the
			// same system events.
			update("delete from kpi." + table + " where event_type_n in (1160, 1170) or event_type_n in (select event_type_n"
					+ " from kpi.ms_event_type_master where system_event_v in ('116', '117'))");
		}
		update("delete from kpi.ms_actor_master where actor_id_v like '62811%'");
		update("delete from kpi.ms_metrics_master where metrics_name_v similar to '(VOICE|DATA)11%'");
		update("insert into kpi.ms_event_type_master (event_type_n, system_event_v, system_type_v) values (1160, '116', 'External'),"
				+ " (1170, '117', 'External')");
		// Each event gets frequencies 1 and 2. The reprocess test removes 1 to leave an event
		// aggregated monthly only.
		update("insert into kpi.mp_event_frequency_mapping values (1160, 1), (1160, 2), (1170, 1), (1170, 2)");
		update("insert into kpi.mp_event_crossell_mapping (event_type_n, a_cellid_key_v, b_cellid_key_v, metrics_key_v)"
				+ " values (1160, 'A_CELL', 'B_CELL', 'METRIC')");
		update("insert into kpi.ms_metrics_master (metrics_name_v, metrics_type_n) values ('VOICE116', 1), ('VOICE117', 1)");
		mongo("kpi").getCollection("kpi_116").remove(new BasicDBObject());
	}

	/**
	 * Returns the first column of the first row as a long, so it serves both plain selects and
	 * insert ... returning.
	 */
	static long id(String sql) throws Exception {
		return ((Number) query(sql).get(0).values().iterator().next()).longValue();
	}

	/**
	 * Failures of file 13001: a new metric (added, then aggregated), an existing daily row (updated), an unknown actor
	 * (kept with its error code); cross-sell rows for different A/B cells; counts moved; successes stored in Mongo.
	 */
	@Test
	public void reprocessKPIAggregation() throws Exception {
		// Counts 10, 7 and 3 are total, success and error. Two of the three failures are
		// reprocessed below, which gives the asserted 9 and 1.
		seedFile(13001L, 116L, "KPI_116_20261205.csv", root, IntegrationConstants.FILE_PROCESSED, 10, 7, 3);
		// A details row of type 'R' that the reprocess is expected to delete.
		update("insert into interface.tr_interface_file_summary_details (file_id_n, file_name_v, file_type_v) values (13001, 'r', 'R')");
		long actor = id("insert into kpi.ms_actor_master (actor_id_v, actor_type_n) values ('6281160002', 1) returning actor_id_n");
		long voice = id("select metrics_id_n from kpi.ms_metrics_master where metrics_name_v = 'VOICE116'");
		// Existing daily VOICE116 row with dimension 10 and 2 events. The reprocessed VOICE116
		// failure adds 5 and 1, which gives the asserted 15 and 3.
		update("insert into kpi.tr_kpi_daily (day_id_n, actor_type_n, actor_id_n, event_type_n, metrics_type_n, metrics_id_n,"
				+ " dimension_1_n, no_of_events_n, source_type_n, source_id_n, data_flag_n, instance_type_n, instance_id_n)"
				+ " values (20261205, 1, ?, 1160, 1, ?, 10, 2, 0, 0, 0, 0, 0)", actor, voice);
		// DATA116 is an unknown metric for a known actor, 6281160009 is an unknown actor, and the
		// last row is a VOICE116 failure for a known actor. Only the DATA116 string has differing
		// A (10~1) and B (10~2) cells.
		update(FAILURE, "6281160002", 1160L, "DATA116", 5L, 1L, 13001L, "20261205|6281160002|DATA116|1|10|1|10|2", 702L);
		update(FAILURE, "6281160009", 1160L, "VOICE116", 5L, 1L, 13001L, "20261205|6281160009|VOICE116|1|10|1|10|2", 701L);
		update(FAILURE, "6281160002", 1160L, "VOICE116", 5L, 1L, 13001L, "20261205|6281160002|VOICE116|1|10|1|10|1", 702L);

		lookup("ReprocessKPIAggregation", CSVMerger.class).processRequest(116L, 13001L);

		long data = id("select metrics_id_n from kpi.ms_metrics_master where metrics_name_v = 'DATA116'");
		assertEquals("[{metrics_id_n=" + voice + ", dimension_1_n=15, no_of_events_n=3}, {metrics_id_n=" + data
				+ ", dimension_1_n=5, no_of_events_n=1}]", query("select metrics_id_n, dimension_1_n, no_of_events_n from"
				+ " kpi.tr_kpi_daily where event_type_n = 1160 and day_id_n = 20261205 order by metrics_id_n").toString());
		assertEquals(2, query("select 1 from kpi.tr_kpi_monthly where event_type_n = 1160 and month_id_n = 202612").size());
		// Only DATA116 yields a cross-sell row, since its A and B cells differ while the VOICE116
		// string has both cells equal.
		assertEquals("[{metrics_id_n=" + data + "}]", query("select metrics_id_n from kpi.tr_kpi_cs_daily where event_type_n = 1160")
				.toString());
		assertEquals(1, query("select 1 from kpi.tr_kpi_cs_monthly where event_type_n = 1160").size());
		// Only the unknown-actor failure is kept, now rewritten with its own message and code 701.
		assertEquals("[{actor_key_v=6281160009, error_code=701, error_message=Actor 6281160009 does not exist}]",
				query("select actor_key_v, error_code, error_message from kpi.tr_temp_upload_aggr_failure where file_id_n"
						+ " = 13001").toString());
		assertEquals(0, query("select 1 from kpi.tr_temp_upload_aggr where file_id_n = 13001").size());
		Map<String, Object> file = query("select * from interface.tr_interface_file_summary where file_id_n = 13001").get(0);
		assertEquals(9L, file.get("success_count_n"));
		assertEquals(1L, file.get("error_count_n"));
		assertEquals(0, query("select 1 from interface.tr_interface_file_summary_details where file_id_n = 13001 and"
				+ " file_type_v = 'R'").size());
		// The two reprocessed successes are stored with ref_id 13001 and count 1 as Long.
		assertEquals(2, mongo("kpi").getCollection("kpi_116").count(new BasicDBObject("ref_id", 13001L)
				.append("msisdn", "6281160002").append("count", 1L).append("day", 20261205L)));

		// an event aggregated monthly only: its empty daily lookup does not fail the reprocess
		update("delete from kpi.mp_event_frequency_mapping where event_type_n = 1160 and frequency_n = 1");
		update(FAILURE, "6281160002", 1160L, "VOICE116", 5L, 1L, 13001L, "20261206|6281160002|VOICE116|1|10|1|10|1", 702L);
		lookup("ReprocessKPIAggregation", CSVMerger.class).processRequest(116L, 13001L);
		assertEquals(1, query("select 1 from kpi.tr_temp_upload_aggr_failure where file_id_n = 13001").size());
	}

	/** Failures of error code 702 only (two staging rows a record, counted once; actors and metrics added); 999 is left alone. */
	@Test
	public void reprocessKPILacciAggregation() throws Exception {
		// Counts 5, 2 and 3. The four 702 rows are two records (strings X and Y, each in two
		// staging rows), so success becomes 4 and error becomes 1, with only Z left.
		seedFile(13002L, 117L, "KPI_117_20261205.csv", root, IntegrationConstants.FILE_PROCESSED, 5, 2, 3);
		update(FAILURE, "6281170001", 1170L, "VOICE117", 4L, 1L, 13002L, "X", 702L);
		update(FAILURE, "6281170002", 1170L, "VOICE117", 4L, 1L, 13002L, "X", 702L);
		update(FAILURE, "6281170001", 1170L, "DATA117", 4L, 1L, 13002L, "Y", 702L);
		update(FAILURE, "6281170002", 1170L, "DATA117", 4L, 1L, 13002L, "Y", 702L);
		update(FAILURE, "6281170003", 1170L, "VOICE117", 4L, 1L, 13002L, "Z", 999L);

		// The third argument selects error code 702, so the 999 row Z is untouched.
		lookup("ReprocessKPILacciAggregation", ReProcess.class).processRequest(117L, 13002L, 702L);

		// One daily row with one event for each of the four actor and metric pairs.
		assertEquals(4, query("select 1 from kpi.tr_kpi_daily where event_type_n = 1170 and no_of_events_n = 1").size());
		assertEquals(4, query("select 1 from kpi.tr_kpi_monthly where event_type_n = 1170").size());
		assertEquals(1, query("select 1 from kpi.ms_metrics_master where metrics_name_v = 'DATA117'").size());
		assertEquals("[{data_string_v=Z, error_code=999}]", query("select data_string_v, error_code from"
				+ " kpi.tr_temp_upload_aggr_failure where file_id_n = 13002").toString());
		Map<String, Object> file = query("select * from interface.tr_interface_file_summary where file_id_n = 13002").get(0);
		assertEquals(4L, file.get("success_count_n"));
		assertEquals(1L, file.get("error_count_n"));
		// retry_count_n is raised to 1 by the reprocess.
		assertEquals(1L, file.get("retry_count_n"));
	}

	/** The reversal file of file 13003 (count column negated), its file summary, details and control file. */
	@Test
	public void rollbackKPIFeed() throws Exception {
		seedFile(13003L, 116L, "KPI_116_20261205.csv", root, IntegrationConstants.FILE_COMPLETED_STATUS, 2, 2, 0);
		// Payloads are stored as large objects. Only the status 5 row's two lines appear in the
		// output, with the count negated (3 becomes -3 and -2 becomes 2), so the status 6 row is
		// not reverted.
		update("insert into interface.tr_interface_summary (interface_id_n, orgnl_request_data_b, status_n, ref_data3_n) values"
				+ " (116, lo_from_bytea(0, convert_to(?, 'UTF8')), 5, 13003), (116, lo_from_bytea(0, convert_to('x|y|9', 'UTF8')),"
				+ " 6, 13003)", "20261205|62811|VOICE|3|10|1|10|2\n20261205|62812|VOICE|-2|10|1|10|2");

		lookup("RollbackKPIFeed", CSVMerger.class).processRequest(116L, 13003L);

		List<Map<String, Object>> files = query("select * from interface.tr_interface_file_summary where interface_id_n = 116"
				+ " and file_id_n <> 13003");
		assertEquals(1, files.size());
		String name = (String) files.get(0).get("file_name_v");
		// The rollback name is the original base plus an underscore, six digits and _rollback.csv.
		assertTrue(name.matches("KPI_116_20261205_[0-9]{6}_rollback\\.csv"));
		assertEquals(IntegrationConstants.FILE_RECEIVED_STATUS, files.get(0).get("status_n"));
		assertEquals(HEADER + "\n20261205|62811|VOICE|-3|10|1|10|2\n20261205|62812|VOICE|2|10|1|10|2\n", read(root + "out/" + name));
		String ctl = name.replace(".csv", ".ctl");
		// total_count_n is 3 for a header plus two lines.
		assertEquals("[{file_name_v=" + name + ", ctrl_file_name_v=" + ctl + ", total_count_n=3}]", query("select file_name_v,"
				+ " ctrl_file_name_v, total_count_n from interface.tr_interface_file_summary_details where file_id_n = ?",
				files.get(0).get("file_id_n")).toString());
		// The control file ends with |3|, a number, a 32-hex-digit value and the file name.
		assertTrue(read(root + "ctl/" + ctl).matches(".*\\|3\\|[0-9]+\\|[0-9a-f]{32}\\|" + name.replace(".", "\\.")));
	}

	/** No revert columns configured: refused; nothing processed to roll back: no file left behind. */
	@Test
	public void rollbackKPIFeedRefusals() throws Exception {
		// File 13004 has no publisher summary rows, so the first call leaves out/ empty.
		seedFile(13004L, 116L, "KPI_116_20261206.csv", root, IntegrationConstants.FILE_COMPLETED_STATUS, 1, 1, 0);
		lookup("RollbackKPIFeed", CSVMerger.class).processRequest(116L, 13004L);
		assertEquals(0, new File(root + "out").list().length);
		// Without REVERT_COLUMNS the job must throw an ApplicationException with this message.
		update("delete from interface.ms_interface_attr where interface_id_n = 116 and name_v = 'REVERT_COLUMNS'");
		try {
			lookup("RollbackKPIFeed", CSVMerger.class).processRequest(116L, 13004L);
			fail("no revert columns");
		} catch (ApplicationException expected) {
			assertTrue(expected.getMessage().contains("Revert Columns attribute is not configured"));
		}
		// Neither call created a rollback file summary, so only 13004 remains for interface 116.
		assertEquals(1, query("select 1 from interface.tr_interface_file_summary where interface_id_n = 116").size());
	}
}

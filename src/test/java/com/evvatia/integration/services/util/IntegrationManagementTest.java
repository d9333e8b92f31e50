/*
 * Exercises IntegrationManagementBean, looked up from the container, against one interface whose
 * rows each test rebuilds from scratch. The seed deletes everything tied to interface 9001 and
 * inserts the module, the interface and twelve attributes. The tests then check four things: how
 * attributes become a FilePropertiesBean, how a control file and its details row are written, that
 * summary byte fields read and written through the bean match those through the JDBC helper
 * InterfaceServiceUtil, and that an unknown id gives null or an empty list.
 */
package com.evvatia.integration.services.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Before;
import org.junit.Test;

import com.evvatia.entities.integration.InterfaceSummary;
import com.evvatia.integration.services.ContainerTestBase;
import com.evvatia.integration.services.interfaces.FilePropertiesBean;
import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.evvatia.integration.services.interfaces.IntegrationManagement;
import com.evvatia.integration.services.interfaces.IntegrationManagementLocal;

import net.treetechnologies.entities.masters.Status;

/** The rules of IntegrationManagementBean every job rests on, through the container, on interface 9001. */
public class IntegrationManagementTest extends ContainerTestBase {

	/**
	 * Serves as both the module id and the interface id, so module 9001 holds exactly this one
	 * interface.
	 */
	private static final long IID = 9001L;

	private IntegrationManagementLocal local;

	/**
	 * Runs before each test, so every test starts from the same rows whatever an earlier test
	 * inserted.
	 */
	@Before
	public void seed() throws Exception {
		local = lookup("IntegrationManagementBean", IntegrationManagementLocal.class);
		// Details rows must go first: their subquery finds file ids through
		// tr_interface_file_summary, and once those summary rows are gone the details rows would
		// no longer match and would stay behind.
		update("delete from interface.tr_interface_file_summary_details where file_id_n in "
				+ "(select file_id_n from interface.tr_interface_file_summary where interface_id_n = ?)", IID);
		update("delete from interface.tr_interface_file_summary where interface_id_n = ?", IID);
		update("delete from interface.tr_interface_summary where interface_id_n = ?", IID);
		update("delete from interface.ms_interface_attr where interface_id_n = ?", IID);
		update("delete from interface.ms_interface where interface_id_n = ?", IID);
		update("delete from interface.ms_module where module_id_n = ?", IID);
		update("insert into interface.ms_module (module_id_n, name_v) values (?, 'Domain test')", IID);
		update("insert into interface.ms_interface (interface_id_n, module_id_n, name_v, interface_type_n, trans_type_n) "
				+ "values (?, ?, 'DOMAIN_TEST', 1, 1)", IID, IID);
		// Values are all text; FILE_ROW_COUNT and REMOTE_PORT are expected back as numbers (2 and
		// 22), and the S2_ pair is expected to become a separate server entry.
		String[][] attributes = { { "REMOTE_FILE", "feed" }, { "REMOTE_FILE_FORMAT", "csv" }, { "CSV_DELIMETER", "," },
				{ "FILE_HEADERS", "a,b" }, { "FILE_ROW_COUNT", "2" }, { "LOCAL_DIR", "/data/out/" },
				{ "CONTROL_FILE_FORMAT", "ctl" }, { "REMOTE_HOST", "h1" }, { "REMOTE_PORT", "22" },
				{ "S2_REMOTE_HOST", "h2" }, { "S2_REMOTE_DIR", "/in" }, { "REMOTE_WS_URL", "http://x" } };
		for (String[] attribute : attributes) {
			update("insert into interface.ms_interface_attr (interface_id_n, name_v, value_v) values (?, ?, ?)", IID,
					attribute[0], attribute[1]);
		}
	}

	@Test
	public void readFilePropertyBeansFromAttributes() throws Exception {
		List<FilePropertiesBean> beans = local.readFilePropertyBeans(IID);
		// The attributes of one interface are expected to form a single bean.
		assertEquals(1, beans.size());
		FilePropertiesBean bean = beans.get(0);
		assertEquals("feed", bean.getFileName());
		assertEquals("csv", bean.getRemoteFileFormat());
		assertEquals(",", bean.getCsvDelimeter());
		assertEquals("a,b", bean.getFileHeaders());
		assertEquals(2, bean.getFileRowCount().intValue());
		assertEquals("/data/out/", bean.getLocalDir());
		assertEquals("ctl", bean.getControlFileFormat());
		assertEquals("h1", bean.getRemoteHost());
		assertEquals(22, bean.getRemotePort().intValue());
		// No batch-size attribute is seeded, so the bean must carry the default; the constant is
		// compared as a String, hence String.valueOf on the bean's number.
		assertEquals(IntegrationConstants.FILE_DATA_BATCH_SIZE, String.valueOf(bean.getFileDataBatchSize()));
		// The list holds only the S2_ server (h2, /in), not the primary host h1 set above.
		assertEquals(1, bean.getServers().size());
		assertEquals("h2", bean.getServers().get(0).getRemoteHost());
		assertEquals("/in", bean.getServers().get(0).getRemoteDir());
		assertEquals("http://x", local.getInterfaceAttributeValue(IID, IntegrationConstants.REMOTE_WS_URL_ATTR));
	}

	@Test
	public void createControlFileWritesFileAndDetailsRow() throws Exception {
		// The data file has a header and two rows, three newline-terminated lines in 12 bytes.
		File dir = Files.createTempDirectory("ctl").toFile();
		File data = new File(dir, "feed_1.csv");
		FileWriter writer = new FileWriter(data);
		writer.write("a,b\n1,2\n3,4\n");
		writer.close();
		update("insert into interface.tr_interface_file_summary (file_id_n, interface_id_n, file_name_v, status_n) "
				+ "values (nextval('interface.tr_interface_file_sum_seq'), ?, 'feed.csv', ?)", IID,
				IntegrationConstants.FILE_INQUEUE_STATUS);
		// The id comes from a sequence, so it is read back by interface; get(0) relies on the seed
		// having left only this file row.
		Long fileId = (Long) query("select file_id_n from interface.tr_interface_file_summary where interface_id_n = ?",
				IID).get(0).get("file_id_n");
		update("insert into interface.tr_interface_file_summary_details (file_id_n, file_name_v, file_type_v) "
				+ "values (?, 'feed.csv', 'A')", fileId);
		// The details id is taken from the bean's own reader, so the call below updates exactly
		// this row.
		Long detailsId = local.getInterfaceFileSummaryDetails(fileId).get(0).getFileDetailsId();

		// Arguments are the data path, the row count 2, the base name, data format, details id,
		// control format and output folder; the control file is named base name plus "." plus
		// control format, here feed_1.ctl.
		local.createControlFile(data.getPath(), 2L, "feed_1", "csv", detailsId, "ctl", dir.getPath());

		// split takes a regular expression, so the pipe is escaped; field 0 is not checked.
		String[] line = new String(Files.readAllBytes(new File(dir, "feed_1.ctl").toPath()), "UTF-8").split("\\|");
		// Expected 3 matches the three lines of the file (header included), not the count 2 passed
		// in, which instead appears as total_count_n below.
		assertEquals("3", line[1]);
		assertEquals(String.valueOf(data.length()), line[2]);
		assertEquals(DigestUtils.md5Hex(Files.readAllBytes(data.toPath())), line[3]);
		assertEquals("feed_1.csv", line[4]);
		Map<String, Object> row = query("select * from interface.tr_interface_file_summary_details "
				+ "where file_details_id_n = ?", detailsId).get(0);
		// The details row seeded as feed.csv must now carry the data and control file names
		// written by the call.
		assertEquals("feed_1.ctl", row.get("ctrl_file_name_v"));
		assertEquals("feed_1.csv", row.get("file_name_v"));
		assertEquals(2L, row.get("total_count_n"));
	}

	@Test
	public void summaryLargeObjectsAgreeWithJdbcTwin() throws Exception {
		InterfaceSummary summary = new InterfaceSummary();
		Status status = new Status();
		status.setStatusId(IntegrationConstants.IN_QUEUE_STATUS);
		summary.setInterfaces(local.getInterfaceById(IID));
		summary.setStatus(status);
		summary.setOriginalRequestData("orig|1".getBytes("UTF-8"));
		summary.setRequestData("{\"req\":1}".getBytes("UTF-8"));
		summary.setRetryCount(0L);
		summary.setReferenceData1("R1");
		// The transaction id is assigned on create and links the reads through both access paths.
		Long transactionId = local.createInterfaceSummary(summary).getTransactionId();

		InterfaceSummary jdbc = new InterfaceServiceUtil().getInterfaceSummary(transactionId);
		assertArrayEquals("{\"req\":1}".getBytes("UTF-8"), jdbc.getRequestData());
		assertArrayEquals("orig|1".getBytes("UTF-8"), jdbc.getOriginalRequestData());

		// Only the response is set on the JDBC copy; the request bytes asserted next must survive
		// that update unchanged.
		jdbc.setResponseData("resp".getBytes("UTF-8"));
		new InterfaceServiceUtil().updateInterfaceSummary(jdbc);
		InterfaceSummary read = local.getInterfaceSummary(transactionId);
		assertArrayEquals("resp".getBytes("UTF-8"), read.getResponseData());
		assertArrayEquals("{\"req\":1}".getBytes("UTF-8"), read.getRequestData());
		assertEquals(IntegrationConstants.IN_QUEUE_STATUS, read.getStatus().getStatusId());
		// With both middle filters null the lookup still finds the single row by ref R1, status
		// and interface.
		assertEquals(1, local.getInterfaceSummaryByRefData1("R1", null, null, IntegrationConstants.IN_QUEUE_STATUS, IID).size());
	}

	@Test
	public void unknownInterfaceIsNull() throws Exception {
		// The remote and local views of the same bean must both answer an unknown id with null
		// rather than throw.
		IntegrationManagement remote = lookup("IntegrationManagementBean", IntegrationManagement.class);
		assertNull(remote.getInterfaceById(99999L));
		assertNull(local.getInterfaceById(99999L));
		assertNull(local.getInterfaceAttributeValue(99999L, IntegrationConstants.CSV_DELIMETER_ATTR));
		assertTrue(local.readFilePropertyBeans(99999L).isEmpty());
		// Walking from the interface to its module and back must reach interface 9001 again; index
		// 0 holds because module 9001 has one interface.
		assertEquals(IID, remote.getInterfaceById(IID).getModule().getInterfaces().get(0).getInterfaceId().longValue());
	}
}

/*
 * Runs the notification, converter and callback services from the container against the database,
 * Mongo and the external mail, SMS and HTTP servers. The class seed runs once and recreates the
 * module and interfaces 9701 to 9705 with their attributes. Each test then inserts its own summary
 * or notification rows, with ids in the 9701xx range, calls one service, and checks the rows, the
 * JSON or the delivered message. Subjects and texts carry System.nanoTime so a test can find its
 * own mail or SMS among those left by earlier runs.
 */
package com.evvatia.integration.services.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evvatia.integration.services.ContainerTestBase;
import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.evvatia.integration.services.interfaces.ResponseBean;
import com.evvatia.integration.services.interfaces.callback.CallbackProcessor;
import com.evvatia.integration.services.interfaces.converter.DataConverter;
import com.evvatia.integration.services.interfaces.notification.NotificationInterface;
import com.evvatia.integration.services.interfaces.util.IntegrationUtilManagementLocal;
import com.evvatia.integration.services.sms.SingletonSms;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The notification, converter and callback jobs through the container: notification request on the JMS queue, failure status, rendering, e-mail to the
 * SMTP stand-in (bounced address skipped, attachment through the publisher), SMS to the SMSC stand-in (too long
 * refused), CSV to JSON (entity and Mongo query mappings, missing mapping), callback to the publisher.
 * Needs scripts/db.sh and scripts/stubs.sh start (mail, smsc, target, mongo stand-ins).
 */
public class NotifyJobsTest extends ContainerTestBase {

	/**
	 * The HTTP service answers the publisher at /attachment and /callback and lists the requests
	 * it received at /requests.
	 */
	private static final String TARGET = "http://127.0.0.1:8089";
	/**
	 * The mail server writes each received message as a file here, and the SMS server appends one
	 * JSON object per line to the log.
	 */
	private static final File MAIL_DIR = new File("/tmp/evvatia-stubs/mail");
	private static final File SMSC_LOG = new File("/tmp/evvatia-stubs/smsc/received.jsonl");

	@BeforeClass
	public static void seed() throws Exception {
		// the SMTP stand-in's STARTTLS key is self-signed (the mail session takes the JVM's system properties)
		System.setProperty("mail.smtp.ssl.trust", "*");
		// The range covers every interface id the class uses, and the interface rows themselves
		// are deleted after the rows that carry their id.
		for (String table : new String[] {"ms_interface_attr", "ms_interface_notification", "tr_interface_summary", "ms_interface"}) {
			update("delete from interface." + table + " where interface_id_n between 9701 and 9709");
		}
		// Only the failure rows of this class's transactions are cleared, so
		// failureStatusAndFailureRow can expect exactly one row for its id.
		update("delete from interface.tr_interface_failure where trans_id_n between 970100 and 970199");
		update("delete from interface.ms_module where module_id_n = 9701");
		// The module name "Notify" is what notifications report as interfaceName, not the
		// interface name NOTIFY_FEED.
		update("insert into interface.ms_module (module_id_n, name_v) values (9701, 'Notify')");
		String sql = "insert into interface.ms_interface (interface_id_n, module_id_n, name_v, interface_type_n, trans_type_n, publisher_v) values (?, 9701, ?, ?, ?, ?)";
		// Only the two interfaces that send outward, 9702 and 9703, get a publisher; 9701 and 9705
		// keep null.
		update(sql, 9701L, "NOTIFY_FEED", 1L, 1L, null);
		update(sql, 9702L, "NOTIFY_ATTACHMENT", 2L, 2L, PUBLISHER);
		update(sql, 9703L, "NOTIFY_CALLBACK", 2L, 2L, PUBLISHER);
		update(sql, 9705L, "SALES_ORDER", 1L, 1L, null);
		// The attachment fetch of the mail test reads this URL from interface 9702; 9703 gets the
		// callback URL and the JNDI name of its processor, and 9705 gets the template the CSV
		// converter fills.
		attrs(9702L, IntegrationConstants.REMOTE_WS_URL_ATTR, TARGET + "/attachment");
		attrs(9703L, IntegrationConstants.REMOTE_WS_URL_ATTR, TARGET + "/callback", IntegrationConstants.CALL_BACK_JNDI_NAME, PUBLISHER);
		attrs(9705L, IntegrationConstants.TEMPLATE_NAME_ATTR, "SALES_ORDER.json");
	}

	@Test
	public void notificationRequestGoesOnTheQueue() throws Exception {
		String sql = "insert into interface.ms_interface_notification (notification_id_n, interface_id_n, scenario_v, subject_v, template_name_v,"
				+ " to_address_v, to_first_name_v, media_v, language_v, status_n) values (?, 9701, 'FILE_REJECTION_FULL_1', 'File rejected', 'FILE_REJECTION_FULL', ?, 'Ana', ?, 'en', ?)";
		// The e-mail and SMS rows carry status 1 and are sent. The row in IN_QUEUE_STATUS must be
		// left out, which the count of 2 checks.
		update(sql, 970101L, "ops@notify.test", "email", 1L);
		update(sql, 970102L, "628119701", "sms", 1L);
		update(sql, 970103L, "old@notify.test", "email", IntegrationConstants.IN_QUEUE_STATUS); // not active
		Map<String, Object> input = new LinkedHashMap<String, Object>();
		input.put("fileNames", "f9701.csv");
		input.put("errorCode", 229L);
		// The input map becomes the data of each notification, next to the recipient's name and
		// the module name read from the tables.
		lookup("IntegrationUtilManagementImpl", IntegrationUtilManagementLocal.class).prepareNotificationJsonData(9701L, "FILE_REJECTION_FULL_1", input);

		String text = notification(""); // the next one
		assertNotNull("no notification request on the queue", text);
		JSONObject request = (JSONObject) JSONValue.parse(text);
		// The source is "Interface_" plus the scenario, and sourceRefId is the interface id.
		assertEquals("Interface_FILE_REJECTION_FULL_1", request.get("source"));
		assertEquals(9701L, request.get("sourceRefId"));
		JSONArray notifications = (JSONArray) request.get("notifications");
		assertEquals(2, notifications.size()); // the inactive row is left out
		// The notifications are expected in the order of the inserted rows: the e-mail first, then
		// the SMS.
		JSONObject email = (JSONObject) notifications.get(0);
		assertEquals("email", email.get("media"));
		assertEquals("ops@notify.test", email.get("to"));
		assertEquals("FILE_REJECTION_FULL", email.get("templateName"));
		JSONObject data = (JSONObject) email.get("data");
		assertEquals("Ana", data.get("firstName"));
		assertEquals("Notify", data.get("interfaceName"));
		assertEquals("f9701.csv", data.get("fileNames"));
		assertEquals("628119701", ((JSONObject) notifications.get(1)).get("to"));
	}

	@Test
	public void failureStatusAndFailureRow() throws Exception {
		// ref_data3_n 5501 must come back as file_id_n on the failure row, so the summary's
		// reference is copied there.
		update("insert into interface.tr_interface_summary (trans_id_n, interface_id_n, status_n, ref_data3_n) values (970111, 9701, 2, 5501)");
		ResponseBean failure = new ResponseBean();
		failure.setTransactionId(970111L);
		failure.setStatusId(IntegrationConstants.ERROR_STATUS);
		failure.setErrorCode(213L);
		failure.setErrorMessage("refused by target");
		failure.setResponseData("{\"res_code\":101}");
		failure.setResponseTime(new Date());
		failure.setRefData5("retry later");
		// One call sets the summary status and ref_data5_v and inserts one failure row. The
		// response data is stored as a large object, which is why the query reads it with lo_get
		// and convert_from.
		lookup("IntegrationUtilManagementImpl", IntegrationUtilManagementLocal.class).updateInterfaceFailerStatus(failure);

		Map<String, Object> summary = query("select status_n, ref_data5_v from interface.tr_interface_summary where trans_id_n = 970111").get(0);
		assertEquals(IntegrationConstants.ERROR_STATUS, summary.get("status_n"));
		assertEquals("retry later", summary.get("ref_data5_v"));
		List<Map<String, Object>> failures = query("select error_code_n, error_message_v, file_id_n, convert_from(lo_get(response_data_b), 'UTF8') response"
				+ " from interface.tr_interface_failure where trans_id_n = 970111");
		assertEquals(1, failures.size());
		assertEquals(213L, failures.get(0).get("error_code_n"));
		assertEquals("refused by target", failures.get(0).get("error_message_v"));
		assertEquals(5501L, failures.get(0).get("file_id_n"));
		assertEquals("{\"res_code\":101}", failures.get(0).get("response"));
	}

	@Test
	public void rendersEmailAndSmsFromTemplates() throws Exception {
		// The data fields fill the template placeholders; errorCode 230 and the reason must both
		// appear in the rendered text.
		String data = "{\"firstName\":\"Ana\",\"interfaceName\":\"Notify\",\"fileNames\":\"f9701.csv\",\"errorCode\":230,\"reason\":\"2 lines refused\"}";
		String request = "{\"source\":\"Interface_FILE_REJECTION_PARTIAL_1\",\"sourceRefId\":9701,\"notifications\":["
				+ "{\"subject\":\"Partial\",\"templateName\":\"FILE_REJECTION_PARTIAL\",\"to\":\"ops@notify.test\",\"cc\":\"\",\"bcc\":\"\",\"media\":\"email\",\"language\":\"en\",\"data\":" + data + "},"
				+ "{\"subject\":\"Partial\",\"templateName\":\"FILE_REJECTION_PARTIAL\",\"to\":\"628119701\",\"cc\":\"\",\"bcc\":\"\",\"media\":\"sms\",\"language\":\"en\",\"data\":" + data + "}]}";
		// The converter returns a JSON array with one message per notification, in request order,
		// each holding the rendered message.
		JSONArray messages = (JSONArray) JSONValue.parse(lookup("NotificationConverter", DataConverter.class).processRequest(9701L, request, null));
		assertEquals(2, messages.size());
		JSONObject email = (JSONObject) messages.get(0);
		assertEquals("ops@notify.test", email.get("to"));
		assertEquals("Partial", email.get("subject"));
		assertTrue((String) email.get("message"), ((String) email.get("message")).startsWith("Dear Ana,<br/>"));
		assertTrue(((String) email.get("message")).contains("The file f9701.csv of Notify has been processed partially; the rejected lines are in the rejection file (error 230): 2 lines refused<br/>"));
		// The SMS template renders a shorter text without HTML, compared after trimming.
		assertEquals("Dear Ana, file f9701.csv of Notify processed partially (error 230).", ((String) ((JSONObject) messages.get(1)).get("message")).trim());
	}

	@Test
	public void mailSkipsBouncedAddressesAndCarriesAttachment() throws Exception {
		// Deleting before the insert keeps reruns from adding the bounced address twice.
		update("delete from public.ms_bounced_email where bounce_mail_id_v = 'bounced@notify.test'");
		update("insert into public.ms_bounced_email (bounce_mail_id_v) values ('bounced@notify.test')");
		NotificationInterface email = lookup("EmailNotification", NotificationInterface.class);
		String subject = "Notify mail " + System.nanoTime();
		// One good and one bounced recipient: the mail is sent to the good address only, and the
		// bounced one appears nowhere in the stored message.
		ResponseBean sent = email.processRequest(mail("good@notify.test,bounced@notify.test", subject), null, null);
		assertEquals("SUCCESS", sent.getStatus());
		String received = awaitMail(subject);
		assertTrue(received, received.contains("To: good@notify.test"));
		assertFalse(received.contains("bounced@notify.test"));
		assertTrue(received.contains("<p>hello</p>"));

		// When every recipient is bounced, nothing is sent, and the call reports Error.
		ResponseBean none = email.processRequest(mail("bounced@notify.test", subject + " none"), null, null);
		assertEquals("Error", none.getStatus());
		assertEquals("Atleast one recipient must be there", none.getErrorMessage());

		// attachment: fetched through the publisher from the REMOTE_WS_URL of the summary's interface
		update("insert into interface.tr_interface_summary (trans_id_n, interface_id_n, status_n) values (970121, 9702, 2)");
		// The summary row 970121 belongs to 9702, so the attachment is fetched from that
		// interface's REMOTE_WS_URL with the given path.
		Map<String, Object> withAttachment = mail("good@notify.test", subject + " attached");
		withAttachment.put("attachementPath", "/reports/f9701.csv");
		assertEquals("SUCCESS", email.processRequest(withAttachment, 970121L, null).getStatus());
		String attached = awaitMail(subject + " attached");
		assertTrue(attached, attached.contains("filename=attachment_"));
		String body = "{\"file_path\":\"/reports/f9701.csv\"}"; // the request the publisher posted, sent back as the file
		// The returned file may be stored in the mail as plain text or in Base64, depending on how
		// the part is encoded, so either form is accepted.
		assertTrue(attached, attached.contains(body) || attached.contains(Base64.getEncoder().encodeToString(body.getBytes(StandardCharsets.UTF_8))));
	}

	@Test
	public void smsReachesTheSmscAndTooLongIsRefused() throws Exception {
		NotificationInterface sms = lookup("SmsNotification", NotificationInterface.class);
		String text = "Notify sms " + System.nanoTime();
		Map<String, Object> message = new LinkedHashMap<String, Object>();
		message.put("to", "628119701");
		message.put("message", text);
		// The message must reach the SMS server with the configured source number as sender.
		assertEquals("SUCCESS", sms.processRequest(message, null, null).getStatus());
		JSONObject received = awaitSms(text);
		assertEquals("628119701", received.get("to"));
		assertEquals(IntegrationConstants.SMSC_SRC_NO, received.get("from"));
		// a session that is no longer bound is bound again for the next message
		SingletonSms.getInstance().getSession().unbindAndClose();
		// awaitSms on this second text proves the closed session was bound again and the message
		// delivered.
		String again = "Notify sms again " + System.nanoTime();
		message.put("message", again);
		assertEquals("SUCCESS", sms.processRequest(message, null, null).getStatus());
		awaitSms(again);

		StringBuilder tooLong = new StringBuilder("Notify long " + System.nanoTime());
		// Appends " x" until the text is longer than CHUNK_SMS_SIZE, so it always exceeds the
		// limit by at least one character.
		while (tooLong.length() <= IntegrationConstants.CHUNK_SMS_SIZE) {
			tooLong.append(" x");
		}
		message.put("message", tooLong.toString());
		ResponseBean refused = sms.processRequest(message, null, null);
		assertEquals("Error", refused.getStatus());
		assertEquals(IntegrationConstants.INTERNAL_SERVER_ERROR, refused.getErrorCode());
		assertEquals("Message exceeds the limit 140 characters.", refused.getErrorMessage());
		// Waits half a second so a wrongly sent message would have reached the log; the
		// 30-character prefix includes the nanoTime, so it matches only this message.
		Thread.sleep(500);
		assertFalse(new String(Files.readAllBytes(SMSC_LOG.toPath()), StandardCharsets.UTF_8).contains(tooLong.toString().substring(0, 30)));
	}

	@Test
	public void csvLineToJsonWithEntityAndMongoMappings() throws Exception {
		// DLR-9701 maps to entity 97001, and the converter returns that id as the string "97001"
		// in dealer_id.
		update("delete from public.tr_entity_mapping where id_1_v = 'DLR-9701'");
		update("insert into public.tr_entity_mapping (entity_type_n, entity_id_n, application_id_n, id_1_v) values (1, 97001, 1, 'DLR-9701')");
		DBCollection products = mongo("product").getCollection("product_properties");
		// Removes and reinserts the two SKUs, so each skuCode maps to exactly one prd_id when the
		// converter looks it up in Mongo.
		products.remove(new BasicDBObject("skuCode", new BasicDBObject("$in", java.util.Arrays.asList("SKU-9701A", "SKU-9701B"))));
		products.insert(new BasicDBObject("skuCode", "SKU-9701A").append("prd_id", 97011L));
		products.insert(new BasicDBObject("skuCode", "SKU-9701B").append("prd_id", 97012L));
		DataConverter converter = lookup("CSVtoJSONConverter", DataConverter.class);
		// The line is split on "#": order number, dealer, an empty field, then items separated by
		// commas, each "sku@qty". prd_id comes back as a string and qty as a number. channel and
		// header.src_system are not in the line, so they come from the conversion setup.
		JSONObject json = (JSONObject) JSONValue.parse(converter.processRequest(9705L, "SO-9701#DLR-9701##SKU-9701A@2,SKU-9701B@5", null));
		assertEquals(json.toJSONString(), "SO-9701", json.get("so_number"));
		assertEquals("97001", json.get("dealer_id"));
		assertEquals("INTERFACE", json.get("channel"));
		assertEquals("DWH", ((JSONObject) json.get("header")).get("src_system"));
		JSONArray items = (JSONArray) json.get("items");
		assertEquals(2, items.size());
		assertEquals("97012", ((JSONObject) items.get(1)).get("prd_id"));
		assertEquals(5L, ((JSONObject) items.get(1)).get("qty"));
		// a value with a double quote is looked up as it stands
		products.remove(new BasicDBObject("skuCode", "TV-32\""));
		// A skuCode containing a double quote must still match its stored document and give prd_id
		// 97013.
		products.insert(new BasicDBObject("skuCode", "TV-32\"").append("prd_id", 97013L));
		json = (JSONObject) JSONValue.parse(converter.processRequest(9705L, "SO-9703#DLR-9701##TV-32\"@1", null));
		assertTrue(json.toJSONString(), json.toJSONString().contains("\"prd_id\":\"97013\""));

		// An unknown dealer stops the conversion with a FAIL object whose keys are ErrorCode and
		// ErrorMessage, and the message ends with the value that was looked up.
		JSONObject missing = (JSONObject) JSONValue.parse(converter.processRequest(9705L, "SO-9702#DLR-NONE##SKU-9701A@1", null));
		assertEquals(missing.toJSONString(), "FAIL", missing.get("STATUS"));
		assertEquals(IntegrationConstants.MAPPING_DATA_NOT_FOUND_ERROR, missing.get("ErrorCode"));
		assertEquals("STS data is not available for given value::DLR-NONE", missing.get("ErrorMessage"));
	}

	@Test
	public void callbackReachesThePublisherOfTheInterface() throws Exception {
		// The summary row can be found by its transaction id or by ref_data1_v, and both calls
		// must reach the publisher of interface 9703.
		update("insert into interface.tr_interface_summary (trans_id_n, interface_id_n, status_n, ref_data1_v) values (970131, 9703, 7, 'CB-9701')");
		CallbackProcessor callback = lookup("IntegrationCallbackProcessor", CallbackProcessor.class);
		String byId = "{\"callback\":\"by-id-" + System.nanoTime() + "\"}";
		assertTrue("SUCCESS".equalsIgnoreCase(callback.processRequest("970131", byId).getStatus()));
		String byReference = "{\"callback\":\"by-ref-" + System.nanoTime() + "\"}";
		ResponseBean answer = callback.processRequest("CB-9701", byReference);
		assertTrue(answer.getErrorMessage(), "SUCCESS".equalsIgnoreCase(answer.getStatus()));
		String requests = IOUtils.toString(new URL(TARGET + "/requests").openStream(), StandardCharsets.UTF_8);
		// substring(13, length - 2) strips the 13 characters of {"callback":" and the trailing "},
		// leaving the unique by-id or by-ref token to search for in the logged requests.
		assertTrue(requests.contains(byId.substring(13, byId.length() - 2)));
		assertTrue(requests.contains(byReference.substring(13, byReference.length() - 2)));
	}

	/**
	 * cc and bcc are empty strings, and the fixed HTML body is what the mail test looks for in the
	 * delivered message.
	 */
	private static Map<String, Object> mail(String to, String subject) {
		Map<String, Object> mail = new LinkedHashMap<String, Object>();
		mail.put("to", to);
		mail.put("cc", "");
		mail.put("bcc", "");
		mail.put("subject", subject);
		mail.put("message", "<p>hello</p>");
		return mail;
	}

	/** The mail the SMTP stand-in kept with this subject (waits up to 5 s). */
	private static String awaitMail(String subject) throws Exception {
		// Polls 50 times with 100 ms pauses; listFiles returns null while the folder does not
		// exist yet. The "\r" after the subject keeps "X" from matching a mail whose subject is "X
		// attached" or "X none".
		for (int i = 0; i < 50; i++) {
			File[] files = MAIL_DIR.listFiles();
			for (File file : files == null ? new File[0] : files) {
				String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
				if (text.contains("Subject: " + subject + "\r")) {
					return text;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no mail with subject " + subject);
	}

	/** The message the SMSC stand-in kept with this text (waits up to 5 s). */
	private static JSONObject awaitSms(String text) throws Exception {
		// The log may not exist before the first message; each line is parsed on its own, and the
		// text must match exactly.
		for (int i = 0; i < 50; i++) {
			if (SMSC_LOG.exists()) {
				for (String line : Files.readAllLines(SMSC_LOG.toPath(), StandardCharsets.UTF_8)) {
					JSONObject sms = (JSONObject) JSONValue.parse(line);
					if (text.equals(sms.get("text"))) {
						return sms;
					}
				}
			}
			Thread.sleep(100);
		}
		// Reached only after about 5 s with no matching line.
		throw new AssertionError("no SMS " + text);
	}
}

package com.evvatia.integration.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Before;
import org.junit.Test;

import com.evvatia.integration.services.interfaces.CreateOrUpdateSOBean;
import com.evvatia.integration.services.interfaces.ExternalInterface;
import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.evvatia.integration.services.interfaces.ItemBean;
import com.evvatia.integration.services.interfaces.UpdateSOResponseBean;

/**
 * The SOAP job: ExternalInterfaceImpl.updateSOStatus called over SOAP (HTTP BASIC login, role default) as SAP calls it,
 * publishing through WebServicePublisher to the target-system stand-in (stubs TargetStub, 127.0.0.1:8089).
 */
public class ExternalInterfaceSoapTest extends ContainerTestBase {

	/**
	 * Used both as the interface id and as its module id, so seed() replaces every row under this
	 * one number.
	 */
	private static final long IID = IntegrationConstants.UPDATE_SO_STATUS_INTERFACE_ID;
	private static final String TARGET = "http://127.0.0.1:8089";

	@Before
	public void seed() throws Exception {
		// Failures are found through this interface's summary rows, so they must be deleted before
		// those summaries; run afterwards, the subquery would match nothing and the failures would
		// stay.
		update("delete from interface.tr_interface_failure where trans_id_n in "
				+ "(select trans_id_n from interface.tr_interface_summary where interface_id_n = ?)", IID);
		update("delete from interface.tr_interface_summary where interface_id_n = ?", IID);
		update("delete from interface.ms_interface_attr where interface_id_n = ?", IID);
		update("delete from interface.ms_interface where interface_id_n = ?", IID);
		update("delete from interface.ms_module where module_id_n = ?", IID);
		update("insert into interface.ms_module (module_id_n, name_v) values (?, 'SAP')", IID);
		// Type 2 and publisher_v PUBLISHER are what ContainerTestBase.seedInterface writes for a
		// sending interface, so the service publishes through WebServicePublisher.
		update("insert into interface.ms_interface (interface_id_n, module_id_n, name_v, interface_type_n, trans_type_n, publisher_v) "
				+ "values (?, ?, 'UPDATE_SO_STATUS', 2, 2, ?)", IID, IID, PUBLISHER);
		attrs(IID, IntegrationConstants.REMOTE_WS_URL_ATTR, TARGET + "/order");
		// Delete-then-insert keeps the seed repeatable; DELIVERED_T, the status order() sends,
		// maps to 772, which the first test expects in the published order.
		update("delete from public.tr_entity_mapping where entity_type_n = ? and id_1_v = 'DELIVERED_T'",
				IntegrationConstants.SO_STATUS_ENTITY_TYPE);
		update("insert into public.tr_entity_mapping (entity_type_n, entity_id_n, application_id_n, id_1_v) values (?, 772, ?, 'DELIVERED_T')",
				IntegrationConstants.SO_STATUS_ENTITY_TYPE, IntegrationConstants.INTERFACE_APPLICATION_ID);
	}

	@Test
	public void goodRequestIsPublishedAndSummaryCompleted() throws Exception {
		String soNumber = "SO" + System.currentTimeMillis();
		UpdateSOResponseBean response = port().updateSOStatus(order(soNumber));

		JSONObject kept = keptRequest(soNumber);
		assertEquals("1", response.getStatus());
		assertEquals(String.valueOf(100000 + (Long) kept.get("seq")), response.getMobiiPONumber());
		assertEquals(soNumber, response.getSapSONumber());
		// The kept body is JSON text; the order sits at envelope.payload.order.
		JSONObject order = (JSONObject) ((JSONObject) ((JSONObject) ((JSONObject) JSONValue.parse((String) kept.get("body")))
				.get("envelope")).get("payload")).get("order");
		assertEquals("772", order.get("status"));
		assertEquals("MAT-1", ((JSONObject) ((JSONArray) order.get("products")).get(0)).get("matrl_code"));

		// The request and response columns hold large-object ids, which lo_get and convert_from
		// turn back into UTF-8 text for comparison.
		List<Map<String, Object>> rows = query("select status_n, ref_data1_v, convert_from(lo_get(request_data_b), 'UTF8') req, "
				+ "convert_from(lo_get(response_data_b), 'UTF8') res from interface.tr_interface_summary where interface_id_n = ?", IID);
		assertEquals(1, rows.size());
		assertEquals(IntegrationConstants.COMPLETED_STATUS.longValue(), ((Number) rows.get(0).get("status_n")).longValue());
		assertEquals(soNumber, rows.get(0).get("ref_data1_v"));
		assertEquals(kept.get("body"), rows.get(0).get("req"));
		assertTrue(((String) rows.get(0).get("res")).contains("\"ord_master_id\":" + response.getMobiiPONumber()));
	}

	@Test
	public void anonymousRefusedEmptySoNumberFaultsRefusalAnswersZero() throws Exception {
		// Removing both credentials makes the next call anonymous; it must fail as a
		// WebServiceException and write no summary row.
		ExternalInterface port = port();
		Map<String, Object> requestContext = ((BindingProvider) port).getRequestContext();
		requestContext.remove(BindingProvider.USERNAME_PROPERTY);
		requestContext.remove(BindingProvider.PASSWORD_PROPERTY);
		try {
			port.updateSOStatus(order("SO-ANONYMOUS"));
			fail("a caller without login must be refused");
		} catch (WebServiceException expected) {
			assertTrue(query("select 1 from interface.tr_interface_summary where interface_id_n = ?", IID).isEmpty());
		}
		// A fresh port, because the previous one has lost its login.
		port = port();
		try {
			// A blank SO number must come back as the typed fault, not as a response bean.
			port.updateSOStatus(order(" "));
			fail("an empty SO number must come back as a fault");
		} catch (ExternalInterface.UpdateSOStatusException expected) {
			// the fault is typed; its text (faultstring "SO Number is mandatory ...") is not in the fault detail
		}
		assertTrue(query("select 1 from interface.tr_interface_summary where interface_id_n = ?", IID).isEmpty());
		UpdateSOResponseBean refused = port.updateSOStatus(order("SO-REFUSE-" + System.currentTimeMillis()));
		assertEquals("0", refused.getStatus());
		assertEquals("Request refused by target system (REFUSE marker)", refused.getRejectionNote());
	}

	/** The SOAP client of the endpoint the container serves (address from container.properties), logged in by BASIC auth. */
	private static ExternalInterface port() throws Exception {
		Properties properties = IntegrationServer.loadContainerProperties();
		// The host and port come from the same container properties the embedded container was
		// started with.
		URL wsdl = new URL("http://" + properties.getProperty("httpejbd.bind") + ":" + properties.getProperty("httpejbd.port")
				+ "/IntegrationPublishers/ExternalInterfaceImpl?wsdl");
		// The namespace and service name must match those in the served WSDL, or the port cannot
		// be resolved.
		ExternalInterface port = Service.create(wsdl, new QName("http://services.integration.evvatia.com/", "ExternalInterfaceImplService"))
				.getPort(ExternalInterface.class);
		Map<String, Object> requestContext = ((BindingProvider) port).getRequestContext();
		requestContext.put(BindingProvider.USERNAME_PROPERTY, IntegrationConstants.INTEGRATION_LOGIN_USER);
		requestContext.put(BindingProvider.PASSWORD_PROPERTY, IntegrationConstants.INTEGRATION_LOGIN_PASSWORD);
		return port;
	}

	/**
	 * The fields are fixed so assertions can rely on them: DELIVERED_T matches the seeded mapping,
	 * and the single item MAT-1 is checked in the published products.
	 */
	private static CreateOrUpdateSOBean order(String soNumber) {
		CreateOrUpdateSOBean bean = new CreateOrUpdateSOBean();
		bean.setSoNumber(soNumber);
		bean.setSourceChannel("SAP");
		bean.setSoStatus("DELIVERED_T");
		bean.setSoAmount("150.00");
		bean.setOrderType("ZOR");
		bean.setDistributionChannel("10");
		bean.setDivision("00");
		bean.setShipToParty("P-100");
		bean.setPoDate("2026-12-01");
		bean.setRequestDeliveryDate("2026-12-05");
		ItemBean item = new ItemBean();
		item.setMaterialCode("MAT-1");
		item.setQuantity("3");
		bean.setItems(Arrays.asList(item));
		return bean;
	}

	/** The request the target stand-in kept whose body holds the given text. */
	private static JSONObject keptRequest(String text) throws Exception {
		// With -1 as the sequence bound, every kept request is searched, including one with
		// sequence 0.
		for (Object kept : targetRequests(-1)) {
			if (((String) ((JSONObject) kept).get("body")).contains(text)) {
				return (JSONObject) kept;
			}
		}
		// Passing null always fails with this message; the return below only satisfies the
		// compiler.
		assertNotNull("the target stand-in holds no request with " + text, null);
		return null;
	}
}

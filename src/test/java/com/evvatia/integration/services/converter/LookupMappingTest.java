/*
 * Checks the LookupMapping bean, obtained from the container, against mapping rows each test
 * deletes and re-inserts itself. A lookup either returns the mapped value or returns null when no
 * row matches.
 */
package com.evvatia.integration.services.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

import com.evvatia.integration.services.ContainerTestBase;
import com.evvatia.integration.services.interfaces.converter.LookupMappingLocal;
import com.evvatia.integration.services.interfaces.converter.PartyDetailsBean;

/** The master-data lookups of LookupMapping, through the container, on rows of the INTERFACE_SCHEMA_NAME tables. */
public class LookupMappingTest extends ContainerTestBase {

	@Test
	public void entityIdFoundAndNotFound() throws Exception {
		// Deleting the test's own rows first keeps the insert from duplicating on reruns.
		update("delete from public.tr_entity_mapping where entity_type_n = 901");
		update("insert into public.tr_entity_mapping (entity_type_n, entity_id_n, application_id_n, id_1_v) values (901, 9001, 1, 'EXT-9001')");
		LookupMappingLocal lookup = lookup("LookupMapping", LookupMappingLocal.class);
		assertEquals(Long.valueOf(9001), lookup.getLookupEntityId(901L, "EXT-9001", 1L));
		assertEquals("EXT-9001", lookup.getLookupEntity(901L, 9001L, 1L));
		assertNull(lookup.getLookupEntityId(901L, "EXT-9001", 2L));
		assertNull(lookup.getLookupEntity(901L, 9002L, 1L));
	}

	@Test
	public void partyDetailsOfDirectlyMappedParty() throws Exception {
		update("delete from public.ms_party_role_mapping where id_1_v = 'EXT-P1'");
		update("insert into public.ms_party_role_mapping (id_1_v, party_id_n, role_type_n, application_id_n) values ('EXT-P1', 7001, 101, 1)");
		PartyDetailsBean party = new PartyDetailsBean();
		party.setExtPartyId("EXT-P1");
		// The call fills the passed beans in place; party id 7001 and role type 101 come back as
		// strings.
		lookup("LookupMapping", LookupMappingLocal.class).getLookupPartyDetails(Arrays.asList(party), 1L);
		assertEquals("7001", party.getPartyId());
		assertEquals("101", party.getRoleTypeId());
	}
}

/*
 * Answers lookup questions for an integration layer in two ways: native SQL queries on the
 * interface schema, and DOM or XPath work on XML messages. The query methods bind named parameters
 * and read the first row, or every row, of the result by column position. They either return a
 * String, Long or bean list, or fill in the caller's PartyDetailsBean objects, which later calls
 * such as the supplier, user and parent lookups read back through getPartyId and getRoleTypeId.
 * The XML methods parse a string once with convertStringToDocument and then select values with
 * XPath or tag-name searches. They can also find a value near a matching tag, or prune child
 * elements before convertDocumentToString writes the document out. No state is kept between calls
 * apart from the injected EntityManager.
 */
package com.evvatia.integration.services.converter;

import com.evvatia.common.configuration.PropertiesLoader;
import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.evvatia.integration.services.interfaces.converter.LookupMappingLocal;
import com.evvatia.integration.services.interfaces.converter.PartyDetailsBean;
import com.evvatia.integration.services.interfaces.converter.ProductDetailsBean;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import net.treetechnologies.common.logger.TLogger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A stateless local EJB with container-managed transactions. REQUIRED means each business method
 * joins the caller's transaction, or starts one when none is active.
 */
@Stateless
@TransactionAttribute(value = TransactionAttributeType.REQUIRED)
@TransactionManagement(value = TransactionManagementType.CONTAINER)
@Local(value = { LookupMappingLocal.class })
public class LookupMapping implements LookupMappingLocal {

	// Injected per bean instance for the named persistence unit. Every query here is native SQL
	// against the schema named by IntegrationConstants.INTERFACE_SCHEMA_NAME, so results come back
	// as raw column values or Object arrays rather than entities.
	@PersistenceContext(unitName = "com.evvatia.dev")
	EntityManager entityManager;

	/**
	 * Gets the target tag value.
	 * 
	 * @param sourceTag
	 *            the source tag
	 * @param value
	 *            the value
	 * @param sourceTagFilter
	 *            the source tag filter
	 * @param filterTagValue
	 *            the filter tag value
	 * @param targetTag
	 *            the target tag
	 * @param element
	 *            the element
	 * @return the target tag value
	 * @throws Exception
	 *             the exception
	 */
	public String getTargetTagValue(final String sourceTag, final String value, final String sourceTagFilter,
			final String filterTagValue, final String targetTag, Document element) throws Exception {
		// For example, with <Order><Id>5</Id><Line><Code>A</Code></Line></Order>, the call
		// getTargetTagValue("Code", "A", null, null, "Id", doc) finds the Code element, takes its
		// parent Line, and then searches Line and its ancestors for an Id child, returning "5".
		Node node = null;
		String returnValue = null;
		try {
			// Gives the parent of the last element named sourceTag whose text equals value, or
			// null when no element matches. When it is null, the method returns null at once and
			// the filter is never tried.
			node = validateSourceTag(element, sourceTag, value);
			if (node != null) {
				returnValue = getValue(node, targetTag, element);

				// A non-blank filter replaces the first answer entirely. The result is reset to
				// null, so if the filter tag and value match nothing, the method returns null even
				// when the first lookup succeeded.
				if (sourceTagFilter != null && !sourceTagFilter.trim().isEmpty()) {
					returnValue = null;
					node = validateSourceTag(element, sourceTagFilter, filterTagValue);
					if (node != null) {
						returnValue = getValue(node, targetTag, element);
					}
				}

			}
			return returnValue;
		} catch (final Exception ex) {
			throw ex;
		} finally {
			// Clearing locals here does not change what is returned, because Java evaluates the
			// return expression before the finally block runs.
			node = null;
			returnValue = null;
		}
	}

	/**
	 * Validate the sourceTag
	 * 
	 * @param element
	 * @param sourceTag
	 * @param value
	 * @return
	 * @throws Exception
	 */
	private Node validateSourceTag(Document element, String sourceTag, String value) throws Exception {

		Element e = null;
		NodeList nodeList = null;
		Node nd = null;
		Node nd1 = null;
		try {

			// getElementsByTagName searches the whole document in document order, not just one
			// branch, so matches can come from anywhere in the message.
			nodeList = element.getElementsByTagName(sourceTag);

			for (int i = 0; i < nodeList.getLength(); i++) {
				nd = nodeList.item(i);
				if (nd.getNodeType() == Node.ELEMENT_NODE) {
					e = (Element) nd;
					// The comparison is exact and case-sensitive, with no trimming: text "5 " does
					// not match value "5". String.valueOf turns a null text content into the
					// string "null".
					if (String.valueOf(e.getTextContent()).equals(value)) {
						// nd1 is overwritten on every match, so when several elements qualify, the
						// parent of the last one in document order wins.
						nd1 = e.getParentNode();

					}
				}

			}

		} catch (final Exception ex) {
			throw ex;
		} finally {
			e = null;
			nodeList = null;
			nd = null;

		}

		return nd1;
	}

	/**
	 * Method to convert Node to Document
	 * 
	 * @param node
	 * @return
	 * @throws Exception
	 */
	private Document convertNodeToDocument(Node node) throws Exception {
		DocumentBuilderFactory dbf = null;
		Document localElement = null;
		Node importNode = null;
		try {
			dbf = DocumentBuilderFactory.newInstance();
			// Namespace awareness is switched on for this copy only; convertStringToDocument
			// builds documents with the factory default.
			dbf.setNamespaceAware(true);
			localElement = dbf.newDocumentBuilder().newDocument();
			// A deep import copies the node and all its descendants into the new document, and the
			// copy becomes its root. Searches on the result then see only that subtree, never its
			// siblings.
			importNode = localElement.importNode(node, true);
			localElement.appendChild(importNode);
			return localElement;
		} catch (final Exception ex) {
			throw ex;
		} finally {
			dbf = null;
			localElement = null;
			importNode = null;
		}
	}

	/**
	 * returns the value for the corresponding tag
	 * 
	 * @param node
	 * @param targetTag
	 * @return
	 * @throws Exception
	 */
	public String getValue(Node node, String targetTag, Document element) throws Exception {

		String returnValue = null;
		boolean flag = false;
		try {

			// Looks at the direct children of node only. The first child whose name equals
			// targetTag returns its full text content, descendants included.
			for (int i = 0; i < node.getChildNodes().getLength(); i++) {
				// This tests the node being searched, not its child. When the upward climb reaches
				// the Document node, whose type is not ELEMENT_NODE, none of its children are
				// checked.
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					// getNodeName returns the qualified name, so a child written as ns:Id does not
					// match a targetTag of Id.
					if (String.valueOf(node.getChildNodes().item(i).getNodeName().toString()).equals(targetTag)) {

						returnValue = String.valueOf(node.getChildNodes().item(i).getTextContent().toString());
						flag = true;
						return returnValue;
					}
				}
			}
			if (!flag) {
				// With no match among the children, the search moves to the parent and so on up
				// the tree. It ends with null once a node with no parent is reached, which is
				// normally the Document node.
				if (node.getParentNode() != null) {
					returnValue = getValue(node.getParentNode(), targetTag, element);
				} else {
					return returnValue;
				}
			}
			return returnValue;
		} catch (final Exception ex) {
			throw ex;
		} finally {
			returnValue = null;
			flag = false;
		}

	}

	/**
	 * Get mapped external enitity id for the internal enitity id
	 * 
	 * @param entityType
	 * @param entityId
	 * @param applicationId
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public String getLookupEntity(Long entityType, Long entityId, Long applicationId) throws Exception {
		TLogger.debug("getLookupEntity entry ... entityType: " + entityType + " entityId: " + entityId
				+ " applicationId:" + applicationId);
		List<Object[]> resultList = null;
		Object[] resultObj = null;
		Query query = null;
		String response = null;
		try {

			// The row is picked by entity type, internal entity id and application id; the
			// external identifier is in the fourth selected column.
			query = entityManager
					.createNativeQuery("select entity_type_n, entity_id_n, application_id_n, id_1_v from "
							+ IntegrationConstants.INTERFACE_SCHEMA_NAME
							+ ".tr_entity_mapping where entity_type_n=:entityType and entity_id_n=:entityId and application_id_n=:applicationId");
			query.setParameter("entityType", entityType);
			query.setParameter("entityId", entityId);
			query.setParameter("applicationId", applicationId);

			resultList = query.getResultList();
			// Only the first row is read; more rows for the same key are ignored, and no rows
			// gives null.
			if (!resultList.isEmpty()) {
				resultObj = resultList.get(0);
				response = resultObj[3].toString();
			}
			return response;
		} catch (final Exception ex) {
			throw ex;
		} finally {
			resultList = null;
			resultObj = null;
			query = null;
			response = null;
		}
	}

	/**
	 * Get the short name from ms_lookup for the corresponding lookup name
	 * 
	 * @param lookupType
	 * @param lookupName
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public String getLookupMapping(Long lookupType, String lookupName) throws Exception {
		TLogger.debug("getLookupMapping entry ... lookupType: " + lookupType + " lookupName: " + lookupName);
		List<Object[]> resultList = null;
		Object resultObj = null;
		Query query = null;
		String response = null;
		try {

			// A native query with a single selected column returns each row as the bare value
			// rather than an Object array. That is why the first element is read as a plain Object
			// despite the declared list type.
			query = entityManager.createNativeQuery("select short_name_v from "
					+ IntegrationConstants.INTERFACE_SCHEMA_NAME
					+ ".ms_lookup where lookup_type_n=:lookupType and name_v=:lookupName");
			query.setParameter("lookupType", lookupType);
			query.setParameter("lookupName", lookupName);

			resultList = query.getResultList();
			if (!resultList.isEmpty()) {
				resultObj = resultList.get(0);
				response = resultObj.toString();
			}
			return response;
		} catch (final Exception ex) {
			throw ex;
		} finally {
			resultList = null;
			resultObj = null;
			query = null;
			response = null;
		}
	}

	/**
	 * Get mapped internal enitity id for the external enitity id
	 * 
	 * @param entityType
	 * @param id1
	 * @param applicationId
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public Long getLookupEntityId(Long entityType, String id1, Long applicationId) throws Exception {

		List<BigDecimal> resultList = null;
		Query query = null;
		Long response = null;
		try {

			// This is the reverse of getLookupEntity: it finds the internal entity_id_n in the
			// same mapping table from the external id_1_v.
			query = entityManager.createNativeQuery("select entity_id_n from "
					+ IntegrationConstants.INTERFACE_SCHEMA_NAME
					+ ".tr_entity_mapping where entity_type_n=:entityType and id_1_v=:id1 and application_id_n=:applicationId");
			query.setParameter("entityType", entityType);
			query.setParameter("id1", id1);
			query.setParameter("applicationId", applicationId);

			resultList = query.getResultList();
			if (!resultList.isEmpty()) {
				// The first element is cast to BigDecimal when longValue is called. This relies on
				// the driver returning the numeric column as BigDecimal, and any fractional part
				// is dropped by longValue.
				response = resultList.get(0).longValue();
			}
			return response;
		} catch (final Exception ex) {
			throw ex;
		} finally {
			resultList = null;
			query = null;
			response = null;
		}
	}

	/**
	 * Get the master value for the given entity type and entity id
	 * 
	 * @param entityType
	 * @param entityId
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public String getLookupMasterEntity(Long entityType, String entityId) throws Exception {
		TLogger.debug("getLookupMasterEntity entry ... entityType: " + entityType + " entityId: " + entityId);
		List<Object[]> resultList = null;
		Object resultObj = null;
		Query query = null;
		String response = null;
		try {

			// The entity id is bound as a String here, matching the entity_id_v column, unlike the
			// Long ids used in the mapping lookups.
			query = entityManager.createNativeQuery("select value_v from "
					+ IntegrationConstants.INTERFACE_SCHEMA_NAME
					+ ".master_view where entity_type_n=:entityType and entity_id_v=:entityId");
			query.setParameter("entityType", entityType);
			query.setParameter("entityId", entityId);

			resultList = query.getResultList();
			if (!resultList.isEmpty()) {
				resultObj = resultList.get(0);
				response = resultObj.toString();
			}
			return response;
		} catch (final Exception ex) {
			throw ex;
		} finally {
			resultList = null;
			resultObj = null;
			query = null;
			response = null;
		}
	}

	@SuppressWarnings("unchecked")
	public String getLookupPartyRoleCharValue(Long partyId, Long specId, Long charId) throws Exception {
		List<Object[]> resultList = null;
		Object[] resultObj = null;
		Query query = null;
		String response = null;
		try {

			// The party, spec and characteristic ids are all required in the filter; only
			// char_value_v, the fourth column, is returned.
			query = entityManager.createNativeQuery("select party_id_n, spec_id_n, char_id_n, char_value_v from "
					+ IntegrationConstants.INTERFACE_SCHEMA_NAME
					+ ".ms_party_role_char_value"
					+ " where party_id_n=:partyId and spec_id_n=:specId and char_id_n =:charId");
			query.setParameter("partyId", partyId);
			query.setParameter("specId", specId);
			query.setParameter("charId", charId);

			resultList = query.getResultList();
			if (!resultList.isEmpty()) {
				resultObj = resultList.get(0);
				response = resultObj[3].toString();
			}
			return response;
		} catch (final Exception ex) {
			throw ex;
		} finally {
			resultList = null;
			resultObj = null;
			query = null;
			response = null;
		}
	}

	/**
	 * Get the item id for the given short name and version type
	 * 
	 * @param shortName
	 * @param versionType
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public String getLookupItem(String shortName, Long versionType) throws Exception {
		List<Object> resultList = null;
		Object resultObj = null;
		Query query = null;
		String response = null;
		try {

			// item_id_n comes back as some Number subtype depending on the driver, so it is cast
			// to Number and turned into a String rather than cast to a specific class.
			query = entityManager.createNativeQuery("select item_id_n from "
					+ IntegrationConstants.INTERFACE_SCHEMA_NAME
					+ ".ms_item"
					+ " where short_name_v=:shortName and version_type_n =:versionType");
			query.setParameter("shortName", shortName);
			query.setParameter("versionType", versionType);

			resultList = query.getResultList();
			if (!resultList.isEmpty()) {
				resultObj = resultList.get(0);
				response = ((Number) resultObj).toString();
			}
			return response;
		} catch (final Exception ex) {
			throw ex;
		} finally {
			resultList = null;
			resultObj = null;
			query = null;
			response = null;
		}
	}

	/**
	 * Gets the lookup item price.
	 * 
	 * @param shortName
	 *            the short name
	 * @param partyRoleTypeId
	 *            the party role type id
	 * @param locationId
	 *            the location id
	 * @return the lookup item price
	 * @throws Exception
	 *             the exception
	 */
	@SuppressWarnings("unchecked")
	public String getLookupItemPrice(String shortName, Long partyRoleTypeId, Long locationId) throws Exception {
		List<Object> resultList = null;
		Object resultObj = null;
		Query query = null;
		String response = null;
		String itemId = null;
		try {

			// The item is looked up with version type 1. getLookupItemDetails and
			// getLookupItemPriceDetails filter on version type 0 instead.
			itemId = this.getLookupItem(shortName, 1l);
			if (itemId == null) {
				TLogger.error("Item does not exist for shortName :: " + shortName);
				// A missing item is an error, not a null result, so the price query never runs for
				// an unknown short name. The null passed here is the cause argument of
				// Exception(String, Throwable).
				throw new Exception("Item does not exist for shortName :: " + shortName, null);
			}

			query = entityManager.createNativeQuery("select item_price_n from "
					+ IntegrationConstants.INTERFACE_SCHEMA_NAME
					+ ".ms_item_price"
					+ " where item_id_n =:itemId and location_id_n =:locationId and from_role_type_n =:roleTypeId");
			// The item id comes back as a String from getLookupItem and is parsed back into a Long
			// to bind against item_id_n.
			query.setParameter("itemId", Long.valueOf(itemId));
			query.setParameter("locationId", locationId);
			query.setParameter("roleTypeId", partyRoleTypeId);

			resultList = query.getResultList();
			// A known item with no price row for that location and from-role type gives null, not
			// an exception.
			if (!resultList.isEmpty()) {
				resultObj = resultList.get(0);
				response = ((Number) resultObj).toString();
			}
			return response;
		} catch (final Exception ex) {
			throw ex;
		} finally {
			resultList = null;
			resultObj = null;
			query = null;
			response = null;
			itemId = null;
		}
	}

	/**
	 * Gets the lookup item stock.
	 * 
	 * @param shortName
	 *            the short name
	 * @param partyRoleTypeId
	 *            the party role type id
	 * @param locationId
	 *            the location id
	 * @return the lookup item stock
	 * @throws Exception
	 *             the exception
	 */
	@SuppressWarnings("unchecked")
	public String getLookupItemStock(String shortName, Long partyRoleTypeId, Long locationId) throws Exception {
		List<Object> resultList = null;
		Object resultObj = null;
		Query query = null;
		String response = null;
		String itemId = null;
		try {
			// Same item resolution as getLookupItemPrice. Here the role filter is on role_type_n
			// of the stock-level table, and the value read is item_reorder_n.
			itemId = this.getLookupItem(shortName, 1l);
			if (itemId == null) {
				TLogger.error("Item does not exist for shortName :: " + shortName);
				throw new Exception("Item does not exist for shortName :: " + shortName, null);
			}

			query = entityManager.createNativeQuery("select item_reorder_n from "
					+ IntegrationConstants.INTERFACE_SCHEMA_NAME
					+ ".ms_item_stock_level"
					+ " where item_id_n =:itemId and location_id_n =:locationId and role_type_n =:roleTypeId");
			query.setParameter("itemId", Long.valueOf(itemId));
			query.setParameter("locationId", locationId);
			query.setParameter("roleTypeId", partyRoleTypeId);

			resultList = query.getResultList();
			if (!resultList.isEmpty()) {
				resultObj = resultList.get(0);
				response = ((Number) resultObj).toString();
			}
			return response;
		} catch (final Exception ex) {
			throw ex;
		} finally {
			resultList = null;
			resultObj = null;
			query = null;
			response = null;
			itemId = null;
		}
	}

	/**
	 * Populates the party role details of the given external party ids
	 * 
	 * @throws Exception
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	public void getLookupPartyDetails(List<PartyDetailsBean> partyBeans, Long applicationId) throws Exception {

		TLogger.debug("getLookupPartyDetails entry...partyBeans: " + partyBeans + " applicationId:" + applicationId);

		List<Object[]> resultSet = null;
		Query query = null;
		// Groups the caller's beans by external party id. When one database row matches, every
		// bean sharing that id is updated, so duplicate ids in the input all get the same details.
		final Map<String, List<PartyDetailsBean>> partyDetailsMap = new HashMap<String, List<PartyDetailsBean>>();
		List<PartyDetailsBean> partyDetailsBeansList = null;
		Set<String> defaultSet = null;
		StringBuilder qryString = null;

		try {
			// The set holds the distinct external ids still waiting to be resolved. Ids are
			// removed as they are matched, and the set is reused as the IN-list of the fallback
			// query.
			defaultSet = new HashSet<String>();
			qryString = new StringBuilder();

			for (PartyDetailsBean partyBean : partyBeans) {
				defaultSet.add(partyBean.getExtPartyId());

				partyDetailsBeansList = partyDetailsMap.get(partyBean.getExtPartyId());
				if (partyDetailsBeansList == null) {
					partyDetailsBeansList = new ArrayList<PartyDetailsBean>();
				}
				partyDetailsBeansList.add(partyBean);
				partyDetailsMap.put(partyBean.getExtPartyId(), partyDetailsBeansList);
			}

			qryString = new StringBuilder();

			/** Getting party role Id if already exist in the mapping table ***/
			qryString.append("select id_1_v, party_id_n, role_type_n from ")
					.append(IntegrationConstants.INTERFACE_SCHEMA_NAME).append(".ms_party_role_mapping ")
					.append("where id_1_v in (:extPartyIds) and role_type_n =:retRoleType ")
					.append("and application_id_n= :applicationId");

			query = entityManager.createNativeQuery(qryString.toString());
			query.setParameter("extPartyIds", defaultSet);
			// The first lookup only accepts mappings whose role type is 101.
			query.setParameter("retRoleType", 101l);
			query.setParameter("applicationId", applicationId);

			resultSet = query.getResultList();

			for (Object[] resultObj : resultSet) {
				// Each returned id is used to find its beans in the map. If one id returns several
				// rows, the later row overwrites the earlier one on the same beans.
				populatePartyDetailsBean(resultObj, partyDetailsMap.get(resultObj[0].toString()));
				// remove the matched party
				defaultSet.remove(resultObj[0].toString());
			}

			/*** Parties not found in the mapping table are looked up through their position relation ***/
			if (!defaultSet.isEmpty()) {
				// The fallback goes from each pending external id to its mapped party, through a
				// relation of the configured type, to the related party, its account relation
				// active now, and a stock account of account type 1. It selects six columns so
				// populatePartyDetailsBean also sets the external role value and the account id.
				qryString = new StringBuilder();
				qryString
						.append("select prm.id_1_v, rel.party_id_n, rel.role_type_n, pr.ext_party_role_id_v,  prar.stock_account_id_n, prar.finance_account_id_n ")
						.append("from " + IntegrationConstants.INTERFACE_SCHEMA_NAME + ".ms_party_role_mapping prm , "
								+ IntegrationConstants.INTERFACE_SCHEMA_NAME + ".ms_party_role_relation rel, "
								+ IntegrationConstants.INTERFACE_SCHEMA_NAME + ".ms_party_role_rel_dtls rdtls , "
								+ IntegrationConstants.INTERFACE_SCHEMA_NAME + ".mp_party_role_account_rel prar, "
								+ IntegrationConstants.INTERFACE_SCHEMA_NAME + ".ms_account acc, "
								+ IntegrationConstants.INTERFACE_SCHEMA_NAME + ".ms_party_role pr ")
						.append("where ")
						.append("rdtls.relation_id_n = rel.relation_id_n and rdtls.related_party_id_n = prm.party_id_n and rel.relation_type_n =:relationTypeId ")
						.append("and prar.party_id_n = rel.party_id_n and prar.start_date_dt < now() and prar.end_date_dt > now() ")
						.append("and acc.account_type_n = 1 and acc.account_id_n = prar.stock_account_id_n and ")
						.append("id_1_v in(:extPartyIds) and prm.application_id_n =:applicationId and pr.party_id_n = prm.party_id_n");

				query = entityManager.createNativeQuery(qryString.toString());
				// The relation type is read from the POSITION_USER_RELATIONTYPE property and
				// parsed with Long.parseLong, so a non-numeric value fails with
				// NumberFormatException before the query runs.
				query.setParameter("relationTypeId",
						Long.parseLong(PropertiesLoader.getValueFor("POSITION_USER_RELATIONTYPE")));
				query.setParameter("extPartyIds", defaultSet);
				query.setParameter("applicationId", applicationId);
				resultSet = query.getResultList();

				// The error is raised only when none of the pending ids resolve. If some resolve
				// and others do not, the unresolved beans are left unpopulated and no error is
				// raised.
				if (resultSet.isEmpty()) {
					TLogger.error("Unable to fine the user details : extPartyIds: " + defaultSet + " applicationId: "
							+ applicationId);
					throw new NullPointerException("Unable to find the user details : extPartyIds: " + defaultSet
							+ " applicationId: " + applicationId);
				}

				for (Object[] resultObj : resultSet) {
					populatePartyDetailsBean(resultObj, partyDetailsMap.get(resultObj[0].toString()));
				}
			}

		} catch (final Exception ex) {
			throw ex;
		} finally {
			resultSet = null;
			query = null;
			defaultSet = null;
			qryString = null;
		}

	}

	/**
	 * Method to populate response as Party details bean
	 * 
	 * @param resultObj
	 * @param list
	 * @throws Exception
	 */
	private void populatePartyDetailsBean(Object[] resultObj, List<PartyDetailsBean> list) throws Exception {

		try {
			// Every bean in the list receives the same values from the one row. A null list, which
			// happens when a row's id has no entry in the map, makes this loop throw.
			for (PartyDetailsBean partyDetailsBean : list) {
				partyDetailsBean.setPartyId(((Number) resultObj[1]).toString());
				partyDetailsBean.setRoleTypeId(((Number) resultObj[2]).toString());
				// Rows from the direct mapping query have three columns, party, role type and
				// external id, so the external role value is set only from the six-column fallback
				// rows.
				if (resultObj.length > 3) partyDetailsBean.setExtPartyRoleValue(resultObj[3].toString()); // the direct mapping select has 3 columns
				// Index 4 is the stock account id in the fallback query, and it becomes the bean's
				// account id.
				if (resultObj.length > 4) {
					partyDetailsBean.setAccountId(((Number) resultObj[4]).toString());
				}
			}

		} catch (final Exception ex) {
			throw ex;
		}

	}

	/**
	 * Gets the lookup item details for given item short names
	 * 
	 * @param shortName
	 * @return List<ProductDetailsBean>
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public List<ProductDetailsBean> getLookupItemDetails(List<String> shortName) throws Exception {

		TLogger.debug("getLookupItemDetails entry: shortName: " + shortName);

		List<Object[]> resultSet = null;
		ProductDetailsBean productDetailsBean = null;
		List<ProductDetailsBean> beanList = null;
		Query query = null;
		String qryString = null;

		try {

			// Only items with version type 0 whose category joins ms_item_category are returned;
			// short names with no such item are dropped from the result without notice.
			qryString = new StringBuilder()
					.append("select it.item_id_n,it.short_name_v, it.item_category_n, itc.serialized_n from ")
					.append(IntegrationConstants.INTERFACE_SCHEMA_NAME).append(".ms_item it, ")
					.append(IntegrationConstants.INTERFACE_SCHEMA_NAME).append(".ms_item_category itc ")
					.append("where it.item_category_n = itc.item_category_n and it.version_type_n = 0 ")
					.append("and short_name_v in (:shortNames)").toString();

			query = entityManager.createNativeQuery(qryString);
			query.setParameter("shortNames", shortName);

			resultSet = query.getResultList();

			// When nothing matches, the method returns null, not an empty list, so callers must
			// check for null before iterating.
			if (!resultSet.isEmpty()) {
				beanList = new ArrayList<ProductDetailsBean>();
				for (Object[] resultObj : resultSet) {
					productDetailsBean = new ProductDetailsBean();
					// The column order here follows the select list: item id, short name,
					// category, serialized flag. Numeric columns go through Number so any driver
					// numeric type is accepted.
					productDetailsBean.setItemId(((Number) resultObj[0]).toString());
					productDetailsBean.setItemName(resultObj[1].toString());
					productDetailsBean.setItemCategoryId(((Number) resultObj[2]).toString());
					productDetailsBean.setSerialized(((Number) resultObj[3]).toString());
					beanList.add(productDetailsBean);
				}
			}
			return beanList;
		} catch (final Exception ex) {
			throw ex;
		} finally {
			resultSet = null;
			beanList = null;
			query = null;
			qryString = null;
		}
	}

	/**
	 * 
	 * Gets the item price details.
	 * 
	 * @param itemShortName
	 *            the item short name
	 * @param formPartyRoleType
	 *            the form party role type
	 * @param toPartyId
	 *            the to party id
	 * @param toPartyRoleType
	 *            the to party role type
	 * @return the item price details
	 * @throws Exception
	 *             the exception
	 */
	@SuppressWarnings("unchecked")
	public List<ProductDetailsBean> getLookupItemPriceDetails(List<String> itemShortName, Long formPartyRoleType,
			Long toPartyId, Long toPartyRoleType) throws Exception {

		TLogger.debug("getLookupItemPriceDetails entry: shortName: " + itemShortName + " formPartyRoleType: "
				+ formPartyRoleType + " toPartyId: " + toPartyId + " toPartyRoleType:" + toPartyRoleType);

		List<Object[]> resultSet = null;
		ProductDetailsBean productDetailsBean = null;
		List<ProductDetailsBean> beanList = null;
		Query query = null;
		String qryString = null;

		try {

			// For each short name, the base item (version 0) is joined to its revision in
			// item_version_dtls that is valid right now. That revision's price is looked up at the
			// to-party's location2_n, for the given from-role and the to-party's role. An item
			// whose revision has no matching price row is left out of the result.
			qryString = new StringBuilder()
					.append("select it.item_id_n,itemversions.revisionitemid latest_version_id ,it.short_name_v, it.item_category_n, itc.serialized_n,pr.location2_n, ip.sale_price_n  from ")
					.append(IntegrationConstants.INTERFACE_SCHEMA_NAME).append(".ms_item it,")
					.append(IntegrationConstants.INTERFACE_SCHEMA_NAME).append(".ms_item_price ip,")
					.append(IntegrationConstants.INTERFACE_SCHEMA_NAME).append(".ms_item_category itc, ")
					.append(IntegrationConstants.INTERFACE_SCHEMA_NAME).append(".item_version_dtls itemversions,")
					.append(IntegrationConstants.INTERFACE_SCHEMA_NAME).append(".ms_party_role pr ")
					.append(" where it.item_category_n = itc.item_category_n and it.version_type_n = 0 ")
					.append("and itemversions.baseitemid = it.item_id_n and pr.location2_n = ip.location_id_n ")
					.append(" and ip.item_id_n = itemversions.revisionitemid and itemversions.startdate<now() and itemversions.enddate>now() and ip.to_role_type_n=pr.role_type_n ")
					.append(" and short_name_v in (:shortNames) and pr.party_id_n= :toPartyId and pr.role_type_n= :toPartyRoleType and ip.from_role_type_n= :formPartyRoleType")
					.toString();

			query = entityManager.createNativeQuery(qryString);
			query.setParameter("shortNames", itemShortName);
			query.setParameter("toPartyId", toPartyId);
			query.setParameter("toPartyRoleType", toPartyRoleType);
			query.setParameter("formPartyRoleType", formPartyRoleType);

			resultSet = query.getResultList();

			if (!resultSet.isEmpty()) {
				beanList = new ArrayList<ProductDetailsBean>();
				for (Object[] resultObj : resultSet) {
					productDetailsBean = new ProductDetailsBean();
					productDetailsBean.setItemId(((Number) resultObj[0]).toString());
					// The item id stays the base item's id, while the latest-version id is the
					// revision whose price was read. The two differ whenever the current revision
					// is not the base item itself.
					productDetailsBean.setItemLatestVersionId(((Number) resultObj[1]).toString());
					productDetailsBean.setItemName(resultObj[2].toString());
					productDetailsBean.setItemCategoryId(((Number) resultObj[3]).toString());
					productDetailsBean.setSerialized(((Number) resultObj[4]).toString());
					productDetailsBean.setItemLocationId(((Number) resultObj[5]).toString());
					productDetailsBean.setItemLocationPrice(((Number) resultObj[6]).toString());
					beanList.add(productDetailsBean);
				}
			}
			// As with getLookupItemDetails, the result is null rather than empty when no row
			// matches.
			return beanList;
		} catch (final Exception ex) {
			TLogger.error("Exception while getting the price details of item shortName: " + itemShortName
					+ " formPartyRoleType: " + formPartyRoleType + " toPartyRoleType:" + toPartyRoleType, ex);
			throw ex;
		} finally {
			resultSet = null;
			beanList = null;
			query = null;
			qryString = null;
		}
	}

	/**
	 * Gets the lookup party details for sales order number
	 * 
	 * @param salesOrderNumber
	 * @return PartyDetailsBean
	 * @throws Exception
	 */
	@SuppressWarnings({ "static-access", "unused", "unchecked" })
	public PartyDetailsBean getLookupUserDetails(String salesOrderNumber) throws Exception {

		TLogger.debug("getLookupUserDetails entry :salesOrderNumber: " + salesOrderNumber);
		List<Object[]> resultSet = null;
		PartyDetailsBean partyDetailsBean = null;
		Object[] resultObj = null;
		Query query = null;
		String qryString = null;

		try {

			// The sales operation is matched on external_ref_no_1_v. Its party gives the login
			// column of ms_party_role and the first name from ms_party, and created_by_n comes
			// from the operation itself.
			qryString = new StringBuilder().append("select pr.user_id_v, p.first_name_v, so.created_by_n from ")
					.append(IntegrationConstants.INTERFACE_SCHEMA_NAME).append(".tr_sales_operation so, ")
					.append(IntegrationConstants.INTERFACE_SCHEMA_NAME).append(".ms_party_role pr, ")
					.append(IntegrationConstants.INTERFACE_SCHEMA_NAME).append(".ms_party p ")
					.append("where so.party_id_n = pr.party_id_n and p.party_id_n = so.party_id_n ")
					.append("and so.external_ref_no_1_v =:salesOrderNumber").toString();

			query = entityManager.createNativeQuery(qryString);
			query.setParameter("salesOrderNumber", salesOrderNumber);
			resultSet = query.getResultList();

			if (!resultSet.isEmpty()) {
				// Only the first row is used, and null is returned when the order number is
				// unknown.
				resultObj = resultSet.get(0);
				partyDetailsBean = new PartyDetailsBean();
				// The bean's external party id is filled from pr.user_id_v, and its user id from
				// the operation's created_by_n, not from the party.
				partyDetailsBean.setExtPartyId(resultObj[0].toString());
				partyDetailsBean.setName(resultObj[1].toString());
				partyDetailsBean.setUserId(((Number) resultObj[2]).toString());
			}

		} catch (final Exception ex) {
			throw ex;
		} finally {
			resultSet = null;
			resultObj = null;
			query = null;
			qryString = null;
		}
		return partyDetailsBean;
	}

	/**
	 * Gets the master entity value of the given attribute from a comma separated list of attribute#id pairs
	 * 
	 */
	@SuppressWarnings({ "unused" })
	public String getProfileAttribute(String profileValue, String attributeName, Long entityType) throws Exception {

		TLogger.debug("getProfileAttribute entry :attribute: " + attributeName);

		String profileAttribute = "";
		String[] attributeArray = null;

		try {

			// profileValue is a comma-separated list of name#id pairs. For example, with
			// "region#12,zone#7" and attribute "ZONE", the match is case-insensitive and
			// getLookupMasterEntity is called with the id "7".
			List<String> arrList = Arrays.asList(profileValue.split(","));

			for (String attrObj : arrList) {
				attributeArray = attrObj.split("#");
				// A pair that matches must contain a '#'. Without one, the index 1 access below
				// throws ArrayIndexOutOfBoundsException.
				if (attributeArray[0].equalsIgnoreCase(attributeName)) {
					// If several pairs share the name, the last one wins. A matched id with no
					// master_view row makes the result null.
					profileAttribute = this.getLookupMasterEntity(entityType, attributeArray[1]);
					if ("NONE".equalsIgnoreCase(profileValue)) {
						profileValue = "";
					}
				}

			}

		} catch (final Exception ex) {
			throw ex;
		} finally {
			attributeArray = null;
		}
		// No matching pair leaves the initial empty string, so callers can tell "not present",
		// which is empty, from "present but unmapped", which is null.
		return profileAttribute;
	}

	/**
	 * Get the supplier details
	 * 
	 * @param partyDetailsBean
	 * @return
	 * @throws Exception
	 */
	public PartyDetailsBean getLookupSupplierDetails(PartyDetailsBean partyDetailsBean, Long itemCategory)
			throws Exception {
		TLogger.debug("getLookupSupplierDetails entry...partyDetailsBean: " + partyDetailsBean + " itemCategory:"
				+ itemCategory);
		Query query = null;
		List<Object[]> resultSet = null;
		Object[] resultObj = null;
		String qryString = null;

		try {

			// The supplier is taken from the stock-supplier relation for the bean's party, role
			// type and item category, joined to the supplier's account, with dates that cover now.
			// LIMIT 1 keeps one row when several relations qualify, with no ordering given.
			qryString = new StringBuilder()
					.append("select pra.party_id_n,ssr.role_type_n,ssr.supplier_account_n from ")
					.append(IntegrationConstants.INTERFACE_SCHEMA_NAME)
					.append(".ms_party_role_account pra,")
					.append(IntegrationConstants.INTERFACE_SCHEMA_NAME)
					.append(".ms_stock_supplier_relation ssr ")
					.append(" where ssr.supplier_account_n = pra.account_id_n and start_date_dt<now() and end_date_dt>now() and ssr.party_id_n= :partyId ")
					.append(" and ssr.role_type_n= :partyRoleTypeId and ssr.item_category_n = :itemCategoryId limit 1")
					.toString();

			query = entityManager.createNativeQuery(qryString);
			// The party and role type ids are stored as Strings on the bean and parsed here, so
			// the bean must already hold numeric values, for example ones filled by
			// getLookupPartyDetails.
			query.setParameter("partyId", Long.parseLong(partyDetailsBean.getPartyId()));
			query.setParameter("partyRoleTypeId", Long.parseLong(partyDetailsBean.getRoleTypeId()));
			query.setParameter("itemCategoryId", itemCategory);
			resultSet = query.getResultList();

			// A missing supplier is reported as a NullPointerException carrying a message, so the
			// isEmpty test after it is always false when reached.
			if (resultSet.isEmpty()) {
				TLogger.error("Unable to find the user details for partyId: " + partyDetailsBean.getPartyId()
						+ " for item category Id : " + itemCategory);
				throw new NullPointerException("Unable to find the user details for partyId: "
						+ partyDetailsBean.getPartyId() + " for item category Id : " + itemCategory);
			}

			if (!resultSet.isEmpty()) {
				resultObj = resultSet.get(0);
				// The caller's bean is updated in place and returned, so the same object carries
				// both the party and its supplier details.
				partyDetailsBean.setSupplierPartyId(((Number) resultObj[0]).toString());
				partyDetailsBean.setSupplierRoleTypeId(((Number) resultObj[1]).toString());
				partyDetailsBean.setSupplierAccountId(((Number) resultObj[2]).toString());
			}

		} catch (final Exception ex) {
			throw ex;
		} finally {
			query = null;
			resultSet = null;
			resultObj = null;
			qryString = null;
		}
		return partyDetailsBean;
	}

	/**
	 * Gets the user details for supplier party
	 * 
	 * @param partyDetailsBean
	 */
	public PartyDetailsBean getLookupUserDetails(PartyDetailsBean partyDetailsBean) throws Exception {

		TLogger.debug("getLookupUserDetails entry...partyDetailsBean: " + partyDetailsBean);
		Query query = null;
		List<Object[]> resultSet = null;
		Object[] resultObj = null;
		String qryString = null;

		try {

			// The party is joined to its role of the given type and then to ms_user through the
			// role's login id. The numeric user id, the login id and the first name come from that
			// one row.
			qryString = new StringBuilder().append("select usr.user_id_n, pr.user_id_v, party.first_name_v from ")
					.append(IntegrationConstants.INTERFACE_SCHEMA_NAME).append(".ms_party party , ")
					.append(IntegrationConstants.INTERFACE_SCHEMA_NAME).append(".ms_party_role pr, ")
					.append(IntegrationConstants.INTERFACE_SCHEMA_NAME).append(".ms_user usr ")
					.append(" where party.party_id_n = pr.party_id_n and pr.user_id_v=usr.login_id_v ")
					.append("and party.party_id_n = :partyId and pr.role_type_n= :partyRoleTypeId limit 1").toString();

			query = entityManager.createNativeQuery(qryString);
			query.setParameter("partyId", Long.parseLong(partyDetailsBean.getPartyId()));
			query.setParameter("partyRoleTypeId", Long.parseLong(partyDetailsBean.getRoleTypeId()));

			resultSet = query.getResultList();

			// Unlike the sales-order overload, which returns null, this overload throws a
			// NullPointerException with a message when no user is found.
			if (resultSet.isEmpty()) {
				TLogger.error("Unable to find the user details for partyId: " + partyDetailsBean.getPartyId());
				throw new NullPointerException("Unable to find the user details for partyId: "
						+ partyDetailsBean.getPartyId());
			}

			if (!resultSet.isEmpty()) {
				resultObj = resultSet.get(0);
				partyDetailsBean.setUserId(((Number) resultObj[0]).toString());
				partyDetailsBean.setLogInId(resultObj[1].toString());
				partyDetailsBean.setName(resultObj[2].toString());
			}

		} catch (final Exception ex) {
			throw ex;
		} finally {
			query = null;
			resultSet = null;
			resultObj = null;
			qryString = null;
		}

		return partyDetailsBean;

	}

	/**
	 * Gets the parent party details
	 * 
	 * @param partyDetailsBean
	 */
	@SuppressWarnings("unchecked")
	public PartyDetailsBean getLookupParentPartyDetails(PartyDetailsBean partyDetailsBean) throws Exception {

		TLogger.debug("getLookupParentPartyDetails entry: relatedPartyId: " + partyDetailsBean.getPartyId()
				+ " relatedPartyRoleTypeId: " + partyDetailsBean.getRoleTypeId());

		List<Object[]> resultSet = null;
		Query query = null;
		String qryString = null;

		try {

			// Finds relations in which the bean's party and role type appear as the related party;
			// the owning party of each relation is taken as the parent.
			qryString = new StringBuilder()
					.append("select prr.party_id_n, prr.role_type_n from ")
					.append(IntegrationConstants.INTERFACE_SCHEMA_NAME)
					.append(".ms_party_role_relation  prr,")
					.append(IntegrationConstants.INTERFACE_SCHEMA_NAME)
					.append(".ms_party_role_rel_dtls prrd ")
					.append(" where prr.relation_id_n = prrd.relation_id_n and  prrd.related_party_id_n= :relatedPartyId and related_role_type_n= :relatedPartyRoleTypeId ")
					.toString();

			query = entityManager.createNativeQuery(qryString);

			query.setParameter("relatedPartyId", Long.parseLong(partyDetailsBean.getPartyId()));
			query.setParameter("relatedPartyRoleTypeId", Long.parseLong(partyDetailsBean.getRoleTypeId()));

			resultSet = query.getResultList();

			if (!resultSet.isEmpty()) {
				// Each row overwrites the parent fields, so with several parent relations the last
				// row returned wins. With none, the bean's parent fields stay as they were.
				for (Object[] resultObj : resultSet) {
					partyDetailsBean.setParentPartyId(((Number) resultObj[0]).toString());
					partyDetailsBean.setParentPartyRoleTypeId(((Number) resultObj[1]).toString());
				}
			}

		} catch (final Exception ex) {
			TLogger.error("Exception while getting parent party details of party relatedPartyId: "
					+ partyDetailsBean.getPartyId() + " relatedPartyRoleTypeId: " + partyDetailsBean.getRoleTypeId(),
					ex);
			throw ex;
		} finally {
			resultSet = null;
			query = null;
			qryString = null;
		}

		return partyDetailsBean;
	}

	/**
	 * Method returns the external reference number of the order of the required type related to the given
	 * requisition order.
	 * 
	 * @param refNo
	 * @param requisitionOrderType
	 * @param requiredOrderType
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public String getInvoiceNumber(String refNo, Long requisitionOrderType, Long requiredOrderType) throws Exception {
		Query query = null;
		Object resultList = null;
		List<Object[]> resultSet = null;
		String response = null;
		try {

			// The subquery picks the requisition rows with the given order type and external
			// reference. tr_sales_operation_rel links each requisition item to related items, and
			// those of the required order type give the external reference that is returned.
			query = entityManager
					.createNativeQuery(new StringBuilder()
							.append("select so.external_ref_no_1_v from (select * from ")
							.append(IntegrationConstants.INTERFACE_SCHEMA_NAME)
							.append(".tr_sales_operation where order_type_n =:requisitionOrderType ")
							.append("and external_ref_no_1_v =:extReferenceNo) rso, ")
							.append(IntegrationConstants.INTERFACE_SCHEMA_NAME).append(".tr_sales_operation so, ")
							.append(IntegrationConstants.INTERFACE_SCHEMA_NAME)
							.append(".tr_sales_operation_rel sor ")
							.append("where rso.so_order_item_id_n = sor.so_order_item_id_n and ")
							.append("sor.related_so_order_item_id_n = so.so_order_item_id_n and so.order_type_n =:requiredOrderType")
							.toString());
			query.setParameter("requisitionOrderType", requisitionOrderType);
			query.setParameter("requiredOrderType", requiredOrderType);
			query.setParameter("extReferenceNo", refNo);
			resultSet = query.getResultList();
			// Only the first related order is returned; with several, which one comes first
			// depends on the database, since the query has no ORDER BY.
			if (!resultSet.isEmpty()) {
				resultList = resultSet.get(0);
				response = resultList.toString();
			}
			return response;
		} catch (final Exception exception) {
			TLogger.error("Unhandled exception :: " + exception.getMessage(), exception);
			throw exception;
		} finally {
			query = null;
			resultList = null;
			resultSet = null;
			response = null;
		}
	}

	/**
	 * Method returns the PartyDetailsBean List based on the supplied source tag of input xml document.
	 * 
	 * @param value
	 * @param sourceElementXpath
	 * @param sourceTagXpath
	 * @param isSourceElementXpathMultiple
	 * @return
	 * @throws Exception
	 */
	public List<PartyDetailsBean> getPartyDetailsAsList(String value, String sourceElementXpath,
			String sourceTagXpath, boolean isSourceElementXpathMultiple) throws Exception {
		if (TLogger.debugIsEnabled()) {
			TLogger.debug("Entry getPartyDetailsAsList..");
		}
		HashMap<String, String> tagValueList = null;
		PartyDetailsBean tmpPartyDetailsBean = null;
		List<PartyDetailsBean> partyDetailList = null;
		Set<String> tagSet = null;
		try {
			// The map keys are the text of the nodes matched by sourceElementXpath, used as
			// partner roles. The values are the text of the matching node from sourceTagXpath,
			// used as external party ids.
			tagValueList = getTagValue(value, sourceElementXpath, sourceTagXpath, isSourceElementXpathMultiple);
			// An empty map gives null rather than an empty list.
			if (!tagValueList.isEmpty()) {
				partyDetailList = new ArrayList<PartyDetailsBean>();
				tagSet = tagValueList.keySet();
				// One bean is made per distinct partner role, in HashMap order rather than
				// document order. A role repeated in the XML keeps only the id from its last
				// occurrence.
				for (String partnerRole : tagSet) {

					tmpPartyDetailsBean = new PartyDetailsBean();
					tmpPartyDetailsBean.setExtPartyId(tagValueList.get(partnerRole));
					tmpPartyDetailsBean.setPartnerRole(partnerRole);
					partyDetailList.add(tmpPartyDetailsBean);

				}
			}
			return partyDetailList;
		} catch (final Exception exception) {
			TLogger.error("[Exception] path1 : " + sourceElementXpath + " path2 " + sourceTagXpath + " "
					+ exception.getMessage(), exception);
			throw exception;
		} finally {
			tagValueList = null;
			tmpPartyDetailsBean = null;
			partyDetailList = null;
			tagSet = null;
			if (TLogger.debugIsEnabled()) {
				TLogger.debug("Exit getPartyDetailsAsList..");
			}
		}
	}

	/**
	 * Gets the values selected by the given xpaths.
	 * 
	 * @param value
	 *            the xml string or document
	 * @param sourceElementXpath
	 *            the param1
	 * @param sourceTagXpath
	 *            the param2
	 * @param isSourceElementXpathMultiple
	 *            the is multiple
	 * @return the tag value
	 * @throws Exception
	 *             the exception
	 */
	public HashMap<String, String> getTagValue(Object value, String sourceElementXpath, String sourceTagXpath,
			boolean isSourceElementXpathMultiple) throws Exception {

		if (TLogger.debugIsEnabled()) {
			TLogger.debug("Entry getTagValue.. path1: " + sourceElementXpath + " path2: " + sourceTagXpath
					+ " isMultiple: " + isSourceElementXpathMultiple);
		}
		HashMap<String, String> returnValue = null;
		XPathExpression xpathExprs = null;
		XPath xpath = null;
		Document doc = null;
		Object result = null;
		NodeList nodes1 = null;
		NodeList nodes2 = null;
		String str1 = null;
		String str2 = null;

		try {
			returnValue = new HashMap<String, String>();

			// Accepts either an XML string, which is parsed here, or an already parsed Document.
			// For any other type, doc stays null.
			if (value instanceof String) {
				doc = convertStringToDocument((String) value);
			} else if (value instanceof Document) {
				doc = (Document) value;
			}

			xpath = XPathFactory.newInstance().newXPath();
			// In multiple mode, both XPaths run over the whole document and their node sets are
			// paired by position. For example, "//Partner/Role" giving AG, WE and "//Partner/Id"
			// giving 100, 200 yields {AG=100, WE=200}.
			if (isSourceElementXpathMultiple) {
				xpathExprs = xpath.compile(sourceElementXpath);
				result = xpathExprs.evaluate(doc, XPathConstants.NODESET);
				nodes1 = (NodeList) result;
				// With no second XPath, every key maps to null, which is how getProductDetails
				// uses this method to collect distinct values.
				if (sourceTagXpath != null && !"".equalsIgnoreCase(sourceTagXpath)) {
					xpathExprs = xpath.compile(sourceTagXpath);
					result = xpathExprs.evaluate(doc, XPathConstants.NODESET);
					nodes2 = (NodeList) result;
				}

				if (nodes1 != null && nodes1.getLength() > 0) {

					for (int i = 0; i < nodes1.getLength(); i++) {
						str1 = nodes1.item(i).getTextContent();
						if (nodes2 != null && nodes2.getLength() > 0) {
							// The pairing assumes the second node set has at least as many nodes
							// as the first, because item(i) past its end returns null. Equal texts
							// in the first set collapse into one key, and the later value wins.
							str2 = nodes2.item(i).getTextContent();
						}
						returnValue.put(str1, str2);
					}
				}
			} else {
				// In single mode the element XPath falls back to the tag XPath, so callers can
				// pass null for the first argument.
				if (sourceElementXpath == null) {
					sourceElementXpath = sourceTagXpath;
				}
				xpathExprs = xpath.compile(sourceElementXpath);
				// STRING evaluation gives the text of the first matching node in document order,
				// and an empty string when nothing matches, never null.
				result = xpathExprs.evaluate(doc, XPathConstants.STRING);
				str1 = result.toString();
				if (str1 != null && !"".equalsIgnoreCase(str1)) {
					// The key is the last path segment, so "/Order/Header/PartnerId" gives the key
					// "PartnerId". An empty result adds no entry.
					returnValue.put(
							String.valueOf(sourceElementXpath.split("/")[sourceElementXpath.split("/").length - 1]),
							str1);
				}

			}

			TLogger.debug("[valueMap] " + returnValue);
			return returnValue;
		} catch (final Exception exception) {
			TLogger.error("[Exception] path1 : " + sourceElementXpath + " path2 " + sourceTagXpath + " :: "
					+ exception.getMessage(), exception);
			throw exception;
		} finally {
			returnValue = null;
			xpathExprs = null;
			xpath = null;
			doc = null;
			result = null;
			nodes1 = null;
			nodes2 = null;
			str1 = null;
			str2 = null;
			if (TLogger.debugIsEnabled()) {
				TLogger.debug("Exit getTagValue..");
			}
		}

	}

	/**
	 * Method returns the string value based on the supplied source tag of input xml document.
	 * 
	 * @param value
	 * @param sourceTagXpath
	 * @param isMultiple
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unused")
	public List<String> getTagValueAsList(Object value, String sourceTagXpath, boolean isMultiple) throws Exception {

		if (TLogger.debugIsEnabled()) {
			TLogger.debug("Entry getTagValueAsList..  path1: " + sourceTagXpath + " isMultiple: " + isMultiple);
		}

		List<String> valueArrayList = null;
		XPathExpression xpathExprs = null;
		XPath xpath = null;
		Document doc = null;
		Object result = null;
		NodeList nodes1 = null;
		String str1 = null;

		try {
			valueArrayList = new ArrayList<String>();

			if (value instanceof String) {
				doc = convertStringToDocument((String) value);
			} else if (value instanceof Document) {
				doc = (Document) value;
			}
			xpath = XPathFactory.newInstance().newXPath();
			// In multiple mode, each matched node contributes its text in document order and
			// duplicates are kept. In single mode, at most one value, the first match's text, is
			// added.
			if (isMultiple) {
				xpathExprs = xpath.compile(sourceTagXpath);
				result = xpathExprs.evaluate(doc, XPathConstants.NODESET);
				nodes1 = (NodeList) result;
				if (nodes1 != null && nodes1.getLength() > 0) {
					for (int i = 0; i < nodes1.getLength(); i++) {
						str1 = nodes1.item(i).getTextContent();
						valueArrayList.add(str1);
					}
				}
			} else {
				xpathExprs = xpath.compile(sourceTagXpath);
				result = xpathExprs.evaluate(doc, XPathConstants.STRING);
				str1 = result.toString();
				if (str1 != null && !"".equalsIgnoreCase(str1)) {
					valueArrayList.add(str1);
				}

			}
			// The list is never null; no match gives an empty list.
			return valueArrayList;
		} catch (final Exception exception) {
			TLogger.error("[Exception] path1 : " + sourceTagXpath + " " + exception.getMessage(), exception);
			throw exception;
		} finally {
			valueArrayList = null;
			xpathExprs = null;
			xpath = null;
			doc = null;
			nodes1 = null;
			result = null;
			str1 = null;
			if (TLogger.debugIsEnabled()) {
				TLogger.debug("Exit getTagValueAsList..");
			}

		}
	}

	/**
	 * Gets the product details.
	 * 
	 * @param value
	 *            the xml string
	 * @param sourceElementXpath
	 *            the source element xpath
	 * @return the product details
	 * @throws Exception
	 *             the exception
	 */
	public List<String> getProductDetails(String value, String sourceElementXpath) throws Exception {

		if (TLogger.debugIsEnabled()) {
			TLogger.debug("Entry getProductDetails..");
		}
		HashMap<String, String> tagValueList = null;
		List<String> productShortNameList = null;
		Set<String> tagSet = null;

		try {
			// Passing null as the second XPath and true for multiple mode makes the map's keys the
			// distinct texts found by sourceElementXpath.
			tagValueList = getTagValue(value, sourceElementXpath, null, true);
			if (!tagValueList.isEmpty()) {
				productShortNameList = new ArrayList<String>();
				tagSet = tagValueList.keySet();
				// The key set drops duplicate short names and loses document order, because it
				// comes from a HashMap.
				for (String productShortName : tagSet) {
					productShortNameList.add(productShortName);
				}
			}
			return productShortNameList;
		} catch (final Exception exception) {
			TLogger.error("[Exception] path1 : " + sourceElementXpath + " " + exception.getMessage(), exception);
			throw exception;
		} finally {
			tagValueList = null;
			productShortNameList = null;
			tagSet = null;
			if (TLogger.debugIsEnabled()) {
				TLogger.debug("Exit getProductDetails..");
			}
		}
	}

	/**
	 * Converts an xml string to a document.
	 * 
	 * @param xmlStr
	 *            the xml
	 * @return the document
	 * @throws Exception
	 *             the exception
	 */
	public Document convertStringToDocument(String xmlStr) throws Exception {
		if (TLogger.debugIsEnabled()) {
			TLogger.debug("Entry convertStringToDocument..");
		}
		DocumentBuilder builder = null;
		Document doc = null;
		try {
			// A new factory is made per call. External general and parameter entities are not
			// fetched, and entity references are not expanded into their content.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			builder = factory.newDocumentBuilder();
			// A null or empty string is not parsed, and the method returns null instead. Callers
			// such as getTagValue then evaluate XPath against that null document.
			if (xmlStr != null && !"".equalsIgnoreCase(xmlStr)) {
				doc = builder.parse(new InputSource(new StringReader(xmlStr)));
			}
			return doc;
		} catch (final Exception ex) {
			TLogger.error("Exception while converting string to document :: " + ex.getMessage(), ex);
			throw ex;
		} finally {
			builder = null;
			doc = null;
			if (TLogger.debugIsEnabled()) {
				TLogger.debug("Exit convertStringToDocument..");
			}
		}
	}

	/**
	 * Convert document to string.
	 * 
	 * @param doc
	 *            the doc
	 * @return the string
	 * @throws Exception
	 *             the exception
	 */
	public String convertDocumentToString(Document doc) throws Exception {
		if (TLogger.debugIsEnabled()) {
			TLogger.debug("Entry convertDocumentToString..");
		}
		DOMSource domSource = null;
		StringWriter writer = null;
		StreamResult result = null;
		Transformer transformer = null;
		Node childNode = null;
		try {
			domSource = new DOMSource(doc);
			writer = new StringWriter();
			result = new StreamResult(writer);
			transformer = TransformerFactory.newInstance().newTransformer();
			// Output has no XML declaration and no added indentation, so the text can be embedded
			// in another message as it is.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty(OutputKeys.INDENT, "no");
			// A null document skips the transform and gives an empty string.
			if (doc != null) {
				NodeList child = doc.getChildNodes();
				for (int ch = 0; ch < child.getLength(); ch++) {
					childNode = child.item(ch);
					// Null text nodes are removed from the caller's document itself, not from a
					// copy, before it is serialised.
					deleteNullNode(childNode);
				}
				transformer.transform(domSource, result);
			}
			return writer.toString();
		} catch (final Exception ex) {
			TLogger.error("Exception while converting document to string :: " + ex.getMessage(), ex);
			throw ex;
		} finally {
			domSource = null;
			writer = null;
			result = null;
			transformer = null;
			childNode = null;
			if (TLogger.debugIsEnabled()) {
				TLogger.debug("Exit convertDocumentToString..");
			}
		}

	}

	/**
	 * Delete null text nodes.
	 * 
	 * @param node
	 *            the node
	 */
	private void deleteNullNode(Node node) {
		// Walks the subtree depth-first. Text nodes with a null value are removed, and every other
		// child is searched recursively.
		NodeList childNodes = node.getChildNodes();
		for (int c = 0; c < childNodes.getLength(); c++) {
			if (childNodes.item(c).getNodeType() == Node.TEXT_NODE && childNodes.item(c).getNodeValue() == null) {
				childNodes.item(c).getParentNode().removeChild(childNodes.item(c));
			} else {
				deleteNullNode(childNodes.item(c));

			}
		}
	}

	/**
	 * Removes the matching child nodes of the given parent.
	 * 
	 * @param doc
	 *            the doc
	 * @param sourceNode
	 *            the source node
	 * @param removableChildName
	 *            the tag name
	 * @param conditionTagName
	 *            the condition tag name
	 * @throws Exception
	 *             the exception
	 */
	public void removeNode(Document doc, String sourceNode, String removableChildName, String conditionTagName)
			throws Exception {
		if (TLogger.debugIsEnabled()) {
			TLogger.debug("Entry removeNode..  parent :" + sourceNode);
		}
		NodeList elements = null;
		NodeList child = null;
		NodeList removePropChild = null;
		Node parentNode = null;
		Node element = null;
		Node n = null;
		boolean removeChild = false;
		try {
			// Only the last segment of the path is used, as a tag name over the whole document.
			// For example, "Order/Items/Item" acts on every Item element anywhere, not just those
			// under Order/Items.
			elements = doc.getElementsByTagName(sourceNode.split("/")[sourceNode.split("/").length - 1]);
			for (int record = 0; record < elements.getLength(); record++) {
				parentNode = elements.item(record);
				child = parentNode.getChildNodes();
				for (int ch = 0; ch < child.getLength(); ch++) {
					element = child.item(ch);
					// Children are matched by name ignoring case. Only direct children of each
					// parent are considered, never deeper descendants.
					if (element.getNodeName().equalsIgnoreCase(removableChildName)) {
						// With no condition tag, every matching child is removed. With one, the
						// child is removed when the condition tag is missing from it or is present
						// only as an empty direct child.
						if (conditionTagName != null) {
							removeChild = false;
							// The child is copied into its own document so that the tag search
							// covers only this child's descendants, at any depth, rather than the
							// whole message.
							NodeList conditionTagNamList = this.convertNodeToDocument(element).getElementsByTagName(
									conditionTagName);
							// For example, with child Line and condition Qty:
							// <Line><Code>A</Code></Line> has no Qty and is removed,
							// <Line><Qty/></Line> is removed because its Qty is empty, and
							// <Line><Qty>2</Qty></Line> stays.
							if (conditionTagNamList.getLength() == 0) {
								removeChild = true;
							} else {
								removePropChild = element.getChildNodes();
								for (int i = 0; i < removePropChild.getLength(); i++) {
									n = removePropChild.item(i);
									// This second check looks at direct children only.
									// <Line><Sub><Qty/></Sub></Line> passes the descendant search
									// above but has no direct Qty child, so it is kept.
									if (((n.getNodeType() == Node.ELEMENT_NODE && n.getChildNodes().getLength() == 0) || (n
											.getNodeType() == Node.TEXT_NODE && (n.getNodeValue() == null || n
											.getNodeValue().trim().isEmpty())))
											&& n.getNodeName().equalsIgnoreCase(conditionTagName)) {
										removeChild = true;
										break;
									}
								}
							}
							if (removeChild
									|| (element.getNodeType() == Node.ELEMENT_NODE && removePropChild.getLength() == 0)) {
								element.getParentNode().removeChild(element);
								// getChildNodes is a live list, so removing a child shifts the
								// later siblings down one index. Stepping ch back makes the loop
								// look at the sibling that moved into this slot instead of
								// skipping it.
								--ch;
							}
						} else {
							// With no condition, every matching child is removed, and stepping
							// back keeps adjacent matches from being skipped.
							element.getParentNode().removeChild(element);
							--ch;
						}

					}

				}
			}

		} catch (final Exception exception) {
			TLogger.error("Exception while removing the child : " + removableChildName + " from the parent : "
					+ exception.getMessage(), exception);
			throw exception;
		} finally {
			elements = null;
			child = null;
			removePropChild = null;
			element = null;
			n = null;
			removeChild = false;
			if (TLogger.debugIsEnabled()) {
				TLogger.debug("Exit removeNode..");
			}
		}
	}
}

/*
 * Stateless container-transaction bean over one EntityManager that reads interface configuration
 * and keeps the interface, file and details tracking rows. Finders reject a null id with
 * InterfaceServiceException and return null for an unknown one. Updates call those finders first,
 * so a missing row fails instead of being inserted by merge. Every write flushes at once, so
 * database errors and generated ids surface inside the call. readFilePropertyBeans feeds each
 * attribute to setFileProperty and, when unmatched, to setServerProperty. publishInterfaceData
 * chains summary creation, a DataPublisher found by JNDI, and the recording of status or failure.
 */
package com.evvatia.integration.services.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.naming.InitialContext;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import com.evvatia.entities.integration.InterfaceAttribute;
import com.evvatia.entities.integration.InterfaceFailure;
import com.evvatia.entities.integration.InterfaceFileSummary;
import com.evvatia.entities.integration.InterfaceFileSummaryDetails;
import com.evvatia.entities.integration.InterfaceNotification;
import com.evvatia.entities.integration.InterfaceSummary;
import com.evvatia.entities.integration.Interfaces;
import com.evvatia.entities.integration.Module;
import com.evvatia.integration.services.interfaces.FilePropertiesBean;
import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.evvatia.integration.services.interfaces.IntegrationManagement;
import com.evvatia.integration.services.interfaces.IntegrationManagementLocal;
import com.evvatia.integration.services.interfaces.ResponseBean;
import com.evvatia.integration.services.interfaces.ServerBean;
import com.evvatia.integration.services.interfaces.publisher.DataPublisher;
import com.evvatia.snoc.utils.EncryptionUtil;
import com.mongodb.BasicDBObject;
import com.mongodb.util.JSON;

import net.treetechnologies.common.exception.ApplicationException;
import net.treetechnologies.common.logger.TLogger;
import net.treetechnologies.entities.masters.Status;

/**
 * The integration management bean: interfaces, their attributes and file properties, interface summaries, failures,
 * file summaries and their details on the com.evvatia.dev unit (schema interface), control files and publishing.
 * Remote view IntegrationManagement and local view IntegrationManagementLocal reach the same bean.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
@TransactionManagement(TransactionManagementType.CONTAINER)
@Remote(IntegrationManagement.class)
@Local(IntegrationManagementLocal.class)
public class IntegrationManagementBean implements IntegrationManagement, IntegrationManagementLocal {

	/**
	 * Container-managed and scoped to the caller's transaction (REQUIRED), so flushes here are
	 * visible to later calls in that transaction but commit or roll back only with it.
	 */
	@PersistenceContext(unitName = "com.evvatia.dev")
	EntityManager entityManager;

	/** Server attributes of a file interface; "<server>_<name>" attributes describe one more send server. */
	private static final String[] SERVER_ATTRS = { IntegrationConstants.REMOTE_HOST_ATTR,
			IntegrationConstants.REMOTE_PORT_ATTR, IntegrationConstants.REMOTE_USER_ATTR,
			IntegrationConstants.REMOTE_PASSWORD_ATTR, IntegrationConstants.REMOTE_PASSWORD_PATH_ATTR,
			IntegrationConstants.REMOTE_DIR_ATTR, IntegrationConstants.REMOTE_CTRL_DIR_ATTR,
			IntegrationConstants.SEND_CONTROL_FILE_FLAG };

	/**
	 * Null is rejected up front, while an unknown id gives null from find; callers such as
	 * readFilePropertyBeans and publishInterfaceData check for that null. ApplicationException is
	 * rethrown as is so its message is not wrapped twice.
	 */
	public Interfaces getInterfaceById(Long interfaceId) throws ApplicationException {
		TLogger.debug("Entry getInterfaceById.. interfaceId : " + interfaceId);
		try {
			if (interfaceId == null) {
				throw new IntegrationManagement.InterfaceServiceException("Interface Id should not be empty..", null);
			}
			return entityManager.find(Interfaces.class, interfaceId);
		} catch (ApplicationException e) {
			throw e;
		} catch (Exception e) {
			TLogger.error("Unhandled Exception : " + e.getMessage(), e);
			throw new IntegrationManagement.InterfaceServiceException("Unhandled Exception : " + e.getMessage(), e);
		} finally {
			TLogger.debug("Exit getInterfaceById..");
		}
	}

	/**
	 * Reads the value straight from the attribute rows; when several rows share the name, the one
	 * with the lowest attributeId wins, and no row gives null rather than an exception.
	 */
	public String getInterfaceAttributeValue(Long interfaceId, String attributeName) throws ApplicationException {
		TLogger.debug("Entry getInterfaceAttributeValue.. interfaceId : " + interfaceId + " name : " + attributeName);
		List<String> values = null;
		try {
			values = entityManager.createQuery("select a.value from Interfaces i join i.attributes a "
					+ "where i.interfaceId = :interfaceId and a.name = :name order by a.attributeId", String.class)
					.setParameter("interfaceId", interfaceId).setParameter("name", attributeName).getResultList();
			// Example: two rows of the same name with attributeIds 7 and 4 give the value of row
			// 4.
			return values.isEmpty() ? null : values.get(0);
		} catch (Exception e) {
			TLogger.error("Unhandled Exception : " + e.getMessage(), e);
			throw new IntegrationManagement.InterfaceServiceException("Unhandled Exception : " + e.getMessage(), e);
		} finally {
			values = null;
			TLogger.debug("Exit getInterfaceAttributeValue..");
		}
	}

	/**
	 * The file properties of an interface, one bean built from its attributes (an interface without attributes,
	 * or unknown, gives an empty list); the batch size falls back to the FILE_DATA_BATCH_SIZE setting.
	 */
	public List<FilePropertiesBean> readFilePropertyBeans(Long interfaceId) throws ApplicationException {
		TLogger.debug("Entry readFilePropertyBeans.. interfaceId : " + interfaceId);
		List<FilePropertiesBean> beans = null;
		Interfaces interfaces = null;
		FilePropertiesBean bean = null;
		Map<String, ServerBean> servers = null;
		try {
			beans = new ArrayList<FilePropertiesBean>();
			interfaces = getInterfaceById(interfaceId);
			// An unknown interface and one without attributes both end here with an empty list, so
			// callers test isEmpty instead of catching.
			if (interfaces == null || interfaces.getAttributes().isEmpty()) {
				TLogger.debug("No attributes for the interface : " + interfaceId);
				return beans;
			}
			bean = new FilePropertiesBean();
			// LinkedHashMap keeps extra servers in the order their first attribute was seen, which
			// becomes the order of the returned server list.
			servers = new LinkedHashMap<String, ServerBean>();
			// Set before the loop so a FILE_DATA_BATCH_SIZE_ATTR attribute, if present, overrides
			// this default.
			bean.setFileDataBatchSize(IntegrationConstants.FILE_DATA_BATCH_SIZE);
			for (InterfaceAttribute attribute : interfaces.getAttributes()) {
				// Exact file property names are tried first, so an attribute named exactly
				// REMOTE_HOST_ATTR sets the main bean; only unmatched names are tried as
				// "<server>_<attr>" server attributes, and names matching neither are ignored.
				if (!setFileProperty(bean, attribute.getName(), attribute.getValue())) {
					setServerProperty(servers, attribute.getName(), attribute.getValue());
				}
			}
			// Extra servers end up on the one bean as a list; with no "<server>_" attributes that
			// list is empty, not null.
			bean.setServers(new ArrayList<ServerBean>(servers.values()));
			beans.add(bean);
			return beans;
		} catch (ApplicationException e) {
			throw e;
		} catch (Exception e) {
			TLogger.error("Unhandled Exception : " + e.getMessage(), e);
			throw new IntegrationManagement.InterfaceServiceException("Unhandled Exception : " + e.getMessage(), e);
		} finally {
			beans = null;
			interfaces = null;
			bean = null;
			servers = null;
			TLogger.debug("Exit readFilePropertyBeans..");
		}
	}

	/** Sets the property the attribute feeds; false when the attribute is no file property. */
	private boolean setFileProperty(FilePropertiesBean bean, String name, String value) throws Exception {
		// Names are compared case-sensitively. Numeric values are trimmed and parsed with
		// Integer.valueOf, so a blank or non-numeric port or row count throws and
		// readFilePropertyBeans wraps the error. Boolean.valueOf gives true only for "true" in any
		// case. User and password values pass through decrypt first.
		if (IntegrationConstants.REMOTE_FILE_ATTR.equals(name)) bean.setFileName(value);
		else if (IntegrationConstants.REMOTE_FILE_FORMAT_ATTR.equals(name)) bean.setRemoteFileFormat(value);
		else if (IntegrationConstants.REMOTE_FILE_NAME_FORMAT_ATTR.equals(name)) bean.setRemoteFileNameFormat(value);
		else if (IntegrationConstants.FILE_NAME_SEQUENCE_ATTR.equals(name)) bean.setFileNameSequence(value);
		else if (IntegrationConstants.FILE_ROW_COUNT_ATTR.equals(name)) bean.setFileRowCount(Integer.valueOf(value.trim()));
		else if (IntegrationConstants.FILE_DATA_BATCH_SIZE_ATTR.equals(name)) bean.setFileDataBatchSize(value);
		else if (IntegrationConstants.CONTROL_FILE_FORMAT.equals(name)) bean.setControlFileFormat(value);
		else if (IntegrationConstants.FILE_HEADERS_ATTR.equals(name)) bean.setFileHeaders(value);
		else if (IntegrationConstants.CSV_DELIMETER_ATTR.equals(name)) bean.setCsvDelimeter(value);
		else if (IntegrationConstants.FIELD_VALIDATION_CONF_ATTR.equals(name)) bean.setFieldValidationConfig(value);
		else if (IntegrationConstants.VALIDATION_CONF_DELIMITER_ATTR.equals(name)) bean.setValidationConfigDelimeter(value);
		else if (IntegrationConstants.FIELD_LOOKUP_CONF_ATTR.equals(name)) bean.setFieldLookupConf(value);
		else if (IntegrationConstants.MONGO_CONFIG_ATTR.equals(name)) bean.setMongoConfig(value);
		else if (IntegrationConstants.MONGO_CONNECTION_ID_ATTR.equals(name)) bean.setMongoConnectionId(value);
		else if (IntegrationConstants.CROSS_SELLING_FLAG_ATTR.equals(name)) bean.setCrossSellingFlag(Boolean.valueOf(value.trim()));
		else if (IntegrationConstants.LOCAL_DIR_ATTR.equals(name)) bean.setLocalDir(value);
		else if (IntegrationConstants.LOCAL_BKP_DIR_ATTR.equals(name)) bean.setLocalBackupDir(value);
		else if (IntegrationConstants.LOCAL_CTRL_DIR_ATTR.equals(name)) bean.setLocalControlDir(value);
		else if (IntegrationConstants.LOCAL_CTRL_BKP_DIR_ATTR.equals(name)) bean.setLocalControlBackupDir(value);
		else if (IntegrationConstants.LOCAL_FILTER_CTRL_BKP_DIR_ATTR.equals(name)) bean.setLocalFilterControlBackupDir(value);
		else if (IntegrationConstants.LOCAL_REJECTED_DIR_ATTR.equals(name)) bean.setLocalRejectedDir(value);
		else if (IntegrationConstants.LOCAL_REJECTED_BKP_DIR_ATTR.equals(name)) bean.setLocalRejectedBackupDir(value);
		else if (IntegrationConstants.LOCAL_REJECTED_CTRL_DIR_ATTR.equals(name)) bean.setLocalRejectedControlDir(value);
		else if (IntegrationConstants.LOCAL_REJECTED_CTRL_BKP_DIR_ATTR.equals(name)) bean.setLocalRejectedControlBackupDir(value);
		else if (IntegrationConstants.REMOTE_HOST_ATTR.equals(name)) bean.setRemoteHost(value);
		else if (IntegrationConstants.REMOTE_PORT_ATTR.equals(name)) bean.setRemotePort(Integer.valueOf(value.trim()));
		else if (IntegrationConstants.REMOTE_USER_ATTR.equals(name)) bean.setSecurityPrincipal(decrypt(value));
		else if (IntegrationConstants.REMOTE_PASSWORD_ATTR.equals(name)) bean.setSecurityCredentials(decrypt(value));
		else if (IntegrationConstants.REMOTE_PASSWORD_PATH_ATTR.equals(name)) bean.setSecurityCredentialsPath(value);
		else if (IntegrationConstants.REMOTE_DIR_ATTR.equals(name)) bean.setRemoteDir(value);
		else if (IntegrationConstants.REMOTE_CTRL_DIR_ATTR.equals(name)) bean.setRemoteControlDir(value);
		else if (IntegrationConstants.SEND_CONTROL_FILE_FLAG.equals(name)) bean.setSendControlFileFlag(value);
		else if (IntegrationConstants.REMOTE_REJECTED_DIR_ATTR.equals(name)) bean.setRemoteRejectedDir(value);
		else if (IntegrationConstants.REMOTE_REJECTED_BKP_DIR_ATTR.equals(name)) bean.setRemoteRejectedBackupDir(value);
		else if (IntegrationConstants.REMOTE_REJECTED_CTRL_DIR_ATTR.equals(name)) bean.setRemoteRejectedControlDir(value);
		else if (IntegrationConstants.REMOTE_REJECTED_CTRL_BKP_DIR_ATTR.equals(name)) bean.setRemoteRejectedControlBackupDir(value);
		else if (IntegrationConstants.DEST_HOST_ATTR.equals(name)) bean.setDestHost(value);
		else if (IntegrationConstants.DEST_PORT_ATTR.equals(name)) bean.setDestPort(Integer.valueOf(value.trim()));
		else if (IntegrationConstants.DEST_USER_ATTR.equals(name)) bean.setDestSecurityPrincipal(decrypt(value));
		else if (IntegrationConstants.DEST_PASSWORD_ATTR.equals(name)) bean.setDestSecurityCredentials(decrypt(value));
		else if (IntegrationConstants.DEST_PASSWORD_PATH_ATTR.equals(name)) bean.setDestSecurityCredentialsPath(value);
		else if (IntegrationConstants.DEST_DIR_ATTR.equals(name)) bean.setDestDir(value);
		else if (IntegrationConstants.DAILY_DUMP_CONF_ATTR.equals(name)) bean.setDailyDumpConf(value);
		else if (IntegrationConstants.COLLECTION_NAME_ATTR.equals(name)) bean.setCollectionName(value);
		else if (IntegrationConstants.COLLECTION_NAME_PATTERN_ATTR.equals(name)) bean.setCollectionNamePattern(value);
		else if (IntegrationConstants.SCHEMA_NAME_ATTR.equals(name)) bean.setSchemaName(value);
		else if (IntegrationConstants.QUERY_FIELD_ATTR.equals(name)) bean.setQueryField(value);
		else if (IntegrationConstants.FILTER_QUERY_ATTR.equals(name)) bean.setFilterQuery(value);
		else if (IntegrationConstants.QUERY_ATTR.equals(name)) bean.setQuery(value);
		else if (IntegrationConstants.CLIENT_ID_ATTR.equals(name)) bean.setClientId(value);
		else if (IntegrationConstants.PROCESS_NAME_ATTR.equals(name)) bean.setProcessName(value);
		else if (IntegrationConstants.PROCESSOR_URL_ATTR.equals(name)) bean.setProcessorUrl(value);
		else return false;
		return true;
	}

	/** A "<server>_<server attribute>" attribute sets that property of the server's ServerBean. */
	private void setServerProperty(Map<String, ServerBean> servers, String name, String value) throws Exception {
		// The first entry of SERVER_ATTRS whose "_" suffix ends the name decides the property, and
		// the rest of the name is the server key. Example: for a name made of "S2_" followed by
		// REMOTE_DIR_ATTR, the key is "S2", and every "S2_" attribute fills the same ServerBean.
		for (String attr : SERVER_ATTRS) {
			// The length test demands at least one character before the underscore, so a bare "_"
			// plus attr never makes a server with an empty key.
			if (name.endsWith("_" + attr) && name.length() > attr.length() + 1) {
				String key = name.substring(0, name.length() - attr.length() - 1);
				ServerBean server = servers.get(key);
				if (server == null) {
					server = new ServerBean();
					servers.put(key, server);
				}
				// SERVER_ATTRS has eight entries and seven are tested here, so the closing else
				// handles only SEND_CONTROL_FILE_FLAG.
				if (IntegrationConstants.REMOTE_HOST_ATTR.equals(attr)) server.setRemoteHost(value);
				else if (IntegrationConstants.REMOTE_PORT_ATTR.equals(attr)) server.setRemotePort(Integer.valueOf(value.trim()));
				else if (IntegrationConstants.REMOTE_USER_ATTR.equals(attr)) server.setSecurityPrincipal(decrypt(value));
				else if (IntegrationConstants.REMOTE_PASSWORD_ATTR.equals(attr)) server.setSecurityCredentials(decrypt(value));
				else if (IntegrationConstants.REMOTE_PASSWORD_PATH_ATTR.equals(attr)) server.setSecurityCredentialsPath(value);
				else if (IntegrationConstants.REMOTE_DIR_ATTR.equals(attr)) server.setRemoteDir(value);
				else if (IntegrationConstants.REMOTE_CTRL_DIR_ATTR.equals(attr)) server.setRemoteControlDir(value);
				else server.setSendControlFileFlag(value);
				// Stops after the first match so one attribute never sets two properties.
				return;
			}
		}
	}

	/**
	 * ENCRYPT_DECRYPT_FLAG switches decryption for all stored users and passwords at once; when it
	 * is off, the stored value is used as is.
	 */
	private String decrypt(String value) throws Exception {
		return IntegrationConstants.ENCRYPT_DECRYPT_FLAG ? EncryptionUtil.decrypt(value) : value;
	}

	/**
	 * Persists the given instance itself and flushes, so constraint errors are raised here,
	 * wrapped, and any generated transaction id is on the returned object; publishInterfaceData
	 * relies on that id right after this call.
	 */
	public InterfaceSummary createInterfaceSummary(InterfaceSummary interfaceSummary) throws ApplicationException {
		TLogger.debug("Entry createInterfaceSummary..");
		try {
			entityManager.persist(interfaceSummary);
			entityManager.flush();
			return interfaceSummary;
		} catch (Exception e) {
			TLogger.error("Unhandled Exception : " + e.getMessage(), e);
			throw new IntegrationManagement.InterfaceServiceException("Unhandled Exception : " + e.getMessage(), e);
		} finally {
			TLogger.debug("Exit createInterfaceSummary..");
		}
	}

	/**
	 * Same contract as getInterfaceById: a null id throws and an unknown id gives null, which
	 * existingSummary turns into an error for updates.
	 */
	public InterfaceSummary getInterfaceSummary(Long transactionId) throws ApplicationException {
		TLogger.debug("Entry getInterfaceSummary.. transactionId : " + transactionId);
		try {
			if (transactionId == null) {
				throw new IntegrationManagement.InterfaceServiceException("transaction Id should not be empty..", null);
			}
			return entityManager.find(InterfaceSummary.class, transactionId);
		} catch (ApplicationException e) {
			throw e;
		} catch (Exception e) {
			TLogger.error("Unhandled Exception : " + e.getMessage(), e);
			throw new IntegrationManagement.InterfaceServiceException("Unhandled Exception : " + e.getMessage(), e);
		} finally {
			TLogger.debug("Exit getInterfaceSummary..");
		}
	}

	/**
	 * Existence is checked first because merge of an unknown id would insert a new row. The
	 * managed copy that merge returns is what comes back, not the argument, so callers should keep
	 * using the return value.
	 */
	public InterfaceSummary updateInterfaceSummary(InterfaceSummary interfaceSummary) throws ApplicationException {
		TLogger.debug("Entry updateInterfaceSummary..");
		try {
			existingSummary(interfaceSummary.getTransactionId());
			interfaceSummary = entityManager.merge(interfaceSummary);
			entityManager.flush();
			return interfaceSummary;
		} catch (ApplicationException e) {
			throw e;
		} catch (Exception e) {
			TLogger.error("Unhandled Exception : " + e.getMessage(), e);
			throw new IntegrationManagement.InterfaceServiceException("Unhandled Exception : " + e.getMessage(), e);
		} finally {
			TLogger.debug("Exit updateInterfaceSummary..");
		}
	}

	/**
	 * Shared guard of the summary updates: a null id fails inside getInterfaceSummary and an
	 * unknown one fails here, both as InterfaceServiceException.
	 */
	private InterfaceSummary existingSummary(Long transactionId) throws ApplicationException {
		InterfaceSummary summary = getInterfaceSummary(transactionId);
		if (summary == null) {
			throw new IntegrationManagement.InterfaceServiceException(
					"Summary does not exist for the given transactionID : " + transactionId, null);
		}
		return summary;
	}

	public void updateInterfaceSummaryStatus(Long transactionId, Long statusId) throws ApplicationException {
		TLogger.debug("Entry updateInterfaceSummaryStatus.. transactionId : " + transactionId + " status : " + statusId);
		try {
			// Changes the managed row directly, so no merge is needed. An unknown statusId makes
			// find return null and the status is cleared, while a null one makes find throw.
			existingSummary(transactionId).setStatus(entityManager.find(Status.class, statusId));
			entityManager.flush();
		} catch (ApplicationException e) {
			throw e;
		} catch (Exception e) {
			TLogger.error("Unhandled Exception : " + e.getMessage(), e);
			throw new IntegrationManagement.InterfaceServiceException("Unhandled Exception : " + e.getMessage(), e);
		} finally {
			TLogger.debug("Exit updateInterfaceSummaryStatus..");
		}
	}

	/** Writes the request side of a summary: original request, request data, request time and status. */
	public InterfaceSummary updateSummaryRequestData(InterfaceSummary interfaceSummary) throws ApplicationException {
		TLogger.debug("Entry updateSummaryRequestData..");
		InterfaceSummary summary = null;
		try {
			// Only the request fields are copied onto the managed row; response fields and other
			// values on the argument are ignored.
			summary = existingSummary(interfaceSummary.getTransactionId());
			summary.setOriginalRequestData(interfaceSummary.getOriginalRequestData());
			summary.setRequestData(interfaceSummary.getRequestData());
			// A missing request time defaults to now.
			summary.setRequestTime(interfaceSummary.getRequestTime() != null ? interfaceSummary.getRequestTime() : new Date());
			if (interfaceSummary.getStatus() != null) {
				// The status is read again by id so the managed row points to a managed Status,
				// not the detached one of the argument; with no status given, the old one stays.
				summary.setStatus(entityManager.find(Status.class, interfaceSummary.getStatus().getStatusId()));
			}
			entityManager.flush();
			return summary;
		} catch (ApplicationException e) {
			throw e;
		} catch (Exception e) {
			TLogger.error("Unhandled Exception : " + e.getMessage(), e);
			throw new IntegrationManagement.InterfaceServiceException("Unhandled Exception : " + e.getMessage(), e);
		} finally {
			summary = null;
			TLogger.debug("Exit updateSummaryRequestData..");
		}
	}

	public List<InterfaceSummary> getInterfaceSummariesByFileIdAndStatus(Long fileId, List<Long> statusIds)
			throws ApplicationException {
		TLogger.debug("Entry getInterfaceSummariesByFileIdAndStatus.. fileId : " + fileId + " status : " + statusIds);
		try {
			// referenceData3 carries the file id, as publishInterfaceData stores it, so this lists
			// a file's summaries whose status is among statusIds, oldest transaction first.
			return entityManager.createQuery("select s from InterfaceSummary s where s.referenceData3 = :fileId "
					+ "and s.status.statusId in :statusIds order by s.transactionId", InterfaceSummary.class)
					.setParameter("fileId", fileId).setParameter("statusIds", statusIds).getResultList();
		} catch (Exception e) {
			TLogger.error("Unhandled Exception : " + e.getMessage(), e);
			throw new IntegrationManagement.InterfaceServiceException("Unhandled Exception : " + e.getMessage(), e);
		} finally {
			TLogger.debug("Exit getInterfaceSummariesByFileIdAndStatus..");
		}
	}

	public List<InterfaceSummary> getInterfaceSummaryByRefData1(String refData1, String refData2, String refData3,
			Long statusId, Long interfaceId) throws ApplicationException {
		TLogger.debug("Entry getInterfaceSummaryByRefData1.. refData1 : " + refData1 + " status : " + statusId);
		StringBuilder jpql = null;
		TypedQuery<InterfaceSummary> query = null;
		try {
			// Each optional filter is added only when its argument is not null, and the matching
			// setParameter below uses the same test; the two must stay paired or the query fails
			// on a missing or unknown parameter. Example: refData1 "A" and statusId 5 give "...
			// where s.referenceData1 = :refData1 and s.status.statusId = :statusId order by
			// s.transactionId".
			jpql = new StringBuilder("select s from InterfaceSummary s where s.referenceData1 = :refData1");
			if (refData2 != null) jpql.append(" and s.referenceData2 = :refData2");
			if (refData3 != null) jpql.append(" and s.referenceData3 = :refData3");
			if (statusId != null) jpql.append(" and s.status.statusId = :statusId");
			if (interfaceId != null) jpql.append(" and s.interfaces.interfaceId = :interfaceId");
			query = entityManager.createQuery(jpql.append(" order by s.transactionId").toString(), InterfaceSummary.class)
					.setParameter("refData1", refData1);
			// refData2 and refData3 arrive as text but are bound as Long, so non-numeric text
			// throws NumberFormatException, which is wrapped below.
			if (refData2 != null) query.setParameter("refData2", Long.valueOf(refData2));
			if (refData3 != null) query.setParameter("refData3", Long.valueOf(refData3));
			if (statusId != null) query.setParameter("statusId", statusId);
			if (interfaceId != null) query.setParameter("interfaceId", interfaceId);
			return query.getResultList();
		} catch (Exception e) {
			TLogger.error("Unhandled Exception : " + e.getMessage(), e);
			throw new IntegrationManagement.InterfaceServiceException("Unhandled Exception : " + e.getMessage(), e);
		} finally {
			jpql = null;
			query = null;
			TLogger.debug("Exit getInterfaceSummaryByRefData1..");
		}
	}

	/**
	 * Persists and flushes like createInterfaceSummary; publishInterfaceData links the failure row
	 * to its summary before this call.
	 */
	public InterfaceFailure createInterfaceFailure(InterfaceFailure interfaceFailure) throws ApplicationException {
		TLogger.debug("Entry createInterfaceFailure..");
		try {
			entityManager.persist(interfaceFailure);
			entityManager.flush();
			return interfaceFailure;
		} catch (Exception e) {
			TLogger.error("Unhandled Exception : " + e.getMessage(), e);
			throw new IntegrationManagement.InterfaceServiceException("Unhandled Exception : " + e.getMessage(), e);
		} finally {
			TLogger.debug("Exit createInterfaceFailure..");
		}
	}

	/**
	 * A null id throws and an unknown id gives null; the update and details methods below use this
	 * as their existence check.
	 */
	public InterfaceFileSummary getInterfaceFileSummary(Long fileId) throws ApplicationException {
		TLogger.debug("Entry getInterfaceFileSummary.. fileId : " + fileId);
		try {
			if (fileId == null) {
				throw new IntegrationManagement.InterfaceServiceException("File Id should not be empty..", null);
			}
			return entityManager.find(InterfaceFileSummary.class, fileId);
		} catch (ApplicationException e) {
			throw e;
		} catch (Exception e) {
			TLogger.error("Unhandled Exception : " + e.getMessage(), e);
			throw new IntegrationManagement.InterfaceServiceException("Unhandled Exception : " + e.getMessage(), e);
		} finally {
			TLogger.debug("Exit getInterfaceFileSummary..");
		}
	}

	public InterfaceFileSummary createInterfaceFileSummary(InterfaceFileSummary interfaceFileSummary)
			throws ApplicationException {
		TLogger.debug("Entry createInterfaceFileSummary..");
		try {
			// Flushed at once so insert errors surface here, wrapped as InterfaceServiceException.
			entityManager.persist(interfaceFileSummary);
			entityManager.flush();
			return interfaceFileSummary;
		} catch (Exception e) {
			TLogger.error("Unhandled Exception : " + e.getMessage(), e);
			throw new IntegrationManagement.InterfaceServiceException("Unhandled Exception : " + e.getMessage(), e);
		} finally {
			TLogger.debug("Exit createInterfaceFileSummary..");
		}
	}

	public InterfaceFileSummary updateInterfaceFileSummary(InterfaceFileSummary interfaceFileSummary)
			throws ApplicationException {
		TLogger.debug("Entry updateInterfaceFileSummary.. fileId : " + interfaceFileSummary.getFileId());
		try {
			// Checked before merge so an unknown fileId fails instead of inserting a new row.
			if (getInterfaceFileSummary(interfaceFileSummary.getFileId()) == null) {
				throw new IntegrationManagement.InterfaceServiceException(
						"File Summary does not exist for the given fileID : " + interfaceFileSummary.getFileId(), null);
			}
			// The timestamp is set on the argument before merge, so the merged copy and the
			// database row carry it.
			interfaceFileSummary.setLastUpdatedTime(new Date());
			// Returns the managed copy from merge, not the argument.
			interfaceFileSummary = entityManager.merge(interfaceFileSummary);
			entityManager.flush();
			return interfaceFileSummary;
		} catch (ApplicationException e) {
			throw e;
		} catch (Exception e) {
			TLogger.error("Unhandled Exception : " + e.getMessage(), e);
			throw new IntegrationManagement.InterfaceServiceException("Unhandled Exception : " + e.getMessage(), e);
		} finally {
			TLogger.debug("Exit updateInterfaceFileSummary..");
		}
	}

	public List<InterfaceFileSummary> getInterfaceFileSummaryByInterfaceIdAndStatus(Long interfaceId, Long statusId,
			List<Long> summaryStatusIds) throws ApplicationException {
		TLogger.debug("Entry getInterfaceFileSummaryByInterfaceIdAndStatus.. interfaceId : " + interfaceId
				+ " status : " + statusId + " summary status : " + summaryStatusIds);
		TypedQuery<InterfaceFileSummary> query = null;
		try {
			// The exists clause is added only when summaryStatusIds is given, and its parameter is
			// bound under the same test below. It keeps file summaries with at least one
			// InterfaceSummary whose referenceData3 is the file id and whose status is listed.
			// Example: status 3 with summary statuses [5, 6] returns files in status 3 that have a
			// summary in 5 or 6.
			query = entityManager.createQuery("select f from InterfaceFileSummary f where f.interfaces.interfaceId = "
					+ ":interfaceId and f.status.statusId = :statusId" + (summaryStatusIds == null ? ""
					: " and exists (select s from InterfaceSummary s where s.referenceData3 = f.fileId "
							+ "and s.status.statusId in :summaryStatusIds)") + " order by f.fileId",
					InterfaceFileSummary.class).setParameter("interfaceId", interfaceId)
					.setParameter("statusId", statusId);
			if (summaryStatusIds != null) query.setParameter("summaryStatusIds", summaryStatusIds);
			return query.getResultList();
		} catch (Exception e) {
			TLogger.error("Unhandled Exception : " + e.getMessage(), e);
			throw new IntegrationManagement.InterfaceServiceException("Unhandled Exception : " + e.getMessage(), e);
		} finally {
			query = null;
			TLogger.debug("Exit getInterfaceFileSummaryByInterfaceIdAndStatus..");
		}
	}

	public List<InterfaceFileSummaryDetails> getInterfaceFileSummaryDetails(Long fileId) throws ApplicationException {
		TLogger.debug("Entry getInterfaceFileSummaryDetails.. fileId : " + fileId);
		try {
			// An unknown fileId matches no row and gives an empty list; rows come in fileDetailsId
			// order.
			return entityManager.createQuery("select d from InterfaceFileSummaryDetails d where "
					+ "d.interfaceFileSummary.fileId = :fileId order by d.fileDetailsId", InterfaceFileSummaryDetails.class)
					.setParameter("fileId", fileId).getResultList();
		} catch (Exception e) {
			TLogger.error("Unhandled Exception : " + e.getMessage(), e);
			throw new IntegrationManagement.InterfaceServiceException("Unhandled Exception : " + e.getMessage(), e);
		} finally {
			TLogger.debug("Exit getInterfaceFileSummaryDetails..");
		}
	}

	public InterfaceFileSummaryDetails getInterfaceFileSummaryDetailsById(Long fileDetailsId) throws ApplicationException {
		TLogger.debug("Entry getInterfaceFileSummaryDetailsById.. fileDetailsId : " + fileDetailsId);
		try {
			if (fileDetailsId == null) {
				throw new IntegrationManagement.InterfaceServiceException("File Details Id should not be empty..", null);
			}
			// Same contract as the other finders: null throws, unknown gives null.
			return entityManager.find(InterfaceFileSummaryDetails.class, fileDetailsId);
		} catch (ApplicationException e) {
			throw e;
		} catch (Exception e) {
			TLogger.error("Unhandled Exception : " + e.getMessage(), e);
			throw new IntegrationManagement.InterfaceServiceException("Unhandled Exception : " + e.getMessage(), e);
		} finally {
			TLogger.debug("Exit getInterfaceFileSummaryDetailsById..");
		}
	}

	/** Creates a details row of a file summary; the file summary's list of details gets it as well. */
	public InterfaceFileSummaryDetails createInterfaceFileSummaryDetails(InterfaceFileSummaryDetails fileSummaryDetails)
			throws ApplicationException {
		TLogger.debug("Entry createInterfaceFileSummaryDetails..");
		InterfaceFileSummary fileSummary = null;
		try {
			// The summary on the argument only supplies the id; a null summary there throws
			// NullPointerException, which is wrapped below.
			fileSummary = getInterfaceFileSummary(fileSummaryDetails.getInterfaceFileSummary().getFileId());
			if (fileSummary == null) {
				throw new IntegrationManagement.InterfaceServiceException("File Summary does not exist for the given "
						+ "fileID : " + fileSummaryDetails.getInterfaceFileSummary().getFileId(), null);
			}
			// The argument's summary is replaced by the managed one, so the new row links to the
			// existing file summary rather than to a detached copy.
			fileSummaryDetails.setInterfaceFileSummary(fileSummary);
			fileSummaryDetails.setLastUpdatedTime(new Date());
			entityManager.persist(fileSummaryDetails);
			// Adding to the managed summary's list keeps it in step with the new row for the rest
			// of this persistence context, so later reads of getFileSummaryDetails see it without
			// a reload.
			fileSummary.getFileSummaryDetails().add(fileSummaryDetails);
			entityManager.flush();
			return fileSummaryDetails;
		} catch (ApplicationException e) {
			throw e;
		} catch (Exception e) {
			TLogger.error("Unhandled Exception : " + e.getMessage(), e);
			throw new IntegrationManagement.InterfaceServiceException("Unhandled Exception : " + e.getMessage(), e);
		} finally {
			fileSummary = null;
			TLogger.debug("Exit createInterfaceFileSummaryDetails..");
		}
	}

	public InterfaceFileSummaryDetails updateInterfaceFileSummaryDetails(InterfaceFileSummaryDetails fileSummaryDetails)
			throws ApplicationException {
		TLogger.debug("Entry updateInterfaceFileSummaryDetails.. id : " + fileSummaryDetails.getFileDetailsId());
		try {
			// Same existence check as the file summary update, so an unknown id fails instead of
			// being inserted by merge; the merged copy with the new timestamp is returned.
			if (getInterfaceFileSummaryDetailsById(fileSummaryDetails.getFileDetailsId()) == null) {
				throw new IntegrationManagement.InterfaceServiceException("File Summary Details does not exist for the "
						+ "given id : " + fileSummaryDetails.getFileDetailsId(), null);
			}
			fileSummaryDetails.setLastUpdatedTime(new Date());
			fileSummaryDetails = entityManager.merge(fileSummaryDetails);
			entityManager.flush();
			return fileSummaryDetails;
		} catch (ApplicationException e) {
			throw e;
		} catch (Exception e) {
			TLogger.error("Unhandled Exception : " + e.getMessage(), e);
			throw new IntegrationManagement.InterfaceServiceException("Unhandled Exception : " + e.getMessage(), e);
		} finally {
			TLogger.debug("Exit updateInterfaceFileSummaryDetails..");
		}
	}

	public void removeInterfaceFileSummaryDetails(Long fileDetailsId) throws ApplicationException {
		TLogger.debug("Entry removeInterfaceFileSummaryDetails.. id : " + fileDetailsId);
		InterfaceFileSummaryDetails details = null;
		try {
			// A null id throws in the finder, while an unknown one is a silent no-op.
			details = getInterfaceFileSummaryDetailsById(fileDetailsId);
			if (details != null) {
				// Removed from the parent's managed list before the entity itself, keeping that
				// list consistent with the database within this transaction.
				details.getInterfaceFileSummary().getFileSummaryDetails().remove(details);
				entityManager.remove(details);
				entityManager.flush();
			}
		} catch (ApplicationException e) {
			throw e;
		} catch (Exception e) {
			TLogger.error("Unhandled Exception : " + e.getMessage(), e);
			throw new IntegrationManagement.InterfaceServiceException("Unhandled Exception : " + e.getMessage(), e);
		} finally {
			details = null;
			TLogger.debug("Exit removeInterfaceFileSummaryDetails..");
		}
	}

	/**
	 * Writes the control file <contolFilePath>/<fileName>.<contolFileFormat> of the file at filePath (one line:
	 * time|lines|bytes|md5|fileName.fileFormat) and records it, the file name and the total count on the details row.
	 */
	public void createControlFile(String filePath, Long totalCount, String fileName, String fileFormat,
			Long fileDetailsId, String contolFileFormat, String contolFilePath) throws ApplicationException {
		TLogger.debug("Entry createControlFile.. filePath : " + filePath + " totalCount : " + totalCount + " fileName : "
				+ fileName + " fileFormat : " + fileFormat + " fileDetailsId : " + fileDetailsId + " contolFileFormat : "
				+ contolFileFormat + " contolFilePath : " + contolFilePath);
		File file = null;
		MessageDigest md = null;
		FileInputStream fis = null;
		OutputStreamWriter outputStreamWriter = null;
		StringBuilder md5 = null;
		String ctrlFileName = null;
		InterfaceFileSummaryDetails details = null;
		try {
			file = new File(filePath);
			// MD5 is computed by streaming the file in 1024-byte chunks, so memory use does not
			// grow with file size.
			md = MessageDigest.getInstance("MD5");
			fis = new FileInputStream(file);
			byte[] dataBytes = new byte[1024];
			int nread = 0;
			while ((nread = fis.read(dataBytes)) != -1) {
				md.update(dataBytes, 0, nread);
			}
			md5 = new StringBuilder();
			for (byte b : md.digest()) {
				// Each byte becomes two lowercase hex digits with a leading zero. b & 0xff gives 0
				// to 255, and adding 0x100 gives 256 to 511, whose hex always has three digits;
				// substring(1) drops the first. Example: 0x0A gives 266, "10a", "0a"; byte -1
				// gives 511, "1ff", "ff".
				md5.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
			}
			// The control file takes the given base name with the control extension; fileFormat is
			// only used inside the written line.
			ctrlFileName = fileName + "." + contolFileFormat;
			// false opens the file for overwrite, so a rerun replaces an older control file of the
			// same name instead of appending.
			outputStreamWriter = new OutputStreamWriter(new FileOutputStream(
					new File(contolFilePath + File.separator + ctrlFileName), false), IntegrationConstants.FILE_ENCODE_FORMAT);
			// Five delimited fields in one line with no line break: write time, line count from
			// InterfaceServiceUtil.countLines, byte length, MD5 hex, and the data file name with
			// its format.
			outputStreamWriter.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())
					+ IntegrationConstants.CONTROL_FILE_DELIMETER + new InterfaceServiceUtil().countLines(file)
					+ IntegrationConstants.CONTROL_FILE_DELIMETER + file.length() + IntegrationConstants.CONTROL_FILE_DELIMETER
					+ md5 + IntegrationConstants.CONTROL_FILE_DELIMETER + fileName + "." + fileFormat);
			// The control file already exists on disk at this point; an unknown fileDetailsId
			// gives null here, and the NullPointerException becomes a PrepareFileException.
			details = getInterfaceFileSummaryDetailsById(fileDetailsId);
			details.setControlFileName(ctrlFileName);
			// The recorded file name is the last part of filePath, which can differ from the
			// fileName argument used for the control file.
			details.setFileName(file.getName());
			details.setTotalCount(totalCount);
			updateInterfaceFileSummaryDetails(details);
		} catch (Exception e) {
			TLogger.error("[unhandled exception] " + e.getMessage(), e);
			throw new IntegrationManagement.PrepareFileException(e.getMessage(), e);
		} finally {
			try {
				// Closing the writer flushes the buffered line to disk; close errors are only
				// logged, so they never replace the method's outcome.
				if (outputStreamWriter != null) outputStreamWriter.close();
				if (fis != null) fis.close();
			} catch (Exception e) {
				TLogger.error("[ioException] " + e.getMessage(), e);
			}
			file = null;
			md = null;
			fis = null;
			outputStreamWriter = null;
			md5 = null;
			ctrlFileName = null;
			details = null;
			TLogger.debug("Exit createControlFile..");
		}
	}

	public List<InterfaceNotification> getInterfaceNotificationByInterfaceIdAndScenario(Long interfaceId, String scenario)
			throws ApplicationException {
		TLogger.debug("Entry getInterfaceNotificationByInterfaceIdAndScenario.. interfaceId : " + interfaceId
				+ " scenario : " + scenario);
		try {
			// Notifications of one interface for one scenario, in notificationId order; none gives
			// an empty list.
			return entityManager.createQuery("select n from InterfaceNotification n where n.interfaces.interfaceId = "
					+ ":interfaceId and n.scenario = :scenario order by n.notificationId", InterfaceNotification.class)
					.setParameter("interfaceId", interfaceId).setParameter("scenario", scenario).getResultList();
		} catch (Exception e) {
			TLogger.error("Unhandled Exception : " + e.getMessage(), e);
			throw new IntegrationManagement.InterfaceServiceException("Unhandled Exception : " + e.getMessage(), e);
		} finally {
			TLogger.debug("Exit getInterfaceNotificationByInterfaceIdAndScenario..");
		}
	}

	/**
	 * Publishes data through the module's sending interface (interfaceId, or the module's interface of the send
	 * transaction type): an interface summary for the file (ref data 2 = uploaded by, 3 = file id), the interface's
	 * publisher (JNDI name) called with its REMOTE_WS_URL, the response and status (a failure row on error) recorded.
	 */
	public void publishInterfaceData(Long moduleId, Long interfaceId, String fileId, String data, Long uploadedBy)
			throws ApplicationException {
		TLogger.debug("Entry publishInterfaceData.. moduleId : " + moduleId + " interfaceId : " + interfaceId
				+ " fileId : " + fileId + " uploadedBy : " + uploadedBy);
		Module module = null;
		Interfaces interfaces = null;
		InterfaceSummary summary = null;
		InterfaceFailure failure = null;
		DataPublisher dataPublisher = null;
		ResponseBean responseBean = null;
		BasicDBObject responseObj = null;
		try {
			// An explicit interfaceId takes precedence and moduleId is then not used; an unknown
			// id gives null, which the check below catches.
			if (interfaceId != null) {
				interfaces = getInterfaceById(interfaceId);
			} else {
				// A null moduleId makes find throw, which surfaces wrapped as
				// InterfaceServiceException.
				module = entityManager.find(Module.class, moduleId);
				if (module == null) {
					throw new IntegrationManagement.InterfaceServiceException("Module does not exist for the id : " + moduleId, null);
				}
				// The loop does not stop at a match, so with several send interfaces the last one
				// in the module's collection wins.
				for (Interfaces moduleInterface : module.getInterfaces()) {
					if (IntegrationConstants.SEND_TRANS_TYPE.equals(moduleInterface.getTransactionType())) {
						interfaces = moduleInterface;
					}
				}
			}
			if (interfaces == null || interfaces.getPublisher() == null) {
				throw new IntegrationManagement.InterfaceServiceException("No publishing interface for the module : "
						+ moduleId + " interface : " + interfaceId, null);
			}
			summary = new InterfaceSummary();
			summary.setInterfaces(interfaces);
			// Original and working request data start as the same bytes in FILE_ENCODE_FORMAT.
			summary.setOriginalRequestData(data.getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
			summary.setRequestData(data.getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
			summary.setRequestTime(new Date());
			// The retry count starts at zero for a fresh publication.
			summary.setRetryCount(0L);
			summary.setReferenceData2(uploadedBy);
			// A non-numeric fileId throws NumberFormatException before any row is written or
			// anything is published; a null fileId leaves referenceData3 empty.
			summary.setReferenceData3(fileId != null ? Long.valueOf(fileId) : null);
			summary.setStatus(entityManager.find(Status.class, IntegrationConstants.IN_QUEUE_STATUS));
			// The summary is persisted and flushed in IN_QUEUE status before publishing, so its
			// transaction id exists when it is handed to the publisher.
			createInterfaceSummary(summary);

			// The publisher is found by the JNDI name stored on the interface, with a new
			// InitialContext on each call; a name that does not resolve to a DataPublisher fails
			// here.
			dataPublisher = (DataPublisher) new InitialContext().lookup(interfaces.getPublisher());
			// The REMOTE_WS_URL attribute is passed explicitly. With WebServicePublisher, a null
			// attribute makes it look up the same attribute again by interface id and answer an
			// Error bean for the unconfigured URL.
			responseBean = dataPublisher.processRequest(summary.getTransactionId(), data,
					getInterfaceAttributeValue(interfaces.getInterfaceId(), IntegrationConstants.REMOTE_WS_URL_ATTR),
					interfaces.getInterfaceId());
			TLogger.debug("publishInterfaceData response status : " + responseBean.getStatus());

			summary.setResponseTime(new Date());
			// WebServicePublisher sets response data only on a 2xx reply, so non-2xx and exception
			// results leave these fields unset and then count as failures because the response is
			// null.
			if (responseBean.getResponseData() != null) {
				summary.setOriginalResponseData(responseBean.getResponseData().getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
				summary.setResponseData(responseBean.getResponseData().getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
			}
			// The whole response is parsed as JSON whenever present; a reply that is not a JSON
			// object makes the parse or the cast throw, which leaves through the wrapping catch
			// below.
			responseObj = responseBean.getResponseData() != null ? (BasicDBObject) JSON.parse(responseBean.getResponseData()) : null;
			// Failure means any of three things: an Error status, no response data, or a res_code
			// other than SUCCESS_RES_CODE. String.valueOf turns a missing res_code into "null",
			// which also counts as failure.
			if ("Error".equalsIgnoreCase(responseBean.getStatus()) || responseObj == null
					|| !IntegrationConstants.SUCCESS_RES_CODE.equals(String.valueOf(responseObj.get("res_code")))) {
				summary.setStatus(entityManager.find(Status.class, IntegrationConstants.ERROR_STATUS));
				failure = new InterfaceFailure();
				failure.setInterfaceSummary(summary);
				failure.setFileId(summary.getReferenceData3());
				// The error code falls back to INTERNAL_SERVER_ERR_CODE when the publisher set
				// none.
				failure.setErrorCode(responseBean.getErrorCode() != null ? responseBean.getErrorCode()
						: IntegrationConstants.INTERNAL_SERVER_ERR_CODE);
				// The publisher's message is preferred; only when it is null and a response object
				// exists is res_msg taken from the response. Example: WebServicePublisher's 2xx
				// reply with a non-success res_code already carries res_msg as its message, so
				// that text is used.
				failure.setErrorMessage(responseBean.getErrorMessage() != null || responseObj == null
						? responseBean.getErrorMessage() : responseObj.getString("res_msg"));
				failure.setResponseData(summary.getResponseData());
				failure.setResponseTime(summary.getResponseTime());
				createInterfaceFailure(failure);
			} else {
				// COMPLETED is set only when the status, the response and the res_code all pass.
				summary.setStatus(entityManager.find(Status.class, IntegrationConstants.COMPLETED_STATUS));
			}
			// The summary was persisted earlier and is still managed, so its new status and
			// response fields are written by this flush without a merge.
			entityManager.flush();
		} catch (ApplicationException e) {
			throw e;
		} catch (Exception e) {
			TLogger.error("Unhandled Exception : " + e.getMessage(), e);
			throw new IntegrationManagement.InterfaceServiceException("Unhandled Exception : " + e.getMessage(), e);
		} finally {
			module = null;
			interfaces = null;
			summary = null;
			failure = null;
			dataPublisher = null;
			responseBean = null;
			responseObj = null;
			TLogger.debug("Exit publishInterfaceData..");
		}
	}
}

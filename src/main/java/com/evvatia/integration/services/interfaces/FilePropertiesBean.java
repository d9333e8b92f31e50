/*
 * Holds one configuration record for a file interface: file naming and layout, validation and
 * lookup settings, Mongo settings, local directories, a remote source, a destination host, query
 * settings and a list of extra servers. Most values are strings, and only fileRowCount, the two
 * ports, crossSellingFlag and servers have other types, so numbers and flags held as text must be
 * parsed where they are used. readFilePropertyBeans returns this type through the remote
 * IntegrationManagement view, so every field must stay serializable for remote calls to work.
 */
package com.evvatia.integration.services.interfaces;

import java.io.Serializable;
import java.util.List;

/**
 * The file properties of an interface, read from its attributes (IntegrationManagement.readFilePropertyBeans).
 */
public class FilePropertiesBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The file name, the remote file format, the name format and the name sequence are free text;
	 * nothing here checks that a format matches an actual name.
	 */
	private String fileName;
	private String remoteFileFormat;
	private String remoteFileNameFormat;
	private String fileNameSequence;
	/**
	 * The row count is an Integer while the batch size is a String, so the batch size must be
	 * parsed by its reader, and a null row count cannot be unboxed.
	 */
	private Integer fileRowCount;
	private String fileDataBatchSize;
	private String controlFileFormat;
	/**
	 * The headers and the CSV delimiter are separate strings; nothing limits the delimiter to a
	 * single character.
	 */
	private String fileHeaders;
	private String csvDelimeter;
	/**
	 * The validation config and its own delimiter are stored apart from csvDelimeter, so the two
	 * delimiters can differ, and changing one leaves the other as it is.
	 */
	private String fieldValidationConfig;
	private String validationConfigDelimeter;
	private String fieldLookupConf;
	/**
	 * Mongo settings are a config string and a connection id, both kept as text with no link
	 * checked between them.
	 */
	private String mongoConfig;
	private String mongoConnectionId;
	/**
	 * The same flag also exists on FileDataBean; nothing here copies one into the other, so a
	 * caller moving data between the two beans must set both.
	 */
	private Boolean crossSellingFlag;
	/**
	 * Local directories come in pairs of working and backup folders for data, control and rejected
	 * files, plus a filter control backup folder; all are plain path strings with no existence or
	 * separator checks.
	 */
	private String localDir;
	private String localBackupDir;
	private String localControlDir;
	private String localControlBackupDir;
	private String localFilterControlBackupDir;
	private String localRejectedDir;
	private String localRejectedBackupDir;
	private String localRejectedControlDir;
	private String localRejectedControlBackupDir;
	/**
	 * The remote source settings are host, port, principal, credentials and a credentials path,
	 * followed by remote data and control directories and the control file flag. ServerBean has
	 * the same eight fields in the same order, so a field added here may need adding there too.
	 */
	private String remoteHost;
	/**
	 * The port is an Integer, so an unset port is null and must be checked before unboxing to int.
	 */
	private Integer remotePort;
	private String securityPrincipal;
	/**
	 * A credential value and a credential path are stored side by side; the bean keeps both and
	 * chooses between neither.
	 */
	private String securityCredentials;
	private String securityCredentialsPath;
	private String remoteDir;
	private String remoteControlDir;
	/**
	 * The control file flag is a String, not a Boolean, so its meaning depends on how readers
	 * compare the text.
	 */
	private String sendControlFileFlag;
	/**
	 * The remote rejected directories mirror the local rejected ones: data, backup, control and
	 * control backup.
	 */
	private String remoteRejectedDir;
	private String remoteRejectedBackupDir;
	private String remoteRejectedControlDir;
	private String remoteRejectedControlBackupDir;
	/**
	 * The destination settings repeat the remote connection shape under a dest prefix but have no
	 * control directory or flag of their own.
	 */
	private String destHost;
	private Integer destPort;
	private String destSecurityPrincipal;
	private String destSecurityCredentials;
	private String destSecurityCredentialsPath;
	private String destDir;
	/**
	 * Dump, collection, schema and query settings are all opaque strings; a collection name and a
	 * name pattern are kept separately, and no rule here picks between them.
	 */
	private String dailyDumpConf;
	private String collectionName;
	private String collectionNamePattern;
	private String schemaName;
	private String queryField;
	private String filterQuery;
	private String query;
	/**
	 * The client id, process name and processor URL are text; the URL is not parsed or checked for
	 * form.
	 */
	private String clientId;
	private String processName;
	private String processorUrl;
	/**
	 * The setter keeps the caller's list reference and the getter returns it; for remote calls the
	 * list implementation itself must be serializable, as ArrayList is.
	 */
	private List<ServerBean> servers;

	public String getFileName() { return fileName; }
	public void setFileName(String fileName) { this.fileName = fileName; }
	public String getRemoteFileFormat() { return remoteFileFormat; }
	public void setRemoteFileFormat(String remoteFileFormat) { this.remoteFileFormat = remoteFileFormat; }
	public String getRemoteFileNameFormat() { return remoteFileNameFormat; }
	public void setRemoteFileNameFormat(String remoteFileNameFormat) { this.remoteFileNameFormat = remoteFileNameFormat; }
	public String getFileNameSequence() { return fileNameSequence; }
	public void setFileNameSequence(String fileNameSequence) { this.fileNameSequence = fileNameSequence; }
	public Integer getFileRowCount() { return fileRowCount; }
	public void setFileRowCount(Integer fileRowCount) { this.fileRowCount = fileRowCount; }
	public String getFileDataBatchSize() { return fileDataBatchSize; }
	public void setFileDataBatchSize(String fileDataBatchSize) { this.fileDataBatchSize = fileDataBatchSize; }
	public String getControlFileFormat() { return controlFileFormat; }
	public void setControlFileFormat(String controlFileFormat) { this.controlFileFormat = controlFileFormat; }
	public String getFileHeaders() { return fileHeaders; }
	public void setFileHeaders(String fileHeaders) { this.fileHeaders = fileHeaders; }
	public String getCsvDelimeter() { return csvDelimeter; }
	public void setCsvDelimeter(String csvDelimeter) { this.csvDelimeter = csvDelimeter; }
	public String getFieldValidationConfig() { return fieldValidationConfig; }
	public void setFieldValidationConfig(String fieldValidationConfig) { this.fieldValidationConfig = fieldValidationConfig; }
	public String getValidationConfigDelimeter() { return validationConfigDelimeter; }
	public void setValidationConfigDelimeter(String validationConfigDelimeter) { this.validationConfigDelimeter = validationConfigDelimeter; }
	public String getFieldLookupConf() { return fieldLookupConf; }
	public void setFieldLookupConf(String fieldLookupConf) { this.fieldLookupConf = fieldLookupConf; }
	public String getMongoConfig() { return mongoConfig; }
	public void setMongoConfig(String mongoConfig) { this.mongoConfig = mongoConfig; }
	public String getMongoConnectionId() { return mongoConnectionId; }
	public void setMongoConnectionId(String mongoConnectionId) { this.mongoConnectionId = mongoConnectionId; }
	public Boolean getCrossSellingFlag() { return crossSellingFlag; }
	public void setCrossSellingFlag(Boolean crossSellingFlag) { this.crossSellingFlag = crossSellingFlag; }
	public String getLocalDir() { return localDir; }
	public void setLocalDir(String localDir) { this.localDir = localDir; }
	public String getLocalBackupDir() { return localBackupDir; }
	public void setLocalBackupDir(String localBackupDir) { this.localBackupDir = localBackupDir; }
	public String getLocalControlDir() { return localControlDir; }
	public void setLocalControlDir(String localControlDir) { this.localControlDir = localControlDir; }
	public String getLocalControlBackupDir() { return localControlBackupDir; }
	public void setLocalControlBackupDir(String localControlBackupDir) { this.localControlBackupDir = localControlBackupDir; }
	public String getLocalFilterControlBackupDir() { return localFilterControlBackupDir; }
	public void setLocalFilterControlBackupDir(String localFilterControlBackupDir) { this.localFilterControlBackupDir = localFilterControlBackupDir; }
	public String getLocalRejectedDir() { return localRejectedDir; }
	public void setLocalRejectedDir(String localRejectedDir) { this.localRejectedDir = localRejectedDir; }
	public String getLocalRejectedBackupDir() { return localRejectedBackupDir; }
	public void setLocalRejectedBackupDir(String localRejectedBackupDir) { this.localRejectedBackupDir = localRejectedBackupDir; }
	public String getLocalRejectedControlDir() { return localRejectedControlDir; }
	public void setLocalRejectedControlDir(String localRejectedControlDir) { this.localRejectedControlDir = localRejectedControlDir; }
	public String getLocalRejectedControlBackupDir() { return localRejectedControlBackupDir; }
	public void setLocalRejectedControlBackupDir(String localRejectedControlBackupDir) { this.localRejectedControlBackupDir = localRejectedControlBackupDir; }
	public String getRemoteHost() { return remoteHost; }
	public void setRemoteHost(String remoteHost) { this.remoteHost = remoteHost; }
	public Integer getRemotePort() { return remotePort; }
	public void setRemotePort(Integer remotePort) { this.remotePort = remotePort; }
	public String getSecurityPrincipal() { return securityPrincipal; }
	public void setSecurityPrincipal(String securityPrincipal) { this.securityPrincipal = securityPrincipal; }
	public String getSecurityCredentials() { return securityCredentials; }
	public void setSecurityCredentials(String securityCredentials) { this.securityCredentials = securityCredentials; }
	public String getSecurityCredentialsPath() { return securityCredentialsPath; }
	public void setSecurityCredentialsPath(String securityCredentialsPath) { this.securityCredentialsPath = securityCredentialsPath; }
	public String getRemoteDir() { return remoteDir; }
	public void setRemoteDir(String remoteDir) { this.remoteDir = remoteDir; }
	public String getRemoteControlDir() { return remoteControlDir; }
	public void setRemoteControlDir(String remoteControlDir) { this.remoteControlDir = remoteControlDir; }
	public String getSendControlFileFlag() { return sendControlFileFlag; }
	public void setSendControlFileFlag(String sendControlFileFlag) { this.sendControlFileFlag = sendControlFileFlag; }
	public String getRemoteRejectedDir() { return remoteRejectedDir; }
	public void setRemoteRejectedDir(String remoteRejectedDir) { this.remoteRejectedDir = remoteRejectedDir; }
	public String getRemoteRejectedBackupDir() { return remoteRejectedBackupDir; }
	public void setRemoteRejectedBackupDir(String remoteRejectedBackupDir) { this.remoteRejectedBackupDir = remoteRejectedBackupDir; }
	public String getRemoteRejectedControlDir() { return remoteRejectedControlDir; }
	public void setRemoteRejectedControlDir(String remoteRejectedControlDir) { this.remoteRejectedControlDir = remoteRejectedControlDir; }
	public String getRemoteRejectedControlBackupDir() { return remoteRejectedControlBackupDir; }
	public void setRemoteRejectedControlBackupDir(String remoteRejectedControlBackupDir) { this.remoteRejectedControlBackupDir = remoteRejectedControlBackupDir; }
	public String getDestHost() { return destHost; }
	public void setDestHost(String destHost) { this.destHost = destHost; }
	public Integer getDestPort() { return destPort; }
	public void setDestPort(Integer destPort) { this.destPort = destPort; }
	public String getDestSecurityPrincipal() { return destSecurityPrincipal; }
	public void setDestSecurityPrincipal(String destSecurityPrincipal) { this.destSecurityPrincipal = destSecurityPrincipal; }
	public String getDestSecurityCredentials() { return destSecurityCredentials; }
	public void setDestSecurityCredentials(String destSecurityCredentials) { this.destSecurityCredentials = destSecurityCredentials; }
	public String getDestSecurityCredentialsPath() { return destSecurityCredentialsPath; }
	public void setDestSecurityCredentialsPath(String destSecurityCredentialsPath) { this.destSecurityCredentialsPath = destSecurityCredentialsPath; }
	public String getDestDir() { return destDir; }
	public void setDestDir(String destDir) { this.destDir = destDir; }
	public String getDailyDumpConf() { return dailyDumpConf; }
	public void setDailyDumpConf(String dailyDumpConf) { this.dailyDumpConf = dailyDumpConf; }
	public String getCollectionName() { return collectionName; }
	public void setCollectionName(String collectionName) { this.collectionName = collectionName; }
	public String getCollectionNamePattern() { return collectionNamePattern; }
	public void setCollectionNamePattern(String collectionNamePattern) { this.collectionNamePattern = collectionNamePattern; }
	public String getSchemaName() { return schemaName; }
	public void setSchemaName(String schemaName) { this.schemaName = schemaName; }
	public String getQueryField() { return queryField; }
	public void setQueryField(String queryField) { this.queryField = queryField; }
	public String getFilterQuery() { return filterQuery; }
	public void setFilterQuery(String filterQuery) { this.filterQuery = filterQuery; }
	public String getQuery() { return query; }
	public void setQuery(String query) { this.query = query; }
	public String getClientId() { return clientId; }
	public void setClientId(String clientId) { this.clientId = clientId; }
	public String getProcessName() { return processName; }
	public void setProcessName(String processName) { this.processName = processName; }
	public String getProcessorUrl() { return processorUrl; }
	public void setProcessorUrl(String processorUrl) { this.processorUrl = processorUrl; }
	public List<ServerBean> getServers() { return servers; }
	public void setServers(List<ServerBean> servers) { this.servers = servers; }
}

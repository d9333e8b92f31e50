/*
 * Exports delimited data files for one interface from its pending rows in
 * interface.tr_daily_dump_summary, with one set of files per row. For each row it reads the
 * interface's first file-property bean, opens an output file and writes the header line. It then
 * fills data rows from either a configured SQL query or a MongoDB collection, turning each header
 * into a value through a JSON conversion config, and can split the output into numbered parts
 * after a fixed row count. After each row's files are written it persists a file summary and a
 * summary detail through IntegrationManagementLocal and produces control files. Once every row has
 * been handled, all of them are marked closed in a single update.
 */
package com.evvatia.integration.services.processor;

import com.evvatia.common.configuration.PropertiesLoader;
import com.evvatia.entities.integration.InterfaceFileSummary;
import com.evvatia.entities.integration.InterfaceFileSummaryDetails;
import com.evvatia.entities.integration.Interfaces;
import com.evvatia.integration.services.interfaces.FilePropertiesBean;
import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.evvatia.integration.services.interfaces.IntegrationManagement;
import com.evvatia.integration.services.interfaces.IntegrationManagementLocal;
import com.evvatia.integration.services.interfaces.ServerBean;
import com.evvatia.integration.services.interfaces.processor.PullFromMongo;
import com.evvatia.integration.services.util.TokuStandAloneUser;
import com.evvatia.integration.services.util.Utility;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceException;

import net.treetechnologies.common.exception.ApplicationException;
import net.treetechnologies.common.logger.TLogger;
import net.treetechnologies.entities.masters.Status;

import org.bson.BSONObject;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Stateless session bean exposed through the local PullFromMongo view, with container-managed
 * transactions required on each call.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
@TransactionManagement(TransactionManagementType.CONTAINER)
@Local(PullFromMongo.class)
public class GenericDailyDump implements PullFromMongo{
	
	/**
	 * Used to look up the in-queue Status and, in createControlFile, the summary detail that was
	 * just created.
	 */
	@PersistenceContext(unitName = "com.evvatia.dev")
	EntityManager entityManager;
	
	/**
	 * Loads interface and file configuration, persists summary records, and writes the control
	 * file when output is not split.
	 */
	@EJB
	IntegrationManagementLocal integrationManagement;
	
	/**
	 * Handles every pending dump row of the interface in one call. Exceptions raised inside the
	 * try block are logged and the method returns normally, so the caller never sees them. Rows
	 * handled before a failure keep status 1, because the closing update runs only after the loop
	 * has finished.
	 */
	public void processRequest(Long interfaceId) throws Exception{
		
		Long startTime = System.currentTimeMillis();
		if (TLogger.debugIsEnabled()) {
			TLogger.debug("[GenericDailyDump] Entry processRequest ...InterfaceId :: "+interfaceId+" StartTime :: "+startTime);
		}
		
		Long endTime =  null;
		Date startDate = null;
		OutputStreamWriter outputStreamWriter = null;
		String fileName = null;
		String finalName = null;
		File file = null;
		FileOutputStream fileOutputStream = null;
		List<FilePropertiesBean> propertiesBeans = null;
		FilePropertiesBean bean = null;
		InterfaceFileSummary interfaceFileSummary = null;
		JSONObject sendServerjsonObject = null;
		JSONObject localServerjsonObject = null;
		InterfaceFileSummaryDetails fileSummaryDetails = null;
		Long currentFileId =  null;
		Interfaces interfaces = null;
		Long totalCount =  null;
		Status status =  null;
		BasicDBObject configObject =  null;
		DBCursor dumpCursor =  null;
		String collectionName =  null;
		String schemaName =  null;
		SimpleDateFormat fileDateFormat =  null;
		BasicDBObject queryObject =  null;
		BasicDBObject filterQuery =  null;
		Calendar calendar =  null;
		DateFormat format =  null;
		List<Long> dailyDumpIds = null;
		Connection connection =  null;
		PreparedStatement statement =  null;
		PreparedStatement pgDumpStatement = null;
		ResultSet resultSet =  null;
		ResultSet pgDumpResultSet = null;
		DB db = null;
		DBCollection collection = null;
		String queryString = null;
		JSONObject fileNameJson = null;
		String zipFileName = null;
		Integer sequence = null;
		try {
			startDate = new Date();
			// Opens a plain JDBC connection. It serves the dump-summary table and also the
			// SQL-sourced export query.
			Class.forName(IntegrationConstants.INTERFACE_JDBC_DRIVER);
			connection = DriverManager.getConnection(IntegrationConstants.INTERFACE_JDBC_URL,IntegrationConstants.INTERFACE_JDBC_USER,IntegrationConstants.INTERFACE_JDBC_PASS);
			
			// The Mongo branch later reads the static TokuStandAloneUser.adminMongoClient, so an
			// instance is constructed first when that client is still null.
			if (TokuStandAloneUser.adminMongoClient == null) {
				new TokuStandAloneUser();
			}
			
			// For self-notifying interfaces, a pending row dated yesterday is inserted with status
			// 1, the same value as availableDailyDumpStatus. The select below therefore picks it
			// up in this same call. A run on day D inserts a row for D-1.
			if(IntegrationConstants.SELF_NOTIFY_INTERFACE_LIST.contains(interfaceId.toString())){
				TLogger.debug("Self Notify Interface :: Inserting entry into tr_daily_dump_summary...");
				fileDateFormat = new SimpleDateFormat("yyyy-MM-dd");
				calendar = Calendar.getInstance();
				calendar.add(Calendar.DATE, -1);
				statement = connection.prepareStatement("insert into interface.tr_daily_dump_summary values ((select nextval('interface.tr_daily_dump_summary_seq')), ?, ?, ?)");
				statement.setLong(1, interfaceId);
				// Formatting as yyyy-MM-dd and then using java.sql.Date.valueOf drops the time of
				// day.
				statement.setDate(2, java.sql.Date.valueOf(fileDateFormat.format(calendar.getTime())));
				statement.setLong(3, 1);
				statement.execute();
				statement.close();
				TLogger.debug("Inserted a record into tr_daily_dump_summary...");
			}
			
			// Only rows still at the available status are selected. Column 2 is later parsed with
			// the yyyy-MM-dd format, so it must begin with a date in that form.
			statement = connection.prepareStatement("select dump_id_n, created_date_dt from interface.tr_daily_dump_summary where interface_id_n =? and status_n=?");
			statement.setLong(1, interfaceId);
			statement.setLong(2, availableDailyDumpStatus);
			
			resultSet = statement.executeQuery();
			format = new SimpleDateFormat("yyyy-MM-dd");
			dailyDumpIds = new ArrayList<Long>();
			while (resultSet.next()) {
				// Part numbering restarts at 1 for each dump row.
				int fileSequnce = 1;
				// The interface, the property beans and the in-queue status are loaded on the
				// first row and reused for every later row.
				if(interfaces == null){
					interfaces = integrationManagement.getInterfaceById(interfaceId);
					if (interfaces == null) {
						TLogger.error("Interface does not exist for the id :: "+interfaceId);
						throw new Exception("Interface does not exist for the id :: "+interfaceId);
					}
				}
				
				if(propertiesBeans == null){
					propertiesBeans = integrationManagement.readFilePropertyBeans(interfaceId);
				}
				
				if (status == null) {
					status = entityManager.find(Status.class, IntegrationConstants.FILE_INQUEUE_STATUS);
					if (status == null) {
						TLogger.error("Status does not exist for the id :: "+IntegrationConstants.FILE_INQUEUE_STATUS);
						throw new Exception("Status does not exist for the id :: "+IntegrationConstants.FILE_INQUEUE_STATUS);
					}
				}
				
				// Only the first property bean is used. An empty list throws here, and the generic
				// handler logs it.
				bean = propertiesBeans.get(0);
				if(bean.getCsvDelimeter() == null){
					TLogger.error("Please configure CSV Delimiter for the interface :: "+interfaceId);
					throw new Exception("Please configure CSV Delimiter for the interface :: "+interfaceId);
				}
				
				fileName = bean.getFileName();
				//appending date at the end of file name
				if(bean.getRemoteFileNameFormat() != null && !bean.getRemoteFileNameFormat().isEmpty()){
					calendar = Calendar.getInstance();
					calendar.setTime(format.parse(resultSet.getString(2)));
					calendar.add(Calendar.DATE, 1);
					fileDateFormat = new SimpleDateFormat(bean.getRemoteFileNameFormat());
					fileName = fileName +"_"+fileDateFormat.format(calendar.getTime())+(bean.getFileNameSequence() != null ? bean.getFileNameSequence().trim(): "");
				}
				
				// With a row limit, parts are named localDir + name + "_001", "_002" and so on,
				// with no separator added after localDir. For example, "/out/" + "sales" + csv
				// gives "/out/sales_001.csv". fileNameJson keeps the base path and extension so
				// createControlFile can rebuild each part's path.
				if(bean.getFileRowCount() != null){
					finalName = bean.getLocalDir()+ fileName+"_"+decimalFormat.format(fileSequnce)+"."+bean.getRemoteFileFormat();
					//Setting the fileNameJson for putting it into interfacesummarydetail table
					fileNameJson = new JSONObject();
					fileNameJson.put(IS_JSON_OBJECT, true);
					TLogger.debug("bean.getLocalDir() + File.separator + fileName : "+bean.getLocalDir()+File.separator+fileName);
					fileNameJson.put(FILE_NAME, bean.getLocalDir()+fileName);
					fileNameJson.put(FORMAT, bean.getRemoteFileFormat());
					//for setting the zip file name
					zipFileName =  fileName +"."+bean.getRemoteFileFormat();
				} else{
					// Without a row limit, a single file is written, with File.separator inserted
					// after localDir.
					finalName = bean.getLocalDir()+ File.separator + fileName+"."+bean.getRemoteFileFormat();
				}
				file = new File(finalName);
				fileOutputStream = new FileOutputStream(file);
				outputStreamWriter = new OutputStreamWriter(fileOutputStream, IntegrationConstants.FILE_ENCODE_FORMAT);
				
				TLogger.debug("Interface : "+interfaceId+" : File : "+file.getName());
				//extracting the dump configuration
				configObject = (BasicDBObject) JSON.parse(bean.getDailyDumpConf());
				
				//collection to query
				collectionName = bean.getCollectionName();
				
				// The collection suffix is taken from yesterday relative to the run time, not from
				// the dump row's date.
				if(bean.getCollectionNamePattern() != null && !bean.getCollectionNamePattern().trim().isEmpty()){
					calendar = Calendar.getInstance();
					calendar.add(Calendar.DATE, -1);
					fileDateFormat = new SimpleDateFormat(bean.getCollectionNamePattern());
					collectionName = collectionName + fileDateFormat.format(calendar.getTime());
				}
				
				// schema name
				schemaName = bean.getSchemaName();
				
				//extracting headers of the file
				String[] header = bean.getFileHeaders().split(IntegrationConstants.CSV_SPLITTER_4);
				
				//writing the header line
				outputStreamWriter.write(bean.getFileHeaders());
				outputStreamWriter.write(System.getProperty("line.separator"));
				// totalCount counts rows across all parts, while rowCount counts rows in the
				// current part only. Resetting sequence makes sequence columns restart for each
				// dump row.
				totalCount = 0L;
				int rowCount = 0;
				sequence = null;
				
				//check for PG daily dump
				if(IntegrationConstants.PG_DAILY_DUMP_INTERFACE_LIST != null && IntegrationConstants.PG_DAILY_DUMP_INTERFACE_LIST.contains(interfaceId.toString())){
					queryString = bean.getQuery();
					// Turning auto-commit off and setting a fetch size lets the PostgreSQL driver
					// stream rows through a cursor. Auto-commit is restored after the loop.
					connection.setAutoCommit(false);
					pgDumpStatement = connection.prepareStatement(queryString);
					pgDumpStatement.setFetchSize(100);
					pgDumpResultSet = pgDumpStatement.executeQuery();
					while (pgDumpResultSet.next()) {
						if(bean.getFileRowCount() != null){
							// Rollover happens before a row is written, once the current part
							// already holds fileRowCount rows. The part gets the EOF marker and is
							// closed, and the next part opens with the header line. With a limit
							// of 1000, 2500 rows give parts of 1000, 1000 and 500, while exactly
							// 2000 rows give two parts and no empty third part.
							if(rowCount == bean.getFileRowCount()){
								outputStreamWriter.write("---EOF---");
								outputStreamWriter.close();
								fileOutputStream.close();
								fileSequnce++;
								finalName = bean.getLocalDir()+ fileName+"_"+decimalFormat.format(fileSequnce)+"."+bean.getRemoteFileFormat();
								file = new File(finalName);
								fileOutputStream = new FileOutputStream(file);
								outputStreamWriter = new OutputStreamWriter(fileOutputStream, IntegrationConstants.FILE_ENCODE_FORMAT);
								outputStreamWriter.write(bean.getFileHeaders());
								outputStreamWriter.write(System.getProperty("line.separator"));
								rowCount = 0;
								TLogger.debug("Interface : "+interfaceId+" : File : "+file.getName());
							}
						}
						
						String outputFileData ="";
						String convKey="", convValue="", value="";
						int count = 0;
						for (String string : header) {
							convKey = string.trim().toLowerCase();
							convValue = configObject.getString(convKey);
							count++;
							value= "";
							// A missing or empty mapping yields an empty value. A mapping
							// containing ';' is used only when its mode is "sequence"; otherwise
							// the mapping names a result-set column, and SQL null becomes empty.
							if (convValue != null && !convValue.isEmpty()) {
								if (convValue.contains(";")) {
									String[] fields = convValue.split(";");
									//for making sequence nos
									if(fields.length > 1 && "sequence".equalsIgnoreCase(fields[1]) ){
										if(sequence == null){
											sequence = Integer.parseInt(fields[0]);
										}
										value = sequence+"";
										sequence++;
									}
								}else {
									value = pgDumpResultSet.getString(convValue) != null ? pgDumpResultSet.getString(convValue) : "";
								}
							}
							
							// Every value except the last is followed by the delimiter, so a row
							// with n headers contains n-1 delimiters.
							if(header.length == count){
								outputFileData += value;
							} else {
								outputFileData += value+bean.getCsvDelimeter();
							}
						}
						 outputFileData += System.getProperty("line.separator");
						outputStreamWriter.write(outputFileData.toString());
						rowCount++;
						totalCount++;
					}
					pgDumpResultSet.close();
					pgDumpStatement.close();
					connection.setAutoCommit(true);
				} else {
					// Mongo branch: documents match when queryField equals the dump date converted
					// by Utility.getDateWithNumberFormat. Filter JSON entries are merged in
					// afterwards, so a filter key that is the same as queryField replaces the date
					// condition.
					queryObject = new BasicDBObject();
					if(bean.getQueryField() != null && !bean.getQueryField().isEmpty()){
						queryObject.append(bean.getQueryField(), Utility.getDateWithNumberFormat(format.parse(resultSet.getString(2))));
					}
					
					if (bean.getFilterQuery() != null && !bean.getFilterQuery().isEmpty()) {
						filterQuery = (BasicDBObject) JSON.parse(bean.getFilterQuery());
						queryObject.putAll((BSONObject) filterQuery);
					}
					
					//fetching data for that date
					int limit = Integer.parseInt(PropertiesLoader.getValueFor("GENERIC_DAILY_DUMP_QUERY_LIMIT"));
					db = TokuStandAloneUser.adminMongoClient.getDB(schemaName);
					collection = db.getCollection(collectionName);
					dumpCursor = collection.find(queryObject).addOption(0x00000010).batchSize(limit);
					TLogger.debug("Dump Cursor Size : "+dumpCursor.size());
					DBObject dbObject =  null;
					
					while (dumpCursor.hasNext()) {
						
						dbObject = dumpCursor.next();
						if(bean.getFileRowCount() != null){
							if(rowCount == bean.getFileRowCount()){
								outputStreamWriter.write("---EOF---");
								outputStreamWriter.close();
								fileOutputStream.close();
								fileSequnce++;
								finalName = bean.getLocalDir()+ fileName+"_"+decimalFormat.format(fileSequnce)+"."+bean.getRemoteFileFormat();
								file = new File(finalName);
								fileOutputStream = new FileOutputStream(file);
								outputStreamWriter = new OutputStreamWriter(fileOutputStream, IntegrationConstants.FILE_ENCODE_FORMAT);
								outputStreamWriter.write(bean.getFileHeaders());
								outputStreamWriter.write(System.getProperty("line.separator"));
								rowCount = 0;
								TLogger.debug("Interface : "+interfaceId+" : File : "+file.getName());
							}
						}
						
						String outputFileData ="";
						String convKey="", convValue="", value="";
						int count = 0;
						for (String string : header) {
							convKey = string.trim().toLowerCase();
							convValue = configObject.getString(convKey);
							count++;
							value= "";

							// A mapping with ';' has the form "fields;mode", where fields is a
							// comma-separated list. A mapping without ';' is a single document
							// field name.
							if (convValue.contains(";")) {
								String[] fields = convValue.split(";");
								if (fields.length > 1) {
									//for making sequence nos
									if("sequence".equalsIgnoreCase(fields[1])){
										if(sequence == null){
											sequence = Integer.parseInt(fields[0]);
										}
										value = sequence+"";
										sequence++;
									} else if("sum".equalsIgnoreCase(fields[1])){
										Long sum = 0L;
										for (String field : fields[0].split(",")) {
											sum += (dbObject.containsField(field) && dbObject.get(field) != null) ? Long.parseLong(dbObject.get(field).toString()) : 0L;
										}
										value = sum.toString();
									} else if("cond_field".equalsIgnoreCase(fields[1])){
										String[] condFields = fields[0].split(",");
										if(condFields.length == 3){
											if(dbObject.containsField(condFields[0]) && dbObject.get(condFields[0]) != null){
												if(dbObject.get(condFields[0]).toString().equals(condFields[1])){
													value = (dbObject.containsField(condFields[2]) && dbObject.get(condFields[2]) != null) ? dbObject.get(condFields[2]).toString() : "";
												}
											}
										}
									} 
									else {
										String[] field = fields[0].split(",");
										for (int i = 0; i < field.length; i++) {
											if(field.length == i+1){
												value += (dbObject.containsField(field[i]) && dbObject.get(field[i]) != null) ? dbObject.get(field[i]).toString() : "";
											} else {
												value += (dbObject.containsField(field[i]) && dbObject.get(field[i]) != null) ? dbObject.get(field[i]).toString()+fields[1] : "";
											}
										}
										value = value.trim();
									} 
								} else {
									for (String field : fields[0].split(",")) {
										value += (dbObject.containsField(field) && dbObject.get(field) != null) ? dbObject.get(field).toString() : "";
									}
								}
							}else {
								// A plain mapping copies one field, and an absent or null field
								// becomes empty.
								value = (dbObject.containsField(configObject.getString(convKey)) && dbObject.get(configObject.getString(convKey)) != null) ? dbObject.get(configObject.getString(convKey)).toString() : "";
							}
								
							if(header.length == count){
								outputFileData += value;
							} else {
								outputFileData += value+bean.getCsvDelimeter();
							}
							convKey = null;
							convValue = null;
							value = null;
						}
						 outputFileData += System.getProperty("line.separator");
						outputStreamWriter.write(outputFileData.toString());
						totalCount++;
						rowCount++;
					}
				}
				
				//closing file writer
				outputStreamWriter.write("---EOF---");
				outputStreamWriter.close();
				if(fileOutputStream != null){
					fileOutputStream.close();
				}
				
				// One summary is created per dump row, in the in-queue state with zero success and
				// error counts. Split output is named by its base name without a part suffix.
				// uploadedBy comes from clientId, and a non-numeric value throws.
				interfaceFileSummary = new InterfaceFileSummary();
				interfaceFileSummary.setFileName(bean.getFileRowCount() != null ? zipFileName : file.getName());
				interfaceFileSummary.setInterfaces(interfaces);
				interfaceFileSummary.setTotalCount(totalCount);
				interfaceFileSummary.setSuccessCount(0L);
				interfaceFileSummary.setErrorCount(0L);
				interfaceFileSummary.setStatus(status);
				interfaceFileSummary.setUploadedBy(Long.parseLong(bean.getClientId()));
				interfaceFileSummary.setValidatedOn(startDate);
				interfaceFileSummary.setProcessedOn(new Date());
				interfaceFileSummary.setMessage(PropertiesLoader.getErrorDescriptionFor(IntegrationConstants.FILES_CREATED));
				
				// For each configured server, its own directories are used when set and the
				// bean-level directories otherwise. The control flag is included only when it is
				// set. With no server list, the bean's own connection details form a single JSON
				// object instead of an array.
				if(!bean.getServers().isEmpty()){
					JSONArray jsonArr = new JSONArray();
					for (ServerBean serverBean : bean.getServers()) {
						sendServerjsonObject = new JSONObject();
						sendServerjsonObject.put("Host", serverBean.getRemoteHost());
						sendServerjsonObject.put("Port", serverBean.getRemotePort());
						sendServerjsonObject.put("User", serverBean.getSecurityPrincipal());
						sendServerjsonObject.put("Pass", serverBean.getSecurityCredentials());
						sendServerjsonObject.put("PassPath", serverBean.getSecurityCredentialsPath());
						
						if(serverBean.getRemoteDir() != null){
							sendServerjsonObject.put("DestDir", serverBean.getRemoteDir());
						} else {
							sendServerjsonObject.put("DestDir", bean.getRemoteDir());
						}
						
						if(serverBean.getRemoteControlDir() != null){
							sendServerjsonObject.put("DestCtlDir", serverBean.getRemoteControlDir());
						} else{
							sendServerjsonObject.put("DestCtlDir", bean.getRemoteControlDir());
						}
						
						if (serverBean.getSendControlFileFlag() != null) {
							sendServerjsonObject.put("SendCtlFileFlag", serverBean.getSendControlFileFlag());
						}
						
						jsonArr.add(sendServerjsonObject);
					}
					interfaceFileSummary.setSendServerDetails(jsonArr.toJSONString());
					jsonArr = null;
				} else {
					sendServerjsonObject = new JSONObject();
					sendServerjsonObject.put("Host", bean.getRemoteHost());
					sendServerjsonObject.put("Port", bean.getRemotePort());
					sendServerjsonObject.put("User", bean.getSecurityPrincipal());
					sendServerjsonObject.put("Pass", bean.getSecurityCredentials());
					sendServerjsonObject.put("PassPath", bean.getSecurityCredentialsPath());
					sendServerjsonObject.put("DestDir", bean.getRemoteDir());
					sendServerjsonObject.put("DestCtlDir", bean.getRemoteControlDir());
					
					if (bean.getSendControlFileFlag() != null) {
						sendServerjsonObject.put("SendCtlFileFlag", bean.getSendControlFileFlag());
					}
					interfaceFileSummary.setSendServerDetails(sendServerjsonObject.toJSONString());
				}
				
				localServerjsonObject = new JSONObject();
				localServerjsonObject.put("Dir", bean.getLocalDir());
				localServerjsonObject.put("BkpDir", bean.getLocalBackupDir());
				localServerjsonObject.put("CtlDir", bean.getLocalControlDir());
				localServerjsonObject.put("CtlBkpDir", bean.getLocalControlBackupDir());
				interfaceFileSummary.setLocalServerDetails(localServerjsonObject.toJSONString());
				// The summary is saved first so the detail can reference it. The detail's
				// generated id is what the control-file step uses to locate and update it.
				interfaceFileSummary = integrationManagement.createInterfaceFileSummary(interfaceFileSummary);
				fileSummaryDetails = new InterfaceFileSummaryDetails();
				fileSummaryDetails.setControlFileName("");
				// For split output, the detail's file name is the JSON describing the parts.
				// createControlFile rewrites it once COUNT has been added.
				fileSummaryDetails.setFileName(bean.getFileRowCount() != null ? fileNameJson.toJSONString() : file.getName());
				fileSummaryDetails.setFileType(IntegrationConstants.ACTUAL_FILE_TYPE_CHAR);
				fileSummaryDetails.setInterfaceFileSummary(interfaceFileSummary);
				fileSummaryDetails.setTotalCount(0L);
				fileSummaryDetails.setSuccessCount(0L);
				fileSummaryDetails.setErrorCount(0L);
				fileSummaryDetails = integrationManagement.createInterfaceFileSummaryDetails(fileSummaryDetails);
				currentFileId = fileSummaryDetails.getFileDetailsId();
				
				if(bean.getFileRowCount() != null){
					// COUNT is the final part number, so createControlFile visits parts 1 through
					// COUNT. After three rollovers, for example, COUNT is 4.
					fileNameJson.put(COUNT, fileSequnce);
					TLogger.debug("FileNameJson : "+fileNameJson);
					createControlFile(fileNameJson, totalCount,currentFileId,bean.getControlFileFormat(),bean.getLocalControlDir());
				}else {
					integrationManagement.createControlFile(file.getPath(),totalCount,fileName,bean.getRemoteFileFormat(),currentFileId,bean.getControlFileFormat(),bean.getLocalControlDir());
				}
				
				// The dump id is recorded only after its files, records and control files are
				// done, so only completed rows are closed below.
				dailyDumpIds.add(resultSet.getLong(1));
			}
			
			resultSet.close();
			statement.close();
			
			if (dailyDumpIds != null && !dailyDumpIds.isEmpty()) {
				statement = null;
				connection.setAutoCommit(true);
				// The ids are Longs, so stripping the brackets from List.toString gives "1, 2, 3"
				// for the IN list. These rows are set to closedDailyDumpStatus with the current
				// timestamp.
				statement = connection.prepareStatement("update interface.tr_daily_dump_summary set status_n=?,last_updated_time_dt=? where dump_id_n in ( " +dailyDumpIds.toString().replace("[", "").replace("]", "")+")");
				statement.setLong(1, closedDailyDumpStatus);
				statement.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
				int rowsUpdated = statement.executeUpdate();
				TLogger.debug(rowsUpdated+" Rows updated..");
			}
		
			if (resultSet != null) {
				resultSet.close();
			}
			if (statement != null) {
				statement.close();
			}
			if (connection != null) {
				connection.close();
			}
		} catch (NullPointerException nullPointerException) {
			TLogger.error("NullPointerException : "+nullPointerException.getMessage(), nullPointerException);
			return;
		} catch (PersistenceException persistenceException) {
			TLogger.error("PersistenceException : "+persistenceException.getMessage(), persistenceException);
			return;
		} catch (Exception e) {
			TLogger.error("[GenericDailyDump - Exception] : "+e.getMessage(), e);
			return;
		} finally{
			// Every resource is closed again whether the run succeeded or failed. Closing a JDBC
			// object or stream that is already closed has no effect, so the earlier closes do not
			// conflict with these.
			try {
				if (dumpCursor != null) {
					dumpCursor.close();
				}
				if(outputStreamWriter != null){
					outputStreamWriter.close();
				}
				if(fileOutputStream != null){
					fileOutputStream.close();
				}
				if (resultSet != null) {
					resultSet.close();
				}
				if (statement != null) {
					statement.close();
				}
				if (pgDumpResultSet != null) {
					pgDumpResultSet.close();
				}
				if (pgDumpStatement != null) {
					pgDumpStatement.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e) {
				TLogger.error("Unhandled Exception : "+e.getMessage(), e);
			}
			startDate = null;
			outputStreamWriter = null;
			fileName = null;
			finalName = null;
			file = null;
			fileOutputStream = null;
			propertiesBeans = null;
			bean = null;
			interfaceFileSummary = null;
			sendServerjsonObject = null;
			localServerjsonObject = null;
			fileSummaryDetails = null;
			currentFileId =  null;
			interfaces = null;
			totalCount =  null;
			status =  null;
			configObject =  null;
			dumpCursor =  null;
			collectionName =  null;
			schemaName =  null;
			fileDateFormat =  null;
			queryObject =  null;
			filterQuery =  null;
			calendar =  null;
			format =  null;
			dailyDumpIds = null;
			connection =  null;
			statement =  null;
			pgDumpStatement = null;
			resultSet =  null;
			pgDumpResultSet = null;
			db = null;
			collection = null;
			queryString = null;
			fileNameJson = null;
			zipFileName = null;
			sequence = null;
			
			endTime = System.currentTimeMillis();
			if (TLogger.debugIsEnabled()) {
				TLogger.debug("GenericDailyDump : Exit processRequest... InterfaceId ::  "+interfaceId+" and took "+(endTime - startTime)+" milliseconds");
			}
			startTime = null;
			endTime = null;
		}
		
	}
	
	
	/**
	 * For each part 1 through COUNT, rebuilds the part's path from fileNameJson, hashes the file
	 * with MD5, and writes a one-line control file into the control directory. It then stores a
	 * control-file JSON and the final parts JSON on the detail found by currentFileId. Any failure
	 * is logged and rethrown as PrepareFileException.
	 */
	public void createControlFile(JSONObject fileNameJson,Long totalCount, Long currentFileId, String contolFileFormat, String contolFilePath) throws ApplicationException {

		Long startTime = System.currentTimeMillis();

		if (TLogger.debugIsEnabled()) {
			TLogger.debug("Entry createControlFile.. Started at --> " + new Date());
		}

		File controlFile = null;
		FileOutputStream fileOutputStream = null;
		OutputStreamWriter outputStreamWriter = null;
		String ctrlFileFinalName = null;
		MessageDigest md = null;
		FileInputStream fis = null;
		String data = null;
		InterfaceFileSummaryDetails interfaceFileSummaryDetails = null;
		File file = null;
		SimpleDateFormat format = null;
		JSONObject ctlFileJson = null;
		String filePath = null;
		
		try {
			TLogger.debug("createControlFile service received " + "fileNameJson-->" + fileNameJson + "totalCount-->" + totalCount + "currentFileId-->" + currentFileId + "contolFileFormat-->" + contolFileFormat + "contolFilePath-->" + contolFilePath);
			format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			ctlFileJson = new JSONObject();
			ctlFileJson.put(IS_JSON_OBJECT, true);
			ctlFileJson.put(FORMAT, "ctl");
			int fileCount = 0;
			// COUNT has to be an Integer, which it is when processRequest puts an autoboxed int.
			for (int fileSeq = 1; fileSeq <= (Integer)fileNameJson.get(COUNT); fileSeq++) {
				filePath = fileNameJson.get(FILE_NAME)+"_"+decimalFormat.format(fileSeq)+"."+fileNameJson.get(FORMAT);
				TLogger.debug("CSV File : " + filePath);
				file = new File(filePath);
				
				// A fresh digest is created for each part, and the part is read in 1 KB chunks.
				md = MessageDigest.getInstance("MD5");
				fis = new FileInputStream(file);

				byte[] dataBytes = new byte[1024];
				int nread = 0;

				while ((nread = fis.read(dataBytes)) != -1) {
					md.update(dataBytes, 0, nread);
				}
				byte[] mdbytes = md.digest();

				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < mdbytes.length; i++) {
					// Adding 0x100 forces two hex digits per byte, and substring(1) then drops the
					// leading 1. For example, byte 0x0a becomes "10a" and then "0a".
					sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
				}
				fileCount++;
				// The part's extension is replaced by the control format, so "sales_001.csv"
				// becomes controlDir + "sales_001." + format. The JSON name is cut at the last
				// underscore, so "sales_x_001" gives "sales_x".
				ctrlFileFinalName = contolFilePath + file.getName().substring(0, file.getName().lastIndexOf(".")) + "." + contolFileFormat;
				ctlFileJson.put(FILE_NAME, contolFilePath+file.getName().substring(0, file.getName().lastIndexOf("_")));
				
				controlFile = new File(ctrlFileFinalName);
				fileOutputStream = new FileOutputStream(controlFile, false);
				outputStreamWriter = new OutputStreamWriter(fileOutputStream, IntegrationConstants.FILE_ENCODE_FORMAT);

				// The control line holds the timestamp, line count, byte size, MD5 hex and file
				// name, joined by CONTROL_FILE_DELIMETER.
				data = format.format(new Date()) + IntegrationConstants.CONTROL_FILE_DELIMETER + countLines(file) + IntegrationConstants.CONTROL_FILE_DELIMETER + file.length() + IntegrationConstants.CONTROL_FILE_DELIMETER + sb.toString() + IntegrationConstants.CONTROL_FILE_DELIMETER + file.getName();

				outputStreamWriter.write(data);
				
				outputStreamWriter.close();
				fileOutputStream.close();
				
			}
			// Exactly one control file is written per part, so this count equals the part count.
			ctlFileJson.put(COUNT, fileCount);
			
			// If no detail has this id, find returns null and the next line throws. The handler
			// then wraps that error as PrepareFileException.
			interfaceFileSummaryDetails = entityManager.find(InterfaceFileSummaryDetails.class, currentFileId);
			interfaceFileSummaryDetails.setControlFileName(ctlFileJson.toJSONString());
			interfaceFileSummaryDetails.setFileName(fileNameJson.toJSONString());
			interfaceFileSummaryDetails.setTotalCount(totalCount);
			integrationManagement.updateInterfaceFileSummaryDetails(interfaceFileSummaryDetails);
		
			outputStreamWriter.close();
			controlFile = null;
			ctrlFileFinalName = null;
			md = null;
			data = null;
			interfaceFileSummaryDetails = null;
			file = null;

		} catch (Exception e) {
			TLogger.error("[unhandled exception] " + e.getMessage(), e);
			throw new IntegrationManagement.PrepareFileException(e.getMessage(), e);
		} finally {
			controlFile = null;
			ctrlFileFinalName = null;
			md = null;
			data = null;
			interfaceFileSummaryDetails = null;
			file = null;
			try {
				if (outputStreamWriter != null) {
					outputStreamWriter.close();
				}
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
				if (fis != null) {
					fis.close();
				}
			} catch (IOException ioException) {
				TLogger.error("[ioException] " + ioException.getMessage(), ioException);
				throw new IntegrationManagement.PrepareFileException(ioException.getMessage(), ioException);
			}
			format = null;
			ctlFileJson = null;
			filePath = null;
			
			if (TLogger.debugIsEnabled()) {
				TLogger.debug("Exit control file creation service at -->" + new Date() + " --- and took " + (System.currentTimeMillis() - startTime) + " milliseconds");
			}
			
			startTime =  null;
		}
	}
	
	
	/**
	 * Reads the file to its end and returns the number of lines read, or -1 when opening or
	 * reading fails. A part with a header, three rows and the EOF marker gives 5.
	 */
	public static int countLines(File aFile) throws IOException {
		LineNumberReader reader = null;
		try {
			reader = new LineNumberReader(new FileReader(aFile));
			while ((reader.readLine()) != null);
			return reader.getLineNumber();
		} catch (Exception ex) {
			return -1;
		} finally {
			if(reader != null)
				reader.close();
		}
	}
	
	/**
	 * Status values in tr_daily_dump_summary: 1 is pending and is selected by processRequest, and
	 * 0 is set once a row has been handled.
	 */
	private Long availableDailyDumpStatus = 1L;
	private Long closedDailyDumpStatus = 0L;
	/**
	 * Pads part numbers to at least three digits, so 1 becomes "001" and 12 becomes "012". Values
	 * above 999 are printed in full, so 1000 becomes "1000".
	 */
	private DecimalFormat decimalFormat = new DecimalFormat("000");
	
	/**
	 * These keys are shared between processRequest and createControlFile and are stored in the
	 * detail record's file-name and control-name JSON.
	 */
	private static final String COUNT = "Count";
	private static final String FILE_NAME = "File Name";
	private static final String FORMAT = "Format";
	private static final String IS_JSON_OBJECT = "Is Json Object";
	
	
	
}

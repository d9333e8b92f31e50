/*
 * Drains JSON batches from the inherited input queue and turns each record into one delimited
 * line. Each line is built from the configured header columns and a per-column mapping taken from
 * the daily dump configuration. Lines go into one file, or into numbered parts when a row count is
 * set, and each part ends with an EOF marker. Once the end marker arrives, the writer stores a
 * summary row and a details row through interfaceServiceUtil, then writes control files holding
 * the timestamp, line count, size, MD5 and file name. A non-empty shared failure queue stops the
 * loop, and any exception deletes the current file and goes back to run(), which calls dataUtil's
 * cleanup and stop.
 */
package com.evvatia.integration.services.springCamel.dataEngine;

import com.evvatia.common.configuration.PropertiesLoader;
import com.evvatia.entities.integration.InterfaceFileSummary;
import com.evvatia.entities.integration.InterfaceFileSummaryDetails;
import com.evvatia.entities.integration.Interfaces;
import com.evvatia.integration.services.interfaces.FileDataBean;
import com.evvatia.integration.services.interfaces.FilePropertiesBean;
import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.evvatia.integration.services.interfaces.IntegrationManagement;
import com.evvatia.integration.services.interfaces.ServerBean;
import com.evvatia.integration.services.springCamel.dataEngine.utiil.DataUtil;
import com.evvatia.integration.services.util.InterfaceServiceUtil;
import com.evvatia.snoc.utils.EncryptionUtil;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.treetechnologies.common.exception.ApplicationException;
import net.treetechnologies.common.logger.TLogger;
import net.treetechnologies.entities.masters.Status;

import org.apache.camel.Exchange;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This Class will process the input queue payloads and form  
 * the data file (CSV) format and write that into a file .
 * After writing the file, file summary entry will update into DB
 * and control file creation happen.
 */
public class FileDataWriter extends AbstractDataProcessor implements Runnable {

	/**
	 * Saves the summary and details rows, and writes the control file in single-file mode.
	 */
	@Autowired
	InterfaceServiceUtil interfaceServiceUtil;
	/**
	 * Called with the shared failure and output queues when input ends or processing fails.
	 */
	@Autowired
	DataUtil dataUtil;
	
	/**
	 * Pads part numbers to three digits (1 -> "001", 12 -> "012"). processRequest and
	 * createControlFile share it, so the part names they build match.
	 */
	private DecimalFormat decimalFormat = new DecimalFormat("000");

	
	/**
	 * Registers this writer through setChildProcessor before the inherited initiation runs, so the
	 * child-processor reference exists when later passed to dataUtil.
	 */
	@Override
	public void initiateProcess(Exchange exchange) throws ApplicationException {
		super.setChildProcessor(this);
		super.initiateProcess(exchange);
	}

	/**
	 * Reads interfaceId, dataBean and requiredDate from the exchange, builds the file name, and
	 * writes records until a message without "payload" is seen. It then stores the summary and
	 * details rows and creates control files.
	 */
	public void processRequest() throws Exception {
		Long startTime = System.currentTimeMillis();
		if(TLogger.debugIsEnabled()) {
			TLogger.debug(new StringBuilder("File Data Writer ").append(exchange.getProperty("interfaceId")).append(" thread ").append(Thread.currentThread().getName()).append(" initiated at ").append(startTime).toString());
		}
		JSONObject inputRequestObject = null;
		JSONObject payloadObj = null;
		JSONObject fileNameJson = null;
		JSONObject sendServerjsonObject = null;
		JSONObject localServerjsonObject = null;
		JSONArray jsonArr = null;
		List<DBObject> requestData = null;
		DateFormat fileDateFormat = null;
		File file = null;
		FileOutputStream fileOutputStream = null;
		OutputStreamWriter outputStreamWriter = null;
		BasicDBObject configObject = null;
		InterfaceFileSummary interfaceFileSummary = null;
		InterfaceFileSummaryDetails interfaceFileSummaryDetails = null;
		Interfaces interfaces = null;
		Status status = null;
		FileDataBean dataBean = null;
		FilePropertiesBean bean = null;
		Calendar calendar = null;
		String fileName = null;
		String finalName = null;
		String zipFileName = null;
		String dumpDate = null;
		String[] header = null;
		Long totalCount = null;
		Long detailsId = null;
		int fileSequnce = 1;
		Date requiredDate = null;

		try {
			// interfaceId is the inherited field, not a local. A missing dataBean fails at the
			// next line.
			interfaceId = (Long) exchange.getProperty("interfaceId",Long.class);
			dataBean = (FileDataBean) exchange.getProperty("dataBean",FileDataBean.class);
			requiredDate = (Date) exchange.getProperty("requiredDate",Date.class);
			bean = dataBean.getFilePropertiesBean();

			// Checked before any file is opened, so the catch block has no file to delete for this
			// failure.
			if (bean.getCsvDelimeter() == null) {
				TLogger.error(new StringBuilder("Please configure CSV Delimiter for the interface :: ").append(interfaceId).toString());
				throw new Exception(new StringBuilder("Please configure CSV Delimiter for the interface :: ").append(interfaceId).toString(), null);
			}

			// With no name pattern, fileName stays the configured base name. Otherwise it becomes
			// base + "_" + formatted date + trimmed sequence suffix, for example "SALES_<date>A"
			// for suffix " A ".
			if (fileName == null) {
				fileName = bean.getFileName();

				if (bean.getRemoteFileNameFormat() != null && !bean.getRemoteFileNameFormat().isEmpty()) {
					fileDateFormat = new SimpleDateFormat(bean.getRemoteFileNameFormat());

					// The date in the name comes from requiredDate when the exchange supplies one,
					// else from the current time.
					if (requiredDate != null) {
						calendar = Calendar.getInstance();
						calendar.setTime(requiredDate);
						fileName = new StringBuilder().append(fileName).append("_").append(fileDateFormat.format(calendar.getTime()))
								.append((bean.getFileNameSequence() != null ? bean.getFileNameSequence().trim() : "")).toString();
					} else {
						fileName = new StringBuilder().append(fileName).append("_").append(fileDateFormat.format(new Date()))
								.append((bean.getFileNameSequence() != null ? bean.getFileNameSequence().trim() : "")).toString();
					}
				}

				// Split mode. localDir is joined with no separator, so localDir "out/", name
				// "SALES" and format "csv" give "out/SALES_001.csv".
				if(bean.getFileRowCount() != null) {
					finalName = new StringBuilder().append(bean.getLocalDir()).append(fileName).append("_").append(decimalFormat.format(fileSequnce)).append(".").append(bean.getRemoteFileFormat()).toString();
					// Holds the base path without a part number, plus the format.
					// createControlFile rebuilds every part name from these and the COUNT added
					// later.
					fileNameJson = new JSONObject();
					fileNameJson.put(IS_JSON_OBJECT,true);
					TLogger.debug(new StringBuilder("bean.getLocalDir() + File.separator + fileName : ").append(bean.getLocalDir()).append(File.separator).append(fileName).toString());
					fileNameJson.put(FILE_NAME,new StringBuilder().append(bean.getLocalDir()).append(fileName).toString());
					fileNameJson.put(FORMAT,bean.getRemoteFileFormat());
					// Base name plus extension without a part number, such as "SALES.csv". It
					// becomes the summary's file name in split mode.
					zipFileName = new StringBuilder().append(fileName).append(".").append(bean.getRemoteFileFormat()).toString();
				}else {
					// Single-file mode puts File.separator between localDir and the name.
					finalName = new StringBuilder().append(bean.getLocalDir()).append(File.separator).append(fileName).append(".").append(bean.getRemoteFileFormat()).toString();
				}

			}
			
			// FileOutputStream truncates any existing file of the same name. configObject maps
			// each lowercased header to a source spec, and header holds the columns split by
			// CSV_SPLITTER_4.
			if(file == null) {
				file = new File(finalName);
				fileOutputStream = new FileOutputStream(file);
				outputStreamWriter = new OutputStreamWriter(fileOutputStream, IntegrationConstants.FILE_ENCODE_FORMAT);
				
				configObject = (BasicDBObject) JSON.parse(bean.getDailyDumpConf());
				header = bean.getFileHeaders().split(IntegrationConstants.CSV_SPLITTER_4);
				
				// Creating Content Header
				outputStreamWriter.write(bean.getFileHeaders());
				// The header line starts every file, including each new part opened on rollover.
				outputStreamWriter.write(System.getProperty("line.separator"));
				
			}
			
			// totalCount spans all parts, while rowCount counts only the current part. sequence
			// keeps counting across records and parts for the whole run.
			totalCount = 0L;
			int rowCount = 0;
			Integer sequence = null;
			// Set to one day before now. The dump_crtd_dt column uses this date's toString,
			// computed once per run and cached in dumpDate.
			calendar = Calendar.getInstance();
			calendar.setTime(new Date());
			calendar.add(Calendar.DATE, -1);
			
			// The failure queue is checked at the top of each pass, so a failure in another
			// processor stops writing. peek does not remove anything: an empty queue sleeps one
			// second and tries again, and the end marker is left on the queue.
			while (true) {
				try {
					if (failureQueue.size() > 0) {
						TLogger.debug("Exception occured..");
						throw new Exception("Failure reported by another processor for the interface :: " + interfaceId);
					}
					inputRequestObject = inputQueue.peek();
					if (inputRequestObject == null) {
						Thread.sleep(1000);
					} else if (!inputRequestObject.containsKey("payload")) {
						TLogger.debug("Payload not exists.." + inputRequestObject);
						if (outputQueue != null) {
							dataUtil.cleanUp(failureQueue, outputQueue, childProcessor);
						}
						break;
					} else {
					
						// Get Input From inputQueue
						inputRequestObject = inputQueue.poll(5, TimeUnit.SECONDS);

						// Get Payload From Input
						payloadObj = (JSONObject) inputRequestObject.get("payload");
						// poll removes the entry just inspected by peek.
						TLogger.debug(new StringBuilder("Received Batch : ").append(payloadObj.get("batchId")).toString());
						// Get Request Data( List of all records)
						requestData = (List<DBObject>) payloadObj.get("requestData");
						// Each DBObject in requestData becomes exactly one output line.
						for (DBObject dbObject : requestData) {
							// Create a new file for each block of records

							if (bean.getFileRowCount() != null && rowCount == bean.getFileRowCount()) {
								// The EOF marker is written with no line break after it.
								outputStreamWriter.write("---EOF---");
								outputStreamWriter.close();
								fileOutputStream.close();

								fileSequnce = fileSequnce + 1;
								finalName = new StringBuilder().append(bean.getLocalDir()).append(fileName).append("_").append(decimalFormat.format(fileSequnce)).append(".").append(bean.getRemoteFileFormat()).toString();
								file = new File(finalName);
								fileOutputStream = new FileOutputStream(file);
								outputStreamWriter = new OutputStreamWriter(fileOutputStream, IntegrationConstants.FILE_ENCODE_FORMAT);

								// Creating Header
								outputStreamWriter.write(bean.getFileHeaders());
								outputStreamWriter.write(System.getProperty("line.separator"));
								
								rowCount = 0;
							}

							// count tracks the column position so the delimiter is left off after
							// the last column.
							String outputFileData = "";
							int count = 0;
							for (String key : header) {
								String convKey = key.trim().toLowerCase();
								String convValue = configObject.getString(convKey);
								count ++;
								String value = "";
								// Spec forms: "dump_crtd_dt" gives the cached date; "N;sequence"
								// gives a running counter; "a,b;sum" gives a sum; "a,b;SEP" joins
								// fields with SEP; a bare name is a direct field lookup.
								if(convValue.equalsIgnoreCase("dump_crtd_dt")) {
									if(dumpDate == null) {
										dumpDate = calendar.getTime().toString();
									}
									value = dumpDate;
								} else if(convValue.contains(";")) {
									// split drops trailing empty strings, so "a,b;" yields one
									// element and takes the no-separator branch below.
									String[] fields = convValue.split(";");
									if(fields.length > 1) {
										// For "100;sequence" the first value is 100, then 101 and
										// so on. The start is read once, and every sequence column
										// in the run shares one counter.
										if("sequence".equalsIgnoreCase(fields[1])) {
											if(sequence == null)
												sequence = Integer.parseInt(fields[0]);
											value = sequence + "";
											sequence++;
										}else if("sum".equalsIgnoreCase(fields[1])) {
											// For "qty,bonus;sum" with qty=3 and bonus missing,
											// the value is "3". Missing or null fields count as 0,
											// and a non-numeric value throws
											// NumberFormatException, which ends the run.
											Long sum = 0L;
											for(String field : fields[0].split(",")) {
												sum += dbObject.containsField(field) && dbObject.get(field) != null ? Long.parseLong(dbObject.get(field).toString()) : 0L;
											}
											value += sum.toString();
										}else {
											 // A present non-last field adds its value plus the
											 // separator, and a missing field adds nothing. With
											 // "city,zip;-", city=X and zip=Y give "X-Y", while
											 // zip missing gives "X-". trim removes only
											 // whitespace.
											 String[] field = fields[0].split(",");
											 for(int j = 0; j < field.length; j++) {
												if(field.length == j+1)
													value += dbObject.containsField(field[j]) && dbObject.get(field[j]) != null ? dbObject.get(field[j]).toString() : "";
												else
													value += dbObject.containsField(field[j]) && dbObject.get(field[j]) != null ? (dbObject.get(field[j]).toString() + fields[1]) : "";
											 }
											 value = value.trim();
										}
									}else {
										// The fields are joined directly with no separator, and
										// missing or null fields add nothing.
										for(String field : fields[0].split(",")) {
											value += dbObject.containsField(field) && dbObject.get(field) != null ? dbObject.get(field).toString() : "";
										}
									}
								}else {
									// The spec itself is the field name, and a missing or null
									// field gives an empty column.
									value =  dbObject.containsField(configObject.getString(convKey)) && dbObject.get(configObject.getString(convKey)) != null ? dbObject.get(configObject.getString(convKey)).toString() : "";
								}
								if(header.length == count) {
									outputFileData = new StringBuilder(outputFileData).append(value).toString();
								}else {
									outputFileData = new StringBuilder(outputFileData).append(value).append(bean.getCsvDelimeter()).toString();
								}
								convKey = null;convValue = null;value = null;
							}
							// Every data line ends with the platform line separator.
							outputFileData = new StringBuilder(outputFileData).append(System.getProperty("line.separator")).toString();
							outputStreamWriter.write(outputFileData.toString());
							 
							totalCount  += 1L;
							rowCount += 1;
						}
					}
				} catch (Exception e) {
					TLogger.error(new StringBuilder("Exception occured..").append(e).toString());
					e.printStackTrace();
					throw e;
				}
			}
					// Creating EOF to indicate its end of the file
					outputStreamWriter.write("---EOF---");
					outputStreamWriter.close();
					
					if(fileOutputStream != null){
						fileOutputStream.close();
					}
					
					interfaceFileSummary = new InterfaceFileSummary();

					// Split mode records the base name with no part number; single-file mode
					// records the real file name.
					interfaceFileSummary.setFileName(bean.getFileRowCount() != null ? zipFileName : file.getName());

					interfaces = new Interfaces();
					interfaces.setInterfaceId(interfaceId);
					interfaceFileSummary.setInterfaces(interfaces);

					interfaceFileSummary.setTotalCount(totalCount);
					// Success and error counts start at zero, and the status is
					// FILE_INQUEUE_STATUS.
					interfaceFileSummary.setSuccessCount(0L);
					interfaceFileSummary.setErrorCount(0L);

					status = new Status();
					status.setStatusId(IntegrationConstants.FILE_INQUEUE_STATUS);
					interfaceFileSummary.setStatus(status);

					// clientId must be numeric, or parseLong throws and the outer catch deletes
					// the current file.
					interfaceFileSummary.setUploadedBy(Long.parseLong(bean.getClientId()));
					interfaceFileSummary.setValidatedOn((Date) exchange.getProperty("StartDate",Date.class));
					interfaceFileSummary.setProcessedOn(new Date());
					interfaceFileSummary.setMessage(PropertiesLoader.getErrorDescriptionFor(IntegrationConstants.FILES_CREATED));

					// Multi-server configuration is stored as a JSON array, otherwise as a single JSON object
					if (!bean.getServers().isEmpty()) {
						jsonArr = new JSONArray();

						for (ServerBean serverBean : bean.getServers()) {
							sendServerjsonObject = new JSONObject();

							sendServerjsonObject.put("Host", serverBean.getRemoteHost());
							sendServerjsonObject.put("Port", serverBean.getRemotePort());
							sendServerjsonObject.put("User", serverBean.getSecurityPrincipal());
							sendServerjsonObject.put("Pass", serverBean.getSecurityCredentials());
							sendServerjsonObject.put("PassPath", serverBean.getSecurityCredentialsPath());

							if (serverBean.getRemoteDir() != null) {
								sendServerjsonObject.put("DestDir", serverBean.getRemoteDir());
							} else {
								sendServerjsonObject.put("DestDir", bean.getRemoteDir());
							}

							if (serverBean.getRemoteControlDir() != null) {
								sendServerjsonObject.put("DestCtlDir", serverBean.getRemoteControlDir());
							} else {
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
						// Without a server list, one JSON object is built from the bean's own
						// connection fields.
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
					
					// Local data, backup and control directories are kept with the summary.
					localServerjsonObject = new JSONObject();
					localServerjsonObject.put("Dir", bean.getLocalDir());
					localServerjsonObject.put("BkpDir", bean.getLocalBackupDir());
					localServerjsonObject.put("CtlDir", bean.getLocalControlDir());
					localServerjsonObject.put("CtlBkpDir", bean.getLocalControlBackupDir());

					interfaceFileSummary.setLocalServerDetails(localServerjsonObject.toJSONString());

					// The saved summary returned here is the parent of the details row.
					interfaceFileSummary = interfaceServiceUtil.createInterfaceFileSummary(interfaceFileSummary);

					// File Summery Details
					interfaceFileSummaryDetails = new InterfaceFileSummaryDetails();

					interfaceFileSummaryDetails.setControlFileName("");
					// Split mode stores the fileNameJson text here and single-file mode stores the
					// plain name. The total stays 0 until createControlFile updates it in split
					// mode.
					interfaceFileSummaryDetails.setFileName(bean.getFileRowCount() != null ? fileNameJson.toJSONString() : file.getName());
					interfaceFileSummaryDetails.setFileType(IntegrationConstants.ACTUAL_FILE_TYPE_CHAR);
					interfaceFileSummaryDetails.setInterfaceFileSummary(interfaceFileSummary);

					interfaceFileSummaryDetails.setTotalCount(0L);
					interfaceFileSummaryDetails.setSuccessCount(0L);
					interfaceFileSummaryDetails.setErrorCount(0L);

					interfaceFileSummaryDetails = interfaceServiceUtil.createFileSummaryDetails(interfaceFileSummaryDetails);

					detailsId = interfaceFileSummaryDetails.getFileDetailsId();

					// COUNT is the number of parts written, which createControlFile loops over.
					// Single-file mode hands the one file to interfaceServiceUtil instead.
					if (bean.getFileRowCount() != null) {
						fileNameJson.put(COUNT, fileSequnce);
						TLogger.debug(new StringBuilder("FileNameJson : ").append(fileNameJson).toString());
						createControlFile(fileNameJson, totalCount, detailsId, bean.getControlFileFormat(), bean.getLocalControlDir());
					} else {
						interfaceServiceUtil.createControlFile(file.getPath(), totalCount, fileName, bean.getRemoteFileFormat(), detailsId, bean.getControlFileFormat(), bean.getLocalControlDir());
					}
					// The finally block still runs after this return.
					return;
				} catch (Exception e) {
					if(outputStreamWriter != null){
						outputStreamWriter.close();
					}
					if(fileOutputStream != null){
						fileOutputStream.close();
					}
					if(file != null){
						file.delete();
						deleteCtlFiles(file);
					}
					TLogger.error("Unhandled Exception -->", e);
					throw e;
				} finally {
					// The finally block nulls the locals and closes the streams again. A second
					// close has no effect for these stream types.
					inputRequestObject = null;payloadObj = null;fileNameJson = null;sendServerjsonObject = null;localServerjsonObject = null;
					jsonArr = null;requestData = null;fileDateFormat = null;file = null;
					if(outputStreamWriter != null){
						outputStreamWriter.close();
					}
					outputStreamWriter = null;
					if(fileOutputStream != null){
						fileOutputStream.close();
					}
					fileOutputStream = null;configObject = null;interfaceFileSummary = null; interfaceFileSummaryDetails = null;interfaces = null;status = null;
					bean = null;fileName = null;finalName = null;zipFileName = null;header = null;totalCount = null;detailsId = null;calendar = null;dumpDate = null;
					if(TLogger.debugIsEnabled()) {
						TLogger.debug(new StringBuilder("File Data Writer ").append(exchange.getProperty("interfaceId")).append(" thread ").append(Thread.currentThread().getName()).append(" completed at ").append((System.currentTimeMillis() - startTime)).toString());
					}
					startTime = null;
				}
	}
	
	/**
	 * Strips the extension (for example "SALES_003.csv" becomes "SALES_003"), lists the file's own
	 * directory and deletes every entry whose name starts with that stem.
	 */
	private void deleteCtlFiles(File file) throws Exception{
		File ctlDir = null;
		String fileName = null;
		String fileDir = null;
		try{
			fileName = file.getName();
			fileName = fileName.substring(0, fileName.lastIndexOf("."));
			fileDir = file.getPath().substring(0, file.getPath().lastIndexOf(File.separator));
			ctlDir = new File(fileDir);
			for(File ctlFile : ctlDir.listFiles()){
				TLogger.debug(ctlFile.getName()+" : "+ fileName);
				if(ctlFile.getName().startsWith(fileName)){
					ctlFile.delete();
				}
			}
		}catch(Exception exception){
			throw exception;
		}finally{
			 ctlDir = null;
			 fileName = null;
			 fileDir = null;
		}
	}
	
	
	/**
	 * Builds a ServerBean from the remote server attribute keys.
	 */
	private ServerBean prepareServerBean(Map<String, String> attributeMap, String[] remoteServer) throws Exception {
		// Each key is matched by substring in a fixed order and the first match wins. Keys that
		// match nothing are ignored.
		ServerBean serverBean = null;
		try {
			serverBean = new ServerBean();
			for (String key : remoteServer) {

				if (key.contains(IntegrationConstants.REMOTE_HOST_ATTR)) {
					serverBean.setRemoteHost(attributeMap.get(key));
				} else if (key.contains(IntegrationConstants.REMOTE_PORT_ATTR)) {
					// A non-numeric port throws NumberFormatException, which is logged and
					// rethrown.
					serverBean.setRemotePort(Integer.parseInt(attributeMap.get(key)));
				} else if (key.contains(IntegrationConstants.REMOTE_USER_ATTR)) {
					// The user and password are decrypted only when ENCRYPT_DECRYPT_FLAG is set.
					serverBean.setSecurityPrincipal(IntegrationConstants.ENCRYPT_DECRYPT_FLAG ? EncryptionUtil.decrypt(attributeMap.get(key)) : attributeMap.get(key));
				} else if (key.contains(IntegrationConstants.REMOTE_PASSWORD_ATTR)) {
					serverBean.setSecurityCredentials(IntegrationConstants.ENCRYPT_DECRYPT_FLAG ? EncryptionUtil.decrypt(attributeMap.get(key)) : attributeMap.get(key));
				} else if (key.contains(IntegrationConstants.REMOTE_DIR_ATTR)) {
					serverBean.setRemoteDir(attributeMap.get(key));
				} else if (key.contains(IntegrationConstants.REMOTE_CTRL_DIR_ATTR)) {
					serverBean.setRemoteControlDir(attributeMap.get(key));
				} else if (key.contains(IntegrationConstants.SEND_CONTROL_FILE_FLAG)) {
					serverBean.setSendControlFileFlag(attributeMap.get(key));
				}
			}
		} catch (Exception exception) {
			TLogger.error("Unhandled Exception -->", exception);
			throw exception;
		}
		ServerBean bean  = serverBean;
		serverBean = null;
		return bean;
	}
	
	/**
	 * Writes one control file for each part from 1 to COUNT, then updates the details row
	 * identified by fileDetailsId with the control JSON, the file JSON and totalCount.
	 */
	public void createControlFile(JSONObject fileNameJson, Long totalCount, Long fileDetailsId,
			String contolFileFormat, String contolFilePath) throws ApplicationException {

		Long startTime = System.currentTimeMillis();
		if (TLogger.debugIsEnabled()) {
			TLogger.debug(new StringBuilder("Entry createControlFile.. Started at --> ").append(new Date()).toString());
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
			TLogger.debug(new StringBuilder("createControlFile service received fileNameJson-->").append(fileNameJson)
					.append("totalCount-->").append(totalCount).append("currentFileId-->").append(fileDetailsId)
					.append("contolFileFormat-->").append(contolFileFormat).append("contolFilePath-->")
					.append(contolFilePath).toString());
			format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			ctlFileJson = new JSONObject();
			ctlFileJson.put(IS_JSON_OBJECT,true);
			
			ctlFileJson.put(FORMAT,"ctl");
			
			int fileCount = 0;
			// COUNT must be an Integer. processRequest stores the boxed int part number.
			for (int fileSeq = 1; fileSeq <= (Integer) fileNameJson.get(COUNT); fileSeq++) {
				// FILE_NAME "out/SALES", part 2 and FORMAT "csv" give "out/SALES_002.csv", the
				// same name processRequest wrote.
				filePath = new StringBuilder().append(fileNameJson.get(FILE_NAME)).append("_").append(decimalFormat.format(fileSeq)).append(".").append(fileNameJson.get(FORMAT)).toString();
				
				
				TLogger.debug(new StringBuilder("CSV File : ").append(filePath).toString());
				
				file  = new File(filePath);
				
				// Each file gets a fresh MD5 digest, fed in chunks of up to 1024 bytes.
				md = MessageDigest.getInstance("MD5");
				fis = new FileInputStream(file); // Initializing file stream
				
				byte[] dataBytes = new byte[1024];

				int nread = 0;
				while ((nread = fis.read(dataBytes)) != -1) { // reading stream
					md.update(dataBytes, 0, nread);
				}
				byte[] mdbytes = md.digest();

				// convert the bytes to hex format
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < mdbytes.length; i++) {
					// Adding 0x100 and dropping the first digit keeps exactly two lowercase hex
					// digits, so byte 0x0a becomes "10a" and then "0a".
					sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
				}
				fileCount ++;
				// The control path is joined with no separator: "ctl/" plus stem "SALES_002" plus
				// "." plus the control format.
				ctrlFileFinalName = new StringBuilder().append(contolFilePath).append(file.getName().substring(0,file.getName().lastIndexOf("."))).append(".").append(contolFileFormat).toString();				
				// Cutting the name at the last "_" removes the part number, so every pass stores
				// the same base path.
				ctlFileJson.put(FILE_NAME,new StringBuilder().append(contolFilePath).append(file.getName().substring(0,file.getName().lastIndexOf("_"))).toString());
				
				controlFile = new File(ctrlFileFinalName);
				// append is false, so an existing control file is overwritten.
				fileOutputStream = new FileOutputStream(controlFile, false);
				outputStreamWriter = new OutputStreamWriter(fileOutputStream, IntegrationConstants.FILE_ENCODE_FORMAT);
				// Control data: date, line count, size, MD5 checksum and file name
				data = new StringBuilder(format.format(new Date())).append(IntegrationConstants.CONTROL_FILE_DELIMETER).append(interfaceServiceUtil.countLines(file)).append(IntegrationConstants.CONTROL_FILE_DELIMETER)
								.append(file.length()).append(IntegrationConstants.CONTROL_FILE_DELIMETER).append(sb.toString()).append(IntegrationConstants.CONTROL_FILE_DELIMETER).append(file.getName()).toString();
				outputStreamWriter.write(data);
				outputStreamWriter.close();
				fileOutputStream.close();
			}
			// Equals the number of parts handled in the loop.
			ctlFileJson.put(COUNT,fileCount);
			// The row is loaded again by id so only these three fields change before it is saved.
			interfaceFileSummaryDetails = interfaceServiceUtil.getInterfaceFileSummaryDetailsById(fileDetailsId);
			interfaceFileSummaryDetails.setControlFileName(ctlFileJson.toJSONString());
			interfaceFileSummaryDetails.setFileName(fileNameJson.toJSONString());
			interfaceFileSummaryDetails.setTotalCount(totalCount);
			interfaceServiceUtil.updateFileSummaryDetails(interfaceFileSummaryDetails);
			
			outputStreamWriter.close();
			controlFile = null;ctrlFileFinalName = null;md = null;data = null;
			interfaceFileSummaryDetails = null;file = null;
			}
		catch ( Exception e) {
			TLogger.error(new StringBuilder("[unhandled exception] ").append(e.getMessage()).toString(), e);
			throw new IntegrationManagement.PrepareFileException(e.getMessage(), e);
		} finally {
			controlFile = null;
			ctrlFileFinalName = null;md=null;data=null;
			interfaceFileSummaryDetails = null;file = null;
			// A close failure here is rethrown as PrepareFileException too.
			try {
				if(outputStreamWriter != null){
					outputStreamWriter.close();
				}if(fileOutputStream != null){
					fileOutputStream.close();
				}if(fis != null){
					fis.close();
				}
			} catch (IOException ioException) {
				TLogger.error(new StringBuilder("[ioException] ").append(ioException.getMessage()).toString(), ioException);
				throw new IntegrationManagement.PrepareFileException(ioException.getMessage(), ioException);
			}
			format = null; ctlFileJson = null;filePath = null;
			if (TLogger.debugIsEnabled()) {
				TLogger.debug(new StringBuilder("Exit control file creation service at -->").append(new Date()).append(" --- and took ").append((System.currentTimeMillis() - startTime)).append(" milliseconds").toString());
			}
			startTime = null;
		}
	}

	@Override
	public void run() {
		try { 
			processRequest();  
		} catch (Exception exception) {
			TLogger.error(exception.getMessage(), exception);
			if(outputQueue != null){
				dataUtil.cleanUp(failureQueue,outputQueue,childProcessor);
			}
			// Call Stop method for the some of the child processors
			dataUtil.stopProcess(failureQueue,outputQueue,childProcessor);
		}
	}
	
	/**
	 * These keys link the JSON that processRequest builds with what createControlFile reads, so
	 * both must use the same strings.
	 */
	private static final String COUNT = "Count";
	private static final String FILE_NAME = "File Name";
	private static final String FORMAT = "Format";
	private static final String IS_JSON_OBJECT = "Is Json Object";
}

/*
 * Processes one order file. It backs up the data and control files, sorts a copy with an external
 * script and writes a filter file that starts with the header line. It then reads the sorted copy
 * line by line, optionally validates each line and sorts lines into success and failure lists.
 * Paths, delimiters and the validation setup come from the inherited fileDataBean; interfaceId,
 * fileId and both queues are also inherited. Every path ends by sending an empty FileDataBean as a
 * marker: on success cleanUp puts it on outputQueue, and on error stopProcess puts it on
 * failureQueue.
 */
package com.evvatia.integration.services.springCamel;

import com.evvatia.entities.integration.InterfaceFileSummary;
import com.evvatia.entities.integration.InterfaceFileSummaryDetails;
import com.evvatia.integration.services.interfaces.FileDataBean;
import com.evvatia.integration.services.interfaces.FilePropertiesBean;
import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.evvatia.integration.services.interfaces.IntegrationManagement;
import com.evvatia.integration.services.util.InterfaceServiceUtil;
import com.evvatia.integration.services.util.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.treetechnologies.common.exception.ApplicationException;
import net.treetechnologies.common.logger.TLogger;

import org.apache.camel.Exchange;
import org.apache.commons.io.FileUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.springframework.beans.factory.annotation.Autowired;

public class OrderFileReader extends AbstractFileProcessor implements Runnable {

	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");

	@Autowired
	InterfaceServiceUtil interfaceServiceUtil;

	/**
	 * Registers this reader as the child processor and starts processing.
	 * 
	 * @param exchange
	 */
	@Override
	public void initiateProcess(Exchange exchange) throws ApplicationException {
		// The child must be registered before the base call runs, so the base processing already
		// has this instance when it starts.
		super.setChildProcessor(this);
		super.initiateProcess(exchange);
	}

	/**
	 * Runs the steps in a fixed order: back up, copy, sort, write the filter header, read and
	 * classify lines, prepare the failure-table inserts, then signal completion. Any exception
	 * triggers stopProcess and is rethrown to the caller. The finally block closes every stream,
	 * statement and connection whichever way the method exits.
	 */
	public void processRequest(Long interfaceId, Long fileId)
			throws Exception {
		TLogger.debug("Order File Reading " + Thread.currentThread().getName()
				+ " initiated at " + new Date() + ", interfaceId : "
				+ interfaceId + " file Id : " + fileId);
		Long startTime = System.currentTimeMillis();
		String interfaceFile = null;
		String interfaceCtlFile = null;
		String filterFileName = null;
		File filterFile = null;
		File fileCopy = null;
		File srcFile = null;
		File destFile = null;
		Long batchSize = null;
		String csvDelimiter = null;
		JSONObject localServerjsonObject = null;
		List<InterfaceFileSummaryDetails> interfaceFileSummaryDetailsSet = null;
		InterfaceFileSummary interfaceFileSummary = null;
		BufferedReader bufferedReader = null;
		InputStreamReader inputStreamReader = null;
		OutputStream outputStream = null;
		FileInputStream inputStream = null;
		String line = null;
		List<String> dataList = null;
		String validationConfDelimiter = null;
		String fieldValidationConf = null;
		List<String> validationConfList = null;
		JSONObject validatedJsonObject = null;
		FileDataBean messageObject = null;
		ArrayList<String> successData = null;
		ArrayList<org.json.JSONObject> failureData = null;
		FilePropertiesBean filePropertiesBean = null;
		Long totalCount = 0L, recordCount = 0L;
		Boolean validationFlag = null;
		Boolean dataFlag = null;
		org.json.JSONObject failureObj = null;
		JSONParser jsonParser = null;
		Connection connection = null;
		Connection selConnection = null;
		PreparedStatement queryStatement = null;
		PreparedStatement tempTblInsertStmnt = null;
		PreparedStatement failTableInsertStatement = null;
		PreparedStatement bvFailTableInsertStatement = null;
		PreparedStatement dailyTblJoinStmnt = null;
		PreparedStatement tempDltQry = null;
		PreparedStatement failureTblQry = null;
		PreparedStatement tempSlctQry = null;
		PreparedStatement actorMetricNotExistQuery = null;
		PreparedStatement actorMetricInsertQuery = null;
		ResultSet queryResultSet = null;
		ResultSet joinResultSet = null;
		ResultSet actorMetricResultSet = null;
		ResultSet rs = null;
		Process process = null;
		try {
			filePropertiesBean = fileDataBean.getFilePropertiesBean();
			interfaceFileSummary = fileDataBean.getInterfaceFileSummary();
			interfaceFileSummaryDetailsSet = fileDataBean
					.getInterfaceFileSummaryDetailsList();

			// The connection is closed in the finally block, on success and on failure alike.
			connection = InterfaceServiceUtil.getConnection();

			// The batch size arrives as text; a non-numeric value throws NumberFormatException,
			// which reaches the catch block and stops the process.
			batchSize = Long.valueOf(filePropertiesBean.getFileDataBatchSize());
			csvDelimiter = filePropertiesBean.getCsvDelimeter();
			validationConfDelimiter = filePropertiesBean
					.getValidationConfigDelimeter();
			fieldValidationConf = filePropertiesBean.getFieldValidationConfig();
			// validationFlag stays null when no config is set; the later Boolean.TRUE.equals check
			// treats null as false, so every line is then accepted.
			if (fieldValidationConf != null
					&& !fieldValidationConf.trim().isEmpty()) {
				validationFlag = true;
				// String.split takes a regular expression, so a delimiter such as a pipe must
				// arrive escaped or the config splits between every character.
				validationConfList = Arrays.asList(fieldValidationConf
						.split(validationConfDelimiter));
			}

			jsonParser = new JSONParser();
			// The server details are JSON text; the keys Dir, BkpDir, CtlDir, CtlBkpDir and
			// FilterBkpDir are read from it below.
			localServerjsonObject = (JSONObject) jsonParser
					.parse(interfaceFileSummary.getLocalServerDetails());
			// Paths are built by plain concatenation, so Dir must end with a separator: "/in/"
			// plus "orders.csv" gives "/in/orders.csv". Only the first details entry is used, and
			// an empty list throws IndexOutOfBoundsException.
			interfaceFile = localServerjsonObject.get("Dir")
					+ interfaceFileSummaryDetailsSet.get(0).getFileName();

			// Backup Order File
			TLogger.debug("Moving Actual File to Backup Directory...");
			if (localServerjsonObject.get("BkpDir") != null)// if backup
															// directory
															// exists
															// in
															// interface
															// server.
			{
				// Actual File
				srcFile = new File(interfaceFile);
				destFile = new File(
						(String) localServerjsonObject.get("BkpDir")
								+ File.separator + srcFile.getName());
				// The source is deleted only when the backup reports success, so a failed backup
				// leaves the file in place.
				if (Utility.backupFile(srcFile, destFile))
					srcFile.delete();
			}
			TLogger.debug("Moving Ctl file to backup dir...");
			if (localServerjsonObject.get("CtlBkpDir") != null)// if
																// ctl
																// file
																// backup
																// directory
																// exists
																// in
																// interface
																// server
			{
				interfaceCtlFile = localServerjsonObject.get("CtlDir")
						+ interfaceFileSummaryDetailsSet.get(0)
								.getControlFileName();
				// Ctl File
				srcFile = new File(interfaceCtlFile);
				destFile = new File(
						(String) localServerjsonObject.get("CtlBkpDir")
								+ File.separator + srcFile.getName());
				if (Utility.backupFile(srcFile, destFile))
					srcFile.delete();
			}

			// Once the original is moved, the backed-up copy is the one to read. Its name is
			// appended without adding a separator, so BkpDir must end with one to match the file
			// written above.
			if (localServerjsonObject.get("BkpDir") != null)
				interfaceFile = localServerjsonObject.get("BkpDir")
						+ interfaceFileSummaryDetailsSet.get(0).getFileName();
			// The ".cp" copy is what the sort script rewrites, so the backed-up file itself is
			// never changed.
			fileCopy = new File(interfaceFile + ".cp");
			FileUtils.copyFile(new File(interfaceFile), fileCopy); // make a
																	// copy of
																	// the
																	// original
																	// file
			TLogger.debug("Sort file script is initiated for file :: "
					+ fileCopy.getPath());
			// The script setting is split on whitespace into a program and its arguments. The
			// copy's path is then added twice, as input and as output, so a value of the form
			// "program arg" becomes [program, arg, copy, copy].
			List<String> sortCommand = new ArrayList<String>(
					Arrays.asList(IntegrationConstants.SORT_STOCK_ENTRY_UPLOAD_SCRIPT
							.trim().split("\\s+")));
			sortCommand.add(fileCopy.getPath());
			sortCommand.add(fileCopy.getPath());
			// Passing an array runs the script without shell parsing. waitFor blocks until the
			// script exits; its exit code is only logged, and reading continues whatever it is.
			process = Runtime.getRuntime().exec(
					sortCommand.toArray(new String[sortCommand.size()])); // call
																			// sort
																			// script
			TLogger.debug("Process : waitFor() :: " + process.waitFor());

			// The remote extension is removed and ".filter" is added before it again, so
			// "orders.csv" with format "csv" yields the file "orders.filter.csv". replace removes
			// every occurrence of ".csv" in the name, not just the last one.
			filterFileName = interfaceFileSummaryDetailsSet.get(0)
					.getFileName()
					.replace("." + filePropertiesBean.getRemoteFileFormat(), "")
					+ ".filter";
			filterFile = new File(localServerjsonObject.get("FilterBkpDir")
					+ filterFileName + "." + filePropertiesBean.getRemoteFileFormat()); // Order
																						// filter
																						// file

			outputStream = new FileOutputStream(filterFile);
			// The header goes first, followed by the platform's line separator.
			outputStream.write(filePropertiesBean.getFileHeaders().trim()
					.getBytes());
			outputStream.write(System.getProperty("line.separator").getBytes());

			TLogger.debug("File Reading and Data Insertion started..");
			Long fileReadStartTime = System.currentTimeMillis();
			totalCount = 0L;
			recordCount = 0L;
			successData = new ArrayList<String>();
			failureData = new ArrayList<org.json.JSONObject>();
			inputStream = new FileInputStream(new File(fileCopy.getPath()));
			inputStreamReader = new InputStreamReader(inputStream);
			bufferedReader = new BufferedReader(inputStreamReader);

			// Both queues are checked before any line is read; a missing queue throws into the
			// catch block.
			if (null == outputQueue) {
				TLogger.debug("Output Queue is null..");
				throw new IntegrationManagement.InterfaceServiceException(
						"Output Queue is null..", null);
			}

			// Failure Queue is null check
			if (null == failureQueue) {
				TLogger.debug("Failure Queue is null..");
				throw new IntegrationManagement.InterfaceServiceException(
						"Failure Queue is null..", null);
			}
			// The sort can move the header line anywhere in the file, so every line is compared
			// with the trimmed header, ignoring case. Blank lines are also skipped and not counted
			// in totalCount.
			while ((line = bufferedReader.readLine()) != null) {
				if (!line.trim().isEmpty()
						&& !line.trim().equalsIgnoreCase(
								filePropertiesBean.getFileHeaders().trim())) {
					totalCount++;

					dataFlag = true;// Mark that the file has atleast one order

					if (Boolean.TRUE.equals(validationFlag)) {
						// if line ends with the delimiter then append a space
						if (line.endsWith(IntegrationConstants.FIELD_DELIMITER))
							line += " ";
						// split drops trailing empty fields: "a,b," gives [a, b], while "a,b, "
						// gives [a, b, " "]. The space added above therefore keeps the last empty
						// field.
						dataList = Arrays.asList(line.split(csvDelimiter));

						// The result carries STATUS, errorCode, errorMessage and an optional
						// lineUpdate flag.
						validatedJsonObject = Utility.basicValidation(
								validationConfList, dataList, line);

						// Rebuild the line when validation updated its fields
						if (null != validatedJsonObject.get("lineUpdate")
								&& validatedJsonObject.get("lineUpdate")
										.toString().trim()
										.equalsIgnoreCase("YES")) {
							// Arrays.asList is backed by the split array, so field changes made in
							// place by validation show up when the line is rebuilt here.
							line = Utility.prepareLine(dataList,
									IntegrationConstants.FIELD_DELIMITER);
							if (line.endsWith(IntegrationConstants.FIELD_DELIMITER))
								line += " ";
						}

						// A missing STATUS compares as false and routes the line to failure. A
						// missing errorCode then throws NullPointerException, which ends the run
						// through the catch block.
						if ("SUCCESS".equalsIgnoreCase((String) validatedJsonObject
								.get("STATUS"))) {
							successData.add(line);
						} else {
							failureObj = new org.json.JSONObject();
							failureObj.put("data_string", line);
							// errorCode must be integral text; a value such as "12.0" makes
							// Long.valueOf throw.
							failureObj.put("error_code", Long
									.valueOf(validatedJsonObject.get(
											"errorCode").toString()));
							failureObj.put("error_message",
									String.valueOf(validatedJsonObject
											.get("errorMessage")));
							failureObj
									.put("status",
											-2L);
							failureData.add(failureObj);
						}
					} else {// No basic validation defined for any of the
							// feed/file, so just pass all lines
							successData.add(line);
					}
				}
			}

			// These streams are closed again in finally; a second close on these stream types has
			// no effect.
			outputStream.close();
			bufferedReader.close();
			inputStreamReader.close();
			inputStream.close();

			// Six columns are paired with six placeholders; the statement is only prepared here
			// and closed in finally.
			String tempTblInsertQry = "INSERT INTO kpi.tr_temp_upload_aggr_failure( "
					+ "file_id_n, "
					+ "batch_number_n, "
					+ "data_string_v, "
					+ "status_flag_n,"
					+ " error_code, "
					+ "error_message) " + "VALUES (?, ?, ?, ?, ?, ?);";

			bvFailTableInsertStatement = connection
					.prepareStatement(tempTblInsertQry);

			// The list names 34 columns, and the placeholders match: four groups of eight plus two
			// make 34.
			String failTableInsertQry = "INSERT INTO kpi.tr_temp_upload_aggr_failure("
					+ "id_n, "
					+ "actor_key_v, "
					+ "actor_type_n, "
					+ "actor_id_n, "
					+ "event_type_n, "
					+ "metrics_key_v, "
					+ "metrics_type_n, "
					+ "metrics_id_n, "
					+ "dimension_1_n, "
					+ "dimension_2_n, "
					+ "dimension_3_n, "
					+ "dimension_4_n, "
					+ "dimension_5_n, "
					+ "dimension_6_n, "
					+ "dimension_7_n, "
					+ "dimension_8_n, "
					+ "dimension_9_n, "
					+ "dimension_10_n, "
					+ "no_of_events_n, "
					+ "source_key_v, "
					+ "source_type_n, "
					+ "source_id_n, "
					+ "data_flag_n, "
					+ "instance_key_v, "
					+ "instance_type_n, "
					+ "instance_id_n, "
					+ "status_flag_n, "
					+ "system_type_v, "
					+ "correction_v, "
					+ "file_id_n, "
					+ "batch_number_n, "
					+ "data_string_v, "
					+ "error_code, " + "error_message) VALUES ("
					+ "?, ?, ?, ?, ?, ?, ?, ?, "
					+ "?, ?, ?, ?, ?, ?, ?, ?, "
					+ "?, ?, ?, ?, ?, ?, ?, ?, "
					+ "?, ?, ?, ?, ?, ?, ?, ?, "
					+ "?, ? );";

			failTableInsertStatement = connection
					.prepareStatement(failTableInsertQry);

			TLogger.debug("Data Inserted and File Reading Completed in "
					+ (System.currentTimeMillis() - fileReadStartTime) + " ms");
			// Runs only after reading succeeds, and hands the end marker to the next stage.
			cleanUp();
		} catch (Exception ex) {
			// stopProcess signals failure before rethrowing. run then catches the same exception,
			// but its repeat calls find failureQueue non-empty and return at once.
			TLogger.error("Unhandled Exception -->", ex);
			stopProcess();
			throw ex;
		} finally {
			// All closes share one try, so if one close throws, the closes after it are skipped
			// and the error is only logged.
			try {
				// Closing all resultSets
				if (outputStream != null)
					outputStream.close();

				if (bufferedReader != null)
					bufferedReader.close();

				if (inputStreamReader != null)
					inputStreamReader.close();

				if (inputStream != null)
					inputStream.close();

				if (queryResultSet != null)
					queryResultSet.close();

				if (joinResultSet != null)
					joinResultSet.close();

				if (rs != null)
					rs.close();

				// Closing all statements
				if (queryStatement != null)
					queryStatement.close();

				if (tempTblInsertStmnt != null)
					tempTblInsertStmnt.close();

				if (failTableInsertStatement != null)
					failTableInsertStatement.close();

				if (bvFailTableInsertStatement != null)
					bvFailTableInsertStatement.close();

				if (dailyTblJoinStmnt != null)
					dailyTblJoinStmnt.close();

				if (tempDltQry != null)
					tempDltQry.close();

				if (failureTblQry != null)
					failureTblQry.close();

				if (tempSlctQry != null)
					tempSlctQry.close();

				if (actorMetricResultSet != null)
					actorMetricResultSet.close();

				if (actorMetricNotExistQuery != null)
					actorMetricNotExistQuery.close();

				if (actorMetricInsertQuery != null)
					actorMetricInsertQuery.close();

				// Closing the connections
				if (connection != null)
					connection.close();

				if (selConnection != null)
					selConnection.close();

			} catch (Exception e) {
				TLogger.error("Unhandled Exception : " + e.getMessage(), e);
			}

			batchSize = null;
			interfaceFile = null;
			interfaceCtlFile = null;
			fileCopy = null;
			srcFile = null;
			destFile = null;
			localServerjsonObject = null;
			interfaceFileSummaryDetailsSet = null;
			interfaceFileSummary = null;
			line = null;
			csvDelimiter = null;
			dataList = null;
			validatedJsonObject = null;
			fieldValidationConf = null;
			validationConfDelimiter = null;
			validationConfList = null;
			validationFlag = null;
			messageObject = null;
			successData = null;
			failureData = null;
			filePropertiesBean = null;
			bufferedReader = null;
			inputStreamReader = null;
			inputStream = null;
			failureObj = null;
			jsonParser = null;
			queryResultSet = null;
			joinResultSet = null;
			rs = null;
			queryStatement = null;
			tempTblInsertStmnt = null;
			failTableInsertStatement = null;
			bvFailTableInsertStatement = null;
			dailyTblJoinStmnt = null;
			tempDltQry = null;
			failureTblQry = null;
			tempSlctQry = null;
			actorMetricResultSet = null;
			actorMetricNotExistQuery = null;
			actorMetricInsertQuery = null;
			connection = null;
			selConnection = null;
			filterFileName = null;
			filterFile = null;
			outputStream = null;
			// The duration is measured from startTime, so it covers backup, sorting and reading,
			// and is logged even on failure.
			TLogger.debug("Order File Reading " + Thread.currentThread().getName()
					+ " completed at " + new Date() + ", interfaceId : "
					+ interfaceId + " file Id : " + fileId + " and took "
					+ (System.currentTimeMillis() - startTime) + " milli seconds");
		}
	}

	/**
	 * Loops until the end marker is placed or a failure is already signaled. If the head of
	 * outputQueue lacks a batch, file or interface id, it counts as a marker already present, and
	 * no second one is added. Each offer waits up to 5 seconds, and each loop pass then sleeps 1
	 * second. Once retryCount reaches the configured limit, each further failed offer also puts a
	 * marker on failureQueue, and the next pass stops. For example, with a limit of 3, attempts 0
	 * to 2 fail, the fourth failure also offers to failureQueue, and the loop then breaks.
	 * Exceptions, including interruption, are logged and not rethrown.
	 */
	private void cleanUp() {
		FileDataBean outputFileDataBean = null;
		int retryCount = 0;
		try {
			while (true) {
				if (failureQueue.size() > 0) {
					TLogger.debug("Exception occured..");
					break;
				} else {
					outputFileDataBean = outputQueue.peek();
					if (null != outputFileDataBean) {
						if (null == outputFileDataBean.getBatchId()
								|| null == outputFileDataBean.getFileId()
								|| null == outputFileDataBean.getInterfaceId()) {
							break;
						}
					}
					if (outputQueue.offer(new FileDataBean(), 5,
							TimeUnit.SECONDS)) {
						TLogger.info("Sent empty FileDataBean to the next level");
						break;
					} else {
						if (retryCount >= IntegrationConstants.UPLOAD_FEED_QUEUE_RETRY_COUNT) {
							TLogger.error("Failed to send the Request Data even after configured retry times..");
							failureQueue.offer(new FileDataBean(), 5,
									TimeUnit.SECONDS);
						}
						retryCount++;
						TLogger.info("Failed to send empty FileDataBean to the next level");
					}
					Thread.sleep(1000);
				}
			}

		} catch (Exception ex) {
			TLogger.error("Exception occured in OrderFileReader.cleanUp :: "
					+ ex);
		} finally {
			outputFileDataBean = null;
		}
	}

	/**
	 * Retries every roughly 6 seconds (a 5-second offer timeout plus a 1-second sleep) with no
	 * retry limit. It stops once failureQueue holds any message, its own or another's, or when an
	 * interrupt lands in the catch block.
	 */
	private void stopProcess() {
		try {
			while (true) {
				if (failureQueue.size() > 0) {
					TLogger.debug("OrderFileReader:: Failure Queue already having message..");
					break;
				} else if (failureQueue.offer(new FileDataBean(), 5,
						TimeUnit.SECONDS)) {
					TLogger.info("Sent empty FileDataBean to Failure Queue");
					break;
				} else {
					TLogger.info("Failed to send empty FileDataBean to Failure Queue");
				}
				Thread.sleep(1000);
			}
		} catch (Exception ex) {
			TLogger.error(
					"Exception occured in OrderFileReader.stopProcess :: " + ex);
		}
	}

	/**
	 * Runs processRequest with the inherited ids. On any exception it signals the end on
	 * outputQueue, if one exists, and then on failureQueue; both calls return at once when
	 * failureQueue already holds a message.
	 */
	@Override
	public void run() {
		try {
			processRequest(interfaceId, fileId);
		} catch (Exception e) {
			TLogger.error(e.getMessage(), e);
			if (null != outputQueue) {
				cleanUp();
			}
			stopProcess();
		}
	}
}

/*
 * Builds rejection files for one integration interface from staging-table rows that ended in
 * error, and records each file's outcome. processRequest reads the interface's attributes for
 * headers, the control-file format and a file-name fragment, opens its own JDBC connection, and
 * then walks the processed file summaries that integrationManagement returns for that interface.
 * For each summary whose counts balance, it sets a completed, fully rejected or partially rejected
 * status. For rejected files it writes the error rows as delimited text, creates a control file,
 * and backs up and gzips both files. Every summary that gets that far is then saved and a
 * notification is sent. Afterwards staging rows are deleted per interface, and
 * createFileSummaryDetails supplies a rejected-file detail record when a summary has none.
 */
package com.evvatia.integration.services.rejection;

import com.evvatia.common.configuration.PropertiesLoader;
import com.evvatia.entities.integration.InterfaceAttribute;
import com.evvatia.entities.integration.InterfaceFileSummary;
import com.evvatia.entities.integration.InterfaceFileSummaryDetails;
import com.evvatia.entities.integration.Interfaces;
import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.evvatia.integration.services.interfaces.IntegrationManagement;
import com.evvatia.integration.services.interfaces.IntegrationManagementLocal;
import com.evvatia.integration.services.interfaces.rejection.RejectionFilePreparation;
import com.evvatia.integration.services.interfaces.util.IntegrationUtilManagementLocal;
import com.evvatia.integration.services.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Stateless local bean in a container-managed REQUIRED transaction; the staging-table reads and
 * deletes go through a separate DriverManager connection, so they are not part of that container
 * transaction.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
@TransactionManagement(TransactionManagementType.CONTAINER)
@Local(RejectionFilePreparation.class)
public class FOSSRejectionFilePreparation implements RejectionFilePreparation { 

	/**
	 * Used only to load Status entities by id when a summary's status is set.
	 */
	@PersistenceContext(unitName = "com.evvatia.dev")
	EntityManager entityManager;

	/**
	 * Supplies the interface, its processed summaries and detail records, creates control files
	 * and persists summary changes.
	 */
	@EJB
	IntegrationManagementLocal integrationManagement;

        /**
         * Used only to send the per-file notification after a summary is saved.
         */
        @EJB 
        IntegrationUtilManagementLocal integrationUtilManagementLocal;
        
	/**
	 * Requires a non-null interfaceId that resolves to an Interfaces record, otherwise
	 * PrepareRejectionFileException is thrown; partnerId is not read. A failure inside one file's
	 * processing is logged and the loop moves to the next file, while failures outside that
	 * per-file block end the run and are rethrown, wrapped unless already an ApplicationException.
	 */
	public void processRequest(Long interfaceId,Long partnerId)
			throws ApplicationException {
		// Start time for the elapsed-time debug line written in the finally block.
		Long startTime = System.currentTimeMillis();
		if (TLogger.debugIsEnabled()) {
			TLogger.debug("Entry prepareRejectionFile.. Start time :: "
					+ new Date());
		}
		Interfaces interfaces = null;
		InterfaceFileSummaryDetails fileSummaryDetails = null;
		List<InterfaceFileSummary> interfaceFileSummaryList = null;
		JSONObject receiveServerjsonObject = null;
		List<Long> statusIds = null;
		File rejectedFileName = null;
		File srcFile = null, destFile = null;
		FileOutputStream fos = null;
		JSONParser parser = null;
		JSONObject parserObj = null;
		Connection con = null;
		PreparedStatement pStmt = null;
		ResultSet rs = null;
		String fileName = null, controlFileFormat = null, headers = null, backupDirectory = null, backupFileName = null, remoteFileName = null;
		String fileDelimiter = null;
		String secondFileHeaders = null;
		// Defaults to false so that, when the attribute is absent, the base headers and the base
		// row layouts are used.
		Boolean additionalFields = Boolean.FALSE;
		String query = null;
		Map<String, Object> inputMap = null;
		try {
			if (interfaceId == null) {
				TLogger.error(
						"Interface ID should not be empty.. " + interfaceId,
						null);
				throw new IntegrationManagement.PrepareRejectionFileException(
						"Interface ID should not be empty.. " + interfaceId,
						null);
			}

			interfaces = integrationManagement.getInterfaceById(interfaceId);
			
			
			if (interfaces == null) {
				TLogger.error(
						"Interface object does not exist for the given interfaceId :: "
								+ interfaceId, null);
				throw new IntegrationManagement.PrepareRejectionFileException(
						"Interface object does not exist for the given interfaceId :: "
								+ interfaceId, null);
			} else {
				TLogger.debug("interfaces : " + interfaces.getInterfaceId());
				// Attributes are matched by name suffix, so any prefix is accepted; if several
				// attributes end with the same constant, the last one in the list wins, and a name
				// is checked against the suffixes in the order shown.
				for (InterfaceAttribute interfaceAttribute : interfaces
						.getAttributes()) {
					if (interfaceAttribute.getName().endsWith(
							IntegrationConstants.CONTROL_FILE_FORMAT)) {
						controlFileFormat = interfaceAttribute.getValue();
					} else if (interfaceAttribute.getName().endsWith(
							IntegrationConstants.REJECTION_FILE_HEADERS_ATTR)) {
						headers = interfaceAttribute.getValue();
					} else if (interfaceAttribute.getName().endsWith(
							IntegrationConstants.REMOTE_FILE_ATTR)) {
						remoteFileName = interfaceAttribute.getValue();
						
					}else if(interfaceAttribute.getName().endsWith(
                                                        IntegrationConstants.SECOND_FILE_REJECTION_HEADERS_ATTR)) {
                                                secondFileHeaders = interfaceAttribute.getValue();
                                        }else if(interfaceAttribute.getName().endsWith(
                                                        IntegrationConstants.ADDITIONAL_FIELDS_FILE)) {
                                                // Boolean.valueOf yields true only for the text
                                                // "true" in any letter case; any other value,
                                                // including null, gives false.
                                                additionalFields = Boolean.valueOf(interfaceAttribute.getValue());
                                        }
				}
				// With additional fields on, the second header line replaces the normal one so the
				// header matches the wider row layouts written below.
				if(additionalFields !=null && additionalFields){
			            headers = secondFileHeaders;
                                }
			}
			
			// One delimiter constant serves every interface's row layout.
			fileDelimiter = IntegrationConstants.FIELD_DELIMITER;

			// Loads the driver class and opens a plain JDBC connection; no setAutoCommit call
			// follows, so by JDBC default each delete below commits on its own.
			Class.forName(IntegrationConstants.INTERFACE_JDBC_DRIVER);
			con = DriverManager.getConnection(
					IntegrationConstants.INTERFACE_JDBC_URL,
					IntegrationConstants.INTERFACE_JDBC_USER,
					IntegrationConstants.INTERFACE_JDBC_PASS);
			statusIds = new ArrayList<Long>();
			statusIds.add(IntegrationConstants.ERROR_STATUS);
			boolean isFileRejected = false;
			// Only summaries in the FILE_PROCESSED state are examined; an empty list means the
			// loop body never runs and no connection statements are prepared.
			interfaceFileSummaryList = integrationManagement
					.getInterfaceFileSummaryByInterfaceIdAndStatus(
							interfaces.getInterfaceId(),
							IntegrationConstants.FILE_PROCESSED, null);
			TLogger.debug("interfaceFileSummaryList size : "
					+ interfaceFileSummaryList.size());
			// Each file is handled in its own try so that one bad file does not stop the others.
			for (InterfaceFileSummary interfaceFileSummary : interfaceFileSummaryList) {
				try {
					// Reset per file so a previous file's rejection does not carry into this one.
					isFileRejected = false;
					// Skip files that still have records not yet processed
					if (IntegrationConstants.SP_STOCK_DUMP_INTERFACE_ID
						.longValue() == interfaceId.longValue()) {
			
					// The placeholder text statusIds is replaced by a literal list before
					// preparing, because a single bound parameter cannot stand for an IN list.
					query = "select stock_dump_id from interface.sp_stock_dump where file_id = ? and status not in (statusIds) limit 1";
					// The sp_ tables compare status as text, so each constant is wrapped in single
					// quotes, giving the form 'x','y','z'.
					query=query.replace("statusIds","'"+IntegrationConstants.PENDING_FOR_RES_UPDATE_STATUS+"','"+IntegrationConstants.COMPLETED_STATUS+"','"+IntegrationConstants.ERROR_STATUS+"'");
					pStmt = con.prepareStatement(query);
					pStmt.setString(1, interfaceFileSummary.getFileId()
							.toString());
					rs = pStmt.executeQuery();
					// A row here means at least one record of this file is still outside the three
					// settled statuses; continue skips the whole file, including the completed-row
					// delete that follows the catch.
					if (rs.next()) {
						continue;
						}
					}else if (IntegrationConstants.SP_ALLOC_DUMP_INTERFACE_ID
							.longValue() == interfaceId.longValue()) {
							query = "select alloc_dump_id from interface.sp_alloc_dump where file_id = ? and status not in (statusIds) limit 1";
							query=query.replace("statusIds","'"+IntegrationConstants.PENDING_FOR_RES_UPDATE_STATUS+"','"+IntegrationConstants.COMPLETED_STATUS+"','"+IntegrationConstants.ERROR_STATUS+"'");
							pStmt = con.prepareStatement(query);
							pStmt.setString(1, interfaceFileSummary.getFileId()
									.toString());
							rs = pStmt.executeQuery();
							if (rs.next()) {
								continue;
								}
					}else if (IntegrationConstants.VO_STOCK_DUMP_INTERFACE_ID
							.longValue() == interfaceId.longValue()) {
						// Voucher tables key on the numeric file_id_n and a numeric status, so the
						// file id is bound as a long and the status list is left unquoted.
						query = "select stock_dump_id from interface.stock_dump_voucher where file_id_n = ? and status not in (statusIds) limit 1";
						query=query.replace("statusIds",IntegrationConstants.PENDING_FOR_RES_UPDATE_STATUS+","+IntegrationConstants.COMPLETED_STATUS+","+IntegrationConstants.ERROR_STATUS);
						pStmt = con.prepareStatement(query);
						pStmt.setLong(1, interfaceFileSummary.getFileId());
						rs = pStmt.executeQuery();
						if (rs.next()) {
							continue;
						}

					} else if(IntegrationConstants.VO_ALLOC_DUMP_INTERFACE_ID
							.longValue() == interfaceId.longValue()){
						query = "select alloc_dump_id from interface.alloc_dump_voucher where file_id_n = ? and status not in (statusIds) limit 1";
						query=query.replace("statusIds",IntegrationConstants.PENDING_FOR_RES_UPDATE_STATUS+","+IntegrationConstants.COMPLETED_STATUS+","+IntegrationConstants.ERROR_STATUS);
						pStmt = con.prepareStatement(query);
						pStmt.setLong(1, interfaceFileSummary.getFileId());
						rs = pStmt.executeQuery();
						if (rs.next()) {
							continue;
						}
					}
					 
					 
					 // Closed here before the result set, since the rejection branches below
					 // prepare new statements into the same variables.
					 if(pStmt !=null){pStmt.close();}
					 if(rs !=null){rs.close();}
					 
				parser = new JSONParser();
				// The local server details JSON supplies RejectedDir, RejectedCtlDir,
				// RejectedBkpDir and RejectedCtlBkpDir; a parse failure falls to the per-file
				// catch.
				parserObj = (JSONObject) parser
						.parse(interfaceFileSummary
								.getLocalServerDetails());

				// Files with any missing count are left untouched: no status change, save,
				// notification or delete happens for them.
				if (interfaceFileSummary.getTotalCount() == null
						|| interfaceFileSummary.getSuccessCount() == null
						|| interfaceFileSummary.getErrorCount() == null)
					continue;
				else if (interfaceFileSummary.getTotalCount().longValue() != (interfaceFileSummary
						.getSuccessCount().longValue() + interfaceFileSummary
						.getErrorCount().longValue())) {
					// Counts that do not balance are also skipped; for example total 10, success
					// 6, error 3 gives 9, which is not 10, so the file is skipped.
					continue;
				} else if (interfaceFileSummary.getTotalCount().longValue() == interfaceFileSummary
						.getSuccessCount().longValue()) {
					// Checked before the fully rejected case, so total 0 with success 0 and error
					// 0 counts as completed; total 10 with success 10 and error 0 also lands here,
					// and no rejection file is written.
					interfaceFileSummary.setStatus((Status) entityManager
							.find(Status.class,
									IntegrationConstants.FILE_COMPLETED_STATUS));
					interfaceFileSummary
							.setMessage(PropertiesLoader
									.getErrorDescriptionFor(IntegrationConstants.FILES_SUCCESSFULLY_LOADED));

				} else if (interfaceFileSummary.getTotalCount().longValue() == interfaceFileSummary
						.getErrorCount().longValue()) {
					// For example, total 10 with success 0 and error 10 is a full rejection.
					interfaceFileSummary.setStatus((Status) entityManager
							.find(Status.class,
									IntegrationConstants.FILE_REJECTED_STATUS));
					interfaceFileSummary
							.setMessage(PropertiesLoader
									.getErrorDescriptionFor(IntegrationConstants.FILES_REJECTED_FULLY));
					isFileRejected = true;
				} else if (interfaceFileSummary.getSuccessCount() > 0
						&& interfaceFileSummary.getErrorCount() > 0) {
					// For example, total 10 with success 7 and error 3 is a partial rejection;
					// both counts must be above zero.
					interfaceFileSummary
							.setStatus((Status) entityManager
									.find(Status.class,
											IntegrationConstants.FILE_PARTIAL_REJECT_STATUS));
					interfaceFileSummary
							.setMessage(PropertiesLoader
									.getErrorDescriptionFor(IntegrationConstants.FILES_REJECTED_PARTIALLY));
					isFileRejected = true;
				}
				// Only fully or partially rejected files get a rejection file, control file and
				// backups; completed files go straight to the save and notification.
				if (isFileRejected) {

					// Cleared so a name from an earlier file cannot be reused; if no detail name
					// contains the remote-file fragment, it stays null and the substring below
					// throws into the per-file catch.
					fileName = null;
					// Every detail is checked, so the last detail whose name contains the fragment
					// is the one used.
					for (InterfaceFileSummaryDetails detail : interfaceFileSummary
							.getFileSummaryDetails()) {
						if (detail.getFileName().contains(remoteFileName)) {
							fileName = detail.getFileName();

						}
					}
					// Keeps only the part after the last separator, e.g. /in/stock.txt becomes
					// stock.txt placed under RejectedDir; a name with no separator gives index -1
					// + 1 = 0 and is used whole.
					rejectedFileName = new File(parserObj.get("RejectedDir")
							+ "/"
							+ fileName.substring(fileName
									.lastIndexOf(File.separator) + 1));

					// Creates the file, or truncates it if a file of that name already exists, so
					// a rerun overwrites earlier output.
					fos = new FileOutputStream(rejectedFileName);
					// The header line comes first; getBytes uses the platform default charset, as
					// do the rows.
					fos.write((headers + System.getProperty("line.separator"))
							.getBytes());
					// Rows are written in select-column order. A null error code or message is
					// replaced by the invalid-record constants, while other null columns print as
					// the text null through string concatenation.
					if (IntegrationConstants.SP_STOCK_DUMP_INTERFACE_ID
							.longValue() == interfaceId.longValue()) {
						pStmt = con
								.prepareStatement("select iccid, msisdn, imsi, do_id, destination_dealer_id, branch_code, brand, product_expired_date, stock_transfer_date, program_code, program_name, source_dealer_id, error_code, error_message from interface.sp_stock_dump where file_id = ? and status = ?");
						pStmt.setString(1, interfaceFileSummary.getFileId()
								.toString());
						pStmt.setString(2, IntegrationConstants.ERROR_STATUS
								.toString());
						rs = pStmt.executeQuery();
						while (rs.next()) {
							fos.write((rs.getString(1) 
									+ fileDelimiter + rs.getString(2) 
									+ fileDelimiter + rs.getString(3) 
									+ fileDelimiter + rs.getString(4) 
									+ fileDelimiter + rs.getString(5) 
									+ fileDelimiter + rs.getString(6) 
									+ fileDelimiter + rs.getString(7) 
									+ fileDelimiter + rs.getString(8) 
									+ fileDelimiter + rs.getString(9)  
									+ fileDelimiter + rs.getString(10) 
									+ fileDelimiter + rs.getString(11) 
									+ fileDelimiter + rs.getString(12) 
									+ fileDelimiter + (rs.getString(13) == null ? IntegrationConstants.REJECTED_DUE_TO_INVALID_REC_ERR_CODE : rs.getString(13)) 
									+ fileDelimiter + (rs.getString(14) == null ? IntegrationConstants.REJECTED_DUE_TO_INVALID_REC_ERR_MSG : rs.getString(14)) 
									+ System.getProperty("line.separator"))
									.getBytes());
						}
					} else if (IntegrationConstants.SP_ALLOC_DUMP_INTERFACE_ID
							.longValue() == interfaceId.longValue()) {
						// Same rule as the stock dump branch, with 17 columns and the error code
						// and message in positions 16 and 17.
						pStmt = con
								.prepareStatement("select iccid, msisdn, imsi, do_id, dealer_id, branch_code, brand, product_expired_date, so_creation_date, alloc_id, program_code, program_name, type, alloc_date, payment_date, error_code, error_message from interface.sp_alloc_dump where file_id = ? and status = ?");
						pStmt.setString(1, interfaceFileSummary.getFileId()
								.toString());
						pStmt.setString(2, IntegrationConstants.ERROR_STATUS
								.toString());
						rs = pStmt.executeQuery();
						while (rs.next()) {
							fos.write((rs.getString(1) 
										+ fileDelimiter + rs.getString(2) 
										+ fileDelimiter + rs.getString(3) 
										+ fileDelimiter + rs.getString(4) 
										+ fileDelimiter + rs.getString(5) 
										+ fileDelimiter + rs.getString(6)
										+ fileDelimiter + rs.getString(7) 
										+ fileDelimiter + rs.getString(8) 
										+ fileDelimiter + rs.getString(9) 
										+ fileDelimiter + rs.getString(10) 
										+ fileDelimiter + rs.getString(11) 
										+ fileDelimiter + rs.getString(12) 
										+ fileDelimiter + rs.getString(13) 
										+ fileDelimiter + rs.getString(14)
										+ fileDelimiter + rs.getString(15) 
										+ fileDelimiter + (rs.getString(16) == null ? IntegrationConstants.REJECTED_DUE_TO_INVALID_REC_ERR_CODE : rs.getString(16))  
										+ fileDelimiter + (rs.getString(17) == null ? IntegrationConstants.REJECTED_DUE_TO_INVALID_REC_ERR_MSG : rs.getString(17))  
										+ System.getProperty("line.separator")).getBytes());
		                }
					} else if (IntegrationConstants.VO_STOCK_DUMP_INTERFACE_ID
							.longValue() == interfaceId.longValue()) {
						// Voucher stock rows use the numeric file_id_n and status binds, with the
						// same 14-column layout and error defaults as the sp stock dump.
						pStmt = con
								.prepareStatement("select serial_number, do_id, dealer_id, artwork_code, branch_code, brand, product_expired_date, nominal_value, stock_transfer_date, program_code, program_name, source_dealer_id, error_code, error_message from interface.stock_dump_voucher where file_id_n = ? and status = ?");
						pStmt.setLong(1, interfaceFileSummary.getFileId());
						pStmt.setLong(2, IntegrationConstants.ERROR_STATUS);
						rs = pStmt.executeQuery();
						while (rs.next()) {
							fos.write((rs.getString(1) 
									+ fileDelimiter + rs.getString(2) 
									+ fileDelimiter + rs.getString(3) 
									+ fileDelimiter + rs.getString(4) 
									+ fileDelimiter + rs.getString(5) 
									+ fileDelimiter + rs.getString(6) 
									+ fileDelimiter + rs.getString(7) 
									+ fileDelimiter + rs.getString(8) 
									+ fileDelimiter + rs.getString(9) 
									+ fileDelimiter + rs.getString(10) 
									+ fileDelimiter + rs.getString(11) 
									+ fileDelimiter + rs.getString(12) 
									+ fileDelimiter + (rs.getString(13) == null ? IntegrationConstants.REJECTED_DUE_TO_INVALID_REC_ERR_CODE : rs.getString(13))  
									+ fileDelimiter + (rs.getString(14) == null ? IntegrationConstants.REJECTED_DUE_TO_INVALID_REC_ERR_MSG : rs.getString(14))  
									+ System.getProperty("line.separator"))
									.getBytes());
						}
					} else if (IntegrationConstants.VO_ALLOC_DUMP_INTERFACE_ID
							.longValue() == interfaceId.longValue()) {
						// Voucher allocation rows follow the 17-column layout of the sp allocation
						// dump, using numeric binds.
						pStmt = con
								.prepareStatement("select serial_number, do_id, dealer_id, artwork_code, branch_code, brand, product_expired_date, nominal_value, so_creation_date, alloc_no, program_code, program_name, resource_type, alloc_date, payment_date, error_code, error_message from interface.alloc_dump_voucher where file_id_n = ? and status = ?");
						pStmt.setLong(1, interfaceFileSummary.getFileId());
						pStmt.setLong(2, IntegrationConstants.ERROR_STATUS);
						rs = pStmt.executeQuery();
						while (rs.next()) {
							fos.write((rs.getString(1) 
									+ fileDelimiter + rs.getString(2) 
									+ fileDelimiter + rs.getString(3) 
									+ fileDelimiter + rs.getString(4) 
									+ fileDelimiter + rs.getString(5) 
									+ fileDelimiter + rs.getString(6) 
									+ fileDelimiter + rs.getString(7) 
									+ fileDelimiter + rs.getString(8) 
									+ fileDelimiter + rs.getString(9) 
									+ fileDelimiter + rs.getString(10) 
									+ fileDelimiter + rs.getString(11) 
									+ fileDelimiter + rs.getString(12) 
									+ fileDelimiter + rs.getString(13) 
									+ fileDelimiter + rs.getString(14) 
									+ fileDelimiter + rs.getString(15) 
									+ fileDelimiter + (rs.getString(16) == null ? IntegrationConstants.REJECTED_DUE_TO_INVALID_REC_ERR_CODE : rs.getString(16)) 
									+ fileDelimiter + (rs.getString(17) == null ? IntegrationConstants.REJECTED_DUE_TO_INVALID_REC_ERR_MSG : rs.getString(17)) 
									+ System.getProperty("line.separator"))
									.getBytes());
						}
					} else if (IntegrationConstants.SERIAL_EXPIRY_INTERFACE_ID
                            .longValue() == interfaceId.longValue()) {
                        // With additional fields on, old_prd_code is left out of each row,
                        // matching the second header set; null error code or message becomes an
                        // empty string rather than a default text.
                        pStmt = con.prepareStatement("select sl_no, old_prd_code, new_prd_code, expiry_dt, error_code, error_message from interface.serial_expiry where file_id = ? and status = ?");
                        pStmt.setLong(1, interfaceFileSummary.getFileId());
                        pStmt.setLong(2, IntegrationConstants.ERROR_STATUS);
                        rs = pStmt.executeQuery();
                        while (rs.next()) {
                            fos.write((
                                  rs.getString(1)
                                  + fileDelimiter
                                  + (additionalFields ? "" : rs.getString(2) + fileDelimiter)
                                  + rs.getString(3)
                                  + fileDelimiter
                                  + rs.getString(4)
                                  + fileDelimiter
                                  + (rs.getString(5) == null? "" : rs.getString(5))
                                  + fileDelimiter
                                  + (rs.getString(6) == null? "" : rs.getString(6)) 
                                  + System.getProperty("line.separator"))
                                  .getBytes());
                        }
				}else if (IntegrationConstants.PRODUCT_CREATION_INTERFACE_ID
                                .longValue() == interfaceId.longValue()) {
					 // Column 14 (materialCode) is written second, right after productId, not in
					 // select order; with additional fields on, minOrderQty and minPackageQty go
					 // in just before the error code and message.
					 pStmt = con.prepareStatement("select productId, productname, category, subcategory, startdt, enddt, salesprice, mrpprice, isserialized, seriltype, seriallength, error_code, error_message, materialCode, minOrderQty, minPackageQty from interface.product_details where file_id_n = ? and status = ?");
	                 pStmt.setLong(1, interfaceFileSummary.getFileId());
                     pStmt.setLong(2, IntegrationConstants.ERROR_STATUS);
                     rs = pStmt.executeQuery();
                     while (rs.next()) { 
                         fos.write((
                               rs.getString(1)
                               + fileDelimiter
                               + rs.getString(14)
                               + fileDelimiter
                               + rs.getString(2)
                               + fileDelimiter
                               + rs.getString(3)
                               + fileDelimiter
                               + rs.getString(4)
                               + fileDelimiter
                               + rs.getString(5)
                               + fileDelimiter
                               + rs.getString(6)
                               + fileDelimiter
                               + rs.getString(7)
                               + fileDelimiter
                               + rs.getString(8)
                               + fileDelimiter
                               + rs.getString(9) 
                               + fileDelimiter
                               + rs.getString(10)
                               + fileDelimiter
                               + rs.getString(11)
                               + fileDelimiter 
                               + (additionalFields ? rs.getString(15) + fileDelimiter : "")
                               + (additionalFields ? rs.getString(16) + fileDelimiter : "")
                               + (rs.getString(12) == null? "" : rs.getString(12))
                               + fileDelimiter
                               + (rs.getString(13) == null? "" : rs.getString(13))                               
                               + System.getProperty("line.separator"))
                              .getBytes());
				 }
				}else if (IntegrationConstants.STOCK_ENTRY_UPLOAD_INTERFACE_ID
                                .longValue() == interfaceId.longValue()) {
					// Every column here turns null into an empty string, and each row ends with a
					// delimiter before the line separator.
					pStmt = con.prepareStatement("SELECT from_node,to_node,bill_no,bill_date,product_id,quantity,start_serial,end_serial,expiry_date,iccid_adnl_sn_1,msisdn_adnl_sn_2,imsi_adnl_sn_3,adnl_sn_4,error_code_v,error_message_v   FROM  INTERFACE.STOCK_ENTRY_UPLOAD WHERE file_id_n = ? and status_n = ?;");
					pStmt.setLong(1, interfaceFileSummary.getFileId());
					pStmt.setLong(2, IntegrationConstants.ERROR_STATUS);
					rs = pStmt.executeQuery();
					while (rs.next()) { 
						fos.write((
								( rs.getString(1) == null ? "" : rs.getString(1))
								+ fileDelimiter
								+ (rs.getString(2)  == null ? "" : rs.getString(2))
								+ fileDelimiter
								+ (rs.getString(3)  == null ? "" : rs.getString(3))
								+ fileDelimiter
								+ (rs.getString(4)  == null ? "" : rs.getString(4))
								+ fileDelimiter
								+ (rs.getString(5)  == null ? "" : rs.getString(5))
								+ fileDelimiter
								+ (rs.getString(6)  == null ? "" : rs.getString(6))
								+ fileDelimiter
								+ (rs.getString(7)  == null ? "" : rs.getString(7))
								+ fileDelimiter
								+ (rs.getString(8)  == null ? "" : rs.getString(8))
								+ fileDelimiter
								+ (rs.getString(9)  == null ? "" : rs.getString(9))
								+ fileDelimiter 
								+ (rs.getString(10) == null ? "" : rs.getString(10))
								+ fileDelimiter
								+ (rs.getString(11) == null ? "" : rs.getString(11))
								+ fileDelimiter
								+ (rs.getString(12) == null ? "" : rs.getString(12))
								+ fileDelimiter 
								+ (rs.getString(13)  == null ? "" : rs.getString(13) )
								+ fileDelimiter
								+ (rs.getString(14) == null ? "" :rs.getString(14) )
								+ fileDelimiter 
								+ (rs.getString(15) == null ? "" : rs.getString(15) )                               
								+ fileDelimiter + System.getProperty("line.separator"))
								.getBytes());
					}
				}
					// Closing flushes the rejection file; it must be complete before its path and
					// name are handed to the control-file step.
					fos.close();
					fileSummaryDetails = null;

				// Reuses an existing detail of the rejected file type for this summary, so reruns
				// do not add a second rejected-file record.
				for (InterfaceFileSummaryDetails detail : interfaceFileSummary
						.getFileSummaryDetails()) {
					if (detail.getFileType().equalsIgnoreCase(
							IntegrationConstants.REJECTED_FILE_TYPE_CHAR)) {
						fileSummaryDetails = detail;
						break;
					}
				}
				if (fileSummaryDetails == null) {
					// Only when none exists is a new detail persisted, pointing at the rejection
					// file just written.
					fileSummaryDetails = createFileSummaryDetails(
							rejectedFileName, interfaceFileSummary);
				}
				// The control file takes the base name without extension, e.g. stock.txt becomes
				// stock, and the summary name after its first dot, e.g. a.b.csv gives b.csv; a
				// rejection file name without a dot makes lastIndexOf return -1 and the substring
				// throw into the per-file catch.
				if (fileSummaryDetails.getFileDetailsId() != null) {
					integrationManagement.createControlFile(
							rejectedFileName.getPath(),
							interfaceFileSummary.getErrorCount(),
							rejectedFileName.getName().substring(
									0,
									rejectedFileName.getName().lastIndexOf(
											".")),
							interfaceFileSummary
									.getFileName()
									.substring(interfaceFileSummary.getFileName().indexOf('.')+1),
							fileSummaryDetails.getFileDetailsId(),
							controlFileFormat,
							String.valueOf(parserObj.get("RejectedCtlDir")));

				}
				// Reloaded by id so that the stored control file name can be used to find the
				// control file for backup.
				fileSummaryDetails = integrationManagement.getInterfaceFileSummaryDetailsById(fileSummaryDetails.getFileDetailsId());
				TLogger.debug("fileSummaryDetailsList : "+fileSummaryDetails.getControlFileName());
				// Backup runs only when a backup directory is configured and errors exist, which
				// always holds for a rejected file.
				if (parserObj.get("RejectedBkpDir") != null
						&& interfaceFileSummary.getErrorCount() > 0) {
					// Built from RejectedDir and the file name joined directly, so it names the
					// written file only if the configured RejectedDir text already ends with a
					// separator.
					srcFile = new File(parserObj.get("RejectedDir")
							+ rejectedFileName.getName());
					backupDirectory = (String) parserObj
							.get("RejectedBkpDir");
					backupFileName = srcFile.getName();
					destFile = new File(backupDirectory + File.separator
							+ backupFileName);
					// The source is deleted only if the backup copy succeeded, and the plain
					// backup is deleted only if the gzip copy, named with the extra
					// ZIP_FILE_FORMAT extension, was made.
					if (Utility.backupFile(srcFile, destFile))
						srcFile.delete();
					if (Utility.compressGzipFile(destFile.getAbsolutePath(),
							destFile.getAbsolutePath() + "."
									+ IntegrationConstants.ZIP_FILE_FORMAT))
						destFile.delete();
				}

				// Same copy, delete and compress sequence for the control file, whose name comes
				// from the reloaded detail.
				if (parserObj.get("RejectedCtlBkpDir") != null
						&& interfaceFileSummary.getErrorCount() > 0) {
					srcFile = new File(parserObj.get("RejectedCtlDir")
							+ fileSummaryDetails.getControlFileName());
					backupDirectory =  (String) parserObj.get("RejectedCtlBkpDir");
					backupFileName = srcFile.getName();
					destFile = new File(backupDirectory + File.separator
							+ backupFileName);
					if (Utility.backupFile(srcFile, destFile))
						srcFile.delete();
					if (Utility.compressGzipFile(destFile.getAbsolutePath(),
							destFile.getAbsolutePath() + "."
									+ IntegrationConstants.ZIP_FILE_FORMAT))
						destFile.delete();
				}

			}
			// Persists the status and message set above; this also runs for completed files, which
			// skipped the file-writing block.
			interfaceFileSummary = integrationManagement.updateInterfaceFileSummary(interfaceFileSummary);
			// Reuses the parser made for this file; the received server details supply the
			// clientId for the notification.
			receiveServerjsonObject = (JSONObject) parser
					.parse(interfaceFileSummary.getReceivedServerDetails());
			inputMap = new LinkedHashMap<String, Object>();
			inputMap.put("interfaceName", interfaces.getName());
			inputMap.put("fileNames", interfaceFileSummary.getFileName());
			inputMap.put("reason", interfaceFileSummary.getMessage());
			inputMap.put("clientId",
					receiveServerjsonObject.get("clientId"));
			// Long.equals compares values, and the three cases match the status classification, so
			// the scenario key is that case's constant followed by an underscore and the uploader.
			if (interfaceFileSummary.getTotalCount().equals(
					interfaceFileSummary.getSuccessCount())) {
                            integrationUtilManagementLocal.prepareNotificationJsonData(
                                    interfaceId,
                                    IntegrationConstants.FILE_PROCESS_SUCCESS_SCENARIO
                                                    + "_"
                                                    + interfaceFileSummary
                                                                    .getUploadedBy(),
                                    inputMap);
			} else if (interfaceFileSummary.getTotalCount().equals(
					interfaceFileSummary.getErrorCount())) {
				inputMap.put("errorCode",
						IntegrationConstants.FULL_FILE_REJECTION_ERROR);
                                integrationUtilManagementLocal.prepareNotificationJsonData(
                                                interfaceId,
                                                IntegrationConstants.FILE_REJECTION_FULL_SCENARIO
                                                                + "_"
                                                                + interfaceFileSummary
                                                                                .getUploadedBy(),
                                                inputMap);
			} else if (interfaceFileSummary.getSuccessCount() > 0
					&& interfaceFileSummary.getErrorCount() > 0) {
				inputMap.put("errorCode",
						IntegrationConstants.PARTIAL_FILE_REJECTION_ERROR);
                                integrationUtilManagementLocal.prepareNotificationJsonData(
                                                interfaceId,
                                                IntegrationConstants.FILE_REJECTION_PARTIAL_SCENARIO
                                                                + "_"
                                                                + interfaceFileSummary
                                                                                .getUploadedBy(),
                                                inputMap);
			}
			
			// For serial expiry and product creation every staging row of the file is deleted,
			// error rows included, once the rejection file has been written.
			if (IntegrationConstants.SERIAL_EXPIRY_INTERFACE_ID
					.longValue() == interfaceId.longValue()) {
				pStmt = con.prepareStatement("delete from interface.serial_expiry where file_id = ?");
				pStmt.setLong(1, interfaceFileSummary.getFileId());
				int deletedRecords = pStmt.executeUpdate();
				TLogger.debug(deletedRecords + " Rows Deleted..");
			}else if (IntegrationConstants.PRODUCT_CREATION_INTERFACE_ID
                                .longValue() == interfaceId.longValue()) {
					pStmt = con.prepareStatement("delete from interface.product_details where file_id_n = ?");
    				pStmt.setLong(1, interfaceFileSummary.getFileId());
    				int deletedRecords = pStmt.executeUpdate();
    				TLogger.debug(deletedRecords + " Rows Deleted..");
			}else if (IntegrationConstants.STOCK_ENTRY_UPLOAD_INTERFACE_ID.longValue() == interfaceId.longValue()) {
				// Stock entry deletes only completed rows, so its error rows stay in the table.
				pStmt = con.prepareStatement("DELETE FROM  INTERFACE.STOCK_ENTRY_UPLOAD WHERE file_id_n = ? and  status_n = ? ");
				pStmt.setLong(1, interfaceFileSummary.getFileId());
				pStmt.setLong(2, IntegrationConstants.COMPLETED_STATUS);
				int deletedRecords = pStmt.executeUpdate();
				TLogger.debug(deletedRecords + " Rows Deleted..");
			}
		  }catch(Exception e){
			  // Logs and swallows the failure, so the file's saved state is whatever was reached
			  // before it; the completed-row delete below still runs for this file.
			  TLogger.error("Exception on FOSS Rejection File Prepration - File Summary loop : ",e);
		  }
			
				// Runs after the per-file try, even when that try failed, but not for files
				// skipped by continue; only completed rows go, leaving error rows in place. An SQL
				// failure here is outside the per-file catch, so it ends the run through the outer
				// handlers.
				if (IntegrationConstants.SP_STOCK_DUMP_INTERFACE_ID
						.longValue() == interfaceId.longValue()) {
						pStmt = con.prepareStatement("delete from interface.sp_stock_dump where file_id = ? and status = ?");
						pStmt.setString(1, interfaceFileSummary.getFileId()
								.toString());
						pStmt.setString(2, IntegrationConstants.COMPLETED_STATUS
								.toString());
						int deletedRecords = pStmt.executeUpdate();
						TLogger.debug(deletedRecords + " Rows Deleted..");
					} else if (IntegrationConstants.SP_ALLOC_DUMP_INTERFACE_ID
							.longValue() == interfaceId.longValue()) {
						pStmt = con.prepareStatement("delete from interface.sp_alloc_dump where file_id = ? and status = ?");
						pStmt.setString(1, interfaceFileSummary.getFileId()
								.toString());
						pStmt.setString(2, IntegrationConstants.COMPLETED_STATUS
								.toString());
						int deletedRecords = pStmt.executeUpdate();
						TLogger.debug(deletedRecords + " Rows Deleted..");
					} else if (IntegrationConstants.VO_STOCK_DUMP_INTERFACE_ID
							.longValue() == interfaceId.longValue()) {
						pStmt = con.prepareStatement("delete from interface.stock_dump_voucher where file_id_n = ? and status = ?");
						pStmt.setLong(1, interfaceFileSummary.getFileId());
						pStmt.setLong(2, IntegrationConstants.COMPLETED_STATUS);
						int deletedRecords = pStmt.executeUpdate();
						TLogger.debug(deletedRecords + " Rows Deleted..");

					} else if (IntegrationConstants.VO_ALLOC_DUMP_INTERFACE_ID
							.longValue() == interfaceId.longValue()) {
						pStmt = con.prepareStatement("delete from interface.alloc_dump_voucher where file_id_n = ? and status = ?");
						pStmt.setLong(1, interfaceFileSummary.getFileId());
						pStmt.setLong(2, IntegrationConstants.COMPLETED_STATUS);
						int deletedRecords = pStmt.executeUpdate();
						TLogger.debug(deletedRecords + " Rows Deleted..");
					}

			}
		}catch (NullPointerException nullPointerException) {
			// Catches a NullPointerException raised outside the per-file block, such as while
			// reading the interface attributes, and rethrows it wrapped in the module's exception
			// type.
			TLogger.error("Error in initialising entity manager",
					nullPointerException);
			throw new IntegrationManagement.PrepareRejectionFileException(
					"Error in initialising entity manager",
					nullPointerException);
		} catch (PersistenceException persistenceException) {
			TLogger.error(
					"Persistence Exception " + persistenceException.getMessage(),
					persistenceException);
			throw new IntegrationManagement.PrepareRejectionFileException(
					"Persistence Exception "
							+ persistenceException.getMessage(),
					persistenceException);
		} catch (ApplicationException applicationException) {
			TLogger.error(applicationException.getMessage(),
					applicationException);
			// Application exceptions, including the missing-interface ones thrown above, pass
			// through unchanged after logging.
			throw applicationException;
		} catch (Exception exception) {
			TLogger.error("Unhandled Exception :: " + exception.getMessage(),
					exception);
			throw new IntegrationManagement.PrepareRejectionFileException(
					"Unhandled Exception :: " + exception.getMessage(),
					exception);
		} finally {
			// Closes only the last result set and statement still referenced, then the connection;
			// close failures are ignored so they cannot hide the original exception.
			try{
				if (rs != null)
					rs.close();
				if (pStmt != null)
					pStmt.close();

				if (con != null)
					con.close();
			}catch(Exception e){
				
			}
			// Clears the locals; the method returns nothing, so this has no effect on callers.
			interfaces = null;
			fileSummaryDetails = null;
			interfaceFileSummaryList = null;
			
			statusIds = null;
			rejectedFileName = null;
			srcFile = null;
			destFile = null;
			fos = null;
			parser = null;
			parserObj = null;
			con = null;
			pStmt = null;
			rs = null;
			fileName = null;
			controlFileFormat = null;
			headers = null;
			remoteFileName = null;
			fileDelimiter = null;
			secondFileHeaders = null;
			additionalFields = null;
			// Logged whether the run succeeded or threw.
			if (TLogger.debugIsEnabled()) {
				TLogger.debug("Exit prepareRejectionFile.. ::" + new Date()
						+ " --- and took "
						+ ((System.currentTimeMillis()) - (startTime))
						+ " milliseconds");
			}
		}

	}

	/**
	 * Builds a rejected-type detail record for the given rejection file and summary, persists it
	 * through integrationManagement and returns the persisted instance, whose id the caller needs
	 * for the control file. Failures are logged and rethrown, wrapped unless already an
	 * ApplicationException.
	 */
	private InterfaceFileSummaryDetails createFileSummaryDetails(
			File firstFileName, InterfaceFileSummary interfaceFileSummary)
			throws ApplicationException {
		Long startTime = System.currentTimeMillis();
		if (TLogger.debugIsEnabled()) {
			TLogger.debug("Entry createFileSummaryDetails.. " + new Date());
		}
		InterfaceFileSummaryDetails fileSummaryDetails = null;
		try {
			fileSummaryDetails = new InterfaceFileSummaryDetails();
			// Starts with an empty control-file name.
			fileSummaryDetails.setControlFileName("");
			fileSummaryDetails.setFileName(firstFileName.getPath());
			fileSummaryDetails
					.setFileType(IntegrationConstants.REJECTED_FILE_TYPE_CHAR);
			fileSummaryDetails.setInterfaceFileSummary(interfaceFileSummary);
			// Total count starts at zero for the new record.
			fileSummaryDetails.setTotalCount(0L);

			// The instance returned by the create call replaces the local one, so the caller gets
			// whatever that call returns, including any generated id.
			fileSummaryDetails = integrationManagement
					.createInterfaceFileSummaryDetails(fileSummaryDetails);
			return fileSummaryDetails;

		} catch (NullPointerException nullPointerException) {
			TLogger.error("Error in initialising entity manager",
					nullPointerException);
			throw new IntegrationManagement.PrepareRejectionFileException(
					"Error in initialising entity manager",
					nullPointerException);
		} catch (PersistenceException persistenceException) {
			TLogger.error(
					"Persistence Exception " + persistenceException.getMessage(),
					persistenceException);
			throw new IntegrationManagement.PrepareRejectionFileException(
					"Persistence Exception "
							+ persistenceException.getMessage(),
					persistenceException);
		} catch (ApplicationException applicationException) {
			TLogger.error(applicationException.getMessage(),
					applicationException);
			throw applicationException;
		} catch (Exception exception) {
			TLogger.error("Unhandled Exception :: " + exception.getMessage(),
					exception);
			throw new IntegrationManagement.PrepareRejectionFileException(
					"Unhandled Exception :: " + exception.getMessage(),
					exception);
		} finally {
			// The return value is evaluated before finally runs, so clearing the local here does
			// not change what the caller receives.
			fileSummaryDetails = null;
			if (TLogger.debugIsEnabled()) {
				TLogger.debug("Exit createFileSummaryDetails.. " + new Date()
						+ " --- and took "
						+ ((System.currentTimeMillis()) - (startTime))
						+ " milliseconds");
			}
		}
	}
}

/*
 * Loads a delimited stock dump file into the interface.sp_stock_dump table, marks invalid and
 * duplicate rows, then sends one order request per so_id through a DataPublisher found by JNDI
 * lookup. processRequest first moves the received data and control files to their backup folders
 * and makes a sorted copy of the data file. It then checks each line against the interface's field
 * configuration and batch-inserts every non-blank, non-header line with either PROCESSED or ERROR
 * status. Later passes set whole so_ids to error, build a request string from each remaining
 * so_id's rows, record an InterfaceSummary, call the remote service and write the outcome back to
 * the rows. Last, it totals the rows by status into the InterfaceFileSummary and deletes the rows
 * left in pending-for-response status.
 */
package com.evvatia.integration.services.merger;

import com.evvatia.common.configuration.PropertiesLoader;
import com.evvatia.entities.integration.InterfaceFileSummary;
import com.evvatia.entities.integration.InterfaceFileSummaryDetails;
import com.evvatia.entities.integration.InterfaceSummary;
import com.evvatia.entities.integration.Interfaces;
import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.evvatia.integration.services.interfaces.IntegrationManagement;
import com.evvatia.integration.services.interfaces.IntegrationManagementLocal;
import com.evvatia.integration.services.interfaces.ResponseBean;
import com.evvatia.integration.services.interfaces.converter.LookupMappingLocal;
import com.evvatia.integration.services.interfaces.merger.CSVMerger;
import com.evvatia.integration.services.interfaces.publisher.DataPublisher;
import com.evvatia.integration.services.interfaces.util.IntegrationUtilManagementLocal;
import com.evvatia.integration.services.util.FossUtility;
import com.evvatia.integration.services.util.MongoUtil;
import com.evvatia.integration.services.util.Utility;
import com.mongodb.DBObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceException;

import net.treetechnologies.common.exception.ApplicationException;
import net.treetechnologies.common.logger.TLogger;
import net.treetechnologies.entities.masters.Status;

import org.apache.commons.io.FileUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Stateless EJB exposed locally as CSVMerger, with container-managed REQUIRED transactions. The
 * row work goes through a JDBC connection of its own, opened with DriverManager, not through the
 * persistence unit, so those statements are outside the EntityManager.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
@TransactionManagement(TransactionManagementType.CONTAINER)
@Local(CSVMerger.class)
public class SPStockDumpMerger implements CSVMerger {

    /**
     * In the shown code this is used only to load Status entities by id for the summary objects.
     */
    @PersistenceContext(unitName = "com.evvatia.dev")
    EntityManager entityManager;  
	
    /**
     * Gives interface lookups, interface attribute values, and create, read and update access to
     * InterfaceSummary and InterfaceFileSummary records.
     */
    @EJB
    IntegrationManagementLocal integrationManagementLocal;
    
    @EJB
    IntegrationUtilManagementLocal integrationUtilManagementLocal;

    @EJB
    LookupMappingLocal lookupMapping;

    /**
     * Created directly with the bean rather than injected; it stores the serial info for an so_id
     * just before that so_id is sent.
     */
    private MongoUtil mongoUtil = new MongoUtil();
    
    /**
     * Builds the order request payload for each so_id from the joined header and product text. It
     * also receives the connection, failedSoIdSet and serialInfoList.
     */
    private FossUtility fossUtility = new FossUtility();
    
    public static final String C_ORG_LINKS = "org_links";

    /**
     * Returns count question marks joined by commas, for sizing an SQL IN list. For example, 3
     * gives "?,?,?" and 0 gives an empty string. Every caller passes the size of a set it has just
     * checked or made non-empty, so the IN list is never empty.
     */
    private static String buildPlaceholders(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // A comma goes before every mark except the first, so there is no leading or trailing
            // comma.
            if (i > 0) {
                builder.append(',');
            }
            builder.append('?');
        }
        return builder.toString();
    }

    /**
     * Runs the whole load-validate-publish cycle for one received file of one interface. Both ids
     * must be non-null. Failures while loading the file stop the run. A failure while sending one
     * so_id marks only that so_id's rows as errors, and the loop goes on to the next so_id.
     */
    public void processRequest(Long interfaceId, Long fileId) throws ApplicationException {
    	
    	// Start time in milliseconds, used by the elapsed-time log in the finally block.
    	Long startTime 					= System.currentTimeMillis();
    	
    	TLogger.debug("Starter Packs - Stock Dump Allocation Started >> Interface ID ::" + interfaceId + " , File ID :: " + fileId);
        
    	// All locals are declared before the try so the finally block can reach them to close the
    	// JDBC objects and clear the references.
    	Interfaces interfaces 								= null;
        Interfaces publisherInterfaces						= null;
        
        InterfaceSummary interfaceSummary 					= null;
        InterfaceSummary summary							= null;
        InterfaceFileSummary interfaceFileSummary 			= null;
        
        DataPublisher dataPublisher 						= null;
        ResponseBean responseBean 							= null;
        
        List<InterfaceFileSummaryDetails> interfaceFileSummaryDetails = null;
        
        JSONObject localServerJsonObject 					= null;
        JSONObject validatedJsonObject						= null;
        JSONParser jsonParser								= null;

        File fileCopy 										= null;
	    File srcFile              							= null;
	    File destFile             							= null;
        BufferedReader reader 								= null;
        Process process										= null;
        Context context 									= null;

        Connection connection            					= null;
        PreparedStatement statement        					= null;
        PreparedStatement statement1 						= null;
        PreparedStatement statement2						= null;
        ResultSet resultSet                					= null;
        ResultSet resultSet1								= null;
        ResultSet resultSet3                				= null;
        ResultSet filterResultSet  							= null;
     
        ObjectMapper objectMapper							= null;
        
        List<String> validationConfList 					= null;
        List<String> dataList 								= null;
        List<Long> transactionIdList 						= null;
        
        Map<String,Object> responseMap 						= null;
        Map<String,Object> payLoadMap 						= null;
        
        StringBuffer orgBuffer								= null;
        StringBuffer prodBuffer								= null;
        
        String publisherInterface 							= null;
        String csvDelimiter 								= null;
        String fieldValidationConf 							= null;
        String validationConfDelimiter 						= null;
        String fileName 									= null;
        String line 										= null;
        String key											= null;
        String validateKey									= null;
        String resultString 								= null;
        String tempStr										= null;
        String convertedRequestData 						= null;
        String previousProd									= null;
        String soId											= null;
        String remoteWsUrl 									= null;
        String sourceUser									= null;
        String destUser										= null;
        String exceptionMessage								= null;
        String errorCode      								= null;
        String serviceResponse								= null;
        String serviceErrCode 								= null;
        String orderMasterId 								= null;
        
        Long maxSerialCount 								= null;
        
        // Set for each so_id when a summary for it already exists in a pending, intermediate or
        // completed status.
        Boolean duplicateTransactionFlag 					= null;
            
        Set<String> soIdSet             					= null;
        Set<String> failedSoIdSet 							= null;
        
        List<DBObject> serialInfoList						= null;
        
        String orderType									= null;
        
        // Set for each so_id when its send step throws. It is read and reset once per pass of the
        // so_id loop.
        boolean exceptionFlag 								= false;
        String exceptionMessage1 							= null;
        
        Set<String> validSet            					= null;
        Set<String> inValidSet             					= null;
        Set<String> serialKeySet             				= null;
        
        // Summed from the per-status counts at the end. Success is pending-for-response plus
        // completed rows; error is ERROR rows.
        Long successCount 									= 0L;
        Long errorCount    									= 0L;
        
        String headers										= null;
        Boolean  additionalFieldsFile 						= false;
        
        try {
        	// Both ids are required before any lookup is made.
        	if (interfaceId == null) {
        		TLogger.error("Interface ID should not be empty..");
        		throw new IntegrationManagement.processReceivedFilesException("Interface ID should not be empty..", null);
        	}
        	
        	if (fileId == null) {
        		TLogger.error("File ID should not be empty..");
        		throw new IntegrationManagement.processReceivedFilesException("File ID should not be empty..", null);
        	}
        	
        	// The interface gives the module whose interfaces are searched for a sender when no
        	// publisher attribute is set.
        	interfaces = integrationManagementLocal.getInterfaceById(interfaceId);
        	
        	if (interfaces == null) {
        		TLogger.error("Interface object does not exist for the given interfaceId :: " + interfaceId,null);
        		throw new IntegrationManagement.processReceivedFilesException("Interface object does not exist for the given interfaceId :: " + interfaceId, null);
        	}else{
        	        // Only the first detail entry is used for the data and control file names. A
        	        // summary with no details makes get(0) throw, and the generic handler reports
        	        // that.
        	        interfaceFileSummary = integrationManagementLocal.getInterfaceFileSummary(fileId);
                  	interfaceFileSummaryDetails  = new ArrayList<InterfaceFileSummaryDetails>();
                  	interfaceFileSummaryDetails.addAll(interfaceFileSummary.getFileSummaryDetails());
                 	jsonParser = new JSONParser();
                    // The local server details are stored as JSON text. The code reads its Dir,
                    // BkpDir, CtlDir and CtlBkpDir keys.
                    localServerJsonObject = (JSONObject) jsonParser.parse(interfaceFileSummary.getLocalServerDetails());
                    
                    // Dir is joined to the file name with no separator, so the stored Dir value
                    // must already end with one.
                    fileName = localServerJsonObject.get("Dir") + interfaceFileSummaryDetails.get(0).getFileName();

                    // The received file is deleted only after Utility.backupFile reports success,
                    // so a failed backup leaves the source in place.
                    if (localServerJsonObject.get("BkpDir") != null) {
                        srcFile               = new File(fileName);
                        destFile              = new File((String) localServerJsonObject.get("BkpDir")
                                + File.separator + srcFile.getName());

                        if (Utility.backupFile(srcFile, destFile))
                            srcFile.delete();
                    }

                    // The control file is moved the same way. Its path is built from CtlDir, but
                    // the move is guarded by CtlBkpDir.
                    if (localServerJsonObject.get("CtlBkpDir") != null) {
                        srcFile               = new File(localServerJsonObject.get("CtlDir")
                   				+ interfaceFileSummaryDetails.get(0).getControlFileName());
                        destFile              = new File((String) localServerJsonObject.get("CtlBkpDir")
                				+ File.separator + srcFile.getName());

                        if (Utility.backupFile(srcFile, destFile))
                            srcFile.delete();
                    }
                    
              // Work is done on a ".cp" copy of the backed-up file, so sorting never changes the
              // backup itself.
              fileName = localServerJsonObject.get("BkpDir") + interfaceFileSummaryDetails.get(0).getFileName();
              fileCopy 	= new File(fileName + ".cp");
		      FileUtils.copyFile(new File(fileName), fileCopy);
		      
		      TLogger.debug("Sort file script is initiated for file :: " + fileCopy.getPath());
		        
		      // The sort script gets the copy as both input and output, so the copy is sorted in
		      // place. The duplicate check below compares each line only with the last accepted
		      // key, so it finds repeats only when they are on adjacent lines, as sorted input
		      // places them.
		      process = Runtime.getRuntime().exec(IntegrationConstants.SORT_STOCK_DUMP_SCRIPT + " " + fileCopy.getPath() + " " + fileCopy.getPath());
		        
		      // waitFor blocks until the script ends, so reading never starts on a half-written
		      // file. Its exit value is only logged.
		      TLogger.debug("Process : waitFor() :: " + process.waitFor());
				
              // The reader is opened on the sorted copy, not on the backup.
              reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(fileCopy.getPath().toString()))));
        	}
        	
		    // Long.valueOf fails with NumberFormatException when the attribute is missing or not
		    // numeric, and the generic handler wraps that.
		    maxSerialCount				= Long.valueOf(integrationManagementLocal.getInterfaceAttributeValue(interfaceId, IntegrationConstants.MAX_SERIAL_COUNT_ATTR));
		    publisherInterface 			= integrationManagementLocal.getInterfaceAttributeValue(interfaceId, IntegrationConstants.PUBLISHER_INTERFACE_ATTR);
		    csvDelimiter 				= integrationManagementLocal.getInterfaceAttributeValue(interfaceId, IntegrationConstants.CSV_DELIMETER_ATTR);
			
		    // This flag picks which pair of validation-configuration and header attributes applies
		    // to the file.
		    additionalFieldsFile 		= Boolean.valueOf(integrationManagementLocal.getInterfaceAttributeValue(interfaceId,
                    IntegrationConstants.ADDITIONAL_FIELDS_FILE));
		    validationConfDelimiter 	= integrationManagementLocal.getInterfaceAttributeValue(interfaceId, IntegrationConstants.VALIDATION_CONF_DELIMITER_ATTR);
		    
		    if(additionalFieldsFile){
		    	fieldValidationConf 		= integrationManagementLocal.getInterfaceAttributeValue(interfaceId, IntegrationConstants.SECOND_FILE_VALIDATION_CONF_ATTR);
		    	headers						= integrationManagementLocal.getInterfaceAttributeValue(interfaceId, IntegrationConstants.SECOND_FILE_HEADER_VALIDATION_ATTR);
		    	
			}else{
				fieldValidationConf 		= integrationManagementLocal.getInterfaceAttributeValue(interfaceId, IntegrationConstants.FIELD_VALIDATION_CONF_ATTR);
				headers						= integrationManagementLocal.getInterfaceAttributeValue(interfaceId, IntegrationConstants.FILE_HEADER_ATTR);
			}
			
			// String.split treats validationConfDelimiter as a regular expression, so a delimiter
			// such as "|" or "." must be stored escaped.
			validationConfList 			= Arrays.asList(fieldValidationConf.split(validationConfDelimiter));
			
			// The JNDI context is used later to look up the DataPublisher by the name stored on
			// the publisher interface.
			context 					= new InitialContext();
			
			// Loads the driver class named in the constants before DriverManager opens the
			// connection. The connection is closed only in the finally block.
			Class.forName(IntegrationConstants.INTERFACE_JDBC_DRIVER);	
			
			connection                           			= DriverManager.getConnection(IntegrationConstants.INTERFACE_JDBC_URL,IntegrationConstants.INTERFACE_JDBC_USER,IntegrationConstants.INTERFACE_JDBC_PASS);
			// One insert with 17 parameters, reused for every line and sent in batches. The
			// parameter order follows the column list: twelve file fields with so_id derived in
			// fifth place, then file_id, status, error_code and error_message.
			statement 										= connection.prepareStatement("INSERT INTO interface.sp_stock_dump(iccid, msisdn, imsi, do_id, so_id, destination_dealer_id, branch_code, brand, product_expired_date, stock_transfer_date, program_code, program_name, source_dealer_id, file_id, status, error_code, error_message) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			
			// failedSoIdSet holds so_ids whose request building or remote call failed. soIdSet
			// holds so_ids that have at least one invalid or duplicate line.
			failedSoIdSet									= new HashSet<String>();
			soIdSet											= new HashSet<String>();
			
		    // recordCount counts the lines added to the batch and drives the flush every 1000
		    // lines.
		    int recordCount 								= 0;  
	        int dataLen 									= 0;
        	
		    while (( line = reader.readLine() ) != null ) {
	        	
	        	// Blank lines are skipped, and so is any line that equals the configured header
	        	// (ignoring case and outer spaces), wherever it appears. The headers attribute
	        	// must be set, or trim throws.
	        	if (!line.trim().isEmpty() && !line.trim().equalsIgnoreCase(headers.trim())) {
	        		
	        		try {
	        			// Appending space when line ends with delimiter.
	                    if (line.endsWith(IntegrationConstants.FIELD_DELIMITER)) 
	                            line = line + " ";
	                    
		        		// String.split uses csvDelimiter as a regular expression and drops
		        		// trailing empty fields. That is why a line ending in FIELD_DELIMITER gets
		        		// a space added above: the space keeps the last column present in
		        		// dataList.
		        		dataList 										= Arrays.asList(line.split(csvDelimiter));
		        		
		        		// basicValidation returns a JSON object whose STATUS says whether the line
		        		// passed. On failure, its errorCode and errorMessage entries are written
		        		// to the row below.
		        		validatedJsonObject 							= Utility.basicValidation(validationConfList , dataList , line);
		        		
		        		if("SUCCESS".equalsIgnoreCase((String)validatedJsonObject.get("STATUS"))){
			        		// Valid lines are expected to have at least twelve fields. Fields 0 to
			        		// 3 fill iccid to do_id, and fields 4 to 11 fill destination_dealer_id
			        		// to source_dealer_id.
			        		statement.setString(1, dataList.get(0));
				        	statement.setString(2, dataList.get(1));
				        	statement.setString(3, dataList.get(2));
				        	statement.setString(4, dataList.get(3));
				        	
				        	tempStr = dataList.get(3);
                            
				        	// so_id is the part of do_id after the last slash. For example,
				        	// "A/B/77" gives "77". With no slash, lastIndexOf returns -1 and the
				        	// whole value is kept.
				        	statement.setString(5, tempStr.substring(tempStr.lastIndexOf("/")+1));
				        	statement.setString(6, dataList.get(4));
				        	statement.setString(7, dataList.get(5));
				        	statement.setString(8, dataList.get(6));
				        	statement.setString(9, dataList.get(7));
				        	statement.setString(10, dataList.get(8));
				        	statement.setString(11, dataList.get(9));
				        	statement.setString(12, dataList.get(10));
				        	statement.setString(13, dataList.get(11));
				        	statement.setString(14, fileId.toString());
				        	
				        	// The duplicate key joins iccid, destination dealer id, program code
				        	// and source dealer id with "~", for example "I1~D1~P1~S1". This
				        	// matches the field order named in the error message.
				        	key 	= dataList.get(0) + "~" + dataList.get(4) + "~"  + dataList.get(9) + "~" + dataList.get(11);
				        	
				        	// A line counts as a duplicate only when its source dealer is not
				        	// DWH_USER_CODE and its key equals the last accepted key, ignoring
				        	// case. The duplicate is still inserted, as an ERROR row, and its
				        	// so_id is queued so the whole so_id fails later.
				        	if(!dataList.get(11).equalsIgnoreCase(IntegrationConstants.DWH_USER_CODE) && validateKey != null && validateKey.equalsIgnoreCase(key)){
		        				statement.setString(15, IntegrationConstants.ERROR_STATUS.toString());
		        				statement.setString(16, IntegrationConstants.DUPLICATE_RECORD_ERR_CODE.toString());
		        				statement.setString(17, IntegrationConstants.DUPLICATE_RECORD_ERR_MSG + "ICCID~DESTINATION DEALER_ID~PROGRAM_CODE~SOURCE DEALER ID = " + key);
		        				
		        				// Addding so_id to a set to update status and error fields in stock dump table.
		        				soIdSet.add(tempStr.substring(tempStr.lastIndexOf("/")+1));
		        			}else{
		        				// Only accepted lines update the comparison key. A duplicate
		        				// already equals it, so a run of three equal lines marks the
		        				// second and the third.
		        				validateKey = key;
		        				
		        				statement.setString(15, IntegrationConstants.PROCESSED_STATUS.toString());
			        			statement.setString(16, null);
			        			statement.setString(17, null);
		        			}
				        	
				        	statement.addBatch();
				        	
			        	}else{
			        		 // Invalid lines are still inserted so the error can be reported.
			        		 // Missing trailing fields become empty strings; a line with 3 fields,
			        		 // for example, leaves columns 4 to 13 empty.
			        		 dataLen 								= dataList.size();
			        		  
			        		 statement.setString(1, dataLen > 0 ? dataList.get(0) : "");
			            	 statement.setString(2, dataLen > 1 ? dataList.get(1) : "");
			            	
			            	 statement.setString(3, dataLen > 2 ?dataList.get(2) : "");
			            	
			            	 statement.setString(4, dataLen > 3 ?dataList.get(3) : "");
			            	 
			            	 // so_id can be derived only when do_id is present. A blank so_id is
			            	 // not added to soIdSet, so it cannot match other rows in the later
			            	 // update.
			            	 if(dataLen > 3){
			            		tempStr = dataList.get(3);
			            	
			            		statement.setString(5, tempStr.substring(tempStr.lastIndexOf("/")+1));
			            		
			            		if(!tempStr.substring(tempStr.lastIndexOf("/")+1).trim().isEmpty()){
			            			// Adding so_id to a set to update status and error fields in stock dump table.
                                    soIdSet.add(tempStr.substring(tempStr.lastIndexOf("/")+1));
			            		}
			            	 
			            	 }else{
			            	
			            		statement.setString(5, "");
			            	 }
							statement.setString(6, dataLen > 4 ? dataList.get(4) : "");
			            	statement.setString(7, dataLen > 5 ? dataList.get(5) : "");
			            	statement.setString(8, dataLen > 6 ? dataList.get(6) : "");
			            	statement.setString(9, dataLen > 7 ? dataList.get(7) : "");
			            	statement.setString(10, dataLen > 8 ? dataList.get(8) : "");
			            	statement.setString(11, dataLen > 9 ? dataList.get(9) : "");
			            	statement.setString(12, dataLen > 10 ? dataList.get(10) : "");
			            	statement.setString(13, dataLen > 11 ? dataList.get(11) : "");
			            	statement.setString(14, fileId.toString());
			            	statement.setString(15, IntegrationConstants.ERROR_STATUS.toString());
			            	// The errorCode entry must be present in a failed validation result,
			            	// or toString throws and the run stops.
			            	statement.setString(16, validatedJsonObject.get("errorCode").toString());
			            	statement.setString(17, (String)validatedJsonObject.get("errorMessage"));
			            	statement.addBatch();
			        	}
			        	
			        	// Both valid and invalid lines count toward the batch size. Every 1000th
			        	// line sends the pending batch, which keeps the batch from growing with
			        	// the file.
			        	recordCount++;

	                    if (recordCount % 1000 == 0){
	                    	statement.executeBatch();
	                    }
	        		}catch(Exception e){
	        			TLogger.error("Unhandled Exception : " + e.getMessage());
	        			throw e;
	        		}
	           	}
	    	}
		    
		    // The reader is closed only on this normal path.
		    reader.close();
		    TLogger.debug("Remaining Record Count : " + recordCount);
		    
		    // Sends the last partial batch. For example, 2500 lines are flushed at 1000 and 2000,
		    // and the last 500 go here. An exact multiple such as 2000 has nothing left over.
		    if(recordCount % 1000 > 0){ 	
		    	statement.executeBatch();
            }
		    
		    statement.close();
			
		    TLogger.debug("File data inserted into the DB Successfully..");
		    
		    // Updating data as error to the solist which does not have to be allocated i.e. total sol which has any record invalid.
		    if(!soIdSet.isEmpty()){
		    	// Every row of an so_id in soIdSet becomes ERROR for this file, including its
		    	// valid rows, so a partly bad so_id is never sent. Only the status changes, so
		    	// valid rows keep null error fields. The parameters are the status, then one per
		    	// so_id, then file_id last.
		    	statement = connection.prepareStatement("update interface.sp_stock_dump set status = ? where so_id in (soidset) and file_id = ?".replace("soidset", buildPlaceholders(soIdSet.size())));
		    	
		    	int paramIndex = 1;
		    	statement.setString(paramIndex++, IntegrationConstants.ERROR_STATUS.toString());
		    	for (String soIdValue : soIdSet) {
		    		statement.setString(paramIndex++, soIdValue);
		    	}
		    	statement.setString(paramIndex, fileId.toString());
		    
		    	int updatedRows = statement.executeUpdate();
		    	
	        	TLogger.debug(updatedRows + " Rows updated Sucessfully..");
	        	
				statement.close();
		    }
			
		    // Checking for duplicate serial number.
	    	statement = connection.prepareStatement("select iccid, so_id from interface.sp_stock_dump where iccid in (select iccid from interface.sp_stock_dump where file_id = ? and source_dealer_id = ? group by iccid having count(iccid) > 1) and file_id = ? and source_dealer_id = ? order by iccid, so_id desc");
	    	// Selects the DWH_USER_CODE-sourced rows of this file whose iccid appears more than
	    	// once among those rows. Results are ordered by iccid and then so_id descending, so
	    	// each iccid's highest so_id comes first.
	    	statement.setString(1, fileId.toString());
	    	statement.setString(2, IntegrationConstants.DWH_USER_CODE);
	    	statement.setString(3, fileId.toString());
	    	statement.setString(4, IntegrationConstants.DWH_USER_CODE);
	    	
	    	filterResultSet = statement.executeQuery();
	    	
	    	validSet 		= new HashSet<String>();
	    	inValidSet		= new HashSet<String>();
	    	serialKeySet	= new HashSet<String>();
	    	
	    	// The first so_id seen for an iccid is kept. Each later row with the same iccid puts
	    	// its so_id in inValidSet. For example, iccid I1 under so_ids S2 and S1 keeps S2 and
	    	// marks S1.
	    	while(filterResultSet.next()){
	    		if(serialKeySet.contains(filterResultSet.getString(1))){
	    			inValidSet.add(filterResultSet.getString(2));
	    		}else{ 
	    			validSet.add(filterResultSet.getString(2));
	    			
	    			serialKeySet.add(filterResultSet.getString(1));
	    		}
	    	}
	    	
	    	statement.close();
	    	
		    if(!inValidSet.isEmpty()){
		    	TLogger.debug("Entry in invalid update");
		    	TLogger.debug("invalid set.." + inValidSet);
		    	// Marks every row of each invalid so_id with the duplicate status, code and
		    	// message. Parameters 1 to 3 are fixed, the so_ids start at 4, and file_id comes
		    	// last.
		    	statement = connection.prepareStatement("update interface.sp_stock_dump set status = ?, error_code = ?, error_message = ? where so_id in (soidset) and file_id = ?".replace("soidset", buildPlaceholders(inValidSet.size())));
		    	
		    	statement.setString(1, IntegrationConstants.ERROR_STATUS.toString());
		    	statement.setString(2, IntegrationConstants.DUPLICATE_RECORD_ERR_CODE.toString());
		    	statement.setString(3, IntegrationConstants.DUPLICATE_RECORD_ERR_MSG);
		    	int paramIndex = 4;
		    	for (String soIdValue : inValidSet) {
		    		statement.setString(paramIndex++, soIdValue);
		    	}
		    	statement.setString(paramIndex, fileId.toString());
		    
		    	int updatedRows = statement.executeUpdate();
		    	
	        	TLogger.debug(updatedRows + " Rows updated Sucessfully..");
	        	
				statement.close();
		    }
		    
		    // An explicit publisher interface id takes priority. Otherwise the loop keeps the last
		    // interface in the module whose type equals SEND_TRANS_TYPE. If there is none, the
		    // attribute read below fails on null, and the publish-phase handler wraps that
		    // failure.
		    if(publisherInterface != null && !publisherInterface.isEmpty()){
        		publisherInterfaces = integrationManagementLocal.getInterfaceById(Long.valueOf(publisherInterface));
        	}else{
        		for (Interfaces interFace : interfaces.getModule().getInterfaces()) {
                    if (interFace.getInterfaceType().equals(IntegrationConstants.SEND_TRANS_TYPE)) {
                    	publisherInterfaces	= interFace;
                    }
                }
        	}
	    	
	    	try{
	    		
	    		// The remote service URL is read from the publisher interface's attributes, not
	    		// from this interface's attributes.
	    		remoteWsUrl							= integrationManagementLocal.getInterfaceAttributeValue(publisherInterfaces.getInterfaceId(),
	                        IntegrationConstants.REMOTE_WS_URL_ATTR);
	    		
	    		resultString 				 		= "";
		    	// isException holds the request-building outcome for one so_id and is reset after
		    	// the failure update.
		    	boolean isException 				= false;
		    			    	
		    	objectMapper						= new ObjectMapper();
		    	
		    	// orgBuffer holds the header taken from an so_id's first row. prodBuffer holds its
		    	// rows grouped by program. Both are rebuilt for each so_id.
		    	orgBuffer							= new StringBuffer();
		    	prodBuffer							= new StringBuffer();
						
				// Collects the stock_dump_id of every row placed in the request. These ids are
				// stored as the summary's original request data.
				transactionIdList					= new ArrayList<Long>();
		    	
		    	// Only so_ids that still have PROCESSED rows are sent. The so_ids set to ERROR by
		    	// the passes above are left out.
		    	statement = connection.prepareStatement("select distinct(so_id) from interface.sp_stock_dump where file_id = ? and status = ? order by so_id");
		    	statement.setString(1, fileId.toString());
		    	statement.setString(2, IntegrationConstants.PROCESSED_STATUS.toString());

		    	resultSet = statement.executeQuery();
		    	
				while(resultSet.next()){
					
					try{
						
						duplicateTransactionFlag = false;
						
						// The IN list is built by splicing three status constants into the SQL. A
						// match means this so_id already has a summary in one of those statuses
						// for the publisher interface, so it must not be sent again.
						statement = connection.prepareStatement("select status_n from interface.tr_interface_summary where interface_id_n = ? and ref_data1_v = ? and status_n in (statusIds)".replace("statusIds",IntegrationConstants.PENDING_FOR_RES_UPDATE_STATUS + "," + IntegrationConstants.INTERMEDIATE_STATUS + ","+ IntegrationConstants.COMPLETED_STATUS));
					    statement.setLong(1, publisherInterfaces.getInterfaceId());
						statement.setString(2,resultSet.getString(1));
						resultSet3 = statement.executeQuery();
						if(resultSet3.next()){
							duplicateTransactionFlag = true;
						}	
						statement.close();
						resultSet3.close();
						
						if(!duplicateTransactionFlag){
							
							// Rows are ordered by program_code, then product_expired_date, then
							// iccid cast to numeric (PostgreSQL syntax). Keeping each program's
							// rows together lets prodBuffer open a new group only when the program
							// code changes.
							statement1 = connection.prepareStatement("SELECT iccid, msisdn, imsi, do_id, so_id, destination_dealer_id, branch_code, brand, product_expired_date, stock_transfer_date, program_code, program_name, source_dealer_id, file_id, status, error_code, error_message, stock_dump_id FROM interface.sp_stock_dump where so_id = ? and file_id = ? and status = ? order by program_code, product_expired_date, iccid::numeric");
							statement1.setString(1, resultSet.getString(1));
							statement1.setString(2, fileId.toString());
							statement1.setString(3, IntegrationConstants.PROCESSED_STATUS.toString());
							resultSet1	= statement1.executeQuery();
							
			    			while (resultSet1.next()){

			    				// The header is built once per so_id from the first row: do_id,
			    				// so_id, source dealer, destination dealer, branch code and stock
			    				// transfer date, joined by FIELD_DELIMITER and ended by
			    				// CSV_SPLITTER_1. The same row supplies soId and the two dealer
			    				// ids that choose the order type.
			    				if(orgBuffer.toString().isEmpty()){
			    					
			    					orgBuffer.append(resultSet1.getString(4)).append(IntegrationConstants.FIELD_DELIMITER)
			    					.append(resultSet1.getString(5)).append(IntegrationConstants.FIELD_DELIMITER)
			    					.append(resultSet1.getString(13)).append(IntegrationConstants.FIELD_DELIMITER)
			    					.append(resultSet1.getString(6)).append(IntegrationConstants.FIELD_DELIMITER)
			    					.append(resultSet1.getString(7)).append(IntegrationConstants.FIELD_DELIMITER)
			    					.append(resultSet1.getString(10)).append(IntegrationConstants.CSV_SPLITTER_1);
			    					
			    					soId = resultSet1.getString(5);
			    					sourceUser	 		= resultSet1.getString(13);
			    					destUser 			= resultSet1.getString(6);
				
			    				}
			    				
			    				// The first row opens the first program group as the program code
			    				// followed by CSV_SPLITTER_3.
			    				if(previousProd == null){
			    					previousProd = resultSet1.getString(11);
			    					prodBuffer.append(resultSet1.getString(11)).append(IntegrationConstants.CSV_SPLITTER_3);
			    				}
			    				
			    				// A change of program code closes the current group with
			    				// CSV_SPLITTER_2 and opens a new one. For example, programs P1,
			    				// P1, P2 give P1, two rows, a group break, then P2 and one row.
			    				if((!prodBuffer.toString().isEmpty() && !previousProd.equals(resultSet1.getString(11)))){
			    					prodBuffer.append(IntegrationConstants.CSV_SPLITTER_2);
			    					previousProd = resultSet1.getString(11);
			    					prodBuffer.append(resultSet1.getString(11)).append(IntegrationConstants.CSV_SPLITTER_3);
			    				}
			    				
			    				// Each row adds iccid, msisdn, imsi and product expiry date, ended
			    				// by CSV_CAP_DELIMITER.
			    				prodBuffer.append(resultSet1.getString(1)).append(IntegrationConstants.FIELD_DELIMITER)
			    			    .append(resultSet1.getString(2)).append(IntegrationConstants.FIELD_DELIMITER)
			    			    .append(resultSet1.getString(3)).append(IntegrationConstants.FIELD_DELIMITER)
			    				.append(resultSet1.getString(9)).append(IntegrationConstants.CSV_CAP_DELIMITER);
			    				
			    				// Column 18 is stock_dump_id, the last column in the select list.
			    				transactionIdList.add(resultSet1.getLong(18));
			    			}
			    			resultSet1.close();
			    			statement1.close();
			    			
			    			// The request is built only when the so_id produced both a header and
			    			// at least one row.
			    			if(!orgBuffer.toString().isEmpty() && !prodBuffer.toString().isEmpty()){
			    				
			    				resultString = orgBuffer.toString() + prodBuffer.toString();
			    				
			    				if(!resultString.isEmpty()){
				    				// A new list is made for each so_id. It is handed to the
				    				// request builder and later written to Mongo under soId.
				    				serialInfoList = new ArrayList<DBObject>();

				    				// The order type depends on the dealers. A DWH_USER_CODE
				    				// source gives a stock entry. Otherwise, a DWH_USER_CODE
				    				// destination gives a sales return. Any other pair gives a
				    				// sell-in, logged as a secondary sale. All three make the same
				    				// call with different name and type constants.
				    				if(sourceUser.equalsIgnoreCase(IntegrationConstants.DWH_USER_CODE)){
				    					try{
				    						TLogger.debug("Stock Entry..");
				    						
				    						orderType	= IntegrationConstants.STOCK_ENTRY_ORDER_TYPE.toString();
				    						
					    					responseBean						= fossUtility.prepareStockEntryRequestForSpStockDump(resultString, IntegrationConstants.STOCK_ENTRY_ORDER_NAME , IntegrationConstants.STOCK_ENTRY_ORDER_TYPE, publisherInterfaces,connection,fileId.toString(),interfaceId,failedSoIdSet,serialInfoList,maxSerialCount);
					    					
					    					// A non-null error code from the helper means failure.
					    					// Only on success does its response data become the
					    					// request payload.
					    					if(responseBean.getErrorCode() != null){
					    						isException     = true;
					    						errorCode       = responseBean.getErrorCode() != null ? responseBean.getErrorCode().toString() : "212";
					    						exceptionMessage= responseBean.getErrorMessage();
					    					}else{
					    						convertedRequestData		= responseBean.getResponseData();
					    					}
					    					
				    					}catch(Exception e){
				    						// When the message has a comma, the text before the
				    						// first comma becomes the error code and the rest the
				    						// message. For example, "405,Bad serial" gives code
				    						// 405 and message "Bad serial". With no comma,
				    						// errorCode is left as it was.
				    						isException     = true;
				    						
				    						if(e.getMessage() != null && e.getMessage().contains(",")){
				    							errorCode       = e.getMessage().substring(0,e.getMessage().indexOf(","));
				    							exceptionMessage= e.getMessage().substring(e.getMessage().indexOf(",")+1);
				    						} else {
				    							exceptionMessage= e.getMessage();
				    						}
				    					}
				    				}else if(destUser.equalsIgnoreCase(IntegrationConstants.DWH_USER_CODE)){
				    					try{
				    						TLogger.debug("Sales Return..");
				    						
				    						orderType	= IntegrationConstants.SALES_RETURN_ORDER_TYPE.toString();
				    						
				    						responseBean						= fossUtility.prepareStockEntryRequestForSpStockDump(resultString, IntegrationConstants.SALES_RETURN_ORDER_NAME , IntegrationConstants.SALES_RETURN_ORDER_TYPE, publisherInterfaces,connection,fileId.toString(),interfaceId,failedSoIdSet,serialInfoList,maxSerialCount);
					    					
					    					if(responseBean.getErrorCode() != null){
					    						isException     = true;
					    						errorCode       = responseBean.getErrorCode() != null ? responseBean.getErrorCode().toString() : "212";
					    						exceptionMessage= responseBean.getErrorMessage();
					    					}else{
					    						convertedRequestData		= responseBean.getResponseData();
					    					}
				    					}catch(Exception e){
				    						isException     = true;
				    						
				    						if(e.getMessage() != null && e.getMessage().contains(",")){
				    							errorCode       = e.getMessage().substring(0,e.getMessage().indexOf(","));
				    							exceptionMessage= e.getMessage().substring(e.getMessage().indexOf(",")+1);
				    						} else {
				    							exceptionMessage= e.getMessage();
				    						}
				    					}
				    				}else{
				    					try{
				    						TLogger.debug("Secondary Sale..");
				    						
				    						orderType	= IntegrationConstants.SELL_IN_ORDER_TYPE.toString();
				    						
				    						responseBean						= fossUtility.prepareStockEntryRequestForSpStockDump(resultString, IntegrationConstants.SELL_IN_ORDER_NAME , IntegrationConstants.SELL_IN_ORDER_TYPE, publisherInterfaces,connection,fileId.toString(),interfaceId,failedSoIdSet,serialInfoList,maxSerialCount);
					    					
					    					if(responseBean.getErrorCode() != null){
					    						isException     = true;
					    						errorCode       = responseBean.getErrorCode() != null ? responseBean.getErrorCode().toString() : "212";
					    						exceptionMessage= responseBean.getErrorMessage();
					    					}else{
					    						convertedRequestData		= responseBean.getResponseData();
					    					}
				    					}catch(Exception e){
				    						isException     = true;
				    						
				    						if(e.getMessage() != null && e.getMessage().contains(",")){
				    							errorCode       = e.getMessage().substring(0,e.getMessage().indexOf(","));
				    							exceptionMessage= e.getMessage().substring(e.getMessage().indexOf(",")+1);
				    						} else {
				    							exceptionMessage= e.getMessage();
				    						}
				    					}
				    				}
				    				
				    				TLogger.debug("isException : " + isException);
				    				
				    				// A build failure sets this so_id's PROCESSED rows to ERROR,
				    				// with code 212 and a generic message when none was found.
				    				// convertedRequestData stays null, so the so_id is not sent.
				    				if(isException){	
			    						TLogger.debug("Exception occured..");
			    						
			    						statement2 = connection.prepareStatement("update interface.sp_stock_dump set status = ?, error_code = ?, error_message = ? where so_id = ? and file_id = ? and status = ?");
			    						statement2.setString(2, errorCode != null ? errorCode : "212");
			    						statement2.setString(3, exceptionMessage != null ? Utility.getMessage(exceptionMessage) : "Internal Server Error..");
			    						statement2.setString(1, IntegrationConstants.ERROR_STATUS.toString());
			    						statement2.setString(4, resultSet.getString(1));
			    						statement2.setString(5, fileId.toString()); 
			    						statement2.setString(6, IntegrationConstants.PROCESSED_STATUS.toString());
			    						
			    						int rowsUpdated = statement2.executeUpdate();
				    			    	
				    		        	TLogger.debug(rowsUpdated + " Rows updated Sucessfully..");
				    		        	
				    		        	statement2.close();
			    						
				    		        	isException = false;
				    				}
				    				
				    				// The request is sent only when there is a non-blank payload
				    				// and this so_id is not already in failedSoIdSet. The request
				    				// builder also receives failedSoIdSet.
				    				if(convertedRequestData != null && !convertedRequestData.trim().isEmpty()){
						    			if(!failedSoIdSet.contains(soId)){
											
											// The summary starts IN_QUEUE with retry count 0.
											// ReferenceData1 holds the so_id, ReferenceData3 the
											// file id and ReferenceData5 the order type. The ids
											// list [11, 12] is stored as "11, 12" once the
											// brackets are removed.
											interfaceSummary 							= new InterfaceSummary();
						                
											interfaceSummary.setInterfaces(publisherInterfaces);
											interfaceSummary.setOriginalRequestData(transactionIdList.toString().replace("[","").replace("]", "").getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
											interfaceSummary.setRequestData(convertedRequestData.getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
											interfaceSummary.setRequestTime(new Date());
											interfaceSummary.setStatus(entityManager.find(Status.class, IntegrationConstants.IN_QUEUE_STATUS));
											interfaceSummary.setRetryCount(0L);
											interfaceSummary.setReferenceData1(resultSet.getString(1));
											interfaceSummary.setReferenceData3(fileId);
											interfaceSummary.setReferenceData5(orderType);
											
											// The summary is created and then read back by its
											// transaction id. Later status changes are applied to
											// that reloaded copy.
											summary = integrationManagementLocal.createInterfaceSummary(interfaceSummary);
											summary = integrationManagementLocal.getInterfaceSummary(summary.getTransactionId());
											
											TLogger.debug("Invoking webservice..");
											
											// The publisher bean is found in JNDI by the name
											// stored on the publisher interface.
											dataPublisher 	= (DataPublisher) context.lookup(publisherInterfaces.getPublisher());
											
											TLogger.debug("Inserting into interface_prd_sl data..");
											
											// The serial info is written to Mongo before the
											// remote call, so it is stored whatever the call
											// returns.
											mongoUtil.insertInterfaceOrderSerialNo(serialInfoList, soId);
								
											// The first argument is passed as null. The payload,
											// the URL and the publisher interface id identify the
											// call.
											responseBean 	= dataPublisher.processRequest(null, convertedRequestData, remoteWsUrl, publisherInterfaces.getInterfaceId());
											
											// An "Error" status sets this so_id's PROCESSED rows
											// to ERROR, using the service's code and message or
											// the 212 and generic defaults. It also adds the
											// trimmed soId to failedSoIdSet.
											if ("Error".equalsIgnoreCase(responseBean.getStatus())) {
										    		TLogger.debug("responseBean : ErrorCode : " + responseBean.getErrorCode());
										    		TLogger.debug("responseBean : ErrorMessage : " + responseBean.getErrorMessage());
										    		
										    		serviceErrCode  = responseBean.getErrorCode() != null ? responseBean.getErrorCode().toString() : IntegrationConstants.SERVICE_ERROR_CODE.toString();
										    		serviceResponse = responseBean.getErrorMessage();
										    		
										    		statement2 = connection.prepareStatement("update interface.sp_stock_dump set status = ?, error_code = ?, error_message = ? where so_id = ? and file_id = ? and status = ?");
						    						
										    		statement2.setString(1, IntegrationConstants.ERROR_STATUS.toString());
						    						statement2.setString(2, responseBean.getErrorCode() != null ? responseBean.getErrorCode().toString() : "212");
						    						statement2.setString(3, responseBean.getErrorMessage() != null ? Utility.getMessage(responseBean.getErrorMessage()) : "Internal Server Error..");
						    						statement2.setString(4, resultSet.getString(1));
						    						statement2.setString(5, fileId.toString()); 
						    						statement2.setString(6, IntegrationConstants.PROCESSED_STATUS.toString());
						    						
						    						int rowsUpdated = statement2.executeUpdate();
						    			    	
						    		        		TLogger.debug(rowsUpdated + " Rows updated Sucessfully..");
						    		        		
						    		        		failedSoIdSet.add(soId.trim());
						    		        		
						    		        		statement2.close();
										    		
						    		        	}else{
											    	// Otherwise the response data is parsed as JSON with
											    	// res_code, res_msg and payload entries. If res_code
											    	// or res_msg is missing, toString throws and the
											    	// per-so_id handler marks the rows.
											    	responseMap 	= (Map)objectMapper.readValue(responseBean.getResponseData(), Map.class);
											    	
											    	TLogger.debug("Response Code : " + responseMap.get("res_code"));
											    	TLogger.debug("Response Message : " + responseMap.get("res_msg"));
											    	
											    	payLoadMap = (Map)responseMap.get("payload");
											    		
											    	serviceResponse = responseMap.get("res_msg").toString();
											    	
											    	statement2 = connection.prepareStatement("update interface.sp_stock_dump set status = ?, error_code = ?, error_message = ? where so_id = ? and file_id = ? and status = ?");
						    						
							    					statement2.setString(2, responseMap.get("res_code").toString() != null ? responseMap.get("res_code").toString() : "212");
						    						statement2.setString(3, responseMap.get("res_msg").toString() != null ? Utility.getMessage(responseMap.get("res_msg").toString()) : "Internal Server Error..");
						    						statement2.setString(4, resultSet.getString(1));
						    						statement2.setString(5, fileId.toString()); 
						    						statement2.setString(6, IntegrationConstants.PROCESSED_STATUS.toString());
						    						
						    						// Only res_code "100" with an ord_master_id in the
						    						// payload counts as accepted. The rows then become
						    						// pending-for-response and the order id is kept for
						    						// the summary. Any other result makes the rows ERROR
						    						// and adds soId to failedSoIdSet.
						    						if(responseMap.get("res_code").toString().equals("100") && payLoadMap.get("ord_master_id") != null){
						    							statement2.setString(1, IntegrationConstants.PENDING_FOR_RES_UPDATE_STATUS.toString());
						    							
						    							orderMasterId = payLoadMap.get("ord_master_id").toString();
						    						}else{
						    							statement2.setString(1, IntegrationConstants.ERROR_STATUS.toString());
							    					     
							    					    serviceErrCode  = responseMap.get("res_code").toString() != null ? responseMap.get("res_code").toString() : IntegrationConstants.SERVICE_ERROR_CODE.toString();
							    					     
							    					    failedSoIdSet.add(soId.trim());
						    						}		

						    			    		int rowsUpdated = statement2.executeUpdate();
						    			    	
						    		        		TLogger.debug(rowsUpdated + " Rows updated Sucessfully..");
						    		        		
						    		        		statement2.close();
											    }       
											
											    // An acknowledgement is stored only when a service
											    // message was captured. It uses the raw response
											    // data when present and the message otherwise. A
											    // recorded service error code then overrides the
											    // status with ERROR.
											    if(serviceResponse != null){
												
												    if(responseBean.getResponseData() != null ){
												 	  summary.setAckData(responseBean.getResponseData().getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
												    }else{
														summary.setAckData(serviceResponse.getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
												    }
												    summary.setAckTime(new Date());
												    summary.setReferenceData4(orderMasterId != null ? Long.parseLong(orderMasterId) : null);
												    summary.setStatus(entityManager.find(Status.class, IntegrationConstants.PENDING_FOR_RES_UPDATE_STATUS));
												    
											    }
								
											    if(serviceErrCode != null) {
												    summary.setStatus(entityManager.find(Status.class, IntegrationConstants.ERROR_STATUS));
											    }
											    
											    // The per-so_id service fields are cleared after
											    // saving, so the next so_id starts without an old
											    // order id or error.
											    integrationManagementLocal.updateInterfaceSummary(summary);
											
											    serviceResponse = null;
											    serviceErrCode = null;
											    orderMasterId = null;
											    
							    		}else{
							    			// For a so_id already marked failed, every so_id in
							    			// failedSoIdSet is set to ERROR for this file. The set
							    			// contains soId, so the IN list has at least one
							    			// entry.
							    			statement = connection.prepareStatement("update interface.sp_stock_dump set status = ? where so_id in (soidset) and file_id = ?".replace("soidset", buildPlaceholders(failedSoIdSet.size())));
									    	
									    	int paramIndex = 1;
									    	statement.setString(paramIndex++, IntegrationConstants.ERROR_STATUS.toString());
									    	for (String soIdValue : failedSoIdSet) {
									    		statement.setString(paramIndex++, soIdValue);
									    	}
									    	statement.setString(paramIndex, fileId.toString());
									    
									    	int updatedRows = statement.executeUpdate();
									    	
								        	TLogger.debug(updatedRows + " Rows updated Sucessfully..");
								        	
											statement.close();
							    		}
				    				}
				    				
				    				// Cleared so that the next so_id cannot send this payload
				    				// again.
				    				convertedRequestData = null;
				    			}
				    			
				    			// The buffers and the id list are reset after each built request,
				    			// ready for the next so_id's rows.
				    			orgBuffer = new StringBuffer();
					    		prodBuffer	= new StringBuffer();
					    		transactionIdList.clear();
					    		previousProd						= null;
					    		resultString = null;
			    			}
						}else{
							// An so_id that was already sent has its PROCESSED rows set to ERROR,
							// with the duplicate-transaction code and a message naming the so_id.
							statement = connection.prepareStatement("update interface.sp_stock_dump set status = ?, error_code = ?, error_message = ? where so_id = ? and file_id = ? and status = ?");
							statement.setString(1, IntegrationConstants.ERROR_STATUS.toString());
		        			statement.setString(2, IntegrationConstants.DUPLICATE_TRANSACTION_ERR_CODE.toString());
		        			statement.setString(3, IntegrationConstants.DUPLICATE_TRANSACTION_ERR_MSG + "SO_ID = " + resultSet.getString(1));
		        			statement.setString(4, resultSet.getString(1));
		        			statement.setString(5, fileId.toString());
		        			statement.setString(6, IntegrationConstants.PROCESSED_STATUS.toString());
		        			
		        			statement.executeUpdate();
						}
					}catch(Exception e){
						exceptionFlag = true;
						
						exceptionMessage1 = e.getMessage();
					}
					
					// The failed so_id's PROCESSED rows get the internal server error code. The
					// summary is reloaded first. It may still hold an earlier so_id's record, and
					// it is set to ERROR only while it is still IN_QUEUE, so an acknowledged
					// summary keeps its status.
					if(exceptionFlag){	
						TLogger.debug("Exception Occured... Message :: " + exceptionMessage1);
						statement1 = connection.prepareStatement("update interface.sp_stock_dump set status = ?, error_code = ?, error_message = ? where so_id = ? and file_id = ? and status = ?");
						statement1.setString(1, IntegrationConstants.ERROR_STATUS.toString());
	        			statement1.setString(2, IntegrationConstants.INTERNAL_SERVER_ERR_CODE.toString());
	        			statement1.setString(3, exceptionMessage1 != null ? Utility.getMessage(IntegrationConstants.INTERNAL_SERVER_ERR_MSG + exceptionMessage1) : "Internal Server Error..");
	        			statement1.setString(4, resultSet.getString(1));
	        			statement1.setString(5, fileId.toString());
    					statement1.setString(6, IntegrationConstants.PROCESSED_STATUS.toString());
    					statement1.executeUpdate();
		        		
						if(summary != null && summary.getTransactionId() != null){
			        		TLogger.debug("Failed Trans ID :: " + summary.getTransactionId());
			        		
			        		summary = integrationManagementLocal.getInterfaceSummary(summary.getTransactionId());
			    	    	
			    	    	if(summary.getStatus().getStatusId().equals(IntegrationConstants.IN_QUEUE_STATUS)){
			    	    		summary.setStatus(entityManager.find(Status.class, IntegrationConstants.ERROR_STATUS));
			    	    		integrationManagementLocal.updateInterfaceSummary(summary);
			    	    	}
			        	}
					    
					    serviceResponse 	= null;
					    serviceErrCode 		= null;
					    orderMasterId 		= null;
					    previousProd		= null;	    
			    		resultString 		= null;
			    		summary				= null;
			    		
			    		convertedRequestData = null;
			    		
			    		orgBuffer = new StringBuffer();
			    		prodBuffer	= new StringBuffer();
			    		transactionIdList.clear();
					}
					
		    		// statement1 is closed on every pass, whichever path the so_id took.
		    		if(statement1 != null)
		        		statement1.close();
		    		
					// Reset so that the next so_id's failure handling runs only if that so_id
					// fails.
					exceptionFlag		= false;
				}
				
				if(resultSet != null)
					resultSet.close();
				
				// Counts this file's rows by status, plus a 'total' row added with union. For
				// example, 40 pending, 10 error and total 50 give success 40, error 10 and total
				// count 50.
				statement = connection.prepareStatement("select status, count(*) from interface.sp_stock_dump where file_id = ? group by status union select 'total', count(*) from interface.sp_stock_dump where file_id = ?");
    			statement.setString(1, fileId.toString());
    			statement.setString(2, fileId.toString());
    			
    			resultSet = statement.executeQuery();
    			
    			while(resultSet.next()){
    				TLogger.debug(resultSet.getString(1)+" : "+ resultSet.getLong(2));	
    				
    				if(resultSet.getString(1).equalsIgnoreCase(IntegrationConstants.PENDING_FOR_RES_UPDATE_STATUS.toString()) 
    						|| resultSet.getString(1).equalsIgnoreCase(IntegrationConstants.COMPLETED_STATUS.toString())){
    					successCount = successCount + resultSet.getLong(2);
    				}
    				if(resultSet.getString(1).equalsIgnoreCase(IntegrationConstants.ERROR_STATUS.toString())){
    					errorCount = errorCount + resultSet.getLong(2);
    				}
    				if(resultSet.getString(1).equalsIgnoreCase("total")){
    					interfaceFileSummary.setTotalCount(resultSet.getLong(2));
    				}
    			}
    			
    			resultSet.close();
    			statement.close();
    			
    			// The file summary is saved as processed, with the FILES_CONVERTED description and
    			// the counts.
    			interfaceFileSummary.setSuccessCount(successCount);
    			interfaceFileSummary.setErrorCount(errorCount);
    			interfaceFileSummary.setStatus(entityManager.find(Status.class, IntegrationConstants.FILE_PROCESSED));
    			interfaceFileSummary.setProcessedOn(new Date());
    			interfaceFileSummary.setMessage(PropertiesLoader.getErrorDescriptionFor(IntegrationConstants.FILES_CONVERTED));
    			
    			integrationManagementLocal.updateInterfaceFileSummary(interfaceFileSummary);
    			
    			// Rows that reached pending-for-response status are deleted after counting, so the
    			// totals above still include them. Rows in other statuses stay in the table.
    			statement = connection.prepareStatement("delete from interface.sp_stock_dump where file_id = ? and status = ?");
    			statement.setString(1, fileId.toString());
    			statement.setString(2, IntegrationConstants.PENDING_FOR_RES_UPDATE_STATUS.toString());
    			
    			int rowsDeleted = statement.executeUpdate();
    			
    			TLogger.debug(rowsDeleted + " Rows Deleted..");
    			
    			resultSet.close();
    			statement.close();

    	    	// The sorted copy is deleted only on this success path, so it stays on disk when
    	    	// the run fails.
    	    	if(fileCopy.exists()){
                    fileCopy.delete();//Deleting sorted file
    	    	}
	    	}catch(Exception e){
    			TLogger.error("Unhandled Exception : " + e.getMessage());
    			throw new IntegrationManagement.StockDumpMergerException("Unhandled Exception : " + e.getMessage(), e);
    		}
        }catch (NullPointerException ne){
            TLogger.error("Error in initialising entity manager", ne);
            throw new IntegrationManagement.StockDumpMergerException("Error in initialising entity manager", ne);
        } catch (PersistenceException pe){
            TLogger.error("Persistence Exception " + pe.getMessage(), pe);
            throw new IntegrationManagement.StockDumpMergerException("Persistence Exception " + pe.getMessage(), pe);
        } catch (ApplicationException ae) {
            TLogger.error(ae.getMessage(), ae);
            throw ae;
        }catch (Exception e) {
        	TLogger.error("Unhandled Exception :: " + e.getMessage(), e);
            throw new IntegrationManagement.StockDumpMergerException("Unhandled Exception :: " + e.getMessage(), e);
        }finally {
        	// The finally block clears all locals and closes whichever JDBC objects are still
        	// referenced. An SQLException raised while closing is only printed, so it never
        	// replaces the exception from the try.
        	interfaces 									= null;
            publisherInterfaces							= null;
            interfaceSummary 							= null;
            summary										= null;
            interfaceFileSummary 						= null;
            dataPublisher 								= null;
            responseBean								= null;
            interfaceFileSummaryDetails 				= null;
            localServerJsonObject					 	= null;
            validatedJsonObject							= null;    
            jsonParser									= null;
            fileCopy 									= null;
    	    srcFile              						= null;
    	    key											= null;
    	    validateKey									= null;
    	    destFile             						= null;
            reader 										= null;
            process										= null;
            context 									= null;
            
            exceptionMessage1 							= null;
            
            successCount    							= null;
            errorCount      							= null;

            try{
	            if(connection != null){
		        	connection.close();
		        }	 
		        if(statement != null)
		        	statement.close();
		        if(statement1 != null)
		        	statement1.close();
		        if(statement2 != null)
		        	statement2.close();
		        if(resultSet != null)
		        	resultSet.close();
		        if(resultSet1 != null)
		        	resultSet1.close();
		        if(resultSet3 != null)
		        	resultSet3.close();
            }catch(SQLException sq){
            	sq.printStackTrace();
            }

            objectMapper								= null;
            
            validationConfList 							= null;
            dataList 									= null;
            transactionIdList							= null;
            
            responseMap 								= null;
            payLoadMap 									= null;
            
            orgBuffer									= null;
            prodBuffer									= null;
            
            publisherInterface 							= null;
            csvDelimiter 								= null;
            fieldValidationConf 						= null;
            validationConfDelimiter 					= null;
            fileName 									= null;
            line 										= null;
            resultString 								= null;
            tempStr										= null;
            convertedRequestData 						= null;
            previousProd								= null;
            soId										= null;
            remoteWsUrl 								= null;
            sourceUser									= null;
            destUser									= null;
            exceptionMessage							= null;
            errorCode      								= null;
            serviceResponse								= null;
            serviceErrCode 								= null;
            
            maxSerialCount 								= null;
            
            serialInfoList								= null;
            
            orderType									= null;
            
            // Logs the elapsed time in milliseconds, on both success and failure paths.
            TLogger.debug("Starter Packs - Stock Dump Allocation Ended.. Total time taken is : " + (System.currentTimeMillis()-startTime));
        	        	
            startTime									= null;
            
            validSet            						= null;
            inValidSet             						= null;
            serialKeySet								= null;
            
            headers										= null;
        }
    } 
    
}

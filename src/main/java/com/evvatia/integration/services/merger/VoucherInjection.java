/*
 * Loads one delimited voucher-injection data file, validates each row, inserts the valid rows as
 * documents into the MongoDB collection voucher_injection in batches, and writes the invalid rows,
 * each with its error code and message, to a rejection file. processRequest reads the interface
 * attributes and the file summary through integrationManagementLocal and copies the data file to a
 * ".cp" copy. It backs up the original and the control file, then parses the copy line by line.
 * prepareVoucherInjectionData maps each valid row, by field position, to a document stamped with
 * the file id and the run date. At the end the summary counts and status are saved, and a
 * rejection-file detail record is created only when some row failed.
 */
package com.evvatia.integration.services.merger;

import com.evvatia.common.configuration.PropertiesLoader;
import com.evvatia.entities.integration.InterfaceFileSummary;
import com.evvatia.entities.integration.InterfaceFileSummaryDetails;
import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.evvatia.integration.services.interfaces.IntegrationManagementLocal;
import com.evvatia.integration.services.interfaces.merger.CSVMerger;
import com.evvatia.integration.services.interfaces.util.IntegrationUtilManagementLocal;
import com.evvatia.integration.services.util.TokuR4User;
import com.evvatia.integration.services.util.Utility;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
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

import net.treetechnologies.common.logger.TLogger;
import net.treetechnologies.entities.masters.Status;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
@TransactionManagement(TransactionManagementType.CONTAINER)
@Local(CSVMerger.class)
public class VoucherInjection implements CSVMerger {

    /**
     * Used here only to load the processed Status entity by its id.
     */
    @PersistenceContext(unitName = "com.evvatia.dev")
    EntityManager entityManager;
    /**
     * Supplies interface attributes and file summaries, and persists the updated summary and the
     * rejection-file detail.
     */
    @EJB
    IntegrationManagementLocal integrationManagementLocal;
    @EJB
    IntegrationUtilManagementLocal integrationUtilManagementLocal;
    /**
     * Requires a file summary whose local server details JSON holds at least "Dir" and
     * "RejectedDir", and at least one detail entry, since only the first entry's file is
     * processed. Any exception is logged and rethrown, and the summary is then left without counts
     * or the processed status.
     */
    public void processRequest(Long interfaceId,Long fileId) throws Exception {
        Long startTime = System.currentTimeMillis();
        String validationConfDelimiter=null,voucherInjFile=null,voucherInjCtlFile=null;
        File fileCopy=null,srcFile=null,destFile=null;
        JSONParser jsonParser=null;
        JSONObject localServerjsonObject=null;
        List<InterfaceFileSummaryDetails> interfaceFileSummaryDetailsSet=null;
        InterfaceFileSummary interfaceFileSummary=null;
        InterfaceFileSummaryDetails fileSummaryDetails=null;
        String line=null;
        List<String> dataList=null;        
        DBObject voucherInjectionObj=null;
        List<DBObject> voucherInjList=null;
        BufferedReader reader=null;
        String csvDelimiter=null,fieldValidationConf=null;
        List<String> validationConfList=null;
        JSONObject validatedJsonObject=null;
        InputStream fileInputStream=null;
        InputStreamReader inputStreamReader=null;
        DB db=null;
        DBCollection collection=null;
        File rejectedFile=null;
        FileOutputStream fileOutputStream=null;
        Date date=null;
        DateFormat sfd=null;
        Long serviceBatchSize=null,dateNum=null;
        String rejectionFileHeaders=null,dateTimeFormat=null,headers=null;
        TLogger.debug("Voucher injection initiated at "+(new Date())+", interfaceId : "+interfaceId+" file Id : "+fileId);
        // The later getDB call depends on the static admin client being set, so it is initialised
        // here when still null.
        if(TokuR4User.adminMongoClient==null)
            new TokuR4User();
        try {
            interfaceFileSummary=integrationManagementLocal.getInterfaceFileSummary(fileId);
            interfaceFileSummaryDetailsSet=integrationManagementLocal.getInterfaceFileSummaryDetails(fileId);
            csvDelimiter                    =    integrationManagementLocal.getInterfaceAttributeValue(interfaceId, IntegrationConstants.CSV_DELIMETER_ATTR);
            validationConfDelimiter         =    integrationManagementLocal.getInterfaceAttributeValue(interfaceId, IntegrationConstants.VALIDATION_CONF_DELIMITER_ATTR);
            fieldValidationConf             =    integrationManagementLocal.getInterfaceAttributeValue(interfaceId, IntegrationConstants.FIELD_VALIDATION_CONF_ATTR);
            // Long.valueOf throws NumberFormatException when the attribute is missing or not
            // numeric, which aborts the run before any file is touched.
            serviceBatchSize                =    Long.valueOf(integrationManagementLocal.getInterfaceAttributeValue(interfaceId, IntegrationConstants.SERVICE_BATCH_SIZE_ATTR));
            // String.split treats the delimiter as a regular expression, so regex characters such
            // as "|" must be escaped in the configured delimiter.
            validationConfList              =    Arrays.asList(fieldValidationConf.split(validationConfDelimiter));
            rejectionFileHeaders            =    integrationManagementLocal.getInterfaceAttributeValue(interfaceId, IntegrationConstants.REJECTION_FILE_HEADERS_ATTR);
            dateTimeFormat                  =    integrationManagementLocal.getInterfaceAttributeValue(interfaceId, IntegrationConstants.DATE_TIME_FORMAT_ATTR);
            headers                         =    integrationManagementLocal.getInterfaceAttributeValue(interfaceId, IntegrationConstants.FILE_HEADER_ATTR);
            jsonParser                      =    new JSONParser();
            // The keys read from this JSON are Dir, BkpDir, CtlDir, CtlBkpDir and RejectedDir.
            localServerjsonObject=(JSONObject) jsonParser.parse( interfaceFileSummary.getLocalServerDetails());
            // Dir is joined to the file name with no separator added, so the configured directory
            // must end with one.
            voucherInjFile = localServerjsonObject.get("Dir") + interfaceFileSummaryDetailsSet.get(0).getFileName();
            // The rows are read from this copy, which lets the original be moved to backup before
            // parsing starts.
            fileCopy = new File(voucherInjFile + ".cp");
            FileUtils.copyFile(new File(voucherInjFile), fileCopy);
            if (localServerjsonObject.get("BkpDir") != null) {
                srcFile = new File(voucherInjFile);
                destFile = new File(localServerjsonObject.get("BkpDir") + File.separator + srcFile.getName());
                // The original is deleted only when the backup reports success; otherwise it stays
                // in place.
                if (Utility.backupFile(srcFile, destFile))
                    srcFile.delete();
            }
            
            TLogger.debug("Moving Ctl file to backup dir...");
            if (localServerjsonObject.get("CtlBkpDir") != null) {
                // The control file path is built only when CtlBkpDir is configured, so without it
                // the control file is left untouched.
                voucherInjCtlFile = localServerjsonObject.get("CtlDir") + interfaceFileSummaryDetailsSet.get(0).getControlFileName();
                srcFile = new File(voucherInjCtlFile);
                destFile = new File(localServerjsonObject.get("CtlBkpDir") + File.separator + srcFile.getName());
                if (Utility.backupFile(srcFile, destFile))
                    srcFile.delete();
            }
            
            // InputStreamReader is built without a charset, so the copy is decoded with the
            // platform default encoding.
            fileInputStream                 =    new FileInputStream(new File (fileCopy.getPath()));
            inputStreamReader               =    new InputStreamReader(fileInputStream);
            reader                          =    new BufferedReader(inputStreamReader);
            
            long successCount = 0,failureCount = 0;
            voucherInjList = new ArrayList<>();
            String failureString = "";
            // The rejection file takes the data file's name inside RejectedDir. It is created or
            // truncated on every run and always starts with the configured header line.
            rejectedFile =    new File (localServerjsonObject.get("RejectedDir") + "/" + voucherInjFile.substring((voucherInjFile.lastIndexOf(File.separator) + 1)));
            fileOutputStream                =     new FileOutputStream(rejectedFile);
            fileOutputStream.write((rejectionFileHeaders + System.getProperty("line.separator")).getBytes());

            date=new Date();
            // sfd2 turns the run date into an eight-digit year-month-day number, stored on every
            // document as crtd_dt_num.
            dateNum=Long.parseLong(sfd2.format(date));
            // This format parses the datetime, initiatetime and reversed_datetime fields, with a
            // default pattern when no format attribute is set.
            if(dateTimeFormat!=null)
                sfd                         =    new SimpleDateFormat(dateTimeFormat);
            else
                sfd                         =    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            db                              =    TokuR4User.adminMongoClient.getDB("snoc_report");
            collection                      =    db.getCollection("voucher_injection");
            
            while((line=reader.readLine())!=null){
                // Blank lines are skipped, as is any line matching the header after trimming,
                // ignoring case, wherever it appears. Skipped lines count as neither success nor
                // failure.
                if(!line.trim().isEmpty() && !line.trim().equalsIgnoreCase(headers.trim()))
                {
                    // keep a trailing empty field when splitting
                    if(line.endsWith(IntegrationConstants.FIELD_DELIMITER))
                    {
                        // String.split drops trailing empty strings, so "x,," splits into just
                        // "x". With the space appended, "x,, " splits into "x", "" and " ", so
                        // every empty field is kept. The check uses FIELD_DELIMITER, while the
                        // split below uses csvDelimiter.
                        line=line+" ";
                    }
                    dataList=Arrays.asList(line.split(csvDelimiter));
                    // The result carries STATUS, and on failure errorCode and errorMessage, which
                    // are used for the rejection line.
                    validatedJsonObject=Utility.basicValidation(validationConfList, dataList,line);
                    if("SUCCESS".equalsIgnoreCase((String) validatedJsonObject.get("STATUS"))){
                        voucherInjectionObj=prepareVoucherInjectionData(dataList,fileId,date,dateNum,sfd);
                        voucherInjList.add(voucherInjectionObj);
                        successCount++;
                        // A batch is inserted as soon as it reaches exactly the batch size. With a
                        // size of 500 and 1234 valid rows, inserts of 500 and 500 happen here, and
                        // the last 234 are inserted after the loop. A size of zero or less never
                        // matches, so every row waits for the final insert.
                        if(voucherInjList.size()==serviceBatchSize.intValue()){
                            collection.insert(voucherInjList);
                            voucherInjList.clear();
                            voucherInjList=new ArrayList<>();
                        }
                    }
                    else{
                        // The rejected line is the row as read, including any appended space,
                        // followed by the error code and message, each joined with
                        // FIELD_DELIMITER.
                        failureString = line + IntegrationConstants.FIELD_DELIMITER +
                                            validatedJsonObject.get("errorCode") + IntegrationConstants.FIELD_DELIMITER +
                                            validatedJsonObject.get("errorMessage");
                        failureCount++;
                        fileOutputStream.write((failureString + System.getProperty("line.separator")).getBytes());
                    }
                }
            }
            // The rejection file is closed before its path is recorded or the file is deleted
            // below.
            fileOutputStream.close();
            // Inserts the last partial batch left over after the loop.
            if(voucherInjList.size() > 0){
                collection.insert(voucherInjList);
            }
            voucherInjList=null;
            reader.close();
            inputStreamReader.close();
            fileInputStream.close();
            TLogger.debug("SuccessCount : "+successCount+" : FailureCount : "+failureCount);

            interfaceFileSummary.setSuccessCount(successCount);
            interfaceFileSummary.setErrorCount(failureCount);
            // The total covers only validated rows, since blank and header lines were skipped.
            interfaceFileSummary.setTotalCount(successCount+failureCount);
            interfaceFileSummary.setStatus((Status) entityManager.find(Status.class, IntegrationConstants.FILE_PROCESSED));
            interfaceFileSummary.setProcessedOn(new Date());
            interfaceFileSummary.setMessage(PropertiesLoader.getErrorDescriptionFor(IntegrationConstants.FILES_CONVERTED));
            integrationManagementLocal.updateInterfaceFileSummary(interfaceFileSummary);
            
            // A rejection detail record is registered only when some row failed. Otherwise the
            // rejection file, which holds only its header line, is deleted.
            if(failureCount > 0){
                fileSummaryDetails=new InterfaceFileSummaryDetails();
                fileSummaryDetails.setControlFileName("");
                fileSummaryDetails.setFileName(rejectedFile.getPath());
                fileSummaryDetails.setFileType(IntegrationConstants.REJECTED_FILE_TYPE_CHAR);
                fileSummaryDetails.setInterfaceFileSummary(interfaceFileSummary);
                fileSummaryDetails.setTotalCount(0L);
                fileSummaryDetails=integrationManagementLocal.createInterfaceFileSummaryDetails(fileSummaryDetails);            
            }
            else{
                rejectedFile.delete();
            }            
            // The copy is removed only on this success path. After an exception the ".cp" file
            // remains, and the original may already have been moved to backup.
            if(fileCopy.exists())
                fileCopy.delete();
            TLogger.debug("Voucher Injection completed at "+(new Date())+", interfaceId : "+interfaceId+" file Id : "+fileId+" and took "+(System.currentTimeMillis()-startTime)+" milli seconds");                        
        } catch (Exception e) {
            TLogger.error("Unhandled Exception -->", e);
            throw e;
        }
        finally
        {   
            // These streams may already be closed on the success path. Closing a closed stream has
            // no effect, so this only matters when an exception interrupted the reading.
            try{
                if(reader!=null)
                    reader.close();
                if(inputStreamReader!=null)
                    inputStreamReader.close();
                if(fileInputStream!=null)
                    fileInputStream.close();
                if(fileOutputStream!=null)
                      fileOutputStream.close();
            }
            catch(Exception exception){
                TLogger.error("Unhandled Exception : "+exception.getMessage(), exception);
            }
            
            startTime=null;
            validationConfDelimiter=null;voucherInjFile=null;voucherInjCtlFile=null;
            fileCopy=null;srcFile=null;destFile=null;
            jsonParser=null;
            localServerjsonObject=null;
            interfaceFileSummaryDetailsSet=null;
            interfaceFileSummary=null;
            fileSummaryDetails=null;
            line=null;
            dataList=null;       
            voucherInjectionObj=null;
            voucherInjList=null;
            reader=null;
            csvDelimiter=null;fieldValidationConf=null;
            validationConfList=null;
            validatedJsonObject=null;
            fileInputStream=null;
            inputStreamReader=null;
            db=null;
            collection=null;
            rejectedFile=null;
            fileOutputStream=null;
            date=null;
            sfd=null;
            serviceBatchSize=null;
            dateNum=null;
            rejectionFileHeaders=null;dateTimeFormat=null;headers=null;
                    
        }
    }
    /**
     * Maps fields 0 to 52 by position, so a row with fewer than 53 fields throws
     * IndexOutOfBoundsException. A date or number that fails to parse throws too. Any such
     * exception aborts the whole file, not just that row. Empty optional values are stored as ""
     * rather than null, so the stored type of those fields varies.
     */
    private DBObject prepareVoucherInjectionData(List<String> dataList,Long refId,Date date,Long dateNum,DateFormat sfd) throws Exception{
        DBObject vcInjectionObj=null;
        try{
           vcInjectionObj=new BasicDBObject();
           // The emptiness check is made on the untrimmed value, so a field holding only a space,
           // for example one added for a trailing delimiter, reaches sfd.parse and throws.
           vcInjectionObj.put("datetime",dataList.get(0)!=null&&!dataList.get(0).isEmpty()?sfd.parse(dataList.get(0)):"");
           vcInjectionObj.put("initiatetime",dataList.get(1)!=null&&!dataList.get(1).isEmpty()?sfd.parse(dataList.get(1)):"");
           vcInjectionObj.put("transaction_type",dataList.get(2));
           vcInjectionObj.put("channel",dataList.get(3));
           // Most text fields are trimmed, but fields 2, 3 and 32 are stored exactly as read.
           vcInjectionObj.put("region",dataList.get(4).trim());
           vcInjectionObj.put("area",dataList.get(5).trim());
           vcInjectionObj.put("sales_area",dataList.get(6).trim());
           vcInjectionObj.put("nama_cluster",dataList.get(7).trim());
           vcInjectionObj.put("additional_territory",dataList.get(8).trim());
           vcInjectionObj.put("transaction_id",dataList.get(9).trim());
           vcInjectionObj.put("l1_parent_id",dataList.get(10).trim());
           vcInjectionObj.put("l1_parent_name",dataList.get(11).trim());
           vcInjectionObj.put("additional_parent_id",dataList.get(12).trim());
           vcInjectionObj.put("additional_parent_name",dataList.get(13).trim());
           vcInjectionObj.put("transaction_channel",dataList.get(14).trim());
           vcInjectionObj.put("organization_type",dataList.get(15).trim());
           vcInjectionObj.put("organization_id",dataList.get(16).trim());
           vcInjectionObj.put("organization_name",dataList.get(17).trim());
           vcInjectionObj.put("operator_id",dataList.get(18).trim());
           vcInjectionObj.put("operator_name",dataList.get(19).trim());
           vcInjectionObj.put("operator_type",dataList.get(20).trim());
           // Long.parseLong is applied without trimming, so a value with surrounding spaces throws
           // NumberFormatException.
           vcInjectionObj.put("msisdn",dataList.get(21)!=null&&!dataList.get(21).isEmpty()?Long.parseLong(dataList.get(21)):"");
           vcInjectionObj.put("user_name",dataList.get(22).trim());
           vcInjectionObj.put("a_longitude",dataList.get(23)!=null&&!dataList.get(23).isEmpty()?Double.parseDouble(dataList.get(23)):"");
           vcInjectionObj.put("a_latitude",dataList.get(24)!=null&&!dataList.get(24).isEmpty()?Double.parseDouble(dataList.get(24)):"");
           vcInjectionObj.put("a_lac_dec",dataList.get(25).trim());
           vcInjectionObj.put("a_ci_dec",dataList.get(26).trim());
           vcInjectionObj.put("a_real_time_territory",dataList.get(27).trim());
           vcInjectionObj.put("b_msisdn",dataList.get(28)!=null&&!dataList.get(28).isEmpty()?Long.parseLong(dataList.get(28)):"");
           vcInjectionObj.put("dompetku_msisdn",dataList.get(29).trim());
           vcInjectionObj.put("b_lac_dec",dataList.get(30).trim());
           vcInjectionObj.put("b_ci_dec",dataList.get(31).trim());
           vcInjectionObj.put("b_real_time_territory",dataList.get(32));
           vcInjectionObj.put("serial_number",dataList.get(33).trim());
           vcInjectionObj.put("voucher_type",dataList.get(34).trim());
           vcInjectionObj.put("product_group",dataList.get(35).trim());
           vcInjectionObj.put("product_name",dataList.get(36).trim());
           // Money amounts are multiplied by MULTIPLY_FACTOR and rounded to a whole number. For
           // example, were the factor 100, "12.345" would become 1234.5 and be stored as 1235.
           vcInjectionObj.put("main_price", dataList.get(37) != null && !dataList.get(37).isEmpty() ? Math.round(Double.parseDouble(dataList.get(37)) * IntegrationConstants.MULTIPLY_FACTOR.longValue()) : "");
           vcInjectionObj.put("discount", dataList.get(38) != null && !dataList.get(38).isEmpty() ? Math.round(Double.parseDouble(dataList.get(38)) * IntegrationConstants.MULTIPLY_FACTOR.longValue()) : "");
           vcInjectionObj.put("amount_debit", dataList.get(39) != null && !dataList.get(39).isEmpty() ? Math.round(Double.parseDouble(dataList.get(39)) * IntegrationConstants.MULTIPLY_FACTOR.longValue()) : "");
           vcInjectionObj.put("tax", dataList.get(40) != null && !dataList.get(40).isEmpty() ? Math.round(Double.parseDouble(dataList.get(40)) * IntegrationConstants.MULTIPLY_FACTOR.longValue()) : "");
           vcInjectionObj.put("final_transaction_status",dataList.get(41).trim());
           vcInjectionObj.put("status_description",dataList.get(42).trim());
           // Balances are scaled and rounded the same way as the amount fields above.
           vcInjectionObj.put("pre_balance",dataList.get(43)!=null&&!dataList.get(43).isEmpty()?Math.round(Double.parseDouble(dataList.get(43))*IntegrationConstants.MULTIPLY_FACTOR.longValue()):"");
           vcInjectionObj.put("post_balance",dataList.get(44)!=null&&!dataList.get(44).isEmpty()?Math.round(Double.parseDouble(dataList.get(44))*IntegrationConstants.MULTIPLY_FACTOR.longValue()):"");
           vcInjectionObj.put("additional_parameter1",dataList.get(45).trim());
           vcInjectionObj.put("additional_parameter2",dataList.get(46).trim());
           vcInjectionObj.put("additional_parameter3",dataList.get(47).trim());
           vcInjectionObj.put("additional_parameter4",dataList.get(48).trim());
           vcInjectionObj.put("additional_parameter5",dataList.get(49).trim());
           vcInjectionObj.put("reversal_transaction_id",dataList.get(50).trim());
           // Unlike the other date fields, this check trims first, so a whitespace-only value is
           // stored as "" instead of failing to parse.
           vcInjectionObj.put("reversed_datetime",dataList.get(51)!=null&&!dataList.get(51).trim().isEmpty()?sfd.parse(dataList.get(51)):"");
           vcInjectionObj.put("reversed_status",dataList.get(52).trim());
           
           // Every document from one run shares the file id and the same Date instance, so a
           // file's rows can be queried together.
           vcInjectionObj.put("ref_id",refId);
           vcInjectionObj.put("crtd_dt",date);
           vcInjectionObj.put("crtd_dt_num", dateNum);
           return vcInjectionObj;
        }
        catch(Exception e){
            TLogger.error("Unhandled Exception -->", e);
            throw e;
        }
        finally{           
            // Clearing the local variable here does not change the object already chosen as the
            // return value.
            vcInjectionObj=null;
        }
    }
    /**
     * Used only to derive the numeric run date stored in crtd_dt_num.
     */
    private DateFormat sfd2 = new SimpleDateFormat("yyyyMMdd");
}

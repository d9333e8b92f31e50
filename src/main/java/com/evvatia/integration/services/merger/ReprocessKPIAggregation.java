/*
 * Reprocesses the rows of one uploaded file that earlier failed KPI aggregation, working over JDBC
 * on one connection with autocommit turned off. processRequest copies the file's failure rows
 * (status -1) back into a per-interface temp table. It can add missing actor and metrics master
 * rows, then runs configured join queries whose results are inserted into or updated in daily and
 * monthly aggregate tables, and into cross-sell tables when that is enabled. Next it counts the
 * temp rows at status 0 and -1, rewrites the failure table with error codes and messages, updates
 * the file summary, sends successful lines to MongoDB through insertIntoMongo, and empties the
 * temp table before a single commit. Table names, query texts and parameter counts come from
 * interface attributes and a queries properties file, so one code path serves many interfaces.
 * getHeaderMap turns the configured header line into column positions, which only the cross-sell
 * step reads.
 */
package com.evvatia.integration.services.merger;

import com.evvatia.common.configuration.PropertiesLoader;
import com.evvatia.entities.integration.InterfaceFileSummary;
import com.evvatia.entities.integration.Interfaces;
import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.evvatia.integration.services.interfaces.IntegrationManagement;
import com.evvatia.integration.services.interfaces.IntegrationManagementLocal;
import com.evvatia.integration.services.interfaces.merger.CSVMerger;
import com.evvatia.integration.services.util.InterfaceServiceUtil;
import com.evvatia.integration.services.util.TokuR4User;
import com.evvatia.integration.services.util.TokuStandAloneUser;
import com.evvatia.integration.services.util.TokuUser;
import com.evvatia.integration.services.util.Utility;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.util.JSON;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless bean exposed locally as a CSVMerger, with container-managed REQUIRED transactions
 * declared. The JDBC connection it gets from InterfaceServiceUtil is committed and rolled back
 * explicitly inside processRequest. entityManager is used only to look up Status entities.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
@TransactionManagement(value = TransactionManagementType.CONTAINER)
@Local(CSVMerger.class)
public class ReprocessKPIAggregation implements CSVMerger {

    /**
     * Persistence context used only to find the Status entity that marks the file summary as
     * processed, on both the success path and the error path.
     */
    @PersistenceContext(unitName = "com.evvatia.dev")
    EntityManager entityManager;

    /**
     * Injected service that returns the Interfaces row and the interface attribute strings. These
     * are the delimiter, header line, field lookup config, Mongo config and cross-sell flag, and
     * every later step of processRequest depends on them.
     */
    @EJB
    IntegrationManagementLocal integrationManagement;

    /**
     * Helper created per bean instance. processRequest uses it to read and update the
     * InterfaceFileSummary for the file, and its static getConnection supplies the JDBC connection
     * that all SQL here runs on.
     */
    private InterfaceServiceUtil interfaceServiceUtil = new InterfaceServiceUtil();

    /**
     * Runs the whole reprocess for one file of one interface. Both ids are required and must
     * resolve to an Interfaces row and an InterfaceFileSummary, otherwise
     * processReceivedFilesException is raised before any connection is opened and is handled by
     * the outer catch blocks. If the failure table has no -1 rows for the file, the method returns
     * early and leaves the summary untouched. A failure in the join and summary phase is caught,
     * rolled back and recorded in the summary rather than thrown. Failures in the earlier setup,
     * copy and master-lookup steps are rolled back and rethrown by the outer handlers.
     */
    public void processRequest(Long interfaceID, Long file_id) throws Exception {
        TLogger.debug("Reprocess KPI Aggregation initiated : " + new Date() + ", Interface Id : " + interfaceID + " File Id : " + file_id);
        Interfaces interfaces                                      = null;
        Connection connection                                     = null;
        PreparedStatement queryStatement                          = null;
        ResultSet queryResult                                     = null;
        PreparedStatement tempTblInsertQry                        = null;
        PreparedStatement dailyTblJoinStmnt                       = null;
        PreparedStatement dailyTblInsertStmnt                     = null;
        PreparedStatement dailyTblUpdateStmnt                     = null;
        ResultSet joinResultSet                                   = null;
        Long updateTime                                           = null;
        Long insertTime                                           = null;
        Integer updateCount                                       = null;
        Integer insertCount                                       = null;
        Long updtTm                                               = null;
        Long insertTm                                             = null;
        PreparedStatement monthlyTblJoinStmnt                     = null;
        PreparedStatement monthlyTblInsertStmnt                   = null;
        PreparedStatement monthlyTblUpdateStmnt                   = null;
        BasicDBObject fieldLookupConf                             = null;
        String fieldLookupConfStr                                 = null;
        BasicDBObject errorCodeObj                                = null;
        BasicDBObject fieldObj                                    = null;
        PreparedStatement tempTblTotatQry                         = null;
        ResultSet totalRS                                         = null;
        Long successCount                                         = null;
        Long failureCount                                         = null;
        Long totalRecordCount                                     = null;
        PreparedStatement tmpFaliureTblDeleteQry                  = null;
        InterfaceFileSummary interfaceFileSummary                 = null;
        String mongoConfStr                                       = null;
        String csvDelimiter                                       = null;
        String tableName                                          = null;
        PreparedStatement failureTblQry                           = null;
        PreparedStatement tempSlctQry                             = null;
        JSONObject mongoConfig                                    = null;
        JSONArray configList                                      = null;
        MongoClient mongoClient                                   = null;
        List<String> dataStringList                               = null;
        DB mongoDb                                                = null;
        DBCollection mongoCollection                              = null;
        ResultSet rs                                              = null;
        Long batchSize                                            = null;
        PreparedStatement tempDltQry                              = null;
        Properties queries                                        = null;
        File queriesFile                                          = null;
        FileInputStream queriesInputStream                        = null;
        PreparedStatement actorMetricNotExistQuery                = null;
        PreparedStatement actorMetricInsertQuery                  = null;
        ResultSet actorMetricResultSet                            = null;
        BasicDBObject noOfParams                                  = null;
        String notExistLookup                                     = null;
        String dailyTable                                         = null;
        String monthlyTable                                       = null;
        String csDailyTable                                       = null;
        String csMonthlyTable                                     = null;
        Integer noOfJoinQryParams                                 = null;
        Boolean crossSellingFlag                                  = null;
        PreparedStatement crossSellingDlQry                       = null;
        PreparedStatement crossSellingMlQry                       = null;
        JSONObject crossSellingObj                                = null;
        Boolean crossSellFlagAttr                                 = null;
        String crossSellFlagAtrStr                                = null;
        BasicDBObject crossSellLacciConf                          = null;
        Map<String, Integer> headerMap                            = null;
        List<String> dataString                                   = null;
        String[] alacciConf                                       = null;
        String[] blacciConf                                       = null;
        List<Integer> frequency                                   = null;
        Integer dailyJoinQueryCount                               = null;
        Integer monthlyJoinQueryCount                             = null;
        String errorMessage                                       = null;

        // dailyDataCount and monthlyDataCount count every row the main daily and monthly passes
        // route to insert or update. They are compared after the monthly pass to detect a lookup
        // that produced rows on one side only. exceptionFlag records that the join and summary
        // phase failed, so the summary is written with the error text instead of new counts.
        int dailyDataCount                                        = 0;
        int monthlyDataCount                                      = 0;
        boolean exceptionFlag                                     = false;
        try {
            // Both ids are checked before anything else, so a null id never reaches the attribute
            // lookups or the SQL binds further on.
            if (interfaceID == null) {
                TLogger.error("Interface ID should not be empty..");
                throw new IntegrationManagement.processReceivedFilesException("Interface ID should not be empty..", null);
            }
            if(file_id == null) {
                TLogger.error("File ID should not be empty..");
                throw new IntegrationManagement.processReceivedFilesException("File ID should not be empty..", null);
            }
            // The interface row is fetched only to confirm that it exists. None of its fields are
            // read later in this method.
            interfaces = integrationManagement.getInterfaceById(interfaceID);
            if (interfaces == null) {
                TLogger.error("Interface object does not exist for the given interfaceId :: " + interfaceID, null);
                throw new IntegrationManagement.processReceivedFilesException("Interface object does not exist for the given interfaceId :: " + interfaceID, null);
            }
            // The summary is needed both for the final counts and for recording an error on the
            // failure path, so a missing summary stops processing here, before the connection is
            // opened.
            interfaceFileSummary = interfaceServiceUtil.getInterfaceFileSummary(file_id);
            if(interfaceFileSummary == null){
                TLogger.error("Interface File Summary not found for File Id :: " + file_id, null);
                throw new IntegrationManagement.processReceivedFilesException("Interface File Summary not found for File Id :: " + file_id, null);
            }
            // Defaults of one numbered join query per pass. They apply when the field lookup
            // config omits no_of_daily_join_queries or no_of_monthly_join_queries.
            dailyJoinQueryCount                                   = 1;
            monthlyJoinQueryCount                                 = 1;

            // The delimiter is passed to String.split, which reads it as a regular expression.
            // This happens both for the header here and for every data line later. The header map
            // is built for every interface even though only the cross-sell copy reads it, so a
            // headers attribute is needed whenever this method runs.
            csvDelimiter                                          = integrationManagement.getInterfaceAttributeValue(interfaceID, IntegrationConstants.CSV_DELIMETER_ATTR);
            headerMap                                             = getHeaderMap(integrationManagement.getInterfaceAttributeValue(interfaceID, IntegrationConstants.FILE_HEADERS_ATTR), csvDelimiter);

            // The queries properties file is read on every call, so edits to it take effect on the
            // next reprocess. Keys are the interface id followed by a suffix; for interface 42,
            // the first daily join query is 42_DAILY_JOIN_QUERY_1. getProperty returns null for a
            // key that is not there.
            queriesFile                                           = new File(IntegrationConstants.QUERIES_PROPERTIES_PATH);
            queriesInputStream                                    = new FileInputStream(queriesFile);
            queries                                               = new Properties();
            queries.load(queriesInputStream);
            // The stream is closed as soon as loading ends. If load throws, the finally block
            // closes it instead.
            queriesInputStream.close();
            //Create DB Connection
            connection                                            = InterfaceServiceUtil.getConnection();
            // With autocommit off, the temp table copy, master inserts, aggregate writes, failure
            // table rewrite, summary detail delete and temp table cleanup form one transaction. It
            // is either committed at the end or rolled back as a whole.
            connection.setAutoCommit(false);


            //Get field config

            fieldLookupConfStr                                    = integrationManagement.getInterfaceAttributeValue(interfaceID, IntegrationConstants.FIELD_LOOKUP_CONF_ATTR);
            // The field lookup config is a JSON object parsed with the Mongo driver's JSON parser.
            // Each key is optional, and a missing or null key leaves its variable null, or at the
            // default count of one. Later steps need certain keys: table_name for every temp table
            // statement, no_of_params when notexist_lookup is set, daily_table, monthly_table and
            // no_of_join_query_params for the join passes, fields and error_codes when failures
            // remain, and the cs_ keys when cross-selling is on.
            if(fieldLookupConfStr != null){
                fieldLookupConf                                   =  (BasicDBObject)JSON.parse(fieldLookupConfStr);
                // fields maps a field key taken from a failure message either to a display string
                // or to a nested object keyed by metrics type. error_codes maps the same key to a
                // numeric code held as a string. Both are read only when failed rows are written
                // back.
                if(fieldLookupConf.containsField("fields") && fieldLookupConf.get("fields") != null){
                    fieldObj                                      = (BasicDBObject) fieldLookupConf.get("fields");
                }
                if(fieldLookupConf.containsField("error_codes") && fieldLookupConf.get("error_codes") != null){
                    errorCodeObj                                  = (BasicDBObject) fieldLookupConf.get("error_codes");
                }
                // table_name names the per-interface temp table under the kpi schema. It replaces
                // the table_name placeholder in the insert, count, select and delete statements
                // below.
                if(fieldLookupConf.containsField("table_name") && fieldLookupConf.get("table_name") != null){
                    tableName                                     = fieldLookupConf.getString("table_name");
                }
                // notexist_lookup is tested with a substring match, so a value holding both words,
                // such as "actor,metrics", turns on both master checks.
                if(fieldLookupConf.containsField("notexist_lookup") && fieldLookupConf.get("notexist_lookup") != null){
                    notExistLookup                                = fieldLookupConf.getString("notexist_lookup");
                }
                if(fieldLookupConf.containsField("no_of_params") && fieldLookupConf.get("no_of_params") != null){
                    noOfParams                                    = (BasicDBObject) fieldLookupConf.get("no_of_params");
                }
                // daily_table and monthly_table replace the placeholders in the main pass
                // statements. cs_daily_table and cs_monthly_table are used only by the cross-sell
                // passes.
                if(fieldLookupConf.containsField("daily_table") && fieldLookupConf.get("daily_table") != null){
                    dailyTable                                    = fieldLookupConf.getString("daily_table");
                }
                if(fieldLookupConf.containsField("monthly_table") && fieldLookupConf.get("monthly_table") != null){
                    monthlyTable                                  = fieldLookupConf.getString("monthly_table");
                }
                if(fieldLookupConf.containsField("cs_daily_table") && fieldLookupConf.get("cs_daily_table") != null){
                    csDailyTable                                  = fieldLookupConf.getString("cs_daily_table");
                }
                if(fieldLookupConf.containsField("cs_monthly_table") && fieldLookupConf.get("cs_monthly_table") != null){
                    csMonthlyTable                                = fieldLookupConf.getString("cs_monthly_table");
                }
                if(fieldLookupConf.containsField("no_of_join_query_params") && fieldLookupConf.get("no_of_join_query_params") != null){
                    // This count is read with getInt. The two query counts below are cast straight
                    // from the parsed object, so they must be stored as JSON integers and not as
                    // text.
                    noOfJoinQryParams                             = fieldLookupConf.getInt("no_of_join_query_params");
                }
                // Maps each cell key name from the cross-sell mapping row to a pair of header
                // names joined by "~". The pair is used to build the acellid_v and bcellid_v
                // values during the temp table copy.
                if(fieldLookupConf.containsField("cross_sell_lacci_config") && fieldLookupConf.get("cross_sell_lacci_config") != null){
                    crossSellLacciConf                            = (BasicDBObject) fieldLookupConf.get("cross_sell_lacci_config");
                }
                if(fieldLookupConf.containsField("no_of_daily_join_queries") && fieldLookupConf.get("no_of_daily_join_queries") != null){
                    dailyJoinQueryCount                           = (Integer)fieldLookupConf.get("no_of_daily_join_queries");
                }
                if(fieldLookupConf.containsField("no_of_monthly_join_queries") && fieldLookupConf.get("no_of_monthly_join_queries") != null){
                    monthlyJoinQueryCount                         = (Integer)fieldLookupConf.get("no_of_monthly_join_queries");
                }
            }
            // Number of successful data lines buffered before each insertIntoMongo call.
            batchSize                                             = 1000L;

            // The Mongo config is optional. When present it supplies field_config (the fields to
            // copy per line), the replica selector, the schema and the collection name.
            mongoConfStr                                          = integrationManagement.getInterfaceAttributeValue(interfaceID, IntegrationConstants.MONGO_CONFIG_ATTR);

            if(mongoConfStr != null) {
                mongoConfig                                       = new JSONObject(mongoConfStr);
                // field_config must be a JSON array. Each element needs key, dataIndex and
                // data_type entries, plus format or num_format for date types.
                configList                                        = (JSONArray) mongoConfig.get("field_config");

                //Get master client
                if (mongoConfig.getString("replica").equalsIgnoreCase("R1")) {
                    // Each holder class keeps a shared admin client in a static field. When that
                    // field is still null, a new instance is created and the field is read again
                    // straight after. replica must be R1, R4 or R5; any other value leaves
                    // mongoClient null, and getDB then throws.
                    if (TokuUser.adminMongoClient == null) {
                        new TokuUser();
                    }
                    mongoClient                                   = TokuUser.adminMongoClient;
                }
                else if (mongoConfig.getString("replica").equalsIgnoreCase("R4")) {
                    if (TokuR4User.adminMongoClient == null) {
                        new TokuR4User();
                    }
                    mongoClient                                   = TokuR4User.adminMongoClient;
                }
                else if (mongoConfig.getString("replica").equalsIgnoreCase("R5")) {
                    if (TokuStandAloneUser.adminMongoClient == null) {
                        new TokuStandAloneUser();
                    }
                    mongoClient                                   = TokuStandAloneUser.adminMongoClient;
                }
                //Get DB ref
                mongoDb                                           = mongoClient.getDB(mongoConfig.getString("schema"));
                // The collection handle is resolved once here and reused by every insertIntoMongo
                // batch for this file.
                mongoCollection                                   = mongoDb.getCollection(mongoConfig.getString("collection"));
            }

            // Collects the frequency codes mapped to this interface's event type, found by
            // matching system_event_v against the interface id as text. Code 1 enables the daily
            // pass and code 2 the monthly pass. With no mapping rows neither pass runs, but the
            // counts, failure rewrite and cleanup still run.
            frequency                                             = new ArrayList<>();
            queryStatement                                        = connection.prepareStatement("select * from kpi.mp_event_frequency_mapping where event_type_n = (select event_type_n from kpi.ms_event_type_master where system_event_v = ?);");
            queryStatement.setString(1, interfaceID.toString());
            queryResult                                           = queryStatement.executeQuery();
             while (queryResult.next()) {
                            frequency.add(queryResult.getInt("frequency_n"));
            }
            // The statement and result set are closed here so the same variables can be reused for
            // the cross-sell mapping query. The finally block closes them again, which has no
            // effect on already closed JDBC objects.
            queryStatement.close();
            queryResult.close();
           
            // The attribute is optional. When it is absent, crossSellFlagAttr stays null and every
            // cross-sell check below treats cross-selling as off.
            crossSellFlagAtrStr                                   = integrationManagement.getInterfaceAttributeValue(interfaceID, IntegrationConstants.CROSS_SELLING_FLAG_ATTR);
            if(crossSellFlagAtrStr!=null){
                //Read cross selling flag
                crossSellFlagAttr                                 = Boolean.parseBoolean(crossSellFlagAtrStr);
            }
            // Cross-selling needs two things: the attribute set to true and at least one mapping
            // row here. Each row builds a fresh crossSellingObj, so with several rows only the
            // last row's columns remain. Its a_cellid_key_v and b_cellid_key_v values pick entries
            // of cross_sell_lacci_config.
            crossSellingFlag                                      = false;
            queryStatement                                        = connection.prepareStatement("select * from kpi.mp_event_crossell_mapping where event_type_n = (select event_type_n from kpi.ms_event_type_master where system_event_v = ?);");
            queryStatement.setString(1, interfaceID.toString());
            queryResult                                           = queryStatement.executeQuery();
            while (queryResult.next()) {
                crossSellingObj                                   = new JSONObject();
                crossSellingFlag                                  = true;
                for (int m = 1; m < queryResult.getMetaData().getColumnCount(); m++) {
                    crossSellingObj.put(queryResult.getMetaData().getColumnName(m), queryResult.getObject(queryResult.getMetaData().getColumnName(m)));
                }
            }
            queryResult.close();
            queryStatement.close();
            // Prepared now and executed once the counts are known. It clears this file's -1 rows
            // from the failure table before any still-failing rows are written back.
            tmpFaliureTblDeleteQry                                = connection.prepareStatement("delete from kpi.tr_temp_upload_aggr_failure where file_id_n = ? and status_flag_n = ?");

            //Get failure data and re-populate the temp table
            int    insertThreshold                                = 1000;
            TLogger.debug("Data population from failure table to temp table starting ..");
            // Reads only the rows of this file still marked -1, with a fetch size hint of 100
            // rows. The rows are not deleted at this point, so a rollback leaves them in the
            // failure table for a later reprocess.
            queryStatement                                        = connection.prepareStatement("select * from kpi.tr_temp_upload_aggr_failure where file_id_n = ? and status_flag_n = ?");
            queryStatement.setLong(1, file_id);
            queryStatement.setLong(2, -1L);
            queryStatement.setFetchSize(100);
            queryResult                                           = queryStatement.executeQuery();

            // The cross-sell variant adds acellid_v and bcellid_v as parameters 32 and 33; the
            // plain variant has 31 parameters. Both fill the table_name placeholder with the
            // configured temp table name through replaceAll.
            if(crossSellFlagAttr != null && crossSellFlagAttr && crossSellingFlag){
                tempTblInsertQry                                  = connection.prepareStatement("insert into kpi.table_name( id_n, actor_key_v, actor_type_n, actor_id_n, event_type_n, metrics_key_v, metrics_type_n, metrics_id_n, dimension_1_n, dimension_2_n, dimension_3_n, dimension_4_n, dimension_5_n, dimension_6_n, dimension_7_n, dimension_8_n, dimension_9_n, dimension_10_n, no_of_events_n, source_key_v, source_type_n, source_id_n, data_flag_n, instance_key_v, instance_type_n, instance_id_n, system_type_v, correction_v, file_id_n, data_string_v, batch_number_n, acellid_v, bcellid_v) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);".replaceAll("table_name", tableName));
            }
            else{
                tempTblInsertQry                                  = connection.prepareStatement("insert into kpi.table_name( id_n, actor_key_v, actor_type_n, actor_id_n, event_type_n, metrics_key_v, metrics_type_n, metrics_id_n, dimension_1_n, dimension_2_n, dimension_3_n, dimension_4_n, dimension_5_n, dimension_6_n, dimension_7_n, dimension_8_n, dimension_9_n, dimension_10_n, no_of_events_n, source_key_v, source_type_n, source_id_n, data_flag_n, instance_key_v, instance_type_n, instance_id_n, system_type_v, correction_v, file_id_n, data_string_v, batch_number_n ) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);".replaceAll("table_name", tableName));
            }

            // count holds the rows in the current batch. insertedRowCount stays null unless some
            // batch runs, and the check after the loop uses that to spot an empty failure set.
            int count                                             = 0;
            int[] insertedRowCount                                = null;

            // Every failure row is copied column by column into the temp table, tagged with its
            // original file_id_n. The not-exist and join queries, which are bound to the file id,
            // read the rows from there.
            while (queryResult.next()) {
                tempTblInsertQry.setLong(1, queryResult.getLong("id_n"));
                tempTblInsertQry.setString(2, queryResult.getString("actor_key_v"));
                tempTblInsertQry.setLong(3, queryResult.getLong("actor_type_n"));
                tempTblInsertQry.setLong(4, queryResult.getLong("actor_id_n"));
                tempTblInsertQry.setLong(5, queryResult.getLong("event_type_n"));
                tempTblInsertQry.setString(6, queryResult.getString("metrics_key_v"));
                tempTblInsertQry.setLong(7, queryResult.getLong("metrics_type_n"));
                tempTblInsertQry.setLong(8, queryResult.getLong("metrics_id_n"));
                // getLong returns 0 for SQL NULL. wasNull is therefore checked after each
                // dimension read, so a NULL dimension stays NULL in the copy instead of becoming
                // 0. The same check repeats for all ten dimensions in every copy in this method.
                Long dim_1                                        = queryResult.getLong("dimension_1_n");
                if (queryResult.wasNull()) {
                    tempTblInsertQry.setNull(9, Types.NULL);
                } else {
                    tempTblInsertQry.setLong(9, dim_1);
                }
                Long dim_2                                        = queryResult.getLong("dimension_2_n");
                if (queryResult.wasNull()) {
                    tempTblInsertQry.setNull(10, Types.NULL);
                } else {
                    tempTblInsertQry.setLong(10, dim_2);
                }
                Long dim_3                                        = queryResult.getLong("dimension_3_n");
                if (queryResult.wasNull()) {
                    tempTblInsertQry.setNull(11, Types.NULL);
                } else {
                    tempTblInsertQry.setLong(11, dim_3);
                }
                Long dim_4                                        = queryResult.getLong("dimension_4_n");
                if (queryResult.wasNull()) {
                    tempTblInsertQry.setNull(12, Types.NULL);
                } else {
                    tempTblInsertQry.setLong(12, dim_4);
                }
                Long dim_5                                        = queryResult.getLong("dimension_5_n");
                if (queryResult.wasNull()) {
                    tempTblInsertQry.setNull(13, Types.NULL);
                } else {
                    tempTblInsertQry.setLong(13, dim_5);
                }
                Long dim_6                                        = queryResult.getLong("dimension_6_n");
                if (queryResult.wasNull()) {
                    tempTblInsertQry.setNull(14, Types.NULL);
                } else {
                    tempTblInsertQry.setLong(14, dim_6);
                }
                Long dim_7                                        = queryResult.getLong("dimension_7_n");
                if (queryResult.wasNull()) {
                    tempTblInsertQry.setNull(15, Types.NULL);
                } else {
                    tempTblInsertQry.setLong(15, dim_7);
                }
                Long dim_8                                        = queryResult.getLong("dimension_8_n");
                if (queryResult.wasNull()) {
                    tempTblInsertQry.setNull(16, Types.NULL);
                } else {
                    tempTblInsertQry.setLong(16, dim_8);
                }
                Long dim_9                                        = queryResult.getLong("dimension_9_n");
                if (queryResult.wasNull()) {
                    tempTblInsertQry.setNull(17, Types.NULL);
                } else {
                    tempTblInsertQry.setLong(17, dim_9);
                }
                Long dim_10                                       = queryResult.getLong("dimension_10_n");
                if (queryResult.wasNull()) {
                    tempTblInsertQry.setNull(18, Types.NULL);
                } else {
                    tempTblInsertQry.setLong(18, dim_10);
                }
                // The remaining numeric columns are copied with getLong and no null check, so a
                // NULL in any of them is written as 0. Text columns go through getString, which
                // keeps NULL.
                tempTblInsertQry.setLong(19, queryResult.getLong("no_of_events_n"));
                tempTblInsertQry.setString(20, queryResult.getString("source_key_v"));
                tempTblInsertQry.setLong(21, queryResult.getLong("source_type_n"));
                tempTblInsertQry.setLong(22, queryResult.getLong("source_id_n"));
                tempTblInsertQry.setLong(23, queryResult.getLong("data_flag_n"));
                tempTblInsertQry.setString(24, queryResult.getString("instance_key_v"));
                tempTblInsertQry.setLong(25, queryResult.getLong("instance_type_n"));
                tempTblInsertQry.setLong(26, queryResult.getLong("instance_id_n"));
                tempTblInsertQry.setString(27, queryResult.getString("system_type_v"));
                tempTblInsertQry.setString(28, queryResult.getString("correction_v"));
                tempTblInsertQry.setLong(29, queryResult.getLong("file_id_n"));
                tempTblInsertQry.setString(30, queryResult.getString("data_string_v"));
                tempTblInsertQry.setLong(31, queryResult.getLong("batch_number_n"));
                // For cross-sell rows, the two cell id columns are rebuilt from the raw data line.
                // Example: header "A,B,C,D", config entry "B~D" and data line "x,12,y,34" give B=1
                // and D=3 from headerMap, so the value is "12~34". A header name missing from
                // headerMap yields a null index, and the list lookup then throws.
                if(crossSellFlagAttr != null && crossSellFlagAttr && crossSellingFlag){
                    dataString                                    = Arrays.asList(queryResult.getString("data_string_v").split(csvDelimiter));
                    alacciConf                                    = crossSellLacciConf.getString(crossSellingObj.getString("a_cellid_key_v")).split("~");
                    blacciConf                                    = crossSellLacciConf.getString(crossSellingObj.getString("b_cellid_key_v")).split("~");
                    tempTblInsertQry.setString(32, (dataString.get(headerMap.get(alacciConf[0])) + "~" + dataString.get(headerMap.get(alacciConf[1]))));
                    tempTblInsertQry.setString(33, (dataString.get(headerMap.get(blacciConf[0])) + "~" + dataString.get(headerMap.get(blacciConf[1]))));
                }
                tempTblInsertQry.addBatch();
                // Runs a batch every 1000 rows. With 2,500 failure rows, batches run at 1,000 and
                // 2,000, and the remaining 500 go out after the loop.
                if(++count >= insertThreshold){
                    insertedRowCount                              = tempTblInsertQry.executeBatch();
                    TLogger.debug(insertedRowCount.length + " rows inserted..");
                    count                                         = 0;
                }
            }
            // Flushes the last partial batch. When the row count is an exact multiple of 1000,
            // count is 0 here and nothing more runs.
            if(count > 0){
                insertedRowCount                                  = tempTblInsertQry.executeBatch();
                TLogger.debug(insertedRowCount.length + " rows inserted..");
            }
            queryResult.close();
            tempTblInsertQry.close();

            // No batch ran, which means the failure table held no -1 rows for this file. The
            // method returns without committing and without changing the summary, and the finally
            // block still closes the connection.
            if(insertedRowCount == null){
                TLogger.debug("No valid entries found to reprocess in failure table against File Id :: " + file_id);
                return;
            }
            TLogger.debug("Data Insertion completed..");

            // These master checks run before the join passes on the same connection. The master
            // rows they insert are therefore visible to the join queries inside the still
            // uncommitted transaction.
            if(notExistLookup != null){

                // Actor check: the configured query returns actor keys and types found in the temp
                // data but missing from the master. Each one becomes a new ms_actor_master row.
                if(notExistLookup.contains("actor")){
                    TLogger.debug("Validating actors..");
                    int counter                                   = 0;
                    actorMetricInsertQuery                        = connection.prepareStatement("insert into kpi.ms_actor_master(actor_id_v, actor_type_n) values (?, ?)");
                    actorMetricNotExistQuery                      = connection.prepareStatement(queries.getProperty(interfaceID + "_ACTOR_NOT_EXIST_QUERY"));
                    // Every parameter of the not-exist query is bound to the file id, and
                    // no_of_params.actor gives how many there are. A value of 2 binds the file id
                    // to parameters 1 and 2. noOfParams must be configured whenever this branch
                    // runs.
                    int params                                    = noOfParams.getInt("actor");
                    for(int i=0; i< params; i++){
                        actorMetricNotExistQuery.setLong(i+1, file_id);
                    }
                    actorMetricResultSet                          = actorMetricNotExistQuery.executeQuery();
                    while (actorMetricResultSet.next()){
                        counter++;
                        actorMetricInsertQuery.setString(1, actorMetricResultSet.getString("actor_key_v"));
                        actorMetricInsertQuery.setLong(2,  actorMetricResultSet.getLong("actor_type_n"));
                        actorMetricInsertQuery.addBatch();
                        // Missing actors are inserted in batches of 1000 as the batch fills, and
                        // the remainder is executed after the loop.
                        if(counter == 1000){
                            int[] rowsUpdated                     = actorMetricInsertQuery.executeBatch();
                            TLogger.debug( rowsUpdated.length + " Rows Inserted - Actor..");
                            counter                               = 0;
                        }
                    }
                    if(counter > 0){
                        int[] rowsUpdated                         = actorMetricInsertQuery.executeBatch();
                        TLogger.debug( rowsUpdated.length + " Rows Inserted - Actor..");
                    }
                    actorMetricResultSet.close();
                    actorMetricNotExistQuery.close();
                    actorMetricInsertQuery.close();
                }

                // Metrics check: works like the actor check, with its own query key and
                // no_of_params.metrics count.
                if(notExistLookup.contains("metrics")){
                    TLogger.debug("Validating metrics..");
                    int counter                                   = 0;
                    actorMetricInsertQuery                        = connection.prepareStatement("insert into kpi.ms_metrics_master(metrics_name_v, description_v, metrics_type_n, ext_reference_id_v, definition_v) values (?, ?, ?, ?, ?)");
                    actorMetricNotExistQuery                      = connection.prepareStatement(queries.getProperty(interfaceID + "_METRICS_NOT_EXIST_QUERY"));
                    int params                                    = noOfParams.getInt("metrics");
                    for(int i=0; i< params; i++){
                        actorMetricNotExistQuery.setLong(i+1, file_id);
                    }
                    actorMetricResultSet                          = actorMetricNotExistQuery.executeQuery();
                    while (actorMetricResultSet.next()){
                        counter++;
                        // The metrics key is used as name, description and external reference
                        // alike, and every new metrics row gets the fixed definition "Interface".
                        actorMetricInsertQuery.setString(1, actorMetricResultSet.getString("metrics_key_v"));
                        actorMetricInsertQuery.setString(2,  actorMetricResultSet.getString("metrics_key_v"));
                        actorMetricInsertQuery.setLong(3,  actorMetricResultSet.getLong("metrics_type_n"));
                        actorMetricInsertQuery.setString(4,  actorMetricResultSet.getString("metrics_key_v"));
                        actorMetricInsertQuery.setString(5,  "Interface");
                        actorMetricInsertQuery.addBatch();
                        if(counter == 1000){
                            int[] rowsUpdated                     = actorMetricInsertQuery.executeBatch();
                            TLogger.debug( rowsUpdated.length + " Rows Inserted - Metrics..");
                            counter                               = 0;
                        }
                    }
                    if(counter > 0){
                        int[] rowsUpdated                         = actorMetricInsertQuery.executeBatch();
                        TLogger.debug( rowsUpdated.length + " Rows Inserted - Metrics..");
                    }
                    actorMetricResultSet.close();
                    actorMetricNotExistQuery.close();
                    actorMetricInsertQuery.close();
                }
            }

            // Join queries start here
            try {
                TLogger.debug("Starting Join Query");
                // Daily pass, run only when frequency code 1 is mapped. For the interface matching
                // ORG_BALANCE_INTERFACE_ID, the insert is an upsert: on conflict with the listed
                // key columns, the dimensions and event count are overwritten by parameters 24 to
                // 34. Other interfaces use a plain insert with 23 parameters.
                if(frequency.contains(1)){
                    if(interfaceID.longValue() == IntegrationConstants.ORG_BALANCE_INTERFACE_ID.longValue()){
                        dailyTblInsertStmnt                       = connection.prepareStatement("INSERT INTO kpi.daily_table( day_id_n, actor_type_n, actor_id_n, event_type_n, metrics_type_n, metrics_id_n, dimension_1_n, dimension_2_n, dimension_3_n, dimension_4_n, dimension_5_n, dimension_6_n, dimension_7_n, dimension_8_n, dimension_9_n, dimension_10_n, no_of_events_n, source_type_n, source_id_n, data_flag_n, instance_type_n, instance_id_n, system_type_v ) values ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ) on conflict ( day_id_n, actor_type_n, actor_id_n, event_type_n, metrics_type_n, metrics_id_n, source_type_n, source_id_n, data_flag_n, instance_type_n, instance_id_n ) do update set dimension_1_n = ?, dimension_2_n = ?, dimension_3_n = ?, dimension_4_n = ?, dimension_5_n = ?, dimension_6_n = ?, dimension_7_n = ?, dimension_8_n = ?, dimension_9_n = ?, dimension_10_n = ?, no_of_events_n = ?;".replaceAll("daily_table", dailyTable));
                    }
                    else{
                        dailyTblInsertStmnt                           = connection.prepareStatement("INSERT INTO kpi.daily_table(day_id_n, actor_type_n, actor_id_n, event_type_n, metrics_type_n, metrics_id_n, dimension_1_n, dimension_2_n, dimension_3_n, dimension_4_n, dimension_5_n, dimension_6_n, dimension_7_n, dimension_8_n, dimension_9_n, dimension_10_n, no_of_events_n, source_type_n, source_id_n, data_flag_n, instance_type_n, instance_id_n, system_type_v) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);".replaceAll("daily_table", dailyTable));
                    }
                    // Updates an existing aggregate row matched on day, event, actor, metrics,
                    // source, data flag and instance. It overwrites the ten dimensions and the
                    // event count, and sets last_updated_time_dt from the database clock.
                    dailyTblUpdateStmnt                       = connection.prepareStatement("UPDATE kpi.daily_table SET dimension_1_n = ?, dimension_2_n = ?, dimension_3_n = ?, dimension_4_n = ?, dimension_5_n = ?, dimension_6_n = ?, dimension_7_n = ?, dimension_8_n = ?, dimension_9_n = ?, dimension_10_n = ?, no_of_events_n = ?, last_updated_time_dt = ( select now() ) WHERE day_id_n = ? and event_type_n = ? and actor_type_n = ? and actor_id_n = ? and metrics_type_n = ? and metrics_id_n = ? and source_type_n = ? and source_id_n = ? and data_flag_n = ? and instance_type_n = ? and instance_id_n = ?".replaceAll("daily_table", dailyTable));
                    // Counters and timers are reset per pass. The insert and update statements are
                    // shared by all numbered join queries of the pass, so a partly filled batch
                    // from one query carries into the next and is flushed after the last query.
                    updateCount                               = 0;
                    insertCount                               = 0;
                    updateTime                                = 0L;
                    insertTime                                = 0L;
                    // Runs the _DAILY_JOIN_QUERY_1 to _N entries for this interface, where N is
                    // no_of_daily_join_queries (default 1). Each query gets the file id in each of
                    // its no_of_join_query_params parameters, so that key must be set whenever
                    // this pass runs.
                    for (int di = 1; di <= dailyJoinQueryCount; di++) {
                        Long lookUpQryTm                      = System.currentTimeMillis();
                        dailyTblJoinStmnt                     = connection.prepareStatement(queries.getProperty(interfaceID + "_DAILY_JOIN_QUERY_" + di));
                        for(int i=0; i<noOfJoinQryParams; i++){
                            dailyTblJoinStmnt.setLong(i + 1, file_id);
                        }
                        dailyTblJoinStmnt.setFetchSize(100);
                        joinResultSet                         = dailyTblJoinStmnt.executeQuery();
                        // The logged time covers preparing and executing the query only, not
                        // reading its rows. Integer conversion to seconds reports anything under
                        // one second as 0.
                        TLogger.info("Time taken to execute " + interfaceID + "_DAILY_JOIN_QUERY_" + di + "  :: " + TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lookUpQryTm) + " Seconds");
                        while (joinResultSet.next()) {
                            // Each join row is sent to either insert or update. A null or empty
                            // day_id_n means no aggregate row exists yet, so one is inserted;
                            // otherwise the existing row is updated. In both branches the day
                            // value written or matched comes from the result's id_n column.
                            if ((joinResultSet.getString("day_id_n") == null) || (joinResultSet.getString("day_id_n").isEmpty())) {
                                dailyTblInsertStmnt.setLong(1, joinResultSet.getLong("id_n"));
                                dailyTblInsertStmnt.setLong(2, joinResultSet.getLong("actor_type_n"));
                                dailyTblInsertStmnt.setLong(3, joinResultSet.getLong("actor_id_n"));
                                dailyTblInsertStmnt.setLong(4, joinResultSet.getLong("event_type_n"));
                                dailyTblInsertStmnt.setLong(5, joinResultSet.getLong("metrics_type_n"));
                                dailyTblInsertStmnt.setLong(6, joinResultSet.getLong("metrics_id_n"));
                                Long dim_1                            = joinResultSet.getLong("dimension_1_n");
                                if (joinResultSet.wasNull()) {
                                    dailyTblInsertStmnt.setNull(7, Types.NULL);
                                } else {
                                    dailyTblInsertStmnt.setLong(7, dim_1);
                                }
                                Long dim_2 = joinResultSet.getLong("dimension_2_n");
                                if (joinResultSet.wasNull()) {
                                    dailyTblInsertStmnt.setNull(8, Types.NULL);
                                } else {
                                    dailyTblInsertStmnt.setLong(8, dim_2);
                                }
                                Long dim_3 = joinResultSet.getLong("dimension_3_n");
                                if (joinResultSet.wasNull()) {
                                    dailyTblInsertStmnt.setNull(9, Types.NULL);
                                } else {
                                    dailyTblInsertStmnt.setLong(9, dim_3);
                                }
                                Long dim_4 = joinResultSet.getLong("dimension_4_n");
                                if (joinResultSet.wasNull()) {
                                    dailyTblInsertStmnt.setNull(10, Types.NULL);
                                } else {
                                    dailyTblInsertStmnt.setLong(10, dim_4);
                                }
                                Long dim_5 = joinResultSet.getLong("dimension_5_n");
                                if (joinResultSet.wasNull()) {
                                    dailyTblInsertStmnt.setNull(11, Types.NULL);
                                } else {
                                    dailyTblInsertStmnt.setLong(11, dim_5);
                                }
                                Long dim_6 = joinResultSet.getLong("dimension_6_n");
                                if (joinResultSet.wasNull()) {
                                    dailyTblInsertStmnt.setNull(12, Types.NULL);
                                } else {
                                    dailyTblInsertStmnt.setLong(12, dim_6);
                                }
                                Long dim_7 = joinResultSet.getLong("dimension_7_n");
                                if (joinResultSet.wasNull()) {
                                    dailyTblInsertStmnt.setNull(13, Types.NULL);
                                } else {
                                    dailyTblInsertStmnt.setLong(13, dim_7);
                                }
                                Long dim_8 = joinResultSet.getLong("dimension_8_n");
                                if (joinResultSet.wasNull()) {
                                    dailyTblInsertStmnt.setNull(14, Types.NULL);
                                } else {
                                    dailyTblInsertStmnt.setLong(14, dim_8);
                                }
                                Long dim_9 = joinResultSet.getLong("dimension_9_n");
                                if (joinResultSet.wasNull()) {
                                    dailyTblInsertStmnt.setNull(15, Types.NULL);
                                } else {
                                    dailyTblInsertStmnt.setLong(15, dim_9);
                                }
                                Long dim_10 = joinResultSet.getLong("dimension_10_n");
                                if (joinResultSet.wasNull()) {
                                    dailyTblInsertStmnt.setNull(16, Types.NULL);
                                } else {
                                    dailyTblInsertStmnt.setLong(16, dim_10);
                                }
                                dailyTblInsertStmnt.setLong(17, joinResultSet.getLong("no_of_events_n"));
                                dailyTblInsertStmnt.setLong(18, joinResultSet.getLong("source_type_n"));
                                dailyTblInsertStmnt.setLong(19, joinResultSet.getLong("source_id_n"));
                                dailyTblInsertStmnt.setLong(20, joinResultSet.getLong("data_flag_n"));
                                dailyTblInsertStmnt.setLong(21, joinResultSet.getLong("instance_type_n"));
                                dailyTblInsertStmnt.setLong(22, joinResultSet.getLong("instance_id_n"));
                                // Every row written by this pass is tagged with system type
                                // "External".
                                dailyTblInsertStmnt.setString(23, "External");
                                // Only the upsert text has parameters 24 to 34. They receive the
                                // same dimension and event-count values as 7 to 17, so a
                                // conflicting row ends up holding the incoming values.
                                if(interfaceID.longValue() == IntegrationConstants.ORG_BALANCE_INTERFACE_ID.longValue()){
                                    dim_1                             = joinResultSet.getLong("dimension_1_n");
                                    if (joinResultSet.wasNull()) {
                                        dailyTblInsertStmnt.setNull(24, Types.NULL);
                                    } else {
                                        dailyTblInsertStmnt.setLong(24, dim_1);
                                    }
                                    dim_2 = joinResultSet.getLong("dimension_2_n");
                                    if (joinResultSet.wasNull()) {
                                        dailyTblInsertStmnt.setNull(25, Types.NULL);
                                    } else {
                                        dailyTblInsertStmnt.setLong(25, dim_2);
                                    }
                                    dim_3  = joinResultSet.getLong("dimension_3_n");
                                    if (joinResultSet.wasNull()) {
                                        dailyTblInsertStmnt.setNull(26, Types.NULL);
                                    } else {
                                        dailyTblInsertStmnt.setLong(26, dim_3);
                                    }
                                    dim_4 = joinResultSet.getLong("dimension_4_n");
                                    if (joinResultSet.wasNull()) {
                                        dailyTblInsertStmnt.setNull(27, Types.NULL);
                                    } else {
                                        dailyTblInsertStmnt.setLong(27, dim_4);
                                    }
                                    dim_5 = joinResultSet.getLong("dimension_5_n");
                                    if (joinResultSet.wasNull()) {
                                        dailyTblInsertStmnt.setNull(28, Types.NULL);
                                    } else {
                                        dailyTblInsertStmnt.setLong(28, dim_5);
                                    }
                                    dim_6 = joinResultSet.getLong("dimension_6_n");
                                    if (joinResultSet.wasNull()) {
                                        dailyTblInsertStmnt.setNull(29, Types.NULL);
                                    } else {
                                        dailyTblInsertStmnt.setLong(29, dim_6);
                                    }
                                    dim_7 = joinResultSet.getLong("dimension_7_n");
                                    if (joinResultSet.wasNull()) {
                                        dailyTblInsertStmnt.setNull(30, Types.NULL);
                                    } else {
                                        dailyTblInsertStmnt.setLong(30, dim_7);
                                    }
                                    dim_8 = joinResultSet.getLong("dimension_8_n");
                                    if (joinResultSet.wasNull()) {
                                        dailyTblInsertStmnt.setNull(31, Types.NULL);
                                    } else {
                                        dailyTblInsertStmnt.setLong(31, dim_8);
                                    }
                                    dim_9 = joinResultSet.getLong("dimension_9_n");
                                    if (joinResultSet.wasNull()) {
                                        dailyTblInsertStmnt.setNull(32, Types.NULL);
                                    } else {
                                        dailyTblInsertStmnt.setLong(32, dim_9);
                                    }
                                    dim_10 = joinResultSet.getLong("dimension_10_n");
                                    if (joinResultSet.wasNull()) {
                                        dailyTblInsertStmnt.setNull(33, Types.NULL);
                                    } else {
                                        dailyTblInsertStmnt.setLong(33, dim_10);
                                    }
                                    dailyTblInsertStmnt.setLong(34, joinResultSet.getLong("no_of_events_n"));
                                }
                                // insertCount drives the insert batching. dailyDataCount counts
                                // every routed row, insert or update, for the one-sided check
                                // after the monthly pass.
                                insertCount++;
                                dailyDataCount++;
                                dailyTblInsertStmnt.addBatch();
                                if (insertCount >= insertThreshold) {
                                    insertTm = System.currentTimeMillis();
                                    dailyTblInsertStmnt.executeBatch();
                                    insertTime = insertTime + TimeUnit.MILLISECONDS.toMillis(System.currentTimeMillis() - insertTm);
                                    insertCount = 0;
                                }
                            } else {
                                // Update parameters 1 to 11 carry the new dimension and event
                                // values, and 12 to 22 carry the key columns, with id_n again
                                // supplying the day value.
                                Long dim_1                            = joinResultSet.getLong("dimension_1_n");
                                if (joinResultSet.wasNull()) {
                                    dailyTblUpdateStmnt.setNull(1, Types.NULL);
                                } else {
                                    dailyTblUpdateStmnt.setLong(1, dim_1);
                                }
                                Long dim_2 = joinResultSet.getLong("dimension_2_n");
                                if (joinResultSet.wasNull()) {
                                    dailyTblUpdateStmnt.setNull(2, Types.NULL);
                                } else {
                                    dailyTblUpdateStmnt.setLong(2, dim_2);
                                }
                                Long dim_3 = joinResultSet.getLong("dimension_3_n");
                                if (joinResultSet.wasNull()) {
                                    dailyTblUpdateStmnt.setNull(3, Types.NULL);
                                } else {
                                    dailyTblUpdateStmnt.setLong(3, dim_3);
                                }
                                Long dim_4 = joinResultSet.getLong("dimension_4_n");
                                if (joinResultSet.wasNull()) {
                                    dailyTblUpdateStmnt.setNull(4, Types.NULL);
                                } else {
                                    dailyTblUpdateStmnt.setLong(4, dim_4);
                                }
                                Long dim_5 = joinResultSet.getLong("dimension_5_n");
                                if (joinResultSet.wasNull()) {
                                    dailyTblUpdateStmnt.setNull(5, Types.NULL);
                                } else {
                                    dailyTblUpdateStmnt.setLong(5, dim_5);
                                }
                                Long dim_6 = joinResultSet.getLong("dimension_6_n");
                                if (joinResultSet.wasNull()) {
                                    dailyTblUpdateStmnt.setNull(6, Types.NULL);
                                } else {
                                    dailyTblUpdateStmnt.setLong(6, dim_6);
                                }
                                Long dim_7 = joinResultSet.getLong("dimension_7_n");
                                if (joinResultSet.wasNull()) {
                                    dailyTblUpdateStmnt.setNull(7, Types.NULL);
                                } else {
                                    dailyTblUpdateStmnt.setLong(7, dim_7);
                                }
                                Long dim_8 = joinResultSet.getLong("dimension_8_n");
                                if (joinResultSet.wasNull()) {
                                    dailyTblUpdateStmnt.setNull(8, Types.NULL);
                                } else {
                                    dailyTblUpdateStmnt.setLong(8, dim_8);
                                }
                                Long dim_9 = joinResultSet.getLong("dimension_9_n");
                                if (joinResultSet.wasNull()) {
                                    dailyTblUpdateStmnt.setNull(9, Types.NULL);
                                } else {
                                    dailyTblUpdateStmnt.setLong(9, dim_9);
                                }
                                Long dim_10 = joinResultSet.getLong("dimension_10_n");
                                if (joinResultSet.wasNull()) {
                                    dailyTblUpdateStmnt.setNull(10, Types.NULL);
                                } else {
                                    dailyTblUpdateStmnt.setLong(10, dim_10);
                                }
                                dailyTblUpdateStmnt.setLong(11, joinResultSet.getLong("no_of_events_n"));
                                dailyTblUpdateStmnt.setLong(12, joinResultSet.getLong("id_n"));
                                dailyTblUpdateStmnt.setLong(13, joinResultSet.getLong("event_type_n"));
                                dailyTblUpdateStmnt.setLong(14, joinResultSet.getLong("actor_type_n"));
                                dailyTblUpdateStmnt.setLong(15, joinResultSet.getLong("actor_id_n"));
                                dailyTblUpdateStmnt.setLong(16, joinResultSet.getLong("metrics_type_n"));
                                dailyTblUpdateStmnt.setLong(17, joinResultSet.getLong("metrics_id_n"));
                                dailyTblUpdateStmnt.setLong(18, joinResultSet.getLong("source_type_n"));
                                dailyTblUpdateStmnt.setLong(19, joinResultSet.getLong("source_id_n"));
                                dailyTblUpdateStmnt.setLong(20, joinResultSet.getLong("data_flag_n"));
                                dailyTblUpdateStmnt.setLong(21, joinResultSet.getLong("instance_type_n"));
                                dailyTblUpdateStmnt.setLong(22, joinResultSet.getLong("instance_id_n"));
                                updateCount++;
                                dailyDataCount++;
                                dailyTblUpdateStmnt.addBatch();
                                // Updates batch separately from inserts, each against the same
                                // threshold of 1000, so the two counters fill independently.
                                if (updateCount >= insertThreshold) {
                                    updtTm      = System.currentTimeMillis();
                                    dailyTblUpdateStmnt.executeBatch();
                                    updateTime  = updateTime + TimeUnit.MILLISECONDS.toMillis(System.currentTimeMillis() - updtTm);
                                    updateCount = 0;
                                }
                            }
                        }
                        // Each numbered query's result set and statement are closed before the
                        // next query is prepared. The shared insert and update statements stay
                        // open until the pass ends.
                        joinResultSet.close();
                        dailyTblJoinStmnt.close();
                    }
                    // After the reset inside the loop each counter is below 1000, so the modulo
                    // equals the count itself, and a leftover batch runs only when it is
                    // non-empty.
                    if (updateCount % insertThreshold > 0) {
                        updtTm     = System.currentTimeMillis();
                        dailyTblUpdateStmnt.executeBatch();
                        updateTime = updateTime + TimeUnit.MILLISECONDS.toMillis(System.currentTimeMillis() - updtTm);
                    }
                    if (insertCount % insertThreshold > 0) {
                        insertTm    = System.currentTimeMillis();
                        dailyTblInsertStmnt.executeBatch();
                        insertTime  = insertTime + TimeUnit.MILLISECONDS.toMillis(System.currentTimeMillis() - insertTm);
                    }
                    // Total time spent executing insert and update batches in this pass, summed
                    // over all numbered queries.
                    TLogger.info("Daily Table - Total Insert time :: " + insertTime + " ms");
                    TLogger.info("Daily Table - Total update time :: " + updateTime + " ms");
                    dailyTblInsertStmnt.close();
                    dailyTblUpdateStmnt.close();
                }
                // Monthly pass, run only when frequency code 2 is mapped. It mirrors the daily
                // pass with month_id_n instead of day_id_n, and has no upsert variant for any
                // interface.
                if(frequency.contains(2)){
                    monthlyTblInsertStmnt                     = connection.prepareStatement("INSERT INTO kpi.monthly_table(month_id_n, actor_type_n, actor_id_n, event_type_n, metrics_type_n, metrics_id_n, dimension_1_n, dimension_2_n, dimension_3_n, dimension_4_n, dimension_5_n, dimension_6_n, dimension_7_n, dimension_8_n, dimension_9_n, dimension_10_n, no_of_events_n, source_type_n, source_id_n, data_flag_n, instance_type_n, instance_id_n, system_type_v) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);".replaceAll("monthly_table", monthlyTable));
                    monthlyTblUpdateStmnt                     = connection.prepareStatement("UPDATE kpi.monthly_table SET dimension_1_n = ?, dimension_2_n = ?, dimension_3_n = ?, dimension_4_n = ?, dimension_5_n = ?, dimension_6_n = ?, dimension_7_n = ?, dimension_8_n = ?, dimension_9_n = ?, dimension_10_n = ?, no_of_events_n = ?, last_updated_time_dt = ( select now() ) WHERE month_id_n = ? and event_type_n = ? and actor_type_n = ? and actor_id_n = ? and metrics_type_n = ? and metrics_id_n = ? and source_type_n = ? and source_id_n = ? and data_flag_n = ? and instance_type_n = ? and instance_id_n = ?".replaceAll("monthly_table", monthlyTable));
                    updateCount                               = 0;
                    insertCount                               = 0;
                    updateTime                                = 0L;
                    insertTime                                = 0L;
                    // Runs the _MONTHLY_JOIN_QUERY_1 to _N entries, with N from
                    // no_of_monthly_join_queries. It binds the file id to the same number of
                    // parameters, no_of_join_query_params, as the daily queries.
                    for (int mi = 1; mi <= monthlyJoinQueryCount; mi++) {
                        Long lookUpQryTm                      = System.currentTimeMillis();
                        String query                          = queries.getProperty(interfaceID + "_MONTHLY_JOIN_QUERY_" + mi);
                        monthlyTblJoinStmnt                   = connection.prepareStatement(query);
                        for(int i=0; i<noOfJoinQryParams; i++){
                            monthlyTblJoinStmnt.setLong(i + 1, file_id);
                        }
                        monthlyTblJoinStmnt.setFetchSize(100);
                        joinResultSet                         = monthlyTblJoinStmnt.executeQuery();
                        TLogger.info("Time taken to execute " + interfaceID + "_MONTHLY_JOIN_QUERY_" + mi + " :: " + TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lookUpQryTm) + " Seconds");
                        while (joinResultSet.next()) {
                            // A null or empty month_id_n in the join result means a new monthly
                            // row. The insert takes its month value from id_n, like the daily
                            // insert does.
                            if ( (joinResultSet.getString("month_id_n") == null) || (joinResultSet.getString("month_id_n").isEmpty())) {
                                monthlyTblInsertStmnt.setLong(1, joinResultSet.getLong("id_n"));
                                monthlyTblInsertStmnt.setLong(2, joinResultSet.getLong("actor_type_n"));
                                monthlyTblInsertStmnt.setLong(3, joinResultSet.getLong("actor_id_n"));
                                monthlyTblInsertStmnt.setLong(4, joinResultSet.getLong("event_type_n"));
                                monthlyTblInsertStmnt.setLong(5, joinResultSet.getLong("metrics_type_n"));
                                monthlyTblInsertStmnt.setLong(6, joinResultSet.getLong("metrics_id_n"));
                                Long dim_1                            = joinResultSet.getLong("dimension_1_n");
                                if (joinResultSet.wasNull()) {
                                    monthlyTblInsertStmnt.setNull(7, Types.NULL);
                                } else {
                                    monthlyTblInsertStmnt.setLong(7, dim_1);
                                }
                                Long dim_2 = joinResultSet.getLong("dimension_2_n");
                                if (joinResultSet.wasNull()) {
                                    monthlyTblInsertStmnt.setNull(8, Types.NULL);
                                } else {
                                    monthlyTblInsertStmnt.setLong(8, dim_2);
                                }
                                Long dim_3 = joinResultSet.getLong("dimension_3_n");
                                if (joinResultSet.wasNull()) {
                                    monthlyTblInsertStmnt.setNull(9, Types.NULL);
                                } else {
                                    monthlyTblInsertStmnt.setLong(9, dim_3);
                                }
                                Long dim_4 = joinResultSet.getLong("dimension_4_n");
                                if (joinResultSet.wasNull()) {
                                    monthlyTblInsertStmnt.setNull(10, Types.NULL);
                                } else {
                                    monthlyTblInsertStmnt.setLong(10, dim_4);
                                }
                                Long dim_5 = joinResultSet.getLong("dimension_5_n");
                                if (joinResultSet.wasNull()) {
                                    monthlyTblInsertStmnt.setNull(11, Types.NULL);
                                } else {
                                    monthlyTblInsertStmnt.setLong(11, dim_5);
                                }
                                Long dim_6 = joinResultSet.getLong("dimension_6_n");
                                if (joinResultSet.wasNull()) {
                                    monthlyTblInsertStmnt.setNull(12, Types.NULL);
                                } else {
                                    monthlyTblInsertStmnt.setLong(12, dim_6);
                                }
                                Long dim_7 = joinResultSet.getLong("dimension_7_n");
                                if (joinResultSet.wasNull()) {
                                    monthlyTblInsertStmnt.setNull(13, Types.NULL);
                                } else {
                                    monthlyTblInsertStmnt.setLong(13, dim_7);
                                }
                                Long dim_8 = joinResultSet.getLong("dimension_8_n");
                                if (joinResultSet.wasNull()) {
                                    monthlyTblInsertStmnt.setNull(14, Types.NULL);
                                } else {
                                    monthlyTblInsertStmnt.setLong(14, dim_8);
                                }
                                Long dim_9 = joinResultSet.getLong("dimension_9_n");
                                if (joinResultSet.wasNull()) {
                                    monthlyTblInsertStmnt.setNull(15, Types.NULL);
                                } else {
                                    monthlyTblInsertStmnt.setLong(15, dim_9);
                                }
                                Long dim_10 = joinResultSet.getLong("dimension_10_n");
                                if (joinResultSet.wasNull()) {
                                    monthlyTblInsertStmnt.setNull(16, Types.NULL);
                                } else {
                                    monthlyTblInsertStmnt.setLong(16, dim_10);
                                }
                                monthlyTblInsertStmnt.setLong(17, joinResultSet.getLong("no_of_events_n"));
                                monthlyTblInsertStmnt.setLong(18, joinResultSet.getLong("source_type_n"));
                                monthlyTblInsertStmnt.setLong(19, joinResultSet.getLong("source_id_n"));
                                monthlyTblInsertStmnt.setLong(20, joinResultSet.getLong("data_flag_n"));
                                monthlyTblInsertStmnt.setLong(21, joinResultSet.getLong("instance_type_n"));
                                monthlyTblInsertStmnt.setLong(22, joinResultSet.getLong("instance_id_n"));
                                monthlyTblInsertStmnt.setString(23, "External");
                                insertCount++;
                                monthlyDataCount++;
                                monthlyTblInsertStmnt.addBatch();
                                if (insertCount >= insertThreshold) {
                                    insertTm = System.currentTimeMillis();
                                    monthlyTblInsertStmnt.executeBatch();
                                    insertTime = insertTime + TimeUnit.MILLISECONDS.toMillis(System.currentTimeMillis() - insertTm);
                                    insertCount = 0;
                                }
                            } else {
                                // The monthly update matches on the month_id_n value read from the
                                // join result (parameter 12). The daily update uses id_n there
                                // instead.
                                Long dim_1                            = joinResultSet.getLong("dimension_1_n");
                                if (joinResultSet.wasNull()) {
                                    monthlyTblUpdateStmnt.setNull(1, Types.NULL);
                                } else {
                                    monthlyTblUpdateStmnt.setLong(1, dim_1);
                                }
                                Long dim_2 = joinResultSet.getLong("dimension_2_n");
                                if (joinResultSet.wasNull()) {
                                    monthlyTblUpdateStmnt.setNull(2, Types.NULL);
                                } else {
                                    monthlyTblUpdateStmnt.setLong(2, dim_2);
                                }
                                Long dim_3 = joinResultSet.getLong("dimension_3_n");
                                if (joinResultSet.wasNull()) {
                                    monthlyTblUpdateStmnt.setNull(3, Types.NULL);
                                } else {
                                    monthlyTblUpdateStmnt.setLong(3, dim_3);
                                }
                                Long dim_4 = joinResultSet.getLong("dimension_4_n");
                                if (joinResultSet.wasNull()) {
                                    monthlyTblUpdateStmnt.setNull(4, Types.NULL);
                                } else {
                                    monthlyTblUpdateStmnt.setLong(4, dim_4);
                                }
                                Long dim_5 = joinResultSet.getLong("dimension_5_n");
                                if (joinResultSet.wasNull()) {
                                    monthlyTblUpdateStmnt.setNull(5, Types.NULL);
                                } else {
                                    monthlyTblUpdateStmnt.setLong(5, dim_5);
                                }
                                Long dim_6 = joinResultSet.getLong("dimension_6_n");
                                if (joinResultSet.wasNull()) {
                                    monthlyTblUpdateStmnt.setNull(6, Types.NULL);
                                } else {
                                    monthlyTblUpdateStmnt.setLong(6, dim_6);
                                }
                                Long dim_7 = joinResultSet.getLong("dimension_7_n");
                                if (joinResultSet.wasNull()) {
                                    monthlyTblUpdateStmnt.setNull(7, Types.NULL);
                                } else {
                                    monthlyTblUpdateStmnt.setLong(7, dim_7);
                                }
                                Long dim_8 = joinResultSet.getLong("dimension_8_n");
                                if (joinResultSet.wasNull()) {
                                    monthlyTblUpdateStmnt.setNull(8, Types.NULL);
                                } else {
                                    monthlyTblUpdateStmnt.setLong(8, dim_8);
                                }
                                Long dim_9 = joinResultSet.getLong("dimension_9_n");
                                if (joinResultSet.wasNull()) {
                                    monthlyTblUpdateStmnt.setNull(9, Types.NULL);
                                } else {
                                    monthlyTblUpdateStmnt.setLong(9, dim_9);
                                }
                                Long dim_10 = joinResultSet.getLong("dimension_10_n");
                                if (joinResultSet.wasNull()) {
                                    monthlyTblUpdateStmnt.setNull(10, Types.NULL);
                                } else {
                                    monthlyTblUpdateStmnt.setLong(10, dim_10);
                                }
                                monthlyTblUpdateStmnt.setLong(11, joinResultSet.getLong("no_of_events_n"));
                                monthlyTblUpdateStmnt.setLong(12, joinResultSet.getLong("month_id_n"));
                                monthlyTblUpdateStmnt.setLong(13, joinResultSet.getLong("event_type_n"));
                                monthlyTblUpdateStmnt.setLong(14, joinResultSet.getLong("actor_type_n"));
                                monthlyTblUpdateStmnt.setLong(15, joinResultSet.getLong("actor_id_n"));
                                monthlyTblUpdateStmnt.setLong(16, joinResultSet.getLong("metrics_type_n"));
                                monthlyTblUpdateStmnt.setLong(17, joinResultSet.getLong("metrics_id_n"));
                                monthlyTblUpdateStmnt.setLong(18, joinResultSet.getLong("source_type_n"));
                                monthlyTblUpdateStmnt.setLong(19, joinResultSet.getLong("source_id_n"));
                                monthlyTblUpdateStmnt.setLong(20, joinResultSet.getLong("data_flag_n"));
                                monthlyTblUpdateStmnt.setLong(21, joinResultSet.getLong("instance_type_n"));
                                monthlyTblUpdateStmnt.setLong(22, joinResultSet.getLong("instance_id_n"));
                                updateCount++;
                                monthlyDataCount++;
                                monthlyTblUpdateStmnt.addBatch();
                                if (updateCount >= insertThreshold) {
                                    updtTm      = System.currentTimeMillis();
                                    monthlyTblUpdateStmnt.executeBatch();
                                    updateTime  = updateTime + TimeUnit.MILLISECONDS.toMillis(System.currentTimeMillis() - updtTm);
                                    updateCount = 0;
                                }
                            }
                        }
                        joinResultSet.close();
                        monthlyTblJoinStmnt.close();
                    }
                    // Leftover monthly batches are flushed after all numbered queries, as in the
                    // daily pass.
                    if (updateCount % insertThreshold > 0) {
                        updtTm     = System.currentTimeMillis();
                        monthlyTblUpdateStmnt.executeBatch();
                        updateTime = updateTime + TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - updtTm);
                    }
                    if (insertCount % insertThreshold > 0) {
                        insertTm    = System.currentTimeMillis();
                        monthlyTblInsertStmnt.executeBatch();
                        insertTime  = insertTime + TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - insertTm);
                    }

                    TLogger.info("Monthly Table - Total Insert time :: " + insertTime + " Seconds");
                    TLogger.info("Monthly Table - Total update time :: " + updateTime + " Seconds");
                    monthlyTblInsertStmnt.close();
                    monthlyTblUpdateStmnt.close();
                    // When both passes are mapped, exactly one of them producing rows counts as a
                    // failed lookup. For example, 120 daily rows and 0 monthly rows throws, while
                    // 0 and 0, or 120 and 118, do not. The exception is caught by the catch of
                    // this block, which rolls back the whole transaction, including the temp table
                    // copy and the daily writes.
                    if(frequency.contains(1) && ((dailyDataCount > 0 && monthlyDataCount == 0) || (dailyDataCount == 0 && monthlyDataCount > 0))){
                        TLogger.error("Daily/Monthly Lookup Query failed..");
                        throw new IntegrationManagement.ReprocessKPIAggregationException("Daily/Monthly Lookup Query failed..", null);
                    }

                }
                // The cross-sell passes run after the main passes and only when both the attribute
                // and the mapping enable them. They write to cs_daily_table and cs_monthly_table,
                // use plain inserts for every interface, and leave the one-sided check's counters
                // unchanged.
                if(crossSellFlagAttr != null && crossSellFlagAttr && crossSellingFlag){
                    if(frequency.contains(1)){
                        updateCount                               = 0;
                        insertCount                               = 0;
                        updateTime                                = 0L;
                        insertTime                                = 0L;
                        dailyTblInsertStmnt                       = connection.prepareStatement("INSERT INTO kpi.daily_table(day_id_n, actor_type_n, actor_id_n, event_type_n, metrics_type_n, metrics_id_n, dimension_1_n, dimension_2_n, dimension_3_n, dimension_4_n, dimension_5_n, dimension_6_n, dimension_7_n, dimension_8_n, dimension_9_n, dimension_10_n, no_of_events_n, source_type_n, source_id_n, data_flag_n, instance_type_n, instance_id_n, system_type_v) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);".replaceAll("daily_table", csDailyTable));
                        dailyTblUpdateStmnt                       = connection.prepareStatement("UPDATE kpi.daily_table SET dimension_1_n = ?, dimension_2_n = ?, dimension_3_n = ?, dimension_4_n = ?, dimension_5_n = ?, dimension_6_n = ?, dimension_7_n = ?, dimension_8_n = ?, dimension_9_n = ?, dimension_10_n = ?, no_of_events_n = ?, last_updated_time_dt = ( select now() ) WHERE day_id_n = ? and event_type_n = ? and actor_type_n = ? and actor_id_n = ? and metrics_type_n = ? and metrics_id_n = ? and source_type_n = ? and source_id_n = ? and data_flag_n = ? and instance_type_n = ? and instance_id_n = ?".replaceAll("daily_table", csDailyTable));
                        // A single query per pass comes from the _CROSS_SELL_DAILY key, with the
                        // file id as its only parameter. The no_of_join_query_params setting plays
                        // no part here.
                        crossSellingDlQry                         = connection.prepareStatement(queries.getProperty(interfaceID + "_CROSS_SELL_DAILY"));
                        crossSellingDlQry.setLong(1, file_id);
                        Long lookUpQryTm                          = System.currentTimeMillis();
                        joinResultSet                             = crossSellingDlQry.executeQuery();
                        TLogger.debug("Time taken to execute cross selling daily join query :: " + TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lookUpQryTm) + " Seconds");
                        while (joinResultSet.next()) {
                            // Same routing rule as the main daily pass: no day_id_n means insert,
                            // otherwise update, with id_n supplying the day value in both
                            // branches.
                            if ( (joinResultSet.getString("day_id_n") == null) || (joinResultSet.getString("day_id_n").isEmpty()) ) {
                                dailyTblInsertStmnt.setLong(1, joinResultSet.getLong("id_n"));
                                dailyTblInsertStmnt.setLong(2, joinResultSet.getLong("actor_type_n"));
                                dailyTblInsertStmnt.setLong(3, joinResultSet.getLong("actor_id_n"));
                                dailyTblInsertStmnt.setLong(4, joinResultSet.getLong("event_type_n"));
                                dailyTblInsertStmnt.setLong(5, joinResultSet.getLong("metrics_type_n"));
                                dailyTblInsertStmnt.setLong(6, joinResultSet.getLong("metrics_id_n"));
                                Long dim_1                            = joinResultSet.getLong("dimension_1_n");
                                if (joinResultSet.wasNull()) {
                                    dailyTblInsertStmnt.setNull(7, Types.NULL);
                                } else {
                                    dailyTblInsertStmnt.setLong(7, dim_1);
                                }
                                Long dim_2 = joinResultSet.getLong("dimension_2_n");
                                if (joinResultSet.wasNull()) {
                                    dailyTblInsertStmnt.setNull(8, Types.NULL);
                                } else {
                                    dailyTblInsertStmnt.setLong(8, dim_2);
                                }
                                Long dim_3 = joinResultSet.getLong("dimension_3_n");
                                if (joinResultSet.wasNull()) {
                                    dailyTblInsertStmnt.setNull(9, Types.NULL);
                                } else {
                                    dailyTblInsertStmnt.setLong(9, dim_3);
                                }
                                Long dim_4 = joinResultSet.getLong("dimension_4_n");
                                if (joinResultSet.wasNull()) {
                                    dailyTblInsertStmnt.setNull(10, Types.NULL);
                                } else {
                                    dailyTblInsertStmnt.setLong(10, dim_4);
                                }
                                Long dim_5 = joinResultSet.getLong("dimension_5_n");
                                if (joinResultSet.wasNull()) {
                                    dailyTblInsertStmnt.setNull(11, Types.NULL);
                                } else {
                                    dailyTblInsertStmnt.setLong(11, dim_5);
                                }
                                Long dim_6 = joinResultSet.getLong("dimension_6_n");
                                if (joinResultSet.wasNull()) {
                                    dailyTblInsertStmnt.setNull(12, Types.NULL);
                                } else {
                                    dailyTblInsertStmnt.setLong(12, dim_6);
                                }
                                Long dim_7 = joinResultSet.getLong("dimension_7_n");
                                if (joinResultSet.wasNull()) {
                                    dailyTblInsertStmnt.setNull(13, Types.NULL);
                                } else {
                                    dailyTblInsertStmnt.setLong(13, dim_7);
                                }
                                Long dim_8 = joinResultSet.getLong("dimension_8_n");
                                if (joinResultSet.wasNull()) {
                                    dailyTblInsertStmnt.setNull(14, Types.NULL);
                                } else {
                                    dailyTblInsertStmnt.setLong(14, dim_8);
                                }
                                Long dim_9 = joinResultSet.getLong("dimension_9_n");
                                if (joinResultSet.wasNull()) {
                                    dailyTblInsertStmnt.setNull(15, Types.NULL);
                                } else {
                                    dailyTblInsertStmnt.setLong(15, dim_9);
                                }
                                Long dim_10 = joinResultSet.getLong("dimension_10_n");
                                if (joinResultSet.wasNull()) {
                                    dailyTblInsertStmnt.setNull(16, Types.NULL);
                                } else {
                                    dailyTblInsertStmnt.setLong(16, dim_10);
                                }
                                dailyTblInsertStmnt.setLong(17, joinResultSet.getLong("no_of_events_n"));
                                dailyTblInsertStmnt.setLong(18, joinResultSet.getLong("source_type_n"));
                                dailyTblInsertStmnt.setLong(19, joinResultSet.getLong("source_id_n"));
                                dailyTblInsertStmnt.setLong(20, joinResultSet.getLong("data_flag_n"));
                                dailyTblInsertStmnt.setLong(21, joinResultSet.getLong("instance_type_n"));
                                dailyTblInsertStmnt.setLong(22, joinResultSet.getLong("instance_id_n"));
                                dailyTblInsertStmnt.setString(23, "External");
                                insertCount++;
                                dailyTblInsertStmnt.addBatch();
                                if (insertCount >= insertThreshold) {
                                    insertTm    = System.currentTimeMillis();
                                    dailyTblInsertStmnt.executeBatch();
                                    insertTime  = insertTime + TimeUnit.MILLISECONDS.toMillis(System.currentTimeMillis() - insertTm);
                                    insertCount = 0;
                                }
                            } else {
                                Long dim_1                            = joinResultSet.getLong("dimension_1_n");
                                if (joinResultSet.wasNull()) {
                                    dailyTblUpdateStmnt.setNull(1, Types.NULL);
                                } else {
                                    dailyTblUpdateStmnt.setLong(1, dim_1);
                                }
                                Long dim_2 = joinResultSet.getLong("dimension_2_n");
                                if (joinResultSet.wasNull()) {
                                    dailyTblUpdateStmnt.setNull(2, Types.NULL);
                                } else {
                                    dailyTblUpdateStmnt.setLong(2, dim_2);
                                }
                                Long dim_3 = joinResultSet.getLong("dimension_3_n");
                                if (joinResultSet.wasNull()) {
                                    dailyTblUpdateStmnt.setNull(3, Types.NULL);
                                } else {
                                    dailyTblUpdateStmnt.setLong(3, dim_3);
                                }
                                Long dim_4 = joinResultSet.getLong("dimension_4_n");
                                if (joinResultSet.wasNull()) {
                                    dailyTblUpdateStmnt.setNull(4, Types.NULL);
                                } else {
                                    dailyTblUpdateStmnt.setLong(4, dim_4);
                                }
                                Long dim_5 = joinResultSet.getLong("dimension_5_n");
                                if (joinResultSet.wasNull()) {
                                    dailyTblUpdateStmnt.setNull(5, Types.NULL);
                                } else {
                                    dailyTblUpdateStmnt.setLong(5, dim_5);
                                }
                                Long dim_6 = joinResultSet.getLong("dimension_6_n");
                                if (joinResultSet.wasNull()) {
                                    dailyTblUpdateStmnt.setNull(6, Types.NULL);
                                } else {
                                    dailyTblUpdateStmnt.setLong(6, dim_6);
                                }
                                Long dim_7 = joinResultSet.getLong("dimension_7_n");
                                if (joinResultSet.wasNull()) {
                                    dailyTblUpdateStmnt.setNull(7, Types.NULL);
                                } else {
                                    dailyTblUpdateStmnt.setLong(7, dim_7);
                                }
                                Long dim_8 = joinResultSet.getLong("dimension_8_n");
                                if (joinResultSet.wasNull()) {
                                    dailyTblUpdateStmnt.setNull(8, Types.NULL);
                                } else {
                                    dailyTblUpdateStmnt.setLong(8, dim_8);
                                }
                                Long dim_9 = joinResultSet.getLong("dimension_9_n");
                                if (joinResultSet.wasNull()) {
                                    dailyTblUpdateStmnt.setNull(9, Types.NULL);
                                } else {
                                    dailyTblUpdateStmnt.setLong(9, dim_9);
                                }
                                Long dim_10 = joinResultSet.getLong("dimension_10_n");
                                if (joinResultSet.wasNull()) {
                                    dailyTblUpdateStmnt.setNull(10, Types.NULL);
                                } else {
                                    dailyTblUpdateStmnt.setLong(10, dim_10);
                                }
                                dailyTblUpdateStmnt.setLong(11, joinResultSet.getLong("no_of_events_n"));
                                dailyTblUpdateStmnt.setLong(12, joinResultSet.getLong("id_n"));
                                dailyTblUpdateStmnt.setLong(13, joinResultSet.getLong("event_type_n"));
                                dailyTblUpdateStmnt.setLong(14, joinResultSet.getLong("actor_type_n"));
                                dailyTblUpdateStmnt.setLong(15, joinResultSet.getLong("actor_id_n"));
                                dailyTblUpdateStmnt.setLong(16, joinResultSet.getLong("metrics_type_n"));
                                dailyTblUpdateStmnt.setLong(17, joinResultSet.getLong("metrics_id_n"));
                                dailyTblUpdateStmnt.setLong(18, joinResultSet.getLong("source_type_n"));
                                dailyTblUpdateStmnt.setLong(19, joinResultSet.getLong("source_id_n"));
                                dailyTblUpdateStmnt.setLong(20, joinResultSet.getLong("data_flag_n"));
                                dailyTblUpdateStmnt.setLong(21, joinResultSet.getLong("instance_type_n"));
                                dailyTblUpdateStmnt.setLong(22, joinResultSet.getLong("instance_id_n"));
                                updateCount++;
                                dailyTblUpdateStmnt.addBatch();
                                if (updateCount >= insertThreshold) {
                                    updtTm      = System.currentTimeMillis();
                                    dailyTblUpdateStmnt.executeBatch();
                                    updateTime  = updateTime + TimeUnit.MILLISECONDS.toMillis(System.currentTimeMillis() - updtTm);
                                    updateCount = 0;
                                }
                            }
                        }
                        joinResultSet.close();
                        crossSellingDlQry.close();
                        // Flushes the last partial cross-sell daily batches, as in the main
                        // passes.
                        if (updateCount % insertThreshold > 0) {
                            updtTm     = System.currentTimeMillis();
                            dailyTblUpdateStmnt.executeBatch();
                            updateTime = updateTime + TimeUnit.MILLISECONDS.toMillis(System.currentTimeMillis() - updtTm);
                        }
                        if (insertCount % insertThreshold > 0) {
                            insertTm    = System.currentTimeMillis();
                            dailyTblInsertStmnt.executeBatch();
                            insertTime  = insertTime + TimeUnit.MILLISECONDS.toMillis(System.currentTimeMillis() - insertTm);
                        }
                        TLogger.info("Daily Table - Total Insert time :: " + insertTime + " ms");
                        TLogger.info("Daily Table - Total update time :: " + updateTime + " ms");
                        dailyTblInsertStmnt.close();
                        dailyTblUpdateStmnt.close();
                    }
                    // The cross-sell monthly pass uses the _CROSS_SELL_MONTHLY query with the file
                    // id as its only parameter. Inserts take the month value from id_n, and
                    // updates match on month_id_n, as in the main monthly pass.
                    if(frequency.contains(2)){
                        monthlyTblInsertStmnt                     = connection.prepareStatement("INSERT INTO kpi.monthly_table(month_id_n, actor_type_n, actor_id_n, event_type_n, metrics_type_n, metrics_id_n, dimension_1_n, dimension_2_n, dimension_3_n, dimension_4_n, dimension_5_n, dimension_6_n, dimension_7_n, dimension_8_n, dimension_9_n, dimension_10_n, no_of_events_n, source_type_n, source_id_n, data_flag_n, instance_type_n, instance_id_n, system_type_v) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);".replaceAll("monthly_table", csMonthlyTable));
                        monthlyTblUpdateStmnt                     = connection.prepareStatement("UPDATE kpi.monthly_table SET dimension_1_n = ?, dimension_2_n = ?, dimension_3_n = ?, dimension_4_n = ?, dimension_5_n = ?, dimension_6_n = ?, dimension_7_n = ?, dimension_8_n = ?, dimension_9_n = ?, dimension_10_n = ?, no_of_events_n = ?, last_updated_time_dt = ( select now() ) WHERE month_id_n = ? and event_type_n = ? and actor_type_n = ? and actor_id_n = ? and metrics_type_n = ? and metrics_id_n = ? and source_type_n = ? and source_id_n = ? and data_flag_n = ? and instance_type_n = ? and instance_id_n = ?".replaceAll("monthly_table", csMonthlyTable));
                        updateCount                               = 0;
                        insertCount                               = 0;
                        updateTime                                = 0L;
                        insertTime                                = 0L;
                        crossSellingMlQry                         = connection.prepareStatement(queries.getProperty(interfaceID + "_CROSS_SELL_MONTHLY"));
                        crossSellingMlQry.setLong(1, file_id);
                        Long lookUpQryTm                          = System.currentTimeMillis();
                        joinResultSet                             = crossSellingMlQry.executeQuery();
                        TLogger.debug("Time taken to execute cross selling monthly join query :: " + TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lookUpQryTm) + " Seconds");
                        while (joinResultSet.next()) {
                            if ( (joinResultSet.getString("month_id_n") == null) || (joinResultSet.getString("month_id_n").isEmpty())) {
                                monthlyTblInsertStmnt.setLong(1, joinResultSet.getLong("id_n"));
                                monthlyTblInsertStmnt.setLong(2, joinResultSet.getLong("actor_type_n"));
                                monthlyTblInsertStmnt.setLong(3, joinResultSet.getLong("actor_id_n"));
                                monthlyTblInsertStmnt.setLong(4, joinResultSet.getLong("event_type_n"));
                                monthlyTblInsertStmnt.setLong(5, joinResultSet.getLong("metrics_type_n"));
                                monthlyTblInsertStmnt.setLong(6, joinResultSet.getLong("metrics_id_n"));
                                Long dim_1                            = joinResultSet.getLong("dimension_1_n");
                                if (joinResultSet.wasNull()) {
                                    monthlyTblInsertStmnt.setNull(7, Types.NULL);
                                } else {
                                    monthlyTblInsertStmnt.setLong(7, dim_1);
                                }
                                Long dim_2 = joinResultSet.getLong("dimension_2_n");
                                if (joinResultSet.wasNull()) {
                                    monthlyTblInsertStmnt.setNull(8, Types.NULL);
                                } else {
                                    monthlyTblInsertStmnt.setLong(8, dim_2);
                                }
                                Long dim_3 = joinResultSet.getLong("dimension_3_n");
                                if (joinResultSet.wasNull()) {
                                    monthlyTblInsertStmnt.setNull(9, Types.NULL);
                                } else {
                                    monthlyTblInsertStmnt.setLong(9, dim_3);
                                }
                                Long dim_4 = joinResultSet.getLong("dimension_4_n");
                                if (joinResultSet.wasNull()) {
                                    monthlyTblInsertStmnt.setNull(10, Types.NULL);
                                } else {
                                    monthlyTblInsertStmnt.setLong(10, dim_4);
                                }
                                Long dim_5 = joinResultSet.getLong("dimension_5_n");
                                if (joinResultSet.wasNull()) {
                                    monthlyTblInsertStmnt.setNull(11, Types.NULL);
                                } else {
                                    monthlyTblInsertStmnt.setLong(11, dim_5);
                                }
                                Long dim_6 = joinResultSet.getLong("dimension_6_n");
                                if (joinResultSet.wasNull()) {
                                    monthlyTblInsertStmnt.setNull(12, Types.NULL);
                                } else {
                                    monthlyTblInsertStmnt.setLong(12, dim_6);
                                }
                                Long dim_7 = joinResultSet.getLong("dimension_7_n");
                                if (joinResultSet.wasNull()) {
                                    monthlyTblInsertStmnt.setNull(13, Types.NULL);
                                } else {
                                    monthlyTblInsertStmnt.setLong(13, dim_7);
                                }
                                Long dim_8 = joinResultSet.getLong("dimension_8_n");
                                if (joinResultSet.wasNull()) {
                                    monthlyTblInsertStmnt.setNull(14, Types.NULL);
                                } else {
                                    monthlyTblInsertStmnt.setLong(14, dim_8);
                                }
                                Long dim_9 = joinResultSet.getLong("dimension_9_n");
                                if (joinResultSet.wasNull()) {
                                    monthlyTblInsertStmnt.setNull(15, Types.NULL);
                                } else {
                                    monthlyTblInsertStmnt.setLong(15, dim_9);
                                }
                                Long dim_10 = joinResultSet.getLong("dimension_10_n");
                                if (joinResultSet.wasNull()) {
                                    monthlyTblInsertStmnt.setNull(16, Types.NULL);
                                } else {
                                    monthlyTblInsertStmnt.setLong(16, dim_10);
                                }
                                monthlyTblInsertStmnt.setLong(17, joinResultSet.getLong("no_of_events_n"));
                                monthlyTblInsertStmnt.setLong(18, joinResultSet.getLong("source_type_n"));
                                monthlyTblInsertStmnt.setLong(19, joinResultSet.getLong("source_id_n"));
                                monthlyTblInsertStmnt.setLong(20, joinResultSet.getLong("data_flag_n"));
                                monthlyTblInsertStmnt.setLong(21, joinResultSet.getLong("instance_type_n"));
                                monthlyTblInsertStmnt.setLong(22, joinResultSet.getLong("instance_id_n"));
                                monthlyTblInsertStmnt.setString(23, "External");
                                insertCount++;
                                monthlyTblInsertStmnt.addBatch();
                                if (insertCount >= insertThreshold) {
                                    insertTm    = System.currentTimeMillis();
                                    monthlyTblInsertStmnt.executeBatch();
                                    insertTime  = insertTime + TimeUnit.MILLISECONDS.toMillis(System.currentTimeMillis() - insertTm);
                                    insertCount = 0;
                                }
                            } else {

                                Long dim_1                            = joinResultSet.getLong("dimension_1_n");
                                if (joinResultSet.wasNull()) {
                                    monthlyTblUpdateStmnt.setNull(1, Types.NULL);
                                } else {
                                    monthlyTblUpdateStmnt.setLong(1, dim_1);
                                }
                                Long dim_2 = joinResultSet.getLong("dimension_2_n");
                                if (joinResultSet.wasNull()) {
                                    monthlyTblUpdateStmnt.setNull(2, Types.NULL);
                                } else {
                                    monthlyTblUpdateStmnt.setLong(2, dim_2);
                                }
                                Long dim_3 = joinResultSet.getLong("dimension_3_n");
                                if (joinResultSet.wasNull()) {
                                    monthlyTblUpdateStmnt.setNull(3, Types.NULL);
                                } else {
                                    monthlyTblUpdateStmnt.setLong(3, dim_3);
                                }
                                Long dim_4 = joinResultSet.getLong("dimension_4_n");
                                if (joinResultSet.wasNull()) {
                                    monthlyTblUpdateStmnt.setNull(4, Types.NULL);
                                } else {
                                    monthlyTblUpdateStmnt.setLong(4, dim_4);
                                }
                                Long dim_5 = joinResultSet.getLong("dimension_5_n");
                                if (joinResultSet.wasNull()) {
                                    monthlyTblUpdateStmnt.setNull(5, Types.NULL);
                                } else {
                                    monthlyTblUpdateStmnt.setLong(5, dim_5);
                                }
                                Long dim_6 = joinResultSet.getLong("dimension_6_n");
                                if (joinResultSet.wasNull()) {
                                    monthlyTblUpdateStmnt.setNull(6, Types.NULL);
                                } else {
                                    monthlyTblUpdateStmnt.setLong(6, dim_6);
                                }
                                Long dim_7 = joinResultSet.getLong("dimension_7_n");
                                if (joinResultSet.wasNull()) {
                                    monthlyTblUpdateStmnt.setNull(7, Types.NULL);
                                } else {
                                    monthlyTblUpdateStmnt.setLong(7, dim_7);
                                }
                                Long dim_8 = joinResultSet.getLong("dimension_8_n");
                                if (joinResultSet.wasNull()) {
                                    monthlyTblUpdateStmnt.setNull(8, Types.NULL);
                                } else {
                                    monthlyTblUpdateStmnt.setLong(8, dim_8);
                                }
                                Long dim_9 = joinResultSet.getLong("dimension_9_n");
                                if (joinResultSet.wasNull()) {
                                    monthlyTblUpdateStmnt.setNull(9, Types.NULL);
                                } else {
                                    monthlyTblUpdateStmnt.setLong(9, dim_9);
                                }
                                Long dim_10 = joinResultSet.getLong("dimension_10_n");
                                if (joinResultSet.wasNull()) {
                                    monthlyTblUpdateStmnt.setNull(10, Types.NULL);
                                } else {
                                    monthlyTblUpdateStmnt.setLong(10, dim_10);
                                }
                                monthlyTblUpdateStmnt.setLong(11, joinResultSet.getLong("no_of_events_n"));
                                monthlyTblUpdateStmnt.setLong(12, joinResultSet.getLong("month_id_n"));
                                monthlyTblUpdateStmnt.setLong(13, joinResultSet.getLong("event_type_n"));
                                monthlyTblUpdateStmnt.setLong(14, joinResultSet.getLong("actor_type_n"));
                                monthlyTblUpdateStmnt.setLong(15, joinResultSet.getLong("actor_id_n"));
                                monthlyTblUpdateStmnt.setLong(16, joinResultSet.getLong("metrics_type_n"));
                                monthlyTblUpdateStmnt.setLong(17, joinResultSet.getLong("metrics_id_n"));
                                monthlyTblUpdateStmnt.setLong(18, joinResultSet.getLong("source_type_n"));
                                monthlyTblUpdateStmnt.setLong(19, joinResultSet.getLong("source_id_n"));
                                monthlyTblUpdateStmnt.setLong(20, joinResultSet.getLong("data_flag_n"));
                                monthlyTblUpdateStmnt.setLong(21, joinResultSet.getLong("instance_type_n"));
                                monthlyTblUpdateStmnt.setLong(22, joinResultSet.getLong("instance_id_n"));
                                updateCount++;
                                monthlyTblUpdateStmnt.addBatch();
                                if (updateCount >= insertThreshold) {
                                    updtTm      = System.currentTimeMillis();
                                    monthlyTblUpdateStmnt.executeBatch();
                                    updateTime  = updateTime + TimeUnit.MILLISECONDS.toMillis(System.currentTimeMillis() - updtTm);
                                    updateCount = 0;
                                }
                            }
                        }
                        joinResultSet.close();
                        crossSellingMlQry.close();
                        if (updateCount % insertThreshold > 0) {
                            updtTm     = System.currentTimeMillis();
                            monthlyTblUpdateStmnt.executeBatch();
                            updateTime = updateTime + TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - updtTm);
                        }
                        if (insertCount % insertThreshold > 0) {
                            insertTm    = System.currentTimeMillis();
                            monthlyTblInsertStmnt.executeBatch();
                            insertTime  = insertTime + TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - insertTm);
                        }
                        TLogger.info("Monthly Table - Total Insert time :: " + insertTime + " Seconds");
                        TLogger.info("Monthly Table - Total update time :: " + updateTime + " Seconds");
                        monthlyTblInsertStmnt.close();
                        monthlyTblUpdateStmnt.close();
                    }
                }
                // The counts start at 0 before the summary query, so a status that does not appear
                // in the temp table keeps a count of 0.
                successCount                                          = 0L;
                failureCount                                          = 0L;
                totalRecordCount                                      = 0L;
                // Groups the file's temp rows by status_flag_n as text and appends one row
                // labelled 'total' with the overall count. For example, 8 rows at 0 and 2 at -1
                // give ("0", 8), ("-1", 2) and ("total", 10). Rows with any other status count
                // only towards the total.
                tempTblTotatQry                                       = connection.prepareStatement("select status_flag_n :: character varying, count(status_flag_n) from kpi.table_name where file_id_n = ? group by status_flag_n union select 'total', count(*) from kpi.table_name where file_id_n = ?".replaceAll("table_name", tableName));
                tempTblTotatQry.setLong(1, file_id);
                tempTblTotatQry.setLong(2, file_id);
                totalRS                                               = tempTblTotatQry.executeQuery();
                while (totalRS.next()) {
                    if (totalRS.getString(1).equalsIgnoreCase("0")) {
                        successCount = totalRS.getLong(2);
                    }
                    if (totalRS.getString(1).equalsIgnoreCase("-1")) {
                        failureCount = totalRS.getLong(2);
                    }
                    if (totalRS.getString(1).equalsIgnoreCase("total")) {
                        totalRecordCount = totalRS.getLong(2);
                    }
                }
                totalRS.close();
                tempTblTotatQry.close();
                // For the interface matching USAGE_REV_LACCI_INTERFACE_ID, all three counts are
                // halved with integer division. A total of 10, success of 7 and failure of 3
                // become 5, 3 and 1.
                if (interfaceID.longValue() == IntegrationConstants.USAGE_REV_LACCI_INTERFACE_ID.longValue()) {
                    successCount                              = successCount / 2;
                    failureCount                              = failureCount / 2;
                    totalRecordCount                          = totalRecordCount / 2;
                }

                TLogger.debug("Total Count :: " + totalRecordCount);
                TLogger.debug("Success Count :: " + successCount);
                TLogger.debug("Failure Count :: " + failureCount);

                // Every temp row is at status 0: this file's -1 rows are removed from the failure
                // table and nothing is written back.
                if (successCount.longValue() == totalRecordCount.longValue()) {
                    tmpFaliureTblDeleteQry.setLong(1, file_id);
                    tmpFaliureTblDeleteQry.setLong(2, -1L);
                    int deletedRowCount = tmpFaliureTblDeleteQry.executeUpdate();
                    TLogger.debug("Deleted rows count from tr_temp_upload_aggr_failure :: " + deletedRowCount);
                    tmpFaliureTblDeleteQry.close();
                } else if (failureCount > 0 && successCount >= 0) {
                    tmpFaliureTblDeleteQry.setLong(1, file_id);
                    tmpFaliureTblDeleteQry.setLong(2, -1L);
                    int deletedRowCount = tmpFaliureTblDeleteQry.executeUpdate();
                    TLogger.debug("Deleted rows count from tr_temp_upload_aggr_failure :: " + deletedRowCount);
                    tmpFaliureTblDeleteQry.close();
                    String key                                        = null;
                    BasicDBObject lookup                              = null;
                    String fieldKey                                   = null;
                    // The failure insert has 34 parameters. The error code and message are first
                    // set to NULL and are overwritten only when the message's field key appears in
                    // fields.
                    failureTblQry                                     = connection.prepareStatement("INSERT INTO kpi.tr_temp_upload_aggr_failure(id_n, actor_key_v, actor_type_n, actor_id_n, event_type_n, metrics_key_v, metrics_type_n, metrics_id_n, dimension_1_n, dimension_2_n, dimension_3_n, dimension_4_n, dimension_5_n, dimension_6_n, dimension_7_n, dimension_8_n, dimension_9_n, dimension_10_n, no_of_events_n, source_key_v, source_type_n, source_id_n, data_flag_n, instance_key_v, instance_type_n, instance_id_n, status_flag_n, system_type_v, correction_v, file_id_n, batch_number_n, data_string_v, error_code, error_message) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? );");
                    int recordCount                                   = 0;
                    // Reads back the temp rows still at -1 after the join passes, with the same
                    // 100-row fetch size hint.
                    tempSlctQry                                       = connection.prepareStatement("select * from kpi.table_name where file_id_n = ? and status_flag_n = ?".replaceAll("table_name", tableName));
                    tempSlctQry.setLong(1, file_id);
                    tempSlctQry.setLong(2, -1L);
                    tempSlctQry.setFetchSize(100);
                    rs                                                = tempSlctQry.executeQuery();
                    while (rs.next()) {
                        failureTblQry.setLong(1, rs.getLong("id_n"));
                        failureTblQry.setString(2, rs.getString("actor_key_v"));
                        failureTblQry.setLong(3, rs.getLong("actor_type_n"));
                        failureTblQry.setLong(4, rs.getLong("actor_id_n"));
                        failureTblQry.setLong(5, rs.getLong("event_type_n"));
                        failureTblQry.setString(6, rs.getString("metrics_key_v"));
                        failureTblQry.setLong(7, rs.getLong("metrics_type_n"));
                        failureTblQry.setLong(8, rs.getLong("metrics_id_n"));

                        Long dim_1                                    = rs.getLong("dimension_1_n");
                        if (rs.wasNull()) {
                            failureTblQry.setNull(9, Types.NULL);
                        } else {
                            failureTblQry.setLong(9, dim_1);
                        }

                        Long dim_2 = rs.getLong("dimension_2_n");
                        if (rs.wasNull()) {
                            failureTblQry.setNull(10, Types.NULL);
                        } else {
                            failureTblQry.setLong(10, dim_2);
                        }

                        Long dim_3 = rs.getLong("dimension_3_n");
                        if (rs.wasNull()) {
                            failureTblQry.setNull(11, Types.NULL);
                        } else {
                            failureTblQry.setLong(11, dim_3);
                        }

                        Long dim_4 = rs.getLong("dimension_4_n");
                        if (rs.wasNull()) {
                            failureTblQry.setNull(12, Types.NULL);
                        } else {
                            failureTblQry.setLong(12, dim_4);
                        }

                        Long dim_5 = rs.getLong("dimension_5_n");
                        if (rs.wasNull()) {
                            failureTblQry.setNull(13, Types.NULL);
                        } else {
                            failureTblQry.setLong(13, dim_5);
                        }

                        Long dim_6 = rs.getLong("dimension_6_n");
                        if (rs.wasNull()) {
                            failureTblQry.setNull(14, Types.NULL);
                        } else {
                            failureTblQry.setLong(14, dim_6);
                        }

                        Long dim_7 = rs.getLong("dimension_7_n");
                        if (rs.wasNull()) {
                            failureTblQry.setNull(15, Types.NULL);
                        } else {
                            failureTblQry.setLong(15, dim_7);
                        }

                        Long dim_8 = rs.getLong("dimension_8_n");
                        if (rs.wasNull()) {
                            failureTblQry.setNull(16, Types.NULL);
                        } else {
                            failureTblQry.setLong(16, dim_8);
                        }

                        Long dim_9 = rs.getLong("dimension_9_n");
                        if (rs.wasNull()) {
                            failureTblQry.setNull(17, Types.NULL);
                        } else {
                            failureTblQry.setLong(17, dim_9);
                        }

                        Long dim_10 = rs.getLong("dimension_10_n");
                        if (rs.wasNull()) {
                            failureTblQry.setNull(18, Types.NULL);
                        } else {
                            failureTblQry.setLong(18, dim_10);
                        }

                        failureTblQry.setLong(19, rs.getLong("no_of_events_n"));
                        failureTblQry.setString(20, rs.getString("source_key_v"));
                        failureTblQry.setLong(21, rs.getLong("source_type_n"));
                        failureTblQry.setLong(22, rs.getLong("source_id_n"));
                        failureTblQry.setLong(23, rs.getLong("data_flag_n"));
                        failureTblQry.setString(24, rs.getString("instance_key_v"));
                        failureTblQry.setLong(25, rs.getLong("instance_type_n"));
                        failureTblQry.setLong(26, rs.getLong("instance_id_n"));
                        // status_flag_n is copied as read, so the rewritten rows keep -1 and a
                        // later reprocess picks them up again.
                        failureTblQry.setLong(27, rs.getLong("status_flag_n"));
                        failureTblQry.setString(28, rs.getString("system_type_v"));
                        failureTblQry.setString(29, rs.getString("correction_v"));
                        failureTblQry.setLong(30, rs.getLong("file_id_n"));
                        // The batch number of a rewritten failure row is reset to 0, and the raw
                        // data line follows unchanged.
                        failureTblQry.setLong(31, 0L);
                        failureTblQry.setString(32, rs.getString("data_string_v"));
                        // message_v must have the form "<fieldKey>%<text>". The part before the
                        // first "%" selects entries in fields and error_codes, and the part after
                        // it is the message template. A configured key with no "%" in the message
                        // has no second part, so building the message throws. fieldObj must be
                        // configured whenever failures remain.
                        fieldKey                                      = rs.getString("message_v").split("%")[0];
                        failureTblQry.setNull(33, Types.NULL);
                        failureTblQry.setNull(34, Types.NULL);
                        // A string entry replaces the field key in the text with that display
                        // name. An object entry uses the value stored under the row's
                        // metrics_type_n instead. Example: message_v "actor_key%actor_key not
                        // found", fields {"actor_key":"Actor"} and error_codes {"actor_key":"101"}
                        // write code 101 and message "Actor not found". replaceAll treats the
                        // field key as a regular expression.
                        if (fieldObj.get(fieldKey) != null) {
                            if (fieldObj.get(fieldKey) instanceof String) {
                                failureTblQry.setLong(33, Long.valueOf(errorCodeObj.getString(fieldKey)));
                                failureTblQry.setString(34, rs.getString("message_v").split("%")[1].replaceAll(fieldKey, fieldObj.getString(fieldKey)));

                            } else {
                                lookup = (BasicDBObject) fieldObj.get(fieldKey);
                                key = lookup.getString(rs.getString("metrics_type_n"));
                                failureTblQry.setLong(33, Long.valueOf(errorCodeObj.getString(fieldKey)));
                                failureTblQry.setString(34, rs.getString("message_v").split("%")[1].replaceAll(fieldKey, key));
                            }
                        }
                        recordCount++;
                        failureTblQry.addBatch();
                        // Rewritten failure rows go out in batches of 1000, and the remainder is
                        // flushed after the loop.
                        if (recordCount % 1000 == 0) {
                            failureTblQry.executeBatch();
                        }
                    }
                    rs.close();
                    tempSlctQry.close();
                    if (recordCount % 1000 > 0) {
                        failureTblQry.executeBatch();
                    }
                    failureTblQry.close();
                }

                // The summary counts shift by the newly successful rows. With 900 successes and
                // 100 errors before and 70 rows now at status 0, it becomes 970 and 30. The status
                // is set to processed with the files-converted message whichever failure branch
                // ran.
                interfaceFileSummary.setSuccessCount(interfaceFileSummary.getSuccessCount() + successCount);
                interfaceFileSummary.setErrorCount(interfaceFileSummary.getErrorCount() - successCount);
                interfaceFileSummary.setStatus(entityManager.find(Status.class, IntegrationConstants.FILE_PROCESSED));
                interfaceFileSummary.setProcessedOn(new Date());
                interfaceFileSummary.setMessage(PropertiesLoader.getErrorDescriptionFor(IntegrationConstants.FILES_CONVERTED));
                interfaceServiceUtil.updateInterfaceFileSummary(interfaceFileSummary);
                // Removes this file's summary detail rows whose file_type_v is 'R'. The delete
                // runs on the same JDBC connection and is part of the final commit.
                tmpFaliureTblDeleteQry = connection.prepareStatement("delete from interface.tr_interface_file_summary_details where file_id_n = ? and file_type_v = 'R'");
                tmpFaliureTblDeleteQry.setLong(1, file_id);
                tmpFaliureTblDeleteQry.executeUpdate();
                tmpFaliureTblDeleteQry.close();

                // When Mongo is configured, the raw data lines of rows at status 0 are read back
                // from the temp table and sent in batches of batchSize. For example, 2,300 lines
                // go as 1,000, 1,000 and 300. This happens before the temp rows are deleted, and a
                // JDBC rollback afterwards does not remove documents already inserted in MongoDB.
                if(mongoConfig != null){
                    dataStringList                                    = new ArrayList<>();
                    long counter = 0;
                    tempSlctQry                                       = connection.prepareStatement("select data_string_v from kpi.table_name where file_id_n = ? and status_flag_n = ?".replaceAll("table_name", tableName));
                    tempSlctQry.setLong(1, file_id);
                    tempSlctQry.setLong(2, 0L);
                    tempSlctQry.setFetchSize(100);
                    rs                                                = tempSlctQry.executeQuery();
                    while (rs.next()) {
                        dataStringList.add(rs.getString("data_string_v"));
                        counter++;
                        // counter is a long compared with the boxed batchSize of 1000. After each
                        // send the list is cleared so the next batch starts empty.
                        if(counter >= batchSize){
                            insertIntoMongo(configList, dataStringList, csvDelimiter, mongoCollection, file_id);
                            counter               = 0;
                            dataStringList.clear();
                        }

                    }
                    if(counter > 0){
                        insertIntoMongo(configList, dataStringList, csvDelimiter, mongoCollection, file_id);
                    }
                    rs.close();
                    tempSlctQry.close();
                }

                // These objects may already be closed by the branches above. Closing a closed JDBC
                // object has no effect, and the null checks cover the case where no select ran.
                if (rs != null) {
                    rs.close();
                }
                if (tempSlctQry != null) {
                    tempSlctQry.close();
                }

                // The temp rows for the file are deleted last, after the counts, failure rewrite
                // and Mongo export have read them. A rollback undoes this delete together with the
                // earlier temp inserts.
                tempDltQry                                            = connection.prepareStatement("delete from kpi.table_name where file_id_n = ? ".replaceAll("table_name", tableName));
                tempDltQry.setLong(1, file_id);
                int dltdRowCount                                      = tempDltQry.executeUpdate();
                tempDltQry.close();
                TLogger.debug("Deleted row count from temp table :: " +  dltdRowCount);
            }catch(Exception exception){
                exceptionFlag                                         = true;
                errorMessage                                          = exception.getMessage();
                connection.rollback();
            }
            // On the error path the summary is still marked processed with the files-converted
            // message, and the exception text is stored as its error message. Its counts differ
            // from the stored ones only if the failure came after they were updated above. A
            // message longer than FILE_SUM_ERROR_MSG_CHAR_LIMIT after trimming is cut to one
            // character under the limit; with a limit of 200 it keeps 199 characters.
            if(exceptionFlag){
                interfaceFileSummary.setStatus(entityManager.find(Status.class, IntegrationConstants.FILE_PROCESSED));
                interfaceFileSummary.setMessage(PropertiesLoader.getErrorDescriptionFor(IntegrationConstants.FILES_CONVERTED));
                if(errorMessage != null){
                    TLogger.debug("ErrorMessage : " + errorMessage);
                    if(errorMessage.trim().length() > IntegrationConstants.FILE_SUM_ERROR_MSG_CHAR_LIMIT){
                        errorMessage                                  = errorMessage.substring(0, (IntegrationConstants.FILE_SUM_ERROR_MSG_CHAR_LIMIT) - 1);
                    }
                }
                interfaceFileSummary.setErrorMessage(errorMessage);
                interfaceFileSummary.setProcessedOn(new java.util.Date());
                interfaceServiceUtil.updateInterfaceFileSummary(interfaceFileSummary);
            }
            // Commits the success path's work. On the error path the JDBC work was already rolled
            // back, so nothing from the join and summary phase is committed. The early return for
            // an empty failure set never reaches this commit.
            connection.commit();
        } catch (NullPointerException nullPointerException) {
            if (connection != null) {
                connection.rollback();
            }
            TLogger.error("Error in initialising entity manager", nullPointerException);
            throw new IntegrationManagement.ReprocessKPIAggregationException("Error in initialising entity manager", nullPointerException);
        } catch (PersistenceException persistenceException) {
            if (connection != null) {
                connection.rollback();
            }
            TLogger.error("Persistence Exception " + persistenceException.getMessage(), persistenceException);
            throw new IntegrationManagement.ReprocessKPIAggregationException("Persistence Exception " + persistenceException.getMessage(), persistenceException);
        } catch (ApplicationException applicationException) {
            if (connection != null) {
                connection.rollback();
            }
            TLogger.error(applicationException.getMessage(), applicationException);
            throw applicationException;
        } catch (Exception exception) {
            if (connection != null) {
                connection.rollback();
            }
            TLogger.error("Unhandled Exception :: " + exception.getMessage(), exception);
            throw new IntegrationManagement.ReProcessOrgSyncException("Unhandled Exception :: " + exception.getMessage(), exception);
        }
        finally {
            // Closes every statement, result set, the properties stream and the connection, each
            // behind a null check. A close that throws ends this block; the exception is only
            // logged and not rethrown. This block also runs after the early return, so the
            // connection is closed there without a commit.
            try {
                if (queryStatement != null) {
                    queryStatement.close();
                }
                if (queryResult != null) {
                    queryResult.close();
                }
                if (tempTblInsertQry != null) {
                    tempTblInsertQry.close();
                }
                if (dailyTblJoinStmnt != null) {
                    dailyTblJoinStmnt.close();
                }
                if (joinResultSet != null) {
                    joinResultSet.close();
                }
                if (dailyTblInsertStmnt != null) {
                    dailyTblInsertStmnt.close();
                }
                if (dailyTblUpdateStmnt != null) {
                    dailyTblUpdateStmnt.close();
                }
                if (monthlyTblJoinStmnt != null) {
                    monthlyTblJoinStmnt.close();
                }
                if (monthlyTblInsertStmnt != null) {
                    monthlyTblInsertStmnt.close();
                }
                if (monthlyTblUpdateStmnt != null) {
                    monthlyTblUpdateStmnt.close();
                }
                if (tempTblTotatQry != null) {
                    tempTblTotatQry.close();
                }
                if (totalRS != null) {
                    totalRS.close();
                }
                if (tmpFaliureTblDeleteQry != null) {
                    tmpFaliureTblDeleteQry.close();
                }
                if (failureTblQry != null) {
                    failureTblQry.close();
                }
                if (tempSlctQry != null) {
                    tempSlctQry.close();
                }
                if (rs != null) {
                    rs.close();
                }
                if (tempDltQry != null) {
                    tempDltQry.close();
                }
                if (actorMetricResultSet != null) {
                    actorMetricResultSet.close();
                }
                if (actorMetricNotExistQuery != null) {
                    actorMetricNotExistQuery.close();
                }
                if (actorMetricInsertQuery != null) {
                    actorMetricInsertQuery.close();
                }
                if (queriesInputStream != null) {
                    queriesInputStream.close();
                }
                if (crossSellingDlQry != null) {
                    crossSellingDlQry.close();
                }
                if (crossSellingMlQry != null) {
                    crossSellingMlQry.close();
                }
                // The connection is closed after all statements and result sets created from it.
                if (connection != null) {
                    connection.close();
                }

            } catch (Exception exception) {
                TLogger.error("Unhandled Exception : " + exception.getMessage(), exception);
            }
            interfaces                                                = null;
            connection                                                = null;
            queryStatement                                            = null;
            queryResult                                               = null;
            tempTblInsertQry                                          = null;
            dailyTblJoinStmnt                                         = null;
            dailyTblInsertStmnt                                       = null;
            dailyTblUpdateStmnt                                       = null;
            joinResultSet                                             = null;
            updateTime                                                = null;
            insertTime                                                = null;
            updateCount                                               = null;
            insertCount                                               = null;
            updtTm                                                    = null;
            insertTm                                                  = null;
            monthlyTblJoinStmnt                                       = null;
            monthlyTblInsertStmnt                                     = null;
            monthlyTblUpdateStmnt                                     = null;
            fieldLookupConf                                           = null;
            fieldLookupConfStr                                        = null;
            errorCodeObj                                              = null;
            fieldObj                                                  = null;
            tempTblTotatQry                                           = null;
            totalRS                                                   = null;
            successCount                                              = null;
            failureCount                                              = null;
            totalRecordCount                                          = null;
            tmpFaliureTblDeleteQry                                    = null;
            interfaceFileSummary                                      = null;
            mongoConfStr                                              = null;
            csvDelimiter                                              = null;
            tableName                                                 = null;
            failureTblQry                                             = null;
            tempSlctQry                                               = null;
            mongoConfig                                               = null;
            configList                                                = null;
            mongoClient                                               = null;
            dataStringList                                            = null;
            mongoDb                                                   = null;
            mongoCollection                                           = null;
            rs                                                        = null;
            batchSize                                                 = null;
            tempDltQry                                                = null;
            queriesInputStream                                        = null;
            queriesFile                                               = null;
            queries                                                   = null;
            actorMetricResultSet                                      = null;
            actorMetricNotExistQuery                                  = null;
            actorMetricInsertQuery                                    = null;
            noOfParams                                                = null;
            notExistLookup                                            = null;
            dailyTable                                                = null;
            monthlyTable                                              = null;
            noOfJoinQryParams                                         = null;
            crossSellLacciConf                                        = null;
            alacciConf                                                = null;
            blacciConf                                                = null;
            crossSellFlagAttr                                         = null;
            crossSellingDlQry                                         = null;
            crossSellingMlQry                                         = null;
            dailyJoinQueryCount                                       = null;
            monthlyJoinQueryCount                                     = null;
            frequency                                                 = null;
            csDailyTable                                              = null;
            csMonthlyTable                                            = null;
            errorMessage                                              = null;
        }
    }

    /**
     * Turns each successful data line into a Mongo document and inserts the whole list with one
     * call. For each field_config entry, the value at position dataIndex of the split line is
     * stored under key, typed by data_type. String values are stored as they are, even when empty.
     * Long is parsed from the trimmed text, Date is parsed with format, and Date_Num is parsed
     * with format, reformatted with num_format and read as a number. Blank values for the other
     * types, and unknown types, add no field. Any exception is logged, and if it happens while
     * building documents, no document of the batch is inserted and processRequest is not told.
     */
    private void insertIntoMongo(JSONArray configList, List<String> successData, String csvDelimiter, DBCollection collection, Long file_id){
        List<String> dataList                                         = null;
        String key                                                    = null;
        String value                                                  = null;
        Integer index                                                 = null;
        String dataType                                               = null;
        SimpleDateFormat sdf                                          = null;
        SimpleDateFormat toSdf                                        = null;
        List<DBObject> mongoBatchList                                 = null;


        try {
            mongoBatchList                                            = new ArrayList<DBObject>();
            for (String data : successData) {
                // String.split drops trailing empty fields, so a line ending in empty columns is
                // shorter than the header. A dataIndex that points at one of those columns makes
                // the list lookup throw.
                dataList                                              = Arrays.asList(data.split(csvDelimiter));
                DBObject monogObj                                     = new BasicDBObject();
                for (int i = 0; i < configList.length(); i++) {
                    JSONObject fieldConfigObj                         = (JSONObject) configList.get(i);
                    key                                               = fieldConfigObj.get("key").toString();
                    // dataIndex is read through toString and Integer.valueOf, so it may be stored
                    // as a JSON number or as numeric text.
                    index                                             = Integer.valueOf(fieldConfigObj.get("dataIndex").toString());
                    value                                             = dataList.get(index);
                    dataType                                          = fieldConfigObj.get("data_type").toString();
                    if (value != null) {
                        if (dataType.equalsIgnoreCase("String")) {
                            monogObj.put(key, value);
                        } else if (!value.trim().isEmpty() && dataType.equalsIgnoreCase("Long")) {
                            monogObj.put(key, Long.parseLong(value.trim()));
                        } else if (!value.trim().isEmpty() && dataType.equalsIgnoreCase("Date")) {
                            // Date formats are built per value from the config. For Date_Num,
                            // format "dd/MM/yyyy" with num_format "yyyyMMdd" turns a ten-character
                            // day/month/year text into an eight-digit year-month-day number stored
                            // as a Long.
                            sdf                                       = new SimpleDateFormat(fieldConfigObj.get("format").toString());
                            monogObj.put(key, sdf.parse(value.trim()));
                        } else if (!value.trim().isEmpty() && dataType.equalsIgnoreCase("Date_Num")) {
                            sdf                                       = new SimpleDateFormat(fieldConfigObj.get("format").toString());
                            toSdf                                     = new SimpleDateFormat(fieldConfigObj.get("num_format").toString());
                            monogObj.put(key, Long.valueOf(toSdf.format(sdf.parse(value.trim()))));
                        }
                    }
                }
                // Every document also carries the file id as ref_id, the insertion time as
                // crtd_dt, and that time's numeric form from Utility.getDateWithNumberFormat.
                monogObj.put("ref_id", file_id);
                monogObj.put("crtd_dt", new Date());
                monogObj.put("crtd_dt_num", Utility.getDateWithNumberFormat(new Date()));
                mongoBatchList.add(monogObj);
            }
            // All documents of the batch, up to batchSize, go to the collection in one insert
            // call.
            collection.insert(mongoBatchList);
        }catch (Exception e){
            TLogger.error("Unhandled Exception ---> " + e.getMessage());
        }
    }

    /**
     * Maps each header name to its zero-based position after splitting on the delimiter, which
     * String.split reads as a regular expression. Example: "A,B,C" with "," gives A=0, B=1, C=2,
     * and a repeated name keeps its last position. A null header or delimiter throws, and the
     * exception is logged and rethrown, which stops processRequest before the connection is
     * opened.
     */
    private static Map<String, Integer> getHeaderMap(String header, String delimiter) throws Exception{
        Map<String, Integer> headerMap                                = null;
        List<String> headerList                                       = null;
        try{
            headerMap                                                 = new HashMap<String, Integer>();
            headerList                                                = Arrays.asList(header.split(delimiter));
            for(int i=0; i<headerList.size(); i++){
                headerMap.put(headerList.get(i), i);
            }
            return headerMap;
        }catch(Exception exception){
            TLogger.error( exception.getMessage(), exception);
            throw exception;
        }
    }
}

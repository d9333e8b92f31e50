/*
 * Reprocesses one file's failed KPI aggregation rows for a given error code. It copies those rows
 * from the failure table back into a configured temp table and can create absent actor and metrics
 * master rows. It then runs daily and monthly join queries that update or insert aggregate rows.
 * Next it counts outcomes, clears or rebuilds the failure rows, updates the file summary and sends
 * successful data strings to MongoDB. Configuration comes from interface attributes and SQL from a
 * properties file, and all JDBC work shares one connection with auto-commit off, committed once at
 * the end.
 */
package com.evvatia.integration.services.merger;

import com.evvatia.common.configuration.PropertiesLoader;
import com.evvatia.entities.integration.InterfaceFileSummary;
import com.evvatia.entities.integration.Interfaces;
import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.evvatia.integration.services.interfaces.IntegrationManagement;
import com.evvatia.integration.services.interfaces.IntegrationManagementLocal;
import com.evvatia.integration.services.interfaces.reprocess.ReProcess;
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
import java.util.List;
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
 * Stateless session bean exposed through the local ReProcess view. Each call runs in a container
 * transaction that joins the caller's or starts a new one, while the JDBC connection the method
 * opens for itself is committed or rolled back by hand.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
@TransactionManagement(TransactionManagementType.CONTAINER)
@Local(ReProcess.class)
public class ReprocessKPILacciAggregation implements ReProcess {

    /**
     * Used only to load Status entities by id when the file summary is marked as processed, on
     * both the success and failure paths.
     */
    @PersistenceContext(unitName = "com.evvatia.dev")
    EntityManager entityManager;
    /**
     * Container-injected service that supplies the Interfaces record and the per-interface
     * attribute strings (field lookup config, CSV delimiter, Mongo config) read at the start of
     * processRequest.
     */
    @EJB
    IntegrationManagementLocal integrationManagement;

    /**
     * Runs the whole reprocess for one file and error code in a fixed order. It validates and
     * loads config, then copies failure rows into the temp table. Only if something was copied
     * does it create master rows, run the daily and monthly passes, recount, rebuild the failure
     * table, update the summary, feed MongoDB and purge the temp rows. A failure after the copy is
     * caught locally, rolled back and recorded on the summary instead of propagated. errorCode
     * must be non-null because it is unboxed into setLong.
     */
    public void processRequest(Long interfaceId, Long fileId, Long errorCode) throws Exception {
        // Read only by the completion log in the finally block, so the reported duration also
        // covers runs that end in an exception.
        Long startTime = System.currentTimeMillis();
        TLogger.debug("Reprocess KPI Lacci Aggregation initiated : " + new Date() + ", Interface Id : " + interfaceId + " File Id : " + fileId + " ErrorCode : " + errorCode);

        //objects
        Interfaces interfaces = null;
        Connection connection = null;
        // Every statement and result set is declared outside the try so the finally block can
        // close whichever ones were opened before an exception was thrown.
        PreparedStatement queryStatement = null, tempTblInsertQry = null, dailyTblJoinStmnt = null, dailyTblInsertStmnt = null,
                dailyTblUpdateStmnt = null, monthlyTblJoinStmnt = null, monthlyTblInsertStmnt = null, monthlyTblUpdateStmnt = null,
                tempTblTotalQry = null, tmpFailureTblDeleteQry = null, failureTblQry = null, tempSlctQry = null, tempDltQry = null, actorMetricNotExistQuery = null, actorMetricInsertQuery = null;
        ResultSet queryResult = null, joinResultSet = null, totalRS = null, rs = null, actorMetricResultSet = null;
        Long updateTime = null, insertTime = null, updtTm = null, insertTm = null;
        Integer updateCount = null, insertCount = null;
        BasicDBObject fieldLookupConf = null, errorCodeObj = null, fieldObj = null, noOfParams = null;
        String fieldLookupConfStr = null, notExistLookup = null, dailyTable = null, monthlyTable = null;
        Long successCount = null, failureCount = null, totalRecordCount = null, batchSize = null;
        InterfaceFileSummary interfaceFileSummary = null;
        String mongoConfStr = null, csvDelimiter = null, tableName = null;
        JSONObject mongoConfig = null;
        JSONArray configList = null;
        MongoClient mongoClient = null;
        List<String> dataStringList = null;
        DB mongoDb = null;
        DBCollection mongoCollection = null;
        Properties queries = null;
        File queriesFile = null;
        FileInputStream queriesInputStream = null;
        Integer noOfJoinQryParams = null, dailyJoinQueryCount = null, monthlyJoinQueryCount = null;
        List<Integer> frequency = null;
        String errorMessage = null;
        // Set by the inner catch; when true the file summary is still saved, but carries the
        // truncated exception message instead of the count updates.
        boolean exceptionFlag = false;
        // Row totals of the daily and monthly passes across all their join queries, compared after
        // the monthly pass to detect a lookup that returned rows for only one frequency.
        int dailyDataCount = 0, monthlyDataCount = 0;

        try {
            //validation
            if (interfaceId == null) {
                TLogger.error("Interface ID should not be empty..");
                throw new IntegrationManagement.processReceivedFilesException("Interface ID should not be empty..", null);
            }

            if (fileId == null) {
                TLogger.error("File ID should not be empty..");
                throw new IntegrationManagement.processReceivedFilesException("File ID should not be empty..", null);
            }

            // Only the existence of the interface is checked here; the loaded object is not read
            // again later in the method.
            interfaces = integrationManagement.getInterfaceById(interfaceId);
            if (interfaces == null) {
                TLogger.error("Interface object does not exist for the given interfaceId :: " + interfaceId, null);
                throw new IntegrationManagement.processReceivedFilesException("Interface object does not exist for the given interfaceId :: " + interfaceId, null);
            }

            //get interfacefilesummary value..
            interfaceFileSummary = interfaceServiceUtil.getInterfaceFileSummary(fileId);
            // The summary row is required because both the success path and the failure path write
            // status, message and counts back to it.
            if (interfaceFileSummary == null) {
                TLogger.error("Interface File Summary not found for File Id :: " + fileId, null);
                throw new IntegrationManagement.processReceivedFilesException("Interface object does not exist for the given interfaceId :: " + interfaceId, null);
            }

            //Set default values
            dailyJoinQueryCount = 1;
            // Each frequency runs exactly one join query unless the field lookup config supplies
            // no_of_daily_join_queries or no_of_monthly_join_queries below.
            monthlyJoinQueryCount = 1;

            //load queries file...
            queriesFile = new File(IntegrationConstants.QUERIES_PROPERTIES_PATH);
            // The properties file supplies the SQL for the not-exist lookups and the numbered join
            // queries, keyed by the interface id, so it must contain entries for every interface
            // reprocessed here.
            queriesInputStream = new FileInputStream(queriesFile);
            queries = new Properties();
            queries.load(queriesInputStream);
            queriesInputStream.close();

            //Connection
            connection = InterfaceServiceUtil.getConnection();

            // With auto-commit off, the temp-table copy, master inserts, aggregate writes and
            // deletes form one transaction that the inner catch can roll back as a unit and that
            // the commit at the end of the try makes permanent.
            connection.setAutoCommit(false);

            //Field lookup Configuration attribute.
            fieldLookupConfStr = integrationManagement.getInterfaceAttributeValue(interfaceId, IntegrationConstants.FIELD_LOOKUP_CONF_ATTR);
            if (fieldLookupConfStr != null) {
                // The attribute is parsed as Mongo-style JSON. Every key below is optional when
                // read, but table_name, fields, error_codes, no_of_params and
                // no_of_join_query_params must be present on the paths that use them, otherwise a
                // later step hits a null value.
                fieldLookupConf = (BasicDBObject) JSON.parse(fieldLookupConfStr);

                if (fieldLookupConf.containsField("fields") && fieldLookupConf.get("fields") != null) {
                    fieldObj = (BasicDBObject) fieldLookupConf.get("fields");
                }

                if (fieldLookupConf.containsField("error_codes") && fieldLookupConf.get("error_codes") != null) {
                    errorCodeObj = (BasicDBObject) fieldLookupConf.get("error_codes");
                }

                if (fieldLookupConf.containsField("table_name") && fieldLookupConf.get("table_name") != null) {
                    tableName = fieldLookupConf.getString("table_name");
                }

                if (fieldLookupConf.containsField("notexist_lookup") && fieldLookupConf.get("notexist_lookup") != null) {
                    notExistLookup = fieldLookupConf.getString("notexist_lookup");
                }

                if (fieldLookupConf.containsField("no_of_params") && fieldLookupConf.get("no_of_params") != null) {
                    noOfParams = (BasicDBObject) fieldLookupConf.get("no_of_params");
                }

                if (fieldLookupConf.containsField("daily_table") && fieldLookupConf.get("daily_table") != null) {
                    dailyTable = fieldLookupConf.getString("daily_table");
                }

                if (fieldLookupConf.containsField("monthly_table") && fieldLookupConf.get("monthly_table") != null) {
                    monthlyTable = fieldLookupConf.getString("monthly_table");
                }

                if (fieldLookupConf.containsField("no_of_join_query_params") && fieldLookupConf.get("no_of_join_query_params") != null) {
                    // Number of placeholders in each daily and monthly join query; every one of
                    // them is bound to the file id.
                    noOfJoinQryParams = fieldLookupConf.getInt("no_of_join_query_params");
                }

                if (fieldLookupConf.containsField("no_of_daily_join_queries") && fieldLookupConf.get("no_of_daily_join_queries") != null) {
                    // The value is cast straight to Integer, so the JSON must hold a whole number
                    // small enough for the parser to return it as an Integer.
                    dailyJoinQueryCount = (Integer) fieldLookupConf.get("no_of_daily_join_queries");
                }

                if (fieldLookupConf.containsField("no_of_monthly_join_queries") && fieldLookupConf.get("no_of_monthly_join_queries") != null) {
                    monthlyJoinQueryCount = (Integer) fieldLookupConf.get("no_of_monthly_join_queries");
                }

            }

            // Rows sent to MongoDB per insertIntoMongo call; the JDBC batches below use the
            // separate barchSize constant, which has the same value.
            batchSize = 1000L;
            csvDelimiter = integrationManagement.getInterfaceAttributeValue(interfaceId, IntegrationConstants.CSV_DELIMETER_ATTR);


            //Mongo Config
            mongoConfStr = integrationManagement.getInterfaceAttributeValue(interfaceId, IntegrationConstants.MONGO_CONFIG_ATTR);
            if (mongoConfStr != null) {
                mongoConfig = new JSONObject(mongoConfStr);
                configList = (JSONArray) mongoConfig.get("field_config");
                // The replica value selects one of three shared static admin clients. When the
                // chosen static client is still null, an instance of its holder class is
                // constructed before the field is read. Any other replica value leaves mongoClient
                // null, so getDB throws a NullPointerException that the outer handler reports.
                if (mongoConfig.getString("replica").equalsIgnoreCase("R1")) {

                    if (TokuUser.adminMongoClient == null) {
                        new TokuUser();
                    }
                    mongoClient = TokuUser.adminMongoClient;
                } else if (mongoConfig.getString("replica").equalsIgnoreCase("R4")) {

                    if (TokuR4User.adminMongoClient == null) {
                        new TokuR4User();
                    }
                    mongoClient = TokuR4User.adminMongoClient;
                } else if (mongoConfig.getString("replica").equalsIgnoreCase("R5")) {

                    if (TokuStandAloneUser.adminMongoClient == null) {
                        new TokuStandAloneUser();
                    }
                    mongoClient = TokuStandAloneUser.adminMongoClient;
                }
                // Schema and collection names come from the same Mongo config; the collection is
                // written only with the successful rows near the end of the run.
                mongoDb = mongoClient.getDB(mongoConfig.getString("schema"));
                mongoCollection = mongoDb.getCollection(mongoConfig.getString("collection"));
            }

            //Event type master frequency...
            frequency = new ArrayList<>();
            // Fetches every frequency mapped to the event type registered under this interface id,
            // passed as text. A value of 1 enables the daily pass and 2 the monthly pass; an empty
            // result skips both, and the run goes straight to the recount.
            queryStatement = connection.prepareStatement("select * from kpi.mp_event_frequency_mapping where event_type_n = (select event_type_n from kpi.ms_event_type_master where system_event_v = ?);");
            queryStatement.setString(1, interfaceId.toString());
            queryResult = queryStatement.executeQuery();
            while (queryResult.next()) {
                frequency.add(queryResult.getInt("frequency_n"));
            }

            queryStatement.close();
            queryResult.close();

            //Delete from failure table
            tmpFailureTblDeleteQry = connection.prepareStatement("delete from kpi.tr_temp_upload_aggr_failure where file_id_n = ? and status_flag_n = ? and error_code = ?");

            //Prepare total records query..
            tempTblTotalQry = connection.prepareStatement("select status_flag_n :: character varying, count(status_flag_n) from kpi.table_name where file_id_n = ? group by status_flag_n union select 'total', count(*) from kpi.table_name where file_id_n = ?".replaceAll("table_name", tableName));

            // insert into temp table.. 
            final int barchSize = 1000;
            // Selects this file's failure rows with status -1 and the given error code; these are
            // the rows being retried and copied into the temp table.
            queryStatement = connection.prepareStatement("select * from kpi.tr_temp_upload_aggr_failure where file_id_n = ? and status_flag_n = ? and error_code = ?");
            queryStatement.setLong(1, fileId);
            queryStatement.setLong(2, -1);
            queryStatement.setLong(3, errorCode);
            queryResult = queryStatement.executeQuery();


//            Insert into Temp.
            tempTblInsertQry = connection.prepareStatement("insert into kpi.table_name( id_n, actor_key_v, actor_type_n, actor_id_n, event_type_n, metrics_key_v, metrics_type_n, metrics_id_n, dimension_1_n, dimension_2_n, dimension_3_n, dimension_4_n, dimension_5_n, dimension_6_n, dimension_7_n, dimension_8_n, dimension_9_n, dimension_10_n, no_of_events_n, source_key_v, source_type_n, source_id_n, data_flag_n, instance_key_v, instance_type_n, instance_id_n, system_type_v, correction_v, file_id_n, data_string_v, batch_number_n ) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);".replaceAll("table_name", tableName));

            //Insert row by row...
            int count = 0;
            // Non-null only after a batch has executed, so it stays null when no failure row
            // matched and the method then takes the branch that only stamps the summary as
            // processed.
            int[] insertedRowCount = null;
            while (queryResult.next()) {

                // Copies the 31 columns one to one from the failure row into the temp table; only
                // the ten dimension columns are handled as nullable.
                tempTblInsertQry.setLong(1, queryResult.getLong("id_n"));
                tempTblInsertQry.setString(2, queryResult.getString("actor_key_v"));
                tempTblInsertQry.setLong(3, queryResult.getLong("actor_type_n"));
                tempTblInsertQry.setLong(4, queryResult.getLong("actor_id_n"));
                tempTblInsertQry.setLong(5, queryResult.getLong("event_type_n"));
                tempTblInsertQry.setString(6, queryResult.getString("metrics_key_v"));
                tempTblInsertQry.setLong(7, queryResult.getLong("metrics_type_n"));
                tempTblInsertQry.setLong(8, queryResult.getLong("metrics_id_n"));
                // getLong returns 0 for SQL NULL, so wasNull right after each read tells a real 0
                // from NULL; without this check an absent dimension would be stored as 0.
                Long dim_1 = queryResult.getLong("dimension_1_n");
                if (queryResult.wasNull()) {
                    tempTblInsertQry.setNull(9, Types.NULL);
                } else {
                    tempTblInsertQry.setLong(9, dim_1);
                }

                Long dim_2 = queryResult.getLong("dimension_2_n");
                if (queryResult.wasNull()) {
                    tempTblInsertQry.setNull(10, Types.NULL);
                } else {
                    tempTblInsertQry.setLong(10, dim_2);
                }

                Long dim_3 = queryResult.getLong("dimension_3_n");
                if (queryResult.wasNull()) {
                    tempTblInsertQry.setNull(11, Types.NULL);
                } else {
                    tempTblInsertQry.setLong(11, dim_3);
                }

                Long dim_4 = queryResult.getLong("dimension_4_n");
                if (queryResult.wasNull()) {
                    tempTblInsertQry.setNull(12, Types.NULL);
                } else {
                    tempTblInsertQry.setLong(12, dim_4);
                }

                Long dim_5 = queryResult.getLong("dimension_5_n");
                if (queryResult.wasNull()) {
                    tempTblInsertQry.setNull(13, Types.NULL);
                } else {
                    tempTblInsertQry.setLong(13, dim_5);
                }

                Long dim_6 = queryResult.getLong("dimension_6_n");
                if (queryResult.wasNull()) {
                    tempTblInsertQry.setNull(14, Types.NULL);
                } else {
                    tempTblInsertQry.setLong(14, dim_6);
                }

                Long dim_7 = queryResult.getLong("dimension_7_n");
                if (queryResult.wasNull()) {
                    tempTblInsertQry.setNull(15, Types.NULL);
                } else {
                    tempTblInsertQry.setLong(15, dim_7);
                }

                Long dim_8 = queryResult.getLong("dimension_8_n");
                if (queryResult.wasNull()) {
                    tempTblInsertQry.setNull(16, Types.NULL);
                } else {
                    tempTblInsertQry.setLong(16, dim_8);
                }

                Long dim_9 = queryResult.getLong("dimension_9_n");
                if (queryResult.wasNull()) {
                    tempTblInsertQry.setNull(17, Types.NULL);
                } else {
                    tempTblInsertQry.setLong(17, dim_9);
                }

                Long dim_10 = queryResult.getLong("dimension_10_n");
                if (queryResult.wasNull()) {
                    tempTblInsertQry.setNull(18, Types.NULL);
                } else {
                    tempTblInsertQry.setLong(18, dim_10);
                }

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

                tempTblInsertQry.addBatch();
                count++;

                //Executing batch after each 1000 rows.
                if (count >= barchSize) {
                    insertedRowCount = tempTblInsertQry.executeBatch();
                    count = 0;
                }

            }

//            inserting data to temp table..
            if (count > 0) {
                insertedRowCount = tempTblInsertQry.executeBatch();
            }
            queryResult.close();
            tempTblInsertQry.close();
            TLogger.debug("Data Insertion completed..");

            // Everything below runs only if at least one row was copied back. The nested try turns
            // any failure into a rollback plus an error message on the summary rather than an
            // exception for the caller.
            if (insertedRowCount != null) {

                try {

                    //not exist lookup..
                    if (notExistLookup != null) {

                        // contains is a substring test, so a value naming both actor and metrics
                        // runs both lookups. The configured not-exist query gets the file id in
                        // each of its no_of_params.actor placeholders, and every returned key and
                        // type becomes a new ms_actor_master row, inserted in batches of 1000.
                        // This runs on the same uncommitted connection before the join passes, so
                        // later queries on that connection see the new rows.
                        if (notExistLookup.contains("actor")) {
                            int counter = 0;
                            actorMetricInsertQuery = connection.prepareStatement("insert into kpi.ms_actor_master(actor_id_v, actor_type_n) values (?, ?)");
                            actorMetricNotExistQuery = connection.prepareStatement(queries.getProperty(interfaceId + "_ACTOR_NOT_EXIST_QUERY"));

                            int params = noOfParams.getInt("actor");
                            for (int i = 0; i < params; i++) {
                                actorMetricNotExistQuery.setLong((i + 1), fileId);
                            }

                            actorMetricResultSet = actorMetricNotExistQuery.executeQuery();

                            while (actorMetricResultSet.next()) {
                                counter++;

                                actorMetricInsertQuery.setString(1, actorMetricResultSet.getString("actor_key_v"));
                                actorMetricInsertQuery.setLong(2, actorMetricResultSet.getLong("actor_type_n"));
                                actorMetricInsertQuery.addBatch();

                                if (counter == 1000) {
                                    int rowsUpdated[] = actorMetricInsertQuery.executeBatch();
                                    TLogger.debug(rowsUpdated.length + " Rows Inserted - Actor..");
                                    counter = 0;
                                }

                            }

                            if (counter > 0) {
                                int rowsUpdated[] = actorMetricInsertQuery.executeBatch();
                                TLogger.debug(rowsUpdated.length + " Rows Inserted - Actor..");
                            }

                            actorMetricResultSet.close();
                            actorMetricNotExistQuery.close();
                            actorMetricInsertQuery.close();

                        }

                        if (notExistLookup.contains("metrics")) {

                            int counter = 0;
                            // New metrics master rows use the metrics key as name, description and
                            // external reference, with the fixed definition text Interface; the
                            // query's placeholder count comes from no_of_params.metrics.
                            actorMetricInsertQuery = connection.prepareStatement("insert into kpi.ms_metrics_master(metrics_name_v, description_v, metrics_type_n, ext_reference_id_v, definition_v) values (?, ?, ?, ?, ?)");
                            actorMetricNotExistQuery = connection.prepareStatement(queries.getProperty(interfaceId + "_METRICS_NOT_EXIST_QUERY"));

                            int params = noOfParams.getInt("metrics");
                            for (int i = 0; i < params; i++) {
                                actorMetricNotExistQuery.setLong((i + 1), fileId);
                            }

                            actorMetricResultSet = actorMetricNotExistQuery.executeQuery();

                            while (actorMetricResultSet.next()) {
                                counter++;

                                actorMetricInsertQuery.setString(1, actorMetricResultSet.getString("metrics_key_v"));
                                actorMetricInsertQuery.setString(2, actorMetricResultSet.getString("metrics_key_v"));
                                actorMetricInsertQuery.setLong(3, actorMetricResultSet.getLong("metrics_type_n"));
                                actorMetricInsertQuery.setString(4, actorMetricResultSet.getString("metrics_key_v"));
                                actorMetricInsertQuery.setString(5, "Interface");
                                actorMetricInsertQuery.addBatch();

                                if (counter == 1000) {
                                    int rowsUpdated[] = actorMetricInsertQuery.executeBatch();
                                    TLogger.debug(rowsUpdated.length + " Rows Inserted - Metrics..");
                                    counter = 0;
                                }

                            }

                            if (counter > 0) {
                                int rowsUpdated[] = actorMetricInsertQuery.executeBatch();
                                TLogger.debug(rowsUpdated.length + " Rows Inserted - Metrics..");
                            }

                            actorMetricResultSet.close();
                            actorMetricNotExistQuery.close();
                            actorMetricInsertQuery.close();

                        }

                    }


                    /*
                     * fetch rows in Daily Table
                     * ----------------------------------------
                     */
                    if (frequency.contains(1)) {

                        // The org balance interface uses an upsert. Its INSERT has 34
                        // placeholders, the usual 23 values followed by the ten dimensions and the
                        // event count for the conflict update, so the insert branch below binds 24
                        // to 34 for that interface only.
                        if (interfaceId.longValue() == IntegrationConstants.ORG_BALANCE_INTERFACE_ID.longValue()) {
                            dailyTblInsertStmnt = connection.prepareStatement("INSERT INTO kpi.daily_table( day_id_n, actor_type_n, actor_id_n, event_type_n, metrics_type_n, metrics_id_n, dimension_1_n, dimension_2_n, dimension_3_n, dimension_4_n, dimension_5_n, dimension_6_n, dimension_7_n, dimension_8_n, dimension_9_n, dimension_10_n, no_of_events_n, source_type_n, source_id_n, data_flag_n, instance_type_n, instance_id_n, system_type_v ) values ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ) on conflict ( day_id_n, actor_type_n, actor_id_n, event_type_n, metrics_type_n, metrics_id_n, source_type_n, source_id_n, data_flag_n, instance_type_n, instance_id_n ) do update set dimension_1_n = ?, dimension_2_n = ?, dimension_3_n = ?, dimension_4_n = ?, dimension_5_n = ?, dimension_6_n = ?, dimension_7_n = ?, dimension_8_n = ?, dimension_9_n = ?, dimension_10_n = ?, no_of_events_n = ?;".replaceAll("daily_table", dailyTable));
                        } else {
                            dailyTblInsertStmnt = connection.prepareStatement("INSERT INTO kpi.daily_table(day_id_n, actor_type_n, actor_id_n, event_type_n, metrics_type_n, metrics_id_n, dimension_1_n, dimension_2_n, dimension_3_n, dimension_4_n, dimension_5_n, dimension_6_n, dimension_7_n, dimension_8_n, dimension_9_n, dimension_10_n, no_of_events_n, source_type_n, source_id_n, data_flag_n, instance_type_n, instance_id_n, system_type_v) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);".replaceAll("daily_table", dailyTable));
                        }

                        // Existing daily rows are matched on the day key plus event, actor,
                        // metrics, source, data flag and instance columns, and receive new
                        // dimensions, a new event count and a fresh last-updated time.
                        dailyTblUpdateStmnt = connection.prepareStatement("UPDATE kpi.daily_table SET dimension_1_n = ?, dimension_2_n = ?, dimension_3_n = ?, dimension_4_n = ?, dimension_5_n = ?, dimension_6_n = ?, dimension_7_n = ?, dimension_8_n = ?, dimension_9_n = ?, dimension_10_n = ?, no_of_events_n = ?, last_updated_time_dt = ( select now() ) WHERE day_id_n = ? and event_type_n = ? and actor_type_n = ? and actor_id_n = ? and metrics_type_n = ? and metrics_id_n = ? and source_type_n = ? and source_id_n = ? and data_flag_n = ? and instance_type_n = ? and instance_id_n = ?".replaceAll("daily_table", dailyTable));


                        // Counters and timers are reset once per pass, not per join query, so a
                        // partly filled batch carries over from one join query into the next.
                        updateCount = 0;
                        insertCount = 0;

                        updateTime = 0L;
                        insertTime = 0L;

                        // Runs join queries 1 to no_of_daily_join_queries in turn, each read from
                        // the properties under the interface id followed by _DAILY_JOIN_QUERY_ and
                        // its number.
                        for (int di = 1; di <= dailyJoinQueryCount; di++) {

                            Long lookUpQryTm = System.currentTimeMillis();
                            dailyTblJoinStmnt = connection.prepareStatement(queries.getProperty(interfaceId + "_DAILY_JOIN_QUERY_" + di));

                            //Query parameters.....
                            for (int i = 0; i < noOfJoinQryParams; i++) {
                                dailyTblJoinStmnt.setLong((i + 1), fileId);
                            }

                            // Lets the driver fetch the join result 100 rows at a time instead of
                            // in one piece, which matters for large files because the loop reads
                            // row by row.
                            dailyTblJoinStmnt.setFetchSize(100);
                            joinResultSet = dailyTblJoinStmnt.executeQuery();
                            TLogger.info("Time taken to execute " + interfaceId + "_DAILY_JOIN_QUERY_" + di + " :: " + TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lookUpQryTm) + " Seconds");

                            while (joinResultSet.next()) {

                                // A non-empty day_id_n in the join row marks an aggregate that
                                // already exists and is updated; a null or empty value means no
                                // match, so the row is inserted instead.
                                if (joinResultSet.getString("day_id_n") != null && !joinResultSet.getString("day_id_n").isEmpty()) {
                                    //Update..
                                    Long dim_1 = joinResultSet.getLong("dimension_1_n");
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

                                    //Where conditions...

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

                                    // Update and insert batches are counted separately, so each
                                    // statement is flushed on its own every 1000 queued rows; the
                                    // elapsed milliseconds of each flush add to updateTime.
                                    if (updateCount >= barchSize) {
                                        updtTm = System.currentTimeMillis();
                                        dailyTblUpdateStmnt.executeBatch();
                                        updateTime += TimeUnit.MILLISECONDS.toMillis(System.currentTimeMillis() - updtTm);
                                        updateCount = 0;
                                    }

                                } else {
                                    // The inserted day_id_n is bound from the join row's id_n
                                    // column, the same column bound as the day key in the update's
                                    // WHERE clause, so each daily join query must expose the day
                                    // key under that name.
                                    dailyTblInsertStmnt.setLong(1, joinResultSet.getLong("id_n"));
                                    dailyTblInsertStmnt.setLong(2, joinResultSet.getLong("actor_type_n"));
                                    dailyTblInsertStmnt.setLong(3, joinResultSet.getLong("actor_id_n"));
                                    dailyTblInsertStmnt.setLong(4, joinResultSet.getLong("event_type_n"));
                                    dailyTblInsertStmnt.setLong(5, joinResultSet.getLong("metrics_type_n"));
                                    dailyTblInsertStmnt.setLong(6, joinResultSet.getLong("metrics_id_n"));

                                    Long dim_1 = joinResultSet.getLong("dimension_1_n");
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
                                    // Every aggregate row written by this reprocess gets the fixed
                                    // system type External.
                                    dailyTblInsertStmnt.setString(23, "External");

                                    //for org balance..
                                    if (interfaceId.longValue() == IntegrationConstants.ORG_BALANCE_INTERFACE_ID.longValue()) {
                                        // For the org balance upsert, placeholders 24 to 34 repeat
                                        // the dimensions and event count, so a conflicting row is
                                        // overwritten with the same values that were being
                                        // inserted.
                                        dim_1 = joinResultSet.getLong("dimension_1_n");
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

                                        dim_3 = joinResultSet.getLong("dimension_3_n");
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

                                    insertCount++;
                                    dailyTblInsertStmnt.addBatch();

                                    //Executing in a batch of 1000 records
                                    if (insertCount >= barchSize) {
                                        insertTm = System.currentTimeMillis();
                                        dailyTblInsertStmnt.executeBatch();
                                        insertTime += TimeUnit.MILLISECONDS.toMillis(System.currentTimeMillis() - insertTm);
                                        insertCount = 0;
                                    }

                                }

                                // Counts every join row, whether it was updated or inserted,
                                // across all daily join queries.
                                dailyDataCount = dailyDataCount + 1;
                            }

                            joinResultSet.close();
                            dailyTblJoinStmnt.close();
                        }

                        // Counts restart after each full batch, so a remainder here means
                        // statements are still queued; for example 2300 updates leave 300 to send
                        // now.
                        if (updateCount % barchSize > 0) {
                            updtTm = System.currentTimeMillis();
                            dailyTblUpdateStmnt.executeBatch();
                            updateTime += TimeUnit.MILLISECONDS.toMillis(System.currentTimeMillis() - updtTm);
                        }

                        if (insertCount % barchSize > 0) {
                            insertTm = System.currentTimeMillis();
                            dailyTblInsertStmnt.executeBatch();
                            insertTime += TimeUnit.MILLISECONDS.toMillis(System.currentTimeMillis() - insertTm);
                        }

                        // Both daily totals are in milliseconds, since toMillis applied to a
                        // millisecond difference leaves it unchanged.
                        TLogger.info("Daily Table - Total Insert time :: " + insertTime + " ms");
                        TLogger.info("Daily Table - Total update time :: " + updateTime + " ms");

                        dailyTblInsertStmnt.close();
                        dailyTblUpdateStmnt.close();
                    }


                    /*
                     * fetch rows in Monthly Table
                     * ----------------------------------------
                     */
                    if (frequency.contains(2)) {

                        // The monthly pass mirrors the daily one with month_id_n as the key, but
                        // has no upsert variant, so the org balance interface uses the plain
                        // 23-placeholder insert here.
                        monthlyTblInsertStmnt = connection.prepareStatement("INSERT INTO kpi.monthly_table(month_id_n, actor_type_n, actor_id_n, event_type_n, metrics_type_n, metrics_id_n, dimension_1_n, dimension_2_n, dimension_3_n, dimension_4_n, dimension_5_n, dimension_6_n, dimension_7_n, dimension_8_n, dimension_9_n, dimension_10_n, no_of_events_n, source_type_n, source_id_n, data_flag_n, instance_type_n, instance_id_n, system_type_v) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);".replaceAll("monthly_table", monthlyTable));
                        monthlyTblUpdateStmnt = connection.prepareStatement("UPDATE kpi.monthly_table SET dimension_1_n = ?, dimension_2_n = ?, dimension_3_n = ?, dimension_4_n = ?, dimension_5_n = ?, dimension_6_n = ?, dimension_7_n = ?, dimension_8_n = ?, dimension_9_n = ?, dimension_10_n = ?, no_of_events_n = ?, last_updated_time_dt = ( select now() ) WHERE month_id_n = ? and event_type_n = ? and actor_type_n = ? and actor_id_n = ? and metrics_type_n = ? and metrics_id_n = ? and source_type_n = ? and source_id_n = ? and data_flag_n = ? and instance_type_n = ? and instance_id_n = ?".replaceAll("monthly_table", monthlyTable));

                        updateCount = 0;
                        insertCount = 0;

                        updateTime = 0L;
                        insertTime = 0L;

                        // Join queries are read under the interface id followed by
                        // _MONTHLY_JOIN_QUERY_ and n, for n from 1 to no_of_monthly_join_queries.
                        for (int mi = 1; mi <= monthlyJoinQueryCount; mi++) {

                            Long lookUpQryTm = System.currentTimeMillis();
                            String query = queries.getProperty(interfaceId + "_MONTHLY_JOIN_QUERY_" + mi);
                            monthlyTblJoinStmnt = connection.prepareStatement(query);

                            //Query parameters.....
                            for (int i = 0; i < noOfJoinQryParams; i++) {
                                monthlyTblJoinStmnt.setLong((i + 1), fileId);
                            }

                            monthlyTblJoinStmnt.setFetchSize(100);
                            joinResultSet = monthlyTblJoinStmnt.executeQuery();

                            TLogger.info("Time taken to execute " + interfaceId + "_MONTHLY_JOIN_QUERY_" + mi + " :: " + TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lookUpQryTm) + " Seconds");


                            while (joinResultSet.next()) {

                                // Same existence test as the daily pass: a non-empty month_id_n
                                // selects the update, otherwise an insert whose month_id_n is
                                // bound from the row's id_n.
                                if (joinResultSet.getString("month_id_n") != null && !joinResultSet.getString("month_id_n").isEmpty()) {

                                    //Update..
                                    Long dim_1 = joinResultSet.getLong("dimension_1_n");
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

                                    //Where conditions...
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

                                    //for 1000 records..
                                    if (updateCount >= barchSize) {
                                        updtTm = System.currentTimeMillis();
                                        monthlyTblUpdateStmnt.executeBatch();
                                        updateTime += TimeUnit.MILLISECONDS.toMillis(System.currentTimeMillis() - updtTm);
                                        updateCount = 0;
                                    }

                                } else {
                                    monthlyTblInsertStmnt.setLong(1, joinResultSet.getLong("id_n"));
                                    monthlyTblInsertStmnt.setLong(2, joinResultSet.getLong("actor_type_n"));
                                    monthlyTblInsertStmnt.setLong(3, joinResultSet.getLong("actor_id_n"));
                                    monthlyTblInsertStmnt.setLong(4, joinResultSet.getLong("event_type_n"));
                                    monthlyTblInsertStmnt.setLong(5, joinResultSet.getLong("metrics_type_n"));
                                    monthlyTblInsertStmnt.setLong(6, joinResultSet.getLong("metrics_id_n"));

                                    Long dim_1 = joinResultSet.getLong("dimension_1_n");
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

                                    if (insertCount >= barchSize) {
                                        insertTm = System.currentTimeMillis();
                                        monthlyTblInsertStmnt.executeBatch();
                                        insertTime += TimeUnit.MILLISECONDS.toMillis(System.currentTimeMillis() - insertTm);
                                        insertCount = 0;
                                    }

                                }

                                // Counts every monthly join row for the comparison with the daily
                                // total made after this pass.
                                monthlyDataCount = monthlyDataCount + 1;
                            }

                            joinResultSet.close();
                            monthlyTblJoinStmnt.close();
                        }

                        if (updateCount % barchSize > 0) {
                            updtTm = System.currentTimeMillis();
                            monthlyTblUpdateStmnt.executeBatch();
                            // Unlike the daily pass, the final flushes add the elapsed time
                            // converted to whole seconds, while the in-loop flushes add
                            // milliseconds; the log lines below label both totals as seconds.
                            updateTime += TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - updtTm);
                        }

                        if (insertCount % barchSize > 0) {
                            insertTm = System.currentTimeMillis();
                            monthlyTblInsertStmnt.executeBatch();
                            insertTime += TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - insertTm);
                        }

                        TLogger.info("Monthly Table - Total Insert time :: " + insertTime + " Seconds");
                        TLogger.info("Monthly Table - Total update time :: " + updateTime + " Seconds");

                        monthlyTblInsertStmnt.close();
                        monthlyTblUpdateStmnt.close();

                        //check Daily or monthly  lookup if failed
                        if (frequency.contains(1) && ((dailyDataCount > 0 && monthlyDataCount == 0) || (dailyDataCount == 0 && monthlyDataCount > 0))) {
                            TLogger.error("Daily/Monthly Lookup Query failed..");
                            throw new IntegrationManagement.ReprocessKPIAggregationException("Daily/Monthly Lookup Query failed..", null);
                        }

                    }

                    // Starting from 0 means a status absent from the result leaves its count at 0
                    // rather than null for the comparisons below.
                    successCount = 0L;
                    failureCount = 0L;
                    totalRecordCount = 0L;
                    tempTblTotalQry.setLong(1, fileId);
                    tempTblTotalQry.setLong(2, fileId);

                    // Returns one row per status plus a total row; for example 8 rows with status
                    // 0 and 2 with -1 give 0 with 8, -1 with 2 and total with 10. Other status
                    // values count only toward the total.
                    totalRS = tempTblTotalQry.executeQuery();

                    while (totalRS.next()) {

                        // The status flag is cast to text in the query, so statuses and the total
                        // label are compared as strings.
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
                    tempTblTotalQry.close();

                    // For this interface all three counts are halved with integer division; for
                    // example 10 total, 7 success and 3 failure become 5, 3 and 1.
                    if (interfaceId.longValue() == IntegrationConstants.USAGE_REV_LACCI_INTERFACE_ID.longValue()) {
                        successCount = successCount / 2;
                        failureCount = failureCount / 2;
                        totalRecordCount = totalRecordCount / 2;
                    }

                    // When every temp row succeeded, the retried failure rows are simply deleted.
                    // When some failed, they are deleted and rebuilt from the temp table's status
                    // -1 rows with fresh error codes and messages. If neither holds, the failure
                    // table is left as it was.
                    if (successCount.longValue() == totalRecordCount.longValue()) {

                        tmpFailureTblDeleteQry.setLong(1, fileId);//File ID
                        tmpFailureTblDeleteQry.setLong(2, -1L);//Failure
                        tmpFailureTblDeleteQry.setLong(3, errorCode);

                        int deletedRowCount = tmpFailureTblDeleteQry.executeUpdate();
                        TLogger.debug("Deleted rows count from tr_temp_upload_aggr_failure :: " + deletedRowCount);
                        tmpFailureTblDeleteQry.close();
                    } else if (failureCount > 0) {


                        tmpFailureTblDeleteQry.setLong(1, fileId);//File ID
                        tmpFailureTblDeleteQry.setLong(2, -1L);//Failure
                        tmpFailureTblDeleteQry.setLong(3, errorCode);

                        int deletedRowCount = tmpFailureTblDeleteQry.executeUpdate();
                        TLogger.debug("Deleted rows count from tr_temp_upload_aggr_failure :: " + deletedRowCount);
                        tmpFailureTblDeleteQry.close();


                        //insert into failure..
                        String key = null;
                        BasicDBObject lookup = null;
                        String fieldKey = null;
                        // Rebuilt failure rows get batch number 0, the temp row's status flag, and
                        // an error code and message derived from the lookup config; both stay NULL
                        // when no fields entry matches.
                        failureTblQry = connection.prepareStatement("INSERT INTO kpi.tr_temp_upload_aggr_failure(id_n, actor_key_v, actor_type_n, actor_id_n, event_type_n, metrics_key_v, metrics_type_n, metrics_id_n, dimension_1_n, dimension_2_n, dimension_3_n, dimension_4_n, dimension_5_n, dimension_6_n, dimension_7_n, dimension_8_n, dimension_9_n, dimension_10_n, no_of_events_n, source_key_v, source_type_n, source_id_n, data_flag_n, instance_key_v, instance_type_n, instance_id_n, status_flag_n, system_type_v, correction_v, file_id_n, batch_number_n, data_string_v, error_code, error_message) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? );");
                        int recordCount = 0;
                        tempSlctQry = connection.prepareStatement("select * from kpi.table_name where file_id_n = ? and status_flag_n = ?".replaceAll("table_name", tableName));
                        tempSlctQry.setLong(1, fileId);
                        tempSlctQry.setLong(2, -1L);

                        rs = tempSlctQry.executeQuery();

                        while (rs.next()) {
                            failureTblQry.setLong(1, rs.getLong("id_n"));
                            failureTblQry.setString(2, rs.getString("actor_key_v"));
                            failureTblQry.setLong(3, rs.getLong("actor_type_n"));
                            failureTblQry.setLong(4, rs.getLong("actor_id_n"));
                            failureTblQry.setLong(5, rs.getLong("event_type_n"));
                            failureTblQry.setString(6, rs.getString("metrics_key_v"));
                            failureTblQry.setLong(7, rs.getLong("metrics_type_n"));
                            failureTblQry.setLong(8, rs.getLong("metrics_id_n"));
                            Long dim_1 = rs.getLong("dimension_1_n");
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
                            failureTblQry.setLong(27, rs.getLong("status_flag_n"));
                            failureTblQry.setString(28, rs.getString("system_type_v"));
                            failureTblQry.setString(29, rs.getString("correction_v"));
                            failureTblQry.setLong(30, rs.getLong("file_id_n"));
                            failureTblQry.setLong(31, 0L);
                            failureTblQry.setString(32, rs.getString("data_string_v"));

                            //                getting metrics key to compare with the field look conf objt.
                            fieldKey = rs.getString("message_v").split("%")[0];
                            // message_v holds a key and a template separated by %, and the key
                            // selects the fields and error_codes entries. For example, a message_v
                            // of actor%actor absent with fields mapping actor to Actor name stores
                            // the actor error code and the text Actor name absent. A nested fields
                            // entry is instead indexed by the row's metrics_type_n. replaceAll
                            // treats the key as a regular expression, and the error code must
                            // parse as a Long.
                            failureTblQry.setNull(33, Types.NULL);
                            failureTblQry.setNull(34, Types.NULL);
                            if (fieldObj.get(fieldKey) != null) {
                                //if the field object type is String then directly set that
                                if (fieldObj.get(fieldKey) instanceof String) {
                                    failureTblQry.setLong(33, Long.valueOf(errorCodeObj.getString(fieldKey)));
                                    failureTblQry.setString(34, rs.getString("message_v").split("%")[1].replaceAll(fieldKey, (String) fieldObj.getString(fieldKey)));
                                } else {
                                    //otherwise get the metrics key and compare with metrics key and get the name from the metrics map.
                                    lookup = (BasicDBObject) fieldObj.get(fieldKey);
                                    key = lookup.getString(rs.getString("metrics_type_n"));
                                    failureTblQry.setLong(33, Long.valueOf(errorCodeObj.getString(fieldKey)));
                                    failureTblQry.setString(34, rs.getString("message_v").split("%")[1].replaceAll(fieldKey, key));
                                }
                            }

                            recordCount++;
                            failureTblQry.addBatch();

                            // recordCount is never reset, so the modulo finds each thousandth row
                            // here and the leftover rows after the loop.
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

                    //update Interface File Summary..
                    interfaceFileSummary.setSuccessCount(interfaceFileSummary.getSuccessCount() + successCount);
                    // Successful rows move from the error count to the success count; for example
                    // 4 recorded errors with 3 now succeeding become success plus 3 and 1 error.
                    // The retry count rises by one on every completed reprocess.
                    interfaceFileSummary.setErrorCount(interfaceFileSummary.getErrorCount() - successCount);
                    interfaceFileSummary.setStatus(entityManager.find(Status.class, IntegrationConstants.FILE_PROCESSED));
                    interfaceFileSummary.setProcessedOn(new Date());
                    interfaceFileSummary.setRetryCount(interfaceFileSummary.getRetryCount() + 1);
                    interfaceFileSummary.setMessage(PropertiesLoader.getErrorDescriptionFor(IntegrationConstants.FILES_CONVERTED));
                    interfaceServiceUtil.updateInterfaceFileSummary(interfaceFileSummary);

                    //delete from interface file summary Details Table
                    tmpFailureTblDeleteQry = connection.prepareStatement("delete from interface.tr_interface_file_summary_details where file_id_n = ? and file_type_v = 'R'");
                    tmpFailureTblDeleteQry.setLong(1, fileId);//File ID
                    tmpFailureTblDeleteQry.executeUpdate();
                    tmpFailureTblDeleteQry.close();

                    //insert into mongo...
                    if (mongoConfig != null) {
                        // Only status 0 rows are sent, in chunks of batchSize; 2500 rows make
                        // calls with 1000, 1000 and 500 strings, and the list is cleared after
                        // each call so no row is sent twice. These documents reach MongoDB at once
                        // and are not undone by the JDBC rollback if a later step fails.
                        dataStringList = new ArrayList<>();
                        long counter = 0L;
                        tempSlctQry = connection.prepareStatement("select data_string_v from kpi.table_name where file_id_n = ? and status_flag_n = ?".replaceAll("table_name", tableName));
                        tempSlctQry.setLong(1, fileId);
                        tempSlctQry.setLong(2, 0L);

                        rs = tempSlctQry.executeQuery();
                        while (rs.next()) {
                            dataStringList.add(rs.getString("data_string_v"));

                            counter++;

                            if (counter >= batchSize) {
                                insertIntoMongo(configList, dataStringList, csvDelimiter, mongoCollection, fileId);
                                counter = 0L;
                                dataStringList.clear();
                            }

                        }

                        if (counter > 0) {
                            insertIntoMongo(configList, dataStringList, csvDelimiter, mongoCollection, fileId);
                        }

                        rs.close();
                        tempSlctQry.close();
                    }

                    //delete from temp table..
                    tempDltQry = connection.prepareStatement("delete from kpi.table_name where file_id_n = ? ".replaceAll("table_name", tableName));
                    // All temp rows for the file, whatever their status, are deleted last, after
                    // the recount, the failure rebuild and the Mongo feed have read them.
                    tempDltQry.setLong(1, fileId);

                    int dltdRowCount = tempDltQry.executeUpdate();
                    tempDltQry.close();

                    TLogger.debug("Deleted row count from temp table :: " + dltdRowCount);

                } catch (Exception exception) {
                    // The rollback undoes all JDBC work on this connection since auto-commit was
                    // turned off, including the copy into the temp table; the message is kept for
                    // the summary.
                    exceptionFlag = true;
                    errorMessage = exception.getMessage();
                    connection.rollback();
                }

                // After a failure the summary still gets the processed status and converted
                // message; only the error message and processed time change, while the counts and
                // retry count stay as they were.
                if (exceptionFlag) {

                    interfaceFileSummary.setStatus(entityManager.find(Status.class, IntegrationConstants.FILE_PROCESSED));
                    interfaceFileSummary.setMessage(PropertiesLoader.getErrorDescriptionFor(IntegrationConstants.FILES_CONVERTED));

                    if (errorMessage != null) {
                        TLogger.debug("ErrorMessage : " + errorMessage);
                        // Long messages are cut to one less than the limit: with a limit of L the
                        // stored text keeps its first L-1 characters. The length test uses the
                        // trimmed text, but the cut applies to the untrimmed one.
                        if (errorMessage.trim().length() > IntegrationConstants.FILE_SUM_ERROR_MSG_CHAR_LIMIT) {
                            errorMessage = errorMessage.substring(0, (IntegrationConstants.FILE_SUM_ERROR_MSG_CHAR_LIMIT - 1));
                        }
                    }

                    interfaceFileSummary.setErrorMessage(errorMessage);
                    interfaceFileSummary.setProcessedOn(new Date());
                    interfaceServiceUtil.updateInterfaceFileSummary(interfaceFileSummary);

                }

            } else {

                //update Interface File Summary..
                interfaceFileSummary.setStatus(entityManager.find(Status.class, IntegrationConstants.FILE_PROCESSED));
                // No failure row matched this file and error code, so the summary is only stamped
                // as processed with one more retry and no count changes.
                interfaceFileSummary.setProcessedOn(new Date());
                interfaceFileSummary.setRetryCount(interfaceFileSummary.getRetryCount() + 1);
                interfaceFileSummary.setMessage(PropertiesLoader.getErrorDescriptionFor(IntegrationConstants.FILES_CONVERTED));
                interfaceServiceUtil.updateInterfaceFileSummary(interfaceFileSummary);

            }

            // Single commit for the whole run; after the inner catch's rollback it has no
            // aggregation work left to commit.
            connection.commit();

        } catch (NullPointerException nullPointerException) {
            // Each handler rolls back the connection and rethrows. NullPointerException and
            // PersistenceException become ReprocessKPIAggregationException, ApplicationException
            // is passed on unchanged and anything else becomes ReProcessOrgSyncException. A
            // NullPointerException from any step, such as an absent config value, is reported
            // under the entity manager message.
            connection.rollback();
            TLogger.error("Error in initialising entity manager", nullPointerException);

            throw new IntegrationManagement.ReprocessKPIAggregationException("Error in initialising entity manager", nullPointerException);

        } catch (PersistenceException persistenceException) {
            connection.rollback();
            TLogger.error("Persistence Exception " + persistenceException.getMessage(), persistenceException);

            throw new IntegrationManagement.ReprocessKPIAggregationException("Persistence Exception " + persistenceException.getMessage(), persistenceException);

        } catch (ApplicationException applicationException) {
            connection.rollback();
            TLogger.error(applicationException.getMessage(), applicationException);
            throw applicationException;
        } catch (Exception exception) {
            connection.rollback();
            TLogger.error("Unhandled Exception :: " + exception.getMessage(), exception);

            throw new IntegrationManagement.ReProcessOrgSyncException("Unhandled Exception :: " + exception.getMessage(), exception);

        } finally {

            try {
                // Closes every resource that may still be open after an exception; since all
                // closes share one try, the first failing close skips the rest and is only logged.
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

                if (tempTblTotalQry != null) {
                    tempTblTotalQry.close();
                }

                if (totalRS != null) {
                    totalRS.close();
                }

                if (tmpFailureTblDeleteQry != null) {
                    tmpFailureTblDeleteQry.close();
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

                if (connection != null) {
                    connection.close();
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

            } catch (Exception exception) {
                TLogger.error("Unhandled Exception : " + exception.getMessage(), exception);
            }
            
            //set them all null
            interfaces = null;
            connection = null;
            queryStatement = null; queryResult = null; tempTblInsertQry = null; dailyTblJoinStmnt = null;
            dailyTblInsertStmnt = null; dailyTblUpdateStmnt = null; joinResultSet = null; updateTime = null;
            insertTime = null; updateCount = null; insertCount = null; updtTm = null; insertTm = null; monthlyTblJoinStmnt = null;
            monthlyTblInsertStmnt = null; monthlyTblUpdateStmnt = null;
            fieldLookupConf = null; fieldLookupConfStr = null; errorCodeObj = null; fieldObj = null;
            tempTblTotalQry = null; totalRS = null; successCount = null; failureCount = null; totalRecordCount = null; tmpFailureTblDeleteQry = null;
            interfaceFileSummary = null; mongoConfStr = null; csvDelimiter = null; tableName = null; failureTblQry = null; tempSlctQry = null;
            mongoConfig = null;  configList = null;  mongoClient = null; dataStringList = null; mongoDb = null; mongoCollection = null; rs = null;
            batchSize = null; tempDltQry = null; queriesInputStream = null; queriesFile = null; queries = null; actorMetricResultSet = null;
            actorMetricNotExistQuery = null; actorMetricInsertQuery = null; noOfParams = null; notExistLookup = null; dailyTable = null;
            monthlyTable = null; noOfJoinQryParams = null; dailyJoinQueryCount = null; monthlyJoinQueryCount = null; frequency = null; errorMessage = null;

            // Logs the total elapsed milliseconds whether the run succeeded or threw.
            TLogger.info("Reprocess KPI Lacci Aggregation InterfaceId :: " + interfaceId + " FileId :: " + fileId + " completed in " + TimeUnit.MILLISECONDS.toMillis(System.currentTimeMillis() - startTime) + " ms");

        }

    }

    /**
     * Turns each delimited data string into one Mongo document using the field config list, then
     * stores the whole batch with a single insert call. Each config entry gives the document key,
     * a zero-based column index and a data_type of String, Long, Date or Date_Num; empty values
     * are skipped except for String, and other types are ignored. Each document also gets the file
     * id as ref_id and creation time fields. Any exception is logged and the whole batch is
     * dropped.
     */
    private void insertIntoMongo(JSONArray configList, List<String> successData, String csvDelimiter, DBCollection collection, Long fileId) {
        List<String> dataList = null;
        String key = null, value = null;
        Integer index = null;
        String dataType = null;
        SimpleDateFormat sdf = null, toSdf = null;
        List<DBObject> mongoBatchList = null;

        try {
            mongoBatchList = new ArrayList<>();

            for (String data : successData) {

                // split takes the delimiter as a regular expression and drops trailing empty
                // fields, so a line ending in empty columns yields fewer entries and a config
                // index past them throws, losing the batch.
                dataList = Arrays.asList(data.split(csvDelimiter));

                DBObject monogObj = new BasicDBObject();
                for (int i = 0; i < configList.length(); i++) {
                    JSONObject fieldConfigObj = (JSONObject) configList.get(i);
                    key = fieldConfigObj.get("key").toString();
                    index = Integer.valueOf(fieldConfigObj.get("dataIndex").toString());
                    value = dataList.get(index);
                    dataType = fieldConfigObj.get("data_type").toString();

                    if (value != null) {

                        if (dataType.equalsIgnoreCase("String")) {
                            monogObj.put(key, value);
                        } else if (!value.trim().isEmpty() && dataType.equalsIgnoreCase("Long")) {
                            monogObj.put(key, Long.parseLong(value.trim()));
                        } else if (!value.trim().isEmpty() && dataType.equalsIgnoreCase("Date")) {

                            sdf = new SimpleDateFormat(fieldConfigObj.get("format").toString());
                            monogObj.put(key, sdf.parse(value.trim()));
                        } else if (!value.trim().isEmpty() && dataType.equalsIgnoreCase("Date_Num")) {
                            // Date_Num parses the value with format and renders it again with
                            // num_format as a number; for example a num_format of yyyyMMdd yields
                            // an eight-digit Long.
                            sdf = new SimpleDateFormat(fieldConfigObj.get("format").toString());
                            toSdf = new SimpleDateFormat(fieldConfigObj.get("num_format").toString());
                            monogObj.put(key, Long.valueOf(toSdf.format(sdf.parse(value.trim()))));
                        }

                    }
                }

                // Every document is tagged with the file id and its creation time, both as a Date
                // and in the numeric form from Utility.getDateWithNumberFormat.
                monogObj.put("ref_id", fileId);
                monogObj.put("crtd_dt", new Date());
                monogObj.put("crtd_dt_num", Utility.getDateWithNumberFormat(new Date()));

                mongoBatchList.add(monogObj);

            }

            collection.insert(mongoBatchList);
        } catch (Exception e) {
            TLogger.error("Unhandled Exception ---> " + e.getMessage());
        }
    }
    /**
     * Helper for loading and saving the file summary, created by the field initializer for each
     * bean instance rather than injected; the JDBC connection comes from its static getConnection.
     */
    private InterfaceServiceUtil interfaceServiceUtil = new InterfaceServiceUtil();
}

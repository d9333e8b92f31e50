/*
 * Turns one landed interface file into staged KPI rows, then into batches of joined rows for a
 * downstream consumer. run, or the parent processor after initiateProcess, calls processRequest,
 * which does all the work. It loads the event's actor, metric, dimension, frequency and cross-sell
 * mappings and moves the data and control files to backup. It then reads a copy line by line: some
 * rows go to a filter side file, rejects go to the failure table, and accepted records are
 * inserted into a configurable temp table in batches. Afterwards it runs configured join queries,
 * sends their rows to outputQueue in batches, copies lookup failures into the failure table,
 * updates the file summary, can mirror staged rows into MongoDB, and deletes the file's temp rows.
 * An empty FileDataBean on outputQueue is the end marker; anything on failureQueue makes each
 * sending loop here stop.
 */
package com.evvatia.integration.services.springCamel;

import com.evvatia.common.configuration.PropertiesLoader;
import com.evvatia.entities.integration.InterfaceFileSummary;
import com.evvatia.entities.integration.InterfaceFileSummaryDetails;
import com.evvatia.integration.services.interfaces.FileDataBean;
import com.evvatia.integration.services.interfaces.FilePropertiesBean;
import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.evvatia.integration.services.interfaces.IntegrationManagement;
import com.evvatia.integration.services.util.InterfaceServiceUtil;
import com.evvatia.integration.services.util.TokuR4User;
import com.evvatia.integration.services.util.TokuStandAloneUser;
import com.evvatia.integration.services.util.TokuUser;
import com.evvatia.integration.services.util.Utility;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.util.JSON;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import net.treetechnologies.common.exception.ApplicationException;
import net.treetechnologies.common.logger.TLogger;
import net.treetechnologies.entities.masters.Status;

import org.apache.camel.Exchange;
import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.springframework.beans.factory.annotation.Autowired;

/*
 * Reads an interface file line by line, validates and filters the rows, stages them in the
 * temp table and sends the results of the daily, monthly and cross-selling join queries
 * to the output queue.
 */
public class InterfaceFileReader extends AbstractFileProcessor implements Runnable {

    /**
     * Injected helper that updates the summary row, creates filter detail rows and writes control
     * files; its static getConnection supplies both JDBC connections opened below.
     */
    @Autowired
    InterfaceServiceUtil interfaceServiceUtil;
    /**
     * Fixed yyyyMMdd formatter that turns parsed row dates into the eight-digit numbers written to
     * id_n and, for date-typed instances, instance_id_n. SimpleDateFormat keeps mutable parse
     * state, so this per-instance formatter must not be shared between threads.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");

    /**
     * Sets this instance as the child processor first and only then hands the exchange to the
     * parent's initiateProcess. Keep this order so the parent already sees this reader as its
     * child during that call.
     */
    @Override
    public void initiateProcess(Exchange exchange) throws ApplicationException {
        super.setChildProcessor(this);
        super.initiateProcess(exchange);
    }

    /**
     * Processes one file for the given interface and file ids and reports only through the summary
     * row and the shared queues, not a return value. A missing event, actor, metric, dimension or
     * frequency mapping ends the run early through stopProcess. Errors in the join and wrap-up
     * phase are caught inside, written to the summary and signalled on failureQueue. Earlier
     * errors are rethrown after stopProcess. The finally block closes every statement and both
     * connections whichever way the method leaves.
     */
    public void processRequest(final Long interfaceId, final Long fileId) throws Exception {
        TLogger.debug("Interface File Reading " + Thread.currentThread().getName() + " initiated at "
                + new Date() + ", interfaceId : " + interfaceId + " file Id : " + fileId);
        // Start time for the elapsed-time entries logged at the end of the run and in the finally
        // block.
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
        InterfaceFileSummaryDetails fileSummaryDetails = null;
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
        // Batch counter. It stays 0 while rows are staged, so batch_number_n is 0 for every staged
        // and failure row. Each join phase resets it to 0 and pre-increments it per message, so
        // the first message of each phase carries batch 1.
        Long batchId = 0L;
        // True only when a non-blank field validation config exists. It gates both the data filter
        // and basic validation; without it every non-header line is accepted unchanged.
        Boolean validationFlag = null;
        // Set at the first data line. At the end it decides between cleanUp's empty end marker and
        // a bean that carries dataFlag false.
        Boolean dataFlag = null;
        org.json.JSONObject failureObj = null;
        JSONParser jsonParser = null;
        BasicDBObject fieldLookupConf = null;
        BasicDBObject lacciMappingObj = null;
        BasicDBObject errorCodeObj = null;
        BasicDBObject fieldObj = null;
        BasicDBList dataFilterConf = null;
        String fieldLookupConfStr = null;
        String tempTableName = null;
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
        org.json.JSONObject eventFormatObj = null;
        org.json.JSONObject crossSellingObj = null;
        // Column name to zero-based position, taken from the configured header line. Every column
        // named in the configuration is resolved through it.
        Map<String, Integer> headerMap = null;
        // Actor mappings grouped by configuration_n. Metrics and dimensions are looked up by the
        // same key, so one configuration ties actors to their metrics and dimensions.
        Map<Long, JSONArray> actorConfig = null;
        Map<Long, JSONArray> dimensionConfig = null;
        Map<String, BasicDBObject> statusConfigMap = null;
        List<String> successRecords = null;
        List<Integer> frequency = null;
        Object confObj = null;
        Boolean isSourceAvlbl = null;
        Boolean isInstanceAvlbl = null;
        Boolean crossSellingFlag = null;
        PreparedStatement crossSellingDlQry = null;
        PreparedStatement crossSellingMlQry = null;
        Integer sourceIndex = null;
        Integer instanceIndex = null;
        String[] lacciSourceConf = null;
        org.json.JSONObject mongoConfig = null;
        JSONArray configList = null;
        MongoClient mongoClient = null;
        List<String> dataStringList = null;
        DB mongoDb = null;
        DBCollection mongoCollection = null;
        Status processedStatus = null;
        String errorMessage = null;
        // Set only by the inner catch; it selects the error branch that still deletes temp rows
        // and updates the summary.
        boolean exceptionFlag = false;
        String defaultValue = null;
        String defaultField = null;
        BasicDBObject defaultConf = null;

        String metricDelimiter = null;
        Properties queries = null;
        File queriesFile = null;
        FileInputStream queriesInputStream = null;
        BasicDBObject noOfParams = null;
        String notExistLookup = null;
        Integer noOfJoinQryParams = null;
        BasicDBObject crossSellLacciConf = null;
        BasicDBObject duplicateValidationConf = null;
        String[] alacciConf = null;
        String[] blacciConf = null;
        Boolean crossSellFlagAttr = null;
        // Number of numbered daily and monthly join queries to run; both default to 1 unless the
        // lookup config overrides them.
        Integer dailyJoinQueryCount = null;
        Integer monthlyJoinQueryCount = null;
        Long currentDetailsId = null;
        List<String> filterValues = null;
        BasicDBObject fieldObject = null;
        // Defaults to true, so a missing lookup config or a missing process_enabled key both leave
        // processing on.
        boolean processEnabled = true;
        // Row counts from the daily and monthly join phases, compared afterwards to detect a
        // monthly lookup that returned nothing while the daily one did, or the reverse.
        int dailyDataCount = 0;
        int monthlyDataCount = 0;
        String validationStr = null;
        try {
            // Both flags start false; dataFlag can only turn true inside the reading loop.
            validationFlag = false;
            dataFlag = false;

            // Inputs come from the inherited fileDataBean: the file layout properties, the summary
            // row to update, and the detail list whose first entry names the data and control
            // files.
            filePropertiesBean = fileDataBean.getFilePropertiesBean();
            interfaceFileSummary = fileDataBean.getInterfaceFileSummary();
            interfaceFileSummaryDetailsSet = fileDataBean.getInterfaceFileSummaryDetailsList();

            // Loads the named SQL statements used later: not-exist lookups, numbered daily and
            // monthly join queries, and cross-sell queries. Keys are built as the interface id
            // followed by a suffix, so a missing key hands null to prepareStatement.
            queriesFile = new File(IntegrationConstants.QUERIES_PROPERTIES_PATH);
            queriesInputStream = new FileInputStream(queriesFile);
            queries = new Properties();
            queries.load(queriesInputStream);
            // Closed right after loading; the finally block closes it again if load throws first.
            queriesInputStream.close();

            // Defaults of one daily and one monthly join query, replaced below when the lookup
            // config carries explicit counts.
            dailyJoinQueryCount = 1;
            monthlyJoinQueryCount = 1;
            // The header map is built from the configured header string, not from the file's first
            // line, so file columns must follow the configured order.
            headerMap = InterfaceFileReader.getHeaderMap(filePropertiesBean.getFileHeaders(), filePropertiesBean.getCsvDelimeter());

            // JSON object holding every optional setting. When it is null all options keep their
            // defaults: processing enabled, no filters, no duplicate check, and no temp table
            // name.
            fieldLookupConfStr = filePropertiesBean.getFieldLookupConf();

            if (fieldLookupConfStr != null) {
                // The Mongo driver's JSON.parse returns a BasicDBObject for a JSON object. Each
                // option is read only when the key is present and not null, so an explicit null
                // counts as absent.
                fieldLookupConf = (BasicDBObject) JSON.parse(fieldLookupConfStr);
                // A false process_enabled stops the run before any file is moved or any database
                // work is done.
                if (fieldLookupConf.containsField("process_enabled") && fieldLookupConf.get("process_enabled") != null) {
                    processEnabled = fieldLookupConf.getBoolean("process_enabled");
                }
                // fields and error_codes are used only when staged rows marked -1 are copied into
                // the failure table with a readable message and code.
                if (fieldLookupConf.containsField("fields") && fieldLookupConf.get("fields") != null) {
                    fieldObj = (BasicDBObject) fieldLookupConf.get("fields");
                }
                if (fieldLookupConf.containsField("error_codes") && fieldLookupConf.get("error_codes") != null) {
                    errorCodeObj = (BasicDBObject) fieldLookupConf.get("error_codes");
                }
                // Maps a column name to a "colA~colB" pair. When the source column or an actor
                // column has an entry, its stored value is the two named columns joined with "~".
                if (fieldLookupConf.containsField("lacci_mapping") && fieldLookupConf.get("lacci_mapping") != null) {
                    lacciMappingObj = (BasicDBObject) fieldLookupConf.get("lacci_mapping");
                }
                // Name of the temp table, substituted into every staging, select and delete
                // statement on the temp table.
                if (fieldLookupConf.containsField("table_name") && fieldLookupConf.get("table_name") != null) {
                    tempTableName = fieldLookupConf.getString("table_name");
                }
                // When the configured field is empty in a row, default_value is used as that
                // field's metric key.
                if (fieldLookupConf.containsField("default_conf") && fieldLookupConf.get("default_conf") != null) {
                    defaultConf = (BasicDBObject) fieldLookupConf.get("default_conf");
                    defaultValue = defaultConf.getString("default_value");
                    defaultField = defaultConf.getString("field");
                }
                // Regular expression used to split a composite metric_key_v into the column names
                // it joins.
                if (fieldLookupConf.containsField("metric_delimiter") && fieldLookupConf.get("metric_delimiter") != null) {
                    metricDelimiter = fieldLookupConf.getString("metric_delimiter");
                }
                // Checked with contains, so a value such as "actor,metrics" enables both the actor
                // and the metrics master inserts.
                if (fieldLookupConf.containsField("notexist_lookup") && fieldLookupConf.get("notexist_lookup") != null) {
                    notExistLookup = fieldLookupConf.getString("notexist_lookup");
                }
                // Holds the "actor" and "metrics" placeholder counts for the not-exist queries;
                // every placeholder is bound to the file id.
                if (fieldLookupConf.containsField("no_of_params") && fieldLookupConf.get("no_of_params") != null) {
                    noOfParams = (BasicDBObject) fieldLookupConf.get("no_of_params");
                }
                // Number of placeholders in each join query, all bound to the file id.
                if (fieldLookupConf.containsField("no_of_join_query_params") && fieldLookupConf.get("no_of_join_query_params") != null) {
                    noOfJoinQryParams = fieldLookupConf.getInt("no_of_join_query_params");
                }
                // Maps the cross-sell cell-id column names to "colA~colB" pairs that build
                // acellid_v and bcellid_v.
                if (fieldLookupConf.containsField("cross_sell_lacci_config") && fieldLookupConf.get("cross_sell_lacci_config") != null) {
                    crossSellLacciConf = (BasicDBObject) fieldLookupConf.get("cross_sell_lacci_config");
                }
                // Cast straight to Integer, so the count must be a JSON integer; a value written
                // as 2.0 parses as a Double and the cast throws.
                if (fieldLookupConf.containsField("no_of_daily_join_queries") && fieldLookupConf.get("no_of_daily_join_queries") != null) {
                    dailyJoinQueryCount = (Integer) fieldLookupConf.get("no_of_daily_join_queries");
                }
                if (fieldLookupConf.containsField("no_of_monthly_join_queries") && fieldLookupConf.get("no_of_monthly_join_queries") != null) {
                    monthlyJoinQueryCount = (Integer) fieldLookupConf.get("no_of_monthly_join_queries");
                }
                // List of filter entries; each has field_index, values and an optional operation.
                if (fieldLookupConf.containsField("data_filter") && fieldLookupConf.get("data_filter") != null) {
                    dataFilterConf = (BasicDBList) fieldLookupConf.get("data_filter");
                }
                // Carries schema_name, table_name and field_indexes for the per-record duplicate
                // check.
                if (fieldLookupConf.containsField("duplicate_validation_conf") && fieldLookupConf.get("duplicate_validation_conf") != null) {
                    duplicateValidationConf = (BasicDBObject) fieldLookupConf.get("duplicate_validation_conf");
                }
            }
            TLogger.debug("fieldLookupConf :: " + fieldLookupConf);

            // Disabled path: the summary message gets the interface id appended and is saved, and
            // cleanUp still posts the end marker on outputQueue. The early return thus reports
            // through the same channel as a normal finish.
            if (!processEnabled) {
                TLogger.debug("Currently file process was disabled for interface ID : " + interfaceId);
                interfaceFileSummary.setMessage(PropertiesLoader.getErrorDescriptionFor(IntegrationConstants.FILES_PROCESS_DISABLED) + interfaceId);
                interfaceServiceUtil.updateInterfaceFileSummary(interfaceFileSummary);
                cleanUp();
                return;
            }
            //Mongoconf
            if (fileDataBean.getFilePropertiesBean().getMongoConfig() != null) {
                mongoConfig = new org.json.JSONObject(fileDataBean.getFilePropertiesBean().getMongoConfig());
                // Field list later passed to insertIntoMongo; each entry needs key, dataIndex and
                // data_type, and date types also need their formats.
                configList = (JSONArray) mongoConfig.get("field_config");

                if (mongoConfig.getString("replica").equalsIgnoreCase("R1")) {
                    // The constructor is invoked only while the class's static client is still
                    // null; afterwards the same static client is read and reused for later files.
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

                mongoDb = mongoClient.getDB(mongoConfig.getString("schema"));
                mongoCollection = mongoDb.getCollection(mongoConfig.getString("collection"));
            }

            // Two connections with separate roles. connection handles configuration reads, inserts
            // and deletes. selConnection handles the duplicate lookups, the join and cross-sell
            // queries under a manual commit, and the final temp-table reads.
            connection = InterfaceServiceUtil.getConnection();
            selConnection = InterfaceServiceUtil.getConnection();
            actorConfig = new HashMap<Long, JSONArray>();
            dimensionConfig = new HashMap<Long, JSONArray>();
            //getting event type, format check and its related data.

            queryStatement = connection.prepareStatement("select m.event_type_n, m.system_type_v, f.source_type_n, f.source_key_v, f.instance_type_n, f.instance_key_v, f.date_format_v, f.date_key_v from kpi.ms_event_type_master m, kpi.mp_event_format_mapping f where m.event_type_n = f.event_type_n and m.system_event_v = 'interfaceId'"
                    .replaceAll("interfaceId", interfaceId.toString()));
            // The event lookup matches system_event_v to the interface id, which is placed into
            // the SQL text by replacing the literal word interfaceId. Only the first matching row
            // is read.
            queryResultSet = queryStatement.executeQuery();
            // Without an event row there is no event type to stage against. stopProcess signals
            // failureQueue, and the return still runs the finally block that closes both
            // connections.
            if (queryResultSet.next()) {
                eventFormatObj = new org.json.JSONObject();
                eventFormatObj.put("event_type_n", queryResultSet.getString("event_type_n"));
                eventFormatObj.put("system_type_v", queryResultSet.getString("system_type_v"));
                eventFormatObj.put("source_key_v", queryResultSet.getString("source_key_v"));
                // convertValue turns a blank type column into null, and org.json's put with a null
                // value removes the key. has("source_type_n") below is therefore false for a blank
                // column.
                eventFormatObj.put("source_type_n", convertValue(queryResultSet.getString("source_type_n")));
                eventFormatObj.put("instance_type_n", convertValue(queryResultSet.getString("instance_type_n")));
                eventFormatObj.put("instance_key_v", queryResultSet.getString("instance_key_v"));
                eventFormatObj.put("date_format_v", queryResultSet.getString("date_format_v"));
                eventFormatObj.put("date_key_v", queryResultSet.getString("date_key_v"));
            } else {
                TLogger.error("Event Type/Event Format configuration not found for Interface Id : " + interfaceId);
                stopProcess();
                return;
            }
            queryResultSet.close();
            queryStatement.close();
            // A source is present when its type is non-blank. sourceIndex is the header position
            // of source_key_v, or null when that name is not a header column.
            if (eventFormatObj.has("source_type_n") && !eventFormatObj.getString("source_type_n").trim().isEmpty()) {
                sourceIndex = headerMap.get(eventFormatObj.get("source_key_v").toString());
                isSourceAvlbl = true;
                // A lacci mapping for the source column splits into two column names. For example,
                // "colA~colB" stores the source key as the row's colA value, "~", then its colB
                // value.
                if (lacciMappingObj != null && lacciMappingObj.containsField(eventFormatObj.get("source_key_v").toString()) && lacciMappingObj.get(eventFormatObj.get("source_key_v").toString()) != null) {
                    lacciSourceConf = lacciMappingObj.getString(eventFormatObj.get("source_key_v").toString()).split("~");
                }
            } else {
                isSourceAvlbl = false;
            }
            // The instance is handled like the source: present when its type is non-blank, with
            // its column found through the header map.
            if (eventFormatObj.has("instance_type_n") && !eventFormatObj.getString("instance_type_n").trim().isEmpty()) {
                isInstanceAvlbl = true;
                instanceIndex = headerMap.get(eventFormatObj.get("instance_key_v").toString());
            } else {
                isInstanceAvlbl = false;
            }

            //getting actor configuration, format check and its related data of the interfaceId
            JSONArray actorArray = null;
            // Actor mappings for the event type; they decide which columns identify the actor of
            // each staged row.
            queryStatement = connection.prepareStatement("select * from kpi.mp_event_actor_mapping where event_type_n = ?;");
            queryStatement.setLong(1, Long.parseLong(eventFormatObj.get("event_type_n").toString()));
            queryResultSet = queryStatement.executeQuery();
            // The first next() in the test lets an empty result be told apart; the do-while then
            // consumes every row including that first one.
            if (queryResultSet.next()) {
                do {
                    org.json.JSONObject actorObj = new org.json.JSONObject();
                    actorObj.put("actor_key_v", queryResultSet.getString("actor_key_v"));
                    actorObj.put("actor_type_n", convertValue(queryResultSet.getString("actor_type_n")));
                    // actor_index is null when actor_key_v is not a header column. put then drops
                    // the key, and the later getInt fails inside the per-record catch.
                    actorObj.put("actor_index", headerMap.get(queryResultSet.getString("actor_key_v")));
                    // Groups actors by configuration_n. For example, rows (1, A), (1, B), (2, C)
                    // give {1: [A, B], 2: [C]}.
                    if (actorConfig.containsKey(queryResultSet.getLong("configuration_n"))) {
                        actorArray = actorConfig.get(queryResultSet.getLong("configuration_n"));
                        actorArray.put(actorObj);
                    } else {
                        actorArray = new JSONArray();
                        actorArray.put(actorObj);
                        actorConfig.put(queryResultSet.getLong("configuration_n"), actorArray);
                    }
                } while (queryResultSet.next());
            } else {
                TLogger.error("Actor configuration not found for Interface Id : " + interfaceId);
                stopProcess();
                return;
            }
            queryResultSet.close();
            queryStatement.close();
            TLogger.debug("actorConfig : " + actorConfig);
            //getting metric configuration, format check and its related data of interfaceId

            Long config = null;
            Map<Long, JSONArray> metricConfig = new HashMap<Long, JSONArray>();
            JSONArray metricArray = null;
            // Ordered by metric_key_v, so within each configuration the metric array follows key
            // order. For transaction summary files that fixes the order of the comma-joined metric
            // key.
            queryStatement = connection.prepareStatement("select * from kpi.mp_event_metric_mapping where event_type_n = ? order by metric_key_v;");
            queryStatement.setLong(1, Long.parseLong(eventFormatObj.get("event_type_n").toString()));
            List<Long> metricsIdList = new ArrayList<Long>();
            queryResultSet = queryStatement.executeQuery();
            if (queryResultSet.next()) {
                do {
                    org.json.JSONObject metricObj = new org.json.JSONObject();
                    metricObj.put("metric_key_v", queryResultSet.getString("metric_key_v"));
                    metricObj.put("metrics_type_n", convertValue(queryResultSet.getString("metrics_type_n")));
                    metricObj.put("metric_index", headerMap.get(queryResultSet.getString("metric_key_v")));
                    metricObj.put("data_flag_n", convertValue(queryResultSet.getString("data_flag_n")));
                    metricObj.put("delimiter_v", queryResultSet.getString("delimiter_v"));
                    // The configuration key for metrics is parsed with convertValue, so a blank
                    // configuration_n groups under a null key.
                    config = convertValue(queryResultSet.getString("configuration_n"));

                    String selection_v = queryResultSet.getString("selection_v");
                    metricObj.put("selection_v", selection_v);
                    // Only fixed and selected rows copy the metrics_id_n SQL array into a list of
                    // Longs. org.json stores that list as a JSONArray, which is what getJSONArray
                    // reads while staging.
                    if ((selection_v.equalsIgnoreCase("fixed")) || (selection_v.equalsIgnoreCase("selected"))) {

                        Array metricIds = queryResultSet.getArray("metrics_id_n");
                        if (metricIds != null) {
                            // A fresh list per row keeps metric rows from sharing one id list.
                            metricsIdList = new ArrayList<Long>();
                            Object[] metricsIdArray = (Object[]) metricIds.getArray();
                            for (int i = 0; i < metricsIdArray.length; i++) {
                                Long metricsId = Long.valueOf(metricsIdArray[i].toString());
                                metricsIdList.add(metricsId);
                            }
                            metricObj.put("metrics_id_n", metricsIdList);
                        }
                    }

                    if (metricConfig.containsKey(config)) {
                        metricArray = metricConfig.get(config);
                        metricArray.put(metricObj);
                    } else {
                        metricArray = new JSONArray();
                        metricArray.put(metricObj);
                        metricConfig.put(config, metricArray);
                    }
                } while (queryResultSet.next());
            } else {
                TLogger.error("Metric configuration not found for Interface Id : " + interfaceId);
                stopProcess();
                return;
            }
            queryResultSet.close();
            queryStatement.close();
            TLogger.debug("metricConfig :: " + metricConfig);

            JSONArray dimensionArray = null;
            // Dimension mappings: dimension_v names the source column, sequence_n picks which of
            // the ten dimension columns receives it, and correction_v is copied to every staged
            // row.
            queryStatement = connection.prepareStatement("select * from kpi.mp_event_dimension_mapping where event_type_n = ?;");
            queryStatement.setLong(1, Long.parseLong(eventFormatObj.get("event_type_n").toString()));
            queryResultSet = queryStatement.executeQuery();
            if (queryResultSet.next()) {
                do {
                    org.json.JSONObject dimensionObj = new org.json.JSONObject();
                    dimensionObj.put("dimension_v", queryResultSet.getString("dimension_v"));
                    dimensionObj.put("correction_v", queryResultSet.getString("correction_v"));
                    dimensionObj.put("sequence_n", convertValue(queryResultSet.getString("sequence_n")));
                    config = convertValue(queryResultSet.getString("configuration_n"));
                    if (dimensionConfig.containsKey(config)) {
                        dimensionArray = dimensionConfig.get(config);
                        dimensionArray.put(dimensionObj);
                    } else {
                        dimensionArray = new JSONArray();
                        dimensionArray.put(dimensionObj);
                        dimensionConfig.put(config, dimensionArray);
                    }
                } while (queryResultSet.next());
            } else {
                TLogger.error("Dimension configuration not found for Interface Id : " + interfaceId);
                stopProcess();
                return;
            }
            queryResultSet.close();
            queryStatement.close();
            TLogger.debug("dimensionConfig :: " + dimensionConfig);

            // Frequencies 1 and 2 enable the daily and monthly join phases; other values are
            // ignored. An empty mapping stops the run like the other mappings.
            frequency = new ArrayList<>();
            queryStatement = connection.prepareStatement("select * from kpi.mp_event_frequency_mapping where event_type_n = ?;");
            queryStatement.setLong(1, Long.parseLong(eventFormatObj.get("event_type_n").toString()));
            queryResultSet = queryStatement.executeQuery();
            if (queryResultSet.next()) {
                do {
                    frequency.add(queryResultSet.getInt("frequency_n"));
                } while (queryResultSet.next());
            } else {
                TLogger.error("Frequency configuration not found for Interface Id : " + interfaceId);
                stopProcess();
                return;
            }
            queryResultSet.close();
            queryStatement.close();

            // Cross-selling takes effect only when the file property is true and at least one
            // cross-sell mapping row exists for the event.
            crossSellFlagAttr = filePropertiesBean.getCrossSellingFlag();
            queryStatement = connection.prepareStatement("select * from kpi.mp_event_crossell_mapping where event_type_n = ?;");
            queryStatement.setLong(1, Long.parseLong(eventFormatObj.get("event_type_n").toString()));
            queryResultSet = queryStatement.executeQuery();
            crossSellingFlag = false;
            // Each row replaces crossSellingObj, so with several rows the last one is kept. Its
            // metrics_key_v, a_cellid_key_v and b_cellid_key_v entries are read while staging.
            while (queryResultSet.next()) {
                crossSellingObj = new org.json.JSONObject();
                crossSellingFlag = true;
                for (int m = 1; m < queryResultSet.getMetaData().getColumnCount(); m++) {
                    crossSellingObj.put(queryResultSet.getMetaData().getColumnName(m), queryResultSet.getObject(queryResultSet.getMetaData().getColumnName(m)));
                }
            }
            queryResultSet.close();
            queryStatement.close();
            TLogger.debug("crossSellFlagAttr :: " + crossSellFlagAttr);
            TLogger.debug("crossSellingFlag :: " + crossSellingFlag);
            TLogger.debug("crossSellingObj :: " + crossSellingObj);

            //getting insert statement for failure data and main table data.
            bvFailTableInsertStatement = connection.prepareStatement("INSERT INTO kpi.tr_temp_upload_aggr_failure( "
                    + "file_id_n, batch_number_n, data_string_v, status_flag_n, error_code, error_message) "
                    + "VALUES (?, ?, ?, ?, ?, ?);");
            // The short statement prepared above stores a rejected raw line with its error code
            // and message. This wide form has a column for every staged field.
            failTableInsertStatement = connection.prepareStatement("INSERT INTO kpi.tr_temp_upload_aggr_failure("
                    + "id_n, actor_key_v, actor_type_n, actor_id_n, event_type_n, metrics_key_v, metrics_type_n, metrics_id_n, "
                    + "dimension_1_n, dimension_2_n, dimension_3_n, dimension_4_n, dimension_5_n, "
                    + "dimension_6_n, dimension_7_n, dimension_8_n, dimension_9_n, dimension_10_n, "
                    + "no_of_events_n, source_key_v, source_type_n, source_id_n, data_flag_n, "
                    + "instance_key_v, instance_type_n, instance_id_n, status_flag_n, system_type_v, "
                    + "correction_v, file_id_n, batch_number_n, data_string_v, error_code, error_message) "
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? );");

            // Parameter positions: 1 id_n, 2 actor_type_n, 3 actor_key_v, 4 event_type_n, 5
            // metrics_type_n, 6 metrics_key_v, 7-16 dimensions 1-10, 17 no_of_events_n, 18
            // source_type_n, 19 source_key_v, 20 system_type_v, 21 correction_v, 22
            // batch_number_n, 23 instance_type_n, 24 instance_key_v, 25 data_flag_n, 26
            // instance_id_n, 27 metrics_id_n, 28 file_id_n, 29 data_string_v. With cross-selling,
            // 30 and 31 are the cell ids.
            if (crossSellFlagAttr != null && crossSellFlagAttr && crossSellingFlag) {
                tempTblInsertStmnt = connection.prepareStatement("INSERT INTO kpi.table_name(id_n, actor_type_n, actor_key_v, event_type_n, metrics_type_n, metrics_key_v, dimension_1_n, dimension_2_n, dimension_3_n, dimension_4_n, dimension_5_n, dimension_6_n, dimension_7_n, dimension_8_n, dimension_9_n, dimension_10_n, no_of_events_n, source_type_n, source_key_v, system_type_v, correction_v, batch_number_n, instance_type_n, instance_key_v, data_flag_n, instance_id_n, metrics_id_n, file_id_n, data_string_v, acellid_v, bcellid_v) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
                        .replaceAll("table_name", tempTableName));
            } else {
                tempTblInsertStmnt = connection.prepareStatement("INSERT INTO kpi.table_name(id_n, actor_type_n, actor_key_v, event_type_n, metrics_type_n, metrics_key_v, dimension_1_n, dimension_2_n, dimension_3_n, dimension_4_n, dimension_5_n, dimension_6_n, dimension_7_n, dimension_8_n, dimension_9_n, dimension_10_n, no_of_events_n, source_type_n, source_key_v, system_type_v, correction_v, batch_number_n, instance_type_n, instance_key_v, data_flag_n, instance_id_n, metrics_id_n, file_id_n, data_string_v) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
                        .replaceAll("table_name", tempTableName));
            }

            //getting date format and date index
            SimpleDateFormat dateFormat = new SimpleDateFormat(eventFormatObj.get("date_format_v").toString());
            // The event date format parses both the date column and date-typed instance columns.
            // dateIndex unboxes a header lookup, so a date_key_v missing from the header throws
            // here, before any file is moved.
            int dateIndex = headerMap.get(eventFormatObj.get("date_key_v").toString());

            //parsing the status check configuration
            int insertThreshold = 1000;
            // The status config constant maps interface id strings to a status_label column and
            // the status_value it must hold. Only interfaces listed there get this check.
            confObj = JSON.parse(IntegrationConstants.STATUS_CHECK_INTERFACE_CONF);
            statusConfigMap = (Map<String, BasicDBObject>) confObj;
            // batchSize serves three roles: failure-flush threshold, rows per queued join message,
            // and rows per Mongo insert.
            batchSize = Long.valueOf(filePropertiesBean.getFileDataBatchSize());
            csvDelimiter = filePropertiesBean.getCsvDelimeter();
            validationConfDelimiter = filePropertiesBean.getValidationConfigDelimeter();
            fieldValidationConf = filePropertiesBean.getFieldValidationConfig();
            // Validation turns on only for a non-blank config; a blank string still gets split
            // below but is not used.
            if ((fieldValidationConf != null) && (!fieldValidationConf.trim().isEmpty())) {
                validationFlag = true;
            }
            // The validation config is split with String.split, so its delimiter is read as a
            // regular expression.
            if (fieldValidationConf != null) {
                validationConfList = Arrays.asList(fieldValidationConf.split(validationConfDelimiter));
            }
            jsonParser = new JSONParser();

            // Local server details give Dir, BkpDir, CtlDir, CtlBkpDir and FilterBkpDir. Dir,
            // CtlDir and FilterBkpDir are joined to file names with no separator added.
            localServerjsonObject = (JSONObject) jsonParser.parse(interfaceFileSummary.getLocalServerDetails());
            interfaceFile = localServerjsonObject.get("Dir") + interfaceFileSummaryDetailsSet.get(0).getFileName();

            TLogger.debug("Moving Actual File to Backup Directory...");
            // The source is deleted only when backupFile reports success, so a failed backup
            // leaves the original where it landed.
            if (localServerjsonObject.get("BkpDir") != null) {
                srcFile = new File(interfaceFile);
                destFile = new File((String) localServerjsonObject.get("BkpDir") + File.separator
                        + srcFile.getName());
                if (Utility.backupFile(srcFile, destFile))
                    srcFile.delete();
            }

            TLogger.debug("Moving Ctl file to backup dir...");
            // The control file moves only when a control backup directory is configured; otherwise
            // it stays in CtlDir.
            if (localServerjsonObject.get("CtlBkpDir") != null) {
                interfaceCtlFile = localServerjsonObject.get("CtlDir") + interfaceFileSummaryDetailsSet.get(0).getControlFileName();
                srcFile = new File(interfaceCtlFile);
                destFile = new File((String) localServerjsonObject.get("CtlBkpDir") + File.separator
                        + srcFile.getName());
                if (Utility.backupFile(srcFile, destFile))
                    srcFile.delete();
            }

            //File copy
            interfaceFile = localServerjsonObject.get("BkpDir") + interfaceFileSummaryDetailsSet.get(0).getFileName();
            fileCopy = new File(interfaceFile + ".cp");

            FileUtils.copyFile(new File(interfaceFile), fileCopy);

            //File Reading and reading records and convert them to database records
            filterFileName = interfaceFileSummaryDetailsSet.get(0).getFileName().replace("." + filePropertiesBean.getRemoteFileFormat(), "") + ".filter";
            filterFile = new File(localServerjsonObject.get("FilterBkpDir") + filterFileName + "." + filePropertiesBean.getRemoteFileFormat());
            outputStream = new FileOutputStream(filterFile);
            // The header goes first so the filter file keeps the data file's layout; the file is
            // deleted at the end if no line was filtered.
            outputStream.write(filePropertiesBean.getFileHeaders().trim().getBytes());
            outputStream.write(System.getProperty("line.separator").getBytes());
            TLogger.debug("File Reading and Data Insertion started. . . ");
            Long fileReadStartTime = System.currentTimeMillis();
            Long totalCount = 0L;
            Long successCount = 0L;
            successData = new ArrayList<String>();
            failureData = new ArrayList<org.json.JSONObject>();
            inputStream = new FileInputStream(new File(fileCopy.getPath()));
            inputStreamReader = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(inputStreamReader);
            // Both queues must exist before any line is staged; otherwise an exception goes to the
            // outer catch, which calls stopProcess.
            if (outputQueue == null) {
                TLogger.debug("Output Queue is null..");
                throw new IntegrationManagement.InterfaceServiceException("Output Queue is null..", null);
            } else if (failureQueue == null) {
                TLogger.debug("Failure Queue is null..");
                throw new IntegrationManagement.InterfaceServiceException("Failure Queue is null..", null);
            }
            int filterDataCount = 0;

            // One pass over the copy. Accepted lines pile up in successData and are staged 1000 at
            // a time; rejects pile up in failureData and are flushed every batchSize entries.
            while ((line = bufferedReader.readLine()) != null) {
                // Blank lines and any line equal, ignoring case, to the configured header are
                // skipped. A header repeated mid-file is neither counted nor staged.
                if ((!line.trim().isEmpty()) && (!line.trim().equalsIgnoreCase(filePropertiesBean.getFileHeaders().trim()))) {
                    // totalCount counts every data line, including filtered and rejected ones; the
                    // success count in the summary is later derived from it.
                    totalCount++;
                    dataFlag = true;
                    if (validationFlag) {
                        // String.split drops trailing empty strings, so "a|b|" yields two fields
                        // while "a|b| " yields three. Padding keeps the last empty column
                        // addressable; it is keyed on FIELD_DELIMITER while the split uses
                        // csvDelimiter.
                        if (line.endsWith(IntegrationConstants.FIELD_DELIMITER)) {
                            line = line + " ";
                        }
                        dataList = Arrays.asList(line.split(csvDelimiter));
                        // A line is kept only when every filter entry is satisfied; a line that
                        // fails any entry is written to the filter file and skipped.
                        if (dataFilterConf != null && !dataFilterConf.isEmpty()) {
                            int trueCount = 0;
                            for (Object fieldConf : dataFilterConf) {
                                fieldObject = (BasicDBObject) fieldConf;
                                filterValues = new ArrayList<>();
                                for (Object valueObj : ((BasicDBList) fieldObject.get("values"))) {
                                    filterValues.add(valueObj.toString());
                                }
                                // An operation that is present and not "in" means the value must
                                // be absent from the list; a null operation or "in" means it must
                                // be present.
                                if (fieldObject.get("operation") != null && !"in".equalsIgnoreCase(fieldObject.get("operation").toString())) {
                                    if (!filterValues.contains(dataList.get(fieldObject.getInt("field_index")))) {
                                        trueCount++;
                                    }
                                } else if (filterValues.contains(dataList.get(fieldObject.getInt("field_index")))) {
                                    trueCount++;
                                }
                            }
                            // keySet on a BasicDBList yields its index strings, so its size equals
                            // the number of filter entries. For example, with two entries of which
                            // only one matches, trueCount is 1, not 2, and the line is filtered
                            // and counted.
                            if (dataFilterConf.keySet().size() != trueCount) {
                                filterDataCount++;
                                outputStream.write(line.trim().getBytes());
                                outputStream.write(System.getProperty("line.separator").getBytes());
                                continue;
                            }
                        }

                        // The validator returns STATUS, optional errorCode and errorMessage, and a
                        // lineUpdate marker.
                        validatedJsonObject = Utility.basicValidation(validationConfList, dataList, line);

                        // When lineUpdate is YES the line is rebuilt from dataList with
                        // FIELD_DELIMITER and re-padded, so the stored data string reflects the
                        // validated field list.
                        if (validatedJsonObject.get("lineUpdate") != null
                                && (validatedJsonObject.get("lineUpdate").toString().trim()).equalsIgnoreCase("YES")) {
                            line = Utility.prepareLine(dataList, IntegrationConstants.FIELD_DELIMITER);
                            if (line.endsWith(IntegrationConstants.FIELD_DELIMITER)) {
                                line = line + " ";
                            }
                        }

                        // Any status other than SUCCESS becomes a failure entry. errorCode must be
                        // numeric because it goes through Long.valueOf.
                        if ("SUCCESS".equalsIgnoreCase((String) validatedJsonObject.get("STATUS"))) {
                            successData.add(line);
                        } else {
                            failureObj = new org.json.JSONObject();
                            failureObj.put("data_string", line);
                            failureObj.put("error_code", Long.valueOf(validatedJsonObject.get("errorCode").toString()));
                            failureObj.put("error_message", String.valueOf(validatedJsonObject.get("errorMessage")));
                            // Status -2 marks entries written through the short failure insert;
                            // status -1 marks internal errors raised while staging.
                            failureObj.put("status", -2L);
                            failureData.add(failureObj);
                        }
                    } else {
                        successData.add(line);
                    }
                    //batch Data insertion
                    if (successData.size() == insertThreshold) {
                        // Stage one decides per line whether it may be staged: not in the future,
                        // with the right status where configured, and not a duplicate where
                        // configured.
                        successRecords = new ArrayList<String>();
                        Date rowDate = null;
                        // The "now" reference for the future-date check is taken once per batch,
                        // so every line in the batch is compared with the same instant.
                        Date newDate = new Date();
                        BasicDBObject confObject = null;
                        for (String data : successData) {
                            dataList = Arrays.asList(data.split(csvDelimiter));
                            try {
                                rowDate = dateFormat.parse(dataList.get(dateIndex));
                                // Only a date strictly after the reference instant is rejected; a
                                // date equal to it passes.
                                if (rowDate.after(newDate)) {
                                    failureObj = new org.json.JSONObject();
                                    failureObj.put("data_string", data);
                                    failureObj.put("error_code", IntegrationConstants.FUTURE_DT_ERR_CODE);
                                    failureObj.put("error_message", IntegrationConstants.FUTURE_DT_ERR_MSG);
                                    failureObj.put("status", -2L);
                                    failureData.add(failureObj);
                                } else {
                                    // Interfaces listed in the status config must show the
                                    // configured status value in the configured column, compared
                                    // ignoring case; others skip this check.
                                    if (statusConfigMap.keySet().contains(interfaceId.toString())) {
                                        confObject = statusConfigMap.get(interfaceId.toString());
                                        if (dataList.get(headerMap.get(confObject.getString("status_label"))).equalsIgnoreCase(confObject.getString("status_value"))) {
                                            // A non-null result means the key was not found. The
                                            // key is inserted through connection right away,
                                            // before the line is staged, and the line joins
                                            // successRecords.
                                            if (duplicateValidationConf != null) {
                                                validationStr = validateForDupilcation(selConnection, data, duplicateValidationConf);
                                                if (validationStr != null) {
                                                    insertKPIFeedDupValRecord(connection, validationStr, duplicateValidationConf);
                                                    successRecords.add(data);
                                                } else {
                                                    failureObj = new org.json.JSONObject();
                                                    failureObj.put("data_string", data);
                                                    failureObj.put("error_code", IntegrationConstants.DUPLICATE_TRANSACTION_ERR_CODE);
                                                    failureObj.put("error_message", "Duplicate Transaction");
                                                    failureObj.put("status", -2L);
                                                    failureData.add(failureObj);
                                                }
                                            } else {
                                                successRecords.add(data);
                                            }
                                        } else {
                                            // A status mismatch is recorded as an incomplete
                                            // transaction with status -2.
                                            failureObj = new org.json.JSONObject();
                                            failureObj.put("data_string", data);
                                            failureObj.put("error_code", IntegrationConstants.INCOMPLETE_TRANSACTION_ERR_CODE);
                                            failureObj.put("error_message", IntegrationConstants.INCOMPLETE_TRANSACTION_ERR_MSG);
                                            failureObj.put("status", -2L);
                                            failureData.add(failureObj);
                                        }
                                    } else {
                                        // Interfaces without a status rule still run the duplicate
                                        // check when it is configured.
                                        if (duplicateValidationConf != null) {
                                            validationStr = validateForDupilcation(selConnection, data, duplicateValidationConf);
                                            if (validationStr != null) {
                                                insertKPIFeedDupValRecord(connection, validationStr, duplicateValidationConf);
                                                successRecords.add(data);
                                            } else {
                                                failureObj = new org.json.JSONObject();
                                                failureObj.put("data_string", data);
                                                failureObj.put("error_code", IntegrationConstants.DUPLICATE_TRANSACTION_ERR_CODE);
                                                failureObj.put("error_message", "Duplicate Transaction");
                                                failureObj.put("status", -2L);
                                                failureData.add(failureObj);
                                            }
                                        } else {
                                            successRecords.add(data);
                                        }

                                    }
                                }
                            } catch (Exception e) {
                                failureObj = new org.json.JSONObject();
                                failureObj.put("data_string", data);
                                failureObj.put("error_code", IntegrationConstants.INVALID_DT_FRMT_ERR_CODE);
                                failureObj.put("error_message", IntegrationConstants.INVALID_DT_FRMT_ERR_MSG);
                                failureObj.put("status", -2L);
                                failureData.add(failureObj);
                            }
                        }
                        // successData becomes a copy of the accepted lines. Stage two removes
                        // lines that throw from this copy, and its final size decides whether the
                        // batch runs.
                        successData.clear();
                        successData = new ArrayList<String>(successRecords);

                        newDate = null;
                        confObject = null;
                        Date rwDate = null;
                        String dateV = null;
                        // Holds the lacci column pair of the actor being staged; it is reset to
                        // null only after the whole batch.
                        String[] lacciActorConf = null;
                        // Stage two stages rows: for each accepted line, each configuration's
                        // actors are paired with that configuration's metrics and dimensions.
                        for (String data : successRecords) {
                            try {
                                dataList = Arrays.asList(data.split(csvDelimiter));
                                rwDate = dateFormat.parse(dataList.get(dateIndex));
                                // dateV is the event date reformatted as an eight-digit yyyyMMdd
                                // string, later written as id_n.
                                dateV = simpleDateFormat.format(rwDate);
                                // dt and longDate cache a date-typed instance value for one line,
                                // so several metric rows of that line parse it once.
                                Date dt = null;
                                Long longDate = null;

                                // actorConfig is a HashMap, so configurations are visited in no
                                // defined order.
                                for (Map.Entry<Long, JSONArray> actorEntry : actorConfig.entrySet()) {

                                    Long configuration = actorEntry.getKey();
                                    JSONArray actorCnfArray = actorEntry.getValue();
                                    JSONArray metricCnfArray = null;
                                    JSONArray dimensionConfArray = null;
                                    org.json.JSONObject actrObject = null;

                                    for (int k = 0; k < actorCnfArray.length(); k++) {
                                        actrObject = (org.json.JSONObject) actorCnfArray.get(k);
                                        // An actor column with a lacci mapping is stored as its
                                        // two mapped columns joined by "~" in the per-metric
                                        // branch.
                                        if (lacciMappingObj != null && lacciMappingObj.containsField(actrObject.getString("actor_key_v")) && lacciMappingObj.get(actrObject.getString("actor_key_v")) != null) {
                                            lacciActorConf = lacciMappingObj.getString(actrObject.getString("actor_key_v")).split("~");
                                        }
                                        // Metrics and dimensions are looked up by the actor's
                                        // configuration key. A missing array adds a failure entry
                                        // for each actor and moves to the next one, so one line
                                        // can produce several entries.
                                        metricCnfArray = metricConfig.get(configuration);
                                        dimensionConfArray = dimensionConfig.get(configuration);
                                        if (metricCnfArray == null) {
                                            failureObj = new org.json.JSONObject();
                                            failureObj.put("data_string", data);
                                            failureObj.put("error_code", IntegrationConstants.INVALID_METRIC_ERR_CODE);
                                            failureObj.put("error_message", IntegrationConstants.INVALID_METRIC_ERR_MSG);
                                            failureObj.put("status", -2L);
                                            failureData.add(failureObj);
                                            continue;
                                        } else if (dimensionConfArray == null) {
                                            failureObj = new org.json.JSONObject();
                                            failureObj.put("data_string", data);
                                            failureObj.put("error_code", IntegrationConstants.KPI_DIMENSION_MAPPING);
                                            failureObj.put("error_message", "Dimension Mapping not found for given configuration");
                                            failureObj.put("status", -2L);
                                            failureData.add(failureObj);
                                            continue;
                                        }

                                        else {
                                            JSONArray metricsIdArr = null;
                                            org.json.JSONObject metricObject = null;
                                            // Transaction summary files produce one row per actor,
                                            // with all metrics of the configuration merged into
                                            // one comma-separated key.
                                            if (interfaceId.longValue() == IntegrationConstants.TRANSACTION_SUMMARY_INTERFACE_ID.longValue()) {
                                                String commaDelimiter = ",";
                                                String metricKey = "";
                                                for (int m = 0; m < metricCnfArray.length(); m++) {
                                                    metricObject = (org.json.JSONObject) metricCnfArray.get(m);
                                                    // Commas go between metrics. A metric whose key
                                                    // spans several columns contributes those columns
                                                    // joined by delimiter_v.
                                                    if (!metricKey.isEmpty()) {
                                                        metricKey += commaDelimiter;
                                                    }
                                                    // Composite path. For example, with metrics [plan,
                                                    // region~channel], delimiter_v "~", metric_delimiter
                                                    // "~" and a row with plan P, region R and channel C,
                                                    // the key grows "P", then "P,R~C~". Trimming one
                                                    // character then gives "P,R~C".
                                                    if (metricObject.has("delimiter_v") && !metricObject.getString("delimiter_v").trim().isEmpty() && metricDelimiter != null) {
                                                        String delimiter_v = metricObject.getString("delimiter_v");
                                                        if (metricObject.getString("metric_key_v").contains(delimiter_v)) {
                                                            List<String> metricKeyList = Arrays.asList(metricObject.getString("metric_key_v").split(metricDelimiter));
                                                            for (String mkey : metricKeyList) {
                                                                // An empty default field inside a composite key is
                                                                // replaced by default_value before its delimiter is
                                                                // added.
                                                                if (defaultField != null && mkey.equalsIgnoreCase(defaultField) && dataList.get(headerMap.get(mkey)).isEmpty()) {
                                                                    metricKey += defaultValue + delimiter_v;
                                                                } else {
                                                                    metricKey += dataList.get(headerMap.get(mkey)) + delimiter_v;
                                                                }
                                                            }
                                                            // Trims one character, which is the trailing
                                                            // delimiter_v when that delimiter is a single
                                                            // character.
                                                            metricKey = metricKey.substring(0, metricKey.length() - 1);
                                                        }
                                                    } else if (defaultField != null && metricObject.getString("metric_key_v").equalsIgnoreCase(defaultField) && dataList.get(headerMap.get(defaultField)).isEmpty()) {
                                                        metricKey += defaultValue;
                                                    } else {
                                                        metricKey += dataList.get(metricObject.getInt("metric_index"));
                                                    }
                                                }

                                                // With cross-selling active, the value of the
                                                // cross-sell mapping's metrics_key_v column is
                                                // appended after another comma.
                                                if (crossSellFlagAttr != null && crossSellFlagAttr && crossSellingFlag) {
                                                    metricKey += commaDelimiter + dataList.get(headerMap.get(crossSellingObj.getString("metrics_key_v")));
                                                }

                                                // Dimension values are scaled to integers: parsed as
                                                // a double, multiplied by 100 and rounded. For
                                                // example, "12.5" becomes 1250 and "0.337" becomes
                                                // 34.
                                                int sequence = 0;
                                                Long dimension1_n = null;
                                                Long dimension2_n = null;
                                                Long dimension3_n = null;
                                                Long dimension4_n = null;
                                                Long dimension5_n = null;
                                                Long dimension6_n = null;
                                                Long dimension7_n = null;
                                                Long dimension8_n = null;
                                                Long dimension9_n = null;
                                                Long dimension10_n = null;

                                                for (int i = 0; i < dimensionConfArray.length(); i++) {
                                                    org.json.JSONObject dimensionObj = (org.json.JSONObject) dimensionConfArray.get(i);
                                                    sequence = dimensionObj.getInt("sequence_n");

                                                    // sequence_n picks one of the ten dimension columns;
                                                    // any other number is logged and the value is
                                                    // ignored.
                                                    switch (sequence) {
                                                        case 1:
                                                            dimension1_n = Math.round(Double.valueOf(dataList.get(headerMap.get(dimensionObj.getString("dimension_v")))) * 100d);
                                                            break;
                                                        case 2:
                                                            dimension2_n = Math.round(Double.valueOf(dataList.get(headerMap.get(dimensionObj.getString("dimension_v")))) * 100d);
                                                            break;
                                                        case 3:
                                                            dimension3_n = Math.round(Double.valueOf(dataList.get(headerMap.get(dimensionObj.getString("dimension_v")))) * 100d);
                                                            break;
                                                        case 4:
                                                            dimension4_n = Math.round(Double.valueOf(dataList.get(headerMap.get(dimensionObj.getString("dimension_v")))) * 100d);
                                                            break;
                                                        case 5:
                                                            dimension5_n = Math.round(Double.valueOf(dataList.get(headerMap.get(dimensionObj.getString("dimension_v")))) * 100d);
                                                            break;
                                                        case 6:
                                                            dimension6_n = Math.round(Double.valueOf(dataList.get(headerMap.get(dimensionObj.getString("dimension_v")))) * 100d);
                                                            break;
                                                        case 7:
                                                            dimension7_n = Math.round(Double.valueOf(dataList.get(headerMap.get(dimensionObj.getString("dimension_v")))) * 100d);
                                                            break;
                                                        case 8:
                                                            dimension8_n = Math.round(Double.valueOf(dataList.get(headerMap.get(dimensionObj.getString("dimension_v")))) * 100d);
                                                            break;
                                                        case 9:
                                                            dimension9_n = Math.round(Double.valueOf(dataList.get(headerMap.get(dimensionObj.getString("dimension_v")))) * 100d);
                                                            break;
                                                        case 10:
                                                            dimension10_n = Math.round(Double.valueOf(dataList.get(headerMap.get(dimensionObj.getString("dimension_v")))) * 100d);
                                                            break;
                                                        default:
                                                            TLogger.info("dimension sequence not defined...!!");
                                                    }

                                                    // The ten dimension parameters are re-set after each
                                                    // dimension entry, so after the last entry each
                                                    // holds its value or SQL NULL (type 0 is
                                                    // java.sql.Types.NULL). Setting NULL also clears a
                                                    // value left from the previous row in the batch.
                                                    if (dimension1_n == null) {
                                                        tempTblInsertStmnt.setNull(7, 0);
                                                    } else {
                                                        tempTblInsertStmnt.setLong(7, dimension1_n);
                                                    }

                                                    if (dimension2_n == null) {
                                                        tempTblInsertStmnt.setNull(8, 0);
                                                    } else {
                                                        tempTblInsertStmnt.setLong(8, dimension2_n);
                                                    }

                                                    if (dimension3_n == null) {
                                                        tempTblInsertStmnt.setNull(9, 0);
                                                    } else {
                                                        tempTblInsertStmnt.setLong(9, dimension3_n);
                                                    }

                                                    if (dimension4_n == null) {
                                                        tempTblInsertStmnt.setNull(10, 0);
                                                    } else {
                                                        tempTblInsertStmnt.setLong(10, dimension4_n);
                                                    }

                                                    if (dimension5_n == null) {
                                                        tempTblInsertStmnt.setNull(11, 0);
                                                    } else {
                                                        tempTblInsertStmnt.setLong(11, dimension5_n);
                                                    }

                                                    if (dimension6_n == null) {
                                                        tempTblInsertStmnt.setNull(12, 0);
                                                    } else {
                                                        tempTblInsertStmnt.setLong(12, dimension6_n);
                                                    }

                                                    if (dimension7_n == null) {
                                                        tempTblInsertStmnt.setNull(13, 0);
                                                    } else {
                                                        tempTblInsertStmnt.setLong(13, dimension7_n);
                                                    }

                                                    if (dimension8_n == null) {
                                                        tempTblInsertStmnt.setNull(14, 0);
                                                    } else {
                                                        tempTblInsertStmnt.setLong(14, dimension8_n);
                                                    }

                                                    if (dimension9_n == null) {
                                                        tempTblInsertStmnt.setNull(15, 0);
                                                    } else {
                                                        tempTblInsertStmnt.setLong(15, dimension9_n);
                                                    }

                                                    if (dimension10_n == null) {
                                                        tempTblInsertStmnt.setNull(16, 0);
                                                    } else {
                                                        tempTblInsertStmnt.setLong(16, dimension10_n);
                                                    }
                                                    // correction_v is set per dimension entry, so the
                                                    // last entry's correction is the one stored.
                                                    tempTblInsertStmnt.setString(21, dimensionObj.getString("correction_v"));
                                                }
                                                // id_n is the yyyyMMdd number of the event date.
                                                tempTblInsertStmnt.setLong(1, Long.valueOf(dateV)); //ID_n
                                                tempTblInsertStmnt.setLong(2, actrObject.getLong("actor_type_n"));
                                                tempTblInsertStmnt.setString(3, dataList.get(actrObject.getInt("actor_index")));
                                                tempTblInsertStmnt.setLong(4, Long.parseLong(eventFormatObj.get("event_type_n").toString()));
                                                // metricObject here is the last metric of the loop,
                                                // so its metrics_type_n and data_flag_n apply to the
                                                // merged row.
                                                tempTblInsertStmnt.setLong(5, metricObject.getLong("metrics_type_n"));
                                                tempTblInsertStmnt.setString(6, metricKey);
                                                // The merged row carries no metric id; its identity
                                                // is the combined key in metrics_key_v.
                                                tempTblInsertStmnt.setLong(27, 0); //metrics_id_n
                                                tempTblInsertStmnt.setString(20, eventFormatObj.get("system_type_v").toString());
                                                // batchId is still 0 at this point, so staged rows
                                                // carry batch number 0.
                                                tempTblInsertStmnt.setLong(22, batchId);
                                                tempTblInsertStmnt.setLong(17, 1); //no_of_events_n

                                                // Without a source, the source type is 0 and the
                                                // source key is NULL; with one, the raw source
                                                // column is used in this branch.
                                                if (isSourceAvlbl) {
                                                    tempTblInsertStmnt.setLong(18, Long.parseLong(eventFormatObj.get("source_type_n").toString()));
                                                    tempTblInsertStmnt.setString(19, dataList.get(sourceIndex));
                                                } else {
                                                    tempTblInsertStmnt.setLong(18, 0); //source_type_n
                                                    tempTblInsertStmnt.setNull(19, 0);
                                                }
                                                // This branch writes the instance type and raw
                                                // instance column with instance_id 0, without the
                                                // date handling of the per-metric branch.
                                                tempTblInsertStmnt.setLong(23, Long.parseLong(eventFormatObj.get("instance_type_n").toString()));
                                                tempTblInsertStmnt.setString(24, dataList.get(instanceIndex));
                                                tempTblInsertStmnt.setLong(25, metricObject.getLong("data_flag_n"));
                                                tempTblInsertStmnt.setLong(26, 0);
                                                tempTblInsertStmnt.setLong(28, fileId);
                                                tempTblInsertStmnt.setString(29, data);
                                                // Cell ids: crossSellLacciConf maps the columns
                                                // named by the mapping's a_cellid_key_v and
                                                // b_cellid_key_v to column pairs. Each pair's values
                                                // are joined with "~".
                                                if (crossSellFlagAttr != null && crossSellFlagAttr && crossSellingFlag) {
                                                    alacciConf = crossSellLacciConf.getString(crossSellingObj.getString("a_cellid_key_v")).split("~");
                                                    blacciConf = crossSellLacciConf.getString(crossSellingObj.getString("b_cellid_key_v")).split("~");
                                                    tempTblInsertStmnt.setString(30, dataList.get(headerMap.get(alacciConf[0])) + "~" + dataList.get(headerMap.get(alacciConf[1])));//acellid
                                                    tempTblInsertStmnt.setString(31, dataList.get(headerMap.get(blacciConf[0])) + "~" + dataList.get(headerMap.get(blacciConf[1])));//bcellid
                                                }
                                                // The row is queued on the batch. successCount
                                                // counts staged rows, not lines, and is only
                                                // compared with zero later.
                                                tempTblInsertStmnt.addBatch();
                                                successCount++;
                                            } else {
                                                // Other interfaces stage one row per metric for each
                                                // actor, so a line with 2 actors and 3 metrics in
                                                // one configuration queues 6 rows.
                                                for (int m = 0; m < metricCnfArray.length(); m++) {
                                                    metricObject = (org.json.JSONObject) metricCnfArray.get(m);
                                                    metricsIdArr = null;
                                                    // A metric with an id list is stored by id rather
                                                    // than by key; see the id handling below.
                                                    if (metricObject.has("metrics_id_n") && !metricObject.isNull("metrics_id_n")) {
                                                        metricsIdArr = metricObject.getJSONArray("metrics_id_n");
                                                    }
                                                    int sequence = 0;
                                                    Long dimension1_n = null;
                                                    Long dimension2_n = null;
                                                    Long dimension3_n = null;
                                                    Long dimension4_n = null;
                                                    Long dimension5_n = null;
                                                    Long dimension6_n = null;
                                                    Long dimension7_n = null;
                                                    Long dimension8_n = null;
                                                    Long dimension9_n = null;
                                                    Long dimension10_n = null;

                                                    // Same dimension scaling and parameter reset as in
                                                    // the merged-row branch, repeated for every metric
                                                    // row.
                                                    for (int i = 0; i < dimensionConfArray.length(); i++) {
                                                        org.json.JSONObject dimensionObj = (org.json.JSONObject) dimensionConfArray.get(i);
                                                        sequence = dimensionObj.getInt("sequence_n");

                                                        switch (sequence) {
                                                            case 1:
                                                                dimension1_n = Math.round(Double.valueOf(dataList.get(headerMap.get(dimensionObj.getString("dimension_v")))) * 100d);
                                                                break;
                                                            case 2:
                                                                dimension2_n = Math.round(Double.valueOf(dataList.get(headerMap.get(dimensionObj.getString("dimension_v")))) * 100d);
                                                                break;
                                                            case 3:
                                                                dimension3_n = Math.round(Double.valueOf(dataList.get(headerMap.get(dimensionObj.getString("dimension_v")))) * 100d);
                                                                break;
                                                            case 4:
                                                                dimension4_n = Math.round(Double.valueOf(dataList.get(headerMap.get(dimensionObj.getString("dimension_v")))) * 100d);
                                                                break;
                                                            case 5:
                                                                dimension5_n = Math.round(Double.valueOf(dataList.get(headerMap.get(dimensionObj.getString("dimension_v")))) * 100d);
                                                                break;
                                                            case 6:
                                                                dimension6_n = Math.round(Double.valueOf(dataList.get(headerMap.get(dimensionObj.getString("dimension_v")))) * 100d);
                                                                break;
                                                            case 7:
                                                                dimension7_n = Math.round(Double.valueOf(dataList.get(headerMap.get(dimensionObj.getString("dimension_v")))) * 100d);
                                                                break;
                                                            case 8:
                                                                dimension8_n = Math.round(Double.valueOf(dataList.get(headerMap.get(dimensionObj.getString("dimension_v")))) * 100d);
                                                                break;
                                                            case 9:
                                                                dimension9_n = Math.round(Double.valueOf(dataList.get(headerMap.get(dimensionObj.getString("dimension_v")))) * 100d);
                                                                break;
                                                            case 10:
                                                                dimension10_n = Math.round(Double.valueOf(dataList.get(headerMap.get(dimensionObj.getString("dimension_v")))) * 100d);
                                                                break;
                                                            default:
                                                                TLogger.info("dimension sequence not defined...!!");
                                                        }

                                                        if (dimension1_n == null) {
                                                            tempTblInsertStmnt.setNull(7, 0);
                                                        } else {
                                                            tempTblInsertStmnt.setLong(7, dimension1_n);
                                                        }

                                                        if (dimension2_n == null) {
                                                            tempTblInsertStmnt.setNull(8, 0);
                                                        } else {
                                                            tempTblInsertStmnt.setLong(8, dimension2_n);
                                                        }

                                                        if (dimension3_n == null) {
                                                            tempTblInsertStmnt.setNull(9, 0);
                                                        } else {
                                                            tempTblInsertStmnt.setLong(9, dimension3_n);
                                                        }

                                                        if (dimension4_n == null) {
                                                            tempTblInsertStmnt.setNull(10, 0);
                                                        } else {
                                                            tempTblInsertStmnt.setLong(10, dimension4_n);
                                                        }

                                                        if (dimension5_n == null) {
                                                            tempTblInsertStmnt.setNull(11, 0);
                                                        } else {
                                                            tempTblInsertStmnt.setLong(11, dimension5_n);
                                                        }

                                                        if (dimension6_n == null) {
                                                            tempTblInsertStmnt.setNull(12, 0);
                                                        } else {
                                                            tempTblInsertStmnt.setLong(12, dimension6_n);
                                                        }

                                                        if (dimension7_n == null) {
                                                            tempTblInsertStmnt.setNull(13, 0);
                                                        } else {
                                                            tempTblInsertStmnt.setLong(13, dimension7_n);
                                                        }

                                                        if (dimension8_n == null) {
                                                            tempTblInsertStmnt.setNull(14, 0);
                                                        } else {
                                                            tempTblInsertStmnt.setLong(14, dimension8_n);
                                                        }

                                                        if (dimension9_n == null) {
                                                            tempTblInsertStmnt.setNull(15, 0);
                                                        } else {
                                                            tempTblInsertStmnt.setLong(15, dimension9_n);
                                                        }

                                                        if (dimension10_n == null) {
                                                            tempTblInsertStmnt.setNull(16, 0);
                                                        } else {
                                                            tempTblInsertStmnt.setLong(16, dimension10_n);
                                                        }
                                                        tempTblInsertStmnt.setString(21, dimensionObj.getString("correction_v"));
                                                    }
                                                    tempTblInsertStmnt.setLong(1, Long.valueOf(dateV)); //ID_n
                                                    tempTblInsertStmnt.setLong(2, actrObject.getLong("actor_type_n"));
                                                    // The actor key is either the lacci column pair
                                                    // joined with "~" or the raw actor column.
                                                    if (lacciActorConf != null) {
                                                        tempTblInsertStmnt.setString(3, dataList.get(headerMap.get(lacciActorConf[0])) + "~" + dataList.get(headerMap.get(lacciActorConf[1])));
                                                    } else {
                                                        tempTblInsertStmnt.setString(3, dataList.get(actrObject.getInt("actor_index")));
                                                    }
                                                    tempTblInsertStmnt.setLong(4, Long.parseLong(eventFormatObj.get("event_type_n").toString()));
                                                    tempTblInsertStmnt.setLong(5, metricObject.getLong("metrics_type_n"));
                                                    // A composite metric key reads each named column,
                                                    // joins the values with delimiter_v and trims the
                                                    // last character. For example, region~channel with R
                                                    // and C stores "R~C".
                                                    if (metricObject.has("delimiter_v") && !metricObject.getString("delimiter_v").trim().isEmpty() && metricDelimiter != null) {
                                                        String delimiter_v = metricObject.getString("delimiter_v");
                                                        if (metricObject.getString("metric_key_v").contains(delimiter_v)) {
                                                            String metricKey = "";
                                                            List<String> metricKeyList = Arrays.asList(metricObject.getString("metric_key_v").split(metricDelimiter));
                                                            for (String mkey : metricKeyList) {
                                                                if (defaultField != null && mkey.equalsIgnoreCase(defaultField) && dataList.get(headerMap.get(mkey)).isEmpty()) {
                                                                    metricKey += defaultValue + delimiter_v;
                                                                } else {
                                                                    metricKey += dataList.get(headerMap.get(mkey)) + delimiter_v;
                                                                }
                                                            }
                                                            tempTblInsertStmnt.setString(6, metricKey.substring(0, metricKey.length() - 1));
                                                        }
                                                    } else if (defaultField != null && metricObject.getString("metric_key_v").equalsIgnoreCase(defaultField) && dataList.get(headerMap.get(defaultField)).isEmpty()) {
                                                        tempTblInsertStmnt.setString(6, defaultValue);
                                                    } else {
                                                        tempTblInsertStmnt.setString(6, dataList.get(metricObject.getInt("metric_index")));
                                                    }
                                                    // With an id list, fixed stores the first id, and
                                                    // selected stores the configured id equal, ignoring
                                                    // case, to the row's metric column. For example, ids
                                                    // [101, 205] with column "205" store 205. The key is
                                                    // then set to NULL.
                                                    if ((metricsIdArr != null) && (metricsIdArr.length() > 0)) {
                                                        if (metricObject.getString("selection_v").equalsIgnoreCase("fixed")) {
                                                            tempTblInsertStmnt.setLong(27, Long.valueOf(metricsIdArr.get(0).toString()));
                                                        } else if ((metricObject.getString("selection_v")).equalsIgnoreCase("selected")) {

                                                            for (Object metricId : metricsIdArr) {
                                                                if (dataList.get(metricObject.getInt("metric_index")).equalsIgnoreCase(String.valueOf(metricId))) {
                                                                    tempTblInsertStmnt.setLong(27, Long.valueOf(metricId.toString()));
                                                                }
                                                            }
                                                        }
                                                        tempTblInsertStmnt.setNull(6, 0);
                                                    } else {
                                                        // Without ids, metrics_id_n is 0 and the key set
                                                        // above stays.
                                                        tempTblInsertStmnt.setLong(27, 0);
                                                    }
                                                    tempTblInsertStmnt.setString(20, eventFormatObj.get("system_type_v").toString());
                                                    tempTblInsertStmnt.setLong(22, batchId);
                                                    tempTblInsertStmnt.setLong(17, 1); //no_of_events_n

                                                    if (isSourceAvlbl) {
                                                        tempTblInsertStmnt.setLong(18, Long.parseLong(eventFormatObj.get("source_type_n").toString()));
                                                        if (lacciSourceConf != null) {
                                                            tempTblInsertStmnt.setString(19, dataList.get(headerMap.get(lacciSourceConf[0])) + "~" + dataList.get(headerMap.get(lacciSourceConf[1])));
                                                        } else {
                                                            tempTblInsertStmnt.setString(19, dataList.get(sourceIndex));
                                                        }
                                                    } else {
                                                        tempTblInsertStmnt.setLong(18, 0); //source_type_n
                                                        tempTblInsertStmnt.setNull(19, 0);
                                                    }
                                                    if (isInstanceAvlbl) {
                                                        tempTblInsertStmnt.setLong(23, Long.parseLong(eventFormatObj.get("instance_type_n").toString()));
                                                        // Instance type -1 means the instance column holds a
                                                        // date in the event date format. It is stored as a
                                                        // yyyyMMdd number in instance_id_n, with
                                                        // instance_key_v NULL.
                                                        if (Long.parseLong(eventFormatObj.get("instance_type_n").toString()) == -1) {
                                                            try {
                                                                // Parsed once per line and reused for that line's
                                                                // remaining metric rows.
                                                                if (dt == null) {
                                                                    dt = dateFormat.parse(dataList.get(instanceIndex));
                                                                    longDate = Long.valueOf(simpleDateFormat.format(dt));
                                                                }
                                                                tempTblInsertStmnt.setLong(26, longDate);
                                                                tempTblInsertStmnt.setNull(24, 0);
                                                            } catch (Exception e) {
                                                                failureObj = new org.json.JSONObject();
                                                                failureObj.put("data_string", data);
                                                                failureObj.put("error_code", IntegrationConstants.INVALID_DT_FRMT_ERR_CODE);
                                                                failureObj.put("error_message", IntegrationConstants.INVALID_DT_FRMT_ERR_MSG + "for " + eventFormatObj.get("instance_key_v").toString() + " : "
                                                                        + dataList.get(instanceIndex));
                                                                failureObj.put("status", -2L);
                                                                failureData.add(failureObj);
                                                                continue;
                                                            }
                                                        } else {
                                                            // Other instance types store the raw column as the
                                                            // key, with instance_id 0.
                                                            tempTblInsertStmnt.setLong(26, 0);
                                                            tempTblInsertStmnt.setString(24, dataList.get(instanceIndex));
                                                        }
                                                    } else {
                                                        // Without an instance, type and id are 0 and the key
                                                        // is NULL.
                                                        tempTblInsertStmnt.setLong(23, 0);
                                                        tempTblInsertStmnt.setNull(24, 0);
                                                        tempTblInsertStmnt.setLong(26, 0);
                                                    }
                                                    tempTblInsertStmnt.setLong(25, metricObject.getLong("data_flag_n"));
                                                    tempTblInsertStmnt.setLong(28, fileId);
                                                    tempTblInsertStmnt.setString(29, data);
                                                    // Queued like the merged row; the counter again
                                                    // counts rows rather than lines.
                                                    tempTblInsertStmnt.addBatch();
                                                    successCount++;
                                                }
                                            }
                                            metricsIdArr = null;
                                            metricObject = null;
                                        }
                                    }
                                    metricCnfArray = null;
                                    dimensionConfArray = null;
                                    actrObject = null;
                                }
                                dt = null;
                                longDate = null;
                            } catch (Exception exception) {
                                //exception occurred.
                                failureObj = new org.json.JSONObject();
                                failureObj.put("data_string", data);
                                failureObj.put("error_code", IntegrationConstants.INTERNAL_SERVER_ERR_CODE);
                                failureObj.put("error_message", IntegrationConstants.INTERNAL_SERVER_ERR_MSG + exception.getMessage());
                                failureObj.put("status", -1L);
                                failureData.add(failureObj);
                                successData.remove(data);
                            }
                        }

                        // The batch runs only while at least one line of this chunk is still in
                        // successData.
                        if (successData.size() > 0) {
                            tempTblInsertStmnt.executeBatch();
                        }
                        // A new list starts the next chunk of 1000 accepted lines.
                        successData.clear();
                        successData = new ArrayList<>();
                        rwDate = null;
                        dateV = null;
                        lacciActorConf = null;
                    }

                    // Failures are flushed once batchSize entries have collected. Entries with
                    // status -2 are written through the short insert with batch number 0, then the
                    // list is emptied.
                    if (failureData.size() >= batchSize) {
                        boolean bvFlag = false;
                        boolean flag = false;

                        for (org.json.JSONObject failureDataObj : failureData) {
                            if (Long.parseLong(failureDataObj.get("status").toString()) == -2L) {
                                bvFailTableInsertStatement.setLong(1, fileId);
                                bvFailTableInsertStatement.setLong(2, batchId);
                                bvFailTableInsertStatement.setString(3, String.valueOf(failureDataObj.get("data_string")));
                                bvFailTableInsertStatement.setLong(4, Long.valueOf(failureDataObj.get("status").toString()));
                                bvFailTableInsertStatement.setLong(5, Long.valueOf(failureDataObj.get("error_code").toString()));
                                bvFailTableInsertStatement.setString(6, String.valueOf(failureDataObj.get("error_message")));
                                bvFailTableInsertStatement.addBatch();
                                bvFlag = true;
                            }
                        }
                        if (flag) {
                            failTableInsertStatement.executeBatch();
                        }
                        if (bvFlag) {
                            bvFailTableInsertStatement.executeBatch();
                        }
                        failureData.clear();
                        failureData = new ArrayList<>();
                    }
                }
            }
            // The reading phase ends here. The streams and insert statements are closed, and the
            // statements are prepared again below for the remainder and final flush.
            outputStream.close();
            bufferedReader.close();
            inputStreamReader.close();
            inputStream.close();
            tempTblInsertStmnt.close();
            failTableInsertStatement.close();
            bvFailTableInsertStatement.close();
            // A filter file with no filtered lines is deleted. Otherwise it gets its own detail
            // row with the filter type and count, plus a control file.
            if (filterDataCount == 0) {
                filterFile.delete();
            } else {
                fileSummaryDetails = new InterfaceFileSummaryDetails();
                fileSummaryDetails.setControlFileName(filterFileName + "." + filePropertiesBean.getControlFileFormat());
                fileSummaryDetails.setFileName(filterFile.getName());
                fileSummaryDetails.setFileType(IntegrationConstants.FILTER_FILE_TYPE_CHAR);
                fileSummaryDetails.setInterfaceFileSummary(interfaceFileSummary);
                fileSummaryDetails.setTotalCount(Long.valueOf(filterDataCount));
                // The saved detail row supplies the id used when the control file is written.
                fileSummaryDetails = interfaceServiceUtil.createFileSummaryDetails(fileSummaryDetails);
                currentDetailsId = fileSummaryDetails.getFileDetailsId();

                // The control file is written into the local filter control backup directory, with
                // the filtered line count.
                interfaceServiceUtil.createControlFile(filterFile.getPath(), Long.valueOf(filterDataCount), filterFileName, filePropertiesBean.getRemoteFileFormat(), currentDetailsId,
                        filePropertiesBean.getControlFileFormat(), filePropertiesBean.getLocalFilterControlBackupDir());
            }
            //for failure.
            bvFailTableInsertStatement = connection.prepareStatement("INSERT INTO kpi.tr_temp_upload_aggr_failure( "
                    + "file_id_n, batch_number_n, data_string_v, status_flag_n, error_code, error_message) "
                    + "VALUES (?, ?, ?, ?, ?, ?);");
            // Re-prepared because the earlier copies were closed after reading; the remainder
            // staging and the last failure flush need open statements.
            failTableInsertStatement = connection.prepareStatement("INSERT INTO kpi.tr_temp_upload_aggr_failure("
                    + "id_n, actor_key_v, actor_type_n, actor_id_n, event_type_n, metrics_key_v, metrics_type_n, metrics_id_n, "
                    + "dimension_1_n, dimension_2_n, dimension_3_n, dimension_4_n, dimension_5_n, "
                    + "dimension_6_n, dimension_7_n, dimension_8_n, dimension_9_n, dimension_10_n, "
                    + "no_of_events_n, source_key_v, source_type_n, source_id_n, data_flag_n, "
                    + "instance_key_v, instance_type_n, instance_id_n, status_flag_n, system_type_v, "
                    + "correction_v, file_id_n, batch_number_n, data_string_v, error_code, error_message) "
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? );");

            if (crossSellFlagAttr != null && crossSellFlagAttr && crossSellingFlag) {
                tempTblInsertStmnt = connection.prepareStatement("INSERT INTO kpi.table_name(id_n, actor_type_n, actor_key_v, event_type_n, metrics_type_n, metrics_key_v, dimension_1_n, dimension_2_n, dimension_3_n, dimension_4_n, dimension_5_n, dimension_6_n, dimension_7_n, dimension_8_n, dimension_9_n, dimension_10_n, no_of_events_n, source_type_n, source_key_v, system_type_v, correction_v, batch_number_n, instance_type_n, instance_key_v, data_flag_n, instance_id_n, metrics_id_n, file_id_n, data_string_v, acellid_v, bcellid_v) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
                        .replaceAll("table_name", tempTableName));
            } else {
                tempTblInsertStmnt = connection.prepareStatement("INSERT INTO kpi.table_name(id_n, actor_type_n, actor_key_v, event_type_n, metrics_type_n, metrics_key_v, dimension_1_n, dimension_2_n, dimension_3_n, dimension_4_n, dimension_5_n, dimension_6_n, dimension_7_n, dimension_8_n, dimension_9_n, dimension_10_n, no_of_events_n, source_type_n, source_key_v, system_type_v, correction_v, batch_number_n, instance_type_n, instance_key_v, data_flag_n, instance_id_n, metrics_id_n, file_id_n, data_string_v) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
                        .replaceAll("table_name", tempTableName));
            }

            // Lines left over after the last full chunk of 1000 go through the same two stages
            // here before any join query runs.
            if (!successData.isEmpty()) {

                successRecords = new ArrayList<String>();
                Date rowDate = null;
                // One reference instant for the leftover lines' future-date check.
                Date newDate = new Date();
                BasicDBObject confObject = null;
                for (String data : successData) {
                    dataList = Arrays.asList(data.split(csvDelimiter));
                    try {
                        rowDate = dateFormat.parse(dataList.get(dateIndex));
                        // A row dated after the reference instant is rejected with the future-date
                        // code and status -2.
                        if (rowDate.after(newDate)) {
                            failureObj = new org.json.JSONObject();
                            failureObj.put("data_string", data);
                            failureObj.put("error_code", IntegrationConstants.FUTURE_DT_ERR_CODE);
                            failureObj.put("error_message", IntegrationConstants.FUTURE_DT_ERR_MSG);
                            failureObj.put("status", -2L);
                            failureData.add(failureObj);
                        } else {

                            // The status rule applies only to interfaces listed in the status
                            // config constant.
                            if (statusConfigMap.keySet().contains(interfaceId.toString())) {
                                confObject = statusConfigMap.get(interfaceId.toString());
                                // The configured status column must hold the configured value,
                                // ignoring case, for the line to go on.
                                if (dataList.get(headerMap.get(confObject.getString("status_label"))).equalsIgnoreCase(confObject.getString("status_value"))) {
                                    if (duplicateValidationConf != null) {
                                        // The duplicate key is looked up through selConnection
                                        // and, when new, inserted through connection before
                                        // staging.
                                        validationStr = validateForDupilcation(selConnection, data, duplicateValidationConf);
                                        if (validationStr != null) {
                                            insertKPIFeedDupValRecord(connection, validationStr, duplicateValidationConf);
                                            successRecords.add(data);
                                        } else {
                                            failureObj = new org.json.JSONObject();
                                            failureObj.put("data_string", data);
                                            failureObj.put("error_code", IntegrationConstants.DUPLICATE_TRANSACTION_ERR_CODE);
                                            failureObj.put("error_message", "Duplicate Transaction");
                                            failureObj.put("status", -2L);
                                            failureData.add(failureObj);
                                        }
                                    } else {
                                        successRecords.add(data);
                                    }
                                } else {
                                    // A mismatched status is stored as an incomplete transaction.
                                    failureObj = new org.json.JSONObject();
                                    failureObj.put("data_string", data);
                                    failureObj.put("error_code", IntegrationConstants.INCOMPLETE_TRANSACTION_ERR_CODE);
                                    failureObj.put("error_message", IntegrationConstants.INCOMPLETE_TRANSACTION_ERR_MSG);
                                    failureObj.put("status", -2L);
                                    failureData.add(failureObj);
                                }
                            } else {
                                if (duplicateValidationConf != null) {
                                    validationStr = validateForDupilcation(selConnection, data, duplicateValidationConf);
                                    if (validationStr != null) {
                                        insertKPIFeedDupValRecord(connection, validationStr, duplicateValidationConf);
                                        successRecords.add(data);
                                    } else {
                                        failureObj = new org.json.JSONObject();
                                        failureObj.put("data_string", data);
                                        failureObj.put("error_code", IntegrationConstants.DUPLICATE_TRANSACTION_ERR_CODE);
                                        failureObj.put("error_message", "Duplicate Transaction");
                                        failureObj.put("status", -2L);
                                        failureData.add(failureObj);
                                    }
                                } else {
                                    successRecords.add(data);
                                }
                            }
                        }
                    } catch (Exception e) {
                        failureObj = new org.json.JSONObject();
                        failureObj.put("data_string", data);
                        failureObj.put("error_code", IntegrationConstants.INVALID_DT_FRMT_ERR_CODE);
                        failureObj.put("error_message", IntegrationConstants.INVALID_DT_FRMT_ERR_MSG);
                        failureObj.put("status", -2L);
                        failureData.add(failureObj);
                    }
                }
                successData.clear();
                // The accepted leftover lines become successData, so that list's final size
                // decides whether the last batch runs.
                successData = new ArrayList<String>(successRecords);

                newDate = null;
                confObject = null;
                Date rwDate = null;
                String dateV = null;
                String[] lacciActorConf = null;
                // Row building for the leftover lines, with the same actor, metric and dimension
                // logic as the full-chunk stage.
                for (String data : successRecords) {
                    try {
                        dataList = Arrays.asList(data.split(csvDelimiter));
                        rwDate = dateFormat.parse(dataList.get(dateIndex));
                        // Event date as a yyyyMMdd string for id_n.
                        dateV = simpleDateFormat.format(rwDate);
                        Date dt = null;
                        Long longDate = null;

                        for (Map.Entry<Long, JSONArray> actorEntry : actorConfig.entrySet()) {

                            Long configuration = actorEntry.getKey();
                            JSONArray actorCnfArray = actorEntry.getValue();
                            JSONArray metricCnfArray = null;
                            JSONArray dimensionConfArray = null;
                            org.json.JSONObject actrObject = null;

                            for (int k = 0; k < actorCnfArray.length(); k++) {
                                actrObject = (org.json.JSONObject) actorCnfArray.get(k);
                                // Actor lacci pair for the per-metric branch; it stays set for the
                                // rest of this leftover pass.
                                if (lacciMappingObj != null && lacciMappingObj.containsField(actrObject.getString("actor_key_v")) && lacciMappingObj.get(actrObject.getString("actor_key_v")) != null) {
                                    lacciActorConf = lacciMappingObj.getString(actrObject.getString("actor_key_v")).split("~");
                                }
                                metricCnfArray = metricConfig.get(configuration);
                                dimensionConfArray = dimensionConfig.get(configuration);
                                // A configuration without metrics, or without dimensions, adds a
                                // failure entry for each actor and moves on.
                                if (metricCnfArray == null) {
                                    failureObj = new org.json.JSONObject();
                                    failureObj.put("data_string", data);
                                    failureObj.put("error_code", IntegrationConstants.INVALID_METRIC_ERR_CODE);
                                    failureObj.put("error_message", IntegrationConstants.INVALID_METRIC_ERR_MSG);
                                    failureObj.put("status", -2L);
                                    failureData.add(failureObj);
                                    continue;
                                } else if (dimensionConfArray == null) {
                                    failureObj = new org.json.JSONObject();
                                    failureObj.put("data_string", data);
                                    failureObj.put("error_code", IntegrationConstants.KPI_DIMENSION_MAPPING);
                                    failureObj.put("error_message", "Dimension Mapping not found for given configuration");
                                    failureObj.put("status", -2L);
                                    failureData.add(failureObj);
                                    continue;
                                }

                                else {
                                    JSONArray metricsIdArr = null;
                                    org.json.JSONObject metricObject = null;
                                    // Transaction summary files again merge all metrics of the
                                    // configuration into one comma-separated key per actor.
                                    if (interfaceId.longValue() == IntegrationConstants.TRANSACTION_SUMMARY_INTERFACE_ID.longValue()) {
                                        String commaDelimiter = ",";
                                        String metricKey = "";
                                        for (int m = 0; m < metricCnfArray.length(); m++) {
                                            metricObject = (org.json.JSONObject) metricCnfArray.get(m);
                                            if (!metricKey.isEmpty()) {
                                                metricKey += commaDelimiter;
                                            }
                                            // The composite key is built from the named columns
                                            // joined by delimiter_v, with one trailing character
                                            // trimmed.
                                            if (metricObject.has("delimiter_v") && !metricObject.getString("delimiter_v").trim().isEmpty() && metricDelimiter != null) {
                                                String delimiter_v = metricObject.getString("delimiter_v");
                                                if (metricObject.getString("metric_key_v").contains(delimiter_v)) {
                                                    List<String> metricKeyList = Arrays.asList(metricObject.getString("metric_key_v").split(metricDelimiter));
                                                    for (String mkey : metricKeyList) {
                                                        if (defaultField != null && mkey.equalsIgnoreCase(defaultField) && dataList.get(headerMap.get(mkey)).isEmpty()) {
                                                            metricKey += defaultValue + delimiter_v;
                                                        } else {
                                                            metricKey += dataList.get(headerMap.get(mkey)) + delimiter_v;
                                                        }
                                                    }
                                                    metricKey = metricKey.substring(0, metricKey.length() - 1);
                                                }
                                            } else if (defaultField != null && metricObject.getString("metric_key_v").equalsIgnoreCase(defaultField) && dataList.get(headerMap.get(defaultField)).isEmpty()) {
                                                metricKey += defaultValue;
                                            } else {
                                                metricKey += dataList.get(metricObject.getInt("metric_index"));
                                            }
                                        }

                                        // Cross-selling adds the mapped metric column after a
                                        // comma.
                                        if (crossSellFlagAttr != null && crossSellFlagAttr && crossSellingFlag) {
                                            metricKey += commaDelimiter + dataList.get(headerMap.get(crossSellingObj.getString("metrics_key_v")));
                                        }

                                        int sequence = 0;
                                        Long dimension1_n = null;
                                        Long dimension2_n = null;
                                        Long dimension3_n = null;
                                        Long dimension4_n = null;
                                        Long dimension5_n = null;
                                        Long dimension6_n = null;
                                        Long dimension7_n = null;
                                        Long dimension8_n = null;
                                        Long dimension9_n = null;
                                        Long dimension10_n = null;

                                        // Each dimension value is multiplied by 100 and rounded;
                                        // for example, "3.456" becomes 346.
                                        for (int i = 0; i < dimensionConfArray.length(); i++) {
                                            org.json.JSONObject dimensionObj = (org.json.JSONObject) dimensionConfArray.get(i);
                                            sequence = dimensionObj.getInt("sequence_n");

                                            switch (sequence) {
                                                case 1:
                                                    dimension1_n = Math.round(Double.valueOf(dataList.get(headerMap.get(dimensionObj.getString("dimension_v")))) * 100d);
                                                    break;
                                                case 2:
                                                    dimension2_n = Math.round(Double.valueOf(dataList.get(headerMap.get(dimensionObj.getString("dimension_v")))) * 100d);
                                                    break;
                                                case 3:
                                                    dimension3_n = Math.round(Double.valueOf(dataList.get(headerMap.get(dimensionObj.getString("dimension_v")))) * 100d);
                                                    break;
                                                case 4:
                                                    dimension4_n = Math.round(Double.valueOf(dataList.get(headerMap.get(dimensionObj.getString("dimension_v")))) * 100d);
                                                    break;
                                                case 5:
                                                    dimension5_n = Math.round(Double.valueOf(dataList.get(headerMap.get(dimensionObj.getString("dimension_v")))) * 100d);
                                                    break;
                                                case 6:
                                                    dimension6_n = Math.round(Double.valueOf(dataList.get(headerMap.get(dimensionObj.getString("dimension_v")))) * 100d);
                                                    break;
                                                case 7:
                                                    dimension7_n = Math.round(Double.valueOf(dataList.get(headerMap.get(dimensionObj.getString("dimension_v")))) * 100d);
                                                    break;
                                                case 8:
                                                    dimension8_n = Math.round(Double.valueOf(dataList.get(headerMap.get(dimensionObj.getString("dimension_v")))) * 100d);
                                                    break;
                                                case 9:
                                                    dimension9_n = Math.round(Double.valueOf(dataList.get(headerMap.get(dimensionObj.getString("dimension_v")))) * 100d);
                                                    break;
                                                case 10:
                                                    dimension10_n = Math.round(Double.valueOf(dataList.get(headerMap.get(dimensionObj.getString("dimension_v")))) * 100d);
                                                    break;
                                                default:
                                                    TLogger.info("dimension sequence not defined...!!");
                                            }

                                            // Unset dimensions are written as SQL NULL, so the
                                            // previous row's values do not carry over.
                                            if (dimension1_n == null) {
                                                tempTblInsertStmnt.setNull(7, 0);
                                            } else {
                                                tempTblInsertStmnt.setLong(7, dimension1_n);
                                            }

                                            if (dimension2_n == null) {
                                                tempTblInsertStmnt.setNull(8, 0);
                                            } else {
                                                tempTblInsertStmnt.setLong(8, dimension2_n);
                                            }

                                            if (dimension3_n == null) {
                                                tempTblInsertStmnt.setNull(9, 0);
                                            } else {
                                                tempTblInsertStmnt.setLong(9, dimension3_n);
                                            }

                                            if (dimension4_n == null) {
                                                tempTblInsertStmnt.setNull(10, 0);
                                            } else {
                                                tempTblInsertStmnt.setLong(10, dimension4_n);
                                            }

                                            if (dimension5_n == null) {
                                                tempTblInsertStmnt.setNull(11, 0);
                                            } else {
                                                tempTblInsertStmnt.setLong(11, dimension5_n);
                                            }

                                            if (dimension6_n == null) {
                                                tempTblInsertStmnt.setNull(12, 0);
                                            } else {
                                                tempTblInsertStmnt.setLong(12, dimension6_n);
                                            }

                                            if (dimension7_n == null) {
                                                tempTblInsertStmnt.setNull(13, 0);
                                            } else {
                                                tempTblInsertStmnt.setLong(13, dimension7_n);
                                            }

                                            if (dimension8_n == null) {
                                                tempTblInsertStmnt.setNull(14, 0);
                                            } else {
                                                tempTblInsertStmnt.setLong(14, dimension8_n);
                                            }

                                            if (dimension9_n == null) {
                                                tempTblInsertStmnt.setNull(15, 0);
                                            } else {
                                                tempTblInsertStmnt.setLong(15, dimension9_n);
                                            }

                                            if (dimension10_n == null) {
                                                tempTblInsertStmnt.setNull(16, 0);
                                            } else {
                                                tempTblInsertStmnt.setLong(16, dimension10_n);
                                            }
                                            tempTblInsertStmnt.setString(21, dimensionObj.getString("correction_v"));
                                        }
                                        // Merged-row parameters: date id, actor, event, the last
                                        // metric's type, the combined key, and metric id 0.
                                        tempTblInsertStmnt.setLong(1, Long.valueOf(dateV)); //ID_n
                                        tempTblInsertStmnt.setLong(2, actrObject.getLong("actor_type_n"));
                                        tempTblInsertStmnt.setString(3, dataList.get(actrObject.getInt("actor_index")));
                                        tempTblInsertStmnt.setLong(4, Long.parseLong(eventFormatObj.get("event_type_n").toString()));
                                        tempTblInsertStmnt.setLong(5, metricObject.getLong("metrics_type_n"));
                                        tempTblInsertStmnt.setString(6, metricKey);
                                        tempTblInsertStmnt.setLong(27, 0); //metrics_id_n
                                        tempTblInsertStmnt.setString(20, eventFormatObj.get("system_type_v").toString());
                                        tempTblInsertStmnt.setLong(22, batchId);
                                        tempTblInsertStmnt.setLong(17, 1); //no_of_events_n

                                        if (isSourceAvlbl) {
                                            tempTblInsertStmnt.setLong(18, Long.parseLong(eventFormatObj.get("source_type_n").toString()));
                                            tempTblInsertStmnt.setString(19, dataList.get(sourceIndex));
                                        } else {
                                            tempTblInsertStmnt.setLong(18, 0); //source_type_n
                                            tempTblInsertStmnt.setNull(19, 0);
                                        }
                                        tempTblInsertStmnt.setLong(23, Long.parseLong(eventFormatObj.get("instance_type_n").toString()));
                                        tempTblInsertStmnt.setString(24, dataList.get(instanceIndex));
                                        tempTblInsertStmnt.setLong(25, metricObject.getLong("data_flag_n"));
                                        tempTblInsertStmnt.setLong(26, 0);
                                        tempTblInsertStmnt.setLong(28, fileId);
                                        tempTblInsertStmnt.setString(29, data);
                                        // Cross-sell cell ids are rebuilt per row from the two
                                        // configured column pairs.
                                        if (crossSellFlagAttr != null && crossSellFlagAttr && crossSellingFlag) {
                                            alacciConf = crossSellLacciConf.getString(crossSellingObj.getString("a_cellid_key_v")).split("~");
                                            blacciConf = crossSellLacciConf.getString(crossSellingObj.getString("b_cellid_key_v")).split("~");
                                            tempTblInsertStmnt.setString(30, dataList.get(headerMap.get(alacciConf[0])) + "~" + dataList.get(headerMap.get(alacciConf[1])));//acellid
                                            tempTblInsertStmnt.setString(31, dataList.get(headerMap.get(blacciConf[0])) + "~" + dataList.get(headerMap.get(blacciConf[1])));//bcellid
                                        }
                                        tempTblInsertStmnt.addBatch();
                                        successCount++;
                                    } else {
                                        // Other interfaces again queue one row per actor and
                                        // metric.
                                        for (int m = 0; m < metricCnfArray.length(); m++) {
                                            metricObject = (org.json.JSONObject) metricCnfArray.get(m);
                                            metricsIdArr = null;
                                            if (metricObject.has("metrics_id_n") && !metricObject.isNull("metrics_id_n")) {
                                                metricsIdArr = metricObject.getJSONArray("metrics_id_n");
                                            }
                                            int sequence = 0;
                                            Long dimension1_n = null;
                                            Long dimension2_n = null;
                                            Long dimension3_n = null;
                                            Long dimension4_n = null;
                                            Long dimension5_n = null;
                                            Long dimension6_n = null;
                                            Long dimension7_n = null;
                                            Long dimension8_n = null;
                                            Long dimension9_n = null;
                                            Long dimension10_n = null;

                                            // Dimension scaling and NULL reset for each per-metric
                                            // row.
                                            for (int i = 0; i < dimensionConfArray.length(); i++) {
                                                org.json.JSONObject dimensionObj = (org.json.JSONObject) dimensionConfArray.get(i);
                                                sequence = dimensionObj.getInt("sequence_n");

                                                switch (sequence) {
                                                    case 1:
                                                        dimension1_n = Math.round(Double.valueOf(dataList.get(headerMap.get(dimensionObj.getString("dimension_v")))) * 100d);
                                                        break;
                                                    case 2:
                                                        dimension2_n = Math.round(Double.valueOf(dataList.get(headerMap.get(dimensionObj.getString("dimension_v")))) * 100d);
                                                        break;
                                                    case 3:
                                                        dimension3_n = Math.round(Double.valueOf(dataList.get(headerMap.get(dimensionObj.getString("dimension_v")))) * 100d);
                                                        break;
                                                    case 4:
                                                        dimension4_n = Math.round(Double.valueOf(dataList.get(headerMap.get(dimensionObj.getString("dimension_v")))) * 100d);
                                                        break;
                                                    case 5:
                                                        dimension5_n = Math.round(Double.valueOf(dataList.get(headerMap.get(dimensionObj.getString("dimension_v")))) * 100d);
                                                        break;
                                                    case 6:
                                                        dimension6_n = Math.round(Double.valueOf(dataList.get(headerMap.get(dimensionObj.getString("dimension_v")))) * 100d);
                                                        break;
                                                    case 7:
                                                        dimension7_n = Math.round(Double.valueOf(dataList.get(headerMap.get(dimensionObj.getString("dimension_v")))) * 100d);
                                                        break;
                                                    case 8:
                                                        dimension8_n = Math.round(Double.valueOf(dataList.get(headerMap.get(dimensionObj.getString("dimension_v")))) * 100d);
                                                        break;
                                                    case 9:
                                                        dimension9_n = Math.round(Double.valueOf(dataList.get(headerMap.get(dimensionObj.getString("dimension_v")))) * 100d);
                                                        break;
                                                    case 10:
                                                        dimension10_n = Math.round(Double.valueOf(dataList.get(headerMap.get(dimensionObj.getString("dimension_v")))) * 100d);
                                                        break;
                                                    default:
                                                        TLogger.info("dimension sequence not defined...!!");
                                                }

                                                if (dimension1_n == null) {
                                                    tempTblInsertStmnt.setNull(7, 0);
                                                } else {
                                                    tempTblInsertStmnt.setLong(7, dimension1_n);
                                                }

                                                if (dimension2_n == null) {
                                                    tempTblInsertStmnt.setNull(8, 0);
                                                } else {
                                                    tempTblInsertStmnt.setLong(8, dimension2_n);
                                                }

                                                if (dimension3_n == null) {
                                                    tempTblInsertStmnt.setNull(9, 0);
                                                } else {
                                                    tempTblInsertStmnt.setLong(9, dimension3_n);
                                                }

                                                if (dimension4_n == null) {
                                                    tempTblInsertStmnt.setNull(10, 0);
                                                } else {
                                                    tempTblInsertStmnt.setLong(10, dimension4_n);
                                                }

                                                if (dimension5_n == null) {
                                                    tempTblInsertStmnt.setNull(11, 0);
                                                } else {
                                                    tempTblInsertStmnt.setLong(11, dimension5_n);
                                                }

                                                if (dimension6_n == null) {
                                                    tempTblInsertStmnt.setNull(12, 0);
                                                } else {
                                                    tempTblInsertStmnt.setLong(12, dimension6_n);
                                                }

                                                if (dimension7_n == null) {
                                                    tempTblInsertStmnt.setNull(13, 0);
                                                } else {
                                                    tempTblInsertStmnt.setLong(13, dimension7_n);
                                                }

                                                if (dimension8_n == null) {
                                                    tempTblInsertStmnt.setNull(14, 0);
                                                } else {
                                                    tempTblInsertStmnt.setLong(14, dimension8_n);
                                                }

                                                if (dimension9_n == null) {
                                                    tempTblInsertStmnt.setNull(15, 0);
                                                } else {
                                                    tempTblInsertStmnt.setLong(15, dimension9_n);
                                                }

                                                if (dimension10_n == null) {
                                                    tempTblInsertStmnt.setNull(16, 0);
                                                } else {
                                                    tempTblInsertStmnt.setLong(16, dimension10_n);
                                                }
                                                tempTblInsertStmnt.setString(21, dimensionObj.getString("correction_v"));
                                            }
                                            tempTblInsertStmnt.setLong(1, Long.valueOf(dateV)); //ID_n
                                            tempTblInsertStmnt.setLong(2, actrObject.getLong("actor_type_n"));
                                            // The actor key comes from the lacci pair when one is
                                            // set, otherwise from the actor column.
                                            if (lacciActorConf != null) {
                                                tempTblInsertStmnt.setString(3, dataList.get(headerMap.get(lacciActorConf[0])) + "~" + dataList.get(headerMap.get(lacciActorConf[1])));
                                            } else {
                                                tempTblInsertStmnt.setString(3, dataList.get(actrObject.getInt("actor_index")));
                                            }
                                            tempTblInsertStmnt.setLong(4, Long.parseLong(eventFormatObj.get("event_type_n").toString()));
                                            tempTblInsertStmnt.setLong(5, metricObject.getLong("metrics_type_n"));
                                            // Per-metric key: composite, default value, or plain
                                            // column, decided as in the full-chunk stage.
                                            if (metricObject.has("delimiter_v") && !metricObject.getString("delimiter_v").trim().isEmpty() && metricDelimiter != null) {
                                                String delimiter_v = metricObject.getString("delimiter_v");
                                                if (metricObject.getString("metric_key_v").contains(delimiter_v)) {
                                                    String metricKey = "";
                                                    List<String> metricKeyList = Arrays.asList(metricObject.getString("metric_key_v").split(metricDelimiter));
                                                    for (String mkey : metricKeyList) {
                                                        if (defaultField != null && mkey.equalsIgnoreCase(defaultField) && dataList.get(headerMap.get(mkey)).isEmpty()) {
                                                            metricKey += defaultValue + delimiter_v;
                                                        } else {
                                                            metricKey += dataList.get(headerMap.get(mkey)) + delimiter_v;
                                                        }
                                                    }
                                                    tempTblInsertStmnt.setString(6, metricKey.substring(0, metricKey.length() - 1));
                                                }
                                            } else if (defaultField != null && metricObject.getString("metric_key_v").equalsIgnoreCase(defaultField) && dataList.get(headerMap.get(defaultField)).isEmpty()) {
                                                tempTblInsertStmnt.setString(6, defaultValue);
                                            } else {
                                                tempTblInsertStmnt.setString(6, dataList.get(metricObject.getInt("metric_index")));
                                            }
                                            // fixed takes the first configured id; selected takes
                                            // the id that matches the row's metric column, and the
                                            // key becomes NULL.
                                            if ((metricsIdArr != null) && (metricsIdArr.length() > 0)) {
                                                if (metricObject.getString("selection_v").equalsIgnoreCase("fixed")) {
                                                    tempTblInsertStmnt.setLong(27, Long.valueOf(metricsIdArr.get(0).toString()));
                                                } else if ((metricObject.getString("selection_v")).equalsIgnoreCase("selected")) {

                                                    for (Object metricId : metricsIdArr) {
                                                        if (dataList.get(metricObject.getInt("metric_index")).equalsIgnoreCase(String.valueOf(metricId))) {
                                                            tempTblInsertStmnt.setLong(27, Long.valueOf(metricId.toString()));
                                                        }
                                                    }
                                                }
                                                tempTblInsertStmnt.setNull(6, 0);
                                            } else {
                                                tempTblInsertStmnt.setLong(27, 0);
                                            }

                                            tempTblInsertStmnt.setString(20, eventFormatObj.get("system_type_v").toString());
                                            tempTblInsertStmnt.setLong(22, batchId);
                                            tempTblInsertStmnt.setLong(17, 1); //no_of_events_n
                                            // Source key from the lacci pair when mapped,
                                            // otherwise from the source column; 0 and NULL when no
                                            // source is configured.
                                            if (isSourceAvlbl) {
                                                tempTblInsertStmnt.setLong(18, Long.parseLong(eventFormatObj.get("source_type_n").toString()));
                                                if (lacciSourceConf != null) {
                                                    tempTblInsertStmnt.setString(19, dataList.get(headerMap.get(lacciSourceConf[0])) + "~" + dataList.get(headerMap.get(lacciSourceConf[1])));
                                                } else {
                                                    tempTblInsertStmnt.setString(19, dataList.get(sourceIndex));
                                                }
                                            } else {
                                                tempTblInsertStmnt.setLong(18, 0); //source_type_n
                                                tempTblInsertStmnt.setNull(19, 0);
                                            }
                                            if (isInstanceAvlbl) {
                                                tempTblInsertStmnt.setLong(23, Long.parseLong(eventFormatObj.get("instance_type_n").toString()));
                                                // A date-typed instance is parsed once per line into
                                                // a yyyyMMdd number for instance_id_n.
                                                if (Long.parseLong(eventFormatObj.get("instance_type_n").toString()) == -1) {
                                                    try {
                                                        if (dt == null) {
                                                            dt = dateFormat.parse(dataList.get(instanceIndex));
                                                            longDate = Long.valueOf(simpleDateFormat.format(dt));
                                                        }
                                                        tempTblInsertStmnt.setLong(26, longDate);
                                                        tempTblInsertStmnt.setNull(24, 0);
                                                    } catch (Exception e) {
                                                        failureObj = new org.json.JSONObject();
                                                        failureObj.put("data_string", data);
                                                        failureObj.put("error_code", IntegrationConstants.INVALID_DT_FRMT_ERR_CODE);
                                                        failureObj.put("error_message", IntegrationConstants.INVALID_DT_FRMT_ERR_MSG + " for " + eventFormatObj.get("instance_key_v").toString() + " : "
                                                                + dataList.get(instanceIndex));
                                                        failureObj.put("status", -2L);
                                                        failureData.add(failureObj);
                                                        TLogger.debug("failed..");
                                                        continue;
                                                    }
                                                } else {
                                                    tempTblInsertStmnt.setLong(26, 0);
                                                    tempTblInsertStmnt.setString(24, dataList.get(instanceIndex));
                                                }
                                            } else {
                                                tempTblInsertStmnt.setLong(23, 0);
                                                tempTblInsertStmnt.setNull(24, 0);
                                                tempTblInsertStmnt.setLong(26, 0);
                                            }
                                            tempTblInsertStmnt.setLong(25, metricObject.getLong("data_flag_n"));
                                            tempTblInsertStmnt.setLong(28, fileId);
                                            tempTblInsertStmnt.setString(29, data);
                                            tempTblInsertStmnt.addBatch();
                                            successCount++;
                                        }
                                    }
                                    metricsIdArr = null;
                                    metricObject = null;
                                }
                            }
                            metricCnfArray = null;
                            dimensionConfArray = null;
                            actrObject = null;
                        }
                        dt = null;
                        longDate = null;
                    } catch (Exception exception) {
                        TLogger.debug("Exception :: " + exception.getMessage());
                        failureObj = new org.json.JSONObject();
                        failureObj.put("data_string", data);
                        failureObj.put("error_code", IntegrationConstants.INTERNAL_SERVER_ERR_CODE);
                        failureObj.put("error_message", IntegrationConstants.INTERNAL_SERVER_ERR_MSG + exception.getMessage());
                        failureObj.put("status", -1L);
                        failureData.add(failureObj);
                        successData.remove(data);
                        TLogger.debug("Failure..");
                    }
                }
                // The leftover batch runs only when some leftover line survived both stages.
                if (successData.size() > 0) {
                    tempTblInsertStmnt.executeBatch();
                }
                successData.clear();
                successData = new ArrayList<>();
                rwDate = null;
                dateV = null;
                lacciActorConf = null;
            }

            tempTblInsertStmnt.close();
            // Final failure flush for entries collected since the last threshold flush; again only
            // status -2 entries are inserted.
            if (!failureData.isEmpty()) {
                boolean bvFlag = false;
                boolean flag = false;

                for (org.json.JSONObject failureDataObj : failureData) {
                    if (Long.parseLong(failureDataObj.get("status").toString()) == -2L) {
                        bvFailTableInsertStatement.setLong(1, fileId);
                        bvFailTableInsertStatement.setLong(2, batchId);
                        bvFailTableInsertStatement.setString(3, String.valueOf(failureDataObj.get("data_string")));
                        bvFailTableInsertStatement.setLong(4, Long.valueOf(failureDataObj.get("status").toString()));
                        bvFailTableInsertStatement.setLong(5, Long.valueOf(failureDataObj.get("error_code").toString()));
                        bvFailTableInsertStatement.setString(6, String.valueOf(failureDataObj.get("error_message")));
                        bvFailTableInsertStatement.addBatch();
                        bvFlag = true;
                    }
                }
                if (flag) {
                    failTableInsertStatement.executeBatch();
                }

                if (bvFlag) {
                    bvFailTableInsertStatement.executeBatch();
                }
                failureData.clear();
                failureData = new ArrayList<>();
            }
            bvFailTableInsertStatement.close();
            failTableInsertStatement.close();
            TLogger.debug("Data Inserted and File Reading Completed in " + (System.currentTimeMillis() - fileReadStartTime) + " ms");
            //NotExistLookup
            if (notExistLookup != null) {
                if (notExistLookup.contains("actor")) {
                    TLogger.debug("Validating actors..");
                    int count = 0;
                    // Actor master insert: the key goes into actor_id_v together with its actor
                    // type.
                    actorMetricInsertQuery = connection.prepareStatement("insert into kpi.ms_actor_master(actor_id_v, actor_type_n) values (?, ?)");
                    actorMetricNotExistQuery = connection.prepareStatement(queries.getProperty(interfaceId + "_ACTOR_NOT_EXIST_QUERY"));
                    // Every placeholder gets the file id. For example, a count of 2 binds the file
                    // id to parameters 1 and 2.
                    int params = noOfParams.getInt("actor");
                    for (int i = 0; i < params; i++) {
                        actorMetricNotExistQuery.setLong(i + 1, fileId);
                    }
                    actorMetricResultSet = actorMetricNotExistQuery.executeQuery();
                    // Inserts go in batches of 1000, with a final batch for any rest; for example,
                    // 2500 rows run as 1000, 1000 and 500.
                    while (actorMetricResultSet.next()) {
                        count++;
                        actorMetricInsertQuery.setString(1, actorMetricResultSet.getString("actor_key_v"));
                        actorMetricInsertQuery.setLong(2, actorMetricResultSet.getLong("actor_type_n"));
                        actorMetricInsertQuery.addBatch();
                        if (count == 1000) {
                            int[] rowsUpdated = actorMetricInsertQuery.executeBatch();
                            TLogger.debug(rowsUpdated.length + " Rows Inserted - Actor..");
                            count = 0;
                        }
                    }
                    if (count > 0) {
                        int[] rowsUpdated = actorMetricInsertQuery.executeBatch();
                        TLogger.debug(rowsUpdated.length + " Rows Inserted - Actor..");
                    }
                    actorMetricResultSet.close();
                    actorMetricNotExistQuery.close();
                    actorMetricInsertQuery.close();
                }
                if (notExistLookup.contains("metrics")) {
                    TLogger.debug("Validating metrics..");
                    int count = 0;
                    // Metric master insert: name, description and external reference all take
                    // metrics_key_v, and definition is the fixed text "Interface".
                    actorMetricInsertQuery = connection.prepareStatement("insert into kpi.ms_metrics_master(metrics_name_v, description_v, metrics_type_n, ext_reference_id_v, definition_v) values (?, ?, ?, ?, ?)");
                    actorMetricNotExistQuery = connection.prepareStatement(queries.getProperty(interfaceId + "_METRICS_NOT_EXIST_QUERY"));
                    int params = noOfParams.getInt("metrics");
                    for (int i = 0; i < params; i++) {
                        actorMetricNotExistQuery.setLong(i + 1, fileId);
                    }
                    actorMetricResultSet = actorMetricNotExistQuery.executeQuery();
                    while (actorMetricResultSet.next()) {
                        count++;
                        actorMetricInsertQuery.setString(1, actorMetricResultSet.getString("metrics_key_v"));
                        actorMetricInsertQuery.setString(2, actorMetricResultSet.getString("metrics_key_v"));
                        actorMetricInsertQuery.setLong(3, actorMetricResultSet.getLong("metrics_type_n"));
                        actorMetricInsertQuery.setString(4, actorMetricResultSet.getString("metrics_key_v"));
                        actorMetricInsertQuery.setString(5, "Interface");
                        actorMetricInsertQuery.addBatch();
                        if (count == 1000) {
                            int[] rowsUpdated = actorMetricInsertQuery.executeBatch();
                            TLogger.debug(rowsUpdated.length + " Rows Inserted - Metrics..");
                            count = 0;
                        }
                    }
                    if (count > 0) {
                        int[] rowsUpdated = actorMetricInsertQuery.executeBatch();
                        TLogger.debug(rowsUpdated.length + " Rows Inserted - Metrics..");
                    }
                    actorMetricResultSet.close();
                    actorMetricNotExistQuery.close();
                    actorMetricInsertQuery.close();
                }
            }
            // FILE_PROCESSED is the status written to the summary on both the normal and the error
            // path below.
            processedStatus = new Status();
            processedStatus.setStatusId(IntegrationConstants.FILE_PROCESSED);

            try {
                TLogger.debug("Starting Join Query");
                // Join and cross-sell reads run with autocommit off on selConnection; the
                // transaction is committed after the monthly phase.
                selConnection.setAutoCommit(false);
                List<org.json.JSONObject> joinDataList = new ArrayList<>();
                org.json.JSONObject joinData = null;

                // Daily and monthly phases run only when at least one row was staged.
                if (successCount > 0) {
                    batchId = 0L;
                    if (frequency.contains(1)) {
                        Long lookUpQryTm;
                        dailyDataCount = 0;
                        // Daily queries are numbered from 1 up to the configured count; each is
                        // fetched and sent in turn.
                        for (int di = 1; di <= dailyJoinQueryCount; di++) {
                            lookUpQryTm = System.currentTimeMillis();
                            dailyTblJoinStmnt = selConnection.prepareStatement(queries.getProperty(interfaceId + "_DAILY_JOIN_QUERY_" + di));
                            // Every placeholder of the join query gets the file id, using the
                            // configured placeholder count.
                            for (int i = 0; i < noOfJoinQryParams; i++) {
                                dailyTblJoinStmnt.setLong(i + 1, fileId);
                            }
                            dailyTblJoinStmnt.setFetchSize(100);
                            joinResultSet = dailyTblJoinStmnt.executeQuery();
                            // Elapsed time is logged in whole seconds, truncated, so runs under a
                            // second log 0.
                            TLogger.info("Time taken to execute " + interfaceId + "_DAILY_JOIN_QUERY_" + di + " :: " + TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lookUpQryTm) + " Seconds");

                            while (joinResultSet.next()) {
                                dailyDataCount++;
                                // Anything on failureQueue stops reading this result set. Later
                                // numbered queries still run, but their loops stop at their first
                                // row.
                                if (failureQueue.size() > 0) {
                                    TLogger.debug("Exception occured..");
                                    break;
                                }
                                joinData = new org.json.JSONObject();
                                // Each joined row becomes a JSON object of numeric columns.
                                // convertValue plus org.json's removal of null values means NULL
                                // or blank columns are absent keys, while a non-numeric value
                                // throws into the inner catch.
                                joinData.put("id_n", convertValue(joinResultSet.getString("id_n")));
                                joinData.put("day_id_n", convertValue(joinResultSet.getString("day_id_n")));
                                joinData.put("actor_type_n", convertValue(joinResultSet.getString("actor_type_n")));
                                joinData.put("actor_id_n", convertValue(joinResultSet.getString("actor_id_n")));
                                joinData.put("event_type_n", convertValue(joinResultSet.getString("event_type_n")));
                                joinData.put("metrics_type_n", convertValue(joinResultSet.getString("metrics_type_n")));
                                joinData.put("metrics_id_n", convertValue(joinResultSet.getString("metrics_id_n")));
                                joinData.put("dimension_1_n", convertValue(joinResultSet.getString("dimension_1_n")));
                                joinData.put("dimension_2_n", convertValue(joinResultSet.getString("dimension_2_n")));
                                joinData.put("dimension_3_n", convertValue(joinResultSet.getString("dimension_3_n")));
                                joinData.put("dimension_4_n", convertValue(joinResultSet.getString("dimension_4_n")));
                                joinData.put("dimension_5_n", convertValue(joinResultSet.getString("dimension_5_n")));
                                joinData.put("dimension_6_n", convertValue(joinResultSet.getString("dimension_6_n")));
                                joinData.put("dimension_7_n", convertValue(joinResultSet.getString("dimension_7_n")));
                                joinData.put("dimension_8_n", convertValue(joinResultSet.getString("dimension_8_n")));
                                joinData.put("dimension_9_n", convertValue(joinResultSet.getString("dimension_9_n")));
                                joinData.put("dimension_10_n", convertValue(joinResultSet.getString("dimension_10_n")));
                                joinData.put("no_of_events_n", convertValue(joinResultSet.getString("no_of_events_n")));
                                joinData.put("source_type_n", convertValue(joinResultSet.getString("source_type_n")));
                                joinData.put("source_id_n", convertValue(joinResultSet.getString("source_id_n")));
                                joinData.put("data_flag_n", convertValue(joinResultSet.getString("data_flag_n")));
                                joinData.put("instance_type_n", convertValue(joinResultSet.getString("instance_type_n")));
                                joinData.put("instance_id_n", convertValue(joinResultSet.getString("instance_id_n")));
                                joinDataList.add(joinData);

                                // A message is sent once batchSize rows have collected. A new list
                                // follows whether or not the send succeeded, because the message
                                // keeps the old list.
                                if (batchSize.intValue() == joinDataList.size()) {
                                    try {
                                        messageObject = new FileDataBean();
                                        messageObject.setFileId(fileId);
                                        messageObject.setInterfaceId(interfaceId);
                                        messageObject.setSuccessData(joinDataList);
                                        messageObject.setFrequency(1);
                                        messageObject.setFrequencyType("Daily");
                                        messageObject.setBatchId(++batchId);
                                        int retryCount = 0;
                                        // Each offer waits up to 5 seconds; a failed offer
                                        // increments retryCount and sleeps 1.5 seconds. With a
                                        // retry limit of 3, offers fail at counts 0 to 3. At count
                                        // 3 a failure bean is posted, and the next pass exits on
                                        // the non-empty failureQueue.
                                        while (true) {
                                            if (failureQueue.size() > 0) {
                                                TLogger.debug("Exception occured..");
                                                break;
                                            }
                                            if (outputQueue.offer(messageObject, 5, TimeUnit.SECONDS)) {
                                                TLogger.debug("Sent Data size : " + joinDataList.size());
                                                TLogger.debug("Sent FileDataBean to the next level with batch number :: " + batchId);
                                                break;
                                            }
                                            if (retryCount >= IntegrationConstants.KPI_FEED_QUEUE_RETRY_COUNT) {
                                                TLogger.error("Failed to send the Request Data even after configured retry times..");
                                                failureQueue.offer(new FileDataBean(), 5, TimeUnit.SECONDS);
                                            }
                                            retryCount++;
                                            TLogger.debug("Failed to send FileDataBean to the next level with batch number :: " + batchId);
                                            Thread.sleep(1500L);
                                        }
                                    } catch (InterruptedException ex) {
                                        // An interrupt only logs. The message is left unsent and
                                        // processing continues with a new list.
                                        TLogger.error("Exception occured :: " + ex);
                                    }
                                    joinDataList = new ArrayList<>();
                                }
                            }
                            joinResultSet.close();
                            dailyTblJoinStmnt.close();
                        }
                        TLogger.debug("Daily DataCount : " + dailyDataCount);
                    }
                    // After all daily queries, any rows short of a full batch are sent as one last
                    // daily message.
                    if (!joinDataList.isEmpty()) {
                        TLogger.debug("Remaining records.." + joinDataList.size());
                        try {
                            messageObject = new FileDataBean();
                            messageObject.setFileId(fileId);
                            messageObject.setInterfaceId(interfaceId);
                            messageObject.setSuccessData(joinDataList);
                            messageObject.setFrequency(1);
                            messageObject.setFrequencyType("Daily");
                            messageObject.setBatchId(++batchId);
                            int retryCount = 0;
                            while (true) {
                                if (failureQueue.size() > 0) {
                                    TLogger.debug("Exception occured..");
                                    break;
                                }
                                if (outputQueue.offer(messageObject, 5, TimeUnit.SECONDS)) {
                                    TLogger.debug("Sent FileDataBean to the next level with batch number :: " + batchId);
                                    break;
                                }
                                if (retryCount >= IntegrationConstants.KPI_FEED_QUEUE_RETRY_COUNT) {
                                    TLogger.error("Failed to send the Request Data even after configured retry times..");
                                    failureQueue.offer(new FileDataBean(), 5, TimeUnit.SECONDS);
                                }
                                retryCount++;
                                TLogger.debug("Failed to send FileDataBean to the next level with batch number :: " + batchId);
                                Thread.sleep(1500L);
                            }
                        } catch (InterruptedException ex) {
                            TLogger.error("Exception occured :: " + ex);
                        }
                    }
                    TLogger.debug("Daily Aggregation completed..");

                    // The monthly phase restarts batch numbering at 1 and starts from an empty
                    // list.
                    batchId = 0L;
                    joinDataList = new ArrayList<>();
                    if (frequency.contains(2)) {
                        Long lookUpQryTm;
                        monthlyDataCount = 0;
                        for (int mi = 1; mi <= monthlyJoinQueryCount; mi++) {
                            lookUpQryTm = System.currentTimeMillis();
                            // Monthly queries are numbered from 1 up to the configured count and
                            // bound like the daily ones.
                            String query = queries.getProperty(interfaceId + "_MONTHLY_JOIN_QUERY_" + mi);
                            dailyTblJoinStmnt = selConnection.prepareStatement(query);
                            for (int i = 0; i < noOfJoinQryParams; i++) {
                                dailyTblJoinStmnt.setLong(i + 1, fileId);
                            }
                            dailyTblJoinStmnt.setFetchSize(100);
                            joinResultSet = dailyTblJoinStmnt.executeQuery();
                            TLogger.info("Time taken to execute " + interfaceId + "_MONTHLY_JOIN_QUERY_" + mi + "  :: " + TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lookUpQryTm) + " Seconds");

                            while (joinResultSet.next()) {
                                monthlyDataCount++;
                                if (failureQueue.size() > 0) {
                                    TLogger.debug("Exception occured..");
                                    break;
                                }
                                joinData = new org.json.JSONObject();
                                joinData.put("id_n", convertValue(joinResultSet.getString("id_n")));
                                // Monthly rows carry month_id_n where daily rows carry day_id_n;
                                // the other columns match.
                                joinData.put("month_id_n", convertValue(joinResultSet.getString("month_id_n")));
                                joinData.put("actor_type_n", convertValue(joinResultSet.getString("actor_type_n")));
                                joinData.put("actor_id_n", convertValue(joinResultSet.getString("actor_id_n")));
                                joinData.put("event_type_n", convertValue(joinResultSet.getString("event_type_n")));
                                joinData.put("metrics_type_n", convertValue(joinResultSet.getString("metrics_type_n")));
                                joinData.put("metrics_id_n", convertValue(joinResultSet.getString("metrics_id_n")));
                                joinData.put("dimension_1_n", convertValue(joinResultSet.getString("dimension_1_n")));
                                joinData.put("dimension_2_n", convertValue(joinResultSet.getString("dimension_2_n")));
                                joinData.put("dimension_3_n", convertValue(joinResultSet.getString("dimension_3_n")));
                                joinData.put("dimension_4_n", convertValue(joinResultSet.getString("dimension_4_n")));
                                joinData.put("dimension_5_n", convertValue(joinResultSet.getString("dimension_5_n")));
                                joinData.put("dimension_6_n", convertValue(joinResultSet.getString("dimension_6_n")));
                                joinData.put("dimension_7_n", convertValue(joinResultSet.getString("dimension_7_n")));
                                joinData.put("dimension_8_n", convertValue(joinResultSet.getString("dimension_8_n")));
                                joinData.put("dimension_9_n", convertValue(joinResultSet.getString("dimension_9_n")));
                                joinData.put("dimension_10_n", convertValue(joinResultSet.getString("dimension_10_n")));
                                joinData.put("no_of_events_n", convertValue(joinResultSet.getString("no_of_events_n")));
                                joinData.put("source_type_n", convertValue(joinResultSet.getString("source_type_n")));
                                joinData.put("source_id_n", convertValue(joinResultSet.getString("source_id_n")));
                                joinData.put("data_flag_n", convertValue(joinResultSet.getString("data_flag_n")));
                                joinData.put("instance_type_n", convertValue(joinResultSet.getString("instance_type_n")));
                                joinData.put("instance_id_n", convertValue(joinResultSet.getString("instance_id_n")));
                                joinDataList.add(joinData);

                                // Full monthly batches are sent with frequency 2 and type Monthly.
                                if (batchSize.intValue() == joinDataList.size()) {
                                    try {
                                        messageObject = new FileDataBean();
                                        messageObject.setFileId(fileId);
                                        messageObject.setInterfaceId(interfaceId);
                                        messageObject.setSuccessData(joinDataList);
                                        messageObject.setFrequency(2);
                                        messageObject.setFrequencyType("Monthly");
                                        messageObject.setBatchId(++batchId);
                                        int retryCount = 0;
                                        while (true) {
                                            if (failureQueue.size() > 0) {
                                                TLogger.debug("Exception occured..");
                                                break;
                                            }
                                            if (outputQueue.offer(messageObject, 5, TimeUnit.SECONDS)) {
                                                TLogger.debug("Sent Data size : " + joinDataList.size());
                                                TLogger.debug("Sent FileDataBean to the next level with batch number :: " + batchId);
                                                break;
                                            }
                                            if (retryCount >= IntegrationConstants.KPI_FEED_QUEUE_RETRY_COUNT) {
                                                TLogger.error("Failed to send the Request Data even after configured retry times..");
                                                failureQueue.offer(new FileDataBean(), 5, TimeUnit.SECONDS);
                                            }
                                            retryCount++;
                                            TLogger.debug("Failed to send FileDataBean to the next level with batch number :: " + batchId);
                                            Thread.sleep(1500L);
                                        }
                                    } catch (InterruptedException ex) {
                                        TLogger.error("Exception occured :: " + ex);
                                    }
                                    joinDataList = new ArrayList<>();
                                }
                            }
                            joinResultSet.close();
                            dailyTblJoinStmnt.close();
                        }
                        TLogger.debug("Monthly DataCount : " + monthlyDataCount);
                        // When both frequencies are configured, exactly one phase returning rows
                        // is treated as a failed lookup. For example, daily 500 and monthly 0
                        // posts a failure bean; both 0 or both above 0 do not.
                        if (frequency.contains(1) && ((dailyDataCount > 0 && monthlyDataCount == 0) || (dailyDataCount == 0 && monthlyDataCount > 0))) {
                            TLogger.error("Monthly Lookup Query failed..");
                            failureQueue.offer(new FileDataBean(), 5, TimeUnit.SECONDS);
                        }
                    }
                    // Rows short of a full batch after the monthly queries go out as one final
                    // monthly message.
                    if (!joinDataList.isEmpty()) {
                        TLogger.debug("Remaining records.." + joinDataList.size());
                        try {
                            messageObject = new FileDataBean();
                            messageObject.setFileId(fileId);
                            messageObject.setInterfaceId(interfaceId);
                            messageObject.setSuccessData(joinDataList);
                            messageObject.setFrequency(2);
                            messageObject.setFrequencyType("Monthly");
                            messageObject.setBatchId(++batchId);
                            int retryCount = 0;
                            while (true) {
                                if (failureQueue.size() > 0) {
                                    TLogger.debug("Exception occured..");
                                    break;
                                }
                                if (outputQueue.offer(messageObject, 5, TimeUnit.SECONDS)) {
                                    TLogger.debug("Sent FileDataBean to the next level with batch number :: " + batchId);
                                    break;
                                }
                                if (retryCount >= IntegrationConstants.KPI_FEED_QUEUE_RETRY_COUNT) {
                                    TLogger.error("Failed to send the Request Data even after configured retry times..");
                                    failureQueue.offer(new FileDataBean(), 5, TimeUnit.SECONDS);
                                }
                                retryCount++;
                                TLogger.debug("Failed to send FileDataBean to the next level with batch number :: " + batchId);
                                Thread.sleep(1500L);
                            }
                        } catch (InterruptedException ex) {
                            TLogger.error("Exception occured :: " + ex);
                        }
                    }
                }
                TLogger.debug("Monthly Aggregation completed..");
                // Commits the reads on selConnection before the cross-sell phase.
                selConnection.commit();
                joinDataList = new ArrayList<>();
                batchId = 0L;
                // Cross-sell phases depend only on the cross-sell flags, not on successCount. Each
                // frequency runs a single query with the file id bound once.
                if (crossSellFlagAttr != null && (crossSellFlagAttr && crossSellingFlag)) {

                    if (frequency.contains(1)) {
                        int dataCount = 0;
                        crossSellingDlQry = selConnection.prepareStatement(queries.getProperty(interfaceId + "_CROSS_SELL_DAILY"));
                        crossSellingDlQry.setLong(1, fileId);
                        Long lookUpQryTm = System.currentTimeMillis();
                        joinResultSet = crossSellingDlQry.executeQuery();
                        TLogger.debug("Time taken to execute cross selling daily join query :: " + TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lookUpQryTm) + " Seconds");

                        // Cross-sell rows use the same column set as the daily join rows and stop
                        // on the same failureQueue check.
                        while (joinResultSet.next()) {
                            dataCount++;
                            if (failureQueue.size() > 0) {
                                TLogger.debug("Exception occurred..");
                                break;
                            }
                            joinData = new org.json.JSONObject();
                            joinData.put("id_n", convertValue(joinResultSet.getString("id_n")));
                            joinData.put("day_id_n", convertValue(joinResultSet.getString("day_id_n")));
                            joinData.put("actor_type_n", convertValue(joinResultSet.getString("actor_type_n")));
                            joinData.put("actor_id_n", convertValue(joinResultSet.getString("actor_id_n")));
                            joinData.put("event_type_n", convertValue(joinResultSet.getString("event_type_n")));
                            joinData.put("metrics_type_n", convertValue(joinResultSet.getString("metrics_type_n")));
                            joinData.put("metrics_id_n", convertValue(joinResultSet.getString("metrics_id_n")));
                            joinData.put("dimension_1_n", convertValue(joinResultSet.getString("dimension_1_n")));
                            joinData.put("dimension_2_n", convertValue(joinResultSet.getString("dimension_2_n")));
                            joinData.put("dimension_3_n", convertValue(joinResultSet.getString("dimension_3_n")));
                            joinData.put("dimension_4_n", convertValue(joinResultSet.getString("dimension_4_n")));
                            joinData.put("dimension_5_n", convertValue(joinResultSet.getString("dimension_5_n")));
                            joinData.put("dimension_6_n", convertValue(joinResultSet.getString("dimension_6_n")));
                            joinData.put("dimension_7_n", convertValue(joinResultSet.getString("dimension_7_n")));
                            joinData.put("dimension_8_n", convertValue(joinResultSet.getString("dimension_8_n")));
                            joinData.put("dimension_9_n", convertValue(joinResultSet.getString("dimension_9_n")));
                            joinData.put("dimension_10_n", convertValue(joinResultSet.getString("dimension_10_n")));
                            joinData.put("no_of_events_n", convertValue(joinResultSet.getString("no_of_events_n")));
                            joinData.put("source_type_n", convertValue(joinResultSet.getString("source_type_n")));
                            joinData.put("source_id_n", convertValue(joinResultSet.getString("source_id_n")));
                            joinData.put("data_flag_n", convertValue(joinResultSet.getString("data_flag_n")));
                            joinData.put("instance_type_n", convertValue(joinResultSet.getString("instance_type_n")));
                            joinData.put("instance_id_n", convertValue(joinResultSet.getString("instance_id_n")));
                            joinDataList.add(joinData);

                            if (batchSize.intValue() == joinDataList.size()) {
                                try {
                                    messageObject = new FileDataBean();
                                    messageObject.setFileId(fileId);
                                    messageObject.setInterfaceId(interfaceId);
                                    messageObject.setSuccessData(joinDataList);
                                    messageObject.setFrequency(1);
                                    messageObject.setFrequencyType("Daily");
                                    // The cross-selling flag lets the receiver tell these batches
                                    // apart from the plain daily ones.
                                    messageObject.setCrossSellingFlag(true);
                                    messageObject.setBatchId(++batchId);
                                    int retryCount = 0;
                                    while (true) {
                                        if (failureQueue.size() > 0) {
                                            TLogger.debug("Exception occured..");
                                            break;
                                        }
                                        if (outputQueue.offer(messageObject, 5, TimeUnit.SECONDS)) {
                                            TLogger.debug("Sent Data size : " + joinDataList.size());
                                            TLogger.debug("Sent Cross Selling data to the next level with batch number :: " + batchId);
                                            break;
                                        }
                                        if (retryCount >= IntegrationConstants.KPI_FEED_QUEUE_RETRY_COUNT) {
                                            TLogger.error("Failed to send the Request Data even after configured retry times..");
                                            failureQueue.offer(new FileDataBean(), 5, TimeUnit.SECONDS);
                                        }
                                        retryCount++;
                                        TLogger.debug("Failed to send Cross Selling data to the next level with batch number :: " + batchId);
                                        Thread.sleep(1500L);
                                    }
                                } catch (InterruptedException ex) {
                                    TLogger.error("Exception occured :: " + ex);
                                }
                                joinDataList = new ArrayList<>();
                            }

                        }
                        joinResultSet.close();
                        crossSellingDlQry.close();
                        TLogger.debug("Cross Sell Data Count :: " + dataCount);
                    }

                    // Remaining daily cross-sell rows are sent as one final flagged message.
                    if (!joinDataList.isEmpty()) {
                        try {
                            messageObject = new FileDataBean();
                            messageObject.setFileId(fileId);
                            messageObject.setInterfaceId(interfaceId);
                            messageObject.setSuccessData(joinDataList);
                            messageObject.setFrequency(1);
                            messageObject.setFrequencyType("Daily");
                            messageObject.setCrossSellingFlag(true);
                            messageObject.setBatchId(++batchId);
                            int retryCount = 0;
                            while (true) {
                                if (failureQueue.size() > 0) {
                                    TLogger.debug("Exception occured..");
                                    break;
                                }
                                if (outputQueue.offer(messageObject, 5, TimeUnit.SECONDS)) {
                                    TLogger.debug("Sent Data size : " + joinDataList.size());
                                    TLogger.debug("Sent Cross Selling data to the next level with batch number :: " + batchId);
                                    break;
                                }
                                if (retryCount >= IntegrationConstants.KPI_FEED_QUEUE_RETRY_COUNT) {
                                    TLogger.error("Failed to send the Request Data even after configured retry times..");
                                    failureQueue.offer(new FileDataBean(), 5, TimeUnit.SECONDS);
                                }
                                retryCount++;
                                TLogger.debug("Failed to send Cross Selling data to the next level with batch number :: " + batchId);
                                Thread.sleep(1500L);
                            }
                        } catch (InterruptedException ex) {
                            TLogger.error("Exception occured :: " + ex);
                        }
                    }
                    TLogger.debug("Cross Selling Daily Aggregation completed..");
                    // Monthly cross-sell numbering restarts from 1.
                    joinDataList = new ArrayList<>();
                    batchId = 0L;
                    if (frequency.contains(2)) {
                        int dataCount = 0;
                        crossSellingMlQry = selConnection.prepareStatement(queries.getProperty(interfaceId + "_CROSS_SELL_MONTHLY"));
                        crossSellingMlQry.setLong(1, fileId);
                        Long lookUpQryTm = System.currentTimeMillis();
                        joinResultSet = crossSellingMlQry.executeQuery();
                        TLogger.debug("Time taken to execute cross selling monthly join query :: " + TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lookUpQryTm) + " Seconds");

                        // Monthly cross-sell rows carry month_id_n, as the plain monthly rows do.
                        while (joinResultSet.next()) {
                            dataCount++;
                            if (failureQueue.size() > 0) {
                                TLogger.debug("Exception occurred..");
                                break;
                            }
                            joinData = new org.json.JSONObject();
                            joinData.put("id_n", convertValue(joinResultSet.getString("id_n")));
                            joinData.put("month_id_n", convertValue(joinResultSet.getString("month_id_n")));
                            joinData.put("actor_type_n", convertValue(joinResultSet.getString("actor_type_n")));
                            joinData.put("actor_id_n", convertValue(joinResultSet.getString("actor_id_n")));
                            joinData.put("event_type_n", convertValue(joinResultSet.getString("event_type_n")));
                            joinData.put("metrics_type_n", convertValue(joinResultSet.getString("metrics_type_n")));
                            joinData.put("metrics_id_n", convertValue(joinResultSet.getString("metrics_id_n")));
                            joinData.put("dimension_1_n", convertValue(joinResultSet.getString("dimension_1_n")));
                            joinData.put("dimension_2_n", convertValue(joinResultSet.getString("dimension_2_n")));
                            joinData.put("dimension_3_n", convertValue(joinResultSet.getString("dimension_3_n")));
                            joinData.put("dimension_4_n", convertValue(joinResultSet.getString("dimension_4_n")));
                            joinData.put("dimension_5_n", convertValue(joinResultSet.getString("dimension_5_n")));
                            joinData.put("dimension_6_n", convertValue(joinResultSet.getString("dimension_6_n")));
                            joinData.put("dimension_7_n", convertValue(joinResultSet.getString("dimension_7_n")));
                            joinData.put("dimension_8_n", convertValue(joinResultSet.getString("dimension_8_n")));
                            joinData.put("dimension_9_n", convertValue(joinResultSet.getString("dimension_9_n")));
                            joinData.put("dimension_10_n", convertValue(joinResultSet.getString("dimension_10_n")));
                            joinData.put("no_of_events_n", convertValue(joinResultSet.getString("no_of_events_n")));
                            joinData.put("source_type_n", convertValue(joinResultSet.getString("source_type_n")));
                            joinData.put("source_id_n", convertValue(joinResultSet.getString("source_id_n")));
                            joinData.put("data_flag_n", convertValue(joinResultSet.getString("data_flag_n")));
                            joinData.put("instance_type_n", convertValue(joinResultSet.getString("instance_type_n")));
                            joinData.put("instance_id_n", convertValue(joinResultSet.getString("instance_id_n")));
                            joinDataList.add(joinData);

                            if (batchSize.intValue() == joinDataList.size()) {
                                try {
                                    messageObject = new FileDataBean();
                                    messageObject.setFileId(fileId);
                                    messageObject.setInterfaceId(interfaceId);
                                    messageObject.setSuccessData(joinDataList);
                                    messageObject.setFrequency(2);
                                    messageObject.setFrequencyType("Monthly");
                                    messageObject.setCrossSellingFlag(true);
                                    messageObject.setBatchId(++batchId);
                                    int retryCount = 0;
                                    while (true) {
                                        if (failureQueue.size() > 0) {
                                            TLogger.debug("Exception occurred..");
                                            break;
                                        }
                                        if (outputQueue.offer(messageObject, 5, TimeUnit.SECONDS)) {
                                            TLogger.debug("Sent Data size : " + joinDataList.size());
                                            TLogger.debug("Sent Cross Selling data to the next level with batch number :: " + batchId);
                                            break;
                                        }
                                        if (retryCount >= IntegrationConstants.KPI_FEED_QUEUE_RETRY_COUNT) {
                                            TLogger.error("Failed to send the Request Data even after configured retry times..");
                                            failureQueue.offer(new FileDataBean(), 5, TimeUnit.SECONDS);
                                        }
                                        retryCount++;
                                        TLogger.debug("Failed to send Cross Selling data to the next level with batch number :: " + batchId);
                                        Thread.sleep(1500L);
                                    }
                                } catch (InterruptedException ex) {
                                    TLogger.error("Exception occured :: " + ex);
                                }
                                joinDataList = new ArrayList<>();
                            }

                        }
                        joinResultSet.close();
                        crossSellingMlQry.close();
                        TLogger.debug("Cross Sell Data Count :: " + dataCount);

                    }
                    // Remaining monthly cross-sell rows are sent as one final flagged message.
                    if (!joinDataList.isEmpty()) {
                        try {
                            messageObject = new FileDataBean();
                            messageObject.setFileId(fileId);
                            messageObject.setInterfaceId(interfaceId);
                            messageObject.setSuccessData(joinDataList);
                            messageObject.setFrequency(2);
                            messageObject.setFrequencyType("Monthly");
                            messageObject.setCrossSellingFlag(true);
                            messageObject.setBatchId(++batchId);
                            int retryCount = 0;
                            while (true) {
                                if (failureQueue.size() > 0) {
                                    TLogger.debug("Exception occured..");
                                    break;
                                }
                                if (outputQueue.offer(messageObject, 5, TimeUnit.SECONDS)) {
                                    TLogger.debug("Sent Data size : " + joinDataList.size());
                                    TLogger.debug("Sent Cross Selling data to the next level with batch number :: " + batchId);
                                    break;
                                }
                                if (retryCount >= IntegrationConstants.KPI_FEED_QUEUE_RETRY_COUNT) {
                                    TLogger.error("Failed to send the Request Data even after configured retry times..");
                                    failureQueue.offer(new FileDataBean(), 5, TimeUnit.SECONDS);
                                }
                                retryCount++;
                                TLogger.debug("Failed to send Cross Selling data to the next level with batch number :: " + batchId);
                                Thread.sleep(1500L);
                            }
                        } catch (InterruptedException ex) {
                            TLogger.error("Exception occured :: " + ex);
                        }
                    }
                    TLogger.debug("Cross Selling Monthly Aggregation completed..");
                }
                String key = null;
                BasicDBObject lookup = null;
                String fieldKey = null;
                // Wide failure insert used to copy staged rows marked -1 into the failure table
                // with a readable error.
                failureTblQry = connection.prepareStatement("INSERT INTO kpi.tr_temp_upload_aggr_failure("
                        + "id_n, actor_key_v, actor_type_n, actor_id_n, event_type_n, metrics_key_v, metrics_type_n, metrics_id_n, "
                        + "dimension_1_n, dimension_2_n, dimension_3_n, dimension_4_n, dimension_5_n, "
                        + "dimension_6_n, dimension_7_n, dimension_8_n, dimension_9_n, dimension_10_n, "
                        + "no_of_events_n, source_key_v, source_type_n, source_id_n, data_flag_n, "
                        + "instance_key_v, instance_type_n, instance_id_n, status_flag_n, system_type_v, "
                        + "correction_v, file_id_n, batch_number_n, data_string_v, error_code, error_message) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, "
                        + "?, ?, ?, ?, ?, "
                        + "?, ?, ?, ?, ?, "
                        + "?, ?, ?, ?, ?, "
                        + "?, ?, ?, ?, ?, "
                        + "?, ?, ?, ?, ?, ? );");
                int recordCount = 0;
                // Selects this file's temp rows with status_flag_n -1, fetched 100 at a time.
                tempSlctQry = selConnection.prepareStatement("select * from kpi.table_name where file_id_n = ? and status_flag_n = ?"
                        .replaceAll("table_name", tempTableName));
                tempSlctQry.setLong(1, fileId);
                tempSlctQry.setLong(2, -1);
                tempSlctQry.setFetchSize(100);
                rs = tempSlctQry.executeQuery();
                while (rs.next()) {
                    // getLong returns 0 for SQL NULL, so NULL numeric columns other than
                    // dimensions are copied as 0. The dimensions check wasNull to keep NULL.
                    failureTblQry.setLong(1, rs.getLong("id_n"));
                    failureTblQry.setString(2, rs.getString("actor_key_v"));
                    failureTblQry.setLong(3, rs.getLong("actor_type_n"));
                    failureTblQry.setLong(4, rs.getLong("actor_id_n"));
                    failureTblQry.setLong(5, rs.getLong("event_type_n"));
                    failureTblQry.setString(6, rs.getString("metrics_key_v"));
                    failureTblQry.setLong(7, rs.getLong("metrics_type_n"));
                    failureTblQry.setLong(8, rs.getLong("metrics_id_n"));
                    // wasNull reports on the column read just before it, so each dimension's check
                    // has to follow its own getLong.
                    Long dim_1 = rs.getLong("dimension_1_n");
                    if (rs.wasNull()) {
                        failureTblQry.setNull(9, 0);
                    } else {
                        failureTblQry.setLong(9, dim_1);
                    }
                    Long dim_2 = rs.getLong("dimension_2_n");
                    if (rs.wasNull()) {
                        failureTblQry.setNull(10, 0);
                    } else {
                        failureTblQry.setLong(10, dim_2);
                    }
                    Long dim_3 = rs.getLong("dimension_3_n");
                    if (rs.wasNull()) {
                        failureTblQry.setNull(11, 0);
                    } else {
                        failureTblQry.setLong(11, dim_3);
                    }
                    Long dim_4 = rs.getLong("dimension_4_n");
                    if (rs.wasNull()) {
                        failureTblQry.setNull(12, 0);
                    } else {
                        failureTblQry.setLong(12, dim_4);
                    }
                    Long dim_5 = rs.getLong("dimension_5_n");
                    if (rs.wasNull()) {
                        failureTblQry.setNull(13, 0);
                    } else {
                        failureTblQry.setLong(13, dim_5);
                    }
                    Long dim_6 = rs.getLong("dimension_6_n");
                    if (rs.wasNull()) {
                        failureTblQry.setNull(14, 0);
                    } else {
                        failureTblQry.setLong(14, dim_6);
                    }
                    Long dim_7 = rs.getLong("dimension_7_n");
                    if (rs.wasNull()) {
                        failureTblQry.setNull(15, 0);
                    } else {
                        failureTblQry.setLong(15, dim_7);
                    }
                    Long dim_8 = rs.getLong("dimension_8_n");
                    if (rs.wasNull()) {
                        failureTblQry.setNull(16, 0);
                    } else {
                        failureTblQry.setLong(16, dim_8);
                    }
                    Long dim_9 = rs.getLong("dimension_9_n");
                    if (rs.wasNull()) {
                        failureTblQry.setNull(17, 0);
                    } else {
                        failureTblQry.setLong(17, dim_9);
                    }
                    Long dim_10 = rs.getLong("dimension_10_n");
                    if (rs.wasNull()) {
                        failureTblQry.setNull(18, 0);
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
                    // Batch number 0 for every failure row copied from the temp table.
                    failureTblQry.setLong(31, 0);
                    failureTblQry.setString(32, rs.getString("data_string_v"));

                    // message_v holds a field name and a message template separated by "%". For
                    // example, "actor_key_v%actor_key_v not found" gives field actor_key_v.
                    fieldKey = rs.getString("message_v").split("%")[0];
                    // Code and message stay NULL unless the field has an entry under fields.
                    failureTblQry.setNull(33, 0);
                    failureTblQry.setNull(34, 0);
                    if (fieldObj.get(fieldKey) != null) {
                        // A string entry replaces the field name in the template. For example,
                        // {actor_key_v: "Subscriber"} turns the template into "Subscriber not
                        // found". replaceAll reads the field name as a regular expression.
                        if (fieldObj.get(fieldKey) instanceof String) {
                            failureTblQry.setLong(33, Long.valueOf(errorCodeObj.getString(fieldKey)));
                            failureTblQry.setString(34, rs.getString("message_v").split("%")[1].replaceAll(fieldKey, fieldObj.getString(fieldKey)));

                        } else {
                            // An object entry is keyed by metrics type. For example, {"1": "Plan",
                            // "2": "Bundle"} with metrics type 2 puts "Bundle" into the template.
                            // The error code still comes from error_codes by field name.
                            lookup = (BasicDBObject) fieldObj.get(fieldKey);
                            key = lookup.getString(rs.getString("metrics_type_n"));
                            failureTblQry.setLong(33, Long.valueOf(errorCodeObj.getString(fieldKey)));
                            failureTblQry.setString(34, rs.getString("message_v").split("%")[1].replaceAll(fieldKey, key));
                        }
                    }
                    recordCount++;
                    failureTblQry.addBatch();
                    // The batch runs every 1000 copied rows; the remainder after the loop runs
                    // when the count is not a multiple of 1000.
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

                // A file with data lines ends with cleanUp's empty marker. A file without any
                // sends a bean whose dataFlag is false in its place.
                if (dataFlag) {
                    cleanUp();
                } else {
                    try {
                        messageObject = new FileDataBean();
                        messageObject.setDataFlag(dataFlag);
                        int retryCount = 0;
                        while (true) {
                            if (failureQueue.size() > 0) {
                                TLogger.debug("Exception occured..");
                                break;
                            }
                            if (outputQueue.offer(messageObject, 5, TimeUnit.SECONDS)) {
                                TLogger.debug("Sent FileDataBean to the next level");
                                break;
                            }
                            if (retryCount >= IntegrationConstants.KPI_FEED_QUEUE_RETRY_COUNT) {
                                TLogger.error("Failed to send the Request Data even after configured retry times..");
                                failureQueue.offer(new FileDataBean(), 5, TimeUnit.SECONDS);
                            }
                            retryCount++;
                            TLogger.debug("Failed to send FileDataBean to the next level");
                            Thread.sleep(1500L);
                        }
                    } catch (InterruptedException ex) {
                        TLogger.error("Exception occured :: " + ex);
                    }
                }

                // For the lacci usage interface the error count is the number of distinct failed
                // lines, because one line can leave several failure rows. Other interfaces count
                // every failure row.
                if (interfaceId.longValue() == IntegrationConstants.USAGE_REV_LACCI_INTERFACE_ID.longValue()) {
                    tempDltQry = connection.prepareStatement("select count(distinct data_string_v) from kpi.tr_temp_upload_aggr_failure where file_id_n = ?");
                } else {
                    tempDltQry = connection.prepareStatement("select count(1) from kpi.tr_temp_upload_aggr_failure where file_id_n = ?");
                }
                tempDltQry.setLong(1, fileId);
                rs = tempDltQry.executeQuery();
                Long errCount = 0L;
                while (rs.next()) {
                    errCount = rs.getLong(1);
                }
                rs.close();
                tempDltQry.close();
                // Success is total minus errors minus filtered. For example, 1000 lines with 30
                // errors and 20 filtered give 950.
                interfaceFileSummary.setSuccessCount(totalCount - errCount - filterDataCount);
                interfaceFileSummary.setErrorCount(errCount);
                interfaceFileSummary.setTotalCount(totalCount);
                interfaceFileSummary.setFilterCount(Long.valueOf(filterDataCount));
                interfaceFileSummary.setStatus(processedStatus);
                interfaceFileSummary.setMessage(PropertiesLoader.getErrorDescriptionFor(IntegrationConstants.FILES_CONVERTED));
                interfaceFileSummary.setProcessedOn(new Date());
                interfaceServiceUtil.updateInterfaceFileSummary(interfaceFileSummary);

                // Staged rows with status_flag_n 0 are mirrored into MongoDB in chunks of
                // batchSize, each chunk built from the raw data strings.
                if (mongoConfig != null) {
                    //mongo implementation
                    dataStringList = new ArrayList<String>();
                    long count = 0;
                    tempSlctQry = selConnection.prepareStatement("select data_string_v from kpi.table_name where file_id_n = ? and status_flag_n = ?".replaceAll("table_name", tempTableName));
                    tempSlctQry.setLong(1, fileId);
                    tempSlctQry.setLong(2, 0);
                    tempSlctQry.setFetchSize(100);
                    rs = tempSlctQry.executeQuery();
                    while (rs.next()) {
                        dataStringList.add(rs.getString("data_string_v"));
                        count++;
                        // The list is cleared after each chunk is inserted, so no row is sent
                        // twice.
                        if (count >= batchSize) {
                            insertIntoMongo(configList, dataStringList, csvDelimiter, mongoCollection);
                            count = 0;
                            dataStringList.clear();
                        }
                    }
                    if (count > 0) {
                        insertIntoMongo(configList, dataStringList, csvDelimiter, mongoCollection);
                    }
                    rs.close();
                    tempSlctQry.close();
                }

                if (rs != null) {
                    rs.close();
                }
                if (tempSlctQry != null) {
                    tempSlctQry.close();
                }
                // selConnection is closed before the temp rows are deleted through connection.
                selConnection.close();
                // This file's temp rows are deleted, whatever their status.
                tempDltQry = connection.prepareStatement("delete from kpi.table_name where file_id_n = ? ".replaceAll("table_name", tempTableName));
                tempDltQry.setLong(1, fileId);
                int dltdRowCount = tempDltQry.executeUpdate();
                tempDltQry.close();
                TLogger.debug("Deleted row count from temp table :: " + dltdRowCount);
                TLogger.debug("File Reading completed in :" + (System.currentTimeMillis() - startTime));
                // Only the ".cp" working copy is removed; the backup file stays.
                if (fileCopy.exists()) {
                    fileCopy.delete();
                }
            } catch (Exception e) {
                exceptionFlag = true;
                errorMessage = e.getMessage();
                failureQueue.offer(new FileDataBean(), 5, TimeUnit.SECONDS);
            }

            // The error path still deletes the temp rows and working copy, then saves the summary
            // with the total count, the processed status and the error text.
            if (exceptionFlag) {
                tempDltQry = connection.prepareStatement("delete from kpi.table_name where file_id_n = ? ".replaceAll("table_name", tempTableName));
                tempDltQry.setLong(1, fileId);
                int dltdRowCount = tempDltQry.executeUpdate();
                tempDltQry.close();
                TLogger.debug("Deleted row count from temp table :: " + dltdRowCount);
                TLogger.debug("File Reading completed in :" + (System.currentTimeMillis() - startTime));
                if (fileCopy.exists()) {
                    fileCopy.delete();
                }
                interfaceFileSummary.setTotalCount(totalCount);
                interfaceFileSummary.setStatus(processedStatus);
                interfaceFileSummary.setMessage(PropertiesLoader.getErrorDescriptionFor(IntegrationConstants.FILES_CONVERTED));
                if (errorMessage != null) {
                    TLogger.debug("ErrorMessage : " + errorMessage);
                    // An over-long message is cut to one character under the limit. For example,
                    // with a limit of 500 a 600-character message keeps its first 499 characters.
                    if (errorMessage.trim().length() > IntegrationConstants.FILE_SUM_ERROR_MSG_CHAR_LIMIT) {
                        errorMessage = errorMessage.substring(0, IntegrationConstants.FILE_SUM_ERROR_MSG_CHAR_LIMIT - 1);
                    }
                }
                interfaceFileSummary.setErrorMessage(errorMessage);
                interfaceFileSummary.setProcessedOn(new Date());
                interfaceServiceUtil.updateInterfaceFileSummary(interfaceFileSummary);
            }
            // Runs on both paths. After the earlier cleanUp in the data case, an empty bean still
            // at the head of outputQueue makes this call exit without adding another.
            cleanUp();

        } catch (Exception ex) {
            TLogger.error("Unhandled Exception -->", ex);
            stopProcess();
            throw ex;
        } finally {
            // All closes share one try, so an exception from one close skips the closes after it
            // and is only logged.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                if (queryResultSet != null) {
                    queryResultSet.close();
                }
                if (joinResultSet != null) {
                    joinResultSet.close();
                }
                if (rs != null) {
                    rs.close();
                }
                if (queryStatement != null) {
                    queryStatement.close();
                }
                if (tempTblInsertStmnt != null) {
                    tempTblInsertStmnt.close();
                }
                if (failTableInsertStatement != null) {
                    failTableInsertStatement.close();
                }
                if (bvFailTableInsertStatement != null) {
                    bvFailTableInsertStatement.close();
                }
                if (dailyTblJoinStmnt != null) {
                    dailyTblJoinStmnt.close();
                }
                if (tempDltQry != null) {
                    tempDltQry.close();
                }
                if (failureTblQry != null) {
                    failureTblQry.close();
                }
                if (tempSlctQry != null) {
                    tempSlctQry.close();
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
                if (connection != null) {
                    connection.close();
                }
                if (selConnection != null) {
                    selConnection.close();
                }
            } catch (Exception ex) {
                TLogger.error("Unhandled Exception : " + ex.getMessage(), ex);
            }
            // Clears the locals once the resources are closed.
            queriesInputStream = null;
            queriesFile = null;
            queries = null;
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
            processedStatus = null;
            errorMessage = null;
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
            noOfParams = null;
            notExistLookup = null;
            connection = null;
            selConnection = null;
            noOfJoinQryParams = null;
            crossSellLacciConf = null;
            alacciConf = null;
            blacciConf = null;
            crossSellFlagAttr = null;
            crossSellingDlQry = null;
            crossSellingMlQry = null;
            dailyJoinQueryCount = null;
            monthlyJoinQueryCount = null;
            filterFileName = null;
            filterFile = null;
            outputStream = null;
            dataFilterConf = null;
            fileSummaryDetails = null;
            currentDetailsId = null;
            filterValues = null;
            fieldObject = null;
            duplicateValidationConf = null;
            validationStr = null;
            // Logs the thread, ids and total elapsed time whichever way the method ended.
            TLogger.debug("Interface File Reading " + Thread.currentThread().getName() + " completed at "
                    + new Date() + ", interfaceId : " + interfaceId + " file Id : " + fileId
                    + " and took " + (System.currentTimeMillis() - startTime) + " milli seconds");
        }
    }

	/**
	 * Posts an empty FileDataBean to outputQueue as the end marker, retrying every second. It
	 * stops when failureQueue holds anything, when the head of outputQueue is already a bean
	 * lacking batch, file or interface id, or once the offer succeeds. After the retry limit it
	 * posts a failure bean, which ends the loop on the next pass.
	 */
	private void cleanUp() {
		FileDataBean clean = null;
		int retryCount = 0;
		try {
			while (true) {
				if (failureQueue.size() > 0) {
					TLogger.debug("Exception occured..");
					break;
				}
				// peek leaves the head in place. A head without batch, file or interface id looks
				// like an end marker, so no second one is added.
				clean = outputQueue.peek();
				if (clean != null && (clean.getBatchId() == null || clean.getFileId() == null || clean.getInterfaceId() == null)) {
					break;
				}
				// Waits up to 5 seconds for room in outputQueue.
				if (outputQueue.offer(new FileDataBean(), 5, TimeUnit.SECONDS)) {
					TLogger.info("Sent empty FileDataBean to the next level");
					break;
				}
				/** Ending Thread to notify the calling Service with updated Status **/
				if (retryCount >= IntegrationConstants.KPI_FEED_QUEUE_RETRY_COUNT) {
					TLogger.error("Failed to send the Request Data even after configured retry times..");
					failureQueue.offer(new FileDataBean(), 5, TimeUnit.SECONDS);
				}
				retryCount++;
				TLogger.info("Failed to send empty FileDataBean to the next level");
				// One-second pause between attempts; retryCount rises by one each pass.
				Thread.sleep(1000);
			}
		} catch (Exception e) {
			TLogger.error("Exception occured in InterfaceFileReader.cleanUp :: " + e);
		} finally {
			clean = null;
		}
	}

	/**
	 * Posts an empty FileDataBean to failureQueue unless something is already there, retrying each
	 * second until an offer succeeds. Each sending loop in this class stops once failureQueue is
	 * non-empty.
	 */
	private void stopProcess() {
		try {
			while (true) {
				if (failureQueue.size() > 0) {
					TLogger.debug("InterfaceFileReader:: Failure Queue already having message..");
					break;
				}
				if (failureQueue.offer(new FileDataBean(), 5, TimeUnit.SECONDS)) {
					TLogger.info("Sent empty FileDataBean to Failure Queue");
					break;
				} else {
					TLogger.info("Failed to send empty FileDataBean to Failure Queue");

				}
				Thread.sleep(1000);
			}
		} catch (Exception e) {
			TLogger.error("Exception occured in InterfaceFileReader.stopProcess :: " + e);
		}
	}

	/**
	 * Thread entry: processes the inherited interface and file ids. On an exception it posts the
	 * end marker when outputQueue exists, then signals failure. When processRequest already
	 * signalled failure, stopProcess returns at once because failureQueue is not empty.
	 */
	@Override
	public void run() {
		try {
			this.processRequest(this.interfaceId, this.fileId);
		} catch (Exception e) {
			TLogger.error(e.getMessage(), e);
			if (outputQueue != null) {
				cleanUp();
			}
			stopProcess();
		}
	}

	/**
	 * Parses a trimmed long, returning null for null or blank input; for example, " 42 " gives 42.
	 * A non-numeric value throws NumberFormatException to the caller.
	 */
	private Long convertValue(String data) throws Exception {
		try {
			if (data == null || data.trim().isEmpty()) {
				return null;
			}
			return Long.parseLong((data.trim()));
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Maps each header name to its zero-based position; for example, "a,b,c" with "," gives {a: 0,
	 * b: 1, c: 2}. String.split reads the delimiter as a regular expression, and a repeated name
	 * keeps its last position.
	 */
	private static Map<String, Integer> getHeaderMap(String header, String delimiter) throws Exception {
		Map<String, Integer> map = null;
		try {
			map = new HashMap<String, Integer>();
			List<String> headerList = Arrays.asList(header.split(delimiter));
			for (int i = 0; i < headerList.size(); i++) {
				map.put(headerList.get(i), i);
			}
			return map;
		} catch (Exception e) {
			TLogger.error(e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * Builds one Mongo document per data string, using the configured key, dataIndex and
	 * data_type. String values are kept as they are, even when blank. Long, Double, Date and
	 * Date_Num are stored only for non-blank values; for example, Date_Num with format dd/MM/yyyy
	 * and num_format yyyyMMdd stores an eight-digit number. Each document gets ref_id, crtd_dt and
	 * crtd_dt_num, and the list is inserted in one call. Any exception skips the whole chunk's
	 * insert and is only logged.
	 */
	private void insertIntoMongo(JSONArray fieldConfig, List<String> successList, String delimiter, DBCollection collection) {
		List<String> data = null;
		String key = null, value = null;
		Integer dataIndex = null;
		String dataType = null;
		SimpleDateFormat frmdate = null, toDate = null;
		List<DBObject> list = null;

		try {
			list = new ArrayList<DBObject>();
			for (String str : successList) {
				com.mongodb.BasicDBObject monogObj = null;
				data = Arrays.asList(str.split(delimiter));
				monogObj = new com.mongodb.BasicDBObject();
				for (int i = 0; i < fieldConfig.length(); i++) {
					org.json.JSONObject fieldConfigObj = (org.json.JSONObject) fieldConfig.get(i);
					key = fieldConfigObj.get("key").toString();
					dataIndex = Integer.valueOf(fieldConfigObj.get("dataIndex").toString());
					value = data.get(dataIndex);
					dataType = fieldConfigObj.get("data_type").toString();
					if (value != null) {
						if (dataType.equalsIgnoreCase("String")) {
							monogObj.put(key, value);
						} else if (!value.trim().isEmpty() && dataType.equalsIgnoreCase("Long")) {
							monogObj.put(key, Long.parseLong((value.trim())));
						} else if (!value.trim().isEmpty() && dataType.equalsIgnoreCase("Double")) {
							monogObj.put(key, Double.parseDouble((value.trim())));
						} else if (!value.trim().isEmpty() && dataType.equalsIgnoreCase("Date")) {
							frmdate = new SimpleDateFormat(fieldConfigObj.get("format").toString());
							monogObj.put(key, frmdate.parse(value.trim()));
						} else if (!value.trim().isEmpty() && dataType.equalsIgnoreCase("Date_Num")) {
							frmdate = new SimpleDateFormat(fieldConfigObj.get("format").toString());
							toDate = new SimpleDateFormat(fieldConfigObj.get("num_format").toString());
							monogObj.put(key, Long.valueOf(toDate.format(frmdate.parse(value.trim()))));
						}
					}

				}
				monogObj.put("ref_id", this.fileId);
				monogObj.put("crtd_dt", new Date());
				monogObj.put("crtd_dt_num", Utility.getDateWithNumberFormat(new Date()));
				list.add(monogObj);
			}
			collection.insert(list);
		} catch (Exception e) {
			TLogger.error("Unhandled Exception ---> " + e.getMessage());
		}
	}

	/**
	 * Builds a duplicate key from the fields at field_indexes, splitting the raw line on a literal
	 * pipe whatever the file delimiter is. For example, "A|B|C|D" with [0, 2] gives "A|C". It
	 * returns the key when the configured table lacks it and null when it is present; errors are
	 * logged and rethrown.
	 */
	private String validateForDupilcation(Connection connection, String rawData, BasicDBObject processConf) throws Exception {
		PreparedStatement pstmt = null;
		ResultSet results = null;
		ArrayList<Integer> fieldIndexes = null;
		String valStr = "";
		String[] rawDataAry = null;
		String selectQuery = null;
		try {
			rawDataAry = rawData.split("\\|");
			fieldIndexes = (ArrayList<Integer>) JSON.parse(processConf.get("field_indexes").toString());
			for (Integer iterate : fieldIndexes) {
				valStr = valStr + rawDataAry[iterate] + "|";
			}
			valStr = valStr.substring(0, (valStr.length() - 1));
			selectQuery = "select validation_str_v from schema_name.table_name where validation_str_v = ?";
			selectQuery = selectQuery.replace("schema_name", processConf.getString("schema_name"));
			selectQuery = selectQuery.replace("table_name", processConf.getString("table_name"));
			pstmt = connection.prepareStatement(selectQuery);
			pstmt.setString(1, valStr);
			results = pstmt.executeQuery();
			if (!results.next()) {
				return valStr;
			}
			return null;
		} catch (Exception e) {
			TLogger.error("Unhandled Exception in validateForDupilcation :: " + e.getMessage());
			throw e;
		} finally {
			if (results != null && !results.isClosed()) {
				results.close();
			}
			if (pstmt != null && !pstmt.isClosed()) {
				pstmt.close();
			}
			results = null;
			pstmt = null;
			fieldIndexes = null;
			valStr = "";
			rawDataAry = null;
			selectQuery = null;
		}
	}

	/**
	 * Stores a new duplicate key in the configured schema and table, so later lookups find it.
	 * Errors are logged and rethrown to the caller's per-line catch.
	 */
	private void insertKPIFeedDupValRecord(Connection connection, String valStr, BasicDBObject processConf) throws Exception {
		PreparedStatement pstmt = null;
		String insertQuery = null;
		try {
			insertQuery = "insert into schema_name.table_name(validation_str_v) values(?)";
			insertQuery = insertQuery.replace("schema_name", processConf.getString("schema_name"));
			insertQuery = insertQuery.replace("table_name", processConf.getString("table_name"));
			pstmt = connection.prepareStatement(insertQuery);
			pstmt.setString(1, valStr);
			pstmt.execute();
		} catch (Exception e) {
			TLogger.error("Unhandled Exception in insertKPIFeedDupValRecord :: " + e.getMessage());
			throw e;
		} finally {
			if (pstmt != null && !pstmt.isClosed()) {
				pstmt.close();
			}
			pstmt = null;
			insertQuery = null;
		}
	}
}

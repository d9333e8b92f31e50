/*
 * Stores and reads integration transaction records and file-processing records in a PostgreSQL
 * database over plain JDBC, and writes checksum control files for generated data files. Each
 * method that prepares statements opens its own connection through getConnection, runs its SQL,
 * makes its writes durable before returning, and closes its resources in a finally block; the
 * database methods log any failure and rethrow it as an InterfaceServiceException. The create
 * methods take a key from a database sequence, insert the row, commit, then re-read it through the
 * matching get method, so callers get back the row as stored. Message payloads are written as
 * PostgreSQL large objects whose oids go into the *_b columns, and are read back as Blobs.
 * createControlFile joins the file side together: it hashes and counts a data file, writes the
 * control file, then updates the matching file-details row.
 */
package com.evvatia.integration.services.util;

import com.evvatia.entities.integration.InterfaceFileSummary;
import com.evvatia.entities.integration.InterfaceFileSummaryDetails;
import com.evvatia.entities.integration.InterfaceSummary;
import com.evvatia.entities.integration.Interfaces;
import com.evvatia.entities.integration.Module;
import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.evvatia.integration.services.interfaces.IntegrationManagement;
import com.evvatia.integration.services.interfaces.ResponseBean;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.treetechnologies.common.exception.ApplicationException;
import net.treetechnologies.common.logger.TLogger;
import net.treetechnologies.entities.masters.Status;

import org.postgresql.PGConnection;
import org.postgresql.largeobject.LargeObject;
import org.postgresql.largeobject.LargeObjectManager;

/**
 * Holds no instance state, so one instance can serve any caller; every call works on fresh
 * connections. When one method calls another here (for example create then get), the inner call
 * opens a second, independent connection, so it only sees rows the outer method has already
 * committed.
 */
public class InterfaceServiceUtil {

    /**
     * Loads the driver class named in IntegrationConstants and opens a brand new connection on
     * every call; there is no pooling, so each caller owns the returned connection and must close
     * it. The connection comes back in the driver's default auto-commit mode; callers that need a
     * transaction switch it off themselves.
     */
    public static Connection getConnection() throws ApplicationException {
        Connection con = null;

        try 
        {
            // Dynamically loading JDBC Driver
            Class.forName(IntegrationConstants.INTERFACE_JDBC_DRIVER);
            // URL, user and password all come from IntegrationConstants, so every method here
            // talks to the same database and schema.
            con = DriverManager.getConnection(IntegrationConstants.INTERFACE_JDBC_URL,
                    IntegrationConstants.INTERFACE_JDBC_USER, IntegrationConstants.INTERFACE_JDBC_PASS);
        } 
        catch(Exception e) 
        {
            TLogger.error("Unhandled Exception : " + e.getMessage(), e);
            // Any failure, whether the driver class is missing or the login is refused, reaches
            // the caller as an InterfaceServiceException carrying the original cause.
            throw new IntegrationManagement.InterfaceServiceException("Unhandled Exception : " + e.getMessage(), e);
        }
        
        return con;
    }

    /**
     * This method will retrieve the record from the TR_INTERFACE_SUMMARY
     *
     * @param transactionId
     * @return InterfaceSummary
     * @throws ApplicationException
     */
    public InterfaceSummary getInterfaceSummary(Long transactionId) throws ApplicationException {

        // Reads one transaction row joined with its interface definition and maps it into an
        // InterfaceSummary with nested Interfaces, Module and Status objects. Returns null when no
        // row matches the id; a null id is rejected before any connection is opened. The write
        // methods below call this to re-read what they stored and to confirm a row exists before
        // changing it.
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        InterfaceSummary summary = null;
        Interfaces interfaces      = null;
        Status status    = null;
        Module    module = null;
        try {
            // sanity check
            if (transactionId == null) 
            {
                // A null id is refused up front rather than being passed to setLong, where
                // unboxing it would fail with a less helpful NullPointerException.
                TLogger.error("transaction Id should not be empty..");
                throw new IntegrationManagement.InterfaceServiceException("transaction Id should not be empty..", null);
            }

            // getting the connection object
            con =  getConnection();
            // sanity check
            if (con == null) 
            {
                TLogger.error("Connection object should not be empty..");
                throw new IntegrationManagement.InterfaceServiceException("Connection object should not be empty..", null);
            }
            // The payload columns hold large-object oids, and the PostgreSQL JDBC driver only
            // reads large objects inside a transaction, so auto-commit is switched off even though
            // this method only reads.
            con.setAutoCommit(false);

            // Interfaces, Status and Module are created before the query runs but are only filled
            // and attached when a row is found, so a miss still returns null rather than an empty
            // summary.
            interfaces = new Interfaces();
            status     = new Status();
            module = new Module();

            // SQL Query to get interface summary by transaction id
            ps = con.prepareStatement("select summary.*, int.* from interface.ms_interface int , "
                    + "(select * from interface.tr_interface_summary where trans_id_n = ?) summary "
                    + "where int.interface_id_n = summary.interface_id_n");

            // binding the values
            ps.setLong(1, transactionId);

            // executing the query and getting the result set
            rs = ps.executeQuery();

            // checks the result set has at least one record
            if (rs.next()) 
            {
                // Only the first row is mapped; the join is on the interface id, so one
                // transaction row yields at most one result unless the interface table holds
                // duplicate ids.
                summary = new InterfaceSummary();
                // Each payload is copied only when its column is not NULL, so an absent payload
                // stays null on the entity instead of becoming an empty array. The Blob is fetched
                // twice, once for the test and once for the read.
                if (rs.getBlob("ack_data_b") != null) 
                    summary.setAckData(getStringFromBlob(rs.getBlob("ack_data_b")).getBytes());
                summary.setAckTime(rs.getTimestamp("ack_time_dt"));
                summary.setDueTime(rs.getTimestamp("due_time_dt"));
                if (rs.getBlob("orgnl_request_data_b") != null) 
                    summary.setOriginalRequestData(getStringFromBlob(rs.getBlob("orgnl_request_data_b")).getBytes());
                if (rs.getBlob("orgnl_response_data_b") != null) 
                    summary.setOriginalResponseData(getStringFromBlob(rs.getBlob("orgnl_response_data_b")).getBytes());
                summary.setReferenceData1(rs.getString("ref_data1_v"));
                // ResultSet.getLong returns 0 for SQL NULL, so an unset numeric reference field,
                // retry count or status comes back as 0 rather than null.
                summary.setReferenceData2(rs.getLong("ref_data2_n"));
                summary.setReferenceData3(rs.getLong("ref_data3_n"));
                summary.setReferenceData4(rs.getLong("ref_data4_n"));
                summary.setReferenceData5(rs.getString("ref_data5_v"));
                if (rs.getBlob("request_data_b") != null) 
                    summary.setRequestData(getStringFromBlob(rs.getBlob("request_data_b")).getBytes());
                summary.setRequestTime(rs.getTimestamp("request_time_dt"));
                if (rs.getBlob("response_data_b") != null) 
                    summary.setResponseData(getStringFromBlob(rs.getBlob("response_data_b")).getBytes());
                summary.setResponseTime(rs.getTimestamp("response_time_dt"));
                summary.setRetryCount(rs.getLong("retry_count_n"));
                summary.setTransactionId(rs.getLong("trans_id_n"));
                // Only the status id is loaded; the Status object carries no other fields, so
                // callers needing a status name must look it up elsewhere.
                status.setStatusId(rs.getLong("status_n"));
                summary.setStatus(status);
                // The interface fields come from the joined ms_interface columns, so the caller
                // gets the converter, publisher and response-processor settings along with the
                // transaction without a second query.
                interfaces.setConverter(rs.getString("converter_v"));
                interfaces.setInterfaceId(rs.getLong("interface_id_n"));
                interfaces.setInterfaceType(rs.getLong("interface_type_n"));
                module.setModuleId(rs.getLong("module_id_n"));
                interfaces.setModule(module);
                interfaces.setName(rs.getString("name_v"));
                interfaces.setPublisher(rs.getString("publisher_v"));
                interfaces.setResponseProcessor(rs.getString("response_processor_v"));
                interfaces.setSequence(rs.getLong("seq_n"));
                interfaces.setTransactionType(rs.getLong("trans_type_n"));
                summary.setInterfaces(interfaces);
            }

            // Resources are closed on the success path as well as in the finally block below, so
            // they are closed a second time there; JDBC treats closing an already-closed object as
            // a no-op.
            rs.close();
            ps.close();
            con.close();

            // The returned reference is fixed at this point; setting the local variable to null in
            // the finally block does not change what the caller receives.
            return summary;
        } 
        catch (Exception e) 
        {
            TLogger.error("Unhandled Exception : " + e.getMessage(), e);
            // Any SQL or mapping failure is logged and wrapped, so callers only ever see
            // InterfaceServiceException from this method.
            throw new IntegrationManagement.InterfaceServiceException("Unhandled Exception : " + e.getMessage(), e);
        } 
        finally 
        {
            try 
            {
                // closing the Resources
                if (rs != null) rs.close();
                if (ps != null) ps.close();
                if (con != null) con.close();
            } 
            catch (Exception e) {TLogger.error(e.getMessage(), e);}
            // These assignments only clear local variables; they have no effect on the returned
            // object or the database.
            summary = null;
            ps      = null;
            rs      = null;
            con     = null;
            interfaces = null;
            status = null;
            module = null;
        }
    }

    /**
     * This method will convers the blob data to string
     *
     * @param blobData
     * @return String
     * @throws SQLException
     */
    private String getStringFromBlob(Blob blobData) throws SQLException {
        // Blob positions start at 1, so this reads the whole value from its first byte; the length
        // is narrowed to int, and the bytes are decoded with the platform's default charset, which
        // getInterfaceSummary then re-encodes with the same charset.
        return new String(blobData.getBytes(1, ((Long) blobData.length()).intValue()));
    }

    /**
     * This method will create a new record in the TR_INTERFACE_SUMMARY
     *
     * @param interfaceSummary
     * @return InterfaceSummary
     * @throws ApplicationException
     */
    public InterfaceSummary createInterfaceSummary(InterfaceSummary interfaceSummary) throws ApplicationException {

        // Inserts one transaction row and returns it re-read from the database. The caller must
        // supply the Interfaces with an id and a Status with an id, since both are unboxed
        // directly. Non-blank payloads are written as large objects in the same transaction as the
        // insert, so the row and its payloads become visible together at commit.
        Connection con     = null;
        InterfaceSummary summary = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        Calendar currentTime = null;
        Timestamp currentTimestamp = null;
        LargeObjectManager lobj = null;
        Long transactionId = null;
        try {
            // getting the connection object
            con =  getConnection();

            // sanity check
            if (con == null) {
                TLogger.error("Connection object should not be empty..");
                throw new IntegrationManagement.InterfaceServiceException("Connection object should not be empty..", null);
            }
            // Auto-commit is switched off because the PostgreSQL driver refuses large-object calls
            // in auto-commit mode, and so that the sequence value, the large objects and the
            // insert commit as one unit.
            con.setAutoCommit(false);

            // SQL Query to get sequence value
            ps = con.prepareStatement("select nextval('interface.TR_INTERFACE_SUMMARY_SEQ')");
            rs = ps.executeQuery();
            // The sequence value becomes trans_id_n. If the query returned no row, transactionId
            // would stay null and the setLong binding below would fail on unboxing, ending in the
            // catch block with nothing committed.
            if (rs.next()) {
                transactionId = rs.getLong(1);
            }
            ps.close();
            ps = null;

            // getting the current time from the system
            currentTime = Calendar.getInstance();
            // One timestamp is taken once and reused for the request, ack and response time
            // columns, so all times written by this insert are identical.
            currentTimestamp = new Timestamp(currentTime.getTimeInMillis());

            // The cast requires the connection to be a PostgreSQL driver connection; any other
            // driver would fail here with a ClassCastException, wrapped by the catch block.
            lobj = ((PGConnection) con).getLargeObjectAPI();

            // SQL Query to insert the data into the TR_INTERFACE_SUMMARY
            ps = con.prepareStatement("insert into interface.tr_interface_summary (trans_id_n, interface_id_n, "
                    + "orgnl_request_data_b, request_data_b, request_time_dt, ack_data_b, ack_time_dt, orgnl_response_data_b, "
                    + "response_data_b, response_time_dt, status_n, retry_count_n, ref_data1_v, ref_data2_n, ref_data3_n, "
                    + "ref_data4_n, ref_data5_v) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

            // binding the values
            ps.setLong(1, transactionId);
            // The interface id is read straight from the nested Interfaces object, so a summary
            // without interfaces or without an id fails before anything is inserted.
            ps.setLong(2, interfaceSummary.getInterfaces().getInterfaceId());
            // A payload is stored only when it decodes under FILE_ENCODE_FORMAT to something other
            // than whitespace; null, empty or all-blank payloads become SQL NULL. Original request
            // data gets no timestamp column of its own.
            if (interfaceSummary.getOriginalRequestData() != null 
                    && !new String(interfaceSummary.getOriginalRequestData(), IntegrationConstants.FILE_ENCODE_FORMAT).trim().isEmpty()) 
            {
                int oReqOid = getOidForData(lobj, interfaceSummary.getOriginalRequestData());
                ps.setInt(3, oReqOid);
            }
            else
            {
                // Types.NULL binds SQL NULL without a concrete type, leaving the server to match
                // it to the oid column.
                ps.setNull(3, Types.NULL);
            }

            // request_time_dt is set only together with request data: with data both columns are
            // filled, without it both are NULL, so a time never appears without its payload.
            if (interfaceSummary.getRequestData() != null
                    && !new String(interfaceSummary.getRequestData(), IntegrationConstants.FILE_ENCODE_FORMAT).trim().isEmpty()) 
            {
                int reqOid = getOidForData(lobj, interfaceSummary.getRequestData());
                ps.setInt(4, reqOid);
                ps.setTimestamp(5, currentTimestamp);
            }
            else
            {
                ps.setNull(4, Types.NULL);
                ps.setNull(5, Types.NULL);
            }
            // The ack payload and ack_time_dt follow the same pairing rule as the request columns.
            if (interfaceSummary.getAckData() != null 
                    && !new String(interfaceSummary.getAckData(), IntegrationConstants.FILE_ENCODE_FORMAT).trim().isEmpty()) 
            {
                int ackOid = getOidForData(lobj, interfaceSummary.getAckData());
                ps.setInt(6, ackOid);
                ps.setTimestamp(7, currentTimestamp);
            } 
            else 
            {
                ps.setNull(6, Types.NULL);
                ps.setNull(7, Types.NULL);
            }
            // Like the original request, the original response payload has no paired time column.
            if (interfaceSummary.getOriginalResponseData() != null 
                    && !new String(interfaceSummary.getOriginalResponseData(), IntegrationConstants.FILE_ENCODE_FORMAT).trim().isEmpty()) 
            {
                int oResOid = getOidForData(lobj, interfaceSummary.getOriginalResponseData());
                ps.setInt(8, oResOid);
            } 
            else 
            {
                ps.setNull(8, Types.NULL);
            }
            // The response payload and response_time_dt are paired like request and ack.
            if (interfaceSummary.getResponseData() != null 
                    && !new String(interfaceSummary.getResponseData(), IntegrationConstants.FILE_ENCODE_FORMAT).trim().isEmpty()) 
            {
                int resOid = getOidForData(lobj, interfaceSummary.getResponseData());
                ps.setInt(9, resOid);
                ps.setTimestamp(10, currentTimestamp);
            } 
            else 
            {
                ps.setNull(9, Types.NULL);
                ps.setNull(10, Types.NULL);
            }
            // Status is required: a null Status or status id fails here on unboxing.
            ps.setLong(11, interfaceSummary.getStatus().getStatusId());
            // The optional numeric and text fields from here on are bound as SQL NULL when absent
            // instead of being defaulted.
            if (interfaceSummary.getRetryCount() != null) {
                ps.setLong(12, interfaceSummary.getRetryCount());
            } else {
                ps.setNull(12, Types.NULL);
            }
            if (interfaceSummary.getReferenceData1() != null) {
                ps.setString(13, interfaceSummary.getReferenceData1());
            } else {
                ps.setNull(13, Types.NULL);
            }
            if (interfaceSummary.getReferenceData2() != null) {
                ps.setLong(14, interfaceSummary.getReferenceData2());
            } else {
                ps.setNull(14, Types.NULL);
            }
            if (interfaceSummary.getReferenceData3() != null) {
                ps.setLong(15, interfaceSummary.getReferenceData3());
            } else {
                ps.setNull(15, Types.NULL);
            }
            if (interfaceSummary.getReferenceData4() != null) {
                ps.setLong(16, interfaceSummary.getReferenceData4());
            } else {
                ps.setNull(16, Types.NULL);
            }
            if (interfaceSummary.getReferenceData5() != null) {
                ps.setString(17, interfaceSummary.getReferenceData5());
            } else {
                ps.setNull(17, Types.NULL);
            }
            // executing the update query
            int rowsUpdated = ps.executeUpdate();
            TLogger.debug(rowsUpdated + " Rows Updated in Interface Summary..");

            // Nothing is durable until this commit; a failure at any earlier step skips it, so no
            // row is committed.
            con.commit();

            // getting the interface summary object
            summary = this.getInterfaceSummary(transactionId);
            // The row is re-read on a separate connection, which is possible only because the
            // commit above has already happened; the returned object therefore includes the joined
            // interface data and the stored payloads.
            return summary;
        } catch (Exception e) {
            // Failures from the sequence, the large-object writes, the insert or the re-read all
            // surface as InterfaceServiceException.
            TLogger.error("Unhandled Exception : " + e.getMessage(), e);
            throw new IntegrationManagement.InterfaceServiceException("Unhandled Exception : " + e.getMessage(), e);
        } finally {
            try {
                // closing the Resources
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
                if (con != null) {
                    con.close();
                }
            } catch (Exception e) {
                TLogger.error(e.getMessage(), e);
            }
            // Clearing locals here has no effect on the summary already returned.
            summary = null;
            ps = null;
            rs = null;
            currentTime = null;
            currentTimestamp = null;
            lobj = null;
            transactionId = null;
            con  = null;
        }
    }

    /**
     * This method will update the record in the TR_INTERFACE_SUMMARY
     *
     * @param interfaceSummary
     * @return InterfaceSummary
     * @throws ApplicationException
     */
    public InterfaceSummary updateInterfaceSummary(InterfaceSummary interfaceSummary) throws ApplicationException {

        // Rewrites the mutable columns of an existing transaction row and returns it re-read.
        // Every listed column is overwritten from the argument: a null or blank payload sets its
        // column (and paired time) to NULL, so callers must pass back any payload they want to
        // keep. The original request data and request_time_dt are not part of the update and keep
        // their inserted values.
        Connection con          = null;
        InterfaceSummary oldSummary = null;
        PreparedStatement  ps        = null;
        Calendar           currentTime = null;
        Timestamp          currentTimestamp = null;
        LargeObjectManager lobj = null;

        try {
            // getting the connection object
            con =  getConnection();

            // sanity check
            if (con == null) {
                TLogger.error("Connection object should not be empty..");
                throw new IntegrationManagement.InterfaceServiceException("Connection object should not be empty..", null);
            }
            // Needed for the large-object writes below, which the PostgreSQL driver does not allow
            // in auto-commit mode.
            con.setAutoCommit(false);

            // gettting the old data by transaction id
            oldSummary = getInterfaceSummary(interfaceSummary.getTransactionId());
            // The existence check reads through a separate connection; its result is used only to
            // refuse unknown transaction ids before any large objects are created.
            if (oldSummary == null) {
                TLogger.error("Summary does not exist for the given transactionID : " + interfaceSummary.getTransactionId());
                throw new IntegrationManagement.InterfaceServiceException("Summary does not exist for the given transactionID : "
                        + interfaceSummary.getTransactionId(), null);
            }

            // getting the current time from the system
            currentTime = Calendar.getInstance();
            currentTimestamp = new Timestamp(currentTime.getTimeInMillis());

            // Large-object access again requires a PostgreSQL connection, as in
            // createInterfaceSummary.
            lobj = ((PGConnection) con).getLargeObjectAPI();

            // SQL QUERY to get update TR_INTERFACE_SUMMARY
            ps = con.prepareStatement("update interface.tr_interface_summary set request_data_b = ?, ack_data_b = ?, "
                    + "ack_time_dt = ?, orgnl_response_data_b = ?, response_data_b = ?, response_time_dt = ?, status_n = ?, " 
                    + "retry_count_n = ?, ref_data1_v = ?, ref_data2_n = ?, ref_data3_n = ?, ref_data4_n = ?, ref_data5_v = ? "
                    + "where trans_id_n = ?");

            // binding the values
            if (interfaceSummary.getRequestData() != null 
                    && !new String(interfaceSummary.getRequestData(),IntegrationConstants.FILE_ENCODE_FORMAT).trim().isEmpty()) 
            {
                // The new request payload replaces the oid in request_data_b, but unlike the ack
                // and response columns no request time is written.
                int reqOid = getOidForData(lobj, interfaceSummary.getRequestData());
                ps.setInt(1, reqOid);
            }
            else
            {
                // A null or blank request payload clears the stored oid rather than leaving the
                // previous value in place.
                ps.setNull(1, Types.NULL);
            }
            if (interfaceSummary.getAckData() != null 
                    && !new String(interfaceSummary.getAckData(), IntegrationConstants.FILE_ENCODE_FORMAT).trim().isEmpty()) 
            {
                int ackOid = getOidForData(lobj, interfaceSummary.getAckData());
                ps.setInt(2, ackOid);
                ps.setTimestamp(3, currentTimestamp);
            } 
            else 
            {
                ps.setNull(2, Types.NULL);
                ps.setNull(3, Types.NULL);
            }
            if (interfaceSummary.getOriginalResponseData() != null 
                    && !new String(interfaceSummary.getOriginalResponseData(), IntegrationConstants.FILE_ENCODE_FORMAT).trim().isEmpty()) 
            {
                int oResOid = getOidForData(lobj, interfaceSummary.getOriginalResponseData());
                ps.setInt(4, oResOid);
            }
            else
            {
                ps.setNull(4, Types.NULL);
            }
            if (interfaceSummary.getResponseData() != null 
                    && !new String(interfaceSummary.getResponseData(),IntegrationConstants.FILE_ENCODE_FORMAT).trim().isEmpty()) 
            {
                int resOid = getOidForData(lobj, interfaceSummary.getResponseData());
                ps.setInt(5, resOid);
                ps.setTimestamp(6, currentTimestamp);
            }
            else
            {
                ps.setNull(5, Types.NULL);
                ps.setNull(6, Types.NULL);
            }
            // Status id is mandatory; a null value fails on unboxing and nothing is committed.
            ps.setLong(7, interfaceSummary.getStatus().getStatusId());
            // Unlike the insert, retry count has no null branch here, so a null retry count fails
            // on unboxing.
            ps.setLong(8, interfaceSummary.getRetryCount());
            // setString accepts null, so the first and fifth reference fields are written as NULL
            // when absent without an explicit branch.
            ps.setString(9, interfaceSummary.getReferenceData1());
            if (interfaceSummary.getReferenceData2() != null) {
                ps.setLong(10, interfaceSummary.getReferenceData2());
            } else {
                ps.setNull(10, Types.NULL);
            }
            if (interfaceSummary.getReferenceData3() != null) {
                ps.setLong(11, interfaceSummary.getReferenceData3());
            } else {
                ps.setNull(11, Types.NULL);
            }
            if (interfaceSummary.getReferenceData4() != null) {
                ps.setLong(12, interfaceSummary.getReferenceData4());
            } else {
                ps.setNull(12, Types.NULL);
            }
            ps.setString(13, interfaceSummary.getReferenceData5());
            // The transaction id in the argument selects the row to change; it must match the one
            // checked above.
            ps.setLong(14, interfaceSummary.getTransactionId());

            // executing the update query
            int rowsUpdated = ps.executeUpdate();
            TLogger.debug(rowsUpdated + " Rows Updated in Interface Summary..");

            // Commits the new large objects and the row update together.
            con.commit();

            // getting the interface summary object
            interfaceSummary = getInterfaceSummary(interfaceSummary.getTransactionId());
        } catch (Exception e) {
            TLogger.error("Unhandled Exception : " + e.getMessage(), e);
            throw new IntegrationManagement.InterfaceServiceException("Unhandled Exception : " + e.getMessage(), e);
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
                if (con != null) {
                    con.close();
                }
            } catch (Exception e) {
                TLogger.error(e.getMessage(), e);
            }
            currentTime = null;
            currentTimestamp = null;
            lobj = null;
            oldSummary = null;
            ps = null;
            con = null;
        }

        // Returns the freshly read row, not the argument, so callers see the values as stored,
        // including columns this update leaves untouched.
        return interfaceSummary;
    }

    /**
     * This method will insert a new interface failure record for the given transactionId
     * into the TR_INTERFACE_FAILURE
     *
     * @param responseBean
     * @throws ApplicationException
     */
    public void createInterfaceFailure(ResponseBean responseBean) throws ApplicationException {

        // Records one failure event for an existing transaction: it confirms the transaction
        // exists, takes a new failure id from a sequence, stores the ack and response text from
        // the ResponseBean as large objects, and inserts the failure row. The file id is taken
        // from the stored summary rather than from the bean.
        Connection          con     = null;
        PreparedStatement  ps      = null;
        InterfaceSummary interfaceSummary   = null;
        ResultSet          rs      = null;
        Calendar           currentTime = null;
        Timestamp          currentTimestamp = null;
        LargeObjectManager lobj = null;
        Long failureId = null;
        int rowsUpdated = 0;

        try {
            // getting the connection object
            con =  getConnection();

            // sanity check
            if (con == null) 
            {
                TLogger.error("Connection object should not be empty..");
                throw new IntegrationManagement.InterfaceServiceException("Connection object should not be empty..", null);
            }

            // Getting the interface summary object for the given transactionId
            interfaceSummary = getInterfaceSummary(responseBean.getTransactionId());
            // sanity check
            if (interfaceSummary == null) 
            {
                TLogger.error("Summary does not exist for the given transactionID : " + responseBean.getTransactionId());
                throw new IntegrationManagement.InterfaceServiceException("Summary does not exist for the given transactionID : "
                        + responseBean.getTransactionId(), null);
            } 
            // Auto-commit is turned off only after the existence check, which ran on its own
            // connection; from here the sequence value, large objects and insert form one
            // transaction.
            con.setAutoCommit(false);

            ps = con.prepareStatement("select nextval('interface.TR_INTERFACE_FAILURE_SEQ')");
            rs = ps.executeQuery();
            // The failure id comes from its own sequence, independent of the transaction id.
            if (rs.next()) {
                failureId = rs.getLong(1);
            }
            ps.close();
            ps = null;

            // getting the current time from the system
            currentTime = Calendar.getInstance();
            currentTimestamp = new Timestamp(currentTime.getTimeInMillis());

            lobj = ((PGConnection) con).getLargeObjectAPI();

            // SQL Query to insert the data into the TR_INTERFACE_FAILURE
            ps = con.prepareStatement("insert into interface.tr_interface_failure (trans_failure_id_n, trans_id_n, ack_data_b, "
                    + "ack_time_dt, response_data_b, response_time_dt, file_id_n, error_code_n, error_message_v) "
                    + "values(?,?,?,?,?,?,?,?,?)");

            // binding the values
            ps.setLong(1, failureId);
            // The transaction id is taken from the re-read summary, which equals the bean's id
            // since the row was found by it.
            ps.setLong(2, interfaceSummary.getTransactionId());
            // Unlike the summary methods, there is no blank check here: any non-null string, even
            // an empty one, becomes a large object. The text is encoded with the platform default
            // charset by String.getBytes().
            if (responseBean.getAckData() != null) 
            {
                int ackOid = getOidForData(lobj, responseBean.getAckData().getBytes());
                ps.setInt(3, ackOid);
                ps.setTimestamp(4, currentTimestamp);
            } 
            else 
            {
                ps.setNull(3, Types.NULL);
                ps.setNull(4, Types.NULL);
            }
            if (responseBean.getResponseData() != null) 
            {
                int resOid = getOidForData(lobj, responseBean.getResponseData().getBytes());
                ps.setInt(5, resOid);
                ps.setTimestamp(6, currentTimestamp);
            } 
            else 
            {
                ps.setNull(5, Types.NULL);
                ps.setNull(6, Types.NULL);
            }
            // file_id_n comes from the summary's third reference field; because
            // getInterfaceSummary maps a NULL there to 0, a transaction without a file reference
            // stores 0.
            ps.setLong(7, interfaceSummary.getReferenceData3());
            // The error code and message come straight from the bean.
            ps.setLong(8, responseBean.getErrorCode());
            ps.setString(9, responseBean.getErrorMessage());

            rowsUpdated = ps.executeUpdate();
            TLogger.debug(rowsUpdated + " Rows Updated in Interface Failure..");

            // Makes the failure row and its payload large objects visible together.
            con.commit();
        } catch (Exception e) {
            TLogger.error("Unhandled Exception : " + e.getMessage(), e);
            throw new IntegrationManagement.InterfaceServiceException("Unhandled Exception : " + e.getMessage(), e);
        } finally {
            try {
                // closing the Resource objects
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
                if (con != null) {
                    con.close();
                }
            } catch (Exception e) {
                TLogger.error(e.getMessage(), e);
            }
            interfaceSummary = null;
            ps = null;
            rs = null;
            currentTime = null;
            currentTimestamp = null;
            lobj = null;
            failureId = null;
            con = null;
        }
    }

    /**
     * This method will used to update the status id for the interface summary correspondingly create Interface failure
     *
     * @param responseBean
     * @throws ApplicationException
     */
    public void updateInterfaceFailureStatus(ResponseBean responseBean) throws ApplicationException {
        
        // Sets a new status and retry count on a transaction, then records a failure row for it
        // through createInterfaceFailure. The status update is committed on its own connection
        // before createInterfaceFailure starts, so if recording the failure fails, the status
        // change stays in place while the caller still receives an exception.
        Connection          con     = null;
        PreparedStatement  ps      = null;
        InterfaceSummary interfaceSummary   = null;
        ResultSet          rs      = null;
        int rowsUpdated = 0;
        
        try {
            // getting the connection object
            con =  getConnection();

            // sanity check
            if (con == null) 
            {
                TLogger.error("Connection object should not be empty..");
                throw new IntegrationManagement.InterfaceServiceException("Connection object should not be empty..", null);
            }

            // Getting the interface summary object for the given transaction id
            interfaceSummary = getInterfaceSummary(responseBean.getTransactionId());
            // sanity check
            if (interfaceSummary == null) 
            {
                TLogger.error("Summary does not exist for the given transactionID : " + responseBean.getTransactionId());
                throw new IntegrationManagement.InterfaceServiceException("Summary does not exist for the given transactionID : "
                        + responseBean.getTransactionId(), null);
            }
            // The lookup above only confirms the row exists and supplies a fallback retry count.
            con.setAutoCommit(false);
            
            // Only status and retry count change; payloads and timestamps are left as they are.
            ps = con.prepareStatement("update interface.tr_interface_summary set status_n = ?, retry_count_n = ? where trans_id_n = ?");
            // binding the values
            ps.setLong(1, responseBean.getStatusId());
            // The retry count comes from the bean when it has one, else from the stored summary,
            // else 0. For example, a bean without a retry count for a transaction stored with 3
            // keeps 3; a bean carrying 4 writes 4.
            ps.setLong(2, responseBean.getRetryCount() != null ? 
                    responseBean.getRetryCount() : interfaceSummary.getRetryCount() != null ? 
                            interfaceSummary.getRetryCount() : 0);
            // The row is addressed by the bean's transaction id, the same one used for the lookup.
            ps.setLong(3, responseBean.getTransactionId());
            
            rowsUpdated = ps.executeUpdate(); // executing the update query
            ps.close();
            // This commit finishes the status update before the failure insert, which opens its
            // own connection and transaction.
            con.commit();
            
            TLogger.debug(rowsUpdated + " Rows Updated in Interface Summary..");
            
            // Re-reads the summary and inserts the failure row using the same bean, so the bean's
            // ack data, response data, error code and message must already be set.
            this.createInterfaceFailure(responseBean);
        }  
        catch (Exception e) 
        {
            TLogger.error("Unhandled Exception : " + e.getMessage(), e);
            throw new IntegrationManagement.InterfaceServiceException("Unhandled Exception : " + e.getMessage(), e);
        } 
        finally 
        {
            try 
            {
                // closing the Resource objects
                if (rs != null) rs.close();
                if (ps != null) ps.close();
                if (con != null) con.close();
            } 
            catch (Exception e) 
            {
                TLogger.error(e.getMessage(), e);
            }
            interfaceSummary = null;
            ps = null;
            rs = null;
            con = null;
        }
    }

    /**
     * This method will store the input as blob data in the db
     *
     * @param lobj
     * @param message
     * @return the oid of the created large object
     * @throws ApplicationException
     */
    private int getOidForData(LargeObjectManager lobj, byte[] message) throws ApplicationException {
        // Creates a new PostgreSQL large object through the caller's LargeObjectManager, writes
        // the whole byte array into it in 2048-byte chunks, and returns its oid for storing in an
        // oid column. The object belongs to the caller's open transaction, so it only becomes
        // visible when the caller commits. For 5000 bytes the loop writes 2048, 2048 and then 904
        // bytes; an empty array creates an empty object.
        LargeObject obj        = null;
        int         oid        = 0;
        InputStream stream     = null;
        int         s   = 0;
        byte[]      buf        = null;
        try 
        {
            // creating a new large object
            oid = lobj.create(LargeObjectManager.READ | LargeObjectManager.WRITE);

            // opening the large object for writing
            obj = lobj.open(oid, LargeObjectManager.WRITE);

            // size of the byte array
            buf = new byte[2048];

            // creating the input stream
            stream     = new ByteArrayInputStream(message);
            
            // copying the data into the large object
            while ((s = stream.read(buf, 0, 2048)) > 0) {obj.write(buf, 0, s);}
            
            // closing the input stream
            stream.close();
            
            // The large object is closed here once writing ends; the finally block closes the
            // stream and object again on every path, including after a failure.
            if (obj != null) 
            {
                // closing the opened LargeObject obj
                obj.close();
            }
        } 
        catch (Exception e) 
        {
            TLogger.error(e.getMessage(), e);
            throw new IntegrationManagement.InterfaceServiceException(e.getMessage(), e);
        } 
        finally 
        {
            try 
            {
                if (stream != null) {stream.close();}
                if (obj != null) {obj.close();}
            } 
            catch (Exception e) 
            {
                TLogger.error(e.getMessage(), e);
            }
            obj          = null;
            s   = 0;
            buf          = null;
            stream       = null;
        }

        // The oid is an int because the PostgreSQL large-object API used here returns and accepts
        // int oids.
        return oid;
    }
    
    
    /**
     * This method will retrieve the record from the TR_INTERFACE_FILE_SUMMARY
     *
     * @param fileId
     * @return InterfaceFileSummary
     * @throws ApplicationException
     */
    public InterfaceFileSummary getInterfaceFileSummary(Long fileId) throws ApplicationException {
        // Reads one file-level summary row by file id and returns it, or null when none matches.
        // The nested Interfaces and Status carry only their ids. No transaction is opened because
        // this table has no large-object columns.
        InterfaceFileSummary interfaceFileSummary = null;
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        Interfaces interfaces = null;
        Status status = null;
        
        try 
        {
            // getting the connection object
            con =  getConnection();
            // sanity check
            if (con == null)
            {
                TLogger.error("Connection object should not be empty..");
                throw new IntegrationManagement.InterfaceServiceException("Connection object should not be empty..", null);
            }

            // SQL Query to get interface file summary by file id 
            ps = con.prepareStatement("select file_id_n, file_name_v, interface_id_n, received_server_v, "
                    + "send_server_v, local_server_v, total_count_n, success_count_n, error_count_n, "
                    + "uploaded_by_n, status_n, message_v, validated_on_dt, processed_on_dt, uploaded_on_dt, retry_count_n from "
                    + "interface.tr_interface_file_summary where file_id_n = ?");

            // binding the values
            ps.setLong(1, fileId);
            // executing the query and getting the result set
            rs = ps.executeQuery();
            // file_id_n is the table's lookup column, and only the first matching row is mapped.
            if (rs.next())
            {
                interfaceFileSummary = new InterfaceFileSummary();
                interfaces = new Interfaces();
                status     = new Status();

                interfaceFileSummary.setFileId(rs.getLong("file_id_n"));
                interfaceFileSummary.setFileName(rs.getString("file_name_v"));
                // Only the interface id is loaded; the file summary's Interfaces object has no
                // name or other settings.
                interfaces.setInterfaceId(rs.getLong("interface_id_n"));
                interfaceFileSummary.setInterfaces(interfaces);
                interfaceFileSummary.setReceivedServerDetails(rs.getString("received_server_v"));
                interfaceFileSummary.setSendServerDetails(rs.getString("send_server_v"));
                interfaceFileSummary.setLocalServerDetails(rs.getString("local_server_v"));
                // getLong turns NULL counts, uploader, status and retry count into 0, so a row
                // inserted with NULL counts comes back with zeros.
                interfaceFileSummary.setTotalCount(rs.getLong("total_count_n"));
                interfaceFileSummary.setSuccessCount(rs.getLong("success_count_n"));
                interfaceFileSummary.setErrorCount(rs.getLong("error_count_n"));
                interfaceFileSummary.setUploadedBy(rs.getLong("uploaded_by_n"));
                status.setStatusId(rs.getLong("status_n"));
                interfaceFileSummary.setStatus(status);
                interfaceFileSummary.setMessage(rs.getString("message_v"));
                interfaceFileSummary.setRetryCount(rs.getLong("retry_count_n"));
                interfaceFileSummary.setValidatedOn(rs.getTimestamp("validated_on_dt"));
                interfaceFileSummary.setProcessedOn(rs.getTimestamp("processed_on_dt"));
                interfaceFileSummary.setUploadedOn(rs.getTimestamp("uploaded_on_dt"));
            }
            // A null fileId makes setLong fail on unboxing, which surfaces as
            // InterfaceServiceException rather than a null result.
            return interfaceFileSummary;
        } 
        catch (Exception e) 
        {
            TLogger.error(e.getMessage(), e);
            throw new IntegrationManagement.InterfaceServiceException(e.getMessage(), e);
        } 
        finally 
        {
            try 
            {
                // closing the Resources
                if (rs != null) rs.close();
                if (ps != null) ps.close();
                if (con != null) con.close();
            } 
            catch (Exception e) {TLogger.error(e.getMessage(), e);}
            // These assignments run after the return value is taken and do not change it.
            interfaceFileSummary = null;
            con  = null;
            ps   = null;
            rs   = null;
            interfaces = null;
            status     = null;
        }
    }

    /**
     * This method will update the record to the TR_INTERFACE_FILE_SUMMARY
     *
     * @param interfaceFileSummary
     * @return InterfaceFileSummary
     * @throws ApplicationException
     */
    public InterfaceFileSummary updateInterfaceFileSummary(InterfaceFileSummary interfaceFileSummary) throws ApplicationException
    {

        // Overwrites the counters, status, message, error message and retry count of an existing
        // file summary, stamps processing and update times, and returns the re-read row. The
        // connection stays in auto-commit mode, so the update is durable as soon as executeUpdate
        // returns, with no explicit commit.
        InterfaceFileSummary oldFileSummary = null;

        Connection con = null;
        PreparedStatement ps = null;
        Calendar currentTime = null;
        Timestamp currentTimestamp = null;

        try 
        {
            // getting the connection object
            con = getConnection();

            // sanity check
            if (con == null) 
            {
                TLogger.error("Connection object should not be empty..");
                throw new IntegrationManagement.InterfaceServiceException("Connection object should not be empty..", null);
            }

            // getting the old data by file id
            oldFileSummary = this.getInterfaceFileSummary(interfaceFileSummary.getFileId());
            // Rejects unknown file ids before any update is attempted; the lookup runs on its own
            // connection.
            if (oldFileSummary == null) 
            {
                TLogger.error("File Summary does not exist for the given fileID : " + interfaceFileSummary.getFileId());
                throw new IntegrationManagement.InterfaceServiceException("File Summary does not exist for the given fileID : " + interfaceFileSummary.getFileId(), null);
            }

            // getting the current time from the system
            currentTime = Calendar.getInstance();
            // One timestamp serves as both processed_on_dt and last_updated_time_dt.
            currentTimestamp = new Timestamp(currentTime.getTimeInMillis());

            // SQL QUERY to get update data in TR_INTERFACE_FILE_SUMMARY
            ps = con.prepareStatement("update interface.tr_interface_file_summary set total_count_n = ?, "
                    + "success_count_n = ?, error_count_n = ?, filter_count_n = ?, status_n = ?, "
                    + "message_v = ?, processed_on_dt = ?, last_updated_time_dt = ?, error_message_v = ?, retry_count_n = ? "
                    + "where file_id_n = ?");

            // binding the values
            ps.setLong(1, interfaceFileSummary.getTotalCount());
            // Total, success and error counts are required; any of them being null fails on
            // unboxing before the update runs.
            ps.setLong(2, interfaceFileSummary.getSuccessCount());
            ps.setLong(3, interfaceFileSummary.getErrorCount());
            // A missing filter count is written as 0 rather than NULL.
            if (interfaceFileSummary.getFilterCount() != null)
                ps.setLong(4, interfaceFileSummary.getFilterCount());
            else
                ps.setLong(4, 0);
            ps.setLong(5, interfaceFileSummary.getStatus().getStatusId());
            ps.setString(6, interfaceFileSummary.getMessage());
            // Each call resets processed_on_dt to now, so it records the latest update rather than
            // the first processing time.
            ps.setTimestamp(7, currentTimestamp);
            ps.setTimestamp(8, currentTimestamp);
            // A null or whitespace-only error message is stored as an empty string, not NULL; for
            // example "   " becomes "", while "timeout" is stored as given.
            ps.setString(9, interfaceFileSummary.getErrorMessage() != null 
                    && !interfaceFileSummary.getErrorMessage().trim().isEmpty() 
                    ? interfaceFileSummary.getErrorMessage() : "");
            // A missing retry count is written as 0, matching the fallback used for transactions.
            ps.setLong(10, interfaceFileSummary.getRetryCount() != null ? interfaceFileSummary.getRetryCount() : 0);
            ps.setLong(11, interfaceFileSummary.getFileId());

            // executing the update query
            int rowsUpdated = ps.executeUpdate();
            TLogger.debug(rowsUpdated + " Rows Updated in Interface File Summary..");

            // Closing before the re-read is possible because auto-commit has already made the
            // update durable; the finally block closes them again, which JDBC allows.
            ps.close();
            con.close();

            // getting the interface file summary object
            interfaceFileSummary = getInterfaceFileSummary(interfaceFileSummary.getFileId());
        } 
        catch (Exception e) 
        {
            TLogger.error(e.getMessage(), e);
            throw new IntegrationManagement.InterfaceServiceException(e.getMessage(), e);
        } 
        finally 
        {
            try 
            {
                if (ps != null) 
                    ps.close();
                if (con != null) 
                    con.close();
            } 
            catch (Exception e) {TLogger.error(e.getMessage(), e);}
            oldFileSummary = null;
            con = null;
            ps = null;
            currentTime = null;
            currentTimestamp = null;
        }

        // The caller gets the row as stored, including columns this update does not touch, such as
        // file name and upload details.
        return interfaceFileSummary;
    }
    
    
    /**
     * This method will retrieve the interface file summary details based on the given FileId
     *
     * @param fileId
     * @return List<InterfaceFileSummaryDetails>
     * @throws ApplicationException
     */
    public List<InterfaceFileSummaryDetails> getInterfaceFileSummaryDetails(Long fileId) throws ApplicationException {
        // Lists every details row for a file id, in the order the database returns them; the
        // result is empty, never null, when nothing matches. Each details object points to a stub
        // InterfaceFileSummary holding only the file id.
        List<InterfaceFileSummaryDetails> interfaceFileSummaryDtlList = null;
        InterfaceFileSummaryDetails interfaceFileSummaryDtls = null;
        InterfaceFileSummary interfaceFileSummary = null;
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        try 
        {
            // getting the connection object
            con =  getConnection();
            // sanity check
            if (con == null)
            {
                TLogger.error("Connection object should not be empty..");
                throw new IntegrationManagement.InterfaceServiceException("Connection object should not be empty..", null);
            }

            // The list is created before the query so that a file with no detail rows yields an
            // empty list.
            interfaceFileSummaryDtlList = new ArrayList<InterfaceFileSummaryDetails>(); 
            
            // SQL Query to get interface file summary details
            ps = con.prepareStatement("SELECT file_details_id_n, file_id_n, file_name_v, "
                    + "ctrl_file_name_v, file_type_v, total_count_n, success_count_n, error_count_n, "
                    + "last_updated_time_dt FROM interface.tr_interface_file_summary_details where file_id_n = ?");

            // binding the values
            ps.setLong(1, fileId);
            // executing the query and getting the result set
            rs = ps.executeQuery();
            // Each row gets a fresh details object and a fresh stub summary, so no two entries
            // share objects.
            while (rs.next())
            {
                interfaceFileSummaryDtls = new InterfaceFileSummaryDetails();
                // The stub holds only the file id; callers needing the full file summary must load
                // it with getInterfaceFileSummary.
                interfaceFileSummary = new InterfaceFileSummary();
                
                interfaceFileSummaryDtls.setFileDetailsId(rs.getLong("file_details_id_n"));
                interfaceFileSummary.setFileId(rs.getLong("file_id_n"));
                interfaceFileSummaryDtls.setInterfaceFileSummary(interfaceFileSummary);
                interfaceFileSummaryDtls.setFileName(rs.getString("file_name_v"));
                interfaceFileSummaryDtls.setControlFileName(rs.getString("ctrl_file_name_v"));
                interfaceFileSummaryDtls.setFileType(rs.getString("file_type_v"));
                interfaceFileSummaryDtls.setTotalCount(rs.getLong("total_count_n"));
                interfaceFileSummaryDtls.setSuccessCount(rs.getLong("success_count_n"));
                interfaceFileSummaryDtls.setErrorCount(rs.getLong("error_count_n"));
                interfaceFileSummaryDtlList.add(interfaceFileSummaryDtls);
            }
            // Nulling the local list in the finally block does not affect the list already
            // returned.
            return interfaceFileSummaryDtlList;
        } 
        catch (Exception e) 
        {
            TLogger.error(e.getMessage(), e);
            throw new IntegrationManagement.InterfaceServiceException(e.getMessage(), e);
        } 
        finally 
        {
            try 
            {
                // closing the Resources
                if (rs != null) 
                    rs.close();
                if (ps != null) 
                    ps.close();
                if (con != null) 
                    con.close();
            } 
            catch (Exception e) 
            {
                TLogger.error(e.getMessage(), e);
            }
            interfaceFileSummaryDtlList = null;
            interfaceFileSummaryDtls = null;
            interfaceFileSummary = null;
            con  = null;
            ps   = null;
            rs   = null;

        }
    }
    
    /**
     * This method will retrieve the Interface File Summary Details record from the 
     * TR_INTERFACE_FILE_SUMMARY_DETAILS based on FileDetailsId
     *
     * @param fileDetailsId
     * @return InterfaceFileSummaryDetails
     * @throws ApplicationException
     */
    public InterfaceFileSummaryDetails getInterfaceFileSummaryDetailsById(Long fileDetailsId) throws ApplicationException {
        // Reads one details row by its own id; returns null when absent. createFileSummaryDetails,
        // updateFileSummaryDetails and createControlFile all rely on it to get the stored state.
        InterfaceFileSummaryDetails interfaceFileSummaryDtls = null;
        InterfaceFileSummary interfaceFileSummary = null;
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        try 
        {
            // getting the connection object
            con =  getConnection();
            // sanity check
            if (con == null)
            {
                TLogger.error("Connection object should not be empty..");
                throw new IntegrationManagement.InterfaceServiceException("Connection object should not be empty..", null);
            }
            
            // SQL Query to get Interface File Summary Details by fileDetailsId
            ps = con.prepareStatement("SELECT file_details_id_n, file_id_n, file_name_v, "
                    + "ctrl_file_name_v, file_type_v, total_count_n, success_count_n, error_count_n, "
                    + "last_updated_time_dt FROM interface.tr_interface_file_summary_details where file_details_id_n = ?");

            // binding the values
            ps.setLong(1, fileDetailsId);
            // executing the query and getting the result set
            rs = ps.executeQuery();
            // The details id is the lookup key, so at most the first row is mapped.
            if (rs.next())
            {
                interfaceFileSummaryDtls = new InterfaceFileSummaryDetails();
                interfaceFileSummary = new InterfaceFileSummary();
                interfaceFileSummaryDtls.setFileDetailsId(rs.getLong("file_details_id_n"));
                interfaceFileSummary.setFileId(rs.getLong("file_id_n"));
                interfaceFileSummaryDtls.setInterfaceFileSummary(interfaceFileSummary);
                interfaceFileSummaryDtls.setFileName(rs.getString("file_name_v"));
                interfaceFileSummaryDtls.setControlFileName(rs.getString("ctrl_file_name_v"));
                interfaceFileSummaryDtls.setFileType(rs.getString("file_type_v"));
                interfaceFileSummaryDtls.setTotalCount(rs.getLong("total_count_n"));
                interfaceFileSummaryDtls.setSuccessCount(rs.getLong("success_count_n"));
                interfaceFileSummaryDtls.setErrorCount(rs.getLong("error_count_n"));
            }
            // Null count columns come back as 0 through getLong.
            return interfaceFileSummaryDtls;
        } 
        catch (Exception e) 
        {
            TLogger.error(e.getMessage(), e);
            throw new IntegrationManagement.InterfaceServiceException(e.getMessage(), e);
        } 
        finally 
        {
            try 
            {
                // closing the Resources
                if (rs != null) 
                    rs.close();
                if (ps != null) 
                    ps.close();
                if (con != null) 
                    con.close();
            }
            catch (Exception e) 
            {
                TLogger.error(e.getMessage(), e);
            }
            interfaceFileSummaryDtls = null;
            interfaceFileSummary = null;
            con  = null;
            ps   = null;
            rs   = null;

        }
    }
    
    /**
     * This method will retrieve the interface attributes based on the given InterfaceId
     *
     * @param interfaceId
     * @return Map<String, String>
     * @throws ApplicationException
     */
    public Map<String, String> getInterfaceAttributes(Long interfaceId) throws ApplicationException {
        // Loads the name/value settings configured for one interface into a map. The map is empty,
        // never null, when the interface has no attributes.
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        Map<String, String> attributeMap = null;
        try 
        {
            // getting the connection object
            con =  getConnection();
            // sanity check
            if (con == null)
            {
                TLogger.error("Connection object should not be empty..");
                throw new IntegrationManagement.InterfaceServiceException("Connection object should not be empty..", null);
            }
            
            // A HashMap keeps no order, so callers must look values up by name rather than iterate
            // in a fixed order.
            attributeMap = new HashMap<String, String>();
            // SQL Query to get the interface attributes
            ps = con.prepareStatement("select name_v, value_v from interface.ms_interface_attr where interface_id_n = ?");

            // binding the values
            ps.setLong(1, interfaceId);
            // executing the query and getting the result set
            rs = ps.executeQuery();
            while (rs.next())
            {
                // If two rows share a name, the one read later replaces the earlier value; the map
                // never holds duplicates.
                attributeMap.put(rs.getString("name_v"), rs.getString("value_v"));
            }
            // The caller owns the returned map; this method keeps no reference to it.
            return attributeMap;
        } 
        catch (Exception e) 
        {
            TLogger.error(e.getMessage(), e);
            throw new IntegrationManagement.InterfaceServiceException(e.getMessage(), e);
        } 
        finally 
        {
            try 
            {
                // closing the Resources
                if (rs != null) 
                    rs.close();
                if (ps != null) 
                    ps.close();
                if (con != null) 
                    con.close();
            } 
            catch (Exception e) {TLogger.error(e.getMessage(), e);}
            attributeMap = null;
            con  = null;
            ps   = null;
            rs   = null;

        }
    }
    
    /**
     * This method will create a new record in the TR_INTERFACE_FILE_SUMMARY
     *
     * @param interfaceFileSummary
     * @return InterfaceFileSummary
     * @throws ApplicationException
     */
    public InterfaceFileSummary createInterfaceFileSummary(InterfaceFileSummary interfaceFileSummary) throws ApplicationException {

        // Inserts one file-level summary with a sequence-generated file id and returns it re-read.
        // File name, interface id, total count and status id are required; the remaining fields
        // are written as NULL when absent. retry_count_n is not part of the insert.
        Connection con     = null;
        InterfaceFileSummary fileSummary = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        Calendar currentTime = null;
        Timestamp currentTimestamp = null;
        Long fileId = null;
        
        try {
            // getting the connection object
            con =  getConnection();

            // sanity check
            if (con == null) {
                TLogger.error("Connection object should not be empty..");
                throw new IntegrationManagement.InterfaceServiceException("Connection object should not be empty..", null);
            }
            // Auto-commit is off so the sequence value and insert commit together at the end.
            con.setAutoCommit(false);

            // SQL Query to get sequence value
            ps = con.prepareStatement("select nextval('interface.TR_INTERFACE_FILE_SUM_SEQ')");
            rs = ps.executeQuery();
            // If the sequence query returned no row, fileId would stay null and the binding below
            // would fail on unboxing, leaving nothing committed.
            if (rs.next()) {
                fileId = rs.getLong(1);
            }
            ps.close();
            ps = null;

            // getting the current time from the system
            currentTime = Calendar.getInstance();
            currentTimestamp = new Timestamp(currentTime.getTimeInMillis());

            // SQL Query to insert the data into the TR_INTERFACE_FILE_SUMMARY
            ps = con.prepareStatement("INSERT INTO interface.tr_interface_file_summary(file_id_n, "
            + "file_name_v, interface_id_n, received_server_v, send_server_v, "
            +"local_server_v, total_count_n, success_count_n, error_count_n, uploaded_by_n, "
            +"status_n, message_v, validated_on_dt, processed_on_dt, uploaded_on_dt) "
            +"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

            // binding the values
            ps.setLong(1, fileId); 
            // setString takes null, so a missing file name is bound as NULL without an explicit
            // branch.
            ps.setString(2, interfaceFileSummary.getFileName());
            // The interface id comes from the nested Interfaces object, which must be present.
            ps.setLong(3, interfaceFileSummary.getInterfaces().getInterfaceId());
            if (interfaceFileSummary.getReceivedServerDetails() != null) 
            {
                ps.setString(4, interfaceFileSummary.getReceivedServerDetails());
            } 
            else 
            {
                ps.setNull(4, Types.NULL);
            }

            if (interfaceFileSummary.getSendServerDetails() != null) 
            {
                ps.setString(5, interfaceFileSummary.getSendServerDetails());
            } 
            else 
            {
                ps.setNull(5, Types.NULL);
            }
            
            if(interfaceFileSummary.getLocalServerDetails() != null)
            {
                ps.setString(6, interfaceFileSummary.getLocalServerDetails());
            }
            else
            {
                ps.setNull(6, Types.NULL);
            }
            
            // Total count has no null branch, unlike the success and error counts, so it must be
            // set.
            ps.setLong(7, interfaceFileSummary.getTotalCount());
            if(interfaceFileSummary.getSuccessCount() != null)
            {
                ps.setLong(8, interfaceFileSummary.getSuccessCount());
            }
            else
            {
                ps.setNull(8, Types.NULL);
            }
            if(interfaceFileSummary.getErrorCount() != null)
            {
                ps.setLong(9, interfaceFileSummary.getErrorCount());
            }
            else
            {
                ps.setNull(9, Types.NULL);
            }
            if(interfaceFileSummary.getUploadedBy() != null)
            {
                ps.setLong(10, interfaceFileSummary.getUploadedBy());
            }
            else
            {
                ps.setNull(10, Types.NULL);
            }
            // Status id is required; a null Status fails before the insert.
            ps.setLong(11, interfaceFileSummary.getStatus().getStatusId());
            if(interfaceFileSummary.getMessage() != null)
            {
                ps.setString(12, interfaceFileSummary.getMessage());
            }
            else
            {
                ps.setNull(12, Types.NULL);
            }
            // Each supplied date is copied through a Calendar into a Timestamp with the same
            // milliseconds; missing dates are stored as NULL.
            if (interfaceFileSummary.getValidatedOn() != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(interfaceFileSummary.getValidatedOn());
                Timestamp currentTimeStamp = new Timestamp(cal.getTimeInMillis());
                ps.setTimestamp(13, currentTimeStamp);
            } else {
                ps.setNull(13, Types.NULL);
            }
            if (interfaceFileSummary.getProcessedOn()!= null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(interfaceFileSummary.getProcessedOn());
                Timestamp currentTimeStamp = new Timestamp(cal.getTimeInMillis());
                ps.setTimestamp(14, currentTimeStamp);
            } else {
                ps.setNull(14, Types.NULL);
            }
            if (interfaceFileSummary.getUploadedOn()!= null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(interfaceFileSummary.getUploadedOn());
                Timestamp currentTimeStamp = new Timestamp(cal.getTimeInMillis());
                ps.setTimestamp(15, currentTimeStamp);
            } else {
                ps.setNull(15, Types.NULL);
            }
            
            // executing the update query
            int rowsUpdated = ps.executeUpdate();
            TLogger.debug(rowsUpdated + " Rows Updated in Interface File Summary..");

            // Commits the insert so the re-read on a separate connection can see it.
            con.commit();

            // getting the interface file summary object
            fileSummary = this.getInterfaceFileSummary(fileId);
            // The re-read gives back the stored row; getLong turns NULL counts into 0 there.
            return fileSummary;
        } catch (Exception e) {
            TLogger.error("Unhandled Exception : " + e.getMessage(), e);
            throw new IntegrationManagement.InterfaceServiceException("Unhandled Exception : " + e.getMessage(), e);
        } finally {
            try {
                // closing the Resources
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
                if (con != null) {
                    con.close();
                }
            } catch (Exception e) {
                TLogger.error(e.getMessage(), e);
            }
            fileSummary = null;
            ps = null;
            rs = null;
            currentTime = null;
            currentTimestamp = null;
            fileId = null;
            con  = null;
        }
    }

    /**
     * This method will create a new
     *  record in the TR_INTERFACE_FILE_SUMMARY_DETAILS
     *
     * @param fileSummaryDetails
     * @return InterfaceFileSummaryDetails
     * @throws ApplicationException
     */
    public InterfaceFileSummaryDetails createFileSummaryDetails(InterfaceFileSummaryDetails fileSummaryDetails) throws ApplicationException {

        // Inserts one details row under an existing file summary, with an id from its own
        // sequence, and returns it re-read by that id. The nested InterfaceFileSummary must carry
        // a file id; the counts are optional and stored as NULL when absent.
        Connection con     = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        Long fileDetailsId = null;
        
        try {
            // getting the connection object
            con =  getConnection();

            // sanity check
            if (con == null) {
                TLogger.error("Connection object should not be empty..");
                throw new IntegrationManagement.InterfaceServiceException("Connection object should not be empty..", null);
            }
            // Auto-commit is off so the sequence value and the insert commit as one unit.
            con.setAutoCommit(false);

            // SQL Query to get sequence value
            ps = con.prepareStatement("select nextval('interface.TR_INTERFACE_FILE_SUM_DET_SEQ')");
            rs = ps.executeQuery();
            if (rs.next()) {
                fileDetailsId = rs.getLong(1);
            }
            ps.close();
            ps = null;

            // SQL Query to insert the data into the TR_INTERFACE_FILE_SUMMARY_DETAILS
            ps = con.prepareStatement("insert into INTERFACE.TR_INTERFACE_FILE_SUMMARY_DETAILS "
            + "(FILE_DETAILS_ID_N, FILE_ID_N, FILE_NAME_V, CTRL_FILE_NAME_V, FILE_TYPE_V, "
            + "TOTAL_COUNT_N, SUCCESS_COUNT_N, ERROR_COUNT_N) values(?, ?, ?, ?, ?, ?, ?, ?)");

            // binding the values
            ps.setLong(1, fileDetailsId); 
            // The parent file id comes from the nested summary object; a missing summary or id
            // fails before the insert.
            ps.setLong(2, fileSummaryDetails.getInterfaceFileSummary().getFileId());
            // The three name and type fields go through setString, which writes NULL for a null
            // value.
            ps.setString(3, fileSummaryDetails.getFileName());
            ps.setString(4, fileSummaryDetails.getControlFileName());
            ps.setString(5, fileSummaryDetails.getFileType());
            // Null counts are stored as NULL here, though they read back as 0 through getLong.
            if(fileSummaryDetails.getTotalCount() != null)
            {
                ps.setLong(6,  fileSummaryDetails.getTotalCount());
            }
            else
            {
                ps.setNull(6, Types.NULL);
            }
            
            if(fileSummaryDetails.getSuccessCount() != null)
            {
                ps.setLong(7, fileSummaryDetails.getSuccessCount());
            }
            else
            {
                ps.setNull(7, Types.NULL);
            }
            
            if(fileSummaryDetails.getErrorCount() != null)
            {
                ps.setLong(8, fileSummaryDetails.getErrorCount());
            }
            else
            {
                ps.setNull(8, Types.NULL);
            }
            
            // executing the update query
            int rowsUpdated = ps.executeUpdate();
            TLogger.debug(rowsUpdated + " Rows Updated in Interface File Summary Details..");

            // Commits before the re-read, which uses its own connection.
            con.commit();
            
            // getting the interface file summary details object
            fileSummaryDetails = this.getInterfaceFileSummaryDetailsById(fileDetailsId);
        } catch (Exception e) {
            TLogger.error("Unhandled Exception : " + e.getMessage(), e);
            throw new IntegrationManagement.InterfaceServiceException("Unhandled Exception : " + e.getMessage(), e);
        } finally {
            try {
                // closing the Resources
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
                if (con != null) {
                    con.close();
                }
            } catch (Exception e) {
                TLogger.error(e.getMessage(), e);
            }
            ps = null;
            rs = null;
            fileDetailsId = null;
            con  = null;
        }

        // Returns the re-read row in place of the argument; the argument is returned only if an
        // exception is thrown, and then the exception propagates instead.
        return fileSummaryDetails;
    }

    /**
     * This method will update the 
     * record in the TR_INTERFACE_FILE_SUMMARY_DETAILS
     *
     * @param fileSummaryDetails
     * @return InterfaceFileSummaryDetails
     * @throws ApplicationException
     */
    public InterfaceFileSummaryDetails updateFileSummaryDetails(InterfaceFileSummaryDetails fileSummaryDetails) throws ApplicationException {

        // Overwrites file name, control file name, type and counts of one details row by its id,
        // then returns it re-read. Every column is replaced, so a null field clears the stored
        // value; callers should start from a loaded row, as createControlFile does.
        Connection con     = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        try {
            // getting the connection object
            con =  getConnection();

            // sanity check
            if (con == null) {
                TLogger.error("Connection object should not be empty..");
                throw new IntegrationManagement.InterfaceServiceException("Connection object should not be empty..", null);
            }
            con.setAutoCommit(false);

            ps = con.prepareStatement("update INTERFACE.TR_INTERFACE_FILE_SUMMARY_DETAILS "
            + "set FILE_NAME_V = ?, CTRL_FILE_NAME_V = ?, FILE_TYPE_V = ?, "
            + "TOTAL_COUNT_N = ? , SUCCESS_COUNT_N = ?, ERROR_COUNT_N = ? where FILE_DETAILS_ID_N = ?");

            // binding the values
            ps.setString(1, fileSummaryDetails.getFileName());
            ps.setString(2, fileSummaryDetails.getControlFileName());
            ps.setString(3, fileSummaryDetails.getFileType());
            // A null count sets the column to NULL rather than keeping the old value.
            if(fileSummaryDetails.getTotalCount() != null)
            {
                ps.setLong(4,  fileSummaryDetails.getTotalCount());
            }
            else
            {
                ps.setNull(4, Types.NULL);
            }
            
            if(fileSummaryDetails.getSuccessCount() != null)
            {
                ps.setLong(5, fileSummaryDetails.getSuccessCount());
            }
            else
            {
                ps.setNull(5, Types.NULL);
            }
            
            if(fileSummaryDetails.getErrorCount() != null)
            {
                ps.setLong(6, fileSummaryDetails.getErrorCount());
            }
            else
            {
                ps.setNull(6, Types.NULL);
            }
            // The details id selects the row and must be set; a null id fails on unboxing.
            ps.setLong(7, fileSummaryDetails.getFileDetailsId());
            
            // executing the update query
            int rowsUpdated = ps.executeUpdate();
            TLogger.debug(rowsUpdated + " Rows Updated in Interface File Summary Details..");

            // Commits before the re-read on a separate connection.
            con.commit();
            
            // getting the interface file summary details object
            fileSummaryDetails = this.getInterfaceFileSummaryDetailsById(fileSummaryDetails.getFileDetailsId());
        } catch (Exception e) {
            TLogger.error("Unhandled Exception : " + e.getMessage(), e);
            throw new IntegrationManagement.InterfaceServiceException("Unhandled Exception : " + e.getMessage(), e);
        } finally {
            try {
                // closing the Resources
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
                if (con != null) {
                    con.close();
                }
            } catch (Exception e) {
                TLogger.error(e.getMessage(), e);
            }
            ps = null;
            rs = null;
            con  = null;
        }

        // Returns the stored row as re-read after the commit.
        return fileSummaryDetails;
    }
    
    /**
     * This method will prepare the control file for the corresponding
     *  file for which the details were uploaded
     *
     * @param filePath
     * @throws ApplicationException
     */
    public void createControlFile(String filePath, Long totalCount, String fileName,
            String fileFormat, Long fileDetailsId, String contolFileFormat, String contolFilePath)
            throws ApplicationException {
        // Writes a one-line control file describing a data file, namely the current time, line
        // count, byte size, MD5 hex digest and file name joined by CONTROL_FILE_DELIMETER, then
        // records the control file name, data file name and total count on the details row.
        // Failures are rethrown as PrepareFileException. The control file is created before the
        // database update and is kept even when that update fails.
        Long startTime = System.currentTimeMillis();
        
        if(TLogger.debugIsEnabled()) {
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
        SimpleDateFormat simpleDateFormat = null;
        StringBuffer sb = null;
        byte[] dataBytes = null;
        byte[] mdbytes = null;
        
        try {
            
            // Logs every argument so a control file can be matched to the call that produced it.
            TLogger.debug("createControlFile service received" + " filePath\t-->" + filePath + "totalCount-->" + totalCount + "fileName-->" + fileName + "fileFormat-->" + fileFormat + "currentFileId-->" + fileDetailsId
                    + "contolFileFormat-->" + contolFileFormat + "contolFilePath-->" + contolFilePath);

            // The first field of the control line is the creation time in this pattern, taken from
            // the local clock.
            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            
            // get the md5
            file = new File(filePath);
            // The digest covers every byte of the data file, read in 1024-byte chunks until read
            // returns -1.
            md = MessageDigest.getInstance("MD5");
            fis = new FileInputStream(file);
            dataBytes = new byte[1024];
            int nread = 0;
            
            // Feeds only the bytes actually read, so a short final read of, say, 300 bytes adds
            // 300 bytes, not the whole buffer.
            while ((nread = fis.read(dataBytes)) != -1) {
                md.update(dataBytes, 0, nread);
            }
            
            mdbytes = md.digest();

            //convert md5 byte array to String
            sb = new StringBuffer();
            for (int i = 0; i < mdbytes.length; i++) {
                // Adding 0x100 forces three hex digits so dropping the first keeps a leading zero:
                // byte 0x0A gives 10 + 256 = 266, "10a", then "0a". Sixteen digest bytes give a
                // 32-character string.
                sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
            }
            
            // The control file sits in contolFilePath and is named after fileName with the control
            // extension; for example fileName "sales" and format "ctl" in "/out" give "/out" +
            // separator + "sales.ctl".
            ctrlFileFinalName = contolFilePath + File.separator + fileName + "." + contolFileFormat;
            controlFile = new File(ctrlFileFinalName);
            // Opened with append false, so an existing control file of the same name is replaced,
            // not extended.
            fileOutputStream = new FileOutputStream(controlFile,false);
            // The control line is encoded with FILE_ENCODE_FORMAT.
            outputStreamWriter = new OutputStreamWriter(fileOutputStream, IntegrationConstants.FILE_ENCODE_FORMAT);
            
            // Make the entry in Control file
            data = simpleDateFormat.format(new Date()) + IntegrationConstants.CONTROL_FILE_DELIMETER + countLines(file) + IntegrationConstants.CONTROL_FILE_DELIMETER
                   + file.length() + IntegrationConstants.CONTROL_FILE_DELIMETER + sb.toString() + IntegrationConstants.CONTROL_FILE_DELIMETER + fileName + "." + fileFormat;

            // A single line with no line terminator. The line-count field is -1 when countLines
            // could not read the data file, and the size is file.length(), the byte length on
            // disk.
            outputStreamWriter.write(data);
            
            // Update Interface File Summary Details table with the Control File
            interfaceFileSummaryDetails = getInterfaceFileSummaryDetailsById(fileDetailsId);
            // Only the part after the last separator is stored, so the database keeps "sales.ctl"
            // rather than the full path.
            interfaceFileSummaryDetails.setControlFileName(ctrlFileFinalName.substring(ctrlFileFinalName.lastIndexOf(File.separator) + 1));
            // The data file name comes from filePath's last segment, not from the fileName and
            // fileFormat arguments, so the two can differ.
            interfaceFileSummaryDetails.setFileName(file.getName());
            interfaceFileSummaryDetails.setTotalCount(totalCount);
            // The details row must already exist; if the lookup returned null, the setter calls
            // fail and the whole call ends in PrepareFileException.
            this.updateFileSummaryDetails(interfaceFileSummaryDetails);
            
            // OutputStreamWriter buffers, so the control line reaches disk when the writer is
            // closed here, or in the finally block if the update above threw.
            outputStreamWriter.close();
            controlFile = null;
            ctrlFileFinalName = null;
            md = null;
            data = null;
            interfaceFileSummaryDetails = null;
            file = null;
            simpleDateFormat = null;
            sb = null;
            dataBytes = null;
            mdbytes = null;
        } catch (Exception e) {
            // Any failure, whether reading, hashing, writing or updating the database, is reported
            // as PrepareFileException.
            TLogger.error("[unhandled exception] " + e.getMessage(), e);
            throw new IntegrationManagement.PrepareFileException(e.getMessage(), e);
        } finally {
            controlFile = null;
            ctrlFileFinalName = null;
            md = null;
            data = null;
            interfaceFileSummaryDetails = null;
            file = null;
            simpleDateFormat = null;
            sb = null;
            dataBytes = null;
            mdbytes = null;
            
            // Closing the writer also closes the file stream beneath it; the separate close of
            // fileOutputStream then has nothing left to do. The data file's input stream is closed
            // here as well.
            try {
                if (outputStreamWriter != null)
                    outputStreamWriter.close();
                if (fileOutputStream != null)
                    fileOutputStream.close();
                if(fis != null)
                    fis.close();
            } catch (IOException e) {
                TLogger.error("[ioException] " + e.getMessage(), e);
                // An IOException thrown while closing replaces any exception already propagating
                // from the try or catch block, so the caller then sees only the close failure.
                throw new IntegrationManagement.PrepareFileException(e.getMessage(), e);
            }
            
            if(TLogger.debugIsEnabled()) {
                TLogger.debug("Exit control file creation service at -->" + new Date() + " --- and took "
                        + (System.currentTimeMillis() - startTime) + " milliseconds");
            }
            // Elapsed time is logged only at debug level and measured from method entry.
            startTime = null;
        }
    }

    /**
     * This Method is used to count the number of lines in a file
     * @param aFile
     * @return the number of lines, or -1 if the file could not be read
     * @throws IOException
     */
    public int countLines(File aFile) throws IOException {
        // Counts lines by reading the file to its end with a LineNumberReader, which decodes with
        // the platform default charset. A final line without a terminator still counts: "a\nb" and
        // "a\nb\n" both give 2, and an empty file gives 0.
        LineNumberReader reader = null;
        try {
            // Opening inside the try means a missing or unreadable file takes the catch path
            // instead of throwing.
            reader = new LineNumberReader(new FileReader(aFile));
            while ((reader.readLine()) != null);
            // After readLine has returned null, getLineNumber equals the number of lines read.
            return reader.getLineNumber();
        } catch (Exception ex) {
            // Any read failure yields -1, which createControlFile writes into the control line
            // unchanged.
            return -1;
        } finally {
            // The IOException in the signature can only come from this close, since read failures
            // are turned into -1 above.
            if (reader != null)
                reader.close();
        }
    }

}

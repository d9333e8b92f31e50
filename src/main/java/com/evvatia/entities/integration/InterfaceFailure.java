/*
 * Maps one row of interface.tr_interface_failure: a failed exchange attached to an
 * InterfaceSummary through trans_id_n. It carries acknowledgement and response payloads as byte
 * arrays with their timestamps, plus a file id, an error code and an error message. Many failure
 * rows may point at one summary. The summary holds no list back to them, so they are reached from
 * this side only.
 */
package com.evvatia.entities.integration;

import java.io.Serializable;
import java.util.Date;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Interface transaction failure (interface.tr_interface_failure); *_b columns are large objects.
 */
@Entity
@Table(name = "tr_interface_failure", schema = "interface")
public class InterfaceFailure implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @SequenceGenerator(name = "tr_interface_failure_seq", sequenceName = "interface.tr_interface_failure_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "tr_interface_failure_seq")
    @Column(name = "trans_failure_id_n")
    private Long failureId;

    /**
     * Owning side of the link: trans_id_n takes its value from this field, so a failure saved with
     * it null has no summary id.
     */
    @ManyToOne
    @JoinColumn(name = "trans_id_n")
    private InterfaceSummary interfaceSummary;

    @Lob
    @Column(name = "ack_data_b")
    private byte[] ackData;

    /**
     * TIMESTAMP keeps both the date and the time of day, not just the date.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "ack_time_dt")
    private Date ackTime;

    @Lob
    @Column(name = "response_data_b")
    private byte[] responseData;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "response_time_dt")
    private Date responseTime;

    /**
     * A bare number, not a relation to InterfaceFileSummary, so JPA keeps no link to that entity
     * and loads nothing for it.
     */
    @Column(name = "file_id_n")
    private Long fileId;

    @Column(name = "error_code_n")
    private Long errorCode;

    @Column(name = "error_message_v")
    private String errorMessage;

    public InterfaceSummary getInterfaceSummary() { return interfaceSummary; }
    public void setInterfaceSummary(InterfaceSummary interfaceSummary) { this.interfaceSummary = interfaceSummary; }
    public byte[] getAckData() { return ackData; }
    public void setAckData(byte[] ackData) { this.ackData = ackData; }
    public Date getAckTime() { return ackTime; }
    public void setAckTime(Date ackTime) { this.ackTime = ackTime; }
    public byte[] getResponseData() { return responseData; }
    public void setResponseData(byte[] responseData) { this.responseData = responseData; }
    public Date getResponseTime() { return responseTime; }
    public void setResponseTime(Date responseTime) { this.responseTime = responseTime; }
    public Long getFileId() { return fileId; }
    public void setFileId(Long fileId) { this.fileId = fileId; }
    public Long getErrorCode() { return errorCode; }
    public void setErrorCode(Long errorCode) { this.errorCode = errorCode; }
    public String getErrorMessage() { return errorMessage; }
    public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
}

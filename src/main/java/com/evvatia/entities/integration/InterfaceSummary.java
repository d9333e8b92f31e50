/*
 * Maps one row of interface.tr_interface_summary, one transaction of an interface. It holds
 * request, acknowledgement and response payloads as byte arrays with their times, plus a due time,
 * status, retry count and five reference columns. Request and response each have two columns,
 * originalRequestData/requestData and originalResponseData/responseData, which are set
 * independently. It belongs to one Interfaces row and one Status through keys it owns.
 * InterfaceFailure rows point at it through trans_id_n, and nothing here lists them.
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
import net.treetechnologies.entities.masters.Status;

/**
 * Interface transaction summary (interface.tr_interface_summary); *_b columns are large objects.
 */
@Entity
@Table(name = "tr_interface_summary", schema = "interface")
public class InterfaceSummary implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each insert takes one value of interface.tr_interface_summary_seq. That value is what
     * InterfaceFailure stores in trans_id_n.
     */
    @Id
    @SequenceGenerator(name = "tr_interface_summary_seq", sequenceName = "interface.tr_interface_summary_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "tr_interface_summary_seq")
    @Column(name = "trans_id_n")
    private Long transactionId;

    /**
     * Many transactions may share one interface, and interface_id_n is written from this field.
     */
    @ManyToOne
    @JoinColumn(name = "interface_id_n")
    private Interfaces interfaces;

    /**
     * Large object column of raw bytes. The setter stores the array reference itself, not a copy,
     * so later changes to that array show through getOriginalRequestData.
     */
    @Lob
    @Column(name = "orgnl_request_data_b")
    private byte[] originalRequestData;

    @Lob
    @Column(name = "request_data_b")
    private byte[] requestData;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "request_time_dt")
    private Date requestTime;

    @Lob
    @Column(name = "ack_data_b")
    private byte[] ackData;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "ack_time_dt")
    private Date ackTime;

    /**
     * This field has a setter and no getter in this class, so it is written on save but not read
     * back here.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "due_time_dt")
    private Date dueTime;

    @Lob
    @Column(name = "orgnl_response_data_b")
    private byte[] originalResponseData;

    @Lob
    @Column(name = "response_data_b")
    private byte[] responseData;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "response_time_dt")
    private Date responseTime;

    /**
     * status_n refers to a Status row; as a many-to-one it loads with the summary by default.
     */
    @ManyToOne
    @JoinColumn(name = "status_n")
    private Status status;

    /**
     * A fresh summary holds null here, not 0. Incrementing needs a null check first: null becomes
     * 1 only if the caller treats null as 0.
     */
    @Column(name = "retry_count_n")
    private Long retryCount;

    /**
     * The reference columns mix types: 1 and 5 are text, 2 to 4 are numbers. Their meaning is set
     * by whoever fills them, not by this class.
     */
    @Column(name = "ref_data1_v")
    private String referenceData1;

    @Column(name = "ref_data2_n")
    private Long referenceData2;

    @Column(name = "ref_data3_n")
    private Long referenceData3;

    @Column(name = "ref_data4_n")
    private Long referenceData4;

    @Column(name = "ref_data5_v")
    private String referenceData5;

    public Long getTransactionId() { return transactionId; }
    public void setTransactionId(Long transactionId) { this.transactionId = transactionId; }
    public Interfaces getInterfaces() { return interfaces; }
    public void setInterfaces(Interfaces interfaces) { this.interfaces = interfaces; }
    public byte[] getOriginalRequestData() { return originalRequestData; }
    public void setOriginalRequestData(byte[] originalRequestData) { this.originalRequestData = originalRequestData; }
    public byte[] getRequestData() { return requestData; }
    public void setRequestData(byte[] requestData) { this.requestData = requestData; }
    public Date getRequestTime() { return requestTime; }
    public void setRequestTime(Date requestTime) { this.requestTime = requestTime; }
    public byte[] getAckData() { return ackData; }
    public void setAckData(byte[] ackData) { this.ackData = ackData; }
    public Date getAckTime() { return ackTime; }
    public void setAckTime(Date ackTime) { this.ackTime = ackTime; }
    public void setDueTime(Date dueTime) { this.dueTime = dueTime; }
    public byte[] getOriginalResponseData() { return originalResponseData; }
    public void setOriginalResponseData(byte[] originalResponseData) { this.originalResponseData = originalResponseData; }
    public byte[] getResponseData() { return responseData; }
    public void setResponseData(byte[] responseData) { this.responseData = responseData; }
    public Date getResponseTime() { return responseTime; }
    public void setResponseTime(Date responseTime) { this.responseTime = responseTime; }
    public Status getStatus() { return status; }
    public void setStatus(Status status) { this.status = status; }
    public Long getRetryCount() { return retryCount; }
    public void setRetryCount(Long retryCount) { this.retryCount = retryCount; }
    public String getReferenceData1() { return referenceData1; }
    public void setReferenceData1(String referenceData1) { this.referenceData1 = referenceData1; }
    public Long getReferenceData2() { return referenceData2; }
    public void setReferenceData2(Long referenceData2) { this.referenceData2 = referenceData2; }
    public Long getReferenceData3() { return referenceData3; }
    public void setReferenceData3(Long referenceData3) { this.referenceData3 = referenceData3; }
    public Long getReferenceData4() { return referenceData4; }
    public void setReferenceData4(Long referenceData4) { this.referenceData4 = referenceData4; }
    public String getReferenceData5() { return referenceData5; }
    public void setReferenceData5(String referenceData5) { this.referenceData5 = referenceData5; }
}

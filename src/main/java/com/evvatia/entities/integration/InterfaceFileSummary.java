/*
 * Maps one row of interface.tr_interface_file_summary, a record of a file handled by an interface.
 * It holds text columns for received, send and local server details, record counts, status,
 * messages, and the validated, processed, uploaded and last-updated times. It belongs to one
 * Interfaces row and one Status through foreign keys it owns. It loads its
 * InterfaceFileSummaryDetails rows eagerly as a list. Those detail rows own the link back, so a
 * detail is stored against this file only when its interfaceFileSummary is set; adding it to the
 * list alone writes nothing.
 */
package com.evvatia.entities.integration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import net.treetechnologies.entities.masters.Status;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * Interface file summary (interface.tr_interface_file_summary) with its file details.
 */
@Entity
@Table(name = "tr_interface_file_summary", schema = "interface")
public class InterfaceFileSummary implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * With allocationSize 1, each new file summary draws one value from
     * interface.tr_interface_file_sum_seq at insert time.
     */
    @Id
    @SequenceGenerator(name = "tr_interface_file_sum_seq", sequenceName = "interface.tr_interface_file_sum_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "tr_interface_file_sum_seq")
    @Column(name = "file_id_n")
    private Long fileId;

    @Column(name = "file_name_v")
    private String fileName;

    /**
     * Many file summaries may share one interface, and interface_id_n is written from this field.
     */
    @ManyToOne
    @JoinColumn(name = "interface_id_n")
    private Interfaces interfaces;

    @Column(name = "received_server_v")
    private String receivedServerDetails;

    @Column(name = "send_server_v")
    private String sendServerDetails;

    @Column(name = "local_server_v")
    private String localServerDetails;

    /**
     * The four counts are separate nullable Long columns and nothing in this class ties them
     * together. For example, total 10 with success 7, error 2 and filter 1 is consistent only if
     * the writer makes it so.
     */
    @Column(name = "total_count_n")
    private Long totalCount;

    @Column(name = "success_count_n")
    private Long successCount;

    @Column(name = "error_count_n")
    private Long errorCount;

    @Column(name = "filter_count_n")
    private Long filterCount;

    @Column(name = "uploaded_by_n")
    private Long uploadedBy;

    /**
     * status_n refers to a Status row; as a many-to-one it is loaded with this entity by default.
     */
    @ManyToOne
    @JoinColumn(name = "status_n")
    private Status status;

    @Column(name = "message_v")
    private String message;

    @Column(name = "error_message_v")
    private String errorMessage;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "validated_on_dt")
    private Date validatedOn;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "processed_on_dt")
    private Date processedOn;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "uploaded_on_dt")
    private Date uploadedOn;

    /**
     * This field has a setter but no getter here, so it is written on save but not read back
     * through this class.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_updated_time_dt")
    private Date lastUpdatedTime;

    /**
     * A new summary holds null here, not zero, so code that increments the count must handle null
     * first.
     */
    @Column(name = "retry_count_n")
    private Long retryCount;

    /**
     * Inverse side, mapped by InterfaceFileSummaryDetails.interfaceFileSummary. EAGER with
     * FetchMode.SELECT loads the details by a second select whenever a summary loads, instead of
     * by a join. The empty ArrayList means a summary built with new returns an empty list, not
     * null.
     */
    @OneToMany(mappedBy = "interfaceFileSummary", fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    private List<InterfaceFileSummaryDetails> fileSummaryDetails = new ArrayList<InterfaceFileSummaryDetails>();

    public Long getFileId() { return fileId; }
    public void setFileId(Long fileId) { this.fileId = fileId; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public Interfaces getInterfaces() { return interfaces; }
    public void setInterfaces(Interfaces interfaces) { this.interfaces = interfaces; }
    public String getReceivedServerDetails() { return receivedServerDetails; }
    public void setReceivedServerDetails(String receivedServerDetails) { this.receivedServerDetails = receivedServerDetails; }
    public String getSendServerDetails() { return sendServerDetails; }
    public void setSendServerDetails(String sendServerDetails) { this.sendServerDetails = sendServerDetails; }
    public String getLocalServerDetails() { return localServerDetails; }
    public void setLocalServerDetails(String localServerDetails) { this.localServerDetails = localServerDetails; }
    public Long getTotalCount() { return totalCount; }
    public void setTotalCount(Long totalCount) { this.totalCount = totalCount; }
    public Long getSuccessCount() { return successCount; }
    public void setSuccessCount(Long successCount) { this.successCount = successCount; }
    public Long getErrorCount() { return errorCount; }
    public void setErrorCount(Long errorCount) { this.errorCount = errorCount; }
    public Long getFilterCount() { return filterCount; }
    public void setFilterCount(Long filterCount) { this.filterCount = filterCount; }
    public Long getUploadedBy() { return uploadedBy; }
    public void setUploadedBy(Long uploadedBy) { this.uploadedBy = uploadedBy; }
    public Status getStatus() { return status; }
    public void setStatus(Status status) { this.status = status; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public String getErrorMessage() { return errorMessage; }
    public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
    public Date getValidatedOn() { return validatedOn; }
    public void setValidatedOn(Date validatedOn) { this.validatedOn = validatedOn; }
    public Date getProcessedOn() { return processedOn; }
    public void setProcessedOn(Date processedOn) { this.processedOn = processedOn; }
    public Date getUploadedOn() { return uploadedOn; }
    public void setUploadedOn(Date uploadedOn) { this.uploadedOn = uploadedOn; }
    public void setLastUpdatedTime(Date lastUpdatedTime) { this.lastUpdatedTime = lastUpdatedTime; }
    public Long getRetryCount() { return retryCount; }
    public void setRetryCount(Long retryCount) { this.retryCount = retryCount; }
    /**
     * Returns the live list, not a copy. Saving still depends on each detail's own back reference.
     */
    public List<InterfaceFileSummaryDetails> getFileSummaryDetails() { return fileSummaryDetails; }
}

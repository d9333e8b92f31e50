/*
 * Maps one row of interface.tr_interface_file_summary_details: one file under an
 * InterfaceFileSummary, with its file name, control file name, type text and total, success and
 * error counts. This entity owns the file_id_n foreign key, so a detail is linked to its summary
 * only through setInterfaceFileSummary. The summary's list shows these rows when loaded, but
 * changing that list does not write the key.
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
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Interface file summary details (interface.tr_interface_file_summary_details): one file (data, control, rejected, filtered) of a file summary.
 */
@Entity
@Table(name = "tr_interface_file_summary_details", schema = "interface")
public class InterfaceFileSummaryDetails implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Ids come one at a time from interface.tr_interface_file_sum_det_seq, because allocationSize
     * 1 reserves no block.
     */
    @Id
    @SequenceGenerator(name = "tr_interface_file_sum_det_seq", sequenceName = "interface.tr_interface_file_sum_det_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "tr_interface_file_sum_det_seq")
    @Column(name = "file_details_id_n")
    private Long fileDetailsId;

    /**
     * Setting this field is what writes file_id_n. A detail saved with it null has no summary id
     * and will not appear in any summary's fileSummaryDetails.
     */
    @ManyToOne
    @JoinColumn(name = "file_id_n")
    private InterfaceFileSummary interfaceFileSummary;

    @Column(name = "file_name_v")
    private String fileName;

    @Column(name = "ctrl_file_name_v")
    private String controlFileName;

    /**
     * Free text, not an enum, so any string is stored as given.
     */
    @Column(name = "file_type_v")
    private String fileType;

    @Column(name = "total_count_n")
    private Long totalCount;

    @Column(name = "success_count_n")
    private Long successCount;

    @Column(name = "error_count_n")
    private Long errorCount;

    /**
     * Like the summary's field of the same name, this is set and saved but has no getter in this
     * class.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_updated_time_dt")
    private Date lastUpdatedTime;

    public Long getFileDetailsId() { return fileDetailsId; }
    public void setFileDetailsId(Long fileDetailsId) { this.fileDetailsId = fileDetailsId; }
    public InterfaceFileSummary getInterfaceFileSummary() { return interfaceFileSummary; }
    public void setInterfaceFileSummary(InterfaceFileSummary interfaceFileSummary) { this.interfaceFileSummary = interfaceFileSummary; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public String getControlFileName() { return controlFileName; }
    public void setControlFileName(String controlFileName) { this.controlFileName = controlFileName; }
    public String getFileType() { return fileType; }
    public void setFileType(String fileType) { this.fileType = fileType; }
    public Long getTotalCount() { return totalCount; }
    public void setTotalCount(Long totalCount) { this.totalCount = totalCount; }
    public Long getSuccessCount() { return successCount; }
    public void setSuccessCount(Long successCount) { this.successCount = successCount; }
    public Long getErrorCount() { return errorCount; }
    public void setErrorCount(Long errorCount) { this.errorCount = errorCount; }
    public void setLastUpdatedTime(Date lastUpdatedTime) { this.lastUpdatedTime = lastUpdatedTime; }
}

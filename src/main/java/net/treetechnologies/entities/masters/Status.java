/*
 * Maps one row of the interface schema's ms_status table to a JPA entity keyed by status_id_n,
 * with name and description columns read and written through field access.
 */
package net.treetechnologies.entities.masters;

import java.io.Serializable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Status master (interface.ms_status): the status ids of IntegrationConstants.
 */
@Entity
@Table(name = "ms_status", schema = "interface")
public class Status implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "status_id_n")
    private Long statusId;

    @Column(name = "name_v")
    private String name;

    @Column(name = "description_v")
    private String description;

    public Long getStatusId() { return statusId; }
    public void setStatusId(Long statusId) { this.statusId = statusId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}

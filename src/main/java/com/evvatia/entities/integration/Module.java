/*
 * Maps one row of interface.ms_module: a named module with an assigned key and the Interfaces rows
 * that point at it, loaded eagerly by a separate select.
 */
package com.evvatia.entities.integration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * Module master (interface.ms_module): a group of interfaces.
 */
@Entity
@Table(name = "ms_module", schema = "interface")
public class Module implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "module_id_n")
    private Long moduleId;

    @Column(name = "name_v")
    private String name;

    /**
     * Inverse side, mapped by Interfaces.module, so the join column is written from each
     * interface. setInterfaces replaces the list in memory but writes no key.
     */
    @OneToMany(mappedBy = "module", fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    private List<Interfaces> interfaces = new ArrayList<Interfaces>();

    public Long getModuleId() { return moduleId; }
    public void setModuleId(Long moduleId) { this.moduleId = moduleId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public List<Interfaces> getInterfaces() { return interfaces; }
    public void setInterfaces(List<Interfaces> interfaces) { this.interfaces = interfaces; }
}

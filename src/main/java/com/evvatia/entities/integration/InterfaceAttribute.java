/*
 * Maps one row of interface.ms_interface_attr to an entity holding a name and a value. The row's
 * link to its interface is kept by the attributes list in Interfaces, not by a field here.
 */
package com.evvatia.entities.integration;

import java.io.Serializable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * Interface attribute (interface.ms_interface_attr): a name/value setting of an interface.
 */
@Entity
@Table(name = "ms_interface_attr", schema = "interface")
public class InterfaceAttribute implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each insert takes one value of interface.ms_interface_attr_seq, because allocationSize 1
     * reserves no block of ids ahead.
     */
    @Id
    @SequenceGenerator(name = "ms_interface_attr_seq", sequenceName = "interface.ms_interface_attr_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ms_interface_attr_seq")
    @Column(name = "attr_id_n")
    private Long attributeId;

    @Column(name = "name_v")
    private String name;

    @Column(name = "value_v")
    private String value;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getValue() { return value; }
}

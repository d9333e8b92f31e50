/*
 * Maps one row of interface.ms_interface: an interface definition with a name, its Module, type
 * numbers, converter, publisher and response-processor text, a sequence number and its
 * InterfaceAttribute list. The key has no generator, so rows are identified by the value stored in
 * the table.
 */
package com.evvatia.entities.integration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * Interface master (interface.ms_interface) with its attributes.
 */
@Entity
@Table(name = "ms_interface", schema = "interface")
public class Interfaces implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "interface_id_n")
    private Long interfaceId;

    @Column(name = "name_v")
    private String name;

    /**
     * Owning side of Module.interfaces: module_id_n is written from this field. Setting it does
     * not update the module's list in memory.
     */
    @ManyToOne
    @JoinColumn(name = "module_id_n")
    private Module module;

    @Column(name = "interface_type_n")
    private Long interfaceType;

    @Column(name = "trans_type_n")
    private Long transactionType;

    @Column(name = "converter_v")
    private String converter;

    @Column(name = "publisher_v")
    private String publisher;

    @Column(name = "response_processor_v")
    private String responseProcessor;

    @Column(name = "seq_n")
    private Long sequence;

    /**
     * Unidirectional one-to-many: interface_id_n lives in ms_interface_attr, but
     * InterfaceAttribute has no field for it, so this list is what writes it. nullable false marks
     * that column as required. Attributes load eagerly by a separate select whenever the interface
     * loads.
     */
    @OneToMany(fetch = FetchType.EAGER)
    @JoinColumn(name = "interface_id_n", nullable = false)
    @Fetch(FetchMode.SELECT)
    private List<InterfaceAttribute> attributes = new ArrayList<InterfaceAttribute>();

    public Long getInterfaceId() { return interfaceId; }
    public void setInterfaceId(Long interfaceId) { this.interfaceId = interfaceId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Module getModule() { return module; }
    public void setModule(Module module) { this.module = module; }
    public Long getInterfaceType() { return interfaceType; }
    public void setInterfaceType(Long interfaceType) { this.interfaceType = interfaceType; }
    public Long getTransactionType() { return transactionType; }
    public void setTransactionType(Long transactionType) { this.transactionType = transactionType; }
    /**
     * converter, responseProcessor and sequence have setters but no getters here, so they are
     * saved but not read back through this class.
     */
    public void setConverter(String converter) { this.converter = converter; }
    public String getPublisher() { return publisher; }
    public void setPublisher(String publisher) { this.publisher = publisher; }
    public void setResponseProcessor(String responseProcessor) { this.responseProcessor = responseProcessor; }
    public void setSequence(Long sequence) { this.sequence = sequence; }
    public List<InterfaceAttribute> getAttributes() { return attributes; }
}

/*
 * Maps one row of interface.ms_interface_notification, which ties an interface and a scenario text
 * to a subject, a template name, recipient fields, media, language and status. Only the interface,
 * subject and status can be changed through this class; the other columns are read as stored.
 */
package com.evvatia.entities.integration;

import java.io.Serializable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import net.treetechnologies.entities.masters.Status;

/**
 * Interface notification (interface.ms_interface_notification): who is told what, per interface and scenario.
 */
@Entity
@Table(name = "ms_interface_notification", schema = "interface")
public class InterfaceNotification implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The key has no generator and no setter, so it is taken as stored in the table and cannot be
     * assigned through this class.
     */
    @Id
    @Column(name = "notification_id_n")
    private Long notificationId;

    @ManyToOne
    @JoinColumn(name = "interface_id_n")
    private Interfaces interfaces;

    @Column(name = "scenario_v")
    private String scenario;

    @Column(name = "subject_v")
    private String subject;

    @Column(name = "template_name_v")
    private String templateName;

    /**
     * To, CC and BCC are each a single string column. Splitting them into several recipients is
     * left to callers.
     */
    @Column(name = "to_address_v")
    private String toAddress;

    @Column(name = "to_cc_v")
    private String toCC;

    @Column(name = "to_bcc_v")
    private String toBCC;

    @Column(name = "to_first_name_v")
    private String toFirstName;

    @Column(name = "media_v")
    private String media;

    @Column(name = "language_v")
    private String language;

    /**
     * status_n joins to Status; as a many-to-one it loads with the notification by default.
     */
    @ManyToOne
    @JoinColumn(name = "status_n")
    private Status status;

    public Interfaces getInterfaces() { return interfaces; }
    public void setInterfaces(Interfaces interfaces) { this.interfaces = interfaces; }
    public String getSubject() { return subject; }
    public void setSubject(String subject) { this.subject = subject; }
    public String getTemplateName() { return templateName; }
    public String getToAddress() { return toAddress; }
    public String getToCC() { return toCC; }
    public String getToBCC() { return toBCC; }
    public String getToFirstName() { return toFirstName; }
    public String getMedia() { return media; }
    public String getLanguage() { return language; }
    public Status getStatus() { return status; }
    public void setStatus(Status status) { this.status = status; }
}

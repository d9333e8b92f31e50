/*
 * Carries the reply to a sales order status update as four text fields; with @XmlRootElement and
 * JAXB's default public-member access, each getter/setter pair becomes an element named after its
 * property.
 */
package com.evvatia.integration.services.interfaces;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The answer of ExternalInterface.updateSOStatus: status "1" accepted / "0" rejected with a rejection note.
 */
@XmlRootElement
public class UpdateSOResponseBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The status is a String, not a number or a boolean, so readers compare it as text.
	 */
	private String status;
	private String sapSONumber;
	private String mobiiPONumber;
	private String rejectionNote;

	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
	public String getSapSONumber() { return sapSONumber; }
	public void setSapSONumber(String sapSONumber) { this.sapSONumber = sapSONumber; }
	public String getMobiiPONumber() { return mobiiPONumber; }
	public void setMobiiPONumber(String mobiiPONumber) { this.mobiiPONumber = mobiiPONumber; }
	public String getRejectionNote() { return rejectionNote; }
	public void setRejectionNote(String rejectionNote) { this.rejectionNote = rejectionNote; }
}

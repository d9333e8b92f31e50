/*
 * Bundles three ids, an interface's file properties, a file summary entity with its detail rows,
 * two lists of JSON records, two flags and a frequency setting into one serializable object. The
 * setters keep the lists and objects they are given without copying them, so whoever sets a value
 * and whoever reads it share the same instance.
 */
package com.evvatia.integration.services.interfaces;

import com.evvatia.entities.integration.InterfaceFileSummary;
import com.evvatia.entities.integration.InterfaceFileSummaryDetails;
import java.io.Serializable;
import java.util.List;
import org.json.JSONObject;

/**
 * The message the Camel file/data processors hand on through their queues: the file, its properties and a batch of data.
 */
public class FileDataBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The ids are Long wrappers, so null marks a value that is not yet set; unboxing a null one
	 * into long throws NullPointerException.
	 */
	private Long interfaceId;
	private Long fileId;
	private Long batchId;
	private FilePropertiesBean filePropertiesBean;
	private InterfaceFileSummary interfaceFileSummary;
	private List<InterfaceFileSummaryDetails> interfaceFileSummaryDetailsList;
	/**
	 * Success and failure records are held in two independent lists; nothing here keeps them
	 * disjoint or counts them.
	 */
	private List<JSONObject> successData;
	private List<JSONObject> failureData;
	/**
	 * Wrapper Booleans have three states (null, true and false); testing with
	 * Boolean.TRUE.equals(...) treats null as false instead of failing on unboxing.
	 */
	private Boolean dataFlag;
	private Boolean crossSellingFlag;
	/**
	 * Frequency is an Integer paired with a free-text type; the bean neither validates the pair
	 * nor requires both to be set.
	 */
	private Integer frequency;
	private String frequencyType;

	public Long getInterfaceId() { return interfaceId; }
	public void setInterfaceId(Long interfaceId) { this.interfaceId = interfaceId; }
	public Long getFileId() { return fileId; }
	public void setFileId(Long fileId) { this.fileId = fileId; }
	public Long getBatchId() { return batchId; }
	public void setBatchId(Long batchId) { this.batchId = batchId; }
	public FilePropertiesBean getFilePropertiesBean() { return filePropertiesBean; }
	public void setFilePropertiesBean(FilePropertiesBean filePropertiesBean) { this.filePropertiesBean = filePropertiesBean; }
	public InterfaceFileSummary getInterfaceFileSummary() { return interfaceFileSummary; }
	public void setInterfaceFileSummary(InterfaceFileSummary interfaceFileSummary) { this.interfaceFileSummary = interfaceFileSummary; }
	public List<InterfaceFileSummaryDetails> getInterfaceFileSummaryDetailsList() { return interfaceFileSummaryDetailsList; }
	public void setInterfaceFileSummaryDetailsList(List<InterfaceFileSummaryDetails> interfaceFileSummaryDetailsList) { this.interfaceFileSummaryDetailsList = interfaceFileSummaryDetailsList; }
	public List<JSONObject> getSuccessData() { return successData; }
	public void setSuccessData(List<JSONObject> successData) { this.successData = successData; }
	public void setFailureData(List<JSONObject> failureData) { this.failureData = failureData; }
	public Boolean getDataFlag() { return dataFlag; }
	public void setDataFlag(Boolean dataFlag) { this.dataFlag = dataFlag; }
	public Boolean getCrossSellingFlag() { return crossSellingFlag; }
	public void setCrossSellingFlag(Boolean crossSellingFlag) { this.crossSellingFlag = crossSellingFlag; }
	public Integer getFrequency() { return frequency; }
	public void setFrequency(Integer frequency) { this.frequency = frequency; }
	public String getFrequencyType() { return frequencyType; }
	public void setFrequencyType(String frequencyType) { this.frequencyType = frequencyType; }
}

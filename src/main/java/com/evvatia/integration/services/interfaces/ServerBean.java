/*
 * Describes one more remote target with the same eight fields, in the same order, as the remote
 * block of FilePropertiesBean, whose servers list holds these instances. Values are stored exactly
 * as set, with no checks on host, port or paths.
 */
package com.evvatia.integration.services.interfaces;

import java.io.Serializable;

/**
 * A further server a file of an interface is sent to.
 */
public class ServerBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String remoteHost;
	/**
	 * The port is an Integer, so an unset port is null and must be checked before unboxing.
	 */
	private Integer remotePort;
	private String securityPrincipal;
	private String securityCredentials;
	/**
	 * Both a credential value and a credential path can be set; the bean holds both and prefers
	 * neither.
	 */
	private String securityCredentialsPath;
	private String remoteDir;
	private String remoteControlDir;
	/**
	 * The control file flag is text, so whether it counts as on or off is decided by its readers.
	 */
	private String sendControlFileFlag;

	public String getRemoteHost() { return remoteHost; }
	public void setRemoteHost(String remoteHost) { this.remoteHost = remoteHost; }
	public Integer getRemotePort() { return remotePort; }
	public void setRemotePort(Integer remotePort) { this.remotePort = remotePort; }
	public String getSecurityPrincipal() { return securityPrincipal; }
	public void setSecurityPrincipal(String securityPrincipal) { this.securityPrincipal = securityPrincipal; }
	public String getSecurityCredentials() { return securityCredentials; }
	public void setSecurityCredentials(String securityCredentials) { this.securityCredentials = securityCredentials; }
	public String getSecurityCredentialsPath() { return securityCredentialsPath; }
	public void setSecurityCredentialsPath(String securityCredentialsPath) { this.securityCredentialsPath = securityCredentialsPath; }
	public String getRemoteDir() { return remoteDir; }
	public void setRemoteDir(String remoteDir) { this.remoteDir = remoteDir; }
	public String getRemoteControlDir() { return remoteControlDir; }
	public void setRemoteControlDir(String remoteControlDir) { this.remoteControlDir = remoteControlDir; }
	public String getSendControlFileFlag() { return sendControlFileFlag; }
	public void setSendControlFileFlag(String sendControlFileFlag) { this.sendControlFileFlag = sendControlFileFlag; }
}

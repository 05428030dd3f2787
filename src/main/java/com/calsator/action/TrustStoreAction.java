/*
 * Fetches the certificates presented by a host and port and saves them into the known trust store
 * under the given alias, opened with the submitted password. A successful fetch writes a log entry
 * and a restart notice. execute only decrypts the stored customer username for display.
 */
package com.calsator.action;

import com.calsator.dto.GatewayLogs;
import com.calsator.handler.GatewayLogsHandler;
import com.calsator.util.EncryptionUtils;
import com.calsator.util.PropertiesRegistry;
import com.calsator.util.TrustStoreUtils;
import com.opensymphony.xwork2.ActionSupport;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts2.ServletActionContext;

public class TrustStoreAction extends ActionSupport {

	private String hostname;
	private int port;
	private String alias;
	private String password;
	private String userName;
	private GatewayLogsHandler gatewayLogsHandler;

	/**
	 * Hostname, alias and password come straight from the request. The port is parsed inside the
	 * try, so a missing or non-numeric port surfaces as the exception message.
	 */
	public String addCertificatesToTrustStore() {
		HttpServletRequest request = ServletActionContext.getRequest();
		hostname = request.getParameter("hostname");
		alias = request.getParameter("alias");
		password = request.getParameter("password");

		try {
			port = Integer.parseInt(request.getParameter("port"));
			userName = EncryptionUtils
			.decrypt2(PropertiesRegistry.getPropertyForKey("customer.username"),
					EncryptionUtils.loadKey()); 
			
			// The steps run in order: open the store with the password, collect the host's
			// certificates, then save them under the alias into the same store.
			KeyStore trustStore = TrustStoreUtils.getKnownTrustStore(password);
		    Set<X509Certificate> certificates = TrustStoreUtils.getCertificate(trustStore,hostname,port);
		    TrustStoreUtils.saveCertificatesToTrustStore(certificates,trustStore,alias,password);
			 
		} catch (Exception e) {
			// Every failure still returns SUCCESS, so the same view shows the error. No log entry
			// is written in that case.
			addActionError(e.getMessage());
			return "SUCCESS";
		}
		// The username slot of the log entry holds the fixed label "LDAPS".
		GatewayLogs logs = new GatewayLogs(request.getRemoteAddr(), "LDAPS", "LDAPS CERTIFICATE FETCHED");
		gatewayLogsHandler.addLogEntry(logs);
		addActionMessage("You SSL certificate was fetched successfully. Please restart the LDAP Gateway");
		return "SUCCESS";
	} 

	@Override
	public String execute() {
		userName = EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("customer.username"),
				EncryptionUtils.loadKey());
		return "SUCCESS";
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUserName() {
		return userName;
	}


	public GatewayLogsHandler getGatewayLogsHandler() {
		return gatewayLogsHandler;
	}

	public void setGatewayLogsHandler(GatewayLogsHandler gatewayLogsHandler) {
		this.gatewayLogsHandler = gatewayLogsHandler;
	}

}

/*
 * Exposes LDAP login, password change, attribute and group lookups as JSON POST endpoints under
 * /ldapauth. Every endpoint except test first checks that the gateway is configured, then
 * decryptLDAPAuthRequest decrypts the request's fields in place with the customer token key, and
 * only then is the request handed to the LDAPAuthHandler. Handlers arrive through setters and must
 * be set before the first request. Login also records a GatewayLogs entry with the caller's
 * address.
 */
package com.calsator.ws;

import com.calsator.dto.GatewayLogs;
import com.calsator.dto.LDAPAuthRequest;
import com.calsator.dto.LDAPAuthResponse;
import com.calsator.handler.GatewayConfigurationHandler;
import com.calsator.handler.GatewayLogsHandler;
import com.calsator.handler.LDAPAuthHandler;
import com.calsator.handler.LdapSyncHandler;
import com.calsator.util.EncryptionUtils;
import com.calsator.util.Messages;

import java.io.IOException;

import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Path("/ldapauth")
public class LDAPAuthService {
	
	static final Logger LOGGER = LogManager.getLogger(LDAPAuthService.class);
	private LDAPAuthHandler ldapAuthHandler;
	private GatewayConfigurationHandler gatewayConfigurationHandler;
	private LdapSyncHandler ldapSyncHandler;
	private GatewayLogsHandler gatewayLogsHandler;
	
	/**
	 * Fixed reply with no configuration check and no handler call.
	 */
	@POST
	@Path("test")
	public String test(){
		return "SUCCESS";
	}
	
	@POST @Path("login")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public LDAPAuthResponse authResponse(LDAPAuthRequest ldapAuthRequest, @Context HttpServletRequest request) 
				throws IOException, NamingException {
		
		// Returns before touching the request, so no key is loaded while unconfigured.
		if(!gatewayConfigurationHandler.isConfigured()) {
			return new LDAPAuthResponse("LOGIN", "NOT_CONFIGURED", Messages.getMessage("ldap.configuration.not.configured"), null, 0);
		}
		this.decryptLDAPAuthRequest(ldapAuthRequest);
		LOGGER.debug("Request: " + ldapAuthRequest);
		// Checked after decryption, so the decrypted username and password must both be non-empty;
		// otherwise an ERROR response is returned and no log entry is written.
		if (StringUtils.isNotEmpty(ldapAuthRequest.getUserName()) && StringUtils.isNotEmpty(ldapAuthRequest.getPassword())) {
				
				GatewayLogs logs = new GatewayLogs(request.getRemoteAddr(), ldapAuthRequest.getUserName(), "USER LOGIN");
				// Written before authentication, so failed attempts are recorded as well.
				gatewayLogsHandler.addLogEntry(logs);
				return ldapAuthHandler.authenticateUser(ldapAuthRequest.getUserName(), ldapAuthRequest.getPassword());
			} else {
				return new LDAPAuthResponse("LOGIN", "ERROR", Messages.getMessage("gateway.authentication.empty.username.passsword"), null, 0);
			}	
	}
	
	/**
	 * Passes the whole decrypted request, new password included, with no emptiness check of its
	 * own.
	 */
	@POST
	@Path("updatepassword")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public LDAPAuthResponse updateUserPassword(LDAPAuthRequest ldapAuthRequest) {
		
		if(!gatewayConfigurationHandler.isConfigured()) {
			return new LDAPAuthResponse("UPDATE_PASSWORD", "NOT_CONFIGURED", Messages.getMessage("ldap.configuration.not.configured"), null, 0);
		}
		this.decryptLDAPAuthRequest(ldapAuthRequest);
		LOGGER.debug("Request: {}", ldapAuthRequest);
		return ldapAuthHandler.updatePassword(ldapAuthRequest);
	}
	
	/**
	 * The not-configured reply carries the LOGIN action label; only the decrypted username reaches
	 * the handler.
	 */
	@POST @Path("getuserattributes") @Produces(MediaType.APPLICATION_JSON)
	public LDAPAuthResponse getUserAttributes(LDAPAuthRequest ldapAuthRequest) {
		
		LOGGER.debug("LDAPAuthService getUserAttributes");
		
		if(!gatewayConfigurationHandler.isConfigured()) {
			return new LDAPAuthResponse("LOGIN", 
							"NOT_CONFIGURED", Messages.getMessage("ldap.configuration.not.configured"), null, 0);
		}
		
		this.decryptLDAPAuthRequest(ldapAuthRequest);
		
		return ldapAuthHandler.getUserAttributesResponse(ldapAuthRequest.getUserName());
	}
	
	/**
	 * Same flow as getUserAttributes, delegating to getMemberOfAttribute.
	 */
	@POST @Path("getmemberof") @Produces(MediaType.APPLICATION_JSON)
	public LDAPAuthResponse getMemberOf(LDAPAuthRequest ldapAuthRequest) {
		
		LOGGER.debug("LDAPAuthService getMemberOf");
		
		if(!gatewayConfigurationHandler.isConfigured()) {
			return new LDAPAuthResponse("LOGIN", 
							"NOT_CONFIGURED", Messages.getMessage("ldap.configuration.not.configured"), null, 0);
		}
		
		this.decryptLDAPAuthRequest(ldapAuthRequest);
		return ldapAuthHandler.getMemberOfAttribute(ldapAuthRequest.getUserName());
	}
	
	public void setLdapAuthHandler(LDAPAuthHandler ldapAuthHandler) {
		this.ldapAuthHandler = ldapAuthHandler;
	}
	
	/**
	 * Mutates the request in place. The key is the customer.token.key setting, falling back to
	 * EncryptionUtils.loadKey; the username is always passed to decrypt2, while the other six
	 * fields are decrypted only when non-blank, so a blank or absent field stays as sent. It runs
	 * once per request, since a second call would hand plaintext to decrypt2.
	 */
	public void decryptLDAPAuthRequest(LDAPAuthRequest ldapAuthRequest) {

		String defaultEncryptionKey = EncryptionUtils.loadKey();
		String encryptionKey = gatewayConfigurationHandler.getPropertyForKey("customer.token.key", defaultEncryptionKey);
		LOGGER.debug("Customer Token Key loaded");
		ldapAuthRequest.setUserName(EncryptionUtils.decrypt2(ldapAuthRequest.getUserName(),encryptionKey));
		if(!StringUtils.isBlank(ldapAuthRequest.getPassword())) {
			ldapAuthRequest.setPassword(EncryptionUtils.decrypt2(ldapAuthRequest.getPassword(),encryptionKey));
		}
		if(!StringUtils.isBlank(ldapAuthRequest.getUpdatedPassword())) {
			ldapAuthRequest.setUpdatedPassword(EncryptionUtils.decrypt2(ldapAuthRequest.getUpdatedPassword(),encryptionKey));
		}
		if(!StringUtils.isBlank(ldapAuthRequest.getMail())) {
			ldapAuthRequest.setMail(EncryptionUtils.decrypt2(ldapAuthRequest.getMail(),encryptionKey));
		}
		if(!StringUtils.isBlank(ldapAuthRequest.getPhone())) {
			ldapAuthRequest.setPhone(EncryptionUtils.decrypt2(ldapAuthRequest.getPhone(),encryptionKey));
		}
		if(!StringUtils.isBlank(ldapAuthRequest.getUserSn())) {
			ldapAuthRequest.setUserSn(EncryptionUtils.decrypt2(ldapAuthRequest.getUserSn(),encryptionKey));
		}
		if(!StringUtils.isBlank(ldapAuthRequest.getfName())) {
			ldapAuthRequest.setfName(EncryptionUtils.decrypt2(ldapAuthRequest.getfName(),encryptionKey));
		}
	}

	public GatewayConfigurationHandler getGatewayConfigurationHandler() {
		return gatewayConfigurationHandler;
	}

	public void setGatewayConfigurationHandler(GatewayConfigurationHandler gatewayConfigurationHandler) {
		this.gatewayConfigurationHandler = gatewayConfigurationHandler;
	}

	public void setLdapSyncHandler(LdapSyncHandler ldapSyncHandler) {
		this.ldapSyncHandler = ldapSyncHandler;
	}

	public void setGatewayLogsHandler(GatewayLogsHandler gatewayLogsHandler) {
		this.gatewayLogsHandler = gatewayLogsHandler;
	}

}

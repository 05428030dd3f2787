/*
 * Exposes LDAP user creation, update and deletion as JSON endpoints under /provisioning/ldap/user:
 * POST adds, while PUT and DELETE on /{username} edit and remove. Each endpoint returns
 * NOT_CONFIGURED while the gateway is unconfigured; add and update then decrypt the body in place
 * with decryptLDAPAuthRequest before handing it to LDAPAuthHandler. Both handlers come through
 * setters and must be set before the first request.
 */
package com.calsator.ws;

import com.calsator.dto.LDAPAuthRequest;
import com.calsator.dto.LDAPAuthResponse;
import com.calsator.handler.GatewayConfigurationHandler;
import com.calsator.handler.LDAPAuthHandler;
import com.calsator.util.EncryptionUtils;
import com.calsator.util.Messages;

import javax.naming.NamingException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Path("/provisioning/ldap/user")
public class UserProvisioningService {
	
	static final Logger LOGGER = LogManager.getLogger(UserProvisioningService.class);
	
	private LDAPAuthHandler ldapAuthHandler;
	private GatewayConfigurationHandler gatewayConfigurationHandler;

	@POST @Produces(MediaType.APPLICATION_JSON) @Consumes(MediaType.APPLICATION_JSON)
	public LDAPAuthResponse addNewUser(LDAPAuthRequest ldapAuthRequest) {
		
		LOGGER.debug("UserProvisioningService addNewUser");
		
		if(!gatewayConfigurationHandler.isConfigured()) {
			return new LDAPAuthResponse("ADD USER", "NOT_CONFIGURED", Messages.getMessage("ldap.configuration.not.configured"), null, 0);
		}
		
		// Runs only after the configuration check, so the handler always receives the decrypted
		// request.
		this.decryptLDAPAuthRequest(ldapAuthRequest);
		LOGGER.debug("Request: {}", ldapAuthRequest);
		

		return ldapAuthHandler.addNewUser(ldapAuthRequest);
	}
	
	@PUT @Path("{username}") @Produces(MediaType.APPLICATION_JSON) @Consumes(MediaType.APPLICATION_JSON)
	public LDAPAuthResponse updateUser(LDAPAuthRequest ldapAuthRequest, @PathParam("username") String username) throws NamingException {
		
		LOGGER.debug("UserProvisioningService updateUser");
		
		if(!gatewayConfigurationHandler.isConfigured()) {
			return new LDAPAuthResponse("EDIT USER", "NOT_CONFIGURED", Messages.getMessage("ldap.configuration.not.configured"), null, 0);
		}
		
		this.decryptLDAPAuthRequest(ldapAuthRequest);
		LOGGER.debug("Request: {}", ldapAuthRequest);
		
		// The path username is passed as received; only the body fields go through decryption.
		return ldapAuthHandler.updateUser(ldapAuthRequest, username);
	}

	@DELETE @Path("{username}") @Produces(MediaType.APPLICATION_JSON) @Consumes(MediaType.APPLICATION_JSON)
	public LDAPAuthResponse deleteUser(@PathParam("username") String username) {
		
		LOGGER.debug("UserProvisioningService deleteUser");
		
		if(!gatewayConfigurationHandler.isConfigured()) {
			return new LDAPAuthResponse("DELETE USER", "NOT_CONFIGURED", Messages.getMessage("ldap.configuration.not.configured"), null, 0);
		}
	
		// No body and no decryption here: the path username goes to the handler unchanged.
		return ldapAuthHandler.deleteUser(username);
	}	
	
	/**
	 * Same steps as in LDAPAuthService: the key is customer.token.key or the loaded default, the
	 * username is always decrypted and six other fields only when non-blank, all in place. It runs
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
	
	public void setLdapAuthHandler(LDAPAuthHandler ldapAuthHandler) {
		this.ldapAuthHandler = ldapAuthHandler;
	}

	public void setGatewayConfigurationHandler(GatewayConfigurationHandler gatewayConfigurationHandler) {
		this.gatewayConfigurationHandler = gatewayConfigurationHandler;
	}
}

/*
 * Backs a Struts 2 admin screen for creating, editing, deleting, testing and toggling sync on
 * named LDAP gateway configurations. Configurations are known only by the semicolon-separated
 * "ldap.identifiers" property, which most actions split into ldapIdentifiers before checking or
 * changing an entry through GatewayConfigurationHandler. edit() must run before update() in the
 * same session, because it stores the identifier in the session under "edit_identifier" and
 * update() refuses any other identifier. Saves and updates clean the profile-field pairs first and
 * then ask LdapSyncHandler to refresh its connections. Each entry point also sets userName from
 * the decrypted "customer.username" property.
 */
package com.calsator.action;

import com.calsator.dto.GatewayConfiguration;
import com.calsator.dto.LDAPAuthResponse;
import com.calsator.handler.GatewayConfigurationHandler;
import com.calsator.handler.LDAPAuthHandler;
import com.calsator.handler.LdapSyncHandler;
import com.calsator.util.EncryptionUtils;
import com.calsator.util.Messages;
import com.calsator.util.PropertiesRegistry;
import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.ActionSupport;
import com.opensymphony.xwork2.Preparable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.struts2.ServletActionContext;
import org.apache.struts2.dispatcher.SessionMap;

public class LdapConfigurationAction extends ActionSupport implements Preparable {

	static final Logger LOGGER = LogManager.getLogger(LdapConfigurationAction.class);
	
	private GatewayConfigurationHandler gatewayConfigurationHandler;
	
	private List<GatewayConfiguration> gatewayConfigurationList;
	private GatewayConfiguration configuration;
	private LdapSyncHandler ldapSyncHandler;
	private LDAPAuthHandler ldapAuthHandler;
	private Map<String, String> idpUserProfileFieldsMap;
	private Map<String, String> idpUserProfileFieldsNameList;
	Map<String, String> ldapSearchFilterMap;
	List<String> ldapIdentifiers;
	private String userName;

	/**
	 * Set once per action instance from the property registry;
	 * populateidpUserProfileFieldsNameList reads the property again on its own and does not use
	 * this field.
	 */
	private int maxAttributes = getMaxAttributesOrDefault();

	/**
	 * Returns the "max.user.profile.attributes" setting, first writing "50" into the registry when
	 * it is blank so later reads find it. A value that is present but not numeric, such as "abc",
	 * is logged and 50 is returned without changing the stored property.
	 */
	private static int getMaxAttributesOrDefault() {
	    String value = PropertiesRegistry.getPropertyForKey("max.user.profile.attributes");

	    if (StringUtils.isBlank(value)) {
	        PropertiesRegistry.addProperty("max.user.profile.attributes", "50");
	        value = PropertiesRegistry.getPropertyForKey("max.user.profile.attributes");
	    }

	    try {
	        return Integer.parseInt(Objects.requireNonNull(value));
	    } catch (NumberFormatException e) {
	        LOGGER.error("Invalid format for 'max.user.profile.attributes': '{}'. Falling back to 50.", value);
	        return 50;
	    }
	}
	
	/**
	 * Rebuilds the map on every call, keyed by the filter text with its label as the value;
	 * LinkedHashMap keeps insertion order so the choices list in this order. "?" marks where the
	 * user's login value goes, "<group-dn>" style tokens are templates to edit, and the "custom"
	 * key stands for a filter typed by the user.
	 */
	public Map<String, String> getLdapSearchFilterMap() {
		
		ldapSearchFilterMap = new LinkedHashMap<>();
		ldapSearchFilterMap.put("(&(|(samaccountname=?)(userprincipalname=?)(mail=?))(objectClass=user))", "Basic User Filter");
		ldapSearchFilterMap.put("(&(|(samaccountname=?)(userprincipalname=?)(mail=?))(objectClass=user)(!(UserAccountControl:1.2.840.113556.1.4.803:=2)))", "Enabled User Filter");
		ldapSearchFilterMap.put("(&(memberof=<group-dn>)(|(samaccountname=?)(userprincipalname=?)(mail=?))(objectClass=user)(!(UserAccountControl:1.2.840.113556.1.4.803:=2)))", "User in Single Group Custom Filter");
		ldapSearchFilterMap.put("(&(|(memberof=<group1-dn>)(memberof=<group2-dn>))(|(samaccountname=?)(userprincipalname=?)(mail=?))(objectClass=user)(!(UserAccountControl:1.2.840.113556.1.4.803:=2)))", "User in Multiple Groups Custom Filter");
		ldapSearchFilterMap.put("custom", "Write Your Custom Filter");
		return ldapSearchFilterMap;
		
	}
	
	/**
	 * Pairs profile field names with values by index for the edit view. The names list drives the
	 * loop, so the values list must be at least as long. A repeated name keeps its first position
	 * but takes the last value.
	 */
	private void initIdpUserProfileFields() {
		idpUserProfileFieldsMap = new LinkedHashMap<>();
		for(int i = 0; i < configuration.getIdpUserProfileFieldNames().size(); i++) {
			idpUserProfileFieldsMap.put(
					configuration.getIdpUserProfileFieldNames().get(i),
					configuration.getIdpUserProfileFieldValues().get(i)
			);
		}
	}
		
	public HttpServletRequest getHttpServletRequest() {
		return ServletActionContext.getRequest();
	}
	
	/**
	 * Builds the result name from two parts: "EDIT" or "SAVE" from the ldapbinduserstoreoperation
	 * parameter, then "SUCCESS" or "INPUT". For example, editldapconfig with a successful ping
	 * gives "EDITSUCCESS". When neither test button was sent the bare "EDIT" or "SAVE" is
	 * returned.
	 */
	public String testBindConnection() {
		
		String returnString = "";
		
		try {
			userName = EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("customer.username"), EncryptionUtils.loadKey());
			
			HttpServletRequest request = getHttpServletRequest();
			
			String currentLDAPConnectionButton = request.getParameter("test_ldap_connection_button");
			String currentLDAPBindAccountButton = request.getParameter("test_bind_account_button");
			
			String ldapOperation = request.getParameter("ldapbinduserstoreoperation");
			
			// The form is read into a configuration but never persisted here; the tests use the
			// server and bind values exactly as submitted.
			configuration = gatewayConfigurationHandler.getGatewayConfigurationFromRequest(request);
			
			String password = configuration.getBindAccountPassword();
			String bindAccountName = configuration.getBindAccountDN();
			String ldapServer = configuration.getLdapServer();
			
			ldapIdentifiers = Arrays.asList(gatewayConfigurationHandler.getPropertyForKey("ldap.identifiers", null).split(";"));
			
			if(StringUtils.equals(ldapOperation, "editldapconfig")) {
				returnString = "EDIT";
			} else {
				returnString = "SAVE";
			}
			
			LDAPAuthResponse ldapAuthResponse;
			
			// The connection button is checked first, so if both buttons arrive only the server
			// ping runs.
			if(StringUtils.isNotEmpty(currentLDAPConnectionButton)) {
				if(StringUtils.isBlank(ldapServer)) {
					addActionError(Messages.getMessage("ldap.server.invalid.url"));
					returnString += "INPUT";
					return returnString;
				}
				ldapAuthResponse = ldapAuthHandler.pingServer(ldapServer);
				
				// The ping status must equal "SUCCESS" exactly, while the bind test below accepts
				// it in any case.
				if("SUCCESS".equals(ldapAuthResponse.getStatusCode())) {
					addActionMessage(Messages.getMessage("ldap.connection.success"));
					returnString += "SUCCESS";
					return returnString;
				} else {
					addActionError(Messages.getMessage("ldap.server.connection.error"));
					returnString += "INPUT";
					return returnString;
				}
			} else if(StringUtils.isNotEmpty(currentLDAPBindAccountButton)) {
				if(StringUtils.isBlank(bindAccountName)) {
					addActionError(Messages.getMessage("error.bind.account.name.blank"));
					returnString += "INPUT";
					return returnString;
				}
				
				if(StringUtils.isBlank(password)) {
					addActionError(Messages.getMessage("error.bind.account.password.blank"));
					returnString += "INPUT";
					return returnString;
				}
				
				// Runs only after both the bind DN and the password are non-blank; the server
				// address is not checked on this path.
				ldapAuthResponse = ldapAuthHandler.testLDAPBind(password, bindAccountName, ldapServer);
				
				if(StringUtils.equalsIgnoreCase(ldapAuthResponse.getStatusCode(), "SUCCESS")) {
					addActionMessage(Messages.getMessage("ldap.bind.connection.success"));
					returnString += "SUCCESS";
					return returnString;
				} else {
					addActionError(Messages.getMessage("ldap.bind.connection.error"));
					returnString += "INPUT";
					return returnString;
				}
			} else {
				return returnString;
			}
			
		} catch(Exception e) {
			// An exception thrown before returnString is set, for example while decrypting
			// userName, leaves it empty, so the result is just "INPUT" rather than "SAVEINPUT" or
			// "EDITINPUT".
			returnString += "INPUT";
			addActionError(getText("Exception : " + e.getMessage()));
			return returnString;
		}
		
	}
		
	/**
	 * Trims every name and value and keeps only the pairs where both are non-blank, then replaces
	 * both lists. For example, names ["a ", " ", "b"] with values ["1", "2", ""] become ["a"] and
	 * ["1"]. Because the lists are filtered together, names and values stay aligned by index.
	 */
	private void validateIdpUserProfileFields() {
		List<String> fieldNames = new ArrayList<>();
		List<String> fieldValues = new ArrayList<>();

		for (int i = 0; i < configuration.getIdpUserProfileFieldNames().size(); i++) {
			String fieldName = configuration.getIdpUserProfileFieldNames().get(i).trim();
			String fieldValue = configuration.getIdpUserProfileFieldValues().get(i).trim();

			if (StringUtils.isNotBlank(fieldName) && StringUtils.isNotBlank(fieldValue)) {
				fieldNames.add(fieldName);
				fieldValues.add(fieldValue);
			}
		}

		configuration.setIdpUserProfileFieldNames(fieldNames);
		configuration.setIdpUserProfileFieldValues(fieldValues);
	}
	
	/**
	 * Builds the dropdown of profile fields: an empty-key prompt, "alternateEmail", then
	 * customAttribute1 through customAttributeN. With N = 3 this gives five entries. A blank
	 * setting is stored as "50" and used as 50.
	 */
	private void populateidpUserProfileFieldsNameList() {
		String maxAttrValue = PropertiesRegistry.getPropertyForKey("max.user.profile.attributes");

	    if (StringUtils.isBlank(maxAttrValue)) {
	        PropertiesRegistry.addProperty("max.user.profile.attributes", "50");
	        maxAttrValue = "50";
	    }

	    int maxAttributes = Integer.parseInt(maxAttrValue);
	    
	    LOGGER.debug("Max Attribute Value in populateidpUserProfileFieldsNameList: "+maxAttributes);

	    idpUserProfileFieldsNameList = new LinkedHashMap<>();
	    
	    idpUserProfileFieldsNameList.put("", "Select User Profile Field");
	    idpUserProfileFieldsNameList.put("alternateEmail", "Alternate Email");

	    for (int i = 1; i <= maxAttributes; i++) {
	        idpUserProfileFieldsNameList.put("customAttribute" + i, "Custom Attribute " + i);
	    }
	}

	
	/**
	 * Leaves gatewayConfigurationList and ldapIdentifiers unchanged when the identifiers property
	 * is blank, so the view may see null or values from earlier in the request.
	 */
	private void getAllLdapConfigurations() {
		
		String allLdapIdentifiers = gatewayConfigurationHandler.getPropertyForKey("ldap.identifiers", null);
		
		if(StringUtils.isNotBlank(allLdapIdentifiers)) {
			ldapIdentifiers = Arrays.asList(allLdapIdentifiers.split(";"));
			gatewayConfigurationList = gatewayConfigurationHandler.getGatewayConfigurationList(ldapIdentifiers);
			LOGGER.debug("GatewayConfigurationList Size: "+gatewayConfigurationList.size());
			LOGGER.debug("GatewayConfigurataionList Values: "+gatewayConfigurationList.toString());
		}
	
	}
	
	@Override
	public void prepare() throws Exception {
		LOGGER.debug("LdapConfigurationAction prepare");
	}
	
	/**
	 * Prepares an unsaved configuration whose attribute names are prefilled with common directory
	 * attributes for the add form; nothing is stored.
	 */
	public String add() {
		LOGGER.debug("LdapConfigurationAction add");
		
		userName = EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("customer.username"), EncryptionUtils.loadKey());
		
		configuration = new GatewayConfiguration();
		configuration.setFirstNameAttribute("givenName");
		configuration.setLastNameAttribute("sn");
		configuration.setEmailAttribute("mail");
		configuration.setUsernameAttribute("samaccountname");
		configuration.setPhoneAttribute("telephonenumber");
		
		return "SUCCESS";
	}

	/**
	 * Save LDAP Configuration.
	 */
	public String save() {
		LOGGER.debug("save");
		try {
			userName = EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("customer.username"), EncryptionUtils.loadKey());
			
			HttpServletRequest request = ServletActionContext.getRequest();
			
			// The duplicate check runs before the form is read, so an existing identifier is
			// rejected before any configuration is built.
			ldapIdentifiers = Arrays.asList(gatewayConfigurationHandler.getPropertyForKey("ldap.identifiers", null).split(";"));
			
			String identifier = request.getParameter("identifier");
			LOGGER.debug("Identifier in request: {}", identifier);
			
			// Uses the raw "identifier" request parameter, which is also the key passed to
			// addLdapGatewayConfiguration below.
			if(ldapIdentifiers.contains(identifier)) {
				LOGGER.debug("Identifier already exists.");
				addActionError("Identifier already exists. Please add a unique identifier for the configuration.");
				return "ERROR";
			}
			
			configuration = gatewayConfigurationHandler.getGatewayConfigurationFromRequest(request);
			// Field pairs are cleaned before persisting so blank rows from the form are not
			// stored.
			validateIdpUserProfileFields();
			
			gatewayConfigurationHandler.addLdapGatewayConfiguration(identifier, configuration);
			// Sync connections are refreshed only after the new configuration has been added.
			ldapSyncHandler.getAllLdapConnectionToSync(request);
		} catch (Exception e) {
			addActionError("There was an unexpected error while saving the LDAP configuration.");
			LOGGER.error(e.getMessage(), e);
			return "ERROR";
		}
		
		addActionMessage("LDAP Configuration Added");
		return "SUCCESS";
	}

	/**
	 * Edit LDAP Configuration
	 */
	public String edit() {
		LOGGER.debug("edit");
		userName = EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("customer.username"), EncryptionUtils.loadKey());
		
		HttpServletRequest request = ServletActionContext.getRequest();
		String identifier = request.getParameter("identifier");
		LOGGER.debug("Modifying Ldap: {}", identifier);
		
		// The identifier is stored even when blank; update() later compares the submitted
		// identifier with this session value, which blocks renaming during an edit.
		SessionMap session = (SessionMap) ActionContext.getContext().getSession();
		session.put("edit_identifier", identifier);
		if(StringUtils.isNotBlank(identifier)) {
			configuration = gatewayConfigurationHandler.getGatewayConfigurationForIdentifier(identifier);
			// Fills idpUserProfileFieldsMap from the loaded configuration so the edit form can
			// show existing name/value pairs.
			initIdpUserProfileFields();
			return "SUCCESS";
		} else {
			LOGGER.debug("Identifier does not exist.");
			addActionError("You are editing unknown ldap identifier. Please edit the already existing ldap configuration.");
			return "ERROR";
		}
		
	}

	/**
	 * Update Existing LDAP Configuration
	 */
	public String update() {
		try {
			LOGGER.debug("update");
			userName = EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("customer.username"), EncryptionUtils.loadKey());
			
			HttpServletRequest request = ServletActionContext.getRequest();
			
			configuration = gatewayConfigurationHandler.getGatewayConfigurationFromRequest(request);
			LOGGER.debug("LDAP: {}", configuration);
			
			ldapIdentifiers = Arrays.asList(gatewayConfigurationHandler.getPropertyForKey("ldap.identifiers", null).split(";"));
			
			SessionMap session = (SessionMap) ActionContext.getContext().getSession();
			// The identifier in the form must equal the one stored by edit(); this check runs
			// before the identifier is checked against the stored list.
			if(!(session.get("edit_identifier").equals(configuration.getIdentifier()))) {
				LOGGER.debug("Identifier cannot be change");
				addActionError("You can not change the configuration identifier");
				return "ERROR";
			}
			
			// Updating needs the identifier both non-blank and already present in
			// "ldap.identifiers"; unknown identifiers are rejected rather than created.
			if(StringUtils.isNotBlank(configuration.getIdentifier()) && ldapIdentifiers.contains(configuration.getIdentifier())) {
				
				validateIdpUserProfileFields();
				gatewayConfigurationHandler.updateLdapGatewayConfiguration(configuration.getIdentifier(), configuration);
				// As in save(), LDAP sync connections are refreshed only after the change has been
				// stored.
				ldapSyncHandler.getAllLdapConnectionToSync(request);
				return "SUCCESS";
			} else {
				LOGGER.debug("Identifier does not exist.");
				addActionError("You are editing unknown ldap identifier. Please edit the already existing ldap configuration.");
				return "ERROR";
			}
		} catch (Exception e) {
			addActionError("There was an unexpected error while saving the LDAP configuration.");
			LOGGER.error(e.getMessage(), e);
			return "ERROR";
		}
	}

	/**
	 * Delete the existing LDAP Configuration
	 */
	public String delete() {
		userName = EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("customer.username"), EncryptionUtils.loadKey());
		
		LOGGER.debug("LdapConfigurationAction delete");
		
		HttpServletRequest request = ServletActionContext.getRequest();
		String identifier = request.getParameter("identifier");
		
		LOGGER.debug("Identifier to be deleted: "+identifier);
		
		// The full identifier list is passed along with the target so the handler can work out the
		// remaining identifiers.
		ldapIdentifiers = Arrays.asList(gatewayConfigurationHandler.getPropertyForKey("ldap.identifiers", null).split(";"));
		
		// Deletes only an identifier that is non-blank and present in the stored list; anything
		// else produces "ERROR" and changes nothing.
		if(StringUtils.isNotBlank(identifier) && ldapIdentifiers.contains(identifier)) {
			 
			gatewayConfigurationHandler.deleteLdapConfiguration(ldapIdentifiers, identifier);
			return "SUCCESS";
		} else {
			LOGGER.debug("Error while deleting the Identifier.");
			addActionError("Unable to delete the Ldap Indentifier.");
			return "ERROR";
		}
	}

	/**
	 * Enable/Disable Synchronization for the given LDAP Configuration
	 */
	public String updateConfigSync() {
		LOGGER.debug("Enable/Disable Sync");
		userName = EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("customer.username"), EncryptionUtils.loadKey());
		
		HttpServletRequest request = ServletActionContext.getRequest();
		String identifier = request.getParameter("identifier");
		LOGGER.debug("Modifying Ldap: {}", identifier);
		
		if(StringUtils.isNotBlank(identifier)) {
			configuration = gatewayConfigurationHandler.getGatewayConfigurationForIdentifier(identifier);
			
			// Flips the scheduler flag: a configuration that was scheduled becomes unscheduled and
			// the reverse, then the result is written back under the same identifier.
			if(configuration.getAddToScheduler()) {

				configuration.setAddToScheduler(false);
			} else {

				configuration.setAddToScheduler(true);
			}

			gatewayConfigurationHandler.updateLdapGatewayConfiguration(identifier, configuration);
			
			addActionMessage(Messages.getMessage("ldap.conf.updated"));
			
			// Reloads the list after the change so the page returned on "SUCCESS" shows the new
			// sync state.
			getAllLdapConfigurations();
			return "SUCCESS";
		} else {
			LOGGER.debug("Identifier does not exist.");
			addActionError("You are editing unknown ldap identifier. Please edit the already existing ldap configuration.");
			return "ERROR";
		}
	}

	/**
	 * Default listing action: loads every configured LDAP gateway into gatewayConfigurationList
	 * for the overview page.
	 */
	public String execute()  {
		
		LOGGER.debug("LdapConfigurationAction execute");
		
		ActionContext.getContext().getSession();
		
		userName = EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("customer.username"), EncryptionUtils.loadKey());
		
		getAllLdapConfigurations();
		
		return "SUCCESS";
	}

	public int getMaxAttributes() {
		return maxAttributes;
	}

	public void setMaxAttributes(int maxAttributes) {
		this.maxAttributes = maxAttributes;
	}
	
	public List<String> getLdapIdentifiers() {
		return ldapIdentifiers;
	}

	public void setLdapIdentifiers(List<String> ldapIdentifiers) {
		this.ldapIdentifiers = ldapIdentifiers;
	}
	
	public void setGatewayConfigurationHandler(GatewayConfigurationHandler gatewayConfigurationHandler) {
		this.gatewayConfigurationHandler = gatewayConfigurationHandler;
	}

	public List<GatewayConfiguration> getGatewayConfigurationList() {
		return gatewayConfigurationList;
	}

	public void setGatewayConfigurationList(List<GatewayConfiguration> gatewayConfigurationList) {
		this.gatewayConfigurationList = gatewayConfigurationList;
	}

	public GatewayConfiguration getConfiguration() {
		return configuration;
	}

	public void setConfiguration(GatewayConfiguration configuration) {
		this.configuration = configuration;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Map<String, String> getIdpUserProfileFieldsMap() {
		return idpUserProfileFieldsMap;
	}
	
	public void setLdapSyncHandler(LdapSyncHandler ldapSyncHandler) {
		this.ldapSyncHandler = ldapSyncHandler;
	}

	public LdapSyncHandler getLdapSyncHandler() {
		return ldapSyncHandler;
	}

	public LDAPAuthHandler getLdapAuthHandler() {
		return ldapAuthHandler;
	}

	public void setLdapAuthHandler(LDAPAuthHandler ldapAuthHandler) {
		this.ldapAuthHandler = ldapAuthHandler;
	}

	/**
	 * Rebuilds the list on every read so it follows the current registry setting instead of a
	 * value cached in the action.
	 */
	public Map<String, String> getIdpUserProfileFieldsNameList() {
		populateidpUserProfileFieldsNameList();
		return idpUserProfileFieldsNameList;
	}

	public void setIdpUserProfileFieldsNameList(Map<String, String> idpUserProfileFieldsNameList) {
		this.idpUserProfileFieldsNameList = idpUserProfileFieldsNameList;
	}

}

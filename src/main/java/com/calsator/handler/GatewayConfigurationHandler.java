/*
 * Stores, reads and removes LDAP gateway configurations in PropertiesRegistry, one encrypted
 * property per field under a key made of the identifier plus a dotted suffix. A plain,
 * semicolon-separated "ldap.identifiers" property lists which identifiers exist. A request is
 * parsed into a GatewayConfiguration by getGatewayConfigurationFromRequest, then written by
 * addLdapGatewayConfiguration or updateLdapGatewayConfiguration. Reads go through
 * getPropertyForKey, which decrypts with the key from EncryptionUtils.loadKey. Add, update and
 * delete also write an audit entry through the injected GatewayLogsHandler and a
 * GatewayConfigurationHistory call, so they must run inside a Struts action after
 * setGatewayLogsHandler.
 */
package com.calsator.handler;

import com.calsator.dto.GatewayConfiguration;
import com.calsator.dto.GatewayLogs;
import com.calsator.gateway.history.caller.GatewayConfigurationHistory;
import com.calsator.util.EncryptionUtils;
import com.calsator.util.PropertiesRegistry;
import com.opensymphony.xwork2.ActionContext;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.struts2.ServletActionContext;

/**
 * Handler class for handling gateway configurations.
 */
public class GatewayConfigurationHandler {

    private static final Logger LOGGER = LogManager.getLogger(GatewayConfigurationHandler.class);
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
    /**
     * Injected through setGatewayLogsHandler; add, update and delete call it unconditionally, so
     * it must be set before any of them runs.
     */
    private GatewayLogsHandler gatewayLogsHandler;

    /**
     * Returns gateway configuration for a particular key
     * @param key Key
     * @param encryptionKey Key used to decrypt the stored value, or null to return it as stored
     * @return Value for that Key
     */
    public String getPropertyForKey(String key, String encryptionKey) {
        LOGGER.trace("GatewayConfigurationHandler getPropertyForKey: " + key);
        // A non-null key means the stored value is an encrypt2 ciphertext, as written by the add
        // and update methods; callers pass null only for plain properties such as
        // "ldap.identifiers".
        if(encryptionKey != null) {
            return EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey(key), encryptionKey);
        }
        return PropertiesRegistry.getPropertyForKey(key);
    }

    /**
     * Builds an unsaved configuration from form parameters; nothing here encrypts or persists it.
     * Every parameter read with trim() must be present, since getParameter returns null for a
     * missing one and trim then throws NullPointerException.
     */
    public GatewayConfiguration getGatewayConfigurationFromRequest(HttpServletRequest request) {
        GatewayConfiguration gatewayConfiguration = new GatewayConfiguration();
        gatewayConfiguration.setIdentifier(request.getParameter("identifier").trim());
        gatewayConfiguration.setLdapServer(request.getParameter("serverUrl").trim());
        gatewayConfiguration.setBindAccountDN(request.getParameter("bindAccountDN").trim());
        gatewayConfiguration.setBindAccountPassword(request.getParameter("bindAccountPassword").trim());

        gatewayConfiguration.setSearchBase(request.getParameter("searchBase").trim());
        gatewayConfiguration.setSearchBaseForGroups(request.getParameter("searchBaseForGroups").trim());
        gatewayConfiguration.setLdapSearchFilter(request.getParameter("searchFilter").trim());
        gatewayConfiguration.setDomainName(request.getParameter("domainName").trim());
        gatewayConfiguration.setFirstNameAttribute(request.getParameter("firstNameAttribute").trim());
        gatewayConfiguration.setLastNameAttribute(request.getParameter("lastNameAttribute").trim());
        gatewayConfiguration.setEmailAttribute(request.getParameter("emailAttribute").trim());
        gatewayConfiguration.setUsernameAttribute(request.getParameter("usernameAttribute").trim());
        gatewayConfiguration.setPhoneAttribute(request.getParameter("phoneAttribute").trim());
        gatewayConfiguration.setLdapAttributes(request.getParameter("ldapAttributes").trim());
        // The two profile-field arrays arrive under bracketed names; when absent they become empty
        // lists, so later code never sees null. Arrays.asList gives a fixed-size list backed by
        // the request's array, so adding to it later throws.
        if(request.getParameterValues("idpUserProfileFieldNames[]") != null) {
            gatewayConfiguration.setIdpUserProfileFieldNames(Arrays.asList(request.getParameterValues("idpUserProfileFieldNames[]")));
        } else {
            gatewayConfiguration.setIdpUserProfileFieldNames(new ArrayList<>());
        }
        if(request.getParameterValues("idpUserProfileFieldValues[]") != null) {
            gatewayConfiguration.setIdpUserProfileFieldValues(Arrays.asList(request.getParameterValues("idpUserProfileFieldValues[]")));
        } else {
            gatewayConfiguration.setIdpUserProfileFieldValues(new ArrayList<>());
        }
        // Boolean.valueOf is true only for "true" in any letter case; a missing or other value
        // yields false.
        gatewayConfiguration.setAddToScheduler(Boolean.valueOf(request.getParameter("addToScheduler")));
        // The group attributes are neither trimmed nor required, so they may stay null here.
        gatewayConfiguration.setGroupAttribute(request.getParameter("groupAttribute"));
        gatewayConfiguration.setGroupNameAttribute(request.getParameter("groupNameAttribute"));

        return gatewayConfiguration;
    }

    /**
     * Appends the delimiter after every element, including the last: ("," , [a, b]) gives "a,b,".
     * An empty list gives "".
     */
    public String listToString(String delimeter, List<String> list) {
        String result = "";
        for(String t : list) {
            result = result +  t + delimeter;
        }
        return result;
    }

    /**
     * Each of the four customer values is encrypted with the default key and overwrites its fixed
     * property through updateProperty.
     */
    public void saveEncryptionKeys(String customerId, String tokenKey, String apiKey, String username) {
        LOGGER.debug("GatewayConfigurationHandler saveEncryptionKeys");
        String defaultEncryptionKey = EncryptionUtils.loadKey();
        LOGGER.debug("Default EncryptionKey loaded");
        PropertiesRegistry.updateProperty("customer.id", EncryptionUtils.encrypt2(customerId, defaultEncryptionKey));
        PropertiesRegistry.updateProperty("customer.token.key", EncryptionUtils.encrypt2(tokenKey, defaultEncryptionKey));
        PropertiesRegistry.updateProperty("customer.api.key", EncryptionUtils.encrypt2(apiKey, defaultEncryptionKey));
        PropertiesRegistry.updateProperty("customer.username", EncryptionUtils.encrypt2(username, defaultEncryptionKey));
        LOGGER.debug("Key Configuration Saved");
    }

    /**
     * Rebuilds every configuration listed in "ldap.identifiers", each with its own set of
     * decrypts, and returns the first whose domain name equals the argument ignoring case, or null
     * when none does.
     */
    public GatewayConfiguration getGatewayConfigurationForDomain(String domainName) {
        LOGGER.debug("GatewayConfigurationHandler getGatewayConfigurationForDomain");
        // The identifier list is stored unencrypted, so it is read with a null key. For example,
        // "corp;lab" splits into [corp, lab].
        List<String> ldapIdentifiers = Arrays.asList(getPropertyForKey("ldap.identifiers", null).split(";"));
        List<GatewayConfiguration> gatewayConfigurationList = getGatewayConfigurationList(ldapIdentifiers);
        GatewayConfiguration config = null;
        for(GatewayConfiguration configuration : gatewayConfigurationList) {
            if(StringUtils.equalsIgnoreCase(configuration.getDomainName(), domainName)){
                config = configuration;
                break;
            }
        }
        // ObjectUtils.equals(config, null) is a null-safe check, true only when the loop found no
        // match.
        if(ObjectUtils.equals(config, null)) {
            LOGGER.debug("No configuration found for this domain.");
        } else {
            LOGGER.debug("Selected Configuration: " + config.toString());
        }
        return config;
    }

    /**
     * Reads each per-identifier property and decrypts it with the default key, producing the same
     * field set that addLdapGatewayConfiguration writes. The key suffixes here must stay identical
     * to those in add, update and delete, or stored values will not be found.
     */
    public GatewayConfiguration getGatewayConfigurationForIdentifier(String identifier) {
        LOGGER.debug("GatewayConfigurationHandler getGatewayConfigurationForIdentifier");
        GatewayConfiguration config = new GatewayConfiguration();

        String defaultEncryptionKey = EncryptionUtils.loadKey();
        config.setDomainName(getPropertyForKey(identifier + ".domain.name", defaultEncryptionKey));
        config.setLdapServer(getPropertyForKey(identifier + ".server", defaultEncryptionKey));
        config.setBindAccountDN(getPropertyForKey(identifier + ".bind.account.distinguished.name", defaultEncryptionKey));
        config.setBindAccountPassword(getPropertyForKey(identifier + ".bind.account.password", defaultEncryptionKey));

        config.setSearchBase(getPropertyForKey(identifier+".search.base",defaultEncryptionKey));
        config.setSearchBaseForGroups(getPropertyForKey(identifier+".search.base.for.groups",defaultEncryptionKey));
        config.setLdapSearchFilter(getPropertyForKey(identifier+".search.filter",defaultEncryptionKey));
        config.setFirstNameAttribute(getPropertyForKey(identifier + ".first.name.attribute", defaultEncryptionKey));
        config.setLastNameAttribute(getPropertyForKey(identifier + ".last.name.attribute", defaultEncryptionKey));
        config.setEmailAttribute(getPropertyForKey(identifier + ".email.attribute", defaultEncryptionKey));
        config.setUsernameAttribute(getPropertyForKey(identifier + ".username.attribute", defaultEncryptionKey));
        config.setPhoneAttribute(getPropertyForKey(identifier +".phone.attribute", defaultEncryptionKey));
        config.setLdapAttributes(getPropertyForKey(identifier + ".search.attributes", defaultEncryptionKey));
        // The stored profile-field strings come from the AsString getters used at save time; the
        // FromString setters turn them back into lists.
        config.setIdpUserProfileFieldNamesFromString(getPropertyForKey(identifier + ".user.profile.field.names", defaultEncryptionKey));
        config.setIdpUserProfileFieldValuesFromString(getPropertyForKey(identifier + ".user.profile.field.values", defaultEncryptionKey));
        // The flag was stored as the encrypted text of String.valueOf, so after decryption
        // Boolean.valueOf restores it, with anything other than "true" giving false.
        config.setAddToScheduler(Boolean.valueOf(getPropertyForKey(identifier+".add.to.sync",defaultEncryptionKey)));
        config.setGroupAttribute(getPropertyForKey(identifier+".group.attribute",defaultEncryptionKey));
        config.setGroupNameAttribute(getPropertyForKey(identifier+".group.name.attribute",defaultEncryptionKey));
        // The identifier is not a stored property; it is taken from the argument so the returned
        // object can be saved back under the same keys.
        config.setIdentifier(identifier);

        return config;
    }

    /**
     * Returns one configuration per identifier, in list order. Duplicate identifiers produce
     * duplicate entries.
     */
    public List<GatewayConfiguration> getGatewayConfigurationList(List<String> ldapIdentifiers) {
        LOGGER.debug("GatewayConfigurationHandler getGatewayConfigurationList");
        List<GatewayConfiguration> gatewayConfigurationList = new ArrayList<>();
        EncryptionUtils.loadKey();

        for(String identifier : ldapIdentifiers) {
            LOGGER.debug("Identifier: " + identifier);
            gatewayConfigurationList.add(getGatewayConfigurationForIdentifier(identifier));
        }

        return gatewayConfigurationList;
    }

    /**
     * Writes every field as a new encrypted property, then appends the identifier to
     * "ldap.identifiers". Unlike update, null group attributes are passed to encrypt2 as is.
     */
    public void addLdapGatewayConfiguration(String identifier, GatewayConfiguration gatewayConfiguration) {
        GatewayLogs logs = null;
        LOGGER.debug("GatewayConfigurationHandler addLdapGatewayConfiguration: " + identifier);
        LOGGER.debug("GatewayConfiguration: " + gatewayConfiguration.toString());
        String defaultEncryptionKey = EncryptionUtils.loadKey();
        LOGGER.debug("Default Encryption Key loaded");

        PropertiesRegistry.addProperty(identifier + ".domain.name", EncryptionUtils.encrypt2(gatewayConfiguration.getDomainName(), defaultEncryptionKey));
        PropertiesRegistry.addProperty(identifier + ".server", EncryptionUtils.encrypt2(gatewayConfiguration.getLdapServer(), defaultEncryptionKey));
        PropertiesRegistry.addProperty(identifier + ".bind.account.distinguished.name", EncryptionUtils.encrypt2(gatewayConfiguration.getBindAccountDN(), defaultEncryptionKey));
        PropertiesRegistry.addProperty(identifier + ".bind.account.password", EncryptionUtils.encrypt2(gatewayConfiguration.getBindAccountPassword(), defaultEncryptionKey));

        PropertiesRegistry.addProperty(identifier+".search.filter", EncryptionUtils.encrypt2(gatewayConfiguration.getLdapSearchFilter(), defaultEncryptionKey));
        PropertiesRegistry.addProperty(identifier+".search.base", EncryptionUtils.encrypt2(gatewayConfiguration.getSearchBase(), defaultEncryptionKey));
        PropertiesRegistry.addProperty(identifier+".search.base.for.groups", EncryptionUtils.encrypt2(gatewayConfiguration.getSearchBaseForGroups(), defaultEncryptionKey));

        PropertiesRegistry.addProperty(identifier + ".first.name.attribute", EncryptionUtils.encrypt2(gatewayConfiguration.getFirstNameAttribute(), defaultEncryptionKey));
        PropertiesRegistry.addProperty(identifier+".last.name.attribute", EncryptionUtils.encrypt2(gatewayConfiguration.getLastNameAttribute(), defaultEncryptionKey));
        PropertiesRegistry.addProperty(identifier+".email.attribute", EncryptionUtils.encrypt2(gatewayConfiguration.getEmailAttribute(), defaultEncryptionKey));
        PropertiesRegistry.addProperty(identifier+".username.attribute", EncryptionUtils.encrypt2(gatewayConfiguration.getUsernameAttribute(), defaultEncryptionKey));
        PropertiesRegistry.addProperty(identifier+".phone.attribute", EncryptionUtils.encrypt2(gatewayConfiguration.getPhoneAttribute(), defaultEncryptionKey));

        PropertiesRegistry.addProperty(identifier+".search.attributes", EncryptionUtils.encrypt2(gatewayConfiguration.getLdapAttributes(), defaultEncryptionKey));
        PropertiesRegistry.addProperty(identifier+".user.profile.field.names", EncryptionUtils.encrypt2(gatewayConfiguration.getIdpUserProfileFieldNamesAsString(), defaultEncryptionKey));
        PropertiesRegistry.addProperty(identifier+".user.profile.field.values", EncryptionUtils.encrypt2(gatewayConfiguration.getIdpUserProfileFieldValuesAsString(), defaultEncryptionKey));
        PropertiesRegistry.addProperty(identifier+".add.to.sync", EncryptionUtils.encrypt2(String.valueOf(gatewayConfiguration.getAddToScheduler()), defaultEncryptionKey));
        PropertiesRegistry.addProperty(identifier+".group.attribute", EncryptionUtils.encrypt2(gatewayConfiguration.getGroupAttribute(), defaultEncryptionKey));
        PropertiesRegistry.addProperty(identifier+".group.name.attribute", EncryptionUtils.encrypt2(gatewayConfiguration.getGroupNameAttribute(), defaultEncryptionKey));
        // The list is read plain. An empty list becomes just the identifier, otherwise it is
        // joined with ";": "corp" plus "lab" gives "corp;lab". Nothing here stops an identifier
        // from being added twice.
        String identifierList = getPropertyForKey("ldap.identifiers", null);
        if(identifierList.isEmpty()){
            PropertiesRegistry.updateProperty("ldap.identifiers", identifier);
        }
        else {
            PropertiesRegistry.updateProperty("ldap.identifiers", identifierList + ";" + identifier);
        }

        //LOGS
        String actorName = ActionContext.getContext().getSession().get("username").toString();
        logs = new GatewayLogs(ServletActionContext.getRequest().getRemoteAddr(),actorName,"NEW CONFIG ADDED " + identifier);
        gatewayLogsHandler.addLogEntry(logs);
        // This replaces the password on the caller's object with its encrypted form after the
        // properties are stored, so the history record and the caller see ciphertext from here on.
        gatewayConfiguration.setBindAccountPassword(EncryptionUtils.encrypt2(gatewayConfiguration.getBindAccountPassword(), defaultEncryptionKey));
        GatewayConfigurationHistory.addToHistory(identifier, gatewayConfiguration, actorName, "ADD_NEW");

        LOGGER.debug("LDAP Configuration Added");
    }

    /**
     * Overwrites each existing property for the identifier with a fresh encryption of the new
     * value; "ldap.identifiers" is left as it is, so the identifier is expected to be listed
     * already.
     */
    public void updateLdapGatewayConfiguration(String identifier, GatewayConfiguration gatewayConfiguration) {
        LOGGER.debug("GatewayConfigurationHandler updateLdapGatewayConfiguration");
        String defaultEncryptionKey = EncryptionUtils.loadKey();
        GatewayLogs logs = null;
        LOGGER.debug("Default Encryption Key loaded");

        PropertiesRegistry.updateProperty(identifier + ".domain.name", EncryptionUtils.encrypt2(gatewayConfiguration.getDomainName(), defaultEncryptionKey));
        PropertiesRegistry.updateProperty(identifier + ".server", EncryptionUtils.encrypt2(gatewayConfiguration.getLdapServer(), defaultEncryptionKey));
        PropertiesRegistry.updateProperty(identifier + ".bind.account.distinguished.name", EncryptionUtils.encrypt2(gatewayConfiguration.getBindAccountDN(), defaultEncryptionKey));
        PropertiesRegistry.updateProperty(identifier + ".bind.account.password", EncryptionUtils.encrypt2(gatewayConfiguration.getBindAccountPassword(), defaultEncryptionKey));

        PropertiesRegistry.updateProperty(identifier+".search.filter", EncryptionUtils.encrypt2(gatewayConfiguration.getLdapSearchFilter(), defaultEncryptionKey));
        PropertiesRegistry.updateProperty(identifier+".search.base", EncryptionUtils.encrypt2(gatewayConfiguration.getSearchBase(), defaultEncryptionKey));
        PropertiesRegistry.updateProperty(identifier+".search.base.for.groups", EncryptionUtils.encrypt2(gatewayConfiguration.getSearchBaseForGroups(), defaultEncryptionKey));

        PropertiesRegistry.updateProperty(identifier + ".first.name.attribute", EncryptionUtils.encrypt2(gatewayConfiguration.getFirstNameAttribute(), defaultEncryptionKey));
        PropertiesRegistry.updateProperty(identifier+".last.name.attribute", EncryptionUtils.encrypt2(gatewayConfiguration.getLastNameAttribute(), defaultEncryptionKey));
        PropertiesRegistry.updateProperty(identifier+".email.attribute", EncryptionUtils.encrypt2(gatewayConfiguration.getEmailAttribute(), defaultEncryptionKey));
        PropertiesRegistry.updateProperty(identifier+".username.attribute", EncryptionUtils.encrypt2(gatewayConfiguration.getUsernameAttribute(), defaultEncryptionKey));
        PropertiesRegistry.updateProperty(identifier+".phone.attribute", EncryptionUtils.encrypt2(gatewayConfiguration.getPhoneAttribute(), defaultEncryptionKey));

        PropertiesRegistry.updateProperty(identifier+".search.attributes", EncryptionUtils.encrypt2(gatewayConfiguration.getLdapAttributes(), defaultEncryptionKey));
        PropertiesRegistry.updateProperty(identifier+".user.profile.field.names", EncryptionUtils.encrypt2(gatewayConfiguration.getIdpUserProfileFieldNamesAsString(), defaultEncryptionKey));
        PropertiesRegistry.updateProperty(identifier+".user.profile.field.values", EncryptionUtils.encrypt2(gatewayConfiguration.getIdpUserProfileFieldValuesAsString(), defaultEncryptionKey));
        PropertiesRegistry.updateProperty(identifier+".add.to.sync", EncryptionUtils.encrypt2(String.valueOf(gatewayConfiguration.getAddToScheduler()), defaultEncryptionKey));
        // defaultString turns a null group attribute into "", so the stored value decrypts to an
        // empty string rather than coming from a null input.
        PropertiesRegistry.updateProperty(identifier+".group.attribute", EncryptionUtils.encrypt2(StringUtils.defaultString(gatewayConfiguration.getGroupAttribute()), defaultEncryptionKey));
        PropertiesRegistry.updateProperty(identifier+".group.name.attribute", EncryptionUtils.encrypt2(StringUtils.defaultString(gatewayConfiguration.getGroupNameAttribute()), defaultEncryptionKey));

        //LOGS
        String actorName = ActionContext.getContext().getSession().get("username").toString();
        logs = new GatewayLogs(ServletActionContext.getRequest().getRemoteAddr(),actorName,"CONFIG UPDATED " + identifier);
        gatewayLogsHandler.addLogEntry(logs);
        // As in the add path, the caller's object ends up holding the encrypted password before it
        // is handed to the history call.
        gatewayConfiguration.setBindAccountPassword(EncryptionUtils.encrypt2(gatewayConfiguration.getBindAccountPassword(),defaultEncryptionKey));
        GatewayConfigurationHistory.addToHistory(identifier,gatewayConfiguration, actorName,"EDIT");
        LOGGER.debug("LDAP Configuration Updated");
    }

    /**
     * Rebuilds the identifier list without the target and removes every per-identifier property.
     * The caller supplies the current list, so it should match "ldap.identifiers".
     */
    public void deleteLdapConfiguration(List<String> ldapIdentifiers, String identifier) {
        LOGGER.debug("GatewayConfigurationHandler deleteLdapConfiguration: " + identifier);
        GatewayLogs logs = null;
        List<String> ldapIdentifiersCopy = new ArrayList<>();

        // The match ignores case, so every entry equal to the identifier in any letter case is
        // dropped: [corp, Lab, dev] without "lab" gives [corp, dev].
        for (String ldapId : ldapIdentifiers) {
            if (!StringUtils.equalsIgnoreCase(ldapId, identifier)) {
                ldapIdentifiersCopy.add(ldapId);
            }
        }
        // Joins with ";" and no separator before the first entry, so [corp, dev] becomes
        // "corp;dev" and an empty list stores "".
        String updatedLdapIdentifiers = "";
        for (String ldapIdentifier : ldapIdentifiersCopy) {
            if (StringUtils.isBlank(updatedLdapIdentifiers)) {
                updatedLdapIdentifiers = updatedLdapIdentifiers + ldapIdentifier;
            } else {
                updatedLdapIdentifiers = updatedLdapIdentifiers + ";" + ldapIdentifier;
            }
        }
        LOGGER.debug("Updated LDAP Identifiers String: " + updatedLdapIdentifiers);
        PropertiesRegistry.updateProperty("ldap.identifiers", updatedLdapIdentifiers);
        LOGGER.debug("Identifiers updated. Delete configuration for that identifier");
        // Property keys are built from the identifier exactly as passed, so its letter case must
        // match the one used when the properties were added.
        PropertiesRegistry.deleteProperty(identifier + ".domain.name");
        PropertiesRegistry.deleteProperty(identifier + ".server");
        PropertiesRegistry.deleteProperty(identifier + ".bind.account.distinguished.name");
        PropertiesRegistry.deleteProperty(identifier + ".bind.account.password");

        PropertiesRegistry.deleteProperty(identifier+".search.filter");
        PropertiesRegistry.deleteProperty(identifier+".search.base");
        PropertiesRegistry.deleteProperty(identifier+".search.base.for.groups");

        PropertiesRegistry.deleteProperty(identifier + ".first.name.attribute");
        PropertiesRegistry.deleteProperty(identifier+".last.name.attribute");
        PropertiesRegistry.deleteProperty(identifier+".email.attribute");
        PropertiesRegistry.deleteProperty(identifier+".username.attribute");
        PropertiesRegistry.deleteProperty(identifier+".phone.attribute");

        PropertiesRegistry.deleteProperty(identifier+".search.attributes");
        PropertiesRegistry.deleteProperty(identifier+".user.profile.field.names");
        PropertiesRegistry.deleteProperty(identifier+".user.profile.field.values");
        PropertiesRegistry.deleteProperty(identifier+".add.to.sync");
        PropertiesRegistry.deleteProperty(identifier+".group.attribute");
        PropertiesRegistry.deleteProperty(identifier+".group.name.attribute");
        LOGGER.debug("Deleted LDAP Configuration");

        //LOGS
        String actorName = ActionContext.getContext().getSession().get("username").toString();
        logs = new GatewayLogs(ServletActionContext.getRequest().getRemoteAddr(),actorName,"CONFIG DELETED " + identifier);
        gatewayLogsHandler.addLogEntry(logs);
        // Runs after the audit entry, so a failure in the log handler leaves the history
        // untouched.
        GatewayConfigurationHistory.deleteLdapIdentifier(identifier,Boolean.TRUE);
    }

    /**
     * Reads the plain identifier list; any non-empty string counts as configured, even one that
     * names no stored properties.
     */
    public boolean isConfigured() {
        String allLdapIdentifiers = getPropertyForKey("ldap.identifiers", null);
        if(allLdapIdentifiers.isEmpty()) {
            LOGGER.debug("No LDAP Configurations Found");
            return false;
        } else {
            LOGGER.debug("LDAP Configurations Found");
            return true;
        }
    }

    /**
     * Returns a new object in which only the fields set below hold encrypted copies. Identifier,
     * domain name, LDAP attributes, profile fields and the scheduler flag are not copied and keep
     * whatever a fresh GatewayConfiguration holds.
     */
    public GatewayConfiguration encrypt(GatewayConfiguration gatewayConfiguration) {
        GatewayConfiguration encryptedGatewayConfiguration = new GatewayConfiguration();
        String encryption_key = EncryptionUtils.loadKey();
        try {
            encryptedGatewayConfiguration.setLdapServer(EncryptionUtils.encrypt2(gatewayConfiguration.getLdapServer(), encryption_key));
            encryptedGatewayConfiguration.setBindAccountDN(EncryptionUtils.encrypt2(gatewayConfiguration.getBindAccountDN(), encryption_key));
            encryptedGatewayConfiguration.setBindAccountPassword(EncryptionUtils.encrypt2(gatewayConfiguration.getBindAccountPassword(), encryption_key));
            encryptedGatewayConfiguration.setDnAttribute(EncryptionUtils.encrypt2(gatewayConfiguration.getDnAttribute(), encryption_key));
            encryptedGatewayConfiguration.setLdapSearchFilter(EncryptionUtils.encrypt2(gatewayConfiguration.getLdapSearchFilter(), encryption_key));
            encryptedGatewayConfiguration.setAdminUsername(EncryptionUtils.encrypt2(gatewayConfiguration.getAdminUsername(), encryption_key));
            encryptedGatewayConfiguration.setAdminPassword(EncryptionUtils.encrypt2(gatewayConfiguration.getAdminPassword(), encryption_key));
            encryptedGatewayConfiguration.setAdminPasswordChanged(EncryptionUtils.encrypt2(gatewayConfiguration.getAdminPasswordChanged(), encryption_key));


            encryptedGatewayConfiguration.setFirstNameAttribute(EncryptionUtils.encrypt2(gatewayConfiguration.getFirstNameAttribute(), encryption_key));
            encryptedGatewayConfiguration.setLastNameAttribute(EncryptionUtils.encrypt2(gatewayConfiguration.getLastNameAttribute(), encryption_key));
            encryptedGatewayConfiguration.setEmailAttribute(EncryptionUtils.encrypt2(gatewayConfiguration.getEmailAttribute(), encryption_key));
            encryptedGatewayConfiguration.setUsernameAttribute(EncryptionUtils.encrypt2(gatewayConfiguration.getUsernameAttribute(), encryption_key));
            encryptedGatewayConfiguration.setPhoneAttribute(EncryptionUtils.encrypt2(gatewayConfiguration.getPhoneAttribute(), encryption_key));

            encryptedGatewayConfiguration.setSearchBase(EncryptionUtils.encrypt2(gatewayConfiguration.getSearchBase(), encryption_key));
            encryptedGatewayConfiguration.setSearchBaseForGroups(EncryptionUtils.encrypt2(gatewayConfiguration.getSearchBaseForGroups(), encryption_key));


            encryptedGatewayConfiguration.setGroupAttribute(EncryptionUtils.encrypt2(gatewayConfiguration.getGroupAttribute(), encryption_key));
            encryptedGatewayConfiguration.setGroupNameAttribute(EncryptionUtils.encrypt2(gatewayConfiguration.getGroupNameAttribute(), encryption_key));

        } catch(Exception e) {
            LOGGER.error(e.getMessage(), e);
        }

        return encryptedGatewayConfiguration;
    }


    /**
     * Setter injection point for the handler used by add, update and delete to record audit
     * entries.
     */
    public void setGatewayLogsHandler(GatewayLogsHandler gatewayLogsHandler) {
        this.gatewayLogsHandler = gatewayLogsHandler;
    }


}

/*
 * Runs LDAP directory work for the gateway: binding, checking user passwords, reading user
 * attributes, fetching users and groups in pages for bulk sync, and adding, editing, deleting or
 * re-passwording directory entries. Most public entry points read the semicolon-separated
 * "ldap.identifiers" property through gatewayConfigurationHandler, get one GatewayConfiguration
 * per identifier and try them in list order until one succeeds. Single lookups go through
 * getUserFromLDAP, which opens a bind-account context with getConnection, runs getUser across the
 * configured search bases and closes the context. Bulk sync uses a caller-owned LdapContext with
 * paged-results controls, and getGroups fills a lowercased DN-to-GroupInfo map that setUserGroups
 * later reads to name each user's groups. setGatewayConfigurationHandler must be called before any
 * method that reads configurations.
 */
package com.calsator.handler;

import com.calsator.dto.BulkUploadLDAPUser;
import com.calsator.dto.GatewayConfiguration;
import com.calsator.dto.GroupInfo;
import com.calsator.dto.LDAPAuthRequest;
import com.calsator.dto.LDAPAuthResponse;
import com.calsator.dto.LDAPGroup;
import com.calsator.dto.LDAPUser;
import com.calsator.dto.LDAPUsers;
import com.calsator.dto.LdapErrorDetail;
import com.calsator.errors.LdapErrorStatusCodes;
import com.calsator.graph.GroupsGraph;
import com.calsator.util.Constants;
import com.calsator.util.CustomUrlValidator;
import com.calsator.util.EncryptionUtils;
import com.calsator.util.Messages;
import com.calsator.util.PropertiesRegistry;
import com.calsator.util.Utilities;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.naming.CommunicationException;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;
import javax.naming.ldap.Rdn;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.ldap.support.LdapEncoder;
import org.springframework.ldap.support.LdapUtils;

/**
 * LDAP Authentication Handler All ldap related logic goes here
 *
 */
public class LDAPAuthHandler {
    /**
     * Set only through setGatewayConfigurationHandler and null until then; every method that reads
     * "ldap.identifiers" or looks up configurations dereferences it.
     */
    private GatewayConfigurationHandler gatewayConfigurationHandler;

    static final Logger LOGGER = LogManager.getLogger(LDAPAuthHandler.class);
    /**
     * Appended to the returned attributes of every group search in getGroups. Order matters: index
     * 0 ("samaccountname") is read by position there as the group's account name.
     */
    private static final String[] REQUIRED_GROUP_ATTRS = {"samaccountname", "cn", "memberof"};
    /**
     * Splits a group attribute value on semicolons together with any surrounding whitespace, so
     * "Sales ; HR;Ops" becomes "Sales", "HR" and "Ops".
     */
    private static final Pattern pattern = Pattern.compile("\\s*;\\s*");
    /**
     * Get the connection from LDAP server using InitialLdapContext
     *
     * @param password the password
     * @return {@link DirContext}
     * @throws NamingException - if fails to create the connection
     */
    public DirContext getConnection(String password, String searchBase, String ldapServer) throws NamingException {
        // The second argument is used as the bind principal, not as a search base: callers pass
        // either a bind account DN or a user's full DN. Constructing the InitialLdapContext at the
        // end connects and binds, so a wrong DN or password surfaces as a NamingException from
        // this method rather than on a later call.
        Hashtable<String, String> ldapEnv = new Hashtable<String, String>(11);
        ldapEnv.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        ldapEnv.put(Context.PROVIDER_URL, ldapServer);
        // The JNDI LDAP provider reads this connect timeout in milliseconds, so an unreachable
        // server fails after 20 seconds instead of waiting on the operating system's default.
        ldapEnv.put("com.sun.jndi.ldap.connect.timeout", "20000");
        ldapEnv.put("java.naming.security.authentication", "simple");
        // When Utilities.isSSLConnection reports the URL as SSL, the context is asked to use the
        // ssl security protocol; otherwise the connection is made without it.
        if (Utilities.isSSLConnection(ldapServer)) {
            ldapEnv.put(Context.SECURITY_PROTOCOL, "ssl");
        }
        ldapEnv.put(Context.SECURITY_PRINCIPAL, searchBase);
        // The environment is logged before the credentials are put into it, so the logged map
        // holds the principal but no password; moving the credentials line above this log would
        // write the password to the debug log.
        LOGGER.debug("LDAP Environment HashMap: " + ldapEnv);
        ldapEnv.put(Context.SECURITY_CREDENTIALS, password);
        // Makes objectSid and objectGUID come back as byte arrays on contexts opened here;
        // getAttributeValueMapForLdapAttributes and getUserProfileFieldsForLdapAttributes cast
        // these values to byte[], and the cast would fail if they arrived as strings.
        ldapEnv.put("java.naming.ldap.attributes.binary", "objectSid objectGuid");
        return new InitialLdapContext(ldapEnv, null);
    }
    /**
     * Authenticate the user against LDAP
     *
     * @param username the username
     * @param password the password
     * @param gatewayConfigurationidentifier
     * @return {@link LDAPAuthResponse}
     */
    public LDAPAuthResponse testLDAPConnection(String username, String password, String gatewayConfigurationidentifier) {
        // Checks one configuration end to end: the bind account finds the user, then
        // verifyPassword binds as that user's DN with the given password. The configuration is
        // chosen by identifier, so no other configuration is tried on failure.
        GatewayConfiguration gatewayConfiguration = gatewayConfigurationHandler
                .getGatewayConfigurationForIdentifier(gatewayConfigurationidentifier);
        try {
            SearchResult searchResult = getUserFromLDAP(gatewayConfiguration, username);
            String userDN = searchResult.getNameInNamespace();

            // No user attributes are passed, so the response carries only the bind outcome; a
            // failed user bind comes back as a mapped error status from verifyPassword rather than
            // through the catches below.
            return verifyPassword(gatewayConfiguration.getLdapServer(), userDN, password, null);
        } catch (NullPointerException e) {
            // getUserFromLDAP returns null when some base answered without holding the user, and
            // the null dereference above lands here; the message then names the configured search
            // base as the cause.
            LOGGER.error("authenticateUser -  Invalid search base : {} {}", gatewayConfiguration.getSearchBase(),
                    gatewayConfiguration.getLdapSearchFilter());
            LOGGER.error(e.getMessage(), e);
            return new LDAPAuthResponse("TEST", "ERROR",
                    MessageFormat.format(Messages.getMessage("ldap.authentication.invalid.search.base"),
                            gatewayConfiguration.getSearchBase()),
                    null, 0);
        } catch (CommunicationException e) {
            // Raised when the server cannot be reached, so the caller gets the connection-failure
            // message instead of the search-base one; it must stay above the generic Exception
            // catch to be chosen.
            LOGGER.error("CommunicationException....");
            LOGGER.error(e.getMessage(), e);
            return new LDAPAuthResponse("TEST", "ERROR", Messages.getMessage("ldap.connection.failure"), null,
                    0);
        } catch (Exception e) {
            // Catches the rest, such as a failed bind-account login or getUser's exception when
            // every search base failed; all of them are reported with the invalid-search-base
            // message.
            LOGGER.error(e.getMessage(), e);
            return new LDAPAuthResponse("TEST", "ERROR", Messages.getMessage("ldap.authentication.invalid.search.base"),
                    null, 0);
        }
    }

    // Test bind account using InitialLdapContext
    public LDAPAuthResponse testLDAPBind(String password, String bindAccountName, String ldapServer) {
        // A successful bind is the whole test: the context is closed at once and authResult 1 with
        // SUCCESS is returned; any NamingException from the bind gives authResult 0 with ERROR.
        try {
            // Pass bind account dn and bind account password instead of username and password.
            closeQuietly(getConnection(password, bindAccountName, ldapServer));
            LDAPAuthResponse response = new LDAPAuthResponse();
            response.setAction("BIND");
            response.setAuthResult(1);
            response.setStatusCode("SUCCESS");
            return response;
        } catch (NamingException e) {
            LOGGER.error(e.getMessage(), e);
            LDAPAuthResponse response = new LDAPAuthResponse();
            response.setAction("BIND");
            response.setAuthResult(0);
            response.setStatusCode("ERROR");
            return response;
        }
    }

    /**
     * Checks reachability only, with no credentials: first the URL's scheme and form, then an
     * anonymous connection that is closed right after it opens.
     */
    public LDAPAuthResponse pingServer(String serverUrl) throws NamingException, IOException {
        LOGGER.debug("pingServer");
        try {
            // Validate the LDAP server URL
            String[] schemes = {"ldap", "ldaps"};
            CustomUrlValidator urlValidator = new CustomUrlValidator(schemes);
            if (!urlValidator.isValid(serverUrl)) {
                LDAPAuthResponse response = new LDAPAuthResponse();
                response.setAction("BIND");
                response.setAuthResult(0);
                response.setStatusCode("ERROR");
                return response;
            }

            // Try to connect to the LDAP server with anonymous access
            Hashtable<String, String> env = new Hashtable<String, String>(11);
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
            env.put(Context.PROVIDER_URL, serverUrl);
            // Anonymous access means the result says whether a connection could be made, not
            // whether any account can log in; any exception, including a timeout, becomes the
            // ERROR response below.
            env.put(Context.SECURITY_AUTHENTICATION, "NONE");
            // Half of getConnection's timeout, so a ping of an unreachable host gives up after 10
            // seconds.
            env.put("com.sun.jndi.ldap.connect.timeout", "10000");
            DirContext ctx = new InitialDirContext(env);
            ctx.close();

            LDAPAuthResponse response = new LDAPAuthResponse();
            response.setAction("BIND");
            response.setAuthResult(1);
            response.setStatusCode("SUCCESS");
            return response;
        } catch (Exception e) {
            LOGGER.error("Error " + e);
            e.printStackTrace();
            LDAPAuthResponse response = new LDAPAuthResponse();
            response.setAction("BIND");
            response.setAuthResult(0);
            response.setStatusCode("ERROR");
            return response;
        }
    }
    /**
     * Authenticate the user against LDAP
     *
     * @param userName the username
     * @param password the password
     * @return {@link LDAPAuthResponse}
     */
    public LDAPAuthResponse authenticateUser(String userName, String password) throws NamingException, IOException {
        LOGGER.debug("LDAPAuthHandler authenticateUser");

        //First get the list of ldap identifiers
        List<String> ldapIdentifiers = Arrays.asList(gatewayConfigurationHandler.getPropertyForKey("ldap.identifiers", null).split(";"));
        //Then list of GatewayConfigurations for those identifiers

        List<GatewayConfiguration> gatewayConfigurationList = gatewayConfigurationHandler.getGatewayConfigurationList(ldapIdentifiers);
        // Configurations are tried in list order and the first one where the user is found and the
        // password bind succeeds wins. For example, with configurations A and B, a user missing
        // from A is skipped there and a correct password in B returns B's response with profile
        // attributes. An exception inside one configuration, such as a failed bind-account login,
        // is logged and the loop goes on to the next.
        for (GatewayConfiguration gatewayConfiguration : gatewayConfigurationList) {
            LOGGER.debug("Trying to authenticate in LDAP: {}", gatewayConfiguration.getIdentifier());
            LDAPAuthResponse response;

            try {
                SearchResult searchResult = getUserFromLDAP(gatewayConfiguration, userName);
                // A null result means at least one base answered but none held the user, so
                // another directory may still hold the account.
                if (searchResult == null) {
                    LOGGER.debug("User not found in search base: {} skipped : {}", gatewayConfiguration.getIdentifier(), gatewayConfiguration.getLdapServer());
                    continue; //will try with next gateway, because getting user from this gateway returned null.
                }

                Attributes userAttributes = searchResult.getAttributes();

                // A pwdLastSet of "0" is reported as an expired password and returns at once, so
                // later configurations are not tried. An entry without pwdLastSet has no expiry
                // marker and goes on to the password check.
                if (userAttributes.get("pwdLastSet") != null && "0".equals(userAttributes.get("pwdLastSet").get(0))) {
                    LOGGER.debug("authenticateUser: user password expired");
                    return new LDAPAuthResponse("LOGIN", "EXPIRED", Messages.getMessage("gateway.authentication.invalid.pwd.expired"), userName, 0);
                }
                // The configured DN attribute is only logged; the DN used for the password bind is
                // the full name of the search result.
                String dnAttribute = gatewayConfiguration.getDnAttribute();
                LOGGER.debug("DN Attribute: {}", dnAttribute);
                String userDN = searchResult.getNameInNamespace();
                LOGGER.debug("distinguishedName: {}", userDN);

                //a failed verification must not be returned here, so the next configuration can be tried
                response = verifyPassword(gatewayConfiguration.getLdapServer(), userDN, password, userAttributes);

                // verifyPassword reports failures with codes mapped from the directory's error
                // message; because these are skipped here rather than returned, a wrong password
                // in the last configuration ends in the generic error response below, not in the
                // mapped message.
                if (!"SUCCESS".equals(response.getStatusCode())) {
                    LOGGER.debug("Password mismatch or other error in the directory {}. Trying other LDAP configurations", gatewayConfiguration.getLdapServer());
                    continue; // Try next LDAP configuration
                }

                LOGGER.debug("User Authenticated against LDAP: {}", gatewayConfiguration.getIdentifier());
                // The profile map uses the full attribute list, while getUser requested only
                // getLdapAttributestofetch; names in this list that the search did not return,
                // such as useraccountcontrol and lockoutTime unless configured, map to empty
                // strings.
                HashMap<String, String> profileAttributes = getAttributeValueMapForLdapAttributes(getAllLdapattributestofetch(gatewayConfiguration), searchResult);
                response.setProfileAttributes(profileAttributes);
                return response;

            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
                LOGGER.debug("Could not find user in LDAP: {}", gatewayConfiguration.getIdentifier());
            }
        }

        //no configuration authenticated the user, return error response.
        LDAPAuthResponse response = new LDAPAuthResponse();
        // Reached when no configuration authenticated the user, including when the configuration
        // list is empty.
        response.setAuthResult(0);
        response.setStatusCode("ERROR");
        response.setStatusMessage("Error Authenticating User!");
        response.setAction("LOGIN");
        return response;
    }

    /**
     * Looks up one given configuration with the narrower getLdapAttributestofetch list. Any
     * failure, including a null search result that fails inside
     * getAttributeValueMapForLdapAttributes, yields an empty map rather than an exception.
     */
    public Map<String, String> getAttributesForUser(String userName, GatewayConfiguration gatewayConfiguration) {
        LOGGER.debug("LDAPAuthHandler getAttributesForUserInDomain");

        try {
            SearchResult searchResult = getUserFromLDAP(gatewayConfiguration, userName);
            String[] ldapAttributes = getLdapAttributestofetch(gatewayConfiguration);
            return getAttributeValueMapForLdapAttributes(ldapAttributes, searchResult);

        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.error(e.getMessage(), e);
        }
        return new LinkedHashMap<>();
    }

    /**
     * Builds a new mutable set on each call, so getLdapAttributestofetch can add to it without
     * affecting later calls. The set removes exact duplicates only: "samaccountname" and
     * "sAMAccountName" would both stay.
     */
    public Set getDefaultAttributes() {
        Set<String> attributes = new HashSet<>();
        attributes.add("givenName");
        attributes.add("sn");
        attributes.add("mail");
        attributes.add("samaccountname");
        attributes.add("telephonenumber");
        attributes.add("memberof");
        return attributes;
    }

    /**
     * Fethes the user attributes using the username
     *
     * @param userName to be searched
     * @return {@link LDAPAuthResponse}
     */
    public LDAPAuthResponse getUserAttributesResponse(String userName) {
        LOGGER.debug("LDAPAuthHandler getUserAttributes");
        String userDomainName = getDomainNameFromUsername(userName);
        GatewayConfiguration gatewayConfig = null;
        if (!StringUtils.isBlank(userDomainName)) {
            LOGGER.debug("User Domain Name: " + userDomainName);
            if (StringUtils.contains(userName, "\\")) {
                LOGGER.debug("Set username without domain");
                String[] splitName = userName.split("\\\\");
                userName = splitName[1];
                LOGGER.debug("Modified username: " + userName);
            }
            //get the gateway config.
            gatewayConfig = gatewayConfigurationHandler.getGatewayConfigurationForDomain(userDomainName);
        }

        // notEqual negated means gatewayConfig is null: the name had no domain part, or no
        // configuration is mapped to that domain. Only then is every configuration tried.
        if (!ObjectUtils.notEqual(gatewayConfig, null)) {
            LOGGER.debug("No Configuration found for domain. Iterating through all configurations.");
            List<String> ldapIdentifiers = Arrays.asList(gatewayConfigurationHandler.getPropertyForKey("ldap.identifiers", null).split(";"));
            List<GatewayConfiguration> gatewayConfigurationList = gatewayConfigurationHandler.getGatewayConfigurationList(ldapIdentifiers);
            // The first configuration whose lookup and attribute read both succeed answers; a null
            // search result throws inside getAttributeValueMapForLdapAttributes and moves on to
            // the next configuration.
            for (GatewayConfiguration gatewayConfiguration : gatewayConfigurationList) {
                try {
                    SearchResult searchResult = getUserFromLDAP(gatewayConfiguration, userName);
                    String[] ldapAttributes = getAllLdapattributestofetch(gatewayConfiguration);
                    HashMap<String, String> map = getAttributeValueMapForLdapAttributes(ldapAttributes, searchResult);

                    String userDN = searchResult.getNameInNamespace();
                    LOGGER.debug("distinguishedName: " + userDN);
                    LDAPAuthResponse response = new LDAPAuthResponse();
                    response.setAuthResult(1);
                    response.setStatusCode("SUCCESS");
                    response.setAction("LOGIN");
                    response.setProfileAttributes(map);
                    return response;
                } catch (Exception e) {
                    LOGGER.debug(
                            "Attributes not found in LDAP: " + gatewayConfiguration.getIdentifier() + " for user " + userName);
                }
            }

            // No configuration produced attributes, so authResult 0 with ERROR is returned and no
            // status message is set.
            LDAPAuthResponse response = new LDAPAuthResponse();
            response.setAuthResult(0);
            response.setStatusCode("ERROR");
            response.setAction("LOGIN");
            return response;
        } else {
            // A domain-mapped configuration is the only one tried: a failure here returns ERROR
            // without falling back to the other configurations.
            try {
                SearchResult searchResult = getUserFromLDAP(gatewayConfig, userName);
                String[] ldapAttributes = getAllLdapattributestofetch(gatewayConfig);
                HashMap<String, String> map = getAttributeValueMapForLdapAttributes(ldapAttributes, searchResult);

                String userDN = searchResult.getNameInNamespace();
                LOGGER.debug("distinguishedName: " + userDN);
                LDAPAuthResponse response = new LDAPAuthResponse();
                response.setAuthResult(1);
                response.setStatusCode("SUCCESS");
                response.setAction("LOGIN");
                response.setProfileAttributes(map);
                return response;
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
                LDAPAuthResponse response = new LDAPAuthResponse();
                response.setAuthResult(0);
                response.setStatusCode("ERROR");
                response.setAction("LOGIN");
                return response;
            }
        }

    }

    /**
     * Opens a fresh bind-account connection for each lookup and closes it in the finally block
     * even when getUser throws. Callers read the returned result's name and attributes after this
     * context has been closed.
     */
    public SearchResult getUserFromLDAP(GatewayConfiguration gatewayConfiguration, String userName) throws NamingException {
        DirContext ldapContext = getConnection(gatewayConfiguration.getBindAccountPassword(),
                gatewayConfiguration.getBindAccountDN(), gatewayConfiguration.getLdapServer());
        try {
            return getUser(userName, ldapContext, gatewayConfiguration);
        } finally {
            closeQuietly(ldapContext);
        }
    }

    /**
     * Fetches the memberOf attribute of the user using the username
     *
     * @param userName to be searched
     * @return {@link LDAPAuthResponse}
     */
    public LDAPAuthResponse getMemberOfAttribute(String userName) {
        // Returns the first configuration's memberof values for the user, joined into one
        // "memberOf" profile entry; any failure in a configuration, including a null search
        // result, moves on to the next one.
        LOGGER.debug("LDAPAuthHandler getMemberOfAttribute");
        List<String> ldapIdentifiers = Arrays.asList(
                gatewayConfigurationHandler.getPropertyForKey("ldap.identifiers", null).split(";"));
        List<GatewayConfiguration> gatewayConfigurationList = gatewayConfigurationHandler
                .getGatewayConfigurationList(ldapIdentifiers);
        for (GatewayConfiguration gatewayConfiguration : gatewayConfigurationList) {
            try {
                SearchResult searchResult = getUserFromLDAP(gatewayConfiguration, userName);

                String[] ldapAttributes = getAllLdapattributestofetch(gatewayConfiguration);
                HashMap<String, String> map = new HashMap<>();

                String attrValue = null;
                // getUser always requests memberof, so the value is present whenever the entry
                // holds it; an entry without group membership gets an empty "memberOf" string.
                if (searchResult.getAttributes().get("memberof") != null) {
                    Attributes attrs = searchResult.getAttributes();
                    List<String> memberOfList = new ArrayList<>();
                    Enumeration vals = attrs.get("memberof").getAll();
                    while (vals.hasMoreElements()) {
                        String attribute = (String) vals.nextElement();
                        LOGGER.debug("Attribute : " + attribute);
                        // Values are joined with semicolons in the order the server returned them,
                        // so "cn=A,dc=x" and "cn=B,dc=x" become "cn=A,dc=x;cn=B,dc=x".
                        if (StringUtils.isEmpty(attrValue)) {
                            attrValue = attribute;
                        } else {
                            attrValue = attrValue + ";" + attribute;
                        }
                    }
                    attrValue = StringUtils.isNotBlank(attrValue) ? attrValue : "";
                    map.put("memberOf", attrValue);
                } else {
                    map.put("memberOf", "");
                }

                String userDN = searchResult.getNameInNamespace();
                LOGGER.debug("distinguishedName: " + userDN);
                LDAPAuthResponse response = new LDAPAuthResponse();
                response.setAuthResult(1);
                response.setStatusCode("SUCCESS");
                response.setAction("LOGIN");
                response.setProfileAttributes(map);
                return response;
            } catch (Exception e) {
                // The exception itself is not logged; the next configuration is tried and, when
                // none succeeds, the error response below is returned.
                LOGGER.debug("memberOf Attribute not found in LDAP: " + gatewayConfiguration.getIdentifier()
                        + " for user " + userName);
            }

        }
        LDAPAuthResponse response = new LDAPAuthResponse();
        response.setAuthResult(0);
        response.setStatusCode("ERROR");
        response.setAction("LOGIN");
        return response;
    }

    public String getDomainNameFromUsername(String userName) {
        //check if username has previous domain name
        LOGGER.debug("LDAPAuthHandler getDomainNameFromUsername");

        if (StringUtils.contains(userName, "\\")) {
            LOGGER.debug("Username in domain\\username format");
            String[] splitName = userName.split("\\\\");
            String userDomainName = StringUtils.isNotBlank(splitName[0]) ? splitName[0] : "";
            LOGGER.debug("Domain Name: " + userDomainName);
            return userDomainName;
        } else if (StringUtils.contains(userName, "@")) {
            LOGGER.debug("Username in username@domain format");
            String[] nameArray = StringUtils.split(userName, "@");
            String domainName = nameArray[1];
            LOGGER.debug("getDomainNameFromUsername for user: {}, domain: {}", userName, domainName);
            return domainName;
        }
        return null;
    }


    /**
     * Decides the password by binding as userDN with it; the userAttributes argument is not read
     * here.
     */
    public LDAPAuthResponse verifyPassword(String serverName, String userDN, String password,
                                           Attributes userAttributes) throws NamingException {
        LDAPAuthResponse response = new LDAPAuthResponse();
        // An empty password would make the simple bind unauthenticated and succeed without a password check
        if (StringUtils.isEmpty(password)) {
            response.setAuthResult(0);
            response.setStatusCode("ERROR");
            response.setAction("LOGIN");
            return response;
        }
        try {
            // Only a successful bind matters, so the context is closed right after it opens and no
            // search runs as the user.
            DirContext ldapContext = getConnection(password, userDN, serverName);
            if (ldapContext != null) {
                response.setAuthResult(1);
                response.setStatusCode("SUCCESS");
                response.setAction("LOGIN");
                closeQuietly(ldapContext);
            }
        } catch (Exception e) {
            response.setAuthResult(0);
            //map the directory error message to a status code
            LdapErrorDetail ldapErrorDetail = LdapErrorStatusCodes.getDetailFromResponse(e.getMessage());
            // The status code is whatever LdapErrorStatusCodes maps the exception message to;
            // callers that compare against "SUCCESS" treat every mapped code as a failure.
            response.setStatusCode(ldapErrorDetail.getCode());
            response.setAction("LOGIN");
            //the mapped message is passed on as the status message
            String errorCodeMappedMessage = ldapErrorDetail.getMessage();
            LOGGER.error("Exception while validating password against AD  {} , error message code from AD {} , errorCodeMappedMessage - {} ", e, e.getMessage(), errorCodeMappedMessage);
            response.setStatusMessage(errorCodeMappedMessage);
        }
        return response;
    }

    /**
     * Searches with the caller's context, so the caller opens and closes it; getUserFromLDAP and
     * tryUpdatePassword both use this method. The filter is the configured one with the encoded
     * username put in, and bases are tried one after another.
     */
    public SearchResult getUser(String userName, DirContext ldapContext, GatewayConfiguration gatewayConfiguration)
            throws NamingException {
        LOGGER.debug("LDAPAuthHandler getUser: " + userName);
        SearchResult searchResult = null;
        String searchBaseValue = gatewayConfiguration.getSearchBase();
        LOGGER.debug("Complete Value in Search Base : " + searchBaseValue);
        // The search base setting may hold several bases separated by semicolons, e.g.
        // "ou=Staff,dc=x;ou=Contractors,dc=x" is searched as two bases in that order.
        String[] searchBases = searchBaseValue != null ? searchBaseValue.split(";") : null;

        // The narrower attribute set: the defaults, the configured user and group attributes,
        // pwdLastSet and any extra configured names.
        String[] returnedAtts = getLdapAttributestofetch(gatewayConfiguration);
        SearchControls searchControls = setSearchControls(returnedAtts);
        String searchFilter = gatewayConfiguration.getLdapSearchFilter();
        // Every "?" in the filter is replaced by the username after LdapEncoder.filterEncode
        // escapes the filter's special characters, so "(sAMAccountName=?)" with user "a*b" becomes
        // "(sAMAccountName=a\2ab)" and the star cannot act as a wildcard.
        searchFilter = searchFilter.replace("?", LdapEncoder.filterEncode(userName));
        LOGGER.debug("searchFilter: " + searchFilter);

        // Each base is searched in turn until one holds the user; a base that fails is skipped.
        boolean anyBaseAnswered = false;
        for (int i = 0; i < searchBases.length; i++) {
            LOGGER.debug("Search Base: " + searchBases[i]);
            try {
                // Wrapping the base as a single CompositeName component keeps JNDI from treating a
                // "/" inside the DN as a composite-name separator.
                Name searchBaseComposite = new CompositeName().add(searchBases[i]);
                NamingEnumeration<SearchResult> answer = ldapContext.search(searchBaseComposite, searchFilter,
                        searchControls);
                LOGGER.debug("answer of searchBase {} and searchFiler {} and searchControls {} ,and, {} ", searchBases[i],
                        searchFilter, searchControls.getReturningAttributes(), searchControls.getSearchScope());
                // Only the first match in a base is used; further matches of the same filter there
                // are ignored, and later bases are not searched.
                if (answer != null && answer.hasMore()) {
                    searchResult = answer.next();
                    LOGGER.info("User : {} found in base '{}': DN={}", userName, searchBases,
                            searchResult.getNameInNamespace());
                    // An open search holds its connection open even after the context is closed.
                    answer.close();
                    return searchResult;
                } else {
                    LOGGER.info("No results found in base '{}' for user  : '{}'", searchBaseComposite, userName);
                    // Records that this base gave a definite "not here", which decides between
                    // returning null and throwing after the loop.
                    anyBaseAnswered = true;
                }
            } catch (Exception e) {
                // A base that throws, e.g. because it does not exist on the server, is logged and
                // the next base is tried.
                LOGGER.error(e.getMessage(), e);
                LOGGER.debug("Could not get user in this base: " + searchBases[i]);
            }
        }

        if (searchResult == null && !anyBaseAnswered) {
            // Reached only when every base threw. When some base answered but none held the
            // user, null is returned below.
            throw new NamingException("User could not be found");
        }
        return searchResult;
    }

    /**
     * Collects every user under each semicolon-separated base into BulkUploadLDAPUser objects. The
     * context belongs to the caller and is not closed here; its request controls are replaced for
     * paging and remain set when this returns. Entries whose conversion fails come back null from
     * createUserFromSearchResult and are left out of the list.
     */
    public List<BulkUploadLDAPUser> getUsers(String searchBase, LdapContext ldapContext, GatewayConfiguration config,
                                             GroupsGraph graph) throws NamingException, IOException {
        List<BulkUploadLDAPUser> usersList = new ArrayList<>();
        // Boolean.parseBoolean gives true only for "true" in any case, so a missing "sync.groups"
        // property counts as false.
        boolean syncGroups = getSyncGroupsEnabled();
        String[] searchBases = searchBase.split(";");
        // Uses the full attribute list, which includes useraccountcontrol that setAccountStatus
        // reads.
        SearchControls searchControls = createSearchControls(config);
        String searchFilter = getSearchFilter(config);

        for (String currentSearchBase : searchBases) {
            LOGGER.debug("Processing search base: " + currentSearchBase);
            // Each base starts from a first-page request, so the paging cookie of the previous
            // base is never sent for a different search.
            setupPagination(ldapContext);
            byte[] cookie = null;

            // One iteration handles one page; the same search is re-issued with the cookie from
            // the last response until the server reports no more pages.
            do {
                NamingEnumeration<SearchResult> results = ldapContext.search(currentSearchBase, searchFilter,
                        searchControls);

                while (results.hasMoreElements()) {
                    SearchResult result = results.next();
                    if (result != null) {
                        BulkUploadLDAPUser user = createUserFromSearchResult(result, config, syncGroups, graph);
                        if (user != null) {
                            usersList.add(user);
                        }
                    }
                }

                // Handle pagination
                cookie = getNextPageCookie(ldapContext);
                // getCookie returns null when the server's cookie is empty, which ends the loop; a
                // server that sends no paged response control also yields null, so the base is
                // read in a single pass.
                if (cookie != null) {
                    setupPaginationWithCookie(ldapContext, cookie);
                }
            } while (cookie != null);
        }
        return usersList;
    }

    private boolean getSyncGroupsEnabled() {
        return Boolean.parseBoolean(PropertiesRegistry.getPropertyForKey("sync.groups"));
    }

    private SearchControls createSearchControls(GatewayConfiguration config) {
        String[] attributes = getAllLdapattributestofetch(config);
        LOGGER.debug("LDAP attributes to fetch: " + Arrays.toString(attributes));
        return setSearchControls(attributes);
    }

    /**
     * A blank filter falls back to a built-in filter on objectClass=user with a negated
     * userAccountControl clause. Otherwise every "?" becomes a wildcard so the filter matches all
     * users: "(sAMAccountName=?)" becomes "(sAMAccountName=*)".
     */
    private String getSearchFilter(GatewayConfiguration config) {
        String filter = config.getLdapSearchFilter();
        if (StringUtils.isBlank(filter)) {
            return "(&(objectClass=user)(!(userAccountControl:1.2.840.113556.1.4.803:=2)))";
        }
        return filter.replace('?', '*');
    }

    private void setupPagination(LdapContext ldapContext) throws NamingException, IOException {
        // The control is marked non-critical, so a server that does not support paging may ignore
        // it and return the results without a paged response control.
        ldapContext.setRequestControls(new Control[]{new PagedResultsControl(Constants.SYNC.SYNC_PAGE_SIZE, false)});
    }

    private void setupPaginationWithCookie(LdapContext ldapContext, byte[] cookie) throws NamingException, IOException {
        // This requests the page that follows the one the cookie belongs to, again with
        // SYNC_PAGE_SIZE entries.
        ldapContext.setRequestControls(new Control[]{new PagedResultsControl(Constants.SYNC.SYNC_PAGE_SIZE, cookie, true)});
    }

    /**
     * Despite the name of the method it calls, the result is the cookie itself, and null means
     * there is no next page.
     */
    private byte[] getNextPageCookie(LdapContext ldapContext) throws NamingException {
        return hasNextPage(ldapContext);
    }

    /**
     * Fills basic fields, account status and extra attributes first, then adds groups only for the
     * flag and graph combinations below. Any exception in these steps returns null, which getUsers
     * leaves out of the list.
     */
    private BulkUploadLDAPUser createUserFromSearchResult(SearchResult result, GatewayConfiguration config,
                                                          boolean syncGroups, GroupsGraph graph) {
        try {
            Attributes attrs = result.getAttributes();
            BulkUploadLDAPUser user = new BulkUploadLDAPUser();

            setBasicUserInfo(user, attrs, config);
            setAccountStatus(user, attrs);
            setAdditionalAttributes(user, attrs, config, result);

            /*
             * Group membership is only set when the "sync.groups.create" flag is enabled and a graph is given.
             */
            if (graph == null || !Boolean.parseBoolean(PropertiesRegistry.getPropertyForKey("sync.groups.create"))) {
                return user;
            }

            /*
             * With the DN map of the graph set and groups sync enabled, groups are resolved from that map; a user
             * without parent groups gets an empty list.
             */
            if (graph.getIsSetForDn().get() && BooleanUtils
                    .isTrue(Boolean.valueOf(PropertiesRegistry.getPropertyForKey("sync.groups")))) {
                setUserGroups(user, attrs, config, graph.getGrpDnToGroupInfo());
                return user;
            }
            /*
             * Otherwise, when a graph is required, groups are resolved through the graph, including ancestors.
             */
            if (!graph.getIsSetForDn().get() && Utilities.graphCreationRequired()) {
                // When neither branch applies, setUserGroups is not called and the user keeps
                // whatever groups value a new BulkUploadLDAPUser holds.
                setUserGroups(user, attrs, config, graph);
            }
            return user;

        } catch (Exception e) {
            LOGGER.error("Error creating user from search result", e);
            return null;
        }
    }

    private void setBasicUserInfo(BulkUploadLDAPUser user, Attributes attrs, GatewayConfiguration config)
            throws NamingException {
        // A missing username attribute leaves the username null, while missing names below become
        // empty strings; accents are stripped from the username, so "José" is stored as "Jose".
        Attribute usernameAttr = attrs.get(config.getUsernameAttribute());
        String username = (usernameAttr != null) ? StringUtils.stripAccents(usernameAttr.get(0).toString()) : null;
        user.setUsername(username);

        Attribute firstNameAttr = attrs.get(config.getFirstNameAttribute());
        String firstName = (firstNameAttr != null) ? firstNameAttr.get(0).toString() : "";
        user.setFname(firstName);

        Attribute lastNameAttr = attrs.get(config.getLastNameAttribute());
        String lastName = (lastNameAttr != null) ? lastNameAttr.get(0).toString() : "";
        user.setLname(lastName);

        // The email lookup may fall back to another attribute; see getEmailAddress.
        String email = getEmailAddress(attrs, config);
        user.setPrimaryEmail(email);

        Attribute phoneAttr = attrs.get(config.getPhoneAttribute());
        // Unlike the names, a missing phone attribute is stored as null, not "".
        String phone = (phoneAttr != null) ? phoneAttr.get(0).toString() : null;
        user.setPrimaryPhone(phone);
    }

    /**
     * Reads the configured email attribute, then userprincipalname when that is absent, and
     * returns "" when both are missing. Only the first value is used, with accents stripped.
     */
    private String getEmailAddress(Attributes attrs, GatewayConfiguration config) throws NamingException {
        Attribute emailAttr = attrs.get(config.getEmailAttribute());
        if (emailAttr == null) {
            // Fallback to userPrincipalName
            emailAttr = attrs.get("userprincipalname");
        }
        return (emailAttr != null) ? StringUtils.stripAccents(emailAttr.get(0).toString()) : "";
    }

    /**
     * Every user starts as not marked; only with "users.enable.disable" true and a
     * useraccountcontrol value present is the mark recomputed. For example 514 & 2 is 2, so the
     * mark is "true"; 512 & 2 is 0, so it stays "false".
     */
    private void setAccountStatus(BulkUploadLDAPUser user, Attributes attrs) throws NamingException {
        user.setMarkForDeletion(Boolean.FALSE.toString());
        boolean enableDisableUsers = Boolean
                .parseBoolean(PropertiesRegistry.getPropertyForKey("users.enable.disable"));

        if (enableDisableUsers) {
            Attribute userAccountControl = attrs.get("useraccountcontrol");
            if (userAccountControl != null) {
                // get() returns the first value; a value that does not parse as an int throws
                // NumberFormatException, which ends in createUserFromSearchResult's catch and
                // drops the user.
                int controlValue = Integer.parseInt(userAccountControl.get().toString());
                boolean isDisabled = (controlValue & 2) > 0;
                user.setMarkForDeletion(String.valueOf(isDisabled));
            }
        }
    }

    /**
     * Names the user's groups from the DN map that getGroups filled. The group attribute defaults
     * to memberof when none is configured, and an entry without it gets an empty list.
     */
    private void setUserGroups(BulkUploadLDAPUser user, Attributes attrs, GatewayConfiguration gatewayConfiguration,
                               Map<String, GroupInfo> groupInfoMap) throws NamingException {
        String groupAttribute = StringUtils.isBlank(gatewayConfiguration.getGroupAttribute()) ? "memberof"
                : gatewayConfiguration.getGroupAttribute();

        Attribute groupAttrData = attrs.get(groupAttribute);
        if (groupAttrData == null) {
            user.setGroups(new ArrayList<>());
            return;
        }

        List<LDAPGroup> groups = new ArrayList<>();
        if (groupAttribute.equalsIgnoreCase("memberof")) {
            NamingEnumeration<?> groupValues = groupAttrData.getAll();
            while (groupValues.hasMore()) {
                // Values are lowercased because getGroups stored the map keys as lowercased DNs;
                // both sides must be lowercased for a case difference such as "CN=Sales" against
                // "cn=sales" to match.
                String groupDn = groupValues.next().toString().toLowerCase();

                String groupNameToBeSeenInMo = "";
                // A DN not in the map still adds a group, with an empty name; a known DN uses the
                // custom name when a group name attribute is configured and the sAMAccountName
                // otherwise.
                if (groupInfoMap.containsKey(groupDn)) {
                    if (StringUtils.isNotBlank(gatewayConfiguration.getGroupNameAttribute())) {
                        groupNameToBeSeenInMo = groupInfoMap.get(groupDn).getCustomGrpName();
                    } else {
                        groupNameToBeSeenInMo = groupInfoMap.get(groupDn).getSamAccName();
                    }
                }

                LDAPGroup parentGroup = new LDAPGroup();
                parentGroup.setName(groupNameToBeSeenInMo);
                groups.add(parentGroup);
            }
        } else {
            NamingEnumeration<?> groupValues = groupAttrData.getAll();
            while (groupValues.hasMore()) {
                String groupValue = groupValues.next().toString();

                // Other group attributes can hold three shapes: "Sales;HR" is split into two plain
                // names, a DN such as "cn=Ops,ou=Groups,dc=x" is looked up in the map, and
                // anything else is used as the group name as it stands.
                if (groupValue.contains(";")) {
                    String[] splitGroups = pattern.split(groupValue);
                    for (String g : splitGroups) {
                        groups.add(new LDAPGroup(g));
                    }
                } else if (groupValue.contains(",") && groupValue.contains("=")) {
                    String groupDN = groupValue.toLowerCase();
                    String groupNameToSendMo = "";

                    if (StringUtils.isNotBlank(gatewayConfiguration.getGroupNameAttribute()) && groupInfoMap.containsKey(groupDN)) {
                        groupNameToSendMo = groupInfoMap.get(groupDN).getCustomGrpName();
                    } else if (groupInfoMap.containsKey(groupDN)) {
                        groupNameToSendMo = groupInfoMap.get(groupDN).getSamAccName();
                    }

                    LDAPGroup grp = new LDAPGroup();
                    grp.setName(groupNameToSendMo);
                    groups.add(grp);
                } else {
                    groups.add(new LDAPGroup(groupValue));
                }
            }
        }

        user.setGroups(groups);
        if (user.getGroups() == null) {
            user.setGroups(new ArrayList<>());
        }
    }

    /**
     * Same value shapes as the map-based overload, but each direct group DN is expanded through
     * graph.getAllAncestors and every returned DN is named from the graph's own DN map. The list
     * is not deduplicated, so an ancestor shared by two direct groups is added once for each of
     * them.
     */
    private void setUserGroups(BulkUploadLDAPUser user, Attributes attrs, GatewayConfiguration config,
                               GroupsGraph graph) throws NamingException {
        String groupAttribute = StringUtils.isBlank(config.getGroupAttribute()) ? "memberof" : config.getGroupAttribute();

        Attribute groupAttr = attrs.get(groupAttribute);
        if (groupAttr == null) {
            user.setGroups(new ArrayList<>());
            return;
        }

        if (groupAttribute.equalsIgnoreCase("memberof")) {
            List<LDAPGroup> groups = new ArrayList<>();

            NamingEnumeration<?> groupValues = groupAttr.getAll();

            while (groupValues.hasMore()) {
                // Lowercased to match the keys of the graph's DN map, which come from the
                // lowercased DNs of getGroups.
                String groupDN = groupValues.next().toString().toLowerCase();
                List<String> userAncestorsGroupDnNames = getUsersGroupFromGraph(graph, groupDN);
                List<LDAPGroup> userGroupsToSendMo = new ArrayList<>();

                for (String ancestorGrpDn : userAncestorsGroupDnNames) {
                    String groupNameToSendMo = "";
                    // An ancestor DN missing from the map still adds a group with an empty name.
                    if (StringUtils.isNotBlank(config.getGroupNameAttribute())
                            && graph.getGrpDnToGroupInfo().containsKey(ancestorGrpDn)) {
                        groupNameToSendMo = graph.getGrpDnToGroupInfo().get(ancestorGrpDn).getCustomGrpName();
                    } else if (graph.getGrpDnToGroupInfo().containsKey(ancestorGrpDn)) {
                        groupNameToSendMo = graph.getGrpDnToGroupInfo().get(ancestorGrpDn).getSamAccName();
                    }

                    LDAPGroup grp = new LDAPGroup();
                    grp.setName(groupNameToSendMo);
                    userGroupsToSendMo.add(grp);
                }

                groups.addAll(userGroupsToSendMo);
            }
            user.setGroups(groups);
        } else {
            List<LDAPGroup> groups = new ArrayList<>();
            NamingEnumeration<?> groupValues = groupAttr.getAll();
            while (groupValues.hasMore()) {
                // Unlike the map-based overload, values here are trimmed before the shape checks,
                // so " Sales " becomes "Sales".
                String groupValue = groupValues.next().toString().trim();

                if (groupValue.contains(";")) {
                    String[] splitGroups = pattern.split(groupValue);
                    for (String g : splitGroups) {
                        groups.add(new LDAPGroup(g));
                    }
                } else if (groupValue.contains(",") && groupValue.contains("=")) {
                    String groupDN = groupValue.toLowerCase();
                    List<String> userAncestorsGroupDnNames = getUsersGroupFromGraph(graph, groupDN);
                    List<LDAPGroup> userGroupsToSendMo = new ArrayList<>();

                    for (String ancestorGrpDn : userAncestorsGroupDnNames) {
                        String groupNameToSendMo = "";
                        if (StringUtils.isNotBlank(config.getGroupNameAttribute())
                                && graph.getGrpDnToGroupInfo().containsKey(ancestorGrpDn)) {
                            groupNameToSendMo = graph.getGrpDnToGroupInfo().get(ancestorGrpDn).getCustomGrpName();
                        } else if (graph.getGrpDnToGroupInfo().containsKey(ancestorGrpDn)) {
                            groupNameToSendMo = graph.getGrpDnToGroupInfo().get(ancestorGrpDn).getSamAccName();
                        }

                        LDAPGroup grp = new LDAPGroup();
                        grp.setName(groupNameToSendMo);
                        userGroupsToSendMo.add(grp);
                    }
                    groups.addAll(userGroupsToSendMo);
                } else {
                    groups.add(new LDAPGroup(groupValue));
                }
            }
            user.setGroups(groups);
        }

        if (user.getGroups() == null) {
            user.setGroups(new ArrayList<>());
        }
    }

    /**
     * Profile fields pair configured field names with attribute names by position. When extra LDAP
     * attributes are configured, the extra map is built from the full attribute list, so it also
     * holds the default name, email, group and account attributes, not only the configured extras.
     */
    private void setAdditionalAttributes(BulkUploadLDAPUser user, Attributes attrs, GatewayConfiguration config,
                                         SearchResult result) throws NamingException {
        // Add profile fields
        user.setIdpUserProfileFields(getUserProfileFieldsForLdapAttributes(
                config.getIdpUserProfileFieldNames(),
                config.getIdpUserProfileFieldValues(),
                attrs));

        // Add configured LDAP attributes if present
        if (StringUtils.isNotBlank(config.getLdapAttributes())) {
            String[] ldapAttributes = getAllLdapattributestofetch(config);
            HashMap<String, String> extraAttributes = getAttributeValueMapForLdapAttributes(ldapAttributes, result);
            user.setExtraAttributes(extraAttributes);
        }
    }

    /**
     * Hands the direct group DN to the graph; which DNs count as ancestors is decided by
     * GroupsGraph.
     */
    private List<String> getUsersGroupFromGraph(GroupsGraph graph, String userDirectParentGroupDn) {
        return graph.getAllAncestors(userDirectParentGroupDn);
    }

    /**
     * Reads groups under each non-empty base with paged searches and builds one LDAPGroup per
     * group that has the group name attribute. Each such group's lowercased DN is put into
     * grpDnToGrnNameMap with its sAMAccountName and display name, and its memberOf parents are
     * kept as lowercased DNs for the group graph. A base that fails is logged and the groups
     * already read stay in the result.
     */
    public LDAPUsers getGroups(String searchBaseForGroups, LdapContext ldapContext,
                               GatewayConfiguration gatewayConfiguration, Map<String, GroupInfo> grpDnToGrnNameMap)
            throws NamingException, IOException {

        String[] returnedAtts = getAllLdapattributestofetch(gatewayConfiguration);

        // The required group attributes are appended to the full user list, so names may appear
        // twice; the server returns each attribute once regardless.
        List<String> attrList = new ArrayList<>(Arrays.asList(returnedAtts));
        attrList.addAll(Arrays.asList(REQUIRED_GROUP_ATTRS));
        returnedAtts = attrList.toArray(new String[0]);
        // The displayed group name defaults to sAMAccountName, which only AD groups carry, so
        // other directories need a configured name attribute or every group is skipped below.
        String groupNameAttribute = StringUtils
                .isNotBlank(gatewayConfiguration.getGroupNameAttribute()) ? gatewayConfiguration.getGroupNameAttribute()
                : "samaccountname";
        LOGGER.debug("Attributes to be fetched from LDAP {}", Arrays.toString(returnedAtts));

        SearchControls searchControls = setSearchControls(returnedAtts);
        String[] searchBases = searchBaseForGroups.split(";");
        LDAPUsers ldapGroups = new LDAPUsers();
        List<LDAPGroup> ldapInputEdgeList = new ArrayList<>();
        NamingEnumeration<SearchResult> answer = null;
        byte[] cookie = null;

        /* -- paged search response code starts --- */
        ldapContext.setRequestControls(new Control[]{new PagedResultsControl(Constants.SYNC.SYNC_PAGE_SIZE, false)});
        /* -- paged search response code ends -- -- */
        Attribute groupNameLDAPAttribute = null;
        // The page control set before the loop applies to the first page of the first base; later
        // bases are reset by the control set after each page.
        for (String searchBase : searchBases) {
            LOGGER.debug("Search Base: {} ", searchBase);
            // Empty pieces, e.g. the middle of "ou=a,dc=x;;ou=b,dc=x", are skipped rather than
            // searched.
            if (!StringUtils.isEmpty(searchBase)) {
                String searchFilter = "(|(objectClass=group)(objectClass=groupOfNames)(objectClass=posixGroup)(objectClass=groupOfUniqueNames))";
                try {
                    do {
                        answer = ldapContext.search(searchBase, searchFilter, searchControls);
                        while (answer.hasMoreElements()) {
                            SearchResult searchResult = answer.next();
                            if (searchResult != null) {
                                LOGGER.debug("Group found");
                                Attributes attrs = searchResult.getAttributes();

                                groupNameLDAPAttribute = attrs.get(groupNameAttribute);

                                Attribute groupSamAccNameLdap = attrs.get(REQUIRED_GROUP_ATTRS[0]);

                                LOGGER.debug("Group Name -> : {} ", groupNameLDAPAttribute);
                                // A group without the name attribute is left out of both the
                                // returned list and the DN map, so members of that group later get
                                // an empty group name.
                                if (groupNameLDAPAttribute == null) {
                                    continue;
                                }
                                LDAPGroup ldapGroup = new LDAPGroup();
                                // Accents are stripped from the display name, so "Équipe" becomes
                                // "Equipe".
                                String groupNameToBeSeenInMo = StringUtils
                                        .stripAccents(groupNameLDAPAttribute.get(0).toString());
                                // Only AD groups carry sAMAccountName; it is read only when no
                                // name attribute is configured.
                                String groupSamAccName = groupSamAccNameLdap == null ? null : StringUtils
                                        .stripAccents(groupSamAccNameLdap.get(0).toString());

                                // The CN comes from the DN itself, not from the cn attribute
                                // returned by the search.
                                String grpCn = extractCnFromDn(searchResult.getNameInNamespace());
                                ldapGroup.setName(groupNameToBeSeenInMo);
                                ldapGroup.setGroupNameAttributeValue(groupNameToBeSeenInMo);
                                // The lowercased DN is both the list entry's key and the map key
                                // that setUserGroups looks up.
                                ldapGroup.setDn(searchResult.getNameInNamespace().toLowerCase());
                                ldapGroup.setCn(grpCn);
                                // A group found twice, e.g. under bases "ou=g,dc=x" and "dc=x", is
                                // added to the list twice while its map entry is simply
                                // overwritten with the same values.
                                grpDnToGrnNameMap.put(ldapGroup.getDn(),
                                        new GroupInfo(groupSamAccName, groupNameToBeSeenInMo));

                                List<String> memberOfList = new ArrayList<>();

                                // Parent DNs are lowercased like the keys, so the graph can join
                                // child and parent entries by exact string.
                                if (attrs.get("memberOf") != null) {

                                    NamingEnumeration<?> parents = attrs.get("memberOf").getAll();
                                    while (parents.hasMore()) {
                                        memberOfList.add(parents.next().toString().toLowerCase());
                                    }
                                }
                                ldapGroup.setMemberOf(memberOfList);
                                ldapInputEdgeList.add(ldapGroup);
                            }
                        }
                        // The cookie of the page just read; null ends this base's loop.
                        cookie = hasNextPage(ldapContext);
                        // Set even when the cookie is null: a null cookie asks for a first page,
                        // so the next base starts from its beginning instead of continuing this
                        // base's paging.
                        ldapContext
                                .setRequestControls(new Control[]{new PagedResultsControl(Constants.SYNC.SYNC_PAGE_SIZE, cookie, true)});

                    }
                    while (cookie != null);
                } catch (NamingException | IOException ne) {
                    // Only this base's results are lost; paging state is not reset here, and the
                    // next base runs with whatever control was last set.
                    LOGGER.error("Error Fetching groups from SearchBase {}", searchBase);
                    LOGGER.error(ne.getMessage(), ne);
                }
            }
        }

        ldapGroups.setGroupsList(ldapInputEdgeList);
        return ldapGroups;
    }

    /**
     * LdapName lists its RDNs from the rightmost one, so the loop returns the CN closest to the
     * root: "CN=Sales,OU=Groups,DC=x" gives "Sales", while "CN=Sub,CN=Parent,DC=x" gives "Parent".
     * An unparsable DN or one without a CN gives "".
     */
    private String extractCnFromDn(String dn) {

        try {
            LdapName ldapName = new LdapName(dn);

            for (Rdn rdn : ldapName.getRdns()) {
                if ("CN".equalsIgnoreCase(rdn.getType())) {

                    return rdn.getValue().toString();
                }
            }
        } catch (InvalidNameException e) {
            LOGGER.error("Failed to convert DN to CN for {} ", dn);
            return "";
        }
        return "";
    }

    /**
     * Reads the response controls of the last search on this context and returns the paging
     * cookie, or null when the server sent no controls or no more pages remain.
     */
    public byte[] hasNextPage(LdapContext ldapContext) throws NamingException {
        byte[] cookie = null;

        // Examine the paged results control response
        Control[] controls = ldapContext.getResponseControls();
        if (controls != null) {
            for (int j = 0; j < controls.length; j++) {
                if (controls[j] instanceof PagedResultsResponseControl) {
                    PagedResultsResponseControl prrc = (PagedResultsResponseControl) controls[j];
                    // The server's estimate of the total result count; 0 means it did not give
                    // one, which is only logged.
                    int total = prrc.getResultSize();
                    if (total != 0) {
                        LOGGER.debug("***************** " + "END-OF-PAGE " + "(total : " + total
                                + ") *****************");
                    } else {
                        LOGGER.debug("***************** " + "END-OF-PAGE " + "(total: unknown) ***************");
                    }
                    cookie = prrc.getCookie();
                }
            }
            return cookie;

        } else {
            LOGGER.debug("No controls were sent from the server");
        }
        return null;
    }

    /**
     * Finds the user by trimmed name and replaces their password in the first configuration where
     * that works. A configuration mapped to the name's "@" domain is tried first, then every other
     * configuration in list order; the first response with authResult 1 is returned.
     */
    public LDAPAuthResponse updatePassword(LDAPAuthRequest request) {
        LOGGER.debug("updatePassword for {}", request.getUserName());
        String userName = StringUtils.trimToEmpty(request.getUserName());

        if (StringUtils.isBlank(userName)) {
            LOGGER.warn("Username is blank.");
            return buildResponse(0, "ERROR", "UPDATE_PASSWORD");
        }

        String domainFromUsername = extractDomain(userName);

        List<String> ldapIdentifiers = getLdapIdentifiers();
        if (ldapIdentifiers.isEmpty()) {
            LOGGER.warn("No LDAP identifiers found in configuration.");
            return buildResponse(0, "ERROR", "UPDATE_PASSWORD");
        }

        List<GatewayConfiguration> allConfigs = getGatewayConfigs(ldapIdentifiers);
        if (allConfigs.isEmpty()) {
            LOGGER.warn("No GatewayConfiguration entries found.");
            return buildResponse(0, "ERROR", "UPDATE_PASSWORD");
        }

        // Membership uses GatewayConfiguration's equals and hashCode; it keeps the fallback loop
        // from running the domain-mapped configuration a second time.
        Set<GatewayConfiguration> attemptedConfigs = new LinkedHashSet<>();

        // Try domain-mapped config first
        if (StringUtils.isNotBlank(domainFromUsername)) {
            Optional<GatewayConfiguration> matchedConfig = findMatchingConfigByDomain(domainFromUsername, allConfigs);
            if (matchedConfig.isPresent()) {
                GatewayConfiguration config = matchedConfig.get();
                attemptedConfigs.add(config);

                LOGGER.debug("Trying domain-mapped config '{}' for domain '{}'", config.getDomainName(), domainFromUsername);
                LDAPAuthResponse response = tryUpdatePassword(userName, request.getUpdatedPassword(), config);
                if (response.getAuthResult() == 1) {
                    return response;
                }
                LOGGER.debug("Domain-mapped config failed, will try fallback configs.");
            } else {
                LOGGER.debug("No matching domain found for '{}', will try all configs.", domainFromUsername);
            }
        }

        // Fallback: iterate all configs not already attempted
        LOGGER.debug("Fallback: trying all configs for user '{}'", userName);
        for (GatewayConfiguration config : allConfigs) {
            if (attemptedConfigs.contains(config)) {
                continue;
            }

            LDAPAuthResponse response = tryUpdatePassword(userName, request.getUpdatedPassword(), config);
            if (response.getAuthResult() == 1) {
                return response;
            }
        }

        LOGGER.debug("Password update failed for user: {}. User not found in any AD config.", userName);
        return buildResponse(0, "ERROR", "UPDATE_PASSWORD");
    }

    /**
     * Takes everything after the first "@", trimmed and lowercased, so "a@b@c" gives "b@c"; a name
     * without "@" gives null.
     */
    private String extractDomain(String userName) {
        if (userName.contains("@")) {
            String domain = userName.substring(userName.indexOf("@") + 1).trim().toLowerCase();
            LOGGER.debug("Extracted domain from username: {}", domain);
            return domain;
        }
        return null;
    }

    /**
     * Unlike the other methods that split the property directly, pieces are trimmed and blanks
     * dropped: " A ; ;B" gives ["A", "B"], and a blank or missing property gives an empty list.
     */
    private List<String> getLdapIdentifiers() {
        String raw = gatewayConfigurationHandler.getPropertyForKey("ldap.identifiers", null);
        return StringUtils.isNotBlank(raw)
                ? Arrays.stream(raw.split(";")).map(String::trim).filter(StringUtils::isNotBlank).collect(Collectors.toList())
                : Collections.emptyList();
    }

    /**
     * A null list from the handler becomes an empty list, which updatePassword reports as an
     * error.
     */
    private List<GatewayConfiguration> getGatewayConfigs(List<String> identifiers) {
        return Optional.ofNullable(gatewayConfigurationHandler.getGatewayConfigurationList(identifiers))
                .orElse(Collections.emptyList());
    }

    /**
     * A configuration's domain name may list several domains separated by semicolons, compared
     * after trimming and without case: "corp.com; CORP.NET" matches "corp.net". The first matching
     * configuration in list order wins.
     */
    private Optional<GatewayConfiguration> findMatchingConfigByDomain(String domain, List<GatewayConfiguration> configs) {
        return configs.stream()
                .filter(config -> {
                    String domainNames = config.getDomainName();
                    return StringUtils.isNotBlank(domainNames) &&
                            Arrays.stream(domainNames.split(";"))
                                    .map(String::trim)
                                    .anyMatch(domain::equalsIgnoreCase);
                })
                .findFirst();
    }

    /**
     * Opens a bind-account context, finds the user with getUser, then replaces the password
     * attribute on the user's DN. Any exception, including the server refusing the change, returns
     * ERROR so updatePassword can move on to the next configuration; the context is closed in
     * every case.
     */
    private LDAPAuthResponse tryUpdatePassword(String userName, String newPassword, GatewayConfiguration config) {
        DirContext ldapContext = null;
        try {
            ldapContext = getConnection(config.getBindAccountPassword(), config.getBindAccountDN(), config.getLdapServer());
            SearchResult searchResult = getUser(userName, ldapContext, config);

            // getUser returns null when no base holds a match, and throws only when every base
            // fails. Both cases end in the error response.
            if (searchResult == null) {
                LOGGER.warn("User not found in directory for username: {}", userName);
                return buildResponse(0, "ERROR", "UPDATE_PASSWORD");
            }

            String dn = searchResult.getNameInNamespace();
            LOGGER.debug("Updating password for DN: {}", dn);

            // AD expects the new password wrapped in double quotes and encoded as UTF-16LE, so
            // "Pw1" becomes "\"Pw1\"" and is sent as 10 bytes.
            String quotedPassword = "\"" + newPassword + "\"";
            ModificationItem[] mods = new ModificationItem[]{
                    new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                            new BasicAttribute("UnicodePwd", quotedPassword.getBytes(StandardCharsets.UTF_16LE)))
            };

            // A replace operation sets the password without needing the old one, which works only
            // with the rights of the bind account.
            ldapContext.modifyAttributes(dn, mods);
            LOGGER.debug("Password updated successfully in AD: {}", config.getDomainName());
            return buildResponse(1, "SUCCESS", "UPDATE_PASSWORD");

        } catch (Exception e) {
            LOGGER.error("Password update failed for user {} in base {}: ", userName, config.getSearchBase(), e);
            return buildResponse(0, "ERROR", "UPDATE_PASSWORD");
        } finally {
            closeQuietly(ldapContext);
        }
    }

    /**
     * Null-safe, and close errors are only logged, so a failing close never replaces a result or
     * an exception already on its way out.
     */
    private void closeQuietly(DirContext context) {
        if (context != null) {
            try {
                context.close();
            } catch (NamingException e) {
                LOGGER.warn("Failed to close LDAP context: ", e);
            }
        }
    }

    /**
     * Responses built here carry no status message, only the result, code and action.
     */
    private LDAPAuthResponse buildResponse(int authResult, String statusCode, String action) {
        LDAPAuthResponse response = new LDAPAuthResponse();
        response.setAuthResult(authResult);
        response.setStatusCode(statusCode);
        response.setAction(action);
        return response;
    }

    /**
     * Creates the entry in the first configuration only. An empty configuration list makes get(0)
     * throw before the try block, so that exception reaches the caller instead of an ERROR
     * response.
     */
    public LDAPAuthResponse addNewUser(LDAPAuthRequest request) {
        String allLdapIdentifiers = gatewayConfigurationHandler.getPropertyForKey("ldap.identifiers", null);
        List<String> ldapIdentifiers = Arrays.asList(allLdapIdentifiers.split(";"));
        List<GatewayConfiguration> gatewayConfigurationList = gatewayConfigurationHandler
                .getGatewayConfigurationList(ldapIdentifiers);
        //add new users only to the first configuration
        GatewayConfiguration gatewayConfiguration = gatewayConfigurationList.get(0);
        DirContext ldapContext = null;
        try {
            ldapContext = getConnection(gatewayConfiguration.getBindAccountPassword(),
                    gatewayConfiguration.getBindAccountDN(), gatewayConfiguration.getLdapServer());

            LOGGER.debug("Add New User Bind Successfull...");
            // The request is copied into an LDAPUser; the entry's attributes and DN are built in
            // createSubcontextFromContext.
            createSubcontextFromContext(ldapContext, new LDAPUser(request), gatewayConfiguration);
            // The status message carries the message key itself, unlike other responses that pass
            // it through Messages.getMessage.
            return new LDAPAuthResponse("ADD USER", "SUCCESS", "provisioning.add.user.success", null, 1);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return new LDAPAuthResponse("ADD USER", "ERROR", "provisioning.add.user.error", null, 0);
        } finally {
            closeQuietly(ldapContext);
        }
    }

    /**
     * Looks for the user in each configuration in turn and edits the first match only. The catch
     * sits outside the loop, so an exception in one configuration, such as a failed bind, stops
     * the search of later ones and returns the error response.
     */
    public LDAPAuthResponse updateUser(LDAPAuthRequest request, String username) throws NamingException {
        List<String> ldapIdentifiers = Arrays.asList(
                gatewayConfigurationHandler.getPropertyForKey("ldap.identifiers", null).split(";"));
        List<GatewayConfiguration> gatewayConfigurationList = gatewayConfigurationHandler
                .getGatewayConfigurationList(ldapIdentifiers);
        DirContext ldapContext = null;
        try {
            for (GatewayConfiguration gatewayConfiguration : gatewayConfigurationList) {
                // The previous configuration's context is done with once the next one is opened.
                closeQuietly(ldapContext);
                ldapContext = getConnection(gatewayConfiguration.getBindAccountPassword(),
                        gatewayConfiguration.getBindAccountDN(), gatewayConfiguration.getLdapServer());

                LOGGER.debug("Edit User Bind Successfull...");
                String searchBase = gatewayConfiguration.getSearchBase();
                // The whole search base string is passed as one name, without the semicolon split
                // that getUser applies.
                String searchFilter = gatewayConfiguration.getLdapSearchFilter();
                searchFilter = searchFilter.replace("?", LdapEncoder.filterEncode(username));
                // Only the entry's full name is needed, which comes from the search result itself,
                // so asking for a single attribute keeps the response small.
                String[] returnedAtts = {"entryDN"};
                SearchControls searchControls = setSearchControls(returnedAtts);

                LOGGER.debug("Search Filter after replacement: {}", searchFilter);

                NamingEnumeration<SearchResult> answer = ldapContext.search(searchBase, searchFilter, searchControls);
                //Only the first match is updated.
                if (answer.hasMore()) {
                    SearchResult searchResult = answer.next();
                    String dn = searchResult.getNameInNamespace();
                    answer.close();
                    updateUserInLdap(ldapContext, dn, request, gatewayConfiguration, username);
                    return new LDAPAuthResponse("EDIT USER", "SUCCESS", "provisioning.update.user.success", null, 1);
                }
            }

        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            closeQuietly(ldapContext);
        }
        return new LDAPAuthResponse("EDIT USER", "ERROR", "provisioning.update.user.error", null, 0);
    }


    /**
     * Same search as updateUser, but the first matching entry is removed with destroySubcontext;
     * as there, an exception in any configuration ends the search of the rest.
     */
    public LDAPAuthResponse deleteUser(String username) {

        List<String> ldapIdentifiers = Arrays
                .asList(gatewayConfigurationHandler.getPropertyForKey("ldap.identifiers", null).split(";"));
        List<GatewayConfiguration> gatewayConfigurationList = gatewayConfigurationHandler
                .getGatewayConfigurationList(ldapIdentifiers);
        DirContext ldapContext = null;
        try {
            for (GatewayConfiguration gatewayConfiguration : gatewayConfigurationList) {
                // The previous configuration's context is done with once the next one is opened.
                closeQuietly(ldapContext);
                ldapContext = getConnection(gatewayConfiguration.getBindAccountPassword(),
                        gatewayConfiguration.getBindAccountDN(), gatewayConfiguration.getLdapServer());

                LOGGER.debug("Delete User Bind Successfull...");
                String searchBase = gatewayConfiguration.getSearchBase();
                String searchFilter = gatewayConfiguration.getLdapSearchFilter();
                searchFilter = searchFilter.replace("?", LdapEncoder.filterEncode(username));
                String[] returnedAtts = {"entryDN"}; // get the DistinguishedName of the user
                SearchControls searchControls = setSearchControls(returnedAtts);

                LOGGER.debug("Search Filter after replacement: {}", searchFilter);

                NamingEnumeration<SearchResult> answer = ldapContext.search(searchBase, searchFilter, searchControls);
                if (answer.hasMore()) {
                    SearchResult searchResult = answer.next();
                    String dn = searchResult.getNameInNamespace();
                    answer.close();
                    LOGGER.debug("DistinguishedName of User Found: {}", dn);
                    ldapContext.destroySubcontext(dn);
                    return new LDAPAuthResponse("DELETE USER", "SUCCESS", "provisioning.delete.user.success", null, 1);
                }
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            closeQuietly(ldapContext);
        }
        return new LDAPAuthResponse("DELETE USER", "ERROR", "provisioning.delete.user.error", null, 0);
    }

    /**
     * Adds users in bulk using the property-based configuration from getGatewayConfiguration, not
     * the identifier list. A failed bind returns a BIND error; otherwise each user is decrypted in
     * place and added, and failures are logged and left out of the count. For example, with 5
     * users of whom 2 fail, the message reads "Successfully provisioned 3 users out of 5 in LDAP".
     */
    public LDAPAuthResponse addNewUsers(LDAPUsers ldapUsers) throws IOException, NamingException {
        GatewayConfiguration gatewayConfiguration = getGatewayConfiguration();
        int addedUsersCount = 0, totalUsers = 0;
        DirContext ldapContext;
        try {
            ldapContext = getConnection(gatewayConfiguration.getBindAccountPassword(),
                    gatewayConfiguration.getBindAccountDN(), gatewayConfiguration.getLdapServer());

            LOGGER.debug("Add New User Bind Successfull...");
            totalUsers = ldapUsers.getUsersList().size();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            LDAPAuthResponse response = new LDAPAuthResponse();
            response.setAction("BIND");
            response.setAuthResult(0);
            response.setStatusCode("ERROR");
            return response;
        }

        // An empty list is a success with the zero-count message, and no entry is created.
        if (totalUsers == 0)
            return new LDAPAuthResponse("ADD USER", "SUCCESS",
                    Messages.getMessage("gateway.provisioning.users.count.zero"), null, 1);

        for (LDAPUser request : ldapUsers.getUsersList()) {
            // Decrypts the caller's objects in place, so after this call the list holds plain
            // values.
            decryptLDAPAuthRequest(request);
            try {
                createSubcontextFromContext(ldapContext, request, gatewayConfiguration);
                ++addedUsersCount;
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
        closeQuietly(ldapContext);
        return new LDAPAuthResponse("ADD USER", "SUCCESS",
                "Successfully provisioned " + addedUsersCount + " users out of " + totalUsers + " in LDAP",
                null, 1);

    }

    /**
     * Builds a search base (dc=...) from the domain name
     *
     * @param domainName
     */
    public String getSearchBase(String domainName) {
        // Turns each dot-separated part into a dc component: "corp.example.com" builds
        // ",dc=corp,dc=example,dc=com" and substring(1) drops the leading comma to give
        // "dc=corp,dc=example,dc=com".
        String searchBase = "";
        for (String retval : domainName.split("\\.")) {
            searchBase = searchBase + ",dc=" + retval;
        }
        return searchBase.substring(1);
    }

    /**
     * The username is escaped as an RDN value and placed under the Users container: domain
     * "corp.com" and user "Smith, J" give "cn=Smith\, J,cn=Users,dc=corp,dc=com".
     */
    public String getDistinguishedName(String domainName, String username) {
        String searchBase = "cn=" + Rdn.escapeValue(username) + ",cn=Users";
        for (String retval : domainName.split("\\.")) {
            searchBase = searchBase + ",dc=" + retval;
        }
        return searchBase;
    }

    /**
     * Get Domain Name derived from the dc parts of the bind account DN
     *
     * @return the domain name
     */
    public String getDomainName() {
        // Rebuilds a domain from the dc components of the bind account DN read from properties.
        // The DN is lowercased, each match is one character followed by "dc=" and a word, and
        // ",dc=" is stripped from each match: "CN=svc,CN=Users,DC=corp,DC=com" gives ",dc=corp"
        // and ",dc=com", hence "corp.com".
        GatewayConfiguration gatewayConfiguration = getGatewayConfiguration();
        String bindAccountDN = gatewayConfiguration.getBindAccountDN();

        List<String> allMatches = new ArrayList<>();
        String pattern = "(.dc\\=\\w+)";
        Matcher m = Pattern.compile(pattern).matcher(bindAccountDN.toLowerCase());
        while (m.find()) {
            allMatches.add(m.group());
        }
        LOGGER.debug("Size: " + allMatches.size());
        String domainName = "";
        for (int i = 0; i < allMatches.size(); i++) {
            domainName += allMatches.get(i).replaceAll("\\,dc\\=", "") + ".";
        }
        // Drops the trailing dot added after the last part.
        domainName = domainName.substring(0, domainName.length() - 1);
        LOGGER.debug("domainName: " + domainName);

        return domainName;
    }

    /**
     * Builds a configuration from properties, each value decrypted with the loaded key, every time
     * it is called. An exception partway through is logged and the configuration is returned with
     * only the fields set before it.
     */
    GatewayConfiguration getGatewayConfiguration() {
        GatewayConfiguration gatewayConfiguration = new GatewayConfiguration();
        try {
            String encryption_key = EncryptionUtils.loadKey();
            gatewayConfiguration
                    .setLdapServer(EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("ldap.server"), encryption_key));
            gatewayConfiguration.setBindAccountDN(EncryptionUtils
                    .decrypt2(PropertiesRegistry.getPropertyForKey("ldap.bind.account.distinguished.name"), encryption_key));
            gatewayConfiguration.setBindAccountPassword(EncryptionUtils
                    .decrypt2(PropertiesRegistry.getPropertyForKey("ldap.bind.account.password"), encryption_key));
            gatewayConfiguration.setDnAttribute(
                    EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("ldap.dn.attribute"), encryption_key));
            gatewayConfiguration.setLdapSearchFilter(EncryptionUtils
                    .decrypt2(PropertiesRegistry.getPropertyForKey("ldap.search.filter"), encryption_key));
            gatewayConfiguration.setFirstNameAttribute(EncryptionUtils
                    .decrypt2(PropertiesRegistry.getPropertyForKey("ldap.first.name.attribute"), encryption_key));
            gatewayConfiguration.setLastNameAttribute(EncryptionUtils
                    .decrypt2(PropertiesRegistry.getPropertyForKey("ldap.last.name.attribute"), encryption_key));
            gatewayConfiguration.setEmailAttribute(EncryptionUtils
                    .decrypt2(PropertiesRegistry.getPropertyForKey("ldap.email.attribute"), encryption_key));
            gatewayConfiguration.setPhoneAttribute(EncryptionUtils
                    .decrypt2(PropertiesRegistry.getPropertyForKey("ldap.phone.attribute"), encryption_key));
            gatewayConfiguration.setUsernameAttribute(EncryptionUtils
                    .decrypt2(PropertiesRegistry.getPropertyForKey("ldap.username.attribute"), encryption_key));
            gatewayConfiguration.setSearchBase(EncryptionUtils
                    .decrypt2(PropertiesRegistry.getPropertyForKey("ldap.search.base"), encryption_key));
            gatewayConfiguration
                    .setLdapAttributes(EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("ldap.search.attributes"), encryption_key));
            gatewayConfiguration
                    .setGroupAttribute(EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("ldap.group.attribute"), encryption_key));
            gatewayConfiguration
                    .setGroupNameAttribute(EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("ldap.group.name.attribute"), encryption_key));
            gatewayConfiguration.setDomainName(EncryptionUtils
                    .decrypt2(PropertiesRegistry.getPropertyForKey("ldap.domain.name"), encryption_key));

        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        return gatewayConfiguration;
    }

    /**
     * Decrypts the name, first name, mail, phone and surname fields of the given object in place;
     * the password field is not touched.
     */
    public void decryptLDAPAuthRequest(LDAPUser request) {
        String encryptionKey = EncryptionUtils.loadKey();
        request.setUserName(EncryptionUtils.decrypt2(request.getUserName(), encryptionKey));
        request.setfName(EncryptionUtils.decrypt2(request.getfName(), encryptionKey));
        request.setMail(EncryptionUtils.decrypt2(request.getMail(), encryptionKey));
        request.setPhone(EncryptionUtils.decrypt2(request.getPhone(), encryptionKey));
        request.setUserSn(EncryptionUtils.decrypt2(request.getUserSn(), encryptionKey));
    }

    public void setGatewayConfigurationHandler(GatewayConfigurationHandler gatewayConfigurationHandler) {
        this.gatewayConfigurationHandler = gatewayConfigurationHandler;
    }

    /**
     * Returns a list that keeps order and duplicates: the seven configured-or-default user and
     * group attributes, then pwdLastSet, useraccountcontrol and lockoutTime, then the configured
     * extras and profile attributes. With nothing configured it holds ten names, with
     * samaccountname twice, once as username and once as group name.
     */
    public String[] getAllLdapattributestofetch(GatewayConfiguration gatewayConfiguration) {
        List<String> returnedAttributes = new ArrayList<>();
        returnedAttributes.add(
                StringUtils.isNotBlank(gatewayConfiguration.getFirstNameAttribute()) ? gatewayConfiguration.getFirstNameAttribute() : "givenName");
        returnedAttributes.add(
                StringUtils.isNotBlank(gatewayConfiguration.getLastNameAttribute()) ? gatewayConfiguration.getLastNameAttribute() : "sn");
        returnedAttributes.add(StringUtils.isNotBlank(gatewayConfiguration.getEmailAttribute())
                ? gatewayConfiguration.getEmailAttribute() : "mail");
        returnedAttributes.add(StringUtils.isNotBlank(gatewayConfiguration.getUsernameAttribute())
                ? gatewayConfiguration.getUsernameAttribute()
                : "samaccountname");
        returnedAttributes.add(StringUtils.isNotBlank(gatewayConfiguration.getPhoneAttribute())
                ? gatewayConfiguration.getPhoneAttribute() : "telephonenumber");
        returnedAttributes.add(StringUtils.isNotBlank(gatewayConfiguration.getGroupAttribute())
                ? gatewayConfiguration.getGroupAttribute() : "memberof");
        returnedAttributes.add(StringUtils.isNotBlank(gatewayConfiguration.getGroupNameAttribute())
                ? gatewayConfiguration.getGroupNameAttribute() : "samaccountname");
        returnedAttributes.add("pwdLastSet");
        returnedAttributes.add("useraccountcontrol");
        returnedAttributes.add("lockoutTime"); /* Fetching lock out time attribute */
        if (StringUtils.isNotBlank(gatewayConfiguration.getLdapAttributes())) {
            // Extra attribute names are configured as one semicolon-separated string, e.g.
            // "department;title" adds two names.
            Collections.addAll(returnedAttributes, gatewayConfiguration.getLdapAttributes().split(";"));
        }
        // The null check is on the field names, while the values are what get added, since the
        // values are the LDAP attribute names.
        if (gatewayConfiguration.getIdpUserProfileFieldNames() != null) {
            returnedAttributes.addAll(gatewayConfiguration.getIdpUserProfileFieldValues());
        }
        return returnedAttributes.toArray(new String[0]);
    }

    /**
     * Starts from the default set, so exact duplicates collapse and the order is unspecified. With
     * nothing configured it yields seven names: givenName, sn, mail, samaccountname,
     * telephonenumber, memberof and pwdLastSet; unlike the full list it has no useraccountcontrol
     * or lockoutTime.
     */
    public String[] getLdapAttributestofetch(GatewayConfiguration gatewayConfiguration) {
        Set<String> returnedAttributes = getDefaultAttributes();
        returnedAttributes.add(
                StringUtils.isNotBlank(gatewayConfiguration.getFirstNameAttribute()) ? gatewayConfiguration.getFirstNameAttribute() : "givenName");
        returnedAttributes.add(
                StringUtils.isNotBlank(gatewayConfiguration.getLastNameAttribute()) ? gatewayConfiguration.getLastNameAttribute() : "sn");
        returnedAttributes.add(StringUtils.isNotBlank(gatewayConfiguration.getEmailAttribute())
                ? gatewayConfiguration.getEmailAttribute() : "mail");
        returnedAttributes.add(StringUtils.isNotBlank(gatewayConfiguration.getUsernameAttribute())
                ? gatewayConfiguration.getUsernameAttribute()
                : "samaccountname");
        returnedAttributes.add(StringUtils.isNotBlank(gatewayConfiguration.getPhoneAttribute())
                ? gatewayConfiguration.getPhoneAttribute() : "telephonenumber");
        returnedAttributes.add(StringUtils.isNotBlank(gatewayConfiguration.getGroupAttribute())
                ? gatewayConfiguration.getGroupAttribute() : "memberof");
        returnedAttributes.add(StringUtils.isNotBlank(gatewayConfiguration.getGroupNameAttribute())
                ? gatewayConfiguration.getGroupNameAttribute() : "samaccountname");
        returnedAttributes.add("pwdLastSet");

        if (StringUtils.isNotBlank(gatewayConfiguration.getLdapAttributes())) {
            Collections.addAll(returnedAttributes, gatewayConfiguration.getLdapAttributes().split(";"));
        }
        // Profile attributes are added only when the field name list is not empty; this check
        // reads the list directly, without a null check.
        if (!gatewayConfiguration.getIdpUserProfileFieldNames().isEmpty()) {
            returnedAttributes.addAll(gatewayConfiguration.getIdpUserProfileFieldValues());
        }

        return returnedAttributes.toArray(new String[0]);
    }

    /**
     * Only explicitly configured attributes, lowercased and without defaults; the group name
     * attribute is not included. Lowercasing matches the keys that
     * getAttributeValueMapForLdapAttributes produces for most attributes.
     */
    public String[] getConfiguredAttributesFromGatewayConfiguration(GatewayConfiguration gatewayConfiguration) {
        List<String> returnedAttributes = new ArrayList<>();

        if (StringUtils.isNotBlank(gatewayConfiguration.getFirstNameAttribute())) {
            returnedAttributes.add(gatewayConfiguration.getFirstNameAttribute().toLowerCase());
        }
        if (StringUtils.isNotBlank(gatewayConfiguration.getLastNameAttribute())) {
            returnedAttributes.add(gatewayConfiguration.getLastNameAttribute().toLowerCase());
        }
        if (StringUtils.isNotBlank(gatewayConfiguration.getEmailAttribute())) {
            returnedAttributes.add(gatewayConfiguration.getEmailAttribute().toLowerCase());
        }
        if (StringUtils.isNotBlank(gatewayConfiguration.getUsernameAttribute())) {
            returnedAttributes.add(gatewayConfiguration.getUsernameAttribute().toLowerCase());
        }
        if (StringUtils.isNotBlank(gatewayConfiguration.getPhoneAttribute())) {
            returnedAttributes.add(gatewayConfiguration.getPhoneAttribute().toLowerCase());
        }
        if (StringUtils.isNotBlank(gatewayConfiguration.getGroupAttribute())) {
            returnedAttributes.add(gatewayConfiguration.getGroupAttribute().toLowerCase());
        }

        return returnedAttributes.toArray(new String[0]);
    }

    /**
     * Field names and attribute names are paired by index, with the attribute list driving the
     * loop, so the names list must be at least as long. A missing attribute gives "", several
     * values are joined with ";" ("a", "b" becomes "a;b"), and accents are stripped from the
     * result. A field name listed twice keeps the value of its last position.
     */
    public Map<String, String> getUserProfileFieldsForLdapAttributes(List<String> userProfileFieldNames,
                                                                     List<String> userProfileFieldValues, Attributes attrs) throws NamingException {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < userProfileFieldValues.size(); i++) {
            String attr = userProfileFieldValues.get(i);
            String attrValue = "";

            if (attrs.get(attr) != null) {
                NamingEnumeration<?> attributeResult = attrs.get(attr).getAll();
                List<String> attrValueList = new ArrayList<>();

                while (attributeResult.hasMore()) {
                    attrValueList.add(attributeResult.next().toString());
                }
                attrValue = StringUtils.join(attrValueList, ";");
                LOGGER.debug("Attribute Value for {} is {}", attr, attrValue);

                // ImmutableID.
                if (StringUtils.equalsIgnoreCase(attr, "objectguid")) {
                    byte[] objectGuidBytes = (byte[]) attrs.get("objectGUID").get();
                    attrValue = Base64.encodeBase64String(objectGuidBytes);
                    LOGGER.debug("Base64 Encoded ImmutableID: {}", attrValue);
                } else if (StringUtils.equalsIgnoreCase(attr, "objectsid")) {
                    byte[] objectSidBytes = (byte[]) attrs.get("objectsid").get();
                    attrValue = LdapUtils.convertBinarySidToString(objectSidBytes);
                    LOGGER.debug("Processed ObjectSID: {}", attrValue);
                }
            }
            map.put(userProfileFieldNames.get(i), StringUtils.stripAccents(attrValue));
        }
        return map;
    }

    /**
     * Returns one entry per requested name in request order, keyed by the lowercased name except
     * for objectsid, which keeps the name as requested. A missing attribute maps to "". Several
     * values are joined as "a;b;" and the trailing semicolon is cut to give "a;b". A name
     * requested twice keeps its first position but holds the last value written.
     */
    public LinkedHashMap<String, String> getAttributeValueMapForLdapAttributes(String[] ldapAttributes,
                                                                               SearchResult searchResult) throws NamingException {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        for (String attr : ldapAttributes) {
            if (searchResult.getAttributes().get(attr) != null) {
                @SuppressWarnings("rawtypes")
                NamingEnumeration attributeResult = searchResult.getAttributes().get(attr).getAll();
                String attrValue = "";
                while (attributeResult.hasMore()) {
                    attrValue += attributeResult.next().toString() + ";";
                }
                LOGGER.debug("Attribute Value for " + attr + " is " + attrValue);

                // check for immutable id to make it base64 encoded.
                if (StringUtils.equalsIgnoreCase(attr, "objectguid")) {
                    LOGGER.debug("Immutable ID found. Updating");
                    byte[] objectGuidBytes = (byte[]) searchResult.getAttributes().get("objectGUID").get();
                    attrValue = Base64.encodeBase64String(objectGuidBytes);
                    LOGGER.debug("Base64 Encoded ImmutableID " + attrValue);
                    map.put(StringUtils.lowerCase(attr), attrValue);
                } else if (StringUtils.equalsIgnoreCase(attr, "objectsid")) {
                    LOGGER.info("Object SID. Process and set value");
                    byte[] objectSidBytes = (byte[]) searchResult.getAttributes().get("objectsid").get();
                    attrValue = LdapUtils.convertBinarySidToString(objectSidBytes);
                    LOGGER.debug("Processed ObjectSID " + attrValue);
                    map.put(attr, attrValue);
                } else {
                    // Accents are stripped only here; the objectGUID and objectsid values above
                    // are stored as converted.
                    map.put(StringUtils.lowerCase(attr),
                            StringUtils.stripAccents(attrValue.substring(0, attrValue.length() - 1)));
                }
            } else {
                map.put(StringUtils.lowerCase(attr), "");
            }
        }
        return map;
    }

    /**
     * Returns the value of the first RDN of the DN, or "" for null.
     *
     * @param ldapDN
     * @return the value of the first RDN
     */
    public static String parseDnToCn(String ldapDN) {
        // Takes the value of the first comma-separated piece whatever its type, trimmed:
        // "CN=Sales,OU=G" gives "Sales" and "OU=x,DC=y" gives "x".
        return ldapDN == null ? "" : ldapDN.split(",")[0].split("=")[1].trim();
    }

    /**
     * Reads one attribute of the entry at groupDn and returns its first value as a String; a
     * missing attribute or a naming error gives null.
     */
    private String resolveGroupNameAttributeFromDN(String groupDn, DirContext ctx, String groupNameAttribute) {
        try {
            Attributes groupAttrs = ctx.getAttributes(groupDn, new String[]{groupNameAttribute});
            if (groupAttrs.get(groupNameAttribute) == null) {
                return null;
            }
            return (String) groupAttrs.get(groupNameAttribute).get();
        } catch (NamingException e) {
            LOGGER.error("Error resolving group name attribute", e);
            return null;
        }
    }

    /*
     * AD Based Context Creation
     */
    public void createSubcontextFromContext(DirContext ldapContext, LDAPUser request,
                                            GatewayConfiguration gatewayConfiguration) throws NamingException {
        // The attribute set ignores case in attribute IDs, so a later put under the same name in
        // any case replaces an earlier one; with the first name attribute configured as "cn", for
        // example, it would replace the full-name cn set below.
        Attributes newAttributes = new BasicAttributes(true);
        Attribute oc = new BasicAttribute("objectclass");
        oc.add("top");
        oc.add("person");
        oc.add("organizationalperson");
        oc.add("user");
        newAttributes.put(oc);
        String userDomain = getDomainNameFromConfig(gatewayConfiguration);

        newAttributes.put(new BasicAttribute(gatewayConfiguration.getUsernameAttribute(), request.getUserName()));

        // cn is set only when both the first name and surname are given, and it is needed below to
        // build the entry's DN.
        if (StringUtils.isNotBlank(request.getfName()) && StringUtils.isNotEmpty(request.getUserSn())) {
            newAttributes.put(new BasicAttribute("cn", request.getfName() + " " + request.getUserSn()));
            newAttributes.put(new BasicAttribute(gatewayConfiguration.getLastNameAttribute(), request.getUserSn()));
            newAttributes.put(new BasicAttribute(gatewayConfiguration.getFirstNameAttribute(), request.getfName()));
        }

        // Mail goes into the configured email attribute unless that attribute is
        // userPrincipalName, which is set on its own below; in that case, and when the mail is
        // blank, it goes into "mail".
        if (StringUtils.isNotBlank(request.getMail())
                && !StringUtils.equalsIgnoreCase(gatewayConfiguration.getEmailAttribute(), "userPrincipalName")) {
            newAttributes.put(new BasicAttribute(gatewayConfiguration.getEmailAttribute(), request.getMail()));
        } else {
            newAttributes.put(new BasicAttribute("mail", request.getMail()));
        }
        newAttributes.put(new BasicAttribute("userPrincipalName", StringUtils.substringBefore(request.getUserName(), "@") + "@" + userDomain));
        if (StringUtils.isNotBlank(request.getPhone())) {
            newAttributes.put(new BasicAttribute("telephonenumber", request.getPhone()));
        }
        // Without a password the account is created with the password-not-required control value;
        // a password switches it to the normal-account value and sets the password attribute.
        String userAccountControlCode = Constants.USER_ACCOUNT_CONTROL.ENABLED_PASSWORD_NOT_REQUIRED;
        if (StringUtils.isNotBlank(request.getPassword())) {
            LOGGER.debug("Password Sync is enabled");
            userAccountControlCode = Constants.USER_ACCOUNT_CONTROL.NORMAL_ACCOUNT;
            // As in tryUpdatePassword: the password in double quotes, encoded as UTF-16LE.
            newAttributes.put(new BasicAttribute("UnicodePwd", ("\"" + request.getPassword() + "\"").getBytes(StandardCharsets.UTF_16LE)));
        }
        newAttributes.put(new BasicAttribute("useraccountcontrol", userAccountControlCode));
        // The DN is the escaped cn plus the whole configured search base: cn "Jane Doe" and base
        // "ou=Users,dc=corp,dc=com" give "CN=Jane Doe,ou=Users,dc=corp,dc=com".
        String partialDn = "CN=" + Rdn.escapeValue(newAttributes.get("cn").get(0));
        String entryDN = partialDn + "," + gatewayConfiguration.getSearchBase();
        LOGGER.debug("entryDN : {}", entryDN);
        // The DN is wrapped as one CompositeName component so that a "/" in the name is not read
        // as a composite-name separator.
        ldapContext.createSubcontext(new CompositeName().add(entryDN), newAttributes);
    }

    /**
     * A configured domain name is returned as it stands. Otherwise the dc parts of the first
     * search base are joined with dots: "ou=Users,DC=corp,DC=com;..." is lowercased, the text
     * after the first "dc=" is "corp,dc=com", and splitting on ",dc=" gives "corp.com". A base
     * without "dc=" gives "".
     */
    private String getDomainNameFromConfig(GatewayConfiguration gatewayConfiguration) {
        if (StringUtils.isBlank(gatewayConfiguration.getDomainName())) {
            if (StringUtils.isBlank(gatewayConfiguration.getSearchBase())) {
                return "";
            }
            String searchBase = gatewayConfiguration.getSearchBase().split(";")[0].toLowerCase();
            String[] searchBaseSplit = StringUtils.substringAfter(searchBase, "dc=").split(",dc=");
            int size = searchBaseSplit.length;
            String domainName = "";
            for (int i = 0; i < size - 1; i++) {
                domainName += searchBaseSplit[i] + ".";
            }
            domainName += searchBaseSplit[size - 1];
            return domainName;
        }
        return gatewayConfiguration.getDomainName();
    }

    /*
     * AD Based Modify Attributes
     */
    public void updateUserInLdap(DirContext connection, String distinguishedName, LDAPAuthRequest request,
                                 GatewayConfiguration gatewayConfiguration, String username) throws NamingException {
        // Replaces only the surname, phone and first name, each skipped when empty; mail and the
        // password are not changed here. The request fields and the configured phone attribute
        // must be non-null because isEmpty is called on them directly.
        List<Attribute> modList = new ArrayList<>();
        if (!(request.getUserSn().isEmpty())) {
            modList.add(new BasicAttribute(gatewayConfiguration.getLastNameAttribute(), request.getUserSn()));
        }
        if (!(request.getPhone().isEmpty() || gatewayConfiguration.getPhoneAttribute().isEmpty())) {
            modList.add(new BasicAttribute(gatewayConfiguration.getPhoneAttribute(), request.getPhone()));
        }
        if (!(request.getfName().isEmpty())) {
            modList.add(new BasicAttribute(gatewayConfiguration.getFirstNameAttribute(), request.getfName()));
        }

        List<ModificationItem> mods = new ArrayList<>();
        for (Attribute mod : modList) {
            mods.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, mod));
        }

        connection.modifyAttributes(distinguishedName, mods.toArray(new ModificationItem[mods.size()]));
    }

    /**
     * Subtree scope searches the base entry and everything below it at any depth, and only the
     * listed attributes are returned for each entry.
     */
    private SearchControls setSearchControls(String[] returnedAtts) {
        SearchControls searchControls = new SearchControls();
        searchControls.setReturningAttributes(returnedAtts);
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        return searchControls;
    }
}

/*
 * Serves the admin pages of an LDAP gateway as a Struts action: each public method that returns a
 * String is an entry point, its return value picks the result, and the result page reads data back
 * through the getters. When the Preparable interceptor runs, prepare loads the encryption key, and
 * ModelDriven binds form fields onto the GatewayConfiguration that getModel returns. The profile,
 * domain and log-level entry points call initializeIdpUrlState first, which fills the shared
 * display fields: zone URLs, current URL, log level, allowed levels and change history. Customer
 * profile values are read and written through PropertiesRegistry, encrypted or decrypted with the
 * key from EncryptionUtils.loadKey. LDAP tests, attribute reads and log-file access go to the
 * injected handlers.
 */
package com.calsator.action;

import com.calsator.dto.ConfigChangeSummary;
import com.calsator.dto.GatewayConfiguration;
import com.calsator.dto.GatewayLogs;
import com.calsator.dto.LDAPAuthResponse;
import com.calsator.gateway.history.caller.GatewayConfigurationHistory;
import com.calsator.handler.GatewayConfigurationHandler;
import com.calsator.handler.GatewayLogsHandler;
import com.calsator.handler.LDAPAuthHandler;
import com.calsator.util.AllowedLogLevel;
import com.calsator.util.ConfigureLogLevels;
import com.calsator.util.Constants;
import com.calsator.util.EncryptionUtils;
import com.calsator.util.Messages;
import com.calsator.util.PropertiesRegistry;
import com.calsator.util.Utilities;
import com.opensymphony.xwork2.ActionSupport;
import com.opensymphony.xwork2.ModelDriven;
import com.opensymphony.xwork2.Preparable;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.struts2.ServletActionContext;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

public class ConfigureAction extends ActionSupport implements Preparable, ModelDriven<GatewayConfiguration> {

    /**
     * Shared by all instances. It logs at debug in testLDAPConfig, at info in the page handlers,
     * and at error when history generation fails.
     */
    static final Logger LOGGER = LogManager.getLogger(ConfigureAction.class);

    private static final long serialVersionUID = 1L;

    /**
     * Form model, returned by getModel for parameter binding. testLDAPAttributeConfiguration
     * replaces it with the stored configuration for the requested identifier.
     */
    private GatewayConfiguration gatewayConfiguration;

    private GatewayConfigurationHandler gatewayConfigurationHandler;

    private GatewayLogsHandler gatewayLogsHandler;

    /**
     * Filled by showAllLogs from the handler. gatewayLogsJSON holds the same entries serialized as
     * a JSON array.
     */
    private List<GatewayLogs> gatewayLogs;

    private JSONArray gatewayLogsJSON;

    private LDAPAuthHandler ldapAuthHandler;

    /**
     * Filled by prepare from loadKey. The action methods call loadKey themselves instead of
     * reading this field.
     */
    private String encryptionKey;

    /**
     * Decrypted customer profile values, filled by showUserProfile. userName is also filled by the
     * log and test actions.
     */
    private String userName;
    private Long customerId;
    private String tokenKey;
    private String apiKey;
    private String password;
    private String confirmpassword;

    private String currentusername;

    private List<String> adminUsernameArray;

    private List<GatewayConfiguration> gatewayConfigurationList;

    /**
     * Filled by testLDAPConfig from the stored semicolon-separated property. getLdapIdentifiers
     * does not read this field; it splits the property again.
     */
    List<String> ldapIdentifiers;

    /**
     * Binds with the bind password, bind DN and server from the bound model. It returns true only
     * when the handler's status code equals SUCCESS ignoring case, whereas testLDAPConfig compares
     * case-sensitively. Both gatewayConfiguration and ldapAuthHandler are dereferenced directly,
     * so both must be set.
     */
    public Boolean testConnection() throws IOException, URISyntaxException {
        LDAPAuthResponse response = ldapAuthHandler.testLDAPBind(gatewayConfiguration.getBindAccountPassword(), gatewayConfiguration.getBindAccountDN(), gatewayConfiguration.getLdapServer());
        return StringUtils.equalsIgnoreCase(response.getStatusCode(), "SUCCESS");
    }

    /**
     * @return if plugin is configured than success or else configure connection
     */
    public String execute() {
        // An unconfigured gateway is sent to the CONFIGURE result, so setup is shown instead of
        // the main page.
        if (!gatewayConfigurationHandler.isConfigured())
            return "CONFIGURE";
        return "SUCCESS";
    }


    /**
     * @return Success
     */
    public String configureConnection() {
        return "SUCCESS";
    }

    /**
     * Takes the response of the current request from the Struts action context, so it only works
     * on a request thread.
     */
    public HttpServletResponse getHttpServletResponse() {
        return ServletActionContext.getResponse();
    }


    /**
     * @return success
     * @throws IOException
     * @throws NamingException
     */
    public String testLDAPAttributeConfiguration() throws IOException, NamingException {
        // Both request parameters must be present, because trim is applied to them directly. The
        // identifier selects which stored configuration the attribute lookup uses, and that
        // configuration replaces any bound model.
        String ldapIdentifier = getHttpServletRequest().getParameter("testIdentifier").trim();
        String username = getHttpServletRequest().getParameter("testUsername").trim();
        gatewayConfiguration = gatewayConfigurationHandler.getGatewayConfigurationForIdentifier(ldapIdentifier);
        Map<String, String> alluserAttributes = ldapAuthHandler.getAttributesForUser(username, gatewayConfiguration);
        // This header pair is inserted before the reordering loop. In a map that keeps insertion
        // order, it therefore sits ahead of the configured attributes moved below it.
        alluserAttributes.put("Attribute Name", "Attribute Value");
        String[] configuredattributes = ldapAuthHandler.getConfiguredAttributesFromGatewayConfiguration(gatewayConfiguration);

        // Each configured attribute the user actually has is removed and re-added. When the map
        // keeps insertion order, this moves it after all the other attributes. Configured
        // attributes the user lacks are skipped, not added.
        for (String attr : configuredattributes) {
            if (alluserAttributes.containsKey(attr)) {
                String value = alluserAttributes.remove(attr);
                alluserAttributes.put(attr, value);
            }

        }
        // Jackson writes the map directly into the response output stream as one JSON object, with
        // each attribute name as a key and its value as the string value.
        ObjectMapper mapper = new ObjectMapper();
        HttpServletResponse response = getHttpServletResponse();
        response.setContentType("application/json");
        mapper.writeValue(response.getOutputStream(), alluserAttributes);
        return "SUCCESS";
    }

    public String testLDAPConfig() throws IOException, URISyntaxException {

        // userName is loaded before any early return, so it is set for the SUCCESS result and for
        // both INPUT results.
        userName = EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("customer.username"), EncryptionUtils.loadKey());
        LOGGER.debug("in test config");
        String gatewayConfigurationidentifier = getHttpServletRequest().getParameter("testIdentifier").trim();
        String testUsername = getHttpServletRequest().getParameter("testUsername").trim();
        String testPassword = getHttpServletRequest().getParameter("testPassword").trim();
        // The stored identifier list is split on semicolons; for example "corp;lab" gives [corp,
        // lab]. The matching configurations are loaded before the credential check, so
        // gatewayConfigurationList is filled whichever result follows.
        ldapIdentifiers = Arrays.asList(gatewayConfigurationHandler.getPropertyForKey("ldap.identifiers", null).split(";"));
        gatewayConfigurationList = gatewayConfigurationHandler.getGatewayConfigurationList(ldapIdentifiers);
        // Blank means empty or whitespace-only after trimming. The connection test against the
        // submitted identifier runs only when both username and password are non-blank.
        if (!StringUtils.isBlank(testUsername) && !StringUtils.isBlank(testPassword)) {
            LDAPAuthResponse response = ldapAuthHandler.testLDAPConnection(testUsername, testPassword, gatewayConfigurationidentifier);
            // This is an exact, case-sensitive match on SUCCESS. Any other code adds the handler's
            // status message as an action error and returns INPUT.
            if (StringUtils.equals(response.getStatusCode(), "SUCCESS")) {
                addActionMessage(Messages.getMessage("ldap.connection.success"));
                return "SUCCESS";
            }
            addActionError(response.getStatusMessage());
            return "INPUT";
        }
        // Reached only when the username or password is blank; no LDAP call is made.
        addActionError(Messages.getMessage("error.username.password.blank"));

        return "INPUT";

    }


    /**
     * @return httpServletRequest
     */
    public HttpServletRequest getHttpServletRequest() {
        // Takes the request from the Struts action context; every parameter read in this class
        // goes through here or through ServletActionContext directly.
        return ServletActionContext.getRequest();
    }

    /**
     * @return SUCCESS
     */
    public String showUserMapping() {
        LOGGER.info("Show User Mapping");
        return "SUCCESS";
    }

    public String showUserProfile() {
        // The shared display state is built first. Then each customer property is decrypted with a
        // freshly loaded key and stored in its field for the page.
        initializeIdpUrlState();
        LOGGER.info("Show User Profile");
        userName = EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("customer.username"), EncryptionUtils.loadKey());
        apiKey = EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("customer.api.key"), EncryptionUtils.loadKey());
        // The decrypted id must parse as a long. Otherwise Long.parseLong throws
        // NumberFormatException out of the action.
        customerId = Long.parseLong(EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("customer.id"), EncryptionUtils.loadKey()));
        tokenKey = EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("customer.token.key"), EncryptionUtils.loadKey());
        domainName = EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("customer.domain"), EncryptionUtils.loadKey());
        // Reads the stored build version, writing a default first if none exists.
        buildVersion = getBuildVersionOrInsert();
        return "SUCCESS";
    }

    public String saveProfileDomain() throws UnknownHostException {
        // initializeIdpUrlState runs here and again inside showUserProfile, so the display state
        // is rebuilt twice in one request.
        initializeIdpUrlState();
        String defaultEncryptionKey = EncryptionUtils.loadKey();
        HttpServletRequest httpServletRequest = ServletActionContext.getRequest();
            // The domainName parameter must be present, because it is trimmed directly. It is
            // stored encrypted under customer.domain with the default key.
            domainName = httpServletRequest.getParameter("domainName").trim();
            PropertiesRegistry.updateProperty("customer.domain",
                    EncryptionUtils.encrypt2(domainName, defaultEncryptionKey));
            // Reloads every profile field. domainName ends up holding the value decrypted back
            // from the store, not the raw request text.
            showUserProfile();
            addActionMessage(Messages.getMessage("domain.name.saved"));

        return "SUCCESS";
    }

    /**
     * Fills the public display fields that the profile, domain and log-level pages read. It runs
     * before each of those actions returns, including the error paths of changeLogLevelForGateway.
     */
    private void initializeIdpUrlState() {
        cloudZonesUrls = Utilities.getAllCloudZoneUrlsMap();
        currentIdpUrl = this.getCurrentIdpUrlFromProps();
        // A missing or blank stored level falls back to the package default constant, so the page
        // always has a level to preselect.
        currentLogLevel = Optional.ofNullable(PropertiesRegistry.getPropertyForKey("com.calsator.log.level"))
                .filter(StringUtils::isNotBlank).orElse(Constants.PACKAGE_LOGGERS.MO_GATEWAY_DEFAULT_LEVEL);
        allowedLogLevels = this.getAllowedLogLevels();
        // Refreshes allConfigHistory. If that fails, an action error is added instead of throwing,
        // and the returned status is ignored here.
        this.getHistoryForAll();
    }


    public String configureEncryptionkey() {
        return "SUCCESS";
    }

    /**
     * Runs before the action method when the Preparable interceptor is active. It loads the
     * encryption key into the field for the page.
     */
    public void prepare() throws Exception {
        encryptionKey = EncryptionUtils.loadKey();
    }

    private String getCurrentIdpUrlFromProps() {
        return PropertiesRegistry.getProperty("customer.miniorange.url");
    }

    public String showChangePassword() {
        return "SUCCESS";
    }

    public String showAllLogs() {
        // Loads the whole log file into gatewayLogs and also serializes it as gatewayLogsJSON, so
        // the page can use the entries either as objects or as JSON.
        userName = EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("customer.username"), EncryptionUtils.loadKey());
        gatewayLogs = gatewayLogsHandler.getAllEntriesFromLogFile();
        gatewayLogsJSON = new JSONArray(gatewayLogs);
        this.getHistoryForAll();
        return "SUCCESS";

    }
    public String deleteAllLogs() {
        userName = EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("customer.username"), EncryptionUtils.loadKey());
        // Clears the log file through the handler and refreshes the change history. gatewayLogs is
        // not reloaded here.
        gatewayLogsHandler.deleteAllEntriesFromLogFile();
        this.getHistoryForAll();
        return "SUCCESS";

    }

    public String saveIdpUrl() {
        HttpServletRequest httpServletRequest = ServletActionContext.getRequest();
        final String idpUrl = httpServletRequest.getParameter("idpUrl");
        // A missing or blank idpUrl parameter returns ERROR before anything is saved.
        if (StringUtils.isBlank(idpUrl)) {
            return "ERROR";
        }
        // Saves the new URL with the initialized flag passed as the string "true".
        saveNewIdpUrlToProps(idpUrl, Boolean.TRUE.toString());
        return "SUCCESS";
    }
    private void saveNewIdpUrlToProps(final String newIdpUrl, String isGatewayUrlInitialized) {
        Utilities.saveIdpUrlsToProp(newIdpUrl, isGatewayUrlInitialized);
    }

    /**
     * Returns the stored build version. If it is missing or blank, the constant below is stored
     * first, so later calls read the stored value.
     */
    private String getBuildVersionOrInsert() {
        String buildVersion = PropertiesRegistry.getPropertyForKey("build.version");
        if(StringUtils.isBlank(buildVersion)){
            buildVersion = "1.3.0";
            PropertiesRegistry.addProperty("build.version", buildVersion);
        }
        return buildVersion;
    }
    /**
     * Splits the stored identifier property on semicolons on every call. Each call returns a new
     * list, independent of the ldapIdentifiers field.
     */
    public List<String> getLdapIdentifiers() {
        return Arrays.asList(gatewayConfigurationHandler.getPropertyForKey("ldap.identifiers", null).split(";"));
    }

    /**
     * Refreshes allConfigHistory and returns SUCCESS, or adds a generic action error and returns
     * ERROR. Callers in this class use it only for that side effect.
     */
    public String getHistoryForAll() {

        try {
            allConfigHistory = getChangeSummaryForAll();
            return "SUCCESS";
        } catch (Exception e) {
            addActionError("Something went wrong");
            return "ERROR";
        }

    }

    /**
     * Returns one list of change summaries per LDAP connection, wrapped so callers cannot modify
     * it. Any exception, including the NullPointerException that unmodifiableList throws for a
     * null result, is logged with its message and turned into an empty list. As a result, this
     * never returns null.
     */
    public List<List<ConfigChangeSummary>> getChangeSummaryForAll() {
        try {
            return Collections.unmodifiableList(configurationHistory.generateSummariesForAll());
        } catch (Exception e) {
            LOGGER.error("Failed to generate Summary for all ldap connection config , reason : {} ", e.getMessage());
        }
        return Collections.emptyList();
    }

    /**
     * ModelDriven hook. Struts binds request parameters onto the object returned here, so the
     * field must already be set for the form values to land on it.
     */
    @Override
    public GatewayConfiguration getModel() {
        return gatewayConfiguration;
    }


    /**
     * Recomputes the summaries on each call through getChangeSummaryForAll instead of returning
     * the allConfigHistory field.
     */
    public List<List<ConfigChangeSummary>> getAllConfigHistory() {
        return this.getChangeSummaryForAll();
    }


    public String showUserAttributes() {

        return "SUCCESS";
    }


    public String viewLdapUserMapping() {

        return "SUCCESS";
    }


    /**
     * No-argument constructor. It is needed to create the action; dependencies arrive later
     * through the setters or injection.
     */
    public ConfigureAction() {

    }

    public GatewayConfiguration getGatewayConfiguration() {
        return gatewayConfiguration;
    }

    public GatewayConfigurationHandler getGatewayConfigurationHandler() {
        return gatewayConfigurationHandler;
    }

    public GatewayLogsHandler getGatewayLogsHandler() {
        return gatewayLogsHandler;
    }

    public List<GatewayLogs> getGatewayLogs() {
        return gatewayLogs;
    }

    public JSONArray getGatewayLogsJSON() {
        return gatewayLogsJSON;
    }

    public LDAPAuthHandler getLdapAuthHandler() {
        return ldapAuthHandler;
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }

    public String getUserName() {
        return userName;
    }

    public Long getCustomerId() {
        return customerId;
    }

    public String getTokenKey() {
        return tokenKey;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getPassword() {
        return password;
    }

    public String getConfirmpassword() {
        return confirmpassword;
    }

    public String getCurrentusername() {
        return currentusername;
    }


    public List<String> getAdminUsernameArray() {
        return adminUsernameArray;
    }

    public List<GatewayConfiguration> getGatewayConfigurationList() {
        return gatewayConfigurationList;
    }


    public void setGatewayConfiguration(GatewayConfiguration gatewayConfiguration) {
        this.gatewayConfiguration = gatewayConfiguration;
    }

    public void setGatewayConfigurationHandler(GatewayConfigurationHandler gatewayConfigurationHandler) {
        this.gatewayConfigurationHandler = gatewayConfigurationHandler;
    }

    public void setGatewayLogsHandler(GatewayLogsHandler gatewayLogsHandler) {
        this.gatewayLogsHandler = gatewayLogsHandler;
    }

    public void setGatewayLogs(List<GatewayLogs> gatewayLogs) {
        this.gatewayLogs = gatewayLogs;
    }

    public void setGatewayLogsJSON(JSONArray gatewayLogsJSON) {
        this.gatewayLogsJSON = gatewayLogsJSON;
    }

    public void setLdapAuthHandler(LDAPAuthHandler ldapAuthHandler) {
        this.ldapAuthHandler = ldapAuthHandler;
    }

    public void setEncryptionKey(String encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }

    public void setTokenKey(String tokenKey) {
        this.tokenKey = tokenKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setConfirmpassword(String confirmpassword) {
        this.confirmpassword = confirmpassword;
    }

    public void setCurrentusername(String currentusername) {
        this.currentusername = currentusername;
    }



    public void setAdminUsernameArray(List<String> adminUsernameArray) {
        this.adminUsernameArray = adminUsernameArray;
    }

    public void setGatewayConfigurationList(List<GatewayConfiguration> gatewayConfigurationList) {
        this.gatewayConfigurationList = gatewayConfigurationList;
    }

    public void setLdapIdentifiers(List<String> ldapIdentifiers) {
        this.ldapIdentifiers = ldapIdentifiers;
    }

    /**
     * Public display state written by initializeIdpUrlState and read by the pages. currentLogLevel
     * is also overwritten after a successful log-level change.
     */
    public Map<String, String> cloudZonesUrls;
    public String currentIdpUrl;
    public List<List<ConfigChangeSummary>> allConfigHistory;
    public String currentLogLevel;
    public List<Map<String, String>> allowedLogLevels;

    /**
     * Injected by Spring. It can also be replaced through setConfigurationHistory;
     * getChangeSummaryForAll reads it.
     */
    @Autowired
    private GatewayConfigurationHistory configurationHistory;

    private String domainName;
    private String buildVersion;

    public String changeLogLevelForGateway() {
        // The display state is built before validation, so the page has its lists and history even
        // when this action returns ERROR.
        initializeIdpUrlState();


        HttpServletRequest request = ServletActionContext.getRequest();
        String selectedLogLevel = request.getParameter("currentLogLevel");

        // A missing or blank level stops here with an action error, and logging is left unchanged.
        if (StringUtils.isBlank(selectedLogLevel)) {
            addActionError("Log level is missing.");
            return "ERROR";
        }

        try {
            // fromString maps the submitted text to an enum constant. The canonical enum name, not
            // the raw text, is what gets applied to the logger.
            AllowedLogLevel allowedLevel = AllowedLogLevel.fromString(selectedLogLevel);
            Map<String, String> packageLevelMap = new HashMap<>();
            // Only the com.calsator package logger is changed.
            packageLevelMap.put("com.calsator", allowedLevel.name());

            // The map has exactly one entry, so only the com.calsator package logger changes
            // level.
            ConfigureLogLevels.changeLogLevels(packageLevelMap);

            addActionMessage("Log level updated to: " + allowedLevel.name());

            // Stores the submitted text as given rather than allowedLevel.name(), so the page
            // shows exactly what the user sent.
            currentLogLevel = selectedLogLevel;

            return "SUCCESS";

        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException, such as fromString rejecting the text, gives an
            // invalid-level error with the exception message.
            addActionError("Invalid log level selected: " + e.getMessage());
            return "ERROR";
        } catch (Exception e) {
            // Any other failure while applying the level becomes an action error, and ERROR is
            // returned instead of the exception propagating.
            addActionError("Error while changing log level: " + e.getMessage());
            return "ERROR";
        }
    }

    /**
     * Builds one map per AllowedLogLevel constant, in enum declaration order. For a constant X,
     * key is "X" and value is "X - " followed by its description, giving the page an option value
     * and a label.
     */
    public List<Map<String, String>> getAllowedLogLevels() {
        return Arrays.stream(AllowedLogLevel.values())
                .map(logLevel -> {
                    Map<String, String> entry = new HashMap<>();
                    entry.put("key", logLevel.name());
                    entry.put("value", logLevel.name() + " - " + logLevel.getDescription());
                    return entry;
                })
                .collect(Collectors.toList());
    }

    public Map<String, String> getCloudZonesUrls() {
        return cloudZonesUrls;
    }

    public void setCloudZonesUrls(Map<String, String> cloudZonesUrls) {
        this.cloudZonesUrls = cloudZonesUrls;
    }

    public String getCurrentIdpUrl() {
        return this.currentIdpUrl;
    }

    public void setCurrentIdpUrl(String currentIdpUrl) {
        this.currentIdpUrl = currentIdpUrl;
    }

    public void setAllConfigHistory(List<List<ConfigChangeSummary>> allConfigHistory) {
        this.allConfigHistory = allConfigHistory;
    }


    /**
     * Serializes cloudZonesUrls, which initializeIdpUrlState fills, into a JSON object string for
     * the page's script.
     */
    public String getCloudZonesUrlsJSON() {
        return new JSONObject(cloudZonesUrls).toString();
    }

    public String getCurrentLogLevel() {
        return this.currentLogLevel;
    }

    public void setCurrentLogLevel(String currentLogLevel) {
        this.currentLogLevel = currentLogLevel;
    }

    public void setAllowedLogLevels(List<Map<String, String>> allowedLogLevels) {
        this.allowedLogLevels = allowedLogLevels;
    }

    public GatewayConfigurationHistory getConfigurationHistory() {
        return configurationHistory;
    }

    public void setConfigurationHistory(GatewayConfigurationHistory configurationHistory) {
        this.configurationHistory = configurationHistory;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getBuildVersion() {
        return buildVersion;
    }

    public void setBuildVersion(String buildVersion) {
        this.buildVersion = buildVersion;
    }

    /**
     * Compares every property through its getter, null-safely: two nulls match, and one null
     * against a value does not. Because getLdapIdentifiers, getAllowedLogLevels and
     * getAllConfigHistory compute their results, comparison reads the stored property, the enum
     * and the history component rather than fields.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof ConfigureAction)) return false;
        final ConfigureAction other = (ConfigureAction) o;
        // Symmetry check: the other object must also accept this one, so a subclass that narrows
        // canEqual cannot equal a plain ConfigureAction.
        if (!other.canEqual(this)) return false;
        final Object this$customerId = this.getCustomerId();
        final Object other$customerId = other.getCustomerId();
        if (this$customerId == null ? other$customerId != null : !this$customerId.equals(other$customerId))
            return false;
        final Object this$gatewayConfiguration = this.getGatewayConfiguration();
        final Object other$gatewayConfiguration = other.getGatewayConfiguration();
        if (this$gatewayConfiguration == null ? other$gatewayConfiguration != null : !this$gatewayConfiguration.equals(other$gatewayConfiguration))
            return false;
        final Object this$gatewayConfigurationHandler = this.getGatewayConfigurationHandler();
        final Object other$gatewayConfigurationHandler = other.getGatewayConfigurationHandler();
        if (this$gatewayConfigurationHandler == null ? other$gatewayConfigurationHandler != null : !this$gatewayConfigurationHandler.equals(other$gatewayConfigurationHandler))
            return false;
        final Object this$gatewayLogsHandler = this.getGatewayLogsHandler();
        final Object other$gatewayLogsHandler = other.getGatewayLogsHandler();
        if (this$gatewayLogsHandler == null ? other$gatewayLogsHandler != null : !this$gatewayLogsHandler.equals(other$gatewayLogsHandler))
            return false;
        final Object this$gatewayLogs = this.getGatewayLogs();
        final Object other$gatewayLogs = other.getGatewayLogs();
        if (this$gatewayLogs == null ? other$gatewayLogs != null : !this$gatewayLogs.equals(other$gatewayLogs))
            return false;
        final Object this$gatewayLogsJSON = this.getGatewayLogsJSON();
        final Object other$gatewayLogsJSON = other.getGatewayLogsJSON();
        if (this$gatewayLogsJSON == null ? other$gatewayLogsJSON != null : !this$gatewayLogsJSON.equals(other$gatewayLogsJSON))
            return false;
        final Object this$ldapAuthHandler = this.getLdapAuthHandler();
        final Object other$ldapAuthHandler = other.getLdapAuthHandler();
        if (this$ldapAuthHandler == null ? other$ldapAuthHandler != null : !this$ldapAuthHandler.equals(other$ldapAuthHandler))
            return false;
        final Object this$encryptionKey = this.getEncryptionKey();
        final Object other$encryptionKey = other.getEncryptionKey();
        if (this$encryptionKey == null ? other$encryptionKey != null : !this$encryptionKey.equals(other$encryptionKey))
            return false;
        final Object this$userName = this.getUserName();
        final Object other$userName = other.getUserName();
        if (this$userName == null ? other$userName != null : !this$userName.equals(other$userName)) return false;
        final Object this$tokenKey = this.getTokenKey();
        final Object other$tokenKey = other.getTokenKey();
        if (this$tokenKey == null ? other$tokenKey != null : !this$tokenKey.equals(other$tokenKey)) return false;
        final Object this$apiKey = this.getApiKey();
        final Object other$apiKey = other.getApiKey();
        if (this$apiKey == null ? other$apiKey != null : !this$apiKey.equals(other$apiKey)) return false;
        final Object this$password = this.getPassword();
        final Object other$password = other.getPassword();
        if (this$password == null ? other$password != null : !this$password.equals(other$password)) return false;
        final Object this$confirmpassword = this.getConfirmpassword();
        final Object other$confirmpassword = other.getConfirmpassword();
        if (this$confirmpassword == null ? other$confirmpassword != null : !this$confirmpassword.equals(other$confirmpassword))
            return false;
        final Object this$currentusername = this.getCurrentusername();
        final Object other$currentusername = other.getCurrentusername();
        if (this$currentusername == null ? other$currentusername != null : !this$currentusername.equals(other$currentusername))
            return false;
        final Object this$adminUsernameArray = this.getAdminUsernameArray();
        final Object other$adminUsernameArray = other.getAdminUsernameArray();
        if (this$adminUsernameArray == null ? other$adminUsernameArray != null : !this$adminUsernameArray.equals(other$adminUsernameArray))
            return false;
        final Object this$gatewayConfigurationList = this.getGatewayConfigurationList();
        final Object other$gatewayConfigurationList = other.getGatewayConfigurationList();
        if (this$gatewayConfigurationList == null ? other$gatewayConfigurationList != null : !this$gatewayConfigurationList.equals(other$gatewayConfigurationList))
            return false;
        // getLdapIdentifiers dereferences gatewayConfigurationHandler, so comparing requires a
        // handler on both sides.
        final Object this$ldapIdentifiers = this.getLdapIdentifiers();
        final Object other$ldapIdentifiers = other.getLdapIdentifiers();
        if (this$ldapIdentifiers == null ? other$ldapIdentifiers != null : !this$ldapIdentifiers.equals(other$ldapIdentifiers))
            return false;
        final Object this$cloudZonesUrls = this.getCloudZonesUrls();
        final Object other$cloudZonesUrls = other.getCloudZonesUrls();
        if (this$cloudZonesUrls == null ? other$cloudZonesUrls != null : !this$cloudZonesUrls.equals(other$cloudZonesUrls))
            return false;
        final Object this$currentIdpUrl = this.getCurrentIdpUrl();
        final Object other$currentIdpUrl = other.getCurrentIdpUrl();
        if (this$currentIdpUrl == null ? other$currentIdpUrl != null : !this$currentIdpUrl.equals(other$currentIdpUrl))
            return false;
        final Object this$allConfigHistory = this.getAllConfigHistory();
        final Object other$allConfigHistory = other.getAllConfigHistory();
        if (this$allConfigHistory == null ? other$allConfigHistory != null : !this$allConfigHistory.equals(other$allConfigHistory))
            return false;
        final Object this$currentLogLevel = this.getCurrentLogLevel();
        final Object other$currentLogLevel = other.getCurrentLogLevel();
        if (this$currentLogLevel == null ? other$currentLogLevel != null : !this$currentLogLevel.equals(other$currentLogLevel))
            return false;
        final Object this$allowedLogLevels = this.getAllowedLogLevels();
        final Object other$allowedLogLevels = other.getAllowedLogLevels();
        if (this$allowedLogLevels == null ? other$allowedLogLevels != null : !this$allowedLogLevels.equals(other$allowedLogLevels))
            return false;
        final Object this$configurationHistory = this.getConfigurationHistory();
        final Object other$configurationHistory = other.getConfigurationHistory();
        if (this$configurationHistory == null ? other$configurationHistory != null : !this$configurationHistory.equals(other$configurationHistory))
            return false;
        final Object this$domainName = this.getDomainName();
        final Object other$domainName = other.getDomainName();
        if (this$domainName == null ? other$domainName != null : !this$domainName.equals(other$domainName))
            return false;
        final Object this$buildVersion = this.getBuildVersion();
        final Object other$buildVersion = other.getBuildVersion();
        if (this$buildVersion == null ? other$buildVersion != null : !this$buildVersion.equals(other$buildVersion)) return false;
        return true;
    }

    /**
     * Part of the equals contract above. It accepts any ConfigureAction, and subclasses may
     * override it to restrict equality.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof ConfigureAction;
    }

    /**
     * Folds each property's hash into the result as result * 59 + hash, using 43 for null. For
     * example, a null customerId after the start value 1 gives 1 * 59 + 43 = 102. It covers the
     * same computed getters as equals, so equal objects hash alike.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $customerId = this.getCustomerId();
        result = result * PRIME + ($customerId == null ? 43 : $customerId.hashCode());
        final Object $gatewayConfiguration = this.getGatewayConfiguration();
        result = result * PRIME + ($gatewayConfiguration == null ? 43 : $gatewayConfiguration.hashCode());
        final Object $gatewayConfigurationHandler = this.getGatewayConfigurationHandler();
        result = result * PRIME + ($gatewayConfigurationHandler == null ? 43 : $gatewayConfigurationHandler.hashCode());
        final Object $gatewayLogsHandler = this.getGatewayLogsHandler();
        result = result * PRIME + ($gatewayLogsHandler == null ? 43 : $gatewayLogsHandler.hashCode());
        final Object $gatewayLogs = this.getGatewayLogs();
        result = result * PRIME + ($gatewayLogs == null ? 43 : $gatewayLogs.hashCode());
        final Object $gatewayLogsJSON = this.getGatewayLogsJSON();
        result = result * PRIME + ($gatewayLogsJSON == null ? 43 : $gatewayLogsJSON.hashCode());
        final Object $ldapAuthHandler = this.getLdapAuthHandler();
        result = result * PRIME + ($ldapAuthHandler == null ? 43 : $ldapAuthHandler.hashCode());
        final Object $encryptionKey = this.getEncryptionKey();
        result = result * PRIME + ($encryptionKey == null ? 43 : $encryptionKey.hashCode());
        final Object $userName = this.getUserName();
        result = result * PRIME + ($userName == null ? 43 : $userName.hashCode());
        final Object $tokenKey = this.getTokenKey();
        result = result * PRIME + ($tokenKey == null ? 43 : $tokenKey.hashCode());
        final Object $apiKey = this.getApiKey();
        result = result * PRIME + ($apiKey == null ? 43 : $apiKey.hashCode());
        final Object $password = this.getPassword();
        result = result * PRIME + ($password == null ? 43 : $password.hashCode());
        final Object $confirmpassword = this.getConfirmpassword();
        result = result * PRIME + ($confirmpassword == null ? 43 : $confirmpassword.hashCode());
        final Object $currentusername = this.getCurrentusername();
        result = result * PRIME + ($currentusername == null ? 43 : $currentusername.hashCode());
        final Object $adminUsernameArray = this.getAdminUsernameArray();
        result = result * PRIME + ($adminUsernameArray == null ? 43 : $adminUsernameArray.hashCode());
        final Object $gatewayConfigurationList = this.getGatewayConfigurationList();
        result = result * PRIME + ($gatewayConfigurationList == null ? 43 : $gatewayConfigurationList.hashCode());
        final Object $ldapIdentifiers = this.getLdapIdentifiers();
        result = result * PRIME + ($ldapIdentifiers == null ? 43 : $ldapIdentifiers.hashCode());
        final Object $cloudZonesUrls = this.getCloudZonesUrls();
        result = result * PRIME + ($cloudZonesUrls == null ? 43 : $cloudZonesUrls.hashCode());
        final Object $currentIdpUrl = this.getCurrentIdpUrl();
        result = result * PRIME + ($currentIdpUrl == null ? 43 : $currentIdpUrl.hashCode());
        final Object $allConfigHistory = this.getAllConfigHistory();
        result = result * PRIME + ($allConfigHistory == null ? 43 : $allConfigHistory.hashCode());
        final Object $currentLogLevel = this.getCurrentLogLevel();
        result = result * PRIME + ($currentLogLevel == null ? 43 : $currentLogLevel.hashCode());
        final Object $allowedLogLevels = this.getAllowedLogLevels();
        result = result * PRIME + ($allowedLogLevels == null ? 43 : $allowedLogLevels.hashCode());
        final Object $configurationHistory = this.getConfigurationHistory();
        result = result * PRIME + ($configurationHistory == null ? 43 : $configurationHistory.hashCode());
        final Object $domainName = this.getDomainName();
        result = result * PRIME + ($domainName == null ? 43 : $domainName.hashCode());
        final Object $buildVersion = this.getBuildVersion();
        result = result * PRIME + ($buildVersion == null ? 43 : $buildVersion.hashCode());
        return result;
    }

    /**
     * Lists every property through its getter, so building the string recomputes the identifier
     * list, the allowed levels and the change history, and needs the handler to be set.
     */
    @Override
    public String toString() {
        return "ConfigureAction(gatewayConfiguration=" + this.getGatewayConfiguration() +
                ", gatewayConfigurationHandler=" + this.getGatewayConfigurationHandler() +
                ", gatewayLogsHandler=" + this.getGatewayLogsHandler() +
                ", gatewayLogs=" + this.getGatewayLogs() +
                ", gatewayLogsJSON=" + this.getGatewayLogsJSON() +
                ", ldapAuthHandler=" + this.getLdapAuthHandler() +
                ", encryptionKey=" + this.getEncryptionKey() +
                ", userName=" + this.getUserName() +
                ", customerId=" + this.getCustomerId() +
                ", tokenKey=" + this.getTokenKey() +
                ", apiKey=" + this.getApiKey() +
                ", password=" + this.getPassword() +
                ", confirmpassword=" + this.getConfirmpassword() +
                ", currentusername=" + this.getCurrentusername() +
                ", adminUsernameArray=" + this.getAdminUsernameArray() +
                ", gatewayConfigurationList=" + this.getGatewayConfigurationList() +
                ", ldapIdentifiers=" + this.getLdapIdentifiers() +
                ", cloudZonesUrls=" + this.getCloudZonesUrls() +
                ", currentIdpUrl=" + this.getCurrentIdpUrl() +
                ", allConfigHistory=" + this.getAllConfigHistory() +
                ", currentLogLevel=" + this.getCurrentLogLevel() +
                ", allowedLogLevels=" + this.getAllowedLogLevels() +
                ", configurationHistory=" + this.getConfigurationHistory() +
                ", domainName=" + this.getDomainName() +
                ", buildVersion=" + this.getBuildVersion() +
                ")";
    }
}

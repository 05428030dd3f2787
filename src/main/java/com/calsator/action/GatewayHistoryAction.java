/*
 * Shows the configuration change history of one LDAP identifier and restores a configuration from
 * a chosen history entry. Before each action, pageState reloads the live identifiers from the
 * "ldap.identifiers" property and the deleted identifiers from GatewayConfigurationHistory into
 * public fields that the page reads. getHistory accepts live or deleted identifiers, while
 * restoreChange accepts only live ones. Both getters that feed pageState reload on every call, so
 * equals, hashCode and toString also reload state from those sources. prepare does nothing, and
 * the state is loaded inside each action instead.
 */
package com.calsator.action;

import com.calsator.dto.ConfigChangeSummary;
import com.calsator.gateway.history.caller.GatewayConfigurationHistory;
import com.calsator.handler.GatewayConfigurationHandler;
import com.opensymphony.xwork2.ActionSupport;
import com.opensymphony.xwork2.Preparable;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts2.ServletActionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class GatewayHistoryAction extends ActionSupport implements Preparable {
    private static final Logger log = LoggerFactory.getLogger(GatewayHistoryAction.class);
    /**
     * Replaces the field on every call: a blank or unset property gives an empty list, and
     * otherwise the value is split on ";" with no trimming, so "a; b;" gives ["a", " b"] because
     * split drops the trailing empty string.
     */
    public List<String> getLdapIdentifiers() {
        String gatewayIdentifiers = gatewayConfigurationHandler.getPropertyForKey("ldap.identifiers", null);
        ldapIdentifiers = StringUtils.isBlank(gatewayIdentifiers) ?
                Collections.emptyList() :
                Arrays.asList(gatewayIdentifiers.split(";"));
        return ldapIdentifiers;
    }
    /**
     * Stays null until getLdapIdentifiers or pageState runs, so it must be loaded before any
     * contains check.
     */
    public List<String> ldapIdentifiers;

    public String getHistory() {
        pageState();
        // A missing parameter becomes an empty string, which matches only if the list or the
        // deleted map holds an empty entry; the listed identifiers themselves are not trimmed.
        String identifier= Optional.ofNullable(getHttpServletRequest().getParameter(REQ_PARAM_LDAP_IDENTIFIER)).map(String::trim).orElse("");
        try {
            // An identifier passes if it is live or is a key in the deleted-identifier map, so
            // history stays viewable after an identifier has been removed.
            if (!ldapIdentifiers.contains(identifier)) {
                if (!deletedIdentifierMap.containsKey(identifier)) {
                    addActionError("No such LDAP Identifier found");
                    return "ERROR";
                }
            }
            // getChangeSummaryFor catches its own failures and returns an empty list, so a failed
            // lookup still gives SUCCESS with no entries.
            changeSummariesForIdentifier = getChangeSummaryFor(identifier);
            forLdapIdentifier = identifier;
            return "SUCCESS";
        } catch (Exception e) {
            addActionError("Something went wrong");
        }
        return "ERROR";
    }

    public String restoreChange() {
        pageState();
        // These parameters are not trimmed, unlike in getHistory; a missing ldapIdentifier is
        // null, which matches neither the split list nor the empty list, so the action returns
        // ERROR.
        String ldapIdentifier= getHttpServletRequest().getParameter(REQ_PARAM_LDAP_IDENTIFIER);
        String historyIdentifier= getHttpServletRequest().getParameter(REQ_PARAM_HISTORY_IDENTIFIER);
        try {
            // Only live identifiers can be restored; deleted ones that getHistory accepts are
            // refused here.
            if (!ldapIdentifiers.contains(ldapIdentifier)) {
                addActionError("No such LDAP Identifier found");
                return "ERROR";
            }
            // The history identifier is passed on unchecked, even when it is null, and
            // restoreConfigs decides whether it matches an entry.
            if (!restoreConfiguration(ldapIdentifier,historyIdentifier)) {
                addActionError("The configuration could not be restored from this history entry");
                return "ERROR";
            }
            return "SUCCESS";
        } catch (Exception e) {
            addActionError("Something went wrong");
        }
        return "ERROR";
    }

    public List<ConfigChangeSummary> changeSummariesForIdentifier;
    /**
     * Holds an empty string until getHistory succeeds, and then holds the trimmed identifier whose
     * summaries are shown.
     */
    public String forLdapIdentifier="";

    public List<ConfigChangeSummary> getChangeSummariesForIdentifier() {
        return changeSummariesForIdentifier;
    }

    public String getForLdapIdentifier() {
        return forLdapIdentifier;
    }

    public GatewayConfigurationHandler getGatewayConfigurationHandler() {
        return gatewayConfigurationHandler;
    }

    public GatewayConfigurationHistory getConfigurationHistory() {
        return configurationHistory;
    }

    public void setLdapIdentifiers(List<String> ldapIdentifiers) {
        this.ldapIdentifiers = ldapIdentifiers;
    }

    public void setChangeSummariesForIdentifier(List<ConfigChangeSummary> changeSummariesForIdentifier) {
        this.changeSummariesForIdentifier = changeSummariesForIdentifier;
    }

    public void setForLdapIdentifier(String forLdapIdentifier) {
        this.forLdapIdentifier = forLdapIdentifier;
    }

    public void setDeletedIdentifierMap(Map<String, List<ConfigChangeSummary>> deletedIdentifierMap) {
        this.deletedIdentifierMap = deletedIdentifierMap;
    }

    public void setGatewayConfigurationHandler(GatewayConfigurationHandler gatewayConfigurationHandler) {
        this.gatewayConfigurationHandler = gatewayConfigurationHandler;
    }

    public void setConfigurationHistory(GatewayConfigurationHistory configurationHistory) {
        this.configurationHistory = configurationHistory;
    }

    /**
     * Compares all six values through their getters, and two of those getters reload from the
     * property handler and from the static deleted-identifier source, so each comparison does that
     * reading again.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof GatewayHistoryAction)) return false;
        final GatewayHistoryAction other = (GatewayHistoryAction) o;
        if (!other.canEqual(this)) return false;
        final Object this$ldapIdentifiers = this.getLdapIdentifiers();
        final Object other$ldapIdentifiers = other.getLdapIdentifiers();
        if (this$ldapIdentifiers == null ? other$ldapIdentifiers != null : !this$ldapIdentifiers.equals(other$ldapIdentifiers))
            return false;
        final Object this$changeSummariesForIdentifier = this.getChangeSummariesForIdentifier();
        final Object other$changeSummariesForIdentifier = other.getChangeSummariesForIdentifier();
        if (this$changeSummariesForIdentifier == null ? other$changeSummariesForIdentifier != null : !this$changeSummariesForIdentifier.equals(other$changeSummariesForIdentifier))
            return false;
        final Object this$forLdapIdentifier = this.getForLdapIdentifier();
        final Object other$forLdapIdentifier = other.getForLdapIdentifier();
        if (this$forLdapIdentifier == null ? other$forLdapIdentifier != null : !this$forLdapIdentifier.equals(other$forLdapIdentifier))
            return false;
        final Object this$deletedIdentifierMap = this.getDeletedIdentifierMap();
        final Object other$deletedIdentifierMap = other.getDeletedIdentifierMap();
        if (this$deletedIdentifierMap == null ? other$deletedIdentifierMap != null : !this$deletedIdentifierMap.equals(other$deletedIdentifierMap))
            return false;
        final Object this$gatewayConfigurationHandler = this.getGatewayConfigurationHandler();
        final Object other$gatewayConfigurationHandler = other.getGatewayConfigurationHandler();
        if (this$gatewayConfigurationHandler == null ? other$gatewayConfigurationHandler != null : !this$gatewayConfigurationHandler.equals(other$gatewayConfigurationHandler))
            return false;
        final Object this$configurationHistory = this.getConfigurationHistory();
        final Object other$configurationHistory = other.getConfigurationHistory();
        if (this$configurationHistory == null ? other$configurationHistory != null : !this$configurationHistory.equals(other$configurationHistory))
            return false;
        return true;
    }

    /**
     * Lets a subclass refuse equality with this class, which keeps equals symmetric when it is
     * overridden.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof GatewayHistoryAction;
    }

    /**
     * Starts at 1 and, for each value in turn, multiplies by 59 and adds its hash, with 43 for
     * null; for example, a single null field gives 1 * 59 + 43 = 102.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $ldapIdentifiers = this.getLdapIdentifiers();
        result = result * PRIME + ($ldapIdentifiers == null ? 43 : $ldapIdentifiers.hashCode());
        final Object $changeSummariesForIdentifier = this.getChangeSummariesForIdentifier();
        result = result * PRIME + ($changeSummariesForIdentifier == null ? 43 : $changeSummariesForIdentifier.hashCode());
        final Object $forLdapIdentifier = this.getForLdapIdentifier();
        result = result * PRIME + ($forLdapIdentifier == null ? 43 : $forLdapIdentifier.hashCode());
        final Object $deletedIdentifierMap = this.getDeletedIdentifierMap();
        result = result * PRIME + ($deletedIdentifierMap == null ? 43 : $deletedIdentifierMap.hashCode());
        final Object $gatewayConfigurationHandler = this.getGatewayConfigurationHandler();
        result = result * PRIME + ($gatewayConfigurationHandler == null ? 43 : $gatewayConfigurationHandler.hashCode());
        final Object $configurationHistory = this.getConfigurationHistory();
        result = result * PRIME + ($configurationHistory == null ? 43 : $configurationHistory.hashCode());
        return result;
    }

    /**
     * Calling this reloads the identifier list and the deleted map through their getters, the same
     * as equals and hashCode.
     */
    public String toString() {
        return "GatewayHistoryAction(ldapIdentifiers=" + this.getLdapIdentifiers() + ", changeSummariesForIdentifier=" + this.getChangeSummariesForIdentifier() + ", forLdapIdentifier=" + this.getForLdapIdentifier() + ", deletedIdentifierMap=" + this.getDeletedIdentifierMap() + ", gatewayConfigurationHandler=" + this.getGatewayConfigurationHandler() + ", configurationHistory=" + this.getConfigurationHistory() + ")";
    }

    @Autowired
    private GatewayConfigurationHandler gatewayConfigurationHandler;
    @Autowired
    private GatewayConfigurationHistory configurationHistory;

    /**
     * Maps a deleted identifier to its change summaries; any value set through the setter is
     * replaced on the next call to the getter.
     */
    public Map<String, List<ConfigChangeSummary>> deletedIdentifierMap;
    private static final String REQ_PARAM_LDAP_IDENTIFIER = "ldapIdentifier";
    private static final String REQ_PARAM_HISTORY_IDENTIFIER = "historyIdentifier";

    public Map<String, List<ConfigChangeSummary>> getDeletedIdentifierMap() {
        deletedIdentifierMap = GatewayConfigurationHistory.getDeletedIdentifierList();
        return deletedIdentifierMap;
    }

    /**
     * Nothing is loaded here; each action calls pageState itself before it reads the identifier
     * state.
     */
    @Override
    public void prepare() throws Exception {

    }

    /**
     * A false return makes restoreChange report that the entry could not be restored.
     */
    private boolean restoreConfiguration(String ldapIdentifier,String historyId) {
        return configurationHistory.restoreConfigs(ldapIdentifier,historyId);
    }

    private List<ConfigChangeSummary> getChangeSummaryFor(String identifier) {
        // Reloads the page state again even though the calling action already did, so the lists
        // reflect the sources at the moment the summaries are built.
        pageState();
        List<ConfigChangeSummary> changes = Collections.emptyList();
        try {
            // A null result makes unmodifiableList throw a NullPointerException, which the catch
            // turns into the empty list like any other failure; only the message is logged, not
            // the stack trace.
            return Collections.unmodifiableList(GatewayConfigurationHistory.generateChangeSummaries(identifier));
        } catch (Exception e) {
            log.error("Failed to generate changes for : {}  reason : {} ",identifier,e.getMessage());
        }
        return changes;
    }

    /**
     * Returns the request held in the Struts action context of the current request.
     */
    public HttpServletRequest getHttpServletRequest() {
        return ServletActionContext.getRequest();
    }

    // Refreshes the identifier list and deleted-identifier map used by the page
    private void pageState() {
        // Identifiers load first and the deleted map second; both must be filled before the
        // contains checks, because the fields start out null.
        getLdapIdentifiers();
        getDeletedIdentifierMap();
    }
}

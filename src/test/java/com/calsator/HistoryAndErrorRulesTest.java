/*
 * Checks the directory error mapping, the configuration history and the settings registry by
 * calling their classes directly instead of through HTTP. The store test works on its own temp
 * file. The other tests call Gateway.get() first, so the registry and the history file under
 * CLASSES start from a first install.
 */
package com.calsator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calsator.dto.ConfigChangeSummary;
import com.calsator.dto.GatewayConfiguration;
import com.calsator.dto.LdapErrorDetail;
import com.calsator.errors.LdapErrorStatusCodes;
import com.calsator.gateway.history.caller.GatewayConfigurationHistory;
import com.calsator.gateway.history.file.FileHistoryStore;
import com.calsator.gateway.history.store.HistoryEntry;
import com.calsator.util.PropertiesRegistry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

/** The rules the directory error mapping, the configuration history and the settings registry rest on. */
public class HistoryAndErrorRulesTest {

    @Test
    public void directoryErrorTextIsMappedToCodeAndMessage() {
        // The code and message are chosen from the data value in the directory's error text.
        LdapErrorDetail locked = LdapErrorStatusCodes.getDetailFromResponse(
                "[LDAP: error code 49 - 80090308: LdapErr: DSID-0C09042A, comment: AcceptSecurityContext error, data 775, v3839]");
        assertEquals("ACCOUNT_LOCKED_OUT", locked.getCode());
        assertEquals("The account is locked out.", locked.getMessage());

        // An unlisted data value and a null text both fall back to ERROR with the
        // invalid-credentials message.
        LdapErrorDetail unknown = LdapErrorStatusCodes.getDetailFromResponse("error, data 999, v3839");
        assertEquals("ERROR", unknown.getCode());
        assertEquals("Invalid username or password.", unknown.getMessage());
        assertEquals("ERROR", LdapErrorStatusCodes.getDetailFromResponse(null).getCode());
    }

    /**
     * Builds configurations that differ only in server and domain, so a change summary names just
     * those fields.
     */
    private static GatewayConfiguration configuration(String server, String domain) {
        GatewayConfiguration configuration = new GatewayConfiguration();
        configuration.setLdapServer(server);
        configuration.setDomainName(domain);
        configuration.setIdpUserProfileFieldNames(new ArrayList<>());
        configuration.setIdpUserProfileFieldValues(new ArrayList<>());
        return configuration;
    }

    @Test
    public void storeSkipsAnIdenticalSaveAndKeepsTheNewestEntries() throws Exception {
        Path file = Files.createTempDirectory("history").resolve("history.json");
        FileHistoryStore<GatewayConfiguration> store = new FileHistoryStore<>(file.toString(), GatewayConfiguration.class);

        store.save("corp", configuration("ldap://a", "a.example.com"), 2, "admin", "ADD_NEW");
        store.save("corp", configuration("ldap://a", "a.example.com"), 2, "admin", "EDIT");
        // A save identical to the newest entry adds nothing, so two identical saves leave one
        // entry.
        assertEquals(1, store.load("corp").size());

        store.save("corp", configuration("ldap://b", "a.example.com"), 2, "admin", "EDIT");
        store.save("corp", configuration("ldap://c", "a.example.com"), 2, "helper", "EDIT");
        List<HistoryEntry<GatewayConfiguration>> history = store.load("corp");
        // With a limit of 2, the third distinct save drops the oldest (a). That leaves b and then
        // c, oldest first.
        assertEquals(2, history.size());
        assertEquals("ldap://b", history.get(0).getConfig().getLdapServer());
        assertEquals("helper", history.get(1).getActor());
        // A lookup by entry id answers an Optional holding that version's configuration.
        assertEquals("ldap://c", store.getConfigByHistoryId(history.get(1).getId(), "corp").get().getLdapServer());
    }

    @Test
    public void changeSummariesNameTheChangedFields() throws Exception {
        Gateway.get();
        GatewayConfigurationHistory.addToHistory("corp", configuration("ldap://a", "a.example.com"), "admin", "ADD_NEW");
        GatewayConfigurationHistory.addToHistory("corp", configuration("ldap://a", "b.example.com"), "helper", "EDIT");

        List<ConfigChangeSummary> summaries = GatewayConfigurationHistory.generateChangeSummaries("corp");

        assertEquals(2, summaries.size());
        assertTrue(summaries.get(0).getChanges().containsKey("ldapServer"));
        // The first summary has nothing to compare against, so its fields show a null previous
        // value.
        assertNull(summaries.get(0).getChanges().get("ldapServer").getPrevious());
        // Later summaries hold only the fields that differ, here the domain alone.
        assertEquals(1, summaries.get(1).getChanges().size());
        assertEquals("a.example.com", summaries.get(1).getChanges().get("domainName").getPrevious());
        assertEquals("b.example.com", summaries.get(1).getChanges().get("domainName").getCurrent());
        assertEquals("helper", summaries.get(1).getActor());
    }

    @Test
    public void deletedIdentifiersKeepTheirHistoryAndUnreadableHistoryIsNotOverwritten() throws Exception {
        Gateway.get();
        GatewayConfigurationHistory.addToHistory("corp", configuration("ldap://a", "a.example.com"), "admin", "ADD_NEW");
        GatewayConfigurationHistory.deleteLdapIdentifier("corp");
        // Deleting an identifier that has no history does not fail.
        GatewayConfigurationHistory.deleteLdapIdentifier("never-saved");

        // Deleting moves corp's entries under the key corp::::DELETED.
        assertEquals(1, GatewayConfigurationHistory.getDeletedIdentifierList().get("corp::::DELETED").size());

        Path file = Gateway.CLASSES.resolve("gatewayhistory.txt");
        Files.writeString(file, "{\"corp::::DELETED\": [");
        GatewayConfigurationHistory.deleteLdapIdentifier("corp");
        // A history file that is not valid JSON is left unchanged, byte for byte, by a delete.
        assertEquals("{\"corp::::DELETED\": [", Files.readString(file));
    }

    @Test
    public void registryTakesAnInjectedValueThatTheFileLacks() throws Exception {
        Gateway.get();
        Properties injected = new Properties();
        injected.setProperty("history.count", "7");
        injected.setProperty("not.in.the.file", "injected");

        // Keys the file lacks are taken from the given properties.
        new PropertiesRegistry(injected);

        assertEquals("injected", PropertiesRegistry.getProperty("not.in.the.file"));
        // A key the file already has keeps the file's value, which is 100 here.
        assertEquals("100", PropertiesRegistry.getProperty("history.count"));
    }
}

/*
 * Drives the admin screens over HTTP against the shared test gateway. Each test starts from a
 * reset install that is signed in, with the sample directory saved as "ldap". Requests go through
 * Gateway's cookie-keeping client, and the checks read either the page text or settings through
 * Gateway.setting. The tests cover the login test's outcome messages, the attribute JSON, the
 * profile and log settings, audit log order, configuration history and restore, the CSV export and
 * the trust-store import.
 */
package com.calsator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** Test login and attributes, profile, log settings, audit log, history, export and trust store. */
public class AdminScreensTest {

    private Gateway gateway;

    /**
     * Gateway.get resets settings, logs, history, directory and IdP, so every test begins from a
     * first install before signing in and saving "ldap".
     */
    @Before
    public void setUp() throws Exception {
        gateway = Gateway.get();
        gateway.loginAndConfigure("ldap");
    }

    /**
     * Posts the login test for configuration "ldap" and answers the page text, which carries the
     * outcome message.
     */
    private String testLogin(String username, String password) throws Exception {
        return gateway.post("testLDAPConfig", "testIdentifier", "ldap", "testUsername", username, "testPassword", password).body();
    }

    @Test
    public void testLoginReportsEachOutcome() throws Exception {
        assertTrue(testLogin("alice", "AlicePass1").contains("Connection successful."));
        assertTrue(testLogin("alice", "wrong").contains("Invalid username or password."));
        // A password of a single space counts as blank.
        assertTrue(testLogin("alice", " ").contains("Username and password must not be blank."));
        // An unknown user is reported as an invalid search base, and the message names the
        // configured base.
        assertTrue(testLogin("nobody", "x").contains("The search base ou=Users,dc=example,dc=com is invalid."));

        gateway.get("editLdapConfig?identifier=ldap");
        // The search base now lists two bases separated by a semicolon, and the login test still
        // succeeds with it.
        gateway.post("updateLdapConfig", gateway.configurationForm("ldap", "searchBase", "ou=Groups,dc=example,dc=com;ou=Users,dc=example,dc=com"));
        assertTrue(testLogin("alice", "AlicePass1").contains("Connection successful."));
    }

    @Test
    public void attributeMappingIsWrittenAsJson() throws Exception {
        // The attribute test for bob answers JSON keyed by lower-case attribute names, such as
        // givenname.
        HttpResponse<String> answer = gateway.post("testLDAPAttributeConfiguration", "testIdentifier", "ldap", "testUsername", "bob");

        assertTrue(answer.headers().firstValue("Content-Type").orElse("").startsWith("application/json"));
        JSONObject attributes = new JSONObject(answer.body());
        assertEquals("Bob", attributes.getString("givenname"));
        assertEquals("bob@example.com", attributes.getString("mail"));
    }

    @Test
    public void profileShowsTheKeysAndSavesDomainIdpUrlAndLogLevel() throws Exception {
        String profile = gateway.get("showUserProfile").body();
        assertTrue(profile.contains("<td>" + gateway.idp.customerId + "</td>"));
        assertTrue(profile.contains("<td>" + gateway.idp.apiKey + "</td>"));
        assertTrue(profile.contains("<td>" + gateway.idpUrl() + "</td>"));

        // The domain is saved with its surrounding spaces trimmed.
        assertTrue(gateway.post("saveProfileDomain", "domainName", " gateway.example.com ").body()
                .contains("<td>gateway.example.com</td>"));

        // A blank IdP URL leaves the saved URL unchanged.
        gateway.post("saveIdpUrl", "idpUrl", " ");
        assertEquals(gateway.idpUrl(), Gateway.setting("customer.miniorange.url"));
        // A non-blank URL replaces the saved one in the settings registry.
        gateway.post("saveIdpUrl", "idpUrl", "https://login-eu.examplecloud.example/moas");
        assertEquals("https://login-eu.examplecloud.example/moas", Gateway.setting("customer.miniorange.url"));

        assertTrue(gateway.post("changeLogLevelForGateway", "currentLogLevel", "DEBUG").body().contains("Log level updated to: DEBUG"));
        assertEquals("DEBUG", Gateway.setting("com.calsator.log.level"));
        // An empty level is refused with a message instead of being saved.
        assertTrue(gateway.post("changeLogLevelForGateway", "currentLogLevel", "").body().contains("Log level is missing."));
    }

    @Test
    public void logSettingsAreSavedForTheAppLookup() throws Exception {
        // Saving stores the retention days and switch under log4j keys, and the page echoes the
        // rotated-log path back into its form.
        String page = gateway.post("saveLogSettings", "rotatedLogPath", "/tmp/gateway-logs", "enableLogRetention", "true",
                "logRetentionPeriod", "30").body();

        assertTrue(page.contains("Log settings saved successfully"));
        assertTrue(page.contains("value=\"/tmp/gateway-logs\""));
        assertEquals("30", Gateway.setting("log4j.log.retention.days"));
        assertEquals("true", Gateway.setting("log4j.log.retention.enabled"));
        // changeLogLevel writes the same com.calsator.log.level key that changeLogLevelForGateway
        // writes.
        assertTrue(gateway.post("changeLogLevel", "currentLogLevel", "WARN").body().contains("Log level updated to: WARN"));
        assertEquals("WARN", Gateway.setting("com.calsator.log.level"));
    }

    @Test
    public void auditLogIsShownNewestFirstAndCleared() throws Exception {
        String audit = gateway.get("showAllLogs").body();
        // The configuration was added after the login, yet it appears above the login record, so
        // entries are listed newest first.
        assertTrue(audit.indexOf("NEW CONFIG ADDED ldap") < audit.indexOf("ADMIN LOGIN"));

        // Clearing answers the audit page with no login entry left.
        String cleared = gateway.post("deleteAllLogs").body();
        assertFalse(cleared.contains("ADMIN LOGIN"));
    }

    @Test
    public void historyListsEachVersionAndRestoreBringsBackAWorkingConfiguration() throws Exception {
        gateway.get("editLdapConfig?identifier=ldap");
        gateway.post("updateLdapConfig", gateway.configurationForm("ldap", "domainName", "corp.example.com"));
        // The second update also sets a wrong bind password, which is what makes the login test
        // below fail.
        gateway.post("updateLdapConfig", gateway.configurationForm("ldap", "domainName", "other.example.com",
                "bindAccountPassword", "wrong"));
        assertFalse(testLogin("alice", "AlicePass1").contains("Connection successful."));

        String history = gateway.get("getHistory?ldapIdentifier=ldap").body();
        // The summary shows the changed field as previous, then the HTML arrow entity, then
        // current.
        assertTrue(history.contains("domainName: corp.example.com &rarr; other.example.com"));
        // Each restore form on the page carries one version id.
        Matcher ids = Pattern.compile("name=\"historyIdentifier\" value=\"([^\"]+)\"").matcher(history);
        // Two finds prove that at least two versions are listed. After them the matcher holds the
        // second match, so group(1) below is the second listed id.
        assertTrue(ids.find() && ids.find());

        // An unknown history id is reported as not restorable.
        assertTrue(gateway.post("restoreChange", "ldapIdentifier", "ldap", "historyIdentifier", "unknown").body()
                .contains("could not be restored"));
        // Restoring the second listed id brings back the corp.example.com version, which still has
        // the working bind password.
        gateway.post("restoreChange", "ldapIdentifier", "ldap", "historyIdentifier", ids.group(1));

        assertTrue(gateway.get("ldapConfigurations").body().contains("<td>corp.example.com</td>"));
        assertTrue(testLogin("alice", "AlicePass1").contains("Connection successful."));
        // An identifier that has no configuration gets a not-found message.
        assertTrue(gateway.get("getHistory?ldapIdentifier=missing").body().contains("No such LDAP Identifier found"));
    }

    @Test
    public void exportWritesTheUsersCreatedInTheRange() throws Exception {
        // The count of open directory connections is taken before the export, so the test can
        // check afterwards that it returns to this value.
        int open = gateway.directoryConnections();
        // The range keeps Bob and Carol and drops Alice and Dave, according to when the sample
        // directory's entries were created.
        HttpResponse<String> csv = gateway.post("exportUsers", "fromDate", "2026-02-01", "toDate", "2026-06-30");

        assertTrue(csv.headers().firstValue("Content-Type").orElse("").startsWith("text/csv"));
        assertTrue(csv.body().contains("Bob"));
        assertTrue(csv.body().contains("Carol"));
        assertFalse(csv.body().contains("Alice"));
        assertFalse(csv.body().contains("Dave"));
        // The export must release every directory connection it opened within the two seconds that
        // directoryConnectionsSettledAt waits.
        assertEquals(open, gateway.directoryConnectionsSettledAt(open));

        // A reversed range is refused with a message instead of a file.
        assertTrue(gateway.post("exportUsers", "fromDate", "2026-06-30", "toDate", "2026-02-01").body()
                .contains("The from-date must not be after the to-date."));
    }

    @Test
    public void ldapsCertificateIsFetchedIntoTheTrustStore() throws Exception {
        Path jre = Path.of(Gateway.BASEDIR, "target", "test-jre");
        Path cacerts = jre.resolve("lib/security/cacerts");
        Files.createDirectories(cacerts.getParent());
        Files.copy(Path.of(System.getProperty("java.home"), "lib/security/cacerts"), cacerts,
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        String javaHome = System.getProperty("java.home");
        // The import writes to the cacerts file under java.home, so java.home is pointed at a copy
        // under target and the running JRE's store is left untouched.
        System.setProperty("java.home", jre.toString());
        try {
            String page = gateway.post("addCertificatesToTrustStore", "hostname", "localhost",
                    "port", String.valueOf(gateway.ldapsPort), "alias", "sample-ldaps", "password", "changeit").body();
            assertTrue(page.contains("certificate was fetched successfully"));
            // An empty port still answers status 200, and the number parse error's text appears on
            // the page.
            HttpResponse<String> noPort = gateway.post("addCertificatesToTrustStore", "hostname", "localhost",
                    "port", "", "alias", "sample-ldaps", "password", "changeit");
            assertEquals(200, noPort.statusCode());
            assertTrue(noPort.body().contains("For input string"));
        } finally {
            // java.home is put back even when an assertion fails, so later tests see the real JRE.
            System.setProperty("java.home", javaHome);
        }
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (var in = Files.newInputStream(cacerts)) {
            // The copy is reloaded with changeit, the JRE's default store password, which is also
            // the password the form posted.
            trustStore.load(in, "changeit".toCharArray());
        }
        // An alias that starts with the given name shows the fetched certificate was added.
        assertTrue(java.util.Collections.list(trustStore.aliases()).stream().anyMatch(a -> a.startsWith("sample-ldaps")));
    }
}

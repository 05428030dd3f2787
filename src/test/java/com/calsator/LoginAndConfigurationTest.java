package com.calsator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calsator.util.PropertiesRegistry;

import idp.IdpStandIn;

import java.net.http.HttpResponse;

import org.junit.Before;
import org.junit.Test;

/** Admin login through the IdP, logout, home and the LDAP configuration screens. */
public class LoginAndConfigurationTest {

    private Gateway gateway;

    @Before
    public void setUp() throws Exception {
        gateway = Gateway.get();
    }

    @Test
    public void firstLoginRegistersTheCustomerAndHomeAsksForAConfiguration() throws Exception {
        HttpResponse<String> page = gateway.login();

        // The first login registers the customer and saves the typed IdP URL. It lands on the add
        // page because no configuration exists yet.
        assertTrue(page.uri().getPath().contains("/addLdapConfig"));
        assertTrue(page.body().contains("Add LDAP configuration"));
        assertEquals("true", Gateway.setting("customer.registered"));
        assertEquals(gateway.idpUrl(), Gateway.setting("customer.miniorange.url"));
        assertTrue(gateway.get("showAllLogs").body().contains("ADMIN LOGIN"));
    }

    @Test
    public void loginPageOffersTheCloudZonesUntilAnIdpIsChosen() throws Exception {
        PropertiesRegistry.deleteProperty("gateway.url.initialized");
        // With the initialized flag removed, the login page keeps offering the IdP URL field on
        // repeated visits until a login succeeds.
        assertTrue(gateway.get("showLoginPage").body().contains("name=\"idpUrl\""));
        assertTrue(gateway.get("showLoginPage").body().contains("name=\"idpUrl\""));
        gateway.login();
        gateway.newSession();
        // A fresh session after a successful login gets the form without the URL field.
        assertFalse(gateway.get("showLoginPage").body().contains("name=\"idpUrl\""));
    }

    @Test
    public void unknownIdpCredentialsAreRefusedAndTheIdpUrlIsForgotten() throws Exception {
        HttpResponse<String> page = gateway.post("adminLogin", "username", Gateway.ADMIN, "password", "wrong",
                "idpUrl", gateway.idpUrl());

        // Either message is accepted for an account the IdP refuses.
        assertTrue(page.body().contains("admin.not.configured") || page.body().contains("no registered administrator"));
        // The initialized flag goes back to false.
        assertEquals("false", Gateway.setting("gateway.url.initialized"));
        // Protected pages still redirect to login, so no session was made.
        assertTrue(gateway.get("ldapConfigurations").uri().getPath().contains("/showLoginPage"));
    }

    @Test
    public void anUnreachableIdpLeavesTheRegisteredGatewaysIdpUrl() throws Exception {
        gateway.login();
        gateway.idp.stop();
        gateway.newSession();

        HttpResponse<String> page = gateway.post("adminLogin", "username", Gateway.ADMIN, "password", Gateway.ADMIN_PASSWORD);

        assertTrue(page.body().contains("Incorrect Username/Password"));
        assertEquals(gateway.idpUrl(), Gateway.setting("customer.miniorange.url"));
    }

    @Test
    public void aSecondIdpCustomerIsRefusedOnceOneIsRegistered() throws Exception {
        gateway.login();
        int port = Gateway.freePort();
        IdpStandIn otherIdp = new IdpStandIn(port, "other@example.com", "OtherPass1").start();
        String customerId = Gateway.setting("customer.id");
        try {
            gateway.post("saveIdpUrl", "idpUrl", "http://localhost:" + port + "/moas");
            gateway.newSession();

            HttpResponse<String> page = gateway.post("adminLogin", "username", "other@example.com", "password", "OtherPass1");

            // Logging in as the other IdP's account is refused, and customer.id keeps the first
            // customer's value.
            assertTrue(page.body().contains("Incorrect Username/Password"));
            assertEquals(customerId, Gateway.setting("customer.id"));
        } finally {
            otherIdp.stop();
        }
    }

    @Test
    public void additionalAdminIsAcceptedAndOtherRolesAreDenied() throws Exception {
        gateway.login();
        gateway.newSession();
        HttpResponse<String> helper = gateway.post("adminLogin", "username", "helper@example.com", "password", "HelperPass1");
        assertTrue(helper.uri().getPath().contains("/addLdapConfig"));

        gateway.newSession();
        HttpResponse<String> endUser = gateway.post("adminLogin", "username", "enduser@example.com", "password", "EndUserPass1");
        // The end-user account is refused with the generic message.
        assertTrue(endUser.body().contains("Incorrect Username/Password"));
        // Signing back in as the admin is needed to read the audit log.
        gateway.login();
        String audit = gateway.get("showAllLogs").body();
        assertTrue(audit.contains("ADDITIONAL ADMIN LOGIN"));
        assertTrue(audit.contains("END_USER ACCESS DENIED"));
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        gateway.login();

        HttpResponse<String> page = gateway.get("adminLogout");

        // Logout redirects to the login page.
        assertTrue(page.uri().getPath().contains("/showLoginPage"));
        // A protected page opened afterwards redirects there too.
        assertTrue(gateway.get("ldapConfigurations").uri().getPath().contains("/showLoginPage"));
    }

    @Test
    public void configurationIsSavedListedAndRefusedTwice() throws Exception {
        gateway.loginAndConfigure("corp");

        String list = gateway.get("home").body();
        assertTrue(list.contains("<td>corp</td>"));
        assertTrue(list.contains(gateway.ldapUrl()));
        // This settings key lists the saved identifiers; with a single configuration it holds just
        // corp.
        assertEquals("corp", Gateway.setting("ldap.identifiers"));

        HttpResponse<String> again = gateway.post("saveLdapConfig", gateway.configurationForm("corp"));
        // A second save under the same identifier is refused, and the identifier list stays one
        // entry long.
        assertTrue(again.body().contains("Identifier already exists"));
        assertEquals("corp", Gateway.setting("ldap.identifiers"));
    }

    @Test
    public void serverAndBindAccountTests() throws Exception {
        gateway.login();

        // The button name in the form picks the test. The connection button checks that the server
        // can be reached, and the bind-account button checks the DN and password.
        assertTrue(gateway.post("testBindConnection", gateway.configurationForm("corp", "test_ldap_connection_button", "x"))
                .body().contains("Connection successful."));
        // Port 1 stands for a server that cannot be reached.
        assertTrue(gateway.post("testBindConnection", gateway.configurationForm("corp", "test_ldap_connection_button", "x",
                "serverUrl", "ldap://localhost:1")).body().contains("could not be reached"));
        assertTrue(gateway.post("testBindConnection", gateway.configurationForm("corp", "test_bind_account_button", "x"))
                .body().contains("Bind account authenticated successfully."));
        assertTrue(gateway.post("testBindConnection", gateway.configurationForm("corp", "test_bind_account_button", "x",
                "bindAccountPassword", "wrong")).body().contains("could not be authenticated"));
        // A DN of one space counts as blank.
        assertTrue(gateway.post("testBindConnection", gateway.configurationForm("corp", "test_bind_account_button", "x",
                "bindAccountDN", " ")).body().contains("Bind account DN must not be blank."));
        HttpResponse<String> blankPassword = gateway.post("testBindConnection", gateway.configurationForm("corp",
                "test_bind_account_button", "x", "bindAccountPassword", "", "ldapbinduserstoreoperation", "editldapconfig"));
        assertTrue(blankPassword.body().contains("Bind account password must not be blank."));
        // With editldapconfig as the operation, the page shown after the error posts to
        // updateLdapConfig.
        assertTrue(blankPassword.body().contains("action=\"updateLdapConfig\""));
    }

    @Test
    public void editUpdateToggleAndDelete() throws Exception {
        gateway.loginAndConfigure("corp");

        String form = gateway.get("editLdapConfig?identifier=corp").body();
        assertTrue(form.contains("value=\"ou=Users,dc=example,dc=com\""));
        assertTrue(gateway.post("updateLdapConfig", gateway.configurationForm("corp", "domainName", "corp.example.com"))
                .body().contains("<td>corp.example.com</td>"));

        // An update that names a different identifier is refused.
        assertTrue(gateway.post("updateLdapConfig", gateway.configurationForm("renamed"))
                .body().contains("You can not change the configuration identifier"));

        assertTrue(gateway.get("updateConfigSync?identifier=corp").body().contains("<td>false</td>"));
        // Each visit flips the scheduler flag, from the saved true to false and then back.
        assertTrue(gateway.get("updateConfigSync?identifier=corp").body().contains("<td>true</td>"));

        gateway.get("deleteLdapConfig?identifier=corp");
        assertEquals("", Gateway.setting("ldap.identifiers"));
        // After the only configuration is deleted, the identifier list is empty and home redirects
        // to the add page.
        assertTrue(gateway.get("home").uri().getPath().contains("/addLdapConfig"));
    }
}

/*
 * Drives the gateway's REST endpoints end to end with the JDK HTTP client and checks both the JSON
 * answers and the directory entries they leave behind. Before each test, setUp takes the shared
 * Gateway and logs in with a configuration named "ldap". call signs and encrypts a request the way
 * the IdP does, send dispatches any built request, and json parses the answer as a JSON object.
 * The tests cover the filter's refusals, the login outcomes and audit, the release of directory
 * connections, the unconfigured state, password change, domain-qualified user names and user
 * provisioning.
 */
package com.calsator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calsator.util.EncryptionUtils;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.apache.shiro.crypto.hash.Sha512Hash;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** The REST calls of the IdP, through APIFilter and the CXF servlet. */
public class RestApiTest {

    private Gateway gateway;

    @Before
    public void setUp() throws Exception {
        gateway = Gateway.get();
        // Runs before every test, so each test starts with the "ldap" configuration in place; the
        // unconfigured test deletes it itself.
        gateway.loginAndConfigure("ldap");
    }

    /** Sends the call as the IdP does: signed headers and fields encrypted with the token key. */
    private HttpResponse<String> call(String method, String path, String... fields) throws Exception {
        JSONObject body = new JSONObject();
        // Fields are read as name/value pairs, so ("userName", "alice", "password", "x") gives two
        // keys; an odd count makes fields[i + 1] throw ArrayIndexOutOfBoundsException. Only the
        // values are encrypted, with encrypt2 and the IdP token; the names stay plain.
        for (int i = 0; i < fields.length; i += 2) {
            body.put(fields[i], EncryptionUtils.encrypt2(fields[i + 1], gateway.idp.token));
        }
        // The Authorization header is the SHA-512 hex of customerId, timestamp and apiKey joined
        // with no separator. The timestamp is taken fresh because the filter test shows that a
        // correctly signed value an hour old is refused.
        String timestamp = String.valueOf(System.currentTimeMillis());
        // The method is passed through unchanged, so PUT and DELETE calls also carry the JSON
        // body.
        return send(HttpRequest.newBuilder(URI.create(gateway.baseUrl + "/rest/" + path))
                .header("Customer-Key", gateway.idp.customerId).header("Timestamp", timestamp)
                .header("Authorization", new Sha512Hash(gateway.idp.customerId + timestamp + gateway.idp.apiKey).toHex())
                .header("Content-Type", "application/json")
                .method(method, HttpRequest.BodyPublishers.ofString(body.toString())));
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        // Takes a client from Gateway.newBrowser for every request and reads the body as a String.
        return Gateway.newBrowser().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private JSONObject json(String method, String path, String... fields) throws Exception {
        // Throws JSONException when the body is not a JSON object, for example the plain "SUCCESS"
        // of ldapauth/test, which the filter test therefore reads through call.
        return new JSONObject(call(method, path, fields).body());
    }

    @Test
    public void filterRefusesMissingOrWrongSignatures() throws Exception {
        // No headers at all: the filter answers 403 with "Incorrect header.".
        HttpResponse<String> unsigned = send(HttpRequest.newBuilder(URI.create(gateway.baseUrl + "/rest/ldapauth/test"))
                .POST(HttpRequest.BodyPublishers.noBody()));
        assertEquals(403, unsigned.statusCode());
        assertTrue(unsigned.body().contains("Incorrect header."));

        // All three headers are present, but the timestamp is "1" and the Authorization value is
        // not the expected hash.
        HttpResponse<String> wrongKey = send(HttpRequest.newBuilder(URI.create(gateway.baseUrl + "/rest/ldapauth/test"))
                .header("Customer-Key", gateway.idp.customerId).header("Timestamp", "1").header("Authorization", "abc")
                .POST(HttpRequest.BodyPublishers.noBody()));
        assertEquals(403, wrongKey.statusCode());

        // Only an Origin header, made by cutting "/calsator" from the base URL, so it names the
        // gateway's own host and port; this is still refused.
        HttpResponse<String> sameOrigin = send(HttpRequest.newBuilder(URI.create(gateway.baseUrl + "/rest/ldapauth/test"))
                .header("Origin", gateway.baseUrl.replace("/calsator", "")).POST(HttpRequest.BodyPublishers.noBody()));
        assertEquals(403, sameOrigin.statusCode());

        // The hash is correct for its inputs, but the timestamp is 3,600,000 ms (one hour) old, so
        // the filter must also check the age of the request.
        String hourAgo = String.valueOf(System.currentTimeMillis() - 3600_000);
        HttpResponse<String> replayed = send(HttpRequest.newBuilder(URI.create(gateway.baseUrl + "/rest/ldapauth/test"))
                .header("Customer-Key", gateway.idp.customerId).header("Timestamp", hourAgo)
                .header("Authorization", new Sha512Hash(gateway.idp.customerId + hourAgo + gateway.idp.apiKey).toHex())
                .POST(HttpRequest.BodyPublishers.noBody()));
        assertEquals(403, replayed.statusCode());

        // A fully signed request passes and the endpoint answers the plain text SUCCESS.
        assertEquals("SUCCESS", call("POST", "ldapauth/test").body());
    }

    @Test
    public void loginAnswersEachOutcomeAndAudits() throws Exception {
        JSONObject success = json("POST", "ldapauth/login", "userName", "alice", "password", "AlicePass1");
        assertEquals("SUCCESS", success.getString("statusCode"));
        // A successful login returns the user's LDAP attributes under profileAttributes, here
        // alice's surname.
        assertEquals("Anders", success.getJSONObject("profileAttributes").getString("sn"));
        // The login is also written to the audit log shown by showAllLogs.
        assertTrue(gateway.get("showAllLogs").body().contains("USER LOGIN"));

        assertEquals("ERROR", json("POST", "ldapauth/login", "userName", "alice", "password", "wrong").getString("statusCode"));
        assertEquals("EXPIRED", json("POST", "ldapauth/login", "userName", "erin", "password", "ErinPass1").getString("statusCode"));
        // With bob's pwdLastSet removed, his login must still succeed, so a missing attribute does
        // not count as expired.
        gateway.directory.modify("cn=Bob Brown,ou=Users,dc=example,dc=com", new Modification(ModificationType.DELETE, "pwdLastSet"));
        assertEquals("SUCCESS", json("POST", "ldapauth/login", "userName", "bob", "password", "BobPass1").getString("statusCode"));
        // The password is left out of the body entirely, which gives ERROR with this exact
        // message.
        JSONObject empty = json("POST", "ldapauth/login", "userName", "alice");
        assertEquals("ERROR", empty.getString("statusCode"));
        assertEquals("Username and password must not be empty.", empty.getString("statusMessage"));
    }

    @Test
    public void loginAndLookupsCloseTheirDirectoryConnections() throws Exception {
        // The starting count is compared against the count that
        // directoryConnectionsSettledAt(open) reports after the three calls, so a connection left
        // open by login or either lookup fails the test.
        int open = gateway.directoryConnections();

        assertEquals("SUCCESS", json("POST", "ldapauth/login", "userName", "alice", "password", "AlicePass1").getString("statusCode"));
        assertEquals("SUCCESS", json("POST", "ldapauth/getuserattributes", "userName", "bob").getString("statusCode"));
        assertEquals("SUCCESS", json("POST", "ldapauth/getmemberof", "userName", "bob").getString("statusCode"));

        assertEquals(open, gateway.directoryConnectionsSettledAt(open));
    }

    @Test
    public void callsBeforeAnyConfigurationAnswerNotConfigured() throws Exception {
        // Removes the configuration through the admin page, after which login answers
        // NOT_CONFIGURED instead of ERROR.
        gateway.get("deleteLdapConfig?identifier=ldap");

        assertEquals("NOT_CONFIGURED", json("POST", "ldapauth/login", "userName", "alice", "password", "AlicePass1")
                .getString("statusCode"));
    }

    @Test
    public void passwordUpdateReplacesUnicodePwd() throws Exception {
        // The current password and updatedPassword are both sent; afterwards alice's entry must
        // carry unicodePwd.
        assertEquals("SUCCESS", json("POST", "ldapauth/updatepassword", "userName", "alice", "password", "AlicePass1",
                "updatedPassword", "NewPass99").getString("statusCode"));
        assertTrue(gateway.directory.getEntry("cn=Alice Anders,ou=Users,dc=example,dc=com").hasAttribute("unicodePwd"));

        // An unknown user gives ERROR.
        assertEquals("ERROR", json("POST", "ldapauth/updatepassword", "userName", "ghost", "password", "x",
                "updatedPassword", "NewPass99").getString("statusCode"));
    }

    @Test
    public void attributesAndMemberOfFollowTheDomainOfTheName() throws Exception {
        JSONObject attributes = json("POST", "ldapauth/getuserattributes", "userName", "example.com\\bob");
        assertEquals("Brown", attributes.getJSONObject("profileAttributes").getString("sn"));

        JSONObject memberOf = json("POST", "ldapauth/getmemberof", "userName", "bob@example.com");
        assertEquals("cn=Engineering,ou=Groups,dc=example,dc=com", memberOf.getJSONObject("profileAttributes").getString("memberOf"));
    }

    @Test
    public void provisioningCreatesUpdatesAndDeletesAUser() throws Exception {
        // The uppercase CN is part of the DN that the assertions read back.
        String dn = "CN=Frank Foster,ou=Users,dc=example,dc=com";
        assertEquals("SUCCESS", json("POST", "provisioning/ldap/user", "userName", "frank", "fName", "Frank",
                "userSn", "Foster", "mail", "frank@example.com", "phone", "5550106", "password", "FrankPass1").getString("statusCode"));
        assertEquals("frank", gateway.directory.getEntry(dn).getAttributeValue("samaccountname"));
        // The stored unicodePwd is the password wrapped in double quotes and encoded as UTF-16LE,
        // the form Active Directory expects.
        assertArrayEquals("\"FrankPass1\"".getBytes(StandardCharsets.UTF_16LE), gateway.directory.getEntry(dn).getAttributeValueBytes("unicodePwd"));

        // Update names the user in the path and maps fName to givenName and phone to
        // telephonenumber.
        assertEquals("SUCCESS", json("PUT", "provisioning/ldap/user/frank", "fName", "Franklin", "userSn", "Fost",
                "phone", "5550199", "mail", "frank@example.com").getString("statusCode"));
        assertEquals("Franklin", gateway.directory.getEntry(dn).getAttributeValue("givenName"));
        assertEquals("5550199", gateway.directory.getEntry(dn).getAttributeValue("telephonenumber"));

        assertEquals("SUCCESS", json("DELETE", "provisioning/ldap/user/frank").getString("statusCode"));
        // getEntry gives null once the entry is gone, so a null here proves the delete.
        assertEquals(null, gateway.directory.getEntry(dn));
    }
}

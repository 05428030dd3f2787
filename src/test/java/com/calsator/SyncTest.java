/*
 * Drives the sync settings screens through the gateway, waits for the background sync to reach the
 * IdP, and then reads the IdP's user and group lists back over its admin API to check what was
 * added, updated, marked or deleted. saveSchedule posts the full settings form that most tests
 * start from. idp posts a JSON body to an IdP call; idpUsers and idpGroupNames read the lists it
 * returns. awaitIdpUsers polls, because a run only reports that it has started. The scheduler
 * tests inspect Quartz's default scheduler for the job "userSyncJob" directly, and the last test
 * calls the LdapSyncHandler bean taken from StaticContextHolder.
 */
package com.calsator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calsator.handler.LdapSyncHandler;
import com.calsator.handler.StartupListener;
import com.calsator.util.StaticContextHolder;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.quartz.JobKey;
import org.quartz.impl.StdSchedulerFactory;

/** The scheduler screens, the Quartz job and what the sync leaves in the IdP. */
public class SyncTest {

    /**
     * With only a name given, the key falls in Quartz's default group; this is the job that the
     * enable and every-minute actions add and remove.
     */
    private static final JobKey SCHEDULED_JOB = new JobKey("userSyncJob");
    /**
     * Two tests delete this group's sAMAccountName to see how the sync names it.
     */
    private static final String STAFF = "cn=Staff,ou=Groups,dc=example,dc=com";

    private Gateway gateway;

    @Before
    public void setUp() throws Exception {
        gateway = Gateway.get();
        gateway.loginAndConfigure("ldap");
    }

    private HttpResponse<String> saveSchedule(String excluded) throws Exception {
        // Saves the time 2:30 with interval 5 and every option switched on; excluded lists the IdP
        // users that the delete sync must keep, and "" keeps none.
        return gateway.post("saveSyncSchedule", "syncHours", "2", "syncMins", "30", "syncInterval", "5",
                "isSyncEnabled", "true", "syncGroupsCreate", "true", "syncGroupsEnable", "true", "importNestedGroups", "true",
                "enableDeleteSync", "true", "enableDisableStatusSync", "true", "miniorangeUsersList", excluded);
    }

    private JSONObject idp(String call, JSONObject request) throws Exception {
        // Sends no headers; the answer is parsed as a JSON object.
        return new JSONObject(Gateway.newBrowser().send(HttpRequest.newBuilder(URI.create(gateway.idpUrl() + call))
                .POST(HttpRequest.BodyPublishers.ofString(request.toString())).build(), HttpResponse.BodyHandlers.ofString()).body());
    }

    private Map<String, JSONObject> idpUsers() throws Exception {
        Map<String, JSONObject> users = new HashMap<>();
        // Reads a single page (batch 1) of up to 5000 users and keys them by username; a later
        // entry with the same name replaces an earlier one.
        JSONArray list = idp("/api/admin/users/getall", new JSONObject().put("batchSize", "5000").put("batchNo", "1")).getJSONArray("users");
        for (int i = 0; i < list.length(); i++) {
            users.put(list.getJSONObject(i).getString("username"), list.getJSONObject(i));
        }
        return users;
    }

    private Map<String, JSONObject> awaitIdpUsers(Predicate<Map<String, JSONObject>> done) throws Exception {
        // Polls up to 150 times with 200 ms pauses, about 30 s plus request time. On timeout it
        // returns one more read instead of failing, so the assertions that follow show what is
        // missing.
        for (int i = 0; i < 150; i++) {
            Map<String, JSONObject> users = idpUsers();
            if (done.test(users)) {
                return users;
            }
            Thread.sleep(200);
        }
        return idpUsers();
    }

    private static String groupNames(JSONObject user) {
        JSONArray groups = user.getJSONArray("groups");
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < groups.length(); i++) {
            names.append(groups.getJSONObject(i).getString("name")).append(' ');
        }
        // Names are joined in array order with one space between them, and trim drops the trailing
        // space: groups Engineering and Staff give "Engineering Staff".
        return names.toString().trim();
    }

    @Test
    public void scheduleIsSavedOnlyWithATime() throws Exception {
        // Empty time fields are refused with this message.
        assertTrue(gateway.post("saveSyncSchedule", "syncHours", "", "syncMins", "", "syncInterval", "").body()
                .contains("Enter the sync time and interval."));

        String page = saveSchedule("olduser").body();

        assertTrue(page.contains("Sync settings saved."));
        // The hours and minutes posted separately are stored joined with a colon.
        assertEquals("2:30", Gateway.setting("sync.time"));
        assertEquals("true", Gateway.setting("import.nested.group"));
        // The excluded user list is written back into the form field's value.
        assertTrue(page.contains("value=\"olduser\""));
        assertTrue(gateway.get("showAllLogs").body().contains("UPDATED SCHEDULER SETTINGS"));
    }

    private List<String> idpGroupNames() throws Exception {
        List<String> groups = new ArrayList<>();
        idp("/api/admin/groups/getall", new JSONObject()).getJSONArray("groups")
                .forEach(group -> groups.add(((JSONObject) group).getString("groupName")));
        // Sorted so that comparing with List.of does not depend on the order in which the IdP
        // received the groups.
        Collections.sort(groups);
        return groups;
    }

    @Test
    public void runOnceCreatesUsersAndGroupsThenUpdatesThem() throws Exception {
        saveSchedule("");
        // The page only says the run has started; the results are read by polling.
        assertTrue(gateway.post("runOneTimeSyncType").body().contains("The sync has started."));

        // Waits until carol has been added and olduser, who is only in the IdP, has been removed,
        // so both the add and the delete parts have run.
        Map<String, JSONObject> users = awaitIdpUsers(u -> u.containsKey("carol") && !u.containsKey("olduser"));
        JSONObject alice = users.get("alice");
        // The first run sends alice as ADD; the second run below must send her as UPDATE.
        assertEquals("ADD", alice.getString("userAction"));
        assertEquals("Alice", alice.getString("fname"));
        assertEquals("Anders", alice.getString("lname"));
        assertEquals("+1 555 0101", alice.getString("primaryPhone"));
        assertEquals("Engineering Staff", groupNames(alice));
        // dave stays in the IdP with markForDeletion set to the string "true".
        assertEquals("true", users.get("dave").getString("markForDeletion"));
        // The IdP admin account must survive the delete sync.
        assertTrue(users.containsKey(Gateway.ADMIN));
        assertEquals(List.of("Engineering", "Sales", "Staff"), idpGroupNames());
        assertTrue(gateway.get("showAllLogs").body().contains("SYNC RUN"));

        Thread.sleep(1500);
        gateway.post("runOneTimeSyncType");
        assertEquals("UPDATE", awaitIdpUsers(u -> "UPDATE".equals(u.get("alice").optString("userAction")))
                .get("alice").getString("userAction"));
    }

    @Test
    public void deleteSyncKeepsTheAdminAndTheExcludedUsers() throws Exception {
        // Puts keepme and alice.anders in the IdP before the run; keepme is then excluded, and
        // alice.anders shares alice's email.
        idp("/api/admin/users/bulkcreate", new JSONObject().put("bulkUploadEndUserList", new JSONArray()
                .put(new JSONObject().put("username", "keepme").put("primaryEmail", "keepme@example.com"))
                .put(new JSONObject().put("username", "alice.anders").put("primaryEmail", "alice@example.com"))));
        saveSchedule("keepme");

        gateway.post("runOneTimeSyncType");

        // Waits for olduser, who is neither excluded nor in LDAP, to be deleted; the other three
        // accounts must remain.
        Map<String, JSONObject> users = awaitIdpUsers(u -> !u.containsKey("olduser"));
        assertFalse(users.containsKey("olduser"));
        assertTrue(users.containsKey("keepme"));
        assertTrue(users.containsKey("alice.anders"));
        assertTrue(users.containsKey(Gateway.ADMIN));
    }

    @Test
    public void syncWithCnGroupNamesSendsUsersAndGroups() throws Exception {
        // Without its sAMAccountName, Staff can only be named through cn, which the configuration
        // update below selects.
        gateway.directory.modify(STAFF, new Modification(ModificationType.DELETE, "sAMAccountName"));
        // Loads the edit page for "ldap" before the update is posted.
        gateway.get("editLdapConfig?identifier=ldap");
        gateway.post("updateLdapConfig", gateway.configurationForm("ldap", "groupNameAttribute", "cn"));
        saveSchedule("");

        gateway.post("runOneTimeSyncType");

        Map<String, JSONObject> users = awaitIdpUsers(u -> u.containsKey("carol"));
        assertEquals("Engineering Staff", groupNames(users.get("alice")));
        assertEquals(List.of("Engineering", "Sales", "Staff"), idpGroupNames());
    }

    @Test
    public void aParentGroupWithoutItsNameAttributeStillLetsItsMembersSync() throws Exception {
        // Same removal, but the group name attribute is left unchanged; alice must still sync, and
        // only her first group, Engineering, is checked.
        gateway.directory.modify(STAFF, new Modification(ModificationType.DELETE, "sAMAccountName"));
        saveSchedule("");

        gateway.post("runOneTimeSyncType");

        Map<String, JSONObject> users = awaitIdpUsers(u -> u.containsKey("alice"));
        assertTrue(groupNames(users.get("alice")).startsWith("Engineering"));
    }

    @Test
    public void missingUsersListAfterASyncShowsOnlyIdpUsersAbsentFromLdap() throws Exception {
        // Excludes olduser so that he survives the run and appears on the page read below.
        saveSchedule("olduser");
        gateway.post("runOneTimeSyncType");
        awaitIdpUsers(u -> u.containsKey("erin"));

        // The page must list olduser, who is in the IdP but not in LDAP, and none of the five LDAP
        // users or the admin.
        String page = gateway.get("showMiniorangeUsers").body();

        assertTrue(page.contains("<td>olduser</td>"));
        assertFalse(page.contains("<td>" + Gateway.ADMIN + "</td>"));
        for (String user : List.of("alice", "bob", "carol", "dave", "erin")) {
            assertFalse(user, page.contains("<td>" + user + "</td>"));
        }
    }

    @Test
    public void scheduledSyncIsEnabledSurvivesARestartAndIsDisabled() throws Exception {
        saveSchedule("");
        // The Enable button both schedules the job and stores enable.scheduled.sync.
        assertTrue(gateway.post("runScheduledSyncType", "enable_scheduled_sync_button", "Enable").body()
                .contains("Scheduled sync enabled."));
        assertTrue(StdSchedulerFactory.getDefaultScheduler().checkExists(SCHEDULED_JOB));
        assertEquals("true", Gateway.setting("enable.scheduled.sync"));

        // Clears the scheduler and then runs the startup listener with a null event, so finding
        // the job again proves it is rebuilt from the stored setting.
        StdSchedulerFactory.getDefaultScheduler().clear();
        new StartupListener().contextInitialized(null);
        assertTrue(StdSchedulerFactory.getDefaultScheduler().checkExists(SCHEDULED_JOB));

        // Posting without the Enable button disables the sync and removes the job.
        assertTrue(gateway.post("runScheduledSyncType").body().contains("Scheduled sync disabled."));
        assertFalse(StdSchedulerFactory.getDefaultScheduler().checkExists(SCHEDULED_JOB));
        String audit = gateway.get("showAllLogs").body();
        assertTrue(audit.contains("SYNC SCHEDULED"));
        assertTrue(audit.contains("SYNC DISABLED"));
    }

    @Test
    public void everyMinuteSyncStartsAndStops() throws Exception {
        saveSchedule("");

        // Starting the every-minute sync adds the same job key, and stopSync removes it.
        gateway.post("runEveryMinuteSync");
        assertTrue(StdSchedulerFactory.getDefaultScheduler().checkExists(SCHEDULED_JOB));

        gateway.post("stopSync");
        assertFalse(StdSchedulerFactory.getDefaultScheduler().checkExists(SCHEDULED_JOB));
    }

    @Test
    public void idpUserListIsReadPageByPage() throws Exception {
        JSONArray many = new JSONArray();
        // 600 users, more than one page of the IdP list at its default batch size.
        for (int i = 0; i < 600; i++) {
            many.put(new JSONObject().put("username", "user" + i).put("primaryEmail", "user" + i + "@example.com"));
        }
        idp("/api/admin/users/bulkcreate", new JSONObject().put("bulkUploadEndUserList", many));
        // Takes the handler bean from the Spring context through StaticContextHolder.
        LdapSyncHandler handler = (LdapSyncHandler) StaticContextHolder.getBean("ldapSyncHandler");

        Map<String, String> users = handler.getUserListFromMiniorange(
                handler.getRequestHeaders(gateway.idp.customerId, gateway.idp.apiKey));

        // The total is the 600 created plus the admin and olduser accounts seen in the other
        // tests; the map goes from username to email, and user599, the last one created, must be
        // there.
        assertEquals(602, users.size());
        assertEquals("user599@example.com", users.get("user599"));
    }
}

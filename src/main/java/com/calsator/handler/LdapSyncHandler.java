package com.calsator.handler;

import com.calsator.dto.BulkUploadLDAPUser;
import com.calsator.dto.GatewayConfiguration;
import com.calsator.dto.GatewayLogs;
import com.calsator.dto.GroupInfo;
import com.calsator.dto.LDAPGroup;
import com.calsator.dto.LDAPUsers;
import com.calsator.graph.GroupsGraph;
import com.calsator.scheduler.SyncWorkThread;
import com.calsator.util.Constants;
import com.calsator.util.EncryptionUtils;
import com.calsator.util.PropertiesRegistry;
import com.calsator.util.Utilities;
import com.opensymphony.xwork2.ActionContext;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.http.entity.ContentType;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.shiro.crypto.hash.Sha512Hash;
import org.apache.struts2.ServletActionContext;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class reads users and groups from LDAP stores with sync enabled and compares them with
 * MiniOrange. It queues create, update and delete requests, which a single-thread scheduler feeds
 * to the executor at a fixed rate.
 */
public class LdapSyncHandler {
    static final Logger LOGGER = LogManager.getLogger(LdapSyncHandler.class);

    // Defines the maximum number of users to be processed in a single batch
    private static final int BATCH_SIZE = 5000;
    
    LDAPAuthHandler ldapAuthHandler;
    
    GatewayConfigurationHandler gatewayConfigurationHandler;

    /**
     * A concurrent queue is used because sync methods and request threads add to it while the
     * scheduler thread polls. It is unbounded.
     */
    private Queue<SyncWorkThread> syncWorkQueue =
            new ConcurrentLinkedQueue<SyncWorkThread>();

    private ExecutorService executorService;

    private ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();

    private GatewayLogsHandler gatewayLogsHandler;

    public LdapSyncHandler() {
        // The period is 1000 / 12 = 83 ms after integer division. At most one queued request is
        // handed to the executor per tick, so about twelve per second, however many are waiting.
        this.scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Catching Throwable keeps this fixed-rate task alive. An exception escaping run()
                // would cancel every later execution and leave the queue undrained.
                try {
                    // Until setExecutorService is called nothing is dispatched, and queued work
                    // stays in syncWorkQueue.
                    if (executorService != null) {
                        SyncWorkThread thread = syncWorkQueue.poll();
                        if (thread != null) {
                            executorService.execute(thread);
                        }
                    }
                } catch (Throwable t) {
                    LOGGER.error("An error occurred while scheduling the executor Sync Executor service.", t);
                    LOGGER.error(t.getMessage(), t);
                }
            }
        }, 0, 1000 / Integer.parseInt(Constants.MISC.RATE_PER_SEC), TimeUnit.MILLISECONDS);
    }

    public static boolean isPrivateIP(String ipAddress) {
        try {
            // A literal address is parsed without a lookup. A hostname needs DNS, and an
            // unresolvable one is rethrown as an unchecked exception.
            InetAddress address = InetAddress.getByName(ipAddress);
            // For IPv4, site-local covers 10/8, 172.16/12 and 192.168/16. Link-local addresses are
            // not counted here.
            return address.isSiteLocalAddress() || address.isLoopbackAddress();
        } catch (UnknownHostException e) {
            LOGGER.error(e.getMessage(),e);
            throw new RuntimeException(e);
        }
    }
    /**
     * Retrieves all end-user details from stores that have LDAP Sync enabled 
     * and synchronizes them with the MiniOrange database. The process includes:
     * <ul>
     *   <li>Creating new users in the MiniOrange database if they do not exist.</li>
     *   <li>Updating existing users in the MiniOrange database.</li>
     *   <li>Deleting users from the MiniOrange database if the deletion feature 
     *       is enabled.</li>
     * </ul>
     * User data is processed in batches.
     *@param graph GroupsGraph passed on to the LDAP user lookup.
     * 
     */
    public void getAllEndUsersToSync(GroupsGraph graph) {
        LOGGER.debug("getAllEndUsersToSync");
        String customerKey = getCustomerKey();
        String customerApiKey = getCustomerApiKey();
        Map<String, String> headers = getRequestHeaders(customerKey, customerApiKey);
        String create = PropertiesRegistry.getPropertyForKey("customer.miniorange.url") + "/api/admin/users/bulkcreate";
        String update = PropertiesRegistry.getPropertyForKey("customer.miniorange.url") + "/api/admin/users/bulkupdate";
        String delete = PropertiesRegistry.getPropertyForKey("customer.miniorange.url") + "/api/admin/users/bulkdelete";

        // The defaults are 15 seconds between create/update batches and 60 seconds between delete
        // batches. A non-numeric value throws NumberFormatException before the try block, so it
        // reaches the caller instead of being logged.
        Long threadTimeout = StringUtils.isNotBlank(PropertiesRegistry.getPropertyForKey("sync.thread.timeout"))?Long.parseLong(PropertiesRegistry.getPropertyForKey("sync.thread.timeout")):15;

        Long threadTimeoutMax = StringUtils.isNotBlank(PropertiesRegistry.getPropertyForKey("sync.thread.timeout.max"))?Long.parseLong(PropertiesRegistry.getPropertyForKey("sync.thread.timeout.max")):60;
        try {
            List<BulkUploadLDAPUser> allBulkUsersList = getAllUsersFromSyncActivatedStores(graph);
            // Returning here also skips deletion, so an LDAP query that yields no users never
            // deletes anything in MiniOrange.
            if (allBulkUsersList.isEmpty()) {
                LOGGER.debug("no user to sync from AD");
                return;
            }
            // This map is fetched once for the whole run. updateOrCreateUsersList removes entries
            // from it as batches are processed.
            Map<String, String> usernameEmailMap = getUserListFromMiniorange(headers);
            List<List<BulkUploadLDAPUser>> listOfLists = partitionListIntoList(allBulkUsersList, BATCH_SIZE);
            List<BulkUploadLDAPUser> deleteUsersList = new ArrayList<>();
            for (List<BulkUploadLDAPUser> bulkUsersListByPagination : listOfLists) {
                List<BulkUploadLDAPUser> newUsersList = new ArrayList<>();
                List<BulkUploadLDAPUser> updateUsersList = new ArrayList<>();
                updateOrCreateUsersList(updateUsersList, newUsersList, bulkUsersListByPagination, usernameEmailMap);
                LOGGER.debug("New Users Creation list size is {}", newUsersList.size());
                sendBulkUploadRequestToMiniOrange(create, customerKey, newUsersList, headers);
                LOGGER.debug("Update Users Creation list size is {}", updateUsersList.size());
                sendBulkUploadRequestToMiniOrange(update, customerKey, updateUsersList, headers);
                // Requests are only queued above. The pause, in seconds, spaces batches out while
                // the scheduler drains the queue at its fixed rate. A trailing empty batch still
                // incurs this wait.
                TimeUnit.SECONDS.sleep(threadTimeout);
            }
            if (Boolean.parseBoolean(PropertiesRegistry.getPropertyForKey("sync.delete.enable"))) {
                usernameEmailMap = removeCustomerAdminFromUsersList(usernameEmailMap);
                // Excluded usernames are stored encrypted as one semicolon-separated string. Each
                // entry is removed by exact key match, so its case must agree with the MiniOrange
                // username.
                String[] usersList =  EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("users.excluded"),EncryptionUtils.loadKey()).split(";");
                for(String users: usersList){
                    usernameEmailMap.remove(users);
                }
                LOGGER.debug("Deleting total {} users {}", usernameEmailMap.size(),  usernameEmailMap.values());
                // A non-numeric customerKey throws NumberFormatException here; the catch below
                // logs it and ends the run.
                usernameEmailMap.keySet().forEach(username -> deleteUsersList.add(
                        new BulkUploadLDAPUser(Long.parseLong(customerKey), username)));
                // This is ceiling division. 12001 users give (12001 + 4999) / 5000 = 3 batches,
                // and 0 users give 0 batches, so nothing is queued.
                int totalIterations = (deleteUsersList.size() + BATCH_SIZE -1) / BATCH_SIZE;
                for(int i = 0; i < totalIterations; i++){
                    // The last batch is cut at the list end, so for 12001 users batch index 2
                    // covers indexes 10000 to 12001.
                    int batchRange = Integer.min((i + 1) * BATCH_SIZE,deleteUsersList.size());
                    sendBulkUploadRequestToMiniOrange(delete, customerKey,deleteUsersList.subList(i * BATCH_SIZE, batchRange), headers);
                    // The longer wait follows every delete batch, including the last.
                    TimeUnit.SECONDS.sleep(threadTimeoutMax);
                }
            }
        } catch (Exception e) {
            // Any failure ends the run after logging. Requests already queued stay in
            // syncWorkQueue and are still sent.
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Retrieves the list of all end-users from stores with LDAP Sync enabled.
     *@param graph GroupsGraph passed on to the LDAP user lookup.
     * 
     * @return List<BulkUploadLDAPUser> - The list of LDAP users configured on stores with LDAP Sync enabled.
     * @throws NamingException 
     * @throws IOException 
     */
	public List<BulkUploadLDAPUser> getAllUsersFromSyncActivatedStores(GroupsGraph graph) throws NamingException, IOException {
		List<String> ldapIdentifiers = Arrays
				.asList(gatewayConfigurationHandler.getPropertyForKey("ldap.identifiers", null).split(";"));
		// The set merges users found in several stores according to BulkUploadLDAPUser's equals
		// and hashCode. The returned list has no defined order.
		Set<BulkUploadLDAPUser> allBulkUsersList = new HashSet<>();

		if (!ldapIdentifiers.isEmpty()) {
			List<GatewayConfiguration> gateways = gatewayConfigurationHandler.getGatewayConfigurationList(ldapIdentifiers);
			for (GatewayConfiguration gateway : gateways) {
			    // Boolean.TRUE.equals treats a null flag as disabled.
			    if (Boolean.TRUE.equals(gateway.getAddToScheduler())) {
			        LdapContext ldapContext = (LdapContext) ldapAuthHandler.getConnection(gateway.getBindAccountPassword(),
			                gateway.getBindAccountDN(), gateway.getLdapServer());
			        String searchBase = gateway.getSearchBase();
			        LOGGER.debug("Search Base: " + searchBase);
			        
			        allBulkUsersList.addAll(ldapAuthHandler.getUsers(searchBase, ldapContext, gateway, graph));
			    }
			    LOGGER.debug("getAllUsersFromSyncActivatedStores - Current Total User List Size: " + allBulkUsersList.size());
			}

		} else {
			LOGGER.debug("getAllUsersFromSyncActivatedStores - No LDAP Identifiers are configured!");
		}

		return new ArrayList<>(allBulkUsersList);
	}

    /**
     * Removes the current customer admin from the list of users to be deleted.
     *
     * @param usernameEmailMap - map of username and email.
     * @return {@code Map<String,String>}first value as username and second is email.
     */
    public Map<String, String> removeCustomerAdminFromUsersList(Map<String, String> usernameEmailMap) {
        String customerUsername = EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("customer.username"),EncryptionUtils.loadKey());
        String email;
        // Keys are looked up with the lower-cased name, and the email fallback below uses exact
        // equals on the stored value.
        customerUsername = customerUsername.toLowerCase();
        if (usernameEmailMap.containsKey(customerUsername)) {
            usernameEmailMap.remove(customerUsername);
            return usernameEmailMap;
        }
        for (Map.Entry<String, String> entry : usernameEmailMap.entrySet()) {
            email = entry.getValue();
            if (email.equals(customerUsername)) {
                // Returning right after remove avoids a ConcurrentModificationException from
                // continuing the entry-set iteration. Only the first entry whose email matches is
                // removed.
                usernameEmailMap.remove(entry.getKey());
                return usernameEmailMap;
            }
        }
        return usernameEmailMap;
    }

    /**
     * Partitions the given list into multiple smaller lists based on the specified
     * sublist size.
     *
     * @param orignalList Original list to be partitioned.
     * @param sublistSize  Size of the sublist.
     * @return List<List < BulkUploadLDAPUser>> Partitioned list of lists.
     */
    private List<List<BulkUploadLDAPUser>> partitionListIntoList(List<BulkUploadLDAPUser> orignalList, int sublistSize) {
        List<List<BulkUploadLDAPUser>> listOfLists = new ArrayList<>();
        int startIndex = 0;
        int endIndex = sublistSize > orignalList.size() ? orignalList.size() : sublistSize;
        // The loop runs size / sublistSize + 1 times. 12000 users give [0,5000), [5000,10000) and
        // [10000,12000). An exact multiple adds a trailing empty sublist: 10000 users give
        // [0,5000), [5000,10000) and [10000,10000). A sublistSize of 0 throws ArithmeticException.
        for (int i = 0; i <= orignalList.size() / sublistSize; i++) {
            // subList returns views backed by orignalList, so the original must not be
            // structurally modified while the partitions are in use.
            listOfLists.add(orignalList.subList(startIndex, endIndex));
            startIndex = endIndex;
            endIndex = endIndex + sublistSize > orignalList.size() ? orignalList.size() : endIndex + sublistSize;
        }
        return listOfLists;
    }


    /**
     * Segregates users into two lists: one for users to be updated and another for
     * users to be created. Remaining users in usernameEmailMap are for delete
     * action
     *
     * @param updateUsersList         List of users to be updated.
     * @param newUsersList            List of new users to be created.
     * @param bulkUsersListByPagination List of all users fetched from the LDAP server.
     * @param usernameEmailMap          Map containing details of users already present in miniOrange database.
     */
    private void updateOrCreateUsersList(List<BulkUploadLDAPUser> updateUsersList, List<BulkUploadLDAPUser> newUsersList, List<BulkUploadLDAPUser> bulkUsersListByPagination, Map<String, String> usernameEmailMap) {
        for (BulkUploadLDAPUser ldapUser : bulkUsersListByPagination) {
            // Deduplicate groups before sending them to MiniOrange
            deduplicateUserGroups(ldapUser);
            
            String username = StringUtils.lowerCase(ldapUser.getUsername());
            String email    = StringUtils.lowerCase(ldapUser.getPrimaryEmail());
            
    		// A user is new only if the lower-cased username is not a key and the lower-cased
    		// email is not a value. A match on either counts as an update. containsValue scans the
    		// whole map, so each check is linear in the number of MiniOrange users.
    		if(!usernameEmailMap.containsKey(username) && !usernameEmailMap.containsValue(email)) {
    			ldapUser.setUserAction("ADD");
    			newUsersList.add(ldapUser);
    			continue;
    		}

    		ldapUser.setUserAction("UPDATE");
    		updateUsersList.add(ldapUser);
    		// Removing matched users, by username or else by email, leaves only MiniOrange users
    		// absent from LDAP in the map. The delete step treats whatever remains as users to
    		// delete, so every batch must pass through here before deletion starts.
    		if (usernameEmailMap.remove(username) == null) {
    			usernameEmailMap.values().remove(email);
    		}
        }
    }
    
    /**
     * Removes duplicate groups from the user object by filtering groups based on unique names.
     * This method maintains the original order of groups using LinkedHashMap.
     * 
     * @param user - BulkUploadLDAPUser object whose group list needs to be deduplicated
     */
    private void deduplicateUserGroups(BulkUploadLDAPUser user) {
        if (user.getGroups() != null) {
            // This keeps the first group seen for each name, in first-seen order. For example,
            // groups A, B, A become A, B with the first A kept.
            user.setGroups(new ArrayList<>(user.getGroups().stream()
                    .collect(Collectors.toMap(
                        LDAPGroup::getName,
                        Function.identity(),
                        (existing, replacement) -> existing,
                        LinkedHashMap::new
                    )).values()));
        }
    }

    /**
     * Fetches the groups of all stores with LDAP Sync enabled, builds the groups graph
     * and queues creation requests for groups not yet present in the MiniOrange database.
     *
     * @return LDAPUsers containing groups list and graph.
     */
    public LDAPUsers getAllGroupsToSync() {
        LOGGER.debug("LdapSyncHandler getAllGroups");
        String customerKey = getCustomerKey();
        String customerApiKey = getCustomerApiKey();
        Map<String, String> headers = getRequestHeaders(customerKey, customerApiKey);
        String create = PropertiesRegistry.getPropertyForKey("customer.miniorange.url") + "/api/admin/groups/create";

        List<String> groupsList = getGroupListFromMiniorange(headers);
        Map<String,GroupInfo> grpDnTOGroupInfo = new HashMap<>();

        try {
            List<String> ldapIdentifiers = Arrays.asList(gatewayConfigurationHandler.getPropertyForKey("ldap.identifiers",null).split(";"));           
            List<GatewayConfiguration>  gateways = gatewayConfigurationHandler.getGatewayConfigurationList(ldapIdentifiers);
            List<LDAPGroup> newGroupsList = new ArrayList<>();
            List<LDAPGroup> allGroupsList = new ArrayList<>();


            for(GatewayConfiguration gateway: gateways) {
                if (Boolean.TRUE.equals(gateway.getAddToScheduler())) {
                    LdapContext ldapContext = (LdapContext) ldapAuthHandler.getConnection(gateway.getBindAccountPassword(),gateway.getBindAccountDN(),gateway.getLdapServer());
                    String searchBaseForGroups = gateway.getSearchBaseForGroups();
                    LOGGER.debug("Search Base For Groups: {}",searchBaseForGroups);
                    LDAPUsers ldapGroupsList = ldapAuthHandler.getGroups(searchBaseForGroups,ldapContext,gateway,grpDnTOGroupInfo);
                    allGroupsList.addAll(ldapGroupsList.getGroupsList());
                }
                LOGGER.debug("Current Total Group List Size: {}",allGroupsList.size());
            }
            GroupsGraph graph = null;
            // When graphCreationRequired is true, the graph is built from the group list with the
            // DN map attached. Otherwise it is built from the DN map alone.
            if(Utilities.graphCreationRequired()) {
                graph = new GroupsGraph(allGroupsList);
                graph.setGrpDnToGroupInfo(grpDnTOGroupInfo);
                graph.printHierarchy(); 
            }else{
                graph = new GroupsGraph(grpDnTOGroupInfo);
            }

            for (LDAPGroup ldapGroup : allGroupsList) {
                String groupName = ldapGroup.getName();
                // Each matched name is removed so it matches once. Only names not found in
                // MiniOrange reach newGroupsList.
                if (groupsList.contains(groupName)) {
                    groupsList.remove(groupName);
                    continue;
                }
                newGroupsList.add(ldapGroup);
            }
            for (LDAPGroup group : newGroupsList) {
                LOGGER.debug("Group sync - add: {}", group);
                JSONObject userObj = getCreateOrUpdateRequest(customerKey, group);
                // Groups get one create request each, whereas users are sent in bulk.
                SyncWorkThread thread = new SyncWorkThread(userObj, create, headers);
                syncWorkQueue.add(thread);
            }
            LOGGER.debug(allGroupsList);
            LDAPUsers listToReturn = new LDAPUsers();
            listToReturn.setGraph(graph);
            listToReturn.setGroupsList(allGroupsList);
            return listToReturn;
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            // Callers receive null on any failure, including a failed connection to a single
            // store.
            return null;
        }
    }

    /**
     * Queues a bulk upload request containing end user details for MiniOrange.
     *
     * @param url - Request URL.
     * @param customerId  - Customer ID.
     * @param usersList   - List of Bulk Upload User Ids to be processed.
     * @param headers     - Request Header.
     */
    private void sendBulkUploadRequestToMiniOrange(String url, String customerId, List<BulkUploadLDAPUser> usersList, Map<String, String> headers) {
        // Empty lists are skipped, so no request with an empty bulkUploadEndUserList is queued.
        // This also absorbs the trailing empty partition.
        if (usersList.isEmpty()) {
            LOGGER.debug("BulkUpload request failed due to empty list!");
            return;
        }
        LOGGER.debug("sendBulkUploadRequestToMiniOrange for url {} is : {}", url, usersList);
        JSONObject bulkUserObject = new JSONObject();
        bulkUserObject.put("customerId", customerId);
        bulkUserObject.put("requestCustomerId", customerId);
        bulkUserObject.put("appName","LDAP GATEWAY");
        JSONArray bulkUploadUserList = new JSONArray();
        for (BulkUploadLDAPUser user : usersList) {
            JSONObject userObj = getCreateOrUpdateRequest(customerId, user);
            bulkUploadUserList.put(userObj);
        }
        bulkUserObject.put("bulkUploadEndUserList", bulkUploadUserList);
        // The request is only queued. The scheduler started in the constructor sends it later, in
        // FIFO order.
        syncWorkQueue.add(new SyncWorkThread(bulkUserObject, url, headers));
    }

    /**
     * Sends create LDAP connection request to MiniOrange
     *
     * @param request the current request, used to build the external gateway URL.
     */
    public void getAllLdapConnectionToSync(HttpServletRequest request) {
        LOGGER.debug("LdapSyncHandler getAllEndUsers");

        String customerKey = getCustomerKey();
        String customerApiKey = getCustomerApiKey();
        Map<String, String> headers = getRequestHeaders(customerKey, customerApiKey);
        GatewayLogs logs = null;
        // Only URLs containing "/moas" get the user store request; for any other URL, nothing is
        // queued or logged to gatewayLogsHandler.
        if(PropertiesRegistry.getPropertyForKey("customer.miniorange.url").contains("/moas")) {
            String createUserStoreUrl = PropertiesRegistry.getPropertyForKey("customer.miniorange.url") + "/api/ldap/update-config";

            try {
                JSONObject userStoreObj = getCreateOrUpdateUserstoreRequest(customerKey,request);
                SyncWorkThread thread = new SyncWorkThread(userStoreObj, createUserStoreUrl, headers);
                syncWorkQueue.add(thread);
                logs = new GatewayLogs(ServletActionContext.getRequest().getRemoteAddr(),ActionContext.getContext().getSession().get("username").toString(),"USER STORE ADDED");
            } catch (Exception e) {
                logs = new GatewayLogs(ServletActionContext.getRequest().getRemoteAddr(),ActionContext.getContext().getSession().get("username").toString(),"FAILED ADDING USER STORE"); 
                LOGGER.error(e.getMessage(), e);
            }
            gatewayLogsHandler.addLogEntry(logs);
        } else {
            LOGGER.debug("Not sending create user store request as this is not executed for cloud");
        }
    }

    /**
     * Fetches customer key from property file.
     *
     * @return customer ID.
     */
    public String getCustomerKey() {
        LOGGER.debug("LdapSyncHandler getCustomerKey");
        String encryptionKey = EncryptionUtils.loadKey();
        String customerKey = EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("customer.id"),encryptionKey);
        LOGGER.debug("Customer ID: " + customerKey);
        return customerKey;
    }

    /**
     * Fetches customer API key from property file.
     *
     * @return customer API key.
     */
    public String getCustomerApiKey() {
        LOGGER.debug("LdapSyncHandler getCustomerApiKey");
        String encryptionKey = EncryptionUtils.loadKey();
        String customerApiKey = EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("customer.api.key"),encryptionKey);
        LOGGER.debug("Customer API Key loaded");
        return customerApiKey;
    }

    // Getter and Setter Methods

    public Queue<SyncWorkThread> getSyncWorkQueue() {
        return syncWorkQueue;
    }

    public void setSyncWorkQueue(Queue<SyncWorkThread> syncWorkQueue) {
        this.syncWorkQueue = syncWorkQueue;
    }


    public void setExecutorService(ExecutorService executorService) {
        this.executorService = executorService;
    }

    public ScheduledExecutorService getScheduledExecutorService() {
        return scheduledExecutorService;
    }

    public void setScheduledExecutorService(ScheduledExecutorService scheduledExecutorService) {
        this.scheduledExecutorService = scheduledExecutorService;
    }

    /**
     * Prepares the JSON object for end user CREATE or UPDATE requests.
     *
     * @param customerKey - Customer ID.
     * @param ldapUser       - Request Object.
     * @return request JSON object.
     */

    public JSONObject getCreateOrUpdateRequest(String customerKey, BulkUploadLDAPUser ldapUser) {
        // This mutates the passed user. A non-numeric customerKey throws NumberFormatException
        // here, outside the try block.
        ldapUser.setCustomerId(Long.valueOf(customerKey));
        JSONObject request = null;
        try {
            request = new JSONObject(new ObjectMapper().writeValueAsString(ldapUser));

            JSONObject userProfileFields = new JSONObject(ldapUser.getIdpUserProfileFields());

            Iterator<String> keys = userProfileFields.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                // Profile fields are flattened to the top level and override serialized fields of
                // the same name.
                request.put(key, userProfileFields.get(key));

            }
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }

        // Returns null when serialization fails.
        return request;
    }

    /**
     * Prepares the JSON object for group CREATE or UPDATE requests.
     *
     * @param customerKey - Customer ID.
     * @param ldapGroup      - Request Object.
     * @return request JSON object.
     */
    public JSONObject getCreateOrUpdateRequest(String customerKey, LDAPGroup ldapGroup) {
        JSONObject request = new JSONObject();
        try {
            request.put("groupName", ldapGroup.getName());
            request.put("customerKey", customerKey);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        return request;
    }

    /**
     * Prepares the JSON object for create LDAP connection requests.
     *
     * @param customerKey Customer ID.
     * @param httpServletRequest the current request, used to build the external gateway URL.
     * @return request JSON object.
     */
    public JSONObject getCreateOrUpdateUserstoreRequest(String customerKey, HttpServletRequest httpServletRequest) {
        LOGGER.debug("getCreateOrUpdateRequest");
        JSONObject request = new JSONObject();
        try {
            request.put("customerId", customerKey);
            String externalGatewayUrl = "";
            String ldapName = "";
            String domainUrl = EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("customer.domain"),EncryptionUtils.loadKey());

            if (domainUrl.isEmpty()) {
                String hostAddress = InetAddress.getByName(httpServletRequest.getServerName()).getHostAddress();
                // A server name resolving to a site-local or loopback address leaves
                // externalGatewayUrl as an empty string.
                if(!isPrivateIP(hostAddress)) {
                externalGatewayUrl = httpServletRequest.getScheme() + "://" + hostAddress + ":" + httpServletRequest.getServerPort() + httpServletRequest.getContextPath();
                }
                ldapName = "LDAP_GATEWAY";
            } else {
                externalGatewayUrl = httpServletRequest.getScheme() + "://" + domainUrl + ":" + httpServletRequest.getServerPort() + httpServletRequest.getContextPath();
                ldapName = NumberUtils.isDigits(StringUtils.split(domainUrl,".")[0]) ? "LDAP_GATEWAY" : StringUtils.split(domainUrl,".")[0];
            }
            request.put("externalGatewayUrl", externalGatewayUrl);
            request.put("isDefault", true);
            request.put("activated", true);
            request.put("requestType", "ldapGateway");
            request.put("ldapName", ldapName);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        return request;
    }

    /**
     * Retrieves all user details from MiniOrange using a JSON POST request.
     *
     * @param headers - Header information.
     * @return HashMap containing all user details from MiniOrange.
     */
    public HashMap<String, String> getUserListFromMiniorange(Map<String, String> headers) {
        LOGGER.debug("getUserListFromMiniorange");

        HashMap<String, String> usernameEmailMap = new HashMap<>();

        Boolean stopFetch = false;
        String batchSize = Constants.MINIORANGE_URLS.GET_USERS_BATCH_SIZE;
        int batchNo = 1;

        String getAllUsers = PropertiesRegistry.getPropertyForKey("customer.miniorange.url") + "/api/admin/users/getall";

        try {
            do {
                JSONObject getAllUserRequest = new JSONObject();
                getAllUserRequest.put("customerKey", headers.get("Customer-Key"));
                getAllUserRequest.put("batchSize", batchSize);
                getAllUserRequest.put("batchNo", String.valueOf(batchNo));
                String response = Utilities.sendPostRequest(getAllUsers, getAllUserRequest.toString(), ContentType.APPLICATION_JSON, headers);
                JSONObject responseJson = new JSONObject(response);
                JSONArray users = (JSONArray) responseJson.get("users");
                for (int i = 0; i < users.length(); i++) {
                    JSONObject userObject = users.getJSONObject(i);
                    // A username repeated across pages keeps the email from the last page.
                    usernameEmailMap.put(userObject.get("username").toString(), userObject.get("primaryEmail").toString());
                }
                // Pages of 500 are requested from batch 1 until the server answers nextBatch -1.
                // Any failure, including a non-numeric nextBatch, ends the loop with an error, so
                // no caller takes a partial list for the whole one.
                if (Integer.parseInt(responseJson.get("nextBatch").toString()) == -1)
                    stopFetch = true;
                else
                    batchNo++;
            } while (!stopFetch);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalStateException("Could not read the user list from MiniOrange", e);
        }
        return usernameEmailMap;
    }

    /**
     * Retrieves all group names from MiniOrange using a JSON POST request.
     *
     * @param headers - Header information.
     * @return List containing all group names from MiniOrange.
     */
    public List<String> getGroupListFromMiniorange(Map<String, String> headers) {
        LOGGER.debug("getGroupListFromMiniorange");

        List<String> groupList = new ArrayList<>();

        Boolean stopFetch = false;
        String batchSize = Constants.MINIORANGE_URLS.GET_USERS_BATCH_SIZE;
        int batchNo = 1;

        String getAllGroups = PropertiesRegistry.getPropertyForKey("customer.miniorange.url") + "/api/admin/groups/getall";

        try {
            do {
                JSONObject getAllGroupRequest = new JSONObject();
                getAllGroupRequest.put("customerKey", headers.get("Customer-Key"));
                getAllGroupRequest.put("batchSize", batchSize);
                getAllGroupRequest.put("batchNo", String.valueOf(batchNo));
                String response = Utilities.sendPostRequest(getAllGroups, getAllGroupRequest.toString(), ContentType.APPLICATION_JSON, headers);
                JSONObject responseJson = new JSONObject(response);
                JSONArray groups = (JSONArray) responseJson.get("groups");
                for (int i = 0; i < groups.length(); i++) {
                    JSONObject groupObject = groups.getJSONObject(i);
                    groupList.add(groupObject.get("groupName").toString());
                }
                // This uses the same paging as getUserListFromMiniorange. On failure, the group
                // names gathered so far are returned.
                if (Integer.parseInt(responseJson.get("nextBatch").toString()) == -1)
                    stopFetch = true;
                else
                    batchNo++;
            } while (!stopFetch);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        return groupList;
    }

    /**
     * Prepares request headers for MiniOrange.
     *
     * @param customerKey - Customer ID.
     * @param apiKey         - Customer API Key.
     * @return headers map.
     */
    public Map<String, String> getRequestHeaders(String customerKey, String apiKey) {
        HashMap<String, String> headers = new HashMap<>();

        headers.put("Customer-Key", customerKey);
        // Headers are built once per sync run, so every request queued in that run carries the
        // same Timestamp and Authorization values. The hash covers this very Timestamp.
        String timestamp = String.valueOf(new Date().getTime());
        headers.put("Timestamp", timestamp);
        headers.put("Authorization", getAuthorizationHeader(customerKey, timestamp, apiKey));
        return headers;
    }

    /**
     * Generates the authorization header for MiniOrange requests.
     *
     * @param customerKey - Customer ID.
     * @param timestamp      - The Timestamp header, epoch milliseconds.
     * @param apiKey         - Customer API Key.
     * @return Authorization header.
     */
    public String getAuthorizationHeader(String customerKey, String timestamp, String apiKey) {
        // The result is the lower-case hex SHA-512 (128 characters) of customer key, timestamp and
        // API key, concatenated in that order.
        String stringToHash = customerKey + timestamp + apiKey;
        return new Sha512Hash(stringToHash).toHex().toLowerCase();
    }

    public void setGatewayConfigurationHandler(GatewayConfigurationHandler gatewayConfigurationHandler) {
        this.gatewayConfigurationHandler = gatewayConfigurationHandler;
    }

    public void setLdapAuthHandler(LDAPAuthHandler ldapAuthHandler) {
        this.ldapAuthHandler = ldapAuthHandler;
        
    }

	public void shutDownExecutorService() {
		LOGGER.info("LDAPSYncHandler shutDownExecutorService");
		LOGGER.info("shutting down executorService");
		Utilities.shutdownAndAwaitTermination(executorService);
		LOGGER.info("shutting down scheduledExecutorService");
		Utilities.shutdownAndAwaitTermination(scheduledExecutorService);
	}

	public void setGatewayLogsHandler(GatewayLogsHandler gatewayLogsHandler) {
		this.gatewayLogsHandler = gatewayLogsHandler;
	}

}

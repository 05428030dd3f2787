/*
 * Struts action that reads and writes the LDAP user-sync schedule settings in PropertiesRegistry
 * and controls a Quartz job whose identity is always "userSyncJob". viewSchedules loads the stored
 * properties into the fields the view reads. saveSyncSchedule copies request parameters into those
 * properties, records an audit entry and may reschedule the job. runOneTimeSyncType and
 * runScheduledSyncType first stop the current job, then run or reschedule it. Each of those three
 * finishes by calling viewSchedules, so the page reflects what was stored. The handlers are
 * injected through setters and must be set before any action method runs.
 */
package com.calsator.scheduler;

import com.calsator.dto.BulkUploadLDAPUser;
import com.calsator.dto.GatewayConfiguration;
import com.calsator.dto.GatewayLogs;
import com.calsator.handler.GatewayConfigurationHandler;
import com.calsator.handler.GatewayLogsHandler;
import com.calsator.handler.LDAPAuthHandler;
import com.calsator.handler.LdapSyncHandler;
import com.calsator.handler.SchedulerHandler;
import com.calsator.util.EncryptionUtils;
import com.calsator.util.Messages;
import com.calsator.util.PropertiesRegistry;
import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.ActionSupport;
import com.opensymphony.xwork2.Preparable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.struts2.ServletActionContext;
import org.apache.struts2.dispatcher.SessionMap;
import org.json.JSONArray;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Action class for scheduling the user sync job
 *
 */
public class SchedulerAction extends ActionSupport implements Preparable {

	static final Logger LOGGER = LogManager.getLogger(SchedulerAction.class);
	/**
	 * Kept as text because it is stored in and read from properties, but it is handed to the
	 * scheduler through Integer.parseInt, so it must hold whole digits.
	 */
	public String syncInterval;
	public String syncHours;
	public List<String> ldapIdentifiers;
	private List<GatewayConfiguration> gatewayConfigurationList;
	private GatewayLogsHandler gatewayLogsHandler;
	private LdapSyncHandler ldapSyncHandler;
	public String syncMins;
	private Boolean enableScheduledSync;
	public Boolean isSyncEnabled;
	public Boolean syncGroupsCreate;
	private Boolean syncGroupsEnable;
	private boolean importNestedGroups;
	/**
	 * Starts FALSE. Only viewSchedules changes it, and only to TRUE, as soon as one configured
	 * LDAP store has addToScheduler set.
	 */
	public Boolean isAddToScheduler = Boolean.FALSE;
	private Boolean enableDeleteSync;
	private Boolean enableDisableStatusSync;
	private Boolean enableLockoutStatusSync;
	private String userName;
	private List<String> usernameEmailList;
	/**
	 * Filled by showMiniorangeUsers with the miniOrange users (username to email) left after the
	 * LDAP-store users are removed.
	 */
	private Map<String, String> usernameEmailMap;
	private SchedulerHandler schedulerHandler;
	private GatewayConfigurationHandler gatewayConfigurationHandler;

	private LDAPAuthHandler ldapAuthHandler;
	/**
	 * JSON form of the excluded-user list, built from usernameEmailList or from the local list in
	 * showMiniorangeUsers.
	 */
	private JSONArray usernameEmailListJSON;

	/**
	 * Hour choices 0 to 23, matching the hour part of the "sync.time" value.
	 */
	public List<Integer> getSyncHoursList() {
		return IntStream.rangeClosed(0, 23).boxed().collect(Collectors.toList());
	}

	/**
	 * Minute choices 0 to 59.
	 */
	public List<Integer> getSyncMinList() {
		return IntStream.rangeClosed(0, 59).boxed().collect(Collectors.toList());
	}

	/**
	 * Interval choices start at 1, so a value chosen here never reaches the scheduler as zero.
	 */
	public List<Integer> getSyncIntervalList() {
		return IntStream.rangeClosed(1, 23).boxed().collect(Collectors.toList());
	}

	@Override
	public void prepare() {
		LOGGER.debug("SchedulerAction prepare");
	}

	/**
	 * Reads every sync-related property into the fields. It is also called at the end of save and
	 * run actions, so it overwrites whatever those actions put in the same fields with the values
	 * now stored.
	 */
	public String viewSchedules() throws Exception {
		LOGGER.debug("SchedulerAction viewSchedules");
		String syncTime = PropertiesRegistry.getPropertyForKey("sync.time");

		if (StringUtils.isNotBlank(syncTime)) {
			// The stored time is parsed with the "HH:mm" pattern and split into parts, so "09:30"
			// gives syncHours "9" and syncMins "30", without leading zeros.
			syncHours = String.valueOf(new SimpleDateFormat("HH:mm").parse(syncTime).getHours());
			LOGGER.debug("Sync Hours: {}", syncHours);
			syncMins = String.valueOf(new SimpleDateFormat("HH:mm").parse(syncTime).getMinutes());
			LOGGER.debug("Sync Mins: {}", syncMins);
		}

		// Identifiers are stored as one ";"-separated string, for example "a;b" gives the list [a,
		// b], and the matching configurations are fetched in one call.
		String allLdapIdentifiers = gatewayConfigurationHandler
				.getPropertyForKey("ldap.identifiers", null);
		if (StringUtils.isNotBlank(allLdapIdentifiers)) {
			ldapIdentifiers = Arrays.asList(allLdapIdentifiers.split(";"));
			gatewayConfigurationList = gatewayConfigurationHandler.getGatewayConfigurationList(ldapIdentifiers);
			// The loop stops at the first store marked for the scheduler, because one is enough to
			// set the flag.
			for (GatewayConfiguration gatewayConfiguration : gatewayConfigurationList) {
				if (Boolean.TRUE.equals(gatewayConfiguration.getAddToScheduler())) {
					isAddToScheduler = Boolean.TRUE;
					break;
				}
			}
		}
		syncInterval = PropertiesRegistry.getPropertyForKey("sync.interval");
		isSyncEnabled = Boolean.valueOf(PropertiesRegistry.getPropertyForKey("sync.enable"));
		syncGroupsCreate = Boolean.valueOf(PropertiesRegistry.getPropertyForKey("sync.groups.create"));
		syncGroupsEnable = Boolean.valueOf(PropertiesRegistry.getPropertyForKey("sync.groups"));
		// Unlike the other keys, this one is created with "false" when it is absent, so the flag
		// has a stored value after the first view.
		importNestedGroups = Boolean.parseBoolean(PropertiesRegistry
				.getOrAddProperty("import.nested.group", Boolean.FALSE.toString()));
		enableDeleteSync = Boolean.valueOf(PropertiesRegistry.getPropertyForKey("sync.delete.enable"));
		enableScheduledSync = Boolean
				.valueOf(PropertiesRegistry.getPropertyForKey("enable.scheduled.sync"));
		userName = EncryptionUtils.decrypt2(
				PropertiesRegistry.getPropertyForKey("customer.username"), EncryptionUtils.loadKey());
		enableDisableStatusSync = Boolean
				.valueOf(PropertiesRegistry.getPropertyForKey("users.enable.disable"));
		enableLockoutStatusSync = Boolean
				.valueOf(PropertiesRegistry.getPropertyForKey("users.lock.unlock"));
		// The excluded-user list is stored encrypted with the key from loadKey. An empty decrypted
		// value leaves usernameEmailList as an empty list instead of a list holding one empty
		// string.
		String usersExcludedList = EncryptionUtils.decrypt2(
				PropertiesRegistry.getPropertyForKey("users.excluded"), EncryptionUtils.loadKey());
		usernameEmailList = new ArrayList<>();
		if (!usersExcludedList.isEmpty()) {
			usernameEmailList = Arrays.asList(usersExcludedList.split(";"));
		}

		LOGGER.debug("sync enabled: {} with interval: {}", isSyncEnabled, syncInterval);
		LOGGER.debug("group create: {} and assign group membership: {}", syncGroupsCreate, syncGroupsEnable);

		// The list is rebuilt on every view, so the JSON always matches the list loaded above.
		usernameEmailListJSON = new JSONArray(usernameEmailList);
		return "SUCCESS";
	}

	/* Loads the miniOrange users that are not present in the sync-activated LDAP stores */
	public String showMiniorangeUsers() {
		userName = EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("customer.username"),
				EncryptionUtils.loadKey());
		// The customer key and API key become the request headers used to fetch the user list from
		// miniOrange.
		String customerKey = ldapSyncHandler.getCustomerKey();
		String customerApiKey = ldapSyncHandler.getCustomerApiKey();
		Map<String, String> headers = ldapSyncHandler.getRequestHeaders(customerKey, customerApiKey);
		try {
			List<String> usernameEmailList = new ArrayList<>();
			usernameEmailMap = new HashMap<>();
			// Passing null asks the handler for users from all sync-activated stores.
			List<BulkUploadLDAPUser> ldapUsersList = ldapSyncHandler.getAllUsersFromSyncActivatedStores(null);
			usernameEmailMap = ldapSyncHandler
					.removeCustomerAdminFromUsersList(ldapSyncHandler.getUserListFromMiniorange(headers));
			Map<String, String> updateUsersMap = new HashMap<>();

			// LDAP usernames and emails are lowercased so entries can be compared as lowercase
			// pairs below.
			for (BulkUploadLDAPUser ldapUser : ldapUsersList) {
				updateUsersMap.put(StringUtils.lowerCase(ldapUser.getUsername()),
						StringUtils.lowerCase(ldapUser.getPrimaryEmail()));
			}

			String usersExcludedList = EncryptionUtils.decrypt2(
					PropertiesRegistry.getPropertyForKey("users.excluded"),
					EncryptionUtils.loadKey());
			// Only this local list feeds the JSON; the usernameEmailList field keeps whatever
			// value it already had.
			if (!usersExcludedList.isEmpty()) {
				usernameEmailList = Arrays.asList(usersExcludedList.split(";"));
			}
			// Removing entry sets drops a miniOrange user only when both the username and the
			// email equal an LDAP pair. For example, with miniOrange {alice=a@x, bob=b@x} and LDAP
			// {alice=a@x}, only bob remains, while alice=other@x would also remain.
			usernameEmailMap.entrySet().removeAll(updateUsersMap.entrySet());
			usernameEmailListJSON = new JSONArray(usernameEmailList);
			return "SUCCESS";
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return "ERROR";
		}
	}

	/**
	 * Any exception from the steps below, including a missing parameter or a failed property
	 * write, is caught and returns "ERROR". Properties written before the failure stay written.
	 */
	public String saveSyncSchedule() {
		LOGGER.debug("SchedulerAction saveSyncSchedule");
		try {
			GatewayLogs logs = null;
			SessionMap session = (SessionMap) ActionContext.getContext().getSession();
			HttpServletRequest request = ServletActionContext.getRequest();
			syncMins = request.getParameter("syncMins");
			syncHours = request.getParameter("syncHours");
			syncInterval = request.getParameter("syncInterval");
			// If one of these parameters is absent from the request, getParameter gives null and
			// isEmpty throws, which ends in the generic catch instead of this "INPUT" path.
			if (syncMins.isEmpty() || syncHours.isEmpty() || syncInterval.isEmpty()) {
				addActionError(Messages.getMessage("sync.config.not.saved"));
				return "INPUT";
			}
			isSyncEnabled = Boolean.valueOf(request.getParameter("isSyncEnabled"));
			syncGroupsCreate = Boolean
					.valueOf(request.getParameter("syncGroupsCreate"));
			syncGroupsEnable = Boolean
					.valueOf(request.getParameter("syncGroupsEnable"));
			enableDeleteSync = Boolean
					.valueOf(request.getParameter("enableDeleteSync"));
			importNestedGroups = Boolean
					.parseBoolean(request.getParameter("importNestedGroups"));
			// The scheduled-sync switch is read from stored properties, not from this request;
			// only runScheduledSyncType changes it.
			enableScheduledSync = Boolean
					.valueOf(PropertiesRegistry.getPropertyForKey("enable.scheduled.sync"));
			userName = EncryptionUtils.decrypt2(
					PropertiesRegistry.getPropertyForKey("customer.username"), EncryptionUtils.loadKey());
			enableDisableStatusSync = Boolean
					.valueOf(request.getParameter("enableDisableStatusSync"));
			enableLockoutStatusSync = Boolean
					.valueOf(request.getParameter("enableLockoutStatusSync"));
			// The comma-separated user list becomes a set, so duplicates collapse. The HashSet
			// gives no fixed order, so the joined string may list users in a different order from
			// the one submitted.
			String miniorangeUsersList = ServletActionContext.getRequest().getParameter("miniorangeUsersList");
			Set<String> usersList = new HashSet<>(
					Arrays.asList(StringUtils.split(miniorangeUsersList, ",")));

			LOGGER.debug("Sync Interval: {}", syncInterval);
			LOGGER.debug("Sync Hours: {}", syncHours);
			LOGGER.debug("Sync Mins: {}", syncMins);

			// The parts are joined as sent, for example hours "7" and minutes "5" give "7:5",
			// which is later parsed with the "HH:mm" pattern.
			String syncTime = syncHours + ":" + syncMins;
			PropertiesRegistry.updateProperty("sync.time", syncTime);
			PropertiesRegistry.updateProperty("sync.interval", syncInterval);
			PropertiesRegistry.updateProperty("sync.enable",
					String.valueOf(isSyncEnabled));
			PropertiesRegistry.updateProperty("sync.groups.create",
					String.valueOf(syncGroupsCreate));
			PropertiesRegistry.updateProperty("sync.groups",
					String.valueOf(syncGroupsEnable));
			PropertiesRegistry.updateProperty("import.nested.group",
					String.valueOf(importNestedGroups));
			PropertiesRegistry.updateProperty("sync.delete.enable",
					String.valueOf(enableDeleteSync));
			PropertiesRegistry.updateProperty("users.excluded",
					String.join(";", usersList));

			String defaultEncryptionKey = EncryptionUtils.loadKey();
			// The same key is written again, this time encrypted. The encrypted value is the one
			// viewSchedules and showMiniorangeUsers decrypt when they read "users.excluded".
			PropertiesRegistry.updateProperty("users.excluded",
					EncryptionUtils.encrypt2(String.join(";", usersList),
							defaultEncryptionKey));

			PropertiesRegistry.updateProperty("users.enable.disable",
					String.valueOf(enableDisableStatusSync));

			PropertiesRegistry.updateProperty("users.lock.unlock",
					String.valueOf(enableLockoutStatusSync));

			// The audit entry takes its user from the session attribute "username". If that
			// attribute is missing, toString throws and the method returns "ERROR" after the
			// properties were already saved.
			logs = new GatewayLogs(ServletActionContext.getRequest().getRemoteAddr(),
					session.get("username").toString(), "UPDATED SCHEDULER SETTINGS");
			gatewayLogsHandler.addLogEntry(logs);

			// The job is replaced only when scheduled sync is switched on in storage and user sync
			// or group sync is enabled. Stopping first removes the existing "userSyncJob" before a
			// job with the same identity is created.
			if (Boolean.TRUE.equals(enableScheduledSync && (isSyncEnabled || syncGroupsEnable))) { // If Scheduled
																									// sync is enabled
				schedulerHandler.stopSync();
				createJobForScheduledSync(syncTime, syncInterval);
			}

			addActionMessage(Messages.getMessage("sync.config.name.saved"));
			// Reloading from properties makes the page show the values just stored, including the
			// parsed hours and minutes.
			viewSchedules();
			return "SUCCESS";
		} catch (Exception e) {
			LOGGER.debug("Error occured while saving the configuration");
			LOGGER.error(e.getMessage(), e);
			return "ERROR";
		}
	}

	/**
	 * Order matters here. The scheduled job is stopped, a one-time sync runs at the current
	 * minute, and only then is the scheduled job restored if scheduled sync is enabled and a time
	 * is stored.
	 */
	public String runOneTimeSyncType() throws Exception {
		userName = EncryptionUtils.decrypt2(
				PropertiesRegistry.getPropertyForKey("customer.username"), EncryptionUtils.loadKey());
		LOGGER.debug("Stop sync job and run one time sync");
		schedulerHandler.stopSync();
		try {
			LocalTime time = LocalTime.now();
			// The current time is cut to "HH:mm" and parsed back, so seconds are dropped, for
			// example 14:07:42 becomes 14:07.
			String currentTime = time.format(DateTimeFormatter.ofPattern("HH:mm"));
			schedulerHandler.runOneTimeSync(new SimpleDateFormat("HH:mm").parse(currentTime));
			String syncTime = PropertiesRegistry.getPropertyForKey("sync.time");
			// This check comes after the one-time sync has already started. If "sync.enable" is
			// empty, the action returns "ERROR" without recreating the scheduled job.
			if (PropertiesRegistry.getPropertyForKey("sync.enable").isEmpty()) {
				addActionError(Messages.getMessage("ldap.sync.not.configured"));
				viewSchedules();
				return "ERROR";
			}
			if (Boolean
					.TRUE.equals(Boolean.valueOf(PropertiesRegistry.getPropertyForKey("enable.scheduled.sync")))
					&& StringUtils.isNotEmpty(syncTime)) {
				schedulerHandler.stopSync();
				// Same steps as createJobForScheduledSync. A non-numeric interval throws
				// NumberFormatException, which the ParseException catch does not handle, so the
				// exception leaves the method.
				String syncInterval = PropertiesRegistry.getPropertyForKey("sync.interval");
				JobDetail job = JobBuilder.newJob(UserSyncJob.class).withIdentity("userSyncJob").build();
				schedulerHandler.runScheduledSync(new SimpleDateFormat("HH:mm").parse(syncTime), job,
						Integer.parseInt(syncInterval));
			}
			LOGGER.debug("One-time sync run. Schedule sync");
		} catch (ParseException e) {
			LOGGER.debug("Error occured while parsing date");
			LOGGER.error(e.getMessage(), e);
		}
		// A ParseException is only logged, so the success message is still added after a parse
		// failure.
		addActionMessage(Messages.getMessage("one.time.sync.success"));
		viewSchedules();
		return "SUCCESS";
	}

	/**
	 * The job is always stopped first. It is recreated only when the
	 * "enable_scheduled_sync_button" parameter has a value and a sync time is stored.
	 */
	public String runScheduledSyncType() throws Exception {
		userName = EncryptionUtils.decrypt2(
				PropertiesRegistry.getPropertyForKey("customer.username"), EncryptionUtils.loadKey());
		HttpServletRequest request = ServletActionContext.getRequest();
		String syncTime = PropertiesRegistry.getPropertyForKey("sync.time");
		String syncInterval = PropertiesRegistry.getPropertyForKey("sync.interval");
		// Any value in the parameter counts as true. An absent or empty parameter counts as false,
		// so the setting is read from whether the field is present, not from its text.
		enableScheduledSync = StringUtils.isNotEmpty(request.getParameter("enable_scheduled_sync_button"));
		LOGGER.debug("Run scheduled sync after stopping scheduled job");
		schedulerHandler.stopSync();
		if (Boolean.TRUE.equals(enableScheduledSync) && StringUtils.isNotEmpty(syncTime)) {
			LOGGER.debug("Sync job stopped. Schedule new job with updated time");
			createJobForScheduledSync(syncTime, syncInterval);
			addActionMessage(Messages.getMessage("scheduled.sync.enabled"));
			PropertiesRegistry.updateProperty("enable.scheduled.sync",
					String.valueOf(enableScheduledSync));
		} else if (Boolean.FALSE.equals(enableScheduledSync) && StringUtils.isNotEmpty(syncTime)) {
			PropertiesRegistry.updateProperty("enable.scheduled.sync",
					String.valueOf(enableScheduledSync));
			GatewayLogs logs = new GatewayLogs(ServletActionContext.getRequest().getRemoteAddr(), "SCHEDULER",
					"SYNC DISABLED");
			gatewayLogsHandler.addLogEntry(logs);
			addActionError(Messages.getMessage("scheduled.sync.disabled"));
		} else {
			// This branch runs when no "sync.time" is stored, whatever the button state. Nothing
			// is saved to properties.
			addActionError(Messages.getMessage("ldap.sync.not.configured"));
		}

		viewSchedules();
		return "SUCCESS";
	}

	/**
	 * Builds a job with the same identity that stopSync deletes, so callers stop the old job
	 * first. A bad time is only logged, but a non-numeric interval throws NumberFormatException to
	 * the caller.
	 */
	private void createJobForScheduledSync(String syncTime, String syncInterval) {
		JobDetail job = JobBuilder.newJob(UserSyncJob.class).withIdentity("userSyncJob").build();
		try {
			schedulerHandler.runScheduledSync(new SimpleDateFormat("HH:mm").parse(syncTime), job,
					Integer.parseInt(syncInterval));
		} catch (ParseException e) {
			LOGGER.error(e.getMessage(), e);
			LOGGER.debug("Error occurred while parsing date");
		}
	}

	public String stopSync() {
		LOGGER.debug("SchedulerAction stopSync");
		// The JobDetail is built only to get its key, which is the same "userSyncJob" key the
		// other methods use.
		JobDetail job = JobBuilder.newJob(UserSyncJob.class).withIdentity("userSyncJob").build();
		try {
			Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
			// Quartz deleteJob also removes the job's triggers and returns false when no such job
			// exists, and this method returns "SUCCESS" in both cases.
			scheduler.deleteJob(job.getKey());
			LOGGER.debug("Scheduled sync deleted");
			return "SUCCESS";
		} catch (SchedulerException e) {
			LOGGER.error(e.getMessage(), e);
			return "ERROR";
		}
	}

	/**
	 * Starts the default Quartz scheduler and registers the job with a one-minute trigger that
	 * repeats forever, but only when "sync.enable" is "true".
	 */
	public String execute() {
		LOGGER.debug("SchedulerAction execute()");
		try {
			isSyncEnabled = Boolean.valueOf(PropertiesRegistry.getPropertyForKey("sync.enable"));
			if (Boolean.TRUE.equals(isSyncEnabled)) {
				Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
				scheduler.start();
				JobDetail job = JobBuilder.newJob(UserSyncJob.class).withIdentity("userSyncJob").build();
				Trigger trigger = TriggerBuilder.newTrigger().withIdentity("userSyncJobTrigger").startNow()
						.withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInMinutes(1).repeatForever())
						.build();
				// If a job or trigger with these names is already registered, Quartz throws a
				// SchedulerException. It is only logged, and "SUCCESS" is still returned.
				scheduler.scheduleJob(job, trigger);
			} else {
				LOGGER.debug("Sync is not Enabled!");
			}
		} catch (SchedulerException e) {
			LOGGER.error(e.getMessage(), e);
		}
		return "SUCCESS";
	}

	/*
	 * GETTERS AND SETTERS.
	 */
	public String getSyncHours() {
		return syncHours;
	}

	public void setSyncHours(String syncHours) {
		this.syncHours = syncHours;
	}

	public String getSyncMins() {
		return syncMins;
	}

	public void setSyncMins(String syncMins) {
		this.syncMins = syncMins;
	}

	public String getSyncInterval() {
		return syncInterval;
	}

	public void setSyncInterval(String syncInterval) {
		this.syncInterval = syncInterval;
	}

	public void setSchedulerHandler(SchedulerHandler schedulerHandler) {
		this.schedulerHandler = schedulerHandler;
	}

	public void setGatewayLogsHandler(GatewayLogsHandler gatewayLogsHandler) {
		this.gatewayLogsHandler = gatewayLogsHandler;
	}

	public Boolean getSyncGroupsCreate() {
		return syncGroupsCreate;
	}

	public void setSyncGroupsCreate(Boolean isSyncGroupEnabled) {
		this.syncGroupsCreate = isSyncGroupEnabled;
	}

	public Boolean getSyncGroupsEnable() {
		return syncGroupsEnable;
	}

	public void setSyncGroupsEnable(Boolean syncGroupsEnable) {
		this.syncGroupsEnable = syncGroupsEnable;
	}

	public Boolean getEnableDeleteSync() {
		return enableDeleteSync;
	}

	public void setEnableDeleteSync(Boolean enableDeleteSync) {
		this.enableDeleteSync = enableDeleteSync;
	}

	public String getUserName() {
		return userName;
	}

	public Boolean getEnableScheduledSync() {
		return enableScheduledSync;
	}

	public void setEnableScheduledSync(Boolean enableScheduledSync) {
		this.enableScheduledSync = enableScheduledSync;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public List<String> getUsernameEmailList() {
		return usernameEmailList;
	}

	public void setUsernameEmailList(List<String> usernameEmailList) {
		this.usernameEmailList = usernameEmailList;
	}

	public LdapSyncHandler getLdapSyncHandler() {
		return ldapSyncHandler;
	}

	public void setLdapSyncHandler(LdapSyncHandler ldapSyncHandler) {
		this.ldapSyncHandler = ldapSyncHandler;
	}

	public GatewayConfigurationHandler getGatewayConfigurationHandler() {
		return gatewayConfigurationHandler;
	}

	public void setGatewayConfigurationHandler(GatewayConfigurationHandler gatewayConfigurationHandler) {
		this.gatewayConfigurationHandler = gatewayConfigurationHandler;
	}

	public LDAPAuthHandler getLdapAuthHandler() {
		return ldapAuthHandler;
	}

	public void setLdapAuthHandler(LDAPAuthHandler ldapAuthHandler) {
		this.ldapAuthHandler = ldapAuthHandler;
	}

	public Map<String, String> getUsernameEmailMap() {
		return usernameEmailMap;
	}

	public void setUsernameEmailMap(Map<String, String> usernameEmailMap) {
		this.usernameEmailMap = usernameEmailMap;
	}

	public JSONArray getUsernameEmailListJSON() {
		return usernameEmailListJSON;
	}

	public void setUsernameEmailListJSON(JSONArray usernameEmailListJSON) {
		this.usernameEmailListJSON = usernameEmailListJSON;
	}

	public Boolean getEnableDisableStatusSync() {
		return enableDisableStatusSync;
	}

	public void setEnableDisableStatusSync(Boolean enableDisableStatusSync) {
		this.enableDisableStatusSync = enableDisableStatusSync;
	}

	public List<GatewayConfiguration> getGatewayConfigurationList() {
		return gatewayConfigurationList;
	}

	/**
	 * Exposes isAddToScheduler, which is only meaningful after viewSchedules has run on this
	 * instance.
	 */
	public Boolean getAddToScheduler() {
		return isAddToScheduler;
	}

	public Boolean getEnableLockoutStatusSync() {
		return enableLockoutStatusSync;
	}

	public void setEnableLockoutStatusSync(Boolean enableLockoutStatusSync) {
		this.enableLockoutStatusSync = enableLockoutStatusSync;
	}

	/**
	 * Uses a primitive boolean, unlike the other flags, so it reads false before any value is
	 * loaded instead of null.
	 */
	public boolean getImportNestedGroups() {
		return importNestedGroups;
	}

	public void setImportNestedGroups(boolean importNestedGroups) {
		this.importNestedGroups = importNestedGroups;
	}
}

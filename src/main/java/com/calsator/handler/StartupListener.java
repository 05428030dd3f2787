/*
 * On context start, reads sync settings from PropertiesRegistry and, when enabled, sets the
 * package log level and registers UserSyncJob on Quartz's default scheduler under fixed job and
 * trigger keys. SchedulerHandler works on the same scheduler and keys, so its stopSync removes the
 * job registered by runSync here. On context stop, the LDAP handler bean is fetched from
 * StaticContextHolder and its executor shut down before the scheduler.
 */
package com.calsator.handler;

import com.calsator.scheduler.UserSyncJob;
import com.calsator.util.ConfigureLogLevels;
import com.calsator.util.Constants;
import com.calsator.util.PropertiesRegistry;
import com.calsator.util.StaticContextHolder;
import com.calsator.util.Utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Optional;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Schedules the user sync from properties when the web application starts, and stops the LDAP sync
 * executor and the Quartz scheduler when it shuts down.
 */
public class StartupListener implements ServletContextListener{

	

	static final Logger LOGGER = LogManager.getLogger(StartupListener.class);

	/* Function to run user sync in SCHEDULED mode */
	public static void runSync(int syncInterval, Date startDate) {
		LOGGER.debug("StartupListener runSync");
		try {
			Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
			scheduler.start();

			JobDetail job = JobBuilder.newJob(UserSyncJob.class)
					.withIdentity("userSyncJob")
					.build();

			Trigger trigger = TriggerBuilder.newTrigger()
					.withIdentity("userSyncJobTrigger")
					.startAt(startDate)
					.withSchedule(SimpleScheduleBuilder.simpleSchedule()
							.withIntervalInMinutes(syncInterval) // EVERY N MINS
							.repeatForever()).build();
			// If a job or trigger with these keys already exists in the scheduler, scheduleJob
			// throws a SchedulerException, which is only logged.
			scheduler.scheduleJob(job, trigger);

		} catch (SchedulerException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	/* Function to run user sync in one-time mode on set time */
	public static void runOneTimeSync(Date syncDate) {
		LOGGER.debug("StartupListener runOneTimeSync");
		try {

			Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
			scheduler.start();

			JobDetail job = JobBuilder.newJob(UserSyncJob.class)
					.withIdentity("userOneTimeSyncJob")
					.build();

			Trigger trigger = TriggerBuilder.newTrigger()
					.withIdentity("userOneTimeSyncJobTrigger")
					.startAt(syncDate).build();

			scheduler.scheduleJob(job, trigger);

		} catch (SchedulerException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent servletContextEvent) {
		LOGGER.debug("Cleaning up startup operations");
		LOGGER.debug("Stopping executor services");
		LdapSyncHandler ldapSyncHandler = (LdapSyncHandler) StaticContextHolder.getBean(
				"ldapSyncHandler"
		);
		ldapSyncHandler.shutDownExecutorService();
		try {
			// shutdown() without an argument does not wait for running jobs to finish.
			StdSchedulerFactory.getDefaultScheduler().shutdown();
		} catch (SchedulerException e) {
			LOGGER.error(e.getMessage(), e);
		}
		LOGGER.debug("Shutdown opeartions complete");
	}

	@Override
	public void contextInitialized(ServletContextEvent servletContextEvent) {
		LOGGER.debug("Startup operations");
		Boolean isScheduledSyncEnabled = Boolean.valueOf(
				PropertiesRegistry.getPropertyForKey("enable.scheduled.sync")
		);

		// Boolean.valueOf yields false for a missing key or any text other than "true" ignoring
		// case, so anything else returns here before the log level is set.
		if(!isScheduledSyncEnabled)
			return;

		logLevelInitializer();

		Boolean isSyncUsersEnabled = Boolean.valueOf(
				PropertiesRegistry.getPropertyForKey("sync.enable")
		);

		Boolean isSyncGroupsEnabled = Boolean.valueOf(
				PropertiesRegistry.getPropertyForKey("sync.groups.create")
		);

		String syncInterval = PropertiesRegistry.getProperty("sync.interval");
		LOGGER.debug("SYNC INTERVAL: " + syncInterval);

		String syncTime = PropertiesRegistry.getProperty("sync.time");
		LOGGER.debug("SYNC TIME: " + syncTime);

		// A recurring sync is set up only when sync.time is non-blank and sync.enable or
		// sync.groups.create is true.
		if(StringUtils.isNotBlank(syncTime)
				&& (Boolean.TRUE.equals(isSyncUsersEnabled) || Boolean.TRUE.equals(isSyncGroupsEnabled))) {

			LOGGER.debug("Sync time has been set");

			if(Utilities.checkIfTimeHasPassed(syncTime)) {
				LOGGER.debug("Sync time has passed. Run a one-time sync right now");
				// When the set time has passed, one run fires now and the recurring trigger is
				// still registered from the parsed time.
				runOneTimeSync(new Date());
				LOGGER.debug("Scheduler has run a one-time sync. Schedule another sync for the next day at the same set time");
				try {
					// The interval is parsed first, then the time parses to a Date on the epoch
					// day at that hour and minute; for sync.time 02:30 and sync.interval 1440 the
					// trigger starts at 02:30 on that day and repeats every 1440 minutes, once a
					// day. A non-numeric interval throws NumberFormatException, which this catch
					// does not cover.
					StartupListener.runSync(
							Integer.parseInt(syncInterval),
							new SimpleDateFormat("HH:mm").parse(syncTime)
					);
				} catch (ParseException e) {
					LOGGER.error(e.getMessage(), e);
				}
			}
			else {
				LOGGER.debug("Sync Time has not passed. Run sync at scheduled time");
				try {
					// Same schedule as the passed-time branch, without the immediate one-time run.
					StartupListener.runSync(
							Integer.parseInt(syncInterval),
							new SimpleDateFormat("HH:mm").parse(syncTime)
					);
				} catch (ParseException e) {
					LOGGER.error(e.getMessage(), e);
				}
			}
		}
		else {
			LOGGER.debug("Sync Time has not been set");
		}
	}

	private void logLevelInitializer() {
		// A missing or blank com.calsator.log.level falls back to the default constant; the level
		// applies to the com.calsator package only, and any failure is logged so startup
		// continues.
		String logLevelMoGateway = Optional.ofNullable(
						PropertiesRegistry.getProperty("com.calsator.log.level")).filter(StringUtils::isNotBlank)
				.orElse(Constants.PACKAGE_LOGGERS.MO_GATEWAY_DEFAULT_LEVEL);
		if(StringUtils.isNotBlank(logLevelMoGateway)) {
			try {
				Map<String, String> packageMapsLevels = Collections.singletonMap(
						"com.calsator", logLevelMoGateway);
				ConfigureLogLevels.changeLogLevels(packageMapsLevels);
				LOGGER.info("Log level set for following {} ", packageMapsLevels);
			} catch (Exception e) {
				LOGGER.error("Failed to set log level from properties file", e);
			}
		}
	}
}

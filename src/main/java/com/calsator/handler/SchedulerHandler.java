/*
 * Schedules and removes the user sync job on Quartz's default scheduler, which each method looks
 * up anew. The two run methods record a gateway log entry through the injected GatewayLogsHandler,
 * so setGatewayLogsHandler must be called first, and they read the client address from the current
 * Struts request, so they must run within one. Scheduler failures are logged and swallowed, and
 * then no log entry is written.
 */
package com.calsator.handler;

import com.calsator.dto.GatewayLogs;
import com.calsator.scheduler.UserSyncJob;

import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.struts2.ServletActionContext;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

public class SchedulerHandler {

	static final Logger LOGGER = LogManager.getLogger(SchedulerHandler.class);

	private GatewayLogsHandler gatewayLogsHandler;

	/* Function to run user sync in SCHEDULED mode */
	public void runScheduledSync(Date syncDate, JobDetail syncJob, int syncInterval) {
        LOGGER.debug("SchedulerHandler runSync");
		try {
			GatewayLogs logs = null;
			Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
			scheduler.start();
			// The caller supplies the JobDetail; the trigger fires first at syncDate and then
			// every syncInterval minutes until deleted, so 60 gives hourly runs. Its key matches
			// the one in StartupListener.runSync, so scheduling while that trigger exists throws a
			// SchedulerException that is only logged.
			Trigger trigger = TriggerBuilder.newTrigger()
					.withIdentity("userSyncJobTrigger")
					.startAt(syncDate)
					.withSchedule(SimpleScheduleBuilder.simpleSchedule()
							.withIntervalInMinutes(syncInterval) // EVERY N MINS
							.repeatForever()).build();
			scheduler.scheduleJob(syncJob, trigger);

			logs = new GatewayLogs(ServletActionContext.getRequest().getRemoteAddr(), "SCHEDULER", "SYNC SCHEDULED");
			gatewayLogsHandler.addLogEntry(logs);

		} catch (SchedulerException e) {
			LOGGER.error(e.getMessage(), e);
		}		
	}

	/* Function to run user sync in one-time mode on set time */
	public void runOneTimeSync(Date syncDate) {
		LOGGER.debug("SchedulerHandler runOneTimeSync");
		GatewayLogs logs = null;
		try {
			JobDetail job = JobBuilder.newJob(UserSyncJob.class)
					.withIdentity("userOneTimeSyncJob")
					.build();
			Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
			scheduler.start();

			Trigger trigger = TriggerBuilder.newTrigger()
					.withIdentity("userOneTimeSyncJobTrigger")
					.startAt(syncDate).build();

			scheduler.scheduleJob(job, trigger);
			logs = new GatewayLogs(ServletActionContext.getRequest().getRemoteAddr(), "SCHEDULER", "SYNC RUN");
			gatewayLogsHandler.addLogEntry(logs);

		} catch (SchedulerException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}
	
	/* Function to stop the scheduled user sync job */
	public void stopSync() {
	    LOGGER.debug("SchedulerHandler stopSync");
		try {
			// The JobDetail is built only to obtain the key of a job named userSyncJob in the
			// default group, the name StartupListener.runSync gives its job; deleting the job also
			// removes its triggers.
			JobDetail job = JobBuilder.newJob(UserSyncJob.class)
					.withIdentity("userSyncJob")
					.build();
			Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();

			if(scheduler.checkExists(job.getKey()))
			{
				scheduler.start();
				scheduler.deleteJob(job.getKey());
				LOGGER.debug("User sync job terminated");
			}
			else
			{
				LOGGER.debug("Job does not exist. Do nothing");
			}
		} catch (SchedulerException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	public void stopJob(JobDetail syncJob) {
		LOGGER.debug("SchedulerHandler stopJob");
		try {
			Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
			scheduler.start();
			scheduler.deleteJob(syncJob.getKey());
			LOGGER.debug("User sync job terminated");
		} catch (SchedulerException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}
	
	public void setGatewayLogsHandler(GatewayLogsHandler gatewayLogsHandler) {
		this.gatewayLogsHandler = gatewayLogsHandler;
	}
}

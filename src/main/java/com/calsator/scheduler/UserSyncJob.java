/*
 * Runs an LDAP synchronization as a Quartz job. On each execution it pulls its handler beans from
 * the Spring context, optionally collects groups to sync, then optionally syncs end users using
 * the graph from that group result. Both steps are switched by properties read at execution time,
 * so a changed flag takes effect on the next run. Any exception is logged and swallowed, so the
 * scheduler sees every run as completed.
 */
package com.calsator.scheduler;

import com.calsator.dto.LDAPUsers;
import com.calsator.handler.GatewayConfigurationHandler;
import com.calsator.handler.LdapSyncHandler;
import com.calsator.util.PropertiesRegistry;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.support.SpringBeanAutowiringSupport;

public class UserSyncJob implements Job {

    static final Logger LOGGER = LogManager.getLogger(UserSyncJob.class);

    @Autowired
    private LdapSyncHandler ldapSyncHandler;

    @Autowired
    private GatewayConfigurationHandler gatewayConfigurationHandler;

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {

        // Quartz creates this instance itself, outside Spring, so the @Autowired fields are filled
        // here from the current web application context before they are used.
        SpringBeanAutowiringSupport.processInjectionBasedOnCurrentContext(this);
        LOGGER.debug("Starting user sync job");

        // Starts empty so that, with group creation off, the user step still receives a graph
        // taken from this empty result.
        LDAPUsers ldapUsers = new LDAPUsers();
        try {
            // Boolean.valueOf is true only for "true" ignoring case, so any other value leaves
            // this step off.
            if (BooleanUtils.isTrue(Boolean.valueOf(PropertiesRegistry.getPropertyForKey("sync.groups.create")))) {
                ldapUsers = this.ldapSyncHandler.getAllGroupsToSync();
            }

            if (BooleanUtils.isTrue(Boolean.valueOf(PropertiesRegistry.getPropertyForKey("sync.enable")))) {
                this.ldapSyncHandler.getAllEndUsersToSync(ldapUsers.getGraph());
            }

            LOGGER.debug("Final group List sent to Examplecloud : {} ", ldapUsers.getGroupsList());
            LOGGER.debug("Final User List sent to Examplecloud : {} ", ldapUsers.getUsersList());
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            LOGGER.debug("Sync Job ended. Sync emails in progress");
        }
    }

    public void setLdapSyncHandler(LdapSyncHandler ldapSyncHandler) {
        this.ldapSyncHandler = ldapSyncHandler;
    }

    public void setGatewayConfigurationHandler(GatewayConfigurationHandler gatewayConfigurationHandler) {
        this.gatewayConfigurationHandler = gatewayConfigurationHandler;
    }
}

/*
 * Shows and saves the log rotation and retention settings, and changes the runtime log level of
 * the com.calsator logger. viewSettings and saveLogSettings both end by loading the stored values
 * from PropertiesRegistry into the bean fields, and the result page reads them from there.
 * saveLogSettings reads its inputs straight from the servlet request rather than from bound
 * fields, then writes three properties. changeLogLevelForGateway checks the submitted level
 * against AllowedLogLevel before applying it, and getAllowedLogLevels builds the options that a
 * level selector can show.
 */
package com.calsator.action;

import com.calsator.handler.GatewayConfigurationHandler;
import com.calsator.util.AllowedLogLevel;
import com.calsator.util.ConfigureLogLevels;
import com.calsator.util.PropertiesRegistry;
import com.opensymphony.xwork2.ActionSupport;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts2.ServletActionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup its own instance, so the fields here hold the state of one
 * request and are never shared between users.
 */
@Component("advanceSettingsAction")
@Scope("prototype")
@Data
@EqualsAndHashCode(callSuper = true)
public class AdvanceSettingsAction extends ActionSupport {
    private static final Logger log = LoggerFactory.getLogger(AdvanceSettingsAction.class);
    private String rotatedLogPath;
    private boolean enableLogRetention;
    private String logRetentionPeriod;
    /**
     * Filled from the com.calsator.log.level property and replaced with the submitted text after a
     * level change succeeds; its name matches the request parameter read by
     * changeLogLevelForGateway.
     */
    public String currentLogLevel;
    public List<Map<String, String>> allowedLogLevels;

    @Autowired
    private GatewayConfigurationHandler gatewayConfigurationHandler;

    /**
     * Any exception while loading becomes the ERROR result with an action error, and the fields
     * may then be only partly filled.
     */
    public String viewSettings() {
        try {
            currentLogSettings();
            return "SUCCESS";
        } catch (Exception e) {
            addActionError("Error while fetching log settings");
            return "ERROR";
        }
    }
    public String saveLogSettings() {
        log.debug("Received Log save settings request");
        final HttpServletRequest request = ServletActionContext.getRequest();

        // A missing parameter becomes an empty string, and that empty string is stored as it is;
        // no path or format check happens before saving.
        String rotateTo = Optional.ofNullable(request.getParameter("rotatedLogPath"))
                .map(String::trim)
                .orElse("");
        // An absent parameter counts as false, and Boolean.parseBoolean returns true only for
        // "true" in any case, so a value such as "on" or "1" also saves false.
        boolean enableRetention = Boolean.parseBoolean(Optional.ofNullable(request.getParameter("enableLogRetention")).orElse(Boolean.FALSE.toString()));
        String timeForRetention = Optional.ofNullable(request.getParameter("logRetentionPeriod"))
                .map(String::trim)
                .orElse("");
        try {
            log.info("Received save Log setting post request , rotatedLogPath  : {} , enableLogRetention : {} , logRetentionPeriod : {} ", rotateTo, enableRetention, timeForRetention);
            // The three updates run in this order; if one throws, the later ones are not attempted
            // and the catch branch runs.
            PropertiesRegistry.updateProperty("log4j.rotated.log.path", rotateTo);
            PropertiesRegistry.updateProperty("log4j.log.retention.enabled", String.valueOf(enableRetention));
            PropertiesRegistry.updateProperty("log4j.log.retention.days", timeForRetention);
            addActionMessage("Log settings saved successfully");
            return "SUCCESS";
        } catch (Exception e) {
            log.error("Error while saving log settings : rotateTo {} , enableRetention {} , logRetentionPeriod {} ", rotateTo, enableRetention, timeForRetention, e);
            addActionError("Error while saving log settings, please try again");
        } finally {
            // Runs on both paths, so the page shows what is actually stored rather than what was
            // submitted, including after a partial save.
            currentLogSettings();
        }
        // Reached only after the catch branch, because the try block returns SUCCESS on its own.
        return "ERROR";
    }

    private void currentLogSettings() {
        // Each read passes a default ("../logs", "false", "100") for the case where the key is not
        // set.
        setRotatedLogPath(PropertiesRegistry.getOrAddProperty("log4j.rotated.log.path", "../logs"));
        setEnableLogRetention(Boolean.parseBoolean(PropertiesRegistry.getOrAddProperty("log4j.log.retention.enabled", "false")));
        setLogRetentionPeriod(PropertiesRegistry.getOrAddProperty("log4j.log.retention.days", "100"));
        // Unlike the other three reads, this one passes no default, so the field depends on what
        // getPropertyForKey returns for an unset key.
        this.currentLogLevel = PropertiesRegistry.getPropertyForKey("com.calsator.log.level");
        log.debug("enableLogRetention {} ,rotatedLogPath {} , logRetentionPeriod {} ", enableLogRetention, rotatedLogPath, logRetentionPeriod);
    }

    public String changeLogLevelForGateway() {
        HttpServletRequest request = ServletActionContext.getRequest();
        String selectedLogLevel = request.getParameter("currentLogLevel");
        if (StringUtils.isBlank(selectedLogLevel)) {
            addActionError("Log level is missing.");
            return "ERROR";
        }
        try {
            // An IllegalArgumentException from this lookup, or from anything later in the block,
            // is reported as an invalid level and not as a general error.
            AllowedLogLevel allowedLevel = AllowedLogLevel.fromString(selectedLogLevel);
            Map<String, String> packageLevelMap = new HashMap<>();
            // Only the logger for the com.calsator package gets the new level.
            packageLevelMap.put("com.calsator", allowedLevel.name());
            ConfigureLogLevels.changeLogLevels(packageLevelMap);
            addActionMessage("Log level updated to: "+ allowedLevel.name());
            // Stores the raw submitted text and not the enum name, so the field may differ in case
            // or spelling from the level that was applied.
            this.currentLogLevel = selectedLogLevel;
            return "SUCCESS";
        } catch (IllegalArgumentException e) {
            addActionError("Invalid log level selected: "+ e.getMessage());
        } catch (Exception e) {
            addActionError("Error while changing log level: "+ e.getMessage());
        }
        return "ERROR";
    }

    /**
     * Builds a new list from the enum on every call and does not read the allowedLogLevels field;
     * for example, a constant X with description D gives key "X" and value "X - D".
     */
    public List<Map<String, String>> getAllowedLogLevels() {
        return Arrays.stream(AllowedLogLevel.values())
                .map(logLevel -> {
                    Map<String, String> entry = new HashMap<>();
                    //Use enum name as key
                    entry.put("key", logLevel.name());
                    entry.put("value", logLevel.name() + " - " + logLevel.getDescription());
                    return entry;
                })
                .collect(Collectors.toList());
    }
}

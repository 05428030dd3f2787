package com.calsator.util;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

public class ConfigureLogLevels {
        private static final Logger LOGGER = LogManager.getLogger(ConfigureLogLevels.class);

        /**
         * Changes the log level for multiple packages
         * @param packageLevelMap Map of package names to their desired log levels
         */
        public static void changeLogLevels(Map<String, String> packageLevelMap) {
                // Entries are handled one at a time, so a bad level is logged and skipped and the
                // rest still apply.
                for (Map.Entry<String, String> entry : packageLevelMap.entrySet()) {
                        String packageName = entry.getKey();
                        String desiredLevel = entry.getValue();

                        try {
                                // Convert string to enum and change log level
                                AllowedLogLevel logLevelEnum = AllowedLogLevel.fromString(desiredLevel);
                                // The level is applied at runtime first. The property is written
                                // only after fromString and setLevel succeed, so an invalid level
                                // is never saved.
                                Configurator.setLevel(packageName, logLevelEnum.getLogLevel());
                                changeLogLevelsInProps(packageName, desiredLevel);
                                LOGGER.debug("Changed log level for '{}' to: {}", packageName, logLevelEnum.name());
                        } catch (Exception e) {
                                LOGGER.error("Invalid level '{}' for package '{}': {}",
                                        desiredLevel, packageName, e.getMessage());
                        }
                }
        }

        public static void changeLogLevelsInProps(String packageName, String logLevel) {
                // For example, "com.calsator" becomes "com.calsator.log.level".
                // The level is stored exactly as passed, so "debug" stays lower case.
                String packageNameKey = packageName + ".log.level";
                LOGGER.debug("set log level for package : '{}' to '{}' in application properties ", packageNameKey, logLevel);
                PropertiesRegistry.updateProperty(packageNameKey, logLevel);
        }
}

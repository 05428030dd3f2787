package com.calsator.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;

/**
 * The constants run from most verbose to no logging, each wrapping the log4j Level of the same
 * name.
 */
public enum AllowedLogLevel {
    ALL(Level.ALL, "Logs all levels"),
    TRACE(Level.TRACE, "Fine-grained debug messages"),
    DEBUG(Level.DEBUG, "Debug messages"),
    INFO(Level.INFO, "General info messages"),
    WARN(Level.WARN, "Warnings that might need attention"),
    ERROR(Level.ERROR, "Only Error messages"),
    FATAL(Level.FATAL, "Severe error events that lead to app termination"),
    OFF(Level.OFF, "Disables logging");

    public static final List<Map<String, String>> ALLOWED_LOG_LEVELS;

    private final Level logLevel;
    private final String description;

    static {
        // This is built once at class load, one map per constant in declaration order. The maps
        // are plain HashMaps shared by every caller of getAllowedLogLevels, so a change by one
        // caller is seen by all.
        ALLOWED_LOG_LEVELS = Arrays.stream(AllowedLogLevel.values())
                .map(level -> {
                    Map<String, String> map = new HashMap<>();
                    map.put("key", level.name());  // Key = "ALL", "TRACE", "DEBUG", etc
                    map.put("value", level.name() + " - " + level.getDescription()); // Value = "ALL - Logs all levels", "TRACE - Fine-grained debug messages", "DEBUG - Debug messages" and  so on
                    return map;
                })
                .collect(Collectors.toList());
    }

    public static List<Map<String, String>> getAllowedLogLevels() {
        return ALLOWED_LOG_LEVELS;
    }

    AllowedLogLevel(Level logLevel, String description) {
        this.logLevel = logLevel;
        this.description = description;
    }

    public Level getLogLevel() {
        return logLevel;
    }

    public String getDescription() {
        return description;
    }

    /*
     * Converts a string to an AllowedLogLevel enum value
     * @param levelName the name of the log level (case-insensitive)
     * @return the corresponding AllowedLogLevel enum value
     * @throws IllegalArgumentException if the level name is invalid
     */
    public static AllowedLogLevel fromString(String levelName) {
        // Matching ignores case, so "warn" gives WARN. A null, blank or unknown name matches
        // nothing and throws.
        for (AllowedLogLevel level : values()) {
            if (level.name().equalsIgnoreCase(levelName))
                return level;
        }
        throw new IllegalArgumentException("Invalid log level: " + levelName);
    }
}

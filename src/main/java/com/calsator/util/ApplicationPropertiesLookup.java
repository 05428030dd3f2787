/*
 * Supplies values to Log4j configuration through a lookup plugin registered under the "app"
 * prefix, reading only the log4j.* keys of application.properties from the classpath. Three
 * defaults are set first and are replaced by any file entry with the same key. The file is read
 * once, and read again only after reload() clears everything. Resolved values are memoized per
 * key, and the retention-days key is rewritten according to the retention flag.
 */
package com.calsator.util;

import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.lookup.AbstractLookup;

@Plugin(name = "app", category = "Lookup")
public class ApplicationPropertiesLookup extends AbstractLookup {

    /**
     * Holds the defaults plus the log4j.* file entries; no other key of the file ever enters it.
     */
    private static final Properties PROPERTIES = new Properties();
    /**
     * Stores final per-key results, including the retention-days rewrite, so they must be cleared
     * whenever PROPERTIES changes.
     */
    private static final ConcurrentMap<String, String> CACHE = new ConcurrentHashMap<>();
    /**
     * Set only after a successful read, so a missing file or a read error leaves it false, and the
     * next call tries again.
     */
    private static final AtomicBoolean loaded = new AtomicBoolean(false);

    static {
        System.out.println("=== ApplicationPropertiesLookup STATIC BLOCK EXECUTING ===");
        // Runs at class load, so defaults and file values are in place before the first lookup.
        ensureDefaultProperties();
        ensurePropertiesLoaded();
        System.out.println("=== ApplicationPropertiesLookup STATIC BLOCK COMPLETE ===");
    }

    private static void ensureDefaultProperties() {
        System.out.println("ensureDefaultProperties() called");
        addDefaultIfMissing("log4j.rotated.log.path", "../logs");
        addDefaultIfMissing("log4j.log.retention.enabled", "false");
        addDefaultIfMissing("log4j.log.retention.days", "100");
        System.out.println("[ApplicationPropertiesLookup] Default property injection complete");
    }

    private static void addDefaultIfMissing(String key, String defaultValue) {
        // Only fills gaps: a key already present from the file keeps its value, which lets
        // lookup() call this on every request without undoing file entries.
        if (!PROPERTIES.containsKey(key)) {
            PROPERTIES.setProperty(key, defaultValue);
            System.out.println("[ApplicationPropertiesLookup] Added default: " + key + " = " + defaultValue);
        }
    }


    private static synchronized void ensurePropertiesLoaded() {
        System.out.println("ensurePropertiesLoaded() called. Already loaded: " + loaded.get());
        if (loaded.get()) return;
        try (InputStream is = ApplicationPropertiesLookup.class.getClassLoader().getResourceAsStream("application.properties")) {
            // Returns without setting loaded, so a missing file is retried on every lookup while
            // only the defaults are served.
            if (is == null) {
                System.out.println("ERROR: application.properties not found");
                return;
            }

            Properties allProperties = new Properties();
            allProperties.load(is);

            // Filter only log4j-related properties
            int log4jCount = 0;
            for (String key : allProperties.stringPropertyNames()) {
                // For example, log4j.log.retention.days=30 is copied, while a key such as
                // sync.enable is dropped.
                if (key.startsWith("log4j.")) {
                    PROPERTIES.setProperty(key, allProperties.getProperty(key));
                    log4jCount++;
                    System.out.println("[ApplicationPropertiesLookup] Loaded: " + key + " = " + allProperties.getProperty(key));
                }
            }

            loaded.set(true);
            System.out.println("[ApplicationPropertiesLookup] Total loaded: " + log4jCount + " properties");
        } catch (Exception e) {
            System.out.println("ERROR loading properties: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The event is ignored, so a key resolves the same way for every log event.
     */
    @Override
    public String lookup(final LogEvent event, final String key) {
        System.out.println("lookup(LogEvent, String) called with key: " + key);
        return lookup(key);
    }

    @Override
    public String lookup(final String key) {
        // Ensure defaults are set
        ensureDefaultProperties();

        ensurePropertiesLoaded();
        // Each key is computed once and kept until reload(). A null result is not stored, so
        // unknown keys are looked up again each time. The class lock, also held by reload(), keeps a
        // lookup from caching a default while the file is being re-read.
        synchronized (ApplicationPropertiesLookup.class) {
            return CACHE.computeIfAbsent(key, k -> {
                String value = PROPERTIES.getProperty(k);
                System.out.println("Raw property value for " + k + ": " + value);

                // Apply special handling for specific keys
                value = applySpecialHandling(k, value);
                System.out.println("Final processed value for " + k + ": " + value);

                return value;
            });
        }
    }

    /**
     * Only log4j.log.retention.days is rewritten; every other key returns its raw value, null
     * included.
     */
    private String applySpecialHandling(String key, String originalValue) {
        System.out.println("applySpecialHandling called for key: " + key + ", value: " + originalValue);

        // Special handling for log retention days
        if ("log4j.log.retention.days".equals(key)) {
            return handleLogRetentionDays(originalValue);
        }

        return originalValue;
    }

    /**
     * Retention counts as on only when the flag equals "true" ignoring case. For example, "TRUE"
     * passes the configured days through, while "yes" or a missing flag yields the fixed large
     * value.
     */
    private String handleLogRetentionDays(String configuredDays) {
        // Check if retention is enabled
        String retentionEnabled = PROPERTIES.getProperty("log4j.log.retention.enabled",Boolean.FALSE.toString());

        System.out.println("Log retention handling: enabled=" + retentionEnabled + ", configured days=" + configuredDays);

        // If retention is disabled, return a very large number of days
        if (!Boolean.TRUE.toString().equalsIgnoreCase(retentionEnabled)) {
            String disabledValue = String.valueOf(10737418235000L); // This will keep logs essentially forever
            System.out.println("Log retention DISABLED - returning: " + disabledValue);
            return disabledValue;
        } else {
            // If retention is enabled, use the configured value
            System.out.println("Log retention ENABLED - returning: " + configuredDays);
            // The configured text is returned without parsing, so a non-numeric entry reaches
            // Log4j unchanged.
            return configuredDays;
        }
    }

    /**
     * Locks the class like the lookup block, so lookups never see a half-cleared state. The cache
     * is emptied too, so memoized retention results follow a changed flag.
     */
    public static synchronized void reload() {
        System.out.println("reload() called - clearing cache and properties");
        CACHE.clear();
        loaded.set(false);
        // This also drops the defaults, which is why they are added again before the file is
        // reread.
        PROPERTIES.clear();
        // Re-apply defaults and reload properties right away
        ensureDefaultProperties();
        ensurePropertiesLoaded();
    }
}

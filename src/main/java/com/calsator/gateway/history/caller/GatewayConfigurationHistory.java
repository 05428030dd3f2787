/*
 * Keeps a file-backed history of gateway configurations for each LDAP identifier and builds change
 * summaries from it. A shared static FileHistoryStore backs a ConfigHistoryManager capped by the
 * history.count property. Saving and reading go through the manager, while diffing, restoring and
 * deleting use the store directly. generateChangeSummaries compares each entry's fields with the
 * previous entry by reflection. Deleting an identifier moves its history under a marker key, so
 * getDeletedIdentifierList can still find and summarize it.
 */
package com.calsator.gateway.history.caller;

import com.calsator.dto.ConfigChangeSummary;
import com.calsator.dto.FieldChange;
import com.calsator.dto.GatewayConfiguration;
import com.calsator.gateway.history.file.FileHistoryStore;
import com.calsator.gateway.history.store.ConfigHistoryManager;
import com.calsator.gateway.history.store.HistoryEntry;
import com.calsator.handler.GatewayConfigurationHandler;
import com.calsator.util.EncryptionUtils;
import com.calsator.util.PropertiesRegistry;
import com.calsator.util.Utilities;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GatewayConfigurationHistory {

    private final static Logger log = LoggerFactory.getLogger(GatewayConfigurationHistory.class);

    @Autowired
    private GatewayConfigurationHandler gatewayConfigurationHandler;


    /**
     * Resolved once at class load; both static objects below share this path.
     */
    private final static String GATEWAY_HISTORY_FILE_PATH = Utilities.getExternalFilePath("gatewayhistory.txt");

    private static FileHistoryStore<GatewayConfiguration> fileStore = new FileHistoryStore<>(
            GATEWAY_HISTORY_FILE_PATH,
            GatewayConfiguration.class
    );

    /**
     * Static fields initialise in textual order, so fileStore already exists here, and log,
     * declared earlier, is ready for getHistoryCount to use during class loading.
     */
    private static ConfigHistoryManager<GatewayConfiguration> manager = new ConfigHistoryManager<>(
            fileStore,
            getHistoryCount()
    );


    public static List<HistoryEntry<GatewayConfiguration>> getHistoryForLdapIdentifier(String ldapIdentifier) {
        return manager.getHistory(ldapIdentifier);
    }

    public static void addToHistory(String ldapIdentifier, GatewayConfiguration configuration , String actor , String event) {
        manager.save(ldapIdentifier, configuration,actor,event);
    }

    public static List<ConfigChangeSummary> generateChangeSummaries(String identifier) {
        log.debug("generateChangeSummaries for {}", identifier);
        List<HistoryEntry<GatewayConfiguration>> history = fileStore.load(identifier);
        List<ConfigChangeSummary> summaries = new ArrayList<>();

        // Entry 0 has no predecessor, so each of its non-null fields is recorded as a change from
        // null; fields that are null in both entries are skipped.
        for (int i = 0; i < history.size(); i++) {
            GatewayConfiguration current = history.get(i).getConfig();
            GatewayConfiguration previous = (i > 0) ? history.get(i - 1).getConfig() : null;

            Map<String, FieldChange> changes = new HashMap<>();

            // Only fields declared on GatewayConfiguration itself are compared, not inherited
            // ones; setAccessible lets private fields be read.
            for (Field field : GatewayConfiguration.class.getDeclaredFields()) {
                field.setAccessible(true);
                try {
                    Object currentVal = field.get(current);
                    Object prevVal = (previous != null) ? field.get(previous) : null;

                    // Values are compared with equals and stored as strings: a field that went
                    // from "x" to "y" is recorded as FieldChange("x", "y").
                    if (!Objects.equals(currentVal, prevVal)) {
                        changes.put(field.getName(), new FieldChange(
                                prevVal == null ? null : prevVal.toString(),
                                currentVal == null ? null : currentVal.toString()
                        ));
                    }
                } catch (IllegalAccessException e) {
                    // One unreadable field aborts the whole summary run rather than skipping that
                    // field.
                    throw new RuntimeException("Failed to diff field: " + field.getName(), e);
                }
            }

            ConfigChangeSummary summary = new ConfigChangeSummary();
            summary.setSavedAt(history.get(i).getSavedAt());
            summary.setHistoryId(history.get(i).getId());
            summary.setChanges(changes);
            summary.setActor(history.get(i).getActor());
            summaries.add(summary);
        }
        return summaries;
    }

    public List<List<ConfigChangeSummary>> generateSummariesForAll() {
        // ldap.identifiers is a semicolon-separated list; blank entries, such as the middle one in
        // "a;;b", are skipped below.
        String identifiers = gatewayConfigurationHandler.getPropertyForKey("ldap.identifiers", null);
        List<String> gatewayIdentifiers = StringUtils.isBlank(identifiers)
                ? Collections.emptyList()
                : Arrays.asList(identifiers.split(";"));

        List<List<ConfigChangeSummary>> list = new ArrayList<>();
        for (String ldapIdentifier : gatewayIdentifiers) {
            if (StringUtils.isNotBlank(ldapIdentifier)) {
                list.add(generateChangeSummaries(ldapIdentifier));
            }
        }
        return list;
    }


    public static Optional<GatewayConfiguration> getConfigurationState(String historyId , String ldapIdentifier) {
        return fileStore.getConfigByHistoryId( historyId , ldapIdentifier);
    }

    /**
     * Returns false when no entry has this history id or when decrypting or updating throws;
     * otherwise returns true.
     */
    public boolean restoreConfigs(String ldapIdentifier, String historyId) {
        try {
            Optional<GatewayConfiguration> oldConfigOptional = getConfigurationState(historyId, ldapIdentifier);

            if(!oldConfigOptional.isPresent()) return false;

            // the history keeps the bind password encrypted, and the update encrypts it again
            GatewayConfiguration oldConfig = oldConfigOptional.get();
            oldConfig.setBindAccountPassword(EncryptionUtils.decrypt2(oldConfig.getBindAccountPassword(), EncryptionUtils.loadKey()));
            gatewayConfigurationHandler.updateLdapGatewayConfiguration(ldapIdentifier, oldConfig);
        } catch (Exception e) {
            log.error("Failed to restore old Configuration", e);
            return false;
        }
        return true;
    }

    public static void deleteLdapIdentifier(String identifier){
        try {
            Map<String, List<HistoryEntry<GatewayConfiguration>>> allConfigHistory = fileStore.getAllConfigHistory();

            // For identifier "gw", the first deletion stores history under "gw::::DELETED"; if
            // that key exists, the loop next tries "gw:::::DELETED", and so on.
            String markDeletedIdentifier = identifier + "::::" + "DELETED";

            // Each earlier deletion keeps its marker; one more ':' makes the next free one.
            while (allConfigHistory.containsKey(markDeletedIdentifier)) {
                markDeletedIdentifier = identifier + ":" + markDeletedIdentifier.substring(identifier.length());
            }

            List<HistoryEntry<GatewayConfiguration>> afterUpdateChangeList = allConfigHistory.get(identifier);
            // The history is re-keyed only if the identifier had entries; the file is rewritten
            // either way.
            allConfigHistory.remove(identifier);
            if (afterUpdateChangeList != null) {
                allConfigHistory.put(markDeletedIdentifier,afterUpdateChangeList);
            }

            // Rewrites the whole history file from the updated map. Any exception is only logged,
            // so the caller can't tell the deletion failed.
            fileStore.saveEntireChangesToFile(allConfigHistory);

        } catch (Exception e) {
            log.error("Exception while deleting change lists from own implementation reasone : {} " , e.getMessage());
        }

    }

    /**
     * Unlike the one-argument form, this hands deletion to the store instead of renaming the
     * history; the boolean is never read and only selects this overload.
     */
    public static void deleteLdapIdentifier(String identifier,boolean dummy){
        fileStore.delete(identifier);
    }

    public static Map<String,List<ConfigChangeSummary>> getDeletedIdentifierList(){

        try {
            log.debug("Getting deleted configs ");
            Map<String, List<HistoryEntry<GatewayConfiguration>>> allConfigHistory = fileStore.getAllConfigHistory();

            String markedDeletedSignature = "::::DELETED";

            Map<String,List<ConfigChangeSummary>>configMap = new HashMap<>();

            for (String identifier : allConfigHistory.keySet()) {
                // contains matches every marker variant, since each longer run of colons still
                // contains "::::DELETED".
                if (identifier.contains(markedDeletedSignature)) {

                    // Keys stay the marked identifiers, and generateChangeSummaries loads history
                    // by that marked key.
                    configMap.put(identifier,generateChangeSummaries(identifier));
                }
            }

            return configMap;
        } catch (Exception e) {
            log.error("Exception while getting deleted configs : reason {} " , e.getMessage());
        }

        // Reached only when the try throws, so an error looks the same as having no deleted
        // identifiers.
        return new HashMap<>();
    }


    private static Integer getHistoryCount() {
        // Passes "100" as the default, trims the value and strips semicolons, so "50;" gives 50;
        // an unparsable value is logged and 100 is used.
        String historyCountProp = PropertiesRegistry.getOrAddProperty("history.count", "100").trim().replace(";", "");
        try {
            return Integer.parseInt(historyCountProp);
        } catch (Exception e) {
            log.error("Failed to get history count from application properties");
        }
        return 100;
    }


}

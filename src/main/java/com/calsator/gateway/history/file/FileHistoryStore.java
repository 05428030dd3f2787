/*
 * Keeps, per string identifier, a bounded list of config snapshots in one JSON file that maps each
 * identifier to its list of HistoryEntry. Every call reads the whole file into a map. Writes
 * serialize the whole map back, so the file is the only state shared between calls. The
 * constructor leaves a parsable empty map before any read. save skips a snapshot equal to the
 * newest one.
 */
package com.calsator.gateway.history.file;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.calsator.gateway.history.store.ConfigHistoryStore;
import com.calsator.gateway.history.store.HistoryEntry;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileHistoryStore<T extends Serializable> implements ConfigHistoryStore<T> {
    private static final Logger log = LoggerFactory.getLogger(FileHistoryStore.class);

    private final File file;
    private final ObjectMapper mapper;
    /**
     * Needed because generic arguments are erased at runtime, so Jackson must be told what class
     * each snapshot payload is.
     */
    private final Class<T> clazz;

    public FileHistoryStore(String filePath, Class<T> clazz) {
        this.file = new File(filePath);
        this.clazz = clazz;
        this.mapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
        log.debug("File initialized at: {}", file.getAbsolutePath());
        try {

                // A missing or zero-length file is replaced by an empty JSON object so the first
                // readValue in save, load or delete finds a parsable map.
                if (!file.exists() || file.length() == 0) {
                    File parentDir = file.getParentFile();
                    if (parentDir != null) {
                        parentDir.mkdirs();
                    }
                    mapper.writeValue(file, new HashMap<String, List<HistoryEntry<T>>>());
                    log.debug("File initialized at: {}" , file.getAbsolutePath());
                }

        } catch (IOException e) {
            throw new RuntimeException("Failed to initialize config history file" , e);
        }
    }


    /**
     * Synchronized so two saves on this instance cannot interleave their read-modify-write and
     * lose an entry; other instances or processes on the same path are not covered.
     */
    @Override
    public synchronized void save(String identifier, T objectToSave, int maxHistory , String actor , String eventType) {
        Map<String, List<HistoryEntry<T>>> allHistory = new HashMap<>();
        try {
            // When the file is absent or empty, an empty object is written first and the new
            // snapshot becomes the identifier's first entry.
            if (file.exists() && file.length() > 0) {
                allHistory = mapper.readValue(file, getHistoryMapType());
            } else {
                log.warn("History file is empty or missing during save. Re-initializing.");
                File parentDir = file.getParentFile();
                if (parentDir != null) {
                    parentDir.mkdirs();
                }
                mapper.writeValue(file, new HashMap<String, List<T>>());
            }

            List<HistoryEntry<T>> history = allHistory.getOrDefault(identifier, new ArrayList<>());           // Load existing history

                if (!history.isEmpty()) {
                    T latest = history.get(history.size() - 1).getConfig();                             // Get latest entry
                    // Snapshots are compared as JSON trees, so objects that serialize to the same
                    // fields and values count as unchanged even without an equals override.
                    JsonNode latestNode = mapper.valueToTree(latest);
                    JsonNode newNode = mapper.valueToTree(objectToSave);

                    if (latestNode.equals(newNode)) {                                                   // If no difference, don't save
                        log.debug("No changes detected in config. Skipping save.");
                        return;                                                                                         // Don't write to file
                    }
                }

            log.debug("before adding : {} " , history);
            // Appending keeps the newest snapshot last, which is the element the check above
            // reads.
            history.add(new HistoryEntry<>(objectToSave ,actor , eventType));       // Add new change to history list

            log.debug("after adding : {} " , history);

            // Keeps only the newest maxHistory entries: with maxHistory 3 and four entries after
            // the append, subList(1, 4) keeps the last three. A maxHistory of 0 stores an empty
            // list, and a negative one makes subList throw, which the catch rethrows.
            if (history.size() > maxHistory) {                                          // Trim old entries
                history = new ArrayList<>(history.subList(history.size() - maxHistory, history.size()));
            }

            log.debug("after trimming : {} " , history);


            allHistory.put(identifier, history);
            mapper.writeValue(file, allHistory);                                            // Save back into same file

        }
        catch (Exception e) {
            log.error("Error saving config history: {}", e.getMessage());
            throw new RuntimeException("Failed to save config history", e);
        }

    }

    /**
     * Returns entries oldest first, or an empty list when the file or identifier is absent; a
     * zero-length file is not special-cased and goes to the parser.
     */
    @Override
    public List<HistoryEntry<T>> load(String identifier) {
        if (!file.exists()) return Collections.emptyList(); // No history file yet

        try {
            Map<String, List<HistoryEntry<T>>> allHistory = mapper.readValue(file, getHistoryMapType());
            return allHistory.getOrDefault(identifier, Collections.emptyList());
        } catch (Exception e) {
            log.error("Failed to load config history {}" , e.getMessage());
            throw new RuntimeException("Failed to load config history", e);
        }
    }

    @Override
    public Set<String> getAllIdentifiers() {
        if (!file.exists()) return Collections.emptySet();
        try {
            // Values are decoded untyped since only the keys are used, so the snapshot class plays
            // no part here.
            Map<String, ?> allHistory = mapper.readValue(file, new TypeReference<Map<String, ?>>() {});
            return allHistory.keySet();
        } catch (Exception e) {
            throw new RuntimeException("Failed to list identifiers", e);
        }
    }

    @Override
    public synchronized void delete(String identifier) {
        if (!file.exists()) return;
        try {
            Map<String, List<HistoryEntry<T>>> allHistory = mapper.readValue(file, getHistoryMapType());
            if (allHistory.remove(identifier) != null) {
                mapper.writeValue(file, allHistory);
            }
            mapper.writeValue(file, allHistory);
        } catch (IOException e) {
            log.error("Failed to delete identifier from history file");
            throw new RuntimeException("Failed to delete identifier from history file", e);
        }
    }

    /**
     * Any read failure, including a missing file, is logged and rethrown, so a caller never
     * writes an empty map back over history it could not read.
     */
    public Map<String , List<HistoryEntry<T>>> getAllConfigHistory () {

        try {
            return mapper.readValue(file, getHistoryMapType());
        } catch (Exception e) {
            log.error("Failed to get all History  , reason  : {} ", e.getMessage());
            throw new RuntimeException("Failed to get all config history", e);
        }

    }


    /**
     * Overwrites the file with the given map as is; a write error is logged and the method returns
     * normally.
     */
    public void saveEntireChangesToFile (Map<String, List<HistoryEntry<T>>> allHistory) {
        try {
            mapper.writeValue(file, allHistory);
        } catch (Exception e) {
            log.error("Exception while writing all history to file : {}" , e.getMessage() ,e);
        }

    }

    /**
     * historyId must be non-null because equals is called on it; an unknown id or identifier gives
     * an empty Optional.
     */
    public Optional<T> getConfigByHistoryId(String historyId , String identifier) {
        List<HistoryEntry<T>> historyEntries = load(identifier);
        return historyEntries.stream().filter(entry -> historyId.equals(entry.getId()))
                .map(HistoryEntry::getConfig)
                .findFirst();
    }

    /**
     * Builds Map<String, List<HistoryEntry<clazz>>> at runtime so each entry's config is decoded
     * into a real clazz instance rather than a generic map.
     */
    private JavaType getHistoryMapType() {
        TypeFactory typeFactory = mapper.getTypeFactory();
        JavaType stringType = typeFactory.constructType(String.class);
        JavaType historyEntryType = typeFactory.constructParametricType(HistoryEntry.class, clazz);
        JavaType listOfHistoryEntryType = typeFactory.constructCollectionType(List.class, historyEntryType);
        return typeFactory.constructMapType(Map.class, stringType, listOfHistoryEntryType);
    }
}

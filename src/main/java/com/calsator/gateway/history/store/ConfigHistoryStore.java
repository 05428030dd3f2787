/*
 * Contract for per-identifier snapshot histories, where each save carries the trim limit, actor
 * and event label.
 */
package com.calsator.gateway.history.store;

import java.util.List;
import java.util.Set;

public interface ConfigHistoryStore<T> {

    void save(String id , T objectToSave , int max , String actor  , String event);
    List<HistoryEntry<T>> load(String identifier);
    Set<String> getAllIdentifiers();
    void delete(String identifier);

}

/*
 * Binds a history store to one fixed history limit and passes that limit on every save, so callers
 * record snapshots with an actor and event label without choosing it; reads go straight to the
 * store.
 */
package com.calsator.gateway.history.store;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

public class ConfigHistoryManager<T extends Serializable> {
    private final ConfigHistoryStore<T> store;
    private final int maxHistory;

    public ConfigHistoryManager(ConfigHistoryStore<T> store, int maxHistory) {
        this.store = store;
        this.maxHistory = maxHistory;
    }

    public void save(String identifier, T config , String actor , String event) {
        store.save(identifier, config, maxHistory , actor  , event);
    }

    public List<HistoryEntry<T>> getHistory(String identifier) {
        return store.load(identifier);
    }

    public Set<String> getAllIdentifiers() {
        return store.getAllIdentifiers();
    }

}

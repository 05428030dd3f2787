package com.calsator.gateway.history.store;

import java.util.Date;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One saved version of a configuration, with a unique id and the time it was saved.
 */
@Data
@NoArgsConstructor
public class HistoryEntry<T> {

    private String id;
    private Date savedAt;
    private String actor;
    private String event;
    private T config;

    public HistoryEntry(T config, String actor, String event) {
        this.id = UUID.randomUUID().toString();
        this.savedAt = new Date();
        this.actor = actor;
        this.event = event;
        this.config = config;
    }
}

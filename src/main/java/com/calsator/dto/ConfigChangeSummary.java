package com.calsator.dto;

import java.util.Date;
import java.util.Map;

import lombok.Data;

@Data
public class ConfigChangeSummary {
    /** When the config was saved */
    private Date savedAt;

    /** Id of the history entry */
    private String historyId;

    /**
     * Per-field change map:
     * key = field name, value = FieldChange
     */
    private Map<String, FieldChange> changes;

    /** Who made the change */
    private String actor;

}

package com.calsator.dto;

import java.text.SimpleDateFormat;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * One audit record. The timestamp text holds none of the characters "{ } = ," because
 * PropertiesRegistry splits a stored record on them.
 */
@Data
@AllArgsConstructor
public class GatewayLogs {

    private String ipAddress;
    private String username;
    private String timestamp;
    private String action;

    public GatewayLogs(String ipAddress, String username, String action) {
        this(ipAddress, username, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), action);
    }
}

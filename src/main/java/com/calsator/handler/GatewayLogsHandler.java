/*
 * Converts gateway log entries to and from string maps kept through PropertiesRegistry, and clears
 * them. A key missing from a stored map yields a null field in the rebuilt entry.
 */
package com.calsator.handler;

import com.calsator.dto.GatewayLogs;
import com.calsator.util.PropertiesRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GatewayLogsHandler {

	private static final Logger LOGGER = LogManager.getLogger(GatewayLogsHandler.class);
	
	public void addLogEntry(GatewayLogs gatewayLog) {
        LOGGER.debug("GatewayLogsHandler addLogEntry: " + gatewayLog);
		HashMap<String, String> log = new HashMap<>();
        String ipaddress = gatewayLog.getIpAddress();
		String username = gatewayLog.getUsername();
		String timestamp  = gatewayLog.getTimestamp();
		String action = gatewayLog.getAction();
		
		// These key spellings are exactly what getAllEntriesFromLogFile looks up; renaming one on
		// either side leaves that field null when read back.
		log.put("IpAddress", ipaddress);
		log.put("Username", username);
		log.put("Timestamp", timestamp);
		log.put("Action", action);
		
		PropertiesRegistry.addEntryToLogFile(log);
	}
	
	public List<GatewayLogs> getAllEntriesFromLogFile() {
	    LOGGER.debug("GatewayLogsHandler getAllEntriesFromLogFile");
        List<GatewayLogs> arrayList = new ArrayList<>();		
		ArrayList<HashMap<String, String>> logList = PropertiesRegistry.getAllEntriesFromLogFile();
		
		for(HashMap<String, String> logMap : logList)
		{
			String ipaddress = logMap.get("IpAddress");
			String username = logMap.get("Username");
			String timestamp = logMap.get("Timestamp");
			String action = logMap.get("Action");
			
			GatewayLogs log = new GatewayLogs(ipaddress, username, timestamp, action);
			
			arrayList.add(log);
		}
		// Reverses the registry's order, so the entry the registry returns last comes first in the
		// result; an empty registry list gives an empty list.
		Collections.reverse(arrayList);	
		return arrayList;
	}

	public void deleteAllEntriesFromLogFile() {
	    LOGGER.debug("GatewayLogsHandler deleteAllEntriesFromLogFile");
	    PropertiesRegistry.deleteAllEntriesFromLogFile();
	}
}

/*
 * Static helpers with no state beyond the logger: LDAP date and DN conversion, a one-shot POST
 * client, clock and path checks, executor shutdown, and cloud zone and IdP settings kept through
 * PropertiesRegistry. sendPostRequest builds its client with getHttpClient, reads bodies with
 * getHttpResponseMessage and shuts the connection manager down on every exit, including failures.
 * getAllCloudZoneUrlsMap falls back to addDefaultZoneUrlsToProp, which writes a zone default only
 * where that zone's key is blank.
 */
package com.calsator.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Utilities {
	
	static final Logger LOGGER = LogManager.getLogger(Utilities.class);

	/**
	 * Parses yyyy-MM-dd and returns the year, a two-digit month and day, then 000000, or 235959
	 * when tillEndOfDay is true, then .0Z; month 3 and day 7 become 03 and 07. Calendar.MONTH
	 * counts from 0, hence the +1 below. SimpleDateFormat is lenient by default, so month 13 rolls
	 * into the next year instead of failing; unparseable text throws ParseException.
	 */
	public static String getDateInLdapFormat(String stringDate, Boolean tillEndOfDay) throws ParseException {
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date date = dateFormat.parse(stringDate);
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(date);
		
		String ldapDate="";
		String year = String.valueOf(calendar.get(Calendar.YEAR));
		System.out.println("Year: " + calendar.get(Calendar.YEAR));
	
		String month = inDoubleDigits(calendar.get(Calendar.MONTH) + 1);
		System.out.println("Month: " + (calendar.get(Calendar.MONTH) + 1));
		
		String day = inDoubleDigits(calendar.get(Calendar.DAY_OF_MONTH));
		System.out.println("Day: " + calendar.get(Calendar.DAY_OF_MONTH));
		if(!tillEndOfDay) {
			ldapDate =  year + month + day + "000000"+".0Z";
		}else {
		ldapDate =  year + month + day + "235959"+".0Z";
		}
		
		return ldapDate;
	}

	public void validateCloudCustomer() {
	}
	
	/**
	 * 5 gives "05" and 12 stays "12"; negatives also take the prefix, so -3 gives "0-3".
	 */
	public static String inDoubleDigits(int no) {
		if(no < 10)
			return "0" + no;
		return String.valueOf(no);
	}
	
	/**
	 * Reading consumes the entity's stream, so this is called once per response; a null response
	 * gives an empty string.
	 */
	private static String getHttpResponseMessage(HttpResponse httpResponse) throws IOException {
		
		if(httpResponse == null)
			return "";
		
		return EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8);
	}
	
	/**
	 * LdapName lists RDNs rightmost first, so the dc= parts are reversed back to written order:
	 * "OU=Users,DC=corp,DC=local" is lowercased, filtered to dc=local, dc=corp and joined as
	 * "dc=corp,dc=local". A name with no dc= parts gives an empty string; an invalid name is
	 * logged and rethrown unchecked.
	 */
	public static String getRootBase(String searchBase) throws Exception {
		
		final String PREFIX = "dc=";

        try {
            LdapName ldapName = new LdapName(searchBase.toLowerCase());
            List<String> dcParts = ldapName.getRdns().stream()
                    .map(Rdn::toString)
                    .filter(s -> s.startsWith(PREFIX))
                    .collect(Collectors.toCollection(ArrayList::new));
            Collections.reverse(dcParts);
            return String.join(",", dcParts);
        } catch (InvalidNameException e) {
        	LOGGER.error("Failed to process DC parts", e);
            throw new RuntimeException("Failed to process DC parts", e);
        }
	}
	
	/**
	 * Returns the body for a status outside 200 to 300 inclusive or for a success with an entity,
	 * and the response's toString otherwise. Any exception, including one from a null client or a
	 * null header key or value, is logged and replaced by a plain Exception carrying only a fixed
	 * message.
	 */
	public static String sendPostRequest(String url, String data, ContentType contentType, Map headers) throws Exception {
		
		Integer httpErrorCode = null;
		HttpClient httpClient = null;
		try {

			httpClient = getHttpClient(new DefaultHttpClient());
			HttpPost postRequest = new HttpPost(url);
			
			// Keys and values go through toString; setHeader replaces any earlier header of the
			// same name.
			if(headers != null) {
				
				Iterator iterator = headers.entrySet().iterator();
				if(!headers.isEmpty()) {
					
					while(iterator.hasNext()) {
						
						Map.Entry pairs = (Map.Entry)iterator.next();
					    postRequest.setHeader(pairs.getKey().toString(), pairs.getValue().toString());
					}
				}
			}		

			// Accents are stripped first, so "café" is sent as "cafe".
			StringEntity input = new StringEntity(StringUtils.stripAccents(data), contentType);
	
			postRequest.setEntity(input);
			LOGGER.debug("Sending HTTP Request to URL: {}", url);
			HttpResponse response = httpClient.execute(postRequest);
			String responseMessage = getHttpResponseMessage(response);
			
			if (response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() > 300)
			{
				httpErrorCode = response.getStatusLine().getStatusCode();
				LOGGER.debug("response status: {} message: {}", httpErrorCode, responseMessage);
				return responseMessage;
			} 
			else if (response.getEntity() != null) {
				LOGGER.debug("response entity not null");
				return responseMessage;
			} 
			
			return response.toString();
				
		} catch (Exception e) {
			
			LOGGER.catching(e);
			throw new Exception("Error in sending Post request");
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
	}
	
	/**
	 * Registers https on port 443 with a socket factory over an SSLContext built from the JVM
	 * default key and trust managers, then wraps the base client's connection manager and
	 * parameters in a new client, so both share one manager and one shutdown releases it. Any
	 * failure is logged and yields null.
	 */
	private static HttpClient getHttpClient(HttpClient base) {
		
		try {

			SSLContext ctx = SSLContext.getInstance("SSL");

			// Default trust managers and hostname verification
			ctx.init(null, null, null);
			SSLSocketFactory ssf = new SSLSocketFactory(ctx);
			ClientConnectionManager ccm = base.getConnectionManager();
			SchemeRegistry sr = ccm.getSchemeRegistry();
			sr.register(new Scheme("https", 443, ssf));

			return new DefaultHttpClient(ccm, base.getParams());
		} catch (Exception ex) {
			
			LOGGER.error(ex.getMessage(), ex);
			return null;
		}
	}

	public static Boolean isSSLConnection(String gatewayUrl) {
		
		if(gatewayUrl == null)
			return false;
		
		return gatewayUrl.contains("ldaps") || gatewayUrl.contains(":636");
	}

	/**
	 * Compares minutes of the day: formatting now as HH:mm and parsing it back drops the date, so
	 * both sides fall on the same base day. At 14:05, "14:05" gives true and "14:06" gives false;
	 * an unparseable time is logged and gives false.
	 */
	public static Boolean checkIfTimeHasPassed(String time) {
		
		try {
			DateFormat timeFormat = new SimpleDateFormat("HH:mm");
			if (!timeFormat.parse(timeFormat.format(new Date())).before((timeFormat.parse(time)))) {
				return true;
			}
		} catch (ParseException e) {
			LOGGER.error(e.getMessage(), e);
		}
		return false;
	}

	public static String getExternalFilePath(String fileName) {
    	
    	String currentUserDirectory = (StringUtils.isNotBlank(System.getenv("CATALINA_HOME"))) ? System.getenv("CATALINA_HOME") : System.getProperty("user.dir");
        LOGGER.trace("Current User Directory: " + currentUserDirectory);
        
        String fileSeparator = File.separator;
        
        String externalPropertiesFilePath = fileSeparator + "webapps" + fileSeparator + "calsator" + fileSeparator + "WEB-INF" + fileSeparator + "classes" +
        		fileSeparator + fileName;
        
        // Searching for the separator from length - 2 skips a trailing one, so on a / system
        // "/srv/app/bin" and "/srv/app/bin/" both become "/srv/app" before the
        // webapps/calsator/WEB-INF/classes/fileName path is appended.
        if (StringUtils.endsWithIgnoreCase(currentUserDirectory, "bin") || StringUtils.endsWithIgnoreCase(currentUserDirectory, "bin/")) {
        	currentUserDirectory = currentUserDirectory.substring(0, currentUserDirectory.lastIndexOf(File.separator, currentUserDirectory.length() - 2));
        }
        
        externalPropertiesFilePath = currentUserDirectory + externalPropertiesFilePath;
        
        LOGGER.trace("External Properties File: " + externalPropertiesFilePath);
        
        return externalPropertiesFilePath;
    }
	
	/**
	 * Two waits of up to 60 seconds each, so a call can block for about two minutes.
	 */
	public static void shutdownAndAwaitTermination(ExecutorService pool) {
		LOGGER.debug("Utility shutdownAndAwaitTermination");
		 pool.shutdown(); // Disable new tasks from being submitted
		   try {
		     // Wait a while for existing tasks to terminate
		     if (!pool.awaitTermination(60, TimeUnit.SECONDS)) {
		       pool.shutdownNow(); // Cancel currently executing tasks
		       // Wait a while for tasks to respond to being cancelled
		       if (!pool.awaitTermination(60, TimeUnit.SECONDS))
		           LOGGER.debug("Executor service did not terminate");
		     }
		   } catch (InterruptedException ie) {
		     // (Re-)Cancel if current thread also interrupted
		     pool.shutdownNow();
		     // Preserve interrupt status
		     Thread.currentThread().interrupt();
		   }
	 }

	 /**
	  * Defaults are seeded only when no cloud.zone. property exists at all; a partial set is
	  * returned as it stands.
	  */
	 public static Map<String, String> getAllCloudZoneUrlsMap() {

		 Map<String, String> zoneMap = PropertiesRegistry.getPropertiesWithPrefix("cloud.zone.");
		    if (zoneMap.isEmpty()) {
		        zoneMap = addDefaultZoneUrlsToProp();
		    }
			return zoneMap;
	 }

	/**
	 * The current URL is read only for the log message; the initialized flag is written before the
	 * URL.
	 */
	public static void saveIdpUrlsToProp(String idpUrl, String isGatewayInitialized) {
		String currentIdpUrl = PropertiesRegistry.getProperty("customer.miniorange.url");
		LOGGER.debug("Saving current idp Url - {} , new idp url - {}.", currentIdpUrl, idpUrl);
		PropertiesRegistry.updateProperty("gateway.url.initialized", isGatewayInitialized);
		PropertiesRegistry.updateProperty("customer.miniorange.url", idpUrl);
	}

	/**
	 * The LinkedHashMap keeps CloudZone declaration order in the returned map.
	 */
	public static Map<String, String> addDefaultZoneUrlsToProp() {

		LOGGER.debug("Adding cloud zone URLs to properties file");
		Map<String, String> zoneMap = new LinkedHashMap<>();

		for (CloudZone zone : CloudZone.values()) {
		    addZoneToPropertiesIfAbsent(zone, zoneMap);
		}
		
		return zoneMap;
	 }

	/**
	 * Both flags must read "true", ignoring case; a missing key parses as false.
	 */
	public static boolean graphCreationRequired() {
		boolean enableUserGroupMemberSync = BooleanUtils.isTrue(Boolean.valueOf(PropertiesRegistry.getPropertyForKey("sync.groups")));
		boolean enableImportNestedGroups = BooleanUtils.isTrue(Boolean.valueOf(PropertiesRegistry.getPropertyForKey("import.nested.group")));
		return enableUserGroupMemberSync && enableImportNestedGroups;
	}

	/**
	 * A non-blank stored URL is kept, so a configured value is never overwritten by the default.
	 */
	private static void addZoneToPropertiesIfAbsent(CloudZone zone, Map<String, String> zoneMap) {
	    String key = "cloud.zone." + zone.getName();
	    String url = PropertiesRegistry.getPropertyForKey(key);
	    if (StringUtils.isBlank(url)) {
	        url = zone.getUrl();
	        PropertiesRegistry.addProperty(key, url);
	    }

	    zoneMap.put(zone.getName(), url);
	}

}

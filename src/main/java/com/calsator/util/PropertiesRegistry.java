/*
 * Keeps the settings of an external application.properties file in a static Properties map and
 * edits that file on disk. The constructor fills the map from the file plus injected defaults.
 * getProperty and getPropertiesWithPrefix read that map, while getPropertyForKey rereads the file
 * on each call. updateProperty and addProperty write through a fresh Commons Configuration
 * builder, reload it and then copy the value into the map; deleteProperty changes only the file. A
 * second text file holds log entries, one HashMap per line, which three static methods append,
 * read back and truncate.
 */
package com.calsator.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.FileBasedConfiguration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.PropertyPlaceholderHelper;

public class PropertiesRegistry {
    
	
	static final Logger LOGGER = LogManager.getLogger(PropertiesRegistry.class);
	
    /**
     * Shared by every instance and all static methods, and replaced on each constructor run. It
     * stays null until the first run, so getProperty called before construction throws
     * NullPointerException.
     */
    private static Properties propertiesMap = null;
    
    /**
     * Throws IOException when the external file cannot be opened, leaving the map empty but
     * non-null. Keys of the injected Properties are cast to String, so a non-String key throws
     * ClassCastException.
     */
    public PropertiesRegistry(Properties injectedProps) throws IOException {
    	propertiesMap = new Properties();
        PropertyPlaceholderHelper helper = new PropertyPlaceholderHelper("${", "}");

        File externalPropertiesFile = FileUtils.getFile(Utilities.getExternalFilePath("application.properties"));
        try (InputStream inputStream = new FileInputStream(externalPropertiesFile)) {
            propertiesMap.load(inputStream);
        }

        // The external file wins; an injected value fills a key that the file lacks.
        for (Object key : injectedProps.keySet()) {
            // Example: the file has port=9090 and the injected set has port=8080 and host=x; port
            // stays 9090 and host becomes x.
            String value = propertiesMap.getProperty((String) key, injectedProps.getProperty((String) key));
            LOGGER.debug("{}: {}", key, value);
            propertiesMap.put(key, value);
        }
    }

    /**
     * Reads only the in-memory map, so it sees the constructor's values plus changes copied in by
     * updateProperty and addProperty, but not other edits to the file.
     */
    public static String getProperty(String name) {
        return propertiesMap.getProperty(name);
    }
    
	
	public static void updateProperty(String key, String value){
		LOGGER.trace("PropertiesRegistry updateProperty");
		             
				// A new builder is made per call, so the file is read fresh and no state carries
				// over between edits.
				FileBasedConfigurationBuilder<FileBasedConfiguration> builder = getFileBasedConfigurationBuilder();
				
				Configuration config = null;
				try {
					config = builder.getConfiguration();
					/* Check that for some reason config is not null */
		            if (config != null) {
		            	// setProperty replaces every existing value of the key, or creates the
		            	// key.
		            	config.setProperty(key, value);

		            	// save writes the whole configuration back to the file; the reload that
		            	// follows refreshes the builder from disk before the map is updated.
		            	builder.save();
		            	builder.getFileHandler().load();
		            	
		            	updatePropertiesMap(key, value);

		            }
				}catch(ConfigurationException ce) {
					// Failures are only logged, so callers get no signal and the map keeps its old
					// value.
					LOGGER.error(ce.getMessage(), ce);	
				}
	}
    
	public static void addEntryToLogFile(HashMap<String,String> log) {
		 try {
			 // The entry is the map's toString form, such as {a=1, b=2}, which
			 // convertStringToHashMap parses back.
			 String logEntry = log.toString();
			 LOGGER.trace("PropertyRegistry addEntryToLogFile: "+logEntry); 
	         String filePath=Utilities.getExternalFilePath("gatwaylogs.txt");
	         FileWriter fwriter;
	          
	         try {
	        	 // The true flag opens the file in append mode, so each call adds one line after
	        	 // the existing ones.
	        	 fwriter = new FileWriter(filePath, true);
	        	 fwriter.write(logEntry + "\n");
	        	 fwriter.close();
	         } catch (IOException e) {
	        	  // Write failures are logged only at debug level, and the entry is dropped.
	        	  LOGGER.debug(e.getMessage());
	         }
		 }catch(Exception e) {
			 LOGGER.error(e.getMessage(),e);
		 }
	 }
	 
	 public static ArrayList<HashMap<String,String>> getAllEntriesFromLogFile() {
		 
		 String filePath=Utilities.getExternalFilePath("gatwaylogs.txt");
	     HashMap<String, String> logMap = new HashMap<String, String>();
	     ArrayList<HashMap<String,String>>  logList=new ArrayList<HashMap<String, String>>();
	     // A missing file is logged and gives an empty list.
	     try (BufferedReader bufferedReader = new BufferedReader(new FileReader(filePath)))
	     {
	            String log = bufferedReader.readLine();
	            while (log != null) 
	            {
	            	   // Each line becomes its own map, kept in file order; a blank line splits
	            	   // into one empty element and yields an empty map.
	            	   logMap = convertStringToHashMap(log);
	                   logList.add(logMap);
	                    // read next line
	                   log = bufferedReader.readLine();
	            }
	     } catch (FileNotFoundException e) {
	    	  LOGGER.error(e.getMessage(),e);
	     } catch (IOException e) {
	    	  LOGGER.error(e.getMessage(),e);       
	     }
	     return logList;
	 }
	 
	 public static void deleteAllEntriesFromLogFile() {
		 
		 String filePath=Utilities.getExternalFilePath("gatwaylogs.txt");
	     FileWriter fwriter;
	     try 
	     {
	            // Without the append flag the writer truncates the file, so writing an empty
	            // string leaves it with no content; a missing file is created.
	            fwriter = new FileWriter(filePath);
	            fwriter.write("");
	            fwriter.close();
	     } catch (IOException e) {
	    	LOGGER.error(e.getMessage(),e);
	     }
	 }
	 
    public static void addProperty(String key, String value){
    	 LOGGER.trace("PropertiesRegistry addProperty");
    	 
    	
    			FileBasedConfigurationBuilder<FileBasedConfiguration> builder = getFileBasedConfigurationBuilder();

    	        Configuration config = null;
    	        try {
    	            config = builder.getConfiguration();
    	            /* Check that for some reason config is not null */
    	            if (config != null) {
    	                // In Commons Configuration, addProperty appends another value when the key
    	                // already exists, so the file can end up listing the key twice.
    	                // updatePropertiesMap below keeps only the new value.
    	                config.addProperty(key, value);

    	                builder.save();
    	            	builder.getFileHandler().load();
    	            	updatePropertiesMap(key, value);
    	
    	            }

    	        } catch (ConfigurationException e) {
    	            LOGGER.error(e.getMessage(),e);
    	        }
    	    	
    }
    
public static void deleteProperty(String key){
		    		LOGGER.trace("PropertiesRegistry deleteProperty");
		    	 
		    			FileBasedConfigurationBuilder<FileBasedConfiguration> builder = getFileBasedConfigurationBuilder();

		    	        Configuration config = null;
		    	        try {
		    	            config = builder.getConfiguration();
		    	            /* Check that for some reason config is not null */
		    	            if (config != null) {
		    	            	// Only the file changes here; the static map still holds the key
		    	            	// until the constructor runs again.
		    	            	config.clearProperty(key);

		    	            	builder.save();
		    	            	builder.getFileHandler().load();
		    	
		    	            }

		    	        } catch (ConfigurationException e) {
		    	            LOGGER.error(e.getMessage(),e);
		    	        }
		    		
		    }

   public static String getPropertyForKey(String key) {
	   
	   	LOGGER.trace("PropertiesRegistry getPropertyForKey");
	   
    	// Reads the file anew on each call rather than using the static map.
    	Configuration config = getFileBasedConfiguration();
        if (config != null) {

            // A missing key gives an empty string, while null below means the file could not be
            // loaded; getOrAddProperty treats both as absent.
            return config.getString(key, "");
        }
        else {
        	 LOGGER.debug("Configuration Error");
        	return null;
        }
    }

    /**
     * Returns an unloaded builder bound to the external file; getConfiguration on it does the
     * read, and save writes back to the same file.
     */
    private static FileBasedConfigurationBuilder getFileBasedConfigurationBuilder() {
    	    LOGGER.trace("PropertiesRegistry getFileBasedConfiguration");
        /*
        Reading specified file based on specified parameters
        */
        Parameters params = new Parameters();
        File propertiesFile = new File(Utilities.getExternalFilePath("application.properties"));

        FileBasedConfigurationBuilder<FileBasedConfiguration> builder =
                new FileBasedConfigurationBuilder<FileBasedConfiguration>(PropertiesConfiguration.class)
                        .configure(
                                params.fileBased().setFile(propertiesFile)
                        );
        
        
        return builder;
    }


    private static Configuration getFileBasedConfiguration() {
    	 LOGGER.trace("PropertiesRegistry getFileBasedConfiguration");
        /*
        Reading specified file based on specified parameters
        */
        Parameters params = new Parameters();
        File propertiesFile = new File(Utilities.getExternalFilePath("application.properties"));

        FileBasedConfigurationBuilder<FileBasedConfiguration> builder =
                new FileBasedConfigurationBuilder<FileBasedConfiguration>(PropertiesConfiguration.class)
                        .configure(
                                params.fileBased().setFile(propertiesFile)
                        );
        
        // With autosave on, any change made to the returned configuration would be written to the
        // file at once; getPropertyForKey only reads from it.
        builder.setAutoSave(true);
        // Load the configuration to check file
        try {
        	 Configuration config = builder.getConfiguration();
            LOGGER.trace("Configuration Loaded from external properties file");
            return config;
        } catch (ConfigurationException e) {
            LOGGER.error(e.getMessage(),e);
        }

        return null;
    }
    
    
    
    
    private static HashMap<String, String> convertStringToHashMap(String text) {
        HashMap<String, String> data = new HashMap<String, String>();

        // Regex pattern to split the key-value pairs
        Pattern p = Pattern.compile("[\\{\\}\\=\\,]++");
        // Example: {a=1, b=2} splits into "", "a", "1", " b", "2". The leading brace makes the
        // empty first element, and the trailing one leaves nothing because split drops trailing
        // empty strings.
        String[] split = p.split(text);

        // Starting at 1 skips that empty element and steps by two over each key and value. With
        // length 5, i takes 1 and 3, giving a=1 and b=2. A key or value that itself contains a
        // brace, equals sign or comma shifts the pairing.
        for (int i = 1; i+2 <= split.length; i+=2)
        {
                data.put(split[i].trim(), split[i+1].trim());
        }
        return data;
    }
    
    public  static Map<String, String> getPropertiesWithPrefix(String prefix) {
       
    	Map< String, String> matchedProperties = new LinkedHashMap<>();
        // A blank prefix returns an empty map, not every property, and so does a registry that was
        // never constructed.
        if (propertiesMap == null || StringUtils.isBlank(prefix)) {
            return matchedProperties;
        }

        for (String key : propertiesMap.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                // The prefix is stripped: with prefix db. the key db.url is stored as url.
                String strippedKey = key.substring(prefix.length());
                matchedProperties.put(strippedKey , propertiesMap.getProperty(key));
            }
        }

        return matchedProperties;
    }
    
    private static void updatePropertiesMap(String key, String value) {
        // The map is null only before the constructor has run; the file has already changed by
        // then, but the map cannot.
        if (propertiesMap != null) {
        	propertiesMap.setProperty(key, value);
            LOGGER.trace("Updated in-memory propertiesMap: {} = {}", key, value);
        } else {
            LOGGER.warn("propertiesMap is null. Cannot update in-memory value for key: {}", key);
        }
    }
    
    public static String getOrAddProperty(String key, String value) {
        String propValue = getPropertyForKey(key);

        // isNotBlank rejects null, empty and whitespace-only values, so a value made of spaces in
        // the file is also replaced.
        if (StringUtils.isNotBlank(propValue)) {
            return propValue;
        } else {
            // addProperty appends a value, then setProperty inside updateProperty replaces all
            // values of the key. The file ends with just this one value, and the map is set as
            // well.
            addProperty(key, value);
            updateProperty(key, value); // also updates the in-memory map
            return value;
        }
    }
    
}

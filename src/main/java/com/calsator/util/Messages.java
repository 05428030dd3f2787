/*
 * Looks up English text from the "messages" resource bundle, which is loaded once when the class
 * initialises. The two getters differ only on a missing key: getMessage returns it wrapped, e.g.
 * "!a.b!", so gaps stand out, while getMessageFromKey returns the bare key.
 */
package com.calsator.util;

import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Messages {

    static final Logger LOGGER = LogManager.getLogger(Messages.class);
    private static final ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", Locale.ENGLISH);

    public static String getMessage(String key) {
        try {
            return resourceBundle.getString(key);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return "!" + key + "!";
        }
    }

    public static String getMessageFromKey(String key) {
        try {
            return resourceBundle.getString(key);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return key;
        }
    }

}

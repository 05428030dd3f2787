/*
 * Turns an LDAP error response text into a status name and a localized message. The static block
 * indexes each constant by its code. getDetailFromResponse pulls the code that follows "data " and
 * looks it up, falling back to a generic error.
 */
package com.calsator.errors;

import com.calsator.dto.LdapErrorDetail;
import com.calsator.util.Messages;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum LdapErrorStatusCodes {
    ACCOUNT_LOCKED_OUT("775", "ACCOUNT_LOCKED_OUT", "gateway.test.login.error.account.locked"),
    PASSWORD_EXPIRED("773", "PASSWORD_EXPIRED", "gateway.test.login.error.pwd.expired"),
    ACCOUNT_DISABLED("533", "ACCOUNT_DISABLED", "gateway.test.login.error.account.disabled.by.admin"),
    INVALID_CREDENTIALS("52B", "ERROR", "gateway.test.login.error"),
    LOGIN_OUTSIDE_TIME("530", "LOGIN_OUTSIDE_TIME", "gateway.test.login.error.account.login.not.permitted.outside.time"),
    ACCOUNT_EXPIRED("701", "ACCOUNT_EXPIRED", "gateway.test.login.error.account.login.account.expired"),
    USER_NOT_FOUND("525", "USER_NOT_FOUND", "gateway.test.login.error.account.login.account.not.found");

    private final String ldapCode;
    private final String name;
    private final String messageKey;

    /**
     * Filled once in the static block. Lookups match keys exactly, so a lowercase "52b" found by
     * the pattern would not hit the "52B" entry.
     */
    private static final Map<String, LdapErrorStatusCodes> ldapCodeToStatusCode = new HashMap<>();
    /**
     * Captures the first run of hex digits after "data ", e.g. "... data 775, v2580" yields "775".
     */
    private static final Pattern LDAP_ERROR_PATTERN = Pattern.compile("data ([0-9A-Fa-f]+)");

    static {
        for (LdapErrorStatusCodes status : values()) {
            ldapCodeToStatusCode.put(status.ldapCode, status);
        }
    }

    LdapErrorStatusCodes(String ldapCode, String name, String messageKey) {
        this.ldapCode = ldapCode;
        this.name = name;
        this.messageKey = messageKey;
    }

    public static LdapErrorDetail getDetailFromResponse(String response) {
        LdapErrorStatusCodes status = null;

        if (response != null) {
            Matcher matcher = LDAP_ERROR_PATTERN.matcher(response);
            if (matcher.find()) {
                // An unknown code leaves status null, which takes the generic branch below.
                status = ldapCodeToStatusCode.get(matcher.group(1));
            }
        }

        // A null response, no match or an unknown code all give the "ERROR" name with the generic
        // message key, the same pair INVALID_CREDENTIALS produces.
        if (status == null) {
            return new LdapErrorDetail(
                    "ERROR",
                    Messages.getMessage("gateway.test.login.error")
            );
        }

        return new LdapErrorDetail(
                status.name,
                Messages.getMessage(status.messageKey)
        );
    }
}

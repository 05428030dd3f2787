/*
 * Holds upper-case labels for admin, login, config, scheduler, sync, certificate and user-store
 * events. It also holds four mixed-case names (IpAddress, Username, Timestamp, Action) that read
 * as field names rather than event labels. Values are plain strings, so any stored or compared
 * text changes if a value is edited.
 */
package com.calsator.constants;

public interface LogConstants {
    String ADMIN_LOGIN = "ADMIN LOGIN";
    String USER_LOGIN = "USER LOGIN";
    String ADMIN_LOGOUT = "ADMIN LOGOUT";

    /**
     * This value and the three config labels below it end in a space, so text appended directly
     * after them stays separated by one space.
     */
    String DELETE_ADMIN = "DELETED ADMIN ";

    String ADD_CONFIG = "NEW CONFIG ADDED ";

    String UPDATE_CONFIG = "CONFIG UPDATED ";

    String DELETE_CONFIG = "CONFIG DELETED ";

    String PASSWORD_UPDATE = "PASSWORD UPDATE";

    String INCORRECT_ADMIN = "INCORRECT ADMIN CREDENTIALS";

    String EDIT_SCHEDULE = "UPDATED SCHEDULER SETTINGS";

    String SYNC_RUN = "SYNC RUN";

    String SYNC_SCHEDULED = "SYNC SCHEDULED";

    String SYNC_DISABLED = "SYNC DISABLED";

    String LDAPS_CERTIFICATE = "LDAPS CERTIFICATE FETCHED";

    /**
     * These four differ in style from the event labels, so they should not be mixed up with them.
     */
    String IPADDRESS = "IpAddress";

    String USERNAME = "Username";

    String TIMESTAMP = "Timestamp";

    String ACTION = "Action";

    String ADD_USER_STORE = "USER STORE ADDED";

    String USER_STORE_FAILED = "FAILED ADDING USER STORE";

    String ADMIN_NOT_CONFIGURED = "ADMIN NOT CONFIGURED";

    String INCORRECT_ROLE = "ACCESS DENIED";

    String ADDITIONAL_ADMIN_LOGOUT = "ADDITIONAL ADMIN LOGOUT";

    String ADDITIONAL_ADMIN_LOGIN = "ADDITIONAL ADMIN LOGIN";
}

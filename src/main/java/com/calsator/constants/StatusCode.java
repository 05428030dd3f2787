/*
 * Status code strings, each equal to its constant name, covering a plain success or error and
 * account and login conditions such as lockout, expiry and unknown users.
 */
package com.calsator.constants;

public interface StatusCode {
    /**
     * SUCCESS and ERROR carry the same values as the ActionConstants entries, so string
     * comparisons across both interfaces match.
     */
    String SUCCESS = "SUCCESS";

    String ERROR = "ERROR";

    String NOT_CONFIGURED = "NOT_CONFIGURED";

    String BIND = "BIND";

    String LOGIN = "LOGIN";

    String EXPIRED = "EXPIRED";

    String ACCOUNT_LOCKED_OUT
            = "ACCOUNT_LOCKED_OUT";

    String PASSWORD_EXPIRED
            = "PASSWORD_EXPIRED";

    String ACCOUNT_DISABLED
            = "ACCOUNT_DISABLED";

    String LOGIN_OUTSIDE_TIME
            = "LOGIN_OUTSIDE_TIME";

    String ACCOUNT_EXPIRED
            = "ACCOUNT_EXPIRED";

    String USER_NOT_FOUND
            = "USER_NOT_FOUND";
}

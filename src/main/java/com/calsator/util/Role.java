package com.calsator.util;

/**
 * Roles the IdP returns for its users.
 */
public class Role {

    public static boolean isAdditionalAdmin(String role) {
        return Constants.ROLES.ADDITIONAL_ADMIN.equals(role);
    }
}

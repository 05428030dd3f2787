package com.calsator.dto;

/**
 * One user to create in LDAP, copied from a provisioning request.
 */
public class LDAPUser extends LDAPAuthRequest {

    public LDAPUser() {
    }

    public LDAPUser(LDAPAuthRequest request) {
        setUserName(request.getUserName());
        setPassword(request.getPassword());
        setUpdatedPassword(request.getUpdatedPassword());
        setMail(request.getMail());
        setPhone(request.getPhone());
        setUserSn(request.getUserSn());
        setfName(request.getfName());
    }
}

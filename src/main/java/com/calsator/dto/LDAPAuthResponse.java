/*
 * Mutable carrier for an authentication outcome: a numeric authResult, action and status code
 * strings, a status message, a mail value, an LDAPUsers object and a map of profile attributes.
 * The five-argument constructor fills only the scalar fields, so ldapUsers and profileAttributes
 * stay null until their setters run. toString prints every field.
 */
package com.calsator.dto;

import java.util.HashMap;

public class LDAPAuthResponse {

    /**
     * Primitive int, so it is 0 after the no-argument constructor rather than unset.
     */
    private int authResult;

    private String action;

    private String statusCode;

    private String statusMessage;

    private String mail;

    private LDAPUsers ldapUsers;


    /**
     * No access modifier, so classes in com.calsator.dto can read or replace the map directly
     * without the setter; it is typed as HashMap, so the setter accepts only a HashMap, not any
     * Map.
     */
    HashMap<String, String> profileAttributes;

    public LDAPAuthResponse() {
    }

    /**
     * Parameter order differs from field order: authResult comes last, after mail.
     */
    public LDAPAuthResponse(String action, String statusCode, String statusMessage, String mail, int authResult) {
        this.action = action;
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.mail = mail;
        this.authResult = authResult;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public int getAuthResult() {
        return authResult;
    }

    public void setAuthResult(int authResult) {
        this.authResult = authResult;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public LDAPUsers getLdapUsers() {
        return ldapUsers;
    }

    public void setLdapUsers(LDAPUsers ldapUsers) {
        this.ldapUsers = ldapUsers;
    }

    public HashMap<String, String> getProfileAttributes() {
        return profileAttributes;
    }

    public void setProfileAttributes(HashMap<String, String> profileAttributes) {
        this.profileAttributes = profileAttributes;
    }

    @Override
    public String toString() {
        return "LDAPAuthResponse{" +
                "authResult=" + authResult +
                ", action='" + action + '\'' +
                ", statusCode='" + statusCode + '\'' +
                ", statusMessage='" + statusMessage + '\'' +
                ", mail='" + mail + '\'' +
                ", ldapUsers=" + ldapUsers +
                ", profileAttributes=" + profileAttributes +
                '}';
    }
}

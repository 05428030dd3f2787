/*
 * Serializable bean holding LDAP connection settings, admin credentials, the LDAP attributes
 * mapped to user profile fields, search bases, and two string lists, idpUserProfileFieldNames and
 * idpUserProfileFieldValues. Each list can be filled three ways: by a plain list setter, by a
 * FromString setter that splits on ';', or by a Jackson setter that accepts either a ';'-joined
 * string or a JSON array. The AsString getters join a list back with ';' and are kept out of JSON
 * output by @JsonIgnore. Every other field is a plain getter and setter pair with no validation.
 * toString prints every field except bindAccountPassword, adminPassword and adminPasswordChanged.
 */
package com.calsator.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GatewayConfiguration implements Serializable {

    /*
     * LDAP server link. i.e. contains the IP address of the LDAP server
     * with the port number.
     */
    private String ldapServer;

    /*
     * DN of the user used for connecting to the LDAP server
     * i.e. cn=admin,cn=Users,dc=example,dc=com
     */
    private String bindAccountDN;

    /* Password of the service account. */
    private String bindAccountPassword;

    /*
     * The RDN (Relative Distinguished Name) of the user.
     * i.e. cn=$username
     */
    private String dnAttribute;

    /*
     * The LDAP filter used for searching a user in the LDAP server.
     * i.e. (cn=$username)
     */
    private String ldapSearchFilter;

    private String adminUsername;

    private String adminPassword;

    private String adminPasswordChanged;

    /*
     * The LDAP attribute mapped to firstname.
     * i.e. cn
     */
    private String firstNameAttribute;

    /*
     * The LDAP attribute mapped to username.
     * i.e. uid
     */
    private String usernameAttribute;

    /*
     * The LDAP attribute mapped to lastname.
     * i.e. sn
     */
    private String lastNameAttribute;

    /*
     * The LDAP attribute mapped to email.
     * i.e. mail
     */
    private String emailAttribute;

    /*
     * The LDAP attribute mapped to mobile Number
     * i.e. telephonenumber, mobile, homephone
     */
    private String phoneAttribute;

    private String searchBase;

    private String searchBaseForGroups;

    private String domainName;

    private String identifier;

    private String ldapAttributes;

    private String groupAttribute;

    private String groupNameAttribute;

    /**
     * The FromString setter and the Jackson setter always assign a non-null list, but the plain
     * list setter stores whatever it is given, including null.
     */
    private List<String> idpUserProfileFieldNames;

    private List<String> idpUserProfileFieldValues;

    /**
     * Boolean wrapper rather than boolean, so a configuration that never set it holds null, which
     * is distinct from false; unboxing it while null throws NullPointerException.
     */
    private Boolean addToScheduler;

    public String getBindAccountDN() {
        return bindAccountDN;
    }

    public void setBindAccountDN(String bindAccountDN) {
        this.bindAccountDN = bindAccountDN;
    }

    public String getBindAccountPassword() {
        return bindAccountPassword;
    }

    public void setBindAccountPassword(String bindAccountPassword) {
        this.bindAccountPassword = bindAccountPassword;
    }

    public String getLdapServer() {
        return ldapServer;
    }

    public void setLdapServer(String ldapServer) {
        this.ldapServer = ldapServer;
    }

    public String getLdapSearchFilter() {
        return ldapSearchFilter;
    }

    public void setLdapSearchFilter(String ldapSearchFilter) {
        this.ldapSearchFilter = ldapSearchFilter;
    }

    public String getDnAttribute() {
        return dnAttribute;
    }

    public void setDnAttribute(String dnAttribute) {
        this.dnAttribute = dnAttribute;
    }

    public String getAdminUsername() {
        return adminUsername;
    }

    public void setAdminUsername(String adminUsername) {
        this.adminUsername = adminUsername;
    }

    public String getAdminPassword() {
        return adminPassword;
    }

    public void setAdminPassword(String adminPassword) {
        this.adminPassword = adminPassword;
    }

    public String getAdminPasswordChanged() {
        return adminPasswordChanged;
    }

    public void setAdminPasswordChanged(String adminPasswordChanged) {
        this.adminPasswordChanged = adminPasswordChanged;
    }

    public String getFirstNameAttribute() {
        return firstNameAttribute;
    }

    public void setFirstNameAttribute(String firstNameAttribute) {
        this.firstNameAttribute = firstNameAttribute;
    }

    public String getLastNameAttribute() {
        return lastNameAttribute;
    }

    public void setLastNameAttribute(String lastNameAttribute) {
        this.lastNameAttribute = lastNameAttribute;
    }

    public String getEmailAttribute() {
        return emailAttribute;
    }

    public void setEmailAttribute(String emailAttribute) {
        this.emailAttribute = emailAttribute;
    }

    public String getUsernameAttribute() {
        return usernameAttribute;
    }

    public void setUsernameAttribute(String usernameAttribute) {
        this.usernameAttribute = usernameAttribute;
    }

    public String getPhoneAttribute() {
        return phoneAttribute;
    }

    public void setPhoneAttribute(String phoneAttribute) {
        this.phoneAttribute = phoneAttribute;
    }

    public String getSearchBase() {
        return searchBase;
    }

    public void setSearchBase(String searchBase) {
        this.searchBase = searchBase;
    }

    public String getSearchBaseForGroups() {
        return searchBaseForGroups;
    }

    public void setSearchBaseForGroups(String searchBaseForGroups) {
        this.searchBaseForGroups = searchBaseForGroups;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getLdapAttributes() {
        return ldapAttributes;
    }

    public void setLdapAttributes(String ldapAttributes) {
        this.ldapAttributes = ldapAttributes;
    }

    public List<String> getIdpUserProfileFieldNames() {
        return idpUserProfileFieldNames;
    }

    @JsonIgnore
    public String getIdpUserProfileFieldNamesAsString() {
        // StringUtils.join returns null for a null list and "" for an empty one; ["mail","phone"]
        // becomes "mail;phone". Splitting this string with setIdpUserProfileFieldNamesFromString
        // restores the same list only when no element contains ';' and the last element is not
        // empty.
        return StringUtils.join(idpUserProfileFieldNames,";");
    }

    public void setIdpUserProfileFieldNames(List<String> idpUserProfileFieldNames) {
        this.idpUserProfileFieldNames = idpUserProfileFieldNames;
    }

    public void setIdpUserProfileFieldNamesFromString(String idpUserProfileFieldNames) {
        // isNotBlank is false for null, "" and whitespace-only input, and each of these yields an
        // empty list.
        if (StringUtils.isNotBlank(idpUserProfileFieldNames)) {
            // String.split drops trailing empty pieces but keeps inner and leading ones: "a;;b"
            // gives [a, "", b], ";a" gives ["", a], and "a;b;" gives [a, b]. Arrays.asList returns
            // a fixed-size list, so add or remove on it throws UnsupportedOperationException,
            // while the blank branch gives a growable ArrayList.
            this.idpUserProfileFieldNames = Arrays.asList(idpUserProfileFieldNames.split(";"));
        } else {
            this.idpUserProfileFieldNames = new ArrayList<>();
        }
    }

    public List<String> getIdpUserProfileFieldValues() {
        return idpUserProfileFieldValues;
    }

    /**
     * Joins idpUserProfileFieldValues with the same ';' rules as
     * getIdpUserProfileFieldNamesAsString.
     */
    @JsonIgnore
    public String getIdpUserProfileFieldValuesAsString() {
        return StringUtils.join(idpUserProfileFieldValues, ";");
    }

    public void setIdpUserProfileFieldValues(List<String> idpUserProfileFieldValues) {
        this.idpUserProfileFieldValues = idpUserProfileFieldValues;
    }

    public void setIdpUserProfileFieldValuesFromString(String idpUserProfileFieldValues) {
        if (StringUtils.isNotBlank(idpUserProfileFieldValues)) {
            // The same split rules and the fixed-size result apply here as in
            // setIdpUserProfileFieldNamesFromString.
            this.idpUserProfileFieldValues = Arrays.asList(idpUserProfileFieldValues.split(";"));
        } else {
            this.idpUserProfileFieldValues = new ArrayList<>();
        }
    }

    public Boolean getAddToScheduler() {
        return addToScheduler;
    }

    public void setAddToScheduler(Boolean addToScheduler) {
        this.addToScheduler = addToScheduler;
    }

    public String getGroupAttribute() {
        return groupAttribute;
    }

    public void setGroupAttribute(String groupAttribute) {
        this.groupAttribute = groupAttribute;
    }

    public String getGroupNameAttribute() {
        return groupNameAttribute;
    }

    public void setGroupNameAttribute(String groupNameAttribute) {
        this.groupNameAttribute = groupNameAttribute;
    }

    /**
     * Jackson binds the JSON property idpUserProfileFieldValues to this method, which takes the
     * raw value instead of a typed list. A JSON string is split on ';' just like the FromString
     * setter. A JSON array has each element converted with String.valueOf, so [1, "x", null]
     * becomes ["1", "x", "null"]. Any other value, including JSON null, a number or an object,
     * results in an empty list rather than an error.
     */
    @JsonSetter("idpUserProfileFieldValues")
    public void handleIdpUserProfileFieldValues(Object value) {
        if (value instanceof String) {
            String text = (String) value;
            this.idpUserProfileFieldValues = StringUtils.isNotBlank(text) ? Arrays.asList(text.split(";")) : new ArrayList<>();
        } else if (value instanceof List) {
            List<String> result = new ArrayList<>();
            for (Object o : (List<?>) value) {
                result.add(String.valueOf(o));
            }
            this.idpUserProfileFieldValues = result;
        } else {
            this.idpUserProfileFieldValues = new ArrayList<>();
        }
    }

    /**
     * Handles the JSON property idpUserProfileFieldNames with exactly the same three cases as
     * handleIdpUserProfileFieldValues; a change to one should be mirrored in the other.
     */
    @JsonSetter("idpUserProfileFieldNames")
    public void handleIdpUserProfileFieldNames(Object value) {
        if (value instanceof String) {
            String text = (String) value;
            this.idpUserProfileFieldNames = StringUtils.isNotBlank(text) ? Arrays.asList(text.split(";")) : new ArrayList<>();
        } else if (value instanceof List) {
            List<String> result = new ArrayList<>();
            for (Object o : (List<?>) value) {
                result.add(String.valueOf(o));
            }
            this.idpUserProfileFieldNames = result;
        } else {
            this.idpUserProfileFieldNames = new ArrayList<>();
        }
    }

    /**
     * Lists are printed through List.toString, so a names list prints as ['[mail, phone]'] inside
     * the quotes, and a null list prints as 'null'.
     */
    @Override
    public String toString() {
        return "GatewayConfiguration{" +
                "ldapServer='" + ldapServer + '\'' +
                ", bindAccountDN='" + bindAccountDN + '\'' +
                ", dnAttribute='" + dnAttribute + '\'' +
                ", ldapSearchFilter='" + ldapSearchFilter + '\'' +
                ", adminUsername='" + adminUsername + '\'' +
                ", firstNameAttribute='" + firstNameAttribute + '\'' +
                ", lastNameAttribute='" + lastNameAttribute + '\'' +
                ", usernameAttribute='" + usernameAttribute + '\'' +
                ", emailAttribute='" + emailAttribute + '\'' +
                ", phoneAttribute='" + phoneAttribute + '\'' +
                ", groupAttribute='" + groupAttribute + '\'' +
                ", searchBase='" + searchBase + '\'' +
                ", searchBaseForGroups='" + searchBaseForGroups + '\'' +
                ", groupNameAttribute='" + groupNameAttribute + '\'' +
                ", domainName='" + domainName + '\'' +
                ", identifier='" + identifier + '\'' +
                ", ldapAttributes='" + ldapAttributes + '\'' +
                ", idpUserProfileFieldNames='" + idpUserProfileFieldNames + '\'' +
                ", idpUserProfileFieldValues='" + idpUserProfileFieldValues + '\'' +
                ", addToScheduler='" + addToScheduler + '\'' +
                '}';
    }
}

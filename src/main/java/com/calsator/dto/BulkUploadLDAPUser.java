/*
 * Carries one directory user to the IdP's bulk create, update and delete calls. Lombok supplies
 * the accessors and an empty constructor. The two-argument constructor fills only the customer id
 * and username and leaves every other field null.
 */
package com.calsator.dto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One user sent to the IdP in the bulk create, update and delete calls.
 */
@Data
@NoArgsConstructor
public class BulkUploadLDAPUser {

    private String username;
    private String fname;
    private String lname;
    private String primaryEmail;
    private String primaryPhone;
    private String markForDeletion;
    private String userAction;
    private Long customerId;
    private List<LDAPGroup> groups;
    private Map<String, String> idpUserProfileFields;
    private HashMap<String, String> extraAttributes;

    public BulkUploadLDAPUser(Long customerId, String username) {
        this.customerId = customerId;
        this.username = username;
    }
}

package com.calsator.dto;

import lombok.Data;

/**
 * JSON body of the REST calls. The first-name accessors keep the names getfName/setfName.
 */
@Data
public class LDAPAuthRequest {

    private String userName;
    private String password;
    private String updatedPassword;
    private String mail;
    private String phone;
    private String userSn;
    private String fName;

    public String getfName() {
        return fName;
    }

    public void setfName(String fName) {
        this.fName = fName;
    }
}

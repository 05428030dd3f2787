/*
 * Lombok data holder for a directory group: name, dn, cn, memberOf and groupNameAttributeValue;
 * the one-argument constructor sets only the name.
 */
package com.calsator.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.codehaus.jackson.annotate.JsonProperty;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class LDAPGroup {
    @JsonProperty("name")
    private String name;
    private String dn;
    private String cn;
    /**
     * Starts as an empty ArrayList, but the all-arguments constructor or the setter can replace it
     * with null.
     */
    private List<String> memberOf = new ArrayList<>();
    private String groupNameAttributeValue;

    public LDAPGroup(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "LDAPGroup{" +
                "name='" + name + '\'' +
                ", dn='" + dn + '\'' +
                ", cn='" + cn + '\'' +
                ", memberOf=" + memberOf +
                '}';
    }
}

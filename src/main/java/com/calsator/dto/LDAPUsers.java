/*
 * Lombok-generated holder for LDAP users, groups and a group graph; its toString prints only the
 * user list.
 */
package com.calsator.dto;

import com.calsator.graph.GroupsGraph;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class LDAPUsers {

    private List<LDAPUser> usersList;
    private List<LDAPGroup> groupsList;
    private GroupsGraph graph;
    /**
     * Starts as an empty list, while the other fields stay null until set.
     */
    private List<LDAPGroup> edgeListForGraph = new ArrayList<>();

    @Override
    public String toString() {
        return "LDAPUsers{" +
                "usersList=" + usersList +
                '}';
    }
}

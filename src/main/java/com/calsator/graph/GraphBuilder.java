package com.calsator.graph;

import com.calsator.dto.LDAPGroup;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Graph construction component responsible for building graph structure from LDAP groups.
 * This class handles the initial graph building from group hierarchy data.
 */
public class GraphBuilder {
    private static final Logger LOGGER = LogManager.getLogger(GraphBuilder.class);

    /**
     * Builds a new graph structure from the provided LDAP groups.
     * Creates a completely new GraphStructure instance with the built relationships.
     *
     * @param ldapGroups List of LDAP groups to build graph from
     * @return New GraphStructure with all group relationships
     */
    GraphStructure buildFromLdapGroups(List<LDAPGroup> ldapGroups) {
        GraphStructure structure = new GraphStructure();

        for (LDAPGroup group : ldapGroups) {
            // Only the group DN is lowercased; parent names are only trimmed.
            String groupName = sanitizeGroupName(group.getDn().toLowerCase());

            if (groupName == null) {
                LOGGER.warn("Skipping group with null or empty name");
                continue;
            }

            structure.addGroup(groupName);
            addParentRelationships(structure, groupName, group.getMemberOf());
        }

        return structure;
    }


    //TODO : correct your logic , u might be creating not existing dn
    /**
     * Sanitizes group name by trimming whitespace
     */
    private String sanitizeGroupName(String groupName) {
        // Returns null for null or blank input so callers can skip the name.
        return (groupName != null && !groupName.trim().isEmpty()) ? groupName.trim() : null;
    }

    /**
     * Adds parent relationships for a group
     */
    private void addParentRelationships(GraphStructure structure, String groupName, List<String> parents) {
        if (parents == null) {
            return;
        }

        for (String parent : parents) {
            String sanitizedParent = sanitizeGroupName(parent);

            if (sanitizedParent == null) {
                continue;
            }

            // addGroup must run before addEdge, because addEdge looks up both names and fails for
            // an unknown one. The child was already added by the caller.
            structure.addGroup(sanitizedParent); // Ensure parent exists
            // Duplicate memberOf entries collapse into one edge because the adjacency lists are
            // sets.
            structure.addEdge(sanitizedParent, groupName); // Parent -> Child
        }
    }
}

/*
 * Writes a group graph to the log as indented subtrees followed by a list of strongly connected
 * components. printHierarchy chooses the subtree roots, hands each subtree to HierarchyPrinter,
 * and then always calls printSCCs with the same component map, so the component list follows the
 * tree in the output.
 */
package com.calsator.graph.printer;

import com.calsator.graph.GraphStructure;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Responsible for printing groups graph structure
 */
public class GroupsGraphPrinter {
    
	private static final Logger LOGGER = LogManager.getLogger(GroupsGraphPrinter.class);
    /**
     * Print only SCCs (strongly connected components)
     * @param sccIdToGroups map of SCC ID to group names
     */
    public void printSCCs(Map<Integer, Set<String>> sccIdToGroups) {
    	
        LOGGER.info("=== Strongly Connected Components ===");
        if (sccIdToGroups.isEmpty()) {
        	LOGGER.info("No SCCs computed. Run buildGraph() first.");
            return;
        }
        
        // Only components of two or more groups are logged, ordered by component id, with names
        // copied into a TreeSet so they print alphabetically; for example {2=[b, a], 1=[c]} logs
        // just "SCC 2 (2 groups): [a, b]".
        sccIdToGroups.entrySet().stream()
            .filter(entry -> entry.getValue().size() > 1)
            .sorted(Map.Entry.comparingByKey())
            .forEach(entry -> {
                int sccId = entry.getKey();
                Set<String> sortedGroups = new TreeSet<>(entry.getValue());
                LOGGER.info("SCC {} ({} groups): {}", sccId, sortedGroups.size(), sortedGroups);
            });
    }
    
    /**
     * Print the hierarchy tree (delegates to HierarchyPrinter)
     */
    public void printHierarchy(GraphStructure graphStructure, List<String> rootGroups, 
                               Map<Integer, Set<String>> sccIdToGroups) {
    	LOGGER.info("=== Group Hierarchy (with SCCs highlighted) ===");
        
        // With no roots, every group, taken in sorted order, is printed as its own subtree, so a
        // group reachable from another appears more than once.
        if (rootGroups.isEmpty()) {
        	LOGGER.info("No root groups found. Printing all groups:");
            graphStructure.getAllGroups().stream()
                    .sorted()
                    .forEach(group -> {
                        HierarchyPrinter hierarchyPrinter = new HierarchyPrinter(graphStructure);
                        hierarchyPrinter.printSubtree(group, 0);
                    });
        } else {
			HierarchyPrinter hierarchyPrinter = new HierarchyPrinter(graphStructure);

            rootGroups.forEach(root -> {
                hierarchyPrinter.printSubtree(root, 0);
            });
        }
        
        printSCCs(sccIdToGroups);
    }
}

package com.calsator.graph.printer;

import com.calsator.graph.GraphStructure;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Responsible for printing the hierarchical structure of groups
 */
public class HierarchyPrinter {
    
	private static final Logger LOGGER = LogManager.getLogger(HierarchyPrinter.class);
	
    private final GraphStructure graph;
    
    HierarchyPrinter(GraphStructure graph) {
        this.graph = graph;
    }
    
    /**
     * Print subtree for a given group
     * @param group group name
     * @param depth current depth in tree
     */
    void printSubtree(String group, int depth) {
        // A fresh set per call keeps cycle tracking local to this starting group.
        Set<String> visited = new HashSet<>();
        printSubtreeRecursive(group, visited, depth);
    }
    
    /**
     * Recursively print subtree
     * @param group current group
     * @param visited visited groups in current path
     * @param depth current depth
     */
    private void printSubtreeRecursive(String group, Set<String> visited, int depth) {
        
        // Each level adds two spaces, so depth 3 gives six spaces.
        String indent = repeat("  ", depth);
        
        // Check for cycle
        if (visited.contains(group)) {
        	LOGGER.info("{}├── {} [CYCLE DETECTED]", indent, group);
            return;
        }
        
        visited.add(group);
        
        LOGGER.info("{}├── {}", indent, group);
        
        // Print children (sorted for consistent output)
        List<String> sortedChildren = graph.getChildren(group).stream()
                .sorted()
                .collect(Collectors.toList());
        
        for (String child : sortedChildren) {
            printSubtreeRecursive(child, visited, depth + 1);
        }
        
        // Removing on the way back keeps visited scoped to the path. Without it, shared
        // descendants would be reported as cycles.
        visited.remove(group);
    }
    
    /**
     * Helper method to repeat a string
     */
    private String repeat(String str, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(str);
        }
        return sb.toString();
    }
}

package com.calsator.graph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements Kosaraju's algorithm for finding Strongly Connected Components (SCCs)
 * 
 * Algorithm steps:
 * 1. First pass: Perform DFS on original graph and push nodes to a stack
 * 2. Transpose the graph (reverse all edges)
 * 3. Second pass: Process nodes from stack in reverse order, perform DFS on transposed graph
 * 4. Each DFS tree in the transposed graph is an SCC
 */
public class KosarajuSCCAlgorithm {
    
    private final GraphStructure graph;
    
    KosarajuSCCAlgorithm(GraphStructure graph) {
        this.graph = graph;
    }
    
    /**
     * Find all strongly connected components using Kosaraju's algorithm
     * @return List of SCCs, where each SCC is a set of group names
     */
    List<Set<String>> findSCCs() {
        // Every group lands in exactly one set, and a group on no cycle forms a singleton. An
        // empty graph gives an empty list. Components come out in the order their start nodes
        // leave the stack.
        List<Set<String>> components = new ArrayList<>();
        Set<String> visited = new HashSet<>();
        Deque<String> finishingOrder = new ArrayDeque<>();
        
        // Step 1: Do DFS on original graph and fill stack
        for (String node : graph.getAllGroups()) {
            // Restarting from each unvisited group covers the parts that the first group cannot
            // reach.
            if (!visited.contains(node)) {
                fillOrder(node, visited, finishingOrder);
            }
        }
        
        // Step 2: Get transposed graph (not needed in implementation, but conceptually)
        // We'll work directly with parents instead of creating a separate transposed graph
        
        // Step 3: Process nodes in decreasing finishing order on transposed graph
        visited.clear();
        
        while (!finishingOrder.isEmpty()) {
            // pop returns the latest-finishing node first. Starting there, the reverse walk stays
            // inside its own component, because any other component it could reach is already
            // claimed.
            String node = finishingOrder.pop();
            if (!visited.contains(node)) {
                // Found a new SCC
                Set<String> component = new HashSet<>();
                dfsOnTranspose(node, visited, component);
                components.add(component);
            }
        }
        
        return components;
    }
    
    /**
     * First DFS pass on original graph - fills finishing order
     * @param node current node
     * @param visited set of visited nodes
     * @param finishingOrder stack to store nodes in finishing order
     */
    private void fillOrder(String node, Set<String> visited, Deque<String> finishingOrder) {
        // Marking the node before recursing stops cycles from looping. The node is pushed only
        // after the children it visits.
        visited.add(node);
        
        // Visit all children (original graph direction)
        for (String child : graph.getChildren(node)) {
            if (!visited.contains(child)) {
                fillOrder(child, visited, finishingOrder);
            }
        }
        
        // Push node to stack after visiting all children
        finishingOrder.push(node);
    }
    
    /**
     * Second DFS pass on transposed graph - finds SCC components
     * @param node current node
     * @param visited set of visited nodes
     * @param component current SCC being built
     */
    private void dfsOnTranspose(String node, Set<String> visited, Set<String> component) {
        // visited carries over between components, so a parent already claimed by an earlier
        // component is not pulled in again.
        visited.add(node);
        component.add(node);
        
        // Visit all parents (equivalent to children in transposed graph)
        for (String parent : graph.getParents(node)) {
            if (!visited.contains(parent)) {
                dfsOnTranspose(parent, visited, component);
            }
        }
    }
}

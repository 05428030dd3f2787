/*
 * Holds a directed group graph as two mirrored adjacency maps, parent to children and child to
 * parents, plus the set of known groups.
 */
package com.calsator.graph;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GraphStructure {
    private final Map<String, Set<String>> parentToChildren = new HashMap<>();
    private final Map<String, Set<String>> childToParents = new HashMap<>();
    private final Set<String> allGroups = new HashSet<>();

    public void clear() {
        parentToChildren.clear();
        childToParents.clear();
        allGroups.clear();
    }

    public void copyFrom(GraphStructure other) {
        clear();
        allGroups.addAll(other.allGroups);
        other.parentToChildren.forEach((k, v) -> parentToChildren.put(k, new HashSet<>(v)));
        other.childToParents.forEach((k, v) -> childToParents.put(k, new HashSet<>(v)));
    }

    /**
     * Idempotent; registering a group gives it empty sets in both maps, which addEdge relies on.
     */
    public void addGroup(String groupName) {
        allGroups.add(groupName);
        parentToChildren.computeIfAbsent(groupName, k -> new HashSet<>());
        childToParents.computeIfAbsent(groupName, k -> new HashSet<>());
    }

    /**
     * Both ends must have been added with addGroup first, since get returns null for an unknown
     * name and the add would then throw; the edge is recorded in both directions.
     */
    public void addEdge(String parent, String child) {
        parentToChildren.get(parent).add(child);
        childToParents.get(child).add(parent);
    }

    /**
     * Returns the stored set itself for a known group, not a copy, and an immutable empty set for
     * an unknown one.
     */
    public Set<String> getChildren(String group) {
        return parentToChildren.getOrDefault(group, Collections.emptySet());
    }

    public Set<String> getParents(String group) {
        return childToParents.getOrDefault(group, Collections.emptySet());
    }

    public Set<String> getAllGroups() {
        return Collections.unmodifiableSet(allGroups);
    }

    boolean containsGroup(String group) {
        return allGroups.contains(group);
    }

    public Map<String, Set<String>> getGraphCopy() {
        Map<String, Set<String>> copy = new HashMap<>();
        parentToChildren.forEach((k, v) -> copy.put(k, new HashSet<>(v)));
        return copy;
    }
}

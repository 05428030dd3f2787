package com.calsator.graph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Analysis component that computes ancestors and provides graph analysis services.
 * Depends on SCC information to optimize ancestor calculations.
 */
public class GraphAnalysis {
    private static final Logger LOGGER = LogManager.getLogger(GraphAnalysis.class);

    /**
     * These three maps are the caller's own instances, held by reference, and are not copied.
     */
    private Map<String, Integer> groupToSccId;                                             // group to SCC ID
    private Map<Integer, Set<String>> sccIdToGroups;                                                      // SCC ID to groups
    private Map<Integer, Set<Integer>> sccIncomingEdges;                                                 // incoming edges into SCC
    private final Map<Integer, Set<Integer>> sccReachableAncestors = new HashMap<>();     // ancestor SCCs of each SCC

    /**
     * Initializes the analyzer with graph data from SCC algorithm
     */
    public void initialize(Map<String, Integer> groupToSccId,
                           Map<Integer, Set<String>> sccIdToGroups,
                           Map<Integer, Set<Integer>> sccIncomingEdges) {
        if (groupToSccId == null || sccIdToGroups == null || sccIncomingEdges == null) {
            throw new IllegalArgumentException("Input maps to build Graph must not be null");
        }

        this.groupToSccId = groupToSccId;
        this.sccIdToGroups = sccIdToGroups;
        this.sccIncomingEdges = sccIncomingEdges;

        // The closure is recomputed on every initialize because the caller refills the same maps
        // on each rebuild.
        computeSccAncestorClosure();
    }

    /**
     * Computes transitive closure of ancestors for each SCC
     */
    private void computeSccAncestorClosure() {
        // Cleared because this map lives across rebuilds, and SCC ids from an earlier build would
        // otherwise remain.
        sccReachableAncestors.clear();

        for (Integer sccId : sccIdToGroups.keySet()) {
            Set<Integer> visited = new HashSet<>();
            Deque<Integer> stack = new ArrayDeque<>();
            stack.push(sccId); // start from the current SCC

            // Depth-first walk over the incoming edges. The start SCC is never marked visited, so
            // it ends up in its own set only if an edge cycles back to it, and inter-SCC edges
            // form no cycle.
            while (!stack.isEmpty()) {
                int current = stack.pop();
                for (int parent : sccIncomingEdges.getOrDefault(current, Collections.emptySet())) {
                    if (visited.add(parent)) {
                        stack.push(parent);
                    }
                }
            }

            // For example, with SCC edges 0 -> 1 -> 2, SCC 2 gets {0, 1} and SCC 0 gets {}. Each
            // SCC is walked separately.
            sccReachableAncestors.put(sccId, visited); // only proper ancestors
        }
    }

    /**
     * Returns all ancestors of a group (via SCC graph)
     */
    public List<String> getAllAncestors(String groupName) {
        // initialize must have been called first, otherwise groupToSccId is null here.
        if (!groupToSccId.containsKey(groupName)) {
            LOGGER.warn("Group '{}' not found in SCC map", groupName);
            return Collections.emptyList();
        }

        int sccId = groupToSccId.get(groupName);
        Set<Integer> reachable = new HashSet<>();
        // The result includes the group itself and every group sharing its cycle. For example, if
        // a and b are members of each other, both appear for either one.
        reachable.add(sccId); // include own SCC
        reachable.addAll(sccReachableAncestors.getOrDefault(sccId, Collections.emptySet()));

        Set<String> result = new HashSet<>();
        for (int id : reachable) {
            result.addAll(sccIdToGroups.getOrDefault(id, Collections.emptySet()));
        }

        // Sort results for consistent output
        List<String> sorted = new ArrayList<>(result);
        Collections.sort(sorted);
        return sorted;
    }
}

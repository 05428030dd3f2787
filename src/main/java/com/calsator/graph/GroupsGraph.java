/*
 * Builds a parent-to-child graph of LDAP groups, collapses its cycles into strongly connected
 * components and answers root and ancestor queries over it. buildGraph copies the builder's graph
 * into the held structure, groups nodes with Kosaraju's algorithm, numbers and links the
 * components, then hands those maps to GraphAnalysis. The three SCC maps are passed by reference,
 * so clearing or refilling them here changes what the analysis reads.
 */
package com.calsator.graph;

import com.calsator.dto.GroupInfo;
import com.calsator.dto.LDAPGroup;
import com.calsator.graph.printer.GroupsGraphPrinter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.Data;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Facade for LDAP group graph operations. Coordinates between graph building,
 * SCC analysis, and hierarchy analysis components.
 */
@Data
public class GroupsGraph {
    private static final Logger LOGGER = LogManager.getLogger(GroupsGraph.class);

    private final GraphStructure graphStructure;
    private final GraphAnalysis graphAnalysis;
    private final GroupsGraphPrinter printer;

    public Map<String , GroupInfo> grpDnToGroupInfo = new HashMap<>();
    private AtomicBoolean isSetForDn = new AtomicBoolean(Boolean.FALSE);


    private Map<String, Integer> groupToSccId = new HashMap<>();
    private Map<Integer, Set<String>> sccIdToGroups = new HashMap<>();
    private Map<Integer, Set<Integer>> sccIncomingEdges = new HashMap<>();

    /**
     * Only stores the given map and sets the flag; no graph is built and the analysis is not
     * initialized on this path.
     */
    public GroupsGraph(Map<String , GroupInfo> map) {
        this.graphStructure = new GraphStructure();
        this.graphAnalysis = new GraphAnalysis();
        this.printer = new GroupsGraphPrinter();
        setIsSetForDn(new AtomicBoolean(Boolean.TRUE));
        setGrpDnToGroupInfo(map);
    }

    public GroupsGraph(List<LDAPGroup> ldapGroups) {
        validateInput(ldapGroups);
        this.graphStructure = new GraphStructure();
        this.graphAnalysis = new GraphAnalysis();
        this.printer = new GroupsGraphPrinter();
        LOGGER.debug("Creating graph for {} LDAP groups", ldapGroups.size());
        buildGraph(ldapGroups);
    }

    /**
     * Builds the complete graph including SCC detection and analysis
     */
    public void buildGraph(List<LDAPGroup> ldapGroups) {
        validateInput(ldapGroups);
        clearState();

        // Step 1: Build the graph structure
        GraphBuilder graphBuilder = new GraphBuilder();
        GraphStructure newGraphStructure = graphBuilder.buildFromLdapGroups(ldapGroups);
        // The structure field is final, so a rebuild copies the fresh graph into the existing
        // instance instead of replacing it.
        graphStructure.copyFrom(newGraphStructure);

        LOGGER.debug("Built graph with {} groups", graphStructure.getAllGroups().size());

        // Step 2: Find SCCs (Strongly Connected Components)
        List<Set<String>> sccList = new KosarajuSCCAlgorithm(graphStructure).findSCCs();
        buildSccMappings(sccList);

        // Step 3: Initialize analysis components
        graphAnalysis.initialize(groupToSccId, sccIdToGroups, sccIncomingEdges);
    }

    /**
     * Roots are groups with no parents at all; groups inside a cycle have parents and so never
     * appear here, even if nothing outside the cycle points at them.
     */
    public List<String> getRootGroups() {
        return graphStructure.getAllGroups().stream()
                .filter(group -> graphStructure.getParents(group).isEmpty())
                .sorted()
                .collect(Collectors.toList());
    }

    public Map<String, Set<String>> getGraph() {
        return graphStructure.getGraphCopy();
    }

    public void printSCCs() {
        printer.printSCCs(sccIdToGroups);
    }

    public void printHierarchy() {
        printer.printHierarchy(graphStructure, getRootGroups(), sccIdToGroups);
    }

    public List<String> getAllAncestors(String groupName) {
        return graphAnalysis.getAllAncestors(groupName);
    }

    private void validateInput(List<LDAPGroup> ldapGroups) {
        if (ldapGroups == null) {
            throw new IllegalArgumentException("LDAP group list cannot be null");
        }
    }

    /**
     * Clears all existing state before rebuilding
     */
    private void clearState() {
        // Clearing the shared maps in place leaves GraphAnalysis reading empty data until
        // initialize runs again at the end of buildGraph.
        graphStructure.clear();
        groupToSccId.clear();
        sccIdToGroups.clear();
        sccIncomingEdges.clear();
    }

    /**
     * Builds SCC (Strongly Connected Components) mappings and computes
     * the condensation graph representing relationships between SCCs
     */
    private void buildSccMappings(List<Set<String>> sccList) {
        // Assign each group to its SCC
        IntStream.range(0, sccList.size()).forEach(i -> {
            // Each component's index in the list becomes its id, so ids depend on the order the
            // algorithm returns them.
            Set<String> groupSet = sccList.get(i);
            sccIdToGroups.put(i, groupSet);
            groupSet.forEach(group -> groupToSccId.put(group, i));
        });

        // Build condensation graph (SCC-to-SCC edges)
        graphStructure.getAllGroups().forEach(parent -> {
            // Every group must belong to some component, since unboxing a missing id would throw.
            // With edges a->b, b->a and b->c and components [{a,b},{c}], the first two stay inside
            // id 0 and are dropped, while b->c adds 0 to the incoming set of id 1.
            int fromScc = groupToSccId.get(parent);
            graphStructure.getChildren(parent).stream()
                    .map(groupToSccId::get)
                    .filter(toScc -> toScc != fromScc) // Only inter-SCC edges
                    .forEach(toScc ->
                            sccIncomingEdges.computeIfAbsent(toScc, k -> new HashSet<>())
                                    .add(fromScc)
                    );
        });
    }
}

// Stand-in for the IDE framework's directed graph: nodes in insertion order, each with its outgoing edges.
package io.toro.coder.core.graph;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class DirectedGraph<T> {

	private final Map<T, Set<T>> edges = new LinkedHashMap<>();

	public void addNode(T node) {
		edges.computeIfAbsent(node, n -> new LinkedHashSet<>());
	}

	/** Adds the edge from -> to, adding either node if missing. */
	public void addEdge(T from, T to) {
		addNode(to);
		edges.computeIfAbsent(from, n -> new LinkedHashSet<>()).add(to);
	}

	public Set<T> getNodes() {
		return Collections.unmodifiableSet(edges.keySet());
	}

	public Set<T> getEdgesFrom(T node) {
		return Collections.unmodifiableSet(edges.getOrDefault(node, Collections.emptySet()));
	}
}

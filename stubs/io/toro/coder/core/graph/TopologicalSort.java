// Stand-in for the IDE framework's topological sort (Kahn's algorithm).
package io.toro.coder.core.graph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TopologicalSort {

	private TopologicalSort() {
	}

	/**
	 * Orders the nodes so that every edge a -> b has a before b.
	 * @throws IllegalArgumentException when the graph has a cycle
	 */
	public static <T> List<T> sort(DirectedGraph<T> graph) {
		Map<T, Integer> incoming = new HashMap<>();
		graph.getNodes().forEach(node -> incoming.put(node, 0));
		graph.getNodes().forEach(node -> graph.getEdgesFrom(node).forEach(to -> incoming.merge(to, 1, Integer::sum)));
		Deque<T> ready = new ArrayDeque<>();
		graph.getNodes().stream().filter(node -> incoming.get(node) == 0).forEach(ready::add);
		List<T> sorted = new ArrayList<>();
		while (!ready.isEmpty()) {
			T node = ready.poll();
			sorted.add(node);
			for (T to : graph.getEdgesFrom(node)) {
				if (incoming.merge(to, -1, Integer::sum) == 0) {
					ready.add(to);
				}
			}
		}
		if (sorted.size() != graph.getNodes().size()) {
			throw new IllegalArgumentException("The graph has a cycle");
		}
		return sorted;
	}
}

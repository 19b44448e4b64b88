/*
 * Helpers for the package UI: build a package's status icon, copy a package into a Configuration,
 * and detect dependency cycles. The cycle check puts package names into a DirectedGraph. It starts
 * with one edge from the named package to a proposed dependency, then recursively adds edges from
 * the dependency lists of known packages. A cycle is reported when TopologicalSort.sort throws
 * IllegalArgumentException.
 */
package io.toro.coder.ipackage.ui;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import io.toro.coder.core.graph.DirectedGraph;
import io.toro.coder.core.graph.TopologicalSort;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.util.OverlayImageDescriptor;
import io.toro.martini.ipackage.PackageDependency;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.swt.graphics.Image;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.ObjectExtensions;
import org.eclipse.xtext.xbase.lib.Procedures;

public class PackageUtil {

	public static Image getPackageImage(io.toro.martini.ipackage.Package.Status packageStatus){
		// The started and stopped overlays are exclusive because of the else-if, and a status that
		// is neither gets no top-right overlay. The error overlay is checked separately, so a
		// failed package can carry both overlays.
		Image image = CoderUIPlugin.getImage("integrate_package");
		OverlayImageDescriptor.Builder builder = new OverlayImageDescriptor.Builder(image);

		if(packageStatus.isStarted()){
			builder.topRight(CoderUIPlugin.getImageDescriptor("started_overlay"));
		}else if(packageStatus.isStopped()){
			builder.topRight(CoderUIPlugin.getImageDescriptor("stopped_overlay"));
		}

		if(PackageUIConstants.FAILED_PACKAGE_STATUS.contains(packageStatus)){
			builder.topLeft(CoderUIPlugin.getImageDescriptor("error_overlay"));
		}

		return CoderUIPlugin.getImage(builder.build());
	}

	/**
	 * Copies each field of the package into a new Configuration. Collections are copied into Guava
	 * immutable collections, so later changes to the package's lists do not reach the
	 * configuration. Guava's copyOf throws NullPointerException on a null collection or a null
	 * element.
	 */
	public static io.toro.martini.ipackage.Package.Configuration toPackageConfig(io.toro.martini.ipackage.Package packge){
		io.toro.martini.ipackage.Package.Configuration.Builder configBuilder = io.toro.martini.ipackage.Package.Configuration.builder();
		Procedures.Procedure1<io.toro.martini.ipackage.Package.Configuration.Builder> configure = it -> {
			it.marketplaceId(packge.id());
			it.version(packge.version());
			it.documentationPage(packge.documentationPage());
			it.stateOnStartup(packge.stateOnStartup());
			it.dependencies(ImmutableSet.copyOf(packge.dependencies()));
			it.startupServices(ImmutableList.copyOf(packge.startupServices()));
			it.shutdownServices(ImmutableList.copyOf(packge.shutdownServices()));
			it.jmsDestinations(ImmutableSet.copyOf(packge.jmsDestinations()));
			it.springContextFiles(ImmutableSet.copyOf(packge.springContextFiles()));
		};
		// operator_doubleArrow applies configure to the builder and returns that same builder,
		// which is then built.
		return ObjectExtensions.operator_doubleArrow(configBuilder, configure).build();
	}

	/**
	 * Checks each proposed dependency in turn, each time with a fresh graph, and stops at the
	 * first one that closes a cycle. An empty dependency list yields false.
	 */
	public static boolean hasCircularDependencies(String packageName,List<io.toro.martini.ipackage.Package> dependencies,List<io.toro.martini.ipackage.Package> packages){
		for (io.toro.martini.ipackage.Package dependency : dependencies) {
			if(hasCircularDependencies(packageName,dependency,packages)){
				return true;
			}
		}
		return false;
	}

	/**
	 * For example, packageName "A" with dependency "B", where packages contains a B that depends
	 * on A, gives the edges A→B and B→A, so the sort fails and the method returns true. The
	 * dependency's own dependency list is walked even when packages does not contain it.
	 */
	public static boolean hasCircularDependencies(String packageName,io.toro.martini.ipackage.Package packageDependency,List<io.toro.martini.ipackage.Package> packages){
		ArrayList<io.toro.martini.ipackage.Package> visitedPackages = CollectionLiterals.newArrayList();
		DirectedGraph<String> dependencyGraph = new DirectedGraph<String>();
		String packageDependencyName = packageDependency.name();

		//we add root nodes and edges to the graph
		dependencyGraph.addNode(packageName);
		dependencyGraph.addNode(packageDependency.name());
		dependencyGraph.addEdge(packageName,packageDependencyName);

		//we add the rest of dependency nodes
		hasCircularDependencies(packageDependency,packages,visitedPackages,dependencyGraph);

		// The sorted result is discarded; only the exception matters here.
		try {
			TopologicalSort.sort(dependencyGraph);
		} catch (IllegalArgumentException e) {
			//this exception happen when cyclic dependency in the package dependencies
			return true;
		}
		return false;
	}

	/**
	 * visitedPackages, compared with Package.equals, stops the recursion from looping forever once
	 * a cycle is already in the graph.
	 */
	private static void hasCircularDependencies(io.toro.martini.ipackage.Package packge,List<io.toro.martini.ipackage.Package> packages,List<io.toro.martini.ipackage.Package> visitedPackages,DirectedGraph<String> dependencyGraph){

		if(visitedPackages.contains(packge)){
			return ;
		}

		visitedPackages.add(packge);

		// An edge is added for every listed dependency, even when no package in packages has that
		// name. Such names remain leaf nodes with no outgoing edges.
		for(PackageDependency packageDependency:packge.dependencies()){
			String dependencyName = packageDependency.getPackageDescriptor().getName();
			dependencyGraph.addNode(dependencyName);
			dependencyGraph.addEdge(packge.name(),dependencyName);

			Predicate<io.toro.martini.ipackage.Package> matches = it -> it.name().equals(dependencyName);
			Consumer<io.toro.martini.ipackage.Package> visit = it -> {
				// A package with no dependencies would add no edges, so it is not recursed into or
				// marked as visited.
				if(!it.dependencies().isEmpty()){
					hasCircularDependencies(it,packages,visitedPackages,dependencyGraph);
				}
			};
			// findAny picks a single match, so if several packages share a name, only one of them
			// is walked.
			packages.stream().filter(matches).findAny().ifPresent(visit);

		}

	}

}

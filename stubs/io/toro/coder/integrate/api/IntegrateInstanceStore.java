// Stand-in for the IDE framework's list of known package server instances.
package io.toro.coder.integrate.api;

import java.util.List;
import java.util.Optional;

import org.eclipse.core.runtime.Path;

public class IntegrateInstanceStore {

	private final List<IntegrateInstance> instances;

	public IntegrateInstanceStore(List<IntegrateInstance> instances) {
		this.instances = List.copyOf(instances);
	}

	public List<IntegrateInstance> getInstances() {
		return instances;
	}

	public Optional<IntegrateInstance> getInstanceByName(String name) {
		return instances.stream().filter(i -> i.getName().equals(name)).findFirst();
	}

	/** Each instance is mirrored by the workspace project of its name, so a path's first segment names it. */
	public Optional<IntegrateInstance> getInstanceByLocation(String workspacePath) {
		Path path = new Path(workspacePath);
		return path.segmentCount() == 0 ? Optional.empty() : getInstanceByName(path.segment(0));
	}

	public Optional<IntegrateInstance.User> getActiveUser(IntegrateInstance instance) {
		return Optional.ofNullable(instance.user);
	}
}

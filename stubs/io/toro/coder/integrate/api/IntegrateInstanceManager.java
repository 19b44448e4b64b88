// Stand-in for the IDE framework's manager of package server instances.
package io.toro.coder.integrate.api;

public class IntegrateInstanceManager {

	private final IntegrateInstanceStore store;

	public IntegrateInstanceManager(IntegrateInstanceStore store) {
		this.store = store;
	}

	public IntegrateInstanceStore getIntegrateInstanceStore() {
		return store;
	}
}

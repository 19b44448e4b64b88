// Stand-in for the package server's package dependency: the package needed and the state it must be in.
package io.toro.martini.ipackage;

public record PackageDependency(PackageDescriptor descriptor, PackageState requiredState) {

	public PackageDependency(PackageDescriptor descriptor) {
		this(descriptor, PackageState.STARTED);
	}

	public PackageDescriptor getPackageDescriptor() {
		return descriptor;
	}

	public PackageState getRequiredStateOnStart() {
		return requiredState;
	}
}

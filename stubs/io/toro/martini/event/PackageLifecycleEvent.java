// Stand-in for the package server's event sent when a package is loaded, started, stopped or unloaded.
package io.toro.martini.event;

import io.toro.martini.ipackage.PackageLifecycleEventType;

public record PackageLifecycleEvent(String packageName, PackageLifecycleEventType event) implements MartiniEvent {

	@Override
	public Type type() {
		return Type.PACKAGE_LIFECYCLE;
	}
}

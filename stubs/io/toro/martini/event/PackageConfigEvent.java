// Stand-in for the package server's event sent when a package is created, modified or deleted.
package io.toro.martini.event;

import io.toro.martini.ipackage.PackageConfigEventType;

public record PackageConfigEvent(String packageName, PackageConfigEventType event) implements MartiniEvent {

	@Override
	public Type type() {
		return Type.PACKAGE_CONFIG;
	}
}

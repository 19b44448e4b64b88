// Stand-in for the package server's event base type.
package io.toro.martini.event;

public interface MartiniEvent {

	enum Type {
		PACKAGE_CONFIG, PACKAGE_LIFECYCLE
	}

	Type type();
}

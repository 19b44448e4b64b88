// Stand-in for the package server's message broker destination (a JMS queue or topic).
package io.toro.martini.broker;

public interface Destination {

	JmsDestination.Type type();

	String name();

	/** For example "queue:orders". */
	default String qualifiedName() {
		return type().name().toLowerCase() + ":" + name();
	}

	/** Parses a qualified name such as "topic:events". */
	static Destination of(String qualifiedName) {
		int colon = qualifiedName.indexOf(':');
		return new JmsDestination(JmsDestination.Type.valueOf(qualifiedName.substring(0, colon).trim().toUpperCase()),
				qualifiedName.substring(colon + 1).trim());
	}
}

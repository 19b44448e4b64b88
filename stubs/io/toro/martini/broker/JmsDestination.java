// Stand-in for the package server's JMS destination.
package io.toro.martini.broker;

public record JmsDestination(Type type, String name) implements Destination {

	public enum Type {
		QUEUE, TOPIC
	}
}

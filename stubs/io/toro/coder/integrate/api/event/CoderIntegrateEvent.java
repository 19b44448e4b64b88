// Stand-in for the IDE framework's event wrapper: a package server event and the instance it came from.
package io.toro.coder.integrate.api.event;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.martini.event.MartiniEvent;

public class CoderIntegrateEvent<E extends MartiniEvent> {

	private final IntegrateInstance instance;
	private final E event;

	public CoderIntegrateEvent(IntegrateInstance instance, E event) {
		this.instance = instance;
		this.event = event;
	}

	public IntegrateInstance getInstance() {
		return instance;
	}

	public E getEvent() {
		return event;
	}
}

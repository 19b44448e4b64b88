// Stand-in for the IDE framework's computed observable value that may also be the target of a
// two-way binding: its value always follows the supplier, a value set on it is ignored.
package io.toro.coder.ui.databind;

import java.util.function.Supplier;

import org.eclipse.core.databinding.observable.value.ComputedValue;

public class SettableComputedValue<T> extends ComputedValue<T> {

	private final Supplier<T> supplier;

	private SettableComputedValue(Supplier<T> supplier) {
		this.supplier = supplier;
	}

	public static <T> SettableComputedValue<T> create(Supplier<T> supplier) {
		return new SettableComputedValue<>(supplier);
	}

	@Override
	protected T calculate() {
		return supplier.get();
	}

	@Override
	protected void doSetValue(T value) {
		// recomputed from the supplier: nothing to store
	}
}

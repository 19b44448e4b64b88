// Stand-in for the IDE framework's collection extension methods.
package io.toro.coder.xtend.common.extensions;

import java.util.Collection;

public final class CollectionExtensions2 {

	private CollectionExtensions2() {
	}

	/** Makes the target hold exactly the source's elements. */
	public static <T> void replace(Collection<T> target, Iterable<? extends T> source) {
		target.clear();
		source.forEach(target::add);
	}
}

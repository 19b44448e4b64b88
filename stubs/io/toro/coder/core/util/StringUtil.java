// Stand-in for the IDE framework's string helpers.
package io.toro.coder.core.util;

import java.util.Arrays;
import java.util.stream.Collectors;

public final class StringUtil {

	private StringUtil() {
	}

	/** STARTED_WITH_ERROR -> "Started With Error". */
	public static String prettifyEnum(Enum<?> value) {
		return Arrays.stream(value.name().split("_"))
				.filter(word -> !word.isEmpty())
				.map(word -> word.charAt(0) + word.substring(1).toLowerCase())
				.collect(Collectors.joining(" "));
	}
}

// Stand-in for the package server's reference search result; a match's location names where it was
// found, e.g. "startup_service_<package>".
package io.toro.integrate.core.search.code;

import java.util.List;

public record ReferenceSearchResult(List<Match> matches) {

	public record Match(String location, Position begin, Position end) {
	}
}

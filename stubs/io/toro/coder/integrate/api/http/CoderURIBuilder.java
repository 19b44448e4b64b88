// Stand-in for the IDE framework's builder of URIs on a package server instance.
package io.toro.coder.integrate.api.http;

import io.toro.coder.integrate.api.IntegrateInstance;

import java.net.URI;

public class CoderURIBuilder {

	private URI base;
	private String path = "";

	public static CoderURIBuilder make() {
		return new CoderURIBuilder();
	}

	public CoderURIBuilder instance(IntegrateInstance instance) {
		base = instance.getUri();
		return this;
	}

	public CoderURIBuilder path(String path) {
		this.path = path;
		return this;
	}

	public URI build() {
		String root = base.toString().replaceAll("/+$", "");
		return URI.create(path.isEmpty() ? root : root + (path.startsWith("/") ? "" : "/") + path);
	}
}

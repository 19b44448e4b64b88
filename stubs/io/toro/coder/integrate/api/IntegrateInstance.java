// Stand-in for the IDE framework's handle on a package server instance (from stubs/instances.properties).
package io.toro.coder.integrate.api;

import java.net.URI;

public final class IntegrateInstance {

	public static final class User {
		private final String name;
		private final String password;

		public User(String name, String password) {
			this.name = name;
			this.password = password;
		}

		public String getName() {
			return name;
		}

		public String getPassword() {
			return password;
		}
	}

	private final String name;
	private final URI uri;
	private final boolean connected;
	final User user;
	private final String token;

	public IntegrateInstance(String name, URI uri, boolean connected, User user, String token) {
		this.name = name;
		this.uri = uri;
		this.connected = connected;
		this.user = user;
		this.token = token;
	}

	public String getName() {
		return name;
	}

	public URI getUri() {
		return uri;
	}

	public boolean isConnected() {
		return connected;
	}

	/** The access token the instance accepts for deployments, or null. */
	public String getToken() {
		return token;
	}

	@Override
	public String toString() {
		return name;
	}
}

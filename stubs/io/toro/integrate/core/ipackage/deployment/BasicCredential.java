// Stand-in for the package server's user name and password credential.
package io.toro.integrate.core.ipackage.deployment;

public record BasicCredential(String username, String password) implements AccessTokenCredential {

	public static BasicCredential create(String username, String password) {
		return new BasicCredential(username, password);
	}
}

// Stand-in for the package server's access token credential.
package io.toro.integrate.core.ipackage.deployment;

public record OAuth2Credential(String accessToken) implements AccessTokenCredential {

	public static OAuth2Credential create(String accessToken) {
		return new OAuth2Credential(accessToken);
	}
}

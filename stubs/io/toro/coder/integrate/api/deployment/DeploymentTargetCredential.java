// Stand-in for the IDE framework's credential saved for one deployment target.
package io.toro.coder.integrate.api.deployment;

import io.toro.integrate.core.ipackage.deployment.AccessTokenCredential;

public record DeploymentTargetCredential(String name, AccessTokenCredential credential) {

	public enum CredentialType {
		BASIC, OAUTH2, UNKNOWN
	}
}

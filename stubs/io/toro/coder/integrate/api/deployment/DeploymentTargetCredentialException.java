// Stand-in for the IDE framework's failure to read or save deployment target credentials.
package io.toro.coder.integrate.api.deployment;

public class DeploymentTargetCredentialException extends Exception {

	private static final long serialVersionUID = 1L;

	public DeploymentTargetCredentialException(String message, Throwable cause) {
		super(message, cause);
	}
}

// Stand-in for the package server's credential used to authenticate a deployment.
package io.toro.integrate.core.ipackage.deployment;

public interface AccessTokenCredential {
}

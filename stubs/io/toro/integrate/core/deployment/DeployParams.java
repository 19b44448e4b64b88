// Stand-in for the package server's deployment parameters.
package io.toro.integrate.core.deployment;

import io.toro.integrate.core.ipackage.deployment.AccessTokenCredential;

public record DeployParams(AccessTokenCredential credentials, boolean startPackageOnRemote, boolean includePackageProperties,
		boolean deleteExistingPackage) {

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {
		private AccessTokenCredential credentials;
		private boolean start;
		private boolean properties;
		private boolean delete;

		public Builder credentials(AccessTokenCredential credentials) {
			this.credentials = credentials;
			return this;
		}

		public Builder startPackageOnRemote(boolean start) {
			this.start = start;
			return this;
		}

		public Builder includePackageProperties(boolean properties) {
			this.properties = properties;
			return this;
		}

		public Builder deleteExistingPackage(boolean delete) {
			this.delete = delete;
			return this;
		}

		public DeployParams build() {
			return new DeployParams(credentials, start, properties, delete);
		}
	}
}

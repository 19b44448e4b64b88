// Stand-in for the package server's package descriptor: name, marketplace id and version of a package.
package io.toro.martini.ipackage;

public record PackageDescriptor(String name, String marketPlaceId, String version) {

	public String getName() {
		return name;
	}

	public String getMarketPlaceId() {
		return marketPlaceId;
	}

	public String getVersion() {
		return version;
	}

	public static class Builder {
		private final String name;
		private final String marketplaceId;
		private String version;

		public Builder(String name, String marketplaceId) {
			this.name = name;
			this.marketplaceId = marketplaceId;
		}

		public Builder version(String version) {
			this.version = version;
			return this;
		}

		public PackageDescriptor build() {
			return new PackageDescriptor(name, marketplaceId, version);
		}
	}
}

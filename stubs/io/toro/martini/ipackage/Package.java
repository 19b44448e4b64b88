// Stand-in for the package server's package: an immutable snapshot of one package's configuration
// and runtime status.
package io.toro.martini.ipackage;

import io.toro.martini.broker.Destination;

import java.net.URI;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class Package {

	public enum Status {
		UNLOADED(PackageState.UNLOADED), LOADED(PackageState.LOADED), STARTED(PackageState.STARTED),
		STOPPED(PackageState.LOADED), ERROR(PackageState.UNLOADED), STARTED_WITH_ERROR(PackageState.STARTED);

		private final PackageState state;

		Status(PackageState state) {
			this.state = state;
		}

		public PackageState getState() {
			return state;
		}

		public boolean isStarted() {
			return state == PackageState.STARTED;
		}

		public boolean isStopped() {
			return state == PackageState.LOADED;
		}

		public boolean isUnloaded() {
			return this == UNLOADED;
		}
	}

	/** The editable part of a package, kept in its conf/package.xml. */
	public record Configuration(String marketplaceId, String version, URI documentationPage, PackageState stateOnStartup,
			Set<PackageDependency> dependencies, List<String> startupServices, List<String> shutdownServices,
			Set<Destination> jmsDestinations, Set<String> springContextFiles) {

		public static Builder builder() {
			return new Builder();
		}

		public static class Builder {
			private String marketplaceId;
			private String version;
			private URI documentationPage;
			private PackageState stateOnStartup = PackageState.STARTED;
			private Set<PackageDependency> dependencies = Set.of();
			private List<String> startupServices = List.of();
			private List<String> shutdownServices = List.of();
			private Set<Destination> jmsDestinations = Set.of();
			private Set<String> springContextFiles = Set.of();

			public Builder marketplaceId(String marketplaceId) {
				this.marketplaceId = marketplaceId;
				return this;
			}

			public Builder version(String version) {
				this.version = version;
				return this;
			}

			public Builder documentationPage(URI documentationPage) {
				this.documentationPage = documentationPage;
				return this;
			}

			public Builder stateOnStartup(PackageState stateOnStartup) {
				this.stateOnStartup = stateOnStartup;
				return this;
			}

			public Builder dependencies(Set<PackageDependency> dependencies) {
				this.dependencies = dependencies;
				return this;
			}

			public Builder startupServices(List<String> startupServices) {
				this.startupServices = startupServices;
				return this;
			}

			public Builder shutdownServices(List<String> shutdownServices) {
				this.shutdownServices = shutdownServices;
				return this;
			}

			public Builder jmsDestinations(Set<Destination> jmsDestinations) {
				this.jmsDestinations = jmsDestinations;
				return this;
			}

			public Builder springContextFiles(Set<String> springContextFiles) {
				this.springContextFiles = springContextFiles;
				return this;
			}

			public Configuration build() {
				// ordered copies: the editor shows dependencies in their configured order
				return new Configuration(marketplaceId, version, documentationPage, stateOnStartup,
						new LinkedHashSet<>(dependencies), List.copyOf(startupServices), List.copyOf(shutdownServices),
						new LinkedHashSet<>(jmsDestinations), new LinkedHashSet<>(springContextFiles));
			}
		}
	}

	private final String name;
	private final Configuration config;
	private final Status status;
	private final String startupError;

	public Package(String name, Configuration config, Status status, String startupError) {
		this.name = name;
		this.config = config;
		this.status = status;
		this.startupError = startupError;
	}

	public String name() {
		return name;
	}

	public String id() {
		return config.marketplaceId();
	}

	public String version() {
		return config.version();
	}

	public URI documentationPage() {
		return config.documentationPage();
	}

	public PackageState stateOnStartup() {
		return config.stateOnStartup();
	}

	public String contextPath() {
		return "/api/" + name;
	}

	public Set<PackageDependency> dependencies() {
		return config.dependencies();
	}

	public List<String> startupServices() {
		return config.startupServices();
	}

	public List<String> shutdownServices() {
		return config.shutdownServices();
	}

	public Set<Destination> jmsDestinations() {
		return config.jmsDestinations();
	}

	public Set<String> springContextFiles() {
		return config.springContextFiles();
	}

	public Status status() {
		return status;
	}

	public String startupError() {
		return startupError;
	}

	public Configuration configuration() {
		return config;
	}

	public Builder toBuilder() {
		return new Builder(this);
	}

	public static class Builder {
		private final Package from;
		private final Configuration.Builder config = Configuration.builder();

		private Builder(Package from) {
			this.from = from;
			Configuration c = from.config;
			id(c.marketplaceId()).version(c.version()).documentationPage(c.documentationPage()).stateOnStartup(c.stateOnStartup())
					.dependencies(c.dependencies()).startupServices(c.startupServices()).shutdownServices(c.shutdownServices())
					.jmsDestinations(c.jmsDestinations()).springContextFiles(c.springContextFiles());
		}

		public Builder id(String id) {
			config.marketplaceId(id);
			return this;
		}

		public Builder version(String version) {
			config.version(version);
			return this;
		}

		public Builder documentationPage(URI documentationPage) {
			config.documentationPage(documentationPage);
			return this;
		}

		public Builder stateOnStartup(PackageState stateOnStartup) {
			config.stateOnStartup(stateOnStartup);
			return this;
		}

		public Builder dependencies(Set<PackageDependency> dependencies) {
			config.dependencies(dependencies);
			return this;
		}

		public Builder startupServices(List<String> startupServices) {
			config.startupServices(startupServices);
			return this;
		}

		public Builder shutdownServices(List<String> shutdownServices) {
			config.shutdownServices(shutdownServices);
			return this;
		}

		public Builder jmsDestinations(Set<Destination> jmsDestinations) {
			config.jmsDestinations(jmsDestinations);
			return this;
		}

		public Builder springContextFiles(Set<String> springContextFiles) {
			config.springContextFiles(springContextFiles);
			return this;
		}

		public Package build() {
			return new Package(from.name, config.build(), from.status, from.startupError);
		}
	}
}

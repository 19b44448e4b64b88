// The stand-in package server: keeps each instance's packages as folders under the server home
// (<home>/<instance>/<package>/conf/package.xml), their runtime status in memory, and after every
// change refreshes the instance's workspace project and posts the change on the workbench's event broker.
package io.toro.martini.server;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.integrate.api.event.CoderIntegrateEvent;
import io.toro.coder.ipackage.api.IntegratePackageManager;
import io.toro.integrate.core.deployment.DeployParams;
import io.toro.integrate.core.ipackage.deployment.AccessTokenCredential;
import io.toro.integrate.core.ipackage.deployment.BasicCredential;
import io.toro.integrate.core.ipackage.deployment.OAuth2Credential;
import io.toro.martini.event.MartiniEvent;
import io.toro.martini.event.PackageConfigEvent;
import io.toro.martini.event.PackageLifecycleEvent;
import io.toro.martini.ipackage.Package;
import io.toro.martini.ipackage.PackageConfigEventType;
import io.toro.martini.ipackage.PackageDependency;
import io.toro.martini.ipackage.PackageDescriptor;
import io.toro.martini.ipackage.PackageLifecycleEventType;
import io.toro.martini.ipackage.PackageState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.ui.PlatformUI;

public class PackageServer implements IntegratePackageManager {

	private interface Work {
		void run() throws Exception;
	}

	private final File home;
	private final IntegrateInstanceStore store;
	private final Map<String, Package.Status> statuses = new ConcurrentHashMap<>();
	private final Map<String, String> startupErrors = new ConcurrentHashMap<>();
	/** Off while the server boots: the workspace and the workbench are not there yet. */
	volatile boolean notify;

	PackageServer(File home, IntegrateInstanceStore store) {
		this.home = home;
		this.store = store;
	}

	/** Makes sure the instance has its core package and brings each package to its state on startup. */
	void boot(IntegrateInstance instance) throws Exception {
		String name = instance.getName();
		File core = new File(home, name + "/core/conf/package.xml");
		if (!core.isFile()) {
			PackageXml.write(core, Package.Configuration.builder().marketplaceId("core").version("1.0.0").build());
		}
		if (!instance.isConnected()) {
			return;
		}
		for (Package pkg : inDependencyOrder(name, names(name))) {
			if (pkg.stateOnStartup() == PackageState.STARTED) {
				startPackage(name, pkg.name());
			} else if (pkg.stateOnStartup() == PackageState.LOADED) {
				loadPackage(name, pkg.name());
			}
		}
	}

	@Override
	public List<Package> getPackages(String instanceName) {
		return names(instanceName).stream().map(n -> getPackage(instanceName, n)).flatMap(Optional::stream)
				.collect(Collectors.toList());
	}

	@Override
	public Optional<Package> getPackage(String instanceName, String packageName) {
		File xml = new File(dir(instanceName, packageName), "conf/package.xml");
		if (!xml.isFile()) {
			return Optional.empty();
		}
		String key = instanceName + "/" + packageName;
		try {
			return Optional.of(new Package(packageName, PackageXml.read(xml), statuses.getOrDefault(key, Package.Status.UNLOADED),
					startupErrors.get(key)));
		} catch (Exception e) {
			return Optional.empty(); // an unreadable package.xml is not a package
		}
	}

	@Override
	public void createPackage(String instanceName, String packageName, String version, String minServerVersion, boolean start) {
		try {
			PackageXml.write(new File(dir(instanceName, packageName), "conf/package.xml"),
					Package.Configuration.builder().marketplaceId(packageName).version(version).build());
		} catch (Exception e) {
			throw new IllegalStateException("Cannot create package " + packageName, e);
		}
		new File(dir(instanceName, packageName), "code").mkdirs();
		new File(dir(instanceName, packageName), "web").mkdirs();
		configChanged(instanceName, packageName, PackageConfigEventType.CREATED);
		bringUp(instanceName, List.of(packageName), start);
	}

	@Override
	public void importPackage(String instanceName, File zipFile, boolean start) {
		schedule("Importing " + zipFile.getName(), () -> {
			File instanceDir = new File(home, instanceName);
			try (ZipFile zip = new ZipFile(zipFile)) {
				Set<String> packages = zip.stream().map(ZipEntry::getName).filter(n -> n.matches("[^/]+/conf/package\\.xml"))
						.map(n -> n.substring(0, n.indexOf('/'))).collect(Collectors.toCollection(LinkedHashSet::new));
				if (packages.isEmpty()) {
					throw new IllegalArgumentException(zipFile + " holds no package (no <package>/conf/package.xml)");
				}
				for (String pkg : packages) {
					if (dir(instanceName, pkg).exists()) {
						delete(instanceName, pkg);
					}
				}
				for (ZipEntry entry : Collections.list(zip.entries())) {
					Path target = instanceDir.toPath().resolve(entry.getName()).normalize();
					if (entry.isDirectory() || !packages.contains(entry.getName().split("/")[0])
							|| !target.startsWith(instanceDir.toPath())) {
						continue;
					}
					Files.createDirectories(target.getParent());
					try (InputStream in = zip.getInputStream(entry)) {
						Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
					}
				}
				packages.forEach(pkg -> configChanged(instanceName, pkg, PackageConfigEventType.CREATED));
				bringUp(instanceName, packages, start);
			}
		});
	}

	@Override
	public void exportPackage(String instanceName, Set<String> packageNames, File zipFile, boolean includeProperties) {
		schedule("Exporting to " + zipFile.getName(), () -> {
			Path instanceDir = new File(home, instanceName).toPath();
			try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
				for (String pkg : packageNames) {
					for (Path file : files(dir(instanceName, pkg).toPath(), includeProperties)) {
						out.putNextEntry(new ZipEntry(instanceDir.relativize(file).toString().replace(File.separatorChar, '/')));
						Files.copy(file, out);
						out.closeEntry();
					}
				}
			}
		});
	}

	@Override
	public void deployPackageAsync(String instanceName, Set<String> packageNames, URI destination, DeployParams params) {
		schedule("Deploying packages to " + destination, () -> {
			IntegrateInstance target = store.getInstances().stream().filter(i -> sameUri(i.getUri(), destination)).findFirst()
					.orElseThrow(() -> new IllegalStateException("No package server answers at " + destination));
			if (!target.isConnected()) {
				throw new IllegalStateException("Package server '" + target.getName() + "' is not running");
			}
			if (target.getName().equals(instanceName)) {
				throw new IllegalStateException("Packages cannot be deployed onto their own instance");
			}
			if (!accepts(target, params.credentials())) {
				throw new IllegalStateException("Authentication to '" + target.getName() + "' failed");
			}
			String to = target.getName();
			for (String pkg : packageNames) {
				if (dir(to, pkg).exists()) {
					if (!params.deleteExistingPackage()) {
						throw new IllegalStateException("Package '" + pkg + "' already exists on '" + to + "'");
					}
					delete(to, pkg);
				}
				Path source = dir(instanceName, pkg).toPath();
				for (Path file : files(source, params.includePackageProperties())) {
					Path copy = dir(to, pkg).toPath().resolve(source.relativize(file));
					Files.createDirectories(copy.getParent());
					Files.copy(file, copy);
				}
				configChanged(to, pkg, PackageConfigEventType.CREATED);
			}
			bringUp(to, packageNames, params.startPackageOnRemote());
		});
	}

	@Override
	public boolean updatePackage(String instanceName, String packageName, Package.Configuration configuration) {
		File xml = new File(dir(instanceName, packageName), "conf/package.xml");
		if (!xml.isFile()) {
			return false;
		}
		try {
			PackageXml.write(xml, configuration);
		} catch (Exception e) {
			return false;
		}
		configChanged(instanceName, packageName, PackageConfigEventType.MODIFIED);
		return true;
	}

	@Override
	public void loadPackage(String instanceName, String packageName) {
		getPackage(instanceName, packageName).ifPresent(pkg -> {
			if (pkg.status().getState() == PackageState.UNLOADED) {
				String unmet = unmetDependency(instanceName, pkg, false);
				if (unmet != null) {
					fail(instanceName, packageName, unmet);
				} else {
					setStatus(instanceName, packageName, Package.Status.LOADED, PackageLifecycleEventType.LOAD);
				}
			}
		});
	}

	@Override
	public void startPackage(String instanceName, String packageName) {
		loadPackage(instanceName, packageName);
		getPackage(instanceName, packageName).ifPresent(pkg -> {
			if (pkg.status().getState() == PackageState.LOADED) {
				String unmet = unmetDependency(instanceName, pkg, true);
				String missing = pkg.startupServices().stream().filter(s -> !serviceExists(instanceName, packageName, s)).findFirst()
						.map(s -> "Startup service '" + s + "' of package '" + packageName + "' does not exist").orElse(null);
				if (unmet != null) {
					fail(instanceName, packageName, unmet);
				} else if (missing != null) {
					logError(instanceName, packageName, missing);
					setStatus(instanceName, packageName, Package.Status.STARTED_WITH_ERROR, PackageLifecycleEventType.START);
				} else {
					setStatus(instanceName, packageName, Package.Status.STARTED, PackageLifecycleEventType.START);
				}
			}
		});
	}

	@Override
	public void stopPackage(String instanceName, String packageName) {
		getPackage(instanceName, packageName).filter(pkg -> pkg.status().isStarted())
				.ifPresent(pkg -> setStatus(instanceName, packageName, Package.Status.STOPPED, PackageLifecycleEventType.STOP));
	}

	@Override
	public void unloadPackage(String instanceName, String packageName) {
		getPackage(instanceName, packageName).filter(pkg -> !pkg.status().isUnloaded())
				.ifPresent(pkg -> setStatus(instanceName, packageName, Package.Status.UNLOADED, PackageLifecycleEventType.UNLOAD));
	}

	@Override
	public void startPackageAsync(String instanceName, String packageName) {
		schedule("Starting " + packageName, () -> startPackage(instanceName, packageName));
	}

	@Override
	public void stopPackageAsync(String instanceName, String packageName) {
		schedule("Stopping " + packageName, () -> stopPackage(instanceName, packageName));
	}

	@Override
	public void restartPackageAsync(String instanceName, String packageName) {
		schedule("Restarting " + packageName, () -> {
			stopPackage(instanceName, packageName);
			startPackage(instanceName, packageName);
		});
	}

	@Override
	public void deletePackageAsync(String instanceName, String packageName) {
		schedule("Deleting " + packageName, () -> delete(instanceName, packageName));
	}

	@Override
	public void addDependency(String instanceName, String packageName, String requiredPackageName) {
		getPackage(instanceName, packageName).ifPresent(pkg -> {
			if (pkg.dependencies().stream().anyMatch(d -> d.getPackageDescriptor().getName().equals(requiredPackageName))) {
				return;
			}
			Optional<Package> required = getPackage(instanceName, requiredPackageName);
			PackageDescriptor descriptor = new PackageDescriptor.Builder(requiredPackageName,
					required.map(Package::id).orElse(requiredPackageName)).version(required.map(Package::version).orElse(null)).build();
			Set<PackageDependency> dependencies = new LinkedHashSet<>(pkg.dependencies());
			dependencies.add(new PackageDependency(descriptor));
			// as the editor's save: unload, write, then bring the package back to the state it had
			PackageState state = pkg.status().getState();
			unloadPackage(instanceName, packageName);
			updatePackage(instanceName, packageName, pkg.toBuilder().dependencies(dependencies).build().configuration());
			if (state == PackageState.STARTED) {
				startPackage(instanceName, packageName);
			} else if (state == PackageState.LOADED) {
				loadPackage(instanceName, packageName);
			}
		});
	}

	@Override
	public List<String> getErrorLogs(String instanceName, String packageName) {
		Path log = errorLog(instanceName, packageName);
		try {
			return Files.exists(log) ? Files.readAllLines(log) : List.of();
		} catch (IOException e) {
			return List.of("Cannot read " + log + ": " + e.getMessage());
		}
	}

	private List<String> names(String instanceName) {
		File[] dirs = new File(home, instanceName).listFiles(f -> new File(f, "conf/package.xml").isFile());
		return dirs == null ? List.of() : Stream.of(dirs).map(File::getName).sorted().collect(Collectors.toList());
	}

	private File dir(String instanceName, String packageName) {
		return new File(home, instanceName + "/" + packageName);
	}

	private Path errorLog(String instanceName, String packageName) {
		return dir(instanceName, packageName).toPath().resolve("logs/error.log");
	}

	/** The files of a package folder but its logs; conf/package.properties only when asked. */
	private List<Path> files(Path packageDir, boolean includeProperties) throws IOException {
		Path properties = packageDir.resolve("conf/package.properties");
		try (Stream<Path> walk = Files.walk(packageDir)) {
			return walk.filter(Files::isRegularFile).filter(f -> includeProperties || !f.equals(properties))
					.filter(f -> !f.startsWith(packageDir.resolve("logs")))
					.collect(Collectors.toList());
		}
	}

	private void delete(String instanceName, String packageName) throws IOException {
		unloadPackage(instanceName, packageName);
		try (Stream<Path> walk = Files.walk(dir(instanceName, packageName).toPath())) {
			for (Path path : walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
				Files.delete(path);
			}
		}
		statuses.remove(instanceName + "/" + packageName);
		startupErrors.remove(instanceName + "/" + packageName);
		configChanged(instanceName, packageName, PackageConfigEventType.DELETED);
	}

	/** Loads, or starts, new packages in dependency order. */
	private void bringUp(String instanceName, Collection<String> packageNames, boolean start) {
		for (Package pkg : inDependencyOrder(instanceName, packageNames)) {
			if (start) {
				startPackage(instanceName, pkg.name());
			} else {
				loadPackage(instanceName, pkg.name());
			}
		}
	}

	/** The packages named, each after those of its dependencies that are named too. */
	private List<Package> inDependencyOrder(String instanceName, Collection<String> packageNames) {
		Map<String, Package> all = getPackages(instanceName).stream().collect(Collectors.toMap(Package::name, p -> p));
		List<Package> order = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		packageNames.forEach(name -> visit(name, all, packageNames, seen, order));
		return order;
	}

	private void visit(String name, Map<String, Package> all, Collection<String> names, Set<String> seen, List<Package> order) {
		if (!all.containsKey(name) || !seen.add(name)) {
			return;
		}
		for (PackageDependency dependency : all.get(name).dependencies()) {
			String dependencyName = dependency.getPackageDescriptor().getName();
			if (names.contains(dependencyName)) {
				visit(dependencyName, all, names, seen, order);
			}
		}
		order.add(all.get(name));
	}

	/** Why the package cannot load (or start), or null when its dependencies allow it. */
	private String unmetDependency(String instanceName, Package pkg, boolean start) {
		for (PackageDependency dependency : pkg.dependencies()) {
			String name = dependency.getPackageDescriptor().getName();
			Optional<Package> found = getPackage(instanceName, name);
			if (found.isEmpty()) {
				return "Package '" + pkg.name() + "' depends on package '" + name + "', which does not exist";
			}
			PackageState required = start ? dependency.getRequiredStateOnStart() : PackageState.LOADED;
			PackageState actual = found.get().status().getState();
			if (required == PackageState.STARTED ? actual != PackageState.STARTED : actual == PackageState.UNLOADED) {
				return "Package '" + pkg.name() + "' needs package '" + name + "' " + required.name().toLowerCase() + ", but it is "
						+ found.get().status().name().toLowerCase();
			}
		}
		return null;
	}

	/** A service "a.b.C" is a file code/a/b/C.<extension> of the package. */
	private boolean serviceExists(String instanceName, String packageName, String service) {
		int dot = service.lastIndexOf('.');
		File folder = new File(dir(instanceName, packageName), "code/" + service.substring(0, dot + 1).replace('.', '/'));
		String[] files = folder.list((d, n) -> n.equals(service.substring(dot + 1)) || n.startsWith(service.substring(dot + 1) + "."));
		return files != null && files.length > 0;
	}

	private void fail(String instanceName, String packageName, String error) {
		logError(instanceName, packageName, error);
		setStatus(instanceName, packageName, Package.Status.ERROR, PackageLifecycleEventType.UNLOAD);
	}

	/** Appends to the package's error log and sets its startup error. */
	private void logError(String instanceName, String packageName, String error) {
		startupErrors.put(instanceName + "/" + packageName, error);
		try {
			Path log = errorLog(instanceName, packageName);
			Files.createDirectories(log.getParent());
			Files.writeString(log, LocalDateTime.now().withNano(0) + " ERROR " + error + System.lineSeparator(), StandardCharsets.UTF_8,
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			// the error stays on the package's startupError
		}
	}

	private void setStatus(String instanceName, String packageName, Package.Status status, PackageLifecycleEventType event) {
		String key = instanceName + "/" + packageName;
		statuses.put(key, status);
		if (status != Package.Status.ERROR && status != Package.Status.STARTED_WITH_ERROR) {
			startupErrors.remove(key);
		}
		changed(instanceName, packageName, PackageConfigEventType.MODIFIED, new PackageLifecycleEvent(packageName, event));
	}

	private void configChanged(String instanceName, String packageName, PackageConfigEventType type) {
		changed(instanceName, packageName, type, new PackageConfigEvent(packageName, type));
	}

	private void changed(String instanceName, String packageName, PackageConfigEventType type, MartiniEvent event) {
		if (!notify) {
			return;
		}
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(instanceName);
		if (project.isOpen()) {
			try {
				project.refreshLocal(IResource.DEPTH_INFINITE, null);
			} catch (CoreException e) {
				// the navigator catches up at its next refresh
			}
		}
		if (PlatformUI.isWorkbenchRunning()) {
			IEventBroker broker = PlatformUI.getWorkbench().getService(IEventBroker.class);
			broker.post("coder/integrate/package/changed",
					Map.of("projectName", instanceName, "packageName", packageName, "packageEventType", type));
			broker.post("coder/integrate/package",
					Map.of("data", new CoderIntegrateEvent<>(store.getInstanceByName(instanceName).orElseThrow(), event)));
		}
	}

	private boolean accepts(IntegrateInstance target, AccessTokenCredential credential) {
		if (credential instanceof BasicCredential basic) {
			return store.getActiveUser(target)
					.filter(u -> u.getName().equals(basic.username()) && u.getPassword().equals(basic.password())).isPresent();
		}
		return credential instanceof OAuth2Credential token && token.accessToken().equals(target.getToken());
	}

	private static boolean sameUri(URI a, URI b) {
		return a.toString().replaceAll("/+$", "").equalsIgnoreCase(b.toString().replaceAll("/+$", ""));
	}

	private void schedule(String name, Work work) {
		Job job = new Job(name) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					work.run();
					return Status.OK_STATUS;
				} catch (Exception e) {
					return new Status(IStatus.ERROR, "io.toro.coder.stubs", name + " failed: " + e.getMessage(), e);
				}
			}

			@Override
			public boolean belongsTo(Object family) {
				return family == IntegratePackageManager.class;
			}
		};
		job.setUser(true);
		job.schedule();
	}
}

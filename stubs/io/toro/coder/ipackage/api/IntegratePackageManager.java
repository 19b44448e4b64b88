// Stand-in for the IDE framework's client API to the packages of package server instances.
// Methods ending in Async, and import/export, run as Eclipse jobs of the family IntegratePackageManager.class.
package io.toro.coder.ipackage.api;

import io.toro.integrate.core.deployment.DeployParams;
import io.toro.martini.ipackage.Package;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public interface IntegratePackageManager {

	List<Package> getPackages(String instanceName);

	Optional<Package> getPackage(String instanceName, String packageName);

	/** minServerVersion: the lowest server version the package runs on; every stand-in instance qualifies. */
	void createPackage(String instanceName, String packageName, String version, String minServerVersion, boolean start);

	/** Imports the package folders held in a zip. */
	void importPackage(String instanceName, File zipFile, boolean start);

	/** Writes the package folders into one zip; conf/package.properties only when includeProperties. */
	void exportPackage(String instanceName, Set<String> packageNames, File zipFile, boolean includeProperties);

	/** Deploys to the instance whose URI is destination, authenticating with params.credentials(). */
	void deployPackageAsync(String instanceName, Set<String> packageNames, URI destination, DeployParams params);

	/** Writes the configuration; false when the package is gone or cannot be written. */
	boolean updatePackage(String instanceName, String packageName, Package.Configuration configuration);

	void loadPackage(String instanceName, String packageName);

	void startPackage(String instanceName, String packageName);

	void stopPackage(String instanceName, String packageName);

	void unloadPackage(String instanceName, String packageName);

	void startPackageAsync(String instanceName, String packageName);

	void stopPackageAsync(String instanceName, String packageName);

	void restartPackageAsync(String instanceName, String packageName);

	void deletePackageAsync(String instanceName, String packageName);

	void addDependency(String instanceName, String packageName, String requiredPackageName);

	List<String> getErrorLogs(String instanceName, String packageName);
}

// Stand-in for the IDE framework's resource helpers. Workspace layout: project /<instance> mirrors
// the instance's home folder, /<instance>/<package> is a package (it has conf/package.xml).
package io.toro.coder.filesystem.resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

public class CoderResourceUtil {

	/** Takes any object: callers filter raw selections with it. */
	public static boolean isIntegratePackage(Object resource) {
		return resource instanceof IFolder folder && folder.getFullPath().segmentCount() == 2
				&& folder.getFile("conf/package.xml").exists();
	}

	public static boolean isIntegrateCorePackage(Object resource) {
		return isIntegratePackage(resource) && ((IResource) resource).getName().equals("core");
	}

	public static String getInstanceName(IPath path) {
		return path.segment(0);
	}

	public static String getIntegratePackageName(IPath path) {
		return path.segment(1);
	}

	public static Optional<IFolder> findIntegratePackageResource(String instanceName, String packageName) {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(instanceName);
		if (!project.isOpen()) {
			return Optional.empty();
		}
		IFolder folder = project.getFolder(packageName);
		return isIntegratePackage(folder) ? Optional.of(folder) : Optional.empty();
	}

	public static List<IFolder> getIntegratePackages(String instanceName) {
		List<IFolder> packages = new ArrayList<>();
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(instanceName);
		if (project.isOpen()) {
			try {
				for (IResource member : project.members()) {
					if (isIntegratePackage(member)) {
						packages.add((IFolder) member);
					}
				}
			} catch (CoreException e) {
				// an unreadable project has no packages
			}
		}
		return packages;
	}

	public static boolean isConfFolder(IResource resource) {
		return isPackageFolder(resource, "conf");
	}

	public static boolean isWebFolder(IResource resource) {
		return isPackageFolder(resource, "web");
	}

	public static boolean isSolrFolder(IResource resource) {
		return isPackageFolder(resource, "solr");
	}

	/** A folder directly in a package, e.g. code or lib. */
	public static boolean isPackageFolder(IResource resource) {
		return isPackageFolder(resource, resource.getName());
	}

	/** A path inside a package's conf folder. */
	public static boolean isConfFolderPath(IPath path) {
		return path.segmentCount() > 3 && path.segment(2).equals("conf") && isPackagePath(path);
	}

	public static boolean isPackagePropertiesPath(IPath path) {
		return isConfFile(path, "package.properties");
	}

	public static boolean isPackageCachesConfPath(IPath path) {
		return isConfFile(path, "caches.xml");
	}

	public static boolean isPackageConfigXmlPath(IPath path) {
		return isConfFile(path, "package.xml");
	}

	private static boolean isConfFile(IPath path, String name) {
		return path.segmentCount() == 4 && path.lastSegment().equals(name) && isConfFolderPath(path);
	}

	private static boolean isPackageFolder(IResource resource, String name) {
		IPath path = resource.getFullPath();
		return resource instanceof IContainer && path.segmentCount() == 3 && path.lastSegment().equals(name)
				&& isPackagePath(path);
	}

	private static boolean isPackagePath(IPath path) {
		return isIntegratePackage(ResourcesPlugin.getWorkspace().getRoot().getFolder(path.uptoSegment(2)));
	}
}

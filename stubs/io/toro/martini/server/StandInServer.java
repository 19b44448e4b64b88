// The stand-in package server's start: reads the instances from /instances.properties, boots each
// instance under the server home (system property io.toro.server.home), mirrors each instance as a
// workspace project located at <home>/<instance> and registers the client services as OSGi services.
package io.toro.martini.server;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.integrate.api.deployment.DeploymentTargetCredentialStore;
import io.toro.coder.ipackage.api.IntegratePackageManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/**
 * start needs /instances.properties on the classpath; it boots every listed instance before
 * registering the services, then hands project mirroring to a workspace job that holds the
 * workspace root rule and sets server.notify only once each project exists, is open and has been
 * refreshed.
 */
public class StandInServer {

	public static void start(BundleContext context) throws Exception {
		File home = new File(System.getProperty("io.toro.server.home", "server")).getAbsoluteFile();
		Properties props = new Properties();
		try (InputStream in = StandInServer.class.getResourceAsStream("/instances.properties")) {
			props.load(in);
		}
		List<IntegrateInstance> instances = new ArrayList<>();
		for (String name : props.getProperty("instances").split(",")) {
			name = name.trim();
			String user = props.getProperty(name + ".user");
			instances.add(new IntegrateInstance(name, URI.create(props.getProperty(name + ".uri")),
					Boolean.parseBoolean(props.getProperty(name + ".connected")),
					user == null ? null : new IntegrateInstance.User(user, props.getProperty(name + ".password")),
					props.getProperty(name + ".token")));
		}
		IntegrateInstanceStore store = new IntegrateInstanceStore(instances);
		PackageServer server = new PackageServer(home, store);
		for (IntegrateInstance instance : instances) {
			server.boot(instance);
		}
		context.registerService(IntegratePackageManager.class, server, null);
		context.registerService(IntegrateInstanceStore.class, store, null);
		context.registerService(IntegrateInstanceManager.class, new IntegrateInstanceManager(store), null);
		context.registerService(DeploymentTargetCredentialStore.class,
				new DeploymentTargetCredentialStore(new File(home, ".deployment-credentials.properties")), null);

		WorkspaceJob mirror = new WorkspaceJob("Opening package server instances") {
			@Override
			public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
				IWorkspace workspace = ResourcesPlugin.getWorkspace();
				for (IntegrateInstance instance : instances) {
					IProject project = workspace.getRoot().getProject(instance.getName());
					if (!project.exists()) {
						IProjectDescription description = workspace.newProjectDescription(instance.getName());
						description.setLocation(org.eclipse.core.runtime.Path.fromOSString(new File(home, instance.getName()).getPath()));
						project.create(description, monitor);
					}
					project.open(monitor);
					project.refreshLocal(IResource.DEPTH_INFINITE, monitor);
				}
				server.notify = true;
				return Status.OK_STATUS;
			}
		};
		mirror.setRule(ResourcesPlugin.getWorkspace().getRoot());
		mirror.schedule();
	}
}

/*
 * Turns package folders dropped on a dependency table into new PackageDependency entries of the
 * viewer's observable input list. The static support method builds the adapter, and
 * ResourceDropAdapter's constructor registers it on the viewer, so no caller keeps a reference. On
 * each drop, performDrop reads the instance's packages once, filters every dropped element, checks
 * cycles through PackageUtil and appends the survivors to the list the table shows.
 */
package io.toro.coder.ipackage.ui.editor;

import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.ipackage.api.IntegratePackageManager;
import io.toro.coder.ipackage.ui.PackageMessages;
import io.toro.coder.ipackage.ui.PackageUtil;
import io.toro.coder.messages.Messages;
import io.toro.martini.ipackage.Package;
import io.toro.martini.ipackage.PackageDependency;
import io.toro.martini.ipackage.PackageDescriptor;

import java.util.List;
import java.util.Optional;

import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.resources.IFolder;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;

/**
 * Adds the package folders dropped on the dependency table as dependencies, under the rules of the
 * table's Add: a package of the same instance, not core, not the edited package, not listed yet,
 * and not closing a circular dependency.
 */
public class PackageDependencyDropAdapter extends ResourceDropAdapter {

	private final IntegrateInstance integrateInstance;

	private final IntegratePackageManager packageMngr;

	private final String packageName;

	private PackageDependencyDropAdapter(TableViewer viewer, IntegrateInstance integrateInstance, IntegratePackageManager packageMngr, String packageName) {
		super(viewer);
		this.integrateInstance = integrateInstance;
		this.packageMngr = packageMngr;
		this.packageName = packageName;
	}

	/**
	 * Nothing is returned: the drop support added in ResourceDropAdapter's constructor holds the
	 * adapter.
	 */
	public static void support(TableViewer viewer, IntegrateInstance integrateInstance, IntegratePackageManager packageMngr, String packageName) {
		new PackageDependencyDropAdapter(viewer, integrateInstance, packageMngr, packageName);
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean performDrop(Object data) {
		// The cast assumes the viewer's input is an IObservableList of PackageDependency; any
		// other input fails with ClassCastException at drop time.
		IObservableList<PackageDependency> dependencies = (IObservableList<PackageDependency>) getViewer().getInput();
		// Fetched once per drop rather than per element; the same list serves the name lookup and
		// the cycle check.
		List<Package> packages = packageMngr.getPackages(integrateInstance.getName());
		// data is the local selection transfer accepted by validateDrop, taken to be an
		// IStructuredSelection.
		for (Object element : ((IStructuredSelection) data).toList()) {
			// Non-folders, folders that are not packages and packages of another instance are
			// skipped without a message.
			if (!(element instanceof IFolder) || !CoderResourceUtil.isIntegratePackage((IFolder) element)
				|| !integrateInstance.getName().equals(CoderResourceUtil.getInstanceName(((IFolder) element).getFullPath()))) {
				continue;
			}
			String name = ((IFolder) element).getName();
			Optional<Package> pckage = packages.stream().filter(it -> it.name().equals(name)).findFirst();
			// Also skipped silently: a folder with no package on the server, core, the edited
			// package itself and a name already listed, so a folder dropped twice, even in one
			// drop, is added once.
			if (!pckage.isPresent() || name.equals("core") || name.equals(packageName)
				|| dependencies.stream().anyMatch(it -> it.getPackageDescriptor().getName().equals(name))) {
				continue;
			}
			// This is the only case that tells the user; the dialog opens once per offending
			// folder and the remaining folders are still handled.
			if (PackageUtil.hasCircularDependencies(packageName, pckage.get(), packages)) {
				MessageDialog.openError(getViewer().getControl().getShell(), Messages.error(), PackageMessages.circularDepedency());
				continue;
			}
			dependencies.add(new PackageDependency(new PackageDescriptor.Builder(name, pckage.get().id()).build()));
		}
		// True even when nothing was added.
		return true;
	}
}

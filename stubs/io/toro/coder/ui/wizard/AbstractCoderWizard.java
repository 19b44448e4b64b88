// Stand-in for the IDE framework's base wizard for new/import/export wizards: keeps the workbench
// selection and looks up the package server's services.
package io.toro.coder.ui.wizard;

import java.util.Optional;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.ipackage.api.IntegratePackageManager;

public abstract class AbstractCoderWizard extends Wizard implements INewWizard, IImportWizard, IExportWizard {

	protected IStructuredSelection selection = StructuredSelection.EMPTY;
	protected IntegratePackageManager packageManager;
	protected IntegrateInstanceStore integrateInstanceStore;

	protected AbstractCoderWizard(String windowTitle, ImageDescriptor pageImage) {
		setWindowTitle(windowTitle);
		setDefaultPageImageDescriptor(pageImage);
		setNeedsProgressMonitor(true);
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		if (selection != null) {
			this.selection = selection;
		}
		packageManager = getService(IntegratePackageManager.class);
		integrateInstanceStore = getService(IntegrateInstanceStore.class);
	}

	/** A service of the workbench context, which includes the OSGi services. */
	public <T> T getService(Class<T> type) {
		return PlatformUI.getWorkbench().getService(type);
	}

	public IntegrateInstanceManager getIntegrateInstanceManager() {
		return getService(IntegrateInstanceManager.class);
	}

	public IntegrateInstanceStore getIntegrateInstanceStore() {
		return integrateInstanceStore;
	}

	/** The instance whose project holds the first selected resource. */
	public Optional<IntegrateInstance> getIntegrateInstance() {
		return getSelectedResource().flatMap(r -> integrateInstanceStore.getInstanceByLocation(r.getFullPath().toString()));
	}

	public Optional<IFolder> getSelectedFolder() {
		return getSelectedResource().filter(IFolder.class::isInstance).map(IFolder.class::cast);
	}

	private Optional<IResource> getSelectedResource() {
		return Optional.ofNullable(Adapters.adapt(selection.getFirstElement(), IResource.class));
	}
}

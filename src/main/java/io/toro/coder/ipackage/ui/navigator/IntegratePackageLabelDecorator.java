/*
 * Adds a status overlay icon to the top-right corner of integrate package folders and Package
 * objects in viewers, and refreshes those labels when packages change. The constructor subscribes
 * to the package-changed topic on the workbench event broker. handleEvent maps each event's
 * project and package names back to the package folder and fires a label change for it, which
 * makes viewers call decorate again. decorate resolves a package folder to its Package through the
 * package manager and then reuses the Package branch to pick the overlay.
 */
package io.toro.coder.ipackage.ui.navigator;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.ipackage.api.IntegratePackageManager;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.martini.ipackage.Package;
import io.toro.martini.ipackage.Package.Status;

import org.eclipse.core.resources.IResource;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.ui.PlatformUI;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class IntegratePackageLabelDecorator extends BaseLabelProvider
    implements ILightweightLabelDecorator, EventHandler {

    /**
     * Kept so that dispose can unsubscribe the same handler that the constructor registered.
     */
    private IEventBroker eventBroker;
    private IntegratePackageManager packageManager;

    public IntegratePackageLabelDecorator() {
        packageManager = CoderServiceUtil.getBundleService(IntegratePackageManager.class);

        eventBroker = PlatformUI.getWorkbench()
            .getService(IEventBroker.class);

        // The subscription lasts for the decorator's whole life and is removed only by the
        // unsubscribe in dispose.
        eventBroker.subscribe("coder/integrate/package/changed", this);
    }

    @Override
    public void handleEvent(Event event) {
        String project = (String) event.getProperty("projectName");
        String packageName = (String) event.getProperty("packageName");

        // The topic check ignores events from other topics. If no folder matches the project and
        // package names, nothing is refreshed.
        if ("coder/integrate/package/changed".equals(event.getTopic())) {
            CoderResourceUtil.findIntegratePackageResource(project, packageName)
                .ifPresent(resource -> fireChanged(resource));
        }
    }

    @Override
    public void decorate(Object element, IDecoration decoration) {
        if (element instanceof IResource) {
            IResource resource = (IResource) element;
            // The package is looked up by the instance name taken from the folder's full path,
            // with the folder's own name as the package name. If the manager has no such package,
            // no overlay is added.
            if (CoderResourceUtil.isIntegratePackage(resource)) {
                packageManager
                    .getPackage(CoderResourceUtil.getInstanceName(resource.getFullPath()), resource.getName())
                    .ifPresent(pckage -> {
                        decorate(pckage, decoration);
                    });
            }
        }
        else if (element instanceof Package) {
            Package pckage = (Package)element;
            // At most one overlay is added: the checks run in this order and the first match wins.
            // A status that matches none of the four checks leaves the label undecorated.
            if (pckage.status() == Status.STARTED) {
                decoration.addOverlay(CoderUIPlugin.getImageDescriptor(Images.STARTED_OVERLAY), IDecoration.TOP_RIGHT);
            }
            else if (pckage.status().isStopped()) {
                decoration.addOverlay(CoderUIPlugin.getImageDescriptor(Images.STOPPED_OVERLAY), IDecoration.TOP_RIGHT);
            }
            else if (pckage.status() == Status.ERROR) {
                decoration.addOverlay(CoderUIPlugin.getImageDescriptor(Images.ERROR_OVERLAY), IDecoration.TOP_RIGHT);
            }
            else if (pckage.status() == Status.STARTED_WITH_ERROR) {
                decoration.addOverlay(CoderUIPlugin.getImageDescriptor(Images.WARNING_OVERLAY), IDecoration.TOP_RIGHT);
            }
        }
    }

    @Override
    public void dispose() {
        eventBroker.unsubscribe(this);
    }

    private void fireChanged(Object element) {
        LabelProviderChangedEvent event = new LabelProviderChangedEvent(this, element);
        fireLabelProviderChanged(event);
    }
}

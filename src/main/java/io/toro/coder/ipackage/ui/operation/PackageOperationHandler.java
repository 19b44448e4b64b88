/*
 * Runs the start, stop, restart, delete or configure command on the integrate packages selected in
 * a view. execute keeps the selected resources that are integrate packages but not core packages,
 * reads the operation type from the command parameter, and applies it to each package in turn.
 * Stop and restart ask for confirmation per package. Delete opens a dialog listing the packages
 * that depend on the one being deleted, and configure opens the package editor. Start, stop,
 * restart and delete go through the package manager's asynchronous calls.
 */
package io.toro.coder.ipackage.ui.operation;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.ipackage.api.IntegratePackageManager;
import io.toro.coder.ipackage.ui.PackageUIConstants;
import io.toro.coder.ipackage.ui.editor.IntegratePackageEditorInput;
import io.toro.coder.ui.util.WorkbenchUtil;
import io.toro.martini.ipackage.Package;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

public class PackageOperationHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        IStructuredSelection selection = HandlerUtil.getCurrentStructuredSelection(event);
        Shell shell = HandlerUtil.getActiveShell(event);

        // Only the first element is checked here. Later elements that are not resources are
        // dropped by the filter below, so a mixed selection that starts with a resource still
        // runs.
        if (selection.isEmpty() || !(selection.getFirstElement() instanceof IResource)) {
            return null;
        }

        @SuppressWarnings("unchecked")
        List<IResource> packages =
            (List<IResource>) selection.toList()
                .stream()
                .filter(IResource.class::isInstance)
                .map(IResource.class::cast)
                .filter(resource -> CoderResourceUtil.isIntegratePackage(resource) && !CoderResourceUtil.isIntegrateCorePackage(resource))
                .collect(Collectors.toList());

        for(IResource pckage: packages) {
            String instanceName = CoderResourceUtil.getInstanceName(pckage.getFullPath());
            String packageName = CoderResourceUtil.getIntegratePackageName(pckage.getFullPath());

            IntegratePackageManager packageManager = CoderServiceUtil.getBundleService(IntegratePackageManager.class);

            // The value is one of the strings defined in PackageOperationTypeValues. It is read
            // once per package, but it is the same for the whole command.
            String opType = event.getParameter(PackageUIConstants.ID_COMMAND_PARAM_PKG_OP_TYPE);

            // If the manager service is missing, the package is skipped without any message.
            if (packageManager != null) {
                // A value that matches no case does nothing for that package.
                switch (opType) {
                    case PackageOperationTypeValues.DELETE_PACKAGE:
                        deletePackage(event, packageManager, instanceName, packageName);
                        break;
                    case PackageOperationTypeValues.CONFIGURE_PACKAGE:
                        // Both lookups expect the package and its instance to exist. The editor
                        // input is built from the instance's name and the Package object.
                        Package integratePackage = packageManager.getPackage(instanceName, packageName).get();

                        IntegrateInstanceManager instanceManager =
                            CoderServiceUtil.getBundleService(IntegrateInstanceManager.class);

                        IntegrateInstance integrateInstance = instanceManager
                            .getIntegrateInstanceStore()
                            .getInstanceByName(
                                instanceName).get();

                        WorkbenchUtil.openEditor(
                            new IntegratePackageEditorInput(integrateInstance.getName(), integratePackage),
                            "io.toro.coder.ipackage.ui.editor.IntegratePackageEditor");

                        break;
                    case PackageOperationTypeValues.START_PACKAGE:
                        packageManager.startPackageAsync(instanceName, packageName);
                        break;
                    case PackageOperationTypeValues.STOP_PACKAGE:
                        // Confirmation is asked once per selected package, so stopping three
                        // packages shows three dialogs. Declining one skips only that package.
                        if (MessageDialog.openConfirm(
                            shell,
                            "Stop Integrate Package",
                            new StringBuilder()
                                .append("Are you sure you want to stop Integrate Package '")
                                .append(pckage.getName())
                                .append("'?")
                                .toString())
                        ) {
                            packageManager.stopPackageAsync(instanceName, packageName);
                        }
                        break;
                    case PackageOperationTypeValues.RESTART_PACKAGE:
                        if (MessageDialog.openConfirm(
                            shell,
                            "Restart Integrate Package",
                            new StringBuilder()
                                .append("Are you sure you want to restart Integrate Package '")
                                .append(pckage.getName())
                                .append("'?")
                                .toString())
                        ) {
                            packageManager.restartPackageAsync(instanceName, packageName);
                        }
                        break;
                }
            }
        }

        return null;
    }

    /**
     * Deletes one package, but only after the user confirms in a DeletePackageDialog that shows
     * the instance and the dependent packages.
     */
    private void deletePackage(ExecutionEvent event, IntegratePackageManager packageManager,
                               String instanceName, String packageName) {
        IntegrateInstance instance = CoderServiceUtil.getBundleService(IntegrateInstanceManager.class)
            .getIntegrateInstanceStore()
            .getInstanceByName(instanceName).get();
        // Dependents are the packages in the same instance whose dependency list names
        // packageName. For example, if B and C both list A, deleting A shows B and C in the
        // dialog.
        List<Package> dependents = packageManager.getPackages(instanceName)
            .stream()
            .filter(p -> p.dependencies().stream().anyMatch(d -> packageName.equals(d.getPackageDescriptor().getName())))
            .collect(Collectors.toList());
        // Cancelling or closing the dialog returns something other than OK, and the package is
        // left in place.
        if (new DeletePackageDialog(HandlerUtil.getActiveShell(event), instance, dependents, packageName).open() == Window.OK) {
            packageManager.deletePackageAsync(instanceName, packageName);
        }
    }
}

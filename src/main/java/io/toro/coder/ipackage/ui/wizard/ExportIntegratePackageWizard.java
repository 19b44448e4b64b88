/*
 * Exports chosen packages from a connected Integrate instance to a directory. addPages lists the
 * connected instances and preselects the wizard's current instance plus the selected package
 * resources in that instance's project, leaving out core packages. performFinish passes the page's
 * choices to the package manager.
 */
package io.toro.coder.ipackage.ui.wizard;

import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.wizard.AbstractCoderWizard;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IResource;

public class ExportIntegratePackageWizard extends AbstractCoderWizard
{
    private ExportIntegratePackageWizardPage page;

    public ExportIntegratePackageWizard()
    {
        super("Export Integrate Package", CoderUIPlugin.getImageDescriptor(Images.INTEGRATE_PACKAGE_WIZARD));
    }

    @Override
    public boolean performFinish()
    {
        final String instanceName = page.getSelectedInstanceName();
        final File destFile = new File(page.getDestinationDirectory());

        // Returning false keeps the wizard open when no instance or no package is chosen.
        if (instanceName == null || page.getSelectedPackages().isEmpty())
            return false;

        packageManager.exportPackage(instanceName, page.getSelectedPackages(), destFile, page.isIncludeProperties());

        return true;
    }

    @Override
    public void addPages()
    {
        addPage(page = new ExportIntegratePackageWizardPage());

        final String selectedInstanceName = getIntegrateInstance().map(IntegrateInstance::getName).orElse(null);
        final Set<String> selectedPackages = new LinkedHashSet<>();

        // Without a current instance, no packages are preselected.
        if (selectedInstanceName != null)
        {
            for (final Object element : selection.toList())
                if (element instanceof IResource)
                {
                    final IResource resource = (IResource)element;
                    // E.g. with instance dev, a selected package resource named orders in project
                    // dev is added under its resource name; the LinkedHashSet drops duplicates and
                    // keeps selection order.
                    if (resource.getProject().getName().equals(selectedInstanceName) && CoderResourceUtil.isIntegratePackage(resource) &&
                        !CoderResourceUtil.isIntegrateCorePackage(resource))
                        selectedPackages.add(resource.getName());
                }
        }

        // Only connected instances are offered, by name.
        page.setIntegrateInstances(getIntegrateInstanceStore().getInstances().stream().filter(IntegrateInstance::isConnected)
            .map(IntegrateInstance::getName).collect(Collectors.toList()));
        page.setSelectedInstanceName(selectedInstanceName);
        page.setSelectedPackages(selectedPackages);
    }
}

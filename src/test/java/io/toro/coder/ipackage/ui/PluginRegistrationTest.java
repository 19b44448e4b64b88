/*
 * Checks, inside one running workbench, that the package UI bundle is active and that its editor,
 * input factory, new, import, export and deploy wizards, package operation command and label
 * decorator are found in the workbench registries and resolve to this bundle's classes. Each
 * lookup goes through the registry rather than constructing the class, so a wrong id or class name
 * in the registrations fails here. The wizard helper builds each id from the shared wizard package
 * prefix and instantiates it.
 */
package io.toro.coder.ipackage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import io.toro.coder.ipackage.ui.editor.IntegratePackageEditorInputFactory;
import io.toro.coder.ipackage.ui.navigator.IntegratePackageLabelDecorator;
import io.toro.coder.ipackage.ui.wizard.DeployIntegratePackageWizard;
import io.toro.coder.ipackage.ui.wizard.ExportIntegratePackageWizard;
import io.toro.coder.ipackage.ui.wizard.ImportIntegratePackageWizard;
import io.toro.coder.ipackage.ui.wizard.NewIntegratePackageWizard;

import org.eclipse.core.commands.Command;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.wizards.IWizardRegistry;
import org.junit.Test;
import org.osgi.framework.Bundle;

public class PluginRegistrationTest {

	@Test
	public void theWorkbenchRegistriesCreateWhatPluginXmlNames() throws Exception {
		// Must be ACTIVE before the registries create classes from the bundle.
		assertEquals(Bundle.ACTIVE, Platform.getBundle("io.toro.coder.package.ui").getState());
		IWorkbench workbench = PlatformUI.getWorkbench();

		assertNotNull(workbench.getEditorRegistry().findEditor("io.toro.coder.ipackage.ui.editor.IntegratePackageEditor"));
		assertTrue(workbench.getElementFactory(IntegratePackageEditorInputFactory.ID) instanceof IntegratePackageEditorInputFactory);
		assertTrue(wizard(workbench.getNewWizardRegistry(), "NewIntegratePackageWizard") instanceof NewIntegratePackageWizard);
		assertTrue(wizard(workbench.getImportWizardRegistry(), "ImportIntegratePackageWizard") instanceof ImportIntegratePackageWizard);
		assertTrue(wizard(workbench.getExportWizardRegistry(), "ExportIntegratePackageWizard") instanceof ExportIntegratePackageWizard);
		// The deploy wizard is looked up in the export registry, next to the export wizard.
		assertTrue(wizard(workbench.getExportWizardRegistry(), "DeployIntegratePackageWizard") instanceof DeployIntegratePackageWizard);

		Command command = workbench.getService(ICommandService.class).getCommand("io.toro.coder.package.ui.commands.PackageOperation");
		// isHandled needs a handler bound to the command; the parameter's Delete label must map to
		// the value delete.
		assertTrue(command.isHandled());
		assertEquals("delete", command.getParameter(PackageUIConstants.ID_COMMAND_PARAM_PKG_OP_TYPE).getValues().getParameterValues().get("Delete"));

		// Enabling the decorator and decorating the /local/core folder once makes the manager
		// create it; the instance may appear only after the event loop has run, hence the wait of
		// up to 20 seconds.
		workbench.getDecoratorManager().setEnabled("io.toro.coder.package.ui.IntegratePackageLabelDecorator", true);
		workbench.getDecoratorManager().getLabelDecorator().decorateText("core", ResourcesPlugin.getWorkspace().getRoot().getFolder(new Path("/local/core")));
		UI.waitUntil(() -> workbench.getDecoratorManager().getLightweightLabelDecorator("io.toro.coder.package.ui.IntegratePackageLabelDecorator") instanceof IntegratePackageLabelDecorator);
	}

	private Object wizard(IWizardRegistry registry, String name) throws Exception {
		// Fails with an exception if the id is not registered or the wizard class cannot be
		// created.
		return registry.findWizard("io.toro.coder.ipackage.ui.wizard." + name).createWizard();
	}
}

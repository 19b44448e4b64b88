/*
 * Wizard with one creation page. Finishing asks the package manager to create a package from the
 * chosen instance's name, the entered name, two fixed "1.0.0" values and the start-on-create flag,
 * and always returns true.
 */
package io.toro.coder.ipackage.ui.wizard;

import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.wizard.AbstractCoderWizard;

public class NewIntegratePackageWizard extends AbstractCoderWizard {
	
	private NewIntegratePackageWizardPage page;
	
	public NewIntegratePackageWizard() {
		super("Create Integrate Package", CoderUIPlugin.getImageDescriptor(Images.INTEGRATE_PACKAGE_WIZARD));
	}

	@Override
	public boolean performFinish() {
		packageManager.createPackage(page.getSelectedInstance().getName(), page.getPackageName(), "1.0.0", "1.0.0", page.isStartOnCreate());
		return true;
	}

	@Override
	public void addPages() {
		addPage(this.page=new NewIntegratePackageWizardPage());
	}

}

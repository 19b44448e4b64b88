/*
 * Wizard with a single import page. Finishing passes the chosen instance's name, the selected file
 * and the start-on-import flag to the package manager and always returns true.
 */
package io.toro.coder.ipackage.ui.wizard;

import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.wizard.AbstractCoderWizard;

public class ImportIntegratePackageWizard extends AbstractCoderWizard {
	
	private ImportIntegratePackageWizardPage page;

	public ImportIntegratePackageWizard() {
		super("Import Integrate Package", CoderUIPlugin.getImageDescriptor(Images.INTEGRATE_PACKAGE_WIZARD));
	}

	@Override
	public boolean performFinish() {
		packageManager.importPackage(page.getSelectedInstance().getName(), page.getSelectedFile(), page.isStartOnImport());
		return true;
	}

	@Override
	public void addPages() {
		addPage(page=new ImportIntegratePackageWizardPage());
	}

}

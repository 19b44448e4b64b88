// Stand-in for the IDE framework's base wizard page: builds its content in createPage, shows one
// error message at a time and focuses its first field when shown.
package io.toro.coder.ui.wizard;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;

public abstract class AbstractCoderWizardPage<W extends AbstractCoderWizard> extends WizardPage {

	protected AbstractCoderWizardPage(String pageName, String title, String description) {
		super(pageName, title, null);
		setDescription(description);
	}

	protected abstract Composite createPage(Composite parent);

	@Override
	public final void createControl(Composite parent) {
		setControl(createPage(parent));
	}

	@SuppressWarnings("unchecked")
	public W getCoderWizard() {
		return (W) getWizard();
	}

	/** Shows the message (null clears it); the page is complete only without one. */
	protected void updateErrorMessage(String message) {
		setErrorMessage(message);
		setPageComplete(message == null);
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible) {
			setFocus();
		}
	}

	protected void setFocus() {
		getControl().setFocus();
	}
}

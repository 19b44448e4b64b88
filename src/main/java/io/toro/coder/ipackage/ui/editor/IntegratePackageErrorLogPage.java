package io.toro.coder.ipackage.ui.editor;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.ipackage.api.IntegratePackageManager;
import io.toro.coder.ipackage.ui.PackageMessages;
import io.toro.coder.ui.editor.AbstractFormEditorPage;
import io.toro.coder.xtend.common.ui.control.Controls;

import java.util.List;

import javax.inject.Inject;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

/**
 * Page of the package editor showing the package's error log lines, loaded from its instance in a
 * job.
 */
public class IntegratePackageErrorLogPage extends AbstractFormEditorPage {

	@Inject
	private IntegratePackageManager packageMngr;

	private final String packageName;

	private final IntegrateInstance integrateInstance;

	private Text logText;

	public IntegratePackageErrorLogPage(String packageName, IntegrateInstance integrateInstance) {
		this.packageName = packageName;
		this.integrateInstance = integrateInstance;
	}

	@Override
	protected String getFormTitle() {
		return PackageMessages.errorLogsTitle();
	}

	@Override
	protected void createForm(Composite parent) {
		logText = Controls.newText(parent, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER, it -> {
			Controls.grabBoth(Controls.fillGridData(it));
			it.setFont(JFaceResources.getTextFont());
		});
	}

	/**
	 * Shows the lines once loaded, or that there are none.
	 */
	public void fetchErrorLogs() {
		String instanceName = integrateInstance.getName();
		// taken here: the editor may have closed, disposing the text, before the job ends
		Display display = logText.getDisplay();
		Job.create(PackageMessages.loadingIntegratePackageLogs(packageName, instanceName), monitor -> {
			List<String> lines = packageMngr.getErrorLogs(instanceName, packageName);
			display.asyncExec(() -> {
				if (!logText.isDisposed()) {
					logText.setText(lines.isEmpty() ? PackageMessages.noErrorLogs() : String.join("\n", lines));
				}
			});
		}).schedule();
	}
}

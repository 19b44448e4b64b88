// Stand-in for the IDE framework's UI job runner: runs a job in a progress dialog and returns when it is done.
package io.toro.coder.job.ui;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.statushandlers.StatusManager;

import io.toro.coder.core.util.ExceptionUtil;

public final class CoderUIJobRunner {

	private static final CoderUIJobRunner INSTANCE = new CoderUIJobRunner();

	private CoderUIJobRunner() {
	}

	public static CoderUIJobRunner getInstance() {
		return INSTANCE;
	}

	/** The job keeps its own result; callers read it after this returns. T (the result type) only documents the call. */
	public <T> void runUIJob(String name, Shell shell, IRunnableWithProgress job) {
		runUIJob(name, shell, job, true);
	}

	public void runUIJob(String name, Shell shell, IRunnableWithProgress job, boolean cancelable) {
		ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
		try {
			dialog.run(true, cancelable, monitor -> {
				monitor.setTaskName(name);
				job.run(monitor);
			});
		} catch (InvocationTargetException e) {
			StatusManager.getManager().handle(ExceptionUtil.createMultiStatus(name + " failed", e.getCause()), StatusManager.SHOW);
		} catch (InterruptedException e) {
			// cancelled: the job reports it through its own state
		}
	}
}

// Stand-in for the IDE framework's workbench helper: opens editors in the active workbench page.
package io.toro.coder.ui.util;

import io.toro.coder.ui.CoderUIPlugin;

import java.util.Optional;

import org.eclipse.core.runtime.Status;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.statushandlers.StatusManager;

public final class WorkbenchUtil {

	private WorkbenchUtil() {
	}

	/** Opens a file in its default editor. */
	public static Optional<IEditorPart> openEditor(IFileEditorInput input) {
		try {
			return openEditor(input, IDE.getEditorDescriptor(input.getFile(), true, true).getId());
		} catch (PartInitException e) {
			return failed(e);
		}
	}

	public static Optional<IEditorPart> openEditor(IEditorInput input, String editorId) {
		IWorkbench workbench = PlatformUI.getWorkbench();
		IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
		if (window == null) {
			window = workbench.getWorkbenchWindows()[0];
		}
		try {
			return Optional.ofNullable(window.getActivePage().openEditor(input, editorId));
		} catch (PartInitException e) {
			return failed(e);
		}
	}

	private static Optional<IEditorPart> failed(PartInitException e) {
		StatusManager.getManager().handle(
				new Status(e.getStatus().getSeverity(), CoderUIPlugin.PLUGIN_ID, e.getMessage(), e), StatusManager.SHOW | StatusManager.LOG);
		return Optional.empty();
	}
}

// Stand-in for the IDE framework's exception helpers.
package io.toro.coder.core.util;

import io.toro.coder.ui.CoderUIPlugin;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

public final class ExceptionUtil {

	private ExceptionUtil() {
	}

	/** An error status whose children are the causes of the exception, outermost first, so error dialogs can show the details. */
	public static MultiStatus createMultiStatus(String message, Throwable exception) {
		MultiStatus status = new MultiStatus(CoderUIPlugin.PLUGIN_ID, 0, message, exception);
		for (Throwable cause = exception; cause != null; cause = cause.getCause()) {
			status.add(new Status(IStatus.ERROR, CoderUIPlugin.PLUGIN_ID, String.valueOf(cause)));
		}
		return status;
	}
}

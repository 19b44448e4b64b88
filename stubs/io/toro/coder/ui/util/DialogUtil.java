// Stand-in for the IDE framework's dialog helpers.
package io.toro.coder.ui.util;

import java.util.List;
import java.util.Optional;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

public final class DialogUtil {

	private DialogUtil() {
	}

	public static void errorDialog(Shell shell, String message) {
		MessageDialog.openError(shell, "Error", message);
	}

	/** Lets the user pick one of the elements (filtered by typing); empty when cancelled. */
	@SuppressWarnings("unchecked")
	public static <T> Optional<T> elementListDialog(Shell shell, String title, String message, List<T> elements,
			ILabelProvider labelProvider) {
		ElementListSelectionDialog dialog = new ElementListSelectionDialog(shell, labelProvider);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setMultipleSelection(false);
		dialog.setElements(elements.toArray());
		if (dialog.open() != Window.OK) {
			return Optional.empty();
		}
		return Optional.ofNullable((T) dialog.getFirstResult());
	}
}

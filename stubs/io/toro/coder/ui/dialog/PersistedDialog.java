// Stand-in for the IDE framework's resizable dialog that remembers its size in the plug-in's dialog settings.
package io.toro.coder.ui.dialog;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public abstract class PersistedDialog extends Dialog {

	protected PersistedDialog(Shell parentShell) {
		super(parentShell);
	}

	/** The plug-in whose dialog settings keep the size. */
	protected abstract AbstractUIPlugin getPlugin();

	/** The settings section the size is kept under. */
	protected abstract String getSettingsId();

	/** The size used until the user has resized the dialog. */
	protected abstract Point getDefaultDialogSizeSetting();

	@Override
	protected IDialogSettings getDialogBoundsSettings() {
		return DialogSettings.getOrCreateSection(getPlugin().getDialogSettings(), getSettingsId());
	}

	@Override
	protected int getDialogBoundsStrategy() {
		return DIALOG_PERSISTSIZE;
	}

	@Override
	protected Point getInitialSize() {
		// "DIALOG_WIDTH" is the key Dialog stores the persisted width under; the default size grows to fit the contents.
		Point size = super.getInitialSize();
		Point initial = getDefaultDialogSizeSetting();
		return getDialogBoundsSettings().get("DIALOG_WIDTH") == null ? new Point(Math.max(initial.x, size.x), Math.max(initial.y, size.y)) : size;
	}

	@Override
	protected boolean isResizable() {
		return true;
	}
}

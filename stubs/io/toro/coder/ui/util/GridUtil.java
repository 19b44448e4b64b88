// Stand-in for the IDE framework's grid-layout helpers.
package io.toro.coder.ui.util;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;

public final class GridUtil {

	private GridUtil() {
	}

	/** Hides the control and takes it out of its grid layout, or brings it back. */
	public static void setExcluded(Control control, boolean excluded) {
		if (!(control.getLayoutData() instanceof GridData)) {
			control.setLayoutData(new GridData());
		}
		((GridData) control.getLayoutData()).exclude = excluded;
		control.setVisible(!excluded);
	}
}

/*
 * Gives fixed English captions for three PackageState values, and falls back to LabelProvider's
 * default text for null or any other value.
 */
package io.toro.coder.ipackage.ui;

import io.toro.martini.ipackage.PackageState;

import org.eclipse.jface.viewers.LabelProvider;

public class PackageStateLabelProvider extends LabelProvider {

	@Override
	public String getText(Object element) {
		// The cast throws ClassCastException when the viewer supplies anything other than a
		// PackageState. A null passes the cast and reaches the fallback.
		PackageState state = (PackageState) element;
		if (state != null) {
			switch (state) {
				case LOADED:
					return "Loaded";
				case UNLOADED:
					return "Unloaded";
				case STARTED:
					return "Started";
				default:
					break;
			}
		}
		return super.getText(element);
	}
}

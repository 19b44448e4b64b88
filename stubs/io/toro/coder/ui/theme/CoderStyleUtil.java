// Stand-in for the IDE framework's theming helpers: CSS class names and flat tool bars.
package io.toro.coder.ui.theme;

import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Widget;

public final class CoderStyleUtil {

	private CoderStyleUtil() {
	}

	/** Sets the CSS class name the workbench's theme engine styles the widget by. */
	public static void setClassName(Widget widget, String className) {
		widget.setData("org.eclipse.e4.ui.css.CssClassName", className);
	}

	/** Marks a (flat) tool bar for the theme's flat-button style. */
	public static void styleFlatButton(ToolBar toolBar) {
		setClassName(toolBar, "flatButton");
	}
}

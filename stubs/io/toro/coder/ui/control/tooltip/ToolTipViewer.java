// Stand-in for the IDE framework's navigator tooltip contract: which elements have a tooltip and
// what it shows.
package io.toro.coder.ui.control.tooltip;

import org.eclipse.swt.widgets.Composite;

public interface ToolTipViewer {

	Composite createToolTipContentArea(Object target, Composite parent);

	boolean hasToolTip(Object target);
}

// Stand-in for the IDE framework's quick-outline adapter: what an editor shows in its quick outline.
package io.toro.coder.ui.outline;

import java.util.List;

import org.eclipse.jface.viewers.ILabelProvider;

public interface QuickContentOutlineAdapter {

	List<?> getElements();

	ILabelProvider getLabelProvider();

	/** Shows the element in the editor. */
	void reveal(Object element);
}

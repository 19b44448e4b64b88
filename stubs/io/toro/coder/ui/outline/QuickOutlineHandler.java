// Stand-in for the IDE framework's quick-outline command handler: lists the active editor's
// QuickContentOutlineAdapter elements and reveals the chosen one.
package io.toro.coder.ui.outline;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;
import org.eclipse.ui.handlers.HandlerUtil;

public class QuickOutlineHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) {
		QuickContentOutlineAdapter outline = Adapters.adapt(HandlerUtil.getActiveEditor(event), QuickContentOutlineAdapter.class);
		if (outline != null) {
			ElementListSelectionDialog dialog = new ElementListSelectionDialog(HandlerUtil.getActiveShell(event), outline.getLabelProvider());
			dialog.setTitle("Quick Outline");
			dialog.setMessage("Select an element to show:");
			dialog.setElements(outline.getElements().toArray());
			if (dialog.open() == Window.OK) {
				outline.reveal(dialog.getFirstResult());
			}
		}
		return null;
	}
}

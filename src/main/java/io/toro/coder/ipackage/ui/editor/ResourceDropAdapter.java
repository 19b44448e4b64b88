package io.toro.coder.ipackage.ui.editor;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;

/**
 * Drop support of the editor's tables for resources dragged from the Project Explorer. Dropping
 * never moves the dragged resources.
 */
abstract class ResourceDropAdapter extends ViewerDropAdapter {

	ResourceDropAdapter(TableViewer viewer) {
		super(viewer);
		viewer.addDropSupport(DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK, new Transfer[] { LocalSelectionTransfer.getTransfer() }, this);
	}

	@Override
	public boolean validateDrop(Object target, int operation, TransferData transferType) {
		overrideOperation(DND.DROP_COPY);
		return LocalSelectionTransfer.getTransfer().isSupportedType(transferType);
	}
}

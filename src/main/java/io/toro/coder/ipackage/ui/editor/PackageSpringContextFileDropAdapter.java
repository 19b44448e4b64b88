package io.toro.coder.ipackage.ui.editor;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;

/**
 * Adds the XML files of the package's conf folder dropped on the Spring context files table, under
 * the rules of the selection dialog: package.xml and listed files are left out, and entries are
 * stored relative to conf.
 */
public class PackageSpringContextFileDropAdapter extends ViewerDropAdapter {

	private final String integrateInstanceName;

	private final String packageName;

	private PackageSpringContextFileDropAdapter(TableViewer viewer, String integrateInstanceName, String packageName) {
		super(viewer);
		this.integrateInstanceName = integrateInstanceName;
		this.packageName = packageName;
	}

	public static void support(TableViewer viewer, String integrateInstanceName, String packageName) {
		viewer.addDropSupport(DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK, new Transfer[] { LocalSelectionTransfer.getTransfer() },
			new PackageSpringContextFileDropAdapter(viewer, integrateInstanceName, packageName));
	}

	@Override
	public boolean validateDrop(Object target, int operation, TransferData transferType) {
		// Dropping never moves the dragged files.
		overrideOperation(DND.DROP_COPY);
		return LocalSelectionTransfer.getTransfer().isSupportedType(transferType);
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean performDrop(Object data) {
		List<String> files = (List<String>) getViewer().getInput();
		for (Object element : ((IStructuredSelection) data).toList()) {
			if (element instanceof IFile) {
				IPath path = ((IFile) element).getFullPath();
				String entry = path.removeFirstSegments(3).toString();
				if (path.segmentCount() > 3 && path.segment(0).equals(integrateInstanceName) && path.segment(1).equals(packageName)
					&& path.segment(2).equals("conf") && "xml".equals(path.getFileExtension())
					&& !entry.equals("package.xml") && !files.contains(entry)) {
					files.add(entry);
				}
			}
		}
		return true;
	}
}

package io.toro.coder.ipackage.ui.editor;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;

/**
 * Adds the XML files of the package's conf folder dropped on the Spring context files table, under
 * the rules of the selection dialog: package.xml and listed files are left out, and entries are
 * stored relative to conf.
 */
public class PackageSpringContextFileDropAdapter extends ResourceDropAdapter {

	private final String integrateInstanceName;

	private final String packageName;

	private PackageSpringContextFileDropAdapter(TableViewer viewer, String integrateInstanceName, String packageName) {
		super(viewer);
		this.integrateInstanceName = integrateInstanceName;
		this.packageName = packageName;
	}

	public static void support(TableViewer viewer, String integrateInstanceName, String packageName) {
		new PackageSpringContextFileDropAdapter(viewer, integrateInstanceName, packageName);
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

/*
 * Builds a single-selection file dialog rooted at a package's conf folder that lists only XML
 * files which can serve as Spring contexts. The constructor first checks that the given container
 * is a conf folder. It then installs a list filter that keeps only files under a conf folder path
 * whose extension is xml. That filter also drops package.xml and every entry already in the
 * excluded set, comparing each file by its full path with the first three segments removed.
 */
package io.toro.coder.ipackage.ui.editor;

import static com.google.common.base.Objects.equal;
import static com.google.common.base.Preconditions.checkArgument;

import io.toro.coder.filesystem.resources.CoderResourceUtil;

import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.FilteredResourcesSelectionDialog;

/**
 * Extends {@link FilteredResourcesSelectionDialog} to select
 * Spring Context Files in the conf folder of a package.
 */
public class PackageSpringContextFilesSelectionDialog extends FilteredResourcesSelectionDialog {

    public PackageSpringContextFilesSelectionDialog(Shell parentShell, IContainer confFolder, Set<String> excludedContextFiles) {
        // Passing false makes the dialog single-selection, and IResource.FILE limits the
        // candidates to files.
        super(parentShell, false, confFolder, IResource.FILE);

        // A container that is not a conf folder raises IllegalArgumentException, so no dialog is
        // ever built over another folder.
        checkArgument(CoderResourceUtil.isConfFolder(confFolder), "not a Martini package conf directory");

        // The "**" pattern makes the list show every matching file before the user types anything.
        setInitialPattern("**");
        setTitle("Spring Context File");
        setMessage("Select an XML file to use as a Spring Context:");

        addListFilter(new ViewerFilter() {
            public boolean select(Viewer viewer, Object parentElement, Object element) {
                if (element instanceof IFile) {
                    IFile file = (IFile) element;
                    if (!CoderResourceUtil.isConfFolderPath(file.getFullPath())) {
                        return false;
                    }
                    // Files with no extension give null here, which does not equal "xml", so they
                    // are dropped.
                    if (!equal("xml", file.getFileExtension())) {
                        return false;
                    }
                    //-- Ignore the package.xml file and exclude previously added files
                    String result = file.getFullPath().removeFirstSegments(3).toString();
                    if (equal("package.xml", result) || excludedContextFiles.contains(result)) {
                        return false;
                    }
                    return true;
                }
                return false;
            }
        });
    }

}

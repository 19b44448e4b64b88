/*
 * Links integrate package editors with their folders in a navigator view. findSelection turns an
 * IntegratePackageEditorInput into a tree path from the package folder's parent to the folder, so
 * the view can select the matching folder. It returns an empty selection for other inputs or when
 * no folder is found. activateEditor works the other way: it builds an editor input from a
 * selected package folder and brings an already open editor for it to the top, but only while
 * activateEditorEnabled is true.
 */
package io.toro.coder.ipackage.ui.navigator;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.ipackage.api.IntegratePackageManager;
import io.toro.coder.ipackage.ui.editor.IntegratePackageEditorInput;
import io.toro.martini.ipackage.Package;

import java.util.Optional;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.navigator.ILinkHelper;

public class IntegratePackageLinkHelper implements ILinkHelper {

    /**
     * Checked first in activateEditor. While it is false, the method returns before it looks at
     * the selection.
     */
    private boolean activateEditorEnabled = false;

    public IntegratePackageLinkHelper() {
    }

    @Override
    public IStructuredSelection findSelection(IEditorInput input) {
        Object element = null;

        if (input instanceof IntegratePackageEditorInput) {
            element = getSelectionElement((IntegratePackageEditorInput)input);
        }

        // When nothing matches, an empty selection is returned rather than null.
        return element != null ? new StructuredSelection(element) : StructuredSelection.EMPTY;
    }

    @Override
    public void activateEditor(IWorkbenchPage page, IStructuredSelection selection) {
        if (!activateEditorEnabled || selection == null || selection.isEmpty()) {
            return;
        }

        Object target = selection.getFirstElement();
        IEditorInput editorInput = null;

        if (target instanceof IFolder) {
            if (CoderResourceUtil.isIntegratePackage((IResource)target)) {
                editorInput = getEditorInput((IFolder)target);
            }
        }

        if (editorInput != null) {
            // Only an editor that is already open is brought to the top. If findEditor returns
            // null, no editor is opened.
            IEditorPart editor = page.findEditor(editorInput);

            if (editor != null) {
                page.bringToTop(editor);
            }
        }
    }

    private Object getSelectionElement(IntegratePackageEditorInput pckgConfigInput) {
        Optional<IFolder> resource = CoderResourceUtil.findIntegratePackageResource(
            pckgConfigInput.getIntegrateInstanceName(), pckgConfigInput.getIntegratePackageName());

        if(resource.isPresent()) {
            IFolder packageFolder  = resource.get();

            // The path starts at the parent folder and ends at the package folder, so the tree can
            // expand down to the package and select it.
            return new TreePath(new Object[] {
                packageFolder.getParent(),
                packageFolder
            });
        }

        return null;
    }

    private IEditorInput getEditorInput(IFolder packageFolder) {
        IntegrateInstanceStore instanceStore = CoderServiceUtil.getBundleService(IntegrateInstanceStore.class);
        IntegratePackageManager packageManager = CoderServiceUtil.getBundleService(IntegratePackageManager.class);

        // The instance is found by the folder's full path string. The package is looked up below
        // by the parent folder's name and the folder's own name. If either lookup comes back
        // empty, the method returns null and no editor is brought forward.
        Optional<IntegrateInstance> integrateInstance =
            instanceStore.getInstanceByLocation(packageFolder.getFullPath().toString());

        if(!integrateInstance.isPresent()) {
            return null;
        }

        Optional<Package> pckage =
            packageManager.getPackage(packageFolder.getParent().getName(), packageFolder.getName());

        if(!pckage.isPresent()) {
            return null;
        }

        return new IntegratePackageEditorInput(integrateInstance.get().getName(), pckage.get());
    }
}

// Stand-in for the IDE framework's help context provider base that picks a context id from the
// current structured selection.
package io.toro.coder.help.provider;

import org.eclipse.help.IContext;
import org.eclipse.help.IContextProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public interface StructuredSelectionContextProvider extends IContextProvider {

    /** The context id for the selected element, or null when there is none. */
    String getContextId(Object target, IStructuredSelection selection);

    @Override
    default int getContextChangeMask() {
        return SELECTION;
    }

    /**
     * Asks for the id of the first selected element: the selection of a viewer target, the
     * workbench selection for a widget target, otherwise the target itself.
     */
    @Override
    default IContext getContext(final Object target) {
        ISelection selection = null;
        if (target instanceof ISelectionProvider provider) {
            selection = provider.getSelection();
        } else if (target instanceof Widget) {
            final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
            if (window != null)
                selection = window.getSelectionService().getSelection();
        }
        final IStructuredSelection structured = selection instanceof IStructuredSelection s && !s.isEmpty()
                ? s : new StructuredSelection(target);
        final String id = getContextId(structured.getFirstElement(), structured);
        return id == null ? null : StaticContextProvider.context(id);
    }

    @Override
    default String getSearchExpression(final Object target) {
        return null;
    }
}

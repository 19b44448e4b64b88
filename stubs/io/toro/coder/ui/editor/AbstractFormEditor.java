// Stand-in for the IDE framework's multi-page form editor base: the editor and its page objects are
// injected from the editor's e4 context, and the editor keeps its own dirty flag.
package io.toro.coder.ui.editor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.databinding.ValidationStatusProvider;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.MultiPageEditorPart;

import io.toro.coder.ui.databind.DataBindingContext;

public abstract class AbstractFormEditor extends MultiPageEditorPart {

	private IEclipseContext context;
	private final List<Object> injected = new ArrayList<>();
	private boolean dirty;

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		super.init(site, input);
		context = site.getService(IEclipseContext.class);
		injectPage(this);
		doInit(site, input, context);
	}

	/** Called after the editor's own fields are injected. */
	protected abstract void doInit(IEditorSite site, IEditorInput input, IEclipseContext context) throws PartInitException;

	/** Injects the object (fields, methods, event handlers) from the editor's context until the editor is disposed. */
	protected <T> T injectPage(T page) {
		ContextInjectionFactory.inject(page, context);
		injected.add(0, page);
		return page;
	}

	public void setDirty(boolean dirty) {
		if (this.dirty != dirty) {
			this.dirty = dirty;
			firePropertyChange(PROP_DIRTY);
		}
	}

	@Override
	public boolean isDirty() {
		return dirty;
	}

	/** False, after showing the first error, when the bindings do not validate. */
	protected boolean checkValidationStatus(DataBindingContext bindingContext) {
		ValidationStatusProvider failed = bindingContext.getValidationStatus().getValue();
		if (failed == null) {
			return true;
		}
		MessageDialog.openError(getSite().getShell(), "Cannot Save", failed.getValidationStatus().getValue().getMessage());
		return false;
	}

	@Override
	public void dispose() {
		injected.forEach(object -> ContextInjectionFactory.uninject(object, context));
		injected.clear();
		super.dispose();
	}
}

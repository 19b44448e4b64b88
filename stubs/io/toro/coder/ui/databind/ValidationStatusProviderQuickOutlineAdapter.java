// Stand-in for the IDE framework's quick outline over a binding context's validation status
// providers: one entry per bound field, named after its label and showing its problem, if any.
package io.toro.coder.ui.databind;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.databinding.ValidationStatusProvider;
import org.eclipse.core.databinding.observable.IObservable;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.databinding.swt.ISWTObservable;
import org.eclipse.jface.databinding.viewers.IViewerObservable;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

import io.toro.coder.ui.control.Forms;
import io.toro.coder.ui.outline.QuickContentOutlineAdapter;

public class ValidationStatusProviderQuickOutlineAdapter implements QuickContentOutlineAdapter {

	private final IObservableList<ValidationStatusProvider> providers;

	public ValidationStatusProviderQuickOutlineAdapter(IObservableList<ValidationStatusProvider> providers) {
		this.providers = providers;
	}

	/** One provider per control: the one with the worst status. */
	@Override
	public List<?> getElements() {
		Map<Control, ValidationStatusProvider> byControl = new LinkedHashMap<>();
		for (ValidationStatusProvider provider : providers) {
			Control control = control(provider);
			ValidationStatusProvider other = byControl.get(control);
			if (control != null && (other == null || severity(provider) > severity(other))) {
				byControl.put(control, provider);
			}
		}
		return new ArrayList<>(byControl.values());
	}

	private static int severity(ValidationStatusProvider provider) {
		return provider.getValidationStatus().getValue().getSeverity();
	}

	@Override
	public ILabelProvider getLabelProvider() {
		return new LabelProvider() {
			@Override
			public String getText(Object element) {
				ValidationStatusProvider provider = (ValidationStatusProvider) element;
				IStatus status = provider.getValidationStatus().getValue();
				String name = label(control(provider));
				return status.isOK() ? name : name + " - " + status.getMessage();
			}

			@Override
			public Image getImage(Object element) {
				int severity = severity((ValidationStatusProvider) element);
				String image = severity == IStatus.ERROR ? ISharedImages.IMG_OBJS_ERROR_TSK
						: severity == IStatus.WARNING ? ISharedImages.IMG_OBJS_WARN_TSK : ISharedImages.IMG_OBJS_INFO_TSK;
				return PlatformUI.getWorkbench().getSharedImages().getImage(image);
			}
		};
	}

	@Override
	public void reveal(Object element) {
		Control control = control((ValidationStatusProvider) element);
		if (control != null && !control.isDisposed()) {
			ScrolledComposite scrolled = Forms.findScrolledComposite(control);
			if (scrolled != null) {
				scrolled.showControl(control);
			}
			control.setFocus();
		}
	}

	private static Control control(ValidationStatusProvider provider) {
		for (IObservable target : provider.getTargets()) {
			if (target instanceof ISWTObservable swt && swt.getWidget() instanceof Control control) {
				return control;
			}
			if (target instanceof IViewerObservable viewer) {
				return viewer.getViewer().getControl();
			}
		}
		return null;
	}

	/** The text of the label just before the control (or just before one of its parents). */
	private static String label(Control control) {
		for (Control c = control; c.getParent() != null; c = c.getParent()) {
			List<Control> siblings = List.of(c.getParent().getChildren());
			int index = siblings.indexOf(c);
			if (index > 0 && siblings.get(index - 1) instanceof Label label) {
				return label.getText().replaceAll(":$", "");
			}
		}
		return control.getClass().getSimpleName();
	}
}

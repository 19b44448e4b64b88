// Stand-in for the IDE framework's form editor page: a plain object the editor injects; it builds a
// scrolled form with a heading (title, image, title bar controls) and tracks whether its bound model values changed.
package io.toro.coder.ui.editor;

import org.eclipse.core.databinding.ValidationStatusProvider;
import org.eclipse.core.databinding.observable.IChangeListener;
import org.eclipse.core.databinding.observable.IObservable;
import org.eclipse.core.databinding.observable.list.ListDiffEntry;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

import io.toro.coder.ui.databind.DataBindingContext;

public abstract class AbstractFormEditorPage {

	protected final DataBindingContext databindingContext = new DataBindingContext();
	private final IObservableValue<Boolean> dirty = new WritableValue<>(false, Boolean.class);
	private final IObservableValue<Image> titleImage = new WritableValue<>(null, Image.class);
	private final IChangeListener changeListener = event -> handleChanged();

	protected abstract String getFormTitle();

	protected abstract void createForm(Composite body);

	/** Adds controls to the form heading, right of the title. */
	public void createTitleBar(Composite titleBar) {
	}

	/** Called when a model observable of the page's binding context changes. */
	protected void handleChanged() {
		dirty.setValue(true);
	}

	public IObservableValue<Boolean> getDirty() {
		return dirty;
	}

	public IObservableValue<Image> getTitleImage() {
		return titleImage;
	}

	public Composite createControls(Composite parent) {
		FormToolkit toolkit = new FormToolkit(parent.getDisplay());
		ScrolledForm form = toolkit.createScrolledForm(parent);
		form.setText(getFormTitle());
		toolkit.decorateFormHeading(form.getForm());
		Composite titleBar = toolkit.createComposite(form.getForm().getHead());
		createTitleBar(titleBar);
		form.getForm().setHeadClient(titleBar);
		form.setImage(titleImage.getValue());
		titleImage.addValueChangeListener(event -> {
			if (!form.isDisposed()) {
				form.setImage(event.diff.getNewValue());
			}
		});
		form.getBody().setLayout(new GridLayout());
		createForm(form.getBody());
		databindingContext.getValidationStatusProviders().forEach(this::watch);
		databindingContext.getValidationStatusProviders().addListChangeListener(event -> {
			for (ListDiffEntry<? extends ValidationStatusProvider> entry : event.diff.getDifferences()) {
				if (entry.isAddition()) {
					watch(entry.getElement());
				}
			}
		});
		form.addDisposeListener(event -> {
			databindingContext.dispose();
			toolkit.dispose();
		});
		return form;
	}

	private void watch(ValidationStatusProvider provider) {
		for (IObservable model : provider.getModels()) {
			model.addChangeListener(changeListener);
		}
	}
}

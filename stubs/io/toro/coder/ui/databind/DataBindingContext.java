// Stand-in for the IDE framework's data binding context: binds widgets and viewers to observables
// with simple validators and shows validation errors on the controls.
package io.toro.coder.ui.databind;

import java.util.List;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.databinding.Binding;
import org.eclipse.core.databinding.UpdateValueStrategy;
import org.eclipse.core.databinding.ValidationStatusProvider;
import org.eclipse.core.databinding.observable.IObservable;
import org.eclipse.core.databinding.observable.ObservableTracker;
import org.eclipse.core.databinding.observable.Observables;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.value.ComputedValue;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.validation.ValidationStatus;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.databinding.fieldassist.ControlDecorationSupport;
import org.eclipse.jface.databinding.swt.typed.WidgetProperties;
import org.eclipse.jface.databinding.viewers.typed.ViewerProperties;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class DataBindingContext extends org.eclipse.core.databinding.DataBindingContext {

	private static final int DECORATION = SWT.TOP | SWT.LEFT;

	private IObservableValue<ValidationStatusProvider> validationStatus;

	/** Validator that rejects blank text. */
	public Function<String, IStatus> getNotBlank() {
		return value -> StringUtils.isBlank(value) ? ValidationStatus.error("Value cannot be blank") : null;
	}

	/** Binds the text (on each keystroke) to the model; validators return null or an OK status when valid. */
	@SafeVarargs
	public final <T> Binding bind(Text text, IObservableValue<T> model, Function<? super T, IStatus>... validators) {
		return bindChecked(text, WidgetProperties.text(SWT.Modify).observe(text), model, validators);
	}

	/** Binds the viewer's single selection to the model. */
	@SafeVarargs
	public final <T> Binding bind(StructuredViewer viewer, IObservableValue<T> model, Function<? super T, IStatus>... validators) {
		return bindChecked(viewer.getControl(), ViewerProperties.singleSelection().observe(viewer), model, validators);
	}

	/** Shows the model's value as the link's text. */
	public <T> Binding bind(Link link, IObservableValue<T> model) {
		return bindValue(WidgetProperties.text().observe(link), (IObservableValue) model,
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_NEVER), null);
	}

	/**
	 * Every edit reaches the model; the validators check the model's value, so the error shows
	 * (and blocks saving) until the value is fixed or the model is set back.
	 */
	private Binding bindChecked(Control control, IObservableValue target, IObservableValue model, Function[] validators) {
		Binding binding = bindValue(target, model);
		if (validators.length > 0) {
			validate(control, model, value -> check(validators, model.getValue()));
		}
		return binding;
	}

	private static IStatus check(Function[] validators, Object value) {
		for (Function validator : validators) {
			IStatus status = (IStatus) validator.apply(value);
			if (status != null && !status.isOK()) {
				return status;
			}
		}
		return null;
	}

	/** Keeps the multi-selection of the viewer and the list in step, both ways. */
	public <T> Binding bindMultiSelection(StructuredViewer viewer, IObservableList<T> selection) {
		return bindList(ViewerProperties.multipleSelection().observe(viewer), (IObservableList) selection);
	}

	/** Registers the observable as edited through the control; it is always valid. */
	public ValidationStatusProvider validate(Control control, IObservable observable) {
		return validate(control, observable, value -> null);
	}

	/**
	 * Validates whenever the observable (or any observable the validator reads) changes, showing
	 * the error on the control. The validator gets the observable and returns null when valid.
	 */
	public ValidationStatusProvider validate(Control control, IObservable observable, Function<Object, IStatus> validator) {
		IObservableValue<IStatus> status = ComputedValue.create(() -> {
			ObservableTracker.getterCalled(observable);
			IStatus result = validator.apply(observable);
			return result == null ? ValidationStatus.ok() : result;
		});
		IObservableList<IObservable> targets = Observables.staticObservableList(
				List.of(WidgetProperties.enabled().observe(control)));
		IObservableList<IObservable> models = Observables.staticObservableList(List.of(observable));
		ValidationStatusProvider provider = new ValidationStatusProvider() {
			@Override
			public IObservableValue<IStatus> getValidationStatus() {
				return status;
			}

			@Override
			public IObservableList<IObservable> getTargets() {
				return targets;
			}

			@Override
			public IObservableList<IObservable> getModels() {
				return models;
			}
		};
		addValidationStatusProvider(provider);
		ControlDecorationSupport.create(provider, DECORATION);
		return provider;
	}

	/** The first validation status provider in error, or null while everything is valid. */
	public IObservableValue<ValidationStatusProvider> getValidationStatus() {
		if (validationStatus == null) {
			validationStatus = ComputedValue.create(() -> {
				for (ValidationStatusProvider provider : getValidationStatusProviders()) {
					if (provider.getValidationStatus().getValue().getSeverity() == IStatus.ERROR) {
						return provider;
					}
				}
				return null;
			});
		}
		return validationStatus;
	}
}

// Stand-in for the IDE framework's fluent widget builders: the widget is created at once, each
// call configures it, build() returns it.
package io.toro.coder.ui.control.builder;

import org.eclipse.swt.widgets.Control;

public abstract class ControlBuilder<C extends Control, B extends ControlBuilder<C, B>> {

	protected final C control;

	protected ControlBuilder(C control) {
		this.control = control;
	}

	@SuppressWarnings("unchecked")
	public B layoutData(Object layoutData) {
		control.setLayoutData(layoutData);
		return (B) this;
	}

	@SuppressWarnings("unchecked")
	public B toolTipText(String text) {
		control.setToolTipText(text);
		return (B) this;
	}

	public C build() {
		return control;
	}
}

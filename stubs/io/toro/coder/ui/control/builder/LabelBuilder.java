// Stand-in for the IDE framework's fluent label builder.
package io.toro.coder.ui.control.builder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class LabelBuilder extends ControlBuilder<Label, LabelBuilder> {

	private LabelBuilder(Label label) {
		super(label);
	}

	public static LabelBuilder newLabel(Composite parent, String text) {
		return newLabel(parent, SWT.NONE, text);
	}

	public static LabelBuilder newLabel(Composite parent, int style, String text) {
		Label label = new Label(parent, style);
		label.setText(text);
		return new LabelBuilder(label);
	}
}

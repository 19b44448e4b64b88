// Stand-in for the IDE framework's fluent composite builder.
package io.toro.coder.ui.control.builder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class CompositeBuilder extends ControlBuilder<Composite, CompositeBuilder> {

	private CompositeBuilder(Composite composite) {
		super(composite);
	}

	public static CompositeBuilder newComposite(Composite parent) {
		return new CompositeBuilder(new Composite(parent, SWT.NONE));
	}
}

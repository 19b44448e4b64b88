// Stand-in for the IDE framework's labelled text field whose Up and Down keys call handlers
// (e.g. to cycle a related choice) instead of moving the caret.
package io.toro.coder.ui.control;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class UpDownText {

	private final Text text;
	private final List<Consumer<KeyEvent>> upListeners = new ArrayList<>();
	private final List<Consumer<KeyEvent>> downListeners = new ArrayList<>();

	/**
	 * Adds a label and a text spanning the rest of the parent's grid row. The hint is the text's
	 * tooltip and, when decorated, shown by an information decoration beside it.
	 */
	public UpDownText(Composite parent, String label, String hint, boolean decorated) {
		new Label(parent, SWT.NONE).setText(label);
		text = new Text(parent, SWT.BORDER);
		int columns = parent.getLayout() instanceof GridLayout grid ? grid.numColumns : 2;
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false, Math.max(1, columns - 1), 1);
		text.setLayoutData(data);
		text.setToolTipText(hint);
		if (decorated) {
			ControlDecoration decoration = new ControlDecoration(text, SWT.TOP | SWT.LEFT);
			decoration.setImage(FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_INFORMATION).getImage());
			decoration.setDescriptionText(hint);
			data.horizontalIndent = decoration.getImage().getBounds().width;
		}
		text.addListener(SWT.KeyDown, e -> {
			List<Consumer<KeyEvent>> listeners = e.keyCode == SWT.ARROW_UP ? upListeners : e.keyCode == SWT.ARROW_DOWN ? downListeners : null;
			if (listeners != null && (e.stateMask & SWT.MODIFIER_MASK) == 0) {
				e.doit = false;
				KeyEvent event = new KeyEvent(e);
				listeners.forEach(l -> l.accept(event));
			}
		});
	}

	public Control getControl() {
		return text;
	}

	public void addUpListener(Consumer<KeyEvent> listener) {
		upListeners.add(listener);
	}

	public void addDownListener(Consumer<KeyEvent> listener) {
		downListeners.add(listener);
	}
}

// Stand-in for the IDE framework's editable table of values: a table bound to an observable list,
// with add/remove/edit/move-up/move-down from keys, a context menu and a vertical tool bar.
// Subclasses configure the columns and make new elements.
package io.toro.coder.ui.control;

import static io.toro.coder.xtend.common.ui.control.Controls.*;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.core.databinding.observable.sideeffect.ISideEffect;
import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Widget;

import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.databind.DataBindingContext;

public abstract class GenericTableViewer<T> extends Viewer {

	protected final Control control;

	/** The selected rows, kept in step with the table. */
	protected final IObservableList<T> selection = new WritableList<>();

	/** The edited list given to setInput. */
	protected IObservableList<T> elements;

	private TableViewer tableViewer;
	private final DataBindingContext bindingContext = new DataBindingContext();

	protected GenericTableViewer(Composite parent, int style) {
		control = newComposite(parent, c -> {
			fillGridLayout(c, 2);
			newComposite(c, tableArea -> {
				grabBoth(fillGridData(tableArea));
				tableColumnLayout(tableArea);
				newTable(tableArea, style | SWT.V_SCROLL | SWT.H_SCROLL, viewer -> {
					tableViewer = viewer;
					viewer.setContentProvider(new ObservableListContentProvider<T>());
					configureTableViewer(viewer);
					createTableKeyListeners(viewer);
					newMenu(viewer.getTable(), this::createTableMenuItems);
					bindingContext.bindMultiSelection(viewer, selection);
				});
			});
			newVFlatToolBar(c, toolBar -> {
				vGrab(fillVGridData(toolBar));
				createToolbarItems(toolBar);
			});
		});
	}

	/** Adds the columns and viewer listeners. */
	protected abstract void configureTableViewer(TableViewer viewer);

	/** Alt+A adds, Delete removes, F2 edits, Ctrl+Up/Down move. */
	protected void createTableKeyListeners(TableViewer viewer) {
		onKeyReleased(viewer.getTable(), SWT.MOD3, 'a', e -> add());
		onKeyReleased(viewer.getTable(), 0, SWT.DEL, e -> remove(selection));
		onKeyReleased(viewer.getTable(), 0, SWT.F2, e -> edit(first()));
		onKeyPressed(viewer.getTable(), SWT.MOD1, SWT.ARROW_UP, e -> {
			e.doit = false;
			move(-1);
		});
		onKeyPressed(viewer.getTable(), SWT.MOD1, SWT.ARROW_DOWN, e -> {
			e.doit = false;
			move(1);
		});
	}

	protected void createTableMenuItems(Menu menu) {
		newPushItem(menu, "Add", item -> {
			item.setImage(CoderUIPlugin.getImage("add"));
			item.setAccelerator(SWT.MOD3 | 'a');
			onSelection(item, e -> add());
		});
		newPushItem(menu, "Delete", item -> {
			item.setImage(CoderUIPlugin.getImage("delete"));
			item.setAccelerator(SWT.DEL);
			onSelection(item, e -> remove(selection));
			enableOnSelection(item, item::setEnabled);
		});
		newPushItem(menu, "Edit", item -> {
			item.setImage(CoderUIPlugin.getImage("edit"));
			item.setAccelerator(SWT.F2);
			onSelection(item, e -> edit(first()));
			enableOnSelection(item, item::setEnabled);
		});
	}

	protected void createToolbarItems(ToolBar toolBar) {
		toolItem(toolBar, "add", "Add", "M3+A", () -> add(), false);
		toolItem(toolBar, "delete", "Delete", "Delete", () -> remove(selection), true);
		toolItem(toolBar, "edit", "Edit", "F2", () -> edit(first()), true);
		toolItem(toolBar, "move_up", "Move Up", "M1+ARROW_UP", () -> move(-1), true);
		toolItem(toolBar, "move_down", "Move Down", "M1+ARROW_DOWN", () -> move(1), true);
	}

	private void toolItem(ToolBar toolBar, String image, String text, String key, Runnable action, boolean needsSelection) {
		newPushToolItem(toolBar, item -> {
			item.setImage(CoderUIPlugin.getImage(image));
			item.setToolTipText(text + " " + formatKey(key));
			onSelection(item, e -> action.run());
			if (needsSelection) {
				enableOnSelection(item, item::setEnabled);
			}
		});
	}

	private void enableOnSelection(Widget widget, Consumer<Boolean> setEnabled) {
		ISideEffect.create(guard(widget, () -> setEnabled.accept(!selection.isEmpty())));
	}

	private T first() {
		return selection.isEmpty() ? null : selection.get(0);
	}

	/** Turns an element of another kind (e.g. from a selection) into a table element, or null. */
	protected abstract T convert(Object key);

	/** Asks the user for a new element; null when cancelled. */
	public abstract T makeNewElement();

	public void add() {
		T element = makeNewElement();
		if (element != null) {
			elements.add(element);
			setSelection(new StructuredSelection(element));
		}
	}

	/** Replaces the element with a new one from makeNewElement. */
	public void edit(T element) {
		if (element != null) {
			T newElement = makeNewElement();
			if (newElement != null) {
				elements.set(elements.indexOf(element), newElement);
				setSelection(new StructuredSelection(newElement));
			}
		}
	}

	public void remove(Collection<T> items) {
		elements.removeAll(new ArrayList<>(items));
	}

	/** Moves the selected rows one place up (-1) or down (1). */
	private void move(int offset) {
		List<T> moving = new ArrayList<>(selection);
		if (offset > 0) {
			Collections.reverse(moving);
		}
		for (T element : moving) {
			int index = elements.indexOf(element);
			// a row next to a selected row that stayed put stays too, so the selected block keeps its order
			if (index + offset >= 0 && index + offset < elements.size() && !moving.contains(elements.get(index + offset))) {
				elements.move(index, index + offset);
			}
		}
	}

	@Override
	public Control getControl() {
		return control;
	}

	@Override
	public Object getInput() {
		return elements;
	}

	@Override
	public ISelection getSelection() {
		return new StructuredSelection(selection);
	}

	@Override
	public void refresh() {
		// the content provider follows the observable list
	}

	@Override
	@SuppressWarnings("unchecked")
	public void setInput(Object input) {
		elements = (IObservableList<T>) input;
		tableViewer.setInput(elements);
	}

	@Override
	public void setSelection(ISelection newSelection, boolean reveal) {
		List<T> items = new ArrayList<>();
		for (Object o : ((IStructuredSelection) newSelection).toList()) {
			T item = elements.contains(o) ? convertKnown(o) : convert(o);
			if (item != null) {
				items.add(item);
			}
		}
		selection.clear();
		selection.addAll(items);
	}

	@SuppressWarnings("unchecked")
	private T convertKnown(Object o) {
		return (T) o;
	}
}

// Stand-in for the IDE framework's SWT/JFace widget factory and layout helpers used from Xtend code.
package io.toro.coder.xtend.common.ui.control;

import org.eclipse.jface.bindings.keys.KeySequence;
import org.eclipse.jface.bindings.keys.ParseException;
import org.eclipse.jface.bindings.keys.SWTKeySupport;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.xtext.xbase.lib.Procedures.Procedure1;

public final class Controls {

	private Controls() {
	}

	private static <W> W with(W widget, Procedure1<? super W> init) {
		init.apply(widget);
		return widget;
	}

	// -- widgets

	public static Composite newComposite(Composite parent, Procedure1<? super Composite> init) {
		return newComposite(parent, SWT.NONE, init);
	}

	public static Composite newComposite(Composite parent, int style, Procedure1<? super Composite> init) {
		return with(new Composite(parent, style), init);
	}

	public static Label newLabel(Composite parent, String text) {
		return newLabel(parent, text, l -> {});
	}

	public static Label newLabel(Composite parent, String text, Procedure1<? super Label> init) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(text);
		return with(label, init);
	}

	public static Text newText(Composite parent, int style, Procedure1<? super Text> init) {
		return with(new Text(parent, style), init);
	}

	public static Link newLink(Composite parent, String text) {
		return newLink(parent, text, l -> {});
	}

	public static Link newLink(Composite parent, String text, Procedure1<? super Link> init) {
		Link link = new Link(parent, SWT.NONE);
		link.setText(text);
		return with(link, init);
	}

	public static Button newPushButton(Composite parent, String text, Procedure1<? super Button> init) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		return with(button, init);
	}

	public static ComboViewer newComboViewer(Composite parent, int style, Procedure1<? super ComboViewer> init) {
		return with(new ComboViewer(parent, style), init);
	}

	public static TableViewer newTable(Composite parent, int style, Procedure1<? super TableViewer> init) {
		return with(new TableViewer(parent, style), init);
	}

	public static TableViewerColumn newTableViewerColumn(TableViewer viewer, String title, Procedure1<? super TableViewerColumn> init) {
		TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
		column.getColumn().setText(title);
		return with(column, init);
	}

	/** Pop-up menu of the control. */
	public static Menu newMenu(Control control, Procedure1<? super Menu> init) {
		Menu menu = new Menu(control);
		control.setMenu(menu);
		return with(menu, init);
	}

	public static MenuItem newPushItem(Menu menu, String text, Procedure1<? super MenuItem> init) {
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText(text);
		return with(item, init);
	}

	public static ToolBar newToolBar(Composite parent, int style, Procedure1<? super ToolBar> init) {
		return with(new ToolBar(parent, style), init);
	}

	public static ToolBar newVFlatToolBar(Composite parent, Procedure1<? super ToolBar> init) {
		return newToolBar(parent, SWT.FLAT | SWT.VERTICAL, init);
	}

	public static ToolItem newPushToolItem(ToolBar toolBar, Procedure1<? super ToolItem> init) {
		return with(new ToolItem(toolBar, SWT.PUSH), init);
	}

	// -- label providers

	public static <T> ConfigurableLabelProvider<T> labelProvider(StructuredViewer viewer, Class<T> type,
			Procedure1<? super ConfigurableLabelProvider<T>> init) {
		ConfigurableLabelProvider<T> provider = with(new ConfigurableLabelProvider<T>(), init);
		viewer.setLabelProvider(provider);
		return provider;
	}

	public static <T> ConfigurableColumnLabelProvider<T> labelProvider(TableViewerColumn column, Class<T> type,
			Procedure1<? super ConfigurableColumnLabelProvider<T>> init) {
		ConfigurableColumnLabelProvider<T> provider = with(new ConfigurableColumnLabelProvider<T>(), init);
		column.setLabelProvider(provider);
		return provider;
	}

	// -- layouts

	/** A grid layout without margins. */
	public static GridLayout fillGridLayout(Composite composite) {
		return fillGridLayout(composite, 1);
	}

	public static GridLayout fillGridLayout(Composite composite, int columns) {
		return margins(defaultGridLayout(composite, columns), 0, 0);
	}

	public static GridLayout defaultGridLayout(Composite composite, int columns) {
		GridLayout layout = new GridLayout(columns, false);
		composite.setLayout(layout);
		return layout;
	}

	public static GridLayout margins(GridLayout layout, int width, int height) {
		layout.marginWidth = width;
		layout.marginHeight = height;
		return layout;
	}

	public static TableColumnLayout tableColumnLayout(Composite composite) {
		TableColumnLayout layout = new TableColumnLayout();
		composite.setLayout(layout);
		return layout;
	}

	/** Sets the column's weight in the {@link TableColumnLayout} of the table's parent. */
	public static ColumnWeightData weight(TableViewerColumn column, int weight, boolean resizable) {
		ColumnWeightData data = new ColumnWeightData(weight, resizable);
		((TableColumnLayout) column.getColumn().getParent().getParent().getLayout()).setColumnData(column.getColumn(), data);
		return data;
	}

	private static GridData gridData(Control control, int horizontal, int vertical) {
		GridData data = new GridData(horizontal, vertical, false, false);
		control.setLayoutData(data);
		return data;
	}

	public static GridData defaultGridData(Control control) {
		return gridData(control, SWT.BEGINNING, SWT.CENTER);
	}

	public static GridData fillGridData(Control control) {
		return gridData(control, SWT.FILL, SWT.FILL);
	}

	public static GridData fillHGridData(Control control) {
		return gridData(control, SWT.FILL, SWT.CENTER);
	}

	public static GridData fillVGridData(Control control) {
		return gridData(control, SWT.BEGINNING, SWT.FILL);
	}

	public static GridData grabBoth(GridData data) {
		return vGrab(hGrab(data));
	}

	public static GridData hGrab(GridData data) {
		data.grabExcessHorizontalSpace = true;
		return data;
	}

	public static GridData vGrab(GridData data) {
		data.grabExcessVerticalSpace = true;
		return data;
	}

	public static GridData topLeft(GridData data) {
		data.horizontalAlignment = SWT.BEGINNING;
		data.verticalAlignment = SWT.TOP;
		return data;
	}

	public static GridData topRight(GridData data) {
		data.horizontalAlignment = SWT.END;
		data.verticalAlignment = SWT.TOP;
		return data;
	}

	// -- listeners

	/** Selection listener for any widget that sends SWT.Selection (buttons, links, items). */
	public static void onSelection(Widget widget, Procedure1<? super SelectionEvent> handler) {
		widget.addListener(SWT.Selection, e -> handler.apply(new SelectionEvent(e)));
	}

	public static void onDoubleClick(StructuredViewer viewer, Procedure1<? super DoubleClickEvent> handler) {
		viewer.addDoubleClickListener(handler::apply);
	}

	/** Runs the handler when the key is pressed with exactly the given modifiers. */
	public static void onKeyPressed(Control control, int modifiers, int keyCode, Procedure1<? super KeyEvent> handler) {
		onKey(control, SWT.KeyDown, modifiers, keyCode, handler);
	}

	public static void onKeyReleased(Control control, int modifiers, int keyCode, Procedure1<? super KeyEvent> handler) {
		onKey(control, SWT.KeyUp, modifiers, keyCode, handler);
	}

	private static void onKey(Control control, int type, int modifiers, int keyCode, Procedure1<? super KeyEvent> handler) {
		control.addListener(type, e -> {
			if ((e.stateMask & SWT.MODIFIER_MASK) == modifiers && e.keyCode == keyCode) {
				KeyEvent event = new KeyEvent(e);
				handler.apply(event);
				e.doit = event.doit;
			}
		});
	}

	/** A runnable that does nothing once the widget is disposed (for side effects that outlive it). */
	public static Runnable guard(Widget widget, Runnable runnable) {
		return () -> {
			if (!widget.isDisposed()) {
				runnable.run();
			}
		};
	}

	/** Formats a key sequence such as "M1+ARROW_UP" the way the platform shows it, in parentheses. */
	public static String formatKey(String key) {
		try {
			return "(" + SWTKeySupport.getKeyFormatterForPlatform().format(KeySequence.getInstance(key)) + ")";
		} catch (ParseException e) {
			return "(" + key + ")";
		}
	}
}

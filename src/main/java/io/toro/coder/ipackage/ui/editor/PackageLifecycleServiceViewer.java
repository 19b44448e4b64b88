/*
 * Shows service names in one column of a GenericTableViewer and lets the user open the selected
 * service in its editor by double click, Return, a context menu item or a toolbar item. All four
 * routes call open with the first selected element, and both items set their enablement in an
 * ISideEffect that reads whether selection is empty. New rows come from makeNewElement, which asks
 * the service picker for a service of the group in serviceDescriptor and refuses names already
 * listed. Viewers are built only through newServiceViewer, which hands the new viewer to a builder
 * procedure before returning it.
 */
package io.toro.coder.ipackage.ui.editor;

import static io.toro.coder.xtend.common.ui.control.Controls.*;
import static org.eclipse.xtext.xbase.lib.IterableExtensions.head;

import io.toro.coder.integrate.ui.invocation.InvocableServiceUtil;
import io.toro.coder.integrate.ui.invocation.servicepicker.ServiceGroupDescriptor;
import io.toro.coder.integrate.ui.invocation.servicepicker.ServicePickerDialog;
import io.toro.coder.messages.Messages;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.control.GenericTableViewer;

import org.eclipse.core.databinding.observable.sideeffect.ISideEffect;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.xtext.xbase.lib.Procedures;

/**
 * Viewer for the startup or shutdown services of a package, in their order. Services are added
 * through the service picker and opened in their editor.
 */
public class PackageLifecycleServiceViewer extends GenericTableViewer<String> {

	/**
	 * Gives the picker its service group and gives open the instance whose service editor is used.
	 */
	private final ServiceGroupDescriptor serviceDescriptor;

	/**
	 * Kept from configureTableViewer so setSelection can scroll; it is null until that method has
	 * run.
	 */
	private Table table;

	private PackageLifecycleServiceViewer(Composite parent, int style, ServiceGroupDescriptor serviceDescriptor) {
		// SWT.BORDER and SWT.MULTI are added to whatever style the caller passes.
		super(parent, SWT.BORDER | SWT.MULTI | style);
		this.serviceDescriptor = serviceDescriptor;
	}

	/**
	 * Builder.
	 */
	public static PackageLifecycleServiceViewer newServiceViewer(Composite parent, int style, ServiceGroupDescriptor serviceDescriptor,
			Procedures.Procedure1<? super PackageLifecycleServiceViewer> builder) {
		PackageLifecycleServiceViewer viewer = new PackageLifecycleServiceViewer(parent, style, serviceDescriptor);
		// The builder runs after the constructor returns, so it configures the viewer before the
		// caller gets it.
		builder.apply(viewer);
		return viewer;
	}

	@Override
	protected void configureTableViewer(TableViewer viewer) {
		// One column with an empty header, showing each String element unchanged at weight 100.
		newTableViewerColumn(viewer, "", column -> {
			labelProvider(column, String.class, provider -> provider.setText(i -> i));
			weight(column, 100, false);
		});
		// head yields the first selected service, or null for an empty selection, which open
		// ignores.
		viewer.addDoubleClickListener(event -> open(head(selection)));
		table = viewer.getTable();
	}

	@Override
	protected void createTableKeyListeners(TableViewer viewer) {
		super.createTableKeyListeners(viewer);
		// Return is added on top of the keys the superclass handles.
		onKeyPressed(viewer.getTable(), 0, SWT.CR, e -> open(head(selection)));
	}

	@Override
	protected void createTableMenuItems(Menu menu) {
		super.createTableMenuItems(menu);
		newPushItem(menu, Messages.open(), item -> {
			item.setImage(CoderUIPlugin.getImage("open_file"));
			// The accelerator shows the same Return key the key listener handles.
			item.setAccelerator(SWT.CR);
			onSelection(item, e -> open(head(selection)));
			ISideEffect.create(guard(item, () -> item.setEnabled(!selection.isEmpty())));
		});
	}

	@Override
	protected void createToolbarItems(ToolBar toolBar) {
		super.createToolbarItems(toolBar);
		newPushToolItem(toolBar, item -> {
			item.setImage(CoderUIPlugin.getImage("open_file"));
			// The tooltip names the Return key bound in createTableKeyListeners.
			item.setToolTipText(Messages.open() + " " + formatKey("Return"));
			onSelection(item, e -> open(head(selection)));
			ISideEffect.create(guard(item, () -> item.setEnabled(!selection.isEmpty())));
		});
	}

	/**
	 * Selects the services and scrolls the table to them.
	 */
	@Override
	public void setSelection(ISelection selection, boolean reveal) {
		super.setSelection(selection, reveal);
		// showSelection scrolls the selected rows into view, so they are revealed even when reveal
		// is false.
		table.showSelection();
	}

	@Override
	protected String convert(Object key) {
		return null;
	}

	/**
	 * Present the user with the services of the package to pick one. A service already listed is
	 * not offered back, so that each name stands in one row.
	 */
	@Override
	public String makeNewElement() {
		// A cancelled picker gives an empty Optional and an already listed name is filtered out;
		// both end as null, meaning no new row.
		return ServicePickerDialog.selectServiceAsString(control.getShell(), serviceDescriptor)
				.filter(service -> !elements.contains(service)).orElse(null);
	}

	private void open(String service) {
		// Guards against head of an empty selection.
		if (service != null) {
			InvocableServiceUtil.openServiceEditor(serviceDescriptor.instance().getName(), service);
		}
	}
}

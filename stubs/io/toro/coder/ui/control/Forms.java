// Stand-in for the IDE framework's UI-forms helpers: sections, title-bar tool bars and
// "reset" affordances on field labels.
package io.toro.coder.ui.control;

import java.util.Collection;

import org.eclipse.core.databinding.observable.IObservable;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.SharedScrolledComposite;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;
import org.eclipse.xtext.xbase.lib.Functions.Function1;
import org.eclipse.xtext.xbase.lib.Procedures.Procedure1;

import io.toro.coder.ui.util.ActionUtil;
import io.toro.coder.xtend.common.extensions.CollectionExtensions2;

public final class Forms {

	private Forms() {
	}

	/**
	 * A titled, collapsible form section whose client is the control the function creates in it;
	 * plain widgets in it take the section's background.
	 */
	public static Section newSection(Composite parent, String title, Function1<? super Section, ? extends Control> client) {
		FormToolkit toolkit = new FormToolkit(parent.getDisplay());
		Section section = toolkit.createSection(parent, ExpandableComposite.TITLE_BAR | ExpandableComposite.TWISTIE);
		section.addDisposeListener(e -> toolkit.dispose());
		section.setBackgroundMode(SWT.INHERIT_DEFAULT);
		section.setText(title);
		section.setClient(client.apply(section));
		section.addExpansionListener(new ExpansionAdapter() {
			@Override
			public void expansionStateChanged(ExpansionEvent e) {
				if (findScrolledComposite(section) instanceof SharedScrolledComposite form) {
					form.reflow(true);
				} else {
					parent.layout(true, true);
				}
			}
		});
		return section;
	}

	/** A flat tool bar in the parent, filled by the procedure. */
	public static ToolBarManager newToolBar(Composite parent, Procedure1<? super ToolBarManager> init) {
		ToolBarManager manager = new ToolBarManager(SWT.FLAT);
		init.apply(manager);
		manager.createControl(parent);
		return manager;
	}

	public static Action newPushAction(ToolBarManager toolBar, String text, Procedure1<? super ActionUtil.ActionBuilder> init) {
		Action action = ActionUtil.newAction(text, init);
		toolBar.add(action);
		return action;
	}

	public static CommandContributionItem newPushCommand(ToolBarManager toolBar, String commandId,
			Procedure1<? super CommandContributionItemParameter> init) {
		CommandContributionItemParameter parameter = new CommandContributionItemParameter(PlatformUI.getWorkbench(), null,
				commandId, CommandContributionItem.STYLE_PUSH);
		init.apply(parameter);
		CommandContributionItem item = new CommandContributionItem(parameter);
		toolBar.add(item);
		return item;
	}

	/** The nearest scrolled composite around the control, or null. */
	public static ScrolledComposite findScrolledComposite(Control control) {
		for (Control c = control; c != null; c = c.getParent()) {
			if (c instanceof ScrolledComposite scrolled) {
				return scrolled;
			}
		}
		return null;
	}

	/**
	 * Makes the field label a reset affordance: its context menu sets the observable back to the
	 * saved value or to the default value, and a double click restores the saved value. A list
	 * observable gets the elements of the value.
	 */
	public static void reset(Label label, Object savedValue, Object defaultValue, IObservable observable) {
		String tip = label.getToolTipText();
		label.setToolTipText((tip == null ? "" : tip + "\n") + "Double click or right click to reset");
		Menu menu = new Menu(label);
		resetItem(menu, "Reset to Saved Value", savedValue, observable);
		resetItem(menu, "Reset to Default Value", defaultValue, observable);
		label.setMenu(menu);
		label.addListener(SWT.MouseDoubleClick, e -> set(observable, savedValue));
	}

	private static void resetItem(Menu menu, String text, Object value, IObservable observable) {
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText(text);
		item.addListener(SWT.Selection, e -> set(observable, value));
	}

	@SuppressWarnings("unchecked")
	private static void set(IObservable observable, Object value) {
		if (observable instanceof IObservableList list) {
			CollectionExtensions2.replace(list, (Collection<Object>) value);
		} else {
			((IObservableValue<Object>) observable).setValue(value);
		}
	}
}

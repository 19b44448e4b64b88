/*
 * Shows the dependencies of one package as a four-column table beside a vertical toolbar, and
 * edits them in place. Callers get an instance from the static factory and must call setInput with
 * an IObservableList of PackageDependency. That list is stored in dependencies and pushed through
 * the input value into the table, which follows it through an observable content provider. The
 * table's multi-selection is bound to the shared selection list, which sets whether menu and
 * toolbar items are enabled and is what delete, edit, open and move act on. Add and edit ask the
 * package manager for candidate packages, reject choices that would make a circular dependency,
 * then change dependencies directly and select the changed row.
 */
package io.toro.coder.ipackage.ui.editor;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import io.toro.coder.core.util.StringUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.ipackage.api.IntegratePackageManager;
import io.toro.coder.ipackage.ui.PackageMessages;
import io.toro.coder.ipackage.ui.PackageUtil;
import io.toro.coder.messages.Messages;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.databind.DataBindingContext;
import io.toro.coder.ui.theme.CoderStyleUtil;
import io.toro.coder.ui.util.DialogUtil;
import io.toro.coder.ui.util.WorkbenchUtil;
import io.toro.coder.xtend.common.ui.control.ConfigurableColumnLabelProvider;
import io.toro.coder.xtend.common.ui.control.ConfigurableLabelProvider;
import io.toro.coder.xtend.common.ui.control.Controls;
import io.toro.martini.ipackage.Package;
import io.toro.martini.ipackage.PackageDependency;
import io.toro.martini.ipackage.PackageDescriptor;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.core.databinding.observable.sideeffect.ISideEffect;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Extension;
import org.eclipse.xtext.xbase.lib.Functions.Function1;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.ListExtensions;
import org.eclipse.xtext.xbase.lib.ObjectExtensions;
import org.eclipse.xtext.xbase.lib.Procedures.Procedure1;

@SuppressWarnings("all")
public class PackageDependencyViewer extends Viewer {
  /**
   * Root composite returned by getControl; its shell is the parent of every dialog this viewer
   * opens, and it takes focus back after an add or edit.
   */
  private final Control control;
  
  /**
   * Rows selected in the table, kept in step by bindMultiSelection; the action handlers read it,
   * and the enabling side effects re-run whenever it changes, so guarded items are enabled only
   * while at least one row is selected.
   */
  private final IObservableList<PackageDependency> selection = new WritableList<PackageDependency>();
  
  /**
   * Observable holder for the current list; the table's side effect reads it, so each new value
   * set by setInput reaches the table viewer's own setInput.
   */
  private final IObservableValue<IObservableList<PackageDependency>> input = new WritableValue<IObservableList<PackageDependency>>();
  
  /**
   * Direct reference to the same list, used by every mutation; it stays null until setInput runs,
   * so setInput must come before any action or setSelection call.
   */
  private IObservableList<PackageDependency> dependencies;
  
  /**
   * Supplies an instance's packages for the add and edit dialogs, the circular check and opening
   * editors.
   */
  @Extension
  private IntegratePackageManager packageMngr;
  
  /**
   * Binds the table's multi-selection to the selection list.
   */
  @Extension
  private final DataBindingContext bindingContext = new DataBindingContext();
  
  /**
   * Builds the viewer, then passes it to builder so the caller can configure it, for example by
   * calling setInput, before it is returned; builder is applied unconditionally, so it must not be
   * null.
   */
  public static PackageDependencyViewer newPackageDependencyViewer(final Composite parent, final int style, final String packageName, final IntegrateInstance integrateInstance, final IntegratePackageManager packageMngr, final Procedure1<? super PackageDependencyViewer> builder) {
    PackageDependencyViewer _xblockexpression = null;
    {
      // The constructor has built every widget and wired every handler before builder sees the
      // viewer.
      final PackageDependencyViewer viewer = new PackageDependencyViewer(parent, style, packageName, integrateInstance, packageMngr);
      builder.apply(viewer);
      _xblockexpression = viewer;
    }
    return _xblockexpression;
  }
  
  /**
   * Rejects a null package name, instance or manager before any widget exists. packageName is the
   * package whose dependencies are edited: it is left out of the candidates and passed to the drop
   * support and to the circular check.
   */
  private PackageDependencyViewer(final Composite parent, final int style, final String packageName, final IntegrateInstance integrateInstance, final IntegratePackageManager packageMngr) {
    Objects.<String>requireNonNull(packageName, "null packageName");
    Objects.<IntegrateInstance>requireNonNull(integrateInstance, "null integrateInstance");
    Objects.<IntegratePackageManager>requireNonNull(packageMngr, "null integratePackageManager");
    this.packageMngr = packageMngr;
    // Two grid columns put the table area and the toolbar side by side, and the composite grows in
    // both directions inside its parent.
    final Procedure1<Composite> _function = (Composite it) -> {
      Controls.fillGridLayout(it, 2);
      Controls.grabBoth(Controls.fillGridData(it));
      final Procedure1<Composite> _function_1 = (Composite it_1) -> {
        // The table's composite uses a table column layout, which is what the weight calls below
        // size the columns against.
        Controls.tableColumnLayout(it_1);
        Controls.grabBoth(Controls.fillGridData(it_1));
        final Procedure1<TableViewer> _function_2 = (TableViewer it_2) -> {
          Controls.grabBoth(Controls.fillGridData(it_2.getControl()));
          it_2.getTable().setLinesVisible(false);
          it_2.getTable().setHeaderVisible(true);
          // This content provider follows the observable list set as input, so adds, removals,
          // sets and moves on dependencies reach the table without a refresh.
          ObservableListContentProvider<Object> _observableListContentProvider = new ObservableListContentProvider<Object>();
          it_2.setContentProvider(_observableListContentProvider);
          // Registers drop support on the table for packageName on this instance.
          PackageDependencyDropAdapter.support(it_2, integrateInstance, packageMngr, packageName);
          // Each of the four columns gets weight 25, so they share the table width equally; each
          // reads one field of the row's dependency or its descriptor.
          final Procedure1<TableViewerColumn> _function_3 = (TableViewerColumn it_3) -> {
            final Procedure1<ConfigurableColumnLabelProvider<PackageDependency>> _function_4 = (ConfigurableColumnLabelProvider<PackageDependency> it_4) -> {
              final Function1<PackageDependency, String> _function_5 = (PackageDependency it_5) -> {
                return it_5.getPackageDescriptor().getName();
              };
              it_4.setText(_function_5);
            };
            Controls.<PackageDependency>labelProvider(it_3, PackageDependency.class, _function_4);
            Controls.weight(it_3, 25, false);
          };
          Controls.newTableViewerColumn(it_2, "Name", _function_3);
          final Procedure1<TableViewerColumn> _function_4 = (TableViewerColumn it_3) -> {
            final Procedure1<ConfigurableColumnLabelProvider<PackageDependency>> _function_5 = (ConfigurableColumnLabelProvider<PackageDependency> it_4) -> {
              final Function1<PackageDependency, String> _function_6 = (PackageDependency it_5) -> {
                return it_5.getPackageDescriptor().getMarketPlaceId();
              };
              it_4.setText(_function_6);
            };
            Controls.<PackageDependency>labelProvider(it_3, PackageDependency.class, _function_5);
            Controls.weight(it_3, 25, false);
          };
          Controls.newTableViewerColumn(it_2, "Marketplace Id", _function_4);
          final Procedure1<TableViewerColumn> _function_5 = (TableViewerColumn it_3) -> {
            final Procedure1<ConfigurableColumnLabelProvider<PackageDependency>> _function_6 = (ConfigurableColumnLabelProvider<PackageDependency> it_4) -> {
              final Function1<PackageDependency, String> _function_7 = (PackageDependency it_5) -> {
                return it_5.getPackageDescriptor().getVersion();
              };
              it_4.setText(_function_7);
            };
            Controls.<PackageDependency>labelProvider(it_3, PackageDependency.class, _function_6);
            Controls.weight(it_3, 25, false);
          };
          Controls.newTableViewerColumn(it_2, "Version", _function_5);
          final Procedure1<TableViewerColumn> _function_6 = (TableViewerColumn it_3) -> {
            final Procedure1<ConfigurableColumnLabelProvider<PackageDependency>> _function_7 = (ConfigurableColumnLabelProvider<PackageDependency> it_4) -> {
              final Function1<PackageDependency, String> _function_8 = (PackageDependency it_5) -> {
                // The required state on start is an enum, shown through prettifyEnum rather than
                // as its raw constant name.
                return StringUtil.prettifyEnum(it_5.getRequiredStateOnStart());
              };
              it_4.setText(_function_8);
            };
            Controls.<PackageDependency>labelProvider(it_3, PackageDependency.class, _function_7);
            Controls.weight(it_3, 25, false);
          };
          Controls.newTableViewerColumn(it_2, "Required State On Start", _function_6);
          // A double-click opens an editor for every selected dependency, not only the clicked
          // row.
          final Procedure1<DoubleClickEvent> _function_7 = (DoubleClickEvent it_3) -> {
            this.openPackages(this.selection, integrateInstance);
          };
          Controls.onDoubleClick(it_2, _function_7);
          final Procedure1<KeyEvent> _function_8 = (KeyEvent it_3) -> {
            this.addDependency(packageName, integrateInstance);
          };
          // MOD3+A opens the add dialog; the same key is the Add menu item's accelerator and is
          // shown in the Add toolbar tooltip.
          Controls.onKeyPressed(it_2.getTable(), SWT.MOD3, 'a', _function_8);
          final Procedure1<KeyEvent> _function_9 = (KeyEvent it_3) -> {
            this.removeDependency(this.selection);
          };
          // The Delete key removes every selected row.
          Controls.onKeyPressed(it_2.getTable(), 0, SWT.DEL, _function_9);
          // F2 edits only the first selected row; head yields null on an empty selection, and
          // editPackageDependency treats null as nothing to do.
          final Procedure1<KeyEvent> _function_10 = (KeyEvent it_3) -> {
            this.editPackageDependency(IterableExtensions.<PackageDependency>head(this.selection), integrateInstance.getName(), packageName);
          };
          Controls.onKeyPressed(it_2.getTable(), 0, SWT.F2, _function_10);
          // Clearing doit stops the table from also handling the arrow key and moving its own
          // selection after the rows have moved.
          final Procedure1<KeyEvent> _function_11 = (KeyEvent it_3) -> {
            it_3.doit = false;
            this.moveUp();
          };
          Controls.onKeyPressed(it_2.getTable(), SWT.MOD1, SWT.ARROW_UP, _function_11);
          final Procedure1<KeyEvent> _function_12 = (KeyEvent it_3) -> {
            it_3.doit = false;
            this.moveDown();
          };
          Controls.onKeyPressed(it_2.getTable(), SWT.MOD1, SWT.ARROW_DOWN, _function_12);
          // Context menu on the table with Add, Delete, Edit and Open, calling the same handlers
          // as the toolbar buttons.
          final Procedure1<Menu> _function_13 = (Menu it_3) -> {
            final Procedure1<MenuItem> _function_14 = (MenuItem it_4) -> {
              it_4.setImage(CoderUIPlugin.getImage("add"));
              it_4.setAccelerator(SWT.MOD3 | 'a');
              final Procedure1<SelectionEvent> _function_15 = (SelectionEvent it_5) -> {
                this.addDependency(packageName, integrateInstance);
              };
              Controls.onSelection(it_4, _function_15);
            };
            Controls.newPushItem(it_3, Messages.add(), _function_14);
            final Procedure1<MenuItem> _function_15 = (MenuItem it_4) -> {
              it_4.setImage(CoderUIPlugin.getImage("delete"));
              it_4.setAccelerator(SWT.DEL);
              final Procedure1<SelectionEvent> _function_16 = (SelectionEvent it_5) -> {
                this.removeDependency(this.selection);
              };
              Controls.onSelection(it_4, _function_16);
              // This side effect re-runs whenever selection changes, so Delete is enabled only
              // while at least one row is selected.
              final Runnable _function_17 = () -> {
                boolean _isEmpty = this.selection.isEmpty();
                boolean _not = (!_isEmpty);
                it_4.setEnabled(_not);
              };
              ISideEffect.create(Controls.guard(it_4, _function_17));
            };
            Controls.newPushItem(it_3, Messages.delete(), _function_15);
            final Procedure1<MenuItem> _function_16 = (MenuItem it_4) -> {
              it_4.setImage(CoderUIPlugin.getImage("edit"));
              it_4.setAccelerator(SWT.F2);
              final Procedure1<SelectionEvent> _function_17 = (SelectionEvent it_5) -> {
                this.editPackageDependency(IterableExtensions.<PackageDependency>head(this.selection), integrateInstance.getName(), packageName);
              };
              Controls.onSelection(it_4, _function_17);
              final Runnable _function_18 = () -> {
                boolean _isEmpty = this.selection.isEmpty();
                boolean _not = (!_isEmpty);
                it_4.setEnabled(_not);
              };
              ISideEffect.create(Controls.guard(it_4, _function_18));
            };
            Controls.newPushItem(it_3, Messages.edit(), _function_16);
            final Procedure1<MenuItem> _function_17 = (MenuItem it_4) -> {
              it_4.setImage(CoderUIPlugin.getImage("open_file"));
              // Return is the Open accelerator, and the Open toolbar tooltip names the same key.
              it_4.setAccelerator(SWT.CR);
              final Procedure1<SelectionEvent> _function_18 = (SelectionEvent it_5) -> {
                this.openPackages(this.selection, integrateInstance);
              };
              Controls.onSelection(it_4, _function_18);
              final Runnable _function_19 = () -> {
                boolean _isEmpty = this.selection.isEmpty();
                boolean _not = (!_isEmpty);
                it_4.setEnabled(_not);
              };
              ISideEffect.create(Controls.guard(it_4, _function_19));
            };
            Controls.newPushItem(it_3, Messages.open(), _function_17);
          };
          Controls.newMenu(it_2.getTable(), _function_13);
          // Re-runs whenever the input value changes and hands the new list to the table, whose
          // content provider then follows that list.
          final Runnable _function_14 = () -> {
            it_2.setInput(this.input.getValue());
          };
          ISideEffect.create(Controls.guard(it_2.getTable(), _function_14));
          // Ties the table's selected rows to the selection list that every handler in this class
          // reads.
          this.bindingContext.bindMultiSelection(it_2, this.selection);
        };
        // MULTI is what lets several rows be selected and moved at once.
        Controls.newTable(it_1, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI, _function_2);
      };
      Controls.newComposite(it, _function_1);
      // Vertical toolbar with six buttons; each tooltip is the localized label, a space and the
      // formatted shortcut. Add has no enabling side effect, so it can be clicked with nothing
      // selected.
      final Procedure1<ToolBar> _function_2 = (ToolBar it_1) -> {
        Controls.vGrab(Controls.fillVGridData(it_1));
        CoderStyleUtil.styleFlatButton(it_1);
        // For Add the tooltip becomes Messages.add(), then a space, then
        // Controls.formatKey("M3+A").
        final Procedure1<ToolItem> _function_3 = (ToolItem it_2) -> {
          String _add = Messages.add();
          String _plus = (_add + " ");
          String _formatKey = Controls.formatKey("M3+A");
          String _plus_1 = (_plus + _formatKey);
          it_2.setToolTipText(_plus_1);
          it_2.setImage(CoderUIPlugin.getImage("add"));
          final Procedure1<SelectionEvent> _function_4 = (SelectionEvent it_3) -> {
            this.addDependency(packageName, integrateInstance);
          };
          Controls.onSelection(it_2, _function_4);
        };
        Controls.newPushToolItem(it_1, _function_3);
        final Procedure1<ToolItem> _function_4 = (ToolItem it_2) -> {
          String _delete = Messages.delete();
          String _plus = (_delete + " ");
          String _formatKey = Controls.formatKey("Delete");
          String _plus_1 = (_plus + _formatKey);
          it_2.setToolTipText(_plus_1);
          it_2.setImage(CoderUIPlugin.getImage("delete"));
          final Procedure1<SelectionEvent> _function_5 = (SelectionEvent it_3) -> {
            this.removeDependency(this.selection);
          };
          Controls.onSelection(it_2, _function_5);
          final Runnable _function_6 = () -> {
            boolean _isEmpty = this.selection.isEmpty();
            boolean _not = (!_isEmpty);
            it_2.setEnabled(_not);
          };
          ISideEffect.create(Controls.guard(it_2, _function_6));
        };
        Controls.newPushToolItem(it_1, _function_4);
        final Procedure1<ToolItem> _function_5 = (ToolItem it_2) -> {
          String _edit = Messages.edit();
          String _plus = (_edit + " ");
          String _formatKey = Controls.formatKey("F2");
          String _plus_1 = (_plus + _formatKey);
          it_2.setToolTipText(_plus_1);
          it_2.setImage(CoderUIPlugin.getImage("edit"));
          final Procedure1<SelectionEvent> _function_6 = (SelectionEvent it_3) -> {
            this.editPackageDependency(IterableExtensions.<PackageDependency>head(this.selection), integrateInstance.getName(), packageName);
          };
          Controls.onSelection(it_2, _function_6);
          final Runnable _function_7 = () -> {
            boolean _isEmpty = this.selection.isEmpty();
            boolean _not = (!_isEmpty);
            it_2.setEnabled(_not);
          };
          ISideEffect.create(Controls.guard(it_2, _function_7));
        };
        Controls.newPushToolItem(it_1, _function_5);
        final Procedure1<ToolItem> _function_6 = (ToolItem it_2) -> {
          String _open = Messages.open();
          String _plus = (_open + " ");
          String _formatKey = Controls.formatKey("Return");
          String _plus_1 = (_plus + _formatKey);
          it_2.setToolTipText(_plus_1);
          it_2.setImage(CoderUIPlugin.getImage("open_file"));
          final Procedure1<SelectionEvent> _function_7 = (SelectionEvent it_3) -> {
            this.openPackages(this.selection, integrateInstance);
          };
          Controls.onSelection(it_2, _function_7);
          final Runnable _function_8 = () -> {
            boolean _isEmpty = this.selection.isEmpty();
            boolean _not = (!_isEmpty);
            it_2.setEnabled(_not);
          };
          ISideEffect.create(Controls.guard(it_2, _function_8));
        };
        Controls.newPushToolItem(it_1, _function_6);
        final Procedure1<ToolItem> _function_7 = (ToolItem it_2) -> {
          // Move up and move down use the same selection-based enabling as Delete, and their key
          // strings name the MOD1 arrow shortcuts bound on the table.
          String _moveUp = Messages.moveUp();
          String _plus = (_moveUp + " ");
          String _formatKey = Controls.formatKey("M1+ARROW_UP");
          String _plus_1 = (_plus + _formatKey);
          it_2.setToolTipText(_plus_1);
          it_2.setImage(CoderUIPlugin.getImage("move_up"));
          final Procedure1<SelectionEvent> _function_8 = (SelectionEvent it_3) -> {
            this.moveUp();
          };
          Controls.onSelection(it_2, _function_8);
          final Runnable _function_9 = () -> {
            boolean _isEmpty = this.selection.isEmpty();
            boolean _not = (!_isEmpty);
            it_2.setEnabled(_not);
          };
          ISideEffect.create(Controls.guard(it_2, _function_9));
        };
        Controls.newPushToolItem(it_1, _function_7);
        final Procedure1<ToolItem> _function_8 = (ToolItem it_2) -> {
          String _moveDown = Messages.moveDown();
          String _plus = (_moveDown + " ");
          String _formatKey = Controls.formatKey("M1+ARROW_DOWN");
          String _plus_1 = (_plus + _formatKey);
          it_2.setToolTipText(_plus_1);
          it_2.setImage(CoderUIPlugin.getImage("move_down"));
          final Procedure1<SelectionEvent> _function_9 = (SelectionEvent it_3) -> {
            this.moveDown();
          };
          Controls.onSelection(it_2, _function_9);
          final Runnable _function_10 = () -> {
            boolean _isEmpty = this.selection.isEmpty();
            boolean _not = (!_isEmpty);
            it_2.setEnabled(_not);
          };
          ISideEffect.create(Controls.guard(it_2, _function_10));
        };
        Controls.newPushToolItem(it_1, _function_8);
      };
      Controls.newVFlatToolBar(it, _function_2);
    };
    this.control = Controls.newComposite(parent, style, _function);
  }
  
  /**
   * Returns the root composite, which holds both the table and the toolbar.
   */
  @Override
  public Control getControl() {
    return this.control;
  }
  
  /**
   * Returns the list last passed to setInput, or null before the first call.
   */
  @Override
  public Object getInput() {
    return this.dependencies;
  }
  
  /**
   * Wraps the live selection list in a new StructuredSelection on each call, holding the rows
   * selected at that moment.
   */
  @Override
  public ISelection getSelection() {
    return new StructuredSelection(this.selection);
  }
  
  /**
   * Left empty because the content provider already shows changes to the observable list.
   */
  @Override
  public void refresh() {
  }
  
  /**
   * Accepts only an IObservableList; anything else, null included, raises an exception that
   * sneakyThrow rethrows unchecked, so callers need not declare it.
   */
  @Override
  public void setInput(final Object input) {
    try {
      if ((!(input instanceof IObservableList))) {
        throw new IllegalAccessException("input must be of type IObservableList<PackageDependency>");
      }
      this.dependencies = ((IObservableList<PackageDependency>) input);
      // Setting the observable value triggers the table's side effect, which passes the list on to
      // the table viewer.
      this.input.setValue(this.dependencies);
    } catch (Throwable _e) {
      throw Exceptions.sneakyThrow(_e);
    }
  }
  
  /**
   * Applies a structured selection only when every element is already in dependencies; other
   * selections are ignored, and reveal is not used. Example: with rows A, B and C, selecting B
   * replaces the selection with B, but a selection holding B and an outside object changes
   * nothing.
   */
  @Override
  public void setSelection(final ISelection selection, final boolean reveal) {
    if ((selection instanceof IStructuredSelection)) {
      final IStructuredSelection _structuredSelection = ((IStructuredSelection) selection);
      final List<?> _list = _structuredSelection.toList();
      boolean _containsAll = this.dependencies.containsAll(_list);
      if (_containsAll) {
        // Clearing first replaces the selection instead of adding to it; an empty structured
        // selection passes containsAll, so it clears the selection.
        this.selection.clear();
        Iterables.<PackageDependency>addAll(this.selection, ((List<PackageDependency>) _list));
      }
    }
  }
  
  /**
   * Offers the instance's packages, minus "core", the package being edited and any package already
   * listed by name, in a list dialog. A chosen package becomes a new dependency unless PackageUtil
   * reports a circular dependency, in which case an error dialog is shown and nothing changes.
   * Cancelling yields an empty Optional and also changes nothing.
   */
  private void addDependency(final String packageName, final IntegrateInstance integrateInstance) {
    final Function1<Package, Boolean> _function = (Package pckage) -> {
      return Boolean.valueOf((((!com.google.common.base.Objects.equal(pckage.name(), "core")) && (!com.google.common.base.Objects.equal(pckage.name(), packageName))) && (!IterableExtensions.exists(this.dependencies, (PackageDependency dependency) -> {
        return Boolean.valueOf(com.google.common.base.Objects.equal(dependency.getPackageDescriptor().getName(), pckage.name()));
      }))));
    };
    // Candidates are computed once, before the dialog opens; the circular check below asks the
    // manager for the instance's packages again.
    final List<Package> packages = IterableExtensions.<Package>toList(IterableExtensions.<Package>filter(this.packageMngr.getPackages(integrateInstance.getName()), _function));
    final Procedure1<ConfigurableLabelProvider<Package>> _function_1 = (ConfigurableLabelProvider<Package> it) -> {
      final Function1<Package, String> _function_2 = (Package it_1) -> {
        return it_1.name();
      };
      it.setText(_function_2);
      final Function1<Package, Image> _function_3 = (Package it_1) -> {
        return CoderUIPlugin.getImage("integrate_package");
      };
      it.setImage(_function_3);
    };
    final ConfigurableLabelProvider<Package> labelProvider = ObjectExtensions.<ConfigurableLabelProvider<Package>>operator_doubleArrow(new ConfigurableLabelProvider<Package>(), _function_1);
    final Consumer<Package> _function_2 = (Package it) -> {
      final String name = it.name();
      final String id = it.id();
      // Only the chosen package's name and id are set on the new descriptor.
      final PackageDescriptor descriptor = new PackageDescriptor.Builder(name, id).build();
      final PackageDependency packageDependency = new PackageDependency(descriptor);
      final boolean hasCircularDependencies = PackageUtil.hasCircularDependencies(packageName, it, this.packageMngr.getPackages(integrateInstance.getName()));
      if (hasCircularDependencies) {
        MessageDialog.openError(this.control.getShell(), Messages.error(), PackageMessages.circularDepedency());
        return;
      }
      // Appending updates the table through the content provider; the following setSelection
      // accepts the new row because it is now in dependencies, so it becomes the sole selection.
      this.dependencies.add(packageDependency);
      StructuredSelection _structuredSelection = new StructuredSelection(packageDependency);
      this.setSelection(_structuredSelection, true);
      this.control.setFocus();
    };
    Optional<Package> _elementListDialog = DialogUtil.<Package>elementListDialog(this.control.getShell(), PackageMessages.integratePackagesTitle(), 
      PackageMessages.selectIntegratePackage(), packages, labelProvider);
    _elementListDialog.ifPresent(_function_2);
  }
  
  /**
   * Does nothing when no row is selected. Candidates are the instance's packages other than
   * "core", the package being edited and those already listed, plus the edited dependency's own
   * package, which stays in the dialog even though it is listed.
   */
  private void editPackageDependency(final PackageDependency selectedDependency, final String instanceName, final String packageName) {
    if ((selectedDependency == null)) {
      return;
    }
    // The index is taken before the dialog opens and the result is written back at that position,
    // so the edited row keeps its place in the order.
    final int index = this.dependencies.indexOf(selectedDependency);
    final Function1<Package, Boolean> _function = (Package pckage) -> {
      return Boolean.valueOf((com.google.common.base.Objects.equal(pckage.name(), selectedDependency.getPackageDescriptor().getName()) || 
        (((!com.google.common.base.Objects.equal(pckage.name(), packageName)) && (!com.google.common.base.Objects.equal(pckage.name(), "core"))) && 
          (!IterableExtensions.exists(this.dependencies, (PackageDependency dependency) -> {
            return Boolean.valueOf(com.google.common.base.Objects.equal(dependency.getPackageDescriptor().getName(), pckage.name()));
          })))));
    };
    final List<Package> packages = IterableExtensions.<Package>toList(IterableExtensions.<Package>filter(this.packageMngr.getPackages(instanceName), _function));
    final Consumer<PackageDependency> _function_1 = (PackageDependency it) -> {
      final PackageDescriptor descriptor = it.getPackageDescriptor();
      final Function1<Package, Boolean> _function_2 = (Package pckage) -> {
        return Boolean.valueOf(com.google.common.base.Objects.equal(pckage.name(), descriptor.getName()));
      };
      // Finds the package the edited dependency now names; findFirst yields null when no package
      // has that name, and that value goes to the circular check.
      final Package testPackage = IterableExtensions.<Package>findFirst(this.packageMngr.getPackages(instanceName), _function_2);
      final boolean hasCircularDependencies = PackageUtil.hasCircularDependencies(packageName, testPackage, this.packageMngr.getPackages(instanceName));
      if (hasCircularDependencies) {
        MessageDialog.openError(this.control.getShell(), Messages.error(), PackageMessages.circularDepedency());
        return;
      }
      // Setting by index rather than removing and re-adding keeps the row order; the returned
      // object then becomes the sole selection.
      this.dependencies.set(index, it);
      StructuredSelection _structuredSelection = new StructuredSelection(it);
      this.setSelection(_structuredSelection, true);
      this.control.setFocus();
    };
    Optional<PackageDependency> _editPackageDependency = EditPackageDependencyDialog.editPackageDependency(this.control.getShell(), selectedDependency, packages);
    _editPackageDependency.ifPresent(_function_1);
  }
  
  /**
   * The selection is copied first so the loop walks a fixed set while the list is reordered; rows
   * are handled in selection order. Example: rows A, B, C, D with B and D selected give B, A, C, D
   * and then B, A, D, C.
   */
  private void moveUp() {
    final ImmutableList<PackageDependency> selected = ImmutableList.<PackageDependency>copyOf(this.selection);
    final Consumer<PackageDependency> _function = (PackageDependency it) -> {
      final int index = this.dependencies.indexOf(it);
      final int newIndex = (index - 1);
      // A row already at index 0 stays put, because newIndex would be -1, and so does a row
      // below a selected row that stayed put, so the selected block keeps its order.
      if (((newIndex >= 0) && (!selected.contains(this.dependencies.get(newIndex))))) {
        this.dependencies.move(index, newIndex);
      }
    };
    selected.forEach(_function);
  }
  
  /**
   * Mirrors moveUp but walks the copied selection in reverse, so the lowest selected row moves
   * first. Example: rows A, B, C, D with B and C selected: C moves below D, giving A, B, D, C; B
   * then moves below D, giving A, D, B, C.
   */
  private void moveDown() {
    final ImmutableList<PackageDependency> selected = ImmutableList.<PackageDependency>copyOf(this.selection);
    final Consumer<PackageDependency> _function = (PackageDependency it) -> {
      final int index = this.dependencies.indexOf(it);
      final int newIndex = (index + 1);
      int _size = this.dependencies.size();
      boolean _lessThan = (newIndex < _size);
      // The size check keeps a last row in place, and a row stays put when the row below it is
      // also selected, so a selected block keeps its order.
      if ((_lessThan && (!selected.contains(this.dependencies.get(newIndex))))) {
        this.dependencies.move(index, newIndex);
      }
    };
    ListExtensions.<PackageDependency>reverseView(selected).forEach(_function);
  }
  
  /**
   * For each dependency, looks up the package of that name on the instance and opens it in the
   * package editor with that editor id; a dependency whose package is not found opens nothing.
   */
  private void openPackages(final List<PackageDependency> selection, final IntegrateInstance integrateInstance) {
    final Consumer<PackageDependency> _function = (PackageDependency it) -> {
      final Consumer<Package> _function_1 = (Package pckage) -> {
        IntegratePackageEditorInput _integratePackageEditorInput = new IntegratePackageEditorInput(integrateInstance.getName(), pckage);
        WorkbenchUtil.openEditor(_integratePackageEditorInput, 
          "io.toro.coder.ipackage.ui.editor.IntegratePackageEditor");
      };
      this.packageMngr.getPackage(integrateInstance.getName(), it.getPackageDescriptor().getName()).ifPresent(_function_1);
    };
    selection.forEach(_function);
  }
  
  /**
   * Removes from dependencies every element equal to one in the given list; the table drops those
   * rows through its content provider.
   */
  private void removeDependency(final List<PackageDependency> selection) {
    Iterables.<PackageDependency>removeAll(this.dependencies, selection);
  }
}

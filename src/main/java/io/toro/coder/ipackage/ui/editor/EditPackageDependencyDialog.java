/*
 * Lets the user edit a package dependency in a modal dialog and, on OK, returns a new dependency
 * built from the edited values. The constructor seeds three observable values and a plain
 * marketplace id from the given dependency. The dialog area binds those values to a name combo, a
 * version text field and a required-state combo. Picking a name looks up the matching package in
 * the supplied list, copies its id into the marketplace id and overwrites the version field with
 * its version. The OK button is enabled only while the binding context reports no validation
 * status. The private constructor leaves the static editPackageDependency method as the only way
 * to open the dialog from outside the class.
 */
package io.toro.coder.ipackage.ui.editor;

import io.toro.coder.core.util.StringUtil;
import io.toro.coder.ipackage.ui.PackageMessages;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.databind.DataBindingContext;
import io.toro.coder.ui.dialog.PersistedDialog;
import io.toro.coder.xtend.common.ui.control.ConfigurableLabelProvider;
import io.toro.coder.xtend.common.ui.control.Controls;
import io.toro.martini.ipackage.Package;
import io.toro.martini.ipackage.PackageDependency;
import io.toro.martini.ipackage.PackageDescriptor;
import io.toro.martini.ipackage.PackageState;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.core.databinding.ValidationStatusProvider;
import org.eclipse.core.databinding.observable.sideeffect.ISideEffect;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.observable.value.IValueChangeListener;
import org.eclipse.core.databinding.observable.value.ValueChangeEvent;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Extension;
import org.eclipse.xtext.xbase.lib.Functions.Function1;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.ListExtensions;
import org.eclipse.xtext.xbase.lib.Procedures.Procedure1;

@SuppressWarnings("all")
class EditPackageDependencyDialog extends PersistedDialog {
  /**
   * Holds every binding made in createDialogArea; its aggregated validation status drives the OK
   * button's enabled state.
   */
  @Extension
  private final DataBindingContext bindingContext = new DataBindingContext();
  
  private final IObservableValue<String> packageName;
  
  /**
   * Not observable, so no widget shows it; it keeps the descriptor's value unless a name change
   * finds a package with a non-null id.
   */
  private String marketplaceId;
  
  private final IObservableValue<String> version;
  
  private final IObservableValue<PackageState> requiredStateOnStart;
  
  /**
   * Supplies both the name combo's items and the by-name lookups; with duplicate names, the first
   * package in list order wins.
   */
  private final List<Package> packages;
  
  /**
   * Fails fast with a NullPointerException if the dependency has no descriptor or if packages is
   * null, so later lookups can assume a list.
   */
  private EditPackageDependencyDialog(final Shell parentShell, final PackageDependency packageDependency, final List<Package> packages) {
    super(parentShell);
    final PackageDescriptor _packageDescriptor = packageDependency.getPackageDescriptor();
    final PackageDescriptor packageDescriptor = Objects.<PackageDescriptor>requireNonNull(_packageDescriptor, "null _packageDescriptor");
    String _name = packageDescriptor.getName();
    WritableValue<String> _writableValue = new WritableValue<String>(_name, String.class);
    this.packageName = _writableValue;
    this.marketplaceId = packageDescriptor.getMarketPlaceId();
    String _version = packageDescriptor.getVersion();
    WritableValue<String> _writableValue_1 = new WritableValue<String>(_version, String.class);
    this.version = _writableValue_1;
    PackageState _requiredStateOnStart = packageDependency.getRequiredStateOnStart();
    WritableValue<PackageState> _writableValue_2 = new WritableValue<PackageState>(_requiredStateOnStart, PackageState.class);
    this.requiredStateOnStart = _writableValue_2;
    this.packages = Objects.<List<Package>>requireNonNull(packages, "null packages");
  }
  
  /**
   * Returns empty for any return code other than Window.OK, such as Cancel or closing the shell;
   * otherwise reads the edited values after open() returns.
   */
  public static Optional<PackageDependency> editPackageDependency(final Shell parentShell, final PackageDependency packageDependency, final List<Package> packages) {
    final EditPackageDependencyDialog dialog = new EditPackageDependencyDialog(parentShell, packageDependency, packages);
    int _open = dialog.open();
    boolean _tripleEquals = (_open == Window.OK);
    if (_tripleEquals) {
      // getEditedPackageDependency always returns a new object, so when OK is pressed the Optional is
      // non-empty.
      return Optional.<PackageDependency>ofNullable(dialog.getEditedPackageDependency());
    }
    return Optional.<PackageDependency>empty();
  }
  
  @Override
  protected Control createDialogArea(final Composite parent) {
    Composite _xblockexpression = null;
    {
      final Control created = super.createDialogArea(parent);
      final Composite area = ((Composite) created);
      // Uses a two-column grid, so each label must be followed by exactly one editor to keep label
      // and control pairs on the same row.
      final Procedure1<Composite> _function_1 = (Composite it_1) -> {
        Controls.fillGridLayout(it_1, 2);
        Controls.grabBoth(Controls.fillGridData(it_1));
        Controls.newLabel(it_1, "Name:");
        final Procedure1<ComboViewer> _function_2 = (ComboViewer it_2) -> {
          Controls.hGrab(Controls.fillHGridData(it_2.getControl()));
          it_2.setContentProvider(ArrayContentProvider.getInstance());
          final Function1<Package, String> _function_4 = (Package it_3) -> {
            return it_3.name();
          };
          // The combo's input is a list of names rather than Package objects, so the binding
          // exchanges plain strings with packageName.
          List<String> _map = ListExtensions.<Package, String>map(this.packages, _function_4);
          it_2.setInput(_map);
          this.bindingContext.bind(it_2, this.packageName);
          // Uses null-safe equality to find the first package whose name equals the new value. If
          // no package matches or its id is null, marketplaceId keeps its previous value. For
          // example, with packages a (id x) and b (id y), selecting "b" sets marketplaceId to "y".
          final IValueChangeListener<String> _function_5 = (ValueChangeEvent<? extends String> evt) -> {
            final Function1<Package, Boolean> _function_6 = (Package it_3) -> {
              String _name = it_3.name();
              String _value = this.packageName.getValue();
              return Boolean.valueOf(com.google.common.base.Objects.equal(_name, _value));
            };
            final Package pkg = IterableExtensions.<Package>findFirst(this.packages, _function_6);
            String _xifexpression = null;
            if (pkg!=null) {
              _xifexpression = pkg.id();
            }
            final String id = _xifexpression;
            if (id!=null) {
              this.marketplaceId = id;
            }
          };
          this.packageName.addValueChangeListener(_function_5);
        };
        Controls.newComboViewer(it_1, SWT.READ_ONLY, _function_2);
        Controls.newLabel(it_1, "Version:");
        final Procedure1<Text> _function_3 = (Text it_2) -> {
          Controls.hGrab(Controls.fillHGridData(it_2));
          this.bindingContext.bind(it_2, this.version);
          // Registered on packageName rather than on the text field, so typing a version never
          // triggers it. Each name change replaces any hand-typed version with the matching
          // package's version, unless that version is null.
          final IValueChangeListener<String> _function_5 = (ValueChangeEvent<? extends String> evt) -> {
            final Function1<Package, Boolean> _function_6 = (Package it_3) -> {
              String _name = it_3.name();
              String _value = this.packageName.getValue();
              return Boolean.valueOf(com.google.common.base.Objects.equal(_name, _value));
            };
            final Package pkg = IterableExtensions.<Package>findFirst(this.packages, _function_6);
            String _xifexpression = null;
            if (pkg!=null) {
              _xifexpression = pkg.version();
            }
            final String version = _xifexpression;
            if (version!=null) {
              this.version.setValue(version);
            }
          };
          this.packageName.addValueChangeListener(_function_5);
        };
        Controls.newText(it_1, SWT.BORDER, _function_3);
        Controls.newLabel(it_1, "Required State On Start:");
        final Procedure1<ComboViewer> _function_4 = (ComboViewer it_2) -> {
          Controls.hGrab(Controls.fillHGridData(it_2.getControl()));
          it_2.setContentProvider(ArrayContentProvider.getInstance());
          final Procedure1<ConfigurableLabelProvider<PackageState>> _function_6 = (ConfigurableLabelProvider<PackageState> it_3) -> {
            final Function1<PackageState, String> _function_7 = (PackageState it_4) -> {
              return StringUtil.prettifyEnum(it_4);
            };
            it_3.setText(_function_7);
          };
          Controls.<PackageState>labelProvider(it_2, PackageState.class, _function_6);
          // Only LOADED and STARTED are offered. A dependency whose required state is any other
          // value starts with a value the combo has no item for.
          it_2.setInput(Collections.<PackageState>unmodifiableList(CollectionLiterals.<PackageState>newArrayList(PackageState.LOADED, PackageState.STARTED)));
          this.bindingContext.bind(it_2, this.requiredStateOnStart);
        };
        Controls.newComboViewer(it_1, SWT.READ_ONLY, _function_4);
      };
      Controls.newComposite(area, _function_1);
      _xblockexpression = area;
    }
    return _xblockexpression;
  }
  
  @Override
  protected void createButtonsForButtonBar(final Composite parent) {
    super.createButtonsForButtonBar(parent);
    // The OK button stays disabled while the validation status observable holds a non-null
    // provider and is enabled only when it is null.
    final Runnable _function = () -> {
      final Button okButton = this.getButton(IDialogConstants.OK_ID);
      final ValidationStatusProvider status = this.bindingContext.getValidationStatus().getValue();
      boolean _tripleEquals = (status == null);
      okButton.setEnabled(_tripleEquals);
    };
    // The side effect reruns the runnable whenever an observable it read changes. It must follow
    // the super call, because the OK button exists only after super.createButtonsForButtonBar.
    ISideEffect.create(Controls.guard(parent, _function));
  }
  
  @Override
  protected void configureShell(final Shell newShell) {
    super.configureShell(newShell);
    newShell.setText(PackageMessages.editPackageDependency());
  }
  
  @Override
  protected Point getDefaultDialogSizeSetting() {
    // Gives a 500 by 200 pixel size, used as the default size setting for the dialog.
    return new Point(500, 200);
  }
  
  @Override
  protected AbstractUIPlugin getPlugin() {
    return CoderUIPlugin.getInstance();
  }
  
  @Override
  protected String getSettingsId() {
    // Uses the runtime class name as the key, so each concrete dialog class gets its own persisted
    // settings.
    return this.getClass().getName();
  }
  
  /**
   * Builds a fresh descriptor from the current name, marketplace id and version, then pairs it
   * with the selected required state. When the name matched no package, marketplaceId may still be
   * the original descriptor's id.
   */
  private PackageDependency getEditedPackageDependency() {
    final String name = this.packageName.getValue();
    String _value = this.version.getValue();
    final PackageDescriptor descriptor = new PackageDescriptor.Builder(name, this.marketplaceId).version(_value).build();
    final PackageState state = this.requiredStateOnStart.getValue();
    return new PackageDependency(descriptor, state);
  }
}

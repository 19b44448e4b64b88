/*
 * Shows and edits the configuration of one Martini package on an Integrate instance, as a form
 * editor page. setInputPackage copies the package's fields into the observable values and lists
 * below. The widgets built by createForm bind to those observables, and getConfiguredPackage reads
 * them back into a new Configuration. handleChanged compares that rebuilt configuration with one
 * derived from the loaded package to set the dirty flag. The title bar ties the package status to
 * the title image and to the start/stop actions. setInputPackage must run before the form or title
 * bar is built, because the builders read the input package and instance directly.
 */
package io.toro.coder.ipackage.ui.editor;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import io.toro.coder.core.util.StringUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.http.CoderURIBuilder;
import io.toro.coder.integrate.ui.invocation.servicepicker.ServiceGroupDescriptor;
import io.toro.coder.ipackage.api.IntegratePackageManager;
import io.toro.coder.ipackage.ui.PackageMessages;
import io.toro.coder.ipackage.ui.PackageUtil;
import io.toro.coder.messages.Messages;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.browser.BrowserUtil;
import io.toro.coder.ui.control.Forms;
import io.toro.coder.ui.databind.DataBindingContext;
import io.toro.coder.ui.databind.SettableComputedValue;
import io.toro.coder.ui.editor.AbstractFormEditorPage;
import io.toro.coder.ui.util.ActionUtil;
import io.toro.coder.xtend.common.extensions.CollectionExtensions2;
import io.toro.coder.xtend.common.ui.control.ConfigurableLabelProvider;
import io.toro.coder.xtend.common.ui.control.Controls;
import io.toro.martini.broker.Destination;
import io.toro.martini.ipackage.Package;
import io.toro.martini.ipackage.Package.Configuration;
import io.toro.martini.ipackage.PackageDependency;
import io.toro.martini.ipackage.PackageState;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.core.databinding.observable.sideeffect.ISideEffect;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.observable.value.IValueChangeListener;
import org.eclipse.core.databinding.observable.value.ValueChangeEvent;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.core.databinding.validation.ValidationStatus;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.menus.CommandContributionItemParameter;
import org.eclipse.xtend2.lib.StringConcatenation;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Extension;
import org.eclipse.xtext.xbase.lib.Functions.Function1;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.ObjectExtensions;
import org.eclipse.xtext.xbase.lib.Procedures.Procedure1;
import org.osgi.service.event.Event;

/**
 * Editor page whose observable fields act as the single shared model: setInputPackage writes them,
 * the bound widgets edit them, and getConfiguredPackage and handleChanged read them.
 */
@SuppressWarnings("all")
public class IntegratePackageConfigPage extends AbstractFormEditorPage {
  /**
   * Package manager used to start and stop the package and to list the packages on the instance;
   * every call is keyed by the instance name.
   */
  @Inject
  @Extension
  private IntegratePackageManager packageMngr;
  
  /**
   * Instance that owns the package; its name filters package-changed events and is passed to every
   * manager call.
   */
  private IntegrateInstance integrateInstance;
  
  /**
   * Package as last loaded; it is the baseline for revert, for the reset labels and for the dirty
   * comparison in handleChanged.
   */
  private Package inputPackage;
  
  /**
   * Runtime status, UNLOADED until setPackageStatus is called; the title-bar side effects read it
   * to pick the title image and to enable start and stop.
   */
  private final IObservableValue<Package.Status> packageStatus = new WritableValue(Package.Status.UNLOADED, Package.Status.class);
  
  private final IObservableValue<String> marketplaceId = new WritableValue("", String.class);
  
  private final IObservableValue<String> version = new WritableValue("", String.class);
  
  private final IObservableValue<String> documentationPage = new WritableValue("", String.class);
  
  private final IObservableValue<PackageState> stateOnStartup = new WritableValue(PackageState.UNLOADED, PackageState.class);
  
  /**
   * Context path of the package; the form shows it as a clickable link rather than as an editable
   * field.
   */
  private final IObservableValue<String> contextPath = new WritableValue("", String.class);
  
  /**
   * The bound lists below keep the same instance for the page's lifetime, and setInputPackage
   * refills them in place, so the viewers given them as input stay attached.
   */
  private final IObservableList<PackageDependency> dependencies = new WritableList();
  
  private final IObservableList<String> startupServices = new WritableList();
  
  private final IObservableList<String> shutdownServices = new WritableList();
  
  private final IObservableList<Destination> jmsDestinations = new WritableList();
  
  /**
   * Setting this value selects the matching entry in the startup service viewer and scrolls the
   * viewer into view; selectStartupService is the way it gets set.
   */
  private final IObservableValue<String> selectedStartupService = new WritableValue("", String.class);
  
  private final IObservableValue<String> selectedShutdownService = new WritableValue("", String.class);
  
  /**
   * Packages currently on the instance; the dependency validator checks each dependency name
   * against this list.
   */
  private final IObservableList<Package> availablePackages = new WritableList();
  
  private final IObservableList<String> springContextFiles = new WritableList();
  
  @Override
  protected void createForm(final Composite parent) {
    this.createGeneralConfig(parent);
    this.createAdvancedConfig(parent);
  }
  
  @Override
  protected String getFormTitle() {
    // Builds a title such as "Martini Package - orders" from the loaded package name, so
    // inputPackage must already be set.
    StringConcatenation _builder = new StringConcatenation();
    _builder.append("Martini Package - ");
    String _name = this.inputPackage.name();
    _builder.append(_name);
    return _builder.toString();
  }
  
  /**
   * Adds the <code>revert</code> button and package operations tool bar to the title bar.
   */
  public final void createTitleBar(final Composite it) {
    // Three columns with no margins hold the revert button and the tool bar; the title-image side
    // effect adds no control.
    Controls.margins(Controls.defaultGridLayout(it, 3), 0, 0);
    // ISideEffect reruns this body whenever an observable it read changes, so the title image
    // follows every packageStatus update.
    final Runnable _function = () -> {
      IObservableValue<Image> _titleImage = this.getTitleImage();
      _titleImage.setValue(PackageUtil.getPackageImage(this.packageStatus.getValue()));
    };
    ISideEffect.create(_function);
    Controls.newPushButton(it, Messages.revert(), (Button button) -> {
      button.setToolTipText(Messages.revertAllTooltip());
      final Shell shell = button.getShell();
      Controls.onSelection(button, (SelectionEvent it_1) -> {
        // Revert asks for confirmation first, because it throws away every unsaved edit on the
        // page.
        boolean _openConfirm = MessageDialog.openConfirm(shell, Messages.revertAllTitle(), Messages.revertAll());
        if (_openConfirm) {
          // Reloading the stored package refills every observable from it and clears the dirty
          // flag, which undoes all edits made since the last load.
          this.setInputPackage(this.integrateInstance, this.inputPackage);
        }
      });
    });
    Forms.newToolBar(it, (ToolBarManager toolBar) -> {
      final Procedure1<CommandContributionItemParameter> _function_1 = (CommandContributionItemParameter it_1) -> {
        it_1.icon = CoderUIPlugin.getImageDescriptor("codesearch");
      };
      // Adds a tool bar button that runs the quick outline command, shown with the code search
      // icon.
      Forms.newPushCommand(toolBar, "io.toro.coder.ui.commands.QuickOutline", _function_1);
      // Start action: on run it asks the manager to start this package on this instance, by name.
      Action _newPushAction = Forms.newPushAction(toolBar, "", (ActionUtil.ActionBuilder it_1) -> {
        it_1.setImage(CoderUIPlugin.getImageDescriptor("play"));
        it_1.setDisabledImage(CoderUIPlugin.getDisabledImageDescriptor("play"));
        final Runnable _function_2 = () -> {
          this.packageMngr.startPackage(this.integrateInstance.getName(), this.inputPackage.name());
        };
        it_1.onRun(_function_2);
      });
      final Procedure1<Action> _function_2 = (Action start) -> {
        final Runnable _function_3 = () -> {
          // Runs inside a side effect, so the start action is re-enabled or disabled each time
          // packageStatus changes, following PackageState.isStartable.
          start.setEnabled(PackageState.isStartable(this.packageStatus.getValue().getState()));
        };
        ISideEffect.create(_function_3);
      };
      ObjectExtensions.<Action>operator_doubleArrow(_newPushAction, _function_2);
      Action _newPushAction_1 = Forms.newPushAction(toolBar, "", (ActionUtil.ActionBuilder it_1) -> {
        it_1.setImage(CoderUIPlugin.getImageDescriptor("stop"));
        it_1.setDisabledImage(CoderUIPlugin.getDisabledImageDescriptor("stop"));
        final Runnable _function_3 = () -> {
          // Stop action mirrors start, asking the manager to stop the package on this instance.
          this.packageMngr.stopPackage(this.integrateInstance.getName(), this.inputPackage.name());
        };
        it_1.onRun(_function_3);
      });
      final Procedure1<Action> _function_3 = (Action stop) -> {
        final Runnable _function_4 = () -> {
          // Enabled only while the current state is stoppable; the side effect re-evaluates this
          // on every status change.
          stop.setEnabled(PackageState.isStoppable(this.packageStatus.getValue().getState()));
        };
        ISideEffect.create(_function_4);
      };
      ObjectExtensions.<Action>operator_doubleArrow(_newPushAction_1, _function_3);
    });
  }
  
  public void setInputPackage(final IntegrateInstance integrateInstance, final Package it) {
    // The instance is stored before anything else because updateAvailablePackages, called at the
    // end, reads its name.
    this.integrateInstance = integrateInstance;
    this.inputPackage = it;
    final IObservableValue<Boolean> dirty = this.getDirty();
    // The dirty flag is cleared so a freshly loaded or reverted package starts out unmodified.
    dirty.setValue(Boolean.valueOf(false));
    this.marketplaceId.setValue(it.id());
    this.version.setValue(it.version());
    final URI documentationUri = it.documentationPage();
    String _string = null;
    // A package without a documentation page gives null here, which defaultString then turns into
    // an empty string, so the bound text field never receives null.
    if (documentationUri!=null) {
      _string=documentationUri.toString();
    }
    this.documentationPage.setValue(StringUtils.defaultString(_string));
    this.stateOnStartup.setValue(it.stateOnStartup());
    this.contextPath.setValue(it.contextPath());
    // Each list is cleared and refilled rather than replaced, because viewers and validators hold
    // these exact list instances.
    this.dependencies.clear();
    final Set<PackageDependency> dependencySet = it.dependencies();
    Iterables.<PackageDependency>addAll(this.dependencies, dependencySet);
    this.startupServices.clear();
    final List<String> startupList = it.startupServices();
    Iterables.<String>addAll(this.startupServices, startupList);
    this.shutdownServices.clear();
    final List<String> shutdownList = it.shutdownServices();
    Iterables.<String>addAll(this.shutdownServices, shutdownList);
    this.jmsDestinations.clear();
    final Set<Destination> destinationSet = it.jmsDestinations();
    Iterables.<Destination>addAll(this.jmsDestinations, destinationSet);
    // Spring context files go through a replace helper instead of the clear-and-add pattern used
    // for the lists above.
    CollectionExtensions2.<String>replace(this.springContextFiles, it.springContextFiles());
    // Refreshing the available packages last lets the dependency validator check the new
    // dependencies against the instance's current package list.
    this.updateAvailablePackages();
  }
  
  public Configuration getConfiguredPackage() {
    Configuration.Builder _builder = Configuration.builder();
    // The procedure fills the builder and the double-arrow operator returns that same builder,
    // which is then built.
    final Procedure1<Configuration.Builder> _function = (Configuration.Builder it) -> {
      it.marketplaceId(this.marketplaceId.getValue());
      it.version(this.version.getValue());
      URI _documentationUri = null;
      // Blank text, such as "" or "   ", gives no documentation page; any other text goes through
      // URI.create, which throws IllegalArgumentException on malformed input such as "a b".
      boolean _isBlank = StringUtils.isBlank(this.documentationPage.getValue());
      if (_isBlank) {
        _documentationUri = null;
      } else {
        _documentationUri = URI.create(this.documentationPage.getValue());
      }
      it.documentationPage(_documentationUri);
      it.stateOnStartup(this.stateOnStartup.getValue());
      // Dependencies, destinations and Spring files are collected into sets, so duplicates
      // collapse; the two service lists are copied as lists and keep their order.
      it.dependencies(IterableExtensions.<PackageDependency>toSet(this.dependencies));
      it.startupServices(ImmutableList.<String>copyOf(this.startupServices));
      it.shutdownServices(ImmutableList.<String>copyOf(this.shutdownServices));
      it.jmsDestinations(IterableExtensions.<Destination>toSet(this.jmsDestinations));
      it.springContextFiles(IterableExtensions.<String>toSet(this.springContextFiles));
    };
    final Configuration.Builder configBuilder = ObjectExtensions.<Configuration.Builder>operator_doubleArrow(_builder, _function);
    return configBuilder.build();
  }
  
  public Package.Status getPackageStatus() {
    return this.packageStatus.getValue();
  }
  
  public void setPackageStatus(final Package.Status packageStatus) {
    this.packageStatus.setValue(packageStatus);
  }
  
  /**
   * An index at or past the end is ignored; for example, with three startup services, index 3
   * leaves the selection unchanged.
   */
  public void selectStartupService(final int index) {
    int _size = this.startupServices.size();
    boolean _lessThan = (index < _size);
    if (_lessThan) {
      String _get = this.startupServices.get(index);
      this.selectedStartupService.setValue(_get);
    }
  }
  
  /**
   * Same bounds rule as selectStartupService, applied to the shutdown list.
   */
  public void selectShutdownService(final int index) {
    int _size = this.shutdownServices.size();
    boolean _lessThan = (index < _size);
    if (_lessThan) {
      String _get = this.shutdownServices.get(index);
      this.selectedShutdownService.setValue(_get);
    }
  }
  
  public void updateAvailablePackages() {
    // The list is cleared and then refilled from the manager, which also notifies anything bound
    // to it, such as the dependency validator.
    this.availablePackages.clear();
    final List<Package> packages = this.packageMngr.getPackages(this.integrateInstance.getName());
    Iterables.<Package>addAll(this.availablePackages, packages);
  }
  
  @Inject
  @Optional
  private void handlePackageChangedEvent(@UIEventTopic("coder/integrate/package/changed") @Extension final Event event) {
    // The event names the project it concerns; only events for this page's instance trigger a
    // refresh.
    final String projectName = (String) event.getProperty("projectName");
    String _name = this.integrateInstance.getName();
    // Guava's Objects.equal accepts nulls, so an event without a projectName simply does not
    // match.
    boolean _equals = Objects.equal(projectName, _name);
    if (_equals) {
      this.updateAvailablePackages();
    }
  }
  
  protected void handleChanged() {
    // Dirty starts as true, so any failure while comparing leaves the page marked dirty.
    boolean dirty = true;
    try {
      final Configuration packageConfig = PackageUtil.toPackageConfig(this.inputPackage);
      final Configuration configuredPackage = this.getConfiguredPackage();
      // The page is dirty exactly when the edited configuration differs from the one derived from
      // the loaded package.
      boolean _notEquals = (!Objects.equal(packageConfig, configuredPackage));
      dirty = _notEquals;
    } catch (final Throwable _t) {
      // If building either configuration throws, for example on a documentation page of "a b", the
      // method returns, but the finally block still runs and stores dirty as true.
      return;
    } finally {
      final IObservableValue<Boolean> dirtyValue = this.getDirty();
      dirtyValue.setValue(Boolean.valueOf(dirty));
    }
  }
  
  /**
   * Package-private access to the binding context.
   */
  DataBindingContext getBindingContext() {
    return this.databindingContext;
  }
  
  public void createGeneralConfig(final Composite parent) {
    final Function1<Section, Control> _function = (Section section) -> {
      // The general section grabs horizontal space only; the advanced section below grabs both
      // directions.
      Controls.hGrab(Controls.fillGridData(section));
      section.setExpanded(true);
      return Controls.newComposite(section, (Composite composite) -> {
        Controls.fillGridLayout(composite, 2);
        Controls.grabBoth(Controls.fillGridData(composite));
        Controls.newLabel(composite, "Name:");
        // The name is displayed but cannot be edited.
        Controls.newText(composite, SWT.BORDER | SWT.READ_ONLY, (Text it) -> {
          Controls.hGrab(Controls.fillHGridData(it));
          it.setText(this.inputPackage.name());
        });
        Controls.newLabel(composite, "Marketplace Id:", (Label label) -> {
          label.setToolTipText(PackageMessages.marketplaceId());
          // The label receives the loaded id and the package name as its two candidate values for
          // the marketplace id observable.
          Forms.reset(label, this.inputPackage.id(), this.inputPackage.name(), this.marketplaceId);
        });
        Controls.newText(composite, SWT.BORDER, (Text it) -> {
          Controls.hGrab(Controls.fillHGridData(it));
          // matches() must cover the whole text: the first segment needs at least two characters
          // starting with a letter, and each dot segment must start with a letter. For example,
          // "my-pkg.core" passes, while "a", "1abc" and "ab." all fail.
          final Pattern pattern = Pattern.compile("^[a-zA-Z][a-zA-Z0-9]+(-[a-zA-Z0-9]+)*(\\.[a-zA-Z][a-zA-Z0-9]*(-[a-zA-Z0-9]+)*)*");
          final Function<String, IStatus> _function_1 = (String it_1) -> {
            boolean _matches = pattern.matcher(it_1).matches();
            boolean _not = (!_matches);
            if (_not) {
              return ValidationStatus.error(PackageMessages.invalidMarketplaceId());
            }
            // Returning null reports the value as valid; only a failed match yields an error
            // status.
            return null;
          };
          // The binding applies the not-blank check and then the marketplace id pattern.
          this.databindingContext.<String>bind(it, this.marketplaceId, 
            this.databindingContext.getNotBlank(), _function_1);
        });
        Controls.newLabel(composite, "Version:", (Label label) -> {
          label.setToolTipText(PackageMessages.version());
          // The version label is given the loaded version and "1.0.0-SNAPSHOT" as its candidate
          // values.
          Forms.reset(label, this.inputPackage.version(), "1.0.0-SNAPSHOT", this.version);
        });
        Controls.newText(composite, SWT.BORDER, (Text it) -> {
          Controls.hGrab(Controls.fillHGridData(it));
          // Version only has to be non-blank; its format is not checked.
          this.databindingContext.<String>bind(it, this.version, this.databindingContext.getNotBlank());
        });
        Controls.newLabel(composite, "Documentation Page:", (Label label) -> {
          label.setToolTipText(PackageMessages.documentationPage());
          final URI documentationUri = this.inputPackage.documentationPage();
          String _string = null;
          if (documentationUri!=null) {
            _string=documentationUri.toString();
          }
          // The loaded documentation URI is converted the same null-safe way as in
          // setInputPackage, with an empty string as the alternative value.
          Forms.reset(label, StringUtils.defaultString(_string), "", this.documentationPage);
        });
        Controls.newText(composite, SWT.BORDER, (Text it) -> {
          Controls.hGrab(Controls.fillHGridData(it));
          // This binding has no validator, so malformed text is accepted here and only fails
          // later, when getConfiguredPackage parses it with URI.create.
          this.databindingContext.<String>bind(it, this.documentationPage);
        });
        Controls.newLabel(composite, "State on Startup:", (Label label) -> {
          GridData _defaultGridData = Controls.defaultGridData(label);
          Controls.topLeft(_defaultGridData);
          label.setToolTipText(PackageMessages.stateOnStartup());
          Forms.reset(label, this.inputPackage.stateOnStartup(), PackageState.UNLOADED, this.stateOnStartup);
        });
        // A read-only combo limits the startup state to STARTED, LOADED or UNLOADED, in that
        // order.
        Controls.newComboViewer(composite, SWT.READ_ONLY, (ComboViewer viewer) -> {
          Controls.hGrab(Controls.fillHGridData(viewer.getControl()));
          viewer.setContentProvider(ArrayContentProvider.getInstance());
          final Procedure1<ConfigurableLabelProvider<PackageState>> _function_1 = (ConfigurableLabelProvider<PackageState> op) -> {
            final Function1<PackageState, String> _function_2 = (PackageState it) -> {
              // Each enum constant is shown in the prettified form that StringUtil produces.
              return StringUtil.prettifyEnum(it);
            };
            op.setText(_function_2);
          };
          Controls.<PackageState>labelProvider(viewer, PackageState.class, _function_1);
          viewer.setInput(Collections.<PackageState>unmodifiableList(CollectionLiterals.<PackageState>newArrayList(PackageState.STARTED, PackageState.LOADED, PackageState.UNLOADED)));
          this.databindingContext.bind(viewer, this.stateOnStartup);
        });
        Controls.newLabel(composite, "Context Path:", (Label label) -> {
          label.setToolTipText(PackageMessages.contextPath());
        });
        Controls.newLink(composite, "", (Link link) -> {
          // The link text is "None" when the context path is null; otherwise the path is wrapped
          // in anchor tags so SWT draws it as a link, for example "/api" becomes "<A>/api</A>".
          final Supplier<String> _function_1 = () -> {
            String _xifexpression = null;
            String _value = this.contextPath.getValue();
            boolean _tripleEquals = (_value == null);
            if (_tripleEquals) {
              _xifexpression = "None";
            } else {
              StringConcatenation _builder = new StringConcatenation();
              _builder.append("<A>");
              String _value_1 = this.contextPath.getValue();
              _builder.append(_value_1);
              _builder.append("</A>");
              _xifexpression = _builder.toString();
            }
            return _xifexpression;
          };
          // The supplier is wrapped in a computed value and bound to the link, so its text is
          // recomputed from the context path.
          this.databindingContext.bind(link, 
            SettableComputedValue.create(_function_1));
          Controls.onSelection(link, (SelectionEvent it) -> {
            // Clicking the link opens the context path on the instance in a browser.
            this.openContextPath(it);
          });
        });
      });
    };
    Forms.newSection(parent, Messages.generalConfig(), _function);
  }
  
  public void openContextPath(final SelectionEvent event) {
    String _value = this.contextPath.getValue();
    boolean _tripleNotEquals = (_value != null);
    if (_tripleNotEquals) {
      // Builds the full address from the instance plus the context path, so the link opens that
      // path on the instance.
      final URI uri = CoderURIBuilder.make().instance(this.integrateInstance).path(this.contextPath.getValue()).build();
      final String location = uri.toString();
      // The second argument is true only when the click's modifier state is exactly MOD1, which is
      // Ctrl on most platforms and Command on macOS.
      BrowserUtil.openUrl(location, (event.stateMask == SWT.MOD1));
    }
  }
  
  public void createAdvancedConfig(final Composite parent) {
    final Function1<Section, Control> _function = (Section section) -> {
      Controls.grabBoth(Controls.fillGridData(section));
      section.setExpanded(true);
      return Controls.newComposite(section, (Composite composite) -> {
        Controls.fillGridLayout(composite, 2);
        Controls.grabBoth(Controls.fillGridData(composite));
        Controls.newLabel(composite, "Package Dependencies:", (Label label) -> {
          GridData _defaultGridData = Controls.defaultGridData(label);
          Controls.topLeft(_defaultGridData);
          label.setToolTipText(PackageMessages.dependencies());
          final List<PackageDependency> emptyList = Collections.<PackageDependency>emptyList();
          Forms.reset(label, this.inputPackage.dependencies(), emptyList, this.dependencies);
        });
        // The dependency viewer is given this package's name, instance and manager so it can work
        // with the packages on the same instance.
        PackageDependencyViewer.newPackageDependencyViewer(composite, 0, this.inputPackage.name(), this.integrateInstance, this.packageMngr, (PackageDependencyViewer viewer) -> {
          GridData _grabBoth = Controls.grabBoth(Controls.fillGridData(viewer.getControl()));
          _grabBoth.heightHint = 140;
          viewer.setInput(this.dependencies);
          // Validation is attached to the viewer control for the dependency list itself.
          this.databindingContext.validate(viewer.getControl(), this.dependencies);
          // Every dependency must name a package available on the instance
          final Function<Object, IStatus> _function_1 = (Object it) -> {
            IStatus _xblockexpression = null;
            {
              for (final PackageDependency dependency : this.dependencies) {
                {
                  final String dependencyName = dependency.getPackageDescriptor().getName();
                  final Function1<Package, Boolean> _function_2 = (Package pkg) -> {
                    return Boolean.valueOf(Objects.equal(pkg.name(), dependencyName));
                  };
                  // With available packages "core" and "util", a dependency on "core" passes; if a
                  // package-changed event removes "core", this check fails with an error naming
                  // it.
                  boolean _exists = IterableExtensions.<Package>exists(this.availablePackages, _function_2);
                  boolean _not = (!_exists);
                  if (_not) {
                    return ValidationStatus.error(PackageMessages.depenencyDoesNotExists(dependencyName));
                  }
                }
              }
              _xblockexpression = null;
            }
            return _xblockexpression;
          };
          // Registering the check against availablePackages makes it run again whenever that list
          // is refreshed, not only when the dependencies change.
          this.databindingContext.validate(viewer.getControl(), this.availablePackages, _function_1);
        });
        // One service descriptor, scoped to this instance and package, is shared by the startup
        // and shutdown viewers.
        final ServiceGroupDescriptor serviceDescriptor = ServiceGroupDescriptor.forIntegratePackage(this.integrateInstance, this.inputPackage.name());
        Controls.newLabel(composite, "Startup Services:", (Label label) -> {
          GridData _defaultGridData = Controls.defaultGridData(label);
          Controls.topLeft(_defaultGridData);
          label.setToolTipText(PackageMessages.startupServices());
          final List<String> emptyList = Collections.<String>emptyList();
          Forms.reset(label, this.inputPackage.startupServices(), emptyList, this.startupServices);
        });
        PackageLifecycleServiceViewer.newServiceViewer(composite, 0, serviceDescriptor, (PackageLifecycleServiceViewer viewer) -> {
          GridData _grabBoth = Controls.grabBoth(Controls.fillGridData(viewer.getControl()));
          _grabBoth.heightHint = 115;
          viewer.setInput(this.startupServices);
          this.databindingContext.validate(viewer.getControl(), this.startupServices);
          // When the selected startup service changes, the viewer selects it and the enclosing
          // scrolled form, if there is one, scrolls the viewer into view.
          final IValueChangeListener<String> _function_1 = (ValueChangeEvent<? extends String> it) -> {
            final String value = this.selectedStartupService.getValue();
            final StructuredSelection selection = new StructuredSelection(value);
            viewer.setSelection(selection);
            final ScrolledComposite scrolled = Forms.findScrolledComposite(viewer.getControl());
            // Forms.findScrolledComposite can return null, and scrolling is skipped in that case.
            if ((scrolled != null)) {
              scrolled.showControl(viewer.getControl());
            }
          };
          this.selectedStartupService.addValueChangeListener(_function_1);
        });
        Controls.newLabel(composite, "Shutdown Services:", (Label label) -> {
          GridData _defaultGridData = Controls.defaultGridData(label);
          Controls.topLeft(_defaultGridData);
          label.setToolTipText(PackageMessages.shutdownServices());
          final List<String> emptyList = Collections.<String>emptyList();
          Forms.reset(label, this.inputPackage.shutdownServices(), emptyList, this.shutdownServices);
        });
        // The shutdown viewer mirrors the startup viewer, using its own list and its own
        // selected-service value.
        PackageLifecycleServiceViewer.newServiceViewer(composite, 0, serviceDescriptor, (PackageLifecycleServiceViewer viewer) -> {
          GridData _grabBoth = Controls.grabBoth(Controls.fillGridData(viewer.getControl()));
          _grabBoth.heightHint = 115;
          viewer.setInput(this.shutdownServices);
          this.databindingContext.validate(viewer.getControl(), this.shutdownServices);
          final IValueChangeListener<String> _function_1 = (ValueChangeEvent<? extends String> it) -> {
            final String value = this.selectedShutdownService.getValue();
            final StructuredSelection selection = new StructuredSelection(value);
            viewer.setSelection(selection);
            final ScrolledComposite scrolled = Forms.findScrolledComposite(viewer.getControl());
            if ((scrolled != null)) {
              scrolled.showControl(viewer.getControl());
            }
          };
          this.selectedShutdownService.addValueChangeListener(_function_1);
        });
        Controls.newLabel(composite, "JMS Queues/Topics:", (Label label) -> {
          GridData _defaultGridData = Controls.defaultGridData(label);
          Controls.topLeft(_defaultGridData);
          label.setToolTipText(PackageMessages.jmsDestinations());
          final List<Destination> emptyList = Collections.<Destination>emptyList();
          Forms.reset(label, this.inputPackage.jmsDestinations(), emptyList, this.jmsDestinations);
        });
        // The JMS destination viewer takes the instance so it can offer destinations from that
        // instance.
        PackageJmsDestinationViewer.newDestinationViewer(composite, this.integrateInstance, 0, (PackageJmsDestinationViewer viewer) -> {
          GridData _grabBoth = Controls.grabBoth(Controls.fillGridData(viewer.getControl()));
          _grabBoth.heightHint = 115;
          viewer.setInput(this.jmsDestinations);
          this.databindingContext.validate(viewer.getControl(), this.jmsDestinations);
        });
        Controls.newLabel(composite, "Spring Context Files:", (Label label) -> {
          GridData _defaultGridData = Controls.defaultGridData(label);
          Controls.topLeft(_defaultGridData);
          label.setToolTipText(PackageMessages.springContextFiles());
          final List<String> emptyList = Collections.<String>emptyList();
          Forms.reset(label, this.inputPackage.springContextFiles(), emptyList, this.springContextFiles);
        });
        // The Spring context file viewer is keyed by the instance and package names; it uses the
        // same clear-and-bind setup as the other lists, but fills only horizontally.
        PackageSpringContextFilesViewer.newSpringContextFilesViewer(composite, this.integrateInstance.getName(), this.inputPackage.name(), (PackageSpringContextFilesViewer viewer) -> {
          GridData _grabBoth = Controls.grabBoth(Controls.fillHGridData(viewer.getControl()));
          _grabBoth.heightHint = 115;
          viewer.setInput(this.springContextFiles);
          this.databindingContext.validate(viewer.getControl(), this.springContextFiles);
        });
      });
    };
    Forms.newSection(parent, Messages.advancedConfig(), _function);
  }
}

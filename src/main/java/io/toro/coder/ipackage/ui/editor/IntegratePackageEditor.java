/*
 * Multi-page form editor for one package on a connected integrate instance. doInit resolves the
 * instance and package from the editor input and injects a configuration page and an error-log
 * page. createPages then builds their controls in that order, so the configuration page is index 0
 * and the error logs page is index 1. Saving validates the form, may unload the package while its
 * dependencies change, rejects circular dependencies, pushes the configuration through the package
 * manager and restores the earlier status. UI event handlers keep the title image, status and
 * shown package in step with changes on the instance, and close the editor when its package is
 * deleted.
 */
package io.toro.coder.ipackage.ui.editor;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import io.toro.coder.help.provider.StaticContextProvider;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.integrate.api.event.CoderIntegrateEvent;
import io.toro.coder.ipackage.api.IntegratePackageManager;
import io.toro.coder.ipackage.ui.PackageMessages;
import io.toro.coder.ipackage.ui.PackageUtil;
import io.toro.coder.ipackage.ui.help.PackageHelpContexts;
import io.toro.coder.tip.ui.TipUIPlugin;
import io.toro.coder.ui.databind.ValidationStatusProviderQuickOutlineAdapter;
import io.toro.coder.ui.editor.AbstractFormEditor;
import io.toro.coder.ui.outline.QuickContentOutlineAdapter;
import io.toro.coder.ui.theme.CoderStyleUtil;
import io.toro.martini.event.MartiniEvent;
import io.toro.martini.event.PackageConfigEvent;
import io.toro.martini.event.PackageLifecycleEvent;
import io.toro.martini.ipackage.Package;
import io.toro.martini.ipackage.PackageConfigEventType;
import io.toro.martini.ipackage.PackageDependency;
import io.toro.martini.ipackage.PackageLifecycleEventType;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.inject.Inject;

import org.eclipse.core.databinding.ValidationStatusProvider;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.value.IValueChangeListener;
import org.eclipse.core.databinding.observable.value.ValueChangeEvent;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.help.IContextProvider;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Extension;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.ObjectExtensions;
import org.eclipse.xtext.xbase.lib.Procedures;
import org.osgi.service.event.Event;

@SuppressWarnings("all")
public class IntegratePackageEditor extends AbstractFormEditor {
  /**
   * Index of the error logs tab, which matches because createPages adds the configuration page
   * first and the error log page second.
   */
  public final static int ERROR_LOGS_PAGE_INDEX = 1;
  
  @Inject
  private IContextService contextService;
  
  @Inject
  @Extension
  private IntegratePackageManager packageMngr;
  
  @Inject
  @Extension
  private IntegrateInstanceStore integrateInstanceStore;
  
  /**
   * Resolved in doInit from the input's instance name; every later package manager call is keyed
   * by its name.
   */
  private IntegrateInstance integrateInstance;
  
  /**
   * Package shown in the editor, used by doSave as the baseline for dependency comparison. It is
   * replaced after a successful save, and after a MODIFIED change event that arrives while the
   * editor is not dirty.
   */
  private Package inputPackage;
  
  private IntegratePackageConfigPage configPage;
  
  private IntegratePackageErrorLogPage errorLogPage;
  
  /**
   * Set on the first activation of the error logs page so page switching fetches logs only once;
   * lifecycle events fetch again regardless of this flag.
   */
  private boolean errorLogsPageActivated = false;
  
  @Override
  protected void doInit(final IEditorSite site, final IEditorInput input, final IEclipseContext context) throws PartInitException {
    try {
      if ((!(input instanceof IntegratePackageEditorInput))) {
        throw new PartInitException("The input must be of type IntegratePackageConfigurationEditorInput");
      }
      final IntegratePackageEditorInput packageInput = ((IntegratePackageEditorInput) input);
      // Supplier for orElseThrow; the checked PartInitException is raised through sneakyThrow
      // because the lambda cannot declare it.
      final Supplier<Throwable> _function = () -> {
        try {
          throw new PartInitException("No Martini instance with name \'" + packageInput.getIntegrateInstanceName() + "\' found.");
        } catch (Throwable _e) {
          throw Exceptions.sneakyThrow(_e);
        }
      };
      this.integrateInstance = this.integrateInstanceStore.getInstanceByName(packageInput.getIntegrateInstanceName()).orElseThrow(_function);
      boolean _isConnected = this.integrateInstance.isConnected();
      boolean _not = (!_isConnected);
      if (_not) {
        throw new PartInitException("Martini instance \'" + packageInput.getIntegrateInstanceName() + "\' is not connected, cannot retrieve the package configuration.");
      }
      this.inputPackage = packageInput.getIntegratePackage();
      // A null package means the input was built from names only, for example one restored by the
      // input factory, so the package is fetched by name.
      boolean _equals = Objects.equal(this.inputPackage, null);
      if (_equals) {
        final Supplier<Throwable> _function_1 = () -> {
          try {
            throw new PartInitException("Martini Package \'" + packageInput.getIntegratePackageName() + "\' not found in Martini instance \'" + 
              this.integrateInstance.getName() + "\'.");
          } catch (Throwable _e) {
            throw Exceptions.sneakyThrow(_e);
          }
        };
        this.inputPackage = this.packageMngr.getPackage(this.integrateInstance.getName(), packageInput.getIntegratePackageName()).orElseThrow(_function_1);
      }
      this.setPartName(packageInput.getName());
      this.setTitleImage(PackageUtil.getPackageImage(this.inputPackage.status()));
      // Pages are only injected here; their controls are created later in createPages, which needs
      // both page fields set.
      this.configPage = (IntegratePackageConfigPage) this.injectPage(new IntegratePackageConfigPage());
      // Mirrors the configuration page's dirty observable onto the editor, so the save action and
      // dirty marker follow form edits.
      final IValueChangeListener<Boolean> dirtyListener = (ValueChangeEvent<? extends Boolean> it) -> {
        this.setDirty(it.diff.getNewValue());
      };
      this.configPage.getDirty().addValueChangeListener(dirtyListener);
      String _name = this.inputPackage.name();
      this.errorLogPage = (IntegratePackageErrorLogPage) this.injectPage(
        new IntegratePackageErrorLogPage(_name, this.integrateInstance));
      this.contextService.activateContext("io.toro.coder.ui.contexts.CoderContext");
      TipUIPlugin.suggestTips(false, "specify_startup_and_shutdown_services_by_dragging_and_dropping");
    } catch (Throwable _e) {
      throw Exceptions.sneakyThrow(_e);
    }
  }
  
  @Override
  protected void createPages() {
    // The style class is set on the container before any page controls are created under it.
    CoderStyleUtil.setClassName(this.getContainer(), "formEditor");
    // The page receives its package and status before createControls, so the form can be filled
    // from them.
    this.configPage.setInputPackage(this.integrateInstance, this.inputPackage);
    this.configPage.setPackageStatus(this.inputPackage.status());
    Composite _createControls = this.configPage.createControls(this.getContainer());
    this.setPageText(this.addPage(_createControls), "Configuration");
    Composite _createControls_1 = this.errorLogPage.createControls(this.getContainer());
    String _errorLogsTitle = PackageMessages.errorLogsTitle();
    this.setPageText(this.addPage(_createControls_1), _errorLogsTitle);
    // Runs on every page change, but fetches error logs only on the first visit to the logs tab
    // because the flag blocks later fetches.
    final IPageChangedListener pageListener = (PageChangedEvent it) -> {
      int _activePage = this.getActivePage();
      boolean _equals = (_activePage == IntegratePackageEditor.ERROR_LOGS_PAGE_INDEX);
      if (_equals) {
        boolean _not = (!this.errorLogsPageActivated);
        if (_not) {
          this.errorLogPage.fetchErrorLogs();
          this.errorLogsPageActivated = true;
        }
      }
    };
    this.addPageChangedListener(pageListener);
  }
  
  @Override
  public void doSave(final IProgressMonitor monitor) {
    // Returns without saving when the binding context reports validation errors.
    boolean _checkValidationStatus = this.checkValidationStatus(this.configPage.getBindingContext());
    boolean _not = (!_checkValidationStatus);
    if (_not) {
      return;
    }
    final Package.Configuration configuredPackage = this.configPage.getConfiguredPackage();
    // Status is read from the configuration page, which lifecycle events keep current, rather than
    // from inputPackage.
    Package.Status oldStatus = this.configPage.getPackageStatus();
    boolean revertToOldStatus = false;
    // Confirmation and unload are needed only when the package is not unloaded and its
    // dependencies differ from the last saved ones. For example, a STARTED package that gained a
    // dependency triggers the prompt, while an UNLOADED one saves directly.
    boolean _and = false;
    boolean _isUnloaded = oldStatus.isUnloaded();
    boolean _not_1 = (!_isUnloaded);
    if (!_not_1) {
      _and = false;
    } else {
      Object _dependencies = configuredPackage.dependencies();
      Object _dependencies_1 = this.inputPackage.dependencies();
      boolean _equals = Objects.equal(_dependencies, _dependencies_1);
      boolean _not_2 = (!_equals);
      _and = _not_2;
    }
    if (_and) {
      Shell _shell = this.getContainer().getShell();
      String _unloadPackage = PackageMessages.unloadPackage();
      String _savePackageDependenciesConfig = PackageMessages.savePackageDependenciesConfig();
      boolean result = MessageDialog.openConfirm(_shell, _unloadPackage, _savePackageDependenciesConfig);
      if ((!result)) {
        return;
      }
      // Unloads before the update so the dependency change can apply, and revertToOldStatus
      // records that the old status must be restored after a successful update.
      this.packageMngr.unloadPackage(this.integrateInstance.getName(), this.inputPackage.name());
      revertToOldStatus = true;
    }
    // Maps each configured dependency to the instance package of the same name; findFirst yields
    // null for a dependency with no matching package.
    final List<Package> packages = this.packageMngr.getPackages(this.integrateInstance.getName());
    final Functions.Function1<PackageDependency, Package> _function = (PackageDependency dependency) -> {
      final Functions.Function1<Package, Boolean> _function_1 = (Package pkg) -> {
        String _name_1 = pkg.name();
        String _name_2 = dependency.getPackageDescriptor().getName();
        return Boolean.valueOf(Objects.equal(_name_1, _name_2));
      };
      return IterableExtensions.<Package>findFirst(packages, _function_1);
    };
    final Iterable<Package> dependencies = IterableExtensions.<PackageDependency, Package>map(configuredPackage.dependencies(), _function);
    // The cycle check runs over every package on the instance; when a cycle is found an error
    // dialog is shown and no update is sent.
    final boolean hasCircularDependencies = PackageUtil.hasCircularDependencies(
      this.inputPackage.name(), IterableExtensions.<Package>toList(dependencies), packages);
    if (hasCircularDependencies) {
      Shell _shell_1 = this.getContainer().getShell();
      String _circularDepedency = PackageMessages.circularDepedency();
      MessageDialog.openError(_shell_1, "error", _circularDepedency);
      return;
    }
    // When updatePackage returns false, the editor stays dirty and inputPackage keeps its old
    // value.
    final boolean updated = this.packageMngr.updatePackage(this.integrateInstance.getName(), this.inputPackage.name(), configuredPackage);
    if (updated) {
      this.setDirty(false);
      // Rebuilds the local package from the saved configuration, copying the service lists and the
      // destination and context-file sets into immutable collections. The next save therefore
      // compares dependencies against what was just written.
      Package.Builder _builder = this.inputPackage.toBuilder();
      final Procedures.Procedure1<Package.Builder> _function_1 = (Package.Builder it) -> {
        it.id(configuredPackage.marketplaceId());
        it.version(configuredPackage.version());
        it.documentationPage(configuredPackage.documentationPage());
        it.stateOnStartup(configuredPackage.stateOnStartup());
        it.dependencies(configuredPackage.dependencies());
        it.startupServices(ImmutableList.copyOf(configuredPackage.startupServices()));
        it.shutdownServices(ImmutableList.copyOf(configuredPackage.shutdownServices()));
        it.jmsDestinations(ImmutableSet.copyOf(configuredPackage.jmsDestinations()));
        it.springContextFiles(ImmutableSet.copyOf(configuredPackage.springContextFiles()));
      };
      this.inputPackage = ObjectExtensions.<Package.Builder>operator_doubleArrow(_builder, _function_1).build();
      this.configPage.setInputPackage(this.integrateInstance, this.inputPackage);
      // Restores the status held before the unload: LOADED reloads, STARTED starts again, and any
      // other status leaves the package unloaded.
      if ((revertToOldStatus && (!Objects.equal(oldStatus, null)))) {
        switch (oldStatus) {
          case LOADED:
            this.packageMngr.loadPackage(this.integrateInstance.getName(), this.inputPackage.name());
            break;
          case STARTED:
            this.packageMngr.startPackage(this.integrateInstance.getName(), this.inputPackage.name());
            break;
          default:
            break;
        }
      }
    }
  }
  
  @Override
  public void doSaveAs() {
    // Never reached through the workbench, because isSaveAsAllowed returns false.
    throw new UnsupportedOperationException("Save as is not supported");
  }
  
  @Override
  public boolean isSaveAsAllowed() {
    return false;
  }
  
  @Inject
  @Optional
  private void handlePackageEvent(@UIEventTopic("coder/integrate/package") @Extension final Event event) {
    boolean _or = false;
    boolean _equals = Objects.equal(this.getContainer(), null);
    if (_equals) {
      _or = true;
    } else {
      boolean _isDisposed = this.getContainer().isDisposed();
      _or = _isDisposed;
    }
    if (_or) {
      return;
    }
    // The payload is read from the "data" property; anything that is not a CoderIntegrateEvent is
    // ignored.
    final Object eventData = event.getProperty("data");
    if ((eventData instanceof CoderIntegrateEvent)) {
      final CoderIntegrateEvent<?> martiniEvent = (CoderIntegrateEvent<?>) eventData;
      final String eventInstanceName = martiniEvent.getInstance().getName();
      final String currentInstanceName = this.integrateInstance.getName();
      boolean _equals_1 = Objects.equal(eventInstanceName, currentInstanceName);
      if (_equals_1) {
        final MartiniEvent.Type eventType = martiniEvent.getEvent().type();
        boolean _equals_2 = Objects.equal(eventType, MartiniEvent.Type.PACKAGE_CONFIG);
        if (_equals_2) {
          final PackageConfigEvent configEvent = ((PackageConfigEvent) martiniEvent.getEvent());
          boolean _and = false;
          String _packageName = configEvent.packageName();
          String _name = this.inputPackage.name();
          boolean _equals_3 = Objects.equal(_packageName, _name);
          if (!_equals_3) {
            _and = false;
          } else {
            PackageConfigEventType _event = configEvent.event();
            boolean _equals_4 = Objects.equal(_event, PackageConfigEventType.DELETED);
            _and = _equals_4;
          }
          if (_and) {
            this.getSite().getPage().closeEditor(this, false);
          }
        } else {
          boolean _equals_5 = Objects.equal(eventType, MartiniEvent.Type.PACKAGE_LIFECYCLE);
          if (_equals_5) {
            final PackageLifecycleEvent lifecycleEvent = ((PackageLifecycleEvent) martiniEvent.getEvent());
            final String eventPackageName = lifecycleEvent.packageName();
            final String currentPackageName = this.inputPackage.name();
            boolean _equals_6 = Objects.equal(eventPackageName, currentPackageName);
            if (_equals_6) {
              // For example, a STOP event maps to LOADED. An event type outside the four handled
              // ones gives a null status, which is still passed to the image lookup and the page.
              final Package.Status status = this.toPackageStatus(lifecycleEvent.event());
              Image _packageImage = PackageUtil.getPackageImage(status);
              this.setTitleImage(_packageImage);
              this.configPage.setPackageStatus(status);
              this.errorLogPage.fetchErrorLogs();
            }
          }
        }
      }
    }
  }
  
  @Inject
  @Optional
  private void handlePackageChangedEvent(@UIEventTopic("coder/integrate/package/changed") @Extension final Event event) {
    boolean _or = false;
    boolean _equals = Objects.equal(this.getContainer(), null);
    if (_equals) {
      _or = true;
    } else {
      boolean _isDisposed = this.getContainer().isDisposed();
      _or = _isDisposed;
    }
    if (_or) {
      return;
    }
    final Object instanceName = event.getProperty("projectName");
    final Object packageName = event.getProperty("packageName");
    boolean _and = false;
    boolean _equals_1 = Objects.equal(instanceName, this.integrateInstance.getName());
    if (!_equals_1) {
      _and = false;
    } else {
      boolean _equals_2 = Objects.equal(packageName, this.inputPackage.name());
      _and = _equals_2;
    }
    if (_and) {
      final Object eventType = event.getProperty("packageEventType");
      boolean _and_1 = false;
      boolean _equals_3 = Objects.equal(eventType, PackageConfigEventType.MODIFIED);
      if (!_equals_3) {
        _and_1 = false;
      } else {
        boolean _isDirty = this.isDirty();
        boolean _not = (!_isDirty);
        _and_1 = _not;
      }
      if (_and_1) {
        /**
         * Update the package being shown in the edit form
         */
        final Consumer<Package> _function = (Package it) -> {
          // The assignment inside the call updates inputPackage before the page receives it.
          this.configPage.setInputPackage(this.integrateInstance, (this.inputPackage = it));
        };
        this.packageMngr.getPackage(this.integrateInstance.getName(), this.inputPackage.name()).ifPresent(_function);
      }
    }
  }
  
  @Override
  public <T extends Object> T getAdapter(final Class<T> adapter) {
    T result = null;
    if ((adapter == QuickContentOutlineAdapter.class)) {
      final IObservableList<ValidationStatusProvider> validationStatusProviders = this.configPage.getBindingContext().getValidationStatusProviders();
      final ValidationStatusProviderQuickOutlineAdapter outlineAdapter = new ValidationStatusProviderQuickOutlineAdapter(validationStatusProviders);
      return adapter.cast(outlineAdapter);
    } else {
      if ((adapter == IContextProvider.class)) {
        final StaticContextProvider contextProvider = new StaticContextProvider(PackageHelpContexts.MARTINI_PACKAGE_CONFIGURATION_EDITOR);
        return adapter.cast(contextProvider);
      } else {
        result = super.<T>getAdapter(adapter);
      }
    }
    return result;
  }
  
  /**
   * Switches to the configuration page at index 0 before asking it to select the startup service
   * at index.
   */
  public void selectStartupService(final int index) {
    this.setActivePage(0);
    this.configPage.selectStartupService(index);
  }
  
  /**
   * Same flow as selectStartupService, for the shutdown service list.
   */
  public void selectShutdownService(final int index) {
    this.setActivePage(0);
    this.configPage.selectShutdownService(index);
  }
  
  /**
   * Activating the page fires the page-changed listener, which fetches the logs on the first
   * visit.
   */
  public void openErrorLogsPage() {
    this.setActivePage(IntegratePackageEditor.ERROR_LOGS_PAGE_INDEX);
  }
  
  /**
   * Maps a lifecycle event to the status it leaves the package in: LOAD and STOP give LOADED,
   * START gives STARTED, UNLOAD gives UNLOADED. Null or any other event gives null.
   */
  private Package.Status toPackageStatus(final PackageLifecycleEventType event) {
    Package.Status result = null;
    if (event != null) {
      switch (event) {
        case LOAD:
          result = Package.Status.LOADED;
          break;
        case START:
          result = Package.Status.STARTED;
          break;
        case STOP:
          result = Package.Status.LOADED;
          break;
        case UNLOAD:
          result = Package.Status.UNLOADED;
          break;
        default:
          break;
      }
    }
    return result;
  }
}

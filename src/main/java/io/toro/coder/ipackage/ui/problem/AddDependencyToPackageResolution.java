/*
 * Offers a quick fix for a problem marker. Its label names the required package. Running it reads
 * the instance and Integrate package names from the path of the marker's resource. It then asks
 * the user to confirm on the UI thread before passing all three names to the
 * IntegratePackageManager bundle service's addDependency. The required package name is fixed when
 * the object is built and is shared by the label, the description and the deferred action.
 */
package io.toro.coder.ipackage.ui.problem;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.ipackage.api.IntegratePackageManager;
import io.toro.coder.ipackage.ui.PackageMessages;
import io.toro.coder.ui.CoderUIPlugin;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IMarkerResolution2;
import org.eclipse.ui.PlatformUI;
import org.eclipse.xtend.lib.annotations.AccessorType;
import org.eclipse.xtend.lib.annotations.Accessors;

@Accessors(AccessorType.NONE)
public class AddDependencyToPackageResolution implements IMarkerResolution2 {

  /**
   * Name of the package to add as a dependency; set once by the constructor and used both for the
   * label text and for the addDependency call.
   */
  private final String requiredPackageName;

  @Override
  public String getLabel() {
    return PackageMessages.addPackageDependency(this.requiredPackageName);
  }

  @Override
  public void run(final IMarker marker) {
    IPath path = marker.getResource().getFullPath();
    // Both names are resolved before scheduling, so the deferred block only uses these captured
    // strings and not the marker.
    final String instanceName = CoderResourceUtil.getInstanceName(path);
    final String integratePackageName = CoderResourceUtil.getIntegratePackageName(path);
    final Display display = PlatformUI.getWorkbench().getDisplay();
    // Ask for confirmation on the UI thread before adding the dependency
    display.asyncExec(() -> {
      {
        // The runnable can run after the workbench display has been disposed; in that case nothing
        // is shown and no dependency is added.
        final boolean disposed = display.isDisposed();
        if (disposed) {
          return;
        }
        Shell _activeShell = display.getActiveShell();
        String _unloadPackage = PackageMessages.unloadPackage();
        String _savePackageDependenciesConfig = PackageMessages.savePackageDependenciesConfig();
        final boolean result = MessageDialog.openConfirm(_activeShell, _unloadPackage, _savePackageDependenciesConfig);
        // If the user cancels the confirmation, addDependency is never called.
        if (!result) {
          return;
        }
        IntegratePackageManager _bundleService = CoderServiceUtil.getBundleService(IntegratePackageManager.class);
        _bundleService.addDependency(instanceName, integratePackageName, 
          this.requiredPackageName);
      }
    });
  }

  @Override
  public String getDescription() {
    // The description reuses the label, so both show the same text.
    return this.getLabel();
  }

  @Override
  public Image getImage() {
    return CoderUIPlugin.getImage("integrate_package");
  }

  public AddDependencyToPackageResolution(final String requiredPackageName) {
    super();
    this.requiredPackageName = requiredPackageName;
  }
}

/*
 * Asks the user to confirm deleting a Martini package and lists any packages that depend on it.
 * createDialogArea builds two columns: a question icon on the left, and on the right an optional
 * list of dependent packages followed by the question. Each dependent package is a link that opens
 * that package in the package editor of the given instance. The button bar offers Yes as OK_ID and
 * No as CANCEL_ID, so the caller treats an OK result from open as confirmation. The remaining
 * overrides give PersistedDialog the plugin, settings id and default size.
 */
package io.toro.coder.ipackage.ui.operation;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.ipackage.ui.editor.IntegratePackageEditorInput;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.dialog.PersistedDialog;
import io.toro.coder.ui.util.WorkbenchUtil;
import io.toro.coder.xtend.common.ui.control.Controls;
import io.toro.martini.ipackage.Package;

import java.util.List;
import java.util.Objects;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.xtend2.lib.StringConcatenation;
import org.eclipse.xtext.xbase.lib.Procedures.Procedure1;

/**
 * Dialog that gets displayed when asking user to confirm package deletion.
 */
@SuppressWarnings("all")
public class DeletePackageDialog extends PersistedDialog {
  /**
   * Its name is used to build the editor input when a dependent package link is clicked.
   */
  final private IntegrateInstance integrateInstance;
  
  /**
   * Packages that depend on the one being deleted. When this list is empty, the dependency section
   * is left out.
   */
  final private List<Package> dependentPackages;

  final private String packageNameToDelete;

  /**
   * Each argument is checked up front and a null fails with a NullPointerException that names the
   * argument.
   */
  public DeletePackageDialog(Shell parentShell, IntegrateInstance integrateInstance, List<Package> dependentPackages, String packageNameToDelete) {
    super(parentShell);
    IntegrateInstance _nonNull = Objects.<IntegrateInstance>requireNonNull(integrateInstance, "null integrateInstance");
    this.integrateInstance = _nonNull;
    List<Package> _nonNull_1 = Objects.<List<Package>>requireNonNull(dependentPackages, "null dependentPackages");
    this.dependentPackages = _nonNull_1;
    String _nonNull_2 = Objects.<String>requireNonNull(packageNameToDelete, "null packageNameToDelete");
    this.packageNameToDelete = _nonNull_2;
  }

  @Override
  protected Control createDialogArea(final Composite parent) {
    Composite _xblockexpression = null;
    {
      // The JFace dialog area is a Composite, which is why the cast below works.
      final Control createdArea = super.createDialogArea(parent);
      final Composite area = (Composite) createdArea;
      final Procedure1<Composite> _function = (Composite content) -> {
        Controls.grabBoth(Controls.fillGridData(content));
        // Two columns: the icon label and the details composite.
        Controls.fillGridLayout(content, 2);
        final Procedure1<Label> _function_1 = (Label it_1) -> {
          // Keeps the icon pinned to the top-left while the text column grows.
          Controls.topLeft(Controls.vGrab(Controls.fillGridData(it_1)));
          it_1.setImage(
            it_1.getShell().getDisplay().getSystemImage(SWT.ICON_QUESTION));
        };
        // The label's text is empty because it only carries the system question image.
        Controls.newLabel(content, "", _function_1);
        final Procedure1<Composite> _function_2 = (Composite details) -> {
          Controls.grabBoth(Controls.fillGridData(details));
          Controls.fillGridLayout(details);
          // The heading and links appear only when at least one package depends on this one.
          boolean _isEmpty = this.dependentPackages.isEmpty();
          boolean _not = (!_isEmpty);
          if (_not) {
            StringConcatenation _builder = new StringConcatenation();
            _builder.append("Martini Package \'");
            _builder.append(this.packageNameToDelete);
            _builder.append("\' is a dependency of package(s):");
            Controls.newLabel(details, _builder.toString());
            for (final Package dependentPackage : this.dependentPackages) {
              StringConcatenation _builder_1 = new StringConcatenation();
              // The <A> tags make the package name the clickable part of the SWT Link.
              _builder_1.append("<A>");
              String _name = dependentPackage.name();
              _builder_1.append(_name);
              _builder_1.append("</A>");
              final Link dependentPackageLink = Controls.newLink(details, ("• " + _builder_1));
              // The handler captures this iteration's dependentPackage, so each link opens its own
              // package.
              final Procedure1<SelectionEvent> _function_3 = (SelectionEvent it_1) -> {
                String _name_1 = this.integrateInstance.getName();
                final IntegratePackageEditorInput editorInput = new IntegratePackageEditorInput(_name_1, dependentPackage);
                WorkbenchUtil.openEditor(editorInput, "io.toro.coder.ipackage.ui.editor.IntegratePackageEditor");
              };
              Controls.onSelection(dependentPackageLink, _function_3);
            }
          }
          // This question is always shown, below any dependency list.
          StringConcatenation _builder_2 = new StringConcatenation();
          _builder_2.append("Are you sure you want to delete Martini Package \'");
          _builder_2.append(this.packageNameToDelete);
          _builder_2.append("\' ?");
          Controls.newLabel(details, _builder_2.toString());
        };
        Controls.newComposite(content, _function_2);
      };
      Controls.newComposite(area, _function);
      // Returns the area from the superclass, not the inner content composite.
      _xblockexpression = area;
    }
    return _xblockexpression;
  }

  /**
   * Configure shell.
   */
  @Override
  protected void configureShell(final Shell newShell) {
    super.configureShell(newShell);
    newShell.setText("Delete Martini Package");
  }

  @Override
  protected void createButtonsForButtonBar(final Composite parent) {
    // Yes is the default button, so pressing Enter confirms the deletion.
    createButton(parent, IDialogConstants.OK_ID, IDialogConstants.YES_LABEL, true);
    createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.NO_LABEL, false);
  }

  @Override
  protected boolean isResizable() {
    return true;
  }

  @Override
  protected Point getDefaultDialogSizeSetting() {
    // Default size for PersistedDialog: 500 pixels wide, 200 high.
    return new Point(500, 200);
  }

  @Override
  protected AbstractUIPlugin getPlugin() {
    return CoderUIPlugin.getInstance();
  }

  @Override
  protected String getSettingsId() {
    // Uses the runtime class name, so a subclass would get its own settings id.
    return this.getClass().getName();
  }
}

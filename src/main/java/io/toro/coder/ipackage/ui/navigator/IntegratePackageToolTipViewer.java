/*
 * Builds the hover content shown for integrate package folders. hasToolTip accepts only folders
 * that the resource utility recognises as integrate packages. createToolTipContentArea then looks
 * the package up by the instance and package names taken from the folder's path. The content is a
 * two-column grid with a status line; when the package has a startup error, it also holds a
 * read-only error text and a button that copies that error to the clipboard. If the package is not
 * found, the returned area is empty.
 */
package io.toro.coder.ipackage.ui.navigator;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.ipackage.api.IntegratePackageManager;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.control.builder.ButtonBuilder;
import io.toro.coder.ui.control.tooltip.ToolTipViewer;
import io.toro.coder.ui.util.ClipboardUtil;

import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class IntegratePackageToolTipViewer implements ToolTipViewer {

    @Override
    public Composite createToolTipContentArea(Object target, Composite parent) {
        Composite area = new Composite(parent, SWT.NONE);
        // The Error label and the copy button share the left column, and the error text takes the
        // right column.
        GridLayoutFactory.swtDefaults()
            .numColumns(2)
            .margins(4, 4)
            .applyTo(area);

        IntegratePackageManager packageManager = CoderServiceUtil.getBundleService(IntegratePackageManager.class);

        // Relies on hasToolTip having admitted only folders; a target that is not an IResource
        // fails this cast.
        IResource packageResource = (IResource)target;
        IPath packagePath = packageResource.getFullPath();

        packageManager.getPackage(
            CoderResourceUtil.getInstanceName(packagePath),
            CoderResourceUtil.getIntegratePackageName(packagePath))
                .ifPresent(pckage -> {
                    CLabel statusLabel = new CLabel(area, SWT.NONE);

                    // Spanning both columns puts the status line alone on the first row.
                    GridDataFactory.swtDefaults()
                        .span(2, 1)
                        .applyTo(statusLabel);

                    // Turns the enum name into words: STARTED_WITH_ERROR becomes
                    // started_with_error, then the words started, with and error joined by spaces,
                    // then "Started with error".
                    statusLabel.setText("Status: " + StringUtils.capitalize(String.join(" ", pckage.status().toString().toLowerCase().split("_"))));
                    statusLabel.setImage(CoderUIPlugin.getImage(Images.INTEGRATE_PACKAGE));

                    // A null, empty or whitespace-only error adds no error row.
                    if(StringUtils.isNotBlank(pckage.startupError())) {
                        CLabel errorLbl = new CLabel(area, SWT.NONE);

                        GridDataFactory.swtDefaults().applyTo(errorLbl);
                        errorLbl.setText("Error:");
                        errorLbl.setImage(CoderUIPlugin.getImage(Images.WARNING));

                        Text errorText = new Text(area, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
                        errorText.setFont(JFaceResources.getTextFont());
                        errorText.setEditable(false);

                        // Spanning three rows fills the right column, so the copy button that
                        // follows falls into the left column under the Error label. The 300 by 300
                        // hint caps the initial size, and the vertical scroll bar handles longer
                        // errors.
                        GridDataFactory.swtDefaults()
                            .span(1, 3)
                            .hint(300, 300)
                            .applyTo(errorText);

                        errorText.setText(pckage.startupError());

                        ButtonBuilder.newButton(area, "Copy to Clipboard")
                            .selectionListener(SelectionListener.widgetSelectedAdapter(e -> {
                               // A new clipboard is created on each click and disposed right after
                               // the text is set, so no native clipboard handle outlives the
                               // click.
                               Clipboard clipboard = new Clipboard(parent.getDisplay());

                               ClipboardUtil.setContents(
                                   clipboard, Collections.singletonList(pckage.startupError()), Collections.singletonList(TextTransfer.getInstance()));

                               clipboard.dispose();
                           }))
                            .layoutData(GridDataFactory.swtDefaults().align(SWT.LEFT, SWT.TOP).create());
                    }
                });

        return area;
    }

    @Override
    public boolean hasToolTip(Object target) {
        if (target instanceof IFolder) {
            IResource resource = (IResource)target;
            if (CoderResourceUtil.isIntegratePackage(resource)) {
                return true;
            }
        }
        return false;
    }
}

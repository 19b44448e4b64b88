/*
 * Supplies the label, icon and navigation for reference-search matches whose location names a
 * package startup or shutdown service. A location is a prefix, startup_service_ or
 * shutdown_service_, followed by the package name. getImage and getText read that prefix and name
 * from a ReferenceSearchResult.Match. open resolves the same name through the
 * IntegratePackageManager service, opens the package editor and, given a begin position, selects
 * the matching service line; elements that are not matches fall back to the superclass.
 */
package io.toro.coder.ipackage.ui.search;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.ui.search.SearchMatchPresenter;
import io.toro.coder.ipackage.api.IntegratePackageManager;
import io.toro.coder.ipackage.ui.editor.IntegratePackageEditor;
import io.toro.coder.ipackage.ui.editor.IntegratePackageEditorInput;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.util.WorkbenchUtil;
import io.toro.integrate.core.search.code.Position;
import io.toro.integrate.core.search.code.ReferenceSearchResult;

import java.util.Optional;

import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorPart;

/**
 * Handles and represents the search result. This includes the label and icon to show and navigation.
 */
public class PackageSearchMatchPresenter extends SearchMatchPresenter {

    @Override
    public Image getImage(final Object element) {
        if (element instanceof ReferenceSearchResult.Match) {
            final ReferenceSearchResult.Match match = (ReferenceSearchResult.Match) element;
            if (match.location() != null) {
                // A startup location gets the package icon with the started overlay at top right
                // and a shutdown location the stopped overlay, while a match with a null location
                // or any other prefix uses the default image.
                if (isStartupLocation(match.location())) {
                    return CoderUIPlugin.getImageWithOverlay(Images.INTEGRATE_PACKAGE,
                            Images.STARTED_OVERLAY, IDecoration.TOP_RIGHT);
                }
                if (isShutdownLocation(match.location())) {
                    return CoderUIPlugin.getImageWithOverlay(Images.INTEGRATE_PACKAGE,
                            Images.STOPPED_OVERLAY, IDecoration.TOP_RIGHT);
                }
            }
        }
        return super.getImage(element);
    }

    @Override
    public String getText(final Object element) {
        if (element instanceof ReferenceSearchResult.Match) {
            // The label is the package name cut from the location, so a match at
            // startup_service_orders shows orders.
            return getPackageName(((ReferenceSearchResult.Match) element).location());
        }
        return super.getText(element);
    }

    public boolean open(final IntegrateInstance integrateInstance, final String location) {
        return open(integrateInstance, location, null, null);
    }

    /**
     * Returns true only when the package was found and its editor opened; begin and end may be
     * null, in which case nothing is selected, and end is never read.
     */
    public boolean open(final IntegrateInstance integrateInstance, final String location, final Position begin, final Position end) {
        final IntegratePackageManager packageMngr = CoderServiceUtil.getBundleService(IntegratePackageManager.class);
        // A package the manager cannot find, or an editor that does not open, leaves this Optional
        // empty.
        final Optional<IEditorPart> packageEditor = packageMngr.getPackage(integrateInstance.getName(), getPackageName(location))
                .map(pckage -> WorkbenchUtil.openEditor(new IntegratePackageEditorInput(integrateInstance.getName(), pckage), "io.toro.coder.ipackage.ui.editor.IntegratePackageEditor")
                        .orElse(null));
        // highlight the particular to Shutdown/Startup for Service
        if (packageEditor.isPresent() && begin != null) {
            // The cast relies on the editor ID above opening an
            // IntegratePackageEditor.
            if (isStartupLocation(location)) {
                ((IntegratePackageEditor) packageEditor.get()).selectStartupService(begin.line());
            }
            if (isShutdownLocation(location)) {
                ((IntegratePackageEditor) packageEditor.get()).selectShutdownService(begin.line());
            }
        }
        return packageEditor.isPresent();
    }

    //********************************************************************************
    // Helper methods
    //********************************************************************************

    private String getPackageName(final String location) {
        // Strips the startup or shutdown prefix, so shutdown_service_billing gives billing; a null
        // location or one with neither prefix gives the text Unknown.
        if (location != null) {
            if (isStartupLocation(location)) {
                return location.substring("startup_service_".length(), location.length());
            }
            if (isShutdownLocation(location)) {
                return location.substring("shutdown_service_".length(), location.length());
            }
        }
        return "Unknown";
    }

    private boolean isShutdownLocation(final String location) {
        return location.startsWith("shutdown_service_");
    }

    private boolean isStartupLocation(final String location) {
        return location.startsWith("startup_service_");
    }
}

// Stand-in for the IDE framework's browser helper: opens a URL through the workbench browser support.
package io.toro.coder.ui.browser;

import io.toro.coder.ui.CoderUIPlugin;

import java.net.URL;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.statushandlers.StatusManager;

public final class BrowserUtil {

	private BrowserUtil() {
	}

	/** external: the system browser instead of the workbench's internal one. */
	public static void openUrl(String url, boolean external) {
		IWorkbenchBrowserSupport support = PlatformUI.getWorkbench().getBrowserSupport();
		try {
			if (external) {
				support.getExternalBrowser().openURL(new URL(url));
			} else {
				support.createBrowser(IWorkbenchBrowserSupport.LOCATION_BAR | IWorkbenchBrowserSupport.NAVIGATION_BAR,
						"io.toro.coder.browser", null, null).openURL(new URL(url));
			}
		} catch (Exception e) {
			StatusManager.getManager().handle(new Status(IStatus.ERROR, CoderUIPlugin.PLUGIN_ID, "Cannot open " + url, e),
					StatusManager.SHOW | StatusManager.LOG);
		}
	}
}

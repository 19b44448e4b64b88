/*
 * Runs as an early startup contribution: once the workbench is up it posts the whole run to the UI
 * thread, finds each class file ending in Test under /io/toro in this bundle, runs them with
 * JUnitCore, prints the failures and a summary, and closes the workbench. Tests thus run on the
 * display thread and drive the event loop themselves.
 */
package io.toro.coder.ipackage.ui;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Runs every *Test class of this fragment on the UI thread of the started workbench, prints each
 * failure and the line "N passed, N failed", then closes the workbench.
 */
public class WorkbenchTestRunner implements IStartup {

	@Override
	public void earlyStartup() {
		// earlyStartup is called off the UI thread, and SWT widgets may only be touched from it,
		// so the run is posted there.
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
			Result result = new Result();
			try {
				result = new JUnitCore().run(testClasses());
			} catch (Throwable e) {
				e.printStackTrace();
			}
			for (Failure failure : result.getFailures()) {
				System.out.println("FAILED " + failure.getTestHeader() + ": " + failure.getTrace());
			}
			int failed = result.getFailureCount();
			System.out.println((result.getRunCount() - failed) + " passed, " + failed + " failed");
			PlatformUI.getWorkbench().close();
		});
	}

	private Class<?>[] testClasses() throws ClassNotFoundException {
		Bundle bundle = FrameworkUtil.getBundle(getClass());
		List<Class<?>> classes = new ArrayList<>();
		Enumeration<URL> entries = bundle.findEntries("/io/toro", "*Test.class", true);
		for (URL entry : Collections.list(entries)) {
			// For example /io/toro/coder/ipackage/ui/PluginRegistrationTest.class becomes
			// io.toro.coder.ipackage.ui.PluginRegistrationTest.
			String name = entry.getPath().substring(1).replace(".class", "").replace('/', '.');
			classes.add(bundle.loadClass(name));
		}
		return classes.toArray(new Class<?>[0]);
	}
}

/*
 * Tests the quick fix for the dependency problem marker on a package's package.xml. The marker
 * help registry offers exactly one resolution, labelled with the required package. After the OK
 * confirmation, running it unloads the package, adds the dependency to package.xml and starts the
 * package again. Cancelling leaves the dependencies empty. A marker whose required package
 * attribute is absent or blank has no resolution. All three packages are created once before the
 * tests, and each test builds its own marker.
 */
package io.toro.coder.ipackage.ui.problem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.integrate.api.event.CoderIntegrateEvent;
import io.toro.coder.ipackage.api.IntegratePackageManager;
import io.toro.coder.ipackage.ui.UI;
import io.toro.martini.event.PackageLifecycleEvent;
import io.toro.martini.ipackage.Package.Status;
import io.toro.martini.ipackage.PackageLifecycleEventType;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.ui.IMarkerResolution;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.service.event.EventHandler;

public class DependencyProblemResolutionTest {

	private static final IntegratePackageManager SERVER = CoderServiceUtil.getBundleService(IntegratePackageManager.class);

	@BeforeClass
	public static void createPackages() {
		for (String name : new String[] { "fixed", "fixdeclined", "fixneeded" }) {
			SERVER.createPackage("local", name, "1.0.0", null, true);
		}
	}

	@Test
	public void theQuickFixUnloadsThePackageAddsTheRequiredOneToPackageXmlAndStartsItAgain() throws Exception {
		IMarker marker = marker("fixed", "fixneeded");
		assertTrue(IDE.getMarkerHelpRegistry().hasResolutions(marker));
		IMarkerResolution[] resolutions = IDE.getMarkerHelpRegistry().getResolutions(marker);
		assertEquals(1, resolutions.length);
		assertEquals("Add 'fixneeded' as a dependency of this package", resolutions[0].getLabel());

		List<Object> events = new CopyOnWriteArrayList<>();
		// Events on the topic carry a CoderIntegrateEvent in their "data" property; only the
		// wrapped lifecycle event is kept.
		EventHandler handler = event -> events.add(((CoderIntegrateEvent<?>) event.getProperty("data")).getEvent());
		IEventBroker broker = PlatformUI.getWorkbench().getService(IEventBroker.class);
		// Subscribed before the fix runs, so that the UNLOAD and START events it causes are both
		// recorded.
		broker.subscribe("coder/integrate/package", handler);
		UI.answerNextDialog("OK");
		resolutions[0].run(marker);
		// START is the last step awaited, and UNLOAD must already be among the recorded events by
		// then.
		UI.waitUntil(() -> events.contains(new PackageLifecycleEvent("fixed", PackageLifecycleEventType.START)));
		broker.unsubscribe(handler);
		assertTrue(events.toString(), events.contains(new PackageLifecycleEvent("fixed", PackageLifecycleEventType.UNLOAD)));
		assertEquals(Status.STARTED, SERVER.getPackage("local", "fixed").get().status());
		// Read from the server home on disk, where the fix wrote the new dependency.
		String xml = Files.readString(Paths.get(System.getProperty("io.toro.server.home"), "local/fixed/conf/package.xml"));
		assertTrue(xml, xml.contains("name=\"fixneeded\""));
	}

	@Test
	public void aDeclinedConfirmationLeavesTheDependenciesAlone() throws Exception {
		IMarker marker = marker("fixdeclined", "fixneeded");
		boolean[] answered = new boolean[1];
		UI.onNextShell(shell -> {
			UI.press(shell, "Cancel");
			answered[0] = true;
		});
		IDE.getMarkerHelpRegistry().getResolutions(marker)[0].run(marker);
		// The flag shows that the confirmation was answered before the dependencies are checked.
		UI.waitUntil(() -> answered[0]);
		assertTrue(SERVER.getPackage("local", "fixdeclined").get().dependencies().isEmpty());
	}

	@Test
	public void aMarkerWithoutARequiredPackageHasNoQuickFix() throws Exception {
		// Null leaves the attribute unset, and a single space is a blank name; neither case gets a
		// resolution.
		for (String required : new String[] { null, " " }) {
			IMarker marker = marker("fixdeclined", required);
			assertFalse(IDE.getMarkerHelpRegistry().hasResolutions(marker));
			assertEquals(0, IDE.getMarkerHelpRegistry().getResolutions(marker).length);
		}
	}

	private static IMarker marker(String packageName, String requiredPackageName) throws Exception {
		IMarker marker = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path("/local/" + packageName + "/conf/package.xml"))
				.createMarker("io.toro.coder.stubs.dependencyProblem");
		// The attribute is set only for a non-null name, which lets the tests build a marker
		// without it.
		if (requiredPackageName != null) {
			marker.setAttribute("io.toro.coder.dependency.requiredPackageName", requiredPackageName);
		}
		return marker;
	}
}

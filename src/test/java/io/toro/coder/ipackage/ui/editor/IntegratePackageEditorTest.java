/*
 * Drives the package editor end to end against the server behind IntegratePackageManager on
 * instance local: each test creates its own packages, opens the editor, edits fields, saves, and
 * checks package.xml on disk, the dirty state, dialogs and lifecycle status. Fields are found by
 * the label before them, and private editor parts are reached by reflection. Modal dialogs are
 * answered by handlers registered before the call that opens them, and delivered waits for posted
 * broker events so server changes have reached the editor. After each test all editors close
 * without saving.
 */
package io.toro.coder.ipackage.ui.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.ipackage.api.IntegratePackageManager;
import io.toro.coder.ipackage.ui.PackageMessages;
import io.toro.coder.ipackage.ui.PackageUtil;
import io.toro.coder.ipackage.ui.UI;
import io.toro.coder.messages.Messages;
import io.toro.martini.ipackage.Package;
import io.toro.martini.ipackage.PackageDependency;
import io.toro.martini.ipackage.PackageDescriptor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.XMLMemento;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.service.event.EventHandler;

public class IntegratePackageEditorTest {

	private static final String ID = "io.toro.coder.ipackage.ui.editor.IntegratePackageEditor";
	private final IntegratePackageManager server = CoderServiceUtil.getBundleService(IntegratePackageManager.class);
	private final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	private IntegratePackageEditor editor;

	@BeforeClass
	public static void serverPostsEvents() {
		// Waits until no job named starting with Opening is left before any test runs.
		UI.waitUntil(() -> Stream.of(Job.getJobManager().find(null)).noneMatch(job -> job.getName().startsWith("Opening")));
	}

	@After
	public void closeEditors() {
		// Without saving, so a dirty editor left by a test neither prompts nor writes.
		page.closeAllEditors(false);
	}

	@Test
	public void editAndSaveWritesPackageXml() throws Exception {
		create("edSave", false);
		open("edSave");
		field("Version:").setText("2.5.0");
		assertTrue(editor.isDirty());
		page.saveEditor(editor, false);
		assertFalse(editor.isDirty());
		assertTrue(xml("edSave").contains("<version>2.5.0</version>"));
	}

	@Test
	public void marketplaceIdMustMatchThePatternAndSaveIsRefusedOtherwise() throws Exception {
		create("edMarket", false);
		open("edMarket");
		// A null validation status means the binding context accepts the value.
		for (String valid : List.of("my-pkg.core", "ab.c", "a1-b2.c3")) {
			field("Marketplace Id:").setText(valid);
			assertNull(valid, configPage().getBindingContext().getValidationStatus().getValue());
		}
		for (String invalid : List.of("a", "1pkg", "pkg.", "my_pkg", "")) {
			field("Marketplace Id:").setText(invalid);
			assertTrue(invalid, configPage().getBindingContext().getValidationStatus().getValue() != null);
		}
		String saved = xml("edMarket");
		// Registered before the save because the dialog is modal and saveEditor blocks until it
		// closes.
		UI.answerNextDialog("OK");
		page.saveEditor(editor, false);
		// The last value set was the empty id, which is invalid, so the editor stays dirty and the
		// file is unchanged.
		assertTrue(editor.isDirty());
		assertEquals(saved, xml("edMarket"));
	}

	@Test
	public void dirtyExactlyWhileTheConfigurationDiffersAndRevertRestoresIt() throws Exception {
		create("edDirty", false);
		open("edDirty");
		field("Version:").setText("9.9");
		assertTrue(editor.isDirty());
		// Back to the stored 1.0.0 clears dirty, so dirty compares with the configuration rather
		// than counting edits.
		field("Version:").setText("1.0.0");
		assertFalse(editor.isDirty());
		field("Marketplace Id:").setText("other");
		// Revert with a pending change asks first; after it the Marketplace Id is back to the
		// package name it had when created.
		UI.answerNextDialog("OK");
		UI.press(container(), Messages.revert());
		UI.waitUntil(() -> !editor.isDirty());
		assertEquals("edDirty", field("Marketplace Id:").getText());
	}

	@Test
	public void saveRefusesACircularDependency() throws Exception {
		create("edCycleA", false);
		create("edCycleB", false);
		// edCycleB now depends on edCycleA, so adding edCycleB to edCycleA closes a cycle.
		server.addDependency("local", "edCycleB", "edCycleA");
		server.unloadPackage("local", "edCycleA");
		open("edCycleA");
		// Added straight to the config page's list, bypassing the drop adapter's cycle check, so
		// the save itself must catch the cycle.
		dependencies().add(dependency("edCycleB"));
		boolean[] told = new boolean[1];
		UI.onNextShell(shell -> {
			told[0] = UI.find(shell, Label.class, it -> it.getText().equals(PackageMessages.circularDepedency())) != null;
			UI.press(shell, "OK");
		});
		page.saveEditor(editor, false);
		assertTrue(told[0]);
		assertTrue(editor.isDirty());
		assertFalse(xml("edCycleA").contains("edCycleB"));
	}

	@Test
	public void unloadIsAskedOnlyWhenDependenciesChangeThenThePackageIsStartedAgain() throws Exception {
		create("edUnloadDep", true);
		create("edUnload", true);
		open("edUnload");
		int[] askedAt = new int[1];
		// step tells which save was underway when the dialog showed; askedAt stays 0 while none
		// has opened.
		int[] step = { 1 };
		UI.onNextShell(shell -> {
			askedAt[0] = step[0];
			UI.press(shell, "OK");
		});
		field("Version:").setText("1.1.0");
		page.saveEditor(editor, false);
		// The handler fires once only, so a dialog at this version-only save would have taken it
		// and left askedAt at 1.
		assertEquals(0, askedAt[0]);
		step[0] = 2;
		dependencies().add(dependency("edUnloadDep"));
		page.saveEditor(editor, false);
		// The dependency change asks, is answered OK, and afterwards the package is started again.
		assertEquals(2, askedAt[0]);
		assertTrue(xml("edUnload").contains("name=\"edUnloadDep\""));
		assertEquals(Package.Status.STARTED, server.getPackage("local", "edUnload").get().status());
	}

	@Test
	public void lifecycleEventsSetStatusTitleImageAndStartStopButtons() throws Exception {
		create("edLife", false);
		open("edLife");
		// The toolbar beside the Revert button; its last two items are taken as start and stop.
		ToolBar bar = UI.find(UI.find(container(), Button.class, it -> it.getText().equals(Messages.revert())).getParent(), ToolBar.class, it -> true);
		int start = bar.getItemCount() - 2, stop = start + 1;
		assertTrue(bar.getItem(start).isEnabled());
		assertFalse(bar.getItem(stop).isEnabled());
		server.startPackage("local", "edLife");
		// Status reaches the editor through events, so each check waits for it.
		UI.waitUntil(() -> configPage().getPackageStatus() == Package.Status.STARTED);
		assertEquals(PackageUtil.getPackageImage(Package.Status.STARTED), editor.getTitleImage());
		UI.waitUntil(() -> !bar.getItem(start).isEnabled() && bar.getItem(stop).isEnabled());
		bar.getItem(stop).notifyListeners(SWT.Selection, new Event());
		// Right after the click the server reports STOPPED, while the page's status becomes LOADED
		// with the STOPPED title image.
		assertEquals(Package.Status.STOPPED, server.getPackage("local", "edLife").get().status());
		UI.waitUntil(() -> configPage().getPackageStatus() == Package.Status.LOADED);
		assertEquals(PackageUtil.getPackageImage(Package.Status.STOPPED), editor.getTitleImage());
		server.unloadPackage("local", "edLife");
		UI.waitUntil(() -> configPage().getPackageStatus() == Package.Status.UNLOADED);
		assertEquals(PackageUtil.getPackageImage(Package.Status.UNLOADED), editor.getTitleImage());
	}

	@Test
	public void onlyACleanEditorFollowsChangesElsewhereAndAnyClosesWhenThePackageIsDeleted() throws Exception {
		create("edElsewhere", false);
		open("edElsewhere");
		Package pkg = server.getPackage("local", "edElsewhere").get();
		// An outside update reaches a clean editor, which shows 3.0.0 and stays clean.
		server.updatePackage("local", "edElsewhere", pkg.toBuilder().version("3.0.0").build().configuration());
		UI.waitUntil(() -> field("Version:").getText().equals("3.0.0"));
		assertFalse(editor.isDirty());
		field("Version:").setText("4.0.0");
		server.updatePackage("local", "edElsewhere", pkg.toBuilder().version("5.0.0").build().configuration());
		// Once the field is edited, a later outside update is not applied; delivered ensures its
		// event arrived before the check.
		delivered();
		assertEquals("4.0.0", field("Version:").getText());
		// Deletion closes even the dirty editor.
		server.deletePackageAsync("local", "edElsewhere");
		UI.waitUntil(() -> page.getEditorReferences().length == 0);
	}

	@Test
	public void errorLogPageLoadsWhenFirstShownAndAgainAfterLifecycleEvents() throws Exception {
		create("edLogs", false);
		open("edLogs");
		assertEquals(PackageMessages.errorLogsTitle(), ((CTabFolder) container()).getItem(IntegratePackageEditor.ERROR_LOGS_PAGE_INDEX).getText());
		// The first multi-line Text under the container is taken as the log page's text.
		Text log = UI.find(container(), Text.class, it -> (it.getStyle() & SWT.MULTI) != 0);
		assertEquals("", log.getText());
		editor.openErrorLogsPage();
		UI.waitUntil(() -> log.getText().equals(PackageMessages.noErrorLogs()));
		// A dependency on a missing package makes the start log an error, which the page loads
		// again after the lifecycle event.
		server.addDependency("local", "edLogs", "edLogsGone");
		server.startPackage("local", "edLogs");
		UI.waitUntil(() -> log.getText().contains("'edLogsGone', which does not exist"));

		// a fetch that ends after the editor closed finds no text to fill
		IStatus[] fetched = new IStatus[1];
		// Records the result of this package's log fetch job, matched by its job name.
		IJobChangeListener listener = new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				if (event.getJob().getName().equals(PackageMessages.loadingIntegratePackageLogs("edLogs", "local"))) {
					fetched[0] = event.getResult();
				}
			}
		};
		Job.getJobManager().addJobChangeListener(listener);
		// Holding jobs keeps the fetch started by the unload event from running until the editor
		// has closed, so it ends with the text disposed.
		Job.getJobManager().suspend();
		try {
			server.unloadPackage("local", "edLogs");
			delivered();
			page.closeAllEditors(false);
		} finally {
			Job.getJobManager().resume();
		}
		UI.waitUntil(() -> fetched[0] != null);
		Job.getJobManager().removeJobChangeListener(listener);
		// The job still ends OK, since the update it posts checks isDisposed before setting text.
		assertTrue(fetched[0].toString(), fetched[0].isOK());
	}

	@Test
	public void aSavedEditorInputIsRestoredByTheRegisteredFactoryAndFetchesItsPackage() throws Exception {
		create("edReopen", false);
		XMLMemento memento = XMLMemento.createWriteRoot("input");
		IntegratePackageEditorInput input = new IntegratePackageEditorInput("local", server.getPackage("local", "edReopen").get());
		// Saves the input to a memento and restores it through the factory id the input names, as
		// the workbench does when restoring editors.
		input.getPersistable().saveState(memento);
		Object restored = PlatformUI.getWorkbench().getElementFactory(input.getFactoryId()).createElement(memento);
		assertEquals(input, restored);
		// The restored input holds names only; the package is fetched when the editor opens, as
		// the Marketplace Id field shows.
		assertNull(((IntegratePackageEditorInput) restored).getIntegratePackage());
		editor = (IntegratePackageEditor) page.openEditor((IntegratePackageEditorInput) restored, ID);
		assertEquals("local/edReopen", editor.getPartName());
		assertEquals("edReopen", field("Marketplace Id:").getText());
	}

	@Test
	public void namesThatFindNoPackageFailWithTheEditorsMessages() throws Exception {
		List<String> logged = new ArrayList<>();
		// Editor open failures are logged; each status's exception message is collected in order.
		ILogListener listener = (status, plugin) -> logged.add(status.getException().getMessage());
		Platform.addLogListener(listener);
		try {
			// An unknown instance, an instance that is not connected, and a package missing from
			// local.
			for (String[] names : new String[][] { { "nowhere", "x" }, { "offline", "core" }, { "local", "edMissing" } }) {
				assertFalse(page.openEditor(new IntegratePackageEditorInput(names[0], names[1]), ID) instanceof IntegratePackageEditor);
			}
		} finally {
			Platform.removeLogListener(listener);
		}
		assertEquals(List.of("No Martini instance with name 'nowhere' found.",
				"Martini instance 'offline' is not connected, cannot retrieve the package configuration.",
				"Martini Package 'edMissing' not found in Martini instance 'local'."), logged);
	}

	private void create(String name, boolean start) {
		// start chooses whether the package is started once created; delivered then waits for the
		// creation events.
		server.createPackage("local", name, "1.0.0", null, start);
		delivered();
	}

	/** Waits until the events posted so far have been delivered. */
	private static void delivered() {
		IEventBroker broker = PlatformUI.getWorkbench().getService(IEventBroker.class);
		boolean[] delivered = new boolean[1];
		EventHandler handler = event -> delivered[0] = true;
		broker.subscribe("test/delivered", handler);
		broker.post("test/delivered", null);
		// Relies on posted events being delivered in order, so once this marker is handled the
		// earlier posts are too.
		UI.waitUntil(() -> delivered[0]);
		broker.unsubscribe(handler);
	}

	private void open(String name) throws Exception {
		editor = (IntegratePackageEditor) page.openEditor(new IntegratePackageEditorInput("local", name), ID);
	}

	private String xml(String name) throws Exception {
		// The file is at <io.toro.server.home>/local/<name>/conf/package.xml.
		return Files.readString(Path.of(System.getProperty("io.toro.server.home"), "local", name, "conf/package.xml"));
	}

	private static PackageDependency dependency(String name) {
		// The name doubles as the package id in the descriptor.
		return new PackageDependency(new PackageDescriptor.Builder(name, name).build());
	}

	private Composite container() {
		try {
			// getContainer is protected in MultiPageEditorPart, so it is reached by reflection;
			// tests treat it as the pages' CTabFolder.
			Method method = org.eclipse.ui.part.MultiPageEditorPart.class.getDeclaredMethod("getContainer");
			method.setAccessible(true);
			return (Composite) method.invoke(editor);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private IntegratePackageConfigPage configPage() {
		return (IntegratePackageConfigPage) get(editor, "configPage");
	}

	@SuppressWarnings("unchecked")
	private List<PackageDependency> dependencies() {
		return (List<PackageDependency>) get(configPage(), "dependencies");
	}

	private static Object get(Object object, String name) {
		try {
			// getDeclaredField looks only at the object's own class, so the field must be declared
			// there and not in a superclass.
			Field field = object.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(object);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private Label label(String text) {
		return UI.find(container(), Label.class, it -> it.getText().equals(text));
	}

	/** The control right after the field's label. */
	private Text field(String label) {
		Control[] siblings = label(label).getParent().getChildren();
		// The Text must be the next sibling under the label's parent, or the cast fails.
		return (Text) siblings[List.of(siblings).indexOf(label(label)) + 1];
	}
}

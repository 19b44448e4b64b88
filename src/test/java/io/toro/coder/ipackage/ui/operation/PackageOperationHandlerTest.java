/*
 * Runs the package operation command, whose parameter names the operation, on package folders
 * selected in the Project Explorer. Each result is checked through the manager's status, editors
 * and workspace folders. Confirmation dialogs are answered in advance with UI.answerNextDialog or
 * UI.onNextShell, before the command that opens them. A separate test opens the context menu's
 * Package submenu and checks which operations it offers for each status. It also checks that core
 * gets no such submenu.
 */
package io.toro.coder.ipackage.ui.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.ipackage.api.IntegratePackageManager;
import io.toro.coder.ipackage.ui.PackageUIConstants;
import io.toro.coder.ipackage.ui.UI;
import io.toro.coder.ipackage.ui.editor.IntegratePackageEditor;
import io.toro.coder.ipackage.ui.editor.IntegratePackageEditorInput;
import io.toro.martini.ipackage.Package.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.navigator.CommonNavigator;
import org.junit.After;
import org.junit.Test;

public class PackageOperationHandlerTest {

	private final IntegratePackageManager server = CoderServiceUtil.getBundleService(IntegratePackageManager.class);
	private final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

	@After
	public void closeEditors() {
		page.closeAllEditors(false);
	}

	@Test
	public void startRunsAtOnceStopAndRestartOnlyWhenConfirmed() throws Exception {
		server.createPackage("local", "opsLife", "1.0.0", null, false);
		// No dialog answer is registered, since start runs without confirming.
		run("start", "opsLife");
		UI.waitUntil(() -> status("opsLife") == Status.STARTED);

		UI.answerNextDialog("Cancel");
		run("stop", "opsLife");
		// Waiting until no job of the manager's family remains shows that the cancelled stop was
		// dropped, not just pending.
		UI.waitUntil(() -> Job.getJobManager().find(IntegratePackageManager.class).length == 0);
		assertEquals(Status.STARTED, status("opsLife"));

		UI.answerNextDialog("OK");
		run("stop", "opsLife");
		UI.waitUntil(() -> status("opsLife") == Status.STOPPED);
		UI.answerNextDialog("OK");
		run("restart", "opsLife");
		UI.waitUntil(() -> status("opsLife") == Status.STARTED);
	}

	@Test
	public void deleteListsDependentsAsLinksAndAsksForEachSelectedPackage() throws Exception {
		server.createPackage("local", "opsDelBase", "1.0.0", null, false);
		server.createPackage("local", "opsDelUser", "1.0.0", null, false);
		server.addDependency("local", "opsDelUser", "opsDelBase");
		boolean[] opened = new boolean[1];
		UI.onNextShell(shell -> {
			// The first dialog, for opsDelBase, lists its dependent opsDelUser as a link, and
			// selecting that link opens opsDelUser's editor.
			UI.find(shell, Link.class, link -> link.getText().contains("opsDelUser")).notifyListeners(SWT.Selection, new Event());
			opened[0] = page.findEditor(new IntegratePackageEditorInput("local", "opsDelUser")) != null;
			// No keeps opsDelBase. The Yes for the dialog that follows is registered here because
			// that dialog only opens after this one closes.
			UI.press(shell, "No");
			UI.answerNextDialog("Yes");
		});
		run("delete", "opsDelBase", "opsDelUser");

		assertTrue(opened[0]);
		UI.waitUntil(() -> Job.getJobManager().find(IntegratePackageManager.class).length == 0);
		assertFalse(folder("opsDelUser").exists());
		assertTrue(folder("opsDelBase").exists());
	}

	@Test
	public void configureOpensThePackageEditor() throws Exception {
		server.createPackage("local", "opsConf", "1.0.0", null, false);
		run("configure", "opsConf");
		assertTrue(page.getActiveEditor() instanceof IntegratePackageEditor);
		// The editor input's name takes the form "<instance>/<package>".
		assertEquals("local/opsConf", page.getActiveEditor().getEditorInput().getName());
	}

	@Test
	public void theMenuOffersStartOrStopByStatusAndLeavesCoreOut() throws Exception {
		server.createPackage("local", "opsMenu", "1.0.0", null, false);
		// A stopped package offers Start; a started one offers Stop and Restart instead. Delete
		// and Configure are always listed.
		assertEquals(List.of("Start", "Delete", "Configure"), packageMenu("opsMenu"));
		server.startPackage("local", "opsMenu");
		assertEquals(List.of("Stop", "Restart", "Delete", "Configure"), packageMenu("opsMenu"));
		server.stopPackage("local", "opsMenu");
		assertEquals(List.of("Start", "Delete", "Configure"), packageMenu("opsMenu"));
		// Unloading, adding a dependency that does not exist and starting puts the package in
		// ERROR, which is offered the same items as a stopped package.
		server.unloadPackage("local", "opsMenu");
		server.addDependency("local", "opsMenu", "opsMissing");
		server.startPackage("local", "opsMenu");
		assertEquals(Status.ERROR, status("opsMenu"));
		assertEquals(List.of("Start", "Delete", "Configure"), packageMenu("opsMenu"));
		// Clearing the dependencies and naming a startup service that does not exist gives
		// STARTED_WITH_ERROR, which is offered the same items as a started package.
		server.updatePackage("local", "opsMenu", server.getPackage("local", "opsMenu").get().toBuilder()
				.dependencies(Set.of()).startupServices(List.of("ops.Missing")).build().configuration());
		server.startPackage("local", "opsMenu");
		assertEquals(Status.STARTED_WITH_ERROR, status("opsMenu"));
		assertEquals(List.of("Stop", "Restart", "Delete", "Configure"), packageMenu("opsMenu"));
		assertEquals(List.of(), packageMenu("core"));
	}

	private void run(String operation, String... packages) throws Exception {
		// Selecting first matters because the handler acts on the Project Explorer's selection.
		select(packages);
		ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(ParameterizedCommand.generateCommand(
				commands.getCommand("io.toro.coder.package.ui.commands.PackageOperation"),
				Map.of(PackageUIConstants.ID_COMMAND_PARAM_PKG_OP_TYPE, operation)), null);
	}

	/** The items of the Project Explorer's context menu > Package for the folder, none when there is no such menu. */
	private List<String> packageMenu(String name) throws Exception {
		Menu menu = select(name).getCommonViewer().getTree().getMenu();
		// Context menus fill their items on SWT.Show, so Show is sent before reading and Hide
		// after.
		menu.notifyListeners(SWT.Show, new Event());
		List<String> labels = new ArrayList<>();
		for (MenuItem item : menu.getItems()) {
			// Items are taken from every submenu labelled Package; none found gives an empty list.
			if (item.getText().equals("Package")) {
				item.getMenu().notifyListeners(SWT.Show, new Event());
				Stream.of(item.getMenu().getItems()).forEach(it -> labels.add(it.getText()));
				item.getMenu().notifyListeners(SWT.Hide, new Event());
			}
		}
		menu.notifyListeners(SWT.Hide, new Event());
		return labels;
	}

	private CommonNavigator select(String... packages) throws Exception {
		CommonNavigator navigator = (CommonNavigator) page.showView(IPageLayout.ID_PROJECT_EXPLORER);
		StructuredSelection selection = new StructuredSelection(Stream.of(packages).map(this::folder).toArray());
		// selectReveal is retried inside the poll because the tree may not contain the folders
		// yet. The selections are compared as ordered lists.
		UI.waitUntil(() -> {
			navigator.selectReveal(selection);
			return navigator.getCommonViewer().getStructuredSelection().toList().equals(selection.toList());
		});
		// Activating the navigator makes its selection the one the command handler sees.
		page.activate(navigator);
		return navigator;
	}

	private IFolder folder(String name) {
		return ResourcesPlugin.getWorkspace().getRoot().getFolder(new Path("/local/" + name));
	}

	private Status status(String name) {
		// get() throws when the manager has no such package.
		return server.getPackage("local", name).get().status();
	}
}

/*
 * Drives the package wizards through their SWT controls against a running workbench and package
 * server, then checks the packages, files and credentials they leave behind. The server's home
 * folder comes from the "io.toro.server.home" system property. Each test opens a wizard without
 * blocking and finds controls on the current page by type and position with nth. It fakes user
 * input by setting widget state and firing the event a listener would get, and it ends with
 * finish, which presses Finish and waits for the server jobs. The shared field dialog holds the
 * last wizard dialog; close disposes it after each test if it is still open. Dialogs that the
 * wizards raise are answered ahead of time through answerNextDialog or onShell.
 */
package io.toro.coder.ipackage.ui.wizard;

import static io.toro.coder.ipackage.ui.UI.answerNextDialog;
import static io.toro.coder.ipackage.ui.UI.onShell;
import static io.toro.coder.ipackage.ui.UI.find;
import static io.toro.coder.ipackage.ui.UI.press;
import static io.toro.coder.ipackage.ui.UI.waitUntil;
import static org.junit.Assert.*;

import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.integrate.api.deployment.DeploymentTargetCredential;
import io.toro.coder.integrate.api.deployment.DeploymentTargetCredentialStore;
import io.toro.coder.ipackage.api.IntegratePackageManager;
import io.toro.integrate.core.ipackage.deployment.BasicCredential;
import io.toro.integrate.core.ipackage.deployment.OAuth2Credential;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The create, import, export and deploy wizards, opened as the workbench opens them.
 */
public class PackageWizardsTest {

	/**
	 * new File throws NullPointerException when the property is unset, so the class fails to load
	 * without it.
	 */
	static final File HOME = new File(System.getProperty("io.toro.server.home"));
	static final IWorkbench WORKBENCH = PlatformUI.getWorkbench();
	static final IntegratePackageManager SERVER = WORKBENCH.getService(IntegratePackageManager.class);
	WizardDialog dialog;

	@Before
	public void serverMirrored() {
		// Blocks each test until the workspace mirrors the local core package, so wizards that
		// list workspace packages see the server's content.
		waitUntil(() -> CoderResourceUtil.findIntegratePackageResource("local", "core").isPresent());
	}

	@After
	public void close() {
		// Window.close sets the shell to null, so this skips dialogs that Finish or the test
		// already closed.
		if (dialog != null && dialog.getShell() != null) {
			dialog.close();
		}
	}

	void open(IWorkbenchWizard wizard, String selectedPath) {
		// findMember gives null when nothing is at the path, which leads to an empty selection
		// just as a null path does.
		IResource selected = selectedPath == null ? null : ResourcesPlugin.getWorkspace().getRoot().findMember(selectedPath);
		wizard.init(WORKBENCH, selected == null ? StructuredSelection.EMPTY : new StructuredSelection(selected));
		dialog = new WizardDialog(WORKBENCH.getActiveWorkbenchWindow().getShell(), wizard);
		// Without this, open would run its own event loop until the dialog closed, and the test
		// could not drive the dialog on the same UI thread.
		dialog.setBlockOnOpen(false);
		dialog.open();
	}

	void open(String kind, String name, String selectedPath) throws Exception {
		String id = "io.toro.coder.ipackage.ui.wizard." + name;
		// "new" uses the new-wizard registry, "import" the import registry, and any other kind the
		// export registry; an unregistered id makes findWizard give null, so createWizard fails.
		open((kind.equals("new") ? WORKBENCH.getNewWizardRegistry() : kind.equals("import") ? WORKBENCH.getImportWizardRegistry()
				: WORKBENCH.getExportWizardRegistry()).findWizard(id).createWizard(), selectedPath);
	}

	/** Opens the deploy wizard and waits for its destinations; gives the destination combo. */
	Combo openDeploy(IWorkbenchWizard wizard, String selectedPath) throws Exception {
		// A null wizard means the registered deploy wizard; tests that must change its instance
		// store pass their own subclass.
		if (wizard == null) {
			open("export", "DeployIntegratePackageWizard", selectedPath);
		} else {
			open(wizard, selectedPath);
		}
		// Index 1 is the destination combo and index 0 the source instance; the destination items
		// only arrive after open returns, hence the wait.
		Combo destination = nth(Combo.class, 1);
		waitUntil(() -> destination.getItemCount() > 0);
		return destination;
	}

	WizardPage page() {
		return (WizardPage) dialog.getCurrentPage();
	}

	<T extends Control> T nth(Class<T> type, int index) {
		// The counter lives in a one-element array because a lambda cannot assign a local
		// variable; it is fresh on each call, so nth(Text.class, 1) matches the second Text that
		// find's traversal asks about.
		int[] count = { 0 };
		return find((Composite) page().getControl(), type, it -> count[0]++ == index);
	}

	static void select(Combo combo, String item) {
		// Combo.select sends no Selection event, so the listeners are fired by hand; indexOf gives
		// -1 for a missing item, which select ignores.
		combo.select(combo.indexOf(item));
		combo.notifyListeners(SWT.Selection, new Event());
	}

	static void click(Button button) {
		// Flips the selection as a click would, then fires the Selection event that setSelection
		// does not send.
		button.setSelection(!button.getSelection());
		button.notifyListeners(SWT.Selection, new Event());
	}

	static void check(Table table, String name, boolean checked) {
		// NoSuchElementException ends the test when no row has that text.
		TableItem item = Stream.of(table.getItems()).filter(it -> it.getText().equals(name)).findFirst().get();
		item.setChecked(checked);
		Event event = new Event();
		// item and detail CHECK make the event look like a click on the row's check box rather
		// than a plain row selection.
		event.item = item;
		event.detail = SWT.CHECK;
		table.notifyListeners(SWT.Selection, event);
	}

	static String[] checked(Table table) {
		return Stream.of(table.getItems()).filter(TableItem::getChecked).map(TableItem::getText).toArray(String[]::new);
	}

	static void key(Text text, int keyCode) {
		Event event = new Event();
		event.keyCode = keyCode;
		text.notifyListeners(SWT.KeyDown, event);
	}

	void finish(String confirmation) {
		if (confirmation != null) {
			// The answer is registered first because the confirmation opens while Finish is being
			// pressed.
			answerNextDialog(confirmation);
		}
		press(dialog.getShell(), "Finish");
		// When Finish is refused and no job starts, the wait returns at once; the refusal tests
		// rely on this.
		waitUntil(() -> Job.getJobManager().find(IntegratePackageManager.class).length == 0);
	}


	@Test
	public void createsThePackageOnTheInstanceChosenWithDown() throws Exception {
		open("new", "NewIntegratePackageWizard", "/local");
		// With "/local" selected the instance starts as local, and down moves it to remote, where
		// the package is then expected.
		key(nth(Text.class, 0), SWT.ARROW_DOWN);
		nth(Text.class, 0).setText("wiz-new");
		click(nth(Button.class, 0));
		finish(null);

		assertFalse(SERVER.getPackage("remote", "wiz-new").get().status().isStarted());
		assertTrue(ResourcesPlugin.getWorkspace().getRoot().findMember("/remote/wiz-new/conf/package.xml").exists());
	}

	@Test
	public void newPageChecksInstanceAndNameInOrderAndUpDownWrap() throws Exception {
		open(new NewIntegratePackageWizard() {
			@Override
			public void init(IWorkbench workbench, IStructuredSelection selection) {
				super.init(workbench, selection);
				// After super.init the store is replaced with one that holds only the "offline"
				// instance, so pressing up is expected to leave no instance chosen.
				integrateInstanceStore = new IntegrateInstanceStore(List.of(integrateInstanceStore.getInstanceByName("offline").get()));
			}
		}, null);
		key(nth(Text.class, 0), SWT.ARROW_UP);
		assertEquals("Choose an Integrate instance", page().getErrorMessage());
		// Closed before the next open replaces the dialog field, because close only handles the
		// last dialog.
		dialog.close();

		open("new", "NewIntegratePackageWizard", "/remote");
		Combo instance = nth(Combo.class, 0);
		Text name = nth(Text.class, 0);
		assertEquals("remote", instance.getText());
		// The instance check comes first: only once "remote" is chosen from the selection does the
		// blank name become the error.
		assertEquals("Name cannot be blank", page().getErrorMessage());
		// The instances run local, remote: up from remote gives local, up again wraps to remote,
		// and down from remote wraps to local.
		key(name, SWT.ARROW_UP);
		assertEquals("local", instance.getText());
		key(name, SWT.ARROW_UP);
		assertEquals("remote", instance.getText());
		key(name, SWT.ARROW_DOWN);
		assertEquals("local", instance.getText());
		name.setText("my_pkg");
		// The underscore is rejected; "Wiz-2" below shows that upper case and hyphens pass.
		assertEquals("Name can only contain alphanumeric and hyphen characters", page().getErrorMessage());
		name.setText("core");
		// core already exists on local, the instance chosen last.
		assertEquals("An Integrate Package with that name already exist", page().getErrorMessage());
		name.setText("Wiz-2");
		assertNull(page().getErrorMessage());
	}

	@Test
	public void importsTheZipsPackagesAndRefusesAFileThatIsNone() throws Exception {
		File zip = File.createTempFile("wiz-import", ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String pkg : List.of("wiz-imp-a", "wiz-imp-b")) {
				// Each entry copies core's package.xml, giving the zip two packages, each with a
				// valid configuration.
				out.putNextEntry(new ZipEntry(pkg + "/conf/package.xml"));
				out.write(Files.readAllBytes(new File(HOME, "local/core/conf/package.xml").toPath()));
			}
		}
		// Selecting a remote resource makes remote the import target, where both packages are then
		// expected to be started.
		open("import", "ImportIntegratePackageWizard", "/remote/core");
		nth(Text.class, 0).setText(zip.getPath() + ".missing");
		assertEquals("Choose a valid Integrate Package file", page().getErrorMessage());
		nth(Text.class, 0).setText(zip.getPath());
		assertNull(page().getErrorMessage());
		finish(null);

		assertTrue(SERVER.getPackage("remote", "wiz-imp-a").get().status().isStarted());
		assertTrue(SERVER.getPackage("remote", "wiz-imp-b").get().status().isStarted());
	}

	@Test
	public void exportsTheCheckedPackagesUnderTheDefaultFileName() throws Exception {
		SERVER.createPackage("local", "wiz-exp-a", "1.0.0", "1.0.0", false);
		SERVER.createPackage("local", "wiz-exp-b", "1.0.0", "1.0.0", false);
		// Only package a gets this extra file, so its presence in the zip shows that whole conf
		// folders are exported.
		Files.writeString(new File(HOME, "local/wiz-exp-a/conf/package.properties").toPath(), "a=1");
		File dir = Files.createTempDirectory("wiz-export").toFile();
		open("export", "ExportIntegratePackageWizard", "/local/wiz-exp-a");
		Table table = nth(Table.class, 0);
		Text file = nth(Text.class, 0);
		assertArrayEquals(new String[] { "wiz-exp-a" }, checked(table));
		// The core package is never offered for export.
		assertFalse(Stream.of(table.getItems()).anyMatch(it -> it.getText().equals("core")));

		file.setText(new File(dir, "wiz-exp-a.zip").getPath());
		// The file name follows the checked set while the folder is kept: a and b checked gives
		// local.zip, the instance name, and b alone gives wiz-exp-b.zip.
		check(table, "wiz-exp-b", true);
		assertEquals(new File(dir, "local.zip").getPath(), file.getText());
		check(table, "wiz-exp-a", false);
		assertEquals(new File(dir, "wiz-exp-b.zip").getPath(), file.getText());
		check(table, "wiz-exp-a", true);
		click(nth(Button.class, 1));
		finish(null);

		try (ZipFile zip = new ZipFile(new File(dir, "local.zip"))) {
			assertArrayEquals(new String[] { "wiz-exp-a/conf/package.properties", "wiz-exp-a/conf/package.xml", "wiz-exp-b/conf/package.xml" },
					Collections.list(zip.entries()).stream().map(ZipEntry::getName).sorted().toArray());
		}
	}

	@Test
	public void exportFinishIsRefusedWithoutAnInstanceOrAPackage() throws Exception {
		SERVER.createPackage("remote", "wiz-exp-r", "1.0.0", "1.0.0", false);
		// With nothing selected no instance is chosen, and the Finish press below must leave the
		// dialog open.
		open("export", "ExportIntegratePackageWizard", null);
		assertEquals("Choose an Integrate instance", page().getErrorMessage());
		press(dialog.getShell(), "Finish");
		assertFalse(dialog.getShell().isDisposed());

		select(nth(Combo.class, 0), "remote");
		assertEquals("Choose at least one Integrate package to export", page().getErrorMessage());
		nth(Text.class, 0).setText(HOME + "/none.zip");
		// An output file is given but no package is checked, so Finish is refused and nothing is
		// written.
		finish(null);
		assertFalse(dialog.getShell().isDisposed());
		assertFalse(new File(HOME, "none.zip").exists());

		check(nth(Table.class, 0), "wiz-exp-r", true);
		assertNull(page().getErrorMessage());
		check(nth(Table.class, 0), "wiz-exp-r", false);
		assertEquals("Choose at least one Integrate package to export", page().getErrorMessage());
	}

	@Test
	public void deploysThePackageWithItsDependenciesStarted() throws Exception {
		SERVER.createPackage("local", "wiz-dep-b", "1.0.0", "1.0.0", true);
		SERVER.createPackage("local", "wiz-dep-a", "1.0.0", "1.0.0", true);
		// a depends on b, and b was created first, so selecting a should check b as well.
		SERVER.addDependency("local", "wiz-dep-a", "wiz-dep-b");
		// With a local package selected, the destination defaults to remote.
		assertEquals("remote", openDeploy(null, "/local/wiz-dep-a").getText());
		assertFalse(Stream.of(nth(Table.class, 0).getItems()).anyMatch(it -> it.getText().equals("core")));
		assertArrayEquals(new String[] { "wiz-dep-a", "wiz-dep-b" }, checked(nth(Table.class, 0)));
		assertEquals(IMessageProvider.NONE, page().getMessageType());
		// The deploy asks for confirmation, answered with OK; both packages must then be started
		// on remote.
		finish("OK");

		assertTrue(SERVER.getPackage("remote", "wiz-dep-a").get().status().isStarted());
		assertTrue(SERVER.getPackage("remote", "wiz-dep-b").get().status().isStarted());
	}

	@Test
	public void deployWarnsOfUnselectedDependenciesAndStaysOpenWhenOverwriteIsDeclined() throws Exception {
		SERVER.createPackage("local", "wiz-warn-b", "1.0.0", "1.0.0", false);
		SERVER.createPackage("local", "wiz-warn-a", "1.0.0", "1.0.0", false);
		SERVER.addDependency("local", "wiz-warn-a", "wiz-warn-b");
		// b already exists on remote before the deploy.
		SERVER.createPackage("remote", "wiz-warn-b", "1.0.0", "1.0.0", false);
		openDeploy(null, "/local/wiz-warn-a");
		check(nth(Table.class, 0), "wiz-warn-b", false);
		// An unchecked dependency gives a warning, not an error, so Finish is still attempted.
		assertEquals("One or more selected packages have unselected dependencies", page().getMessage());
		assertEquals(IMessageProvider.WARNING, page().getMessageType());
		// Declining the confirmation keeps the wizard open and writes nothing under the remote
		// home.
		finish("Cancel");
		assertFalse(dialog.getShell().isDisposed());
		assertFalse(new File(HOME, "remote/wiz-warn-a").exists());

		check(nth(Table.class, 0), "wiz-warn-b", true);
		// Changing the source instance clears the checks, and the destination moves to the other
		// instance, local.
		select(nth(Combo.class, 0), "remote");
		assertArrayEquals(new String[0], checked(nth(Table.class, 0)));
		assertEquals("At least one Integrate package must be selected", page().getErrorMessage());
		assertEquals("local", nth(Combo.class, 1).getText());
	}

	@Test
	public void deployWarnsWhenALocalInstanceGetsPackagesOfANonLocalOne() throws Exception {
		// The package is written under a home folder named after the far instance, so its
		// workspace project lists it as that instance's package.
		File xml = new File(HOME, "wiz-far/wiz-far-pkg/conf/package.xml");
		xml.getParentFile().mkdirs();
		Files.copy(new File(HOME, "local/core/conf/package.xml").toPath(), xml.toPath());
		openDeploy(new DeployIntegratePackageWizard() {
			@Override
			public void init(IWorkbench workbench, IStructuredSelection selection) {
				super.init(workbench, selection);
				// This instance is expected to count as non local, unlike the local one kept
				// beside it in the store.
				IntegrateInstance far = new IntegrateInstance("wiz-far", URI.create("http://192.0.2.10:8080"), true, null, null);
				integrateInstanceStore = new IntegrateInstanceStore(List.of(far, integrateInstanceStore.getInstanceByName("local").get()));
			}
		}, null);
		check(nth(Table.class, 0), "wiz-far-pkg", true);
		assertEquals("When deploying from a non local Integrate instance to a local one, the local IP address will be used", page().getMessage());
	}

	@Test
	public void destinationsLeaveOutTheSourceWhenItsTargetsCannotBeFetched() throws Exception {
		File targets = new File(HOME, "remote/.deployment-targets.properties");
		// A folder at the file's path makes reading the targets fail, which brings up a "Problem
		// Occurred" dialog that the handler dismisses.
		targets.mkdirs(); // unreadable: the fetch fails
		try {
			onShell("Problem Occurred", shell -> press(shell, "OK"));
			// With remote as the source and its targets unreadable, local is the only destination
			// left.
			assertEquals("local", openDeploy(null, "/remote/core").getText());
			dialog.close();

			Combo destination = openDeploy(null, "/local/core");
			// The handler is registered before switching the source to remote, since that switch
			// is what fetches the failing targets.
			onShell("Problem Occurred", shell -> press(shell, "OK"));
			select(nth(Combo.class, 0), "remote");
			assertEquals("local", destination.getText());
		} finally {
			targets.delete();
		}
	}

	@Test
	public void deployToAnInstanceWithoutAnActiveUserIsRefusedByThatInstance() throws Exception {
		SERVER.createPackage("local", "wiz-nouser", "1.0.0", "1.0.0", false);
		openDeploy(new DeployIntegratePackageWizard() {
			@Override
			public void init(IWorkbench workbench, IStructuredSelection selection) {
				super.init(workbench, selection);
				IntegrateInstance remote = integrateInstanceStore.getInstanceByName("remote").get();
				integrateInstanceStore = new IntegrateInstanceStore(List.of(integrateInstanceStore.getInstanceByName("local").get(),
					new IntegrateInstance("remote", remote.getUri(), true, null, null)));
			}
		}, "/local/wiz-nouser");
		// A one-element array lets the dialog handler pass the label text back out of the lambda.
		String[] problem = new String[1];
		onShell("Problem Occurred", shell -> {
			problem[0] = find(shell, Label.class, it -> it.getText().contains("failed")).getText();
			press(shell, "OK");
		});
		finish("OK");
		// The failure dialog comes from the deploy job, so its text may arrive after finish
		// returns.
		waitUntil(() -> problem[0] != null);
		assertEquals("Deploying packages to http://localhost:8081 failed: Authentication to 'remote' failed", problem[0]);
	}

	@Test
	public void deploysToATargetAddedThroughTheLinkWithTheCredentialsEntered() throws Exception {
		DeploymentTargetCredentialStore credentials = WORKBENCH.getService(DeploymentTargetCredentialStore.class);
		// A basic credential stored for the target name before the target exists is expected to
		// prefill the credential page.
		credentials.saveCredential("local", new DeploymentTargetCredential("wiz-target", BasicCredential.create("deployer", "secret")));
		SERVER.createPackage("local", "wiz-tgt", "1.0.0", "1.0.0", false);
		Combo destination = openDeploy(null, "/local/wiz-tgt");
		// The handlers are nested because "Add..." opens the add dialog while the targets dialog
		// is being handled, so the inner handler must be waiting first.
		onShell("Deployment Targets of local", targets -> {
			onShell("Add Deployment Target", add -> {
				// The first Text of the add dialog takes the name, and the Text that already
				// starts with "http" takes the URL.
				find(add, Text.class, it -> true).setText("wiz-target");
				find(add, Text.class, it -> it.getText().startsWith("http")).setText("http://localhost:8081");
				press(add, "OK");
			});
			press(targets, "Add...");
			press(targets, "OK");
		});
		nth(Link.class, 0).notifyListeners(SWT.Selection, new Event());
		select(destination, "wiz-target (Deployment Target)");

		press(dialog.getShell(), "Next >");
		Text user = nth(Text.class, 0);
		Text password = nth(Text.class, 1);
		assertEquals("deployer", user.getText());
		assertEquals("secret", password.getText());
		// Whitespace alone counts as a blank username.
		user.setText(" ");
		assertEquals("Username cannot be blank", page().getErrorMessage());
		user.setText("deployer");
		password.setText("");
		assertEquals("Password cannot be blank", page().getErrorMessage());
		// Switching to Access Token swaps the fields, so the token is the third Text and is
		// checked on its own.
		select(nth(Combo.class, 0), "Access Token");
		assertEquals("Access Token cannot be blank", page().getErrorMessage());
		nth(Text.class, 2).setText("remote-token");
		assertNull(page().getErrorMessage());
		finish("OK");

		assertTrue(SERVER.getPackage("remote", "wiz-tgt").get().status().isStarted());
		// The token entered replaces the stored basic credential for the target.
		assertEquals(OAuth2Credential.create("remote-token"), credentials.getCredential("local", "wiz-target").get());
	}
}

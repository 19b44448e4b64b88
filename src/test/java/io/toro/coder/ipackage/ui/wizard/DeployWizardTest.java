package io.toro.coder.ipackage.ui.wizard;

import static io.toro.coder.ipackage.ui.UI.answerNextDialog;
import static io.toro.coder.ipackage.ui.UI.find;
import static io.toro.coder.ipackage.ui.UI.press;
import static io.toro.coder.ipackage.ui.UI.waitUntil;
import static io.toro.coder.ipackage.ui.wizard.PackageWizardsTest.HOME;
import static io.toro.coder.ipackage.ui.wizard.PackageWizardsTest.SERVER;
import static io.toro.coder.ipackage.ui.wizard.PackageWizardsTest.check;
import static io.toro.coder.ipackage.ui.wizard.PackageWizardsTest.nth;
import static io.toro.coder.ipackage.ui.wizard.PackageWizardsTest.select;
import static io.toro.coder.ipackage.ui.wizard.PackageWizardsTest.waitForServer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.integrate.api.deployment.DeploymentTargetCredential;
import io.toro.coder.integrate.api.deployment.DeploymentTargetCredentialStore;
import io.toro.integrate.core.ipackage.deployment.BasicCredential;
import io.toro.integrate.core.ipackage.deployment.OAuth2Credential;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The deploy wizard, opened from the workbench's export wizards.
 */
public class DeployWizardTest {

	WizardDialog dialog;

	@Before
	public void serverMirrored() {
		new PackageWizardsTest().serverMirrored();
	}

	@After
	public void close() {
		if (dialog != null && dialog.getShell() != null) {
			dialog.close();
		}
	}

	/** Opens the deploy wizard on the selected path and waits for its destinations. */
	Combo openOn(String selectedPath) throws Exception {
		dialog = PackageWizardsTest.open(PlatformUI.getWorkbench().getExportWizardRegistry(), "DeployIntegratePackageWizard", selectedPath);
		Combo destination = nth(page(), Combo.class, 1);
		waitUntil(() -> destination.getItemCount() > 0);
		return destination;
	}

	Composite page() {
		return (Composite) dialog.getCurrentPage().getControl();
	}

	WizardPage wizardPage() {
		return (WizardPage) dialog.getCurrentPage();
	}

	static String[] checked(Table table) {
		return Stream.of(table.getItems()).filter(TableItem::getChecked).map(TableItem::getText).toArray(String[]::new);
	}

	/** Hands the shell of that title to the action once it shows. */
	static void onShell(String title, Consumer<Shell> action) {
		Display display = Display.getCurrent();
		Runnable[] poll = new Runnable[1];
		poll[0] = () -> {
			for (Shell shell : display.getShells()) {
				if (shell.isVisible() && title.equals(shell.getText())) {
					action.accept(shell);
					return;
				}
			}
			display.timerExec(50, poll[0]);
		};
		display.timerExec(50, poll[0]);
	}

	@Test
	public void deploysThePackageWithItsDependenciesStarted() throws Exception {
		SERVER.createPackage("local", "wiz-dep-b", "1.0.0", "1.0.0", true);
		SERVER.createPackage("local", "wiz-dep-a", "1.0.0", "1.0.0", true);
		SERVER.addDependency("local", "wiz-dep-a", "wiz-dep-b");
		Combo destination = openOn("/local/wiz-dep-a");
		Table table = find(page(), Table.class, it -> true);
		assertEquals("remote", destination.getText());
		assertFalse(Stream.of(table.getItems()).anyMatch(it -> it.getText().equals("core")));
		assertArrayEquals(new String[] { "wiz-dep-a", "wiz-dep-b" }, checked(table));
		assertEquals(IMessageProvider.NONE, wizardPage().getMessageType());

		answerNextDialog("OK");
		press(dialog.getShell(), "Finish");
		waitForServer();
		assertTrue(SERVER.getPackage("remote", "wiz-dep-a").get().status().isStarted());
		assertTrue(SERVER.getPackage("remote", "wiz-dep-b").get().status().isStarted());
	}

	@Test
	public void warnsOfUnselectedDependenciesAndStaysOpenWhenOverwriteIsDeclined() throws Exception {
		SERVER.createPackage("local", "wiz-warn-b", "1.0.0", "1.0.0", false);
		SERVER.createPackage("local", "wiz-warn-a", "1.0.0", "1.0.0", false);
		SERVER.addDependency("local", "wiz-warn-a", "wiz-warn-b");
		openOn("/local/wiz-warn-a");
		Table table = find(page(), Table.class, it -> true);
		check(table, "wiz-warn-b", false);
		assertEquals("One or more selected packages have unselected dependencies", wizardPage().getMessage());
		assertEquals(IMessageProvider.WARNING, wizardPage().getMessageType());

		answerNextDialog("Cancel");
		press(dialog.getShell(), "Finish");
		waitForServer();
		assertFalse(dialog.getShell().isDisposed());
		assertFalse(new File(HOME, "remote/wiz-warn-a").exists());

		select(find(page(), Combo.class, it -> true), "remote");
		assertEquals("At least one Integrate package must be selected", wizardPage().getErrorMessage());
		assertEquals("local", nth(page(), Combo.class, 1).getText());
	}

	@Test
	public void warnsWhenALocalInstanceGetsPackagesOfANonLocalOne() throws Exception {
		File xml = new File(HOME, "wiz-far/wiz-far-pkg/conf/package.xml");
		xml.getParentFile().mkdirs();
		Files.copy(new File(HOME, "local/core/conf/package.xml").toPath(), xml.toPath());
		dialog = PackageWizardsTest.open(new DeployIntegratePackageWizard() {
			@Override
			public void init(IWorkbench workbench, IStructuredSelection selection) {
				super.init(workbench, selection);
				IntegrateInstance far = new IntegrateInstance("wiz-far", URI.create("http://192.0.2.10:8080"), true, null, null);
				integrateInstanceStore = new IntegrateInstanceStore(List.of(far, integrateInstanceStore.getInstanceByName("local").get()));
			}
		}, null);
		Combo destination = nth(page(), Combo.class, 1);
		waitUntil(() -> destination.getItemCount() > 0);
		check(find(page(), Table.class, it -> true), "wiz-far-pkg", true);
		assertEquals("When deploying from a non local Integrate instance to a local one, the local IP address will be used",
				wizardPage().getMessage());
	}

	@Test
	public void deploysToATargetAddedThroughTheLinkWithTheCredentialsEntered() throws Exception {
		DeploymentTargetCredentialStore credentials = PlatformUI.getWorkbench().getService(DeploymentTargetCredentialStore.class);
		credentials.saveCredential("local", new DeploymentTargetCredential("wiz-target", BasicCredential.create("deployer", "secret")));
		SERVER.createPackage("local", "wiz-tgt", "1.0.0", "1.0.0", false);
		Combo destination = openOn("/local/wiz-tgt");
		onShell("Deployment Targets of local", targets -> {
			onShell("Add Deployment Target", add -> {
				nth(add, Text.class, 0).setText("wiz-target");
				nth(add, Text.class, 1).setText("http://localhost:8081");
				press(add, "OK");
			});
			press(targets, "Add...");
			press(targets, "OK");
		});
		find(page(), Link.class, it -> true).notifyListeners(SWT.Selection, new Event());
		select(destination, "wiz-target (Deployment Target)");

		press(dialog.getShell(), "Next >");
		Text user = nth(page(), Text.class, 0);
		Text password = nth(page(), Text.class, 1);
		assertEquals("deployer", user.getText());
		assertEquals("secret", password.getText());
		user.setText(" ");
		assertEquals("Username cannot be blank", wizardPage().getErrorMessage());
		user.setText("deployer");
		password.setText("");
		assertEquals("Password cannot be blank", wizardPage().getErrorMessage());
		select(find(page(), Combo.class, it -> true), "Access Token");
		assertEquals("Access Token cannot be blank", wizardPage().getErrorMessage());
		nth(page(), Text.class, 2).setText("remote-token");
		assertNull(wizardPage().getErrorMessage());

		answerNextDialog("OK");
		press(dialog.getShell(), "Finish");
		waitForServer();
		assertTrue(SERVER.getPackage("remote", "wiz-tgt").get().status().isStarted());
		assertEquals(OAuth2Credential.create("remote-token"), credentials.getCredential("local", "wiz-target").get());
	}
}

package io.toro.coder.ipackage.ui.wizard;

import static io.toro.coder.ipackage.ui.UI.find;
import static io.toro.coder.ipackage.ui.UI.press;
import static io.toro.coder.ipackage.ui.UI.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.ipackage.api.IntegratePackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.wizards.IWizardRegistry;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The create, import and export wizards, opened from the workbench's wizard registries.
 */
public class PackageWizardsTest {

	static final File HOME = new File(System.getProperty("io.toro.server.home"));
	static final IntegratePackageManager SERVER = PlatformUI.getWorkbench().getService(IntegratePackageManager.class);
	WizardDialog dialog;

	@Before
	public void serverMirrored() {
		waitUntil(() -> CoderResourceUtil.findIntegratePackageResource("local", "core").isPresent());
	}

	@After
	public void close() {
		if (dialog != null && dialog.getShell() != null) {
			dialog.close();
		}
	}

	static WizardDialog open(IWizardRegistry registry, String name, String selectedPath) throws Exception {
		return open(registry.findWizard("io.toro.coder.ipackage.ui.wizard." + name).createWizard(), selectedPath);
	}

	static WizardDialog open(IWorkbenchWizard wizard, String selectedPath) {
		IResource selected = selectedPath == null ? null : ResourcesPlugin.getWorkspace().getRoot().findMember(selectedPath);
		wizard.init(PlatformUI.getWorkbench(), selected == null ? StructuredSelection.EMPTY : new StructuredSelection(selected));
		WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	Composite page() {
		return (Composite) dialog.getCurrentPage().getControl();
	}

	static <T extends Control> T nth(Composite parent, Class<T> type, int index) {
		int[] count = { 0 };
		return find(parent, type, it -> count[0]++ == index);
	}

	static void select(Combo combo, String item) {
		combo.select(combo.indexOf(item));
		combo.notifyListeners(SWT.Selection, new Event());
	}

	static void click(Button button) {
		button.setSelection(!button.getSelection());
		button.notifyListeners(SWT.Selection, new Event());
	}

	static void check(Table table, String name, boolean checked) {
		for (TableItem item : table.getItems()) {
			if (item.getText().equals(name)) {
				item.setChecked(checked);
				Event event = new Event();
				event.item = item;
				event.detail = SWT.CHECK;
				table.notifyListeners(SWT.Selection, event);
			}
		}
	}

	static void key(Text text, int keyCode) {
		Event event = new Event();
		event.keyCode = keyCode;
		text.notifyListeners(SWT.KeyDown, event);
	}

	static void waitForServer() {
		waitUntil(() -> Job.getJobManager().find(IntegratePackageManager.class).length == 0);
	}

	@Test
	public void createsThePackageOnTheInstanceChosenWithDown() throws Exception {
		dialog = open(PlatformUI.getWorkbench().getNewWizardRegistry(), "NewIntegratePackageWizard", "/local");
		Text name = find(page(), Text.class, it -> true);
		key(name, SWT.ARROW_DOWN);
		name.setText("wiz-new");
		click(find(page(), Button.class, it -> true));
		press(dialog.getShell(), "Finish");

		assertTrue(new File(HOME, "remote/wiz-new/conf/package.xml").isFile());
		assertFalse(SERVER.getPackage("remote", "wiz-new").get().status().isStarted());
		assertTrue(ResourcesPlugin.getWorkspace().getRoot().getFolder(new Path("/remote/wiz-new")).exists());
	}

	@Test
	public void newPageChecksInstanceAndNameInOrderAndUpDownWrap() throws Exception {
		dialog = open(new NewIntegratePackageWizard() {
			@Override
			public void init(IWorkbench workbench, IStructuredSelection selection) {
				super.init(workbench, selection);
				integrateInstanceStore = new IntegrateInstanceStore(List.of(integrateInstanceStore.getInstanceByName("offline").get()));
			}
		}, null);
		key(find(page(), Text.class, it -> true), SWT.ARROW_UP);
		assertEquals("Choose an Integrate instance", dialog.getCurrentPage().getErrorMessage());
		dialog.close();

		dialog = open(PlatformUI.getWorkbench().getNewWizardRegistry(), "NewIntegratePackageWizard", "/remote");
		Combo instance = find(page(), Combo.class, it -> true);
		Text name = find(page(), Text.class, it -> true);
		assertEquals("remote", instance.getText());
		assertEquals("Name cannot be blank", dialog.getCurrentPage().getErrorMessage());
		key(name, SWT.ARROW_UP);
		assertEquals("local", instance.getText());
		key(name, SWT.ARROW_UP);
		assertEquals("remote", instance.getText());
		key(name, SWT.ARROW_DOWN);
		assertEquals("local", instance.getText());
		name.setText("my_pkg");
		assertEquals("Name can only contain alphanumeric and hyphen characters", dialog.getCurrentPage().getErrorMessage());
		name.setText("core");
		assertEquals("An Integrate Package with that name already exist", dialog.getCurrentPage().getErrorMessage());
		name.setText("Wiz-2");
		assertNull(dialog.getCurrentPage().getErrorMessage());
	}

	@Test
	public void importsTheZipsPackagesAndRefusesAFileThatIsNone() throws Exception {
		File zip = File.createTempFile("wiz-import", ".zip");
		byte[] xml = Files.readAllBytes(new File(HOME, "local/core/conf/package.xml").toPath());
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String pkg : List.of("wiz-imp-a", "wiz-imp-b")) {
				out.putNextEntry(new ZipEntry(pkg + "/conf/package.xml"));
				out.write(xml);
			}
		}
		dialog = open(PlatformUI.getWorkbench().getImportWizardRegistry(), "ImportIntegratePackageWizard", "/remote/core");
		Text file = find(page(), Text.class, it -> true);
		file.setText(zip.getPath() + ".missing");
		assertEquals("Choose a valid Integrate Package file", dialog.getCurrentPage().getErrorMessage());
		file.setText(zip.getPath());
		assertNull(dialog.getCurrentPage().getErrorMessage());
		press(dialog.getShell(), "Finish");
		waitForServer();

		assertTrue(SERVER.getPackage("remote", "wiz-imp-a").get().status().isStarted());
		assertTrue(SERVER.getPackage("remote", "wiz-imp-b").get().status().isStarted());
	}

	@Test
	public void exportsTheCheckedPackagesUnderTheDefaultFileName() throws Exception {
		SERVER.createPackage("local", "wiz-exp-a", "1.0.0", "1.0.0", false);
		SERVER.createPackage("local", "wiz-exp-b", "1.0.0", "1.0.0", false);
		Files.writeString(new File(HOME, "local/wiz-exp-a/conf/package.properties").toPath(), "a=1");
		File dir = Files.createTempDirectory("wiz-export").toFile();
		dialog = open(PlatformUI.getWorkbench().getExportWizardRegistry(), "ExportIntegratePackageWizard", "/local/wiz-exp-a");
		Table table = find(page(), Table.class, it -> true);
		Text file = find(page(), Text.class, it -> true);
		List<String> listed = List.of(table.getItems()).stream().map(TableItem::getText).collect(Collectors.toList());
		assertTrue(listed.contains("wiz-exp-b") && !listed.contains("core"));
		assertTrue(table.getItem(listed.indexOf("wiz-exp-a")).getChecked());

		file.setText(new File(dir, "wiz-exp-a.zip").getPath());
		check(table, "wiz-exp-b", true);
		assertEquals(new File(dir, "local.zip").getPath(), file.getText());
		check(table, "wiz-exp-a", false);
		assertEquals(new File(dir, "wiz-exp-b.zip").getPath(), file.getText());
		check(table, "wiz-exp-a", true);
		click(nth(page(), Button.class, 1));
		press(dialog.getShell(), "Finish");
		waitForServer();

		try (ZipFile zip = new ZipFile(new File(dir, "local.zip"))) {
			List<String> entries = Collections.list(zip.entries()).stream().map(ZipEntry::getName).sorted().collect(Collectors.toList());
			assertArrayEquals(new String[] { "wiz-exp-a/conf/package.properties", "wiz-exp-a/conf/package.xml",
					"wiz-exp-b/conf/package.xml" }, entries.toArray());
		}
	}

	@Test
	public void exportFinishIsRefusedWithoutAnInstanceOrAPackage() throws Exception {
		dialog = open(PlatformUI.getWorkbench().getExportWizardRegistry(), "ExportIntegratePackageWizard", null);
		assertEquals("Choose an Integrate instance", dialog.getCurrentPage().getErrorMessage());
		press(dialog.getShell(), "Finish");
		assertFalse(dialog.getShell().isDisposed());

		select(find(page(), Combo.class, it -> true), "remote");
		assertEquals("Choose at least one Integrate package to export", dialog.getCurrentPage().getErrorMessage());
		find(page(), Text.class, it -> true).setText(HOME + "/none.zip");
		press(dialog.getShell(), "Finish");
		assertFalse(dialog.getShell().isDisposed());
		assertFalse(new File(HOME, "none.zip").exists());
	}
}

/*
 * Tests for the four tables on the package editor's configuration page: dependencies, startup
 * services, JMS destinations and Spring context files. Each test finds a table's viewer composite
 * by the label before it, presses its tool items by tooltip and answers the dialogs they open
 * through UI callbacks. It then saves the editor and reads conf/package.xml from the server home.
 * The pick callback writes what the dialog listed into the shared offered field, and the test
 * reads it after tool returns. A dialog's callback has to be registered before the press or save
 * that opens it.
 */
package io.toro.coder.ipackage.ui.editor;

import static org.junit.Assert.*;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.ipackage.api.IntegratePackageManager;
import io.toro.coder.ipackage.ui.UI;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Test;

/**
 * The tables of the package editor's configuration page, driven through their tool bars in an
 * open editor, then saved into conf/package.xml.
 */
public class PackageTablesTest {

	/**
	 * Package manager service, used to create packages and add dependencies directly, without
	 * going through the editor.
	 */
	static final IntegratePackageManager server = CoderServiceUtil.getBundleService(IntegratePackageManager.class);

	/**
	 * Workspace project named "local", whose folders and files are handed to drop as if dragged
	 * from the Project Explorer.
	 */
	static final IProject local = ResourcesPlugin.getWorkspace().getRoot().getProject("local");

	final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

	/**
	 * One-element array so that the pick callback, which runs inside a dialog, can pass the listed
	 * items back as a List string such as "[tabDepB, tabDepC]". Each pick overwrites it.
	 */
	final String[] offered = new String[1];

	@After
	public void closeEditors() {
		// Passing false closes without saving, so a dirty editor left by a failed test cannot
		// raise a save prompt.
		page.closeAllEditors(false);
	}

	@Test
	public void dependenciesAreAddedEditedInPlaceMovedAndSaved() throws Exception {
		create("tabDepA", "tabDepB", "tabDepC", "tabDepD");
		IEditorPart editor = open("tabDepA");
		Composite deps = viewer(editor, "Package Dependencies:");
		// The picker must list the other packages but neither core nor tabDepA, the package being
		// edited.
		UI.onNextShell(shell -> pick(shell, "tabDepB"));
		tool(deps, "Add");
		assertTrue(offered[0], offered[0].contains("tabDepC"));
		assertFalse(offered[0], offered[0].contains("core") || offered[0].contains("tabDepA"));
		UI.onNextShell(shell -> pick(shell, "tabDepC"));
		tool(deps, "Add");
		// Once tabDepB is a row, the next Add no longer offers it.
		assertFalse(offered[0], offered[0].contains("tabDepB"));

		// In the Edit dialog the first combo holds the package name and the other one the required
		// state. This replaces the row-0 dependency tabDepB with tabDepD, required Loaded.
		UI.onNextShell(shell -> {
			Combo name = UI.find(shell, Combo.class, c -> true);
			select(name, "tabDepD");
			select(UI.find(shell, Combo.class, c -> c != name), "Loaded");
			UI.press(shell, "OK");
		});
		selectRow(deps, 0);
		tool(deps, "Edit");
		// Edit replaces the row in place rather than appending, so tabDepD takes row 0.
		assertEquals(List.of("tabDepD", "tabDepC"), rows(deps));
		tool(deps, "Move Up");
		selectRow(deps, 1);
		tool(deps, "Move Down");
		// Moving the first row up and the last row down leaves the order unchanged.
		assertEquals(List.of("tabDepD", "tabDepC"), rows(deps));
		tool(deps, "Move Up");
		assertEquals(List.of("tabDepC", "tabDepD"), rows(deps));
		// With both rows selected, Move Up changes nothing, because the top row cannot move any
		// higher.
		selectRow(deps, 0, 1);
		tool(deps, "Move Up");
		assertEquals(List.of("tabDepC", "tabDepD"), rows(deps));

		// Registered before saveEditor because the confirmation opens during the save.
		UI.answerNextDialog("OK"); // unload the package to change its dependencies
		page.saveEditor(editor, false);
		String xml = xml("tabDepA");
		// Table order is kept in the XML, and the Loaded choice is written as
		// required-state="LOADED" on tabDepD.
		assertTrue(xml, xml.indexOf("name=\"tabDepC\"") < xml.indexOf("name=\"tabDepD\" required-state=\"LOADED\""));
	}

	@Test
	public void circularDependenciesAreRefusedFromAddAndDrop() throws Exception {
		create("tabCycA", "tabCycB", "tabCycC");
		// tabCycB already depends on tabCycA, so adding tabCycB to tabCycA would close a cycle.
		server.addDependency("local", "tabCycB", "tabCycA");
		Composite deps = viewer(open("tabCycA"), "Package Dependencies:");
		String[] error = new String[1];
		UI.onNextShell(shell -> {
			pick(shell, "tabCycB");
			// The error dialog follows the OK press in the picker, so its handler is set up inside
			// the same callback.
			answerError(error);
		});
		tool(deps, "Add");
		assertEquals("This would create a circular dependency between packages.", error[0]);
		assertEquals(List.of(), rows(deps));

		error[0] = null;
		// The drop works on workspace resources, so the test waits until the workspace shows
		// tabCycC's package.xml.
		UI.waitUntil(() -> local.getFile("tabCycC/conf/package.xml").exists());
		answerError(error);
		drop(deps, local.getFolder("tabCycB"), local.getFolder("tabCycC"), local.getFolder("core"), local.getFolder("tabCycA"));
		assertNotNull(error[0]);
		// Of the four dropped folders only tabCycC becomes a row. The refusal still opens the
		// error dialog, which answerError closes.
		assertEquals(List.of("tabCycC"), rows(deps));
	}

	@Test
	public void servicesArePickedReorderedSelectedOpenedAndSaved() throws Exception {
		create("tabSvc");
		// The files are written straight to the server home under code/orders, and the picker
		// lists them as orders.Create and orders.Cancel.
		Files.createDirectories(home("tabSvc", "code", "orders"));
		Files.writeString(home("tabSvc", "code", "orders", "Create.gloop"), "create");
		Files.writeString(home("tabSvc", "code", "orders", "Cancel.gloop"), "cancel");
		IntegratePackageEditor editor = (IntegratePackageEditor) open("tabSvc");
		Composite startup = viewer(editor, "Startup Services:");
		UI.onNextShell(shell -> pick(shell, "orders.Create"));
		tool(startup, "Add");
		UI.onNextShell(shell -> pick(shell, "orders.Cancel"));
		tool(startup, "Add");
		// Picking orders.Create a second time adds no duplicate row.
		UI.onNextShell(shell -> pick(shell, "orders.Create"));
		tool(startup, "Add");
		assertEquals(List.of("orders.Create", "orders.Cancel"), rows(startup));

		editor.selectStartupService(1);
		assertEquals(1, table(startup).getSelectionIndex());
		// Open acts on the selected row, here orders.Cancel, and its file's editor becomes the
		// active one.
		tool(startup, "Open");
		assertEquals("Cancel.gloop", page.getActiveEditor().getTitle());
		page.saveEditor(editor, false);
		// The services are saved in table order, as consecutive service elements.
		assertTrue(xml("tabSvc").contains("<service>orders.Create</service>\n        <service>orders.Cancel</service>"));
	}

	@Test
	public void jmsDestinationsArePickedSentToAndSaved() throws Exception {
		create("tabJms");
		IEditorPart editor = open("tabJms");
		Composite jms = viewer(editor, "JMS Queues/Topics:");
		// This dialog is matched by its title rather than taken as the next shell.
		UI.onShell("JMS Queues and Topics", shell -> pick(shell, "queue:local.orders"));
		tool(jms, "Add");
		boolean[] toSelected = new boolean[1];
		// The Send Message dialog names the selected destination in a label ending with "
		// queue:local.orders". The test only checks that label and cancels.
		UI.onNextShell(shell -> {
			toSelected[0] = UI.find(shell, Label.class, l -> l.getText().endsWith(" queue:local.orders")) != null;
			UI.press(shell, "Cancel");
		});
		tool(jms, "Send Message");
		assertTrue(toSelected[0]);
		page.saveEditor(editor, false);
		assertTrue(xml("tabJms").contains("<destination>queue:local.orders</destination>"));
	}

	@Test
	public void springFilesAreFilteredDroppedOpenedAndSaved() throws Exception {
		create("tabSpring");
		// Four files are written into conf, but only the .xml files other than package.xml may be
		// offered.
		for (String file : List.of("beans.xml", "extra.xml", "more.xml", "notes.txt")) {
			Files.writeString(home("tabSpring", "conf", file), "<beans/>");
		}
		// Refreshing is needed because the files were written to disk outside the workspace API.
		local.refreshLocal(IResource.DEPTH_INFINITE, null);
		IEditorPart editor = open("tabSpring");
		Composite spring = viewer(editor, "Spring Context Files:");
		UI.onNextShell(shell -> pick(shell, "beans.xml"));
		tool(spring, "Add");
		// offered has the form "[beans.xml, extra.xml, more.xml]", which splits into 3 parts.
		assertEquals(3, offered[0].split(", ").length);
		assertFalse(offered[0], offered[0].contains("package.xml") || offered[0].contains("notes.txt"));
		UI.onNextShell(shell -> pick(shell, "extra.xml"));
		tool(spring, "Add");
		assertFalse(offered[0], offered[0].contains("beans.xml"));
		// Only more.xml is added: package.xml and notes.txt are skipped and beans.xml is already a
		// row. The drop still reports success.
		drop(spring, local.getFile("tabSpring/conf/more.xml"), local.getFile("tabSpring/conf/package.xml"),
			local.getFile("tabSpring/conf/notes.txt"), local.getFile("tabSpring/conf/beans.xml"));
		assertEquals(List.of("beans.xml", "extra.xml", "more.xml"), rows(spring));
		page.saveEditor(editor, false);
		assertTrue(xml("tabSpring").contains("<spring-context-file>more.xml</spring-context-file>"));

		selectRow(spring, 0);
		tool(spring, "Open");
		assertEquals("beans.xml", page.getActiveEditor().getTitle());
		page.activate(editor);
		// Deleting beans.xml on disk and refreshing makes the next Open fail with the error
		// dialog.
		Files.delete(home("tabSpring", "conf", "beans.xml"));
		local.refreshLocal(IResource.DEPTH_INFINITE, null);
		String[] error = new String[1];
		answerError(error);
		tool(spring, "Open");
		assertEquals("Cannot find 'beans.xml' in the conf folder of package 'tabSpring' on instance 'local'.", error[0]);

		// No indices clears the selection, so the Enter key below has no row to act on.
		selectRow(spring);
		Event enter = new Event();
		enter.keyCode = SWT.CR;
		Display display = table(spring).getDisplay();
		// The handler is swapped for one that rethrows, so an exception from the key listener
		// fails the test; finally puts the original back.
		Consumer<RuntimeException> handler = display.getRuntimeExceptionHandler(); // the workbench's logs it
		display.setRuntimeExceptionHandler(e -> {
			throw e;
		});
		try {
			table(spring).notifyListeners(SWT.KeyDown, enter); // no row to open: nothing happens
		} finally {
			display.setRuntimeExceptionHandler(handler);
		}
	}

	/** Keeps the message of the next dialog (an error) and closes it. */
	static void answerError(String[] message) {
		UI.onNextShell(shell -> {
			// The message label is told apart from short labels by its length of more than 20
			// characters.
			message[0] = UI.find(shell, Label.class, l -> l.getText().length() > 20).getText();
			UI.press(shell, "OK");
		});
	}

	static void create(String... names) {
		for (String name : names) {
			server.createPackage("local", name, "1.0.0", "1.0", false);
		}
	}

	static Path home(String... segments) {
		// Resolves to <server home>/local/<segments>; for example home("tabSvc", "conf") gives
		// <home>/local/tabSvc/conf.
		return Path.of(System.getProperty("io.toro.server.home"), "local").resolve(Path.of("", segments));
	}

	static String xml(String name) throws Exception {
		return Files.readString(home(name, "conf", "package.xml"));
	}

	IEditorPart open(String name) throws Exception {
		return page.openEditor(new IntegratePackageEditorInput("local", name), "io.toro.coder.ipackage.ui.editor.IntegratePackageEditor");
	}

	/** The table viewer's control that follows the label on the configuration page. */
	static Composite viewer(IEditorPart editor, String label) {
		Label found = UI.find(editor.getSite().getShell(), Label.class, it -> it.getText().equals(label));
		List<Control> siblings = Arrays.asList(found.getParent().getChildren());
		// Relies on the viewer being the sibling right after its label in the same parent, so a
		// layout change there breaks every lookup.
		return (Composite) siblings.get(siblings.indexOf(found) + 1);
	}

	static Table table(Composite viewer) {
		return UI.find(viewer, Table.class, t -> true);
	}

	/** Presses the tool item whose tooltip starts with the text, once it is enabled. */
	static void tool(Composite viewer, String tip) {
		ToolItem item = Arrays.stream(UI.find(viewer, ToolBar.class, t -> true).getItems())
			.filter(i -> i.getToolTipText().startsWith(tip)).findFirst().get();
		UI.waitUntil(item::isEnabled);
		// Listeners receive the Selection event directly, as they would from a click.
		item.notifyListeners(SWT.Selection, new Event());
	}

	static List<String> rows(Composite viewer) {
		// Gives each row's first-column text.
		return Arrays.stream(table(viewer).getItems()).map(TableItem::getText).collect(Collectors.toList());
	}

	static void selectRow(Composite viewer, int... indices) {
		table(viewer).setSelection(indices);
		// setSelection sends no selection event, so one is sent by hand for listeners such as tool
		// item enablement to react.
		table(viewer).notifyListeners(SWT.Selection, new Event());
	}

	static void select(Combo combo, String item) {
		combo.select(Arrays.asList(combo.getItems()).indexOf(item));
		// As with tables, Combo.select sends no event, so the dialog's listeners are notified
		// explicitly.
		combo.notifyListeners(SWT.Selection, new Event());
	}

	/** Drops the resources on the table as the Project Explorer would. */
	static void drop(Composite viewer, IResource... resources) {
		DropTarget target = (DropTarget) table(viewer).getData(DND.DROP_TARGET_KEY);
		// The first drop listener on the table's DropTarget is taken to be the viewer's drop
		// adapter, and performDrop is called on it directly.
		ViewerDropAdapter adapter = (ViewerDropAdapter) target.getDropListeners()[0];
		// The resources travel through LocalSelectionTransfer, the way a drag from the Project
		// Explorer carries them.
		LocalSelectionTransfer.getTransfer().setSelection(new StructuredSelection(resources));
		assertTrue(adapter.performDrop(LocalSelectionTransfer.getTransfer().getSelection()));
	}

	/** Picks the first item starting with the text from the dialog's list, presses OK and keeps what was offered. */
	void pick(Shell shell, String item) {
		// A lastCount of -1 means the first poll never counts as stable.
		pick(shell, item, -1, 0, 0);
	}

	/**
	 * The list fills from a job, some lists ten rows at a time: picks once the item is listed and the
	 * list's size held for a second (closes the dialog after 20 s without it).
	 */
	private void pick(Shell shell, String item, int lastCount, int stablePolls, int polls) {
		Table table = UI.find(shell, Table.class, t -> true);
		int count = table.getItemCount();
		List<String> items = Arrays.stream(table.getItems()).map(TableItem::getText).collect(Collectors.toList());
		String picked = items.stream().filter(i -> i.startsWith(item)).findFirst().orElse(null);
		// Polls every 200 ms. The item counts as ready once it is listed and the count has stayed
		// the same for 5 consecutive polls, about one second. It gives up after 100 polls, about
		// 20 s, whatever the list shows.
		if ((picked == null || stablePolls < 5) && polls < 100) { // still filling
			// Rescheduling on the display timer and returning keeps the dialog's event loop
			// running, so the filling job can add rows between polls.
			shell.getDisplay().timerExec(200, () -> pick(shell, item, count, count == lastCount ? stablePolls + 1 : 0, polls + 1));
			return;
		}
		// Recorded even when nothing matched, so the test's assertions can show what was listed.
		offered[0] = items.toString();
		if (picked == null) {
			// Closing without a choice lets the tool's action end with nothing picked, and the
			// test's own assertions then fail.
			shell.close();
			return;
		}
		table.setSelection(items.indexOf(picked));
		table.notifyListeners(SWT.Selection, new Event());
		UI.press(shell, "OK");
	}
}

/*
 * Checks how the presenter shows and opens search matches whose location names a package's startup
 * or shutdown service list, using a running workbench and the server's "local" instance. The first
 * test creates package "searched" with two services in each list. It then checks the label, the
 * overlay icon for each list, and that opening selects the matched service row in the package
 * editor. The second test checks that other locations and unknown packages give "Unknown", no icon
 * and no editor. closeEditors runs after each test, so each test's editor counts start from zero.
 */
package io.toro.coder.ipackage.ui.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.ipackage.api.IntegratePackageManager;
import io.toro.coder.ipackage.ui.UI;
import io.toro.coder.ipackage.ui.editor.IntegratePackageEditor;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.integrate.core.search.code.Position;
import io.toro.integrate.core.search.code.ReferenceSearchResult.Match;

import java.util.List;

import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Test;

public class PackageSearchMatchPresenterTest {

	private final PackageSearchMatchPresenter presenter = new PackageSearchMatchPresenter();
	/**
	 * Optional.get throws when no instance is named "local", so every test fails while the test
	 * object is built.
	 */
	private final IntegrateInstance local = CoderServiceUtil.getBundleService(IntegrateInstanceStore.class).getInstanceByName("local").get();
	private final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

	@After
	public void closeEditors() {
		// Passing false closes editors without asking to save, so no save prompt can block the
		// next test.
		page.closeAllEditors(false);
	}

	@Test
	public void aServiceMatchShowsItsPackageAndOpensItsEditorAtTheService() {
		IntegratePackageManager server = CoderServiceUtil.getBundleService(IntegratePackageManager.class);
		server.createPackage("local", "searched", "1.0.0", null, false);
		// The services are written into the package configuration, which is where the presenter is
		// expected to find the lists that it labels and selects.
		server.updatePackage("local", "searched", server.getPackage("local", "searched").get().toBuilder()
				.startupServices(List.of("svc.Up1", "svc.Up2")).shutdownServices(List.of("svc.Down1", "svc.Down2")).build().configuration());

		assertEquals("searched", presenter.getText(match("startup_service_searched")));
		assertSame(CoderUIPlugin.getImageWithOverlay(Images.INTEGRATE_PACKAGE, Images.STARTED_OVERLAY, IDecoration.TOP_RIGHT),
				presenter.getImage(match("startup_service_searched")));
		assertSame(CoderUIPlugin.getImageWithOverlay(Images.INTEGRATE_PACKAGE, Images.STOPPED_OVERLAY, IDecoration.TOP_RIGHT),
				presenter.getImage(match("shutdown_service_searched")));

		// The start position's first number picks the row: 1 is expected to select the second
		// shutdown service, svc.Down2.
		assertTrue(presenter.open(local, "shutdown_service_searched", new Position(1, 4), new Position(1, 12)));
		assertTrue(page.getActiveEditor() instanceof IntegratePackageEditor);
		assertEquals("local/searched", page.getActiveEditor().getTitle());
		// Each table is found by its first row, so svc.Down1 finds the shutdown table and svc.Up1
		// the startup table.
		assertArrayEquals(new String[] { "svc.Down2" }, selected(page.getWorkbenchWindow().getShell(), "svc.Down1"));
		assertArrayEquals(new String[0], selected(page.getWorkbenchWindow().getShell(), "svc.Up1"));

		// The end position may be null; opening the same package again reuses its editor, so one
		// editor reference remains.
		assertTrue(presenter.open(local, "startup_service_searched", new Position(0, 4), null));
		assertEquals(1, page.getEditorReferences().length);
		assertArrayEquals(new String[] { "svc.Up1" }, selected(page.getWorkbenchWindow().getShell(), "svc.Up1"));
	}

	@Test
	public void otherLocationsAndUnknownPackagesAreNotPackageMatches() {
		// The prefix must begin the location, so the second value fails even though it contains
		// the prefix; null is also not a package match.
		for (String location : new String[] { "service_searched", "searched_startup_service_", null }) {
			assertEquals("Unknown", presenter.getText(match(location)));
			assertNull(presenter.getImage(match(location)));
		}
		assertFalse(presenter.open(local, "service_searched"));
		// A well-formed location for a package that does not exist opens nothing.
		assertFalse(presenter.open(local, "startup_service_nosuchpackage", new Position(0, 0), null));
		assertEquals(0, page.getEditorReferences().length);
		// A plain string element is expected back as its own text.
		assertEquals("plain", presenter.getText("plain"));
	}

	private static Match match(String location) {
		return new Match(location, new Position(0, 0), new Position(0, 5));
	}

	/** The selected rows of the table that lists the service. */
	private static String[] selected(Composite parent, String service) {
		// Only a table with at least one row can match, because the text of its first row is what
		// picks the table.
		Table table = UI.find(parent, Table.class, t -> t.getItemCount() > 0 && t.getItem(0).getText().equals(service));
		return List.of(table.getSelection()).stream().map(TableItem::getText).toArray(String[]::new);
	}
}

/*
 * Tests the Project Explorer's handling of package folders. The lightweight label decorator sets
 * the overlay from package status and fires a label change when the status changes. The tooltip
 * viewer shows status and startup error and can copy the error. Link-with-editor selects the
 * folder of the active package editor. Each test creates its own packages with distinct names
 * through the package manager, then checks the UI against the manager's state.
 */
package io.toro.coder.ipackage.ui.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.ipackage.api.IntegratePackageManager;
import io.toro.coder.ipackage.ui.UI;
import io.toro.coder.ipackage.ui.editor.IntegratePackageEditorInput;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IDecoratorManager;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.navigator.CommonNavigator;
import org.junit.After;
import org.junit.Test;

public class NavigatorTest {

	private static final String DECORATOR = "io.toro.coder.package.ui.IntegratePackageLabelDecorator";
	private final IntegratePackageManager server = CoderServiceUtil.getBundleService(IntegratePackageManager.class);
	private final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

	@After
	public void closeEditors() {
		page.closeAllEditors(false);
	}

	@Test
	public void theOverlayFollowsTheStatusAndTheLabelRefreshesOnChange() {
		IDecoratorManager decorators = PlatformUI.getWorkbench().getDecoratorManager();
		// One decoration through the workbench label decorator runs before waitUntil polls for the
		// lightweight decorator by id, since getLightweightLabelDecorator can return null.
		decorators.getLabelDecorator().decorateText("core", folder("core"));
		UI.waitUntil(() -> decorators.getLightweightLabelDecorator(DECORATOR) != null);
		ILightweightLabelDecorator decorator = decorators.getLightweightLabelDecorator(DECORATOR);
		// A thread-safe list, because label change events are recorded from listener calls while
		// waitUntil reads the list.
		List<Object> changed = new CopyOnWriteArrayList<>();
		ILabelProviderListener listener = event -> changed.add(event.getElement());
		decorator.addListener(listener);
		try {
			server.createPackage("local", "navDeco", "1.0.0", null, false);
			assertEquals(CoderUIPlugin.getImageDescriptor(Images.STOPPED_OVERLAY), overlay(decorator, "navDeco"));
			server.startPackage("local", "navDeco");
			// Waits for a label change naming this folder before checking the overlay, so the
			// check runs after the decorator has seen the start.
			UI.waitUntil(() -> changed.contains(folder("navDeco")));
			assertEquals(CoderUIPlugin.getImageDescriptor(Images.STARTED_OVERLAY), overlay(decorator, "navDeco"));
			server.stopPackage("local", "navDeco");
			assertEquals(CoderUIPlugin.getImageDescriptor(Images.STOPPED_OVERLAY), overlay(decorator, "navDeco"));
			// A dependency on a package that does not exist, followed by unload and start, leaves
			// the package in the error state.
			server.addDependency("local", "navDeco", "navMissing");
			server.unloadPackage("local", "navDeco");
			server.startPackage("local", "navDeco");
			assertEquals(CoderUIPlugin.getImageDescriptor(Images.ERROR_OVERLAY), overlay(decorator, "navDeco"));
		} finally {
			// Removed in finally so the listener does not outlive the test.
			decorator.removeListener(listener);
		}
	}

	@Test
	public void theTooltipShowsTheStartupErrorAndCopiesIt() {
		server.createPackage("local", "navTip", "1.0.0", null, false);
		server.addDependency("local", "navTip", "navTipMissing");
		server.startPackage("local", "navTip");
		// The expected text is the startup error that the manager reports after the failed start.
		String error = server.getPackage("local", "navTip").get().startupError();
		IntegratePackageToolTipViewer tooltip = new IntegratePackageToolTipViewer();
		// A tooltip is offered only for the package folder itself, not for folders inside it.
		assertFalse(tooltip.hasToolTip(folder("navTip").getFolder("conf")));
		assertTrue(tooltip.hasToolTip(folder("navTip")));
		Shell shell = new Shell(PlatformUI.getWorkbench().getDisplay());
		try {
			// Both areas are built on one shell, so labels lists core's status first and then
			// navTip's status and error heading.
			tooltip.createToolTipContentArea(folder("core"), shell);
			tooltip.createToolTipContentArea(folder("navTip"), shell);
			assertEquals(List.of("Status: Started", "Status: Error", "Error:"), labels(shell));
			assertEquals(error, UI.find(shell, Text.class, text -> true).getText());
			UI.press(shell, "Copy to Clipboard");
			Clipboard clipboard = new Clipboard(shell.getDisplay());
			assertEquals(error, clipboard.getContents(TextTransfer.getInstance()));
			// Disposed right after reading; the shell is disposed in finally even when an
			// assertion fails.
			clipboard.dispose();
		} finally {
			shell.dispose();
		}
	}

	@Test
	public void linkWithEditorSelectsTheEditorsPackageFolder() throws Exception {
		server.createPackage("local", "navLinkA", "1.0.0", null, false);
		server.createPackage("local", "navLinkB", "1.0.0", null, false);
		CommonNavigator navigator = (CommonNavigator) page.showView(IPageLayout.ID_PROJECT_EXPLORER);
		IEditorPart a = page.openEditor(new IntegratePackageEditorInput("local", "navLinkA"), "io.toro.coder.ipackage.ui.editor.IntegratePackageEditor");
		IEditorPart b = page.openEditor(new IntegratePackageEditorInput("local", "navLinkB"), "io.toro.coder.ipackage.ui.editor.IntegratePackageEditor");
		navigator.setLinkingEnabled(true);
		try {
			page.activate(a);
			// Polled because the navigator follows editor activation asynchronously.
			UI.waitUntil(() -> folder("navLinkA").equals(navigator.getCommonViewer().getStructuredSelection().getFirstElement()));
			page.activate(b);
			UI.waitUntil(() -> folder("navLinkB").equals(navigator.getCommonViewer().getStructuredSelection().getFirstElement()));
		} finally {
			navigator.setLinkingEnabled(false);
		}
	}

	private Object overlay(ILightweightLabelDecorator decorator, String name) {
		Object[] overlay = new Object[1];
		// A dynamic proxy stands in for IDecoration and keeps the first argument of addOverlay;
		// every other call returns null. With several overlays the last one is kept, and with none
		// the result is null.
		decorator.decorate(folder(name), (IDecoration) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IDecoration.class },
				(proxy, method, args) -> {
					if (method.getName().equals("addOverlay")) {
						overlay[0] = args[0];
					}
					return null;
				}));
		return overlay[0];
	}

	private List<String> labels(Shell shell) {
		// Each direct child of the shell is cast to Composite, and CLabel texts are collected one
		// level down, in widget order.
		return Stream.of(shell.getChildren()).flatMap(area -> Stream.of(((Composite) area).getChildren()))
				.filter(CLabel.class::isInstance).map(label -> ((CLabel) label).getText()).collect(Collectors.toList());
	}

	private IFolder folder(String name) {
		return ResourcesPlugin.getWorkspace().getRoot().getFolder(new Path("/local/" + name));
	}
}

/*
 * Tests that PackageNavigatorHelpContextProvider gives each kind of workspace resource under the
 * "local" project its help context id: the package folder, core, the web, conf, solr and code
 * directories, package.properties, caches.xml, package.xml and Spring context files. Other
 * resources get null. The package editor's IContextProvider adapter is checked too. The package
 * "helped" is created once before all tests; other paths may be handles to resources that do not
 * exist.
 */
package io.toro.coder.ipackage.ui.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.ipackage.api.IntegratePackageManager;
import io.toro.coder.ipackage.ui.editor.IntegratePackageEditorInput;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.help.IContextProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.navigator.CommonViewer;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class PackageNavigatorHelpContextProviderTest {

	private static final IWorkspaceRoot ROOT = ResourcesPlugin.getWorkspace().getRoot();
	private final PackageNavigatorHelpContextProvider provider = new PackageNavigatorHelpContextProvider();
	private final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

	@BeforeClass
	public static void createPackage() {
		CoderServiceUtil.getBundleService(IntegratePackageManager.class).createPackage("local", "helped", "1.0.0", null, false);
	}

	@After
	public void closeEditors() {
		page.closeAllEditors(false);
	}

	@Test
	public void theNavigatorSelectionAndThePackageEditorGiveTheirContexts() throws Exception {
		CommonViewer viewer = ((CommonNavigator) page.showView("org.eclipse.ui.navigator.ProjectExplorer")).getCommonViewer();
		viewer.setSelection(new StructuredSelection(ROOT.getFolder(new Path("/local/helped"))));
		// For the Project Explorer, the context comes from the viewer's current selection, here
		// the package folder itself.
		assertEquals(PackageHelpContexts.NAVIGATOR_MARTINI_PACKAGE, provider.getContext(viewer).getText());

		IEditorPart editor = page.openEditor(new IntegratePackageEditorInput("local", "helped"), "io.toro.coder.ipackage.ui.editor.IntegratePackageEditor");
		// The editor supplies its own context provider through getAdapter.
		assertEquals(PackageHelpContexts.MARTINI_PACKAGE_CONFIGURATION_EDITOR, editor.getAdapter(IContextProvider.class).getContext(editor).getText());
	}

	@Test
	public void eachPackageResourceKindHasItsId() {
		assertId(PackageHelpContexts.NAVIGATOR_CORE_MARTINI_PACKAGE, folder("/local/core"));
		assertId(PackageHelpContexts.NAVIGATOR_MARTINI_PACKAGE_WEB_DIR, folder("/local/helped/web"));
		assertId(PackageHelpContexts.NAVIGATOR_MARTINI_PACKAGE_CONF_DIR, folder("/local/helped/conf"));
		assertId(PackageHelpContexts.NAVIGATOR_MARTINI_PACKAGE_SOLR_DIR, folder("/local/helped/solr"));
		assertId(PackageHelpContexts.NAVIGATOR_MARTINI_PACKAGE_DIRECTORIES, folder("/local/helped/code"));
		assertId(PackageHelpContexts.NAVIGATOR_MARTINI_PACKAGE_PROPERTIES_FILE, file("/local/helped/conf/package.properties"));
		assertId(PackageHelpContexts.NAVIGATOR_MARTINI_PACKAGE_CACHES_CONF_FILE, file("/local/helped/conf/caches.xml"));
		assertId(PackageHelpContexts.NAVIGATOR_MARTINI_PACKAGE_XML_FILE, file("/local/helped/conf/package.xml"));
		// Null cases: the instance project itself, an unknown file, a conf folder nested under
		// code, and a folder under a package that does not exist.
		assertId(null, ROOT.getProject("local"));
		assertId(null, file("/local/helped/readme.txt"));
		assertId(null, folder("/local/helped/code/conf"));
		assertId(null, folder("/local/nosuchpackage/web"));
		// An element that is a plain String, with no selection, yields no id.
		assertNull(provider.getContextId("/local/helped", null));
	}

	@Test
	public void springContextFilesAreXmlFilesDirectlyInConf() {
		// Both a lower-case name and a mixed-case name directly in conf count as Spring context
		// files.
		assertId(PackageHelpContexts.NAVIGATOR_MARTINI_PACKAGE_SPRING_CONTEXT_FILE, file("/local/helped/conf/app-context.xml"));
		assertId(PackageHelpContexts.NAVIGATOR_MARTINI_PACKAGE_SPRING_CONTEXT_FILE, file("/local/helped/conf/SpringBeans.xml"));
		// beans.xml directly in conf gets no Spring id, and neither does an .XML extension in
		// upper case.
		assertId(null, file("/local/helped/conf/beans.xml"));
		assertId(null, file("/local/helped/conf/app-context.XML"));
		assertId(null, file("/local/helped/conf/spring.properties"));
		// A context file counts only directly in conf: the same name in a subfolder, under code,
		// or used as a folder name gets null.
		assertId(null, file("/local/helped/conf/sub/app-context.xml"));
		assertId(null, file("/local/helped/code/app-context.xml"));
		assertId(null, folder("/local/helped/conf/spring.xml"));
	}

	private void assertId(String expected, IResource resource) {
		// The resource's toString is the failure message, so a failed check names the path. The
		// selection holds just that resource.
		assertEquals(resource.toString(), expected, provider.getContextId(resource, new StructuredSelection(resource)));
	}

	private static IResource folder(String path) {
		// getFolder and getFile return handles whether or not the resource exists on disk.
		return ROOT.getFolder(new Path(path));
	}

	private static IResource file(String path) {
		return ROOT.getFile(new Path(path));
	}
}

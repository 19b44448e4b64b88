// Stand-in for the IDE framework's helpers for invocable services. A service of a package is a
// file under <server home>/<instance>/<package>/code/, named by its path below code/ with '/'
// turned into '.' and the extension dropped (code/orders/Create.gloop is orders.Create).
package io.toro.coder.integrate.ui.invocation;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.statushandlers.StatusManager;

public final class InvocableServiceUtil {

    private InvocableServiceUtil() {
    }

    /** The folder of an instance, or of one of its packages, in the server home. */
    public static Path serverFolder(final String... segments) {
        return Path.of(System.getProperty("io.toro.server.home"), segments);
    }

    /** The services of a package's code folder by name, sorted, with their files. */
    public static SortedMap<String, Path> getServices(final Path packageFolder) {
        final Path code = packageFolder.resolve("code");
        final SortedMap<String, Path> services = new TreeMap<>();
        if (Files.isDirectory(code)) {
            try (Stream<Path> files = Files.walk(code)) {
                files.filter(Files::isRegularFile).forEach(file -> {
                    final String path = code.relativize(file).toString();
                    final int dot = file.getFileName().toString().lastIndexOf('.');
                    final int end = dot > 0 ? path.length() - file.getFileName().toString().length() + dot : path.length();
                    services.put(path.substring(0, end).replace('/', '.'), file);
                });
            } catch (final IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return services;
    }

    /** Opens the file of the service, looked up in the instance's packages, in its default editor. */
    public static Optional<IEditorPart> openServiceEditor(final String instanceName, final String service) {
        final Path instanceFolder = serverFolder(instanceName);
        try (Stream<Path> packages = Files.list(instanceFolder)) {
            final Optional<Path> found = packages.sorted().map(pkg -> getServices(pkg).get(service))
                    .filter(f -> f != null).findFirst();
            if (found.isEmpty())
                return Optional.empty();
            final IFile file = ResourcesPlugin.getWorkspace().getRoot().getProject(instanceName)
                    .getFile(instanceFolder.relativize(found.get()).toString());
            file.refreshLocal(IResource.DEPTH_ZERO, null);
            return Optional.ofNullable(IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), file));
        } catch (final CoreException e) {
            StatusManager.getManager().handle(e.getStatus(), StatusManager.SHOW | StatusManager.LOG);
            return Optional.empty();
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

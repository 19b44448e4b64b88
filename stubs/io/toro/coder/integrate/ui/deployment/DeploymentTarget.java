// Stand-in for the IDE framework's deployment target: a named remote server that packages can be
// deployed to. The targets of a source instance are kept in
// <server home>/<instance>/.deployment-targets.properties (name = URI).
package io.toro.coder.integrate.ui.deployment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

public class DeploymentTarget {

    public record RemoteServer(URI uri) {
    }

    private final String name;
    private final RemoteServer remoteServer;

    public DeploymentTarget(final String name, final URI uri) {
        this.name = name;
        this.remoteServer = new RemoteServer(uri);
    }

    public String getName() {
        return name;
    }

    public RemoteServer getRemoveServer() {
        return remoteServer;
    }

    static Path file(final String instanceName) {
        return Path.of(System.getProperty("io.toro.server.home"), instanceName, ".deployment-targets.properties");
    }

    /** The targets of the instance, sorted by name. */
    static List<DeploymentTarget> load(final String instanceName) throws IOException {
        final Properties properties = new Properties();
        final Path file = file(instanceName);
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                properties.load(in);
            }
        }
        return properties.stringPropertyNames().stream().sorted()
                .map(name -> new DeploymentTarget(name, URI.create(properties.getProperty(name)))).toList();
    }

    static void save(final String instanceName, final List<DeploymentTarget> targets) {
        final Properties properties = new Properties();
        targets.forEach(target -> properties.setProperty(target.name, target.remoteServer.uri().toString()));
        try (OutputStream out = Files.newOutputStream(file(instanceName))) {
            properties.store(out, "Deployment targets of " + instanceName);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

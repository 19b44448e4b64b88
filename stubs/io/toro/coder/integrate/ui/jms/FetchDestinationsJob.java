// Stand-in for the IDE framework's job that fetches the JMS destinations of an instance's broker:
// the instance's own destinations (the "<name>.destinations" setting of /instances.properties)
// plus those configured in its packages.
package io.toro.coder.integrate.ui.jms;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.ipackage.api.IntegratePackageManager;
import io.toro.martini.broker.Destination;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class FetchDestinationsJob implements IRunnableWithProgress {

    private final IntegrateInstance instance;
    private volatile List<Destination> result;
    private volatile boolean canceled;

    public FetchDestinationsJob(final IntegrateInstance instance) {
        this.instance = instance;
    }

    @Override
    public void run(final IProgressMonitor monitor) throws InvocationTargetException {
        final Set<Destination> destinations = new LinkedHashSet<>();
        try (InputStream in = FetchDestinationsJob.class.getResourceAsStream("/instances.properties")) {
            final Properties settings = new Properties();
            settings.load(in);
            Stream.of(settings.getProperty(instance.getName() + ".destinations", "").split(","))
                    .map(String::trim).filter(s -> !s.isEmpty()).map(Destination::of).forEach(destinations::add);
        } catch (final IOException e) {
            throw new InvocationTargetException(e);
        }
        CoderServiceUtil.getBundleService(IntegratePackageManager.class).getPackages(instance.getName())
                .forEach(pkg -> destinations.addAll(pkg.jmsDestinations()));
        canceled = monitor.isCanceled();
        if (!canceled)
            result = destinations.stream().sorted(Comparator.comparing(Destination::qualifiedName)).toList();
    }

    /** The destinations, sorted by qualified name; null until the job has run. */
    public List<Destination> getResult() {
        return result;
    }

    public boolean isCanceled() {
        return canceled;
    }
}

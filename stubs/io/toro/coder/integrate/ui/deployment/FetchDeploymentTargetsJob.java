// Stand-in for the IDE framework's job that loads the deployment targets of a source instance.
package io.toro.coder.integrate.ui.deployment;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.api.deployment.DeploymentTargetCredentialStore;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class FetchDeploymentTargetsJob implements IRunnableWithProgress {

    private final IntegrateInstance instance;
    private volatile List<DeploymentTarget> result;
    private volatile boolean canceled;

    public FetchDeploymentTargetsJob(final IntegrateInstanceManager instanceManager,
            final DeploymentTargetCredentialStore credentialStore, final IntegrateInstance instance) {
        this.instance = instance;
    }

    @Override
    public void run(final IProgressMonitor monitor) throws InvocationTargetException {
        try {
            final List<DeploymentTarget> targets = DeploymentTarget.load(instance.getName());
            canceled = monitor.isCanceled();
            if (!canceled)
                result = targets;
        } catch (final IOException e) {
            throw new InvocationTargetException(e);
        }
    }

    /** The targets, sorted by name; null until the job has run. */
    public List<DeploymentTarget> getResult() {
        return result;
    }

    public boolean isCanceled() {
        return canceled;
    }
}

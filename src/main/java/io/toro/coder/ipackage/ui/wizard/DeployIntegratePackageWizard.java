/*
 * Runs a wizard that deploys chosen packages from a connected source instance to another instance
 * or to a deployment target. addPages builds the package page, offering only connected instances
 * and preselecting the current instance and any selected package resources, then the credential
 * page. getNextPage shows the credential page only for a deployment-target destination, prefilled
 * from the credential store. performFinish asks the user to confirm overwriting, builds
 * DeployParams with credentials from makeCredential, starts the deployment through the package
 * manager and then stores the credentials if asked. init and addPages set the store, manager and
 * pages that the other methods read, so they must run first.
 */
package io.toro.coder.ipackage.ui.wizard;

import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.deployment.DeploymentTargetCredential;
import io.toro.coder.integrate.api.deployment.DeploymentTargetCredentialException;
import io.toro.coder.integrate.api.deployment.DeploymentTargetCredentialStore;
import io.toro.coder.ipackage.api.IntegratePackageManager;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.wizard.AbstractCoderWizard;
import io.toro.integrate.core.deployment.DeployParams;
import io.toro.integrate.core.ipackage.deployment.AccessTokenCredential;
import io.toro.integrate.core.ipackage.deployment.BasicCredential;

import java.net.URI;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * Wizard to deploy integrate package to another instance
 */
public class DeployIntegratePackageWizard extends AbstractCoderWizard {

    /**
     * Possible destinations to deploy integrate package to
     */
    public static class Destination {
        /**
         * An instance destination takes its credentials from that instance's active user, and a
         * deployment target takes them from the credential page.
         */
        public enum Type {
            INTEGRATE_INSTANCE,
            DEPLOYMENT_TARGET
        }

        private final String name;
        private final URI uri;
        private final Type type;

        /**
         *
         * @param name the name of the integrate instance or deployment target
         * @param uri the uri of the integrate instance or deployment target to deploy integrate package to
         * @param type destination type
         */
        public Destination(final String name, final URI uri, final Type type) {
            this.name = Objects.requireNonNull(name, "null name");
            this.uri = Objects.requireNonNull(uri, "null uri");
            this.type = Objects.requireNonNull(type, "null type");
        }

        public String getName() {
            return name;
        }

        public URI getUri() {
            return uri;
        }

        public Type getType() {
            return type;
        }

        /**
         * Hash and equality use only name and type, so two destinations that differ only in URI
         * count as the same.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            result = prime * result + ((type == null) ? 0 : type.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Destination other = (Destination) obj;
            if (name == null) {
                if (other.name != null)
                    return false;
            } else if (!name.equals(other.name))
                return false;
            if (type != other.type)
                return false;
            return true;
        }
    }

    private IntegratePackageManager packageManager;
    private DeployIntegratePackageWizardPage packagePage;
    private DeployIntegratePackageWizardCredentialPage credentialPage;
    /**
     * Looked up in init; holds credentials saved per source instance and deployment target name.
     */
    private DeploymentTargetCredentialStore credentialStore;

    public DeployIntegratePackageWizard() {
        super("Deploy Integrate Package", CoderUIPlugin.getImageDescriptor(Images.INTEGRATE_PACKAGE_WIZARD));
    }

    @Override
    public boolean performFinish() {
        // Without both a source instance and a destination chosen the wizard stays open and
        // nothing is deployed.
        if (packagePage.getSourceIntegrateInstance().isPresent() && packagePage.getDestination().isPresent()) {
            final IntegrateInstance sourceInstance = packagePage.getSourceIntegrateInstance().get();
            final Destination destination = packagePage.getDestination().get();
            final Set<String> packagesToDeploy = packagePage.getPackagesToDeploy();

            final boolean deploy = MessageDialog.openConfirm(getShell(), "Overwrite Existing Integrate Packages",
                    "If certain Integrate packages you are about to deploy already exist on the destination Integrate instance, "
                            + "they will be overwritten, this action cannot be undone, do you want to continue?");

            // Cancelling the confirmation returns false, which keeps the wizard open.
            if (!deploy) {
                return false;
            }

            // deleteExistingPackage is always true, matching the overwrite warning the user just
            // accepted; starting on the destination and including package properties come from the
            // package page.
            final DeployParams params = DeployParams.builder()
                    .credentials(makeCredential(destination))
                    .startPackageOnRemote(packagePage.isStartOnDestination())
                    .includePackageProperties(packagePage.isIncludePackageProperties())
                    .deleteExistingPackage(true).build();
            packageManager.deployPackageAsync(sourceInstance.getName(), packagesToDeploy, destination.getUri(), params);
            // Credentials are stored after the deploy call is issued, using the same credential
            // object that went into the params.
            saveCredentials(sourceInstance, destination, params.credentials());
            return true;
        }
        return false;
    }

    private void saveCredentials(final IntegrateInstance sourceInstance, final Destination destination, final AccessTokenCredential credential) {
        // Only deployment-target credentials are stored, and only when the save box on the
        // credential page is ticked; a store failure is shown to the user and does not turn the
        // finish into a failure.
        if (destination.getType() == Destination.Type.DEPLOYMENT_TARGET
                && credentialPage.isSaveCredentials()) {
            try {
                credentialStore.saveCredential(sourceInstance.getName(),
                        new DeploymentTargetCredential(destination.getName(), credential));
            } catch (final DeploymentTargetCredentialException dce) {
                StatusManager.getManager().handle(ExceptionUtil.createMultiStatus("Failed to save credentials", dce), StatusManager.SHOW);
            }
        }
    }

    @Override
    public void init(final IWorkbench workbench, final IStructuredSelection selection) {
        super.init(workbench, selection);
        credentialStore = getService(DeploymentTargetCredentialStore.class);
    }

    @Override
    public IWizardPage getNextPage(final IWizardPage page) {
        // For any other page, or for an instance destination, this returns null, so no page
        // follows the package page.
        if (packagePage == page && packagePage.getSourceIntegrateInstance().isPresent() && packagePage.getDestination().isPresent()) {
            final IntegrateInstance sourceInstance = packagePage.getSourceIntegrateInstance().get();
            final Destination destination = packagePage.getDestination().get();
            if (destination.getType() == Destination.Type.DEPLOYMENT_TARGET) {
                // Fills the credential page with the credential stored for this source instance
                // and target name, or with an empty username and password when none is stored.
                credentialPage.setCredential(
                        (AccessTokenCredential) credentialStore.getCredential(sourceInstance.getName(), destination.getName())
                                .orElse(BasicCredential.create("", "")));
                return credentialPage;
            }
        }
        return null;
    }

    private AccessTokenCredential makeCredential(final Destination destination) {
        if (destination.getType() == Destination.Type.DEPLOYMENT_TARGET) {
            // The credential page builds a basic or OAuth2 credential from what the user typed.
            return credentialPage.makeCredential();
        }
        // An instance destination authenticates with the username and password of the active user
        // of the instance with that name, or with empty ones when there is none.
        return integrateInstanceStore.getInstanceByName(destination.getName())
                .flatMap(instance -> integrateInstanceStore.getActiveUser(instance))
                .map(user -> BasicCredential.create(user.getName(), user.getPassword())).orElse(BasicCredential.create("", ""));
    }

    @Override
    public void addPages() {
        // The package manager is fetched here, before the package page that needs it is built.
        packageManager = getService(IntegratePackageManager.class);
        final List<IntegrateInstance> integrateInstances = getIntegrateInstanceStore().getInstances().stream()
                .filter(IntegrateInstance::isConnected)
                .collect(Collectors.toList());
        packagePage = new DeployIntegratePackageWizardPage(packageManager, integrateInstances);
        addPage(packagePage);
        credentialPage = new DeployIntegratePackageWizardCredentialPage();
        addPage(credentialPage);

        // When the wizard opened on an instance it becomes the source, and each selected resource
        // that is a package known to the manager under that instance adds its name. The
        // LinkedHashSet keeps selection order and drops repeats, and resources the manager cannot
        // resolve are skipped.
        if (getIntegrateInstance().isPresent()) {
            packagePage.setSourceInstance(getIntegrateInstance().get());
            if (!selection.isEmpty()) {
                final Set<String> selectedPkgs = new LinkedHashSet<>();
                final String instanceName = getIntegrateInstance().get().getName();

                for (final Object element : selection.toList()) {
                    if (element instanceof IResource) {
                        final IResource resource = (IResource) element;
                        if (CoderResourceUtil.isIntegratePackage(resource)) {
                            packageManager.getPackage(instanceName, resource.getName())
                                    .map(io.toro.martini.ipackage.Package::name)
                                    .ifPresent(selectedPkgs::add);
                        }
                    }
                }

                packagePage.setPackagesToDeploy(selectedPkgs);
            }
        }
    }
}

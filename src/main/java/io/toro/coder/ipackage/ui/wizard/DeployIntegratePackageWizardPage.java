/*
 * Lets the user pick a source Integrate instance, check packages on it, and choose where to deploy
 * them: another instance or a deployment target fetched for that source. The constructor builds
 * one destination per instance and preselects the first instance and the first other destination.
 * createPage builds the widgets and then calls initialize, which checks the preset packages plus
 * their transitive dependencies and schedules a target fetch. Selection and check listeners keep
 * sourceIntegrateInstance, packagesToDeploy and destination in step with the viewers, and call
 * validate to set an error or warning. The wizard reads the result through the getters.
 */
package io.toro.coder.ipackage.ui.wizard;

import io.toro.coder.core.util.URIUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.deployment.DeploymentTargetCredentialStore;
import io.toro.coder.integrate.api.http.CoderURIBuilder;
import io.toro.coder.integrate.ui.deployment.DeploymentTarget;
import io.toro.coder.integrate.ui.deployment.EditDeploymentTargetsDialog;
import io.toro.coder.integrate.ui.deployment.FetchDeploymentTargetsJob;
import io.toro.coder.ipackage.api.IntegratePackageManager;
import io.toro.coder.ipackage.ui.wizard.DeployIntegratePackageWizard.Destination;
import io.toro.coder.job.ui.CoderUIJobRunner;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.control.builder.ButtonBuilder;
import io.toro.coder.ui.control.builder.LabelBuilder;
import io.toro.coder.ui.wizard.AbstractCoderWizardPage;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;

public class DeployIntegratePackageWizardPage extends AbstractCoderWizardPage
{
    private List<IntegrateInstance> integrateInstances;
    /**
     * Holds the INTEGRATE_INSTANCE entries built once in the constructor, followed by
     * DEPLOYMENT_TARGET entries that are replaced on each fetch; the destination viewer only ever
     * gets filtered copies from getDestinationsExcept.
     */
    private List<Destination> destinations;
    private IntegratePackageManager packageManager;
    private IntegrateInstance sourceIntegrateInstance;
    /**
     * Names of the packages to deploy; the check listener rebuilds it from the viewer, and a
     * change of source clears it.
     */
    private Set<String> packagesToDeploy;
    private Destination destination;

    private ComboViewer sourceInstanceViewer;
    private CheckboxTableViewer packageViewer;
    private ComboViewer destinationViewer;
    private Button includePckgPropsBtn;
    private Button startOnDestinationBtn;

    public DeployIntegratePackageWizardPage(final IntegratePackageManager packageManager, final List<IntegrateInstance> integrateInstances)
    {
        super("Deploy", "Deploy Integrate Packages", "Select Integrate packages to deploy to another Integrate instances");

        this.integrateInstances = Objects.requireNonNull(integrateInstances, "null integrateInstances");
        this.packageManager = Objects.requireNonNull(packageManager, "null packageManager");
        this.packagesToDeploy = new HashSet<>();

        this.destinations = new ArrayList<>();

        // Collecting into the field's own list appends to the list created above instead of
        // replacing it.
        integrateInstances.stream()
            .map(instance -> new Destination(instance.getName(), CoderURIBuilder.make().instance(instance).build(),
                Destination.Type.INTEGRATE_INSTANCE))
            .collect(Collectors.toCollection(() -> destinations));

        // With no instances, source and destination stay null, and initialize skips all of its
        // setup.
        if (!integrateInstances.isEmpty())
        {
            sourceIntegrateInstance = integrateInstances.get(0);

            // E.g. instances A, B, C: the source is A, the filtered list is B, C, so destination
            // starts as B; no deployment targets exist yet at this point.
            final List<Destination> filteredDestinations = getDestinationsExcept(sourceIntegrateInstance);

            if (!filteredDestinations.isEmpty())
                destination = filteredDestinations.get(0);
        }
    }

    /**
     * Lays out label/control pairs in two columns; initialize must come last because it uses all
     * three viewers.
     */
    protected Composite createPage(final Composite composite)
    {
        final Composite page = new Composite(composite, SWT.NONE);

        GridLayoutFactory.fillDefaults().numColumns(2).applyTo(page);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(page);

        LabelBuilder.newLabel(page, SWT.NONE, "Integrate Instance:").build();

        sourceInstanceViewer = createSourceInstanceViewer(page);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(sourceInstanceViewer.getControl());

        LabelBuilder.newLabel(page, SWT.NONE, "Integrate Packages:")
            .layoutData(GridDataFactory.fillDefaults().align(SWT.BEGINNING, SWT.BEGINNING).create()).build();

        packageViewer = createPackageViewer(page);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(packageViewer.getControl());

        LabelBuilder.newLabel(page, SWT.NONE, "Deploy To:").build();

        destinationViewer = createDestinationInstanceViewer(page);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(destinationViewer.getControl());

        LabelBuilder.newLabel(page, SWT.NONE, "Include Package Properties:").build();

        // Both checkboxes start checked; their getters read the widgets, so they only work after
        // createPage has run.
        includePckgPropsBtn = ButtonBuilder.newButton(page, SWT.CHECK).selected(true).build();

        LabelBuilder.newLabel(page, SWT.NONE, "Start Packages:")
            .toolTipText("Starts the Integrate packages after it has been deployed").build();

        startOnDestinationBtn = ButtonBuilder.newButton(page, SWT.CHECK).selected(true).build();

        final Link link = new Link(page, SWT.NONE);
        link.setText("<A>Edit Deployment Targets</A>");
        link.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> editDeploymentTargets()));

        initialize();

        return page;
    }

    public Optional<IntegrateInstance> getSourceIntegrateInstance()
    {
        return Optional.ofNullable(sourceIntegrateInstance);
    }

    /**
     * Only sets the field; initialize reads it to select the combo entry, so it must be called
     * before createPage to show in the UI.
     */
    public void setSourceInstance(final IntegrateInstance instance)
    {
        this.sourceIntegrateInstance = instance;
    }

    public Optional<Destination> getDestination()
    {
        return Optional.ofNullable(destination);
    }

    /**
     * Returns the field's set itself, so the caller sees later check changes until
     * setPackagesToDeploy replaces the set.
     */
    public Set<String> getPackagesToDeploy()
    {
        return packagesToDeploy;
    }

    public void setPackagesToDeploy(final Set<String> packages)
    {
        // Copies the argument, so initialize can add dependencies and the listeners can clear the
        // set without touching the caller's set.
        this.packagesToDeploy = new HashSet<>(Objects.requireNonNull(packages, "null packages"));
    }

    public boolean isIncludePackageProperties()
    {
        return includePckgPropsBtn.getSelection();
    }

    public boolean isStartOnDestination()
    {
        return startOnDestinationBtn.getSelection();
    }

    private void initialize()
    {
        if (sourceIntegrateInstance != null)
        {
            // The source viewer's listener sees the same instance as the field and returns early,
            // so this does not clear the preset packages.
            sourceInstanceViewer.setSelection(new StructuredSelection(sourceIntegrateInstance));
            // refreshPackageViewer reads the combo's selection, which is why the selection is set
            // first.
            refreshPackageViewer();

            // Passed to getDependencies as the accumulator, so a dependency already gathered is
            // skipped and cycles end.
            final Set<String> packageNames = new LinkedHashSet<>();

            packagesToDeploy.forEach(pkg -> {
                packageNames.add(pkg);

                // E.g. preset {a}, where a depends on b and b on c: packageNames becomes a, b, c,
                // and all three are added and checked.
                packageNames.addAll(getDependencies(sourceIntegrateInstance.getName(), pkg, packageNames));
            });

            packagesToDeploy.addAll(packageNames);

            // Setting checks from code does not fire the check listener, so packagesToDeploy was
            // updated directly above.
            packageViewer.setCheckedElements(packagesToDeploy.toArray());

            final List<Destination> availableDestinations = getDestinationsExcept(sourceIntegrateInstance);

            if (destination != null)
                destinationViewer.setSelection(new StructuredSelection(destination));
            else if (!availableDestinations.isEmpty())
                destinationViewer.setSelection(new StructuredSelection(availableDestinations.get(0)));

            // Deferred so that the fetch job runs after the page has been built, not in the middle
            // of createPage.
            getShell().getDisplay().asyncExec(() -> updateDestinations());
        }
    }

    private ComboViewer createSourceInstanceViewer(final Composite container)
    {
        final ComboViewer sourceInstanceViewer = new ComboViewer(container, SWT.READ_ONLY);
        sourceInstanceViewer.setContentProvider(ArrayContentProvider.getInstance());
        sourceInstanceViewer.setLabelProvider(new LabelProvider()

        {
            @Override
            public String getText(final Object element)
            {
                return ((IntegrateInstance)element).getName();
            }
        });

        sourceInstanceViewer.addSelectionChangedListener(e -> {
            final IntegrateInstance integrateInstance = (IntegrateInstance)sourceInstanceViewer.getStructuredSelection()
                .getFirstElement();

            // Compared by identity; picking the already selected instance keeps the checked
            // packages.
            if (sourceIntegrateInstance == integrateInstance)
                return;

            sourceIntegrateInstance = integrateInstance;
            // Packages checked on the previous source do not apply to the new one.
            packagesToDeploy.clear();
            packageViewer.setAllChecked(false);

            refreshPackageViewer();
            // Refetches deployment targets for the new source and refilters the list so that the
            // new source is no longer offered.
            updateDestinations();

            validate();
        });

        sourceInstanceViewer.setInput(integrateInstances);

        return sourceInstanceViewer;
    }

    private CheckboxTableViewer createPackageViewer(final Composite container)
    {
        final CheckboxTableViewer packageViewer = CheckboxTableViewer.newCheckList(container, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        packageViewer.setContentProvider(ArrayContentProvider.getInstance());
        // The label provider overrides only the image, so the label text is the package name
        // string and rows sort alphabetically.
        packageViewer.setComparator(new ViewerComparator());
        packageViewer.setLabelProvider(new LabelProvider()
        {
            @Override
            public Image getImage(final Object element)
            {
                return CoderUIPlugin.getImage(Images.INTEGRATE_PACKAGE);
            }
        });

        packageViewer.addCheckStateListener(event -> {
            // Rebuilt from every checked row on each click, so afterwards the set equals exactly
            // what is checked in the viewer.
            packagesToDeploy.clear();

            Stream.of(packageViewer.getCheckedElements()).map(String.class::cast).collect(Collectors.toCollection(() -> packagesToDeploy));

            validate();
        });

        return packageViewer;
    }

    private ComboViewer createDestinationInstanceViewer(final Composite container)
    {
        final ComboViewer destinationInstanceViewer = new ComboViewer(container, SWT.READ_ONLY);
        destinationInstanceViewer.setContentProvider(ArrayContentProvider.getInstance());
        destinationInstanceViewer.setLabelProvider(new LabelProvider()
        {
            @Override
            public String getText(final Object element)
            {
                final Destination destination = (Destination)element;

                // String.valueOf keeps a null name from failing; e.g. a target named staging shows
                // as "staging (Deployment Target)".
                return new StringBuilder(String.valueOf(destination.getName()))
                    .append(destination.getType() == Destination.Type.DEPLOYMENT_TARGET ? " (Deployment Target)" : "").toString();
            }
        });

        destinationInstanceViewer.addSelectionChangedListener(e -> {
            // Becomes null when the selection is empty, which validate reports as an error.
            destination = (Destination)destinationInstanceViewer.getStructuredSelection().getFirstElement();

            validate();
        });

        return destinationInstanceViewer;
    }

    private void refreshPackageViewer()
    {
        final IntegrateInstance instance = (IntegrateInstance)sourceInstanceViewer.getStructuredSelection().getFirstElement();

        final Set<String> packages = packageManager.getPackages(instance.getName()).stream()
            .filter(pkg -> !pkg.name().equals("core")).map(pkg -> pkg.name())
            .collect(Collectors.toSet());

        packageViewer.setInput(packages);
    }

    private void refreshDestinationViewer()
    {
        final List<Destination> destinations = getDestinationsExcept(sourceIntegrateInstance);
        // Captured before setInput, because resetting the input can change the selection and,
        // through the listener, the field.
        final Destination oldDestination = destination;

        destinationViewer.setInput(destinations);

        // Keeps the earlier destination if it is still offered, otherwise selects the first entry;
        // with an empty list, nothing is selected.
        if (destinations.contains(oldDestination))
            destinationViewer.setSelection(new StructuredSelection(oldDestination));
        else if (!destinations.isEmpty())
            destinationViewer.setSelection(new StructuredSelection(destinations.get(0)));
    }

    /**
     * Deployment targets are always kept; instance entries are dropped when their name equals the
     * given instance's name. E.g. source A keeps B, C and every target. Each caller passes a
     * non-null instance.
     */
    private List<Destination> getDestinationsExcept(final IntegrateInstance instance)
    {
        return destinations.stream()
            .filter(dest -> dest.getType() == Destination.Type.DEPLOYMENT_TARGET || !Objects.equals(dest.getName(), instance.getName()))
            .collect(Collectors.toList());
    }

    /**
     * Checks run in order and the first error stops the rest; warnings are only checked once every
     * error has cleared.
     */
    private void validate()
    {
        if (sourceIntegrateInstance == null)
        {
            updateErrorMessage("An Integrate instance must be selected");
            return;
        }

        if (destination == null)
        {
            updateErrorMessage("An Integrate instance to deploy to must be selected");
            return;
        }

        if (packagesToDeploy.isEmpty())
        {
            updateErrorMessage("At least one Integrate package must be selected");
            return;
        }

        // The error is cleared before the warning checks, so a warning can show without an error.
        updateErrorMessage(null);

        //Checking to see if any of the packages dependencies have been selected

        final Set<String> requiredPkgs = new LinkedHashSet<>();

        // Gathers the transitive dependencies of every selected package into one set.
        packagesToDeploy.forEach(pkg -> requiredPkgs.addAll(getDependencies(sourceIntegrateInstance.getName(), pkg, requiredPkgs)));

        final URI uri = CoderURIBuilder.make().instance(sourceIntegrateInstance).build();

        // This warning is checked first, and its return skips the dependency check, so at most one
        // warning shows at a time.
        if (URIUtil.isLocal(destination.getUri()) && !URIUtil.isLocal(uri))
        {
            setMessage("When deploying from a non local Integrate instance to a local one, the local IP address will be used",
                IMessageProvider.WARNING);

            return;
        }

        // E.g. {a} is selected and a needs b: requiredPkgs is {b}, which is not contained, so the
        // warning shows until b is checked too.
        if (!packagesToDeploy.containsAll(requiredPkgs))
        {
            setMessage("One or more selected packages have unselected dependencies", IMessageProvider.WARNING);
            return;
        }

        setMessage(null);
    }

    /**
     * Depth-first walk that adds each dependency name to the given set and recurses into it; the
     * contains check stops revisits and cycles. A package that is not found adds nothing. The same
     * set object is returned, so it also includes whatever was in it beforehand.
     */
    private Set<String> getDependencies(final String instanceName, final String packageName, final Set<String> dependencies)
    {
        packageManager.getPackage(instanceName, packageName).ifPresent(pckg -> {
            for (final String dependency : pckg.dependencies().stream().map(d -> d.getPackageDescriptor().getName()).collect(Collectors.toList()))
            {
                if (dependencies.contains(dependency))
                    continue;

                dependencies.add(dependency);

                dependencies.addAll(getDependencies(instanceName, dependency, dependencies));
            }
        });

        return dependencies;
    }

    /**
     * Refetches the targets for the current source. If the job is cancelled or returns no result,
     * the targets are left as they were, and the viewer is still refiltered for the source.
     */
    private void updateDestinations()
    {
        if (sourceIntegrateInstance == null)
            return;

        final FetchDeploymentTargetsJob job = new FetchDeploymentTargetsJob(getCoderWizard().getIntegrateInstanceManager(),
            getCoderWizard().getService(DeploymentTargetCredentialStore.class), sourceIntegrateInstance);

        CoderUIJobRunner.getInstance().runUIJob("Fetching Deployment Targets", getShell(), job, true);

        if (!job.isCanceled() && job.getResult() != null)
            updateDestinations(job.getResult());

        // Runs even when nothing was fetched, so the list is still refiltered for the current
        // source.
        refreshDestinationViewer();
    }

    private void updateDestinations(final List<DeploymentTarget> deploymentTargets)
    {
        // Removes the old targets but keeps the instance entries; the new targets are appended
        // after them, so instances are listed first.
        destinations.removeIf(dest -> dest.getType() != Destination.Type.INTEGRATE_INSTANCE);

        deploymentTargets.stream()
            .map(dt -> new Destination(dt.getName(), dt.getRemoveServer().uri(), Destination.Type.DEPLOYMENT_TARGET))
            .collect(Collectors.toCollection(() -> destinations));
    }

    /**
     * Fetches the current targets, opens the edit dialog with them, and then replaces the targets
     * with the dialog's list, however the dialog was closed.
     */
    private void editDeploymentTargets()
    {
        if (sourceIntegrateInstance == null)
            return;

        final DeploymentTargetCredentialStore credentialStore = getCoderWizard().getService(DeploymentTargetCredentialStore.class);

        final FetchDeploymentTargetsJob job = new FetchDeploymentTargetsJob(getCoderWizard().getIntegrateInstanceManager(), credentialStore,
            sourceIntegrateInstance);

        CoderUIJobRunner.getInstance().runUIJob("Fetching Deployment Targets", getShell(), job, true);

        // When the fetch is cancelled or returns nothing, no dialog opens and the destinations
        // stay as they are.
        if (job.isCanceled() || job.getResult() == null)
            return;

        final EditDeploymentTargetsDialog dlg = new EditDeploymentTargetsDialog(getShell(), getCoderWizard().getIntegrateInstanceManager(),
            credentialStore, sourceIntegrateInstance, job.getResult());

        dlg.open();

        updateDestinations(dlg.getTargets());
        refreshDestinationViewer();
    }
}

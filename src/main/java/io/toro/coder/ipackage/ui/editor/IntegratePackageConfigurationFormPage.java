/*
 * Edits an Integrate package's configuration in an Eclipse form: version, credentials and
 * documentation URIs, enabled and auto-start flags, package dependencies, JMS destinations, and
 * startup and shutdown service lists. The constructor keeps a baseline Configuration and a builder
 * made from it. Each widget or observable-list listener writes its value into that builder and
 * then calls packageConfigurationChanged, which compares a fresh build with the baseline to set
 * the editor's dirty flag. createFormContent must run before updatePackages, the select methods or
 * handlePackageEvent, because they use the viewers and form it creates. The package's status and
 * later start/stop events switch the page between editable and read-only, together with the Start
 * and Stop toolbar actions.
 */
package io.toro.coder.ipackage.ui.editor;

import com.google.common.base.Preconditions;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.ui.invocation.InvocableServiceUtil;
import io.toro.coder.integrate.ui.invocation.servicepicker.ServiceGroupDescriptor;
import io.toro.coder.integrate.ui.invocation.servicepicker.ServicePickerDialog;
import io.toro.coder.integrate.ui.jms.FetchDestinationsJob;
import io.toro.coder.integrate.ui.jms.JMSQueuesAndTopicsDialog;
import io.toro.coder.ipackage.api.IntegratePackageManager;
import io.toro.coder.job.ui.CoderUIJobRunner;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.control.builder.ButtonBuilder;
import io.toro.coder.ui.theme.CoderStyleUtil;
import io.toro.coder.ui.util.ActionUtil;
import io.toro.coder.ui.util.ISelectionListener;
import io.toro.integrate.core.broker.Destination;
import io.toro.integrate.core.ipackage.Package.Configuration;
import io.toro.integrate.core.ipackage.Package.Configuration.Builder;
import io.toro.integrate.core.ipackage.Package.Event;
import io.toro.integrate.core.ipackage.Package.Status;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.databinding.swt.WidgetProperties;
import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class IntegratePackageConfigurationFormPage extends FormPage {

	/**
	 * Package being edited; its name, status and stored lists are read throughout, and setPackage
	 * can replace it.
	 */
	private io.toro.integrate.core.ipackage.Package packge;
	/**
	 * Observable lists backing the startup, shutdown and JMS tables; their change listeners copy
	 * each new content into the builder.
	 */
	private WritableList<String> startupServiceGroups;
	private WritableList<String> shutdownServiceGroups;
	private WritableList<io.toro.integrate.core.broker.Destination> destinations;
	private CheckboxTableViewer packageDependenciesViewer;
	private TableViewer startupServiceViewer;
	private TableViewer shutdownServiceViewer;
	/**
	 * Collects every edit; it starts equal to the baseline configuration, so a build with no edits
	 * equals that baseline.
	 */
	private Builder configurationBuilder;
	/**
	 * Baseline for the dirty check; it is replaced only by updatePackageConfiguration.
	 */
	private Configuration configuration;
	private IntegratePackageConfigurationEditor packageConfigurationEditor;
	private ScrolledForm scrolledForm;
	private IAction startEndpointAction;
	private IAction stopEndpointAction;
	private IntegratePackageManager packageManager;
	IntegrateInstance integrateInstance;
	IntegrateInstanceManager instanceManager;
	private FetchDestinationsJob fetchDestinationsJob;
	/**
	 * Names of packages present on the instance; the dependency label provider reads it to mark
	 * missing dependencies.
	 */
	private List<String> existingPackages;
	/**
	 * Open Service tool items, which setPageControlsEnabled skips so that their state follows only
	 * the table selection.
	 */
	private Set<ToolItem> openServiceToolItems;

	public IntegratePackageConfigurationFormPage(FormEditor editor, List<String> existingPackages) {
		super(editor, "configuration", "Configuration");
		// All fields after the base-class setup are set only when the editor input is an
		// IntegratePackageConfigurationEditorInput.
		if(editor.getEditorInput() instanceof IntegratePackageConfigurationEditorInput) {
			IntegratePackageConfigurationEditorInput editorInput = (IntegratePackageConfigurationEditorInput)editor.getEditorInput();
			packageConfigurationEditor = (IntegratePackageConfigurationEditor) editor;
			packge = editorInput.getIntegratePackage();
			packageManager = CoderServiceUtil.getBundleService(IntegratePackageManager.class);
			instanceManager = CoderServiceUtil.getBundleService(IntegrateInstanceManager.class);
			integrateInstance = Preconditions.checkNotNull(editorInput.getIntegrateInstance(), "null Integrate instance");
			startupServiceGroups = new WritableList<String>();
			shutdownServiceGroups = new WritableList<String>();
			destinations = new WritableList<>();

			configurationBuilder = packge.configurationBuilder();

			// A null credentials page gets an empty URI. The documentation page is filled with an
			// empty URI only when the credentials page is present and the documentation page is
			// null.
			if(packge.credentialsPage() == null) {
				configurationBuilder.credentialsPage(URI.create(""));
			}else if(packge.documentationPage() == null) {
				configurationBuilder.documentationPage(URI.create(""));
			}

			// Building and then calling toBuilder gives a baseline and a builder holding the same
			// values, so later edits are measured against that starting point.
			configuration =  configurationBuilder.build();
			configurationBuilder = configuration.toBuilder();
			this.existingPackages = existingPackages;
			openServiceToolItems = new HashSet<>();
		}

	}

	@Override
	protected void createFormContent(final IManagedForm managedForm) {
		final FormToolkit formToolkit = managedForm.getToolkit();
		scrolledForm = managedForm.getForm();
		scrolledForm.setImage(IntegratePackageConfigurationEditor.getPackageImage(packge));
		scrolledForm.setText("Integrate Package - "+packge.name());
		formToolkit.decorateFormHeading(scrolledForm.getForm());

		final Composite formBody = scrolledForm.getBody();
		formBody.setLayout(new GridLayout());

		// On each resize the minimum content width becomes the form width less the vertical
		// scrollbar, but never below 500. For example, 800 wide with a 17 pixel bar gives 783; 400
		// wide gives 500, so a horizontal scrollbar appears.
		scrolledForm.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				int scrollBarWidth = scrolledForm.getVerticalBar() == null ? 0 : scrolledForm.getVerticalBar().getSize().x;
				scrolledForm.setMinWidth(Math.max(scrolledForm.getSize().x - scrollBarWidth, 500));
			}
		});

		final Composite packageConfigurationComposite = formToolkit.createComposite(scrolledForm.getBody());
		packageConfigurationComposite.setLayout(new GridLayout(2, false));
		GridDataFactory.fillDefaults().grab(true, true).applyTo(packageConfigurationComposite);

		formToolkit.createLabel(packageConfigurationComposite, "Package Version:");
		Text packageVersionText = formToolkit.createText(packageConfigurationComposite, "");
		GridDataFactory.fillDefaults().grab(true, false).applyTo(packageVersionText);
		// The observable fires only after typing has paused for 300 ms. It is attached before the
		// initial setText, so loading the stored version also schedules a write of that same
		// version into the builder.
		WidgetProperties.text(SWT.Modify).observeDelayed(300, packageVersionText)
		.addValueChangeListener( e -> {
			configurationBuilder.version(packageVersionText.getText());
			packageConfigurationChanged();
		});
		packageVersionText.setText(packge.version());

		formToolkit.createLabel(packageConfigurationComposite, "Credentials Url:");
		final Text credentialUrlText = formToolkit.createText(packageConfigurationComposite, "");
		GridDataFactory.fillDefaults().grab(true, false).applyTo(credentialUrlText);
		WidgetProperties.text(SWT.Modify).observeDelayed(300, credentialUrlText)
		.addValueChangeListener( e -> {
			// URI.create throws IllegalArgumentException for text that is not valid URI syntax,
			// such as text containing a space. In that case the builder and the dirty flag are
			// left as they were.
			configurationBuilder.credentialsPage(URI.create(credentialUrlText.getText()));
			packageConfigurationChanged();
		});
		if(packge.credentialsPage() != null)
			credentialUrlText.setText(packge.credentialsPage().toString());

		formToolkit.createLabel(packageConfigurationComposite, "Documentation Page:");
		final Text documentationPageText = formToolkit.createText(packageConfigurationComposite, "");
		GridDataFactory.fillDefaults().grab(true, false).applyTo(documentationPageText);
		WidgetProperties.text(SWT.Modify).observeDelayed(300, documentationPageText)
		.addValueChangeListener( e -> {
			configurationBuilder.documentationPage(URI.create(documentationPageText.getText()));
			packageConfigurationChanged();
		});
		if(packge.documentationPage() != null)
			documentationPageText.setText(packge.documentationPage().toString());

		formToolkit.createLabel(packageConfigurationComposite, "Enabled:");
		Button enabledBtn = ButtonBuilder.newButton(packageConfigurationComposite, SWT.CHECK).build();
		enabledBtn.addSelectionListener((ISelectionListener)(listener) -> {
			configurationBuilder.enabled(enabledBtn.getSelection());
			packageConfigurationChanged();
		});
		enabledBtn.setSelection(packge.enabled());

		Label autoStartLbl = formToolkit.createLabel(packageConfigurationComposite, "Auto Start:");
		autoStartLbl.setToolTipText("Automatically starts the package during Integrate startup");
		Button autoStartBtn = ButtonBuilder.newButton(packageConfigurationComposite, SWT.CHECK).build();
		autoStartBtn.addSelectionListener((ISelectionListener)(listener) -> {
			configurationBuilder.autoStart(autoStartBtn.getSelection());
			packageConfigurationChanged();
		});
		autoStartBtn.setSelection(packge.autoStart());

		Label packageDependenciesLabel = formToolkit.createLabel(packageConfigurationComposite, "Package Dependencies:");
		GridDataFactory.swtDefaults().indent(0, 10).align(SWT.FILL, SWT.TOP).applyTo(packageDependenciesLabel);
		createPackageDependenciesTable(packageConfigurationComposite);

		Label jmsQueusAndTopicsLabel = formToolkit.createLabel(packageConfigurationComposite, "JMS Queues/Topics:");
		GridDataFactory.swtDefaults().indent(0, 10).align(SWT.FILL, SWT.TOP).applyTo(jmsQueusAndTopicsLabel);
		createJMSQueuesAndTopicsTable(packageConfigurationComposite);

		Label startupPriorityLabel = formToolkit.createLabel(packageConfigurationComposite, "Startup Services:");
		GridDataFactory.swtDefaults().indent(0, 10).align(SWT.FILL, SWT.TOP).applyTo(startupPriorityLabel);
		// The stored services are loaded before the change listener is added, so filling the table
		// does not trigger a builder update or a dirty check.
		startupServiceGroups.addAll(packge.startupServices());
		startupServiceGroups.addChangeListener((listener) -> {
			// The builder gets a copy of the list, so later table edits change it only through
			// this listener.
			configurationBuilder.startupServices(new ArrayList<String>(startupServiceGroups));
			packageConfigurationChanged();
		});
		startupServiceViewer = createServiceTable(packageConfigurationComposite, startupServiceGroups, Event.STARTED);
		startupServiceViewer.addDoubleClickListener(listener -> handleTableViewerDoubleClick(listener.getSelection()));

		Label shutdownPriorityLabel = formToolkit.createLabel(packageConfigurationComposite, "Shutdown Services:");
		GridDataFactory.swtDefaults().indent(0, 10).align(SWT.FILL, SWT.TOP).applyTo(shutdownPriorityLabel);
		shutdownServiceGroups.addAll(packge.shutdownServices());
		shutdownServiceGroups.addChangeListener((listener) -> {
			configurationBuilder.shutdownServices(new ArrayList<String>(shutdownServiceGroups));
			packageConfigurationChanged();
		});
		shutdownServiceViewer = createServiceTable(packageConfigurationComposite, shutdownServiceGroups, Event.STOPPED);

		shutdownServiceViewer.addDoubleClickListener(listener -> handleTableViewerDoubleClick(listener.getSelection()));

		// The toolbar actions must exist before setPageControlsEnabled runs, because it enables
		// and disables them. Statuses other than STARTED and STOPPED leave both actions as they
		// were created.
		configureToolbar();
		
		if(packge.status() == Status.STARTED) {
			setPageControlsEnabled(false);
		}else if(packge.status() == Status.STOPPED) {
			setPageControlsEnabled(true);
		}

		scrolledForm.reflow(true);
	}

	@Override
	public void dispose() {
		super.dispose();
		// Cancels a destination fetch that may still be running from the JMS add button.
		if(fetchDestinationsJob != null)
			fetchDestinationsJob.setCanceled(true);
	}

	/**
	 * Builds a new Configuration from the builder's current values on every call.
	 */
	public io.toro.integrate.core.ipackage.Package.Configuration getModifiedConfiguration() {
		return configurationBuilder.build();
	}

	/**
	 * Makes the current edits the new baseline, so isPackageConfigurationChanged returns false
	 * until the next edit.
	 */
	public Configuration updatePackageConfiguration() {
		Configuration configuration = getModifiedConfiguration();
		this.configuration = configuration;
		return configuration;
	}
	
	/**
	 * Only swaps the reference; widgets are not refreshed, but later lookups of the name,
	 * dependencies, status image and stored service lists use the new package.
	 */
	public void setPackage(io.toro.integrate.core.ipackage.Package packge) {
		this.packge = packge;
	}

	/**
	 * Shows existing packages plus any dependency missing from them, with every dependency
	 * checked. For example, existing [a, b] and dependencies [b, c] give rows a, b, c, with b and
	 * c checked and c labelled "c (not found)".
	 */
	public void updatePackages(List<String> existingPackages) {
		this.existingPackages = existingPackages;
		List<String> packages = new ArrayList<String>(existingPackages);
		packge.dependencies().forEach(packageDependency ->  {
			if(!packages.contains(packageDependency)) {
				packages.add(packageDependency);
			}
		});
		packageDependenciesViewer.setInput(packages);
		packageDependenciesViewer.setCheckedElements(packge.dependencies().toArray());
	}

	/**
	 * Selects by position in the package's stored startup list, not in the edited table list. An
	 * index at or past that list's size does nothing, and a negative index reaches List.get.
	 */
	public void selectStartupService(int index) {
		if(index < packge.startupServices().size()) {
			startupServiceViewer.setSelection(new StructuredSelection(packge.startupServices().get(index)));
			startupServiceViewer.getTable().setFocus();
			getManagedForm().getForm().showControl(startupServiceViewer.getTable());
		}
	}

	public void selectShutdownService(int index) {
		if(index < packge.shutdownServices().size()) {
			shutdownServiceViewer.setSelection(new StructuredSelection(packge.shutdownServices().get(index)));
			shutdownServiceViewer.getTable().setFocus();
			getManagedForm().getForm().showControl(shutdownServiceViewer.getTable());
		}
	}

	/**
	 * STARTED makes the page read-only and enables Stop; STOPPED makes it editable and enables
	 * Start. The header image is then refreshed from the package.
	 */
	void handlePackageEvent(Event event) {
		if(event == Event.STARTED) {
			setPageControlsEnabled(false);
		}else if(event == Event.STOPPED) {
			setPageControlsEnabled(true);
		}

		scrolledForm.setImage(IntegratePackageConfigurationEditor.getPackageImage(packge));
	}

	/**
	 * Builds the single-column check-box table of dependencies. It is filled through
	 * updatePackages, and check changes are copied into the builder.
	 */
	private void createPackageDependenciesTable(final Composite parent){
		final Composite tableViewerComposite = new Composite(parent, SWT.NONE);
		GridDataFactory.fillDefaults().hint(SWT.DEFAULT, 120).grab(true, true).applyTo(tableViewerComposite);
		packageDependenciesViewer = CheckboxTableViewer.newCheckList(tableViewerComposite, SWT.BORDER);
		packageDependenciesViewer.setContentProvider(new ArrayContentProvider());

		packageDependenciesViewer.getTable().setHeaderVisible(true);
		packageDependenciesViewer.getTable().setLinesVisible(false);

		final TableViewerColumn packageDependenciesTableViewerColumn = new TableViewerColumn(packageDependenciesViewer, SWT.NONE);
		final TableColumn column = packageDependenciesTableViewerColumn.getColumn(); 

		column.setText("Package");
		packageDependenciesTableViewerColumn.setLabelProvider(new ColumnLabelProvider() {

			@Override
			public String getText(Object element) {
				String packageName = element.toString();
				// A name absent from existingPackages gets a "(not found)" suffix; any other name
				// shows as its toString.
				if(!existingPackages.contains(packageName)) {
					return packageName + " (not found)";
				}

				return super.getText(element);
			}

			@Override
			public Image getImage(Object element) {
				return CoderUIPlugin.getImage(Images.INTEGRATE_PACKAGE);
			}

		});

		final ViewerComparator ascendingPackageDependenciesComparator = new PackageDependenciesComparator(true);
		final ViewerComparator descendingPackageDependenciesComparator = new PackageDependenciesComparator(false);

		addColumnSortSelectionListener(
				packageDependenciesViewer, 
				packageDependenciesTableViewerColumn, 
				ascendingPackageDependenciesComparator, 
				descendingPackageDependenciesComparator);

		// Filling the table and setting its check marks happens before the check-state listener is
		// added, so the initial state is not written to the builder.
		updatePackages(existingPackages);
		packageDependenciesViewer.addCheckStateListener(listener -> {
			configurationBuilder.dependencies(getSelectedPackageDependencies());
			packageConfigurationChanged();
		});

		final TableColumnLayout tableColumnLayout = new TableColumnLayout();
		tableViewerComposite.setLayout(tableColumnLayout);
		// With a single column, the weight of 50 gives it the whole table width.
		tableColumnLayout.setColumnData(column, new ColumnWeightData(50, true));
	}

	/**
	 * Returns the checked names in the viewer's current row order, which follows any active sort.
	 */
	private List<String> getSelectedPackageDependencies(){
		List<String> selectedPackageDependencies = Stream.of(packageDependenciesViewer.getCheckedElements())
				.map(String.class::cast)
				.collect(Collectors.toList());
		return selectedPackageDependencies;
	}

	/**
	 * Builds the two-column JMS destination table. Its add button fetches the instance's
	 * destinations and lets the user pick one; its remove button and the Delete key drop the
	 * selected rows.
	 */
	private void createJMSQueuesAndTopicsTable(Composite parent) {
		// Any argument that is not a StructuredSelection is ignored; otherwise every selected
		// destination is removed from the list.
		Consumer<Object> onDelete = obj ->  {
			if(obj instanceof StructuredSelection) {
				StructuredSelection selection = (StructuredSelection)obj;
				List<Destination> selectedDestination = Stream.of(selection.toArray())
						.map(ob -> (Destination)ob)
						.collect(Collectors.toList());

				destinations.removeAll(selectedDestination);
			}
		};

		Consumer<Object> onAdd = obj -> {
			Shell shell = parent.getShell();
			// The job is kept in the field so that dispose can cancel it.
			fetchDestinationsJob = new FetchDestinationsJob(integrateInstance);
			CoderUIJobRunner.getInstance().runUIJob("Fetching Destinations", shell, fetchDestinationsJob);

			@SuppressWarnings("unchecked")
			List<Destination> results = (List<Destination>)fetchDestinationsJob.getResult();

			if(results == null)
				return;

			JMSQueuesAndTopicsDialog.getJMSQueueOrTopic(shell, results)
			.ifPresent(destination -> {
				// Duplicates are matched on both name and type, so a queue and a topic with the
				// same name can both be listed.
				boolean exists = destinations.stream()
						.anyMatch(d -> destination.name().equals(d.name()) && destination.type().equals(d.type()));
				if(!exists) {
					destinations.add(destination);
				}
			});
		};

		final TableViewer jmsQueusAndTopicsTableViewer = createTableViewerWithToolbar(parent, onDelete, onAdd, false);
		jmsQueusAndTopicsTableViewer.setContentProvider(new ObservableListContentProvider<>());

		// Stored destinations are loaded before the change listener at the end of this method is
		// added, so the initial load does not mark the editor dirty.
		if(packge.jmsDestinations() != null)
			destinations.addAll(packge.jmsDestinations());

		jmsQueusAndTopicsTableViewer.getTable().setHeaderVisible(true);
		jmsQueusAndTopicsTableViewer.getTable().setLinesVisible(false);

		TableViewerColumn typeTableColumn = createTableViewerColumn("Type", jmsQueusAndTopicsTableViewer);
		typeTableColumn.setLabelProvider(new ColumnLabelProvider() {

			@Override
			public String getText(Object element) {
				if(element instanceof Destination) {
					return ((Destination)element).type().getKey();
				}

				return super.getText(element);
			}

			@Override
			public Image getImage(Object element) {
				return CoderUIPlugin.getImage(Images.JAVA);
			}
		});

		JMSTypeColumnComparator ascendingTypeColumnComparator = new JMSTypeColumnComparator(true);
		JMSTypeColumnComparator descendingTypeColumnComparator = new JMSTypeColumnComparator(false);

		addColumnSortSelectionListener(
				jmsQueusAndTopicsTableViewer, 
				typeTableColumn, 
				ascendingTypeColumnComparator, 
				descendingTypeColumnComparator);

		TableViewerColumn destinationNameTableColumn = createTableViewerColumn("Destination Name", jmsQueusAndTopicsTableViewer);
		destinationNameTableColumn.setLabelProvider(new ColumnLabelProvider() {

			@Override
			public String getText(Object element) {
				if(element instanceof Destination) {
					return ((Destination)element).qualifiedName();
				}

				return super.getText(element);
			}
		});

		JMSDestinationColumnComparator ascendingDestinationColumnComparator = new JMSDestinationColumnComparator(true);
		JMSDestinationColumnComparator descendingDestinationColumnComparator = new JMSDestinationColumnComparator(false);

		addColumnSortSelectionListener(
				jmsQueusAndTopicsTableViewer, 
				destinationNameTableColumn, 
				ascendingDestinationColumnComparator, 
				descendingDestinationColumnComparator);

		jmsQueusAndTopicsTableViewer.setInput(destinations);

		// createTableViewerWithToolbar gives the table's parent a TableColumnLayout, so this
		// branch sets two equal weights that split the width evenly.
		if(jmsQueusAndTopicsTableViewer.getTable().getParent().getLayout() instanceof TableColumnLayout) {
			TableColumnLayout tableColumnLayout = (TableColumnLayout)jmsQueusAndTopicsTableViewer.getTable().getParent().getLayout();
			tableColumnLayout.setColumnData(typeTableColumn.getColumn(), new ColumnWeightData(50, true));
			tableColumnLayout.setColumnData(destinationNameTableColumn.getColumn(), new ColumnWeightData(50, true));
		}

		destinations.addChangeListener((listener) -> {
			configurationBuilder.jmsDestinations(new ArrayList<Destination>(destinations));
			packageConfigurationChanged();
		});
	}

	/**
	 * Builds a one-column service table over the given observable list. Adding, removing or
	 * opening entries changes or reads that list, whose change listener in createFormContent
	 * updates the builder.
	 */
	private TableViewer createServiceTable(final Composite parent, final WritableList<String> input, final Event event) {
		Consumer<Object> onDelete = obj ->  {
			if(obj instanceof StructuredSelection) {
				StructuredSelection selection = (StructuredSelection)obj;
				// Elements are service strings, so toString yields the exact values to remove.
				List<String> selectedServiceGroupToDelete = Stream.of(selection.toArray())
						.map(Object::toString)
						.collect(Collectors.toList());

				input.removeAll(selectedServiceGroupToDelete);
			}
		};

		Consumer<Object> onAdd = obj -> {
			// The picker lists service groups of this package on the instance, and a choice
			// already in the list is skipped.
			ServicePickerDialog.selectServiceAsString(parent.getShell(), ServiceGroupDescriptor.forIntegratePackage(integrateInstance, packge.name()))
			.ifPresent(serviceGroup -> {
				if(!input.contains(serviceGroup)) {
					input.add(serviceGroup);
				}
			});
		};

		TableViewer serviceTableViewer = createTableViewerWithToolbar(parent, onDelete, onAdd, true);
		serviceTableViewer.setContentProvider(new ObservableListContentProvider<>());
		serviceTableViewer.getTable().setHeaderVisible(true);
		serviceTableViewer.getTable().setLinesVisible(false);

		TableViewerColumn serviceTableColumn = createTableViewerColumn("Service", serviceTableViewer);
		// Replaces the plain provider set in createTableViewerWithToolbar. The icon comes from the
		// first matching prefix, checked in order, so a service starting with "groovy" gets the
		// Groovy image. Services with no matching prefix get the default image of LabelProvider.
		serviceTableViewer.setLabelProvider(new LabelProvider() {

			@Override
			public Image getImage(Object element) {
				String service = element.toString();
				if(service.startsWith("gloop")) {
					return CoderUIPlugin.getImage(Images.GLOOP);
				}else if(service.startsWith("groovy")) {
					return CoderUIPlugin.getImage(Images.GROOVY);
				}else if(service.startsWith("flux")) {
					return CoderUIPlugin.getImage(Images.FLUX);
				}else if(service.startsWith("class") || service.startsWith("java")) {
					return CoderUIPlugin.getImage(Images.JAVA);
				}else if(service.startsWith("jar")) {
					return CoderUIPlugin.getImage(Images.JAVA_PACKAGE);
				}else if(service.startsWith("bean") || service.startsWith("spring")) {
					return CoderUIPlugin.getImage(Images.SPRING);
				}

				return super.getImage(element);
			}

		});

		ServiceColumnComparator ascendingServiceColumnComparator = new ServiceColumnComparator(true);
		ServiceColumnComparator descendingServiceColumnComparator = new ServiceColumnComparator(false);

		addColumnSortSelectionListener(
				serviceTableViewer, 
				serviceTableColumn, 
				ascendingServiceColumnComparator, 
				descendingServiceColumnComparator);


		serviceTableViewer.setInput(input);

		if(serviceTableViewer.getTable().getParent().getLayout() instanceof TableColumnLayout) {
			TableColumnLayout tableColumnLayout = (TableColumnLayout)serviceTableViewer.getTable().getParent().getLayout();
			tableColumnLayout.setColumnData(serviceTableColumn.getColumn(), new ColumnWeightData(50, true));
		}

		return serviceTableViewer;
	}

	/**
	 * Lays out the table in a three-column grid next to a vertical toolbar with add and remove
	 * items, plus an Open Service item when serviceTable is true. Both the tool items and the
	 * keyboard call the given callbacks: onAdd always receives null, and onDelete receives the
	 * current structured selection.
	 */
	private TableViewer createTableViewerWithToolbar(Composite parent, final Consumer<Object> onDelete, final  Consumer<Object> onAdd, boolean serviceTable) {
		final Composite composite = new Composite(parent, SWT.NONE);
		composite.setBackground(parent.getBackground());
		GridLayoutFactory.swtDefaults().numColumns(3).applyTo(composite);
		GridDataFactory.fillDefaults().hint(SWT.DEFAULT, 120).grab(true, true).indent(-5, 0).applyTo(composite);

		final Composite tableViewerComposite = new Composite(composite, SWT.NONE);
		tableViewerComposite.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.FILL_BOTH));
		final TableViewer tableViewer = new TableViewer(tableViewerComposite);
		tableViewer.setLabelProvider(new LabelProvider());
		GridDataFactory.fillDefaults().grab(true, true).applyTo(tableViewer.getTable());

		final TableColumnLayout tableColumnLayout = new TableColumnLayout();
		tableViewerComposite.setLayout(tableColumnLayout);

		ToolBar toolBar = new ToolBar(composite, SWT.FLAT | SWT.VERTICAL);
		CoderStyleUtil.styleFlatButton(toolBar);
		GridDataFactory.swtDefaults().align(SWT.LEFT, SWT.TOP).applyTo(toolBar);

		final  ToolItem addToolItem = new ToolItem(toolBar, SWT.PUSH);
		addToolItem.setImage(CoderUIPlugin.getImage(Images.ADD));
		// onAdd receives null because adding does not depend on the selection.
		addToolItem.addSelectionListener((ISelectionListener)(listener) ->  onAdd.accept(null));

		final  ToolItem removeToolItem = new ToolItem(toolBar, SWT.PUSH);
		removeToolItem.setImage(CoderUIPlugin.getImage(Images.DELETE));
		removeToolItem.addSelectionListener((ISelectionListener)(listener) ->  onDelete.accept(tableViewer.getStructuredSelection()));

		if(serviceTable) {
			// Unlike double-click, which opens only the first element, this item opens an editor
			// for every selected service.
			final ToolItem openServiceToolItem = new ToolItem(toolBar, SWT.PUSH);
			openServiceToolItem.setToolTipText("Open Service");
			openServiceToolItem.setImage(CoderUIPlugin.getImage(Images.OPEN_FILE));	
			openServiceToolItem.setEnabled(false);
			openServiceToolItem.addSelectionListener((ISelectionListener)(listener) ->{

				IStructuredSelection selection = tableViewer.getStructuredSelection();

				if(selection != null) {
					for(Object service: selection.toArray()) {
						InvocableServiceUtil.openServiceEditor(integrateInstance.getName(), service.toString());
					}
				}
			});

			// Registering the item keeps setPageControlsEnabled from changing it; it starts
			// disabled and is enabled only while rows are selected.
			openServiceToolItems.add(openServiceToolItem);

			tableViewer.addSelectionChangedListener(listener ->{
				boolean noSelection = tableViewer.getStructuredSelection().isEmpty();
				openServiceToolItem.setEnabled(!noSelection);
			});
		}

		// Delete removes the selection, MOD3+A adds an entry
		tableViewer.getTable().addKeyListener(KeyListener.keyReleasedAdapter(e ->{
			if(e.keyCode == SWT.DEL) {
				onDelete.accept(tableViewer.getStructuredSelection());
			}
			// While MOD3 is held, any released key has doit set to false, not only the A key.
			if ((e.stateMask & SWT.MOD3) != 0) {
				if(e.keyCode == 'a') {
					onAdd.accept(null);
				}
				e.doit = false;
			}
		}));

		return tableViewer;
	}

	/**
	 * Makes a resizable, movable column on the viewer; the callers set its label provider and
	 * layout weight.
	 */
	private TableViewerColumn createTableViewerColumn(final String title, final TableViewer tableViewer) {
		final TableViewerColumn viewerColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		final TableColumn column = viewerColumn.getColumn(); 
		column.setText(title);
		column.setResizable(true);
		column.setMoveable(true);

		return viewerColumn;
	}

	/**
	 * The dirty flag is set from a value comparison, so undoing an edit clears it. For example,
	 * changing the version from 1.0 to 1.1 marks the editor dirty, and changing it back to 1.0
	 * clears the flag.
	 */
	private void packageConfigurationChanged() {
		packageConfigurationEditor.setDirty(isPackageConfigurationChanged());
		packageConfigurationEditor.editorDirtyStateChanged();
	}

	private boolean isPackageConfigurationChanged() {
		return !configuration.equals(getModifiedConfiguration());
	}

	private void configureToolbar() {
		IToolBarManager toolBarManager = scrolledForm.getToolBarManager();

		// With unsaved edits, saveEditor is asked to confirm the save, and the package is started
		// only when it returns true. Without edits it starts immediately.
		startEndpointAction = ActionUtil.createAction("startEndpoint", "Start Endpoint", CoderUIPlugin.getImageDescriptor(Images.PLAY), SWT.NONE, () -> {
			boolean confirmed = true;
			if(isPackageConfigurationChanged()) {
				confirmed = getEditorSite().getPage().saveEditor(getEditor(), true);
			}

			if(confirmed) {
				packageManager.startPackageAsync(integrateInstance.getName(), packge.name());
			}
		});

		// Stopping does not check for or save pending edits.
		stopEndpointAction = ActionUtil.createAction("stopEndpoint", "Stop Endpoint", CoderUIPlugin.getImageDescriptor(Images.STOP), SWT.NONE, () -> {
			packageManager.stopPackage(integrateInstance.getName(), packge.name());
		});

		toolBarManager.add(startEndpointAction);
		toolBarManager.add(stopEndpointAction);
		
		// update(true) forces the form header toolbar to show the newly added actions.
		toolBarManager.update(true);
	}

	/**
	 * true means editable with Start enabled and Stop disabled; false is the reverse. The body's
	 * children are then walked recursively.
	 */
	private void setPageControlsEnabled(boolean enabled) {
		if(enabled) {			
			startEndpointAction.setEnabled(true);
			stopEndpointAction.setEnabled(false);
		}else {
			startEndpointAction.setEnabled(false);
			stopEndpointAction.setEnabled(true);
		}

		Arrays.asList(scrolledForm.getBody().getChildren()).forEach(c -> setPageControlsEnabled(enabled, c));
	}

	/**
	 * Table and ToolBar are Composite subclasses, so they are handled inside the Composite branch.
	 * Text fields get setEditable rather than setEnabled, so their text can still be selected.
	 * Controls of other types, such as labels and the Enabled and Auto Start check buttons, are
	 * left unchanged.
	 */
	private void setPageControlsEnabled(boolean enabled, Control control) {
		// only check-style tables are toggled
		if(control instanceof Table && (control.getStyle() & SWT.CHECK) == 0) {
			return;
		}

		if(control instanceof Composite) {
			if(control instanceof Table) {
				control.setEnabled(enabled);
			}else if(control instanceof ToolBar) {
				ToolBar toolBar = (ToolBar) control;
				for(ToolItem item : toolBar.getItems()) {
					if(!openServiceToolItems.contains(item))
						item.setEnabled(enabled);
				}
			}else {
				Arrays.asList(((Composite) control).getChildren()).forEach(c -> setPageControlsEnabled(enabled, c));
			}
		} else if(control instanceof Text) {
			((Text)control).setEditable(enabled);
		}

	}

	private void addColumnSortSelectionListener(final TableViewer viewer, final TableViewerColumn column, final ViewerComparator ascendingComparator, final ViewerComparator descendingComparator) {

		// cycles none -> ascending -> descending -> none
		ISelectionListener listener = e -> {
			// The sort state is read from the table, not from the column, so it is shared by all
			// columns of one table. For example, after clicking Type (ascending), a click on
			// Destination Name finds UP and sorts destination names in descending order.
			final Table table = viewer.getTable();

			switch (table.getSortDirection()) {
			case SWT.NONE:
				table.setSortColumn(column.getColumn());
				table.setSortDirection(SWT.UP);
				viewer.setComparator(ascendingComparator);
				break;
			case SWT.UP:
				table.setSortColumn(column.getColumn());
				table.setSortDirection(SWT.DOWN);
				viewer.setComparator(descendingComparator);
				break;
			case SWT.DOWN:
				table.setSortColumn(null);
				table.setSortDirection(SWT.NONE);
				viewer.setComparator(null);
				break;
			}
		};

		column.getColumn().addSelectionListener(listener);
	}

	/**
	 * Opens an editor only for the first selected service, on this page's Integrate instance.
	 */
	private void handleTableViewerDoubleClick(ISelection selection) {
		if(selection instanceof StructuredSelection) {
			String service = ((StructuredSelection)selection).getFirstElement().toString();

			InvocableServiceUtil.openServiceEditor(integrateInstance.getName(), service);
		}
	}

	/**
	 * The sign of String.compareTo is multiplied by order, so -1 reverses it. The comparison is
	 * case-sensitive, so "Zeta" sorts before "alpha" in ascending order.
	 */
	private class PackageDependenciesComparator extends ViewerComparator {

		private int order;

		public PackageDependenciesComparator(boolean ascending) {
			this.order = ascending ? 1 : -1;
		}

		@Override
		public int compare(Viewer viewer, Object e1, Object e2) {
			String name1 =  e1.toString();
			String name2 =  e2.toString();

			return order * name1.compareTo(name2);
		}
	}

	/**
	 * Orders destinations by the key of their type, reversed when order is -1.
	 */
	private class JMSTypeColumnComparator extends ViewerComparator {

		private int order;

		public JMSTypeColumnComparator(boolean ascending) {
			this.order = ascending ? 1 : -1;
		}

		@Override
		public int compare(Viewer viewer, Object e1, Object e2) {
			String key1 =  ((Destination)e1).type().getKey();
			String key2 =  ((Destination)e2).type().getKey();

			return order * key1.compareTo(key2);
		}
	}

	/**
	 * Orders destinations by qualified name, the same text the Destination Name column shows.
	 */
	private class JMSDestinationColumnComparator extends ViewerComparator {

		private int order;

		public JMSDestinationColumnComparator(boolean ascending) {
			this.order = ascending ? 1 : -1;
		}

		@Override
		public int compare(Viewer viewer, Object e1, Object e2) {
			String qualifiedName1 =  ((Destination)e1).qualifiedName();
			String qualifiedName2 =  ((Destination)e2).qualifiedName();

			return order * qualifiedName1.compareTo(qualifiedName2);
		}
	}

	/**
	 * Orders service entries by their full string, so entries sharing a prefix group together.
	 */
	private class ServiceColumnComparator extends ViewerComparator {

		private int order;

		public ServiceColumnComparator(boolean ascending) {
			this.order = ascending ? 1 : -1;
		}

		@Override
		public int compare(Viewer viewer, Object e1, Object e2) {
			String service1 =  e1.toString();
			String service2 =  e2.toString();

			return order * service1.compareTo(service2);
		}
	}
}

/*
 * Builds the page where the user picks an Integrate instance, checks which of its packages to
 * export, chooses a destination and decides whether to include package properties. Choosing an
 * instance refreshes the checkbox table from the workspace project of the same name. It also drops
 * checked packages that project lacks, recomputes the suggested zip name and revalidates. The
 * wizard may seed the instance list, instance name and package set before createPage runs, and
 * reads the results through the getters afterwards.
 */
package io.toro.coder.ipackage.ui.wizard;

import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.control.FileBrowseComposite;
import io.toro.coder.ui.control.builder.ButtonBuilder;
import io.toro.coder.ui.control.builder.CompositeBuilder;
import io.toro.coder.ui.control.builder.LabelBuilder;
import io.toro.coder.ui.wizard.AbstractCoderWizardPage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.statushandlers.StatusManager;

public class ExportIntegratePackageWizardPage extends AbstractCoderWizardPage {
	
	private static final String CHOOSE_PACKAGES = "Choose the Integrate packages to be exported";
	
	private CheckboxTableViewer packagesTable;
	private FileBrowseComposite destFileBrowser;
	private Button includePropertiesBtn;
	
	/**
	 * Holds the checked package names in insertion order. It stays the same object for the page's
	 * life, so setSelectedPackages refills it and getSelectedPackages hands out this live set.
	 */
	private Set<String> selectedPackages = new LinkedHashSet<>();
	private String selectedInstanceName;
	/**
	 * Stays null, leaving the combo empty, unless setIntegrateInstances runs before createPage.
	 */
	private List<String> integrateInstances;

	protected ExportIntegratePackageWizardPage() {
		super("Export", "Export Integrate Packages", CHOOSE_PACKAGES);
	}

	@Override
	protected Composite createPage(Composite parent) {
		Composite container = CompositeBuilder.newComposite(
				parent).build();
		GridLayoutFactory.fillDefaults().numColumns(2).applyTo(container);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(container);
		
		LabelBuilder.newLabel(container, 
				SWT.NONE, "Integrate Instance:")
			.layoutData(GridDataFactory.swtDefaults().create())
			.build();
		
		ComboViewer instanceViewer = new ComboViewer(container, SWT.READ_ONLY);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(instanceViewer.getControl());
		instanceViewer.setContentProvider(ArrayContentProvider.getInstance());
		if ( integrateInstances != null ) {
			instanceViewer.setInput(integrateInstances);
		}
		// Runs on user choice and on the setSelection calls below, so an instance change rebuilds
		// the table, the default file name and the error message, in that order.
		instanceViewer.addSelectionChangedListener(e->{
			this.selectedInstanceName = (String)e.getStructuredSelection().getFirstElement();
			updatePackagesTable();
			updateDefaultFileName();
			validatePage();
		});
		
		LabelBuilder.newLabel(container, 
					SWT.NONE, "Integrate Packages:")
				.layoutData(GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.TOP).create())
				.build();
		packagesTable = CheckboxTableViewer.newCheckList(
				container, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(packagesTable.getControl());
		packagesTable.setContentProvider(ArrayContentProvider.getInstance());
		packagesTable.setLabelProvider(new LabelProvider() {
			@Override
			public Image getImage(Object element) {
				return CoderUIPlugin.getImage(Images.INTEGRATE_PACKAGE);
			}
		});
		// Keeps selectedPackages in step with the check boxes. The element is a package name
		// string supplied by updatePackagesTable.
		packagesTable.addCheckStateListener(e->{
			if ( e.getChecked() )
				selectedPackages.add((String) e.getElement());
			else
				selectedPackages.remove(e.getElement());
			updateDefaultFileName();
			validatePage();
		});
		
		LabelBuilder.newLabel(container, 
				SWT.NONE, "Destination Directory:")
				.layoutData(GridDataFactory.swtDefaults().create())
				.build();
		
		destFileBrowser = new FileBrowseComposite(
				container, SWT.NONE, SWT.SAVE, getShell());
		GridDataFactory.fillDefaults().grab(true, false).applyTo(destFileBrowser);
		destFileBrowser.getTextControl().addModifyListener(e->{
			validatePage();
		});
		
		LabelBuilder.newLabel(container, 
				SWT.NONE, "Include Package Properties:")
				.layoutData(GridDataFactory.swtDefaults().create())
				.build();
		
		includePropertiesBtn = ButtonBuilder.newButton(container, SWT.CHECK)
				.layoutData(GridDataFactory.swtDefaults().create())
				.build();
		
		
		// With no preset instance, the instance comes from the folder selected when the wizard
		// opened, but only if that folder is an Integrate package. Its project name serves as the
		// instance name.
		if ( selectedInstanceName == null ) {
			this.getCoderWizard().getSelectedFolder().ifPresent(folder->{
				if ( CoderResourceUtil.isIntegratePackage(folder) ) {
					instanceViewer.setSelection(new StructuredSelection(folder.getProject().getName()));
				}
			});
		} else {
			instanceViewer.setSelection(new StructuredSelection(selectedInstanceName));
		}
		
		// These calls run even when no selection was applied, so the page still opens with the
		// right error message.
		updatePackagesTable();
		updateDefaultFileName();
		validatePage();
		
		return container;
	}
	
	public void setIntegrateInstances(List<String> instances){
		this.integrateInstances = instances;
	}
	
	public Set<String> getSelectedPackages() {
		return selectedPackages;
	}

	/**
	 * Copies into the existing set so the check-state listener and callers keep sharing one
	 * collection. Duplicates collapse.
	 */
	public void setSelectedPackages(Set<String> selectedPackages) {
		this.selectedPackages.clear();
		this.selectedPackages.addAll(selectedPackages);
	}

	public String getSelectedInstanceName() {
		return selectedInstanceName;
	}

	public void setSelectedInstanceName(String selectedInstanceName) {
		this.selectedInstanceName = selectedInstanceName;
	}

	/**
	 * Valid only after createPage has built the controls; before that this field and
	 * includePropertiesBtn are null.
	 */
	public String getDestinationDirectory() {
		return destFileBrowser.getText();
	}

	public boolean isIncludeProperties() {
		return includePropertiesBtn.getSelection();
	}
	
	/**
	 * One checked package names the archive after itself, so {orders} gives orders.zip. With none
	 * or several, the instance name is used, so two packages on instance dev give dev.zip. With no
	 * instance and not exactly one package, the previous default stays.
	 */
	private void updateDefaultFileName() {
		if ( selectedPackages.size() == 1) {
			destFileBrowser.setDefaultFileName(selectedPackages.iterator().next()+".zip");
		} else if ( selectedInstanceName != null) {
			destFileBrowser.setDefaultFileName(selectedInstanceName+".zip");
		}
	}
	
	/**
	 * Keeps the direct members of the project named after the instance that are Integrate packages
	 * but not the core package. Does nothing until an instance is chosen.
	 */
	private void updatePackagesTable() {
		if ( selectedInstanceName != null ) {
			try {
				List<String> packages = new ArrayList<>();
				for ( IResource member : ResourcesPlugin.getWorkspace().getRoot().getProject(selectedInstanceName).members() ) {
					if ( CoderResourceUtil.isIntegratePackage(member)
							&& !CoderResourceUtil.isIntegrateCorePackage(member)) {
						packages.add(member.getName());
					}
				}
				packagesTable.setInput(packages);
				
				// drop selections that no longer exist in the chosen instance
				Iterator<String> iter = selectedPackages.iterator();
				while ( iter.hasNext() ) {
					if ( !packages.contains(iter.next())) {
						iter.remove();
					}
				}
				
				// Re-checks the surviving names, so selections preset by the wizard show only if
				// this instance has them.
				packagesTable.setCheckedElements(selectedPackages.toArray());
			} catch ( CoreException e ) {
				// members() fails for a missing or closed project. The table and selection are
				// then left as they were and the error goes to the status manager.
				StatusManager.getManager().handle(ExceptionUtil.createMultiStatus("Failed to retrieve Integrate packages", e));
			}
		}
	}
	
	/**
	 * Reports the first unmet requirement in the order instance, package, destination; null clears
	 * the message.
	 */
	private void validatePage() {
		if ( selectedInstanceName == null ) {
			updateErrorMessage("Choose an Integrate instance");
		} else if ( selectedPackages.isEmpty() ) {
			updateErrorMessage("Choose at least one Integrate package to export");
		} else if ( StringUtils.isBlank(destFileBrowser.getText())){
			updateErrorMessage("Choose a destination directory");
		} else {
			updateErrorMessage(null);
		}
	}
}

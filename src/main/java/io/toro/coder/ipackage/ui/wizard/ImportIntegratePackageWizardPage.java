/*
 * Builds the import page on a three-column grid: a combo of connected Integrate instances, a zip
 * file browser and a start-on-import check box. Changing the instance or the file text re-runs
 * validatePage, which sets the page's error message. The wizard reads the choices through the
 * three getters on finish.
 */
package io.toro.coder.ipackage.ui.wizard;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.control.FileBrowseComposite;
import io.toro.coder.ui.control.builder.ButtonBuilder;
import io.toro.coder.ui.control.builder.CompositeBuilder;
import io.toro.coder.ui.control.builder.LabelBuilder;
import io.toro.coder.ui.wizard.AbstractCoderWizardPage;

import java.io.File;
import java.util.stream.Collectors;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class ImportIntegratePackageWizardPage extends AbstractCoderWizardPage {

	private static final String CHOOSE_ZIP = "Choose an Integrate Package to be imported";
	
	private FileBrowseComposite fileBrowser;
	private IntegrateInstance selectedInstance;
	private Button startOnImportBtn;
	
	public ImportIntegratePackageWizardPage() {
		super("Import", "Import Integrate Package", CHOOSE_ZIP);
	}

	@Override
	protected Composite createPage(Composite parent) {
		Composite container = CompositeBuilder.newComposite(
				parent).build();
		GridLayoutFactory.fillDefaults().numColumns(3).applyTo(container);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(container);
		
		LabelBuilder.newLabel(container, 
					SWT.NONE, "Integrate Instance:")
				.build();
		
		ComboViewer instanceViewer = new ComboViewer(container, SWT.READ_ONLY);
		// Spans the two remaining columns, so each row is a label plus one control.
		GridDataFactory.fillDefaults().span(2, 1).applyTo(instanceViewer.getCombo());
		instanceViewer.setContentProvider(ArrayContentProvider.getInstance());
		instanceViewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				return ((IntegrateInstance)element).getName();
			}
			@Override
			public Image getImage(Object element) {
				return CoderUIPlugin.getImage(Images.SERVER);
			}
		});
		// The connected filter is applied once, when the page is built, so an instance that
		// connects later is not listed.
		instanceViewer.setInput(getCoderWizard().getIntegrateInstanceStore().getInstances().stream().filter(instance->instance.isConnected()).collect(Collectors.toList()));
		instanceViewer.addSelectionChangedListener(e->{
			selectedInstance = (IntegrateInstance) instanceViewer.getStructuredSelection().getFirstElement();
			validatePage();
		});
		
		LabelBuilder.newLabel(container, 
				SWT.NONE, "File (.zip):")
			.build();
		
		fileBrowser = new FileBrowseComposite(container, SWT.NONE, getShell());
		GridDataFactory.fillDefaults().grab(true, false).span(2, 1).applyTo(fileBrowser);
		// Pairs a filter pattern with the name the file dialog shows for it.
		fileBrowser.setExtensionsAndNames(new String[] { "*.zip", "ZIP (*.zip)" } );
		fileBrowser.getTextControl().addModifyListener(e->{
			validatePage();
		});
		fileBrowser.getTextControl().setMessage("Drop or browse a zip file");
	
		LabelBuilder.newLabel(container, 
					SWT.NONE, "Start on import:")
				.build();
		// Starts checked, so the package starts on import unless the user clears it.
		startOnImportBtn = ButtonBuilder.newButton(container, SWT.CHECK)
			.selected(true)
			.build();
		
		// Preselects the wizard's current instance. setSelection notifies the listener above,
		// which records the instance and validates.
		this.getCoderWizard().getIntegrateInstance().ifPresent(instance->{
			instanceViewer.setSelection(new StructuredSelection(instance));
		});
		
		// Still needed when nothing was preselected, so the page opens showing the instance error.
		validatePage();
		return container;
	}

	/**
	 * Checks the instance first, then asks the browser whether its text names a valid file or URL.
	 * The message is cleared only when both pass.
	 */
	private void validatePage() {
		if ( selectedInstance == null ) {
			updateErrorMessage("Choose an Integrate instance");
		} else if ( !fileBrowser.isValidFileOrUrl() ){
			updateErrorMessage("Choose a valid Integrate Package file");
		} else {
			updateErrorMessage(null);
		}
	}
	
	public IntegrateInstance getSelectedInstance() {
		return selectedInstance;
	}
	
	/**
	 * Returns whatever the browser resolves from its text; usable only after createPage.
	 */
	public File getSelectedFile() {
		return fileBrowser.getFile();
	}
	
	public boolean isStartOnImport() {
		return startOnImportBtn.getSelection();
	}
}

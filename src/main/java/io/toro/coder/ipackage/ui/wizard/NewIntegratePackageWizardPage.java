/*
 * Builds the page for creating a package: pick a connected instance, type a name, choose whether
 * to start it. The instance combo and the Up/Down keys in the name field both set
 * selectedInstance. Every change re-runs validatePage, which checks the name's format and whether
 * the chosen instance already has a package of that name. The wizard reads the instance, name and
 * flag through the getters on finish.
 */
package io.toro.coder.ipackage.ui.wizard;

import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.control.UpDownText;
import io.toro.coder.ui.control.builder.ButtonBuilder;
import io.toro.coder.ui.control.builder.CompositeBuilder;
import io.toro.coder.ui.control.builder.LabelBuilder;
import io.toro.coder.ui.wizard.AbstractCoderWizardPage;

import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.resources.IFolder;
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
import org.eclipse.swt.widgets.Text;

public class NewIntegratePackageWizardPage extends AbstractCoderWizardPage {

	private IntegrateInstance selectedInstance;
	private Text packageNameText;
	private Button startOnCreateBtn;
	/**
	 * Requires one or more ASCII letters, digits or hyphens across the whole name: my-pkg2 passes,
	 * while my_pkg and my pkg fail.
	 */
	private Pattern namePattern = Pattern.compile("^[a-zA-Z0-9\\-]+$");
	
	protected NewIntegratePackageWizardPage() {
		super("Create", "Create Integrate Package", null);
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
		List<IntegrateInstance> instances = getCoderWizard().getIntegrateInstanceStore().getInstances().stream()
				.filter(instance->instance.isConnected())
				.collect(Collectors.toList());
		
		instanceViewer.setInput(instances);
		// Defaults to the first connected instance. The field is set directly because the
		// selection listener is only added below.
		if ( !instances.isEmpty() ) {
			selectedInstance = instances.get(0);
			instanceViewer.setSelection(new StructuredSelection(selectedInstance));
		}
		
		instanceViewer.addSelectionChangedListener(e->{
			selectedInstance = (IntegrateInstance) instanceViewer.getStructuredSelection().getFirstElement();
			validatePage();
		});
		
		UpDownText upDownNameText = new UpDownText(
				container, "Name:", 
				"Pressing Up or Down arrows while editing the name changes the instance", 
				true);
		this.packageNameText = (Text) upDownNameText.getControl();
		
		// Up and Down cycle through the connected instances, wrapping around at the ends
		upDownNameText.addUpListener(e->{
			// Guards the index arithmetic below, which would call get on an empty list.
			if ( instances.isEmpty() ) {
				return;
			}
			Object selection = instanceViewer.getStructuredSelection().getFirstElement();
			// indexOf gives -1 when nothing is selected, so Up lands on the last instance. With
			// three instances, index 0 becomes -1 and wraps to index 2. The resulting setSelection
			// fires the listener, which revalidates the name against the new instance.
			int index = instances.indexOf(selection);
			instanceViewer.setSelection(new StructuredSelection(--index < 0 ? instances.get(instances.size()-1) : instances.get(index)));
		});
		
		upDownNameText.addDownListener(e->{
			if ( instances.isEmpty() ) {
				return;
			}
			Object selection = instanceViewer.getStructuredSelection().getFirstElement();
			// With three instances, index 2 becomes 3 and wraps to index 0. With no selection, -1
			// becomes 0, so Down lands on the first instance.
			int index = instances.indexOf(selection);
			instanceViewer.setSelection(new StructuredSelection(++index >= instances.size() ? instances.get(0) : instances.get(index)));
		});
		
		packageNameText.addModifyListener(e->{
			validatePage();
		});
		
		LabelBuilder.newLabel(container, 
					SWT.NONE, "Start on create:")
				.build();
		startOnCreateBtn = ButtonBuilder.newButton(container, SWT.CHECK).build();
		// Starts checked, so the new package starts unless the user clears it.
		startOnCreateBtn.setSelection(true);
		
		// Overrides the first-instance default with the wizard's instance. The listener is
		// attached by now, so it updates selectedInstance.
		this.getCoderWizard().getIntegrateInstance().ifPresent(instance->{
			instanceViewer.setSelection(new StructuredSelection(instance));
		});
		
		// With the name still empty, this shows the blank-name error, or the instance error when
		// no instance is connected.
		validatePage();
		
		return container;
	}
	
	/**
	 * Checks in order and reports the first failure: an instance is chosen, the name is not blank,
	 * the name matches namePattern, and CoderResourceUtil finds no package of that name in the
	 * chosen instance.
	 */
	private void validatePage() {
		if ( selectedInstance == null ) {
			updateErrorMessage("Choose an Integrate instance");
		} else if ( StringUtils.isBlank(getPackageName()) ) {
			updateErrorMessage("Name cannot be blank");
		} else if ( !namePattern.matcher(getPackageName()).matches() ) {
			updateErrorMessage("Name can only contain alphanumeric and hyphen characters");
		} else if ( selectedInstance != null && !StringUtils.isBlank(getPackageName())) {
			Optional<IFolder> pckage = CoderResourceUtil.findIntegratePackageResource(selectedInstance.getName(), getPackageName());
			if ( pckage.isPresent() ) {
				updateErrorMessage("An Integrate Package with that name already exist");
			} else {
				updateErrorMessage(null);
			}
		} else {
			updateErrorMessage(null);
		}
	}
	
	public IntegrateInstance getSelectedInstance() {
		return selectedInstance;
	}
	
	public String getPackageName() {
		return packageNameText.getText();
	}

	public boolean isStartOnCreate() {
		return startOnCreateBtn.getSelection();
	}
	
	/**
	 * Puts the cursor in the name field, where Up and Down also switch instances.
	 */
	@Override
	protected void setFocus() {
		packageNameText.setFocus();
	}

}

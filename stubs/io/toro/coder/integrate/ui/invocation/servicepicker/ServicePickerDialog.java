// Stand-in for the IDE framework's service picker: a filter text and the list of the services
// a descriptor names.
package io.toro.coder.integrate.ui.invocation.servicepicker;

import java.util.Optional;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

public class ServicePickerDialog extends ElementListSelectionDialog {

    private ServicePickerDialog(final Shell shell, final ServiceGroupDescriptor descriptor) {
        super(shell, new LabelProvider());
        setTitle("Select Service");
        setMessage("Services of package " + descriptor.packageName() + " (? = any character, * = any string):");
        setEmptyListMessage("The package has no services.");
        setMultipleSelection(false);
        setElements(descriptor.services().toArray());
    }

    /** The name of the chosen service, empty when the dialog is cancelled. */
    public static Optional<String> selectServiceAsString(final Shell shell, final ServiceGroupDescriptor descriptor) {
        final ServicePickerDialog dialog = new ServicePickerDialog(shell, descriptor);
        return dialog.open() == OK ? Optional.of((String) dialog.getFirstResult()) : Optional.empty();
    }
}

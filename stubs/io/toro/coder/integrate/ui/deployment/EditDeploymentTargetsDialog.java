// Stand-in for the IDE framework's dialog that edits the deployment targets of a source instance:
// a table of name and URI with add, edit and remove; OK writes them to the instance's targets file.
package io.toro.coder.integrate.ui.deployment;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.api.deployment.DeploymentTargetCredentialStore;

import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class EditDeploymentTargetsDialog extends Dialog {

    private final IntegrateInstanceManager instanceManager;
    private final IntegrateInstance instance;
    private final List<DeploymentTarget> saved;
    private final List<DeploymentTarget> targets;
    private TableViewer viewer;

    public EditDeploymentTargetsDialog(final Shell shell, final IntegrateInstanceManager instanceManager,
            final DeploymentTargetCredentialStore credentialStore, final IntegrateInstance instance,
            final List<DeploymentTarget> targets) {
        super(shell);
        this.instanceManager = instanceManager;
        this.instance = instance;
        this.saved = List.copyOf(targets);
        this.targets = new ArrayList<>(targets);
    }

    /** The targets as saved: the edited ones after OK, the original ones otherwise. */
    public List<DeploymentTarget> getTargets() {
        return getReturnCode() == OK ? List.copyOf(targets) : saved;
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected void configureShell(final Shell shell) {
        super.configureShell(shell);
        shell.setText("Deployment Targets of " + instance.getName());
    }

    @Override
    protected Control createDialogArea(final Composite parent) {
        final Composite area = (Composite) super.createDialogArea(parent);
        GridLayoutFactory.swtDefaults().numColumns(2).applyTo(area);
        final Composite tableHolder = new Composite(area, SWT.NONE);
        GridDataFactory.fillDefaults().grab(true, true).hint(450, 200).applyTo(tableHolder);
        final TableColumnLayout layout = new TableColumnLayout();
        tableHolder.setLayout(layout);
        viewer = new TableViewer(tableHolder, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
        viewer.getTable().setHeaderVisible(true);
        viewer.setContentProvider(ArrayContentProvider.getInstance());
        column(layout, "Name", 30, target -> target.getName());
        column(layout, "URI", 70, target -> target.getRemoveServer().uri().toString());
        viewer.setInput(targets);
        viewer.addDoubleClickListener(e -> edit());

        final Composite buttons = new Composite(area, SWT.NONE);
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).applyTo(buttons);
        GridLayoutFactory.fillDefaults().applyTo(buttons);
        button(buttons, "Add...", true).addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> add()));
        final Button edit = button(buttons, "Edit...", false);
        edit.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> edit()));
        final Button remove = button(buttons, "Remove", false);
        remove.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            targets.remove(selected());
            viewer.refresh();
        }));
        viewer.addSelectionChangedListener(e -> {
            edit.setEnabled(selected() != null);
            remove.setEnabled(selected() != null);
        });
        return area;
    }

    private void column(final TableColumnLayout layout, final String title, final int weight,
            final java.util.function.Function<DeploymentTarget, String> text) {
        final TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
        column.getColumn().setText(title);
        layout.setColumnData(column.getColumn(), new ColumnWeightData(weight));
        column.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(final Object element) {
                return text.apply((DeploymentTarget) element);
            }
        });
    }

    private static Button button(final Composite parent, final String text, final boolean enabled) {
        final Button button = new Button(parent, SWT.PUSH);
        button.setText(text);
        button.setEnabled(enabled);
        GridDataFactory.fillDefaults().applyTo(button);
        return button;
    }

    private DeploymentTarget selected() {
        return (DeploymentTarget) viewer.getStructuredSelection().getFirstElement();
    }

    private void add() {
        put(null);
    }

    private void edit() {
        if (selected() != null)
            put(selected());
    }

    /** Opens the name and URI editor for a new target (null) or an existing one and applies it. */
    private void put(final DeploymentTarget old) {
        final TargetDialog dialog = new TargetDialog(old);
        if (dialog.open() != OK)
            return;
        final int index = targets.indexOf(old);
        if (index >= 0)
            targets.set(index, dialog.result);
        else
            targets.add(dialog.result);
        targets.sort(Comparator.comparing(DeploymentTarget::getName));
        viewer.refresh();
    }

    @Override
    protected void okPressed() {
        DeploymentTarget.save(instance.getName(), targets);
        super.okPressed();
    }

    /** Edits one target's name and URI; OK is enabled only while both are valid. */
    private class TargetDialog extends Dialog {

        private final DeploymentTarget old;
        private DeploymentTarget result;
        private Text name;
        private Text uri;
        private Label error;

        TargetDialog(final DeploymentTarget old) {
            super(EditDeploymentTargetsDialog.this.getShell());
            this.old = old;
        }

        @Override
        protected void configureShell(final Shell shell) {
            super.configureShell(shell);
            shell.setText(old == null ? "Add Deployment Target" : "Edit Deployment Target");
        }

        @Override
        protected Control createDialogArea(final Composite parent) {
            final Composite area = (Composite) super.createDialogArea(parent);
            GridLayoutFactory.swtDefaults().numColumns(2).applyTo(area);
            name = field(area, "Name:", old == null ? "" : old.getName());
            uri = field(area, "URI:", old == null ? "http://" : old.getRemoveServer().uri().toString());
            error = new Label(area, SWT.WRAP);
            GridDataFactory.fillDefaults().span(2, 1).grab(true, false).applyTo(error);
            return area;
        }

        private Text field(final Composite parent, final String label, final String value) {
            new Label(parent, SWT.NONE).setText(label);
            final Text text = new Text(parent, SWT.BORDER);
            text.setText(value);
            GridDataFactory.fillDefaults().grab(true, false).hint(350, SWT.DEFAULT).applyTo(text);
            text.addModifyListener(e -> validate());
            return text;
        }

        @Override
        protected void createButtonsForButtonBar(final Composite parent) {
            super.createButtonsForButtonBar(parent);
            validate();
        }

        private void validate() {
            final String message = check(name.getText().trim(), uri.getText().trim());
            error.setText(message == null ? "" : message);
            final Button ok = getButton(IDialogConstants.OK_ID);
            if (ok != null)
                ok.setEnabled(message == null);
        }

        private String check(final String targetName, final String targetUri) {
            if (targetName.isEmpty())
                return "Enter a name.";
            if (targets.stream().anyMatch(t -> t != old && t.getName().equals(targetName)))
                return "A deployment target with this name already exists.";
            if (instanceManager.getIntegrateInstanceStore().getInstanceByName(targetName).isPresent())
                return "An instance already has this name.";
            try {
                final URI parsed = new URI(targetUri);
                if (parsed.getHost() == null || !("http".equals(parsed.getScheme()) || "https".equals(parsed.getScheme())))
                    return "Enter an http or https URI with a host.";
            } catch (final java.net.URISyntaxException e) {
                return "Invalid URI: " + e.getReason();
            }
            return null;
        }

        @Override
        protected void okPressed() {
            result = new DeploymentTarget(name.getText().trim(), URI.create(uri.getText().trim()));
            super.okPressed();
        }
    }
}

// Stand-in for the IDE framework's dialog that sends a text message to a JMS destination of an
// instance's broker. Delivered messages are appended, one line each (newlines escaped), to
// <server home>/<instance>/.broker/<qualified name>.messages.
package io.toro.coder.integrate.ui.jms;

import io.toro.coder.integrate.api.IntegrateInstance;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SendJMSMessageDialog extends TitleAreaDialog {

    private final IntegrateInstance instance;
    private final String destination;
    private Text message;

    private SendJMSMessageDialog(final Shell shell, final IntegrateInstance instance, final String destination) {
        super(shell);
        this.instance = instance;
        this.destination = destination;
    }

    public static void sendJMSMessageToDestination(final Shell shell, final IntegrateInstance instance, final String qualifiedName) {
        new SendJMSMessageDialog(shell, instance, qualifiedName).open();
    }

    /** Appends the message to the destination's message file of the instance's broker. */
    public static void deliver(final String instanceName, final String qualifiedName, final String message) throws IOException {
        final Path file = Path.of(System.getProperty("io.toro.server.home"), instanceName, ".broker", qualifiedName + ".messages");
        Files.createDirectories(file.getParent());
        final String line = message.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n") + System.lineSeparator();
        Files.writeString(file, line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected void configureShell(final Shell shell) {
        super.configureShell(shell);
        shell.setText("Send JMS Message");
    }

    @Override
    protected Control createDialogArea(final Composite parent) {
        final Composite area = (Composite) super.createDialogArea(parent);
        setTitle("Send a message to " + destination);
        setMessage("Type the text of the message for the broker of " + instance.getName() + ".");
        message = new Text(area, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
        GridDataFactory.fillDefaults().grab(true, true).hint(450, 150).indent(5, 5).applyTo(message);
        message.addModifyListener(e -> getButton(IDialogConstants.OK_ID).setEnabled(!message.getText().isEmpty()));
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "Send", true).setEnabled(false);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected void okPressed() {
        try {
            deliver(instance.getName(), destination, message.getText());
            super.okPressed();
        } catch (final IOException e) {
            MessageDialog.openError(getShell(), "Send JMS Message", "The message could not be sent: " + e.getMessage());
        }
    }
}

// Stand-in for the IDE framework's picker of a broker's JMS queue or topic (filter text + list).
package io.toro.coder.integrate.ui.jms;

import io.toro.coder.ui.CoderUIPlugin;
import io.toro.martini.broker.Destination;
import io.toro.martini.broker.JmsDestination;

import java.util.List;
import java.util.Optional;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

public class JMSQueuesAndTopicsDialog extends ElementListSelectionDialog {

    private JMSQueuesAndTopicsDialog(final Shell shell) {
        super(shell, new LabelProvider() {
            @Override
            public String getText(final Object element) {
                return ((Destination) element).qualifiedName();
            }

            @Override
            public Image getImage(final Object element) {
                return CoderUIPlugin.getImage(((Destination) element).type() == JmsDestination.Type.TOPIC ? "jms_topic" : "jms_queue");
            }
        });
        setTitle("JMS Queues and Topics");
        setMessage("Select a queue or topic (? = any character, * = any string):");
        setMultipleSelection(false);
    }

    public static Optional<Destination> getJMSQueueOrTopic(final Shell shell, final List<Destination> destinations) {
        final JMSQueuesAndTopicsDialog dialog = new JMSQueuesAndTopicsDialog(shell);
        dialog.setElements(destinations.toArray());
        return dialog.open() == OK ? Optional.of((Destination) dialog.getFirstResult()) : Optional.empty();
    }
}

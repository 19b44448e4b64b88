// Stand-in for the IDE framework's help context provider that always answers one context id.
package io.toro.coder.help.provider;

import org.eclipse.help.HelpSystem;
import org.eclipse.help.IContext;
import org.eclipse.help.IContextProvider;
import org.eclipse.help.IHelpResource;

public class StaticContextProvider implements IContextProvider {

    private final String contextId;

    public StaticContextProvider(final String contextId) {
        this.contextId = contextId;
    }

    @Override
    public int getContextChangeMask() {
        return NONE;
    }

    @Override
    public IContext getContext(final Object target) {
        return context(contextId);
    }

    @Override
    public String getSearchExpression(final Object target) {
        return null;
    }

    /** The context registered for the id, or a bare context whose text is the id. */
    public static IContext context(final String contextId) {
        final IContext registered = HelpSystem.getContext(contextId);
        return registered != null ? registered : new Context(contextId);
    }

    private record Context(String getText) implements IContext {

        @Override
        public IHelpResource[] getRelatedTopics() {
            return new IHelpResource[0];
        }
    }
}

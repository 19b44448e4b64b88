// Stand-in for the IDE framework's label provider of deployment-target credential types.
package io.toro.coder.integrate.ui.deployment;

import io.toro.coder.integrate.api.deployment.DeploymentTargetCredential.CredentialType;

import org.eclipse.jface.viewers.LabelProvider;

public class DeploymentTargetCredentialLabelProvider extends LabelProvider {

    @Override
    public String getText(final Object element) {
        if (element == CredentialType.BASIC)
            return "Username and Password";
        if (element == CredentialType.OAUTH2)
            return "Access Token";
        return element == CredentialType.UNKNOWN ? "Unknown" : super.getText(element);
    }
}

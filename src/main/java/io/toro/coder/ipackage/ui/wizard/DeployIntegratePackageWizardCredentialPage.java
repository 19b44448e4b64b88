/*
 * Collects the credentials for deploying to a deployment target, as either a username and password
 * or an access token. A read-only combo picks the type, and its listener records the type,
 * excludes the other type's fields, lays the page out again and revalidates. setCredential does
 * nothing before createPage has built the controls, while makeCredential and isSaveCredentials
 * read those controls directly. validate puts an error on the page whenever a required field of
 * the chosen type is blank.
 */
package io.toro.coder.ipackage.ui.wizard;

import io.toro.coder.integrate.api.deployment.DeploymentTargetCredential.CredentialType;
import io.toro.coder.integrate.ui.deployment.DeploymentTargetCredentialLabelProvider;
import io.toro.coder.ui.control.builder.ButtonBuilder;
import io.toro.coder.ui.control.builder.LabelBuilder;
import io.toro.coder.ui.control.builder.TextBuilder;
import io.toro.coder.ui.util.GridUtil;
import io.toro.coder.ui.wizard.AbstractCoderWizardPage;
import io.toro.integrate.core.ipackage.deployment.AccessTokenCredential;
import io.toro.integrate.core.ipackage.deployment.BasicCredential;
import io.toro.integrate.core.ipackage.deployment.OAuth2Credential;

import java.util.EnumSet;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class DeployIntegratePackageWizardCredentialPage extends AbstractCoderWizardPage {

    private Text usernameText;
    private Text passwordText;
    private Text accessTokenText;
    /**
     * Starts as BASIC so the first selection shows the username and password fields; the combo
     * listener keeps it in step with the chosen type.
     */
    private CredentialType credentialType = CredentialType.BASIC;
    private ComboViewer credentialTypeViewer;
    private Button saveCredentialBtn;

    public DeployIntegratePackageWizardCredentialPage() {
        super("credential", "Credentials", "Enter credentials");
    }

    @Override
    protected Composite createPage(final Composite parent) {
        final Composite page = new Composite(parent, SWT.NONE);
        GridLayoutFactory.fillDefaults().numColumns(2).applyTo(page);

        LabelBuilder.newLabel(page, SWT.BORDER, "Credentials:")
                .layoutData(GridDataFactory.swtDefaults().create())
                .build();

        credentialTypeViewer = new ComboViewer(page, SWT.READ_ONLY);
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(credentialTypeViewer.getCombo());
        credentialTypeViewer.setLabelProvider(new DeploymentTargetCredentialLabelProvider());
        credentialTypeViewer.setContentProvider(ArrayContentProvider.getInstance());
        // Every CredentialType except UNKNOWN is offered, so the user can never pick UNKNOWN.
        credentialTypeViewer.setInput(EnumSet.complementOf(EnumSet.of(CredentialType.UNKNOWN)));

        final Label usernameLabel = LabelBuilder.newLabel(page, "Username:")
                .layoutData(GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).create())
                .build();
        usernameText = TextBuilder.newText(page, SWT.BORDER)
                .modifyListener(e -> validate())
                .layoutData(GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create())
                .build();
        final Label passwordLabel = LabelBuilder.newLabel(page, "Password:")
                .layoutData(GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).create())
                .build();
        passwordText = TextBuilder.newText(page, SWT.BORDER | SWT.PASSWORD)
                .modifyListener(e -> validate())
                .layoutData(GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create())
                .build();

        final Label accessTokenLabel = LabelBuilder.newLabel(page, "Access Token:")
                .layoutData(GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).create())
                .build();
        accessTokenText = TextBuilder.newText(page, SWT.BORDER)
                .modifyListener(e -> validate())
                .layoutData(GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create())
                .build();

        // Excludes the username and password rows for any type but BASIC, and the access-token row
        // for BASIC; page.layout() then reflows the grid around them.
        credentialTypeViewer.addSelectionChangedListener(e -> {
            credentialType = (CredentialType) credentialTypeViewer.getStructuredSelection().getFirstElement();
            final boolean basic = credentialType == CredentialType.BASIC;
            GridUtil.setExcluded(usernameLabel, !basic);
            GridUtil.setExcluded(usernameText, !basic);
            GridUtil.setExcluded(passwordLabel, !basic);
            GridUtil.setExcluded(passwordText, !basic);

            GridUtil.setExcluded(accessTokenLabel, basic);
            GridUtil.setExcluded(accessTokenText, basic);
            page.layout();
            validate();
        });
        // Setting the initial selection runs the listener above, so the access-token row starts
        // out excluded.
        credentialTypeViewer.setSelection(new StructuredSelection(credentialType));

        LabelBuilder.newLabel(page, "Save Credentials:")
                .toolTipText("Save Credentials to local storage").build();
        // The save box starts ticked, so the wizard stores the credentials unless the user clears
        // it.
        saveCredentialBtn = ButtonBuilder.newButton(page, SWT.CHECK)
                .selected(true)
                .build();
        return page;
    }

    public boolean isSaveCredentials() {
        return saveCredentialBtn.getSelection();
    }

    public void setCredential(final AccessTokenCredential credential) {
        // Before createPage has run the controls do not exist, so the call is ignored.
        if (credentialTypeViewer == null) {
            return;
        }

        // A basic credential fills the username and password and clears the token, an OAuth2
        // credential does the reverse, and any other class leaves the page as it was.
        if (credential instanceof BasicCredential) {
            final BasicCredential basicCredential = (BasicCredential) credential;
            usernameText.setText(basicCredential.username());
            passwordText.setText(basicCredential.password());
            accessTokenText.setText("");
            // Selecting the type last runs the combo listener, which updates credentialType and
            // visibility and revalidates with the new text already in place.
            credentialTypeViewer.setSelection(new StructuredSelection(CredentialType.BASIC));
        } else if (credential instanceof OAuth2Credential) {
            final OAuth2Credential oauth2Credential = (OAuth2Credential) credential;
            accessTokenText.setText(oauth2Credential.accessToken());
            usernameText.setText("");
            passwordText.setText("");
            credentialTypeViewer.setSelection(new StructuredSelection(CredentialType.OAUTH2));
        }
    }

    public AccessTokenCredential makeCredential() {
        // Builds from the currently chosen type; any type other than BASIC or OAUTH2 yields null.
        switch (credentialType) {
            case BASIC:
                return BasicCredential.create(usernameText.getText(), passwordText.getText());
            case OAUTH2:
                return OAuth2Credential.create(accessTokenText.getText());
            default:
                return null;
        }
    }

    @Override
    protected void setFocus() {
        super.setFocus();
        validate();
    }

    private void validate() {
        // The field listeners also fire during setCredential while another page may be showing, so
        // errors are only reported while this page is current; setFocus runs validation again when
        // focus is set.
        if (getContainer().getCurrentPage() != this) {
            return; // don't validate when not the current page
        }

        switch (credentialType) {
            case BASIC:
                // Checks stop at the first blank field, so a blank username hides a blank
                // password; text made only of whitespace counts as blank.
                if (StringUtils.isBlank(usernameText.getText())) {
                    updateErrorMessage("Username cannot be blank");
                    return;
                }
                if (StringUtils.isBlank(passwordText.getText())) {
                    updateErrorMessage("Password cannot be blank");
                    return;
                }

                break;
            case OAUTH2:
                if (StringUtils.isBlank(accessTokenText.getText())) {
                    updateErrorMessage("Access Token cannot be blank");
                    return;
                }
                break;
            default:
                break;
        }

        // Clears the message once every required field for the chosen type is filled.
        updateErrorMessage(null);
    }
}

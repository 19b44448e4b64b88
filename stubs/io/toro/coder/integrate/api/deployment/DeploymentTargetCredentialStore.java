// Stand-in for the IDE framework's credential store of deployment targets: one properties file,
// keys "<source instance>/<target>/<field>".
package io.toro.coder.integrate.api.deployment;

import io.toro.integrate.core.ipackage.deployment.AccessTokenCredential;
import io.toro.integrate.core.ipackage.deployment.BasicCredential;
import io.toro.integrate.core.ipackage.deployment.OAuth2Credential;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Optional;
import java.util.Properties;

public class DeploymentTargetCredentialStore {

	private final File file;

	public DeploymentTargetCredentialStore(File file) {
		this.file = file;
	}

	public synchronized Optional<AccessTokenCredential> getCredential(String instanceName, String targetName) {
		Properties props = load();
		String key = instanceName + "/" + targetName + "/";
		if (props.containsKey(key + "token")) {
			return Optional.of(OAuth2Credential.create(props.getProperty(key + "token")));
		}
		if (props.containsKey(key + "username")) {
			return Optional.of(BasicCredential.create(props.getProperty(key + "username"), props.getProperty(key + "password")));
		}
		return Optional.empty();
	}

	public synchronized void saveCredential(String instanceName, DeploymentTargetCredential credential)
			throws DeploymentTargetCredentialException {
		Properties props = load();
		String key = instanceName + "/" + credential.name() + "/";
		props.keySet().removeIf(k -> ((String) k).startsWith(key));
		if (credential.credential() instanceof BasicCredential basic) {
			props.setProperty(key + "username", basic.username());
			props.setProperty(key + "password", basic.password());
		} else if (credential.credential() instanceof OAuth2Credential oauth) {
			props.setProperty(key + "token", oauth.accessToken());
		}
		file.getParentFile().mkdirs();
		try (Writer out = new FileWriter(file)) {
			props.store(out, "deployment target credentials");
		} catch (IOException e) {
			throw new DeploymentTargetCredentialException("Cannot save credentials to " + file, e);
		}
	}

	private Properties load() {
		Properties props = new Properties();
		if (file.isFile()) {
			try (Reader in = new FileReader(file)) {
				props.load(in);
			} catch (IOException e) {
				// an unreadable file holds no credentials
			}
		}
		return props;
	}
}

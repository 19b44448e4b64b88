// Part of the stand-in package server: reads and writes a package's conf/package.xml.
package io.toro.martini.server;

import io.toro.martini.broker.Destination;
import io.toro.martini.ipackage.Package.Configuration;
import io.toro.martini.ipackage.PackageDependency;
import io.toro.martini.ipackage.PackageDescriptor;
import io.toro.martini.ipackage.PackageState;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * read parses the whole file with a default DOM builder and finds elements by tag name anywhere
 * under the root, reading a blank or missing single element as null and a missing list parent as
 * an empty list, while write builds a new document with the same tag names, leaves out null text
 * and null dependency attributes, creates the parent folder and writes the result indented.
 */
class PackageXml {

	static Configuration read(File file) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		Set<PackageDependency> dependencies = new LinkedHashSet<>();
		NodeList deps = root.getElementsByTagName("dependency");
		for (int i = 0; i < deps.getLength(); i++) {
			Element dep = (Element) deps.item(i);
			PackageDescriptor descriptor = new PackageDescriptor.Builder(dep.getAttribute("name"), attribute(dep, "marketplace-id"))
					.version(attribute(dep, "version")).build();
			dependencies.add(new PackageDependency(descriptor, PackageState.valueOf(dep.getAttribute("required-state"))));
		}
		Set<Destination> destinations = new LinkedHashSet<>();
		texts(root, "destination").forEach(d -> destinations.add(Destination.of(d)));
		String documentation = text(root, "documentation-page");
		return Configuration.builder()
				.marketplaceId(text(root, "marketplace-id"))
				.version(text(root, "version"))
				.documentationPage(documentation == null ? null : URI.create(documentation))
				.stateOnStartup(PackageState.valueOf(text(root, "state-on-startup")))
				.dependencies(dependencies)
				.startupServices(texts(child(root, "startup-services"), "service"))
				.shutdownServices(texts(child(root, "shutdown-services"), "service"))
				.jmsDestinations(destinations)
				.springContextFiles(new LinkedHashSet<>(texts(root, "spring-context-file")))
				.build();
	}

	static void write(File file, Configuration config) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("package");
		doc.appendChild(root);
		add(root, "marketplace-id", config.marketplaceId());
		add(root, "version", config.version());
		add(root, "documentation-page", config.documentationPage() == null ? null : config.documentationPage().toString());
		add(root, "state-on-startup", config.stateOnStartup().name());
		Element deps = add(root, "dependencies", null);
		for (PackageDependency dependency : config.dependencies()) {
			Element dep = add(deps, "dependency", null);
			PackageDescriptor descriptor = dependency.getPackageDescriptor();
			dep.setAttribute("name", descriptor.getName());
			if (descriptor.getMarketPlaceId() != null) {
				dep.setAttribute("marketplace-id", descriptor.getMarketPlaceId());
			}
			if (descriptor.getVersion() != null) {
				dep.setAttribute("version", descriptor.getVersion());
			}
			dep.setAttribute("required-state", dependency.getRequiredStateOnStart().name());
		}
		Element startup = add(root, "startup-services", null);
		config.startupServices().forEach(s -> add(startup, "service", s));
		Element shutdown = add(root, "shutdown-services", null);
		config.shutdownServices().forEach(s -> add(shutdown, "service", s));
		Element jms = add(root, "jms-destinations", null);
		config.jmsDestinations().forEach(d -> add(jms, "destination", d.qualifiedName()));
		Element spring = add(root, "spring-context-files", null);
		config.springContextFiles().forEach(f -> add(spring, "spring-context-file", f));
		file.getParentFile().mkdirs();
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.transform(new DOMSource(doc), new StreamResult(file));
	}

	private static Element add(Element parent, String name, String text) {
		Element element = parent.getOwnerDocument().createElement(name);
		if (text != null) {
			element.setTextContent(text);
		}
		parent.appendChild(element);
		return element;
	}

	private static String attribute(Element element, String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	private static Element child(Element parent, String name) {
		return (Element) parent.getElementsByTagName(name).item(0);
	}

	private static String text(Element parent, String name) {
		Element element = child(parent, name);
		return element == null || element.getTextContent().isBlank() ? null : element.getTextContent().trim();
	}

	private static List<String> texts(Element parent, String name) {
		List<String> texts = new ArrayList<>();
		if (parent != null) {
			NodeList nodes = parent.getElementsByTagName(name);
			for (int i = 0; i < nodes.getLength(); i++) {
				texts.add(nodes.item(i).getTextContent().trim());
			}
		}
		return texts;
	}
}

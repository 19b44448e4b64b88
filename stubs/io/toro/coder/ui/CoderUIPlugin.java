// Stand-in for the IDE framework's UI plug-in: activator of the stand-ins bundle and source of
// its images (placeholder icons drawn in code, see Images).
package io.toro.coder.ui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

import io.toro.martini.server.StandInServer;

public class CoderUIPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "io.toro.coder.stubs";

	private static CoderUIPlugin instance;
	private static final Map<String, ImageDescriptor> DESCRIPTORS = new ConcurrentHashMap<>();
	private static final Map<ImageDescriptor, Image> IMAGES = new ConcurrentHashMap<>();

	public static CoderUIPlugin getInstance() {
		return instance;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		instance = this;
		StandInServer.start(context);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		IMAGES.values().forEach(Image::dispose);
		IMAGES.clear();
		super.stop(context);
	}

	public static ImageDescriptor getImageDescriptor(String key) {
		return DESCRIPTORS.computeIfAbsent(key, Images::create);
	}

	public static ImageDescriptor getDisabledImageDescriptor(String key) {
		return ImageDescriptor.createWithFlags(getImageDescriptor(key), SWT.IMAGE_DISABLE);
	}

	public static Image getImage(String key) {
		return getImage(getImageDescriptor(key));
	}

	/** Images are cached by descriptor (descriptors compare by value) and disposed when the bundle stops. */
	public static Image getImage(ImageDescriptor descriptor) {
		return IMAGES.computeIfAbsent(descriptor, d -> d.createImage(true, Display.getDefault()));
	}

	/** quadrant: one of IDecoration's TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT. */
	public static Image getImageWithOverlay(String baseKey, String overlayKey, int quadrant) {
		return getImage(new DecorationOverlayIcon(getImage(baseKey), getImageDescriptor(overlayKey), quadrant));
	}
}

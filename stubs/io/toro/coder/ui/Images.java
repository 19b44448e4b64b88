// Stand-in for the IDE framework's image keys. The icons are placeholders drawn in code: each key
// gets a small square in a colour derived from the key (overlays 7x7, wizard banners 48x48).
package io.toro.coder.ui;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;

public final class Images {

	public static final String INTEGRATE_PACKAGE = "integrate_package";
	public static final String INTEGRATE_PACKAGE_WIZARD = "integrate_package_wizard";
	public static final String SERVER = "server";
	public static final String WARNING = "warning";
	public static final String ERROR_OVERLAY = "error_overlay";
	public static final String WARNING_OVERLAY = "warning_overlay";
	public static final String STARTED_OVERLAY = "started_overlay";
	public static final String STOPPED_OVERLAY = "stopped_overlay";

	private Images() {
	}

	static ImageDescriptor create(String key) {
		int size = key.endsWith("_overlay") ? 7 : key.endsWith("_wizard") ? 48 : 16;
		RGB fill = new RGB((key.hashCode() & 0x7fffffff) % 360, 0.7f, 0.9f);
		RGB border = new RGB(fill.red * 3 / 5, fill.green * 3 / 5, fill.blue * 3 / 5);
		PaletteData palette = new PaletteData(0xFF0000, 0xFF00, 0xFF);
		ImageData data = new ImageData(size, size, 24, palette);
		int inner = palette.getPixel(fill);
		int edge = palette.getPixel(border);
		for (int x = 0; x < size; x++) {
			for (int y = 0; y < size; y++) {
				boolean onEdge = x == 0 || y == 0 || x == size - 1 || y == size - 1;
				data.setPixel(x, y, onEdge ? edge : inner);
			}
		}
		return ImageDescriptor.createFromImageData(data);
	}
}

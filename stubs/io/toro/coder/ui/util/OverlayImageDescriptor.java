// Stand-in for the IDE framework's overlay icon: a base image with small images drawn on its corners.
package io.toro.coder.ui.util;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.swt.graphics.Image;

public class OverlayImageDescriptor extends DecorationOverlayIcon {

	private OverlayImageDescriptor(Image base, ImageDescriptor[] overlays) {
		super(base, overlays);
	}

	public static class Builder {
		private final Image base;
		private final ImageDescriptor[] overlays = new ImageDescriptor[5];

		public Builder(Image base) {
			this.base = base;
		}

		public Builder topLeft(ImageDescriptor overlay) {
			overlays[IDecoration.TOP_LEFT] = overlay;
			return this;
		}

		public Builder topRight(ImageDescriptor overlay) {
			overlays[IDecoration.TOP_RIGHT] = overlay;
			return this;
		}

		public ImageDescriptor build() {
			return new OverlayImageDescriptor(base, overlays.clone());
		}
	}
}

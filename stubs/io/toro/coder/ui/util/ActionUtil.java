// Stand-in for the IDE framework's action helpers: a small builder for JFace actions.
package io.toro.coder.ui.util;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.xtext.xbase.lib.Procedures.Procedure1;

public final class ActionUtil {

	private ActionUtil() {
	}

	/** A push action with the given text, configured by the builder. */
	public static Action newAction(String text, Procedure1<? super ActionBuilder> init) {
		ActionBuilder builder = new ActionBuilder();
		init.apply(builder);
		Action action = new Action(text) {
			@Override
			public void run() {
				if (builder.run != null) {
					builder.run.run();
				}
			}
		};
		action.setImageDescriptor(builder.image);
		action.setDisabledImageDescriptor(builder.disabledImage);
		return action;
	}

	public static class ActionBuilder {
		private ImageDescriptor image;
		private ImageDescriptor disabledImage;
		private Runnable run;

		public void setImage(ImageDescriptor image) {
			this.image = image;
		}

		public void setDisabledImage(ImageDescriptor disabledImage) {
			this.disabledImage = disabledImage;
		}

		public void onRun(Runnable run) {
			this.run = run;
		}
	}
}

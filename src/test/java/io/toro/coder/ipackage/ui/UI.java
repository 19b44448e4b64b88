package io.toro.coder.ipackage.ui;

import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Display;

/**
 * Test helper: runs the UI thread's event loop until a condition holds.
 */
final class UI {

	static void waitUntil(BooleanSupplier condition) {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			if (!display.readAndDispatch()) {
				display.timerExec(20, () -> { });
				display.sleep();
			}
		}
	}
}

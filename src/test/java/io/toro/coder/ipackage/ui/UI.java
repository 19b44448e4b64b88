package io.toro.coder.ipackage.ui;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

/**
 * Test helpers for the UI thread of the running workbench.
 */
public final class UI {

	/**
	 * Runs the event loop until the condition holds (20 s at most).
	 */
	public static void waitUntil(BooleanSupplier condition) {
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

	/**
	 * Hands the next dialog shell that opens to the action, from the event loop, so that a modal dialog
	 * opened by the code under test can be answered.
	 */
	public static void onNextShell(Consumer<Shell> action) {
		Display display = Display.getCurrent();
		List<Shell> before = List.of(display.getShells());
		Runnable[] poll = new Runnable[1];
		poll[0] = () -> {
			for (Shell shell : display.getShells()) {
				if (!before.contains(shell) && shell.isVisible() && shell.getData() instanceof Dialog) {
					try {
						action.accept(shell);
					} catch (RuntimeException | AssertionError e) {
						// a dialog left open would block the test that opened it
						shell.close();
						throw e;
					}
					return;
				}
			}
			display.timerExec(50, poll[0]);
		};
		display.timerExec(50, poll[0]);
	}

	/**
	 * Like onNextShell, for the dialog of that title (another, such as a progress dialog, may come
	 * first).
	 */
	public static void onShell(String title, Consumer<Shell> action) {
		onNextShell(shell -> {
			if (shell.getText().equals(title)) {
				action.accept(shell);
			} else {
				onShell(title, action);
			}
		});
	}

	/**
	 * Answers the next dialog with the button of that label (mnemonics ignored).
	 */
	public static void answerNextDialog(String label) {
		onNextShell(shell -> press(shell, label));
	}

	public static void press(Composite parent, String label) {
		Button button = find(parent, Button.class, it -> it.getText().replace("&", "").equals(label));
		if (button == null) {
			throw new AssertionError("no button " + label);
		}
		button.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * The first control of that type under the parent, depth first, that passes the test.
	 */
	public static <T extends Control> T find(Composite parent, Class<T> type, Predicate<T> test) {
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child) && test.test(type.cast(child))) {
				return type.cast(child);
			}
			if (child instanceof Composite) {
				T found = find((Composite) child, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}

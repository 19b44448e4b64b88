// Stand-in for the IDE framework's shared UI strings.
package io.toro.coder.messages;

public final class Messages {

	private Messages() {
	}

	public static String add() {
		return "Add";
	}

	public static String delete() {
		return "Delete";
	}

	public static String edit() {
		return "Edit";
	}

	public static String open() {
		return "Open";
	}

	public static String error() {
		return "Error";
	}

	public static String moveUp() {
		return "Move Up";
	}

	public static String moveDown() {
		return "Move Down";
	}

	public static String sendMessage() {
		return "Send Message";
	}

	public static String generalConfig() {
		return "General Configuration";
	}

	public static String advancedConfig() {
		return "Advanced Configuration";
	}

	public static String revert() {
		return "Revert";
	}

	public static String revertAllTooltip() {
		return "Discard all unsaved changes";
	}

	public static String revertAllTitle() {
		return "Revert All";
	}

	public static String revertAll() {
		return "Discard all unsaved changes and restore the saved values?";
	}
}

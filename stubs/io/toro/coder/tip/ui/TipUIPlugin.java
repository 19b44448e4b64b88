// Stand-in for the IDE framework's tips service. Tips are not part of this plug-in, so suggesting one does nothing.
package io.toro.coder.tip.ui;

public final class TipUIPlugin {

	private TipUIPlugin() {
	}

	public static void suggestTips(boolean force, String... tipIds) {
	}
}

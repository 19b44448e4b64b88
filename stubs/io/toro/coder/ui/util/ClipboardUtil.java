// Stand-in for the IDE framework's clipboard helper.
package io.toro.coder.ui.util;

import java.util.List;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.Transfer;

public final class ClipboardUtil {

	private ClipboardUtil() {
	}

	/** data.get(i) is put on the clipboard in the format transfers.get(i). */
	public static void setContents(Clipboard clipboard, List<?> data, List<? extends Transfer> transfers) {
		clipboard.setContents(data.toArray(), transfers.toArray(new Transfer[0]));
	}
}

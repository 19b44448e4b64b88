// Stand-in for the IDE framework's URI helpers.
package io.toro.coder.core.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;

public final class URIUtil {

	private URIUtil() {
	}

	/** True when the URI's host is this machine (loopback or one of its interface addresses). */
	public static boolean isLocal(URI uri) {
		if (uri == null || uri.getHost() == null) {
			return false;
		}
		try {
			InetAddress address = InetAddress.getByName(uri.getHost());
			return address.isLoopbackAddress() || address.isAnyLocalAddress() || NetworkInterface.getByInetAddress(address) != null;
		} catch (IOException e) {
			return false;
		}
	}
}

// Stand-in for the package server's package state: what a package is or should be at startup.
package io.toro.martini.ipackage;

public enum PackageState {
	STARTED, LOADED, UNLOADED;

	public static boolean isStartable(PackageState state) {
		return state != STARTED;
	}

	public static boolean isStoppable(PackageState state) {
		return state == STARTED;
	}
}

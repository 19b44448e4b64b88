// Stand-in for the package server's kinds of package lifecycle change.
package io.toro.martini.ipackage;

public enum PackageLifecycleEventType {
	LOAD, START, STOP, UNLOAD
}

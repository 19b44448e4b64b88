// Stand-in for the package server's kinds of package configuration change.
package io.toro.martini.ipackage;

public enum PackageConfigEventType {
	CREATED, MODIFIED, DELETED
}

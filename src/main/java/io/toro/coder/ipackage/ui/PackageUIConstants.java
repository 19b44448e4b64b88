/*
 * Shared editor and command identifiers, and the package statuses that count as failed.
 */
package io.toro.coder.ipackage.ui;

import com.google.common.collect.ImmutableSet;

import io.toro.martini.ipackage.Package.Status;

public interface PackageUIConstants
{

	public static final String ID_PACKAGE_CONFIGURATION_EDITOR = "io.toro.coder.ipackage.ui.editor.IntegratePackageConfigurationEditor";

	public static final String ID_COMMAND_PARAM_PKG_OP_TYPE = "io.toro.coder.package.ui.commands.PackageOperation.type";

	/**
	 * Both an outright error and a start that finished with errors count as failure.
	 */
	public static final ImmutableSet<Status> FAILED_PACKAGE_STATUS = ImmutableSet.of(Status.ERROR, Status.STARTED_WITH_ERROR);

}

package io.toro.coder.ipackage.ui;

public interface PackageUIConstants
{

	/**
	 * Equals the fully qualified name of the package configuration editor class.
	 */
	public static final String ID_PACKAGE_CONFIGURATION_EDITOR = "io.toro.coder.ipackage.ui.editor.IntegratePackageConfigurationEditor";

	public static final String ID_COMMAND_PARAM_PKG_OP_TYPE = "io.toro.coder.package.ui.commands.PackageOperation.type";

}

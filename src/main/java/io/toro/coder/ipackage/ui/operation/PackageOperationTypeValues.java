/*
 * Supplies the allowed values of the package operation command parameter, mapping each display
 * label to the string that PackageOperationHandler switches on.
 */
package io.toro.coder.ipackage.ui.operation;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.eclipse.core.commands.IParameterValues;

public class PackageOperationTypeValues implements IParameterValues {

    public static final String START_PACKAGE = "start";
    public static final String STOP_PACKAGE = "stop";
    public static final String RESTART_PACKAGE = "restart";
    public static final String DELETE_PACKAGE = "delete";
    public static final String CONFIGURE_PACKAGE = "configure";

    @Override
    public Map<String, String> getParameterValues() {
        // Keys are the display names and values are the parameter values. ImmutableMap keeps this
        // insertion order.
        return ImmutableMap.of(
            "Start", START_PACKAGE,
            "Stop", STOP_PACKAGE,
            "Restart", RESTART_PACKAGE,
            "Delete", DELETE_PACKAGE,
            "Configure", CONFIGURE_PACKAGE);
    }
}

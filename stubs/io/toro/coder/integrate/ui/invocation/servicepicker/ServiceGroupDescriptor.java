// Stand-in for the IDE framework's description of a group of services to pick from: the services
// of one package of an instance.
package io.toro.coder.integrate.ui.invocation.servicepicker;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.ui.invocation.InvocableServiceUtil;

import java.util.List;

public record ServiceGroupDescriptor(IntegrateInstance instance, String packageName) {

    public static ServiceGroupDescriptor forIntegratePackage(final IntegrateInstance instance, final String packageName) {
        return new ServiceGroupDescriptor(instance, packageName);
    }

    /** The service names of the package, sorted. */
    public List<String> services() {
        return List.copyOf(InvocableServiceUtil.getServices(InvocableServiceUtil.serverFolder(instance.getName(), packageName)).keySet());
    }
}

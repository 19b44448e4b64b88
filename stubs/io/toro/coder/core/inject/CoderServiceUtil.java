// Stand-in for the IDE framework's service lookup: finds a service in the OSGi service registry.
package io.toro.coder.core.inject;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

public class CoderServiceUtil {

	public static <T> T getBundleService(Class<T> type) {
		BundleContext context = FrameworkUtil.getBundle(CoderServiceUtil.class).getBundleContext();
		ServiceReference<T> ref = context.getServiceReference(type);
		return ref == null ? null : context.getService(ref);
	}
}

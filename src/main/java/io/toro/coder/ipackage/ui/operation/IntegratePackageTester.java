/*
 * Answers the isPackageStarted and isPackageStopped property tests for integrate package
 * resources, as used by expression-based enablement. test rejects receivers that are not integrate
 * package resources. It then looks the package up by the instance and package names from the
 * resource's path and checks its status. A missing package or any other property name gives false.
 */
package io.toro.coder.ipackage.ui.operation;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.ipackage.api.IntegratePackageManager;
import io.toro.martini.ipackage.Package.Status;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.resources.IResource;

public class IntegratePackageTester extends PropertyTester {

    public final static String IS_PACKAGE_STARTED = "isPackageStarted";
    public final static String IS_PACKAGE_STOPPED = "isPackageStopped";

    /**
     * Filled lazily by getPackageManager on first use and reused for later tests.
     */
    private IntegratePackageManager packageManager;

    @Override
    public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
        if (!(receiver instanceof IResource)) {
            return false;
        }

        IResource resource = (IResource) receiver;

        if(!CoderResourceUtil.isIntegratePackage(resource)) {
            return false;
        }

        String instanceName = CoderResourceUtil.getInstanceName(resource.getFullPath());
        String packageName = CoderResourceUtil.getIntegratePackageName(resource.getFullPath());

        return getPackageManager().getPackage(instanceName, packageName)
            .map(pckage -> {
                // A package started with errors counts as started, and one in ERROR counts as
                // stopped. So STARTED, STARTED_WITH_ERROR, ERROR and any status whose isStopped
                // holds each satisfy one of the two properties.
                switch(property) {
                    case IS_PACKAGE_STARTED:
                        if(pckage.status() == Status.STARTED || pckage.status() == Status.STARTED_WITH_ERROR) {
                            return true;
                        }
                        break;
                    case IS_PACKAGE_STOPPED:
                        if(pckage.status().isStopped() || pckage.status() == Status.ERROR) {
                            return true;
                        }
                        break;
                }
                return false;
            })
            .orElseGet(() -> false);
    }

    private IntegratePackageManager getPackageManager() {
        if (packageManager == null) {
            packageManager = CoderServiceUtil.getBundleService(IntegratePackageManager.class);
        }
        return packageManager;
    }
}

/*
 * Decides whether a problem marker has a quick fix by reading its requiredPackageName attribute.
 * When that value is present, it wraps the name in a single AddDependencyToPackageResolution.
 */
package io.toro.coder.ipackage.ui.problem;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.resources.IMarker;
import org.eclipse.ui.IMarkerResolution;
import org.eclipse.ui.IMarkerResolutionGenerator2;

public class DependencyProblemResolutionGenerator implements IMarkerResolutionGenerator2 {

  @Override
  public boolean hasResolutions(final IMarker marker) {
    // A missing attribute defaults to an empty string, so absent, empty and whitespace-only values
    // all report no resolutions.
    String _attribute = marker.getAttribute("io.toro.coder.dependency.requiredPackageName", "");
    boolean _isBlank = StringUtils.isBlank(_attribute);
    return (!_isBlank);
  }

  @Override
  public IMarkerResolution[] getResolutions(final IMarker marker) {
    IMarkerResolution[] _xblockexpression = null;
    {
      IMarkerResolution[] resolutions = null;
      final String requiredPackageName = marker.getAttribute("io.toro.coder.dependency.requiredPackageName", "");
      boolean _isBlank = StringUtils.isBlank(requiredPackageName);
      final boolean hasValue = (!_isBlank);
      if (hasValue) {
        AddDependencyToPackageResolution resolution = new AddDependencyToPackageResolution(requiredPackageName);
        resolutions = new IMarkerResolution[] { resolution };
      } else {
        // A blank attribute yields an empty array rather than null; for example, a value of "  "
        // gives zero resolutions.
        resolutions = new IMarkerResolution[0];
      }
      _xblockexpression = resolutions;
    }
    return _xblockexpression;
  }
}

/*
 * Picks the navigator help context id for a selected workspace resource. getContextId runs the
 * CoderResourceUtil predicates in a fixed priority order: core package, package, web, conf and
 * solr folders, package folders, then the properties, caches config and config XML paths. If none
 * of these match, it tries a Spring context file check. It returns the id of the first match, or
 * null when nothing matches or the target is not an IResource. The selection argument is not read.
 */
package io.toro.coder.ipackage.ui.help;

import com.google.common.base.Objects;

import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.help.provider.StructuredSelectionContextProvider;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Help context provider for Package navigator.
 */
public class PackageNavigatorHelpContextProvider implements StructuredSelectionContextProvider {

  /**
   * Each nested else branch copies its inner result outward, so whichever test matches first
   * decides the id and later tests never run.
   */
  @Override
  public String getContextId(Object target, IStructuredSelection selection) {
    // Stays null for any target that is not an IResource.
    String result = null;

    if (target instanceof IResource) {
      // Only the path-based checks and the Spring file check use this path.
      IPath fullPath = ((IResource) target).getFullPath();

      String coreResult = null;
      // This test comes first, so a resource that passes both the core and the plain package tests
      // gets the core id.
      boolean isCorePackage = CoderResourceUtil.isIntegrateCorePackage((IResource) target);
      if (isCorePackage) {
        coreResult = PackageHelpContexts.NAVIGATOR_CORE_MARTINI_PACKAGE;
      } else {
        String packageResult = null;
        boolean isPackage = CoderResourceUtil.isIntegratePackage((IResource) target);
        if (isPackage) {
          packageResult = PackageHelpContexts.NAVIGATOR_MARTINI_PACKAGE;
        } else {
          String webDirResult = null;
          boolean isWebFolder = CoderResourceUtil.isWebFolder((IResource) target);
          if (isWebFolder) {
            webDirResult = PackageHelpContexts.NAVIGATOR_MARTINI_PACKAGE_WEB_DIR;
          } else {
            String confDirResult = null;
            boolean isConfFolder = CoderResourceUtil.isConfFolder((IResource) target);
            if (isConfFolder) {
              confDirResult = PackageHelpContexts.NAVIGATOR_MARTINI_PACKAGE_CONF_DIR;
            } else {
              String solrDirResult = null;
              boolean isSolrFolder = CoderResourceUtil.isSolrFolder((IResource) target);
              if (isSolrFolder) {
                solrDirResult = PackageHelpContexts.NAVIGATOR_MARTINI_PACKAGE_SOLR_DIR;
              } else {
                String directoriesResult = null;
                boolean isPackageFolder = CoderResourceUtil.isPackageFolder((IResource) target);
                if (isPackageFolder) {
                  directoriesResult = PackageHelpContexts.NAVIGATOR_MARTINI_PACKAGE_DIRECTORIES;
                } else {
                  String propertiesResult = null;
                  // From here on the tests look at the path rather than the resource.
                  boolean isPackagePropertiesPath = CoderResourceUtil.isPackagePropertiesPath(fullPath);
                  if (isPackagePropertiesPath) {
                    propertiesResult = PackageHelpContexts.NAVIGATOR_MARTINI_PACKAGE_PROPERTIES_FILE;
                  } else {
                    String cachesResult = null;
                    boolean isPackageCachesConfPath = CoderResourceUtil.isPackageCachesConfPath(fullPath);
                    if (isPackageCachesConfPath) {
                      cachesResult = PackageHelpContexts.NAVIGATOR_MARTINI_PACKAGE_CACHES_CONF_FILE;
                    } else {
                      String xmlResult = null;
                      boolean isPackageConfigXmlPath = CoderResourceUtil.isPackageConfigXmlPath(fullPath);
                      if (isPackageConfigXmlPath) {
                        xmlResult = PackageHelpContexts.NAVIGATOR_MARTINI_PACKAGE_XML_FILE;
                      } else {
                        String springResult = null;
                        // Last resort: only files, not folders, whose path is in a conf folder can
                        // get the Spring context id.
                        if ((target instanceof IFile) && CoderResourceUtil.isConfFolderPath(fullPath)) {
                          // Lowercasing makes the name match case-insensitive, so "AppContext.xml"
                          // contains "context".
                          String filename = fullPath.lastSegment().toLowerCase();
                          String springFileResult = null;
                          // The extension check is case-sensitive and null-safe, so "beans.XML" or
                          // a file with no extension fails. Only paths with exactly four segments
                          // qualify, such as "/p/a/b/app-spring.xml".
                          if ((fullPath.segmentCount() == 4) && Objects.equal(fullPath.getFileExtension(), "xml")
                              && (filename.contains("spring") || filename.contains("context"))) {
                            springFileResult = PackageHelpContexts.NAVIGATOR_MARTINI_PACKAGE_SPRING_CONTEXT_FILE;
                          }
                          // Stays null when the name, extension or depth check fails, so the
                          // method returns null.
                          springResult = springFileResult;
                        }
                        // The inner result, either a match or null, flows back out through each
                        // level until it becomes result.
                        xmlResult = springResult;
                      }
                      cachesResult = xmlResult;
                    }
                    propertiesResult = cachesResult;
                  }
                  directoriesResult = propertiesResult;
                }
                solrDirResult = directoriesResult;
              }
              confDirResult = solrDirResult;
            }
            webDirResult = confDirResult;
          }
          packageResult = webDirResult;
        }
        coreResult = packageResult;
      }
      result = coreResult;
    }

    return result;
  }
}

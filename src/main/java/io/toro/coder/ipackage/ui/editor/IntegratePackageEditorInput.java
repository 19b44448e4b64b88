/*
 * Editor input naming a package on an integrate instance, either by names alone or with a package
 * object that the editor then uses without a lookup. The input is its own persistable element:
 * saveState delegates to the factory, which stores only the two names, so a restored input carries
 * a null package. Equality and the hash code use only the instance and package names.
 */
package io.toro.coder.ipackage.ui.editor;

import io.toro.martini.ipackage.Package;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableElement;

@SuppressWarnings("all")
public class IntegratePackageEditorInput implements IEditorInput, IPersistableElement {
  private String integrateInstanceName;
  
  private String integratePackageName;
  
  private Package integratePackage;
  
  public IntegratePackageEditorInput(final String integrateInstanceName, final String integratePackageName) {
    this.integrateInstanceName = integrateInstanceName;
    this.integratePackageName = integratePackageName;
  }
  
  /**
   * Takes the package name from the package object, so integratePackage must not be null.
   */
  public IntegratePackageEditorInput(final String integrateInstanceName, final Package integratePackage) {
    this.integrateInstanceName = integrateInstanceName;
    this.integratePackage = integratePackage;
    this.integratePackageName = integratePackage.name();
  }
  
  @Override
  public <T extends Object> T getAdapter(final Class<T> adapter) {
    return null;
  }
  
  @Override
  public void saveState(final IMemento memento) {
    IntegratePackageEditorInputFactory.saveState(memento, this);
  }
  
  @Override
  public String getFactoryId() {
    return IntegratePackageEditorInputFactory.ID;
  }
  
  @Override
  public boolean exists() {
    return false;
  }
  
  @Override
  public ImageDescriptor getImageDescriptor() {
    return null;
  }
  
  /**
   * Builds "instance/package", for example "dev/orders". A null package name becomes empty, giving
   * "dev/", while a null instance name prints as "null". The result also serves as the tooltip and
   * the editor's part name.
   */
  @Override
  public String getName() {
    return new StringBuilder(String.valueOf(this.integrateInstanceName)).append("/")
      .append(StringUtils.defaultIfEmpty(this.integratePackageName, "")).toString();
  }
  
  @Override
  public IPersistableElement getPersistable() {
    return this;
  }
  
  @Override
  public String getToolTipText() {
    return this.getName();
  }
  
  public String getIntegrateInstanceName() {
    return this.integrateInstanceName;
  }
  
  public String getIntegratePackageName() {
    return this.integratePackageName;
  }
  
  public Package getIntegratePackage() {
    return this.integratePackage;
  }
  
  /**
   * Uses the same two fields as equals, so inputs built from the same names match whether or not a
   * package object was supplied.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((this.integrateInstanceName == null) ? 0 : this.integrateInstanceName.hashCode());
    result = prime * result + ((this.integratePackageName == null) ? 0 : this.integratePackageName.hashCode());
    return result;
  }
  
  @Override
  public boolean equals(final Object obj) {
    if ((this == obj)) {
      return true;
    }
    if ((obj == null)) {
      return false;
    }
    // An exact class match is required, so a subclass instance never equals this one.
    boolean _notEquals = (this.getClass() != obj.getClass());
    if (_notEquals) {
      return false;
    }
    IntegratePackageEditorInput other = ((IntegratePackageEditorInput) obj);
    if ((this.integrateInstanceName == null)) {
      if ((other.integrateInstanceName != null)) {
        return false;
      }
    } else {
      boolean _equals_2 = this.integrateInstanceName.equals(other.integrateInstanceName);
      boolean _not = (!_equals_2);
      if (_not) {
        return false;
      }
    }
    if ((this.integratePackageName == null)) {
      if ((other.integratePackageName != null)) {
        return false;
      }
    } else {
      boolean _equals_3 = this.integratePackageName.equals(other.integratePackageName);
      boolean _not_1 = (!_equals_3);
      if (_not_1) {
        return false;
      }
    }
    return true;
  }
}

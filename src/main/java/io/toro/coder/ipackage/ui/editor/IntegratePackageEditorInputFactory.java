/*
 * Recreates package editor inputs from a memento, reading the instance and package names that
 * saveState writes under two fixed keys. ID is the class's fully qualified name and is returned by
 * the input's getFactoryId, which lets the workbench route a stored input back to this factory.
 */
package io.toro.coder.ipackage.ui.editor;

import com.google.common.base.Objects;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;

@SuppressWarnings("all")
public class IntegratePackageEditorInputFactory implements IElementFactory {
  private final static String KEY_INSTANCE_NAME = "instanceName";
  
  private final static String KEY_PACKAGE_NAME = "packageName";
  
  public final static String ID = IntegratePackageEditorInputFactory.class.getName();
  
  @Override
  public IAdaptable createElement(final IMemento memento) {
    final String instanceName = memento.getString(IntegratePackageEditorInputFactory.KEY_INSTANCE_NAME);
    final String packageName = memento.getString(IntegratePackageEditorInputFactory.KEY_PACKAGE_NAME);
    // Returns null only when both names are missing; if just one is missing, an input is still
    // built with that name null.
    boolean _and = false;
    boolean _equals = Objects.equal(instanceName, null);
    if (!_equals) {
      _and = false;
    } else {
      boolean _equals_1 = Objects.equal(packageName, null);
      _and = _equals_1;
    }
    if (_and) {
      return null;
    }
    return new IntegratePackageEditorInput(instanceName, packageName);
  }
  
  /**
   * Stores only the names and never the package object, so createElement always builds a
   * names-only input.
   */
  public static void saveState(final IMemento memento, final IntegratePackageEditorInput input) {
    memento.putString(IntegratePackageEditorInputFactory.KEY_INSTANCE_NAME, input.getIntegrateInstanceName());
    memento.putString(IntegratePackageEditorInputFactory.KEY_PACKAGE_NAME, input.getIntegratePackageName());
  }
}

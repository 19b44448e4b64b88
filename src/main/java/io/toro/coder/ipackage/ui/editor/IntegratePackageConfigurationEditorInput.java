/*
 * Identifies which package on which instance an editor shows, and doubles as its own persistable
 * element so the editor can be restored. The editor's title is built from the instance name and
 * package name. The state is written by the factory's saveState and read back by its
 * createElement. Equality and hashing use only the instance and package names, so two inputs
 * naming the same pair are interchangeable.
 */
package io.toro.coder.ipackage.ui.editor;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.integrate.core.ipackage.Package;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableElement;

public class IntegratePackageConfigurationEditorInput implements IEditorInput, IPersistableElement
{

	private Package integratePackage;

	private IntegrateInstance integrateInstance;

	public IntegratePackageConfigurationEditorInput( Package integratePackage,
			IntegrateInstance integrateInstance )
	{
		this.integratePackage = integratePackage;
		this.integrateInstance = integrateInstance;
	}

	@Override
	public <T> T getAdapter( Class<T> adapter )
	{
		return null;
	}

	@Override
	public void saveState( IMemento memento )
	{
		// Only the two names are saved, and the factory later looks the objects up again from
		// them.
		IntegratePackageConfigurationtEditorInputFactory.saveState( memento, this );
	}

	@Override
	public String getFactoryId()
	{
		return IntegratePackageConfigurationtEditorInputFactory.ID;
	}

	@Override
	public boolean exists()
	{
		return false;
	}

	@Override
	public ImageDescriptor getImageDescriptor()
	{
		return null;
	}

	@Override
	public String getName()
	{
		// For example, instance dev and package orders give "dev/orders".
		return integrateInstance.getName() + "/" + integratePackage.name();
	}

	@Override
	public IPersistableElement getPersistable()
	{
		return this;
	}

	@Override
	public String getToolTipText()
	{
		return null;
	}

	/**
	 * @return The integrate package.
	 */
	public Package getIntegratePackage()
	{
		return integratePackage;
	}

	public IntegrateInstance getIntegrateInstance()
	{
		return integrateInstance;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Hashes the names rather than the objects, to stay consistent with equals.
		result = prime * result + ( integrateInstance.getName() == null ? 0 : integrateInstance.getName().hashCode() );
		result = prime * result + ( integratePackage.name() == null ? 0 : integratePackage.name().hashCode() );
		return result;
	}

	@Override
	public boolean equals( Object obj )
	{
		if( this == obj )
		{
			return true;
		}
		if( obj == null )
		{
			return false;
		}
		if( getClass() != obj.getClass() )
		{
			return false;
		}
		IntegratePackageConfigurationEditorInput other = (IntegratePackageConfigurationEditorInput) obj;
		if( integrateInstance == null )
		{
			if( other.integrateInstance != null )
			{
				return false;
			}
		}
		else if( !integrateInstance.getName().equals( other.integrateInstance.getName() ) )
		{
			return false;
		}
		if( integratePackage == null )
		{
			if( other.integratePackage != null )
			{
				return false;
			}
		}
		else if( !integratePackage.name().equals( other.integratePackage.name() ) )
		{
			return false;
		}
		return true;
	}

}

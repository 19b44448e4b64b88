/*
 * Rebuilds package-configuration editor inputs from a memento, as the element factory whose ID the
 * input reports. The saveState method stores the instance and package names under fixed keys. When
 * restoring, createElement reads those names back and looks up the live package and instance
 * through the bundle services. It yields null when they can't be found.
 */
package io.toro.coder.ipackage.ui.editor;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.ipackage.api.IntegratePackageManager;
import io.toro.integrate.core.ipackage.Package;

import java.util.Optional;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;

public class IntegratePackageConfigurationtEditorInputFactory implements IElementFactory
{
	private static final String KEY_INSTANCE_NAME    = "instanceName"; //$NON-NLS-1$
	private static final String KEY_PACKAGE_NAME     = "packageName"; //$NON-NLS-1$

	public static final String ID = IntegratePackageConfigurationtEditorInputFactory.class.getName();

	@Override
	public IAdaptable createElement(IMemento memento)
	{
		String instanceName = memento.getString( KEY_INSTANCE_NAME );
		String packageName = memento.getString( KEY_PACKAGE_NAME );

		// Only the case where both names are missing returns early. A single missing name still
		// goes on to the lookups.
		if( instanceName == null && packageName == null )
		{
			return null;
		}

		IntegrateInstanceStore instanceStore =
			CoderServiceUtil.getBundleService( IntegrateInstanceStore.class );

		IntegratePackageManager packageManager =
			CoderServiceUtil.getBundleService( IntegratePackageManager.class );

		Optional<Package> pckage =
			packageManager.getPackage( instanceName, packageName );

		Optional<IntegrateInstance> instance =
			instanceStore.getInstanceByName( instanceName );

		// If either the package or the instance is gone, for example deleted since the state was
		// saved, no input is restored.
		if( pckage.isPresent() && instance.isPresent() )
		{
			return new IntegratePackageConfigurationEditorInput( pckage.get(), instance.get() );
		}

		return null;
	}

	public static void saveState( IMemento memento, IntegratePackageConfigurationEditorInput input )
	{
		// These keys must match the ones read in createElement.
		memento.putString( KEY_INSTANCE_NAME, input.getIntegrateInstance().getName() );
		memento.putString( KEY_PACKAGE_NAME, input.getIntegratePackage().name() );
	}
}

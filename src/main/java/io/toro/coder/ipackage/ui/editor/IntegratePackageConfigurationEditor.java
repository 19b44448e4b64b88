/*
 * Provides a form editor for the configuration of one package on one instance, saving edits
 * through the package manager and following package changes. The init method reads the package and
 * instance from the editor input, records their names and subscribes to package-changed events.
 * Then addPages builds the single form page and hands it the instance's other package names.
 * Events that match the recorded instance and package name refresh the held package, title image
 * and page, or close the editor when the package is deleted. Additions and deletions anywhere
 * refresh the page's package list. The dirty flag is held here and is changed by save and by
 * outside callers.
 */
package io.toro.coder.ipackage.ui.editor;

import com.google.common.base.Preconditions;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.ipackage.api.IntegratePackageManager;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.control.DefaultPropertySheetPage;
import io.toro.coder.ui.util.OverlayImageDescriptor;
import io.toro.integrate.core.ipackage.Package;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class IntegratePackageConfigurationEditor extends FormEditor
{

	private boolean		dirty;

	/* Package form page */
	private IntegratePackageConfigurationFormPage	page;

	private IntegratePackageManager					packageManager;

	private String packageName;
	private String instanceName;

	/* Event broker */
	private IEventBroker	eventBroker;
	private EventHandler	eventHandler;


	private Package packge;

	public IntegratePackageConfigurationEditor()
	{
	}

	@Override
	public void init( IEditorSite site, IEditorInput input ) throws PartInitException
	{
		super.init( site, input );
		// Fields are only set up when the input is this editor's own input type.
		if( input instanceof IntegratePackageConfigurationEditorInput )
		{
			IntegratePackageConfigurationEditorInput configurationEditorInput =
				(IntegratePackageConfigurationEditorInput) input;
			packageManager = CoderServiceUtil.getBundleService( IntegratePackageManager.class );

			packageName = configurationEditorInput.getIntegratePackage().name();

			instanceName = configurationEditorInput.getIntegrateInstance().getName();

			setPackage( configurationEditorInput.getIntegratePackage() );

			/*
			 * Subscribe to events posted under coder/integrate/package/changed
			 */
			eventBroker = site.getService( IEventBroker.class );
			eventHandler = this::handlePackageEvent;
			// The handler reference is kept so that dispose can unsubscribe the same object.
			eventBroker.subscribe( "coder/integrate/package/changed", eventHandler );
		}
	}

	@Override
	protected void addPages()
	{
		try
		{
			// Runs after init, since getExistingPackages reads the instance name and package set
			// there.
			page = new IntegratePackageConfigurationFormPage( this, getExistingPackages() );
			IntegratePackageConfigurationEditorInput editorInput =
				(IntegratePackageConfigurationEditorInput) getEditorInput();
			setPartName( editorInput.getName() );
			addPage( page );

		}
		catch( PartInitException e )
		{
			e.printStackTrace();
		}
	}

	@Override
	public void doSave( IProgressMonitor monitor )
	{
		// The page's modified configuration is sent under the names recorded in init, not the name
		// on the current package.
		boolean isSaved = packageManager.updatePackage( instanceName, packageName, page.getModifiedConfiguration() );
		if( isSaved )
		{
			// On success the page takes the modified configuration as its new saved state.
			page.updatePackageConfiguration();

		}

		// A failed save leaves the editor dirty so that the edits are not lost.
		setDirty( !isSaved );

	}

	@Override
	public void doSaveAs()
	{

	}

	@Override
	public boolean isSaveAsAllowed()
	{

		return false;
	}

	@Override
	public boolean isDirty()
	{

		return dirty;
	}

	public void setDirty( boolean dirty )
	{
		// Property listeners are only notified when the value actually changes.
		if( this.dirty == dirty )
		{
			return;
		}

		this.dirty = dirty;
		firePropertyChange( FormEditor.PROP_DIRTY );

	}

	@Override
	public <T> T getAdapter( Class<T> adapter )
	{
		// if the adapter is for showing the property sheet page, create it...
		if( adapter == IPropertySheetPage.class )
		{
			// A new property sheet page is made on each request.
			return adapter.cast( new DefaultPropertySheetPage() );
		}

		return super.getAdapter( adapter );
	}

	@Override
	public void dispose()
	{
		eventBroker.unsubscribe( eventHandler );
		super.dispose();
	}

	private void handlePackageEvent( Event e )
	{
		String packageName = (String) e.getProperty( "packageName" );

		String instanceName = (String) e.getProperty( "projectName" );

		Package.Event eventType = (Package.Event) e.getProperty( "packageEventType" );

		// The event's project name is matched against this editor's instance name.
		if( Objects.equals( this.instanceName, instanceName ) && Objects.equals( this.packageName, packageName ) )
		{
			if( eventType == Package.Event.DELETED )
			{
				// The editor closes without prompting, even if it holds unsaved edits.
				close( false );
			}
			else
			{

				// If the manager no longer finds the package, the held package and page stay as
				// they were.
				packageManager.getPackage( instanceName, packageName ).ifPresent(
					pckage ->
					{
						setPackage( pckage );
						if( page != null )
						{
							page.setPackage( pckage );
						}
					} );

				page.handlePackageEvent( eventType );
			}
		}

		// This runs for events on any package, because the page's list of other package names may
		// have changed.
		if( eventType == Package.Event.ADDED || eventType == Package.Event.DELETED )
		{
			page.updatePackages( getExistingPackages() );
		}
	}

	public Package getPackage()
	{
		return packge;
	}

	public static Image getPackageImage( Package packge )
	{
		OverlayImageDescriptor.Builder overlayBuilder =
			new OverlayImageDescriptor.Builder(
				CoderUIPlugin.getImage( Images.INTEGRATE_PACKAGE ) );

		// The status picks a top-right overlay on the base package image. For example,
		// STARTED_WITH_ERROR shows the warning overlay.
		switch( packge.status() )
		{
			case STOPPED:
			{
				overlayBuilder.topRight( CoderUIPlugin.getImageDescriptor( Images.STOPPED_OVERLAY ) );
				break;
			}

			case STARTED:
			{
				overlayBuilder.topRight( CoderUIPlugin.getImageDescriptor( Images.STARTED_OVERLAY ) );
				break;
			}

			case STARTED_WITH_ERROR:
			{
				overlayBuilder.topRight( CoderUIPlugin.getImageDescriptor( Images.WARNING_OVERLAY ) );
				break;
			}

			case ERROR:
			{
				overlayBuilder.topRight( CoderUIPlugin.getImageDescriptor( Images.ERROR_OVERLAY ) );
				break;
			}

			// Any other status shows the base image with no overlay.
			default:
			{
				break;
			}
		}

		return CoderUIPlugin.getImage( overlayBuilder.build() );
	}

	public IntegratePackageConfigurationFormPage getFormPage()
	{
		return page;
	}

	private void setPackage( Package packge )
	{
		// A null package fails here, before the title image is built.
		this.packge = Preconditions.checkNotNull( packge, "null package" );
		setTitleImage( getPackageImage( packge ) );
	}

	private List<String> getExistingPackages()
	{
		// Lists the instance's package names, leaving out the edited package and "core". For
		// example, with packages core, orders and billing on the instance, editing orders gives
		// [billing].
		List<String> existingPackages =
			packageManager.getPackages( instanceName ).stream().map( Package::name ).filter(
				packageName -> !packageName.equals( packge.name() ) && !packageName.equals( "core" ) ).collect(
					Collectors.toList() );

		return existingPackages;
	}

}

/*
 * Runs file operations on the IntentService worker thread, one queued intent at a time. On
 * creation it starts and binds the service class S, whose LocalBinder supplies the FolderSelector
 * used for folder-store lookups, rescans and media imports. Each intent waits up to five seconds
 * for that connection, then dispatches on its "operation" extra. Progress goes to the intent's
 * ResultReceiver with code 28382, as bundles holding "objectname", "finished", "total" and an
 * optional "error". A start message and an end message are sent per object. An intent with action
 * "cancel" sets a volatile flag, which the batch loop checks before each object.
 */
package biz.pelterix.android.commons.objects.fileops;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Log;

import biz.pelterix.api.FolderSelector;
import biz.pelterix.android.commons.cache.RecordCursor;
import biz.pelterix.android.commons.service.LocalBinder;
import biz.pelterix.storage.model.ObjectRef;

import eu.brisario.commons.geo.GeoPoint;
import eu.brisario.android.commons.files.DocumentFile;
import eu.brisario.android.commons.files.FileOps;
import eu.brisario.android.commons.metadata.ImageMetadata;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class ObjectOperationService<S> extends IntentService implements ServiceConnection
{
	/**
	 * Set on the main thread in onServiceConnected and read on the worker thread; it is null
	 * before the first connection and after a disconnect.
	 */
	private FolderSelector scanner = null;
	/**
	 * A one-shot latch: once counted down it stays open, so later intents pass straight through,
	 * even after a disconnect.
	 */
	private CountDownLatch connectedLatch = new CountDownLatch( 1 );
	/**
	 * Volatile because onStartCommand writes it on the main thread while the worker thread reads
	 * it. Nothing resets it, so it stays set for the life of this service instance.
	 */
	private volatile boolean cancelled = false;
	private final Class<S> serviceClass;

	/**
	 * The string names the IntentService worker thread.
	 */
	public ObjectOperationService( Class<S> serviceClass ) {
		super("ObjectOperationService");
		this.serviceClass = serviceClass;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The service is started as well as bound, so it keeps running on its own rather than
		// living only as long as this binding; BIND_AUTO_CREATE creates it if it is not yet
		// running.
		Intent intent = new Intent( this, serviceClass );
		startService( intent );
		bindService( intent, this, BIND_AUTO_CREATE );
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The bind of onCreate is released also before connecting and after a disconnect, when
		// scanner is null.
		unbindService( this );
	}

	@Override
	public void onServiceConnected( ComponentName name, IBinder service )
	{
		scanner = ((LocalBinder)service).getScanService();
		connectedLatch.countDown();
	}

	@Override
	public void onServiceDisconnected( ComponentName name )
	{
		scanner = null;
	}

	/**
	 * This runs immediately on the main thread, while onHandleIntent handles queued intents one by
	 * one. The cancel flag therefore has to be set here to reach a batch that is already running.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if( "cancel".equals( intent.getAction() ) )
		{
			cancelled = true;
		}
		return super.onStartCommand( intent, flags, startId );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		// The cancel intent still reaches the queue, and it does no work there.
		if( "cancel".equals( intent.getAction() ) )
		{
			return;
		}

		try
		{
			// On timeout or interrupt the intent is dropped, and no progress message is sent.
			if( !connectedLatch.await( 5, TimeUnit.SECONDS ) )
				return;
		}
		catch( InterruptedException ex )
		{
			return;
		}

		Log.d( "ObjectOpIntentService", "Starting with file ops..." );
		// The default 0 matches no case, so an intent without this extra does nothing.
		int operation = intent.getIntExtra( "operation", 0 );
		// 1 = copy, 2 = move, 3 = delete, 4 = caption, 5 = GPS position, 6 = rename folder, 7 = create folder
		switch( operation )
		{
			case 1:
			case 2:
			case 3:
				performBatchOperation( intent, operation );
				break;
			case 4:
				setCaption( intent );
				break;
			case 5:
				setGpsPosition( intent );
				break;
			case 6:
				renameFolder( intent );
				break;
			case 7:
				createFolder( intent );
				break;
		}
	}

	/**
	 * Sends a start and an end message for a single item. The error comes from resolving the
	 * parent or from creating the directory; if the parent cannot be resolved, creation is
	 * skipped. No rescan is requested.
	 */
	private void createFolder( Intent intent )
	{
		ResultReceiver receiver = intent.getParcelableExtra( "progressReceiver" );
		Uri parentUri = intent.getParcelableExtra( "parentUri" );
		String folderName = intent.getStringExtra( "folderName" );
		Bundle progress = new Bundle();
		progress.putString( "objectname", folderName );
		progress.putInt( "finished", 0 );
		progress.putInt( "total", 1 );
		receiver.send( 28382, progress );
		String error = null;
		DocumentFile df = null;
		try
		{
			df = FileOps.forUri( this, parentUri );
		}
		catch( IOException ex )
		{
			error = ex.getLocalizedMessage();
		}
		if( df != null )
		{
			try
			{
				df.createDirectory( folderName );
			}
			catch( IOException ex )
			{
				error = ex.getLocalizedMessage();
			}
		}
		progress = new Bundle();
		progress.putString( "objectname", folderName );
		progress.putInt( "finished", 1 );
		progress.putInt( "total", 1 );
		if( error != null )
			progress.putString( "error", error );
		receiver.send( 28382, progress );
	}

	private void renameFolder( Intent intent )
	{
		ResultReceiver receiver = intent.getParcelableExtra( "progressReceiver" );
		Uri uri = intent.getParcelableExtra( "uri" );
		String newName = intent.getStringExtra( "newName" );
		Bundle progress = new Bundle();
		// The name is resolved before the rename so both messages carry the old name; it is ""
		// when it cannot be read.
		String objectName = getFileName( this, uri );
		progress.putString( "objectname", objectName );
		progress.putInt( "finished", 0 );
		progress.putInt( "total", 1 );
		receiver.send( 28382, progress );
		String error = null;
		Uri newUri = null;
		try
		{
			Log.d( "ObjectOpIntentService", "UriFileOperations.renameFolder( this, " + uri.toString() + ", " + newName + " );" );
			newUri = FileOps.renameFile( this, uri.toString(), newName );
		}
		catch( IOException ex )
		{
			error = ex.getLocalizedMessage();
			Log.d( "ObjectOpIntentService", "Problem renaming folder.", ex );
		}
		if( newUri != null )
		{
			// Each URI scheme maps to its own requestScan argument. Schemes not listed request no
			// scan, and a failed rename (null newUri) requests none either.
			switch( newUri.getScheme() )
			{
				case "file":
					scanner.requestScan( 5 );
					break;
				case "content":
					scanner.requestScan( 6 );
					break;
				case "smb":
					scanner.requestScan( 7 );
					break;
				case "onedrv":
					scanner.requestScan( 10 );
					break;
				case "gdrive":
					scanner.requestScan( 9 );
					break;
				case "dbx":
					scanner.requestScan( 8 );
					break;
				case "ftp":
					scanner.requestScan( 11 );
					break;
			}
		}

		progress = new Bundle();
		progress.putString( "objectname", objectName );
		progress.putInt( "finished", 1 );
		progress.putInt( "total", 1 );
		if( error != null )
			progress.putString( "error", error );
		receiver.send( 28382, progress );
	}

	private void setGpsPosition( Intent intent )
	{
		ResultReceiver receiver = intent.getParcelableExtra( "progressReceiver" );
		Uri uri = intent.getParcelableExtra( "uri" );
		GeoPoint latLong = (GeoPoint)intent.getSerializableExtra( "latLong" );
		Bundle progress = new Bundle();
		String objectName = getFileName( this, uri );
		progress.putString( "objectname", objectName );
		progress.putInt( "finished", 0 );
		progress.putInt( "total", 1 );
		receiver.send( 28382, progress );
		String error = null;
		// A null position means the GPS data is removed. Otherwise the given latitude and
		// longitude are written. Both helpers also get a pictures directory derived from the app's
		// label.
		if( latLong == null )
		{
			try
			{
				ImageMetadata.stripGps( this, uri, ImageMetadata.getPicturesDirectory( getString( getApplicationInfo().labelRes ) ) );
			}
			catch( IOException ex )
			{
				error = ex.getLocalizedMessage();
				Log.d( "ObjectOpIntentService", "Error removing GPS position. Keeping the original file.", ex );
			}
		}
		else
		{
			try
			{
				ImageMetadata.writeGpsPosition( this, uri, ImageMetadata.getPicturesDirectory( getString( getApplicationInfo().labelRes ) ), latLong.getLatitude(), latLong.getLongitude() );
			}
			catch( IOException ex )
			{
				error = ex.getLocalizedMessage();
				Log.d( "ObjectOpIntentService", "Error setting GPS position. Keeping the original file.", ex );
			}
		}
		try
		{
			// The image is re-imported whether or not the metadata write succeeded. An import
			// failure is only logged and never reaches the receiver.
			scanner.importImage( uri.toString() );
		}
		catch( IOException ex )
		{
			Log.d( "ObjectOpIntentService", "Error scanning file " + uri.toString() + ".", ex );
		}
		progress = new Bundle();
		progress.putString( "objectname", objectName );
		progress.putInt( "finished", 1 );
		progress.putInt( "total", 1 );
		if( error != null )
			progress.putString( "error", error );
		receiver.send( 28382, progress );
	}

	private void setCaption( Intent intent )
	{
		ResultReceiver receiver = intent.getParcelableExtra( "progressReceiver" );
		Uri uri = intent.getParcelableExtra( "uri" );
		String caption = intent.getStringExtra( "caption" );
		Bundle progress = new Bundle();
		String objectName = getFileName( this, uri );
		progress.putString( "objectname", objectName );
		progress.putInt( "finished", 0 );
		progress.putInt( "total", 1 );
		receiver.send( 28382, progress );
		String error = null;
		try
		{
			// Failure leaves error set for the end message, but the re-import below still runs.
			ImageMetadata.writeCaption( this, uri, ImageMetadata.getPicturesDirectory( getString( getApplicationInfo().labelRes ) ), caption );
		}
		catch( IOException ex )
		{
			error = ex.getLocalizedMessage();
			Log.d( "ObjectOpIntentService", ex.getLocalizedMessage() );
		}
		try
		{
			scanner.importImage( uri.toString() );
		}
		catch( IOException ex )
		{
			Log.d( "ObjectOpIntentService", "Error scanning file " + uri.toString() + ".", ex );
		}
		progress = new Bundle();
		progress.putString( "objectname", objectName );
		progress.putInt( "finished", 1 );
		progress.putInt( "total", 1 );
		if( error != null )
			progress.putString( "error", error );
		receiver.send( 28382, progress );
	}

	@SuppressWarnings( "unchecked" )
	private void performBatchOperation( Intent intent, int operation )
	{
		int finished = 0;
		ResultReceiver receiver = intent.getParcelableExtra( "progressReceiver" );
		// Each reference is looked up in the folder store. References with no record count as
		// finished but send no messages.
		ArrayList<ObjectRef> objects = (ArrayList<ObjectRef>)intent.getSerializableExtra( "objects" );
		String dest = intent.getStringExtra( "destination" );
		for( ObjectRef ref : objects )
		{
			if( cancelled )
				break;
			RecordCursor cursor = (RecordCursor)scanner.getFolderStore().queryByKey( ref );
			if( !cursor.moveToFirst() )
			{
				cursor.close();
				finished++;
				continue;
			}
			// The boxed Short can be null, which is tested after copying.
			Short type = cursor.getDescriptionType();
			byte[] data = cursor.getData();
			String objectName = cursor.getDescription().getText();
			cursor.close();
			Bundle progress = new Bundle();
			progress.putString( "objectname", objectName );
			progress.putInt( "finished", finished );
			progress.putInt( "total", objects.size() );
			receiver.send( 28382, progress );
			// The record data holds the object's URI text, decoded here with the platform default
			// charset.
			String uriStr = new String( data );
			String error = null;
			switch( operation )
			{
				case 1:
				case 2:
					// For a move, the old record is removed from the folder store only after
					// copyFile returns a non-null URI.
					boolean move = operation == 2;
					Uri newUri = null;
					try
					{
						newUri = FileOps.copyFile( this, uriStr, dest, move );
						// A null result counts as finished, but the continue skips this object's
						// end message. For example, with three objects and a null result on the
						// second, the third object's start message reports finished=2.
						if( newUri == null )
						{
							finished++;
							continue;
						}
						else
						{
							if( operation == 2 )
							{
								scanner.getFolderStore().removeObject( ref );
							}
						}
					}
					catch( IOException ex )
					{
						error = ex.getLocalizedMessage();
						Log.d( "ObjectOpIntentService", "Problem copying/moving file.", ex );
						// This break leaves only the inner switch, so the error still reaches the
						// end message below, and no import is attempted.
						break;
					}
					if( type == null )
					{
						finished++;
						continue;
					}

					// Only types 3 and 5 import the copy at its new location, as an image or a
					// video; other types end without an import.
					switch( type )
					{
						case 3:
							try
							{
								scanner.importImage( newUri.toString() );
							}
							catch( IOException ex )
							{
								Log.d( "ObjectOpIntentService", "Error scanning file " + newUri.toString() + ".", ex );
							}
							break;
						case 5:
							try
							{
								scanner.importVideo( newUri.toString() );
							}
							catch( IOException ex )
							{
								Log.d( "ObjectOpIntentService", "Error scanning file " + newUri.toString() + ".", ex );
							}
							break;
					}
					break;
				case 3:
					try
					{
						DocumentFile df = FileOps.forUri( this, Uri.parse( uriStr ) );
						df.delete();
					}
					catch( IOException ex )
					{
						error = ex.getLocalizedMessage();
						Log.d( "ObjectOpIntentService", "Problem deleting files.", ex );
					}
					// The record is removed even when the file deletion threw.
					scanner.getFolderStore().removeObject( ref );
					break;
			}
			// The count rises after the work is done, so the start message shows the count before
			// this object. With a total of 3, the second object reports finished=1 at start and
			// finished=2 at end.
			finished++;
			progress = new Bundle();
			progress.putString( "objectname", objectName );
			progress.putInt( "finished", finished );
			progress.putInt( "total", objects.size() );
			if( error != null )
				progress.putString( "error", error );
			receiver.send( 28382, progress );
		}
		// The closing message has no object name and reports finished equal to total, even after a
		// cancel or skipped objects. This tells the receiver the batch is over.
		Bundle progress = new Bundle();
		progress.putInt( "finished", objects.size() );
		progress.putInt( "total", objects.size() );
		receiver.send( 28382, progress );
	}

	/**
	 * Returns "" when the URI cannot be resolved or the name cannot be read or is null, so callers
	 * always get a non-null string.
	 */
	private static String getFileName( Context context, Uri uri )
	{
		DocumentFile df = null;
		try
		{
			df = FileOps.forUri( context, uri );
		}
		catch( IOException ex ) {}
		String name = "";
		if( df != null )
		{
			try
			{
				name = df.getName();
				if( name == null )
					name = "";
			}
			catch( IOException ex ) {}
		}
		return name;
	}
}

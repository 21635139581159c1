package com.calmetra.wmc.media.camera;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import com.calmetra.wmc.WmcApplication;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stores the JPEG of a picture taken with the camera in the phone's media store, and keeps the
 * content URI of the last one.
 */
public class ImageCapture
{
	private static final String TAG = ImageCapture.class.getSimpleName();

	private Uri mLastCaptureUri;

	/**
	 * Adds the picture to the media store, which picks its file, and writes it there;
	 * getLastCaptureUri then gives it, or null if it couldn't be stored.
	 */
	public void storeImage( byte[] data, android.hardware.Camera camera )
	{
		mLastCaptureUri = null;
		ContentResolver resolver = WmcApplication.getContext().getContentResolver();
		String timeStamp = new SimpleDateFormat( "yyyyMdd_HHmmss" ).format( new Date() );
		ContentValues values = new ContentValues();
		values.put( MediaStore.Images.Media.DISPLAY_NAME, "img_" + timeStamp + ".jpg" );
		values.put( MediaStore.Images.Media.MIME_TYPE, "image/jpeg" );
		Uri uri = resolver.insert( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values );
		if ( uri == null )
		{
			ReportManagerAPI.log( LogLevel.LL_ERROR, TAG, "Failed to add the picture to the media store." );
			return;
		}
		OutputStream out = null;
		try
		{
			out = resolver.openOutputStream( uri );
			out.write( data );
			mLastCaptureUri = uri;
		}
		catch ( IOException e )
		{
			ReportManagerAPI.log( LogLevel.LL_ERROR, TAG, "Failed to store the picture.", e );
			resolver.delete( uri, null, null );
		}
		finally
		{
			if ( out != null )
			{
				try
				{
					out.close();
				}
				catch ( IOException e )
				{
					ReportManagerAPI.log( LogLevel.LL_ERROR, TAG, "Failed to close the picture.", e );
				}
			}
		}
	}

	public Uri getLastCaptureUri()
	{
		return mLastCaptureUri;
	}
}

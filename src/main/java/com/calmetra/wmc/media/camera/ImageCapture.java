package com.calmetra.wmc.media.camera;

import android.net.Uri;
import android.os.Environment;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stores the JPEG of a picture taken with the camera next to the videos it records, and keeps
 * where the last one went.
 */
public class ImageCapture
{
	private static final String TAG = ImageCapture.class.getSimpleName();

	private Uri mLastCaptureUri;

	/**
	 * Writes the picture to a new file; getLastCaptureUri then gives it, or null if it couldn't
	 * be written.
	 */
	public void storeImage( byte[] data, android.hardware.Camera camera )
	{
		mLastCaptureUri = null;
		File mediaStorageDir = new File( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES ), "joyn" );
		if ( !mediaStorageDir.exists() && !mediaStorageDir.mkdirs() )
		{
			ReportManagerAPI.log( LogLevel.LL_ERROR, TAG, "Failed to create directory." );
			return;
		}
		String timeStamp = new SimpleDateFormat( "yyyyMdd_HHmmss" ).format( new Date() );
		File mediaFile = new File( mediaStorageDir, "img_" + timeStamp + ".jpg" );
		FileOutputStream out = null;
		try
		{
			out = new FileOutputStream( mediaFile );
			out.write( data );
			mLastCaptureUri = Uri.fromFile( mediaFile );
		}
		catch ( IOException e )
		{
			ReportManagerAPI.log( LogLevel.LL_ERROR, TAG, "Failed to store the picture.", e );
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

package com.calmetra.wmc.media.camera;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.calmetra.wmc.WmcApplication;

import pt.vodafone.ephoneonenet.R;

/**
 * Takes still pictures on the camera held in the inherited sCamera. ImageCapture stores the JPEG,
 * and its URI goes to the Listener.
 */
public class CameraPhoto extends Camera
{

	private ShutterCallback mShutterCallback = new ShutterCallback();
	private final RawPictureCallback mRawPictureCallback = new RawPictureCallback();
	private final PostViewPictureCallback mPostViewPictureCallback = new PostViewPictureCallback();
	private final Listener mListener;
	private ImageCapture mImageCapture;

	public CameraPhoto( Listener listener )
	{
		TAG = CameraPhoto.class.getSimpleName();
		mListener = listener;
		mImageCapture = new ImageCapture();
	}

	/**
	 * The rotation goes into the camera parameters before capture so the stored JPEG carries it.
	 * sCamera must be open here.
	 */
	private void setOrientation( int orientation )
	{
		android.hardware.Camera.Parameters mParameters = sCamera.getParameters();
		mParameters.setRotation( isFrontCamera ? setFrontCameraOrientation( orientation ) : setBackCameraOrientation( orientation ) );
		sCamera.setParameters( mParameters );
	}

	/**
	 * Used to take a picture.
	 * <p>
	 * Set isFrontCamera if the current camera is the Front Camera, false
	 * otherwise.
	 * <p>
	 * Receives an int to set the new orientation of the camera.
	 * 
	 * @param isFrontCamera
	 * @param orientation
	 */
	public void takePicture( boolean isFrontCamera, int orientation )
	{
		this.isFrontCamera = isFrontCamera;
		if ( sCamera != null )
		{
			setOrientation( orientation );
			// A null shutter callback means onShutter never runs. In that case the JPEG callback
			// unmutes the stream after the capture.
			if ( isShutterEnable() )
			{
				setStreamAudioMute( false );
				mShutterCallback = new ShutterCallback();
			}
			else
			{
				setStreamAudioMute( true );
				mShutterCallback = null;
			}
			try
			{
				// A new JPEG callback is used for each capture. If takePicture throws, the error
				// is logged, the stream is unmuted and the Listener gets no URI, as for a picture
				// that couldn't be stored.
				sCamera.takePicture( mShutterCallback, mRawPictureCallback, mPostViewPictureCallback, new JpegPictureCallback() );
			}
			catch ( Exception e )
			{
				ReportManagerAPI.log( LogLevel.LL_ERROR, TAG, "Unable to takePicture | " + e.getMessage() );
				setStreamAudioMute( false );
				if ( ( mListener != null ) )
					mListener.onResult( null );
			}
		}
		else
		{
			ReportManagerAPI.log( LogLevel.LL_ERROR, TAG, "Unable to take picture. Camera was not correctly initialized." );
		}
	}

	/**
	 * Get the file unit.
	 * 
	 * @param fileSize The file size.
	 * @return A String with file size and the mesurement unit.
	 */
	public String getFileUnit( long fileSize )
	{
		String unit = " " + WmcApplication.getContext().getString( R.string.camera_kbytes );
		// Integer division truncates, so 2048 gives "2" plus the unit, and 1023 gives "0". Zero or
		// negative sizes also give "0".
		return fileSize > 0 ? ( fileSize / 1024 + unit ) : "0" + unit;
	}

	/**
	 * Called when a picture taken by the camera has been stored in memory as a
	 * JPEG.
	 */
	private final class JpegPictureCallback implements android.hardware.Camera.PictureCallback
	{

		public JpegPictureCallback()
		{
		}

		public void onPictureTaken( byte[] data, android.hardware.Camera camera )
		{
			ReportManagerAPI.log( LogLevel.LL_DEBUG, TAG, "onJpegPictureCallback triggered" );
			setStreamAudioMute( false );
			// The preview stops once the JPEG arrives. The image is stored before the Listener
			// gets its URI, so onResult always sees the file just written.
			sCamera.stopPreview();
			mImageCapture.storeImage( data, camera );
			if ( ( mListener != null ) )
				mListener.onResult( mImageCapture.getLastCaptureUri() );

		}
	};

	/**
	 * Called when a picture taken by the camera has been stored in memory in
	 * RAW format. This format generally provides no compression and allows
	 * external editing/retouching with a program like Photoshop.
	 */
	private final class RawPictureCallback implements android.hardware.Camera.PictureCallback
	{
		public void onPictureTaken( byte[] data, android.hardware.Camera camera )
		{
			ReportManagerAPI.log( LogLevel.LL_DEBUG, TAG, "onRawPictureCallback triggered" );
		}
	};

	/**
	 * Called when a picture taken by the camera has been taken a quick-view
	 * frame buffer. This is not intended as RAW image but allow for a quicker
	 * mechanism to grab the image data or to assess some statistics about the
	 * scene.
	 */
	private final class PostViewPictureCallback implements android.hardware.Camera.PictureCallback
	{

		public void onPictureTaken( byte[] data, android.hardware.Camera camera )
		{
			ReportManagerAPI.log( LogLevel.LL_DEBUG, TAG, "onPostViewPictureCallback triggered" );
		}
	};

	/**
	 * Called as close as possible to the time when a photo is captured. It will
	 * indicate that the camera's shutter has closed.
	 */
	private final class ShutterCallback implements android.hardware.Camera.ShutterCallback
	{

		public void onShutter()
		{
			ReportManagerAPI.log( LogLevel.LL_DEBUG, TAG, "onShutterCallback triggered" );
			// This runs only when takePicture passed a shutter callback, and it leaves the audio
			// stream unmuted after the shutter fires.
			setStreamAudioMute( false );
		}
	};

	/**
	 * Receive notification of a picture.
	 */
	public interface Listener
	{
		/**
		 * Receive the location of the captured picture.
		 * 
		 * @param uri With the location of the picture on the file system.
		 */
		public void onResult( Object uri );
	}
}

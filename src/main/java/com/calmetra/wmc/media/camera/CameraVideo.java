package com.calmetra.wmc.media.camera;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.hardware.Camera.CameraInfo;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.calmetra.wmc.utils.Utils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Records video with MediaRecorder on the camera selected by currentCameraState. The preview's
 * aspect ratio is adjusted to match the chosen profile.
 */
public class CameraVideo extends Camera
{

	// The Media recorder used to capture media
	protected MediaRecorder sRecorder;
	private CameraPreview mCameraPreview;

	public CameraVideo()
	{
		TAG = CameraVideo.class.getSimpleName();
	}

	/**
	 * Start the default Camera recorder for video with the most appropriate
	 * settings. Method displays Video and records audio.
	 * 
	 * @param cameraPreview
	 * @param orientation
	 * @param videoSizeLimit limit video size (bytes). Zero or negative if the
	 *            size is unlimited
	 * @param videoQuality can be: HIGH, MEDIUM or LOW
	 * @return true if the Recorder was started correctly, else return false
	 */
	@TargetApi( 9 )
	public boolean startVideoRecorder( CameraPreview cameraPreview, int orientation, long videoSizeLimit, VIDEO_QUALITY videoQuality )
	{
		boolean hasRecorderStarted = false;
		mCameraPreview = cameraPreview;
		int camcorderId = -1;

		// Only the front and back states open a camera. Any other state returns false before
		// anything is opened or allocated.
		switch ( currentCameraState )
		{
			case CAMERA_FRONT:
				sCamera = openFrontCamera();
				camcorderId = CameraInfo.CAMERA_FACING_FRONT;
				break;
			case CAMERA_BACK:
				sCamera = openBackCamera();
				camcorderId = CameraInfo.CAMERA_FACING_BACK;
				break;

			default:
				return hasRecorderStarted;
		}

		try
		{
			sCamera.setDisplayOrientation( 90 );
			// This must run before sCamera.unlock. It can call CameraPreview.setAspectRatio, which
			// reads and writes the camera parameters.
			setPreviewSize( videoQuality, camcorderId );

			sRecorder = new MediaRecorder();

			// Unlock sCamera before allowing access to MediaRecorder
			sCamera.unlock();

			// The camera must be unlocked before MediaRecorder can use it.
			sRecorder.setCamera( sCamera );

			// set Source
			// next two lines must be in this order
			sRecorder.setAudioSource( MediaRecorder.AudioSource.CAMCORDER );
			sRecorder.setVideoSource( MediaRecorder.VideoSource.CAMERA );

			// set the video quality
			setVideoQuality( videoQuality, camcorderId );

			// setVideoQuality has already set the output format through setProfile. MediaRecorder
			// requires the format to be set before setOutputFile.
			mOutputFile = getOutputMediaFile( 2 );

			sRecorder.setOutputFile( mOutputFile.getPath() );

			// Set the Preview Display
			sRecorder.setPreviewDisplay( mCameraPreview.getHolder().getSurface() );

			// set the max video size (use only when it is required)
			if ( videoSizeLimit > 0 )
			{
				// The size is in bytes and is applied only when positive; zero or negative means no
				// limit.
				sRecorder.setMaxFileSize( videoSizeLimit );
			}

			// set orientation
			if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO )
			{
				// setOrientationHint exists from API 9 (SDK_INT > 8) and must be set before
				// prepare.
				sRecorder.setOrientationHint( currentCameraState == CAMERA_STATE.CAMERA_BACK ? setBackCameraOrientation( orientation )
						: setFrontCameraOrientation( orientation ) );
			}
			// Prepare configured MediaRecorder
			sRecorder.prepare();
			// If prepare or start throws, both the recorder and the camera are released and false
			// is returned.
			sRecorder.start();
			hasRecorderStarted = true;
		}
		catch ( RuntimeException e )
		{
			ReportManagerAPI.error( TAG, e.getMessage() );
			releaseMediaRecorder();
			releaseCamera();
		}
		catch ( IOException e )
		{
			ReportManagerAPI.error( TAG, e.getMessage() );
			releaseMediaRecorder();
			releaseCamera();
		}
		return hasRecorderStarted;
	}

	@SuppressLint( "NewApi" )
	private void setVideoQuality( VIDEO_QUALITY videoQuality, int camcorderId )
	{
		// For HIGH and LOW, the requested camera's profile is tried first, then the back camera's.
		// This method runs inside startVideoRecorder's try, so a failing fallback is caught
		// there.
		switch ( videoQuality )
		{
			case HIGH:
				try
				{
					// get the high quality profile
					sRecorder.setProfile( CamcorderProfile.get( camcorderId, CamcorderProfile.QUALITY_HIGH ) );
				}
				catch ( Exception e )
				{
					sRecorder.setProfile( CamcorderProfile.get( CameraInfo.CAMERA_FACING_BACK, CamcorderProfile.QUALITY_HIGH ) );
				}
				break;
				
			case MEDIUM:
				try
				{
					// check that the high quality profile is available for this camera
					CamcorderProfile.get( camcorderId, CamcorderProfile.QUALITY_HIGH );

					// hasProfile exists only from API 11. Below that, MEDIUM records at HIGH.
					if ( Utils.hasMinimumSdk( 11 ) )
					{
						// MEDIUM means 480p where the camera offers it, otherwise HIGH.
						Boolean hasHdProfileMedium = CamcorderProfile.hasProfile( camcorderId, CamcorderProfile.QUALITY_480P );
						if ( hasHdProfileMedium )
						{
							sRecorder.setProfile( CamcorderProfile.get( camcorderId, CamcorderProfile.QUALITY_480P ) );
						}
						else
						{
							sRecorder.setProfile( CamcorderProfile.get( camcorderId, CamcorderProfile.QUALITY_HIGH ) );
						}
					}
					else
					{
						// Get the default high quality profile
						sRecorder.setProfile( CamcorderProfile.get( camcorderId, CamcorderProfile.QUALITY_HIGH ) );
					}
				}
				catch ( Exception e )
				{
					if ( Utils.hasMinimumSdk( 11 ) )
					{
						Boolean hasHdProfileMedium = CamcorderProfile.hasProfile( CameraInfo.CAMERA_FACING_BACK, CamcorderProfile.QUALITY_480P );
						if ( hasHdProfileMedium )
						{
							sRecorder.setProfile( CamcorderProfile.get( CameraInfo.CAMERA_FACING_BACK, CamcorderProfile.QUALITY_480P ) );
						}
						else
						{
							sRecorder.setProfile( CamcorderProfile.get( CameraInfo.CAMERA_FACING_BACK, CamcorderProfile.QUALITY_HIGH ) );
						}
					}
					else
					{
						// Get the default high quality profile
						sRecorder.setProfile( CamcorderProfile.get( CameraInfo.CAMERA_FACING_BACK, CamcorderProfile.QUALITY_HIGH ) );
					}
				}
				break;
				
			case LOW:
				try
				{
					// get the low quality profile
					sRecorder.setProfile( CamcorderProfile.get( camcorderId, CamcorderProfile.QUALITY_LOW ) );
				}
				catch ( Exception e )
				{
					// Get the default low quality profile
					sRecorder.setProfile( CamcorderProfile.get( CameraInfo.CAMERA_FACING_BACK, CamcorderProfile.QUALITY_LOW ) );
				}
				break;
			default:
				break;
		}
	}

	@SuppressLint( "NewApi" )
	private void setPreviewSize( VIDEO_QUALITY videoQuality, int camcorderId )
	{
		ASPECT_RATIO aspectRatio = ASPECT_RATIO.TRADITIONAL;
		// Locale.US keeps '.' as the decimal separator. Without it, parseDouble would fail in
		// locales that format with ','.
		DecimalFormat df = new DecimalFormat( "#.0", new DecimalFormatSymbols( Locale.US ) );
		// Both ratios are compared at one decimal. For example, 1920x1080 gives 1.777…, formatted
		// as 1.8, so WIDE; 640x480 gives 1.3, so TRADITIONAL.
		double desireRatio = 16f / 9f;
		switch ( videoQuality )
		{
			case HIGH:
				CamcorderProfile profileHigh;
				try
				{
					profileHigh = CamcorderProfile.get( camcorderId, CamcorderProfile.QUALITY_HIGH );
				}
				catch ( Exception e )
				{
					profileHigh = CamcorderProfile.get( CameraInfo.CAMERA_FACING_BACK, CamcorderProfile.QUALITY_HIGH );
				}

				// compare the profile frame ratio with 16:9
				double newRatio = (double) profileHigh.videoFrameWidth / (double) profileHigh.videoFrameHeight;
				newRatio = Double.parseDouble( df.format( newRatio ) );
				if ( Double.parseDouble( df.format( desireRatio ) ) == newRatio )
					aspectRatio = ASPECT_RATIO.WIDE;
				else
					aspectRatio = ASPECT_RATIO.TRADITIONAL;
				break;

			// This profile choice mirrors MEDIUM in setVideoQuality, so the preview ratio matches
			// what is recorded. Change both together.
			case MEDIUM:
				CamcorderProfile profileMedium;
				try
				{
					if ( Utils.hasMinimumSdk( 11 ) )
					{
						Boolean hasHdProfileMedium = CamcorderProfile.hasProfile( camcorderId, CamcorderProfile.QUALITY_480P );
						if ( hasHdProfileMedium )
						{
							profileMedium = CamcorderProfile.get( camcorderId, CamcorderProfile.QUALITY_480P );
						}
						else
						{
							profileMedium = CamcorderProfile.get( camcorderId, CamcorderProfile.QUALITY_HIGH );
						}
					}
					else
					{
						// Get the default high quality profile
						profileMedium = CamcorderProfile.get( camcorderId, CamcorderProfile.QUALITY_HIGH );
					}
				}
				catch ( Exception e )
				{
					if ( Utils.hasMinimumSdk( 11 ) )
					{
						Boolean hasHdProfileMedium = CamcorderProfile.hasProfile( CameraInfo.CAMERA_FACING_BACK, CamcorderProfile.QUALITY_480P );
						if ( hasHdProfileMedium )
						{
							profileMedium = CamcorderProfile.get( CameraInfo.CAMERA_FACING_BACK, CamcorderProfile.QUALITY_480P );
						}
						else
						{
							profileMedium = CamcorderProfile.get( CameraInfo.CAMERA_FACING_BACK, CamcorderProfile.QUALITY_HIGH );
						}
					}
					else
					{
						// Get the default high quality profile
						profileMedium = CamcorderProfile.get( CameraInfo.CAMERA_FACING_BACK, CamcorderProfile.QUALITY_HIGH );
					}
				}

				// compare the profile frame ratio with 16:9
				double ratioMedium = (double) profileMedium.videoFrameWidth / (double) profileMedium.videoFrameHeight;
				ratioMedium = Double.parseDouble( df.format( ratioMedium ) );
				if ( Double.parseDouble( df.format( desireRatio ) ) == ratioMedium )
					aspectRatio = ASPECT_RATIO.WIDE;
				else
					aspectRatio = ASPECT_RATIO.TRADITIONAL;
				break;

			case LOW:
				CamcorderProfile profileLow;
				try
				{
					profileLow = CamcorderProfile.get( camcorderId, CamcorderProfile.QUALITY_LOW );
				}
				catch ( Exception e )
				{
					profileLow = CamcorderProfile.get( CameraInfo.CAMERA_FACING_BACK, CamcorderProfile.QUALITY_LOW );
				}

				// compare the profile frame ratio with 16:9
				double ratioLow = (double) profileLow.videoFrameWidth / (double) profileLow.videoFrameHeight;
				ratioLow = Double.parseDouble( df.format( ratioLow ) );
				if ( Double.parseDouble( df.format( desireRatio ) ) == ratioLow )
					aspectRatio = ASPECT_RATIO.WIDE;
				else
					aspectRatio = ASPECT_RATIO.TRADITIONAL;
				break;

			default:
				aspectRatio = ASPECT_RATIO.TRADITIONAL;
				break;
		}

		// The preview is resized only when the ratio actually changes.
		if ( mCameraPreview.getAspectRatio() != aspectRatio )
			mCameraPreview.setAspectRatio( aspectRatio );

	}

	/**
	 * Stops and free all resources (release Camera and MediaRecorder).
	 */
	public void releaseMediaRecorder()
	{
		// The camera is reconnected only if a recorder was attached. releaseCamera runs in every
		// case.
		if ( sRecorder != null )
		{
			// stop recording and release camera
			sRecorder.reset(); // clear recorder configuration
			sRecorder.release(); // release the recorder object
			// Setting this to null lets a later call skip the reset and release, which a released
			// recorder cannot repeat.
			sRecorder = null;
			if ( sCamera != null )
			{
				try
				{
					// Camera is Locked at this point because sRecorder is
					// attached to it. Then we
					// need to lock the sCamera. reconnect() is to be used
					// prior to prepare() and prior to any subsequent calls
					// to getParameters(), setParameters(Camera.Parameters)
					// and startPreview().
					sCamera.reconnect();
				}
				catch ( IOException e )
				{
					ReportManagerAPI.log( LogLevel.LL_ERROR, TAG, "Unable to reconnect " + e );
				}
			}
		}
		releaseCamera();
	}
}

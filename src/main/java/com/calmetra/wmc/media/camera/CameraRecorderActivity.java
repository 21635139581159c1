/*
 * Shows one camera screen full-screen with no title bar, choosing a video or a photo fragment from
 * the intent's mode extra. The fragment is added only on first creation, when savedInstanceState
 * is null.
 */
package com.calmetra.wmc.media.camera;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.calmetra.wmc.AbstractFragActivity;

import pt.vodafone.ephoneonenet.R;

/**
 * Class that handles the Camera Video/Picture recording.
 */
public class CameraRecorderActivity extends AbstractFragActivity
{

	private CameraVideoFragment mCameraRecorderFragment;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		// Window features must be requested before setContentView, so these calls come first.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN );

		super.onCreate( savedInstanceState );
		setContentView( R.layout.camera_layout );

		if ( savedInstanceState == null )
		{
			// Both the extras and the mode string must be present; any mode other than the video
			// value, compared ignoring case, opens the photo fragment.
			String mode = getIntent().getExtras().getString( "pt.vodafone.ephoneonenet.intent.extra.CAMERA_MODE" );

			if ( mode.equalsIgnoreCase( "pt.vodafone.ephoneonenet.intent.extra.CAMERA_VIDEO" ) )
			{
				mCameraRecorderFragment = new CameraVideoFragment();
				mCameraRecorderFragment.setArguments( this.getIntent().getExtras() );
				getSupportFragmentManager().beginTransaction().add( R.id.fl_fragment_root, mCameraRecorderFragment ).commit();
			}
			else
			{
				CameraPhotoFragment mCameraPhotoFragment = new CameraPhotoFragment();
				mCameraPhotoFragment.setArguments( this.getIntent().getExtras() );
				getSupportFragmentManager().beginTransaction().add( R.id.fl_fragment_root, mCameraPhotoFragment ).commit();
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// The field is set only when this instance added the video fragment, so in photo mode back
		// does nothing extra.
		if ( mCameraRecorderFragment != null )
			mCameraRecorderFragment.stopRecording();
	}
}

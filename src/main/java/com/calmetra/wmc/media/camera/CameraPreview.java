package com.calmetra.wmc.media.camera;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;

import java.io.IOException;

import pt.vodafone.ephoneonenet.R;

/**
 * A basic Camera preview class
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback
{

	private final String TAG = "CameraPreview";
	private Context mContext;
	private SurfaceHolder mHolder;
	private Camera mCamera;
	private Camera.ASPECT_RATIO mAspectRatio = Camera.ASPECT_RATIO.TRADITIONAL;

	@SuppressWarnings( "deprecation" )
	public CameraPreview( Context context, Camera camera )
	{
		super( context );
		mCamera = camera;
		mContext = context;
		// This sizes the view and installs the holder callback only when a camera size is found.
		// Otherwise it shows the failure dialog, and no surface callbacks are registered.
		setSurfaceSize();
	}

	private void setHolder()
	{
		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		mHolder = getHolder();
		mHolder.addCallback( this );
		// deprecated setting, but required on Android versions prior to 3.0
		mHolder.setType( SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS );
	}

	public void surfaceChanged( SurfaceHolder holder, int format, int w, int h )
	{
		// The holder is fetched and the callback re-added on every surface change.
		setHolder();
		// start preview with new settings
		try
		{
			// setPreviewDisplay must come before startPreview. Both are skipped when no camera is
			// open.
			if ( mCamera.sCamera != null )
			{
				mCamera.sCamera.setPreviewDisplay( holder );
			}

		}
		catch ( IOException e )
		{
			ReportManagerAPI.log( LogLevel.LL_ERROR, TAG, "Unable to set preview display " + e );
		}

		try
		{
			if ( mCamera.sCamera != null )
			{
				// startPreview failures are logged rather than thrown, so a camera that cannot
				// preview does not crash the view.
				mCamera.sCamera.startPreview();
			}
		}
		catch ( Exception e )
		{
			ReportManagerAPI.log( LogLevel.LL_ERROR, TAG, "Unable to start camera preview " + e );
		}

		if ( mHolder.getSurface() == null )
		{
			// preview surface does not exist
			return;
		}

	}

	/**
	 * If exists a back camera, display this camera. Otherwise display the
	 * front camera.
	 * 
	 * @param holder
	 */
	public void surfaceCreated( SurfaceHolder holder )
	{
		// The back camera is preferred. This check runs again every time the surface is recreated.
		if ( mCamera.hasBackCamera( mContext.getApplicationContext() ) )
		{
			// display back camera
			mCamera.displayCameraBackPreview( holder );
		}
		else
		{
			// display front camera
			mCamera.displayCameraFrontPreview( holder );
		}
	}

	public void surfaceDestroyed( SurfaceHolder holder )
	{
		// The camera is released whenever the surface goes away. surfaceCreated displays a preview
		// again when the surface returns.
		mCamera.releaseCamera();
	}

	/**
	 * Set the Surface Layout Parameters according to the best screen
	 * dimension.
	 */
	private void setSurfaceSize()
	{
		android.hardware.Camera.Size surfaceSize = mCamera.getBestScreenDimension( mContext, ( mCamera.hasFrontCamera( getContext() ) ? 101 : 100 ),
				mAspectRatio );

		if ( isCameraValid( mContext, surfaceSize ) )
		{
			// The null checks never apply here, because isCameraValid returned true only for a
			// non-null size.
			setLayoutParams( new ViewGroup.LayoutParams( ( surfaceSize == null ? 0 : surfaceSize.width ), ( surfaceSize == null ? 0 : surfaceSize.height ) ) );
			setHolder();
		}
	}

	/**
	 * Verify if exists a valid camera.
	 * 
	 * @param context
	 * @param surfaceSize
	 * @return true if a valid camera is found.
	 */
	private boolean isCameraValid( final Context context, android.hardware.Camera.Size surfaceSize )
	{
		// A null size means no usable camera. The dialog is persistent, and its button finishes
		// the activity, so the context must be a FragmentActivity.
		if ( surfaceSize == null )
		{
			DialogParams params = new DialogParams.Builder( DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW )
					.dialogId( "Camera failed" )
					.title( context.getString( R.string.camera_title ) )
					.message( context.getString( R.string.camera_failed ) )
					.icon( AbstractFragActivity.getAttributeId( R.attr.customDialogShareIcon ) )
					.persistent( true )
					.addButton( context.getString( R.string.dialog_cancel ), CustomDialogMenuButton.ButtonType.BUTTON_NEUTRAL, new ICustomDialogAction()
					{
						@Override
						public void onSelection( DialogFragment dialog )
						{
							DialogManager.dismissDialog( dialog );
							( (FragmentActivity) context ).finish();
						}
					} ).build();
			DialogManager.createDialog( params );
			return false;
		}
		return true;
	}

	/**
	 * Get the current Aspect Ratio.
	 * 
	 * @return The current Aspect Ratio
	 */
	public Camera.ASPECT_RATIO getAspectRatio()
	{
		return mAspectRatio;
	}

	/**
	 * Used to change the current Aspect Ratio.
	 * 
	 * @param aspectRatio
	 */
	public void setAspectRatio( Camera.ASPECT_RATIO aspectRatio )
	{

		mAspectRatio = aspectRatio;
		android.hardware.Camera.Size surfaceSize = mCamera.getBestScreenDimension( mContext, mAspectRatio );

		// Preconditions: sCamera must be open, and surfaceSize must be non-null because its fields
		// are read below.
		android.hardware.Camera.Parameters params = mCamera.sCamera.getParameters();
		android.hardware.Camera.Size selectedPreviewSize = null;

		selectedPreviewSize = mCamera.getBestPreviewSize( params, surfaceSize.width, surfaceSize.height, mAspectRatio );

		if ( selectedPreviewSize != null )
		{
			params.setPreviewSize( selectedPreviewSize.width, selectedPreviewSize.height );
		}
		else
		{
			// The fallback swaps the surface dimensions: a 1280x720 surface gives a 720x1280
			// preview.
			params.setPreviewSize( surfaceSize.height, surfaceSize.width );
		}

		mCamera.sCamera.setParameters( params );

		// set the layout params
		setLayoutParams( new FrameLayout.LayoutParams( ( surfaceSize == null ? 0 : surfaceSize.width ), ( surfaceSize == null ? 0 : surfaceSize.height ) ) );
		setHolder();

	}
}

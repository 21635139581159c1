/*
 * An AsyncTask that does the slow image work between a progress dialog and the navigation that
 * follows it. onPreExecute runs first on the UI thread, doInBackground renders and writes the file
 * on a worker thread, and onPostExecute runs on the UI thread and acts on the activity that owns
 * mFragment. mUri is shared by both phases. The file it points to is overwritten in place, so the
 * same URI goes back to the caller. doInBackground's Boolean result only marks failure: FALSE for
 * a write error, null otherwise.
 */
package com.calmetra.wmc.media.camera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.sketch.tasks.BitmapPhotoEffects;
import com.calmetra.wmc.sketch.ui.Sketch;
import com.calmetra.wmc.utils.BitmapUtilities;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.Values;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

import pt.vodafone.ephoneonenet.R;

/**
 * Applies the chosen photo effect and overwrites the file behind mUri. Then, on the UI thread, it
 * either returns the URI to the caller (DONE; cancelled when that file could not be written) or
 * opens Sketch (EDIT).
 */
public class CameraPhotoFragmentSaveTask extends AsyncTask<Void, Void, Boolean>
{

	private String TAG = "CameraPhotoFragmentSaveTask";
	private Bitmap mBitmap = null;
	/**
	 * Extra names under which onPostExecute hands Sketch the file path and the filter position.
	 */
	private String photoUrlKey = "path";
	private String photoFilterKey = "filter";
	private CameraPhotoFragment mFragment;
	private GPUImageView mImageView;
	private BitmapPhotoEffects mBitmapPhotoEffect;
	private Uri mUri;
	private ACTIONS mAction;
	private ProgressDialog progressDialog = null;

	public CameraPhotoFragmentSaveTask( CameraPhotoFragment fragment, Uri uri, GPUImageView imageView, BitmapPhotoEffects bitmapPhotoEffects, ACTIONS action )
	{
		mFragment = fragment;
		mImageView = imageView;
		mBitmapPhotoEffect = bitmapPhotoEffects;
		mUri = uri;
		mAction = action;
	}

	@Override
	protected void onPreExecute()
	{
		ReportManagerAPI.log( LogLevel.LL_DEBUG, TAG, "Processing image. Action: " + mAction );
		// The dialog appears only when an effect must be rendered; onPostExecute dismisses it if
		// it is still showing.
		if ( mBitmapPhotoEffect != null && mBitmapPhotoEffect.hasPhotoEffect() )
			progressDialog = ProgressDialog.show( mFragment.getActivity(), "", mFragment.getString( R.string.processing_image ) );
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground( Void... params )
	{
		// mAction must not be null, because switching on a null enum throws NullPointerException;
		// EDIT does no background work.
		switch ( mAction )
		{
			case DONE:
				// Without an effect, the file behind mUri is left untouched and the result stays
				// null.
				if ( mBitmapPhotoEffect.hasPhotoEffect() )
				{
					try
					{
						mBitmap = mBitmapPhotoEffect.getBitmapWithFilters();
						if ( mBitmap != null )
						{
							// Passes the negated last orientation, so a value of 90 rotates by -90
							// before saving.
							if ( mBitmapPhotoEffect.getLastOrientation() != 0 )
								mBitmap = BitmapUtilities.rotateBitmap( mBitmap, mBitmapPhotoEffect.getLastOrientation() * -1 );
							// will change the original filepath
							String path = Utils.getFilePath( WmcApplication.getContext(), mUri );
							File file = new File( path );
							FileOutputStream fout = new FileOutputStream( file );
							// The bytes are always PNG, whatever extension the path has; PNG is
							// lossless, so the quality argument of 100 has no effect.
							mBitmap.compress( Bitmap.CompressFormat.PNG, 100, fout );
							fout.close();

							// Frees the pixel memory; mBitmap is not read again after the write.
							mBitmap.recycle();
						}
						else
							ReportManagerAPI.log( LogLevel.LL_ERROR, TAG, "Processing image | Unable to apply filter" );
					}
					catch ( IOException e )
					{
						// Only an IOException yields FALSE; a null filtered bitmap is just logged
						// and still counts as success, returning the unchanged file.
						e.printStackTrace();
						return Boolean.FALSE;
					}
				}
				break;

			default:
				break;
		}
		// FALSE marks a failed write of the processed photo; otherwise the result is null.
		return null;
	}

	@Override
	protected void onPostExecute( Boolean result )
	{
		// A cancelled task sets no result and starts nothing, but the dialog below is still
		// dismissed.
		if ( !isCancelled() )
			switch ( mAction )
			{
				case DONE:
					// Comparing through Boolean.FALSE.equals copes with a null result without
					// unboxing it.
					if ( Boolean.FALSE.equals( result ) )
					{
						ReportManagerAPI.log( LogLevel.LL_ERROR, TAG, "Image processing failed. Finishing activity" );
						mFragment.getActivity().setResult( Activity.RESULT_CANCELED );
						mFragment.getActivity().finish();
						break;
					}
					ReportManagerAPI.log( LogLevel.LL_DEBUG, TAG, "Image processed. Finishing activity" );
					Intent intent = new Intent();
					intent.putExtra( "pt.vodafone.ephoneonenet.intent.extra.CAMERA_PICTURE", mUri );
					mFragment.getActivity().setResult( Activity.RESULT_OK, intent );
					mFragment.getActivity().finish();
					break;

				case EDIT:
					ReportManagerAPI.log( LogLevel.LL_DEBUG, TAG, "Image processed. Opening Sketch..." );
					Intent intentSketch = new Intent( mFragment.getActivity(), Sketch.class );
					// Sketch gets a file-system path resolved from the URI, not the URI itself.
					intentSketch.putExtra( photoUrlKey, Utils.getFilePath( mFragment.getActivity(), mUri ) );
					if ( mBitmapPhotoEffect.hasPhotoEffect() )
						intentSketch.putExtra( photoFilterKey, mBitmapPhotoEffect.getFilterPosition() );
					mFragment.startActivityForResult( intentSketch, Values.REQUEST_CODE_EDIT_PICTURE );
					break;

				default:
					break;
			}
		if ( progressDialog != null && progressDialog.isShowing() )
		{
			try
			{
				progressDialog.dismiss();
			}
			catch ( Exception e )
			{
				ReportManagerAPI.log( LogLevel.LL_ERROR, TAG, e.getMessage() );
			}
		}
		super.onPostExecute( result );
	}

	public enum ACTIONS
	{
		DONE, EDIT
	}
}

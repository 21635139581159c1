/*
 * Merges a stored photo with sketch strokes, stickers, text balloons and an optional frame, saves
 * the result as a PNG under external storage and registers it with the MediaStore. onCreate reads
 * the extras, parses the image JSON and starts a worker thread that runs run(). run decodes the
 * photo into a mutable bitmap sized by the 640-pixel rule, draws the overlays onto a copy, draws
 * the copy back, saves it and returns the path as the activity result, or cancels. The drawing
 * helpers share the canvas, the matrix and the scratch fields below, so they must run one at a
 * time on that worker.
 */
package com.calmetra.wmc.sketch.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.KeyEvent;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.ContentActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.sketch.AndroidFileIO;
import com.calmetra.wmc.sketch.Draw;
import com.calmetra.wmc.sketch.Figure;
import com.calmetra.wmc.sketch.Size2D;
import com.calmetra.wmc.sketch.components.Sticker;
import com.calmetra.wmc.sketch.components.TextBalloon;
import com.calmetra.wmc.utils.BitmapUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.vodafone.ephoneonenet.R;

public class SavePicture extends ContentActivity implements Runnable {

	private static final String TAG = "SavePicture";
    /**
     * Threshold for the longer side of the photo. Photos whose longer side is below it are
     * enlarged so that the longer side becomes exactly this value.
     */
    private static int MIN_IMAGE_SIZE = 640;

	private static final String PHOTO_FOLDER_NAME = "Sketch";
	
	/**
	 * Raw JSON from the extras. Its "layerList" array holds the sticker and balloon components
	 * that drawImagesToCanvas reads.
	 */
	private String imagesInfo = null;
	private JSONObject imgensInfoJSONObject = null;
	private String backgroundName = null;

	private Draw draw = null;

	private AndroidFileIO androidFileIO = null;

	private String photoName = null;
	private Bitmap photo = null;
	private Bitmap photoMutable = null;
    private Bitmap photoWithLines = null;

	private Canvas canvas = null;
	
    private Thread savePhotoThread = null;
    private Paint bitmapPaint = null;
    
    /**
     * Scratch state for the component being drawn. Each drawSticker or drawTextBalloon call
     * overwrites these fields, and onDestroy frees image and scaledImage if they are left set.
     */
    JSONObject imageComponent = null;
    JSONObject position = null;
    JSONObject imagePhotoSize = null;
    String imageName = null;
    int imageWidth, imageHeight;
    float scale, angle;
    float imagePhotoLeftMargin, imagePhotoTopMargin;
    float posX, posY;
    float imagePhotoSizeWidth, imagePhotoSizeHeight;
    Bitmap image = null;
    Bitmap scaledImage = null;

    String classname = null;
    
    Size2D photoOriginalSize;
    
    /**
     * Shared transform. Each draw leaves it reset so the next component starts from identity.
     */
    Matrix matrix = new Matrix();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_save_picture);
		
		// Get parameters from the bundle.
		Bundle b = getIntent().getExtras();
		// The keys must match what the launching activity puts in the intent. A missing Bundle
		// makes b null and onCreate fails here.
		imagesInfo = b.getString("imagesInfo");
		draw = b.getParcelable("drawInfo");
		photoName = b.getString("photoName");
		backgroundName = b.getString("background");

        // Filtering smooths the bitmaps that are scaled when they are drawn into the clip bounds
        // or through the matrix.
        bitmapPaint = new Paint();
        bitmapPaint.setDither(true);
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);
        
		// The JSON is parsed before the worker starts, so run can rely on imgensInfoJSONObject
		// being set. On a JSONException only the trace is printed and no worker starts. Any other
		// exception cancels.
		try {
			androidFileIO = new AndroidFileIO(this.getAssets());
	        imgensInfoJSONObject = new JSONObject(imagesInfo);
	        savePhotoThread = new Thread(this);
	        savePhotoThread.start();
        } catch (JSONException e) {
            e.printStackTrace();
        }catch (Exception e) {
        	e.getStackTrace();
        	cancelWork();
        }
	}
	
	/**
	 * Also called from the worker thread. It returns RESULT_CANCELED with an empty intent and
	 * finishes.
	 */
	private void cancelWork() {
		Intent intent = new Intent(); 
		this.setResult(RESULT_CANCELED, intent);
		this.finish();
	}

	@Override
	public void run() {
		
		try {
			InputStream photoStream = androidFileIO.readFileInternalStorage(this, photoName);
			try {
				photo = BitmapFactory.decodeStream(photoStream);
			} finally {
				if (photoStream != null) {
					photoStream.close();
				}
			}
            photoOriginalSize = new Size2D(photo.getWidth(), photo.getHeight());
		}catch(OutOfMemoryError e) {
			 try{
		        	ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Sketch - Save Picture: unable to open saved photo -> out of memory: " + e.getMessage());
				 	cancelWork();
			 }catch(Exception ex){
			 	ex.printStackTrace();
				cancelWork();
			 	return;
			 }
			}catch(Exception e){
		      try{
		        	ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, " " + e.getMessage());
					cancelWork();
		      }catch(Exception ex){
			 	ex.printStackTrace();
					cancelWork();
			 	return;
		      }

		}

        try {
            if (photo != null) {
                // Example: a 320x240 photo gives ratio min(640/320, 640/240) = 2, so the size is
                // 640x480. It is used only when the longer side is under 640.
                Size2D finalImageSize = calculateFinalImageSize(photo.getWidth(), photo.getHeight());

                // Small photos are enlarged to the computed size, and larger ones keep their own
                // size. If allocation runs out of memory, a bitmap with half of each dimension is
                // tried once.
                if (Math.max(photo.getWidth(), photo.getHeight()) < MIN_IMAGE_SIZE) {
                    try {
                        photoMutable = Bitmap.createBitmap(finalImageSize.getWidth(), finalImageSize.getHeight(),
                                Bitmap.Config.ARGB_8888);
                    } catch (OutOfMemoryError e) {
                        photoMutable = Bitmap.createBitmap(finalImageSize.getWidth() / 2, finalImageSize.getHeight() / 2,
                                Bitmap.Config.ARGB_8888);
                    }
                } else {
                    try {
                        photoMutable = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
                    } catch (OutOfMemoryError e) {
                        photoMutable = Bitmap.createBitmap(photo.getWidth() / 2, photo.getHeight() / 2, Bitmap.Config.ARGB_8888);
                    }
                }
            }

			// create canvas and draws to this canvas the photo previously
			// taken image, the drawing and emoticons
			if (photoMutable != null) {
				canvas = new Canvas(photoMutable);
                // A null source rectangle and the clip bounds stretch the whole photo over the
                // whole bitmap. This also covers the enlarged or halved sizes.
                canvas.drawBitmap(photo, null, canvas.getClipBounds(), bitmapPaint);

                // Recycled early so that the decoded photo and the copy made below are not held in
                // memory together.
                photo.recycle();
                photo = null;

                // Overlays go onto a copy. Drawing it back at 0,0 with the same size covers
                // photoMutable completely.
                photoWithLines = Bitmap.createBitmap(photoMutable);
                canvas = new Canvas(photoWithLines);

                // draws to this canvas the drawing
                drawLinesToCanvas();

                // draws to this canvas the emoticons
                drawImagesToCanvas(canvas);

                // draw background frame
                if (backgroundName != null) {
                    // Running out of memory on the frame alone is only logged, and the picture is
                    // saved without the frame. The frame is drawn last, so it lies over strokes
                    // and stickers.
                    try {
                        drawBackgroundToCanvas(canvas);
                    } catch (OutOfMemoryError ex) {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Sketch - Save Picture: unable to draw background frame -> out of memory: " + ex.getMessage());
                    }
                }

                canvas = new Canvas(photoMutable);
                canvas.drawBitmap(photoWithLines, 0, 0, bitmapPaint);

                if (photoWithLines != null) {
                    photoWithLines.recycle();
                    photoWithLines = null;
                }

				// If a file exists at this path, it is removed before the picture is saved.
				File whiteBackground = new File(Sketch.photoEmptyDirectory);
				if (whiteBackground.exists()) {
					whiteBackground.delete();
				}

				// stores the photo to the device Gallery 
				String path = savePhotoToGallery();

				// savePhotoToGallery already recycles this bitmap after a successful write. This
				// step covers the other paths and clears the reference.
				if (photoMutable != null) {
					photoMutable.recycle();
					photoMutable = null;
				}
		    	Intent intent = new Intent(); 
		        // path is null when saving threw or the bitmap was already recycled; the work is
		        // then cancelled.
		        if (path == null) {
		        	cancelWork();
		        	return;
		        }
		        intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.FILE_PATH", path);
		        this.setResult(RESULT_OK, intent);
		        finish();
			} else {		
				cancelWork();
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			cancelWork();
		}
	}
	
	/**
	 * Scales both sides by the same ratio so that the longer side becomes 640, then truncates to
	 * int. For example, 500x200 gives ratio 1.28 and a size of 640x256.
	 */
	private Size2D calculateFinalImageSize(int width, int height)
			throws IllegalStateException {

		float ratio = Math.min((float) MIN_IMAGE_SIZE * 1.0f / (float) width, (float) MIN_IMAGE_SIZE * 1.0f / 
																			  (float) height);
		float newWidth = (float) width * ratio;
		float newHeight = (float) height * ratio;

		Size2D finalSize = new Size2D((int)newWidth, (int)newHeight);

		return finalSize;
	}

	 /**
	  * Replaces the parent folder of the asset name with a sibling "image_thumbnails" folder. For
	  * example, "a/b/x.png" becomes "a/image_thumbnails/x.png". The thumbnail is used when the
	  * target size is smaller than the thumbnail in either dimension. The name needs at least two
	  * '/' characters, or substring throws and the caller skips the sticker. If the thumbnail
	  * cannot be read, the original name is kept.
	  */
	 private String getImageNameBasedOnRealSize(float realImageSizeWidth, float realImageSizeHeight, String imageName) {
         String delimiter = "/";

		 int pos = imageName.lastIndexOf(delimiter);
	     String path = imageName.substring(0, pos);

		 path = path.substring(0, path.lastIndexOf(delimiter));
	     String name = imageName.substring(pos + 1, imageName.length());
	        
	     String imageThumbnailPath = path + File.separator + "image_thumbnails" + File.separator + name;
	     try {
	    	 Size2D imageThumbnailSize = BitmapUtilities.decodeImageSizeFromStream(androidFileIO.readAsset(imageThumbnailPath));
	    	 if(realImageSizeWidth < imageThumbnailSize.getWidth() || realImageSizeHeight < imageThumbnailSize.getHeight()) {
                 imageName = imageThumbnailPath;
	    	 }
	     }catch(IOException e) {
	    	e.printStackTrace();
	     }

		return imageName;
	}

	
	/**
	 * Layers are drawn in array order, so later layers cover earlier ones. A JSONException stops
	 * the remaining layers.
	 */
	private void drawImagesToCanvas(Canvas canvas) {
		// Draws to the canvas the bitmap images
		try {
            JSONArray layerList = imgensInfoJSONObject.getJSONArray("layerList");
			for(int i=0; i<layerList.length(); i++) {

                JSONArray imageComponentList = layerList.getJSONObject(i).getJSONArray("imageComponentList");
                drawImageComponentsToCanvas(imageComponentList, canvas);
            }
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}

    /**
     * The asset is stretched to the full canvas size without keeping its aspect ratio, then drawn
     * at the origin with the identity matrix.
     */
    private void drawBackgroundToCanvas(Canvas canvas) {
        image = BitmapUtilities.getBitmapFromAsset(WmcApplication.getContext(), backgroundName);
        scaledImage = Bitmap.createScaledBitmap(image, canvas.getWidth(), canvas.getHeight(), false);
        matrix.reset();
        canvas.save();
        canvas.drawBitmap(scaledImage, matrix, bitmapPaint);
        canvas.restore();
        matrix.reset();				

        image.recycle();
        image = null;
        scaledImage.recycle();
        scaledImage = null;
    }

    /**
     * The classname must equal the fully qualified name of Sticker or TextBalloon. Other
     * classnames are ignored, and a JSONException skips only that component.
     */
    private void drawImageComponentsToCanvas(JSONArray imageComponentList, Canvas canvas) {

        for (int i = 0; i < imageComponentList.length(); i++) {
            try {
                imageComponent = imageComponentList.getJSONObject(i);
                classname = imageComponent.getString("classname");

                if (classname.equals(Sticker.class.getName())) {
                    drawSticker(imageComponent);
                } else if (classname.equals(TextBalloon.class.getName())) {
                    drawTextBalloon(imageComponent);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
	 
	/**
	 * Balloon images are read from internal storage, not from assets. Size is imageWidth * scale *
	 * canvasWidth / previewWidth, for example 100 * 1.5 * 1280 / 640 = 300. Position maps preview
	 * coordinates: posX 170, margin 10, preview 640 and canvas 1280 give newX 320, which becomes
	 * the centre of the image.
	 */
	private void drawTextBalloon(JSONObject imageComponent) {
	    try {
	    	imageName = imageComponent.getString("imageName");
	    	imageWidth = imageComponent.getInt("imageWidth");
	    	imageHeight = imageComponent.getInt("imageHeight");
	    	scale = Float.parseFloat(imageComponent.getString("scale"));
			angle = Float.parseFloat(imageComponent.getString("angle"));
	    	
			img_phot_left_margin: {
		    	imagePhotoLeftMargin = (float)imageComponent.getDouble("imagePhotoLeftMargin");
			}
			img_phot_top_margin: {
		    	imagePhotoTopMargin = (float)imageComponent.getDouble("imagePhotoTopMargin");
			}

            position = imageComponent.getJSONObject("position");
            posX = (float)position.getDouble("x");
			posY = (float)position.getDouble("y");
	    	
	    	imagePhotoSize = imageComponent.getJSONObject("imagePhotoSize");
	    	imagePhotoSizeWidth = (float)imagePhotoSize.getDouble("width");
	    	imagePhotoSizeHeight = (float)imagePhotoSize.getDouble("height");

			// Removing the margins makes the position relative to the photo area of the preview,
			// which is the area imagePhotoSize describes.
			float x = posX - imagePhotoLeftMargin;
			float y = posY - imagePhotoTopMargin;
	    	
	    	float newDrawAreaSizeWidth = (float)canvas.getWidth();
	    	float newDrawAreaSizeHeight = (float)canvas.getHeight();
	    	
			float newX = x * newDrawAreaSizeWidth / imagePhotoSizeWidth;
			float newY = y * newDrawAreaSizeHeight / imagePhotoSizeHeight;

			float realImageSizeWidth = imageWidth * scale * (float)canvas.getWidth() / imagePhotoSizeWidth;
			float realImageSizeHeight = imageHeight * scale * (float)canvas.getHeight() / imagePhotoSizeHeight;

            InputStream imageStream = androidFileIO.readFileInternalStorage(this, imageName);
            try {
                image = BitmapFactory.decodeStream(imageStream);
            } finally {
                if (imageStream != null) {
                    imageStream.close();
                }
            }
            scaledImage = Bitmap.createScaledBitmap(image, (int) realImageSizeWidth, (int) realImageSizeHeight, false);

			// applies rotation, scale and translation involved and
			// draw the image
			imag_transformations: {
				canvas.save();

				// post* calls apply after the existing transform. The image is centred on the
				// origin, rotated about its centre, then moved to newX,newY. Changing this order
				// would rotate around a corner instead. The halving uses int division.
				matrix.postTranslate(-scaledImage.getWidth() / 2, -scaledImage.getHeight() / 2);
				matrix.postRotate(getDegreesFromRadians(angle));
				matrix.postTranslate(newX, newY);
				canvas.drawBitmap(scaledImage, matrix, bitmapPaint);

				canvas.restore();
				matrix.reset();
			}

			image.recycle();
			scaledImage.recycle();

			image = null;
			scaledImage = null;
        }catch(JSONException e) {
            e.printStackTrace();
        }catch(IOException e) {
            e.printStackTrace();
        }  catch (Exception e) {
            e.printStackTrace();
        }

	}

	/**
	 * A sticker's target size is imageWidth and imageHeight mapped per axis by the
	 * preview-to-canvas ratio. Its asset may be swapped for the thumbnail, decoded with sampling
	 * near that size, and then scaled exactly. Position and rotation are handled as for balloons.
	 */
	private void drawSticker(JSONObject imageComponent) {
		try {
	    	imageName = imageComponent.getString("imageName");
	    	imageWidth = imageComponent.getInt("imageWidth");
	    	imageHeight = imageComponent.getInt("imageHeight");
	    	scale = Float.parseFloat(imageComponent.getString("scale"));
			angle = Float.parseFloat(imageComponent.getString("angle"));
	    	
			img_phot_left_margin: {
		    	imagePhotoLeftMargin = (float)imageComponent.getDouble("imagePhotoLeftMargin");
			}
			img_phot_top_margin: {
		    	imagePhotoTopMargin = (float)imageComponent.getDouble("imagePhotoTopMargin");
			}

            position = imageComponent.getJSONObject("position");
            posX = (float)position.getDouble("x");
			posY = (float)position.getDouble("y");
	    	
	    	imagePhotoSize = imageComponent.getJSONObject("imagePhotoSize");
	    	imagePhotoSizeWidth = (float)imagePhotoSize.getDouble("width");
	    	imagePhotoSizeHeight = (float)imagePhotoSize.getDouble("height");

			float x = posX - imagePhotoLeftMargin;
			float y = posY - imagePhotoTopMargin;
	    	
	    	float newDrawAreaSizeWidth = (float)canvas.getWidth();
	    	float newDrawAreaSizeHeight = (float)canvas.getHeight();
	    	
			float newX = x * newDrawAreaSizeWidth / imagePhotoSizeWidth;
			float newY = y * newDrawAreaSizeHeight / imagePhotoSizeHeight;

			float previewToCanvasScale = newDrawAreaSizeWidth / imagePhotoSizeWidth;
			scale = scale * previewToCanvasScale;

			float realImageSizeWidth = imageWidth * (float)canvas.getWidth() / imagePhotoSizeWidth;
			float realImageSizeHeight = imageHeight * (float)canvas.getHeight() / imagePhotoSizeHeight;

			imageName =	getImageNameBasedOnRealSize(realImageSizeWidth, realImageSizeHeight, imageName);
	    	
	    	image = BitmapUtilities.decodeSampledBitmapFromStream(androidFileIO.readAsset(imageName), (int)realImageSizeWidth, (int)realImageSizeHeight, 
	    			Bitmap.Config.ARGB_8888);
	    	// The int sizes are compared with float targets. The decoded bitmap is reused only
	    	// when the targets are whole numbers and match exactly. Both names then point to one
	    	// bitmap, which is recycled twice below.
	    	if(image.getWidth() == realImageSizeWidth && image.getHeight() == realImageSizeHeight) {
	    		scaledImage = image;
	    	}else {
				scaledImage = Bitmap.createScaledBitmap(image, (int) realImageSizeWidth, (int) realImageSizeHeight, false);
	    	}

			// The transform is built in the same order as for balloons, centring, rotating and
			// then translating, before the canvas state is saved.
			matrix.postTranslate(-scaledImage.getWidth() / 2, -scaledImage.getHeight() / 2);
			matrix.postRotate(getDegreesFromRadians(angle));
			matrix.postTranslate(newX, newY);
			
			// applies rotation, scale and translation involved and
			// draw the image
			imag_transformations: {
				canvas.save();
				canvas.drawBitmap(scaledImage, matrix, bitmapPaint);
				canvas.restore();
				
				matrix.reset();				
			}

			image.recycle();
			scaledImage.recycle();

			image = null;
			scaledImage = null;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
            e.getStackTrace();
        }
	}

	/**
	 * Uses the canvas field, which run has pointed at photoWithLines. scaleDrawToSize receives the
	 * canvas size and the Draw's own size before the figures draw themselves in list order.
	 */
	private void drawLinesToCanvas() {
		// draws to the canvas the sketch
		draw.scaleDrawToSize(new Size2D(canvas.getWidth(), canvas.getHeight()), draw.getDrawSize());
		
		ArrayList<Figure> listFigures = draw.getFigureList(); 
		for(Figure f : listFigures) {
			f.drawToCanvas(canvas);
		}
	}

	/**
	 * Stores the photo to the devce Gallery
	 */
	private String savePhotoToGallery(){
		// Returns the absolute path of the written file. It returns null when photoMutable is null
		// or recycled, or when writing fails before filePath is set.
		String filePath = null;
		try {
			FileOutputStream out = null;

			// hh is a 12-hour field with no AM/PM marker. Saves in the same second, or 12 hours
			// apart, produce the same name, so a number is appended when that file already exists.
			CharSequence s = DateFormat.format("MM-dd-yy hh-mm-ss", new Date().getTime());
			final String pictureName = s.toString();

			if (photoMutable != null && !photoMutable.isRecycled()) {

				// The folder name appears twice, so files go to <external storage>/Sketch/Sketch/.
				// mkdirs result is ignored, and a missing folder surfaces as a write failure.
				File storagePath = new File(Environment.getExternalStorageDirectory() + "/" + PHOTO_FOLDER_NAME + File.separator + PHOTO_FOLDER_NAME + File.separator);
				storagePath.mkdirs();

				File imageFile = new File(storagePath, String.format("%s.png", pictureName));
				// Picks the first free name, for example "name.png", then "name (1).png", "name
				// (2).png", and so on.
				for (int n = 1; imageFile.exists(); n++) {
					imageFile = new File(storagePath, String.format("%s (%d).png", pictureName, n));
				}

				try {
					out = new FileOutputStream(imageFile);
					// A false result from compress becomes an IOException. The catch logs it and
					// rethrows, and the outer catch then returns null.
					if (!photoMutable.compress(Bitmap.CompressFormat.PNG, 100, out)) {
						throw new IOException("Unable to compress the image");
					}
				} catch (Exception ex) {
					ReportManagerAPI.error(TAG, "Unable to write the image to gallery" + ex.toString());
					throw new IOException(ex.toString());
				} finally {
					if (out != null) {
						out.flush();
						out.close();
					}
				}

				// The capacity hint matches the three values put below.
				int nImageNumberLabel = 3;
				ContentValues values = new ContentValues(nImageNumberLabel);
				values.put(MediaStore.Images.Media.TITLE, pictureName);
				values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
				// The DATA column is given the absolute file path so the MediaStore entry points
				// at the written PNG.
				values.put(MediaStore.Images.ImageColumns.DATA, imageFile.getAbsolutePath());
				// filePath is set before the insert, so an exception from the insert still returns
				// the path of the written file.
				filePath = imageFile.getAbsolutePath();

				getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

				photoMutable.recycle();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
            e.printStackTrace();
        }
		return filePath;
	}

	/**
	 * Matrix.postRotate takes degrees. For example, an angle of π/2 radians becomes 90.
	 */
	private static float getDegreesFromRadians(float angle) {
		return (float)((angle * 180.0) / Math.PI);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back cancels at once, even while the worker is still running. The worker may later set
		// its own result on the finishing activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	Intent intent = new Intent(); 
	    	setResult(RESULT_CANCELED, intent);
	    	finish();
	    	
	    	return true;
	    }

		return super.onKeyDown(keyCode, event);

	}
	
	@Override
	protected void onDestroy() {
		// Bitmaps are freed only when the worker is not running, so recycling never pulls memory
		// out from under drawing in progress. While the worker is alive, it handles its own
		// recycling.
		if (savePhotoThread == null || !savePhotoThread.isAlive()) {
		
		if(photoMutable != null) {
			photoMutable.recycle();
			photoMutable = null;
		}
		if(photo != null) {
			photo.recycle();
			photo = null;
		}
        if(photoWithLines != null) {
            photoWithLines.recycle();
            photoWithLines = null;
        }
		if(image != null) {
			image.recycle();
			image = null;
		}
		if(scaledImage != null) {
			scaledImage.recycle();
			scaledImage = null;
		}
		
		}
		super.onDestroy();
	}

}

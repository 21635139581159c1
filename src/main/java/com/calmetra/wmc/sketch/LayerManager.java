/*
 * Owns the stack of layers, the one layer that takes new and selected image components, the
 * composite cache bitmap and the component being edited. New components go to the editable layer
 * and trigger a cache redraw from the first layer through the editable one. Hit tests read that
 * cache before asking the layer for a component under the point. setImagePhotoSize must run before
 * the first cache update, because the cache bitmap is created lazily at that size. The
 * editable-component accessors catch the NullPointerException raised when nothing is selected and
 * fall back to 0, 0.0f or null.
 */
package com.calmetra.wmc.sketch;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.calmetra.wmc.sketch.components.ImageComponent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LayerManager implements Parcelable{
	
	private final static String TAG = "LayerManager";
	private ArrayList<Layer> layerList = null; 
	private LayerCache layerCache = null;
	/**
	 * This is always one of the entries in layerList, and its index is what the parcel stores to
	 * find it again.
	 */
	private Layer editableLayer = null;
	private ImageComponent editableComponent = null;
	private Size2D imagePhotoSize = null;
	
	public LayerManager(){
		layerList = new ArrayList<Layer>();
		// The default stack has a single image layer at index 0, which is also the editable one.
		editableLayer = new LayerImageComponent();
		layerCache = new LayerCache();
		layerList.add(editableLayer);
	}
	
	public LayerManager(Parcel parcel) {
		layerList = new ArrayList<Layer>();
		layerCache = new LayerCache();
		readFromParcel(parcel);
	}

	public void addImageComponent(ImageComponent component){
		if (component!=null){
			editableLayer.addImageComponent(component);
			editableComponent = component;
			// Refreshes the cache over layers 0 up to the editable layer's index.
			updateLayerCache(layerCache, 0, layerList.indexOf(editableLayer));
		}
	}
	
	public void removeEditableComponent(){
		editableLayer.removeImageComponent(editableComponent);
		editableComponent.getHighlightedImage().recycle();
		editableComponent.getImage().recycle();
		editableComponent = null;
	}
	
	public int getTotalComponentCount(){
		int count=0;
		for(Layer l : layerList){
			count+=l.getCount();
		}
		return count;
	}

	public void updateLayerCache(){
		updateLayerCache(layerCache, 0, layerList.indexOf(editableLayer));
	}

	/**
	 * endIndex is inclusive here and is passed on plus one. The layer list is copied into an array
	 * for the cache call.
	 */
	public void updateLayerCache(LayerCache cache, int startIndex, int endIndex){
		if (cache.getBitmapCache()==null){
			// Lazy creation reads imagePhotoSize, so a null size throws here.
			cache.createCache(imagePhotoSize.getWidth(), imagePhotoSize.getHeight());
		}
		Layer[] listLayers = layerList.toArray(new Layer[0]);
		cache.updateLayerCache(listLayers, startIndex, endIndex+1);
	}	
	
	public void scaleImageComponentsToOrientationChange(Size2D newDrawAreaSize, float newLeftMargin, float newTopMargin) {
		// The editable component is rescaled on its own, before every layer is rescaled.
		if (editableComponent!=null){
			editableComponent.scaleComponentToOrientationChange(newDrawAreaSize, newLeftMargin, newTopMargin);
		}
		for(Layer l : layerList){
			l.scaleComponentToOrientationChange(newDrawAreaSize, newLeftMargin, newTopMargin);
		}
	}
	
	public Bitmap getBitmapCache(){
		return layerCache.getBitmapCache();
	}
	
	public void clearBitmapCache(){
		layerCache.setBitmapCache(null);
	}

	public Size2D getImagePhotoSize() {
		return imagePhotoSize;
	}

	public void setImagePhotoSize(Size2D imagePhotoSize) {
		this.imagePhotoSize = imagePhotoSize;
	}

	/**
	 * As with each editable-component accessor below, a missing selection surfaces as a caught
	 * NullPointerException, so the call does nothing instead of failing.
	 */
	public void updateImageEditableComponent(Bitmap image){
		try{
			editableComponent.setImage(image);
		}catch(NullPointerException e){
			e.printStackTrace();
		}
	}
	
	public void updateHighlightedImageEditableComponent(Bitmap newImage){
		try{
			editableComponent.setHighLightedImage(newImage);
		}catch(NullPointerException e){
			e.printStackTrace();
		}
	}
	
	public void updateScaleEditableComponent(float scale){
		try{
			editableComponent.setScale(scale);
		}catch(NullPointerException e){
			e.printStackTrace();
		}
	}
	
	public void updateAngleEditableComponent(float angle){
		try{
			editableComponent.setAngle(angle);
		}catch(NullPointerException e){
			e.printStackTrace();
		}
	}
	
	public void updatePositionEditableComponent(Vector2D vector2D){
		try{
			editableComponent.setPosition(vector2D);
		}catch(NullPointerException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns 0 when no component is selected, because the NullPointerException is caught before
	 * width is assigned.
	 */
	public int getEditableComponentImageWidth(){
		int width = 0;
		try{
			width = editableComponent.getImageWidth();
		}catch(NullPointerException e){
			e.printStackTrace();
		}
		return width;
	}
	
	public int getEditableComponentImageHeight(){
		int height=0;
		try{
			height = editableComponent.getImageHeight();
		}catch(NullPointerException e){
			e.printStackTrace();
		}
		return height;
	}
	
	public float getEditableComponentAngle(){
		float angle=0.0f;
		try{
			angle = editableComponent.getAngle();
		}catch(NullPointerException e){
			e.printStackTrace();
		}
		return angle;
	}
	
	public float getEditableComponentScale(){
		float scale=0.0f;
		try{
			scale = editableComponent.getScale();
		}catch(NullPointerException e){
			e.printStackTrace();
		}
		return scale;
	}
	
	public Vector2D getEditableComponentPosition(){
		Vector2D vector2D=null;
		try{
			vector2D = editableComponent.getPosition();
		}catch(NullPointerException e){
			e.printStackTrace();
		}
		return vector2D;
	}
	
	public Bitmap getEditableComponentImage(){
		Bitmap image=null;
		try{
			image = editableComponent.getImage();
		}catch(NullPointerException e){
			e.printStackTrace();
		}
		return image;
	}
	
	public Bitmap getEditableComponentHighLightedImage(){
		Bitmap image=null;
		try{
			image = editableComponent.getHighlightedImage();
		}catch(NullPointerException e){
			e.printStackTrace();
		}
		return image;
	}
	
	public ImageComponent getEditableComponent(){
		return editableComponent;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		// The write order is list, editable component, then editable layer index. readFromParcel
		// reads in the same order and looks up the editable layer by that index.
		parcel.writeList(layerList);
		parcel.writeParcelable(editableComponent, i);
		parcel.writeInt(layerList.indexOf(editableLayer));
	}

	public void readFromParcel(Parcel parcel) {
		parcel.readList(layerList, Layer.class.getClassLoader()); 
		editableComponent = parcel.readParcelable(ImageComponent.class.getClassLoader());
		editableLayer = layerList.get(parcel.readInt());
	}
	
	public static final Creator<? extends LayerManager> CREATOR = new Creator<LayerManager>() {
		public LayerManager createFromParcel(Parcel in) {
			return new LayerManager(in);
		}

		public LayerManager[] newArray(int size) {
			return new LayerManager[size];
		}
	};

	public boolean updateEditableComponent(float posX, float posY) {
		boolean foundNewComponent=false;
		try{
			// The cast truncates, so (10.7, 3.2) samples pixel (10, 3). A transparent pixel means
			// nothing is drawn there, so the hit test is skipped. A point outside the bitmap
			// throws IllegalArgumentException and a missing cache throws NullPointerException;
			// both leave the result false.
			int color = layerCache.getBitmapCache().getPixel((int)posX, (int)posY);	
			if (color!=Color.TRANSPARENT){
				ImageComponent component = editableLayer.updateEditableComponent(color,posX,posY);
				if (component!=null){
					editableComponent=component;
					foundNewComponent=true;
				}
			}
		}catch(IllegalStateException e){
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}		
		return foundNewComponent;
	}

	public JSONObject toJSONObject() {		
		JSONObject obj = new JSONObject();
		JSONArray myList = new JSONArray();
		try {
			for(Layer l : layerList){
				myList.put(l.toJSONObject());
			}
			obj.put("layerList", myList);			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}
}

/*
 * Holds the image components of one layer as an ordered list, plus one selected component that is
 * kept outside that list. Adding a component, or selecting one by hit test, moves the previous
 * selection to the end of the list and takes the new one out. The list order is therefore the draw
 * order, and recent selections end up last. Drawing, rescaling and the count cover only the list,
 * while JSON output appends the selected component after it. Parcel writing and reading both put
 * the list first and the selected component second.
 */
package com.calmetra.wmc.sketch;

import android.graphics.Canvas;
import android.os.Parcel;
import android.os.Parcelable;

import com.calmetra.wmc.sketch.components.ImageComponent;

import java.util.ArrayList;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LayerImageComponent implements Layer {
	
	private ArrayList<ImageComponent> componentsList = null;
	private ImageComponent selectedComponent = null;
	
	public LayerImageComponent(){
		componentsList = new ArrayList<ImageComponent>();
		selectedComponent = null;
	}
	
	public LayerImageComponent(Parcel parcel) {
		componentsList = new ArrayList<ImageComponent>();
		readFromParcel(parcel);
	}

	@Override
	public void addImageComponent(ImageComponent component) {
		// The previous selection rejoins the list at the end. On the first add nothing is moved
		// and the list stays empty.
		if (selectedComponent!=null){
			componentsList.add(selectedComponent);
		}
		selectedComponent=component;
	}

	@Override
	public void removeImageComponent(ImageComponent component) {
		// Both bitmaps are recycled before removal. remove has no effect when the component is not
		// in the list, such as the selected one, but the selection is cleared either way.
		component.getImage().recycle();
		component.getHighlightedImage().recycle();
		componentsList.remove(component);
		selectedComponent=null;
	}

	@Override
	public int getCount(){
		return componentsList.size();
	}

	@Override
	public void drawToCache(Canvas canvas) {
		for (ImageComponent component : componentsList){				
			component.drawToCache(canvas);
		}
	}
	
	@Override
	public void scaleComponentToOrientationChange(Size2D newDrawAreaSize, float newLeftMargin, float newTopMargin) {
		for (ImageComponent component : componentsList){				
			component.scaleComponentToOrientationChange(newDrawAreaSize, newLeftMargin, newTopMargin);
		}
	}

	@Override
	public ImageComponent updateEditableComponent(int color, float posX, float posY) {
		ImageComponent newEditableComponent = null;
		// Starting the iterator at size walks back from the last-drawn component, so the topmost
		// hit wins. Example: list [A, B] with C selected and a point inside both A and B: B is
		// found, C is appended and B is removed, leaving [A, C] with B selected.
		ListIterator<ImageComponent> li = componentsList.listIterator(componentsList.size());
		// Iterate in reverse.
		while(li.hasPrevious()) {
			ImageComponent c=li.previous();			
			if (c.pointInside(posX,posY)) {
				newEditableComponent = (c);
				break;
			}
		}
		if (newEditableComponent != null){
			if (selectedComponent!=null){
				componentsList.add(selectedComponent);
			}
			componentsList.remove(newEditableComponent);
			selectedComponent = newEditableComponent;
		}
		
		return newEditableComponent;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeTypedList(componentsList);
		parcel.writeParcelable(selectedComponent, i);
	}

	public void readFromParcel(Parcel parcel) {
		parcel.readTypedList(componentsList, (Parcelable.Creator<ImageComponent>) ImageComponent.CREATOR); 
		selectedComponent = parcel.readParcelable(ImageComponent.class.getClassLoader());
	}
	
	public static final Parcelable.Creator<? extends LayerImageComponent> CREATOR = new Parcelable.Creator<LayerImageComponent>() {
		public LayerImageComponent createFromParcel(Parcel in) {
			return new LayerImageComponent(in);
		}

		public LayerImageComponent[] newArray(int size) {
			return new LayerImageComponent[size];
		}
	};

	@Override
	public JSONObject toJSONObject() {
		JSONObject obj = new JSONObject();
		JSONArray myList = new JSONArray();
		try {
			for(ImageComponent c : componentsList){
				myList.put(c.toJSONObject());
			}
			if (selectedComponent!=null){
				myList.put(selectedComponent.toJSONObject());
			}
			obj.put("imageComponentList", myList);			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}
}

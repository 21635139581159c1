/*
 * Supplies six fixed balloon drawables to an AdapterView. For each position, the item, its id and
 * getResourceID are all the drawable resource id. getView shows that drawable in a reused or newly
 * inflated toolbox image layout.
 */
package com.calmetra.wmc.sketch.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import pt.vodafone.ephoneonenet.R;

public class BalloonAdapter extends BaseAdapter {

    private static final String TAG = "BalloonAdapter";
    /**
     * Array order fixes the positions. Because getItemId returns the resource id rather than the
     * position, item ids stay unique only while the entries differ.
     */
    private int[] balloonsList = {
            R.drawable.balloon_rect,
            R.drawable.balloon_thought,
            R.drawable.balloon_round_whisper,
            R.drawable.balloon_round,
            R.drawable.balloon_just_rect,
            R.drawable.balloon_round_shake
    };

    private Context context = null;

    public BalloonAdapter(Context c) {
        this.context = c;
    }

    @Override
    public int getCount() {
        return balloonsList.length;
    }

    @Override
    public Object getItem(int position) {
        return balloonsList[position];
    }

    @Override
    public long getItemId(int position) {
        return balloonsList[position];
    }

    public int getResourceID(int pos) {
        return balloonsList[pos];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        try {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with no parent, so the row gets no layout params from the list at this
                // point.
                convertView = inflater.inflate(R.layout.sketch_toolbox_image, null);
            }

            ImageView imageButton = (ImageView) convertView.findViewById(R.id.iv_toolbox_image);
            // The tag holds the same resource id that getResourceID returns for this position.
            imageButton.setTag(balloonsList[position]);
            imageButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageButton.setImageResource(balloonsList[position]);

        } catch (NullPointerException e) {
            e.printStackTrace();

        }

        return convertView;
    }
}

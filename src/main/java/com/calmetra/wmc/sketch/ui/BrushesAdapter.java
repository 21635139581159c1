package com.calmetra.wmc.sketch.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmetra.wmc.sketch.BrushEffect;

import java.util.ArrayList;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

/**
 * Lists the brush effects. Each preview is drawn tinted with the current brush colour, and the
 * selected row gets a border.
 */
public class BrushesAdapter extends BaseAdapter {

    private Context context;
    private int mColor;
    private LayoutInflater mInflater;
    private List<BrushEffect> mFilterEffects;
    /**
     * -1 means no selection, and setAlpha then leaves row backgrounds untouched.
     */
    private int mSelectedPosition = -1;
    private Bitmap mBitmap = null;

    public BrushesAdapter(Context c, int color) {
        this.context = c;
        this.mColor = color;
        mInflater = LayoutInflater.from(c);


        // The order of these entries is the position order used by getItem and getItemId.
        mFilterEffects = new ArrayList<>();

        mFilterEffects.add(new BrushEffect(context.getResources().getString(R.string.brush_smoke), R.drawable.joyn_black_sketch_smoke_ex, Sketch.BUTTONS.BRUSH, R.drawable.joyn_black_sparkly_brush));
        mFilterEffects.add(new BrushEffect(context.getResources().getString(R.string.brush_flower), R.drawable.joyn_black_sketch_flower_ex, Sketch.BUTTONS.BRUSH, R.drawable.joyn_black_flower_brush));
        mFilterEffects.add(new BrushEffect(context.getResources().getString(R.string.brush_heart), R.drawable.joyn_black_sketch_heart_ex, Sketch.BUTTONS.BRUSH, R.drawable.joyn_black_heart_brush));
        mFilterEffects.add(new BrushEffect(context.getResources().getString(R.string.brush_round), R.drawable.joyn_black_sketch_round_ex, Sketch.BUTTONS.BRUSH, R.drawable.joyn_black_round_brush));
        mFilterEffects.add(new BrushEffect(context.getResources().getString(R.string.brush_square), R.drawable.joyn_black_sketch_square_ex, Sketch.BUTTONS.BRUSH, R.drawable.joyn_black_square_brush));
        mFilterEffects.add(new BrushEffect(context.getResources().getString(R.string.brush_star), R.drawable.joyn_black_sketch_star_ex, Sketch.BUTTONS.BRUSH, R.drawable.joyn_black_star_brush));

    }

    @Override
    public int getCount() {
        return mFilterEffects.size();
    }

    @Override
    public BrushEffect getItem(int pos) {
        return mFilterEffects.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    public void setAlphaPosition(int position) {
        this.mSelectedPosition = position;
        // Rebinding the visible rows applies the new borders.
        this.notifyDataSetChanged();
    }

    public void setBrushesColor(int color) {
        this.mColor = color;
        // Rebinding re-decodes each preview and tints it with the new colour.
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unnecessary calls
        // to findViewById() on each row.
        ViewHolder holder;

        // When convertView is not null, we can reuse it directly, there is no need
        // to re-inflate it. We only inflate a new View when the convertView supplied
        // by ListView is null.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.sketch_brush, parent, false);

            // Creates a ViewHolder and store references to the two children views
            // we want to bind data to.
            holder.brushImage = (ImageView) convertView.findViewById(R.id.iv_toolbox_image);
            holder.brushNameText = (TextView) convertView.findViewById(R.id.tv_toolbox_text);

            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextView
            // and the ImageView.
            holder = (ViewHolder) convertView.getTag();
        }

        // Decoded fresh on each bind because changeImageColor recycles its input. mBitmap only
        // ever holds the last bound row's bitmap.
        mBitmap = BitmapFactory.decodeResource(this.context.getResources(), mFilterEffects.get(pos).getEffectReference());
        mBitmap = changeImageColor(mColor, mBitmap);

        holder.brushImage.setImageBitmap(mBitmap);
        holder.brushNameText.setText(mFilterEffects.get(pos).getEffectName());

        setAlpha(pos, convertView);
        return convertView;
    }

    public void setAlpha(int pos, View holder) {
        if (mSelectedPosition != -1) {
            if (mSelectedPosition == pos) {
                holder.setBackgroundResource(R.drawable.sketch_object_border);
                // setBackgroundResource can apply the drawable's own padding, so padding is reset
                // to 0 afterwards.
                holder.setPadding(0, 0, 0, 0);
            } else {
                holder.setBackgroundResource(R.drawable.sketch_object_no_border);
                holder.setPadding(0, 0, 0, 0);
            }
        }
    }

    /**
     * The class that keeps references to the two children views we want to bind data
     * to (an image and a text). The goal is to avoid invoking
     * findViewById() too often (and the resulting lookup in the view hierarchy.)
     */
    static class ViewHolder {
        ImageView brushImage;
        TextView brushNameText;
    }

    /**
     * Returns a mutable ARGB_8888 copy painted in the given colour and recycles the input, so
     * callers must use only the returned bitmap.
     */
    private Bitmap changeImageColor(int color, Bitmap image) {
        Paint p = new Paint();
        // SRC_IN keeps the source alpha and takes the colour's RGB. An opaque black pixel becomes
        // the brush colour, and a transparent one stays transparent.
        ColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
        p.setColorFilter(filter);

        // The copy must be mutable for a Canvas to draw into it.
        Bitmap newDrop = image.copy(Bitmap.Config.ARGB_8888, true);

        Canvas c = new Canvas(newDrop);
        c.drawBitmap(image, 0, 0, p);
        image.recycle();
        return newDrop;
    }

}

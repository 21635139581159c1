package com.calmetra.wmc.chats.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calmetra.wmc.dialogs.ICustomDialogAction;

import java.util.ArrayList;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

/**
 * Backs the option chooser list, showing each item's title. The item's action is kept for the
 * caller's click handling.
 */
public class ChatOptionChooserAdapter extends BaseAdapter {

    /**
     * Holds the views of a row so they are not looked up again
     */
    static class ViewHolder {

        /**
         * Title TextView
         */
        TextView title;
    }

    /**
     * Context where the list is displayed
     */
    private Context mContext;

    /**
     * Inflater for the view
     */
    private LayoutInflater mInflater;

    /**
     * List of options
     */
    private List<ChatOptionChooserItem> mOptionsPoint = new ArrayList<>();

    /**
     * The list is stored as given, not copied, so later changes to it show after
     * notifyDataSetChanged.
     */
    public ChatOptionChooserAdapter(Context ctx, List<ChatOptionChooserItem> optionsPoints) {
        this.mContext = ctx;
        this.mInflater = LayoutInflater.from(mContext);
        this.mOptionsPoint = optionsPoints;
    }

    @Override
    public int getCount() {
        return mOptionsPoint.size();
    }

    @Override
    public ChatOptionChooserItem getItem(int position) {
        // Returns null for positions past the end instead of throwing.
        return mOptionsPoint.size() > position ? mOptionsPoint.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply its position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        ChatOptionChooserItem item = getItem(position);
        // New rows keep their ViewHolder in the view tag. Recycled rows reuse it.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.chat_option_chooser_row, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.title = (TextView) convertView.findViewById(R.id.tv_option_title);
            convertView.setTag(viewHolder);
        } else {
            // Get the ViewHolder back to get fast UI access instead findViewById
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.title.setText(item.title);
        return convertView;
    }

    /**
     * An option shown in the chooser
     */
    public static class ChatOptionChooserItem {

        /**
         * Title of the item
         */
        public String title;

        /**
         * Listener to act when clicking in the item
         */
        public ICustomDialogAction action;

        public ChatOptionChooserItem(String title, ICustomDialogAction action) {
            this.title = title;
            this.action = action;
        }
    }
}

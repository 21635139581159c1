/*
 * Shows reply message strings, each with a delete control that is visible only in edit mode.
 * addAll supplies the list and setEditMode sets the mode; neither calls notifyDataSetChanged, so
 * the caller must refresh the list view afterwards. In edit mode, tapping delete passes that row's
 * message string to the listener registered through subscriveReplyMessageActionCallback, if one is
 * set.
 */
package com.calmetra.wmc.calls.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;

import java.util.List;

import pt.vodafone.ephoneonenet.R;

/**
 * Adapter used to set the list for the reply messages
 *
 */
public class ReplyMessageAdapter extends BaseAdapter {

    private static final String TAG = "ReplyMessageAdapter";

    /**
     * Null until addAll is called; meanwhile getCount returns 0 and getItem returns null.
     */
    private List<String> mList;
    private LayoutInflater mInflator;
    private IReplyMessageAction mView;
    private boolean isEditMode;

    /**
     * Interface for mView listeners
     */
    public interface IReplyMessageAction {
        void onDeleteMessage(String message);
    }

    /**
     * Default constructor
     *
     * @param activity
     */
    public ReplyMessageAdapter(Activity activity) {
        // Only the inflater is taken here; the list and the listener start as null.
        mInflator = activity.getLayoutInflater();
    }

    @Override
    public int getCount() {
        return mList != null ? mList.size() : 0;
    }

    @Override
    public String getItem(int position) {
        return mList != null ? mList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the message's hashCode, so two equal messages share an id.
        return mList != null ? (long) mList.get(position).hashCode() : 0;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        final String message = getItem(position);
        // A null entry is logged, and the passed convertView is returned without being bound.
        if (message == null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "error, NULL message...");
            return convertView;
        }

        ViewHolder holder;

        // Only inflated views get a ViewHolder tag, so any non-null convertView is assumed to have
        // one.
        if (convertView == null) {
            convertView = mInflator.inflate(R.layout.reply_message_item, parent, false);

            holder = new ViewHolder();
            holder.tvMessage = (TextView) convertView.findViewById(R.id.tv_message);
            holder.delete = convertView.findViewById(R.id.cb_delete);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.tvMessage.setText(message);

        // Set edit mode
        if(isEditMode){
            holder.delete.setVisibility(View.VISIBLE);
            // The listener is set again on every bind so that a recycled row deletes its current
            // message, not one bound to it earlier.
            holder.delete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mView != null) {
                        mView.onDeleteMessage(message);
                    }
                }
            });
        } else {
            holder.delete.setVisibility(View.GONE);
        }
        return convertView;
    }

    public void addAll(List<String> list) {
        // Stores the caller's list reference itself rather than appending to it.
        this.mList = list;
    }

    public void setEditMode(boolean isEditMode) {
        this.isEditMode = isEditMode;
    }

    /**
     * Subscribe the listener
     * @param callsReplyMessageEdit
     */
    public void subscriveReplyMessageActionCallback(CallsReplyMessageEdit callsReplyMessageEdit) {
        // The parameter is stored in an IReplyMessageAction field, so CallsReplyMessageEdit must
        // implement that interface.
        this.mView = callsReplyMessageEdit;
    }

    private static class ViewHolder {
        TextView tvMessage;
        View delete;
    }
}

/*
 * Binds each number to a row with a check box and text, reusing inflated rows through a ViewHolder
 * stored as the view's tag. Selection lives on the number objects themselves: tapping a row clears
 * the flag on the first selected number, sets it on the tapped one and reports that number to the
 * listener. The listener then redraws the list, so every check box follows the flags.
 */
package com.calmetra.wmc.calls.ui;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calmetra.wmc.calls.cb.IOnCallsDisplayNumberChoose;
import com.calmetra.wmc.contacts.entities.OneNetPhoneNumber;

import java.util.ArrayList;

import pt.vodafone.ephoneonenet.R;

/**
 * Number choose list adapter
 */
public class CallsNumberChoosePhoneAdapter extends BaseAdapter {
    /**
     * Class ViewHolder
     */
    static class ViewHolder {
        /**
         * Top view
         */
        View topView;

        /**
         * Check box
         */
        CheckBox cbNumber;

        /**
         * Number
         */
        TextView tvNumber;
    }

    /**
     * Numbers
     */
    private ArrayList<OneNetPhoneNumber> mNumbers;

    /**
     * View
     */
    private IOnCallsDisplayNumberChoose mView;

    /**
     * Inflater
     */
    private LayoutInflater mInflater;

    /**
     * Constructor
     *
     * @param activity Fragment activity
     * @param view     View
     * @param numbers  Numbers
     */
    public CallsNumberChoosePhoneAdapter(final FragmentActivity activity,
                                         final IOnCallsDisplayNumberChoose view,
                                         final ArrayList<OneNetPhoneNumber> numbers) {
        mNumbers = numbers;
        mView = view;
        mInflater = activity.getLayoutInflater();
    }

    @Override
    public int getCount() {
        // A null list shows as zero rows; getItem and getItemId are only called for positions
        // below this count.
        return (mNumbers == null) ? 0 : mNumbers.size();
    }

    @Override
    public Object getItem(final int position) {
        return mNumbers.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // Item ids come from the number's hashCode.
        return mNumbers.get(position).hashCode();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Get entry
        final OneNetPhoneNumber numberObject = (OneNetPhoneNumber) getItem(position);

        // View holder
        ViewHolder viewHolder;

        // Inflates and caches the child views only for a new row; a recycled row reuses the holder
        // from its tag.
        if(convertView == null) {
            // Inflate view
            convertView = mInflater.inflate(R.layout.calls_number_choose_item, parent, false);

            // View holder
            viewHolder = new ViewHolder();
            viewHolder.topView = convertView.findViewById(R.id.calls_number_choose_item_phone_wrapper);
            viewHolder.cbNumber = (CheckBox) convertView.findViewById(R.id.cb_def_number);
            viewHolder.tvNumber = (TextView) convertView.findViewById(R.id.tv_number);

            // Set tag
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The check box ignores touches, so taps reach the wrapper's listener instead. That
        // listener is replaced on every bind because a recycled row may now show a different
        // position.
        viewHolder.cbNumber.setClickable(false);
        viewHolder.topView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Clears the old selection before setting the new one, so only the tapped number
                // stays flagged.
                unselectNumbers();

                mNumbers.get(position).setSelected(true);
                mView.onNumberSelected(mNumbers.get(position));
            }
        });

        // Bind number and selection state
        viewHolder.cbNumber.setChecked(numberObject.isSelected());
        viewHolder.tvNumber.setText(numberObject.getOneNetNumber());
        // The text's selected state mirrors the check box, so the row's styling follows the
        // selection.
        viewHolder.tvNumber.setSelected(numberObject.isSelected());
        return convertView;
    }

    /**
     * Put numbers as not selected
     */
    private void unselectNumbers() {
        // Stops at the first selected number, which relies on at most one number being selected at
        // a time.
        for(final OneNetPhoneNumber numberObject : mNumbers) {
            if(numberObject.isSelected()) {
                numberObject.setSelected(false);
                break;
            }
        }
    }
}

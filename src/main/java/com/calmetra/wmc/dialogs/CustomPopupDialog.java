/*
 * Shows a list popup placed next to an anchor view, using an adapter and click listener that the
 * caller supplies. The constructor measures the anchor's screen bounds relative to the top of the
 * activity's decor view. onCreateView sets up a transparent, untitled, undimmed window and fills
 * the list. A runnable posted to the list then places the window once its size is known. The
 * adapter, listener and anchor bounds are static, so all instances share them and each new popup
 * replaces the previous one's.
 */
package com.calmetra.wmc.dialogs;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calmetra.wmc.utils.Utils;

import pt.vodafone.ephoneonenet.R;

/**
 * Popup dialog with a list of items, positioned next to an anchor view
 *
 */
public class CustomPopupDialog extends CustomDialogFragment {

    private static BaseAdapter sAdapter;
    private static AdapterView.OnItemClickListener sClickListener;
    /**
     * Anchor bounds in window coordinates. They are null when there is no anchor view inside an
     * activity, and then the window keeps its default placement.
     */
    private static Rect mAnchorShape;

    /**
     * Constructor
     */
    public CustomPopupDialog(final DialogParams params, BaseAdapter adapter, AdapterView.OnItemClickListener listener) {
        super(params);
        TAG = "CustomPopupDialog";
        // Index 0 holds the decor view's top offset, which shifts the anchor bounds; index 1 holds
        // the space left below the decor view, clamped to zero.
        int[] tbHeight = {0, 0};
        mAnchorShape = null;
        // Create view based on anchor view
        if (mDialogParams.getExternalView() != null &&
                mDialogParams.getExternalView().getContext() instanceof Activity) {
            Activity parentActivity = ((Activity) mDialogParams.getExternalView().getContext());
            View activityView = parentActivity.getWindow().getDecorView();
            // Get activity view top/bottom height
            if (activityView != null) {
                int[] topHeight = {0, 0};
                activityView.getLocationInWindow(topHeight);
                tbHeight[0] = topHeight[1];
                int bottomHeight = Utils.getDisplayDimensions(parentActivity)[1] -
                        tbHeight[0] - activityView.getHeight();
                tbHeight[1] = (bottomHeight >= 0) ? bottomHeight : 0;
            }

            // Get anchor view bounds
            int[] location = {0, 0};
            mDialogParams.getExternalView().getLocationOnScreen(location);
            // Screen coordinates are shifted up by the decor view's top so they match window
            // coordinates. For example, an anchor at (100, 500) sized 80 by 40, with the decor top
            // at 24, gives bounds (100, 476, 180, 516).
            mAnchorShape = new Rect(location[0], location[1] - tbHeight[0],
                    location[0] + mDialogParams.getExternalView().getWidth(),
                    location[1] + mDialogParams.getExternalView().getHeight() - tbHeight[0]);
        }
        sAdapter = adapter;
        sClickListener = listener;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.custom_popup_dialog, container);
        // Set dialog properties
        getDialog().setCanceledOnTouchOutside(!mDialogParams.isPersistent());
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        //set title
        final boolean hasTitle = mDialogParams.getTitleFirst() != -1 || mDialogParams.getTitleSecond() != -1;
        // Title parts are resource ids, with -1 meaning unset; the title container is hidden only
        // when both parts are unset.
        if (!hasTitle) {
            view.findViewById(R.id.ll_title_container).setVisibility(View.GONE);
        } else {
            if (mDialogParams.getTitleFirst() != -1) {
                ((TextView) view.findViewById(R.id.tv_title_part1)).setText(mDialogParams.getTitleFirst());
            }
            if (mDialogParams.getTitleSecond() != -1) {
                ((TextView) view.findViewById(R.id.tv_title_part2)).setText(mDialogParams.getTitleSecond());
            }
        }

        // The first background follows the requested side. The runnable may swap it if the popup
        // has to flip to the other side.
        view.findViewById(R.id.ll_container).setBackgroundResource(mDialogParams.isOnTop()
                ? mDialogParams.getBackgroundAbove() : mDialogParams.getBackgroundBelow());
        // Set adapter
        ListView lv = (ListView) view.findViewById(R.id.lv_popup_items);
        lv.setAdapter(sAdapter);
        // Set item click listener
        lv.setOnItemClickListener(sClickListener);
        // Map width to view
        if (mDialogParams.getDialogWidth() != -1.0F) {
            LinearLayout.LayoutParams lvParams = (LinearLayout.LayoutParams) lv.getLayoutParams();
            lvParams.width = (int) Utils.convertDpToPixel(getActivity(), mDialogParams.getDialogWidth());
            lv.setLayoutParams(lvParams);
        }

        // Set view position anchored to anchor view
        lv.post(new Runnable() {
            @Override
            public void run() {
                // This runs after layout, so the container has a measured width and height. If the
                // fragment has no activity, has no view, or its view is still 0 high, the dialog
                // is closed instead.
                View view = getView();
                // Close dialog if parent activity or self view is null, or the view has not been laid out
                if (getActivity() == null || view == null || view.getHeight() == 0) {
                    dismiss();
                    return;
                }
                // Get container view
                View container = view.findViewById(R.id.ll_container);
                // Get window parameters
                final WindowManager.LayoutParams wmlp = getDialog().getWindow().getAttributes();
                // Retrieve dialog size
                final int dialogWidth = container.getWidth();
                final int dialogHeight = container.getHeight();
                // Set x and y coordinates to window layout params
                if (mAnchorShape != null) {
                    // The popup is centred horizontally on the anchor. An anchor spanning 100 to
                    // 180 has its centre at 140, so a 200 px wide dialog gets x 40.
                    final int dxLeft = (mAnchorShape.right + mAnchorShape.left) / 2;
                    wmlp.x = dxLeft - (dialogWidth / 2);
                    // Set display screen height
                    final int deviceHeight = Utils.getDisplayDimensions(getActivity())[1];
                    // Above is preferred when requested. If the space above the anchor is not
                    // larger than the dialog height, the popup goes below with the below
                    // background; for example, anchor top 476 and height 300 place it at y 176.
                    if (mDialogParams.isOnTop()) {
                        final int dyTop = mAnchorShape.top;
                        if (dyTop > dialogHeight) {
                            wmlp.y = mAnchorShape.top - dialogHeight;
                        } else {
                            wmlp.y = mAnchorShape.bottom;
                            container.setBackgroundResource(mDialogParams.getBackgroundBelow());
                        }
                    } else {
                        // Space below is the display height minus the anchor bottom and the bottom
                        // offset. For example, 1920 - 516 - 0 leaves 1404, so a 300 px dialog
                        // opens at y 516; otherwise it flips above the anchor.
                        final int dyBottom = deviceHeight - mAnchorShape.bottom - mDialogParams.getOffsetBottom();
                        if (dyBottom > dialogHeight) {
                            wmlp.y = mAnchorShape.bottom;
                        } else {
                            wmlp.y = mAnchorShape.top - dialogHeight;
                            container.setBackgroundResource(mDialogParams.getBackgroundAbove());
                        }
                    }
                    // Top-left gravity makes x and y absolute offsets from the top-left corner,
                    // matching the computed coordinates.
                    getDialog().getWindow().setGravity(Gravity.TOP | Gravity.LEFT);
                }
                // The container becomes visible only after the window attributes are applied.
                getDialog().getWindow().setAttributes(wmlp);
                // Make view visible
                container.setVisibility(View.VISIBLE);
            }
        });

        return view;
    }
}

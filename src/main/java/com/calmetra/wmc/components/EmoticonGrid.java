/*
 * A LinearLayout hosting the emoticon picker: a ViewPager of EmoticonGridPageFragment pages, a
 * category indicator, and a delete button whose click and long press are forwarded to a listener.
 * Page 0 shows recently used emoticons, or the first category when there are none, and page n
 * shows category n-1 of the EmoticonManager matrix. The constructor loads the data and creates the
 * bitmap cache. The pager and button listeners are built each time the view attaches to a window,
 * which needs the context to be a FragmentActivity. hideStickers and showStickers change the page
 * count by one and flip a static flag that the page fragments read to decide whether the last page
 * is the sticker page.
 */
package com.calmetra.wmc.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.util.LruCache;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.utils.EmoticonManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

public class EmoticonGrid extends LinearLayout implements View.OnClickListener, ViewPager.OnPageChangeListener {

    /**
     * Debug variables
     */
    private static String TAG = "EmoticonGrid";

    /**
     * The emoticons matrix
     */
    private List<List<Emoticon>> mEmoticonsMatrix;

    /**
     * The latest emoticons used (cache)
     */
    private LruCache<String,Emoticon> mRecentEmoticons;

    /**
     * Icon resource per tab. Its size is the full page count, including the sticker page.
     */
    private List<Integer> mEmoticonsTabIcon;

    /**
     * The emoticons view pager
     */
    private ViewPager mEmoticonsViewPager;

    /**
     * Context
     */
    private Context mContext;

    /**
     * Handles the selected emoticon listener
     */
    private IEmoticonSelectedListener emoticonSelectedListener;
    
    /**
     * Handles the emoticon grid delete listener
     */
    private IInputMessageDeleteListener mInputMessageDeleteListener;

    /**
     * Static, so it is replaced each time a grid is constructed, and every grid and cell adapter
     * reads whichever cache was created last.
     */
    private static LruCache<String, Bitmap> mMemoryCache;

    /**
     * Shared by all instances and read by EmoticonGridPageFragment when it builds its view.
     */
    private static boolean stickersEnabled = true;
    /**
     * Constructor
     * @param context Context
     */
    public EmoticonGrid(Context context) {
        this(context,null);
    }

    /**
     * Constructor
     * @param context Context
     * @param attrs AttributeSet
     */
    public EmoticonGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set context
        this.mContext = context;
        // Load emoticons map
        if (!isInEditMode()) {
            // Skipped in the layout editor preview, so the lists and the cache stay null there.
            mEmoticonsMatrix = EmoticonManager.getInstance(context).getEmoticonMatrix();
            mRecentEmoticons = EmoticonManager.getInstance(context).getRecentEmoticons();
            mEmoticonsTabIcon = EmoticonManager.getInstance(context).getEmoticonsTab();

            // The budget is in KiB: one fifteenth of the maximum heap. For a 192 MiB heap, 196608
            // KiB / 15 = 13107 KiB.
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            final int cacheSize = maxMemory / 15;
            mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // Sizes entries in KiB to match the budget. For example, a 200x200 ARGB_8888
                    // bitmap has 800 row bytes, giving 800 * 200 / 1024 = 156.
                    return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
                }
            };

        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs on every attach to a window, so the layout is inflated into this view and a new
        // pager adapter is created each time.
        setUIComponents();
    }

    /**
     * Setups the UI components of the emoticon grid
     */
    private void setUIComponents() {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Creating emoticons grid");
        // Let's inflate the layout and attach it to this ViewGroup
        LayoutInflater.from(WmcApplication.getContext()).inflate(R.layout.emoticons_grid, this, true);

        //Let's set the pages adapter
        FragmentStatePagerAdapter adapter = new EmoticonsGridAdapter(((FragmentActivity)mContext).getSupportFragmentManager());
        mEmoticonsViewPager = (ViewPager)findViewById(R.id.emoticons_view_pager);
        mEmoticonsViewPager.setAdapter(adapter);

        // Setup the indicator
        EmoticonHorizontallContainer indicator = (EmoticonHorizontallContainer)findViewById(R.id.emoticons_scrollview_bullets);
        indicator.setViewPager(mEmoticonsViewPager);

        // Obtain the delete button
        LinearLayout emoticonsDelete = (LinearLayout)findViewById(R.id.emoticons_delete_wrapper);
        // Click listener
        emoticonsDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mInputMessageDeleteListener != null)
                    mInputMessageDeleteListener.onDelete();
            }
        });

        emoticonsDelete.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(mInputMessageDeleteListener != null)
                    mInputMessageDeleteListener.onLongPress();

                // Returning true consumes the long press, so a click is not also delivered to the
                // delete button.
                return true;
            }
        });
    }

    /**
     * Set the OnEmoticonSelectedListener. Listener that handles the selected emoticon
     * @param emoticonSelectedListener IEmoticonSelectedListener
     */
    public void setOnEmoticonSelectedListener(IEmoticonSelectedListener emoticonSelectedListener) {
        this.emoticonSelectedListener = emoticonSelectedListener;
    }

    /**
     * Set the listener that handles the delete button of the emoticon grid
     * @param deleteListener IInputMessageDeleteListener
     */
    public void setOnEmoticonGridDeleteListener(IInputMessageDeleteListener deleteListener) {
        this.mInputMessageDeleteListener = deleteListener;
    }

    @Override
    public void onClick(View v) {
        // Only views tagged with an IAction react; other views are ignored.
        Object tag = v.getTag();
        if(tag instanceof IAction) {
            IAction action = (IAction)tag;
            action.performAction(v);
        }
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Gets a list of emoticons at a certain position
     * @param position Emoticons category
     * @return List of emoticons
     */
    private List<Emoticon> getEmoticons(int position){
        // Maps a pager index to a list. With 4 categories: index 0 gives the recents, index 3
        // gives category 2, and index 5 (greater than 4) falls back to category 0. Index 4 takes
        // the else branch and gives category 3.
        List<Emoticon> recent = new ArrayList<>();
        List<Emoticon> list;
        // Check position
        if(position > mEmoticonsMatrix.size()){
            list = mEmoticonsMatrix.get(0);
        }else{
            if(position == 0){
                if(mRecentEmoticons.size() > 0){
                    // LruCache snapshots list entries from least to most recently used, so
                    // reversing puts the most recent emoticon first. The result is a copy, not the
                    // cache.
                    recent.addAll(mRecentEmoticons.snapshot().values());
                    Collections.reverse(recent);
                }else{
                    // With no recents, page 0 shows the same list as page 1.
                    recent = mEmoticonsMatrix.get(position);
                }
            }else{
                recent = mEmoticonsMatrix.get(position -1);
            }
            list = recent;
        }
        return list;
    }

    public void hideStickers(){
        // The flag is set before notifying, because pages rebuilt by the notify read it to choose
        // their layout.
        setStickersEnabled(false);
        EmoticonHorizontallContainer indicator = (EmoticonHorizontallContainer)findViewById(R.id.emoticons_scrollview_bullets);
        EmoticonsGridAdapter adapter = (EmoticonsGridAdapter)mEmoticonsViewPager.getAdapter();
        // Dropping the last page removes the sticker page. getItemPosition then returns
        // POSITION_NONE for any page at or beyond the new count, and for page 0.
        adapter.setCount(mEmoticonsTabIcon.size() -1);
        adapter.notifyDataSetChanged();
        indicator.notifyDataSetChanged();

    }

    public void showStickers(){
        setStickersEnabled(true);
        EmoticonHorizontallContainer indicator = (EmoticonHorizontallContainer)findViewById(R.id.emoticons_scrollview_bullets);
        EmoticonsGridAdapter adapter = (EmoticonsGridAdapter)mEmoticonsViewPager.getAdapter();
        adapter.setCount(mEmoticonsTabIcon.size());
        adapter.notifyDataSetChanged();
        indicator.notifyDataSetChanged();
    }

    public static boolean areStickersEnabled() {
        return stickersEnabled;
    }

    public static void setStickersEnabled(boolean stickersEnabled) {
        EmoticonGrid.stickersEnabled = stickersEnabled;
    }

    public LruCache<String, Bitmap> getMemoryCache() {
        return mMemoryCache;
    }



    /**
     * Fragment adapter
     */
    class EmoticonsGridAdapter extends FragmentStatePagerAdapter implements ICategoryIconPagerAdapter {

        /**
         * Starts at the full tab count, including the sticker page, whatever the static flag
         * holds.
         */
        private int mCount = mEmoticonsTabIcon.size();

        public EmoticonsGridAdapter(FragmentManager fm) {
            super(fm);
        }

        public void setCount(int count) {
            mCount = count;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page receives the listener current at creation time. A listener set later
            // reaches only pages created afterwards.
            return EmoticonGridPageFragment.newInstance(position,getEmoticons(position),this,EmoticonGrid.this,emoticonSelectedListener);
        }




        @Override
        public int getIconResId(int index) {
            return mEmoticonsTabIcon.get(index);
        }



        @Override
        public int getCount() {
            return mCount;
        }

        @Override
        public int getItemPosition(Object object) {
            // Assumes every page object is an EmoticonGridPageFragment.
            EmoticonGridPageFragment emoticonPage = (EmoticonGridPageFragment)object;
            int position = emoticonPage.getPosition();
            // The recents page always reports POSITION_NONE, so every notifyDataSetChanged,
            // including the one after an emoticon tap, rebuilds it with fresh recents. Other pages
            // keep their index unless they now lie past the count. For example, shrinking from 6
            // to 5 pages removes page 5.
            if (position == 0) {
                // Recents
                position = POSITION_NONE;
            } else if (position >= mCount) {
                position = POSITION_NONE;
            }
            return position;
        }

    }


}

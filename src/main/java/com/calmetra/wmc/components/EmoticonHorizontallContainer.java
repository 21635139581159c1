package com.calmetra.wmc.components;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Row of category icons under the emoticon pager, one per page (the icons come from the pager's
 * ICategoryIconPagerAdapter): tapping an icon opens its page and the icon of the page shown is
 * selected.
 */
public class EmoticonHorizontallContainer extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

    private final LinearLayout mIconsLayout;

    private ViewPager mViewPager;

    private int mSelectedIndex = 0;

    public EmoticonHorizontallContainer(Context context) {
        this(context, null);
    }

    public EmoticonHorizontallContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        mIconsLayout = new LinearLayout(context);
        mIconsLayout.setOrientation(LinearLayout.HORIZONTAL);
        mIconsLayout.setGravity(Gravity.CENTER_VERTICAL);
        addView(mIconsLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager viewPager) {
        if (mViewPager == viewPager) {
            return;
        }
        if (mViewPager != null) {
            mViewPager.setOnPageChangeListener(null);
        }
        mViewPager = viewPager;
        mViewPager.setOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    /**
     * Builds the icons again from the pager's adapter, e.g. after a page was added or taken away.
     */
    public void notifyDataSetChanged() {
        mIconsLayout.removeAllViews();
        if (mViewPager == null) {
            return;
        }
        PagerAdapter adapter = mViewPager.getAdapter();
        if (!(adapter instanceof ICategoryIconPagerAdapter)) {
            return;
        }
        ICategoryIconPagerAdapter iconAdapter = (ICategoryIconPagerAdapter) adapter;
        int count = iconAdapter.getCount();
        for (int i = 0; i < count; i++) {
            ImageView icon = new ImageView(getContext());
            icon.setImageResource(iconAdapter.getIconResId(i));
            int padding = (int) (8 * getResources().getDisplayMetrics().density);
            icon.setPadding(padding, 0, padding, 0);
            final int index = i;
            icon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(index);
                }
            });
            mIconsLayout.addView(icon, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
        }
        setCurrentItem(Math.min(mViewPager.getCurrentItem(), Math.max(0, count - 1)));
        requestLayout();
    }

    private void setCurrentItem(int index) {
        mSelectedIndex = index;
        for (int i = 0; i < mIconsLayout.getChildCount(); i++) {
            View child = mIconsLayout.getChildAt(i);
            boolean selected = i == index;
            child.setSelected(selected);
            if (selected) {
                smoothScrollTo(child.getLeft() - (getWidth() - child.getWidth()) / 2, 0);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        setCurrentItem(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
